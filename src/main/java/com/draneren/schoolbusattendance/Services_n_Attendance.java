/*
 * Lists the services and opens the attendance of the tapped one. Get_Services posts only the token
 * to service_payments and adds a row per service to the adapter. A tap does not use the adapter
 * item. Instead it reads the id back from the tapped row's service_id text view and passes it,
 * with the token, to Service_Attendance_List.
 */
package com.draneren.schoolbusattendance;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The services (service_payments); a row opens Service_Attendance_List for that service.
 */
public class Services_n_Attendance extends AppCompatActivity {

    String token_global;

    ListView service_attendance_list;
    ContactAdapter_Service_List_View_Attendance contactAdapter_service_list_view_attendance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services_n_attendance);

        token_global = getIntent().getStringExtra("token");

        service_attendance_list = (ListView) findViewById(R.id.service_attendance_list);
        contactAdapter_service_list_view_attendance = new ContactAdapter_Service_List_View_Attendance(this, R.layout.spinner_layout_service_list);
        service_attendance_list.setAdapter(contactAdapter_service_list_view_attendance);

        service_attendance_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View selected, int arg2, long arg3) {
                // The id comes from the row view, so the row layout the adapter inflates must
                // contain a TextView with id service_id. trim removes surrounding whitespace from
                // the displayed text.
                TextView tv = (TextView) selected.findViewById(R.id.service_id);

                Intent intent = new Intent(Services_n_Attendance.this, Service_Attendance_List.class);
                intent.putExtra("service_id", tv.getText().toString().trim());
                intent.putExtra("token", token_global);
                startActivity(intent);
            }
        });

        new Get_Services().execute();
    }

    public class Get_Services extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // An empty body: unlike Select_Service, no gate field is sent.
            return Background_Task.post("service_payments", token_global, "");
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Rows use the same shape as Select_Service: service_id, name and fee in the first
                // three Contacts slots, with the rest empty.
                JSONArray jsonArray = new JSONObject(result).getJSONArray("services");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    contactAdapter_service_list_view_attendance.add(new Contacts(obj.getString("service_id"), obj.getString("name"),
                            obj.getString("fee"), "", "", "", "", "", "", "", "", ""));
                }
            } catch (Exception e) {
                // Unlike Select_Service, any failure here, including a missing key part way
                // through, closes the screen.
                Log.d("service_attendance", String.valueOf(e));
                finish();
            }
        }
    }
}
