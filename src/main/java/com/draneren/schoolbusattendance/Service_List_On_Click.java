/*
 * Shows, for one service, a row per month with the full and paid amounts and the full and paid
 * student counts. Tapping a row starts Service_Month_Attendance for that month. onCreate shows a
 * spinner dialog, reads the service id and token, and starts Get_Month, which posts the id
 * form-encoded with a bearer token. On the main thread the response's four month-keyed objects are
 * flattened into five parallel lists, which are then zipped by index into adapter rows. A timer
 * checks every second on the main thread whether progressController is 1 and then cancels the
 * dialog, and onDestroy stops that timer.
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Service_List_On_Click extends AppCompatActivity {


    /**
     * Service id and token from the launching intent; both are passed on to the monthly attendance
     * screen.
     */
    String service_id_global;
    String token_global;

    String server_status_global;
    /**
     * Five parallel lists filled by onPostExecute: months and full amounts come from the same
     * object, the other three in their own key order; row i pairs the i-th entry of each.
     */
    List<String> months;
    List<String> full_amount;
    List<String> paid_amount;
    List<String> full_students;
    List<String> paid_students;

    ListView service_show_list;
    ContactAdapter_Service_List_On_Click contactAdapter_service_list_on_click;
    ProgressDialog dialog_gloibal;
    /**
     * Set to 1 by onPostExecute before rows are built; the timer task then cancels the dialog.
     */
    int progressController = 0;
    Timer autoCheckTimer = new Timer();

    PhpLogicPath phpLogicPath = new PhpLogicPath();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service__list__on__click);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        try {
            this.dialog_gloibal = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
            this.dialog_gloibal.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.dialog_gloibal.setTitle("Please wait a  moment...");
            this.dialog_gloibal.setMessage("Month list is loading.Please wait a moment!");
            this.dialog_gloibal.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });
            this.dialog_gloibal.show();

            this.service_show_list = (ListView) findViewById(R.id.service_show_list);
            this.contactAdapter_service_list_on_click = new ContactAdapter_Service_List_On_Click(this, R.layout.spinner_layout_service_list_onclick);
            this.service_show_list.setAdapter(this.contactAdapter_service_list_on_click);

            this.months = new ArrayList<>();
            this.full_amount = new ArrayList<>();
            this.paid_amount = new ArrayList<>();
            this.full_students = new ArrayList<>();
            this.paid_students  = new ArrayList<>();

            this.service_id_global = this.getIntent().getStringExtra("service_id");
            this.token_global = this.getIntent().getStringExtra("token") ;

            // An empty id skips the request, leaving the dialog up until Cancel is pressed. A
            // missing extra makes equals throw, and the outer catch finishes the activity.
            if (!this.service_id_global.equals("")) {
                new Get_Month(this.service_id_global).execute();
            }

            this.service_show_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View selected, int arg2, long arg3) {

                    // The month shown in the tapped row is read from its text view and sent as the
                    // month extra.
                    TextView tv = (TextView) selected.findViewById(R.id.month);
                    String month = tv.getText().toString().trim();

                    Intent sina = new Intent(Service_List_On_Click.this, Service_Month_Attendance.class);
                    sina.putExtra("service", Service_List_On_Click.this.service_id_global);
                    sina.putExtra("month", month);
                    sina.putExtra("token", Service_List_On_Click.this.token_global);
                    startActivity(sina);
                }

            });


            // closes the progress dialog once the months have been loaded
            final Handler handlerExChecker = new Handler(); // android.os.Handler
            // Runs on the timer thread and posts to a main-thread Handler, since the dialog is
            // only changed from the UI thread; it repeats every second until onDestroy cancels the
            // timer.
            TimerTask autuCheckTask = new TimerTask() {
                public void run() {
                    handlerExChecker.post(new Runnable() {
                        public void run() {

                            try {
                                if (Service_List_On_Click.this.progressController == 1) {
                                    Service_List_On_Click.this.dialog_gloibal.cancel();
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            };
            autoCheckTimer.schedule(autuCheckTask, 0, 1000L);


        } catch (Exception e) {
            Service_List_On_Click.this.finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the dialog check once the activity is gone.
        this.autoCheckTimer.cancel();
    }

    /**
     * Fetches the monthly payment figures for one service. The service id is given to the
     * constructor rather than through the execute parameters.
     */
    public class Get_Month extends AsyncTask<String, Void, String> {
        private final String mService;
        JSONArray jsonArray;

        Get_Month(String service) {
            mService = service;
        }

        @Override
        protected String doInBackground(String... params) {
            String raw_php_return = "";
            try {

                URL url = new URL("https://api.example/tms2/api/service_detail_payments");
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                // The bearer token from the intent authorizes the request.
                httpURLConnection.setRequestProperty("Authorization", "Bearer " + Service_List_On_Click.this.token_global);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = null;


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));

                }
                // The id is sent form-encoded in the request body as service=<id>; URLEncoder
                // turns a space into '+', so "12 A" is sent as service=12+A.
                String data = URLEncoder.encode("service", "UTF-8") + "=" + URLEncoder.encode(this.mService, "UTF-8");

                bufferedWriter.write(data);

                bufferedWriter.close();
                outputStream.close();

                InputStream inputStream = httpURLConnection.getInputStream();

                BufferedReader bufferedReader = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The body is decoded as ISO-8859-1, and its lines are joined with no
                    // separator.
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

            // Null signals a network or URL failure to onPostExecute.
            return null;
        }


        protected void onPostExecute(String result) {
            try {
                // A null or non-JSON result throws here, and the outer catch finishes the
                // activity.
                JSONObject jsonObject = new JSONObject(result);
                try {

                    // getString returns the nested object as JSON text, which is parsed again to
                    // walk its keys. This object's keys become the month labels and its values the
                    // full amounts.
                    String full_amount = jsonObject.getString("full_amount");

                    JSONObject jsonObject_full_amount = new JSONObject(full_amount);


                    Iterator<?> keys = jsonObject_full_amount.keys();

                    while (keys.hasNext()) {
                        String key = (String) keys.next();

                        Object value = jsonObject_full_amount.get(key);

                        Service_List_On_Click.this.months.add(key);
                        Service_List_On_Click.this.full_amount.add(value.toString());

                        Log.d("MONTH_DATA", value.toString());

                    }
                } catch (JSONException e) {
                }

                // Each section has its own catch, so a missing or malformed key leaves only that
                // list short. Only values are kept here, so pairing them with months relies on
                // every object listing its months in the same order.
                try {

                    String paid_amount = jsonObject.getString("paid_amount");

                    JSONObject jsonObject_paid_amount = new JSONObject(paid_amount);

                    Iterator<?> keys = jsonObject_paid_amount.keys();

                    while (keys.hasNext()) {
                        String key = (String) keys.next();

                        Object value = jsonObject_paid_amount.get(key);

                        Service_List_On_Click.this.paid_amount.add(value.toString());

                        Log.d("MONTH_DATA_2", value.toString());

                    }
                } catch (JSONException e) {
                }

                try {

                    String full_students = jsonObject.getString("full_students");

                    JSONObject jsonObject_full_students = new JSONObject(full_students);

                    Iterator<?> keys = jsonObject_full_students.keys();

                    while (keys.hasNext()) {
                        String key = (String) keys.next();

                        Object value = jsonObject_full_students.get(key);

                        Service_List_On_Click.this.full_students.add(value.toString());

                        Log.d("MONTH_DATA_3", value.toString());

                    }
                } catch (JSONException e) {
                }

                try {

                    String paid_students = jsonObject.getString("paid_students");

                    JSONObject jsonObject_paid_students = new JSONObject(paid_students);

                    Iterator<?> keys = jsonObject_paid_students.keys();

                    while (keys.hasNext()) {
                        String key = (String) keys.next();

                        Object value = jsonObject_paid_students.get(key);

                        Service_List_On_Click.this.paid_students.add(value.toString());

                        Log.d("MONTH_DATA_4", value.toString());

                    }
                } catch (JSONException e) {
                }

                try {
                    // Set before the loop, so the dialog closes even when building rows fails.
                    Service_List_On_Click.this.progressController = 1;
                    // The row count follows full_amount; if any other list has fewer entries,
                    // get(i) throws and the activity finishes. For example, three months with only
                    // two paid amounts adds two rows and then finishes on the third.
                    for (int i = 0; i < Service_List_On_Click.this.full_amount.size(); i++) {
                        // The Contacts row holds month, full amount, paid amount, full students
                        // and paid students; the remaining seven arguments are empty strings.
                        Contacts contacts = new Contacts(Service_List_On_Click.this.months.get(i), Service_List_On_Click.this.full_amount.get(i), Service_List_On_Click.this.paid_amount.get(i), Service_List_On_Click.this.full_students.get(i), Service_List_On_Click.this.paid_students.get(i), "", "", "", "", "", "", "");
                        Service_List_On_Click.this.contactAdapter_service_list_on_click.add(contacts);
                        Log.d("ALL_DATA_S", Service_List_On_Click.this.months.get(i) + "  " + Service_List_On_Click.this.full_amount.get(i) + "  " + Service_List_On_Click.this.paid_amount.get(i) + "  " + Service_List_On_Click.this.full_students.get(i) + "  " + Service_List_On_Click.this.paid_students.get(i));
                    }
                } catch (Exception e) {
                    Service_List_On_Click.this.finish();
                }


            } catch (Exception e) {
                Service_List_On_Click.this.finish();
            }
        }

    }

}
