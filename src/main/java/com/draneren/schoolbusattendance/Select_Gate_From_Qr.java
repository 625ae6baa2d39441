/*
 * Lets the user pick a gate or a guardian vehicle from two lists fetched from the attendance
 * server, then passes the confirmed choice back to the screen that started it. onCreate shows a
 * blocking progress dialog and starts Get_Vehicle_List and Get_Gate_List, which both POST with the
 * bearer token and add rows to one shared adapter. It also starts two timers: one re-attaches the
 * adapter every six seconds, and the other closes the dialog once Get_Gate_List has set
 * progresController. Tapping a row stores its values under email-prefixed SharedPreferences keys
 * and opens Confirm_Qr_Gate_Activity with request code 800, and onActivityResult copies that
 * screen's OK result into this activity's own result. Going back clears the whole preferences
 * file.
 */
package com.draneren.schoolbusattendance;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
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
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The caller gets RESULT_OK with eleven string extras only after a row is picked and confirmed;
 * backing out finishes without setting a result here.
 */
public class Select_Gate_From_Qr extends AppCompatActivity { // Activity to select a gate or vehicle after a QR scan

    /**
     * Spinner dialog shown from onCreate until the one-second timer or a no-gate exit cancels it;
     * its Cancel button backs out of the screen.
     */
    ProgressDialog dialog_login;
    /**
     * Stays 0 while the gate list is pending; Get_Gate_List sets it to 1 as soon as its
     * onPostExecute runs, whatever the outcome, and both the one-second timer and the vehicle-list
     * exit check read it on the main thread.
     */
    int progresController = 0;
    // Set once the vehicle list is in, so the gate list can end the screen when nothing is listed.
    boolean vehicle_list_in = false;
    // The list timers; onDestroy cancels both.
    Timer timerTwo, timer;
    // initialize global variables
    String user_name_global = "", user_pass_global, bus_number_global, bus_serial_global, token_global, user_email_global, vin_global, server_status_global;
    // getting url from PHPLogicPath
    private static String base_url, vehicle_number_route;
    /**
     * One adapter holds both kinds of row, guardian vehicles from Get_Vehicle_List and gates from
     * Get_Gate_List, in whichever order their results arrive; the no-gate checks test the size of
     * its list.
     */
    ContactAdapter_Select_Gate contactAdapter_select_gate;
    ListView my_list_on_start_select_vehicle;
    public static final String sharedGateName = "shared_gate_name"; // shared preferences file name
    /**
     * Key names are filled in by onCreate, each carrying the user's email as a prefix.
     */
    String sharedBusNumberKey, sharedeBusSerialKey, sharedGateIdKey;
    String sharedCategoryKey, sharedOnDue_1_Key, sharedOnDue_1_limitKey, sharedOnDue_2_Key, sharedOnDue_2_limitKey, sharedOnDue_3_Key, sharedOnDue_3_limitKey, sharedPublicKey;
    SharedPreferences sharedGate;
    SharedPreferences.Editor sharedGateEditor;
    /**
     * Unlike the other keys this one has no email prefix, so all accounts in the file share it.
     */
    String sharedTakePhotoKey = "TAKE_PHOTO_GLOBAL";
    /**
     * Stays 0 unless retreiveVehicleData finds a stored bus number; insertVehicleData writes
     * whatever value it holds.
     */
    int take_photos_decision_global = 0;
    PhpLogicPath phpLogicPath = new PhpLogicPath();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_gate_from_qr);
        // Touches outside the window do not finish the activity, so the screen is left only
        // through Cancel, back or a confirmed pick.
        setFinishOnTouchOutside(false);

        try {
            // progress dialog message
            dialog_login = new ProgressDialog(Select_Gate_From_Qr.this,
                    ProgressDialog.THEME_HOLO_DARK);
            dialog_login.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog_login.setTitle("Please wait moment...");
            dialog_login.setMessage("Your password is verifying from ACME server.Please wait a moment!");
            // setting text of cancel button , we can cancel dialog message from here
            dialog_login.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // onBackPressed already finishes the screen and wipes the stored
                            // choice, so finish() after it adds nothing new.
                            onBackPressed();
                            finish();
                        }
                    });

            dialog_login.show();

            // get path from PHPLogicPath
            PhpLogicPath phpLogicPath = new PhpLogicPath();
            base_url = phpLogicPath.mainUrl_new;
            vehicle_number_route = phpLogicPath.current_fleet;
            phpLogicPath = new PhpLogicPath();
            contactAdapter_select_gate = new ContactAdapter_Select_Gate(Select_Gate_From_Qr.this, R.layout.spinner_layout_select_gate);
            // Each extra is null when the caller did not put it.
            user_name_global = getIntent().getStringExtra("user_name");
            user_pass_global = getIntent().getStringExtra("user_pass");
            user_email_global = getIntent().getStringExtra("email");
            token_global = getIntent().getStringExtra("token");

            // MODE_PRIVATE keeps the file readable only by this app.
            sharedGate = getSharedPreferences(sharedGateName, Context.MODE_PRIVATE);
            // Prefixing keeps entries for different accounts apart in one file: an email of u1
            // gives the key u1BUS_NUMBER_GLOBAL, and a null email gives the prefix "null".
            sharedBusNumberKey = user_email_global + "BUS_NUMBER_GLOBAL";
            sharedeBusSerialKey = user_email_global + "BUS_SERIAL_GLOBAL";
            sharedGateIdKey = user_email_global + "GATE_ID";
            sharedCategoryKey = user_email_global + "CATEGORY";
            sharedOnDue_1_Key = user_email_global + "DUE_1";
            sharedOnDue_1_limitKey = user_email_global + "DUE_1_LIMIT";
            sharedOnDue_2_Key = user_email_global + "DUE_2";
            sharedOnDue_2_limitKey = user_email_global + "DUE_2_LIMIT";
            sharedOnDue_3_Key = user_email_global + "DUE_3";
            sharedOnDue_3_limitKey = user_email_global + "DUE_3_LIMIT";
            sharedPublicKey = user_email_global + "PUBLIC";
            // load the vehicle and gate lists only when a user name was passed in

            if (!user_name_global.equals("")) {
                try {
                    // From API 11 execute() runs tasks one after another on a shared background
                    // thread, so the vehicle request is sent before the gate request; the two
                    // result handlers still allow for either order.
                    new Get_Vehicle_List().execute();
                    new Get_Gate_List().execute();
                } catch (Exception ignored) {
                    finish();
                }
            }

            my_list_on_start_select_vehicle = (ListView) findViewById(R.id.my_list_on_start_select_vehicle);
            my_list_on_start_select_vehicle.setAdapter(contactAdapter_select_gate);

            // new timer = run after every 6 seconds
            // this timer sets the contact adapter to the list view again while the lists are loading

            // periodic handler
            final Handler handlerTwo = new Handler();
            // Both Handlers are made on the main thread, so posting through them moves each tick
            // from the Timer's own background thread onto the UI thread, where the ListView and
            // dialog may be touched.
            timerTwo = new Timer();
            // Re-attaches the adapter every 6000 ms, starting at once, so rows added by the tasks
            // become visible. It stops when the one-second timer below sees the gate list has
            // finished, or at onDestroy.
            timerTwo.schedule(new TimerTask() {
                @Override
                public void run() {
                    handlerTwo.post(new Runnable() {
                        public void run() {
                            try {
                                // Any exception in a tick is swallowed, so one failing tick does
                                // not crash the app or stop later ticks.
                                my_list_on_start_select_vehicle = (ListView) findViewById(R.id.my_list_on_start_select_vehicle);
                                my_list_on_start_select_vehicle.setAdapter(contactAdapter_select_gate);

                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
            }, 0, 6000);


            // Checks the flag every 1000 ms, starting at once, through the same thread hand-off as
            // the six-second timer.
            final Handler handler = new Handler();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                // Only Get_Gate_List sets this flag, so the vehicle list finishing
                                // alone leaves the dialog up. This one-second timer itself is not
                                // cancelled here and keeps posting checks until onDestroy.
                                if (progresController == 1) {
                                    dialog_login.cancel();
                                    // Timer.cancel may be called repeatedly; calls after the first
                                    // have no effect.
                                    timerTwo.cancel();
                                }

                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
            }, 0, 1000);

            my_list_on_start_select_vehicle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The ids are looked up in the tapped row view, so the values come from what
                    // the adapter put into that row, not from the task fields; each value is
                    // trimmed before use.
                    TextView txtBusNumber = (TextView) view.findViewById(R.id.txt_bus_number);
                    TextView txtSerial = (TextView) view.findViewById(R.id.txt_serial);
                    TextView txtId = (TextView) view.findViewById(R.id.txt_id);
                    TextView txtOnDue1 = (TextView) view.findViewById(R.id.on_due_1);
                    TextView txtOnDue1Limit = (TextView) view.findViewById(R.id.on_due_1_limit);
                    TextView txtOnDue2 = (TextView) view.findViewById(R.id.on_due_2);
                    TextView txtOnDue2Limit = (TextView) view.findViewById(R.id.on_due_2_limit);
                    TextView txtOnDue3 = (TextView) view.findViewById(R.id.on_due_3);
                    TextView txtOnDue3Limit = (TextView) view.findViewById(R.id.on_due_3_limit);
                    TextView txtCategory = (TextView) view.findViewById(R.id.category);
                    TextView txtPublic = (TextView) view.findViewById(R.id.publicS);

                    // Kept in the field as well, overwriting the last number the vehicle parse
                    // left there.
                    bus_number_global = txtBusNumber.getText().toString().trim();
                    // The choice is saved before confirmation, so it stays stored if the confirm
                    // screen does not return OK, until going back clears the file.
                    insertVehicleData(bus_number_global, txtSerial.getText().toString().trim(), txtId.getText().toString().trim(),
                            txtCategory.getText().toString().trim(), txtOnDue1.getText().toString().trim(), txtOnDue1Limit.getText().toString().trim(),
                            txtOnDue2.getText().toString().trim(), txtOnDue2Limit.getText().toString().trim(), txtOnDue3.getText().toString().trim(),
                            txtOnDue3Limit.getText().toString().trim(), txtPublic.getText().toString().trim());
                    Intent returnVehicleData = new Intent();
                    // These extra names are the ones Confirm_Qr_Gate_Activity reads and returns.
                    returnVehicleData.putExtra("bus_number", bus_number_global);
                    returnVehicleData.putExtra("bus_serial", txtSerial.getText().toString().trim());
                    returnVehicleData.putExtra("gate_id", txtId.getText().toString().trim());
                    returnVehicleData.putExtra("on_due_1", txtOnDue1.getText().toString().trim());
                    returnVehicleData.putExtra("on_due_1_limit", txtOnDue1Limit.getText().toString().trim());
                    returnVehicleData.putExtra("on_due_2", txtOnDue2.getText().toString().trim());
                    returnVehicleData.putExtra("on_due_2_limit", txtOnDue2Limit.getText().toString().trim());
                    returnVehicleData.putExtra("on_due_3", txtOnDue3.getText().toString().trim());
                    returnVehicleData.putExtra("on_due_3_limit", txtOnDue3Limit.getText().toString().trim());
                    returnVehicleData.putExtra("category", txtCategory.getText().toString().trim());
                    returnVehicleData.putExtra("public", txtPublic.getText().toString().trim());
                    // The choice is confirmed with the password first; onActivityResult (800)
                    // relays what Confirm_Qr_Gate_Activity returns.
                    returnVehicleData.setClass(Select_Gate_From_Qr.this, Confirm_Qr_Gate_Activity.class);
                    // user_name and email go only to the confirm screen; they are not passed on in
                    // the final result.
                    returnVehicleData.putExtra("user_name", user_name_global);
                    returnVehicleData.putExtra("email", user_email_global);
                    startActivityForResult(returnVehicleData, 800);

                }
            });
        } catch (Exception ignore) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, and any result code other than RESULT_OK, leave this screen open so
        // another row can be picked.
        if (requestCode == 800) {
            if (resultCode == RESULT_OK) {
                // The result is rebuilt from data's extras rather than from the tapped row, so the
                // caller gets whatever the confirm screen returns; a missing extra comes through
                // as null.
                Intent passData = new Intent();
                passData.putExtra("bus_number", data.getStringExtra("bus_number"));
                passData.putExtra("bus_serial", data.getStringExtra("bus_serial"));
                passData.putExtra("gate_id", data.getStringExtra("gate_id"));
                passData.putExtra("on_due_1", data.getStringExtra("on_due_1"));
                passData.putExtra("on_due_1_limit", data.getStringExtra("on_due_1_limit"));
                passData.putExtra("on_due_2", data.getStringExtra("on_due_2"));
                passData.putExtra("on_due_2_limit", data.getStringExtra("on_due_2_limit"));
                passData.putExtra("on_due_3", data.getStringExtra("on_due_3"));
                passData.putExtra("on_due_3_limit", data.getStringExtra("on_due_3_limit"));
                passData.putExtra("category", data.getStringExtra("category"));
                passData.putExtra("public", data.getStringExtra("public"));
                setResult(RESULT_OK, passData);
                // Finishing after setResult hands passData to the caller.
                finish();
            }
        }

    }

    // insert data to shared preferences file
    public void insertVehicleData(String busNumber, String busSerial, String gateId,
                                  String category, String onDue1, String onDue1Limit,
                                  String onDue2, String onDue2Limit, String onDue3,
                                  String onDue3Limit, String publicData) {

        // Needs onCreate to have built sharedGate and the key names first; every key except the
        // take-photo one carries the email prefix.
        sharedGateEditor = sharedGate.edit();
        sharedGateEditor.putString(sharedBusNumberKey, busNumber);
        sharedGateEditor.putString(sharedeBusSerialKey, busSerial);
        sharedGateEditor.putString(sharedGateIdKey, gateId);
        sharedGateEditor.putString(sharedCategoryKey, category);
        sharedGateEditor.putString(sharedOnDue_1_Key, onDue1);
        sharedGateEditor.putString(sharedOnDue_1_limitKey, onDue1Limit);
        sharedGateEditor.putString(sharedOnDue_2_Key, onDue2);
        sharedGateEditor.putString(sharedOnDue_2_limitKey, onDue2Limit);
        sharedGateEditor.putString(sharedOnDue_3_Key, onDue3);
        sharedGateEditor.putString(sharedOnDue_3_limitKey, onDue3Limit);
        sharedGateEditor.putInt(sharedTakePhotoKey, take_photos_decision_global);
        sharedGateEditor.putString(sharedPublicKey, publicData);
        // apply() updates memory at once and writes the file in the background, so the click
        // handler is not blocked.
        sharedGateEditor.apply();
    }

    // get vehicle data from prefs if vehicle data is store there
    public void retreiveVehicleData() {
        // Without a stored bus number, both fields keep their current values.
        if (sharedGate.contains(sharedBusNumberKey)) {
            vin_global = sharedGate.getString(sharedBusNumberKey, "");
            // 0 is the fallback when no take-photo value was saved.
            take_photos_decision_global = sharedGate.getInt(sharedTakePhotoKey, 0);
        }
    }

    // clear shared preferences file
    public void clearSharedPrefData() {
        sharedGateEditor = sharedGate.edit();
        // clear() drops every key in the file, including other accounts' prefixed entries and the
        // shared take-photo value, not only this user's.
        sharedGateEditor.clear();
        // commit() writes synchronously, so the file is empty on disk before this returns.
        sharedGateEditor.commit();
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first and the wipe runs after it. The Cancel button and both
        // no-gate exits come through here too, so each of them clears the stored choice.
        super.onBackPressed();
        clearSharedPrefData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null only when onCreate failed before the timers were made.
        if (timer != null) {
            // Without cancelling, both Timer threads would keep ticking and posting to the
            // destroyed screen.
            timer.cancel();
            timerTwo.cancel();
        }
    }


    /**
     * Fetches the current fleet and adds rows only for vehicles whose guardian flag is "1"; its
     * fields hold the due values of the last parsed vehicle.
     */
    public class Get_Vehicle_List extends AsyncTask<String, Void, String> {

        JSONArray jsonArray;
        String on_due_1, on_due_1_limit, on_due_2, on_due_2_limit, on_due_3,on_due_3_limit;

        @Override
        protected String doInBackground(String... args) {

            String result = "";

            try {
                URL url = new URL("https://attendance-server.example/tms2/api/current_fleet");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                // The only request data is the bearer token from the caller's intent; the body
                // written below is empty.
                urlConnection.setRequestProperty("Authorization", "Bearer " + token_global);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                OutputStream obs = urlConnection.getOutputStream();
                BufferedWriter bow = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    bow = new BufferedWriter(
                            new OutputStreamWriter(obs, StandardCharsets.UTF_8));
                }
                // Writing an empty string sends a zero-length body, and closing the streams
                // completes the request.
                bow.write("");
                bow.close();
                obs.close();

                // HttpURLConnection throws IOException here for HTTP error statuses, which leads
                // to the null return.
                InputStream ibs = urlConnection.getInputStream();
                BufferedReader brs = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // ISO-8859-1 maps each byte to one char, so non-ASCII bytes in the reply are
                    // not decoded as UTF-8.
                    brs = new BufferedReader(new InputStreamReader(ibs, StandardCharsets.ISO_8859_1));
                }

                String tempLine;

                // readLine drops line breaks, so a multi-line reply is joined into one string;
                // JSON parsing is unaffected because line breaks only separate tokens.
                while ((tempLine = brs.readLine()) != null) {
                    result += tempLine;
                }
                brs.close();
                ibs.close();
                urlConnection.disconnect();
                return result;
            } catch (MalformedURLException error) {
                error.printStackTrace();
            } catch (IOException error) {
                error.printStackTrace();
            }

            // Reached only after a caught exception; null tells onPostExecute that the request
            // failed.
            return null;
        }


        @Override
        protected void onPostExecute(String result) {

            // A failed request gives null; only the gates are listed then.
            if (result == null) {
                return;
            }
            try {

                JSONObject jsonObject = new JSONObject(result);
                // getJSONArray throws if "vehicles" is missing or not an array, so vehicle_list_in
                // stays false and Get_Gate_List skips its own empty check.
                jsonArray = jsonObject.getJSONArray("vehicles");
                vehicle_list_in = true;
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject c = jsonArray.getJSONObject(i);
                    // getString throws JSONException when a key is missing, which ends the loop;
                    // rows added before that stay in the adapter.
                    bus_number_global = c.getString("number");
                    bus_serial_global = c.getString("serial");
                    String guardian = c.getString("guardian");
                    on_due_1 = c.getString("on_due_1");
                    on_due_1_limit = c.getString("on_due_1_limit");
                    on_due_2 = c.getString("on_due_2");
                    on_due_2_limit = c.getString("on_due_2_limit");
                    on_due_3 = c.getString("on_due_3");
                    on_due_3_limit = c.getString("on_due_3_limit");

                    // only guardian vehicles are listed
                    switch (guardian) {
                        case "0":
                            break;
                        case "1":
                            // Compared with a gate row, this passes the serial where a gate row
                            // passes "", "" where a gate row passes the gate id, and fixed "0" and
                            // "1" where a gate row passes category and public.
                            Contacts contacts = new Contacts(bus_number_global, bus_serial_global, "", on_due_1,
                                    on_due_1_limit, on_due_2, on_due_2_limit, on_due_3, on_due_3_limit, "0",
                                    "1", "");
                            contactAdapter_select_gate.add(contacts);
                            break;
                    }

                    // nothing listed after the last vehicle, and the gate list is in with no
                    // gate: leave the screen (a gate list still to come makes this check itself)
                    if (i == jsonArray.length() - 1 && contactAdapter_select_gate.list.size() == 0 && progresController == 1) {
                        dialog_login.cancel();
                        Toast.makeText(getBaseContext(), "You don't have any gate registered for this user account...",
                                Toast.LENGTH_LONG).show();
                        onBackPressed();
                    }

                }
            } catch (JSONException e) {
                // A parse error only logs; the dialog still closes through the flag Get_Gate_List
                // sets.
                e.printStackTrace();
            }

        }


        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Fetches the gates for the token's account; every entry in "data" is listed, with no filter.
     */
    public class Get_Gate_List extends AsyncTask<String, Void, String> {

        JSONArray jsonArray;
        String on_due_1, on_due_1_limit, on_due_2, on_due_2_limit, on_due_3,on_due_3_limit;
        String category, publicData;

        @Override
        protected String doInBackground(String... args) {

            String result = "";

            try {
                // Same empty-body POST as Get_Vehicle_List, with the same reading of the reply.
                URL url = new URL("https://attendance-server.example/tms2/api/gate_list");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Authorization", "Bearer " + token_global);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                OutputStream obs = urlConnection.getOutputStream();
                BufferedWriter bow = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    bow = new BufferedWriter(
                            new OutputStreamWriter(obs, StandardCharsets.UTF_8));
                }
                bow.write("");
                bow.close();
                obs.close();

                InputStream ibs = urlConnection.getInputStream();
                BufferedReader brs = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    brs = new BufferedReader(new InputStreamReader(ibs, StandardCharsets.ISO_8859_1));
                }

                String tempLine;

                while ((tempLine = brs.readLine()) != null) {
                    result += tempLine;
                }
                brs.close();
                ibs.close();
                urlConnection.disconnect();
                return result;
            } catch (MalformedURLException error) {
                error.printStackTrace();
            } catch (IOException error) {
                error.printStackTrace();
            }

            // A null return makes onPostExecute stop right after it sets progresController.
            return null;
        }


        @Override
        protected void onPostExecute(String result) {

            try {

                // Set before parsing, so the dialog is closed and the refresh timer is stopped
                // even if the request failed (null), the JSON is malformed or "data" is missing.
                progresController = 1; // end progress bar
                if (result == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject(result);
                jsonArray = jsonObject.getJSONArray("data");
                // A missing key throws partway through the loop, leaving the gates parsed before
                // it listed.
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject c = jsonArray.getJSONObject(i);
                    String gateId = c.getString("gate_id"); // get gate id
                    String gateName = c.getString("name"); // get gate name
                    on_due_1 = c.getString("on_due_1");
                    on_due_1_limit = c.getString("on_due_1_limit");
                    on_due_2 = c.getString("on_due_2");
                    on_due_2_limit = c.getString("on_due_2_limit");
                    on_due_3 = c.getString("on_due_3");
                    on_due_3_limit = c.getString("on_due_3_limit");
                    category = c.getString("category");
                    publicData = c.getString("public");

                    // The gate name goes where a vehicle row puts its number, so a tapped gate
                    // returns its name as bus_number, with an empty bus_serial.
                    Contacts contacts = new Contacts(gateName, "", gateId, on_due_1, on_due_1_limit,
                            on_due_2, on_due_2_limit, on_due_3, on_due_3_limit, category,
                            publicData, "");

                    contactAdapter_select_gate.add(contacts);

                }
                // The vehicle list came first and listed nothing: with no gate either, leave the
                // screen as it would have.
                if (vehicle_list_in && contactAdapter_select_gate.list.size() == 0) {
                    dialog_login.cancel();
                    Toast.makeText(getBaseContext(), "You don't have any gate registered for this user account...",
                            Toast.LENGTH_LONG).show();
                    onBackPressed();
                }
            } catch (JSONException e) {
                // Rows parsed before the error stay, and progresController is already 1, so the
                // dialog still closes.
                e.printStackTrace();
            }

        }


        @Override
        protected void onCancelled() {
        }
    }
}
