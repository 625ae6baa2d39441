/*
 * Shows one day's boarding and alighting records for a service in a list behind a loading spinner.
 * onCreate reads the service, token and date extras from the launching intent, binds an adapter to
 * the list view and, when the token is non-empty, starts two background requests to the same
 * attendance endpoint. Get_Attendance_In adds the entries whose _condition is IN, and
 * Get_Attendance_Out adds those that are OUT, both from onPostExecute on the UI thread. A
 * one-second timer watches progressController, which only the OUT task sets, to close the spinner
 * and to leave with a toast when no rows arrived.
 */
package com.draneren.schoolbusattendance;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Service_Attendance_Alert extends AppCompatActivity
{
    /**
     * Shared by both tasks: each appends rows to it from onPostExecute, and the timer reads the
     * size of its list to decide whether anything was found.
     */
    ContactAdapter_Attendance contactAdapter_attendance;
    /**
     * Shown at start and cancelled by the timer once progressController is 1; while the flag stays
     * 0 its Cancel button is the only way off this screen.
     */
    ProgressDialog dialog_global;
    /**
     * The date extra, passed to the server as date_; rows are not filtered by it here.
     */
    String date_global;
    ListView attendance_list_view;
    /**
     * An empty token skips both requests; a missing extra is null, so the equals check throws and
     * the outer catch finishes the activity.
     */
    String token_global;
    String server_status_global;
    /**
     * Set to 1 by Get_Attendance_Out, which runs after Get_Attendance_In, so the one-second timer
     * drops the spinner and checks for an empty list only once both responses are in.
     */
    int progressController = 0;
    String service_global;
    /**
     * timerVod runs the spinner and empty-list check; both timers are cancelled in onDestroy.
     */
    Timer timerVod, timerDeath;
    PhpLogicPath phpLogicPath = new PhpLogicPath();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service__attendance__alert);
        try
        {
            // Shown before the requests start, so the user sees progress while both run; only the
            // timer or the Cancel button removes it.
            dialog_global = new ProgressDialog(Service_Attendance_Alert.this,ProgressDialog.THEME_HOLO_DARK);
            dialog_global.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog_global.setTitle("Please wait moment...");
            dialog_global.setMessage("Attendance list is loading.Please wait a moment!");
            // Cancel dismisses the dialog, goes back through onBackPressed and then calls finish
            // to end the activity.
            dialog_global.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    onBackPressed();
                    finish();
                }
            });
            dialog_global.show();
            // Read once here; service and date reach the tasks as constructor arguments, the token
            // through token_global.
            service_global = getIntent().getStringExtra("service");
            token_global = getIntent().getStringExtra("token");
            date_global = getIntent().getStringExtra("date");
            Log.d("IN_DATA_K",service_global+"\n"+date_global);
            contactAdapter_attendance = new ContactAdapter_Attendance(this, R.layout.spinner_layout_attendance);
            attendance_list_view = (ListView) findViewById(R.id.attendance_list_view);
            attendance_list_view.setAdapter(contactAdapter_attendance);
            // With an empty token neither task runs, so progressController never becomes 1 and the
            // spinner stays until Cancel.
            if(!token_global.equals("")){
                try {
                    // AsyncTask.execute runs tasks one after another on a single background
                    // thread, so the IN request finishes and its onPostExecute is queued before
                    // the OUT task's, which lets the OUT task's flag stand for both.
                    new Service_Attendance_Alert.Get_Attendance_In(service_global,date_global,"service").execute();
                    new Service_Attendance_Alert.Get_Attendance_Out(service_global,date_global,"service").execute();
                }
                catch (Exception ex){
                    finish();
                }
            }
            // Created on the UI thread, so every posted check runs there, in the same thread as
            // the tasks' onPostExecute, and sees their updates to the flag and the adapter in
            // order.
            final Handler handlerVod = new Handler();
            timerVod = new Timer();
            TimerTask doAsynchronousTaskVue = new TimerTask() {
                @Override
                public void run() {
                    handlerVod.post(new Runnable() {
                        public void run() {
                            try
                            {
                                // Until the OUT task sets the flag each tick does nothing.
                                // Example: if the OUT reply is handled at 2.4 s, the tick at 3 s
                                // cancels the dialog and, with no rows added, shows the toast and
                                // leaves.
                                if(progressController == 1)
                                {
                                    dialog_global.cancel();
                                    if(contactAdapter_attendance.list.size() == 0){
                                        // Stopped here on the empty path; with rows present it
                                        // keeps ticking every second until onDestroy.
                                        timerVod.cancel();
                                        Toast.makeText(getBaseContext(),"Can not find attendance on this date", Toast.LENGTH_SHORT).show();
                                        onBackPressed();
                                        finish();
                                    }
                                }
                            }
                            catch (Exception ex) {
                                finish();
                            }
                        }
                    });
                }
            };
            // First tick runs at once, then every 1000 ms on the Timer's own thread; the real work
            // is handed to handlerVod.
            timerVod.schedule(doAsynchronousTaskVue, 0, 1000);

            final Handler handlerDeath = new Handler();
            timerDeath = new Timer();
            TimerTask doAsynchronousTaskDeath = new TimerTask() {
                @Override
                public void run() {
                    handlerDeath.post(new Runnable() {
                        public void run() {
                        }
                    });
                }
            };
            timerDeath.schedule(doAsynchronousTaskDeath, 0, 1000);
        }
        catch (Exception ex){
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timerDeath is made last, so it is null when onCreate failed before the timers
        if (timerDeath != null) {
            timerVod.cancel();
            timerDeath.cancel();
        }
    }

    /**
     * Requests the attendance list for the service and date and adds only the entries whose
     * _condition is "IN" to the shared adapter.
     */
    public class Get_Attendance_In extends AsyncTask<String, Void, String>
    {
        /**
         * Captured at construction, so the background request reads no activity field except
         * token_global.
         */
        private final String mTerminal;
        private final String mDate;
        private final String mType;
        JSONArray jsonArray;
        Get_Attendance_In(String terminal, String date, String type)
        {
            mTerminal = terminal;
            mDate = date;
            mType = type;
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                String link = "https://schoolbus.example/tms2/api/attendance_update";
                URL url = new URL(link);
                // The encoded form fields are written through getOutputStream as the request body,
                // and the reply is read only after that from getInputStream.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // The token from the intent is sent as a bearer credential with the request.
                conn.setRequestProperty("Authorization", "Bearer "+token_global);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    writer = new BufferedWriter(
                            new OutputStreamWriter(os, StandardCharsets.UTF_8));
                }
                // Builds terminal=<service>&date_=<date>&type=service with each part URL-encoded;
                // for example a service of "Bus 7" is sent as terminal=Bus+7.
                String data = URLEncoder.encode("terminal", "UTF-8") + "=" + URLEncoder.encode(mTerminal, "UTF-8") + "&" +
                        URLEncoder.encode("date_", "UTF-8") + "=" + URLEncoder.encode(mDate, "UTF-8") + "&" +
                        URLEncoder.encode("type", "UTF-8") + "=" + URLEncoder.encode(mType, "UTF-8");
                writer.write(data);
                writer.close();
                os.close();
                // An error status or network failure raises IOException here, which lands in the
                // catch below.
                InputStream inputStream = conn.getInputStream();
                BufferedReader reader = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    reader = new BufferedReader(
                            new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                }
                String line = "";
                String result = "";
                // readLine drops the line breaks, so a multi-line reply is joined into one string
                // before it is parsed as JSON.
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                reader.close();
                inputStream.close();
                conn.disconnect();
                return result;
            }
            catch (MalformedURLException e) {e.printStackTrace();}
            catch (IOException e) {e.printStackTrace();}
            // Any I/O failure yields null, which onPostExecute skips.
            return null;
        }

        @Override
        protected void onPostExecute(final String result)
        {
            if (result == null) {
                return;
            }
            try {
                Log.d("all_attendance : 1", result);
                // Expects a top-level object holding an attendance array; a reply that is not JSON
                // or lacks the array throws JSONException and adds nothing.
                JSONObject object = new JSONObject(result);
                jsonArray = object.getJSONArray("attendance");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject temp_object = jsonArray.getJSONObject(i);
                    // getString throws when a field is absent, which ends the loop but keeps the
                    // rows added before that entry; id is read only for the log.
                    String id = temp_object.getString("id");
                    String student_id = temp_object.getString("student_id");
                    String student_name = temp_object.getString("student_name");
                    String attendance = temp_object.getString("_condition");
                    String date = temp_object.getString("date");
                    String time = temp_object.getString("time");
                    Log.d("checking_data", id);
                    // Exact, case-sensitive match; entries with any other _condition are left to
                    // Get_Attendance_Out or dropped.
                    if (attendance.equals("IN")) {
                        // Only the first five fields are filled; the remaining seven are empty
                        // strings.
                        Contacts contacts= new Contacts(student_id, student_name, attendance, date, time, "","",
                                "", "", "","","");
                        // Appends after the rows already present; with the serial task order, IN
                        // rows come before OUT rows.
                        contactAdapter_attendance.add(contacts);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Fetches the same list as Get_Attendance_In and keeps only entries whose _condition is "OUT".
     */
    public class Get_Attendance_Out extends AsyncTask<String, Void, String>
    {
        private final String mTerminal;
        private final String mDate;
        private final String mType;
        JSONArray jsonArray;
        Get_Attendance_Out(String terminal, String date, String type)
        {
            mTerminal = terminal;
            mDate = date;
            mType = type;
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                String link = "https://schoolbus.example/tms2/api/attendance_update";
                URL url = new URL(link);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Same endpoint, token and three fields as Get_Attendance_In, so both tasks fetch
                // one list and split it by _condition.
                conn.setRequestProperty("Authorization", "Bearer "+token_global);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    writer = new BufferedWriter(
                            new OutputStreamWriter(os, StandardCharsets.UTF_8));
                }
                String data = URLEncoder.encode("terminal", "UTF-8") + "=" + URLEncoder.encode(mTerminal, "UTF-8") + "&" +
                        URLEncoder.encode("date_", "UTF-8") + "=" + URLEncoder.encode(mDate, "UTF-8") + "&" +
                        URLEncoder.encode("type", "UTF-8") + "=" + URLEncoder.encode(mType, "UTF-8");
                writer.write(data);
                writer.close();
                os.close();
                InputStream inputStream = conn.getInputStream();
                BufferedReader reader = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    reader = new BufferedReader(
                            new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                }
                String line = "";
                String result = "";
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                reader.close();
                inputStream.close();
                conn.disconnect();
                return result;
            }
            catch (MalformedURLException e) {e.printStackTrace();}
            catch (IOException e) {e.printStackTrace();}
            return null;
        }

        @Override
        protected void onPostExecute(final String result)
        {
            // A failed request, like an unreadable reply, leaves progressController at 0, so the
            // spinner stays until Cancel.
            if (result == null) {
                return;
            }
            try {
                Log.d("out_attendance", result);
                JSONObject object = new JSONObject(result);
                jsonArray = object.getJSONArray("attendance");
                // Set once the attendance array is found and before the loop, so a bad entry later
                // in the array still lets the timer close the spinner; a reply without the array
                // leaves it at 0.
                progressController = 1;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject temp_object = jsonArray.getJSONObject(i);
                    String student_id = temp_object.getString("student_id");
                    String student_name = temp_object.getString("student_name");
                    String attendance = temp_object.getString("_condition");
                    String date = temp_object.getString("date");
                    String time = temp_object.getString("time");
                    // IN entries in this reply are skipped here because Get_Attendance_In has
                    // already added them.
                    if(attendance.equals("OUT")){
                        Contacts contacts= new Contacts(student_id,student_name,attendance,date,time,"","", "",
                                "", "","","");
                        contactAdapter_attendance.add(contacts);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
