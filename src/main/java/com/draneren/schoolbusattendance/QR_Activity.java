/*
 * Runs the attendance screen that reads a student ID from a barcode or from typed text and looks
 * it up in a per-user SharedPreferences cache. On a hit it shows the student and records an IN or
 * OUT entry through Background_Task, with a push notification and parent SMS when enabled. A scan
 * (onRetrieved) and manual entry (btnQrOk) both build the same cache keys, copy the cached fields
 * into the *_global fields, and then branch on post_condition_global. In "all_in" or "all_out"
 * mode the record is posted after 1500 ms and the screen restarts. In "single" mode the IN and OUT
 * buttons post it. Session values arrive as intent extras in onCreate, and restartActivityGlobal
 * carries them to the next instance, while onStart replaces the post condition with the persisted
 * one. Three Timers post to the main thread every second, and onDestroy cancels them.
 */
package com.draneren.schoolbusattendance;

import android.app.Activity;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;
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

import com.google.android.gms.samples.vision.barcodereader.BarcodeCapture;
import com.google.android.gms.samples.vision.barcodereader.BarcodeGraphic;
import com.google.android.gms.vision.barcode.Barcode;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.belvi.mobilevisionbarcodescanner.BarcodeRetriever;

import static android.Manifest.permission.CAMERA;

public class QR_Activity extends AppCompatActivity implements BarcodeRetriever {

    /**
     * Request code for the camera permission, passed by request_permission and by the re-request
     * in the rationale dialog, and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA = 1;
    TextView qr_text, set, response, service_holder, gate_holder;
    EditText qr_code_manual;
    Button btnIn, btnOut;
    ImageButton btnQrOk, btnCancel, btnNFC, btnSwitchCameraQr, btn_menu;
    ImageView student_image;

    Camera mCamera;

    JSONObject jsonObject, JO_Student_Data, studentsObj;
    JSONArray jsonArray, JA_Student_Data;

    JSONObject JO_Final;
    LinearLayout st_data_layout;

    /**
     * Session and lookup state shared by every handler in the class. onCreate fills most of it
     * from intent extras, and restartActivityGlobal writes it back. qr_result_global starts as
     * "start", which the IN and OUT buttons read as "nothing scanned yet".
     * current_register_status_global starts as "default", which the one-second checker treats as
     * enabled in "single" mode.
     */
    String user_name_global = "", user_email_global, user_pass_global, student_id_global, student_name_global, vin_global_or_gate_name, bus_serial_global,
            category_global, on_due_1, on_due_1_limit, on_due_2, on_due_2_limit, on_due_3, on_due_3_limit,
            parent_phone_global, address_global_k, image_url_global, imageNameGlobal, qr_result_global = "start", parent_phone_number_global,
            student_school_global, email_address_global, school_global, server_status_global, institute_global, token_global, gate_id_global,
            service_id_global, service_name_global, post_condition_global, current_register_status_global = "default", studentIdGlobal,
            user_for_text_messages_global, sms_enable_code_global, notification_enable_code_global, public_global,
            guardian_type_global;


    int take_photos_decision_global, progressController, enable_location_decision_global, cameraId_global;

    PhpLogicPath phpLogicPath = new PhpLogicPath();
    SharedPreferences sharedPreferencesSmsNotifications, sharedPostCondition;
    SharedPreferences.Editor sharedPreferencesEditorSmsNotifications, sharedPostConditionEditor;

    /**
     * The SMS/notification preference keys are built later by appending "SMS" or "NOT" to an email
     * string. The post-condition file stores one value under button_con_key, which onStart
     * restores into post_condition_global.
     */
    String sharedPreferencesSmsNotificationsName = "NOTIFICATION_SMS", sharedPreferencesSmsNotificationsKeySMS, sharedPreferencesSmsNotificationsKeyNotification,
            sharedPostConditionName = "shared_post_con", sharedPostConditionKey = "button_con_key";


    LocationManager locationManager;
    LocationListener locationListener;
    Timer timerPostChecker, timerExChecker, timer_loc;
    /**
     * Last fix delivered by the network provider. Until the first update arrives these stay at
     * 0.0, and any record posted before then carries 0.0 coordinates.
     */
    double latitude_global, longitude_global, altitude_global;
    MediaPlayer mediaSuccess, mediaError, mediaNotFound;

    /**
     * Static, so every instance of this activity shares the same values; onCreate reassigns both
     * on each launch.
     */
    private static String base_url, st_details_route;

    SharedPreferences sp_run_share_location, sp_run_qr, sp_student_data;
    SharedPreferences.Editor sp_run_qr_editor, sp_run_share_location_editor, sp_student_data_editor;
    /**
     * The QR opinion and the share-location opinion use the same key string but live in two
     * separate preference files, so they never overwrite each other. The per-student keys are left
     * null until a scan or manual entry builds them.
     */
    String sp_run_share_location_name = "share_location", sp_run_share_location_key = "sp_share_location_run", sp_run_qr_name = "qr", sp_run_qr_key = "sp_share_location_run",
            sp_student_data_name = "gate_keeper_cached_student", sp_student_id_key, sp_student_name_key, sp_student_image_key, sp_student_school_key,
            sp_student_on_due_post_key, sp_student_parent_number_key, sp_student_reg_status_key, sp_student_term_key, sp_student_service_id_key,
            sp_student_service_name_key;

    /**
     * on_due_post_global starts as "0" and is replaced by the cached ON_DUE value on each cache
     * hit. It is the on-due field of every record posted from this instance.
     */
    String on_due_post_global = "0", term_global, intentCondition;

    List<String> parentNumberList;


