/*
 * Shows the services of one gate and hands the chosen one back to whichever screen started it for
 * a result. onCreate copies the user name, email, token and gate extras into fields, binds an
 * empty adapter to the list and starts Get_Service_List. That task posts the gate to the
 * service_payments route off the main thread, then adds one row per returned service. A tap starts
 * Confirm_Service_Activity with request code 1. Only an OK result carrying that code is passed
 * back unchanged, after which this screen closes.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the services of the gate it is given. A tapped service is confirmed with the password
 * through Confirm_Service_Activity, and its service_id and service_name go back to the caller as
 * RESULT_OK.
 */
public class Select_Service extends AppCompatActivity {

    /**
     * Set once in onCreate from the launching intent. token_global and gate_global feed the
     * background request, while the user name and email are forwarded on a tap.
     */
    String user_name_global, user_email_global, token_global, gate_global;

    ListView service_show_list;
    ContactAdapter_Service_List contactAdapter_service_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service__list);

        // Any exception while reading extras or wiring the list closes the activity rather than
        // letting it crash.
        try {
            user_name_global = getIntent().getStringExtra("user_name");
            user_email_global = getIntent().getStringExtra("email");
            token_global = getIntent().getStringExtra("token");
            gate_global = getIntent().getStringExtra("gate");

            contactAdapter_service_list = new ContactAdapter_Service_List(this, R.layout.spinner_layout_service_list);
            service_show_list = (ListView) findViewById(R.id.service_show_list);
            service_show_list.setAdapter(contactAdapter_service_list);

            service_show_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The position indexes the adapter directly. Rows exist only once
                    // onPostExecute has added them, so an empty list offers nothing to tap.
                    Contacts contacts = (Contacts) contactAdapter_service_list.getItem(i);
                    Intent intent = new Intent(Select_Service.this, Confirm_Service_Activity.class);
                    intent.putExtra("user_name", user_name_global);
                    intent.putExtra("email", user_email_global);
                    intent.putExtra("service_id", contacts.getA());
                    intent.putExtra("service_name", contacts.getB());
                    // Request code 1 must match the check in onActivityResult, or the confirmed
                    // service would never reach the caller.
                    startActivityForResult(intent, 1);
                }
            });

            // Started last, so the adapter and click listener already exist when onPostExecute
            // adds rows.
            new Get_Service_List().execute();
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Confirm_Service_Activity's service_id and service_name are handed on as they are.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    public class Get_Service_List extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // The form is built from the single field name gate, paired with the gate extra as its
            // value.
            return Background_Task.post("service_payments", token_global, Background_Task.form(new String[]{"gate"}, gate_global));
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Each element needs service_id, name and fee. These fill the first three Contacts
                // slots, and the other nine are empty strings.
                JSONArray jsonArray = new JSONObject(result).getJSONArray("services");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    Contacts contacts = new Contacts(obj.getString("service_id"), obj.getString("name"), obj.getString("fee"),
                            "", "", "", "", "", "", "", "", "");
                    contactAdapter_service_list.add(contacts);
                }
            } catch (JSONException e) {
                // A malformed reply is only logged. The screen stays open, and rows added before
                // the failing element remain in the list.
                Log.d("select_service_err", e.toString());
            }
        }
    }
}
