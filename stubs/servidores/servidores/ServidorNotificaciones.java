/*
 * Stand-in del index.php del servidor de notificaciones, que no se puede tener aquí.
 * POST /DM/gbConnectedNotificaciones/index.php con token, correo y planta guarda el registro
 * en GBC.dbo.USUARIOSAPP del stand-in de SQL Server (un renglón por token), de donde la app lo lee.
 */
package servidores;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

public class ServidorNotificaciones {

    public static void iniciar(int puerto) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        http.createContext("/DM/gbConnectedNotificaciones/index.php", intercambio -> {
            Map<String, String> campos = new HashMap<>();
            String cuerpo = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String par : cuerpo.split("&")) {
                String[] partes = par.split("=", 2);
                campos.put(partes[0], partes.length > 1 ? URLDecoder.decode(partes[1], StandardCharsets.UTF_8) : "");
            }
            int codigo = 200;
            try (Connection h2 = DriverManager.getConnection(ServidorSQL.URL_H2);
                 PreparedStatement borrar = h2.prepareStatement("DELETE FROM GBC.USUARIOSAPP WHERE TOKEN = ?");
                 PreparedStatement insertar = h2.prepareStatement(
                         "INSERT INTO GBC.USUARIOSAPP (TOKEN, CORREO, PLANTA) VALUES (?, ?, ?)")) {
                borrar.setString(1, campos.get("token"));
                borrar.executeUpdate();
                insertar.setString(1, campos.get("token"));
                insertar.setString(2, campos.get("correo"));
                insertar.setString(3, campos.get("planta"));
                insertar.executeUpdate();
            } catch (Exception e) {
                e.printStackTrace();
                codigo = 500;
            }
            intercambio.sendResponseHeaders(codigo, -1);
            intercambio.close();
        });
        http.start();
    }
}
