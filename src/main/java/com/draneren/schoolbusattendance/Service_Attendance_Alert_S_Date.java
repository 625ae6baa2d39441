/*
 * Shows a service's boarding and alighting records for one chosen date in a list behind a loading
 * spinner. onCreate reads service, token and date extras, binds the adapter and, given a non-empty
 * token, starts the IN and OUT tasks, which request the same endpoint and each add matching rows
 * from onPostExecute on the UI thread. Both tasks keep only entries whose trimmed date equals the
 * requested date, and they also take an address out of each entry's location. The OUT task sets
 * progressController, after which a one-second timer drops the spinner and leaves with a toast if
 * the list is empty.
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

public class Service_Attendance_Alert_S_Date extends AppCompatActivity
{
    /**
     * Filled by both tasks from onPostExecute; the timer reads the size of its list to decide
     * whether any row was found.
     */
    ContactAdapter_Attendance contactAdapter_attendance;
    /**
     * Cancelled by the timer once progressController is 1; until then its Cancel button is the
     * only way out.
     */
    ProgressDialog dialog_global;
    /**
     * The requested date: sent to the server as date_ and also compared with each entry's date to
     * choose which rows to show.
     */
    String date_global;
    ListView attendance_list_view;
    /**
     * An empty value skips both requests; an absent extra is null, the equals check then throws,
     * and the outer catch finishes the activity.
     */
    String token_global;
    String server_status_global;
    /**
     * Stays 0 until the OUT task's onPostExecute runs; the timer acts only when it is 1.
     */
    int progressController = 0;
    String service_global;
    /**
     * timerVod runs the spinner and empty-list check; both are cancelled in onDestroy.
     */
    Timer timerVod, timerDeath;
    PhpLogicPath phpLogicPath = new PhpLogicPath();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service__attendance__alert_s_date);
        try
        {
            dialog_global = new ProgressDialog(Service_Attendance_Alert_S_Date.this,ProgressDialog.THEME_HOLO_DARK);
            dialog_global.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog_global.setTitle("Please wait moment...");
            dialog_global.setMessage("Attendance list is loading.Please wait a moment!");
            // Cancel dismisses the dialog, goes back through onBackPressed and then finishes the
            // activity.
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
            // With an empty token no task runs, progressController stays 0 and the spinner waits
            // for Cancel.
            if(!token_global.equals("")){
                try {
                    // AsyncTask.execute runs these one after another on a single background
                    // thread, so the IN task's onPostExecute is queued before the OUT task's and
                    // its rows are in place when the flag is set.
                    new Service_Attendance_Alert_S_Date.Get_Attendance_In(service_global,date_global,"service").execute();
                    new Service_Attendance_Alert_S_Date.Get_Attendance_Out(service_global,date_global,"service").execute();
                }
                catch (Exception ex){
                    finish();
                }
            }
            // Made on the UI thread, so each posted check runs there, in step with the tasks'
            // onPostExecute.
            final Handler handlerVod = new Handler();
            timerVod = new Timer();
            TimerTask doAsynchronousTaskVue = new TimerTask() {
                @Override
                public void run() {
                    handlerVod.post(new Runnable() {
                        public void run() {
                            try
                            {
                                // Nothing happens until the flag is set. Example: if the OUT
                                // task's onPostExecute runs at 1.6 s, the tick at 2 s cancels the
                                // dialog and, with an empty list, shows the toast and closes the
                                // screen.
                                if(progressController == 1)
                                {
                                    dialog_global.cancel();
                                    if(contactAdapter_attendance.list.size() == 0){
                                        // Stopped here when the list is empty; otherwise the timer
                                        // keeps firing the harmless cancel until onDestroy.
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
            // First tick runs immediately, then every 1000 ms on the Timer thread, which only
            // posts to handlerVod.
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
     * Requests the attendance list and adds the entries whose _condition is "IN" and whose date
     * matches date_global, together with their address.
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
                // The form fields go out as the request body through getOutputStream, and only
                // after that is the reply read from getInputStream.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // The intent's token is sent as a bearer credential.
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
                // a service of "Bus 7" becomes terminal=Bus+7.
                String data = URLEncoder.encode("terminal", "UTF-8") + "=" + URLEncoder.encode(mTerminal, "UTF-8") + "&" +
                        URLEncoder.encode("date_", "UTF-8") + "=" + URLEncoder.encode(mDate, "UTF-8") + "&" +
                        URLEncoder.encode("type", "UTF-8") + "=" + URLEncoder.encode(mType, "UTF-8");
                writer.write(data);
                writer.close();
                os.close();
                // An error status or a network failure throws IOException here, handled by the
                // catch below.
                InputStream inputStream = conn.getInputStream();
                BufferedReader reader = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    reader = new BufferedReader(
                            new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                }
                String line = "";
                String result = "";
                // readLine strips line breaks, so the reply is joined into one string before JSON
                // parsing.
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
            // A null result reaches onPostExecute when the request fails; it adds no rows.
            return null;
        }

        @Override
        protected void onPostExecute(final String result)
        {
            if (result == null) {
                return;
            }
            try
            {
                // Parsed before logging, so a reply that is not JSON throws here, is never logged
                // and adds no rows.
                JSONObject object = new JSONObject(result);
                Log.d("result:1", result);
                jsonArray = object.getJSONArray("attendance");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject temp_object = jsonArray.getJSONObject(i);
                    // getString throws when a field is absent, which ends the loop and keeps the
                    // rows added before that entry.
                    String student_id = temp_object.getString("student_id");
                    String student_name = temp_object.getString("student_name");
                    String attendance = temp_object.getString("_condition");
                    String date = temp_object.getString("date");
                    String time = temp_object.getString("time");
                    // location holds a JSON object as a string, so it is parsed a second time to
                    // read address; an absent or unparsable location throws and ends the loop.
                    String address = new JSONObject(temp_object.getString("location")).getString("address");
                    // Only the entry's date is trimmed, so surrounding spaces in the reply still
                    // match, while date_global must match exactly as the intent gave it; entries
                    // for other dates are skipped even when the server returns them.
                    if(date.trim().equals(Service_Attendance_Alert_S_Date.this.date_global)){
                        // Exact, case-sensitive match; OUT entries are left to Get_Attendance_Out.
                        if(attendance.equals("IN")){
                            // address fills the sixth field; the six trailing fields are empty
                            // strings.
                            Contacts contacts= new Contacts(student_id,student_name,attendance,date,time,address,"", "",
                                    "", "","","");
                            contactAdapter_attendance.add(contacts);
                        }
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
     * Requests the same list and adds entries whose _condition is "OUT" and whose date matches
     * date_global, then marks loading as finished for the timer.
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
                // Same endpoint, token and three fields as Get_Attendance_In, so both tasks split
                // one list by _condition.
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
            try {
                // Set before parsing, so even a failed request or a malformed or empty response
                // ends the spinner and leads to the empty-list check.
                progressController = 1;
                if (result == null) {
                    return;
                }
                Log.d("result:2", result);
                // A reply that is not JSON, or has no attendance array, throws into the catch
                // below; the flag is already 1, so the timer then finds whatever IN rows exist.
                JSONObject object = new JSONObject(result);
                jsonArray = object.getJSONArray("attendance");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject temp_object = jsonArray.getJSONObject(i);
                    String student_id = temp_object.getString("student_id");
                    String student_name = temp_object.getString("student_name");
                    String attendance = temp_object.getString("_condition");
                    String date = temp_object.getString("date");
                    String time = temp_object.getString("time");
                    // location is a JSON object stored as a string and is parsed again for
                    // address; a missing or bad location throws and stops the loop with earlier
                    // rows kept.
                    String address = new JSONObject(temp_object.getString("location")).getString("address");
                    // Compares the trimmed entry date with date_global as given, so only the
                    // requested day's exits are shown.
                    if(date.trim().equals(Service_Attendance_Alert_S_Date.this.date_global)){
                        // IN entries are skipped because Get_Attendance_In already added them.
                        if(attendance.equals("OUT")){
                            Contacts contacts= new Contacts(student_id,student_name,attendance,date,time,address,"", "",
                                    "", "","","");
                            // Appended after the IN rows, since this onPostExecute runs after that
                            // task's.
                            contactAdapter_attendance.add(contacts);
                        }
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
