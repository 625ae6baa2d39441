/*
 * Shows the attendance records of one service in one month. onCreate reads the service, month and
 * token extras, binds an empty adapter and starts Get_Month_Attendance. That task posts to
 * attendance_update off the main thread, then adds one row per record on the main thread. A reply
 * that cannot be parsed closes the screen.
 */
package com.draneren.schoolbusattendance;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One service's attendance records in one month (attendance_update with month).
 */
public class Service_Month_Attendance extends AppCompatActivity {

    String service_global, month_global, token_global;

    ListView month_attendance_list;
    ContactAdapter_Month_Attendance contactAdapter_month_attendance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_month_attendance);

        service_global = getIntent().getStringExtra("service");
        month_global = getIntent().getStringExtra("month");
        token_global = getIntent().getStringExtra("token");

        month_attendance_list = (ListView) findViewById(R.id.month_attendance_list);
        contactAdapter_month_attendance = new ContactAdapter_Month_Attendance(this, R.layout.spinner_layout_month_attendance);
        month_attendance_list.setAdapter(contactAdapter_month_attendance);

        new Get_Month_Attendance().execute();
    }

    public class Get_Month_Attendance extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Names and values pair by position: terminal gets the service extra, type gets the
            // fixed string service, and month gets the month extra.
            return Background_Task.post("attendance_update", token_global,
                    Background_Task.form(new String[]{"terminal", "type", "month"}, service_global, "service", month_global));
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Every record must carry all nine keys read below, in this order of Contacts
                // slots. The last three slots stay empty.
                JSONArray jsonArray = new JSONObject(result).getJSONArray("attendance");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    contactAdapter_month_attendance.add(new Contacts(obj.getString("date"), obj.getString("time"),
                            obj.getString("student_id"), obj.getString("student_name"), obj.getString("_condition"),
                            obj.getString("vehicle_gate"), obj.getString("user_name"), obj.getString("latitude"),
                            obj.getString("longitude"), "", "", ""));
                }
            } catch (Exception e) {
                // Any exception ends the screen, including a key missing part way through the
                // array, so rows already added are never seen.
                Log.d("month_attendance", String.valueOf(e));
                finish();
            }
        }
    }
}
