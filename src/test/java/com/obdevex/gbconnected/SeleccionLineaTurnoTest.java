/*
 * Tests the line and shift screen, opened with plant, e-mail and token extras. It checks the
 * header texts, the plant's lines and the three shifts, and that continuing passes all five values
 * to alertasGB. The logout tests use the "¿Deseas cerrar sesión?" dialog, reached from the home
 * view or back. Only the positive button deletes the session row, starts login and finishes the
 * activity. While offline, confirming must dismiss the progress dialog and keep the activity open.
 */
package com.obdevex.gbconnected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SeleccionLineaTurnoTest {

    /**
     * Every test opens with Planta Norte and a fixed e-mail; only the token varies, so each test
     * can use its own session row.
     */
    seleccionLineaTurno abrir(String token) {
        Intent intent = new Intent().putExtra("PLANTA", "Planta Norte").putExtra("CORREO", "eva@gbc.com")
                .putExtra("TOKEN", token);
        seleccionLineaTurno actividad = Robolectric.buildActivity(seleccionLineaTurno.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return actividad;
    }

    @Test
    public void muestraLasLineasDeLaPlantaYContinuaConLineaYTurno() throws Exception {
        seleccionLineaTurno actividad = abrir("t-linea");
        Spinner lineas = actividad.findViewById(R.id.spinnerLineas);
        Spinner turnos = actividad.findViewById(R.id.spinnerTurno);

        assertEquals("Correo: eva@gbc.com", ((TextView) actividad.findViewById(R.id.usuarioSesion)).getText().toString());
        assertEquals("Planta: Planta Norte", ((TextView) actividad.findViewById(R.id.textoPlanta)).getText().toString());
        // Lines are read from the database for Planta Norte, and the queryLineas statement is
        // closed once they are loaded.
        assertEquals("[LINEA 1, LINEA 2]", LoginTest.elementos(lineas).toString());
        assertEquals("[TURNO 1, TURNO 2, TURNO 3]", LoginTest.elementos(turnos).toString());
        assertTrue(actividad.queryLineas.isClosed());

        // Position 1 is "LINEA 2" and position 2 is "TURNO 3", the values expected as the LINEA
        // and TURNO extras.
        lineas.setSelection(1);
        turnos.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        actividad.findViewById(R.id.buttonContinuar).performClick();

        Intent siguiente = shadowOf(actividad).getNextStartedActivity();
        assertEquals(alertasGB.class.getName(), siguiente.getComponent().getClassName());
        assertEquals("Planta Norte", siguiente.getStringExtra("PLANTA"));
        assertEquals("eva@gbc.com", siguiente.getStringExtra("CORREO"));
        assertEquals("t-linea", siguiente.getStringExtra("TOKEN"));
        assertEquals("LINEA 2", siguiente.getStringExtra("LINEA"));
        assertEquals("TURNO 3", siguiente.getStringExtra("TURNO"));
    }

    @Test
    public void cerrarSesionPreguntaYBorraElTokenSoloConSi() throws Exception {
        BD.ejecutar("INSERT INTO GBC.DBO.USUARIOSAPP (TOKEN, CORREO, PLANTA) VALUES ('t-salir', 'eva@gbc.com', 'Planta Norte')");
        seleccionLineaTurno actividad = abrir("t-salir");

        // The view with id home opens the same logout question as back.
        actividad.findViewById(R.id.home).performClick();
        // The negative button shows "¡Cancelado!" and leaves the session row in place.
        assertEquals("¡Cancelado!", pulsar(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(1, BD.consultar("SELECT TOKEN FROM GBC.DBO.USUARIOSAPP WHERE TOKEN = 't-salir'").size());

        actividad.onBackPressed();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        // Confirming deletes the row for this token, opens login and finishes the activity.
        assertEquals(0, BD.consultar("SELECT TOKEN FROM GBC.DBO.USUARIOSAPP WHERE TOKEN = 't-salir'").size());
        assertEquals(login.class.getName(), shadowOf(actividad).getNextStartedActivity().getComponent().getClassName());
        assertTrue(actividad.isFinishing());
    }

    @Test
    public void sinServidorAbreYCerrarSesionNoSeTraba() throws Exception {
        // Without drivers no lines load, and confirming logout must not hang the progress dialog
        // or close the screen.
        BD.sinServidor(() -> {
            seleccionLineaTurno actividad = abrir("t-caida");
            assertEquals(0, ((Spinner) actividad.findViewById(R.id.spinnerLineas)).getCount());
            actividad.onBackPressed();
            pulsar(DialogInterface.BUTTON_POSITIVE);
            assertFalse(actividad.progressDialog.isShowing());
            assertFalse(actividad.isFinishing());
        });
    }

    // Pulsa un botón del último diálogo, que debe preguntar por el cierre de sesión; da el último aviso
    static String pulsar(int boton) {
        // The latest dialog must be the logout question; the method presses the given button and
        // returns the latest toast, or null.
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Deseas cerrar sesión?", ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
        ShadowToast.reset();
        dialogo.getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }
}
