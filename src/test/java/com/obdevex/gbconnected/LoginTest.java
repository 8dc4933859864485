package com.obdevex.gbconnected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    String token = FirebaseInstanceId.getInstance().getToken();

    @Before
    public void sinSesion() throws Exception {
        BD.ejecutar("DELETE FROM GBC.DBO.USUARIOSAPP WHERE TOKEN = ?", token);
    }

    @Test
    public void elLanzadorAbreElInicioDeSesionConLasPlantas() {
        Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obdevex.gbconnected");
        login actividad = (login) Robolectric.buildActivity(login.class, lanzador).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(actividad.isFinishing());
        assertEquals(token, actividad.token);
        Spinner plantas = actividad.findViewById(R.id.spinnerPlantas);
        String[] lista = new String[plantas.getCount()];
        for (int i = 0; i < lista.length; i++) {
            lista[i] = (String) plantas.getItemAtPosition(i);
        }
        Arrays.sort(lista);
        assertEquals("[Planta Centro, Planta Norte, Planta Sur]", Arrays.toString(lista));
    }
}
