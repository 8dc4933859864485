package com.obdevex.gbconnected;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Acceso de las pruebas al stand-in de SQL Server, por jTDS como la app
class BD {

    static PreparedStatement sentencia(String sql, Object... valores) throws SQLException {
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            throw new SQLException(e);
        }
        Connection conexion = DriverManager.getConnection("jdbc:jtds:sqlserver://" + login.SERVIDOR + ";databaseName=GBC;user=pruebas;password=pruebas");
        PreparedStatement sentencia = conexion.prepareStatement(sql);
        for (int i = 0; i < valores.length; i++) {
            sentencia.setObject(i + 1, valores[i]);
        }
        return sentencia;
    }

    static int ejecutar(String sql, Object... valores) throws SQLException {
        return sentencia(sql, valores).executeUpdate();
    }

    // Cada renglón del resultado con sus columnas unidas por "|"
    static List<String> consultar(String sql, Object... valores) throws SQLException {
        ResultSet resultado = sentencia(sql, valores).executeQuery();
        List<String> renglones = new ArrayList<>();
        while (resultado.next()) {
            StringBuilder renglon = new StringBuilder();
            for (int i = 1; i <= resultado.getMetaData().getColumnCount(); i++) {
                renglon.append(i > 1 ? "|" : "").append(resultado.getString(i));
            }
            renglones.add(renglon.toString());
        }
        return renglones;
    }

    interface Accion {
        void correr() throws Exception;
    }

    // Corre la acción sin drivers de JDBC: conexionBD() falla igual que con el servidor caído
    static void sinServidor(Accion accion) throws Exception {
        Class.forName("net.sourceforge.jtds.jdbc.Driver"); // jTDS se registra al cargarse: antes, no dentro de la acción
        List<Driver> drivers = Collections.list(DriverManager.getDrivers());
        for (Driver driver : drivers) {
            DriverManager.deregisterDriver(driver);
        }
        try {
            accion.correr();
        } finally {
            for (Driver driver : drivers) {
                DriverManager.registerDriver(driver);
            }
        }
    }
}
