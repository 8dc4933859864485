/*
 * Drives the alerts activity under Robolectric against the SQL Server database reached through BD.
 * Each test seeds or reads tables, opens the activity with the session extras, and checks header
 * texts, indicator slots, spinner contents, section visibility and the response rows written on
 * send. The first test asserts alerts and indicators it never inserts, so it relies on rows
 * already in the database for Planta Norte, LINEA 1. Rows inserted with GETDATE() make the results
 * follow the server clock. After loading and after sending, the activity's query and insert
 * statements are checked to be closed.
 */
package com.obdevex.gbconnected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertasGBTest {

    /**
     * Passes the token, e-mail, plant, line and shift extras that the activity reads, then runs it
     * through create, start and resume with setup().
     */
    static alertasGB abrir(String planta, String linea, String turno) {
        Intent intent = new Intent().putExtra("TOKEN", "t-alertas").putExtra("CORREO", "raul@gbc.com")
                .putExtra("PLANTA", planta).putExtra("LINEA", linea).putExtra("TURNO", turno);
        alertasGB actividad = Robolectric.buildActivity(alertasGB.class, intent).setup().get();
        // Idling the main looper runs work posted during creation, so the views are filled before
        // any assertion reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return actividad;
    }

    static String texto(alertasGB actividad, int id) {
        return ((TextView) actividad.findViewById(id)).getText().toString();
    }

    static boolean visible(alertasGB actividad, int id) {
        return actividad.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void muestraIndicadoresYLasAlertasAbiertasConSusPlanes() throws Exception {
        alertasGB actividad = abrir("Planta Norte", "LINEA 1", "TURNO 1");
        // Joining the three headers with "|" lets one assertion cover all of them.
        assertEquals("Planta Norte|LINEA 1|TURNO 1", texto(actividad, R.id.textoPlanta) + "|"
                + texto(actividad, R.id.textoLinea) + "|" + texto(actividad, R.id.textoTurno));
        List<String> indicadores = new ArrayList<>();
        // Each row holds the classification, average value and unit views of one indicator slot.
        int[][] ids = {{R.id.clasificacion_1, R.id.valorProm_1, R.id.unidad_1},
                {R.id.clasificacion_2, R.id.valorProm_2, R.id.unidad_2}, {R.id.clasificacion_3, R.id.valorProm_3, R.id.unidad_3}};
        for (int[] fila : ids) {
            indicadores.add(texto(actividad, fila[0]) + " " + texto(actividad, fila[1]) + " " + texto(actividad, fila[2]));
        }
        // Sorting makes the assertion independent of which slot shows which indicator; only the
        // set of three is checked.
        Collections.sort(indicadores);
        // Values appear with two decimals and their unit, e.g. "Merma de masa 2.50 KG".
        assertEquals("[Empaque 0.80 %, Merma de masa 2.50 KG, Producto roto 1.20 PZAS]", indicadores.toString());
        assertEquals("Merma de masa", texto(actividad, R.id.alertaIncrementoBajas));
        assertEquals("Falla de horno", texto(actividad, R.id.alertaParoLineas));
        assertEquals("FECHA ALERTA: " + LocalDate.now(), texto(actividad, R.id.fechaAlerta));
        // Position 0 is the placeholder and the last position is "Otro"; planNuevo relies on the
        // last one opening the new-plan dialog.
        assertEquals("[Seleccionar plan..., Ajustar divisora, Revisar receta, Otro]",
                LoginTest.elementos(actividad.findViewById(R.id.planBajas)).toString());
        assertEquals("[Seleccionar plan..., Llamar a mantenimiento, Revisar quemadores, Otro]",
                LoginTest.elementos(actividad.findViewById(R.id.planParoLineas)).toString());
        assertTrue(visible(actividad, R.id.layoutIncrementoBajas) && visible(actividad, R.id.layoutParoLineas)
                && visible(actividad, R.id.notaPlanes) && visible(actividad, R.id.layoutBoton));
        assertTrue(actividad.queryIndicadoresBajas.isClosed() && actividad.queryAlertasBajas.isClosed()
                && actividad.queryAlertasInterrupciones.isClosed() && actividad.queryPlanesBajas.isClosed()
                && actividad.queryPlanesInterrupciones.isClosed());

        // Turno 3: solo la ventana de 05:59:59 a 05:59:59 que contiene la hora actual
        BD.ejecutar("INSERT INTO GBC.DBO.BAJAS_ALERTAS_BU VALUES (310, 'Alerta vieja', CAST(GETDATE() - 2 AS DATE),"
                + " GETDATE() - 2, 'Planta Norte', 'Linea 1', 'TURNO 3', 1)");
        // After a two-day-old alert is added for TURNO 3, the same two alerts are still shown, so
        // that old row falls outside the shift's window.
        actividad = abrir("Planta Norte", "LINEA 1", "TURNO 3");
        assertEquals("Merma de masa", texto(actividad, R.id.alertaIncrementoBajas));
        assertEquals("Falla de horno", texto(actividad, R.id.alertaParoLineas));

        // Contestada, de otro turno, sin ALERTA, de ayer o de otra línea: no se muestra
        BD.ejecutar("INSERT INTO GBC.DBO.BAJAS_ALERTAS_BU VALUES"
                + " (301, 'Contestada', CAST(GETDATE() AS DATE), GETDATE(), 'Planta Sur', 'Linea 3', 'TURNO 1', 1),"
                + " (302, 'Otro turno', CAST(GETDATE() AS DATE), GETDATE(), 'Planta Sur', 'Linea 3', 'TURNO 2', 1),"
                + " (303, 'Sin alerta', CAST(GETDATE() AS DATE), GETDATE(), 'Planta Sur', 'Linea 3', 'TURNO 1', 0),"
                + " (304, 'De ayer', CAST(GETDATE() - 1 AS DATE), GETDATE() - 1, 'Planta Sur', 'Linea 3', 'TURNO 1', 1)");
        // A response row for folio 301 marks that alert as answered, which is why it is filtered
        // out.
        BD.ejecutar("INSERT INTO GBC.DBO.BAJAS_RESPUESTAS VALUES (301, 'raul@gbc.com', 1, 'Revisar bandas', GETDATE(), GETDATE(), NULL)");
        BD.ejecutar("INSERT INTO GBC.DBO.INTERRUPCIONES_ALERTAS_BU VALUES"
                + " (305, 'Otra linea', CAST(GETDATE() AS DATE), GETDATE(), 'Planta Sur', 'Linea 1', 'TURNO 1', 1)");
        actividad = abrir("Planta Sur", "LINEA 3", "TURNO 1");
        // "NINGUNA" is shown when no alert matches, and then the plan sections, note and send
        // button are all hidden.
        assertEquals("NINGUNA|NINGUNA", texto(actividad, R.id.alertaIncrementoBajas) + "|" + texto(actividad, R.id.alertaParoLineas));
        assertTrue(!visible(actividad, R.id.layoutIncrementoBajas) && !visible(actividad, R.id.layoutParoLineas)
                && !visible(actividad, R.id.notaPlanes) && !visible(actividad, R.id.layoutBoton));
    }

    // Elige "Otro" en el spinner y contesta el diálogo del plan nuevo; da el último aviso
    static String planNuevo(alertasGB actividad, Spinner spinner, String plan, int boton) {
        // Selecting the last entry ("Otro") is what opens the dialog asking for a new plan.
        spinner.setSelection(spinner.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Agregue su plan de acción:", ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
        ((EditText) ((ViewGroup) dialogo.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(plan);
        // Resetting first makes the returned toast come only from this click; null means none was
        // shown.
        ShadowToast.reset();
        dialogo.getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void otroPidePlanNuevoYVacioOCancelarRegresanASeleccionar() {
        alertasGB actividad = abrir("Planta Norte", "LINEA 1", "TURNO 1");
        Spinner bajas = actividad.findViewById(R.id.planBajas);
        Spinner interrupciones = actividad.findViewById(R.id.planParoLineas);

        // Accepting a non-empty plan shows it in txtOtroBajas with the "Plan Nuevo Bajas: "
        // prefix.
        planNuevo(actividad, bajas, "Cambiar rodillos", DialogInterface.BUTTON_POSITIVE);
        assertTrue(visible(actividad, R.id.txtOtroBajas));
        assertEquals("Plan Nuevo Bajas: Cambiar rodillos", texto(actividad, R.id.txtOtroBajas));

        // An empty plan accepted with OK gives the warning and sends the spinner back to position
        // 0.
        assertEquals("¡Favor de agregar su plan de acción!", planNuevo(actividad, interrupciones, "", DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, interrupciones.getSelectedItemPosition());
        // Cancelling also returns the spinner to position 0 and leaves txtOtroInterrupciones
        // hidden.
        planNuevo(actividad, interrupciones, "Algo", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, interrupciones.getSelectedItemPosition());
        assertTrue(!visible(actividad, R.id.txtOtroInterrupciones));
    }

    @Test
    public void enviarGuardaElPlanElegidoDeCadaAlerta() throws Exception {
        // The rows use lowercase 'linea 4' while the extras say "LINEA 4", so this test only finds
        // the alerts if the line comparison ignores case.
        BD.ejecutar("INSERT INTO GBC.DBO.BAJAS_ALERTAS_BU VALUES"
                + " (501, 'Merma de masa', CAST(GETDATE() AS DATE), GETDATE(), 'Planta Centro', 'linea 4', 'TURNO 2', 1)");
        BD.ejecutar("INSERT INTO GBC.DBO.INTERRUPCIONES_ALERTAS_BU VALUES"
                + " (502, 'Falla de horno', CAST(GETDATE() AS DATE), GETDATE(), 'Planta Centro', 'linea 4', 'TURNO 2', 1)");
        alertasGB actividad = abrir("Planta Centro", "LINEA 4", "TURNO 2");
        View enviar = actividad.findViewById(R.id.buttonEnviar);

        ShadowToast.reset();
        // With no plan chosen, sending warns, keeps the button enabled and writes no rows.
        enviar.performClick();
        assertEquals("¡Favor de agregar su plan de acción!", ShadowToast.getTextOfLatestToast());
        assertTrue(enviar.isEnabled());
        String respuestas = "SELECT FOLIO, USUARIO, PLAN_ACCION FROM GBC.DBO.BAJAS_RESPUESTAS WHERE FOLIO = 501"
                + " UNION SELECT FOLIO, USUARIO, PLAN_ACCION FROM GBC.DBO.INTERRUPCIONES_RESPUESTAS WHERE FOLIO = 502 ORDER BY FOLIO";
        assertEquals("[]", BD.consultar(respuestas).toString());

        ((Spinner) actividad.findViewById(R.id.planParoLineas)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        Spinner bajas = actividad.findViewById(R.id.planBajas);
        // A cancelled "Otro" dialog must allow the spinner to be set to "Otro" again and a plan
        // entered.
        planNuevo(actividad, bajas, "", DialogInterface.BUTTON_NEGATIVE);
        planNuevo(actividad, bajas, "Cambiar rodillos", DialogInterface.BUTTON_POSITIVE);
        enviar.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The UNION is ordered by folio, so the bajas response 501 comes before the interruptions
        // response 502.
        assertEquals("[501|raul@gbc.com|Cambiar rodillos, 502|raul@gbc.com|Revisar quemadores]", BD.consultar(respuestas).toString());
        assertTrue(actividad.insertaRespInter.isClosed() && actividad.insertaRespBaja.isClosed());

        // On success a dialog confirms the send, and its OK button opens seleccionLineaTurno
        // carrying the token, plant and e-mail.
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¡Respuesta Enviada Correctamente!", ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent siguiente = shadowOf(actividad).getNextStartedActivity();
        assertEquals(seleccionLineaTurno.class.getName(), siguiente.getComponent().getClassName());
        assertEquals("t-alertas|Planta Centro|raul@gbc.com", siguiente.getStringExtra("TOKEN") + "|"
                + siguiente.getStringExtra("PLANTA") + "|" + siguiente.getStringExtra("CORREO"));
    }

    @Test
    public void sinServidorAbreYEnviarQuedaDisponible() throws Exception {
        // With no JDBC driver, loading fails and the send section stays hidden.
        BD.sinServidor(() -> assertTrue(!visible(abrir("Planta Norte", "LINEA 1", "TURNO 1"), R.id.layoutBoton)));

        alertasGB actividad = abrir("Planta Norte", "LINEA 1", "TURNO 1");
        ((Spinner) actividad.findViewById(R.id.planBajas)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        View enviar = actividad.findViewById(R.id.buttonEnviar);
        // Sending while offline must leave the button enabled and store no response for folio 101.
        BD.sinServidor(enviar::performClick);
        assertTrue(enviar.isEnabled());
        assertEquals("[]", BD.consultar("SELECT FOLIO FROM GBC.DBO.BAJAS_RESPUESTAS WHERE FOLIO = 101").toString());
    }
}
