/*
 * Checks whether this device's Firebase token is already registered and, if so, forwards the
 * stored email and plant to seleccionLineaTurno; otherwise it shows a login form. Startup first
 * looks up USUARIOSAPP by token, and on a match it starts the next screen, posts the registration
 * to the notification endpoint and calls finish. It then fills the plant spinner from Planta_Linea
 * and waits for the button. On a click the email pattern, the token and the employee number are
 * checked in that order before the user is registered and moved on. Each database step opens its
 * own connection through conexionBD, and the fields token, txtCorreo and plantaSeleccionada are
 * shared between the startup lookup, the spinner listener and the click handler.
 */
package com.obdevex.gbconnected;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class login extends AppCompatActivity {

    //Dirección del servidor (SQL Server y notificaciones); la propiedad gbc.servidor la cambia
    static final String SERVIDOR = System.getProperty("gbc.servidor", "203.0.113.10");

    //bd
    PreparedStatement queryUsuario;
    PreparedStatement queryPlantas;
    ResultSet resultUsuario;
    ResultSet resultPlantas;
    ResultSet resultadoEmpleado;

    Spinner spinnerPlanta;
    Button buttonSesion;
    EditText numeroUsuario;
    EditText correoUsuario;
    ProgressDialog progressDialog;
    String plantaSeleccionada;

    ArrayList<String> plantasArray = new ArrayList<>();
    /**
     * Counts the USUARIOSAPP rows matching the token; any value above zero means the device is
     * already registered.
     */
    int cont = 0;

    /**
     * Written both by the asynchronous instance-ID listener and by the direct getToken call, so it
     * holds whichever value was stored last.
     */
    String token;
    String txtCorreo;
    String txtNoEmpleado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.login);

        // permitAll lifts the main-thread network check, which lets the JDBC and OkHttp calls
        // below run directly in onCreate and the click handler.
        StrictMode.ThreadPolicy policy =
                new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        FirebaseMessaging.getInstance().subscribeToTopic("Envio");

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(login.this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                token = instanceIdResult.getToken();
            }
        });

        progressDialog = new ProgressDialog(this);
        correoUsuario = findViewById(R.id.correoText);
        numeroUsuario = findViewById(R.id.noEmpleado);
        spinnerPlanta = findViewById(R.id.spinnerPlantas);
        buttonSesion = findViewById(R.id.buttonSesion);

        try {

            // getToken can return null before a token exists. A null bound to "TOKEN = ?" matches
            // no row in SQL, so cont stays 0 and the form is shown.
            token = FirebaseInstanceId.getInstance().getToken();

            queryUsuario = conexionBD().prepareStatement("SELECT CORREO,  PLANTA FROM  GBC.DBO.USUARIOSAPP WHERE TOKEN = ?");
            queryUsuario.setString(1, token);
            resultUsuario = queryUsuario.executeQuery();

            // If several rows share the token, the last row's email and plant are kept and cont
            // counts every row.
            while (resultUsuario.next()) {
                txtCorreo = resultUsuario.getString("CORREO");
                plantaSeleccionada = resultUsuario.getString("PLANTA");
                cont++;
            }
            // Closing through getConnection closes the connection that conexionBD opened for this
            // statement.
            queryUsuario.getConnection().close();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        //Validamos si el token fue registrado previamente
        if (cont > 0) {

            Intent oIntent = new Intent(login.this, seleccionLineaTurno.class);
            oIntent.putExtra("PLANTA", plantaSeleccionada);
            oIntent.putExtra("CORREO", txtCorreo);
            oIntent.putExtra("TOKEN", token);
            startActivity(oIntent);
            try {
                // A failure to post is only logged, so navigation to seleccionLineaTurno proceeds
                // whether or not the server answered.
                registraUsuario(token, txtCorreo, plantaSeleccionada);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // finish only marks the activity to close; the rest of onCreate still runs and builds
            // the plant list.
            finish();

        }

        try {

            // Opens a second connection; the spinner gets one entry per distinct PLANTA, in the
            // order the server returns them.
            queryPlantas = conexionBD().prepareStatement("SELECT DISTINCT PLANTA  FROM GBC.[dbo].[Planta_Linea] ");
            resultPlantas = queryPlantas.executeQuery();

            while (resultPlantas.next()) {

                String planta = resultPlantas.getString("PLANTA");
                plantasArray.add(planta);

            }

            ArrayAdapter<String> plantasAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, plantasArray);
            spinnerPlanta.setAdapter(plantasAdapter);

            // plantaSeleccionada is overwritten whenever the user picks a plant, replacing any
            // value loaded from USUARIOSAPP.
            spinnerPlanta.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    plantaSeleccionada = (String) spinnerPlanta.getItemAtPosition(position);
                }

                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            resultPlantas.close();
            queryPlantas.getConnection().close();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        buttonSesion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                txtCorreo = correoUsuario.getText().toString();
                txtNoEmpleado = numeroUsuario.getText().toString();

                // The checks run in order: email pattern, then token presence, then the employee
                // lookup. Only the last one needs the database.
                if (!Patterns.EMAIL_ADDRESS.matcher(txtCorreo).matches()) {
                    Toast.makeText(getApplicationContext(), "¡Favor de colocar correo válido!", Toast.LENGTH_SHORT).show();
                } else if (token == null) {
                    Toast.makeText(getApplicationContext(), "¡Token no disponible, intente de nuevo!", Toast.LENGTH_SHORT).show();
                } else {

                    try {

                        String resultado = "";
                        // The extra conditions exclude blank or null employee numbers, so an empty
                        // input matches nothing. resultado staying "" then means the employee was
                        // not found.
                        PreparedStatement query = conexionBD().prepareStatement("SELECT ID FROM  [DATAMINER_2019].DBO.[ACTIVE_DIRECTORY]  WHERE NUMERO_EMPLEADO = ? AND NUMERO_EMPLEADO != '' AND NUMERO_EMPLEADO IS NOT NULL");
                        query.setString(1, txtNoEmpleado);
                        resultadoEmpleado = query.executeQuery();

                        while (resultadoEmpleado.next()) {
                            resultado = resultadoEmpleado.getString("ID");
                        }

                        resultadoEmpleado.close();
                        query.getConnection().close();

                        // The registration is posted before the dialog and navigation. An
                        // IOException skips both and shows the error message instead.
                        if (!resultado.equals("")) {
                            registraUsuario(token, txtCorreo, plantaSeleccionada);
                            progressDialog.setMessage("Cargando...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            Intent i = new Intent(login.this, seleccionLineaTurno.class);
                            i.putExtra("PLANTA", plantaSeleccionada);
                            i.putExtra("CORREO", txtCorreo);
                            i.putExtra("TOKEN", token);
                            startActivity(i);
                        } else {
                            Toast.makeText(getApplicationContext(), "¡Acceso Restringido!", Toast.LENGTH_SHORT).show();
                        }

                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
    }

    @Override
    protected void onStop() {

        // Dismisses the "Cargando..." dialog shown before navigation so it is not left open once
        // the activity stops.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        super.onStop();
    }

    /**
     * Posts token, correo and planta as a form to the notification endpoint. execute blocks until
     * the response arrives, and the response is closed unread. Only I/O failures raise
     * IOException, because OkHttp does not throw on HTTP error status codes.
     */
    private void registraUsuario(String pToken, String pCorreo, String pPlanta) throws IOException {

        OkHttpClient client = new OkHttpClient();

        String url = "http://" + SERVIDOR + "/DM/gbConnectedNotificaciones/index.php";

        FormBody formBody = new FormBody.Builder()
                .add("token", pToken)
                .add("correo", pCorreo)
                .add("planta", pPlanta)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        client.newCall(request).execute().close();
    }

    /**
     * Each call loads the jTDS driver by reflection and opens a new connection that the caller
     * must close. Any failure is shown as a toast and rethrown as SQLException, so the callers'
     * SQLException handlers also cover driver-loading errors.
     */
    public Connection conexionBD() throws SQLException {

        Connection connection = null;

        try {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            String ConnURL = "jdbc:jtds:sqlserver://" + SERVIDOR + ";databaseName=BIMBOMXMKTMIX;user=DB_USER;password=DB_PASSWORD";
            connection = DriverManager.getConnection(ConnURL);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            throw new SQLException(e.getMessage(), e);
        }

        return connection;
    }

}
