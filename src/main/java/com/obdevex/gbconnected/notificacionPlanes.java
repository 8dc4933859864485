/*
 * Lists the action plans still waiting for observations from the user registered on this device
 * and writes back the text the user enters. onCreate resolves the user's email from the Firebase
 * token, then runs one union query twice: once to count rows and once to fill five parallel arrays
 * that MyAdapter renders by position. Tapping a row opens a dialog whose text updates either
 * Bajas_Respuestas or Interrupciones_Respuestas, depending on the row's VARIABLE tag. After the
 * update the activity restarts itself so the list is reloaded. Both the home icon and the back
 * button open login, which sends a registered device onward again.
 */
package com.obdevex.gbconnected;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class notificacionPlanes extends AppCompatActivity {

    //Bd
    PreparedStatement queryPlanes;
    PreparedStatement queryCorreo;
    PreparedStatement queryObservaciones;
    PreparedStatement queryRenglones;

    ResultSet resultPlanes;
    ResultSet resultCorreo;
    ResultSet resultRenglones;

    /**
     * Parallel arrays: index n in each one describes the same result row, and all are sized from
     * the count pass in onCreate.
     */
    String[] folio;
    String[] usuario;
    String[] planAccion;

    String correo;
    String token;

    ListView lista;
    MyAdapter adapter;

    ProgressDialog progressDialog;
    ImageView home;

    String[] fechaRespuesta;
    String[] variable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lista_format);

        lista = findViewById(R.id.lista_format);
        home = findViewById(R.id.home);

        progressDialog = new ProgressDialog(this);
        // If the token is null or unregistered, no row matches below, correo stays null and the
        // plan queries find no rows.
        token = FirebaseInstanceId.getInstance().getToken();

        try {

            queryCorreo = conexionBD().prepareStatement("SELECT CORREO  FROM  GBC.DBO.USUARIOSAPP WHERE TOKEN = ?");
            queryCorreo.setString(1, token);
            resultCorreo = queryCorreo.executeQuery();

            // When several rows match, the last email read is the one used.
            while (resultCorreo.next()) {
                correo = resultCorreo.getString("CORREO");
            }
            queryCorreo.getConnection().close();

            // The UNION tags each row with VARIABLE naming its source table, which later chooses
            // the UPDATE target. It requires both tables to return compatible columns for SELECT
            // *, and it drops identical rows.
            queryRenglones = conexionBD().prepareStatement("SELECT *, 'Bajas' AS VARIABLE" +
                    " FROM  GBC.[dbo].[Bajas_Respuestas]" +
                    " WHERE OBSERVACIONES IS NULL " +
                    " AND USUARIO = ? " +
                    " UNION " +
                    " SELECT *, 'Interrupciones' AS VARIABLE" +
                    " FROM  GBC.[dbo].[Interrupciones_Respuestas]" +
                    " WHERE OBSERVACIONES IS NULL" +
                    " AND USUARIO = ?" +
                    " ORDER BY FECHA_RESPUESTA");
            queryRenglones.setString(1, correo);
            queryRenglones.setString(2, correo);

            // This is the same text as queryRenglones. One result set is only counted so the
            // arrays can be allocated at their exact size, and this one fills them. For example,
            // three pending rows give cont = 3 and arrays of length 3, and fila then runs from 0
            // to 2.
            queryPlanes = conexionBD().prepareStatement("SELECT *, 'Bajas' AS VARIABLE" +
                    " FROM  GBC.[dbo].[Bajas_Respuestas]" +
                    " WHERE OBSERVACIONES IS NULL " +
                    " AND USUARIO = ? " +
                    " UNION " +
                    " SELECT *, 'Interrupciones' AS VARIABLE" +
                    " FROM  GBC.[dbo].[Interrupciones_Respuestas]" +
                    " WHERE OBSERVACIONES IS NULL" +
                    " AND USUARIO = ?" +
                    " ORDER BY FECHA_RESPUESTA");
            queryPlanes.setString(1, correo);
            queryPlanes.setString(2, correo);
            resultPlanes = queryPlanes.executeQuery();
            resultRenglones = queryRenglones.executeQuery();

            int cont = 0;

            while(resultRenglones.next()){
                cont++;
            }

            folio = new String[cont];
            usuario = new String[cont];
            planAccion = new String[cont];
            fechaRespuesta = new String[cont];
            variable = new String[cont];

            int fila = 0;

            // Rows arrive in FECHA_RESPUESTA order, so list position n matches array index n.
            while (resultPlanes.next()){

                folio[fila] = resultPlanes.getString("FOLIO");
                usuario[fila] = resultPlanes.getString("USUARIO");
                planAccion[fila] = resultPlanes.getString("PLAN_ACCION");
                fechaRespuesta[fila] = resultPlanes.getString("FECHA_RESPUESTA");
                variable[fila] = resultPlanes.getString("VARIABLE");
                fila++;

            }
            // Each statement came from its own conexionBD call, so both connections are closed
            // separately.
            queryRenglones.getConnection().close();
            queryPlanes.getConnection().close();

            // With no pending rows, the dialog's only button triggers the home click and returns
            // to login. The empty adapter is still attached below.
            if(cont==0){

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("¡AVISO!");
                builder.setMessage("No cuenta con planes pendientes.");
                builder.setCancelable(false);
                builder.setPositiveButton("Salir", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        home.callOnClick();
                    }
                });
                builder.show();

            }

            adapter = new MyAdapter(this, folio, usuario, planAccion, fechaRespuesta, variable);
            lista.setAdapter(adapter);

            lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(notificacionPlanes.this);
                    builder.setTitle("Observaciones Plan de Acción");
                    builder.setMessage("Agregue sus observaciones:");
                    builder.setCancelable(false);

                    // The EditText is the dialog's only custom view, and its text is read when
                    // "Enviar" is pressed.
                    final EditText txtObservaciones = new EditText(notificacionPlanes.this);
                    txtObservaciones.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    builder.setView(txtObservaciones);

                    builder.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            String observaciones = txtObservaciones.getText().toString();

                            // An empty entry only shows a toast. The positive button still closes
                            // the dialog, so the user must tap the row again.
                            if(observaciones.equals("")){
                                Toast.makeText(getBaseContext(), "¡Favor de agregar sus observaciones!", Toast.LENGTH_SHORT).show();
                            } else {

                                progressDialog.setMessage("Enviando...");
                                progressDialog.setCancelable(false);
                                progressDialog.show();

                                try {
                                    // "Bajas" selects the Bajas table; any other tag, in practice
                                    // "Interrupciones", selects the other table.
                                    if(variable[position].equals("Bajas")){

                                        queryObservaciones = conexionBD().prepareStatement("UPDATE gbc.[dbo].[Bajas_Respuestas] " +
                                                " SET OBSERVACIONES = ?, " +
                                                " FECHA_VISTO = GETDATE() " +
                                                " WHERE FOLIO = ?" +
                                                " AND USUARIO = ?");

                                    } else {

                                        queryObservaciones = conexionBD().prepareStatement("UPDATE gbc.[dbo].[Interrupciones_Respuestas] " +
                                                " SET OBSERVACIONES = ?, " +
                                                " FECHA_VISTO = GETDATE() " +
                                                " WHERE FOLIO = ?" +
                                                " AND USUARIO = ?");

                                    }
                                    queryObservaciones.setString(1, observaciones);
                                    // FOLIO together with USUARIO identifies the row to update.
                                    // Setting OBSERVACIONES to a non-null value removes the row
                                    // from the pending query.
                                    queryObservaciones.setString(2, folio[position]);
                                    queryObservaciones.setString(3, usuario[position]);

                                    queryObservaciones.executeUpdate();
                                    queryObservaciones.getConnection().close();
                                    // Launches a fresh instance of this activity, which reruns the
                                    // queries without the row just answered. The "Enviando..."
                                    // dialog is then dismissed in onStop.
                                    startActivity(getIntent());

                                } catch (SQLException e) {
                                    e.printStackTrace();
                                    // No navigation happens on failure, so the dialog has to be
                                    // dismissed here.
                                    progressDialog.dismiss();
                                    Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                    builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                    builder.show();
                }
            });

        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Starts login, whose onCreate finds the registered token and forwards the user to
        // seleccionLineaTurno.
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog.setMessage("Cargando...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                Intent intent = new Intent(getBaseContext(), login.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Sends back presses through the home click, so back opens login instead of performing the
        // default back navigation.
        home.callOnClick();
    }

    @Override
    protected void onStop() {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        super.onStop();
    }

    @Override
    protected void onStart() {

        // Also dismisses on return to the screen, so a dialog left open from a failed or cancelled
        // navigation does not remain visible.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        super.onStart();
    }

    /**
     * Same connection routine as login's, built from login.SERVIDOR; the caller closes the
     * returned connection.
     */
    public Connection conexionBD() throws SQLException {

        Connection connection = null;

        try {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            String ConnURL = "jdbc:jtds:sqlserver://" + login.SERVIDOR + ";databaseName=BIMBOMXMKTMIX;user=DB_USER;password=DB_PASSWORD";
            connection = DriverManager.getConnection(ConnURL);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            throw new SQLException(e.getMessage(), e);
        }

        return connection;
    }

    /**
     * The folio array is passed to the superclass as the item data, so the row count equals
     * folio.length; the other arrays are read at the same position.
     */
    class MyAdapter extends ArrayAdapter<String>{

        Context context;
        String[] rfolio;
        String[] rusuario;
        String[] rplanAccion;
        String[] rfechaRespuesta;
        String[] rVariable;

        MyAdapter(Context c, String[] folio, String[] usuario, String[] plan, String[] fecha, String[] variable){
            super(c, R.layout.costumlist_planes, R.id.textoTitulo, folio);
            this.context = c;
            this.rfolio = folio;
            this.rusuario = usuario;
            this.rplanAccion = plan;
            this.rfechaRespuesta = fecha;
            this.rVariable = variable;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){

            // A new row is inflated on every call; convertView is not reused.
            LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = layoutInflater.inflate(R.layout.costumlist_planes, parent, false);

            // Rows alternate backgrounds by parity: position 0 gets the first color, position 1
            // the second, position 2 the first again.
            if (position % 2 == 0){
                row.setBackgroundColor(Color.parseColor("#D0D0D0"));
            } else {
                row.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }

            TextView myTitle = row.findViewById(R.id.textoTitulo);
            TextView myUsuario = row.findViewById(R.id.textoUsuario);
            TextView myPlanAccion = row.findViewById(R.id.textoPlanSeleccionado);
            TextView myFecha = row.findViewById(R.id.textoFecha);
            TextView myVariable = row.findViewById(R.id.textoVariable);

            myTitle.setText("Folio: " + rfolio[position]);
            myUsuario.setText(rusuario[position]);
            myPlanAccion.setText("Plan: " + rplanAccion[position]);
            myFecha.setText(rfechaRespuesta[position]);
            myVariable.setText("Variable: " + rVariable[position]);

            return row;
        }

    }

}
