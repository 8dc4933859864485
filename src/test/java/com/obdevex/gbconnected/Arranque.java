/*
 * Resolves the launcher activity from the app manifest, runs it through the full Robolectric
 * lifecycle, then draws its decor view into an ARGB_8888 bitmap saved as PNG under target. NATIVE
 * graphics mode makes drawing produce real pixels instead of an empty bitmap.
 */
package com.obdevex.gbconnected;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/*
 * Arranque de la app como lo hace Android, con Robolectric como host: abre la actividad que el
 * manifiesto nombra como lanzador y guarda un PNG de su pantalla. Uso: mvn test -Dtest=Arranque
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    @SuppressWarnings("unchecked")
    public void arrancar() throws Exception {
        // getLaunchIntentForPackage returns null when no activity declares the launcher category,
        // and the getComponent call that follows would then fail.
        Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(lanzador.getComponent().getClassName());
        Activity actividad = Robolectric.buildActivity(clase, lanzador).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View pantalla = actividad.getWindow().getDecorView();
        // The decor view has a size only after setup() has laid it out; createBitmap throws if the
        // width or height is zero.
        Bitmap imagen = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(imagen));
        File archivo = new File("target/pantalla.png");
        try (FileOutputStream salida = new FileOutputStream(archivo)) {
            // PNG is lossless, so the quality value 100 has no effect.
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("Actividad mostrada: " + actividad.getClass().getName());
        System.out.println("Pantalla: " + archivo.getAbsolutePath());
    }
}
