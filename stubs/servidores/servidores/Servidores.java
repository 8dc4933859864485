/*
 * Arranca los stand-ins de stubs/ (SQL Server en el puerto 1433, notificaciones en el 80) en 127.0.0.1
 * antes de las pruebas y del arranque de la app; surefire lo registra como listener (pom.xml).
 */
package servidores;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class Servidores extends RunListener {

    @Override
    public void testRunStarted(Description descripcion) throws Exception {
        ServidorSQL.iniciar(1433);
        ServidorNotificaciones.iniciar(80);
    }
}
