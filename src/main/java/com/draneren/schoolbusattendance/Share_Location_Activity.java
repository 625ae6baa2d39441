/*
 * Runs an attendance screen for a bus or gate: RFID scans become queued records, the queue is
 * uploaded to a server, the device location is shared, and parents are alerted when the vehicle
 * nears a student's notification point. onCreate reads the session from the launching Intent,
 * wires the views and schedules each periodic job on one Timer whose tasks post to main-thread
 * Handlers, so shared fields are touched from one thread. Every 8 s uploadData posts queued rows
 * and, on a non-null reply, sends push and SMS alerts and deletes the row. Every 30 s an AsyncTask
 * chain compares each student's notification points with the latest fix.
 */
package com.draneren.schoolbusattendance;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Share_Location_Activity extends AppCompatActivity {
    /**
     * Holds 1 while the share-location switch is checked and 0 otherwise. A timer task copies it
     * from the switch once a second, and the send task reads this copy rather than the view.
     * Location is posted only while it is 1.
     */
    int switch_share_location_val = 0;
    Switch enable_share_location;

    /**
     * Preference file for the answer from the location explainer dialog (request 17). Once an
     * answer is stored, the startup check in onCreate no longer shows that dialog.
     */
    SharedPreferences sp_run_share_location;
    SharedPreferences.Editor sp_run_share_location_editor;
    String sp_run_share_location_name = "share_location";
    String sp_run_share_location_key = "sp_share_location_run";

    /**
     * Second preference file read at startup. It uses the same key string as the share-location
     * file, but the files are separate, so the two values never collide. When this file holds
     * "advanced" the explainer is skipped. When it holds "normal", or nothing, the explainer is
     * shown as long as no share-location answer exists.
     */
    SharedPreferences sp_run_qr;
    SharedPreferences.Editor sp_run_qr_editor;
    String sp_run_qr_name = "qr";
    String sp_run_qr_key = "sp_share_location_run";

    /**
     * Stores the explainer answer through apply(). The in-memory map updates at once and the disk
     * write happens later, so a contains() check later in the same process already sees the value.
     */
    public void insertShareLocationOpinion(String value) {
        sp_run_share_location_editor = sp_run_share_location.edit();
        sp_run_share_location_editor.putString(sp_run_share_location_key, value);
        sp_run_share_location_editor.apply();
    }

    /**
     * Falls back to "normal" when the key is absent, so a caller gets the same value for "never
     * answered" as for an explicit "normal".
     */
    public String retriveShareLocationOpinion() {
        String returnValue = "normal";
        if (sp_run_share_location.contains(sp_run_share_location_key)) {
            returnValue = sp_run_share_location.getString(sp_run_share_location_key, "normal");
        }
        return returnValue;
    }

    /**
     * Clears every key in the share-location file, not only the opinion key. On the next launch
     * the explainer is shown again unless the qr file holds "advanced".
     */
    public void clearShareLocationOpinion() {
        sp_run_share_location_editor = sp_run_share_location.edit();
        sp_run_share_location_editor.clear();
        sp_run_share_location_editor.apply();
    }

    /**
     * Same pattern as insertShareLocationOpinion, but it writes into the separate "qr" file.
     */
    public void insertQrOpinion(String value) {
        sp_run_qr_editor = sp_run_qr.edit();
        sp_run_qr_editor.putString(sp_run_qr_key, value);
        sp_run_qr_editor.apply();
    }

    /**
     * Uses the same absent-key rule as retriveShareLocationOpinion: a missing entry reads as
     * "normal".
     */
    public String retriveQrOpinion() {
        String returnValue = "normal";
        if (sp_run_qr.contains(sp_run_qr_key)) {
            returnValue = sp_run_qr.getString(sp_run_qr_key, "normal");
        }
        return returnValue;
    }

    /**
     * Empties the whole "qr" file. If no share-location answer is stored either, the next launch
     * shows the explainer.
     */
    public void clearQrOpinion() {
        sp_run_qr_editor = sp_run_qr.edit();
        sp_run_qr_editor.clear();
        sp_run_qr_editor.apply();
    }


    /**
     * Backs the scan list view. Every shown scan, accepted or rejected, appends a Contacts row,
     * and no code in this class removes rows, so the list grows for the life of the activity.
     */
    ContactAdapter_Share_Location contactAdapter_share_location;

    TextView gate_holder, service_holder, sentSmsCount, sms_val_holder, not_val_holder;
    /**
     * monitor_in_students and monitor_out_students hold the ids of students already logged in each
     * direction by this activity instance, which turns a repeat scan into a no-op. They live only
     * in memory, so a recreated activity starts with both empty. homeLocationHolder and
     * schoolLocationHolder collect "lat,lon,address" strings from each Points reply.
     */
    List<String> monitor_in_students, monitor_out_students, homeLocationHolder, schoolLocationHolder;
    /**
     * The two pointDataFromServerNotify lists hold the ids of students whose first or second
     * notification point is currently inside the alert radius. An id is added when its alert is
     * sent and removed once the vehicle is at or beyond the radius, which re-arms the alert.
     */
    List<String> pointDataFromServerNotify_One, pointDataFromServerNotify_Two, parentDataFromServer;

    Button btnInSelect, btnOutSelect;
    EditText readRFID;
    ImageView share_l_gif;
    MediaPlayer mediaSuccess, mediaNotFound;
    ListView rfid_InOutList;
    /**
     * Session values copied from the launching Intent's extras in onCreate; restartActivityGlobal
     * puts them back under the same keys. post_condition_global is first read from the extra and
     * is then replaced with "all_in" by the forced click on the In button.
     */
    String user_name_global, user_email_global, user_pass_global, token_global, vin_global_or_gate_name, bus_serial_global, gate_id_global, category_global, on_due_1, on_due_1_limit, on_due_2, on_due_2_limit, on_due_3, on_due_3_limit,
            on_due_post_global, student_id_global, student_name_global, user_for_text_messages_global, sms_enable_code_global,
            notification_enable_code_global, public_global, guardian_type_global, institute_global,
            service_id_global, service_name_global, qr_result_global, term_global, post_condition_global;
    /**
     * Cache of student records keyed by user email, then student id, then a field suffix. Several
     * users signing in on one device therefore keep separate entries.
     */
    SharedPreferences sp_student_data;
    SharedPreferences.Editor sp_student_data_editor;
    String sp_student_data_name = "gate_keeper_cached_student";

    /**
     * Per-scan keys, rebuilt in the RFID watcher from the looked-up student id before the cache is
     * read. The insert_sps helpers write under whichever key string is current when they are
     * called.
     */
    String sp_student_id_key;
    String sp_student_name_key, sp_student_image_key, sp_student_school_key, sp_student_parent_number_key,
            sp_student_reg_status_key, sp_student_term_key, sp_student_service_id_key, sp_student_service_name_key, sp_student_on_due_post_key;

    /**
     * Each insert_sps helper opens a new editor and applies a single value, so writing a full
     * record means one asynchronous apply per field.
     */
    private void insert_spsID(String id) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_id_key, id);
        sp_student_data_editor.apply();
    }

    private void insert_spsName(String name) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_name_key, name);
        sp_student_data_editor.apply();
    }

    private void insert_spsSchool(String school) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_school_key, school);
        sp_student_data_editor.apply();
    }

    private void insert_spsImage(String image) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_image_key, image);
        sp_student_data_editor.apply();
    }

    private void insert_spsParentNum(String number) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_parent_number_key, number);
        sp_student_data_editor.apply();
    }

    private void insert_spsRegStatus(String status) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_reg_status_key, status);
        sp_student_data_editor.apply();
    }

    private void insert_spsOnDuePost(String status) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_on_due_post_key, status);
        sp_student_data_editor.apply();
    }

    private void insert_spsTerm(String status) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_term_key, status);
        sp_student_data_editor.apply();
    }

    private void insert_spsService(String code) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_service_id_key, code);
        sp_student_data_editor.apply();
    }

    private void insert_spsServiceName(String name) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_service_name_key, name);
        sp_student_data_editor.apply();
    }

    /**
     * Maps an RFID tag to a student. The key email+tag+"RFID" being present marks the tag as
     * known, and email+tag+"RFID_ST_ID" holds the student id.
     */
    SharedPreferences sp_rfid_data;
    SharedPreferences.Editor sp_rfid_data_editor;
    String sp_rfid_data_name = "gate_keeper_cached_rfid";

    String sp_rfid_id_key, sp_rfid_st_id_key;

    /**
     * Writes under the tag keys last built by the RFID watcher, so those keys must be set before
     * it is called.
     */
    private void insert_spsRFID_ID(String id) {
        sp_rfid_data_editor = sp_rfid_data.edit();
        sp_rfid_data_editor.putString(sp_rfid_id_key, id);
        sp_rfid_data_editor.apply();
    }

    private void insert_spsRFID_STID(String stid) {
        sp_rfid_data_editor = sp_rfid_data.edit();
        sp_rfid_data_editor.putString(sp_rfid_st_id_key, stid);
        sp_rfid_data_editor.apply();
    }

    LocationManager locationManager;
    LocationListener locationListener;
    String address_global;
    /**
     * Latest fix from the network provider, written only by onLocationChanged. These boxed Doubles
     * stay null until the first fix, so String.valueOf turns them into the text "null" for any
     * scan or location post made before then.
     */
    Double latitude_global, longitude_global;
    double altitude_global;
    /**
     * Alert radius compared directly with Location.distanceTo results, which are in metres. It
     * starts at 2500 and is replaced by the number the distance dialog returns (request 18).
     */
    float notifiation_distance_global = 2500, default_self_area = 5000;
    int icon_handler = 0, center_handler = 0;
    /**
     * Gets one entry per SMS the server confirmed with status "true". Its size is the count shown
     * in sentSmsCount.
     */
    ArrayList<String> sentSMSCountArray;
    DatabaseHandler databaseHandler;
    ImageButton testImage, change_n_distance;
    /**
     * One Timer carries every periodic job scheduled in onCreate. Its tasks share a single
     * background thread, and each one only posts to a main-thread Handler, so the real work runs
     * on the UI thread. onDestroy cancels it.
     */
    Timer timer_share_location = new Timer();
    /**
     * Counts uploads started but not yet answered. It rises in post_result_location_enabled and
     * falls in that task's onPostExecute. Both run on the main thread, so no locking is needed.
     * The upload timer starts a round only at 0, so a row still in flight is not posted a second
     * time.
     */
    int uploads_pending = 0;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_location_update);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the soft keyboard hidden on entry. Text reaching readRFID is handled by its
        // watcher further down.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // All setup sits in one try. Any exception, for example a switch on a missing Intent
        // extra, finishes the activity rather than leaving it half wired.
        try {
            String path = Environment.getExternalStorageDirectory().getPath();
            // Makes sure a DCIM/done folder exists under external storage before the rest of setup
            // runs.
            File folder = new File(path + "/DCIM/" + "done");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            databaseHandler = new DatabaseHandler(this);
            sp_rfid_data = getSharedPreferences(sp_rfid_data_name, MODE_PRIVATE);
            sp_student_data = getSharedPreferences(sp_student_data_name, MODE_PRIVATE);
            sp_run_share_location = getSharedPreferences(sp_run_share_location_name, MODE_PRIVATE);
            sp_run_qr = getSharedPreferences(sp_run_qr_name, MODE_PRIVATE);
            // These Handlers are built in onCreate on the main thread, so they bind to the main
            // Looper. The timer tasks post through them, so views and shared fields are touched
            // only on the UI thread.
            final Handler handlerSendLocation = new Handler();
            final Handler handlerUploadData = new Handler();
            final Handler handler_loc = new Handler();
            final Handler handlerPData = new Handler();
            btnInSelect = (Button) findViewById(R.id.btnInSelect);
            btnOutSelect = (Button) findViewById(R.id.btnOutSelect);
            rfid_InOutList = (ListView) findViewById(R.id.rfid_InOutList);
            share_l_gif = (ImageView) findViewById(R.id.share_l_gif);
            sentSmsCount = (TextView) findViewById(R.id.sentSmsCount);
            sms_val_holder = (TextView) findViewById(R.id.sms_val_holder);
            not_val_holder = (TextView) findViewById(R.id.not_val_holder);
            gate_holder = (TextView) findViewById(R.id.gate_holder);
            service_holder = (TextView) findViewById(R.id.service_holder);
            monitor_in_students = new ArrayList<>();
            monitor_out_students = new ArrayList<>();
            sentSMSCountArray = new ArrayList<>();
            enable_share_location = (Switch) findViewById(R.id.enable_share_location);
            // The adapter is attached before any scan can arrive, so the first Contacts row
            // appears in the list at once.
            contactAdapter_share_location = new ContactAdapter_Share_Location(this, R.layout.spinner_layout_share_location);
            rfid_InOutList.setAdapter(contactAdapter_share_location);
            btnInSelect = (Button) findViewById(R.id.btnInSelect);
            btnOutSelect = (Button) findViewById(R.id.btnOutSelect);
            readRFID = (EditText) findViewById(R.id.readRFID);
            change_n_distance = (ImageButton) findViewById(R.id.change_n_distance);
            // Opens the distance dialog. Its reply comes back in onActivityResult under request
            // code 18 and replaces the alert radius.
            change_n_distance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(Share_Location_Activity.this, Alert_Enter_NDistance.class), 18);
                }
            });
            // The result is discarded here; send_location calls getMacAddres again each time it
            // builds the device id.
            getMacAddres();
            homeLocationHolder = new ArrayList<>();
            schoolLocationHolder = new ArrayList<>();
            pointDataFromServerNotify_One = new ArrayList<>();
            pointDataFromServerNotify_Two = new ArrayList<>();
            parentDataFromServer = new ArrayList<>();
            // Extras are read without defaults, so any missing one is null. sms_code and
            // notification_code are switched on further down, and a null there throws into the
            // outer catch, which finishes the activity.
            user_name_global = getIntent().getStringExtra("user_name");
            user_email_global = getIntent().getStringExtra("email");
            user_pass_global = getIntent().getStringExtra("user_pass");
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
            guardian_type_global = getIntent().getStringExtra("g_type");
            Log.d("location_g_type", guardian_type_global);
            // The service id and name are cached per user email, not per student. The RFID watcher
            // reads the same two keys.
            sp_student_service_id_key = user_email_global + "SERVICE";
            sp_student_service_name_key = user_email_global + "SERVICE_NAME";
            Log.d("share_location_in_data", user_name_global + "\n" + vin_global_or_gate_name + "\n" + gate_id_global + "\n" + bus_serial_global + "\n" + public_global + "\n" + guardian_type_global);
            // The header labels are filled only when a service is cached; otherwise they keep
            // their layout text. An empty gate id marks a vehicle session, so in that case the
            // gate label shows the bus number extra.
            if (sp_student_data.contains(sp_student_service_id_key)) {
                String service = sp_student_data.getString(sp_student_service_id_key, "");
                String service_name = sp_student_data.getString(sp_student_service_name_key, "");
                service_id_global = service;
                service_holder.setText("Service : " + service_name);
                if (gate_id_global.equals("")) {
                    gate_holder.setText("Gate :" + vin_global_or_gate_name);
                } else {
                    gate_holder.setText("Gate :" + gate_id_global);
                }
                Log.d("cached_service_data", service + "\n" + service_name);
            }
            // Only "0" and "1" are mapped, so any other code leaves the label as it is. The same
            // codes later decide whether SMS and push alerts are sent.
            switch (sms_enable_code_global) {
                case "0":
                    sms_val_holder.setText("Off");
                    break;
                case "1":
                    sms_val_holder.setText("On");
                    break;
            }
            switch (notification_enable_code_global) {
                case "0":
                    not_val_holder.setText("Off");
                    break;
                case "1":
                    not_val_holder.setText("On");
                    break;
            }
            mediaSuccess = MediaPlayer.create(this, R.raw.barcode_beep);
            mediaNotFound = MediaPlayer.create(this, R.raw.not_found_beep);
            // Shows the location explainer (request 17) when no share-location answer is stored
            // and the qr file is either empty or holds "normal". "advanced" skips it. Once
            // onActivityResult has stored an answer, the first condition fails on every later
            // launch.
            if (!sp_run_share_location.contains(sp_run_share_location_key) && !sp_run_qr.contains(sp_run_qr_key)) {
                Intent alert_always_location_page = new Intent(this, Alert_Always_Location.class);
                startActivityForResult(alert_always_location_page, 17);
            } else if (!sp_run_share_location.contains(sp_run_share_location_key) && sp_run_qr.contains(sp_run_qr_key)) {
                switch (sp_run_qr.getString(sp_run_qr_key, "normal")) {
                    case "normal":
                        Intent alert_always_location_page = new Intent(this, Alert_Always_Location.class);
                        startActivityForResult(alert_always_location_page, 17);
                        break;
                    case "advanced":
                        break;
                }
            }

            // The two buttons set the direction under which each following scan is logged. The
            // RFID watcher reads post_condition_global at scan time, so a switch mid-session
            // affects only later scans.
            btnInSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnInSelect.setBackground(getResources().getDrawable(R.drawable.buttongreen));
                    btnOutSelect.setBackground(getResources().getDrawable(R.drawable.buttonwhite));
                    post_condition_global = "all_in";
                    Toast.makeText(getBaseContext(), "All in selected", Toast.LENGTH_SHORT).show();
                }
            });
            btnOutSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnInSelect.setBackground(getResources().getDrawable(R.drawable.buttonwhite));
                    btnOutSelect.setBackground(getResources().getDrawable(R.drawable.buttonred));
                    post_condition_global = "all_out";
                    Toast.makeText(getBaseContext(), "All out selected", Toast.LENGTH_SHORT).show();
                }
            });
            // Forces "all_in" at startup, whatever the button_condition extra said.
            btnInSelect.performClick();
            // Runs every second. While the copied switch value is 1, it posts the current fix
            // through send_location and loads the indicator through Glide. At 0 it shows the
            // static drawable. An exception is only logged, so the task keeps running on the next
            // tick.
            timer_share_location.schedule(new TimerTask() {
                @Override
                public void run() {
                    handlerSendLocation.post(new Runnable() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void run() {
                            try {
                                switch (switch_share_location_val) {
                                    case 0:
                                        share_l_gif.setImageDrawable(getResources().getDrawable(R.drawable.share_l_indicator));
                                        break;
                                    case 1:
                                        send_location();
                                        Glide.with(Share_Location_Activity.this).load(R.drawable.share_l_indicator).centerCrop().into(share_l_gif);
                                        break;
                                }
                            } catch (Exception ex) {
                                Log.d("SL_Exception:0", ex.getMessage());
                            }
                        }
                    });
                }
            }, 0, 1000L);
            // Samples the switch once a second on the main thread. If reading the view throws, the
            // activity is finished.
            final Handler handlerSwitchCheck = new Handler();
            timer_share_location.schedule(new TimerTask() {
                @Override
                public void run() {
                    handlerSwitchCheck.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (enable_share_location.isChecked()) {
                                    switch_share_location_val = 1;
                                } else {
                                    switch_share_location_val = 0;
                                }
                            } catch (Exception e) {
                                finish();
                            }
                        }
                    });
                }
            }, 0, 1000L);
            // Runs every 8 s. It starts an upload round only when no upload is outstanding, the
            // network check passes and the database file exists. Until the first scan has created
            // the file, the round is skipped.
            timer_share_location.schedule(new TimerTask() {
                @Override
                public void run() {
                    handlerUploadData.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A round starts once the last round's uploads have their replies.
                                if (uploads_pending == 0 && Login_Activity.isNetworkStatusAvialable(getBaseContext())) {
                                    if (doesDatabaseExist(Share_Location_Activity.this, "GATEKEEPERDB")) {
                                        uploadData();
                                    }
                                }

                            } catch (Exception e) {
                                finish();
                            }
                        }
                    });
                }
            }, 0, 8000);
            // Stores each fix in the shared fields and reverse-geocodes it at once on the main
            // thread. If the geocoder throws IOException, the coordinates still update and the
            // address is set to a fixed text.
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    latitude_global = location.getLatitude();
                    longitude_global = location.getLongitude();
                    altitude_global = location.getAltitude();
                    Log.d("now_lat_lon", latitude_global + "" + longitude_global);
                    try {
                        address_global = convert_location(latitude_global, longitude_global);
                    } catch (IOException e) {
                        address_global = "Cannot find address";
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            };
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Updates start here only when fine or coarse permission is already held; otherwise
            // both are requested under code 19.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Once it is granted, the timer below starts the updates.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 19);
            } else {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
            }
            // Registers the listener again every second. It returns without work once the activity
            // is destroyed, or while neither location permission is granted. Any exception is
            // swallowed so the next tick retries.
            timer_share_location.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler_loc.post(new Runnable() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void run() {
                            try {
                                if (isDestroyed() || ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }
                                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
                            } catch (Exception ex) {

                            }
                        }
                    });
                }
            }, 0, 1000);
            // Tag reads arrive as text in readRFID. A read is acted on only when the trimmed text
            // is exactly 10 characters; shorter partial input just waits for more.
            readRFID.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    String rfid_data = readRFID.getText().toString().trim();
                    if (rfid_data.length() == 10) {
                        // Clearing the field fires onTextChanged again with empty text, whose
                        // length 0 does nothing. The read value is already held in rfid_data.
                        readRFID.setText("");
                        // Example: email "a@b" and tag "0012345678" give the keys
                        // "a@b0012345678RFID" and "a@b0012345678RFID_ST_ID".
                        sp_rfid_id_key = user_email_global + rfid_data + "RFID";
                        sp_rfid_st_id_key = user_email_global + rfid_data + "RFID_ST_ID";
                        if (sp_rfid_data.contains(sp_rfid_id_key)) {
                            String student_id_in_rfid = sp_rfid_data.getString(sp_rfid_st_id_key, "").trim();
                            // The scan overwrites the session-wide student fields. Each queued row
                            // copies their values when it is created, so a later scan does not
                            // change rows already queued.
                            student_id_global = student_id_in_rfid;
                            qr_result_global = student_id_in_rfid;
                            // Student field keys follow email + student id + suffix. For example,
                            // "a@b" and id "S1" give "a@bS1NAME" and "a@bS1REG_STAT".
                            sp_student_id_key = user_email_global + student_id_global + "ID";
                            sp_student_name_key = user_email_global + student_id_global + "NAME";
                            sp_student_image_key = user_email_global + student_id_global + "IMAGE";
                            sp_student_school_key = user_email_global + student_id_global + "SCHOOL";
                            sp_student_on_due_post_key = user_email_global + student_id_global + "ON_DUE";
                            sp_student_parent_number_key = user_email_global + student_id_global + "PHONE";
                            sp_student_reg_status_key = user_email_global + student_id_global + "REG_STAT";
                            sp_student_term_key = user_email_global + student_id_global + "TERM";
                            if (sp_student_data.contains(sp_student_id_key)) {
                                String name = sp_student_data.getString(sp_student_name_key, "");
                                String image = sp_student_data.getString(sp_student_image_key, "");
                                String school = sp_student_data.getString(sp_student_school_key, "");
                                String on_due_post = sp_student_data.getString(sp_student_on_due_post_key, "");
                                String parent_number = sp_student_data.getString(sp_student_parent_number_key, "");
                                String reg_status = sp_student_data.getString(sp_student_reg_status_key, "");
                                String term = sp_student_data.getString(sp_student_term_key, "");
                                // The service values come from the per-user keys set in onCreate.
                                // The queued row uses service_id_global, which was read from the
                                // same key at startup.
                                String service_id = sp_student_data.getString(sp_student_service_id_key, "");
                                String service_name = sp_student_data.getString(sp_student_service_name_key, "");
                                Log.d("re_data_cache", reg_status + parent_number);
                                on_due_post_global = on_due_post;
                                term_global = term;
                                student_name_global = name;
                                // Only "registered" and "unregistered" are handled. Any other
                                // status, including the empty default, gives no sound and no row.
                                switch (reg_status) {
                                    case "registered":
                                        switch (post_condition_global) {
                                            case "all_in":
                                                // The success beep plays on every registered scan,
                                                // even when the student is already logged and the
                                                // scan adds nothing.
                                                mediaSuccess.start();
                                                try {
                                                    if (gate_id_global.equals("")) {
                                                        // registered and vehicle
                                                        if (monitor_in_students.contains(student_id_global)) {
                                                            Log.d("alex_1", "i am here");
                                                        } else {
                                                            try {
                                                                // Queues the record with category "V", the
                                                                // epoch-second timestamp, the clock time and the
                                                                // current fix. A missing fix is stored as "null". If
                                                                // the insert fails, the failure is only logged, and
                                                                // the list row and monitor entry are still added.
                                                                databaseHandler.createPostDataDynamic(student_id_global, student_name_global, vin_global_or_gate_name, "V", "IN", on_due_post_global, user_name_global, getCurrentTimeStamp(), getTime(), String.valueOf(latitude_global), String.valueOf(longitude_global), service_id_global, institute_global, term_global,parent_number);
                                                            } catch (Exception exception_NEW) {
                                                                Log.d("alex_2", exception_NEW.getMessage());
                                                            }

                                                            Contacts MC = new Contacts(name, "IN", reg_status, "", "", "", "", "", "", "", "", "");
                                                            contactAdapter_share_location.add(MC);
                                                            monitor_in_students.add(student_id_global);
                                                        }
                                                    } else {
                                                        Log.d("alex_3", "i am here");
                                                        // registered to gate
                                                        if (monitor_in_students.contains(student_id_global)) {
                                                            Log.d("alex_4", "i am here");
                                                        } else {
                                                            Log.d("alex_5", "i am here");
                                                            // Here the id is marked before the insert. If the
                                                            // insert throws, the student still counts as logged
                                                            // and the outer catch finishes the activity.
                                                            monitor_in_students.add(student_id_global);
                                                            databaseHandler.createPostDataDynamic(student_id_global, student_name_global, vin_global_or_gate_name, "G", "IN", on_due_post_global, user_name_global, getCurrentTimeStamp(), getTime(), String.valueOf(latitude_global), String.valueOf(longitude_global), service_id_global, institute_global, term_global,parent_number);
                                                            Contacts MC = new Contacts(name, "IN", reg_status, "", "", "", "", "", "", "", "", "");
                                                            contactAdapter_share_location.add(MC);
                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                    finish();
                                                }
                                                break;
                                            case "all_out":
                                                // OUT scans use their own monitor list, so a student
                                                // can be logged once in each direction per session.
                                                // For example, IN then OUT both queue, but a second
                                                // OUT does not.
                                                mediaSuccess.start();
                                                try {
                                                    if (gate_id_global.equals("")) {
                                                        // registered to vehicle
                                                        if (monitor_out_students.contains(student_id_global)) {

                                                        } else {
                                                            monitor_out_students.add(student_id_global);
                                                            databaseHandler.createPostDataDynamic(student_id_global, student_name_global, vin_global_or_gate_name, "V", "OUT", on_due_post_global, user_name_global, getCurrentTimeStamp(), getTime(), String.valueOf(latitude_global), String.valueOf(longitude_global), service_id_global, institute_global, term_global,parent_number);
                                                            Contacts MC = new Contacts(name, "OUT", reg_status, "", "", "", "", "", "", "", "", "");
                                                            contactAdapter_share_location.add(MC);
                                                        }
                                                    } else {
                                                        // registered to gate
                                                        if (monitor_out_students.contains(student_id_global)) {

                                                        } else {
                                                            monitor_out_students.add(student_id_global);
                                                            databaseHandler.createPostDataDynamic(student_id_global, student_name_global, vin_global_or_gate_name, "G", "OUT", on_due_post_global, user_name_global, getCurrentTimeStamp(), getTime(), String.valueOf(latitude_global), String.valueOf(longitude_global), service_id_global, institute_global, term_global,parent_number);
                                                            Contacts MC = new Contacts(name, "OUT", reg_status, "", "", "", "", "", "", "", "", "");
                                                            contactAdapter_share_location.add(MC);
                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                    finish();
                                                }
                                                break;
                                        }
                                        break;
                                    // Unregistered students get the not-found beep and a list row,
                                    // but no queued record. Their id is never added to a monitor
                                    // list, so each rescan adds another row.
                                    case "unregistered":
                                        switch (post_condition_global) {
                                            case "all_in":
                                                if (monitor_in_students.contains(student_id_global)) {

                                                } else {
                                                    mediaNotFound.start();
                                                    Contacts MC = new Contacts(name, "IN", reg_status, "", "", "", "", "", "", "", "", "");
                                                    contactAdapter_share_location.add(MC);
                                                }
                                                break;
                                            case "all_out":
                                                if (monitor_out_students.contains(student_id_global)) {

                                                } else {
                                                    mediaNotFound.start();
                                                    Contacts MC = new Contacts(name, "OUT", reg_status, "", "", "", "", "", "", "", "", "");
                                                    contactAdapter_share_location.add(MC);
                                                }
                                                break;
                                        }
                                        break;
                                }
                            } else {
                                // A known tag whose student has no cached record plays the
                                // not-found sound in either direction and logs nothing.
                                switch (post_condition_global) {
                                    case "all_in":
                                        mediaNotFound.start();
                                        break;
                                    case "all_out":
                                        mediaNotFound.start();
                                        break;
                                }
                            }
                        } else {
                            // The tag has no entry in the RFID cache, so only the not-found sound
                            // plays.
                            mediaNotFound.start();
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            // Runs every 30 s. When a token is present it starts the Terms → Modules → Students →
            // Points chain, which checks notification points against the current fix. Each round
            // starts a new chain whatever the state of the last one. A null token throws inside
            // the try and is ignored.
            timer_share_location.schedule(new TimerTask() {
                @Override
                public void run() {
                    handlerPData.post(new Runnable() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void run() {
                            try {
                                if (!token_global.equals("")) {
                                    Log.d("alex_first", "alex");
                                    Terms terms = new Terms();
                                    terms.execute();
                                }
                            } catch (Exception ex) {
                            }
                        }
                    });
                }
            }, 0, 30000);
            final Handler handlerExChecker2 = new Handler();
            timer_share_location.schedule(new TimerTask() {
                @Override
                public void run() {
                    handlerExChecker2.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }, 0, 3000);
        } catch (Exception exception_in_share) {
            finish();
        }
    }

    /**
     * Request 17 stores the explainer answer, 18 replaces the alert radius and 99 closes this
     * activity. data is read only for RESULT_OK, and any other code or result changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case (17):
                if (resultCode == RESULT_OK) {
                    insertShareLocationOpinion(data.getStringExtra("opinion"));
                }
                break;
            case (18):
                if (resultCode == RESULT_OK) {
                    try {
                        // Example: "1500" sets the radius to 1500, so a notification point 1200 m
                        // from the fix triggers an alert on the next Points round.
                        notifiation_distance_global = Float.parseFloat(data.getStringExtra("km"));
                    } catch (NumberFormatException e) {
                        // Text that is not a number leaves the distance as it was.
                    }
                }
                break;
            case (99):
                if (resultCode == RESULT_OK) {
                    finish();
                }
            break;
        }
    }
    /**
     * Back closes the activity directly; onDestroy then stops the timer and location updates.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Runnables the timer already posted may still run after the cancel, which is why the
        // location task checks isDestroyed before registering.
        super.onDestroy();
        timer_share_location.cancel();
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns an empty string when READ_PHONE_STATE is not granted. Otherwise it returns the
     * telephony device id, or Build.SERIAL when that id is null or empty. Any exception gives
     * "not_found".
     */
    public static String getUniqueIMEIId(Context context) {
        String imei = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return imei;
            }
            imei = telephonyManager.getDeviceId();
            Log.e("imei", "=" + imei);
            if (imei != null && !imei.isEmpty()) {
                return imei;
            } else {
                return Build.SERIAL;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return "not_found";
        }
    }

    /**
     * Posts one queued record as an attendance log. The location JSON is built from the device's
     * current fix and address, while lat and longit carry the coordinates stored with the row.
     * uploaded runs only when the reply is non-null, so a failed post leaves its row queued.
     */
    public void post_result_location_enabled(String tag_value_is, String service, String gate, String on_due_post, String student_id, String student_name, String user_name, String lat, String longit, String service_id_locale, String institute_code, String timeTerm, final Runnable uploaded) throws IOException {
        JSONObject lOBJ = new JSONObject();
        // If address_global is null, trim throws after the coordinates are stored. The JSON is
        // then sent without an address.
        try {
            lOBJ.put("latitude", latitude_global);
            lOBJ.put("longitude", longitude_global);
            lOBJ.put("altitude", altitude_global);
            lOBJ.put("address", address_global.trim());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String device_imei = getDeviceName();
        String device_serial = getUniqueIMEIId(this);
        String device_ip = getDeviceIp();
        String created_time = getCurrentTimeStamp();
        String created_date = getDate();
        String location_object = lOBJ.toString();
        String created_by = getTime();
        // Counted before execute, so the upload timer treats the request as outstanding from this
        // point until its reply.
        uploads_pending++;
        Background_Task background_task = new Background_Task(this) {
            @Override
            protected void onPostExecute(String result) {
                uploads_pending--;
                // null: the record did not reach the server, and its row stays queued for the next round
                if (result != null) {
                    uploaded.run();
                }
            }
        };
        // Everything after the first argument is passed positionally, so the order of these values
        // must be kept as it is.
        background_task.execute("attendance_log", user_name, student_name, student_id, tag_value_is, device_imei, device_serial, device_ip, created_time, created_date, location_object, lat, longit, gate, created_by, service, service_id_locale, on_due_post, institute_code, user_name, timeTerm);
    }

    /**
     * Sends a push alert only when both the notification code and public are "1". An SMS to each
     * parent number follows only when the SMS code is also "1". Codes other than "0" and "1" send
     * nothing. a_id, a_time_stamp, a_time and so_boot go to the push task in that order.
     */
    public void push_notification_in(String a_id, String a_time_stamp, String a_time, String so_boot, String student_name, String user_name, String row_tag, String parentNumber) {
        switch (notification_enable_code_global) {
            case "0":
                break;
            case "1":
                switch (public_global) {
                    case "0":
                        break;
                    case "1":
                        Log.d("inNotiK", "just happens");
                        Background_Task_Not_In background_task_not_in = new Background_Task_Not_In(this);
                        background_task_not_in.execute("push_in", a_id, a_time_stamp, a_time, so_boot);
                        String second_nm = getDate() + " " + getTimeTwelve();
                        // The message text is built from the student name, the user name and the
                        // current date with twelve-hour time.
                        String joitNSms = "Obage daruwa wana " + student_name + " arakshithawa " + user_name + " wetha piwisena ladee!   " + "\n" + second_nm;
                        switch (sms_enable_code_global) {
                            case "0":
                                break;
                            case "1":

                                // Example: parentNumber ["111","222"] becomes "111","222" once the
                                // brackets are stripped. The comma splits it into two parts, the
                                // quotes are stripped, and two SMS tasks start for 111 and 222.
                                String to_body = parentNumber.replace("[", "").replace("]", "").trim();
                                if (to_body.contains(",")) {
                                    String[] sepNumbers = to_body.split(",");
                                    for (int i = 0; i < sepNumbers.length; i++) {
                                        String last_number = sepNumbers[i].replace("\"", "").trim();
                                        new SendSMSToEngine(last_number, joitNSms, row_tag).execute();
                                        Log.d("LAST_NUM_NUM", last_number);
                                    }
                                } else {
                                    String last_number = to_body.replace("\"", "").trim();
                                    new SendSMSToEngine(last_number, joitNSms, row_tag).execute();
                                }
                                break;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Mirror of push_notification_in for OUT records: same gating codes, a "push_out" push task
     * and the OUT message text.
     */
    public void push_notification_out(String a_id, String a_time_stamp, String a_time, String so_boot, String student_name, String user_name, String row_tag, String parentNumber) {

        switch (notification_enable_code_global) {
            case "0":
                break;
            case "1":
                switch (public_global) {
                    case "0":
                        break;
                    case "1":
                        Background_Task_Not_Out background_task_not_out = new Background_Task_Not_Out(this);
                        background_task_not_out.execute("push_out", a_id, a_time_stamp, a_time, so_boot);
                        String second_nm = getDate() + " " + getTimeTwelve();
                        String OutNSms = "Obage daruwa wana " + student_name + " arakshithawa " + user_name + " wethin pitathwana ladee! " + "\n" + second_nm;
                        switch (sms_enable_code_global) {
                            case "0":
                                break;
                            case "1":
                                // The number list is parsed with the same bracket, comma and quote
                                // stripping as in push_notification_in.
                                String to_body = parentNumber.replace("[", "").replace("]", "").trim();
                                if (to_body.contains(",")) {
                                    String[] sepNumbers = to_body.split(",");
                                    for (int i = 0; i < sepNumbers.length; i++) {
                                        String last_number = sepNumbers[i].replace("\"", "").trim();
                                        new SendSMSToEngine(last_number, OutNSms, row_tag).execute();
                                    }
                                } else {
                                    String last_number = to_body.replace("\"", "").trim();
                                    new SendSMSToEngine(last_number, OutNSms, row_tag).execute();
                                }
                                break;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Asks the Geocoder for at most one match and returns its first address line, or a fixed
     * fallback text when there is no match. It runs on the caller's thread, and an I/O failure
     * reaches the caller as IOException.
     */
    public String convert_location(double Langitude, double longitude) throws IOException {
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        String cityNamr = "Can not find specific address";
        List<Address> addresses = geocoder.getFromLocation(Langitude, longitude, 1);
        if (addresses.size() > 0) {
            return addresses.get(0).getAddressLine(0);
        } else {
            return cityNamr;
        }
    }

    /**
     * Returns the first non-loopback address found by walking the interfaces in enumeration order;
     * this may be an IPv6 address. Returns null when there is none or when the lookup throws.
     */
    private String getDeviceIp() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress().toString();
                        return ip;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Whole seconds since the epoch, found by integer division: 12345678 ms gives "12345".
     */
    public  String getCurrentTimeStamp(){
        return (Long.valueOf(System.currentTimeMillis() / 1000).toString());
    }

    /**
     * Date only, in yyyy-MM-dd form using the device locale's digits.
     */
    public String getDate() {
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return format.format(date);
    }

    /**
     * 24-hour time of day, for example "14:05:09". It is stored with each queued record and used
     * for the notification time stamp.
     */
    public String getTime() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return format.format(date);
    }


    /**
     * The same HH:mm:ss clock followed by the locale's AM/PM marker. It is used in the SMS texts.
     */
    public String getTimeTwelve() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss aaa", Locale.getDefault());
        String dateString = sdf.format(new Date());
        return dateString;
    }


    /**
     * Restarts this screen with the same session. The original Intent is reused and its extras are
     * refreshed from the fields, so the current In/Out choice is carried over as button_condition.
     */
    public void restartActivityGlobal() {
        Intent intent = getIntent();
        finish();
        intent.putExtra("user_name", user_name_global);
        intent.putExtra("email", user_email_global);
        intent.putExtra("user_pass", user_pass_global);
        intent.putExtra("token", token_global);
        intent.putExtra("bus_number", vin_global_or_gate_name);
        intent.putExtra("bus_serial", bus_serial_global);
        intent.putExtra("gate_id", gate_id_global);
        intent.putExtra("category", category_global);
        intent.putExtra("on_due_1", on_due_1);
        intent.putExtra("on_due_1_limit", on_due_1_limit);
        intent.putExtra("on_due_2", on_due_2);
        intent.putExtra("on_due_2_limit", on_due_2_limit);
        intent.putExtra("on_due_3", on_due_3);
        intent.putExtra("on_due_3_limit", on_due_3_limit);
        intent.putExtra("button_condition", post_condition_global);
        intent.putExtra("text_user", user_for_text_messages_global);
        intent.putExtra("ins_code", institute_global);
        intent.putExtra("sms_code", sms_enable_code_global);
        intent.putExtra("notification_code", notification_enable_code_global);
        intent.putExtra("public", public_global);
        intent.putExtra("g_type", guardian_type_global);
        startActivity(intent);
    }

    /**
     * Same HH:mm:ss output as getTime, but the formatter uses the default locale implicitly.
     */
    public String getCurrentTime() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        String formattedDate = df.format(c.getTime());
        return formattedDate;
    }

    /**
     * Formats the wlan0 hardware address as upper-case hex pairs joined by colons. Example: bytes
     * 0x0A, 0x1B first give "0A:1B:", and removing the trailing colon leaves "0A:1B". A null
     * address gives "". With no wlan0 interface, or on any exception, it returns the fixed
     * fallback.
     */
    public static String getMacAddres() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = networkInterface.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }
                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        res1.append(String.format("%02X:", b));
                    }
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }
        } catch (Exception ex) {
        }
        return "02:00:00:00:00:00";
    }

    /**
     * Posts the current fix with a device id made from the MAC without colons. For example,
     * "0A:1B" becomes "mac0A1B". Altitude, speed, accuracy and image are sent as the constant
     * placeholders set below. Runs once a second while sharing is on.
     */
    public void send_location() {
        String my_mac = "mac" + getMacAddres().replace(":", "");
        String now_time = getCurrentTimeStamp();
        String long_now = String.valueOf(longitude_global);
        String lat_now = String.valueOf(latitude_global);
        String noAlt = "0";
        String noSpeed = "0";
        String noAcc = "0";
        String address = address_global;
        String noImage = "0";
        String no_not = "NoImg";

        Post_Location_data postLocationData = new Post_Location_data(this);
        postLocationData.execute("location", my_mac, now_time, long_now, lat_now, address, noAlt, noSpeed, "N", noAcc, noImage, no_not);
    }

    /**
     * Checks only that the database file exists, without opening it.
     */
    private static boolean doesDatabaseExist(Context context, String dbName) {
        File dbFile = context.getDatabasePath(dbName);
        return dbFile.exists();
    }

    /**
     * Reads every queued row as a JSON string and starts one upload per IN or OUT row; other
     * conditions are skipped. Example: three queued rows raise uploads_pending to 3. If two
     * replies are non-null, those rows send their alerts and are deleted. The third stays queued
     * for the next round once the counter is back to 0.
     */
    private void uploadData() {
        try {
            ArrayList<String> dataHaveToUpload = new ArrayList<>();
            dataHaveToUpload.clear();
            dataHaveToUpload = databaseHandler.readDataDynamicForUpload();
            for (int i = 0; i < dataHaveToUpload.size(); i++) {
                String value = dataHaveToUpload.get(i);
                Log.d("dataHaveToUpload", value);

                // A row missing any of these fields throws here, and the catch ends the loop, so
                // rows after it wait for the next round.
                JSONObject jsonObject = new JSONObject(value);
                String data_id = jsonObject.getString("id");
                String student_id = jsonObject.getString("student_id");
                String student_name = jsonObject.getString("student_name");
                String vehicle_gate = jsonObject.getString("vehicle_gate");
                String category = jsonObject.getString("category");
                String condition = jsonObject.getString("condition");
                String on_due_post = jsonObject.getString("on_due_post");
                String user_name = jsonObject.getString("user_name");
                String time_stamp = jsonObject.getString("time_stamp");
                String time = jsonObject.getString("time");
                String lat = jsonObject.getString("lat");
                String lon = jsonObject.getString("lon");
                String service = jsonObject.getString("service");
                String institute = jsonObject.getString("institute");
                String term = jsonObject.getString("term");
                String phone = jsonObject.getString("phone");

                switch (condition) {
                    case "IN":
                        post_result_location_enabled(condition, category, vehicle_gate, on_due_post, student_id, student_name, user_name, lat, lon, service, institute, term, new Runnable() {
                            @Override
                            public void run() {
                                // Runs only after a non-null reply. The alert goes out first, and
                                // then the row is deleted, so a deleted row always has had its
                                // alert attempt.
                                push_notification_in(student_id, time_stamp, time, vehicle_gate, student_name, user_name, data_id, phone);
                                databaseHandler.deleteAfterUpload(data_id);
                            }
                        });
                        break;
                    case "OUT":
                        post_result_location_enabled(condition, category, vehicle_gate, on_due_post, student_id, student_name, user_name, lat, lon, service, institute, term, new Runnable() {
                            @Override
                            public void run() {
                                push_notification_out(student_id, time_stamp, time, vehicle_gate, student_name, user_name, data_id, phone);
                                databaseHandler.deleteAfterUpload(data_id);
                            }
                        });
                        break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("errK", ex.getMessage());
        }
    }

    /**
     * Always returns an empty string, which fills the device-name slot of each attendance upload.
     */
    public String getDeviceName() {
        return "";
    }


    /**
     * Sends a parent alert when the vehicle comes within the radius of a student's notification
     * point. Every field is sent URL-encoded as a form body, and the reply is only logged.
     */
    public class PushNotification extends AsyncTask<String, Void, String> {
        private final String mStudentId;
        private final String mStudentName;
        private final String mGate;
        private final String mAddress;
        private final String mUser;
        private final String mTime;
        private final String mNumbers;
        private final String mCreatedBy;

        PushNotification(String studentId, String studentName, String gate, String address, String user, String time, String numbers, String createdBy) {
            mStudentId = studentId;
            mStudentName = studentName;
            mGate = gate;
            mAddress = address;
            mUser = user;
            mTime = time;
            mNumbers = numbers;
            mCreatedBy = createdBy;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                URL url = new URL("https://attendance.example/tms2/api/studentNotifications");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Authorization", "Bearer " + token_global);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writer = null;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                }
                // Each name and value is URL-encoded separately and the pairs are joined with "&",
                // so a "&" or "=" inside a value cannot break the pair structure.
                String data = URLEncoder.encode("student", "UTF-8") + "=" + URLEncoder.encode(mStudentId, "UTF-8") + "&" +
                        URLEncoder.encode("studentName", "UTF-8") + "=" + URLEncoder.encode(mStudentName, "UTF-8") + "&" +
                        URLEncoder.encode("gate", "UTF-8") + "=" + URLEncoder.encode(mGate, "UTF-8") + "&" +
                        URLEncoder.encode("address", "UTF-8") + "=" + URLEncoder.encode(mAddress, "UTF-8") + "&" +
                        URLEncoder.encode("user", "UTF-8") + "=" + URLEncoder.encode(mUser, "UTF-8") + "&" +
                        URLEncoder.encode("time", "UTF-8") + "=" + URLEncoder.encode(mTime, "UTF-8") + "&" +
                        URLEncoder.encode("numbers", "UTF-8") + "=" + URLEncoder.encode(mNumbers, "UTF-8") + "&" +
                        URLEncoder.encode("createdBy", "UTF-8") + "=" + URLEncoder.encode(mCreatedBy, "UTF-8");
                writer.write(data);
                writer.close();
                outputStream.close();
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader bufferedReader = null;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                }
                String line = "";
                String result = "";
                // readLine drops line terminators, so a multi-line reply is joined with no
                // separators. JSON is unaffected, because its line breaks are only whitespace.
                while ((line = bufferedReader.readLine()) != null) {
                    result += line;
                }
                bufferedReader.close();
                inputStream.close();
                urlConnection.disconnect();
                return result;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Any MalformedURLException or IOException ends here, and onPostExecute receives null.
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A null result throws inside the try and is only printed.
                Log.d("push_sms_res", result.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Requests one SMS for one number. The reply's status decides whether the sent counter on
     * screen grows.
     */
    public class SendSMSToEngine extends AsyncTask<String, Void, String> {
        private final String mNumber;
        private final String mMessage;
        private final String mSqlLiteId;

        SendSMSToEngine(String number, String message, String sqlLiteId) {
            mNumber = number;
            mMessage = message;
            mSqlLiteId = sqlLiteId;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                URL url = new URL("https://attendance.example/tms2/api/push_sms");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Authorization", "Bearer " + token_global);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writer = null;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                }
                String data = URLEncoder.encode("number", "UTF-8") + "=" + URLEncoder.encode(mNumber, "UTF-8") + "&" +
                        URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(mMessage, "UTF-8");
                writer.write(data);
                writer.close();
                outputStream.close();
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader bufferedReader = null;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                }
                String line = "";
                String result = "";
                while ((line = bufferedReader.readLine()) != null) {
                    result += line;
                }
                bufferedReader.close();
                inputStream.close();
                urlConnection.disconnect();
                return result;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * A "true" status appends to sentSMSCountArray and shows its new size. "false" shows a
         * failure toast, and any other status does nothing. A null or non-JSON reply throws inside
         * the try and is only printed.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                Log.d("push_sms_res", result.toString() + " - " + mNumber + " - " + mMessage);
                JSONObject loginObj = new JSONObject(result);
                String status = loginObj.getString("status");
                switch (status) {
                    case "true":
                        Log.d("sms_response", status);
                        sentSMSCountArray.add("sent");
                        sentSmsCount.setText(String.valueOf(sentSMSCountArray.size()));
                        break;
                    case "false":
                        Toast.makeText(getBaseContext(), "Message sent Failed", Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Third step of the 30 s chain. It fetches the students of one module and starts a Points task
     * for each student, passing the module id, student id and name.
     */
    public class Students extends AsyncTask<String, Void, String> {
        private final String mModuleId;

        Students(String moduleId) {
            mModuleId = moduleId;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                URL url = new URL("https://attendance.example/tms2/api/term_course_students");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Authorization", "Bearer " + token_global);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                String data = URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(mModuleId, "UTF-8");
                writer.write(data);
                writer.close();
                outputStream.close();
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                String line = "";
                String result = "";
                while ((line = bufferedReader.readLine()) != null) {
                    result += line;
                }
                bufferedReader.close();
                inputStream.close();
                urlConnection.disconnect();
                return result;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The image field is read but only the id and name go on to Points. A reply
                // without a "students" array throws, and no Points task starts.
                JSONObject itemObj = new JSONObject(result);
                JSONArray array = itemObj.getJSONArray("students");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jb = array.getJSONObject(i);
                    String student_id = jb.getString("student_id");
                    String student_name = jb.getString("name");
                    String student_image = jb.getString("image");
                    Log.d("Student_Details", student_id + mModuleId);
                    Points points = new Points(mModuleId, student_id, student_name);
                    points.execute();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Last step of the chain. It fetches one student's home, school and two notification points,
     * and then compares the notification points with the current fix.
     */
    public class Points extends AsyncTask<String, Void, String> {
        String phone_number, time;
        private final String mModuleId;
        private final String mStudent;
        private final String mSName;

        Points(String moduleId, String student, String sName) {
            mModuleId = moduleId;
            mStudent = student;
            mSName = sName;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                URL url = new URL("https://attendance.example/tms2/api/get_student_notification_locations");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Authorization", "Bearer " + token_global);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writer = null;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                }
                String data = URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(mModuleId, "UTF-8") + "&" +
                        URLEncoder.encode("student", "UTF-8") + "=" + URLEncoder.encode(mStudent, "UTF-8");
                writer.write(data);
                writer.close();
                outputStream.close();
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader bufferedReader = null;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                }
                String line = "";
                String result = "";
                while ((line = bufferedReader.readLine()) != null) {
                    result += line;
                }
                bufferedReader.close();
                inputStream.close();
                urlConnection.disconnect();
                return result;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Every field is required: a reply missing any of them throws before the distance checks,
         * so no alert is sent for this student in this round.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject itemObj = new JSONObject(result.trim());
                String status = itemObj.getString("status");
                String notify_longi = itemObj.getString("notify_longi"), notify_lati = itemObj.getString("notify_lati"), notify_address = itemObj.getString("notify_address"),
                        notify2_longi = itemObj.getString("notify2_longi"), notify2_lati = itemObj.getString("notify2_lati"), notify2_address = itemObj.getString("notify2_address"),
                        home_longi = itemObj.getString("home_longi"), home_lati = itemObj.getString("home_lati"), home_address = itemObj.getString("home_address"),
                        school_longi = itemObj.getString("school_longi"), school_lati = itemObj.getString("school_lati"), school_address = itemObj.getString("school_address");
                Log.d("notification_data", status + "-" + notify_longi + "-" + notify_lati);
                homeLocationHolder.add(home_lati + "," + home_longi + "," + home_address);
                schoolLocationHolder.add(school_lati + "," + school_longi + "," + school_address);
                Log.d("ALEX_ALEX", String.valueOf(notifiation_distance_global) + " -- " + String.valueOf(default_self_area));

                String sp_student_id_key, sp_student_parent_number_key;
                sp_student_id_key = user_email_global + mStudent + "ID";
                sp_student_parent_number_key = user_email_global + mStudent + "PHONE";
                // The parent numbers come from the student cache with brackets and quotes
                // stripped, leaving comma-separated numbers. For example, ["111","222"] becomes
                // 111,222. Without a cached record, the value from the previous use of this task
                // object is kept.
                if (sp_student_data.contains(sp_student_id_key)) {
                    phone_number = sp_student_data.getString(sp_student_parent_number_key, "");
                    phone_number = phone_number.replace("[", "").replace("]", "").replace("\"", "").trim();
                }
                Log.d("parentPhoneShareK", phone_number);
                time = getDate() + " " + getTime();
                Log.d("All_Coo", mStudent + " " + notify_lati + " " + notify2_lati);
                // The literal text "null" marks an unset point and skips its check. Other
                // non-numeric text makes parseDouble throw, which skips the rest of this reply.
                if (!notify_lati.equals("null")) {
                    Location locationA = new Location("network");
                    Double SLO = Double.parseDouble(notify_lati);
                    Double SLN = Double.parseDouble(notify_longi);
                    locationA.setLatitude(SLO);
                    locationA.setLongitude(SLN);
                    Location locationB = new Location("network");
                    locationB.setLatitude(latitude_global);
                    locationB.setLongitude(longitude_global);
                    // distanceTo gives metres. Example with radius 2500: at 3000 m the id is
                    // removed. At 2000 m it is added and one alert is sent. At 1800 m on the next
                    // round the id is already present, so nothing is sent. After going back out to
                    // 2600 m, a later approach alerts again.
                    float distance_A = locationA.distanceTo(locationB);
                    String student_id_from_main = mStudent;
                    String student_name_from_main = mSName;
                    Log.d("distance_points_one", String.valueOf(distance_A) + " " + student_id_from_main);
                    if (distance_A >= notifiation_distance_global) {
                        pointDataFromServerNotify_One.remove(student_id_from_main);
                    } else if (!pointDataFromServerNotify_One.contains(student_id_from_main)) {
                        // Once for each approach, not every round while the vehicle stays near
                        pointDataFromServerNotify_One.add(student_id_from_main);
                        Log.d("notify_tag", "working1");
                        PushNotification pushNotification = new PushNotification(student_id_from_main, student_name_from_main, vin_global_or_gate_name, address_global,
                                user_name_global, time, phone_number, user_name_global);
                        pushNotification.execute();
                    }
                }
                // The second point uses the same radius but keeps its own id list, so both points
                // can alert the same student in one round.
                if (!notify2_lati.equals("null")) {
                    Location locationA = new Location("network");
                    Double SLO = Double.parseDouble(notify2_lati);
                    Double SLN = Double.parseDouble(notify2_longi);
                    locationA.setLatitude(SLO);
                    locationA.setLongitude(SLN);
                    Location locationB = new Location("network");
                    locationB.setLatitude(latitude_global);
                    locationB.setLongitude(longitude_global);
                    float distance_A = locationA.distanceTo(locationB);
                    String student_id_from_main = mStudent;
                    String student_name_from_main = mSName;
                    Log.d("distance_points_two", String.valueOf(distance_A) + " " + student_id_from_main);
                    if (distance_A >= notifiation_distance_global) {
                        pointDataFromServerNotify_Two.remove(student_id_from_main);
                    } else if (!pointDataFromServerNotify_Two.contains(student_id_from_main)) {
                        // Once for each approach, not every round while the vehicle stays near
                        pointDataFromServerNotify_Two.add(student_id_from_main);
                        Log.d("notify_tag", "working2");
                        PushNotification pushNotification = new PushNotification(student_id_from_main, student_name_from_main, vin_global_or_gate_name, address_global,
                                user_name_global, time, phone_number, user_name_global);
                        pushNotification.execute();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Second step of the chain. It fetches one term's modules and starts a Students task for each
     * module id.
     */
    public class Modules extends AsyncTask<String, Void, String> {
        private final String mtermId;

        Modules(String termId) {
            mtermId = termId;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                URL url = new URL("https://attendance.example/tms2/api/term_details");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Authorization", "Bearer " + token_global);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                String data = URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(mtermId, "UTF-8");
                writer.write(data);
                writer.close();
                outputStream.close();
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                String line = "";
                String result = "";
                while ((line = bufferedReader.readLine()) != null) {
                    result += line;
                }
                bufferedReader.close();
                inputStream.close();
                urlConnection.disconnect();
                return result;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject itemObj = new JSONObject(result);
                // A reply without a "modules" array throws, and nothing further is started for
                // this term.
                JSONArray array = itemObj.getJSONArray("modules");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jb = array.getJSONObject(i);
                    String module_id = jb.getString("id");
                    Log.d("MODULE_ID", module_id);
                    Students students = new Students(module_id);
                    students.execute();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * First step of the chain, started every 30 s. It fetches all terms and starts a Modules task
     * for each. The chain fans out: 2 terms with 3 modules each and 20 students per module means 6
     * Students tasks and 120 Points tasks per round.
     */
    public class Terms extends AsyncTask<String, Void, String> {

        Terms() {
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                URL url = new URL("https://attendance.example/tms2/api/terms");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Authorization", "Bearer " + token_global);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writer = null;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                }
                // The body carries an id field with an empty value; only the terms reply is used.
                String data = URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8");
                writer.write(data);
                writer.close();
                outputStream.close();
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader bufferedReader = null;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                }
                String line = "";
                String result = "";
                while ((line = bufferedReader.readLine()) != null) {
                    result += line;
                }
                bufferedReader.close();
                inputStream.close();
                urlConnection.disconnect();
                return result;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A null result throws here, before any parsing, and the catch stops the round.
                Log.d("Test_Token", result);
                JSONObject itemObj = new JSONObject(result);
                JSONArray array = itemObj.getJSONArray("terms");
                // Each term gets its own Modules task, and those tasks run independently of one
                // another.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jb = array.getJSONObject(i);
                    String term_id = jb.getString("id");
                    Modules modules = new Modules(term_id);
                    modules.execute();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
