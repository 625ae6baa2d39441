/*
 * Shows a loading animation while it downloads a JSON object of entries from the server, storing
 * each key and value in the private preferences file. It then forwards the login values it
 * received to Main_Menu_Activity. Get_RFID_Key_List fetches the object, and its onPostExecute
 * writes the entries on the UI thread, sets total_length_of_data and adds one item to
 * current_progress_data per entry. A one-second timer, posted to the main thread through a
 * Handler, turns those two values into a percentage and opens the menu when they match. The
 * request starts only when the token extra is not empty.
 */
package com.draneren.schoolbusattendance;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Middle_Activity_Cache_RFID extends AppCompatActivity {

    ImageView imageViewAnimation;
    ProgressBar progressBarCacheRFID;
    SharedPreferences sp_rfid_data;
    /**
     * Name of the preferences file. Entries from every login share this file and are kept apart
     * only by the email prefix in each key.
     */
    String sp_rfid_data_name = "gate_keeper_cached_rfid";
    SharedPreferences.Editor sp_rfid_data_editor;
    TextView progress_on_text;
    /**
     * Set for each entry just before the two insert helpers run, which read them as the key to
     * write under; both must be set before either helper is called.
     */
    String sp_rfid_id_key, sp_rfid_st_id_key;
    /**
     * Gets one item per stored entry; its size is the numerator of the progress percentage.
     */
    List<String> current_progress_data;
    /**
     * Stays -1 until the list arrives. Until then the progress never equals 100, so the timer
     * just keeps polling.
     */
    float total_length_of_data = -1;

    /**
     * Session values from the login intent. The activity only logs them and passes them on,
     * unchanged apart from trimming the user name and email.
     */
    String token_global,user_name_global,user_email_global,user_pass_global,
            vin_global_or_gate_name,bus_serial_global,category_global,gate_id_global,on_due_1,on_due_1_limit,on_due_2,
            on_due_2_limit,on_due_3,on_due_3_limit,post_condition_global,institute_global,user_for_text_messages_global,
            sms_enable_code_global,notification_enable_code_global,public_global,guardian_type;

    /**
     * Stores the card value under sp_rfid_id_key with apply, which updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private void insert_spsRFID_ID(String data) {

        sp_rfid_data_editor = sp_rfid_data.edit();
        sp_rfid_data_editor.putString(sp_rfid_id_key, data);
        sp_rfid_data_editor.apply();

    }

    /**
     * Stores the JSON key under sp_rfid_st_id_key. Each helper opens its own editor, so every
     * entry costs two separate apply calls.
     */
    private void insert_spsRFID_STID(String data) {

        sp_rfid_data_editor = sp_rfid_data.edit();
        sp_rfid_data_editor.putString(sp_rfid_st_id_key, data);
        sp_rfid_data_editor.apply();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_middle_cache_rfid);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Opened before the task starts, because onPostExecute writes through it.
        sp_rfid_data = getSharedPreferences(sp_rfid_data_name, MODE_PRIVATE);

        progressBarCacheRFID = (ProgressBar) findViewById(R.id.progressBarCacheRFID);
        imageViewAnimation = (ImageView) findViewById(R.id.imageViewAnimation);
        progress_on_text = (TextView) findViewById(R.id.progress_on_text);

        current_progress_data = new ArrayList<>();

        user_name_global = getIntent().getStringExtra("user_name");
        user_email_global = getIntent().getStringExtra("email");
        user_pass_global = getIntent().getStringExtra("password");
        token_global = getIntent().getStringExtra("token");
        vin_global_or_gate_name = getIntent().getStringExtra("bus_number");
        bus_serial_global = getIntent().getStringExtra("bus_serial");
        gate_id_global = getIntent().getStringExtra("gate_id");
        category_global = getIntent().getStringExtra("category");
        on_due_1 = getIntent().getStringExtra("on_due_1");
        on_due_1_limit = getIntent().getStringExtra("on_due_1_limit");
        on_due_2 = getIntent().getStringExtra("on_due_2");
        on_due_2_limit = getIntent().getStringExtra("on_due_2_limit");
        on_due_3 = getIntent().getStringExtra("on_due_3");
        on_due_3_limit = getIntent().getStringExtra("on_due_3_limit");
        post_condition_global = getIntent().getStringExtra("button_condition");

        user_for_text_messages_global = getIntent().getStringExtra("text_user");
        institute_global = getIntent().getStringExtra("ins_code");
        sms_enable_code_global = getIntent().getStringExtra("sms_code");
        notification_enable_code_global = getIntent().getStringExtra("notification_code");
        public_global = getIntent().getStringExtra("public");
        guardian_type = getIntent().getStringExtra("g_type");

        // Glide shows the loading_install drawable, center-cropped, in the image view while the
        // data loads.
        Glide.with(this).load(R.drawable.loading_install).centerCrop().into(imageViewAnimation);

        Log.d("input_data_rfid", "\nuser_name : " + user_name_global + "\nuser_email :" + user_email_global + "\nvin : " + vin_global_or_gate_name + "\nbus : " + bus_serial_global + "\ngate :" + gate_id_global + "\ncategory : " + category_global + "\ndue 1 : " + on_due_1 + "\ndue 1 limit : " + on_due_1_limit + "\ndue 2 : " + on_due_2 + "\ndue 2 limit:" + on_due_2_limit + "\ndue 3 : " + on_due_3 + "\ndue 3 limit : " + on_due_3_limit + "\npost con :" + post_condition_global + "\ninstitute :" + institute_global + "\n user text : " + user_for_text_messages_global + "\n sms  :  " + sms_enable_code_global + "\n notifi  : " + notification_enable_code_global + "\n public  :  " + public_global + "\n g_type  :  " + guardian_type);

        // With an empty token no request is made, and total_length_of_data keeps its starting
        // value of -1.
        if (!token_global.equals("")) {
            new Get_RFID_Key_List().execute();
        }

        final Handler handlerExChecker = new Handler();
        // Cancelled only on the path that opens the menu.
        final Timer timerExChecker = new Timer();

        // Progress runs from 50 to 100 %; the main menu opens once every RFID is cached
        timerExChecker.schedule(new TimerTask() {
            @Override
            public void run() {
                handlerExChecker.post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // The timer's runnable and onPostExecute both run on the main thread,
                            // so a tick sees the list either before the reply is handled or after
                            // every entry has been added, and the bar goes from 50 straight to
                            // 100.
                            float DownloadingEx = current_progress_data.size();
                            // Before the reply, 0 of -1 gives (0 / -1) * 50 + 50 = 50. With a
                            // total of 40 and 10 stored, 10 / 40 * 50 + 50 = 62.5, shown as 63.
                            // Matching counts, such as 0 of 0, go straight to 100 through the
                            // ternary, so no division by zero takes place.
                            float downloadedPercentEx = DownloadingEx == total_length_of_data ? 100 : ((DownloadingEx / total_length_of_data) * 50) + 50;
                            progressBarCacheRFID.setProgress(Math.round(downloadedPercentEx));
                            progress_on_text.setText(String.valueOf(Math.round(downloadedPercentEx)) + " % ");
                            Log.d("length_current", String.valueOf(downloadedPercentEx));

                            // Exactly 100 is reached only through the ternary, since a partial
                            // count always gives a smaller value.
                            if (downloadedPercentEx == 100) {

                                // Forwards every session extra, so the menu gets the same values
                                // this screen received from login.
                                Intent intent = new Intent(Middle_Activity_Cache_RFID.this, Main_Menu_Activity.class);
                                intent.putExtra("user_name", user_name_global.trim());
                                intent.putExtra("email", user_email_global.trim());
                                intent.putExtra("token", token_global);
                                intent.putExtra("password", user_pass_global);
                                intent.putExtra("bus_number", vin_global_or_gate_name);
                                intent.putExtra("bus_serial", bus_serial_global);
                                intent.putExtra("gate_id", gate_id_global);
                                intent.putExtra("on_due_1", on_due_1);
                                intent.putExtra("on_due_1_limit", on_due_1_limit);
                                intent.putExtra("on_due_2", on_due_2);
                                intent.putExtra("on_due_2_limit", on_due_2_limit);
                                intent.putExtra("on_due_3", on_due_3);
                                intent.putExtra("on_due_3_limit", on_due_3_limit);
                                intent.putExtra("category", category_global);
                                intent.putExtra("button_condition", post_condition_global);
                                intent.putExtra("text_user", user_for_text_messages_global);
                                intent.putExtra("ins_code", institute_global);
                                intent.putExtra("sms_code", sms_enable_code_global);
                                intent.putExtra("notification_code", notification_enable_code_global);
                                intent.putExtra("public", public_global);
                                intent.putExtra("g_type", guardian_type);
                                startActivity(intent);

                                // Stops further ticks, which would otherwise open the menu again
                                // while this activity is finishing.
                                timerExChecker.cancel();
                                finish();
                            }
                        } catch (Exception e) {
                            // Any exception during a tick, such as a null user name or email
                            // reaching trim, ends this screen without opening the menu.
                            finish();
                        }
                    }
                });
            }
        }, 0, 1000);

    }

    /**
     * Fetches the whole list once. The result is handled entirely in onPostExecute on the main
     * thread, where both the preferences writes and the progress inputs are updated.
     */
    public class Get_RFID_Key_List extends AsyncTask<String, Void, String> {

        JSONArray jsonArray;

        @Override
        protected String doInBackground(String... params) {

            String response_one = "";
            try {
                URL url = new URL("https://transport-api.example/tms2/api/rfid_students");
                HttpURLConnection connectio = (HttpURLConnection) url.openConnection();
                connectio.setRequestMethod("GET");
                connectio.setRequestProperty("Authorization", "Bearer " + token_global);
                connectio.setDoOutput(true);
                connectio.setDoInput(true);
                OutputStream osla = connectio.getOutputStream();
                BufferedWriter bufrda = null;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    bufrda = new BufferedWriter(new OutputStreamWriter(osla, StandardCharsets.UTF_8));
                }
                // The request carries only the bearer token header and an empty body.
                bufrda.write("");

                bufrda.close();
                osla.close();
                // An HTTP status of 400 or above throws IOException here, which makes the result
                // null.
                InputStream ina = connectio.getInputStream();

                BufferedReader bufri = null;

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    bufri = new BufferedReader(new InputStreamReader(ina, StandardCharsets.ISO_8859_1));
                }

                String linea = "";


                while ((linea = bufri.readLine()) != null) {
                    response_one += linea;

                }

                bufri.close();
                ina.close();

                connectio.disconnect();

                return response_one;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Null marks a failed connection or read for onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Without a card map (a failed request gives null, or a status other than "true")
            // nothing is cached, and a total of 0 lets the timer go on to the menu.
            total_length_of_data = 0;
            if (result == null) {
                return;
            }
            try {
                // A reply that is not a JSON object, or that lacks status, throws into the empty
                // catch at the bottom. The total is already 0 by then, so the menu still opens.
                JSONObject jsonObject = new JSONObject(result);

                Log.d("rfid_all", result);
                switch (jsonObject.getString("status")) {
                    case "true":

                        // The rfids value is read as a string and parsed again, which accepts
                        // either a nested object or a JSON string that holds one.
                        JSONObject jsonObjectRFID = new JSONObject(jsonObject.getString("rfids"));
                        // The total is the number of cards; an empty map is already complete.
                        Log.d("total_length", String.valueOf(jsonObjectRFID.length()));
                        total_length_of_data = jsonObjectRFID.length();

                        Iterator<String> iterator = jsonObjectRFID.keys();

                        while (iterator.hasNext()) {

                            try {
                                String key = iterator.next();
                                Object object_key = jsonObjectRFID.get(key);
                                // For example, with an email value of user and a card value of
                                // 123, the value 123 is stored under user123RFID and the JSON key
                                // under user123RFID_ST_ID.
                                sp_rfid_id_key = user_email_global + object_key.toString() + "RFID";
                                sp_rfid_st_id_key = user_email_global + object_key.toString() + "RFID_ST_ID";
                                // The helpers read the key fields instead of taking a parameter.
                                // Two entries with the same value share those keys, so the later
                                // one overwrites the earlier.
                                insert_spsRFID_STID(key);
                                insert_spsRFID_ID(object_key.toString());

                                Log.d("final_data_rfid", key + " - " + object_key.toString());

                                // Added after both writes, once per JSON entry even when values
                                // repeat, so the count always climbs to the total set above.
                                current_progress_data.add(object_key.toString());

                            } catch (JSONException jsonException) {
                                // A failure on one entry finishes the activity, but the loop still
                                // goes on through the rest.
                                finish();

                            }

                        }

                        break;

                    // When the status is false or unknown, nothing gets cached and the total of 0
                    // set above ends the screen.
                    case "false":
                        break;

                    default:
                        break;
                }
            } catch (JSONException jxc) {

            }

        }

    }

}
