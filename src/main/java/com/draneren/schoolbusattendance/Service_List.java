/*
 * Shows the list of bus services with their fees and opens a service's monthly breakdown when a
 * row is tapped. onCreate shows a spinner dialog, reads the login details and token from the
 * intent, binds the list adapter and starts Get_Service_List. That task sends an authorized GET
 * for the service payments and, on the main thread, turns the "services" array into rows. A timer
 * checks every second on the main thread whether progressController has reached 1 and then cancels
 * the dialog. Tapping a row starts Service_List_On_Click with the row's service id and the token,
 * and onDestroy cancels the timer.
 */
package com.draneren.schoolbusattendance;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Service_List extends AppCompatActivity {

    /**
     * Login details and token from the launching intent; the email is logged, and the token is
     * sent with the request and passed on to the next screen.
     */
    String user_name_global;
    String user_pass_global;
    String user_email_global;
    String token_global;

    String server_status_global;

    /**
     * Set to 1 by onPostExecute once the response parses as JSON; the timer task polls it to close
     * the progress dialog.
     */
    int progressController;
    ProgressDialog dialog_gloibal;

    ListView service_show_list;
    ContactAdapter_Service_List contactAdapter_service_list;
    /**
     * Runs the dialog check every second from onCreate until onDestroy cancels it.
     */
    Timer autoCheckTimer = new Timer();


    PhpLogicPath phpLogicPath = new PhpLogicPath();


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service__list);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        try {
            this.dialog_gloibal = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
            this.dialog_gloibal.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.dialog_gloibal.setTitle("Please wait a  moment...");
            this.dialog_gloibal.setMessage("Student list is loading.Please wait a moment!");
            // Cancel only dismisses the dialog; the request keeps running and rows still appear
            // when it finishes.
            this.dialog_gloibal.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });

            this.dialog_gloibal.show();


            this.user_name_global = this.getIntent().getStringExtra("user_name");
            this.user_pass_global = this.getIntent().getStringExtra("user_pass");
            this.user_email_global = this.getIntent().getStringExtra("email");
            this.token_global = this.getIntent().getStringExtra("token");

            Log.d("DATA_COME", this.user_email_global);


            this.contactAdapter_service_list = new ContactAdapter_Service_List(this, R.layout.spinner_layout_service_list);
            this.service_show_list = (ListView) findViewById(R.id.service_show_list);
            this.service_show_list.setAdapter(this.contactAdapter_service_list);


            this.service_show_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View selected, int arg2, long arg3) {

                    // Each row's layout holds the service id in a text view, and the id is read
                    // back from there rather than from the adapter's data.
                    TextView tv = (TextView) selected.findViewById(R.id.service_id);
                    String id = tv.getText().toString().trim();

                    Intent sina = new Intent(Service_List.this, Service_List_On_Click.class);
                    sina.putExtra("service_id", id);
                    sina.putExtra("token", Service_List.this.token_global);
                    startActivity(sina);
                }

            });

            // Fetches the services in the background; rows are added on the main thread in
            // onPostExecute.
            new Get_Service_List().execute();

            // closes the progress dialog once the list has been loaded
            final Handler handlerExChecker = new Handler(); // android.os.Handler
            // The TimerTask runs on the timer's own thread, so it posts to a Handler created here
            // on the main thread in order to touch the dialog. The check keeps repeating every
            // second after the dialog closes, until onDestroy.
            TimerTask autuCheckTask = new TimerTask() {
                public void run() {
                    handlerExChecker.post(new Runnable() {
                        public void run() {

                            try {

                                if (Service_List.this.progressController == 1) {
                                    Service_List.this.dialog_gloibal.cancel();

                                }

                            } catch (Exception e) {
                            }
                        }
                    });
                }
            };
            autoCheckTimer.schedule(autuCheckTask, 0, 1000L);

        } catch (Exception e) {
            Service_List.this.finish();
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling timer so its task no longer posts to this activity after it is
        // destroyed.
        this.autoCheckTimer.cancel();
    }

    /**
     * Loads the list of services. doInBackground performs the request and returns the raw body, or
     * null on a network failure, and onPostExecute turns the body into rows.
     */
    public class Get_Service_List extends AsyncTask<String, Void, String> {
        JSONArray jsonArray;


        @Override
        protected String doInBackground(String... params) {
            String raw_php_return = "";
            try {
                URL url = new URL("https://api.example/tms2/api/service_payments");
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                // The token from the intent is sent as a bearer credential.
                httpURLConnection.setRequestProperty("Authorization", "Bearer " + Service_List.this.token_global);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = null;


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));

                }
                // An empty body is written before the response is read.
                bufferedWriter.write("");


                bufferedWriter.close();
                outputStream.close();

                InputStream inputStream = httpURLConnection.getInputStream();

                BufferedReader bufferedReader = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The response is decoded as ISO-8859-1, and its lines are joined with no
                    // separator, which leaves JSON text parseable.
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));

                }
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    raw_php_return += line;
                }

                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();
                return raw_php_return;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reached only after a malformed URL or an I/O failure.
            return null;
        }

        protected void onPostExecute(String result) {
            // On a failed request nothing is added and progressController stays 0, so the dialog
            // remains until the user presses Cancel.
            if (result == null) {
                return;
            }
            try {
                Log.d("work_service", result);
                JSONObject jsonObject = new JSONObject(result);
                // Set before "services" is read, so the dialog closes even if that key is missing
                // and the JSONException below is logged instead.
                Service_List.this.progressController = 1;
                JSONArray jsonArray = jsonObject.getJSONArray("services");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);

                    String service_id = obj.getString("service_id");
                    String name = obj.getString("name");
                    String fee = obj.getString("fee");

                    // Each service becomes a Contacts row of id, name and fee; the other nine
                    // constructor arguments are empty strings.
                    Contacts contacts = new Contacts(service_id, name, fee, "", "", "", "", "", "", "", "", "");
                    Service_List.this.contactAdapter_service_list.add(contacts);
                }

            } catch (JSONException e) {
                Log.d("kanishka_err_up", e.getMessage());
            }
        }
    }

}
