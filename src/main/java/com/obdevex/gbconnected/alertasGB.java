/*
 * Activity that shows the unanswered interruption and drop alerts for the plant, line and shift
 * passed in its Intent, and saves the user's action plan for each. All database work runs
 * synchronously in onCreate: it loads up to three of the latest drop indicators, then runs one
 * alert query per type for the shift's time window, and for each type with a cause fills a spinner
 * with that cause's plans between a placeholder and "Otro". The spinner listeners and
 * dialogoOtroPlan write the chosen plan into the shared causa and planSeleccionado fields, which
 * the send button reads to insert one response row per alert type before Dialogo returns to line
 * and shift selection. Every query opens its own connection through conexionBD and closes it after
 * its results are read.
 */
package com.obdevex.gbconnected;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class alertasGB extends AppCompatActivity {
    TextView txtTurno,txtPlanta,txtLinea, txtInterrupciones, txtBajas,txtOtroBajas,txtOtroInterrupciones,txtClasificacion1,txtClasificacion2,txtClasificacion3,txtValor1,txtValor2,txtValor3,txtUnidad1,txtUnidad2,txtUnidad3,textFechaAlerta;
    TextView  notaPlanes;
    ImageButton home;
    String token,correo,planta;
    Button enviar;
    LinearLayout layoutBoton,layoutInterrupciones, layoutBajas;
    Spinner planBajas, planInterrupciones;
    String planSeleccionadoBajas, planSeleccionadoInterrupciones;
    PreparedStatement queryPlanesBajas, queryPlanesInterrupciones,insertaRespInter,insertaRespBaja,queryIndicadoresBajas,queryAlertasBajas, queryAlertasInterrupciones;
    ResultSet resultBajas,resultInterrupciones,resultPlanesBajas,resultPlanesInterrupciones, resultIndicadoresBajas;
    ProgressDialog progressDialog;
    /**
     * causaBajas and causaInterrupciones first hold the alert cause, or the sentinel "NINGUNA"
     * when no row was found; after a spinner choice they hold the chosen plan text instead, and
     * the send button only checks them against "NINGUNA".
     */
    String linea,causaBajas,causaInterrupciones, folioBajas,turno, folioInterrupciones, fechaAlerta;
    /**
     * Count of alert rows read per type; the send button inserts a response only when its count is
     * above zero.
     */
    Integer indiceBajas=0, indiceInterrupciones = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alertas_gb);

        // linea, turno and planta are bound into the queries below; turno must equal one of the
        // exact strings "TURNO 1", "TURNO 2" or "TURNO 3" for an alert query to be built.
        token = getIntent().getStringExtra("TOKEN");
        correo = getIntent().getStringExtra("CORREO");
        planta = getIntent().getStringExtra("PLANTA");
        linea = getIntent().getStringExtra("LINEA");
        turno = getIntent().getStringExtra("TURNO");

        txtInterrupciones = findViewById(R.id.alertaParoLineas);
        txtBajas = findViewById(R.id.alertaIncrementoBajas);
        txtPlanta= findViewById(R.id.textoPlanta);
        txtLinea= findViewById(R.id.textoLinea);
        txtTurno = findViewById(R.id.textoTurno);
        home = findViewById(R.id.home);
        enviar = findViewById(R.id.buttonEnviar);
        layoutBajas = findViewById(R.id.layoutIncrementoBajas);
        layoutInterrupciones = findViewById(R.id.layoutParoLineas);
        layoutBoton = findViewById(R.id.layoutBoton);
        notaPlanes= findViewById(R.id.notaPlanes);
        planBajas = findViewById(R.id.planBajas);
        planInterrupciones = findViewById(R.id.planParoLineas);
        List<String> planesBajas = new ArrayList<>();
        List<String> planesInterrupciones = new ArrayList<>();
        progressDialog = new ProgressDialog(this);
        txtOtroBajas = findViewById(R.id.txtOtroBajas);
        txtOtroInterrupciones =findViewById(R.id.txtOtroInterrupciones);
        txtClasificacion1= findViewById(R.id.clasificacion_1);
        txtClasificacion2= findViewById(R.id.clasificacion_2);
        txtClasificacion3= findViewById(R.id.clasificacion_3);
        txtValor1= findViewById(R.id.valorProm_1);
        txtValor2= findViewById(R.id.valorProm_2);
        txtValor3= findViewById(R.id.valorProm_3);
        txtUnidad1 = findViewById(R.id.unidad_1);
        txtUnidad2 = findViewById(R.id.unidad_2);
        txtUnidad3 = findViewById(R.id.unidad_3);
        textFechaAlerta = findViewById(R.id.fechaAlerta);

        // Current time as text so it can be read back with LocalTime.parse for the shift 3 window
        // check; Locale.ROOT keeps the digits in a form LocalTime.parse accepts.
        SimpleDateFormat formato = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
        Date hora = new Date();
        String horaActual = formato.format(hora);

        txtPlanta.setText(planta);
        txtLinea.setText(linea);
        txtTurno.setText(turno);

        try {
            // Keeps only the rows whose FECHA equals the largest FECHA in the whole indicator
            // table, not the largest for this line, so a line with no rows on that date shows no
            // indicators.
            queryIndicadoresBajas=conexionBD().prepareStatement("SELECT CLASIFICACION,  INDICADOR, UPPER(MEDIDA) MEDIDA FROM GBC.[DBO].[INDICADORES]  WHERE LINEA LIKE ?  AND MODELO LIKE  'Bajas'  AND FECHA IN(SELECT MAX(FECHA)  FROM GBC.[DBO].[INDICADORES] ) ");
            queryIndicadoresBajas.setString(1, linea);
            resultIndicadoresBajas = queryIndicadoresBajas.executeQuery();

            // i maps result rows onto three fixed slots; a fourth or later row is read but not
            // shown, and with fewer than three rows the unused slots keep their layout text.
            int i= 0;
            while(resultIndicadoresBajas.next()){
                String clasificacionIndicador = resultIndicadoresBajas.getString("CLASIFICACION");
                String valorIndicador = resultIndicadoresBajas.getString("INDICADOR");
                String unidadIndicador = resultIndicadoresBajas.getString("MEDIDA");

                if(i==0){
                    txtClasificacion1.setText(clasificacionIndicador);
                    txtValor1.setText(valorIndicador);
                    txtUnidad1.setText(unidadIndicador);

                }else if (i==1){
                    txtClasificacion2.setText(clasificacionIndicador);
                    txtValor2.setText(valorIndicador);
                    txtUnidad2.setText(unidadIndicador);

                }else if (i==2){
                    txtClasificacion3.setText(clasificacionIndicador);
                    txtValor3.setText(valorIndicador);
                    txtUnidad3.setText(unidadIndicador);
                }

                i++;
            }
            // Closed through getConnection because conexionBD opened a separate connection just
            // for this statement.
            queryIndicadoresBajas.getConnection().close();

            // Shifts 1 and 2 only look at today's date, rows flagged ALERTA = 1, and folios that
            // have no row yet in the matching responses table.
            if (turno.equals("TURNO 1") || turno.equals("TURNO 2")) {
                queryAlertasInterrupciones = conexionBD().prepareStatement(" SELECT FOLIO, CAUSA, FECHA FROM GBC.[dbo].[Interrupciones_Alertas_BU]  "
                        + " WHERE PLANTA = ? AND LINEA LIKE ?  AND TURNO LIKE ? AND FOLIO NOT IN(SELECT FOLIO FROM GBC.DBO.INTERRUPCIONES_RESPUESTAS) AND FECHA = CAST(GETDATE() AS DATE)  AND ALERTA = 1");

                queryAlertasBajas = conexionBD().prepareStatement(" SELECT FOLIO, CAUSA, FECHA FROM GBC.[dbo].[Bajas_Alertas_BU]   WHERE PLANTA = ? AND LINEA LIKE ?  AND TURNO LIKE ? AND FOLIO NOT IN(SELECT FOLIO FROM GBC.DBO.BAJAS_RESPUESTAS) AND FECHA = CAST(GETDATE() AS DATE)  AND ALERTA = 1");
            }

            // Shift 3 spans midnight, so its window runs from 05:59:59 on one day to 05:59:59 on
            // the next, and the current time decides which day the window starts on.
            if (turno.equals("TURNO 3")){

                // Both comparisons are strict. At 22:30 the first branch is taken and the window
                // runs from today 05:59:59 to tomorrow 05:59:59. At 02:15, or at exactly 06:00:00,
                // the else branch is taken and the window runs from yesterday 05:59:59 to today
                // 05:59:59.
                if ((  LocalTime.parse(horaActual).isAfter(LocalTime.parse("06:00:00")) )&&(LocalTime.parse(horaActual).isBefore(LocalTime.parse("23:59:59")))){
                    System.out.println("ESTAS EN EL RANGO DE HORA HICE CONSULTA");

                     queryAlertasInterrupciones = conexionBD().prepareStatement("SELECT  FOLIO, CAUSA,  FECHA FROM GBC.DBO.INTERRUPCIONES_ALERTAS_BU  WHERE FECHA_ BETWEEN CAST(CONVERT(VARCHAR(11),  GETDATE(),121)+'05:59:59' AS DATETIME2)  AND CAST(CONVERT(varchar(11),  GETDATE()+1,121)+'05:59:59' AS DATETIME2) AND  PLANTA = ? AND LINEA LIKE ? AND TURNO LIKE ? AND FOLIO NOT IN(SELECT FOLIO FROM  GBC.DBO.INTERRUPCIONES_RESPUESTAS) ");
                     queryAlertasBajas = conexionBD().prepareStatement("SELECT  FOLIO, CAUSA,  FECHA FROM GBC.DBO.BAJAS_ALERTAS_BU   WHERE FECHA_ BETWEEN CAST(CONVERT(VARCHAR(11),  GETDATE(),121)+'05:59:59' AS DATETIME2)  AND CAST(CONVERT(varchar(11),  GETDATE()+1,121)+'05:59:59' AS DATETIME2) AND  PLANTA = ? AND LINEA LIKE ? AND TURNO LIKE ? AND FOLIO NOT IN(SELECT FOLIO FROM  GBC.DBO.BAJAS_RESPUESTAS) ");

                }
                else {
                    // These queries match the plant with LIKE, where the other branches use =.
                    queryAlertasBajas = conexionBD().prepareStatement("SELECT FOLIO, CAUSA,  FECHA FROM GBC.DBO.BAJAS_ALERTAS_BU  WHERE FECHA_ BETWEEN CAST(CONVERT(VARCHAR(11),  GETDATE()-1,121)+'05:59:59' AS DATETIME2)  AND CAST(CONVERT(VARCHAR(11),GETDATE(),121)+'05:59:59' AS DATETIME2)  AND PLANTA LIKE ?  AND LINEA LIKE ?  AND TURNO LIKE ?  AND FOLIO NOT IN(SELECT FOLIO FROM GBC.DBO.BAJAS_RESPUESTAS) ");
                    queryAlertasInterrupciones = conexionBD().prepareStatement("SELECT FOLIO, CAUSA,  FECHA FROM GBC.DBO.INTERRUPCIONES_ALERTAS_BU   WHERE FECHA_ BETWEEN CAST(CONVERT(VARCHAR(11),  GETDATE()-1,121)+'05:59:59' AS DATETIME2)  AND CAST(CONVERT(VARCHAR(11),GETDATE(),121)+'05:59:59' AS DATETIME2)  AND PLANTA LIKE ?  AND LINEA LIKE ?  AND TURNO LIKE ?  AND FOLIO NOT IN(SELECT FOLIO FROM GBC.DBO.INTERRUPCIONES_RESPUESTAS) ");
                }
            }

            // Todas las consultas de alertas reciben planta, línea y turno en ese orden
            queryAlertasInterrupciones.setString(1, planta);
            queryAlertasInterrupciones.setString(2, linea);
            queryAlertasInterrupciones.setString(3, turno);
            queryAlertasBajas.setString(1, planta);
            queryAlertasBajas.setString(2, linea);
            queryAlertasBajas.setString(3, turno);

            // Both alert queries run on their own connections, which stay open until the two loops
            // below finish.
            resultInterrupciones = queryAlertasInterrupciones.executeQuery();
            resultBajas = queryAlertasBajas.executeQuery();

            // "NINGUNA" is the sentinel for no alert. It stays in place when a query returns no
            // rows, which keeps that layout hidden and makes the send button skip that type.
            causaInterrupciones = "NINGUNA";
            causaBajas = "NINGUNA";
            fechaAlerta="";

            // Each row overwrites the folio, cause and date, so with several unanswered alerts
            // only the last row read is shown and later answered, while the counter counts every
            // row.
            while(resultInterrupciones.next()){
                folioInterrupciones= resultInterrupciones.getString("FOLIO");
                causaInterrupciones = resultInterrupciones.getString("CAUSA");
                fechaAlerta = resultInterrupciones.getString("FECHA");
                indiceInterrupciones = indiceInterrupciones + 1;
            }
            while(resultBajas.next()){
                folioBajas= resultBajas.getString("FOLIO");
                causaBajas = resultBajas.getString("CAUSA");
                // The interruption date takes precedence. The drop date is used only when no
                // interruption row set fechaAlerta.
                if (fechaAlerta.equals("")){
                    fechaAlerta = resultBajas.getString("FECHA");
                }
                indiceBajas = indiceBajas + 1;
            }
            queryAlertasInterrupciones.getConnection().close();
            queryAlertasBajas.getConnection().close();

            txtBajas.setText(causaBajas );
            textFechaAlerta.setText("FECHA ALERTA: "+ fechaAlerta);
            txtInterrupciones.setText(causaInterrupciones );

            // Set when at least one alert type has a cause; it reveals the plan note and the send
            // button.
            boolean mostrarNota = false;

            if (!causaBajas.equals("NINGUNA")){
                layoutBajas.setVisibility(View.VISIBLE);
                // Plans are matched to the alert cause with LIKE, so any wildcard characters
                // stored in the cause act as patterns.
                queryPlanesBajas=conexionBD().prepareStatement("SELECT PLAN_ACCION  FROM GBC.[dbo].[PLANES_ACCION]  WHERE MODELO = 'Bajas' AND CAUSA LIKE ?");
                queryPlanesBajas.setString(1, causaBajas);
                resultPlanesBajas = queryPlanesBajas.executeQuery();

                while (resultPlanesBajas.next()){
                    String p_a = resultPlanesBajas.getString("PLAN_ACCION");
                    planesBajas.add(p_a);
                }
                queryPlanesBajas.getConnection().close();

                // The placeholder is added at index 0 after the plans are loaded and "Otro" is
                // added last. For two plans A and B the list becomes ["Seleccionar plan...", A, B,
                // "Otro"]. The listeners compare against these exact strings.
                planesBajas.add(0, "Seleccionar plan...");  // Opción inicial para el plan
                planBajas.setSelection(0); // Establecer la opción inicial

                planesBajas.add("Otro");
                ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this,
                        android.R.layout.simple_list_item_1, planesBajas);

                planBajas.setAdapter(dataAdapter1);
                mostrarNota = true;
            }

            if (!causaInterrupciones.equals("NINGUNA")){
                layoutInterrupciones.setVisibility(View.VISIBLE);
                queryPlanesInterrupciones=conexionBD().prepareStatement("SELECT  PLAN_ACCION  FROM GBC.[dbo].[PLANES_ACCION]  WHERE MODELO = 'Interrupciones'  AND CAUSA LIKE ?");
                queryPlanesInterrupciones.setString(1, causaInterrupciones);
                resultPlanesInterrupciones = queryPlanesInterrupciones.executeQuery();

                while (resultPlanesInterrupciones.next()){
                    String p_a = resultPlanesInterrupciones.getString("PLAN_ACCION");
                    planesInterrupciones.add(p_a);
                }
                queryPlanesInterrupciones.getConnection().close();

                planesInterrupciones.add(0, "Seleccionar plan...");  // Opción inicial para el plan
                planInterrupciones.setSelection(0); // Establecer la opción inicial

                planesInterrupciones.add("Otro");
                ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, planesInterrupciones);
                planInterrupciones.setAdapter(dataAdapter2);
                mostrarNota = true;
            }

            if (mostrarNota){
                notaPlanes.setVisibility(View.VISIBLE);
                layoutBoton.setVisibility(View.VISIBLE);
            }

        } catch (SQLException throwables) {
            // On a database error the stack trace is printed and onCreate continues, so the
            // listeners below are still attached to whatever state was built before the failure.
            throwables.printStackTrace();
        }

        // Turns the drop spinner choice into causaBajas. "Otro" opens the free-text dialog, the
        // placeholder resets the cause to "NINGUNA" so send skips this type, and any listed plan
        // becomes both the selected plan and the cause while hiding the custom-plan label.
        planBajas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                planSeleccionadoBajas = (String) planBajas.getItemAtPosition(position);

                if(planSeleccionadoBajas.equals("Otro")) {
                    dialogoOtroPlan("Bajas");
                }else if (planSeleccionadoBajas.equals("Seleccionar plan...")) {
                       causaBajas ="NINGUNA";

                } else {
                    txtOtroBajas.setVisibility(View.GONE);
                    causaBajas = planSeleccionadoBajas;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // No hacer nada cuando no se selecciona ningún elemento
            }
        });

        // Same mapping as the drop spinner, applied to the interruption fields and label.
        planInterrupciones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                planSeleccionadoInterrupciones = (String) planInterrupciones.getItemAtPosition(position);

                if(planSeleccionadoInterrupciones.equals("Otro")) {
                    dialogoOtroPlan("Interrupciones");
                }else if (planSeleccionadoInterrupciones.equals("Seleccionar plan...")) {
                    causaInterrupciones = "NINGUNA";
                } else {
                    txtOtroInterrupciones.setVisibility(View.GONE);
                    causaInterrupciones = planSeleccionadoInterrupciones;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // No hacer nada cuando no se selecciona ningún elemento
            }
        });

        enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The button turns green and is disabled before any insert so a second tap
                    // cannot send twice. Only the paths where nothing was sent, or where sending
                    // failed, enable it again.
                    enviar.setBackgroundColor(Color.parseColor("#008000"));
                    enviar.setEnabled(false);

                    // A response is written only when a plan replaced the sentinel and at least
                    // one alert row was read. It uses the folio of the last row read, the user's
                    // email, CONTESTO fixed at 1, and server time for both timestamps.
                    if(!causaInterrupciones.equals("NINGUNA") && indiceInterrupciones> 0) {
                        insertaRespInter = conexionBD().prepareStatement("INSERT INTO GBC.DBO.INTERRUPCIONES_RESPUESTAS(FOLIO, USUARIO,  CONTESTO,PLAN_ACCION, FECHA_VISTO, FECHA_RESPUESTA)  VALUES(?,?,1, ?,getdate(), getdate()) ");
                        insertaRespInter.setString(1, folioInterrupciones);
                        insertaRespInter.setString(2, correo);
                        insertaRespInter.setString(3, planSeleccionadoInterrupciones);
                        insertaRespInter.executeUpdate();
                        insertaRespInter.getConnection().close();
                    }
                    if (!causaBajas.equals("NINGUNA") && indiceBajas > 0){
                        insertaRespBaja = conexionBD().prepareStatement("INSERT INTO GBC.DBO.BAJAS_RESPUESTAS(FOLIO, USUARIO,  CONTESTO,PLAN_ACCION, FECHA_VISTO, FECHA_RESPUESTA)  VALUES(?,?,1, ?,getdate(), getdate()) ");
                        insertaRespBaja.setString(1, folioBajas);
                        insertaRespBaja.setString(2, correo);
                        insertaRespBaja.setString(3, planSeleccionadoBajas);
                        insertaRespBaja.executeUpdate();
                        insertaRespBaja.getConnection().close();
                    }

                    // If both fields are still "NINGUNA", neither insert ran and the user is asked
                    // to choose a plan. Otherwise at least one insert succeeded and the
                    // confirmation dialog is shown.
                    if (causaInterrupciones.equals("NINGUNA") && causaBajas.equals("NINGUNA")){
                        Toast.makeText(getBaseContext(), "¡Favor de agregar su plan de acción!", Toast.LENGTH_SHORT).show();
                        enviar.setEnabled(true);
                    }else {
                        Dialogo();
                    }

                }catch (SQLException throwables) {
                    // JDBC connections default to auto-commit, so if the second insert fails, the
                    // first one stays saved. The error text is shown and the button is enabled
                    // again.
                    throwables.printStackTrace();
                    Toast.makeText(getBaseContext(), throwables.getMessage(), Toast.LENGTH_SHORT).show();
                    enviar.setEnabled(true);
                }
            }
        });


        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The home button behaves like the system back action.
                onBackPressed();
            }
        });


    }

    /**
     * Shows a confirmation that cannot be dismissed by tapping outside it. OK shows a progress
     * dialog and starts seleccionLineaTurno with the token, plant and email; line and shift are
     * not passed on. The progress dialog is closed in onStop once the new screen hides this one.
     */
    public AlertDialog Dialogo() {
        // 1. Instanciamos un objeto AlertDialog.Builder con su respectivo constructor
        AlertDialog.Builder miDialogo = new AlertDialog.Builder(this);
        // 2. Encadenamos los distintos métodos con sus propiedades y requerimientos
        miDialogo.setMessage("¡Respuesta Enviada Correctamente!").setTitle("GB CONNECTED").setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Si el usuario pulsa OK, se regresa a la selección de línea y turno
                        progressDialog.setMessage("Cargando...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        Intent intent = new Intent(getBaseContext(), seleccionLineaTurno.class);
                        intent.putExtra("TOKEN", token);
                        intent.putExtra("PLANTA",planta);
                        intent.putExtra("CORREO",correo);
                        startActivity(intent);
                    }
                });
        // 3. Obtenemos el AlertDialog a través del Builder con el método create()
        final AlertDialog titleDialog = miDialogo.create();
        // 4. Mostramos el AlertDialog con su método show()
        titleDialog.show();
        return titleDialog;
    }

    /**
     * Asks for a free-text plan when "Otro" is chosen; variable selects the fields: "Bajas" or
     * "Interrupciones". The dialog cannot be cancelled from outside, so only its two buttons close
     * it. A non-empty entry, even one made only of spaces, becomes both the selected plan and the
     * cause and is shown in the matching label.
     */
    public AlertDialog dialogoOtroPlan(String variable){
        // 1. Instanciamos un objeto AlertDialog.Builder con su respectivo constructor
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Nuevo plan de acción: "+variable);
        alert.setMessage("Agregue su plan de acción:");
        alert.setCancelable(false);

        final EditText txtOtroPlanAccion = new EditText(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        txtOtroPlanAccion.setHint("Favor de teclear su plan.");
        txtOtroPlanAccion.setLayoutParams(params);
        alert.setView(txtOtroPlanAccion);

        alert.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String nuevoPlan = txtOtroPlanAccion.getText().toString();
                // An empty entry sets the spinner back to the placeholder. Because that changes
                // the selection away from "Otro", the spinner listener runs and sets the cause to
                // "NINGUNA".
                if (nuevoPlan.equals("")){
                    Toast.makeText(getBaseContext(), "¡Favor de agregar su plan de acción!", Toast.LENGTH_SHORT).show();
                    // In this reset, any value other than "Bajas" is treated as interruptions,
                    // while the non-empty branch below checks each name explicitly.
                    if (variable.equals("Bajas")){
                        planBajas.setSelection(0);
                    }
                    else{
                        planInterrupciones.setSelection(0);
                    }
                }else{
                    if (variable.equals("Bajas")) {
                        txtOtroBajas.setVisibility(View.VISIBLE);
                        txtOtroBajas.setText("Plan Nuevo Bajas: " + nuevoPlan);
                        planSeleccionadoBajas = nuevoPlan;
                        causaBajas= nuevoPlan;
                    }
                    if (variable.equals("Interrupciones")) {
                        txtOtroInterrupciones.setVisibility(View.VISIBLE);
                        txtOtroInterrupciones.setText("Plan Nuevo Interrupciones: " + nuevoPlan);
                        planSeleccionadoInterrupciones = nuevoPlan;
                        causaInterrupciones= nuevoPlan;

                    }
                }
            }
        });

        // Cancelling also moves the spinner back to the placeholder, so the listener clears the
        // cause to "NINGUNA" and no custom plan is kept.
        alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (variable.equals("Bajas")) {
                    planBajas.setSelection(0);
                }else {
                    planInterrupciones.setSelection(0);
                }
                dialog.cancel();
            }
        });

        // show() builds the dialog, displays it and returns it.
        return alert.show();
    }

    @Override
    protected void onStop() {
        // Closes the progress dialog that Dialogo shows while the next screen opens, so it does
        // not stay attached to this activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onStop();
    }

    /**
     * Each call opens a new connection, which the caller must close through
     * getConnection().close() after use. The permitAll thread policy is applied on every call so
     * that network access from the main thread does not raise NetworkOnMainThreadException.
     */
    public Connection conexionBD() throws SQLException {
        Connection conn = null;
        try {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // Loading the jTDS driver class registers it with DriverManager before the jdbc:jtds
            // URL is used. The server address comes from login.SERVIDOR.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + login.SERVIDOR + ";databaseName=GBDATOS;user=DB_USER;password=DB_PASSWORD");
        } catch (Exception e){
            // Any failure, such as a missing driver class or a connection that cannot be made, is
            // shown as a toast and rethrown as SQLException so callers handle it in their existing
            // SQLException catch blocks.
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            throw new SQLException(e.getMessage(), e);
        }
        return conn;
    }
}