    /**
     * Only REQUEST_CAMERA is handled. A grant, or an empty result array (the request was
     * interrupted), falls through to the break. A denial shows a toast. On M and later it also
     * shows a dialog whose OK re-requests the permission, when the system says a rationale should
     * be shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CAMERA: {

                if (grantResults.length > 0) {
                    boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (!cameraAccepted) {
                        Toast.makeText(QR_Activity.this, "PERMISSION DENIED ", Toast.LENGTH_LONG).show();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // This check returns false after "don't ask again" or on a first-time
                            // denial by policy. In that case no re-request is offered and the
                            // camera stays unavailable until the permission is granted elsewhere.
                            if (shouldShowRequestPermissionRationale(CAMERA)) {
                                displayAlertMessage("You need to access for both ", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestPermissions(new String[]{CAMERA}, REQUEST_CAMERA);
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
    }

    /**
     * All setup runs inside one try whose catch is empty. An exception at any step, such as a
     * missing extra, silently stops the remaining setup and leaves later listeners and timers
     * unregistered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        try {
            // Fullscreen with the soft keyboard hidden on entry, so the manual ID field does not
            // open the keyboard until tapped.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            jsonArray = new JSONArray();
            jsonObject = new JSONObject();
            studentsObj = new JSONObject();

            // All four preference files are opened before any read below. The cache checks for
            // services, the QR prompt and the per-student lookups all depend on these handles
            // being set.
            sp_student_data = getSharedPreferences(sp_student_data_name, MODE_PRIVATE);

            sp_run_qr = getSharedPreferences(sp_run_qr_name, MODE_PRIVATE);
            sp_run_share_location = getSharedPreferences(sp_run_share_location_name, MODE_PRIVATE);
            sharedPostCondition = getSharedPreferences(sharedPostConditionName, MODE_PRIVATE);

            btn_menu = (ImageButton) findViewById(R.id.btn_menu);

            // This local instance shadows the phpLogicPath field and only supplies the two static
            // route strings.
            PhpLogicPath phpLogicPath = new PhpLogicPath();
            base_url = phpLogicPath.mainUrl_new;
            st_details_route = phpLogicPath.student_details;


            st_data_layout = (LinearLayout) findViewById(R.id.st_data_layout);

            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }

            FragmentManager fragMgr = getSupportFragmentManager();
            // The barcode fragment is declared in the layout. Registering this activity as its
            // retrieval target is what routes each decoded barcode to onRetrieved.
            BarcodeCapture barcodeCapture = (BarcodeCapture) fragMgr.findFragmentById(R.id.barcode);
            barcodeCapture.setRetrieval(QR_Activity.this);

            btnIn = (Button) findViewById(R.id.btnIn);
            btnOut = (Button) findViewById(R.id.btnOut);
            btnQrOk = (ImageButton) findViewById(R.id.btnQrOk);
            btnNFC = (ImageButton) findViewById(R.id.btnNFC);
            qr_text = (TextView) findViewById(R.id.qr_text);
            qr_code_manual = (EditText) findViewById(R.id.qr_code_manual);
            gate_holder = (TextView) findViewById(R.id.gate_holder);
            service_holder = (TextView) findViewById(R.id.service_holder);

            // Every session value comes from the launching intent. restartActivityGlobal re-puts
            // the same extra names, so the names here and there must match exactly.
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
            // Log.d rejects a null message with an exception. A launch without the g_type extra
            // therefore ends setup here through the outer catch.
            Log.d("qr_g_type", guardian_type_global);

            parentNumberList = new ArrayList<>();

            // The service cache key depends only on the signed-in email, not on a student. With
            // email "a@b" the keys are "a@bSERVICE" and "a@bSERVICE_NAME", so one chosen service
            // applies to every student this user scans.
            sp_student_service_id_key = user_email_global + "SERVICE";
            sp_student_service_name_key = user_email_global + "SERVICE_NAME";

            sharedPreferencesSmsNotifications = getSharedPreferences(sharedPreferencesSmsNotificationsName, MODE_PRIVATE);
            sharedPreferencesSmsNotificationsKeySMS = email_address_global + "SMS";
            sharedPreferencesSmsNotificationsKeyNotification = email_address_global + "NOT";

            // The stored SMS value is only read and logged here; nothing below branches on it.
            if (sharedPreferencesSmsNotifications.contains(sharedPreferencesSmsNotificationsKeySMS)) {
                String str_sms_sp_value = sharedPreferencesSmsNotifications.getString(sharedPreferencesSmsNotificationsKeySMS, "");
                Log.d("WORK_C", str_sms_sp_value);
            }

            // The Alert_Always_Qr prompt (request 17) appears only when no QR opinion has been
            // saved. It is skipped if the saved share-location opinion is "advanced". Once a
            // result is returned, the opinion is saved and the prompt stops appearing.
            if (!sp_run_qr.contains(sp_run_qr_key) && !sp_run_share_location.contains(sp_run_share_location_key)) {
                startActivityForResult(new Intent(QR_Activity.this, Alert_Always_Qr.class), 17);
            } else if (!sp_run_qr.contains(sp_run_qr_key) && sp_run_share_location.contains(sp_run_share_location_key)) {
                String sp_retrived_name = sp_run_share_location.getString(sp_run_share_location_key, "normal");
                switch (sp_retrived_name) {
                    case "normal":
                        startActivityForResult(new Intent(QR_Activity.this, Alert_Always_Qr.class), 17);
                        break;

                    // "advanced" skips the prompt. A stored value that is neither "normal" nor
                    // "advanced" also skips it, because the switch has no default branch.
                    case "advanced":

                        break;
                }
            }

            // A previously chosen service is restored into service_id_global, so records keep
            // carrying it across restarts. The gate label shows the vehicle name when gate_id is
            // the empty string and the gate id otherwise.
            if (sp_student_data.contains(sp_student_service_id_key)) {

                String service_id = sp_student_data.getString(sp_student_service_id_key, "");
                String service_name = sp_student_data.getString(sp_student_service_name_key, "");

                service_id_global = service_id;

                service_holder.setText(service_name);

                if (gate_id_global.equals("")) {
                    gate_holder.setText(vin_global_or_gate_name);
                } else {
                    gate_holder.setText(gate_id_global);
                }

                Log.d("cached_service_data_qr_scanner", service_id + "\n" + service_name);
            }

            Log.d("USER_DATA_IN", "\nuser_name : " + user_name_global + "\nuser_email :"
                    + user_email_global + "\nvin : " + vin_global_or_gate_name + "\nbus : " + bus_serial_global
                    + "\ngate :" + gate_id_global + "\ncategory : " + category_global + "\ndue 1 : " + on_due_1 + "\ndue 1 limit : " + on_due_1_limit
                    + "\ndue 2 : " + on_due_2 + "\ndue 2 limit:" + on_due_2_limit + "\ndue 3 : " + on_due_3 + "\ndue 3 limit : " + on_due_3_limit
                    + "\npost con :" + post_condition_global + "\ninstitute :" + institute_global + "\n user text : " + user_for_text_messages_global
                    + "\n sms  :  " + sms_enable_code_global + "\n notifi  : " + notification_enable_code_global
                    + "\n public  :  " + public_global
            );

            // The server can send the literal text "null" for an unset due or limit. Each one is
            // normalised to "0" before it is forwarded on restart or to the RFID screen. For
            // example, on_due_2_limit "null" becomes "0", while "150" stays "150". A real null
            // extra would throw here instead.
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

            // Refreshes the IN / OUT button state every second from the post condition
            final Handler handlerPostChecker = new Handler();
            timerPostChecker = new Timer();
            // The Timer thread only posts to a Handler created on the main thread, so the button
            // changes below always run on the UI thread.
            TimerTask timerTaskPostChecker = new TimerTask() {
                @Override
                public void run() {
                    handlerPostChecker.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A null post condition makes this String switch throw. The catch
                                // then finishes the activity within the first second.
                                switch (post_condition_global) {

                                    // In both automatic modes the buttons are disabled, because a
                                    // recognised registered student is posted without any button
                                    // press.
                                    case "all_in":

                                        btnIn.setEnabled(false);
                                        btnOut.setEnabled(false);
                                        btnIn.setBackgroundResource(R.drawable.buttonstylepink_disabled);
                                        btnOut.setBackgroundResource(R.drawable.buttonstylepink_disabled);
                                        break;

                                    case "all_out":

                                        btnIn.setEnabled(false);
                                        btnOut.setEnabled(false);
                                        btnIn.setBackgroundResource(R.drawable.buttonstylepink_disabled);
                                        btnOut.setBackgroundResource(R.drawable.buttonstylepink_disabled);
                                        break;
                                    case "single":

                                        // In "single" mode "true" and "default" enable both
                                        // buttons and "false" disables them. Any other value
                                        // leaves the buttons in their previous state.
                                        switch (current_register_status_global) {

                                            case "true":
                                                btnIn.setEnabled(true);
                                                btnOut.setEnabled(true);
                                                btnIn.setBackgroundResource(R.drawable.buttonstylepink);
                                                btnOut.setBackgroundResource(R.drawable.buttonstylepink);
                                                break;

                                            case "false":

                                                btnIn.setEnabled(false);
                                                btnOut.setEnabled(false);
                                                btnIn.setBackgroundResource(R.drawable.buttonstylepink_disabled);
                                                btnOut.setBackgroundResource(R.drawable.buttonstylepink_disabled);
                                                break;
                                            case "default":

                                                btnIn.setEnabled(true);
                                                btnOut.setEnabled(true);
                                                btnIn.setBackgroundResource(R.drawable.buttonstylepink);
                                                btnOut.setBackgroundResource(R.drawable.buttonstylepink);
                                                break;
                                        }

                                        break;

                                }
                            } catch (Exception ex) {
                                finish();
                            }
                        }
                    });
                }
            };
            // Runs immediately, then every 1000 ms until onDestroy cancels the timer.
            timerPostChecker.schedule(timerTaskPostChecker, 0, 1000);


            // The RFID screen is started on top with the same extras, built with the names
            // restartActivityGlobal uses. This activity is not finished, so its timers keep
            // running while the RFID screen is shown.
            btnNFC.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches to the RFID/NFC scanner with the same session extras.
                    Intent intent = new Intent(QR_Activity.this, QR_Activity_RFID.class);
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
            });


            btn_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LayoutInflater layoutInflaterAndroid = LayoutInflater.from(QR_Activity.this);
                    // The menu layout is inflated fresh on every press, so each open gets new
                    // button instances and new click listeners.
                    View mView = layoutInflaterAndroid.inflate(R.layout.menu_alert, null);
                    AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(QR_Activity.this);
                    alertDialogBuilderUserInput.setView(mView);
                    alertDialogBuilderUserInput.setTitle("Gate Keeper");
                    final AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();


                    final ImageButton btnSelectNewGate = (ImageButton) mView.findViewById(R.id.btnSelectNewGate);
                    final ImageButton btn_select_service = (ImageButton) mView.findViewById(R.id.btn_select_service);
                    final TextView txt_service = (TextView) mView.findViewById(R.id.txt_service);

                    // While the menu is open, the service button is shown only for category "2"
                    // (gate with services). For "0" and "1" it is hidden. The check repeats every
                    // second, so a category change made while the menu is open takes effect. The
                    // previous menu's check stops here; the last one stops in onDestroy.
                    final Handler handlerExChecker = new Handler();
                    if (timerExChecker != null) {
                        timerExChecker.cancel();
                    }
                    timerExChecker = new Timer();
                    TimerTask timerTaskExChecker = new TimerTask() {
                        @Override
                        public void run() {
                            handlerExChecker.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        // "0" and "1" hide the service button and its label. "2"
                                        // shows the button but leaves the label's visibility as
                                        // inflated. Any other category leaves both untouched.
                                        switch (category_global) {

                                            case "0":

                                                btn_select_service.setEnabled(false);
                                                btn_select_service.setBackgroundResource(R.drawable.button_style_circle_disabled);
                                                btn_select_service.setVisibility(View.INVISIBLE);
                                                txt_service.setVisibility(View.GONE);
                                                break;

                                            case "1":

                                                btn_select_service.setEnabled(false);
                                                btn_select_service.setBackgroundResource(R.drawable.button_style_circle_disabled);
                                                btn_select_service.setVisibility(View.INVISIBLE);
                                                txt_service.setVisibility(View.GONE);
                                                break;


                                            case "2":
                                                btn_select_service.setEnabled(true);
                                                btn_select_service.setBackgroundResource(R.drawable.button_style_circle);
                                                btn_select_service.setVisibility(View.VISIBLE);
                                                break;

                                        }
                                    } catch (Exception ex) {
                                        finish();
                                    }
                                }
                            });
                        }
                    };
                    timerExChecker.schedule(timerTaskExChecker, 0, 1000);

                    btn_select_service.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the service chooser for the current gate. Request 471 returns
                            // service_id and service_name in onActivityResult, and the menu closes
                            // right after the launch.
                            Intent intent = new Intent(QR_Activity.this, Select_Service.class);
                            intent.putExtra("user_name", user_name_global);
                            intent.putExtra("user_pass", user_pass_global);
                            intent.putExtra("email", user_email_global);
                            intent.putExtra("token", token_global);
                            intent.putExtra("gate", gate_id_global);

                            startActivityForResult(intent, 471);
                            alertDialogAndroid.cancel();
                        }
                    });

                    btnSelectNewGate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the gate chooser. Request 999 replaces the gate, vehicle, due
                            // and category fields, and it can chain to a service chooser when the
                            // new category is "2".
                            Intent intent = new Intent(QR_Activity.this, Select_Gate_From_Qr.class);
                            intent.putExtra("user_name", user_name_global);
                            intent.putExtra("user_pass", user_pass_global);
                            intent.putExtra("email", user_email_global);
                            intent.putExtra("token", token_global);

                            startActivityForResult(intent, 999);
                            alertDialogAndroid.cancel();
                        }
                    });

                    alertDialogAndroid.show();
                }
            });

            // The players are created once, reused and released in onDestroy. start() on a player
            // still playing does not restart its sound.
            mediaSuccess = MediaPlayer.create(this, R.raw.barcode_beep);
            mediaError = MediaPlayer.create(this, R.raw.error_beep);
            mediaNotFound = MediaPlayer.create(this, R.raw.not_found_beep);

            // Each network fix updates the three coordinate fields and reverse-geocodes them on
            // the main thread. When geocoding throws, the address becomes a fixed fallback text.
            // That text differs slightly from the "no result" text convert_location returns, and
            // either one reaches the attendance record.
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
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

            locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
            // Without either location permission no updates are requested; the buttons below
            // still work and the records carry no location.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Network provider, at most one update per 1000 ms, with no minimum distance, so
                // small movements still report.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
            }

            // Re-registers the same listener every second. LocationManager replaces an existing
            // registration for the same listener, so this refreshes the request rather than
            // stacking listeners. Once the screen is destroyed (onDestroy removes the listener)
            // it registers no more.
            final Handler handler_loc = new Handler();
            timer_loc = new Timer();
            TimerTask doAsynchronousTask_loc = new TimerTask() {
                @Override
                public void run() {
                    handler_loc.post(new Runnable() {
                        public void run() {
                            try {
                                // Because && binds tighter than ||, this returns when the activity
                                // is destroyed or when both location permissions are missing.
                                // Holding either permission on a live activity refreshes the
                                // request.
                                if (isDestroyed() || ActivityCompat.checkSelfPermission(getBaseContext(),
                                        android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                } else {
                                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    });
                }
            };
            timer_loc.schedule(doAsynchronousTask_loc, 0, 1000);

            btnCancel = (ImageButton) findViewById(R.id.btnCancel);
            // A short press on Cancel restarts the screen, which drops the shown student, the
            // typed ID and the scan state.
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restartActivityGlobal();
                }
            });

            btnCancel.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The condition is persisted before the restart because the next instance's
                    // onStart reads it from preferences, not from the button_condition extra.
                    post_condition_global = "single";
                    insertPostCon(post_condition_global);
                    restartActivityGlobal();
                    return true;
                }
            });

            student_image = (ImageView) findViewById(R.id.student_image);
            // Before M, camera access is granted at install, so only M and later ask at runtime
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (check_permission()) {
                } else {
                    request_permission();
                }
            }

            btnQrOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // qr_result_global takes the raw typed text before validation. Any non-empty
                    // text therefore also satisfies the IN and OUT buttons' "scanned" check.
                    qr_result_global = qr_code_manual.getText().toString();
                    // An empty field is rejected with a toast. A field of only spaces passes this
                    // check and becomes "" after trim below. That value is looked up as the key
                    // user_email + "ID".
                    if (!qr_result_global.equals("")) {
                        InputMethodManager inputManager = (InputMethodManager)
                                getSystemService(INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow(qr_code_manual.getWindowToken(), 0);

                        // Keys are built from the trimmed ID. For email "a@b" and typed "42", the
                        // lookup key is "a@b42ID" and the phone key is "a@b42PHONE", exactly as in
                        // onRetrieved.
                        student_id_global = qr_result_global.trim();
                        sp_student_id_key = user_email_global + student_id_global + "ID";

                        sp_student_name_key = user_email_global + student_id_global + "NAME";
                        sp_student_image_key = user_email_global + student_id_global + "IMAGE";
                        sp_student_school_key = user_email_global + student_id_global + "SCHOOL";
                        sp_student_on_due_post_key = user_email_global + student_id_global + "ON_DUE";
                        sp_student_parent_number_key = user_email_global + student_id_global + "PHONE";
                        sp_student_reg_status_key = user_email_global + student_id_global + "REG_STAT";
                        sp_student_term_key = user_email_global + student_id_global + "TERM";

                        // Presence of the ID key counts as a cache hit. Each other field falls
                        // back to "" when missing, so a partly written entry still shows with
                        // blank values.
                        if (sp_student_data.contains(sp_student_id_key)) {

                            String student_name = sp_student_data.getString(sp_student_name_key, "");
                            String student_image_name = sp_student_data.getString(sp_student_image_key, "");
                            String student_school = sp_student_data.getString(sp_student_school_key, "");
                            String student_on_due = sp_student_data.getString(sp_student_on_due_post_key, "");
                            String student_phone = sp_student_data.getString(sp_student_parent_number_key, "");
                            String student_registered_status = sp_student_data.getString(sp_student_reg_status_key, "");
                            String str_term = sp_student_data.getString(sp_student_term_key, "");


                            // These globals are what post_result_location_enabled and the
                            // push_notification methods read later. Until the next hit they keep
                            // the values of the last student looked up.
                            on_due_post_global = student_on_due;
                            term_global = str_term;

                            student_name_global = student_name;
                            parent_phone_global = student_phone;

                            try {

                                // Only "registered" and "unregistered" are handled. Any other
                                // stored status, including "" when the field is missing, shows
                                // nothing and leaves the screen as it was.
                                switch (student_registered_status) {
                                    case "registered":

                                        // Automatic modes show the card, then post and restart
                                        // after 1500 ms. "single" only shows the card and waits
                                        // for IN or OUT.
                                        switch (post_condition_global) {

                                            case "all_in":
                                                qr_text.setText("Name               : " + student_name_global + System.getProperty("line.separator")
                                                        + "Registered");

                                                qr_text.setTextColor(Color.parseColor("#DD4F42"));

                                                qr_code_manual.setText(student_id_global);

                                                // The image URL is the fixed student-image path with
                                                // the cached image file name appended. Picasso loads
                                                // it asynchronously, scaled to 150 by 150 pixels.
                                                String image_url_in = "https://school-transport.example/tms2/Student_data/"
                                                        + student_image_name;

                                                Picasso.get().load(image_url_in).resize(150, 150).into(student_image);

                                                // The delayed runnable holds this activity. If the
                                                // user restarts within 1500 ms, it still posts using
                                                // the globals as they are when it runs.
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // An empty gate id means a vehicle session: the
                                                            // category is "V" and the vehicle name is passed.
                                                            // Otherwise the category is "G" and the gate id is
                                                            // passed. The notification always receives the
                                                            // vehicle name, whichever branch runs.
                                                            if (gate_id_global.equals("")) {
                                                                post_result_location_enabled("IN", "V", vin_global_or_gate_name, on_due_post_global);
                                                                push_notification_in(student_id_global, getCurrentTimeStamp(), getTime(), vin_global_or_gate_name);
                                                            } else {
                                                                post_result_location_enabled("IN", "G", gate_id_global, on_due_post_global);
                                                                push_notification_in(student_id_global, getCurrentTimeStamp(), getTime(), vin_global_or_gate_name);
                                                            }

                                                            // The post and notification only queue background
                                                            // tasks. The restart does not wait for them to
                                                            // finish.
                                                            restartActivityGlobal();
                                                        } catch (Exception ex) {
                                                            Log.d("vendor_post_err", ex.toString() + ex.getMessage());
                                                        }
                                                    }
                                                }, 1500);

                                                break;

                                            // Same flow as "all_in", with "OUT" and the
                                            // out-notification.
                                            case "all_out":
                                                qr_text.setText("Name               : " + student_name_global + System.getProperty("line.separator")
                                                        + "Registered");

                                                qr_text.setTextColor(Color.parseColor("#DD4F42"));

                                                qr_code_manual.setText(student_id_global);

                                                String image_url_out = "https://school-transport.example/tms2/Student_data/"
                                                        + student_image_name;

                                                Picasso.get().load(image_url_out).resize(150, 150).into(student_image);

                                                new Handler().postDelayed(new Runnable() {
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
                                                            Log.d("vendor_post_err", ex.toString() + ex.getMessage());
                                                        }
                                                    }
                                                }, 1500);

                                                break;
                                            // No post is made here. The IN or OUT button sends the
                                            // record using the globals set above.
                                            case "single":
                                                qr_text.setText("Name               : " + student_name_global + System.getProperty("line.separator")
                                                        + "Registered");

                                                qr_text.setTextColor(Color.parseColor("#DD4F42"));

                                                qr_code_manual.setText(student_id_global);

                                                String image_url_ob = "https://school-transport.example/tms2/Student_data/"
                                                        + student_image_name;

                                                Picasso.get().load(image_url_ob).resize(150, 150).into(student_image);

                                                break;
                                        }

                                        break;


                                    case "unregistered":
                                        // A dialog over the scanner reports an unregistered
                                        // student, with the not-found vibration and sound.
                                        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(QR_Activity.this);
                                        final View mView = layoutInflaterAndroid.inflate(R.layout.unreg_layout, null);
                                        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(QR_Activity.this);
                                        alertDialogBuilderUserInput.setView(mView);
                                        alertDialogBuilderUserInput.setTitle("Unregistered Student");
                                        final AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                                        alertDialogAndroid.show();
                                        deviceVibrateNotFound();
                                        mediaNotFound.start();

                                        final Button btnStNotFoundOk = (Button) mView.findViewById(R.id.btnStNotFoundOk);
                                        // In automatic modes OK is pressed for the user after 2000
                                        // ms, so unattended scanning continues. In "single" the
                                        // dialog waits for a tap.
                                        switch (post_condition_global) {

                                            case "all_in":

                                                // The listener is attached after this delay is
                                                // scheduled but long before it fires, so the
                                                // automatic click reaches it.
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        btnStNotFoundOk.performClick();
                                                    }
                                                }, 2000);

                                                break;

                                            case "all_out":

                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        btnStNotFoundOk.performClick();
                                                    }
                                                }, 2000);
                                                break;
                                            case "single":

                                                break;
                                        }

                                        btnStNotFoundOk.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                // Each listed condition restarts the screen. A post
                                                // condition outside these three values leaves the
                                                // dialog open with no action.
                                                switch (post_condition_global) {

                                                    case "all_in":

                                                        restartActivityGlobal();
                                                        break;

                                                    case "all_out":
                                                        restartActivityGlobal();

                                                        break;
                                                    case "single":

                                                        restartActivityGlobal();
                                                        break;

                                                }
                                            }
                                        });

                                        break;

                                }
                            } catch (Exception ex) {
                                Log.d("sample_dev", ex.toString());
                            }

                        } else {
                            LayoutInflater layoutInflaterAndroid = LayoutInflater.from(QR_Activity.this);
                            final View mView = layoutInflaterAndroid.inflate(R.layout.error_alert_layout, null);
                            AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(QR_Activity.this);
                            alertDialogBuilderUserInput.setView(mView);
                            alertDialogBuilderUserInput.setTitle("Student not found");
                            final AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                            alertDialogAndroid.show();
                            deviceVibrateNotFound();
                            mediaNotFound.start();

                            final Button btnStNotFoundOk = (Button) mView.findViewById(R.id.btnStNotFoundOk);
                            switch (post_condition_global) {

                                case "all_in":

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnStNotFoundOk.performClick();
                                        }
                                    }, 2000);

                                    break;

                                case "all_out":

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnStNotFoundOk.performClick();
                                        }
                                    }, 2000);
                                    break;
                                case "single":

                                    break;
                            }

                            btnStNotFoundOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    switch (post_condition_global) {

                                        case "all_in":

                                            restartActivityGlobal();
                                            break;

                                        case "all_out":
                                            restartActivityGlobal();

                                            break;
                                        case "single":

                                            restartActivityGlobal();
                                            break;

                                    }
                                }
                            });
                        }
                    } else {
                        // An empty field is rejected. qr_result_global has already been
                        // overwritten with "", so it no longer holds "start".
                        Toast.makeText(QR_Activity.this, "Please type an ID...", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            btnIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The typed ID is cleared before the check, so a rejected press also empties
                    // the field.
                    qr_code_manual.setText("");

                    // Each restart creates a new instance, which resets qr_result_global to
                    // "start". After a restart a new scan or typed ID is required before IN or OUT
                    // posts.
                    if (qr_result_global.equals("start"))
                        Toast.makeText(QR_Activity.this, "Please Scan QR or RFID / NFC first...", Toast.LENGTH_SHORT).show();
                    else {

                        try {
                            // The same vehicle-or-gate choice as the automatic path. The student
                            // fields come from the last cache hit in this instance.
                            if (gate_id_global.equals("")) {

                                post_result_location_enabled("IN", "V", vin_global_or_gate_name, on_due_post_global);
                                push_notification_in(student_id_global, getCurrentTimeStamp(), getTime(), vin_global_or_gate_name);


                            } else {

                                post_result_location_enabled("IN", "G", gate_id_global, on_due_post_global);
                                push_notification_in(student_id_global, getCurrentTimeStamp(), getTime(), vin_global_or_gate_name);


                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // IN clears the card and stays on this screen. OUT also restarts
                        // the activity.
                        qr_text.setText("");

                    }
                }
            });

            btnIn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long-pressing IN opens a chooser whose result (request 121) can switch the
                    // screen to "all_in" or back to "single".
                    Intent intent = new Intent(getBaseContext(), Long_Click_Alert_In.class);
                    startActivityForResult(intent, 121);
                    return true;
                }
            });

            btnOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    qr_code_manual.setText("");

                    if (qr_result_global.equals("start"))
                        Toast.makeText(QR_Activity.this, "Please Scan QR or RFID / NFC first...", Toast.LENGTH_SHORT).show();
                    else {

                        try {
                            if (gate_id_global.equals("")) {

                                post_result_location_enabled("OUT", "V", vin_global_or_gate_name, on_due_post_global);
                                push_notification_out(student_id_global, getCurrentTimeStamp(), getTime(), vin_global_or_gate_name);


                            } else {

                                post_result_location_enabled("OUT", "G", gate_id_global, on_due_post_global);
                                push_notification_out(student_id_global, getCurrentTimeStamp(), getTime(), vin_global_or_gate_name);


                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // OUT ends with a restart, so the next student needs a new scan.
                        qr_text.setText("scan qr or barcode");
                        restartActivityGlobal();
                    }
                }
            });

            btnOut.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long-pressing OUT opens the matching chooser. Request 199 selects "all_out"
                    // or "single".
                    Intent intent = new Intent(getBaseContext(), Long_Click_Alert_Out.class);
                    startActivityForResult(intent, 199);
                    return true;
                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * The share-location opinion ("normal" or "advanced") controls whether the QR prompt is
     * shown. apply() writes asynchronously.
     */
    public void insertShareLocationOpinion(String state) {
        sp_run_share_location_editor = sp_run_share_location.edit();
        sp_run_share_location_editor.putString(sp_run_share_location_key, state);
        sp_run_share_location_editor.apply();
    }

