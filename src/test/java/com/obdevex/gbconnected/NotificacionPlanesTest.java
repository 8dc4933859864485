/*
 * Tests the pending-plans activity, opened through the intent action that the manifest maps to it,
 * as a notification would open it. The session row for the process token names the user. Among the
 * seeded responses, only those of that user without observations are listed. Tapping a row opens a
 * dialog whose text is saved as observations, together with a seen date, and the activity then
 * restarts itself. With nothing pending, a dialog and the back button both lead to login. The
 * offline test checks that the progress dialog is dismissed and nothing is written.
 */
package com.obdevex.gbconnected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificacionPlanesTest {

    // Como la abre una notificación: por la acción que el manifiesto le da
    static notificacionPlanes abrir() {
        // The activity is found by its action through the package manager instead of by class
        // name, so the manifest's intent filter is tested as well.
        Intent notificacion = new Intent("com.obdevex.gbconnected.NOTIFICACION_PLANES");
        ResolveInfo destino = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(notificacion, 0);
        notificacion.setClassName(destino.activityInfo.packageName, destino.activityInfo.name);
        notificacionPlanes actividad = Robolectric.buildActivity(notificacionPlanes.class, notificacion).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return actividad;
    }

    static String texto(View renglon, int id) {
        return ((TextView) renglon.findViewById(id)).getText().toString();
    }

    @Test
    public void listaLosPlanesPendientesYGuardaObservaciones() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        BD.ejecutar("DELETE FROM GBC.DBO.USUARIOSAPP WHERE TOKEN = ?", token);
        BD.ejecutar("INSERT INTO GBC.DBO.USUARIOSAPP (TOKEN, CORREO, PLANTA) VALUES (?, 'ines@gbc.com', 'Planta Sur')", token);
        // Folio 401 is pending for this user; 403 already has observations and 404 belongs to
        // another user, so neither is listed.
        BD.ejecutar("INSERT INTO GBC.DBO.BAJAS_RESPUESTAS VALUES (401, 'ines@gbc.com', 1, 'Revisar receta', NULL, GETDATE() - 1, NULL),"
                + " (403, 'ines@gbc.com', 1, 'Revisar bandas', NULL, GETDATE() - 3, 'Listo'),"
                + " (404, 'otro@gbc.com', 1, 'Revisar bandas', NULL, GETDATE() - 3, NULL)");
        BD.ejecutar("INSERT INTO GBC.DBO.INTERRUPCIONES_RESPUESTAS VALUES (402, 'ines@gbc.com', 1, 'Revisar quemadores', NULL, GETDATE() - 2, NULL)");

        notificacionPlanes actividad = abrir();
        ListView lista = actividad.findViewById(R.id.lista_format);
        // Two rows are listed: bajas 401 and interruptions 402.
        assertEquals(2, lista.getCount());
        assertTrue(actividad.queryCorreo.isClosed() && actividad.queryRenglones.isClosed() && actividad.queryPlanes.isClosed());
        View primero = lista.getAdapter().getView(0, null, lista);
        View segundo = lista.getAdapter().getView(1, null, lista);
        // Folio 402 is listed first, ahead of 401.
        assertEquals("Folio: 402", texto(primero, R.id.textoTitulo));
        assertEquals("ines@gbc.com", texto(primero, R.id.textoUsuario));
        assertEquals("Plan: Revisar quemadores", texto(primero, R.id.textoPlanSeleccionado));
        assertEquals("Variable: Interrupciones", texto(primero, R.id.textoVariable));
        assertEquals("Folio: 401", texto(segundo, R.id.textoTitulo));
        assertEquals("Variable: Bajas", texto(segundo, R.id.textoVariable));
        // Row backgrounds alternate: the first is gray (0xFFD0D0D0) and the second white.
        assertEquals(0xFFD0D0D0, ((ColorDrawable) primero.getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) segundo.getBackground()).getColor());

        // Empty observations give a warning and leave OBSERVACIONES null in the database.
        assertEquals("¡Favor de agregar sus observaciones!", observar(lista, 1, ""));
        assertEquals("[null]", BD.consultar("SELECT OBSERVACIONES FROM GBC.DBO.BAJAS_RESPUESTAS WHERE FOLIO = 401").toString());

        observar(lista, 1, "Se ajustó la receta");
        String visto = BD.consultar("SELECT OBSERVACIONES, FECHA_VISTO FROM GBC.DBO.BAJAS_RESPUESTAS WHERE FOLIO = 401").get(0);
        // Saving writes the text and also sets FECHA_VISTO, so the joined row does not end in
        // "|null".
        assertTrue(visto, visto.startsWith("Se ajustó la receta|") && !visto.endsWith("|null"));
        assertTrue(actividad.queryObservaciones.isClosed());
        // Only the tapped row's table and folio are updated; 402 stays without observations.
        assertEquals("[null]", BD.consultar("SELECT OBSERVACIONES FROM GBC.DBO.INTERRUPCIONES_RESPUESTAS WHERE FOLIO = 402").toString());
        // After saving, the activity starts itself again to reload the list.
        assertEquals(notificacionPlanes.class.getName(), shadowOf(actividad).getNextStartedActivity().getComponent().getClassName());

        // With 402 marked as done, this user has no pending plans left, so reopening shows the
        // empty-list dialog.
        BD.ejecutar("UPDATE GBC.DBO.INTERRUPCIONES_RESPUESTAS SET OBSERVACIONES = 'Listo' WHERE FOLIO = 402");
        actividad = abrir();
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No cuenta con planes pendientes.", ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.class.getName(), shadowOf(actividad).getNextStartedActivity().getComponent().getClassName());
        // Back also leads to login instead of just closing the activity.
        actividad.onBackPressed();
        assertEquals(login.class.getName(), shadowOf(actividad).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sinServidorNoSeCierraNiSeTraba() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        BD.ejecutar("DELETE FROM GBC.DBO.USUARIOSAPP WHERE TOKEN = ?", token);
        BD.ejecutar("INSERT INTO GBC.DBO.USUARIOSAPP (TOKEN, CORREO, PLANTA) VALUES (?, 'ivan@gbc.com', 'Planta Sur')", token);
        BD.ejecutar("INSERT INTO GBC.DBO.BAJAS_RESPUESTAS VALUES (405, 'ivan@gbc.com', 1, 'Revisar receta', NULL, GETDATE(), NULL)");
        notificacionPlanes actividad = abrir();
        // Sending while offline must dismiss the progress dialog and leave folio 405 unchanged.
        BD.sinServidor(() -> observar(actividad.lista, 0, "Revisado"));
        assertFalse(actividad.progressDialog.isShowing());
        assertEquals("[null]", BD.consultar("SELECT OBSERVACIONES FROM GBC.DBO.BAJAS_RESPUESTAS WHERE FOLIO = 405").toString());

        // Opening with no connection loads no rows, yet back still starts login.
        BD.sinServidor(() -> {
            notificacionPlanes sinDatos = abrir();
            sinDatos.onBackPressed();
            assertEquals(login.class.getName(), shadowOf(sinDatos).getNextStartedActivity().getComponent().getClassName());
        });
    }

    // Toca un renglón y envía sus observaciones; da el último aviso
    static String observar(ListView lista, int renglon, String observaciones) {
        lista.performItemClick(lista.getAdapter().getView(renglon, null, lista), renglon, renglon);
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialogo.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(observaciones);
        ShadowToast.reset();
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }
}
