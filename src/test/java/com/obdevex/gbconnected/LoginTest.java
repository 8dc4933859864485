/*
 * Tests the login activity under Robolectric with the database reached through BD. The
 * process-wide token from FirebaseInstanceId is the key of the session row, and the @Before step
 * deletes that row so no remembered session redirects the activity when it opens. Tests cover the
 * launcher, the plant spinner, validation toasts, a successful login that stores the session and
 * opens seleccionLineaTurno, and auto-forwarding when a session already exists. The offline case
 * uses BD.sinServidor; a null token is forced by writing the activity's field directly. The static
 * helpers elementos and avisoAlEntrar are also used by other test classes.
 */
package com.obdevex.gbconnected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * This token comes from the same single FirebaseInstanceId instance, so it matches the token
     * the activity reads and the token stored in its session row.
     */
    String token = FirebaseInstanceId.getInstance().getToken();

    @Before
    public void sinSesion() throws Exception {
        BD.ejecutar("DELETE FROM GBC.DBO.USUARIOSAPP WHERE TOKEN = ?", token);
    }

    login abrir() {
        login actividad = Robolectric.buildActivity(login.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return actividad;
    }

    /**
     * Items are cast to String, so this works only for spinners whose adapters hold strings.
     */
    static List<String> elementos(Spinner spinner) {
        List<String> lista = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            lista.add((String) spinner.getItemAtPosition(i));
        }
        return lista;
    }

    @Test
    public void elLanzadorAbreElInicioDeSesionConElToken() {
        Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obdevex.gbconnected");
        // The activity is built from the real launch intent, and the test checks that the intent
        // names login as its component.
        login actividad = (login) Robolectric.buildActivity(login.class, lanzador).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(login.class.getName(), lanzador.getComponent().getClassName());
        assertFalse(actividad.isFinishing());
        assertEquals(token, actividad.token);
        assertTrue(actividad.findViewById(R.id.buttonSesion).isShown());
    }

    @Test
    public void elSpinnerListaCadaPlantaUnaVez() {
        // Sorting checks that each plant appears exactly once, whatever order the query returns.
        List<String> plantas = elementos(abrir().findViewById(R.id.spinnerPlantas));
        Collections.sort(plantas);
        assertEquals("[Planta Centro, Planta Norte, Planta Sur]", plantas.toString());
    }

    @Test
    public void iniciarSesionRegistraAlUsuarioYAbreLineaTurno() throws Exception {
        login actividad = abrir();
        Spinner plantas = actividad.findViewById(R.id.spinnerPlantas);
        // The plant is chosen by its name; indexOf gives -1 if "Planta Sur" is absent.
        plantas.setSelection(elementos(plantas).indexOf("Planta Sur"));
        shadowOf(Looper.getMainLooper()).idle();

        // An incomplete address such as "ana@" is rejected as an invalid e-mail; a wrong or empty
        // employee number gives "Acceso Restringido", and no activity is started.
        assertEquals("¡Favor de colocar correo válido!", avisoAlEntrar(actividad, "ana@", "1001"));
        assertEquals("¡Acceso Restringido!", avisoAlEntrar(actividad, "ana@gbc.com", "9999"));
        assertEquals("¡Acceso Restringido!", avisoAlEntrar(actividad, "ana@gbc.com", ""));
        assertNull(shadowOf(actividad).getNextStartedActivity());

        avisoAlEntrar(actividad, "ana@gbc.com", "1001");
        Intent siguiente = shadowOf(actividad).getNextStartedActivity();
        assertEquals(seleccionLineaTurno.class.getName(), siguiente.getComponent().getClassName());
        assertEquals("Planta Sur", siguiente.getStringExtra("PLANTA"));
        assertEquals("ana@gbc.com", siguiente.getStringExtra("CORREO"));
        assertEquals(token, siguiente.getStringExtra("TOKEN"));
        // A successful login stores one row keyed by the token, holding the e-mail and the chosen
        // plant.
        assertEquals("[ana@gbc.com|Planta Sur]",
                BD.consultar("SELECT CORREO, PLANTA FROM GBC.DBO.USUARIOSAPP WHERE TOKEN = ?", token).toString());
    }

    /**
     * Fills both fields, clicks the login button and returns the latest toast, or null if no toast
     * was shown.
     */
    static String avisoAlEntrar(login actividad, String correo, String numero) {
        ShadowToast.reset();
        ((EditText) actividad.findViewById(R.id.correoText)).setText(correo);
        ((EditText) actividad.findViewById(R.id.noEmpleado)).setText(numero);
        actividad.findViewById(R.id.buttonSesion).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void unaSesionRecordadaAbreLineaTurnoDeInmediato() throws Exception {
        // A session row for this token makes the activity forward at once and finish.
        BD.ejecutar("INSERT INTO GBC.DBO.USUARIOSAPP (TOKEN, CORREO, PLANTA) VALUES (?, 'luis@gbc.com', 'Planta Norte')", token);

        login actividad = abrir();

        Intent siguiente = shadowOf(actividad).getNextStartedActivity();
        assertEquals(seleccionLineaTurno.class.getName(), siguiente.getComponent().getClassName());
        assertEquals("Planta Norte", siguiente.getStringExtra("PLANTA"));
        assertEquals("luis@gbc.com", siguiente.getStringExtra("CORREO"));
        assertEquals(token, siguiente.getStringExtra("TOKEN"));
        assertTrue(actividad.isFinishing());
    }

    @Test
    public void sinServidorOSinTokenNoSeCierra() throws Exception {
        // Without drivers the plant list stays empty, and a login attempt starts nothing.
        BD.sinServidor(() -> {
            login actividad = abrir();
            assertEquals(0, ((Spinner) actividad.findViewById(R.id.spinnerPlantas)).getCount());
            avisoAlEntrar(actividad, "ana@gbc.com", "1001");
            assertNull(shadowOf(actividad).getNextStartedActivity());
        });

        login actividad = abrir();
        // Clearing the field after creation reproduces a token that has not arrived yet.
        actividad.token = null; // Firebase aún no entrega el token
        assertEquals("¡Token no disponible, intente de nuevo!", avisoAlEntrar(actividad, "ana@gbc.com", "1001"));
        assertNull(shadowOf(actividad).getNextStartedActivity());
    }
}