    /**
     * Returns "normal" when nothing is stored. The getString default is a fallback for the same
     * case.
     */
    public String retriveShareLocationOpinion() {
        String state = "";

        if (sp_run_share_location.contains(sp_run_share_location_key)) {
            state = sp_run_share_location.getString(sp_run_share_location_key, "normal");
        } else {
            state = "normal";
        }

        return state;
    }

    /**
     * clear() removes every key in the share_location file, not just the opinion key.
     */
    public void clearShareLocationOpinion() {
        sp_run_share_location_editor = sp_run_share_location.edit();
        sp_run_share_location_editor.clear();
        sp_run_share_location_editor.apply();
    }

    /**
     * Stores the prompt's answer (request 17). onCreate only tests whether the key exists, so any
     * stored value, even "normal", suppresses the prompt on later launches.
     */
    public void insertQrOpinion(String state) {
        sp_run_qr_editor = sp_run_qr.edit();
        sp_run_qr_editor.putString(sp_run_qr_key, state);
        sp_run_qr_editor.apply();
    }

    public String retriveQrOpinion() {
        String state = "";

        if (sp_run_qr.contains(sp_run_qr_key)) {
            state = sp_run_qr.getString(sp_run_qr_key, "normal");
        } else {
            state = "normal";
        }

        return state;
    }

