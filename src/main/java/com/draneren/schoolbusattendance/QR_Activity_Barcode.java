/*
 * Runs the scan screen where an operator at a bus or gate reads a student code, either from the
 * camera through ZXingScannerView or by typing it, and records an IN or OUT attendance event. A
 * code is looked up in a SharedPreferences cache keyed by operator email plus student id, and the
 * result shows the student's name and photo or a not-found dialog. In "single" mode the In and Out
 * buttons post the event; in "all_in" or "all_out" mode it posts by itself 1.5 s after a good
 * scan. Posting hands positional arguments to Background_Task, and when enabled also sends push
 * and per-parent SMS requests. After each event or dismissal restartActivityGlobal finishes this
 * instance and relaunches it with the same extras, so lasting state lives in intent extras and
 * SharedPreferences. Timers running once a second refresh button state and location registration,
 * and onDestroy cancels them.
 */
package com.draneren.schoolbusattendance;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.BufferedWriter;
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
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONObject;

public class QR_Activity_Barcode extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    TextView qr_text;
    EditText qr_code_manual;
    Button btnOut;
    Button btnIn;
    ImageButton btnQrOk;
    ImageButton btnSwitchCameraQr;


    private static final int REQUEST_CAMERA = 1;
    TextView response;
    Camera mCamera;
    ImageView student_image;
    ImageView messageImage;
    TextView txtMessage;
    /**
     * Camera id holder; the scanner view picks its camera by the literal ids passed to startCamera
     * in onCreate and onResume.
     */
    int cameraId_global = 0;

    /**
     * on_due_post_global is filled from the student cache on a hit and forwarded as the
     * on_due_post argument of every attendance post. current_register_status_global is read by the
     * once-a-second button check, where "false" disables both buttons in single mode and "default"
     * or "true" enables them.
     */
    String student_id_global, student_name_global, student_school_global, on_due_post_global = "0",
            current_register_status_global = "default", studentIdGlobal, parent_phone_number_global;
    String parent_phone_global;
    String email_address_global;
    String server_status_global;


    /**
     * qr_result_global starts as the sentinel "start"; the In and Out handlers refuse to post
     * while it still holds that value, so a scan or a manual entry must come first.
     * vin_global_or_gate_name holds the "bus_number" extra and is shown as the gate name;
     * address_global_k is written by the location listener.
     */
    String user_name_global = "", vin_global_or_gate_name, user_pass_global, user_email_global, bus_serial_global,
            address_global_k, gate_id_global, qr_result_global = "start", image_url_global, imageNameGlobal, testImageGlobal,
            testNameGlobal, post_condition_global, intentCondition;

    /**
     * Six text values from the launching intent; onCreate turns the literal text "null" into "0",
     * and they are passed on unchanged to the RFID screen and to each restart.
     */
    String category_global, on_due_1, on_due_1_limit, on_due_2, on_due_2_limit, on_due_3, on_due_3_limit;

    ImageButton btnCancel;

    /**
     * Short sounds for a decoded code, an error and a not-found result; created together in
     * onCreate and released together in onDestroy.
     */
    MediaPlayer mediaSuccess, mediaError, mediaNotFound;

    ImageButton btn_menu;

    int take_photos_decision_global = 0;
    int enable_location_decision_global = 0;

    LinearLayout st_data_layout;

    TextView service_name_holder;
    TextView service_id_holder;
    TextView gate_name_holder;
    TextView gate_id_holder;

    String service_id_global;
    String service_name_global;


    String user_for_text_messages_global;

    String school_global;

    TextView set;
    String notification_enable_code_global;
    String sms_enable_code_global;

    String institute_global;
    String public_global;
    String guardian_type_global;

    String sp_student_id_key;
    String sp_student_name_key;

    String sp_student_school_key;
    String term_global;

    JSONObject studentsObj;
    JSONArray jsonArray;
    JSONObject jsonObject;

    private ZXingScannerView scannerView;

    String sp_student_image_key;

    String sp_student_reg_status_key;
    String sp_student_on_due_post_key;
    String sp_student_term_key;
    String sp_student_parent_number_key;
    List<String> parentNumberList;

    //control progress dialog box
    int progressController = 0;

    /**
     * Static values copied from a PhpLogicPath instance in onCreate.
     */
    private static String st_details_route;
    private static String base_url;

    /**
     * Last fix from the network provider; they stay 0.0 until the first onLocationChanged, and
     * that is what a post sends if no fix has arrived yet.
     */
    double latitude_global;
    double longitude_global;
    double altitude_global;

    // RFID config

    ImageButton btnNFC;

    // Location Initialization
    LocationListener locationListener;
    /**
     * Registered in onCreate and by the location timer, and unregistered in onDestroy.
     */
    LocationManager locationManager;

    //timers, cancelled in onDestroy
    Timer timerPostChek, timer, timer_loc;

    //Student details
    JSONArray JA_Student_Data;
    /**
     * JO_Final and the other student JSON holders are not filled anywhere in this class.
     */
    JSONObject JO_Student_Data;
    JSONObject JO_Final;

    /**
     * Bearer token sent in the Authorization header of each SMS request and forwarded in every
     * intent to the selection and RFID screens.
     */
    String token_global;

    /**
     * Name of the student cache store read by handleResult and the manual-entry handler; a student
     * counts as known only if its "ID" key is present.
     */
    String sp_student_data_name = "gate_keeper_cached_student";
    SharedPreferences.Editor sp_student_data_editor;
    SharedPreferences sp_student_data;
    /**
     * Store holding the post mode "single", "all_in" or "all_out" under one fixed key, so the mode
     * chosen by a long press survives restartActivityGlobal.
     */
    String sharedPostConditionName = "shared_post_con";
    SharedPreferences sharedPostCondition;
    SharedPreferences.Editor sharedPostConditionEditor;
    String sharedPostConditionKey = "button_con_key";
    /**
     * Store for the selected service; keys are the operator email plus "SERVICE_ID" or
     * "SERVICE_NAME", so each operator on the device keeps a separate selection.
     */
    public static final String sharedServiceName = "shared_service_name";
    String sharedServiceIdKey, sharedServiceNameKey;
    SharedPreferences sharedService;
    SharedPreferences.Editor sharedServiceEditor;

    /**
     * Not read in this class; onCreate builds its own PhpLogicPath for the URLs.
     */
    PhpLogicPath phpLogicPath = new PhpLogicPath();

    /**
     * Store for SMS and notification settings; onCreate only logs its SMS entry, and nothing here
     * branches on it.
     */
    String sharedPreferencesSmsNotificationsName = "NOTIFICATION_SMS";
    SharedPreferences sharedPreferencesSmsNotifications;
    SharedPreferences.Editor sharedPreferencesEditorSmsNotifications;

    String sharedPreferencesSmsNotificationsKeySMS;
    String sharedPreferencesSmsNotificationsKeyNotification;

    /**
     * Writes the student id into the cache under sp_student_id_key, so that key must already be
     * built for the same student, as the lookup paths do. apply() saves in the background; a read
     * right after still sees the value through the in-memory map.
     */
    private void insert_spsID(String id) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_id_key, id);
        sp_student_data_editor.apply();
    }

    /**
     * Same pattern as insert_spsID for the name key.
     */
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

    /**
     * Stores the image file name; the display code appends it to the Student_data image URL.
     */
    private void insert_spsImage(String image) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_image_key, image);
        sp_student_data_editor.apply();
    }

    /**
     * Stores the parent phone value; push_notification_in and push_notification_out later strip
     * brackets and quotes from it and split it on commas.
     */
    private void insert_spsParentNum(String p_num) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_parent_number_key, p_num);
        sp_student_data_editor.apply();
    }

    /**
     * Stores the registration status; lookups act only on "registered" and "unregistered".
     */
    private void insert_spsRegStatus(String reg_status) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_reg_status_key, reg_status);
        sp_student_data_editor.apply();
    }

    private void insert_spsOnDuePost(String on_due_post) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_on_due_post_key, on_due_post);
        sp_student_data_editor.apply();
    }

    private void insert_spsTerm(String term) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_term_key, term);
        sp_student_data_editor.apply();
    }

    //post condition share prefs key save
    public void insertPostCon(String postCon) {
        // Persists the post mode so the next instance, created by restartActivityGlobal, reads it
        // back in onCreate through retreivePostCon.
        sharedPostConditionEditor = sharedPostCondition.edit();
        sharedPostConditionEditor.putString(sharedPostConditionKey, postCon);
        sharedPostConditionEditor.apply();
    }

    //post condition share prefs key show
    public String retreivePostCon() {
        // Falls back to "single" when nothing has been stored yet, e.g. on a device where neither
        // long press has been used.
        String condition = "single";
        if (sharedPostCondition.contains(sharedPostConditionKey)) {
            condition = sharedPostCondition.getString(sharedPostConditionKey, "single");
        }
        return condition;
    }

    //service share prefs save
    public void insertServiceData(String serviceId, String serviceName) {
        // Writes id and name in one apply. onActivityResult 999 calls this with two empty strings,
        // which still creates the id key, so onStart's contains check then passes without a
        // service being chosen.
        sharedServiceEditor = sharedService.edit();
        sharedServiceEditor.putString(sharedServiceIdKey, serviceId);
        sharedServiceEditor.putString(sharedServiceNameKey, serviceName);
        sharedServiceEditor.apply();
    }

    //service share prefs clear
    public void clearServiceData() {
        // Clears every key in the service store, including other operators' selections, and uses
        // commit so the removal is on disk before the method returns.
        sharedServiceEditor = sharedService.edit();
        sharedServiceEditor.clear();
        sharedServiceEditor.commit();
    }

    /**
     * Runs after onCreate and on each return to the foreground. For category "2" with no stored
     * service it opens Select_Service_After_Gate; the chosen service comes back under request code
     * 8251.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (category_global.equals("2")) {
            if (!sharedService.contains(sharedServiceIdKey)) {
                Intent intentSelectServiceAfterGate = new Intent(QR_Activity_Barcode.this, Select_Service_After_Gate.class);
                intentSelectServiceAfterGate.putExtra("user_name", user_name_global);
                intentSelectServiceAfterGate.putExtra("user_pass", user_pass_global);
                intentSelectServiceAfterGate.putExtra("email", user_email_global);
                intentSelectServiceAfterGate.putExtra("token", token_global);
                intentSelectServiceAfterGate.putExtra("gate", gate_id_global);
                startActivityForResult(intentSelectServiceAfterGate, 8251);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or every lookup returns null and
        // the catch at the end finishes the activity.
        setContentView(R.layout.activity_qr_barcode);

        // Full screen with the soft keyboard hidden at start, so the scanner preview takes the
        // screen until the manual field is tapped.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // All setup sits in one try; any exception, such as a missing intent extra that is
        // dereferenced, ends in finish() and the screen closes.
        try {
            scannerView = (ZXingScannerView) findViewById(R.id.qr_view);
            // Starts camera id 0 here; scan results are delivered only after onResume registers
            // this activity as the result handler.
            scannerView.startCamera(0);
            scannerView.setAutoFocus(true);

            jsonArray = new JSONArray();
            jsonObject = new JSONObject();
            studentsObj = new JSONObject();

            // The stores are opened before any read; onStart, which runs right after onCreate,
            // depends on sharedService being set.
            sp_student_data = getSharedPreferences(sp_student_data_name, Context.MODE_PRIVATE);
            sharedService = getSharedPreferences(sharedServiceName, Context.MODE_PRIVATE);
            sharedPostCondition = getSharedPreferences(sharedPostConditionName, Context.MODE_PRIVATE);

            btn_menu = (ImageButton) findViewById(R.id.btn_menu);

            PhpLogicPath PLP = new PhpLogicPath();
            base_url = PLP.mainUrl_new;
            st_details_route = PLP.student_details;

            st_data_layout = (LinearLayout) findViewById(R.id.st_data_layout);

            // Releases a directly held Camera, if any, so it does not compete with the scanner
            // view for the device camera.
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }

            btnIn = (Button) findViewById(R.id.btnIn);
            btnOut = (Button) findViewById(R.id.btnOut);
            btnQrOk = (ImageButton) findViewById(R.id.btnQrOk);
            btnNFC = (ImageButton) findViewById(R.id.btnNFC);
            qr_text = (TextView) findViewById(R.id.qr_text);
            qr_code_manual = (EditText) findViewById(R.id.qr_code_manual);

            service_name_holder = (TextView) findViewById(R.id.service_name_holder);
            service_id_holder = (TextView) findViewById(R.id.service_id_holder);
            gate_name_holder = (TextView) findViewById(R.id.gate_name_holder);
            gate_id_holder = (TextView) findViewById(R.id.gate_id_holder);

            //user data
            user_name_global = getIntent().getStringExtra("user_name");
            // Each extra read here is written back under the same key by restartActivityGlobal,
            // which is how gate, category and user settings carry over from one scan to the next.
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

            // This extra is overwritten a few lines below by the stored mode from retreivePostCon,
            // so the persisted value wins over what the intent carried.
            post_condition_global = getIntent().getStringExtra("button_condition");
            user_for_text_messages_global = getIntent().getStringExtra("text_user");
            institute_global = getIntent().getStringExtra("ins_code");
            sms_enable_code_global = getIntent().getStringExtra("sms_code");
            notification_enable_code_global = getIntent().getStringExtra("notification_code");
            public_global = getIntent().getStringExtra("public");

            //guardian type
            guardian_type_global = getIntent().getStringExtra("g_type");
            Log.d("barcode_g_type", guardian_type_global);

            // service_id_global and service_name_global are still null here, so both holders start
            // empty until the stored selection is restored further down.
            parentNumberList = new ArrayList<String>();
            service_id_holder.setText(service_id_global);
            service_name_holder.setText(service_name_global);

            //retrieve post condition all_in, all_out or single
            post_condition_global = retreivePostCon();

            //sms and notification get
            sharedPreferencesSmsNotifications = getSharedPreferences(sharedPreferencesSmsNotificationsName, Context.MODE_PRIVATE);
            // Keys for the SMS and notification store; only the SMS entry is read, and only to log
            // it.
            sharedPreferencesSmsNotificationsKeySMS = email_address_global + "SMS";
            sharedPreferencesSmsNotificationsKeyNotification = email_address_global + "NOT";

            if (sharedPreferencesSmsNotifications.contains(sharedPreferencesSmsNotificationsKeySMS)) {
                String work_c = sharedPreferencesSmsNotifications.getString(sharedPreferencesSmsNotificationsKeySMS, "");
                Log.d("WORK_C", work_c);
            }

            Log.d("USER_DATA_IN_BAR_READER", "\nuser_name : " + user_name_global + "\nuser_email :" + user_email_global + "\nvin : " + vin_global_or_gate_name +
                    "\nbus : " + bus_serial_global + "\ngate :" + gate_id_global + "\ncategory : " + category_global + "\ndue 1 : " + on_due_1 + "\ndue 1 limit : " + on_due_1_limit +
                    "\ndue 2 : " + on_due_2 + "\ndue 2 limit:" + on_due_2_limit + "\ndue 3 : " + on_due_3 + "\ndue 3 limit : " + on_due_3_limit +
                    "\npost con :" + post_condition_global + "\ninstitute :" + institute_global + "\n user text : " + user_for_text_messages_global +
                    "\n sms  :  " + sms_enable_code_global + "\n notifi  : " + notification_enable_code_global + "\n public  :  " + public_global);
            // Replaces the literal text "null" with "0" for all six values, e.g. an on_due_2_limit
            // of "null" becomes "0", so later screens receive a number string.
            if (on_due_3_limit.equals("null")) {
                on_due_3_limit = "0";
            }
            if (on_due_2_limit.equals("null")) {
                on_due_2_limit = "0";
            }
            if (on_due_1_limit.equals("null")) {
                on_due_1_limit = "0";
            }
            if (on_due_3.equals("null")) {
                on_due_3 = "0";
            }
            if (on_due_2.equals("null")) {
                on_due_2 = "0";
            }
            if (on_due_1.equals("null")) {
                on_due_1 = "0";
            }

            sharedServiceIdKey = user_email_global + "SERVICE_ID";
            sharedServiceNameKey = user_email_global + "SERVICE_NAME";

            gate_id_holder.setText(gate_id_global);
            gate_name_holder.setText(vin_global_or_gate_name);

            // Restores the last service chosen by this operator so the holders show it after every
            // restart.
            if (sharedService.contains(sharedServiceIdKey)) {
                service_id_global = sharedService.getString(sharedServiceIdKey, "");
                service_name_global = sharedService.getString(sharedServiceNameKey, "");
                service_name_holder.setText(service_name_global);
                service_id_holder.setText(service_id_global);
            }

            //enable or disable the in/out buttons by post condition every second

            final Handler handlerPostChecker = new Handler();
            // Timer runs its task on a background thread, so the work is posted to a Handler
            // created here on the main thread, where touching the buttons is allowed.
            timerPostChek = new Timer();
            TimerTask doPostChek = new TimerTask() {
                @Override
                public void run() {
                    handlerPostChecker.post(new Runnable() {
                        @SuppressLint("SetTextI18n")
                        public void run() {
                            try {
                                Log.d("post_con_details", post_condition_global);
                                // Auto modes disable both buttons because the scan itself posts
                                // the event; single mode leaves them to the registration status. A
                                // mode outside these three leaves the buttons as they are.
                                switch (post_condition_global) {
                                    case "single": {
                                        switch (current_register_status_global) {
                                            case "default": {
                                                btnIn.setEnabled(true);
                                                btnOut.setEnabled(true);
                                                btnIn.setBackgroundResource(R.drawable.buttonstylepink);
                                                btnOut.setBackgroundResource(R.drawable.buttonstylepink);
                                                break;
                                            }
                                            case "true": {
                                                btnIn.setEnabled(true);
                                                btnOut.setEnabled(true);
                                                btnIn.setBackgroundResource(R.drawable.buttonstylepink);
                                                btnOut.setBackgroundResource(R.drawable.buttonstylepink);
                                                break;
                                            }
                                            case "false": {
                                                btnIn.setEnabled(false);
                                                btnOut.setEnabled(false);
                                                btnIn.setBackgroundResource(R.drawable.buttonstylepink_disabled);
                                                btnOut.setBackgroundResource(R.drawable.buttonstylepink_disabled);
                                                break;
                                            }
                                        }
                                        break;
                                    }

                                    case "all_in": {
                                        btnIn.setEnabled(false);
                                        btnOut.setEnabled(false);
                                        btnIn.setBackgroundResource(R.drawable.buttonstylepink_disabled);
                                        btnOut.setBackgroundResource(R.drawable.buttonstylepink_disabled);
                                        break;
                                    }

                                    case "all_out": {
                                        btnIn.setEnabled(false);
                                        btnOut.setEnabled(false);
                                        btnIn.setBackgroundResource(R.drawable.buttonstylepink_disabled);
                                        btnOut.setBackgroundResource(R.drawable.buttonstylepink_disabled);
                                        break;
                                    }
                                }
                            } catch (Exception ex) {
                                // Any failure while updating the buttons closes the screen.
                                finish();
                            }
                        }
                    });
                }
            };
            // First run without delay, then every 1000 ms until onDestroy cancels the timer.
            timerPostChek.schedule(doPostChek, 0, 1000);

            //rfid reader
            btnNFC.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the RFID reader with the same extras a restart would carry; this
                    // screen stays open underneath and is not finished.
                    Intent intentRfid = new Intent(QR_Activity_Barcode.this, QR_Activity_RFID.class);
                    intentRfid.putExtra("user_name", user_name_global);
                    intentRfid.putExtra("email", user_email_global);
                    intentRfid.putExtra("user_pass", user_pass_global);
                    intentRfid.putExtra("token", token_global);
                    intentRfid.putExtra("bus_number", vin_global_or_gate_name);
                    intentRfid.putExtra("bus_serial", bus_serial_global);
                    intentRfid.putExtra("gate_id", gate_id_global);
                    intentRfid.putExtra("category", category_global);

                    intentRfid.putExtra("on_due_1", on_due_1);
                    intentRfid.putExtra("on_due_1_limit", on_due_1_limit);
                    intentRfid.putExtra("on_due_2", on_due_2);
                    intentRfid.putExtra("on_due_2_limit", on_due_2_limit);
                    intentRfid.putExtra("on_due_3", on_due_3);
                    intentRfid.putExtra("on_due_3_limit", on_due_3_limit);
                    intentRfid.putExtra("button_condition", post_condition_global);
                    intentRfid.putExtra("text_user", user_for_text_messages_global);
                    intentRfid.putExtra("ins_code", institute_global);
                    intentRfid.putExtra("sms_code", sms_enable_code_global);
                    intentRfid.putExtra("notification_code", notification_enable_code_global);
                    intentRfid.putExtra("public", public_global);
                    intentRfid.putExtra("g_type", guardian_type_global);
                    startActivity(intentRfid);

                }
            });

            //menu all buttons connection
            btn_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the menu dialog; its buttons open service selection (request 471) and
                    // gate selection (request 999).
                    LayoutInflater layoutInflater = LayoutInflater.from(QR_Activity_Barcode.this);
                    final View view_from = layoutInflater.inflate(R.layout.menu_alert, null);
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(QR_Activity_Barcode.this);
                    alertBuilder.setView(view_from);
                    alertBuilder.setTitle("Gate Keeper");
                    final AlertDialog alertDialog = alertBuilder.create();

                    final ImageButton button = (ImageButton) view_from.findViewById(R.id.btnSelectNewGate);
                    final ImageButton btn_select_service = (ImageButton) view_from.findViewById(R.id.btn_select_service);
                    final TextView txt_service = (TextView) view_from.findViewById(R.id.txt_service);

                    final Handler handlerExChecker = new Handler();
                    // Opening the menu again cancels the timer of the previous dialog, so only the
                    // newest dialog's buttons are refreshed.
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer();
                    final TimerTask doNotify = new TimerTask() {
                        @Override
                        public void run() {
                            handlerExChecker.post(new Runnable() {
                                public void run() {
                                    try {
                                        // Categories "0" and "1" hide and disable the service
                                        // button; "2" shows and enables it. Other values leave it
                                        // as laid out.
                                        switch (category_global) {
                                            case "0": {

                                                btn_select_service.setEnabled(false);

                                                btn_select_service.setBackgroundResource(R.drawable.button_style_circle_disabled);

                                                btn_select_service.setVisibility(View.INVISIBLE);

                                                txt_service.setVisibility(View.GONE);

                                                break;
                                            }
                                            case "1": {

                                                btn_select_service.setEnabled(false);

                                                btn_select_service.setBackgroundResource(R.drawable.button_style_circle_disabled);

                                                btn_select_service.setVisibility(View.INVISIBLE);

                                                txt_service.setVisibility(View.GONE);

                                                break;
                                            }
                                            case "2": {

                                                btn_select_service.setEnabled(true);

                                                btn_select_service.setBackgroundResource(R.drawable.button_style_circle);

                                                btn_select_service.setVisibility(View.VISIBLE);
                                                break;
                                            }
                                        }
                                    } catch (Exception ex) {
                                        finish();
                                    }
                                }
                            });
                        }
                    };
                    timer.schedule(doNotify, 0, 1000);


                    btn_select_service.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(QR_Activity_Barcode.this, Select_Service.class);
                            intent.putExtra("user_name", user_name_global);
                            intent.putExtra("user_pass", user_pass_global);
                            intent.putExtra("email", user_email_global);
                            intent.putExtra("token", token_global);
                            intent.putExtra("gate", gate_id_global);
                            // The chosen service returns under request code 471, where it is shown
                            // and stored for this operator.
                            startActivityForResult(intent, 471);
                            alertDialog.cancel();
                        }
                    });

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(QR_Activity_Barcode.this, Select_Gate_From_Qr.class);
                            intent.putExtra("user_name", user_name_global);
                            intent.putExtra("user_pass", user_pass_global);
                            intent.putExtra("email", user_email_global);
                            intent.putExtra("token", token_global);
                            // The chosen gate returns under request code 999, which replaces the
                            // gate fields and clears the service.
                            startActivityForResult(intent, 999);

                            alertDialog.cancel();
                        }
                    });
                    alertDialog.show();

                }
            });

            // Created before any scan can arrive, since handleResult starts mediaSuccess right
            // away.
            mediaSuccess = MediaPlayer.create(this, R.raw.barcode_beep);
            mediaError = MediaPlayer.create(this, R.raw.error_beep);
            mediaNotFound = MediaPlayer.create(this, R.raw.not_found_beep);

            //Location_listener
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Each fix overwrites the coordinates used by the next attendance post and
                    // turns them into an address; a geocoder IOException leaves a fixed fallback
                    // text.
                    latitude_global = location.getLatitude();
                    longitude_global = location.getLongitude();
                    altitude_global = location.getAltitude();
                    try {
                        address_global_k = convert_location(latitude_global, longitude_global);

                    } catch (IOException e) {
                        address_global_k = "Cannot find specific address";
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
            // Registers for network fixes, at most one every 1000 ms with no minimum distance, if
            // either fine or coarse location permission is granted.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
            }

            final Handler handler_loc = new Handler();
            timer_loc = new Timer();
            TimerTask doAsyncTask_loc = new TimerTask() {
                @Override
                public void run() {
                    handler_loc.post(new Runnable() {
                        public void run() {
                            try {
                                // Skips the retry once the activity is destroyed or while both
                                // location permissions are missing; the || binds looser than &&,
                                // so either condition alone returns.
                                if (isDestroyed() || ActivityCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }
                                // Registers again each second with the same listener, so updates
                                // begin soon after permission is granted while the screen is open.
                                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);

                            } catch (Exception ignored) {

                            }
                        }
                    });
                }
            };
            // Same timing as the button timer: immediate start, then every 1000 ms.
            timer_loc.schedule(doAsyncTask_loc, 0, 1000);

            //cancel button initialization
            btnCancel = (ImageButton) findViewById(R.id.btnCancel);
            // A short press drops the current scan by restarting the screen without posting
            // anything.
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restartActivityGlobal();
                }
            });

            btnCancel.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press resets the mode to "single" and stores it before restarting, so
                    // the new instance comes up in manual mode.
                    post_condition_global = "single";
                    insertPostCon(post_condition_global);
                    restartActivityGlobal();
                    return true;
                }
            });

            //image view student
            student_image = (ImageView) findViewById(R.id.student_image);

            // Camera permission is requested only from API 23 up; onResume starts the camera only
            // once it is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!check_permission()) {
                    request_permission();
                }
            }

            //QR Result check
            btnQrOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Manual entry follows the same lookup as handleResult, without the progress
                    // dialog; a change to one path usually needs the same change in the other.
                    // qr_result_global keeps the text as typed, while the student id used for keys
                    // is trimmed.
                    qr_result_global = qr_code_manual.getText().toString();
                    if (!qr_result_global.equals("")) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(qr_code_manual.getWindowToken(), 0);

                        student_id_global = qr_result_global.trim();

                        sp_student_id_key = user_email_global + student_id_global + "ID";
                        sp_student_name_key = user_email_global + student_id_global + "NAME";
                        sp_student_image_key = user_email_global + student_id_global + "IMAGE";
                        sp_student_school_key = user_email_global + student_id_global + "SCHOOL";
                        sp_student_on_due_post_key = user_email_global + student_id_global + "ON_DUE";
                        sp_student_parent_number_key = user_email_global + student_id_global + "PHONE";
                        sp_student_reg_status_key = user_email_global + student_id_global + "REG_STAT";
                        sp_student_term_key = user_email_global + student_id_global + "TERM";


                        // A cached student is one whose ID key exists; other fields fall back to
                        // "" when absent.
                        if (sp_student_data.contains(sp_student_id_key)) {
                            String sts_name = sp_student_data.getString(sp_student_name_key, "");
                            String sts_image = sp_student_data.getString(sp_student_image_key, "");
                            // The school value is read but not kept.
                            sp_student_data.getString(sp_student_school_key, "");
                            String sts_on_due = sp_student_data.getString(sp_student_on_due_post_key, "");
                            String sts_parent_number = sp_student_data.getString(sp_student_parent_number_key, "");
                            String ste_reg_status = sp_student_data.getString(sp_student_reg_status_key, "");
                            String sts_term = sp_student_data.getString(sp_student_term_key, "");


                            Toast.makeText(getBaseContext(), ste_reg_status, Toast.LENGTH_SHORT).show();
                            // Copies cached values into the fields used by posting and
                            // notification: on-due flag, term, name and parent phone.
                            on_due_post_global = sts_on_due;
                            term_global = sts_term;

                            student_name_global = sts_name;
                            parent_phone_global = sts_parent_number;

                            try {

                                // Only "registered" and "unregistered" act; any other status,
                                // including "" for a missing entry, leaves the screen showing the
                                // toast and nothing else.
                                switch (ste_reg_status) {
                                    case "registered": {
                                        switch (post_condition_global) {
                                            // Single mode only shows name and photo and fills the
                                            // field with the id; the operator then presses In or
                                            // Out to post.
                                            case "single": {
                                                qr_text.setText("Name               : " + student_name_global + System.getProperty("line.separator") + "Registered");
                                                qr_text.setTextColor(Color.parseColor("#DD4F42"));
                                                qr_code_manual.setText(student_id_global);
                                                String url;
                                                // Image URL is a fixed server path plus the cached
                                                // file name; Picasso loads it resized to 150x150
                                                // into the student view.
                                                url = "https://schoolbus.example/tms2/Student_data/" + sts_image;
                                                Picasso.get().load(url).resize(150, 150).into(student_image);
                                                break;
                                            }
                                            case "all_out": {
                                                qr_text.setText("Name               : " + student_name_global + System.getProperty("line.separator") + "Registered");
                                                qr_text.setTextColor(Color.parseColor("#DD4F42"));
                                                qr_code_manual.setText(student_id_global);
                                                String url;
                                                url = "https://schoolbus.example/tms2/Student_data/" + sts_image;
                                                Picasso.get().load(url).resize(150, 150).into(student_image);

                                                final Handler handlerEr = new Handler();
                                                // After 1500 ms, with name and photo on screen
                                                // meanwhile, posts OUT and restarts. An empty gate
                                                // id selects category "V" with the bus number,
                                                // otherwise "G" with the gate id. The notification
                                                // gets the gate name in both cases.
                                                handlerEr.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            if (gate_id_global.equals("")) {
                                                                post_result_location_enabled("OUT", "V", vin_global_or_gate_name, on_due_post_global);
                                                                push_notification_out(student_id_global, getCurrentTimeStamp(), getTime(), vin_global_or_gate_name);
                                                            } else {
                                                                post_result_location_enabled("OUT", "G", gate_id_global, on_due_post_global);
                                                                push_notification_out(student_id_global, getCurrentTimeStamp(), getTime(), vin_global_or_gate_name);

                                                            }
                                                            restartActivityGlobal();
                                                        } catch (Exception ex) {
                                                            // A failed post is only logged, and
                                                            // restartActivityGlobal is skipped because it sits
                                                            // after the failing call in the same try.
                                                            Log.d("school_post_err", ex.toString() + ex.getMessage());

                                                        }
                                                    }
                                                }, 1500);


                                                break;
                                            }
                                            case "all_in": {
                                                qr_text.setText("Name               : " + student_name_global + System.getProperty("line.separator") + "Registered");
                                                qr_text.setTextColor(Color.parseColor("#DD4F42"));
                                                qr_code_manual.setText(student_id_global);
                                                String url;
                                                url = "https://schoolbus.example/tms2/Student_data/" + sts_image;
                                                Picasso.get().load(url).resize(150, 150).into(student_image);

                                                final Handler handlerEr = new Handler();
                                                // Same delayed flow as all_out with action "IN" and
                                                // the IN notification.
                                                handlerEr.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            if (gate_id_global.equals("")) {
                                                                post_result_location_enabled("IN", "V", vin_global_or_gate_name, on_due_post_global);
                                                                push_notification_in(student_id_global, getCurrentTimeStamp(), getTime(), vin_global_or_gate_name);

                                                            } else {
                                                                post_result_location_enabled("IN", "G", gate_id_global, on_due_post_global);
                                                                push_notification_in(student_id_global, getCurrentTimeStamp(), getTime(), vin_global_or_gate_name);
                                                            }
                                                            restartActivityGlobal();
                                                        } catch (Exception ex) {
                                                            Log.d("school_post_err", ex.toString() + ex.getMessage());
                                                        }
                                                    }
                                                }, 1500);
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    case "unregistered": {
                                        //dialog box initialization
                                        LayoutInflater layoutInflate = LayoutInflater.from(QR_Activity_Barcode.this);
                                        // Unregistered students get a dialog, a 2000 ms vibration
                                        // and the not-found sound; nothing is posted.
                                        final View view_from = layoutInflate.inflate(R.layout.unreg_layout, null);
                                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(QR_Activity_Barcode.this);
                                        alertBuilder.setView(view_from);
                                        alertBuilder.setTitle("Unregistered Student");
                                        AlertDialog alertDialog = alertBuilder.create();
                                        alertDialog.show();
                                        deviceVibrateNotFound();
                                        mediaNotFound.start();


                                        Button btnStNotFoundOk;
                                        btnStNotFoundOk = (Button) view_from.findViewById(R.id.btnStNotFoundOk);
                                        switch (post_condition_global) {
                                            case "single": {
                                                break;
                                            }

                                            case "all_in": {
                                                final Handler handlerDialog = new Handler();
                                                // In auto modes the dialog dismisses itself after
                                                // 2000 ms by clicking its own OK button. The
                                                // listener set below is already in place by then,
                                                // because it is attached synchronously right after
                                                // this post.
                                                handlerDialog.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        btnStNotFoundOk.performClick();
                                                    }
                                                }, 2000);
                                                break;
                                            }


                                            case "all_out": {
                                                final Handler handlerDialog = new Handler();
                                                handlerDialog.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        btnStNotFoundOk.performClick();
                                                    }
                                                }, 2000);

                                                break;
                                            }


                                        }


                                        btnStNotFoundOk.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Every known mode restarts the screen; a mode
                                                // outside the three leaves the dialog open.
                                                switch (post_condition_global) {
                                                    case "single": {
                                                        restartActivityGlobal();
                                                        break;
                                                    }
                                                    case "all_in": {
                                                        restartActivityGlobal();
                                                        break;
                                                    }
                                                    case "all_out": {
                                                        restartActivityGlobal();
                                                        break;
                                                    }
                                                }
                                            }
                                        });
                                        break;
                                    }
                                }
                            } catch (Exception ex) {
                                Log.d("student_cache_err", ex.toString());
                            }
                        } else {
                            //dialog box initialization
                            LayoutInflater layoutInflate = LayoutInflater.from(QR_Activity_Barcode.this);
                            // An id missing from the cache shows the "Student not found" dialog,
                            // with the same auto-dismiss and restart rules as the unregistered
                            // case.
                            final View view_from = layoutInflate.inflate(R.layout.error_alert_layout, null);
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(QR_Activity_Barcode.this);
                            alertBuilder.setView(view_from);
                            alertBuilder.setTitle("Student not found");
                            AlertDialog alertDialog = alertBuilder.create();
                            alertDialog.show();
                            deviceVibrateNotFound();
                            mediaNotFound.start();

                            final Button btnStNotFoundOk;
                            btnStNotFoundOk = (Button) view_from.findViewById(R.id.btnStNotFoundOk);
                            switch (post_condition_global) {
                                case "single": {
                                    break;
                                }

                                case "all_in": {
                                    final Handler handlerDialog = new Handler();
                                    handlerDialog.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnStNotFoundOk.performClick();
                                        }
                                    }, 2000);
                                    break;
                                }


                                case "all_out": {
                                    final Handler handlerDialog = new Handler();
                                    handlerDialog.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnStNotFoundOk.performClick();
                                        }
                                    }, 2000);

                                    break;
                                }


                            }


                            btnStNotFoundOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switch (post_condition_global) {
                                        case "single": {
                                            restartActivityGlobal();
                                            break;
                                        }
                                        case "all_in": {
                                            restartActivityGlobal();
                                            break;
                                        }
                                        case "all_out": {
                                            restartActivityGlobal();
                                            break;
                                        }
                                    }
                                }
                            });

                        }
                    } else {
                        // An empty field posts nothing and only prompts for an id.
                        Toast.makeText(QR_Activity_Barcode.this, "Please type an ID...", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            //Button click result
            btnIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Clears the manual field first, so the id on screen is gone whatever happens
                    // next.
                    qr_code_manual.setText("");

                    // Guards against posting before a scan or manual entry has replaced the
                    // "start" sentinel.
                    if (qr_result_global.equals("start")) {
                        Toast.makeText(QR_Activity_Barcode.this, "Please Scan QR or RFID / NFC first...", Toast.LENGTH_SHORT).show();
                    } else {

                        try {
                            // Empty gate id means bus mode: category "V" with the bus number;
                            // otherwise gate mode: category "G" with the gate id. The restart
                            // follows the post, so the background task is already started before
                            // this instance finishes.
                            if (gate_id_global.equals("")) {
                                post_result_location_enabled("IN", "V", vin_global_or_gate_name, on_due_post_global);
                                push_notification_in(student_id_global, getCurrentTimeStamp(), getTime(), vin_global_or_gate_name);
                                restartActivityGlobal();
                            } else {
                                post_result_location_enabled("IN", "G", gate_id_global, on_due_post_global);
                                push_notification_in(student_id_global, getCurrentTimeStamp(), getTime(), vin_global_or_gate_name);
                                restartActivityGlobal();
                            }

                        } catch (IOException e) {
                            // post_result_location_enabled declares IOException; here it is only
                            // printed and no restart happens.
                            e.printStackTrace();
                        }


                        // Runs after restartActivityGlobal on the finishing instance.
                        qr_text.setText("");
                    }


                }
            });


            btnIn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long-press screen returns the chosen mode under request code 121, where
                    // "all_in" or "single" is applied and stored.
                    Intent intent = new Intent(getBaseContext(), Long_Click_Alert_In.class);
                    startActivityForResult(intent, 121);
                    return true;
                }
            });


            btnOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Mirror of the In handler with action "OUT" and the OUT notification.
                    qr_code_manual.setText("");

                    if (qr_result_global.equals("start")) {
                        Toast.makeText(QR_Activity_Barcode.this, "Please Scan QR or RFID / NFC first...", Toast.LENGTH_SHORT).show();
                    } else {


                        try {
                            if (gate_id_global.equals("")) {
                                post_result_location_enabled("OUT", "V", vin_global_or_gate_name, on_due_post_global);
                                push_notification_out(student_id_global, getCurrentTimeStamp(), getTime(), vin_global_or_gate_name);
                                restartActivityGlobal();
                            } else {
                                post_result_location_enabled("OUT", "G", gate_id_global, on_due_post_global);
                                push_notification_out(student_id_global, getCurrentTimeStamp(), getTime(), vin_global_or_gate_name);
                                restartActivityGlobal();
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        qr_text.setText("scan qr or barcode");
                    }
                }
            });

            btnOut.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returns under request code 199, where "all_out" or "single" is applied and
                    // stored.
                    Intent intent = new Intent(getBaseContext(), Long_Click_Alert_Out.class);
                    startActivityForResult(intent, 199);
                    return true;
                }
            });
        } catch (Exception ex) {
            finish();
        }
    }

    public void deviceVibrateSuccess() {
        // One second of vibration on a decoded code; not-found and error cases vibrate for two
        // seconds.
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        v.vibrate(1000);
    }

    //camera code
    private boolean check_permission() {
        // True only when CAMERA is granted right now; used in onCreate to decide whether to ask
        // and in onResume to decide whether to start scanning.
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return result == PackageManager.PERMISSION_GRANTED;

    }

    private void request_permission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    /**
     * On denial shows a toast and, where the system suggests a rationale, a dialog whose OK asks
     * again. A grant needs no action here because camera start is handled in onResume.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                if (grantResults.length > 0) {
                    boolean CameraAccept = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (!CameraAccept) {
                        Toast.makeText(this, "PERMISSION DENIED ", Toast.LENGTH_LONG).show();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                                displayAlertMessage("You need to access for both ", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                                    }
                                });
                                return;
                            }
                        }
                    }
                }
                break;

        }
    }

    /**
     * From API 23 up with camera permission, registers this activity as the result handler and
     * starts camera id 1. If the layout's scanner view was not found, a new one replaces the whole
     * layout. Below API 23 this method only calls the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (check_permission()) {
                if (scannerView == null) {
                    scannerView = new ZXingScannerView(this);
                    setContentView(scannerView);
                }
                scannerView.setResultHandler(this);
                scannerView.startCamera(1);
            }

        }

    }

    //each scan restarts the screen, so this instance's timers, location updates and players end here
    @Override
    protected void onDestroy() {
        // The null check on mediaSuccess covers all three players because onCreate creates them
        // one after another.
        super.onDestroy();
        if (timerPostChek != null) {
            timerPostChek.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
        if (timer_loc != null) {
            timer_loc.cancel();
        }
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (mediaSuccess != null) {
            mediaSuccess.release();
            mediaError.release();
            mediaNotFound.release();
        }
    }

    /**
     * Generic OK/Cancel dialog; Cancel only closes it, OK runs the given listener.
     */
    public void displayAlertMessage(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", listener)
                .setNegativeButton("Cancel", null).create().show();
    }


    public void deviceVibrateError() {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        v.vibrate(2000);
    }

    /**
     * Same two-second pattern as deviceVibrateError, used for unregistered and not-found results.
     */
    public void deviceVibrateNotFound() {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        v.vibrate(2000);

    }

    /**
     * Dispatches on request code. Codes 121 and 199 set the post mode, 999 replaces the gate, 471
     * and 8251 store a service, and 31, 55 and 1001 restart the screen. Under 99, a cancelled
     * result signs the user out to the login screen after 3 s.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 17: {
                if (resultCode == RESULT_OK) {
                    // The returned value is read and dropped; nothing else happens for this code.
                    data.getStringExtra("opinion");
                }
                break;
            }
            case 99: {
                if (resultCode == RESULT_OK) {
                    intentCondition = data.getStringExtra("condition");
                }

                if (resultCode == RESULT_CANCELED) {
                    // Shows a non-cancelable spinner for 3000 ms, then opens Login_Activity and
                    // closes the spinner; this screen is not finished here.
                    final ProgressDialog ringProgressDialog = ProgressDialog.show(QR_Activity_Barcode.this, "", "Sign out from the application....", true);
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(QR_Activity_Barcode.this, Login_Activity.class);
                            startActivity(intent);
                            ringProgressDialog.cancel();
                        }
                    }, 3000);
                }
                break;
            }
            case 199: {
                if (resultCode == RESULT_OK) {
                    String postLongOut = data.getStringExtra("condition");
                    // The stored mode is written before the switch, so a value other than
                    // "all_out" or "single" is not applied now but still takes effect after the
                    // next restart through retreivePostCon.
                    insertPostCon(postLongOut);
                    Toast.makeText(getBaseContext(), postLongOut + " selected", Toast.LENGTH_SHORT).show();
                    switch (postLongOut) {
                        case "all_out": {
                            post_condition_global = "all_out";
                            break;
                        }

                        case "single": {
                            post_condition_global = "single";
                            break;
                        }
                    }
                }
                break;
            }
            case 55: {
                if (resultCode == RESULT_OK) {
                    // Resets to single mode, stores it and restarts.
                    post_condition_global = "single";
                    insertPostCon(post_condition_global);
                    restartActivityGlobal();
                }
                break;
            }
            case 121: {
                if (resultCode == RESULT_OK) {
                    String postLongIn = data.getStringExtra("condition");
                    insertPostCon(postLongIn);
                    Toast.makeText(getBaseContext(), postLongIn + " selected", Toast.LENGTH_SHORT).show();
                    switch (postLongIn) {
                        case "all_in": {
                            post_condition_global = "all_in";
                            break;
                        }

                        case "single": {
                            post_condition_global = "single";
                            break;
                        }
                    }
                }
                break;
            }
            case 999: {
                if (resultCode == RESULT_OK) {
                    // Replaces gate, bus and due values with the new gate's extras. These survive
                    // later restarts because restartActivityGlobal puts them back into the intent.
                    vin_global_or_gate_name = data.getStringExtra("bus_number");
                    bus_serial_global = data.getStringExtra("bus_serial");
                    gate_id_global = data.getStringExtra("gate_id");
                    on_due_1 = data.getStringExtra("on_due_1");
                    on_due_1_limit = data.getStringExtra("on_due_1_limit");
                    on_due_2 = data.getStringExtra("on_due_2");
                    on_due_2_limit = data.getStringExtra("on_due_2_limit");
                    on_due_3 = data.getStringExtra("on_due_3");
                    on_due_3_limit = data.getStringExtra("on_due_3_limit");
                    category_global = data.getStringExtra("category");
                    public_global = data.getStringExtra("public");
                    // Category "2" gates need a service, so selection opens at once and returns
                    // under 8251. The empty service stored below runs first and is then
                    // overwritten by that result.
                    switch (category_global) {
                        case "2": {
                            Intent intentSelectServiceAfterGate = new Intent(QR_Activity_Barcode.this, Select_Service_After_Gate.class);
                            intentSelectServiceAfterGate.putExtra("user_name", user_name_global);
                            intentSelectServiceAfterGate.putExtra("user_pass", user_pass_global);
                            intentSelectServiceAfterGate.putExtra("email", user_email_global);
                            intentSelectServiceAfterGate.putExtra("token", token_global);
                            intentSelectServiceAfterGate.putExtra("gate", gate_id_global);
                            startActivityForResult(intentSelectServiceAfterGate, 8251);
                            break;
                        }
                    }
                    gate_name_holder.setText(vin_global_or_gate_name);
                    gate_id_holder.setText(gate_id_global);
                    service_name_holder.setText("");
                    service_id_holder.setText("");
                    // Clears the old gate's service with empty strings; because the key now
                    // exists, onStart will not open service selection again on its own.
                    insertServiceData("", "");
                }
                break;
            }
            case 31: {
                // Restarts whatever the result code is.
                restartActivityGlobal();
                break;
            }
            case 471: {
                if (resultCode == RESULT_OK) {

                    // Shows the chosen service and stores it under this operator's keys, so
                    // restarts restore it.
                    service_id_global = data.getStringExtra("service_id");
                    service_name_global = data.getStringExtra("service_name");

                    service_name_holder.setText(service_name_global);
                    service_id_holder.setText(service_id_global);

                    insertServiceData(service_id_global, service_name_global);
                }
                break;
            }
            case 8251: {
                if (resultCode == RESULT_OK) {
                    service_id_global = data.getStringExtra("service_id");
                    service_name_global = data.getStringExtra("service_name");

                    service_name_holder.setText(service_name_global);
                    service_id_holder.setText(service_id_global);

                    insertServiceData(service_id_global, service_name_global);
                }
                break;
            }
            case 1001: {
                if (resultCode == RESULT_OK) {
                    // The returned value is read and dropped; only the restart matters.
                    data.getStringExtra("on_due_post");
                    restartActivityGlobal();
                }
                break;
            }
        }
    }


    /**
     * Sends one attendance record through Background_Task. action is "IN" or "OUT", category "V"
     * or "G", and bus_number carries the bus number or gate id to match. The varargs are
     * positional, so their order is the contract with Background_Task.
     */
    public void post_result_location_enabled(String action, String category, String bus_number, String on_due_post) throws IOException {
        // Location JSON with coordinates and address. Before the first fix the address is null,
        // the trim throws inside this try, and the object goes out without an "address" key.
        JSONObject loc = new JSONObject();
        try {
            loc.put("latitude", latitude_global);
            loc.put("longitude", longitude_global);
            loc.put("altitude", altitude_global);
            loc.put("address", address_global_k.trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String end_user = user_name_global;
        String student_name = student_name_global;
        // qr_id is the raw scanned or typed text; for manual entry it can still hold the
        // surrounding spaces that the trimmed student id lacks.
        String qr_id = qr_result_global;


        String hostname = getDeviceName();
        // Device id is the IMEI, Build.SERIAL, "" or "not_found", depending on permission and
        // platform; local_ip may be null when no non-loopback address exists.
        String device_id = getUniqueIMEIId(QR_Activity_Barcode.this);
        String local_ip = getDeviceIp();
        // Epoch seconds as text, e.g. 1234567 ms since the epoch gives "1234"; the date and
        // 24-hour time are sent separately.
        String current_millis = getCurrentTimeStamp();
        String date_late = getDate();
        String location_json = loc.toString();
        String latitude1 = String.valueOf(latitude_global);
        String longitude1 = String.valueOf(longitude_global);
        String time = getTime();

        String service_id = service_id_global;
        String valid_user = user_name_global;

        Background_Task regLocal = new Background_Task(this);
        regLocal.execute("attendance_log", end_user, student_name, qr_id, action, hostname, device_id, local_ip, current_millis, date_late, location_json, latitude1, longitude1, bus_number, time, category, service_id, on_due_post, institute_global, valid_user, term_global);
    }


    //push notification
    public void push_notification_in(String id, String timestamp, String time, String gate) {

        // Does anything only when the notification code and the public flag are both "1". It then
        // queues the "push_in" task and, when the SMS code is also "1", one SMS request per parent
        // number.
        switch (notification_enable_code_global) {
            case "1": {
                switch (public_global) {
                    case "1": {
                        Background_Task regNoti1 = new Background_Task(QR_Activity_Barcode.this);
                        regNoti1.execute("push_in", id, timestamp, time, gate);


                        //build the sms message
                        String now = getDate() + " " + getTimeTwelve();
                        // Message text combines student name, operator name and the current date
                        // and time; the IN and OUT texts differ in their middle phrase.
                        String sms_message = "Obage daruwa wana " + student_name_global + " arakshithawa " + user_name_global + "  wetha piwisena ladee!   \n" + now;

                        //push the sms request to enable sms gateway
                        switch (sms_enable_code_global) {
                            case "1": {

                                //request the server
                                int i;

                                // The cached phone value may be a list-like string. Brackets and
                                // quotes are removed and the rest split on commas, e.g.
                                // ["111","222"] gives 111 and 222. A value without a comma gives
                                // one number, and "" gives one request with an empty number.
                                String numberA = parent_phone_global.replace("[", "");
                                String numberB = numberA.replace("]", "");
                                String numberC = numberB.trim();

                                if (numberC.contains(",")) {
                                    String[] parent_phone_array = numberC.split(",");

                                    for (i = 0; i < parent_phone_array.length; i++) {
                                        String clean_number = parent_phone_array[i].replace("\"", "").trim();
                                        // One AsyncTask per number; they run independently and
                                        // each shows its own result toast.
                                        new SendSMSToEngine(clean_number, sms_message).execute();
                                        Log.d("LAST_NUM_NUM", clean_number);
                                    }
                                } else {
                                    final String clean_single_number = numberC.replace("\"", "").trim();
                                    new SendSMSToEngine(clean_single_number, sms_message).execute();
                                }


                                break;
                            }

                        }
                        break;
                    }
                }
                break;
            }
        }

    }

    public void push_notification_out(String id, String timestamp, String time, String gate) {
        // Mirror of push_notification_in with the "push_out" task and the OUT message; the same
        // three codes gate each step.
        switch (notification_enable_code_global) {
            case "1": {
                switch (public_global) {
                    case "1": {

                        Background_Task regNoti1 = new Background_Task(QR_Activity_Barcode.this);
                        regNoti1.execute("push_out", id, timestamp, time, gate);

                        String now = getDate() + " " + getTimeTwelve();
                        String sms_message = "Obage daruwa wana " + student_name_global + " arakshithawa " + user_name_global + " wethin pitathwana ladee !  \n" + now;

                        //push the sms request to enable sms gateway
                        switch (sms_enable_code_global) {
                            case "1": {

                                //request the server
                                int i;

                                // Same bracket, quote and comma parsing as the IN path, e.g.
                                // ["111"] becomes the single number 111.
                                String numberA = parent_phone_global.replace("[", "");
                                String numberB = numberA.replace("]", "");
                                String numberC = numberB.trim();

                                if (numberC.contains(",")) {
                                    String[] parent_phone_array = numberC.split(",");


                                    for (i = 0; i < parent_phone_array.length; i++) {
                                        final String clean_number = parent_phone_array[i].replace("\"", "").trim();
                                        new SendSMSToEngine(clean_number, sms_message).execute();

                                    }
                                } else {
                                    final String clean_single_number = numberC.replace("\"", "").trim();
                                    new SendSMSToEngine(clean_single_number, sms_message).execute();
                                }


                                break;
                            }

                        }

                        break;
                    }
                }
                break;
            }
        }
    }

    //sms implementation
    public class SendSMSToEngine extends AsyncTask<String, Void, String> {

        /**
         * Number and message are fixed per task; doInBackground takes no parameters and uses only
         * these fields.
         */
        private final String mNumber;
        private final String mMessage;

        SendSMSToEngine(String number, String message) {
            mNumber = number;
            mMessage = message;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            // Sends the form body number=...&message=..., URL-encoded as UTF-8, with the bearer
            // token, and returns the response text joined without line breaks. A
            // MalformedURLException or IOException returns null.
            String result = "";

            try {
                URL url = new URL("https://schoolbus.example/tms2/api/push_sms");

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Bearer " + token_global);
                connection.setDoOutput(true);

                connection.setDoInput(true);
                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter bufferedWriter = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                }
                // URL-encoding turns spaces into '+' and escapes reserved characters, e.g. number
                // "111" and message "a b&c" give "number=111&message=a+b%26c".
                String post_data = URLEncoder.encode("number", "UTF-8") + "=" + URLEncoder.encode(mNumber, "UTF-8") + "&"
                        + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(mMessage, "UTF-8");
                bufferedWriter.write(post_data);
                bufferedWriter.close();
                outputStream.close();

                //read data from server

                InputStream inputStream = connection.getInputStream();

                BufferedReader bufferedReader = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The response is decoded as ISO-8859-1, so non-Latin characters in it will
                    // not read back as sent.
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                }
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    result += line;
                }
                bufferedReader.close();
                inputStream.close();
                connection.disconnect();
                return result;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            // Expects JSON with a "status" of "true" or "false" and toasts accordingly. A null
            // result from a failed request, bad JSON or a missing key all end in the catch, which
            // only prints the stack trace.
            try {
                Log.d("push_sms_res", s.toString() + " - " + mNumber + " - " + mMessage);
                JSONObject sms_obj = new JSONObject(s);


                String msg_status = sms_obj.getString("status");
                switch (msg_status) {
                    case "true": {
                        Toast.makeText(getBaseContext(), "Message sent successfully", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case "false": {
                        Toast.makeText(getBaseContext(), "Message sent Failed", Toast.LENGTH_SHORT).show();
                    }
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    //parent insertion
    public void insert_parent(String student_id, String student_name, String parent_email, String batch) {
        // Queues the "insert_parent" task with the four values in this order; nothing in this
        // class calls it.
        Background_Task regInsPRNT = new Background_Task(QR_Activity_Barcode.this);
        regInsPRNT.execute("insert_parent", student_id, student_name, parent_email, batch);
    }

    //push notification
    public void push_notification_access_denied(String id, String timestamp, String time, String gate) {
        // Queues the "access_denied" task with id, timestamp, time and gate in that order.
        Background_Task regNoti1 = new Background_Task(QR_Activity_Barcode.this);
        regNoti1.execute("access_denied", id, timestamp, time, gate);
    }

    //Location converting
    public String convert_location(double lat, double lang) throws IOException {
        // Asks the Geocoder for at most one address and returns its first line, or a fallback text
        // when the list is empty. IOException from the lookup reaches the caller, where the
        // location listener stores its own fallback.
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(this, Locale.getDefault());
        addresses = geocoder.getFromLocation(lat, lang, 1);
        String address = "Can not find specific address";
        if (addresses.size() > 0) {
            address = addresses.get(0).getAddressLine(0);
            return address;
        }
        return address;
    }

    //device ip
    private String getDeviceIp() {
        // Returns the first non-loopback address found while walking interfaces in enumeration
        // order, which may be IPv4 or IPv6. It returns null when none exists or the enumeration
        // fails.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    //Current epoch date and Time
    public String getCurrentTimeStamp() {
        // Seconds, not milliseconds, since the epoch, because the division truncates.
        return Long.valueOf(System.currentTimeMillis() / 1000).toString();
    }

    //get date and time
    public String getDate() {
        // Date as yyyy-MM-dd in the default locale; used in attendance posts and SMS text.
        String date = "";
        date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        return date;
    }


    /**
     * 24-hour time as HH:mm:ss, e.g. 14:05:09; sent with each post and each push task.
     */
    public String getTime() {
        String time_twenty_four = "";
        time_twenty_four = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        return time_twenty_four;
    }

    public String getTimeTwelve() {
        String now_12 = "";
        now_12 = new SimpleDateFormat("HH:mm:ss aaa", Locale.getDefault()).format(new Date());
        return now_12;
    }

    /**
     * Three outcomes: "" without READ_PHONE_STATE, the IMEI or Build.SERIAL when the IMEI is null
     * or empty, and "not_found" if the call throws, as getDeviceId can on platforms that restrict
     * it.
     */
    public static String getUniqueIMEIId(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            String imei = telephonyManager.getDeviceId();
            Log.e("imei", "=" + imei);
            if (imei != null && !imei.isEmpty()) {
                return imei;
            } else {
                return android.os.Build.SERIAL;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "not_found";
    }

    /**
     * Looks up the image view again and loads any full URL into it at 150x150.
     */
    public void setEmployeeImage(String student_image_url) {
        student_image = (ImageView) findViewById(R.id.student_image);
        Picasso.get().load(student_image_url).resize(150, 150).into(student_image);
    }

    /**
     * Called by the scanner view with the decoded code. It shows a progress dialog whose Cancel
     * restarts the screen, beeps and vibrates, then repeats the cache lookup of the manual path
     * with the untrimmed code as id. Every branch closes the dialog except a status that is
     * neither registered nor unregistered, where Cancel is the way out.
     */
    @Override
    public void handleResult(Result rawResult) {

        final ProgressDialog dialog = new ProgressDialog(QR_Activity_Barcode.this, ProgressDialog.THEME_HOLO_DARK);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setTitle("Please wait moment...");
        dialog.setMessage("Retrieving data from server.Please wait a moment!");
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                restartActivityGlobal();
            }
        });

        dialog.show();

        // The success sound and vibration play for every decoded code, before the cache is
        // checked, so a not-found result also gets the not-found sound right after.
        mediaSuccess.start();
        deviceVibrateSuccess();
        qr_result_global = rawResult.toString();
        student_id_global = qr_result_global;


        sp_student_id_key = user_email_global + student_id_global + "ID";
        sp_student_name_key = user_email_global + student_id_global + "NAME";
        sp_student_image_key = user_email_global + student_id_global + "IMAGE";
        sp_student_school_key = user_email_global + student_id_global + "SCHOOL";
        sp_student_on_due_post_key = user_email_global + student_id_global + "ON_DUE";
        sp_student_parent_number_key = user_email_global + student_id_global + "PHONE";
        sp_student_reg_status_key = user_email_global + student_id_global + "REG_STAT";
        sp_student_term_key = user_email_global + student_id_global + "TERM";


        if (sp_student_data.contains(sp_student_id_key)) {
            String sts_name = sp_student_data.getString(sp_student_name_key, "");
            String sts_image = sp_student_data.getString(sp_student_image_key, "");
            sp_student_data.getString(sp_student_school_key, "");
            String sts_on_due = sp_student_data.getString(sp_student_on_due_post_key, "");
            String sts_parent_number = sp_student_data.getString(sp_student_parent_number_key, "");
            String ste_reg_status = sp_student_data.getString(sp_student_reg_status_key, "");
            String sts_term = sp_student_data.getString(sp_student_term_key, "");


            Toast.makeText(getBaseContext(), ste_reg_status, Toast.LENGTH_SHORT).show();
            on_due_post_global = sts_on_due;
            term_global = sts_term;

            student_name_global = sts_name;
            parent_phone_global = sts_parent_number;

            try {

                switch (ste_reg_status) {
                    case "registered": {
                        switch (post_condition_global) {
                            case "single": {
                                qr_text.setText("Name               : " + student_name_global + System.getProperty("line.separator") + "Registered");
                                qr_text.setTextColor(Color.parseColor("#DD4F42"));
                                qr_code_manual.setText(student_id_global);
                                String url;
                                url = "https://schoolbus.example/tms2/Student_data/" + sts_image;
                                Picasso.get().load(url).resize(150, 150).into(student_image);
                                dialog.cancel();
                                break;
                            }
                            case "all_out": {
                                qr_text.setText("Name               : " + student_name_global + System.getProperty("line.separator") + "Registered");
                                qr_text.setTextColor(Color.parseColor("#DD4F42"));
                                qr_code_manual.setText(student_id_global);
                                String url;
                                url = "https://schoolbus.example/tms2/Student_data/" + sts_image;
                                Picasso.get().load(url).resize(150, 150).into(student_image);
                                dialog.cancel();

                                final Handler handlerEr = new Handler();
                                // Same delayed OUT post as the manual all_out path, but the
                                // restart sits inside each branch; a thrown post is logged and no
                                // restart happens.
                                handlerEr.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (gate_id_global.equals("")) {
                                                post_result_location_enabled("OUT", "V", vin_global_or_gate_name, on_due_post_global);
                                                push_notification_out(student_id_global, getCurrentTimeStamp(), getTime(), vin_global_or_gate_name);
                                                restartActivityGlobal();
                                            } else {
                                                post_result_location_enabled("OUT", "G", gate_id_global, on_due_post_global);
                                                push_notification_out(student_id_global, getCurrentTimeStamp(), getTime(), vin_global_or_gate_name);
                                                restartActivityGlobal();
                                            }
                                        } catch (Exception ex) {
                                            Log.d("school_post_err", ex.toString() + ex.getMessage());

                                        }
                                    }
                                }, 1500);


                                break;
                            }
                            case "all_in": {
                                qr_text.setText("Name               : " + student_name_global + System.getProperty("line.separator") + "Registered");
                                qr_text.setTextColor(Color.parseColor("#DD4F42"));
                                qr_code_manual.setText(student_id_global);
                                String url;
                                url = "https://schoolbus.example/tms2/Student_data/" + sts_image;
                                Picasso.get().load(url).resize(150, 150).into(student_image);
                                dialog.cancel();

                                Log.d("post_my_con", post_condition_global + "\nin here");

                                final Handler handlerEr = new Handler();

                                // Same delayed IN post as the manual all_in path, with the same V
                                // or G choice from the gate id.
                                handlerEr.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (gate_id_global.equals("")) {
                                                post_result_location_enabled("IN", "V", vin_global_or_gate_name, on_due_post_global);
                                                push_notification_in(student_id_global, getCurrentTimeStamp(), getTime(), vin_global_or_gate_name);
                                                restartActivityGlobal();
                                            } else {
                                                post_result_location_enabled("IN", "G", gate_id_global, on_due_post_global);
                                                push_notification_in(student_id_global, getCurrentTimeStamp(), getTime(), vin_global_or_gate_name);
                                                restartActivityGlobal();
                                            }
                                        } catch (Exception ex) {
                                            Log.d("school_post_err", ex.toString() + ex.getMessage());
                                        }
                                    }
                                }, 1500);
                                break;
                            }
                        }
                        break;
                    }
                    case "unregistered": {
                        // The progress dialog is closed before the unregistered dialog opens so
                        // the two do not overlap.
                        dialog.cancel();
                        //dialog box initialization
                        LayoutInflater layoutInflate = LayoutInflater.from(QR_Activity_Barcode.this);
                        final View view_from = layoutInflate.inflate(R.layout.unreg_layout, null);
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(QR_Activity_Barcode.this);
                        alertBuilder.setView(view_from);
                        alertBuilder.setTitle("Unregistered Student");
                        AlertDialog alertDialog = alertBuilder.create();
                        alertDialog.show();
                        deviceVibrateNotFound();
                        mediaNotFound.start();


                        final Button btnStNotFoundOk;
                        btnStNotFoundOk = (Button) view_from.findViewById(R.id.btnStNotFoundOk);
                        switch (post_condition_global) {
                            case "single": {
                                break;
                            }

                            case "all_in": {
                                final Handler handlerDialog = new Handler();
                                // Auto modes click the dialog's OK after 2000 ms, which restarts
                                // the screen through the listener set below.
                                handlerDialog.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnStNotFoundOk.performClick();
                                    }
                                }, 2000);
                                break;
                            }


                            case "all_out": {
                                final Handler handlerDialog = new Handler();
                                handlerDialog.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnStNotFoundOk.performClick();
                                    }
                                }, 2000);

                                break;
                            }


                        }


                        btnStNotFoundOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (post_condition_global) {
                                    case "single": {
                                        restartActivityGlobal();
                                        break;
                                    }
                                    case "all_in": {
                                        restartActivityGlobal();
                                        break;
                                    }
                                    case "all_out": {
                                        restartActivityGlobal();
                                        break;
                                    }
                                }
                            }
                        });
                        break;
                    }
                }
            } catch (Exception ex) {
                Log.d("student_cache_err", ex.toString());
            }
        } else {
            // Not in the cache: closes the progress dialog and shows "Student not found"; nothing
            // is posted.
            dialog.cancel();
            //dialog box initialization
            LayoutInflater layoutInflate = LayoutInflater.from(QR_Activity_Barcode.this);
            final View view_from = layoutInflate.inflate(R.layout.error_alert_layout, null);
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(QR_Activity_Barcode.this);
            alertBuilder.setView(view_from);
            alertBuilder.setTitle("Student not found");
            AlertDialog alertDialog = alertBuilder.create();
            alertDialog.show();
            deviceVibrateNotFound();
            mediaNotFound.start();

            final Button btnStNotFoundOk;
            btnStNotFoundOk = (Button) view_from.findViewById(R.id.btnStNotFoundOk);
            switch (post_condition_global) {
                case "single": {
                    break;
                }

                case "all_in": {
                    final Handler handlerDialog = new Handler();
                    // In auto modes the not-found dialog clears itself after 2000 ms so the next
                    // scan can follow without a tap.
                    handlerDialog.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btnStNotFoundOk.performClick();
                        }
                    }, 2000);
                    break;
                }


                case "all_out": {
                    final Handler handlerDialog = new Handler();
                    handlerDialog.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btnStNotFoundOk.performClick();
                        }
                    }, 2000);

                    break;
                }


            }


            btnStNotFoundOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (post_condition_global) {
                        case "single": {
                            restartActivityGlobal();
                            break;
                        }
                        case "all_in": {
                            restartActivityGlobal();
                            break;
                        }
                        case "all_out": {
                            restartActivityGlobal();
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Stops the camera, which onResume restarts. It then asks the system to bring this task back
     * to the front, so moving to another app returns to this screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        //onResume starts the camera again
        scannerView.stopCamera();
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.moveTaskToFront(getTaskId(), 0);
    }

    @Override
    public void onBackPressed() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        super.onBackPressed();
    }


    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Formats the wlan0 hardware address as colon-separated hex, e.g. bytes 0x0A and 0x1B give
     * "0A:1B", with the trailing colon removed. A negative byte such as -1 prints as FF because
     * Formatter shifts byte values by 256 for hex. A null address gives ""; no wlan0 or an
     * exception gives the fixed fallback constant.
     */
    @SuppressLint("HardwareIds")
    public static String getMacAddres() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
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

        } catch (Exception ignored) {
        }
        return "02:00:00:00:00:00";

    }

    /**
     * Returns an empty string, which post_result_location_enabled sends as the hostname.
     */
    public String getDeviceName() {
        return "";
    }

    public boolean isSimAvailable() {
        // True only for SIM_STATE_READY; the listed states and any state not listed return false.
        TelephonyManager telemamanger = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        int simState = telemamanger.getSimState();
        switch (simState) {
            case (TelephonyManager.SIM_STATE_ABSENT): //SimState = "No Sim Card Available";
            case (TelephonyManager.SIM_STATE_NETWORK_LOCKED): //SimState = "Network Locked";
            case (TelephonyManager.SIM_STATE_PIN_REQUIRED): //SimState = "PIN Required to access SIM";
            case (TelephonyManager.SIM_STATE_PUK_REQUIRED): //SimState = "PUK Required to access SIM"; // Personal Unblocking Code
            case (TelephonyManager.SIM_STATE_UNKNOWN):
                return false;
            case (TelephonyManager.SIM_STATE_READY):
                return true;
        }
        return false;
    }

    /**
     * Relaunches this screen with the intent it was started with, refreshed with the current
     * in-memory values, so a changed gate, category or mode carries over. finish() only marks this
     * instance; startActivity still runs, and onDestroy then cancels its timers and location
     * updates. The service is not an extra because the new instance restores it from
     * sharedService.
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
        // The new instance overrides this extra with the stored mode, so insertPostCon must run
        // before a restart for a mode change to last.
        intent.putExtra("button_condition", post_condition_global);
        intent.putExtra("text_user", user_for_text_messages_global);
        intent.putExtra("ins_code", institute_global);
        intent.putExtra("sms_code", sms_enable_code_global);
        intent.putExtra("notification_code", notification_enable_code_global);
        intent.putExtra("public", public_global);
        intent.putExtra("g_type", guardian_type_global);
        startActivity(intent);

    }
}
