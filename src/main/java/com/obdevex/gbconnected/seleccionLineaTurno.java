package com.obdevex.gbconnected;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class seleccionLineaTurno extends AppCompatActivity {

    Spinner spinnerLineas;
    Spinner spinnerTurno;
    ArrayList<String> lineasArray = new ArrayList<>();
    ProgressDialog progressDialog;
    String planta;
    String correo;
    String token;
    String lineaSeleccionada;
    String turnoSeleccionado;
    PreparedStatement queryLineas;
    ResultSet resultLineas;
    Button continuar;
    TextView txtPlanta;
    TextView usuarioSesion;
    ImageButton home;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.seleccion_turno );

        progressDialog = new ProgressDialog( this );

        // SE RECIBEN LOS PARAMETROS DE LA ACTIVIDAD ANTERIOR MEDIANTE EL USO DE EXTRAS
        correo = getIntent().getStringExtra( "CORREO" );
        planta = getIntent().getStringExtra( "PLANTA" );
        token = getIntent().getStringExtra( "TOKEN" );

        // SE CREAN LOS OBJETOS A UTILIZAR EN LA ACTIVIDAD  ////
        spinnerLineas = findViewById( R.id.spinnerLineas );
        spinnerTurno = findViewById( R.id.spinnerTurno );
        continuar = findViewById( R.id.buttonContinuar );
        txtPlanta = findViewById( R.id.textoPlanta );
        usuarioSesion = findViewById( R.id.usuarioSesion );
        home = findViewById( R.id.home );

        // SE ASIGNAN LOS PARAMETROS OBTENIDOS ANTERIORMENTE A LOS TEXTVIEW DE LA INTERFAZ DE USUARIO ////
        usuarioSesion.setText( "Correo: " + correo );
        txtPlanta.setText( "Planta: " + planta );

        try {

            //SE ESTABLECE LA CONEXION
            Connection con = conexionBD(); // SE LLAMA AL METODO PARA CONEXION

            // SE GENERA EL QUERY PARA SELECCIONAR LAS LINEAS POR PLANTA RELACIONADA AL USUARIO
            queryLineas = con.prepareStatement( "SELECT DISTINCT UPPER(LINEA) AS LINEA  " +
                    "  FROM GBC.[dbo].[Planta_Linea] " +
                    " WHERE PLANTA LIKE ? " +
                    "ORDER BY LINEA" );
            queryLineas.setString( 1, planta );

            resultLineas = queryLineas.executeQuery();


            //EXTRAE CADA UNO DE LOS RESULTADOS  QUE LA CONSULTA ARROJA Y LOS GUARDA EN LE ARRAY DE LINEAS
            while (resultLineas.next()) {
                String linea = resultLineas.getString( "LINEA" );
                lineasArray.add( linea );
            }
            con.close();


            // AGREGA LA INFORMACION DE LAS LINEAS AL SPINNER
            ArrayAdapter<String> adaptador = new ArrayAdapter<>( this, android.R.layout.simple_list_item_1, lineasArray );
            spinnerLineas.setAdapter( adaptador );

            //ARRAY DE STRING QUE CONTIENE LOS DATOS DE LOS TURNOS A MOSTRAR EN EL SPINNER
            String[] turnos = new String[3];
            turnos[0] = "TURNO 1";
            turnos[1] = "TURNO 2";
            turnos[2] = "TURNO 3";

            ArrayAdapter<String> adaptadorTurno = new ArrayAdapter<>
                    ( this, android.R.layout.simple_spinner_item, turnos );
            adaptadorTurno.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
            spinnerTurno.setAdapter( adaptadorTurno );

            //METODO DE SELECCION DEL SPINNER QUE CONTIENE LAS LINEAS
            // DETECTA EL ITEM (LINEA) SELECCIONADO
            spinnerLineas.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected( AdapterView<?> adapterView, View view, int position, long l ) {

                    // LA VARIABLE lineaSeleccionada GUARDA EL TEXTO DEL ITEM SELECCIONADO DENTRO DEL SPINNER
                    // SE UTILIZA EN OTROS METODOS
                    lineaSeleccionada = (String) spinnerLineas.getItemAtPosition( position );
                }

                @Override
                public void onNothingSelected( AdapterView<?> adapterView ) {

                }
            } );


            // METODO DE SELECCION DEL SPINNER QUE CONTIENE LOS TURNOS
            // DETECTA EL ITEM (TURNO) SELECCIONADO
            spinnerTurno.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected( AdapterView<?> adapterView, View view, int i, long l ) {

                    // LA VARIABLE turnoSeleccionado GUARDA EL TEXTO DEL ITEM SELECCIONADO DENTRO DEL SPINNER
                    // SE UTILIZA EN OTROS METODOS
                    turnoSeleccionado = (String) spinnerTurno.getItemAtPosition( i );

                }

                @Override
                public void onNothingSelected( AdapterView<?> adapterView ) {

                }
            } );


            continuar.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {

                    //SE MUESTRA UNA VISTA MODAL DE PROGRESO
                    progressDialog.setMessage( "Buscando Alertas..." );
                    progressDialog.setCancelable( false );
                    progressDialog.show();

                    //SE INICIALIZA LA NUEVA VISTA PARA SER MOSTRADA
                    Intent continuarActivity = new Intent( seleccionLineaTurno.this,
                            alertasGB.class );

                    //SE PASAN VALORES A LA NUEVA ACTIVIDAD
                    continuarActivity.putExtra( "PLANTA", planta );
                    continuarActivity.putExtra( "CORREO", correo );
                    continuarActivity.putExtra( "TOKEN", token );
                    continuarActivity.putExtra( "LINEA", lineaSeleccionada);
                    continuarActivity.putExtra( "TURNO", turnoSeleccionado );
                    startActivity( continuarActivity );
                }
            } );


            // LA  MANIPULACION DE BASES DE DATOS SE DEBE HACER EN BLOQUES TRY CATCH
        } catch (SQLException e) {
            e.printStackTrace();
        }

        //INICIALIZA EL BOTON QUE MUESTRA EL MODAL PARA CERRAR SESION
        home.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                Dialogo( seleccionLineaTurno.this, token );
            }
        } );

    }

    @Override
    public void onBackPressed() {
        //SE MANDA GENERAR EL MODAL DE DIALOGO PARA CERRAR SESION CADA VEZ QUE SE OPRIME EL BOTON REGRESAR
        Dialogo( seleccionLineaTurno.this, token );
    }

    //PERMITE CERRAR LA SESION DEL USUARIO ELIMINANDO SU TOKEN DE LA BASE DE DATOS
    public void Dialogo (Context context,String token) {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setMessage( "¿Deseas cerrar sesión?" ) //MENSAJE EN EL MODAL
                .setPositiveButton( "SI", new DialogInterface.OnClickListener() { //SI ES CLICKEADO EN ESTE BOTON
                    public void onClick( DialogInterface dialog, int id ) {
                        try {

                            Intent cerrarSesion = new Intent( seleccionLineaTurno.this,
                                    login.class );

                            progressDialog.setMessage( "Cerrando Sesión..." );
                            progressDialog.setCancelable( false );
                            progressDialog.show();

                            Connection con = conexionBD();
                            PreparedStatement eliminarUsuario = con.prepareStatement
                                    (
                                            "DELETE FROM  GBC.DBO.USUARIOSAPP WHERE TOKEN  = ?"
                                    );
                            eliminarUsuario.setString( 1, token );
                            eliminarUsuario.executeUpdate();
                            con.close();

                            startActivity( cerrarSesion );
                            finish();
                        } catch (SQLException throwables) {
                            throwables.printStackTrace();
                            progressDialog.dismiss();
                            Toast.makeText( getBaseContext(), throwables.getMessage(), Toast.LENGTH_SHORT ).show();
                        }

                    }
                } )
                .setNegativeButton( "NO", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) { //SI ES NEGADO EN ESTE BOTON
                        Toast.makeText( getBaseContext(), "¡Cancelado!", Toast.LENGTH_SHORT ).show();
                    }
                } );

        //CREA EL MODAL
        builder.show();

    }

    @Override
    protected void onStop() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onStop();
    }

    public Connection conexionBD() throws SQLException {

        Connection cnn = null;
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy( policy );

            Class.forName( "net.sourceforge.jtds.jdbc.Driver" ).newInstance();
            cnn = DriverManager.getConnection
                    ( "jdbc:jtds:sqlserver://" + login.SERVIDOR + ";databaseName=BIMBOMXMKTMIX;user=DB_USER;password=DB_PASSWORD" );
        } catch (Exception ex) {
            Toast.makeText( getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT ).show();
            throw new SQLException( ex.getMessage(), ex );
        }
        return cnn;
    }
}