    /**
     * Removes everything in the qr file, which makes onCreate show the prompt again on the next
     * launch, subject to the share-location opinion.
     */
    public void clearQrOpinion() {
        sp_run_qr_editor = sp_run_qr.edit();
        sp_run_qr_editor.clear();
        sp_run_qr_editor.apply();
    }

    /**
     * Each cache writer stores one field under the current sp_student_*_key that a scan or manual
     * entry last built. Each opens its own editor and applies asynchronously, so a group of calls
     * is not written as one unit.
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

    private void insert_spsParentNum(String num) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_parent_number_key, num);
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

    /**
     * Unlike the per-student writers, the two service writers use user-wide keys set in onCreate.
     * The value is shared by all students for this user.
     */
    private void insert_spsService(String status) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_service_id_key, status);
        sp_student_data_editor.apply();
    }

    private void insert_spsServiceName(String status) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_service_name_key, status);
        sp_student_data_editor.apply();
    }

    /**
     * Persists the post condition that onStart restores. Storing it is what makes a mode choice
     * survive restarts.
     */
    public void insertPostCon(String state) {
        sharedPostConditionEditor = sharedPostCondition.edit();
        sharedPostConditionEditor.putString(sharedPostConditionKey, state);
        sharedPostConditionEditor.apply();
    }

    /**
     * Defaults to "single" when nothing is stored, so a first launch starts in button-driven mode.
     */
    public String retreivePostCon() {
        String state = "";

        if (sharedPostCondition.contains(sharedPostConditionKey)) {
            state = sharedPostCondition.getString(sharedPostConditionKey, "single");
        } else {
            state = "single";
        }

        return state;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs after onCreate and on every return to the foreground. The stored condition
        // therefore replaces the button_condition extra that onCreate read.
        post_condition_global = retreivePostCon();
    }

    /**
     * Successful decode: one second of vibration.
     */
    public void deviceVibrateSuccess() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(1000);
    }

    /**
     * Error and not-found use the same two-second vibration.
     */
    public void deviceVibrateError() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(2000);
    }

    public void deviceVibrateNotFound() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(2000);
    }

    /**
     * Dispatches on the request code. 17 saves the QR opinion; 121 and 199 set the post condition;
     * 55 resets it to "single"; 99 handles sign-out or stores a condition; 31 and 1001 restart;
     * 999 changes the gate; 471 and 8251 save a service. Unlisted codes are ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {


            case 17:

                if (resultCode == Activity.RESULT_OK) {
                    // The prompt returns its choice under "opinion". Only a RESULT_OK answer is
                    // saved, so cancelling the prompt lets it show again next time.
                    String condition = data.getStringExtra("opinion");
                    insertQrOpinion(condition);
                }
                break;

            case 121:
                if (resultCode == Activity.RESULT_OK) {
                    String condition = data.getStringExtra("condition");
                    // The condition is persisted before the switch. A value other than "all_in" or
                    // "single" is still stored and takes effect at the next onStart.
                    insertPostCon(condition);
                    Toast.makeText(getBaseContext(), condition + " selected", Toast.LENGTH_SHORT).show();

                    switch (condition) {

                        case "all_in":

                            post_condition_global = "all_in";
                            break;

                        case "single":

                            post_condition_global = "single";
                            break;
                    }
                }
                break;

            case 199:
                if (resultCode == Activity.RESULT_OK) {
                    String condition = data.getStringExtra("condition");
                    // Stored first, as in request 121. A value other than "all_out" or "single" is
                    // kept in preferences but leaves the current mode unchanged.
                    insertPostCon(condition);

                    Toast.makeText(getBaseContext(), condition + " selected", Toast.LENGTH_SHORT).show();

                    // Long-pressing OUT mirrors request 121 with "all_out".
                    switch (condition) {
                        case "all_out":
                            post_condition_global = "all_out";
                            break;
                        case "single":

                            post_condition_global = "single";
                            break;
                    }
                }
                break;

            case 55:
                if (resultCode == Activity.RESULT_OK) {
                    // Returning OK forces button-driven mode, persists it and restarts so the new
                    // instance starts clean.
                    post_condition_global = "single";
                    insertPostCon(post_condition_global);
                    restartActivityGlobal();
                }
                break;


            case 99:


                // On cancel, a spinner shows for 3000 ms before the login screen opens. This
                // activity is not finished, so it stays below the login screen.
                if (resultCode == Activity.RESULT_CANCELED) {
                    final ProgressDialog progressDialog = ProgressDialog.show(QR_Activity.this, "", "Sign out from the application....", true);
                    final Handler handler_exit = new Handler();
                    handler_exit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(QR_Activity.this, Login_Activity.class);
                            startActivity(intent);
                            progressDialog.cancel();
                        }
                    }, 3000);

                }

                if (resultCode == Activity.RESULT_OK) {
                    intentCondition = data.getStringExtra("condition");
                }
                break;


            case 31:

                // Restarts on any result code, including cancel.
                restartActivityGlobal();

                break;


            case 999:

                if (resultCode == Activity.RESULT_OK) {
                    // A chosen gate overwrites the session fields in place without a restart. The
                    // gate label keeps its old text until the next restart, while the timers and
                    // the next post use the new values.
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

                    // Category "2" chains directly into the service chooser for the new gate. Its
                    // answer arrives as request 8251.
                    if (category_global.equals("2")) {
                        Intent intent = new Intent(QR_Activity.this, Select_Service_After_Gate.class);
                        intent.putExtra("user_name", user_name_global);
                        intent.putExtra("user_pass", user_pass_global);
                        intent.putExtra("email", user_email_global);
                        intent.putExtra("token", token_global);
                        intent.putExtra("gate", gate_id_global);

                        startActivityForResult(intent, 8251);
                    }
                }

                break;


            case 471:
                if (resultCode == Activity.RESULT_OK) {
                    // The chosen service goes into the next attendance record as service_id_global
                    // and into the cache keys that onCreate reads, so it survives restarts.
                    service_id_global = data.getStringExtra("service_id");
                    service_name_global = data.getStringExtra("service_name");
                    insert_spsService(service_id_global);
                    insert_spsServiceName(service_name_global);
                }
                break;


            case 8251:
                if (resultCode == Activity.RESULT_OK) {
                    service_id_global = data.getStringExtra("service_id");
                    service_name_global = data.getStringExtra("service_name");
                    insert_spsService(service_id_global);
                    insert_spsServiceName(service_name_global);
                }
                break;


            case 1001:

                if (resultCode == Activity.RESULT_OK) {
                    // The returned value is read but not applied. The restart is the only effect.
                    String result = data.getStringExtra("on_due_post");
                    restartActivityGlobal();
                }


                break;

        }
    }

    /**
     * True only when CAMERA is granted to this activity's process.
     */
    private boolean check_permission() {
        int result = ContextCompat.checkSelfPermission(QR_Activity.this, CAMERA);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The result arrives in onRequestPermissionsResult with REQUEST_CAMERA.
     */
    private void request_permission() {
        ActivityCompat.requestPermissions(QR_Activity.this, new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Each time the activity pauses, it asks ActivityManager to bring its own task back to the
        // front. This call needs the REORDER_TASKS permission.
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.moveTaskToFront(getTaskId(), 0);
    }

    /**
     * A dialog with the given message. OK runs the listener; Cancel only closes the dialog.
     */
    public void displayAlertMessage(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(QR_Activity.this).setMessage(message).setPositiveButton("OK", listener)
                .setNegativeButton("Cancel", null).create().show();
    }

    /**
     * Each scan restarts the screen, so this instance's timers, location updates and players end
     * with it. onCreate may have stopped early (see its catch), leaving some of them unset.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each Timer is checked before cancel because setup may have stopped before creating it.
        if (timerPostChecker != null) {
            timerPostChecker.cancel();
        }
        if (timerExChecker != null) {
            timerExChecker.cancel();
        }
        if (timer_loc != null) {
            timer_loc.cancel();
        }
        if (locationManager != null) {
            // Without this, the listener, and through it this finished activity, would keep
            // receiving location updates after the restart.
            locationManager.removeUpdates(locationListener);
        }
        // Only mediaSuccess is tested before all three players are released. onCreate creates them
        // on consecutive lines.
        if (mediaSuccess != null) {
            mediaSuccess.release();
            mediaError.release();
            mediaNotFound.release();
        }
    }

    @Override
    public void onRetrieved(final Barcode barcode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ProgressDialog progressDialog = new ProgressDialog(QR_Activity.this,
                        ProgressDialog.THEME_HOLO_DARK);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setTitle("Please wait moment...");
                progressDialog.setMessage("Retrieving data from server.Please wait a moment!");
                // Cancelling the spinner restarts the screen, which also drops any half-finished
                // lookup state.
                progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                restartActivityGlobal();
                            }
                        });
                progressDialog.show();
                // Sound and vibration confirm the decode itself, before the cache lookup succeeds
                // or fails.
                mediaSuccess.start();
                deviceVibrateSuccess();
                try {
                    // The barcode text must be a JSON object with a string "id". For example
                    // {"id":"42"} gives st_id "42". Plain text or a missing "id" throws
                    // JSONException and leads to the "Student not found" dialog below.
                    JSONObject object = new JSONObject(barcode.displayValue.trim());
                    String st_id = object.getString("id");
                    // Both fields get the ID: qr_result_global is sent as student_id in the
                    // record, while student_id_global builds cache keys and notifications.
                    qr_result_global = st_id;
                    student_id_global = st_id;
                    // Every cache key is the user email, then the student ID, then a fixed suffix.
                    // With email "a@b" and ID "42", the name key is "a@b42NAME". Scans by a
                    // different signed-in user never see this entry. Manual entry (btnQrOk) builds
                    // the same keys, so both paths must stay in step.
                    sp_student_id_key = user_email_global + student_id_global + "ID";

                    sp_student_name_key = user_email_global + student_id_global + "NAME";
                    sp_student_image_key = user_email_global + student_id_global + "IMAGE";
                    sp_student_school_key = user_email_global + student_id_global + "SCHOOL";
                    sp_student_on_due_post_key = user_email_global + student_id_global + "ON_DUE";
                    sp_student_parent_number_key = user_email_global + student_id_global + "PHONE";
                    sp_student_reg_status_key = user_email_global + student_id_global + "REG_STAT";
                    sp_student_term_key = user_email_global + student_id_global + "TERM";

                    // Cache hits and misses are handled like manual entry. The only difference is
                    // closing the progress dialog on each path.
                    if (sp_student_data.contains(sp_student_id_key)) {

                        String student_name = sp_student_data.getString(sp_student_name_key, "");
                        String student_image_name = sp_student_data.getString(sp_student_image_key, "");
                        String student_school = sp_student_data.getString(sp_student_school_key, "");
                        String student_on_due = sp_student_data.getString(sp_student_on_due_post_key, "");
                        String student_phone = sp_student_data.getString(sp_student_parent_number_key, "");
                        String student_registered_status = sp_student_data.getString(sp_student_reg_status_key, "");
                        String str_term = sp_student_data.getString(sp_student_term_key, "");

                        on_due_post_global = student_on_due;
                        term_global = str_term;

                        student_name_global = student_name;
                        parent_phone_global = student_phone;

                        try {

                            // Each handled branch cancels the spinner itself. An unrecognised
                            // registration status, or an exception caught below, leaves the
                            // spinner showing until its Cancel button is pressed.
                            switch (student_registered_status) {
                                case "registered":

                                    switch (post_condition_global) {
                                        case "all_in":
                                            qr_text.setText("Name               : " + student_name_global + System.getProperty("line.separator")
                                                    + "Registered");

                                            qr_text.setTextColor(Color.parseColor("#DD4F42"));

                                            qr_code_manual.setText(student_id_global);

                                            String image_url_in = "https://school-transport.example/tms2/Student_data/"
                                                    + student_image_name;

                                            Picasso.get().load(image_url_in).resize(150, 150).into(student_image);

                                            // The spinner closes before the 1500 ms delay, so the
                                            // student card is visible while waiting for the
                                            // automatic post.
                                            progressDialog.cancel();

                                            new Handler().postDelayed(new Runnable() {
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
                                                        Log.d("vendor_post_err", ex.toString() + ex.getMessage());
                                                    }

                                                }
                                            }, 1500);

                                            break;

                                        case "all_out":
                                            qr_text.setText("Name               : " + student_name_global + System.getProperty("line.separator")
                                                    + "Registered");

                                            qr_text.setTextColor(Color.parseColor("#DD4F42"));

                                            qr_code_manual.setText(student_id_global);

                                            String image_url_out = "https://school-transport.example/tms2/Student_data/"
                                                    + student_image_name;

                                            Picasso.get().load(image_url_out).resize(150, 150).into(student_image);

                                            progressDialog.cancel();

                                            // The same delayed post and restart as the IN branch,
                                            // with "OUT" and the out-notification.
                                            new Handler().postDelayed(new Runnable() {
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
                                                        Log.d("vendor_post_err", ex.toString() + ex.getMessage());
                                                    }

                                                }
                                            }, 1500);

                                            break;

                                        case "single":
                                            qr_text.setText("Name               : " + student_name_global + System.getProperty("line.separator")
                                                    + "Registered");

                                            qr_text.setTextColor(Color.parseColor("#DD4F42"));

                                            qr_code_manual.setText(student_id_global);

                                            String image_url_ob = "https://school-transport.example/tms2/Student_data/"
                                                    + student_image_name;

                                            Picasso.get().load(image_url_ob).resize(150, 150).into(student_image);

                                            // In "single" mode the card stays on screen and the
                                            // spinner closes. IN or OUT then posts the record.
                                            progressDialog.cancel();

                                            break;

                                    }

                                    break;


                                case "unregistered":
                                    // The spinner is closed before the unregistered dialog is
                                    // shown, so the two dialogs never stack.
                                    progressDialog.cancel();

                                    LayoutInflater layoutInflaterAndroid = LayoutInflater.from(QR_Activity.this);
                                    final View mView = layoutInflaterAndroid.inflate(R.layout.unreg_layout, null);
                                    AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(QR_Activity.this);
                                    alertDialogBuilderUserInput.setView(mView);
                                    alertDialogBuilderUserInput.setTitle("Unregistered Student");
                                    final AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                                    alertDialogAndroid.show();
                                    deviceVibrateNotFound();
                                    mediaNotFound.start();

                                    final Button btnStNotFoundOk = (Button) mView.findViewById(R.id.btnStNotFoundOk);
                                    switch (post_condition_global) {

                                        case "all_in":

                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    btnStNotFoundOk.performClick();
                                                }
                                            }, 2000);

                                            break;

                                        case "all_out":

                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    btnStNotFoundOk.performClick();
                                                }
                                            }, 2000);
                                            break;
                                        case "single":

                                            break;
                                    }

                                    btnStNotFoundOk.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            switch (post_condition_global) {

                                                case "all_in":

                                                    restartActivityGlobal();
                                                    break;

                                                case "all_out":
                                                    restartActivityGlobal();

                                                    break;
                                                case "single":

                                                    restartActivityGlobal();
                                                    break;

                                            }
                                        }
                                    });

                                    break;

                            }
                        } catch (Exception ex) {
                            Log.d("sample_dev", ex.toString());
                        }

                    } else {
                        // A cache miss shows the same "Student not found" dialog as a manual miss,
                        // with the same 2000 ms auto-close in automatic modes.
                        progressDialog.cancel();
                        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(QR_Activity.this);
                        final View mView = layoutInflaterAndroid.inflate(R.layout.error_alert_layout, null);
                        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(QR_Activity.this);
                        alertDialogBuilderUserInput.setView(mView);
                        alertDialogBuilderUserInput.setTitle("Student not found");
                        final AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                        alertDialogAndroid.show();
                        deviceVibrateNotFound();
                        mediaNotFound.start();

                        final Button btnStNotFoundOk = (Button) mView.findViewById(R.id.btnStNotFoundOk);
                        switch (post_condition_global) {

                            case "all_in":

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnStNotFoundOk.performClick();
                                    }
                                }, 2000);

                                break;

                            case "all_out":

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnStNotFoundOk.performClick();
                                    }
                                }, 2000);
                                break;
                            case "single":

                                break;
                        }

                        btnStNotFoundOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                switch (post_condition_global) {

                                    case "all_in":

                                        restartActivityGlobal();
                                        break;

                                    case "all_out":
                                        restartActivityGlobal();

                                        break;
                                    case "single":

                                        restartActivityGlobal();
                                        break;

                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A malformed barcode is reported as "Student not found" and behaves exactly
                    // like a cache miss, including the automatic close.
                    progressDialog.cancel();
                    e.printStackTrace();
                    LayoutInflater layoutInflaterAndroid = LayoutInflater.from(QR_Activity.this);
                    final View mView = layoutInflaterAndroid.inflate(R.layout.error_alert_layout, null);
                    AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(QR_Activity.this);
                    alertDialogBuilderUserInput.setView(mView);
                    alertDialogBuilderUserInput.setTitle("Student not found");
                    final AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                    alertDialogAndroid.show();
                    deviceVibrateNotFound();
                    mediaNotFound.start();

                    final Button btnStNotFoundOk = (Button) mView.findViewById(R.id.btnStNotFoundOk);
                    switch (post_condition_global) {

                        case "all_in":

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    btnStNotFoundOk.performClick();
                                }
                            }, 2000);

                            break;

                        case "all_out":

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    btnStNotFoundOk.performClick();
                                }
                            }, 2000);
                            break;
                        case "single":

                            break;
                    }

                    btnStNotFoundOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            switch (post_condition_global) {

                                case "all_in":

                                    restartActivityGlobal();
                                    break;

                                case "all_out":
                                    restartActivityGlobal();
                                    break;

                                case "single":
                                    restartActivityGlobal();
                                    break;

                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * A multiple-code result, a bitmap scan, a failure or a permission denial from the barcode
     * library is ignored. Only single retrievals are acted on.
     */
    @Override
    public void onRetrievedMultiple(Barcode barcode, List<BarcodeGraphic> list) {
    }

    @Override
    public void onBitmapScanned(SparseArray<Barcode> sparseArray) {
    }

    @Override
    public void onRetrievedFailed(String reason) {
    }

    @Override
    public void onPermissionRequestDenied() {
    }

    /**
     * Builds one attendance record from the arguments plus the globals of the last lookup and the
     * latest location, then queues it. state is "IN" or "OUT", category "V" or "G", and bus_number
     * is the vehicle name or gate id to match.
     */
    public void post_result_location_enabled(String state, String category, String bus_number, String on_due_post) throws IOException {
        String or_time_in = getTime();

        String gpsCoordinates = null;

        // The location JSON carries latitude, longitude, altitude and address. Before the first
        // fix, address_global_k is null. Trimming it then throws, the catch logs it, and the JSON
        // keeps the three numbers without an address.
        JSONObject object = new JSONObject();
        try {
            object.put("latitude", latitude_global);
            object.put("longitude", longitude_global);
            object.put("altitude", altitude_global);
            object.put("address", address_global_k.trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        gpsCoordinates = object.toString();


        String user_name = user_name_global;
        String student_name = student_name_global;
        // The student ID comes from qr_result_global, so it is whatever was last scanned or typed,
        // not re-read from the cache.
        String student_id = qr_result_global;
        String type = state;

        String device_name = getDeviceName();
        // The "mac_address" slot receives getUniqueIMEIId's result: the IMEI, the build serial, ""
        // without phone-state permission, or "not_found".
        String mac_address = getUniqueIMEIId(QR_Activity.this);
        String device_Ip = getDeviceIp();

        // The timestamp is in epoch seconds, the date is yyyy-MM-dd and the time is HH:mm:ss, all
        // from the device clock and default locale.
        String time_tamp = getCurrentTimeStamp();
        String date = getDate();

        String latitude = String.valueOf(latitude_global);
        String longitude = String.valueOf(longitude_global);

        String time_in_or_out = or_time_in;

        // service_id_global is null unless a cached or newly chosen service was set in this
        // instance.
        String service = service_id_global;

        String user_url = institute_global;
        String user_name_sms = user_name_global;
        String term = term_global;

        String category_type = category;
        String bus = bus_number;
        String student_on_due = on_due_post;

        Log.d("service_send", service + "\n" + term);

        // The first argument selects the operation and the rest are positional. Changing their
        // order here changes which field Background_Task receives in each slot.
        Background_Task backgroundTask = new Background_Task(QR_Activity.this);
        backgroundTask.execute("attendance_log", user_name, student_name, student_id, type, device_name, mac_address,
                device_Ip, time_tamp, date, gpsCoordinates, latitude, longitude, bus, time_in_or_out, category_type, service, student_on_due,
                user_url, user_name_sms, term


        );
    }


    /**
     * Sends one SMS per instance: the number and message are fixed at construction. The token is
     * sent as a bearer header, and the reply's "status" field decides the toast.
     * push_notification_* start one instance per parent number.
     */
    public class SendSMSToEngine extends AsyncTask<String, Void, String> {
        private final String mNumber, mMessage;

        SendSMSToEngine(String number, String message) {
            mNumber = number;
            mMessage = message;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            URL url;
            String response = null;
            try {
                url = new URL("https://school-transport.example/tms2/api/push_sms");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token_global);

                // Both directions are enabled because a form body is written and a reply is read
                // on the same connection.
                conn.setDoOutput(true);
                conn.setDoInput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    writer = new BufferedWriter(
                            new OutputStreamWriter(os, StandardCharsets.UTF_8));
                }
                // Both names and values are URL-encoded in UTF-8. Number 123 with message "Hi
                // there" gives number=123&message=Hi+there.
                String data = URLEncoder.encode("number", "UTF-8") + "=" + URLEncoder.encode(mNumber, "UTF-8") + "&"
                        + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(mMessage, "UTF-8");

                writer.write(data);
                writer.close();
                os.close();

                InputStream inputStream = conn.getInputStream();
                BufferedReader reader = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The reply is decoded as ISO-8859-1 and joined without line breaks before
                    // JSON parsing.
                    reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                }
                StringBuffer stringBuffer = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    stringBuffer.append(line);
                }

                response = stringBuffer.toString();

                reader.close();

                inputStream.close();
                conn.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            }
            return response;
        }

        @Override
        protected void onProgressUpdate(Void... items) {
            super.onProgressUpdate(items);
        }


        @Override
        protected void onPostExecute(String result) {
            try {
                Log.d("push_sms_res", result.toString() + " - " + mNumber + " - " + mMessage);
                JSONObject jsonObject = new JSONObject(result);
                String status = jsonObject.getString("status");
                switch (status) {

                    case "true":
                        Toast.makeText(QR_Activity.this.getBaseContext(), "Message sent successfully", Toast.LENGTH_SHORT).show();
                        break;

                    case "false":

                        Toast.makeText(QR_Activity.this.getBaseContext(), "Message sent Failed", Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Runs only when the notification code is "1" and the public flag is "1". It then queues a
     * "push_in" task and, when the SMS code is "1", texts every parent number. Any other value of
     * these flags does nothing. A null flag throws from the String switch.
     */
    public void push_notification_in(String get_student_id, String time_tamp, String or_time_in, String bus_number) {

        switch (notification_enable_code_global) {

            case "0":
                break;

            case "1":

                switch (public_global) {

                    case "0":
                        break;


                    case "1":

                        Background_Task backgroundTask = new Background_Task(QR_Activity.this);
                        backgroundTask.execute("push_in", get_student_id, time_tamp, or_time_in, bus_number);

                        // The date is yyyy-MM-dd and the time comes from getTimeTwelve; the two
                        // are joined with a space at the end of the message.
                        String get_date = getDate();
                        String get_time = getTimeTwelve();

                        String date_time = get_date + " " + get_time;


                        // The message text is fixed, with the student name, the user name and the
                        // date-time inserted.
                        String message = "Obage daruwa wana " + student_name_global + " arakshithawa " + user_name_global
                                + " wetha piwisewna ladee!" +
                                "   " + "\n" + date_time;

                        switch (sms_enable_code_global) {

                            case "0":

                                break;

                            case "1":

                                // Parent numbers are cached as list text. Brackets are stripped,
                                // the text is split on commas, and quotes and spaces are removed
                                // from each entry. ["111","222"] sends two messages, to 111 and
                                // 222. ["111"] sends one to 111. "[]" sends a single request with
                                // an empty number.
                                String kk = parent_phone_global.replace("[", "").replace("]", "").trim();
                                if (kk.contains(",")) {

                                    String[] parentListUni = kk.split(",");

                                    for (int i = 0; i < parentListUni.length; i++) {

                                        String get_number = parentListUni[i].replace("\"", "").trim();
                                        new SendSMSToEngine(get_number, message).execute();
                                        Log.d("LAST_NUM_NUM", get_number);
                                    }
                                } else {

                                    String new_number = kk.replace("\"", "").trim();
                                    new SendSMSToEngine(new_number, message).execute();
                                }

                                break;
                        }

                        break;
                }

                break;
        }
    }


    /**
     * Mirrors push_notification_in, with the "push_out" task and the out-message text. It is gated
     * by the same three codes.
     */
    public void push_notification_out(String get_student_id, String time_tamp, String or_time_in, String bus_number) {


        switch (notification_enable_code_global) {

            case "0":
                break;

            case "1":

                switch (public_global) {

                    case "0":
                        break;


                    case "1":


                        Background_Task backgroundTask = new Background_Task(QR_Activity.this);
                        backgroundTask.execute("push_out", get_student_id, time_tamp, or_time_in, bus_number);

                        String get_date = getDate();
                        String get_time = getTimeTwelve();

                        String date_time = get_date + " " + get_time;


                        String message = "Obage daruwa wana " + student_name_global + " arakshithawa " + user_name_global
                                + " wethin pitathwana ladee ! " + "\n" + date_time;


                        switch (sms_enable_code_global) {

                            case "0":

                                break;

                            case "1":

                                // Uses the same number parsing as push_notification_in: one
                                // SendSMSToEngine per comma-separated entry.
                                String kk = parent_phone_global.replace("[", "").replace("]", "").trim();
                                if (kk.contains(",")) {

                                    String[] parentListUni = kk.split(",");

                                    for (int i = 0; i < parentListUni.length; i++) {

                                        String get_number = parentListUni[i].replace("\"", "").trim();
                                        new SendSMSToEngine(get_number, message).execute();
                                    }
                                } else {

                                    String new_number = kk.replace("\"", "").trim();
                                    new SendSMSToEngine(new_number, message).execute();
                                }

                                break;
                        }

                        break;
                }
                break;
        }
    }

    /**
     * Queues an "insert_parent" task with the four values in this order. Nothing else is done
     * locally.
     */
    public void insert_parent(String get_student_id, String student_name, String parent_email, String batch) {
        Background_Task backgroundTask = new Background_Task(QR_Activity.this);
        backgroundTask.execute("insert_parent", get_student_id, student_name, parent_email, batch);
    }

    /**
     * Queues an "access_denied" task with the same four-field shape as the push tasks.
     */
    public void push_notification_access_denied(String get_student_id, String time_tamp, String or_time_in, String bus_number) {
        Background_Task backgroundTask = new Background_Task(QR_Activity.this);
        backgroundTask.execute("access_denied", get_student_id, time_tamp, or_time_in, bus_number);
    }

    /**
     * Asks Geocoder for at most one address and returns its first line, or a fixed fallback text
     * when none is found. The call blocks, and the location listener calls it on the main thread.
     * IOException propagates to the caller.
     */
    public String convert_location(double latitude_, double longitude_) throws IOException {
        Geocoder geocoder;
        List<Address> addresses;


        geocoder = new Geocoder(this, Locale.getDefault());
        String address = "";
        addresses = geocoder.getFromLocation(latitude_, longitude_, 1);
        if (addresses.size() > 0) {
            address = addresses.get(0).getAddressLine(0);
        } else {
            address = "Can not find specific address";
        }
        return address;
    }


    /**
     * Looks the image view up again and loads the URL scaled to 150 by 150 pixels.
     */
    public void setEmployeeImage(String urlImage) {
        student_image = (ImageView) findViewById(R.id.student_image);
        Picasso.get().load(urlImage).resize(150, 150).into(student_image);
    }

    @Override
    public void onBackPressed() {
        // mCamera is released only when set. The barcode fragment's own camera is not touched
        // here.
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
     * Reuses the current intent, finishes this instance, overwrites the session extras with the
     * current globals and relaunches. Values changed during this instance, such as a gate picked
     * through request 999, carry over. The new instance still takes its post condition from
     * preferences in onStart.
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
     * Only the interface named wlan0 is read. Each byte becomes two upper-case hex digits with a
     * colon, and the trailing colon is removed: bytes 0A and 1B give "0A:1B". A null hardware
     * address returns "". No wlan0, or any exception, returns "02:00:00:00:00:00".
     */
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
        } catch (Exception ex) {
        }
        return "02:00:00:00:00:00";
    }

    /**
     * Returns the first non-loopback address in interface enumeration order, which may be IPv4 or
     * IPv6. Returns null when none exists or enumeration fails.
     */
    private String getDeviceIp() {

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


    /**
     * Whole seconds since the epoch, truncated: 1234567 ms gives "1234".
     */
    public String getCurrentTimeStamp() {
        long epoch = System.currentTimeMillis() / 1000;
        String timeStamp = Long.valueOf(epoch).toString();
        return timeStamp;
    }

    /**
     * yyyy-MM-dd with four-digit year and zero-padded month and day, used as the record's date
     * field and in SMS text.
     */
    public String getDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String currentDate = dateFormat.format(new Date()); // Find todays date

        return currentDate;
    }

    /**
     * 24-hour HH:mm:ss, used as the record's time and the notifications' time.
     */
    public String getTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String currentTime = simpleDateFormat.format(new Date());

        return currentTime;
    }

    /**
     * HH:mm:ss followed by the locale's am/pm marker. It is used only in SMS text.
     */
    public String getTimeTwelve() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss aaa", Locale.getDefault());
        String currentTime = simpleDateFormat.format(new Date());

        return currentTime;
    }

    /**
     * Returns "" without phone-state permission, the IMEI when it is non-empty, otherwise
     * Build.SERIAL, and "not_found" if any call throws. The result fills the record's mac_address
     * slot.
     */
    public static String getUniqueIMEIId(Context context) {
        try {

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);

            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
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
     * Only SIM_STATE_READY returns true. Every listed state, and any state not listed, returns
     * false.
     */
    public boolean isSimAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int SIM_STATE = telephonyManager.getSimState();

        switch (SIM_STATE) {
            case TelephonyManager.SIM_STATE_ABSENT:
                return false;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                return false;
            case TelephonyManager.SIM_STATE_NOT_READY:
                return false;
            case TelephonyManager.SIM_STATE_PERM_DISABLED:
                return false;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                return false;
            case TelephonyManager.SIM_STATE_READY:
                return true;
        }
        return false;
    }

    /**
     * Returns an empty string, so every record's device_name field is empty.
     */
    public String getDeviceName() {
        return "";
    }


}
