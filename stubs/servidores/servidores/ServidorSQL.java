/*
 * Stand-in del SQL Server de la app (bases GBC y DATAMINER_2019), que no se puede tener aquí.
 * Habla TDS 7.1 como lo espera jTDS 1.3.1 (login, lote SQL, RPC sp_prepare / sp_execute / sp_executesql)
 * y pasa cada sentencia a una base H2 en memoria, en la que cada base de datos es un esquema.
 * Al iniciar carga sql/esquema.sql y los datos de ejemplo stubs/datos.sql.
 */
package servidores;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ServidorSQL {

    static final String URL_H2 = "jdbc:h2:mem:gbc;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;IGNORECASE=TRUE";

    // Tokens de respuesta de TDS
    static final int DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF;
    static final byte[] COLACION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};

    public static void iniciar(int puerto) throws Exception {
        try (Connection h2 = DriverManager.getConnection(URL_H2)) {
            cargar(h2, "sql/esquema.sql");
            cargar(h2, "stubs/datos.sql");
        }
        ServerSocket servidor = new ServerSocket(puerto, 50, InetAddress.getLoopbackAddress());
        enHilo(() -> {
            while (true) {
                Socket cliente = servidor.accept();
                enHilo(() -> new Sesion().atender(cliente));
            }
        });
    }

    interface Tarea {
        void correr() throws Exception;
    }

    static void enHilo(Tarea tarea) {
        Thread hilo = new Thread(() -> {
            try {
                tarea.correr();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        hilo.setDaemon(true);
        hilo.start();
    }

    // Ejecuta un archivo de SQL Server dividido por GO; CREATE DATABASE se vuelve un esquema de H2
    static void cargar(Connection h2, String archivo) throws Exception {
        for (String lote : Files.readString(Path.of(archivo)).split("(?im)^\\s*GO\\s*$")) {
            if (!lote.isBlank()) {
                h2.createStatement().execute(traducir(lote.replaceAll("(?i)CREATE DATABASE", "CREATE SCHEMA")));
            }
        }
    }

    // Solo lo que H2 no toma: [corchetes], nombres BD.dbo.TABLA, el estilo de CONVERT y los @P0 de jTDS
    static String traducir(String sql) {
        // Statements run on H2 after these rewrites, not on SQL Server; for example
        // CONVERT(VARCHAR, fecha, 103) becomes CONVERT(VARCHAR, fecha), so the style argument is
        // dropped and the text format follows H2.
        return sql.replaceAll("\\[(\\w+)\\]", "$1")
                .replaceAll("(?i)\\b(\\w+)\\s*\\.\\s*dbo\\s*\\.", "$1.")
                .replaceAll("(?i)(CONVERT\\s*\\([^,]+,[^,]+?),\\s*\\d+\\s*\\)", "$1)")
                .replaceAll("@P\\d+", "?");
    }

    // Una conexión de jTDS: su propia sesión de H2 y sus sentencias preparadas
    static class Sesion {
        final List<String> preparadas = new ArrayList<>();
        final ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
        Connection h2;

        void atender(Socket cliente) throws Exception {
            try (cliente; Connection conexion = DriverManager.getConnection(URL_H2)) {
                h2 = conexion;
                DataInputStream entrada = new DataInputStream(cliente.getInputStream());
                OutputStream salida = cliente.getOutputStream();
                while (true) {
                    ByteArrayOutputStream mensaje = new ByteArrayOutputStream();
                    byte[] cabecera = new byte[8];
                    do {
                        entrada.readFully(cabecera);
                        byte[] datos = new byte[((cabecera[2] & 0xFF) << 8 | cabecera[3] & 0xFF) - 8];
                        entrada.readFully(datos);
                        mensaje.write(datos);
                    } while ((cabecera[1] & 0x01) == 0);
                    ByteBuffer b = ByteBuffer.wrap(mensaje.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                    // Only login (0x10), SQL batch (0x01) and RPC (0x03) packets are handled here;
                    // any other packet type, an attention packet included, gets an error token and
                    // a DONE.
                    switch (cabecera[0]) {
                        case 0x10: login(); break;
                        case 0x01: lote(texto(b, b.remaining() / 2)); break;
                        case 0x03: rpc(b); break;
                        default:
                            error("Tipo de paquete no soportado: " + cabecera[0]);
                            fin(DONE, 0x02, 0);
                    }
                    enviar(salida);
                }
            } catch (EOFException cerrada) {
                // jTDS cierra el socket sin avisar
            }
        }

        /**
         * The login packet is never read, so any user, password and requested database are
         * accepted and the session always reports GBC, unlike SQL Server, which checks credentials
         * and switches to the requested database.
         */
        void login() {
            envChange(1, "GBC", "master");
            ByteArrayOutputStream t = new ByteArrayOutputStream();
            t.write(7);
            t.write(5);
            t.writeBytes(COLACION);
            t.write(0);
            token(0xE3, t.toByteArray());
            t = new ByteArrayOutputStream();
            t.write(1);
            t.writeBytes(new byte[]{0x71, 0x00, 0x00, 0x01});
            bVarchar(t, "Stand-in SQL Server");
            t.writeBytes(new byte[]{8, 0, 0, 0});
            token(0xAD, t.toByteArray());
            envChange(4, "4096", "512");
            fin(DONE, 0, 0);
        }

        void lote(String sql) {
            // Any batch that mentions @@MAX_PRECISION gets a fixed one-row answer of 38, and
            // nothing else in that batch runs, unlike SQL Server, which runs the whole batch.
            if (sql.contains("@@MAX_PRECISION")) {
                columnas(new String[]{""});
                fila(new String[]{"38"});
                fin(DONE, 0x10, 1);
            } else {
                ejecutar(sql, new ArrayList<>(), false);
            }
        }

        void rpc(ByteBuffer b) {
            b.getShort();
            int procedimiento = b.getShort();
            b.getShort();
            List<Object> valores = new ArrayList<>();
            // Parameter names are skipped and values are bound by position, whereas SQL Server
            // matches them by name.
            while (b.hasRemaining()) {
                int nombre = b.get() & 0xFF;
                b.position(b.position() + 2 * nombre + 1);
                valores.add(valor(b));
            }
            // Procedures are recognized only by IDs 10, 11 and 12; a call by name or by any other
            // ID gets an error.
            switch (procedimiento) {
                case 10: // sp_executesql: SQL, definiciones, valores
                    ejecutar((String) valores.get(0), valores.subList(2, valores.size()), true);
                    break;
                case 11: // sp_prepare: handle (salida), definiciones, SQL, opciones
                    preparadas.add((String) valores.get(2));
                    ByteArrayOutputStream t = new ByteArrayOutputStream();
                    t.writeBytes(new byte[]{0, 0});
                    bVarchar(t, "@handle");
                    t.writeBytes(new byte[]{1, 0, 0, 0, 0, 0x26, 4, 4});
                    entero(t, preparadas.size(), 4);
                    respuesta.write(0xAC);
                    respuesta.writeBytes(t.toByteArray());
                    fin(DONEPROC, 0, 0);
                    break;
                case 12: // sp_execute: handle, valores
                    ejecutar(preparadas.get((Integer) valores.get(0) - 1), valores.subList(1, valores.size()), true);
                    break;
                default:
                    error("Procedimiento no soportado: " + procedimiento);
                    fin(DONEPROC, 0x02, 0);
            }
        }

        Object valor(ByteBuffer b) {
            int tipo = b.get() & 0xFF;
            switch (tipo) {
                case 0xE7: { // NVARCHAR
                    b.position(b.position() + 7);
                    int largo = b.getShort() & 0xFFFF;
                    return largo == 0xFFFF ? null : texto(b, largo / 2);
                }
                case 0x63: { // NTEXT
                    b.position(b.position() + 9);
                    int largo = b.getInt();
                    return largo < 0 ? null : texto(b, largo / 2);
                }
                case 0x26: { // INTN
                    b.get();
                    int largo = b.get();
                    return largo == 0 ? null : largo == 8 ? (Object) b.getLong() : (Object) b.getInt();
                }
                // Any other parameter type throws, which ends the session and closes the socket
                // rather than sending back an error token.
                default:
                    throw new IllegalArgumentException("Tipo de parámetro no soportado: " + tipo);
            }
        }

        void ejecutar(String sql, List<Object> valores, boolean rpc) {
            try (PreparedStatement sentencia = h2.prepareStatement(traducir(sql))) {
                for (int i = 0; i < valores.size(); i++) {
                    sentencia.setObject(i + 1, valores.get(i));
                }
                int cuenta = 0, comando = 0;
                if (sentencia.execute()) {
                    comando = 0xC1;
                    ResultSet filas = sentencia.getResultSet();
                    ResultSetMetaData datos = filas.getMetaData();
                    String[] nombres = new String[datos.getColumnCount()];
                    for (int i = 0; i < nombres.length; i++) {
                        nombres[i] = datos.getColumnLabel(i + 1);
                    }
                    columnas(nombres);
                    while (filas.next()) {
                        String[] fila = new String[nombres.length];
                        for (int i = 0; i < fila.length; i++) {
                            fila[i] = filas.getString(i + 1);
                        }
                        fila(fila);
                        cuenta++;
                    }
                } else {
                    cuenta = sentencia.getUpdateCount();
                }
                if (rpc) {
                    fin(DONEINPROC, 0x11, cuenta, comando);
                    fin(DONEPROC, 0, 0);
                } else {
                    fin(DONE, 0x10, cuenta, comando);
                }
            } catch (SQLException e) {
                error(e.getMessage().replaceAll("(?s); SQL statement:.*", ""));
                fin(rpc ? DONEPROC : DONE, 0x02, 0);
            }
        }

        void columnas(String[] nombres) {
            respuesta.write(0x81);
            entero(respuesta, nombres.length, 2);
            for (String nombre : nombres) {
                // Every column is declared with the same NVARCHAR type and every value is sent as
                // text from getString, so numbers and dates reach jTDS as strings, unlike SQL
                // Server, which sends each column's own type.
                respuesta.writeBytes(new byte[]{0, 0, 1, 0, (byte) 0xE7, 0x40, 0x1F});
                respuesta.writeBytes(COLACION);
                bVarchar(respuesta, nombre);
            }
        }

        void fila(String[] valores) {
            respuesta.write(0xD1);
            for (String valor : valores) {
                if (valor == null) {
                    entero(respuesta, 0xFFFF, 2);
                } else {
                    byte[] bytes = valor.getBytes(StandardCharsets.UTF_16LE);
                    entero(respuesta, bytes.length, 2);
                    respuesta.writeBytes(bytes);
                }
            }
        }

        void error(String mensaje) {
            ByteArrayOutputStream t = new ByteArrayOutputStream();
            // Every error carries the fixed number 50000 whatever its cause, unlike SQL Server's
            // per-error numbers.
            entero(t, 50000, 4);
            t.writeBytes(new byte[]{1, 16});
            entero(t, mensaje.length(), 2);
            t.writeBytes(mensaje.getBytes(StandardCharsets.UTF_16LE));
            bVarchar(t, "h2");
            bVarchar(t, "");
            entero(t, 1, 2);
            token(0xAA, t.toByteArray());
        }

        void envChange(int tipo, String nuevo, String anterior) {
            ByteArrayOutputStream t = new ByteArrayOutputStream();
            t.write(tipo);
            bVarchar(t, nuevo);
            bVarchar(t, anterior);
            token(0xE3, t.toByteArray());
        }

        void fin(int token, int estado, int cuenta) {
            fin(token, estado, cuenta, 0);
        }

        void fin(int token, int estado, int cuenta, int comando) {
            respuesta.write(token);
            entero(respuesta, estado, 2);
            entero(respuesta, comando, 2);
            entero(respuesta, cuenta, 4);
        }

        void token(int tipo, byte[] cuerpo) {
            respuesta.write(tipo);
            entero(respuesta, cuerpo.length, 2);
            respuesta.writeBytes(cuerpo);
        }

        // La respuesta en paquetes de 512 bytes; solo el último lleva el estado 0x01
        void enviar(OutputStream salida) throws IOException {
            byte[] todo = respuesta.toByteArray();
            respuesta.reset();
            int paquete = 1;
            for (int inicio = 0; inicio < todo.length; inicio += 504) {
                int largo = Math.min(504, todo.length - inicio);
                boolean ultimo = inicio + largo >= todo.length;
                salida.write(new byte[]{4, (byte) (ultimo ? 1 : 0), (byte) ((largo + 8) >> 8), (byte) (largo + 8),
                        0, 0, (byte) paquete++, 0});
                salida.write(todo, inicio, largo);
            }
            salida.flush();
        }
    }

    static String texto(ByteBuffer b, int caracteres) {
        byte[] bytes = new byte[caracteres * 2];
        b.get(bytes);
        return new String(bytes, StandardCharsets.UTF_16LE);
    }

    static void bVarchar(ByteArrayOutputStream t, String texto) {
        t.write(texto.length());
        t.writeBytes(texto.getBytes(StandardCharsets.UTF_16LE));
    }

    static void entero(ByteArrayOutputStream t, long valor, int bytes) {
        for (int i = 0; i < bytes; i++) {
            t.write((int) (valor >> (8 * i)));
        }
    }
}
