/*
 * Downloads and caches a gatekeeper's students on the device before the next screen opens, and
 * shows how much has been cached as a percentage. onCreate resolves a service, and
 * Get_Student_List then fetches the roster. For each student it starts a details fetch and a
 * parents fetch, and each stored details entry starts a registration check. All results go to
 * SharedPreferences under keys built from the user's email and the student id. A one-second timer
 * compares the stored count with the roster length; at 100 it sets a flag and opens
 * Middle_Activity_Cache_RFID, and once that flag exists onStart opens Main_Menu_Activity instead.
 */
package com.draneren.schoolbusattendance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one session's settings in fields copied from the launching Intent and passes them on
 * unchanged to whichever screen it opens next. The inner AsyncTasks do their network work off the
 * main thread, but each onPostExecute runs on the main thread and reads and writes these same
 * activity fields, so their callbacks never interleave.
 */
public class Middle_Activity_Cache_QR extends AppCompatActivity {

    /**
     * Session values read from the launching Intent in onCreate. on_due_N and on_due_N_limit are
     * the action code and day threshold for overdue tier N, tested from tier 3 down to tier 1.
     * service_id_global, service_name_global, on_due_post_global and register_status_global are
     * overwritten by the registration tasks as each response arrives, so they hold whatever the
     * latest callback set.
     */
    String user_name_global, user_email_global, user_pass_global, token_global, vin_global_or_gate_name,
            bus_serial_global, gate_id_global, on_due_1, on_due_1_limit, on_due_2, on_due_2_limit, on_due_3, on_due_3_limit
            , category_global, post_condition_global, user_for_text_messages_global, on_due_post_global, institute_global,
            sms_enable_code_global, notification_enable_code_global, public_global, guardian_type, service_id_global, service_name_global,
            register_status_global;

    /**
     * Preference keys for the insert about to happen. Each insert_sps method reads one of these
     * fields, so a caller must assign the key right before calling it. Per-student keys are the
     * user's email, then the student id, then a suffix: email E and id 17 give E17NAME. The two
     * service keys have no student id, so one value is shared by all students of a user.
     */
    String sp_student_id_key, sp_student_name_key, sp_student_image_key, sp_student_school_key,
            sp_student_parent_number_key, sp_student_reg_status_key, sp_student_on_due_post_key,
            sp_student_term_key, sp_student_service_id_key, sp_student_service_name_key;

    /**
     * Completion flag written by the timer once every student is cached. onStart only checks that
     * the key is present, not the text stored under it, and then skips straight to the main menu.
     */
    String is_data_here_key = "is_data_here_key", is_data_here_name = "is_data_here";

    /**
     * Filled from 0 to 100 by the timer, together with the percentage text below.
     */
    ProgressBar progressBarDownload;

    /**
     * Shows the loading animation that onCreate loads into it with Glide.
     */
    ImageView imageViewAnimation;

    TextView progress_on_text;

    /** Stays -1 until the student list arrives, so the progress cannot reach 100 before it. */
    float total_length_of_data = -1;

    /** The student list request and the progress timer that onCreate starts. */
    AsyncTask<String, Void, String> student_list;
    Timer timerExChecker;

    /**
     * Ids of students whose details were stored; its size divided by total_length_of_data gives
     * the progress. One id is added per stored details entry, so a details response that lists
     * several students adds several.
     */
    List<String> current_progress_data;

    /**
     * Opened in onCreate. sp_student_data, the file named gate_keeper_cached_student, holds every
     * cached student field; is_data_here holds only the completion flag.
     */
    SharedPreferences
            sp_student_data,
            is_data_here;

    /**
     * Reassigned by every insert method with a fresh edit(), so no editor is kept between calls.
     */
    SharedPreferences.Editor
            sp_student_data_editor,
            is_data_here_editor;

    /**
     * Preference file that holds the chosen service. onCreate builds the two keys below per user,
     * as the email followed by SERVICE_ID or SERVICE_NAME.
     */
    public static final String sharedServiceName = "shared_service_name";
    String sharedServiceIdKey;
    String sharedServiceNameKey;
    SharedPreferences sharedService;
    SharedPreferences.Editor sharedServiceEditor;


    /**
     * Name of the preference file that receives every cached student field written by the
     * insert_sps methods.
     */
    String sp_student_data_name = "gate_keeper_cached_student";

    /**
     * Stores the id under the current sp_student_id_key. This method and the other insert_sps
     * methods each open a new editor and call apply, so the value is visible in memory at once and
     * is written to disk later. The key field must already hold the right student's key.
     */
    private void insert_spsID(String st_id) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_id_key, st_id);
        sp_student_data_editor.apply();
    }

    /**
     * Stores the name under sp_student_name_key, which Get_Student_Details sets just before the
     * call.
     */
    private void insert_spsName(String st_name) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_name_key, st_name);
        sp_student_data_editor.apply();
    }

    /**
     * Stores the school under sp_student_school_key, set in the same loop as the name.
     */
    private void insert_spsSchool(String st_school) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_school_key, st_school);
        sp_student_data_editor.apply();
    }

    /**
     * Stores the image file name, already trimmed by the caller, under sp_student_image_key.
     */
    private void insert_spsImage(String st_image) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_image_key, st_image);
        sp_student_data_editor.apply();
    }

    /**
     * Stores all parents' phones as one JSON array text, for example ["123","456"], built by
     * Get_Parents_Details.
     */
    private void insert_spsParentNum(String st_parent_phone) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_parent_number_key, st_parent_phone);
        sp_student_data_editor.apply();
    }

    /**
     * Stores registered or unregistered under sp_student_reg_status_key. Each branch of the
     * registration checks calls this right after insert_spsOnDuePost, with both keys set just
     * before.
     */
    private void insert_spsRegStatus(String st_reg_status) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_reg_status_key, st_reg_status);
        sp_student_data_editor.apply();
    }

    /**
     * Stores the overdue action code, "0" to "3", picked by the registration checks for one
     * student.
     */
    private void insert_spsOnDuePost(String on_due_post) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_on_due_post_key, on_due_post);
        sp_student_data_editor.apply();
    }

    /**
     * Stores the term text returned by either registration check, under the per-student TERM key.
     */
    private void insert_spsTerm(String st_term) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_term_key, st_term);
        sp_student_data_editor.apply();
    }

    /**
     * Stores the service id under the per-user key, the email followed by SERVICE. The key holds
     * no student id, so the last registration response processed sets it for every student.
     */
    private void insert_spsService(String service) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_service_id_key, service);
        sp_student_data_editor.apply();
    }

    /**
     * Stores the service name under the email followed by SERVICE_NAME, which is overwritten the
     * same way as the id.
     */
    private void insert_spsServiceName(String serviceName) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_service_name_key, serviceName);
        sp_student_data_editor.apply();
    }

    /**
     * Saves the chosen service under this user's keys. onCreate and onStart treat the mere
     * presence of the id key as a choice already made, even when the stored id is an empty string.
     */
    public void insertServiceData(String serviceId, String serviceName) {
        sharedServiceEditor = sharedService.edit();
        sharedServiceEditor.putString(sharedServiceIdKey, serviceId);
        sharedServiceEditor.putString(sharedServiceNameKey, serviceName);
        sharedServiceEditor.apply();
    }

    /**
     * Removes every key in the service file, for all users at once. commit writes the change
     * synchronously before returning, unlike the apply calls elsewhere.
     */
    public void clearServiceData() {
        sharedServiceEditor = sharedService.edit();
        sharedServiceEditor.clear();
        sharedServiceEditor.commit();
    }

    /**
     * Runs after onCreate and again on every return to the screen. It reloads the saved service
     * into the fields. Then, if the completion flag exists, it skips caching: it forwards the
     * session extras to Main_Menu_Activity and finishes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Restores the service saved for this user, replacing any value set earlier by onCreate or
        // onActivityResult.
        if (sharedService.contains(sharedServiceIdKey)) {
            service_id_global = sharedService.getString(sharedServiceIdKey, "");
            service_name_global = sharedService.getString(sharedServiceNameKey, "");
            Log.d("service_id_k", service_id_global + " " + gate_id_global);
        }

        //skip caching when the student data has already been cached locally

        if (is_data_here.contains(is_data_here_key)) {
            // The download and the progress timer that onCreate started are not needed; stopped,
            // they cannot open the card cache screen after the menu.
            timerExChecker.cancel();
            // student_list stays null when onCreate opened the service picker instead of starting
            // the download.
            if (student_list != null) {
                student_list.cancel(true);
            }
            // Passes on the same session extras as the timer's hand-off. Name and email are
            // trimmed, so both extras must have been present.
            Intent intent = new Intent(Middle_Activity_Cache_QR.this, Main_Menu_Activity.class);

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

            // finish removes this screen from the back stack, so going Back from the menu does not
            // return to it.
            startActivity(intent);
            finish();

        }
    }

    /**
     * Sets up the views and preference files, copies the session extras, chooses how the service
     * is resolved and starts the download, then starts the progress timer. All of this sits in one
     * try, so an exception part way, such as a missing gate_id extra, skips the rest, the timer
     * included, and is only logged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_middle_cache_qr);

        // The screen is shown full screen, with the soft keyboard kept hidden.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        try {


            progressBarDownload = findViewById(R.id.progressBarDownload);
            // Starts at 0 and stays there until the first timer tick.
            progressBarDownload.setProgress(0);

            imageViewAnimation = findViewById(R.id.imageViewAnimation);

            progress_on_text = findViewById(R.id.progress_on_text);

            // These files must be opened here, before onStart runs, because onStart reads
            // sharedService and is_data_here without opening them.
            sharedService = getSharedPreferences(sharedServiceName, Context.MODE_PRIVATE);
            sp_student_data = getSharedPreferences(sp_student_data_name, Context.MODE_PRIVATE);
            is_data_here = getSharedPreferences(is_data_here_name, Context.MODE_PRIVATE);

            // Empty until Get_Student_Details stores students; the timer reads its size on every
            // tick.
            current_progress_data = new ArrayList<>();

            // Each extra may be null if the caller left it out. These are the same keys that both
            // hand-offs write back out.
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


            // The service keys are per user, so another user's saved service on the same device is
            // not reused. They must be set before onStart reads them.
            sharedServiceIdKey = user_email_global + "SERVICE_ID";
            sharedServiceNameKey = user_email_global + "SERVICE_NAME";

            // Glide loads the loading_install drawable into the animation view, cropped to fill
            // the view.
            Glide.with(this)
                    .load(R.drawable.loading_install)
                    .centerCrop()
                    .into(imageViewAnimation);


            // Logs every session value read above, one per line.
            Log.d("USER_DATA_IN", "\nuser_name : " + user_name_global +
                    "\nuser_email :" + user_email_global +
                    "\nvin : " + vin_global_or_gate_name +
                    "\nbus : " + bus_serial_global +
                    "\ngate :" + gate_id_global +
                    "\ncategory : " + category_global +
                    "\ndue 1 : " + on_due_1 +
                    "\ndue 1 limit : " + on_due_1_limit +
                    "\ndue 2 : " + on_due_2 +
                    "\ndue 2 limit:" + on_due_2_limit +
                    "\ndue 3 : " + on_due_3 +
                    "\ndue 3 limit : " + on_due_3_limit +
                    "\npost con :" + post_condition_global +
                    "\ninstitute :" + institute_global +
                    "\n user text : " + user_for_text_messages_global +
                    "\n sms  :  " + sms_enable_code_global +
                    "\n notifi  : " + notification_enable_code_global +
                    "\n public  :  " + public_global +
                    "\n g_type  :  " + guardian_type);


            // Without a gate id no service applies. An empty service is saved, which also makes
            // contains() true on later passes. The download then starts, and CheckRegistration
            // later receives the bus number as the vehicle.
            if (gate_id_global.equals("")) {
                service_id_global = "";
                service_name_global = "";
                insertServiceData(service_id_global, service_name_global);
                // Kept in student_list so that onStart can cancel it.
                student_list = new Get_Student_List().execute();
            } else {
                // A service already chosen for this user is used without asking; the download
                // starts once, below.
                if (sharedService.contains(sharedServiceIdKey)) {
                    service_id_global = sharedService.getString(sharedServiceIdKey, "");
                    service_name_global = sharedService.getString(sharedServiceNameKey, "");
                    Log.d("service_id_k", service_id_global + " " + gate_id_global);
                }
                // Only category "2" needs a service. Without a saved one,
                // Select_Service_After_Gate is opened with request code 8251 and the download
                // waits for onActivityResult. With a saved one, the download starts now.
                if (category_global.equals("2")) {
                    if (!sharedService.contains(sharedServiceIdKey)) {
                        // Sends the password as user_pass and the gate as gate, keys that differ
                        // from the ones this screen reads.
                        Intent intent = new Intent(Middle_Activity_Cache_QR.this, Select_Service_After_Gate.class);
                        intent.putExtra("user_name", user_name_global);
                        intent.putExtra("user_pass", user_pass_global);
                        intent.putExtra("email", user_email_global);
                        intent.putExtra("token", token_global);
                        intent.putExtra("gate", gate_id_global);
                        startActivityForResult(intent, 8251);
                    } else {
                        student_list = new Get_Student_List().execute();
                    }
                } else {
                    // Categories other than "2" need no service and download at once.
                    student_list = new Get_Student_List().execute();
                }
            }



            /* check current progress  */
            final Handler handlerExChecker = new Handler();
            // The Handler is created on the main thread here, so each tick, which runs on the
            // Timer's own thread, is posted back to the main thread. The views and
            // current_progress_data are touched only there.
            timerExChecker = new Timer();
            // The first tick runs at once and then one every 1000 ms, until the timer is cancelled
            // on completion or in onStart.
            timerExChecker.schedule(new TimerTask() {
                @Override
                public void run() {
                    handlerExChecker.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Percentage of students whose details have been cached. For
                                // example, 40 cached out of 50 listed gives (40 / 50) * 100 = 80.
                                // Before the student list arrives, total_length_of_data is still
                                // -1, which shows 0; an empty list is already complete.
                                float length_current = current_progress_data.size() == total_length_of_data ? 100 : ((float) current_progress_data.size() / total_length_of_data) * 100;

                                // Rounded to whole percent: 1 of 3 stored gives 33.33 and shows
                                // 33, while 2 of 3 gives 66.67 and shows 67.
                                progressBarDownload.setProgress(Math.round(length_current));

                                progress_on_text.setText(String.valueOf(Math.round(length_current)) + " % ");

                                Log.d("length_current", String.valueOf(length_current));

                                // Only an exact 100 moves on, and that needs the stored count to
                                // equal the list length. If any student's details are never
                                // stored, the screen stays below 100.
                                if (length_current == 100) {
                                    // The flag is set before leaving, so on the next launch
                                    // onStart goes straight to the main menu.
                                    is_data_here_editor = is_data_here.edit();
                                    is_data_here_editor.putString(is_data_here_key, "data_here");
                                    is_data_here_editor.apply();


                                    // Opens the RFID caching screen with the same session extras
                                    // that came in.
                                    Intent intent = new Intent(Middle_Activity_Cache_QR.this, Middle_Activity_Cache_RFID.class);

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

                                    Log.d("g_type_mix", guardian_type);

                                    startActivity(intent);

                                    // Cancels the timer so that no later tick starts the RFID
                                    // screen a second time.
                                    timerExChecker.cancel();

                                    finish();
                                }

                            } catch (Exception e) {
                                // Any exception in a tick closes this screen; one example is
                                // trimming a user name extra that was missing.
                                finish();
                            }


                        }
                    });
                }
            }, 0, 1000);
        } catch (Exception e) {
            // Errors during setup are only logged, and the timer may not have been started.
            Log.d("middle_act_err", e.getMessage());
        }

    }

    /**
     * Receives the service picked on Select_Service_After_Gate. Only RESULT_OK saves the service
     * and starts the download; any other result leaves the screen at 0 with nothing downloading.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8251) {
            if (resultCode == Activity.RESULT_OK) {
                service_id_global = data.getStringExtra("service_id");
                service_name_global = data.getStringExtra("service_name");
                insertServiceData(service_id_global, service_name_global);
                // This task is not stored in student_list, so onStart cannot cancel it.
                new Get_Student_List().execute();
            }
        }
    }

    //========================GET STUDENT LIST===================================

    public class Get_Student_List extends AsyncTask<String, Void, String> {

        /**
         * Runs off the main thread. It posts an empty body with the bearer token and returns the
         * whole response as one string, with the lines joined and no separators between them. It
         * returns null when the connection or the read fails.
         */
        @Override
        protected String doInBackground(String... strings) {
            String responsee = "";

            String myurl = "https://schoolbus.example/tms2/api/gatekeeper_payments";

            try {
                URL url = new URL(myurl);

                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("POST");

                // Every request made by this screen authenticates the same way, with token_global
                // as a bearer token.
                con.setRequestProperty("Authorization", "Bearer " + token_global);
                con.setDoOutput(true);
                con.setDoInput(true);

                OutputStream outputStream = con.getOutputStream();

                BufferedWriter writer = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                }

                // The body is empty; the Authorization header is the only input this request
                // carries.
                String data_post = "";

                writer.write(data_post);
                writer.close();
                outputStream.close();

                InputStream inputStream = con.getInputStream();

                BufferedReader reader = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Response bytes are decoded as ISO-8859-1, one byte per character, in this
                    // task and in all the others.
                    reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                }

                String line = "";
                while ((line = reader.readLine()) != null) {
                    responsee = responsee + line;
                }

                reader.close();
                inputStream.close();
                con.disconnect();

                return responsee;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the main thread. It parses the attendance array and sets total_length_of_data to
         * its length, so the timer can reach 100. Then it starts a details fetch and a parents
         * fetch for each student. A JSON error before the length is set leaves the total at -1 and
         * the screen at 0.
         */
        @Override
        protected void onPostExecute(String result) {

            // A failed request gives null. When the list fails, total_length_of_data stays -1 and
            // the screen waits at 0.
            if (result == null) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);

                Log.d(" NEW_DATA_PAY_UPDATE_ST", result);

                JSONArray jsonArray = jsonObject.getJSONArray("attendance");

                // Set before any per-student task starts. Those tasks finish later on the main
                // thread, so the stored count only grows after the total is known.
                total_length_of_data = jsonArray.length();

                Log.d("length_of_data", String.valueOf(total_length_of_data));

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String student_id = obj.getString("student_id");
                    String student_name = obj.getString("name");
                    String image = obj.getString("image");
                    String image_url = "https://schoolbus.example/tms2/Student_data/" + image;
                    Log.d("cache_st_list", student_id);
                    Log.d("image_here", image);
                    // Two independent requests per student, which may finish in any order. Only
                    // the details request adds to the progress count.
                    new Get_Student_Details(student_id).execute();
                    new Get_Parents_Details(student_id, student_name).execute();

                    if (i == jsonArray.length() - 1) {
                        Log.d("is_all_here", "yes");
                    }

                }

            } catch (JSONException e) {
            }
        }
    }

    //=================================GET STUDENT DETAILS===========================

    public class Get_Student_Details extends AsyncTask<String, Void, String> {
        /**
         * Student id, sent to the details endpoint as the form field id.
         */
        private final String mStId;


        Get_Student_Details(String student_id) {
            mStId = student_id;

        }

        /**
         * Sends id followed by the URL-encoded student id, so id 17 becomes id=17. It returns the
         * raw response text, or null when the request fails.
         */
        @Override
        protected String doInBackground(String... strings) {
            String responsee = "";

            String myurl = "https://schoolbus.example/tms2/api/student_details";

            try {
                URL url = new URL(myurl);

                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("GET");

                con.setRequestProperty("Authorization", "Bearer " + token_global);

                con.setDoOutput(true);
                con.setDoInput(true);

                OutputStream outputStream = con.getOutputStream();

                BufferedWriter writer = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                }
                // URLEncoder escapes reserved characters, so an id containing & or = cannot split
                // the form field.
                String data_post = URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(mStId, "UTF-8");

                writer.write(data_post);
                writer.close();
                outputStream.close();

                InputStream inputStream = con.getInputStream();

                BufferedReader reader = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                }

                String line = "";
                while ((line = reader.readLine()) != null) {
                    responsee = responsee + line;
                }

                reader.close();
                inputStream.close();
                con.disconnect();

                return responsee;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Stores each listed student's id, name, trimmed image and school, and counts the student
         * toward progress. Then it starts the registration check that fits the session. Without a
         * gate id the bus number is the vehicle; categories 0 and 1 use the gate id; category 2
         * also sends the service id.
         */
        @Override
        protected void onPostExecute(String result) {

            // A failed request gives null, and this student is not counted.
            if (result == null) {
                return;
            }
            try {

                Log.d("MAIN_DATA", result);

                JSONObject jsonObject = new JSONObject(result);

                JSONArray jsonArray = jsonObject.getJSONArray("student");

                // An empty student array stores nothing and leaves this student out of the count.
                if (jsonArray.length() != 0) {

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String student_id = obj.getString("student_id");
                        String student_name = obj.getString("name");
                        String image = obj.getString("image").trim();
                        String school_name = obj.getString("school");

                        // The keys are set before each insert because the insert methods read
                        // these shared fields.
                        sp_student_id_key = user_email_global + student_id + "ID";
                        sp_student_name_key = user_email_global + student_id + "NAME";
                        sp_student_image_key = user_email_global + student_id + "IMAGE";
                        sp_student_school_key = user_email_global + student_id + "SCHOOL";

                        insert_spsID(student_id);
                        insert_spsName(student_name);
                        insert_spsImage(image);
                        insert_spsSchool(school_name);


                        // Added after the four fields are applied, so by the time the timer counts
                        // a student its fields are already in the editor's memory.
                        current_progress_data.add(student_id);

                        Log.d("cache_service_first_data", student_id + " - " + student_name + school_name + image + "---" + String.valueOf(current_progress_data.size()));

                        // For any other category value neither check starts, though the student
                        // still counts toward progress.
                        if (gate_id_global.equals("")) {
                            new CheckRegistration(student_id, vin_global_or_gate_name).execute();
                        } else {
                            switch (category_global) {
                                case "0":
                                case "1":
                                    new CheckRegistration(student_id, gate_id_global).execute();
                                    break;
                                case "2":
                                    // service_id_global here is whatever the most recent callback
                                    // left in it, since each CheckRegistrationWithService response
                                    // overwrites it.
                                    new CheckRegistrationWithService(student_id, gate_id_global, service_id_global.trim()).execute();
                                    break;
                            }
                        }


                    }

                }

            } catch (JSONException ex) {
                // A JSON error stops this response part way; students stored before the error stay
                // counted.
                Log.d("LOG_ST_ERR", ex.getMessage());
                ex.printStackTrace();
            }

        }

        /**
         * Cancelling this task needs no cleanup.
         */
        @Override
        protected void onCancelled() {

        }
    }


    /**
     * Registration check for one student against a vehicle. The vehicle is the gate id, or the bus
     * number when there is no gate.
     */
    public class CheckRegistration extends AsyncTask<String, Void, String> {
        private final String mStudent;
        private final String mVehicle;
        JSONArray jsonArray;

        CheckRegistration(String student, String vehicle) {
            mStudent = student;
            mVehicle = vehicle;
        }

        /**
         * Sends student and vehicle as URL-encoded form fields, for example student=17&vehicle=G1.
         * It returns the raw response text, or null on failure.
         */
        @Override
        protected String doInBackground(String... strings) {

            String responsee = "";
            String myurl = "https://schoolbus.example/tms2/api/get_student_vehicle_status";


            try {
                URL url = new URL(myurl);

                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("GET");

                con.setRequestProperty("Authorization", "Bearer " + token_global);

                con.setDoOutput(true);
                con.setDoInput(true);

                OutputStream outputStream = con.getOutputStream();

                BufferedWriter writer = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                }

                String data_post = URLEncoder.encode("student", "UTF-8") + "=" + URLEncoder.encode(mStudent, "UTF-8") + "&" +
                        URLEncoder.encode("vehicle", "UTF-8") + "=" + URLEncoder.encode(mVehicle, "UTF-8");

                writer.write(data_post);
                writer.close();
                outputStream.close();

                InputStream inputStream = con.getInputStream();

                BufferedReader reader = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                }

                String line = "";
                while ((line = reader.readLine()) != null) {
                    responsee = responsee + line;
                }

                reader.close();
                inputStream.close();
                con.disconnect();

                return responsee;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Stores the term, then the service when status is true, then the overdue code and the
         * registration status. The response must carry term, msg2, status and due_on. A missing
         * key, or a non-numeric due_on or limit, ends in the catch and keeps whatever was stored
         * before that point.
         */
        @Override
        protected void onPostExecute(String result) {
            try {

                JSONObject jsonObject = new JSONObject(result);
                String term = jsonObject.getString("term");

                // The term key is per student, but the two service keys hold one value per user,
                // shared by every student.
                sp_student_term_key = user_email_global + mStudent + "TERM";
                sp_student_service_id_key = user_email_global + "SERVICE";
                sp_student_service_name_key = user_email_global + "SERVICE_NAME";

                Log.d("NEW_RESPONSE_M", term);

                insert_spsTerm(term);


                String msg1 = jsonObject.getString("msg2");

                Log.d("MSG1_DISPLAY", msg1);

                // Status is trimmed, so a value such as "true " with a trailing space still
                // matches.
                String status_ret = jsonObject.getString("status").trim();

                // Only "true" and "false" are handled; any other status stores neither the service
                // nor any overdue data.
                switch (status_ret) {
                    case "true":
                        // getString returns the service value as JSON text, which is parsed again
                        // here to read its id and name.
                        JSONObject serviceObject = new JSONObject(jsonObject.getString("service"));
                        service_id_global = serviceObject.getString("service_id");
                        service_name_global = serviceObject.getString("name");
                        Log.d("service_id_check_reg", service_id_global + " : " + service_name_global);
                        insert_spsService(service_id_global);
                        insert_spsServiceName(service_name_global);
                        break;
                    // On false the service fields are cleared in memory only; the stored service
                    // keys keep any earlier value.
                    case "false":
                        service_id_global = "";
                        service_name_global = "";
                        break;
                }


                // Read before the status switch, so due_on is required even for an unregistered
                // student.
                String due_on = jsonObject.getString("due_on");


                Log.d("REGISTER_STATUS", status_ret);

                switch (status_ret) {
                    // An unregistered student gets code 0 whatever due_on says.
                    case "false":
                        on_due_post_global = "0";
                        register_status_global = "unregistered";

                        sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                        sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                        insert_spsOnDuePost(on_due_post_global);
                        insert_spsRegStatus(register_status_global);
                        break;
                    case "true":

                        switch (due_on) {
                            // The texts none and null both mean nothing is due, which gives code 0
                            // and registered.
                            case "none":
                            case "null":
                                on_due_post_global = "0";
                                register_status_global = "registered";

                                sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                insert_spsOnDuePost(on_due_post_global);
                                insert_spsRegStatus(register_status_global);
                                break;

                            default:

                                // due_on is a Unix time in seconds, compared with the current time
                                // from getCurrentTimeStamp.
                                long due_long_value = Long.parseLong(due_on);

                                long time_c = Long.parseLong(getCurrentTimeStamp());


                                long resultTime = time_c - due_long_value;

                                // Whole days overdue, truncated: 10 days and 23 hours, which is
                                // 946,800 seconds, gives 10. A due time in the future gives a
                                // negative count.
                                long due_day = resultTime / 86400;

                                // Tiers are tested from 3 down to 1, and the first limit exceeded
                                // decides. With limits of 5, 10 and 20 days, 12 days fails tier 3
                                // and passes tier 2, so on_due_2 picks the action.
                                if (due_day > Long.valueOf(on_due_3_limit)) {
                                    // Action table used by every tier: 3 stores code 3 as
                                    // unregistered; 2 and 1 store their own code as registered; 0
                                    // or any other value stores 0 as registered.
                                    switch (on_due_3) {
                                        case "3":
                                            // block and notify
                                            on_due_post_global = "3";
                                            register_status_global = "unregistered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);
                                            break;
                                        case "2":
                                            // term block and notify
                                            on_due_post_global = "2";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);
                                            break;
                                        case "1":
                                            // notify
                                            on_due_post_global = "1";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);
                                            break;
                                        case "0":
                                            // notiifcation
                                            on_due_post_global = "0";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);
                                            break;
                                        default:
                                            on_due_post_global = "0";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);
                                            break;
                                    }

                                } else {

                                    // Tier 2 applies when the days overdue exceed on_due_2_limit
                                    // but not on_due_3_limit, and it uses the same action table.
                                    if (due_day > Long.valueOf(on_due_2_limit)) {


                                        switch (on_due_2) {
                                            case "3":
                                                // block and notify
                                                on_due_post_global = "3";
                                                register_status_global = "unregistered";

                                                sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                                sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                                insert_spsOnDuePost(on_due_post_global);
                                                insert_spsRegStatus(register_status_global);

                                                break;
                                            case "2":
                                                // term block and notify
                                                on_due_post_global = "2";
                                                register_status_global = "registered";

                                                sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                                sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                                insert_spsOnDuePost(on_due_post_global);
                                                insert_spsRegStatus(register_status_global);

                                                break;

                                            case "1":
                                                // notify
                                                on_due_post_global = "1";
                                                register_status_global = "registered";

                                                sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                                sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                                insert_spsOnDuePost(on_due_post_global);
                                                insert_spsRegStatus(register_status_global);

                                                break;
                                            case "0":
                                                // notiifcation
                                                on_due_post_global = "0";
                                                register_status_global = "registered";

                                                sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                                sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                                insert_spsOnDuePost(on_due_post_global);
                                                insert_spsRegStatus(register_status_global);

                                                break;

                                            default:
                                                // notiifcation
                                                on_due_post_global = "0";
                                                register_status_global = "registered";

                                                sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                                sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                                insert_spsOnDuePost(on_due_post_global);
                                                insert_spsRegStatus(register_status_global);
                                                break;

                                        }
                                    } else {

                                        // Tier 1 uses the same table, keyed by on_due_1.
                                        if (due_day > Long.valueOf(on_due_1_limit)) {

                                            switch (on_due_1) {
                                                case "3":
                                                    // block and notify
                                                    on_due_post_global = "3";
                                                    register_status_global = "unregistered";

                                                    sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                                    sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                                    insert_spsOnDuePost(on_due_post_global);
                                                    insert_spsRegStatus(register_status_global);

                                                    break;
                                                case "2":
                                                    // term block and notify
                                                    on_due_post_global = "2";
                                                    register_status_global = "registered";

                                                    sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                                    sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                                    insert_spsOnDuePost(on_due_post_global);
                                                    insert_spsRegStatus(register_status_global);

                                                    break;

                                                case "1":
                                                    // notify
                                                    on_due_post_global = "1";
                                                    register_status_global = "registered";

                                                    sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                                    sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                                    insert_spsOnDuePost(on_due_post_global);
                                                    insert_spsRegStatus(register_status_global);

                                                    break;
                                                case "0":
                                                    // notiifcation
                                                    on_due_post_global = "0";
                                                    register_status_global = "registered";

                                                    sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                                    sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                                    insert_spsOnDuePost(on_due_post_global);
                                                    insert_spsRegStatus(register_status_global);

                                                    break;

                                                default:
                                                    // notiifcation
                                                    on_due_post_global = "0";
                                                    register_status_global = "registered";

                                                    sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                                    sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                                    insert_spsOnDuePost(on_due_post_global);
                                                    insert_spsRegStatus(register_status_global);
                                                    break;
                                            }
                                        } else {

                                            // Below the tier 1 limit the student is stored as
                                            // registered with code 0. At exactly the tier 1 limit
                                            // none of the conditions hold, and no code or status
                                            // is written for this student.
                                            if (due_day < Long.valueOf(on_due_1_limit)) {
                                                on_due_post_global = "0";
                                                register_status_global = "registered";

                                                sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                                sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                                insert_spsOnDuePost(on_due_post_global);
                                                insert_spsRegStatus(register_status_global);

                                            }

                                        }
                                    }

                                }

                        }
                        break;
                }



            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Cancelling this task needs no cleanup.
         */
        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Category "2" version of the registration check, which adds the chosen service as a third
     * form field.
     */
    public class CheckRegistrationWithService extends AsyncTask<String, Void, String> {
        private final String mStudent;
        private final String mVehicle;
        private final String mService;
        JSONArray jsonArray;

        CheckRegistrationWithService(String student, String vehicle, String service) {
            mStudent = student;
            mVehicle = vehicle;
            mService = service;
        }

        /**
         * Same request shape as CheckRegistration, sent to a different endpoint. It returns the
         * raw text, or null on failure.
         */
        @Override
        protected String doInBackground(String... strings) {

            String responsee = "";
            String myurl = "https://schoolbus.example/tms2/api/get_student_vehicle_status_g2";


            try {
                URL url = new URL(myurl);

                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.setRequestProperty("Authorization", "Bearer " + token_global);
                con.setDoOutput(true);
                con.setDoInput(true);

                OutputStream outputStream = con.getOutputStream();

                BufferedWriter writer = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                }

                // For example student=17&vehicle=G1&service=4, each part URL-encoded.
                String data_post = URLEncoder.encode("student", "UTF-8") + "=" + URLEncoder.encode(mStudent, "UTF-8") + "&" +
                        URLEncoder.encode("vehicle", "UTF-8") + "=" + URLEncoder.encode(mVehicle, "UTF-8") + "&" +
                        URLEncoder.encode("service", "UTF-8") + "=" + URLEncoder.encode(mService, "UTF-8");

                writer.write(data_post);
                writer.close();
                outputStream.close();

                InputStream inputStream = con.getInputStream();

                BufferedReader reader = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                }

                String line = "";
                while ((line = reader.readLine()) != null) {
                    responsee = responsee + line;
                }

                reader.close();
                inputStream.close();
                con.disconnect();

                return responsee;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Unlike CheckRegistration, the service is read and stored before the status is checked,
         * so a service is required for both statuses. Storing it also overwrites
         * service_id_global, which later Get_Student_Details callbacks send as the service. Any
         * missing key, or any non-numeric value, ends in the catch.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                Log.d("cache_qr_response", result);

                JSONObject jsonObject = new JSONObject(result);
                String term = jsonObject.getString("term");

                Log.d("NEW_RESPONSE_W", term);

                sp_student_term_key = user_email_global + mStudent + "TERM";

                insert_spsTerm(term);

                // msg2 must be present, or the catch stops everything that follows.
                String msg1 = jsonObject.getString("msg2");


                // Not trimmed here, so only an exact true or false matches; any other value stores
                // no overdue data.
                String status_ret = jsonObject.getString("status");

                Log.d("MSG2_DISPLAY", status_ret);

                // The service is stored for both statuses under the per-user keys, replacing what
                // earlier responses left.
                JSONObject serviceObject = new JSONObject(jsonObject.getString("service"));
                service_id_global = serviceObject.getString("service_id");
                service_name_global = serviceObject.getString("name");

                sp_student_service_id_key = user_email_global + "SERVICE";
                sp_student_service_name_key = user_email_global + "SERVICE_NAME";

                insert_spsService(service_id_global);
                insert_spsServiceName(service_name_global);

                Log.d("original_service_here", service_id_global + " : " + service_name_global);

                // Read before the switch, so due_on is required even when status is false.
                String due_on = jsonObject.getString("due_on");

                Log.d("DEBUG_DATE", jsonObject.toString());

                switch (status_ret) {
                    case "true":

                        switch (due_on) {
                            case "none":
                            case "null":
                                on_due_post_global = "0";
                                register_status_global = "registered";

                                sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                insert_spsOnDuePost(on_due_post_global);
                                insert_spsRegStatus(register_status_global);
                                break;

                            default:


                                long due_long_value = Long.parseLong(due_on);

                                long time_c = Long.parseLong(getCurrentTimeStamp());


                                long resultTime = time_c - due_long_value;

                                // Same day count as CheckRegistration: elapsed seconds divided by
                                // 86400, truncated.
                                long due_day = resultTime / 86400;

                                // Same tier order and action table as CheckRegistration: the tier
                                // 3 limit first, then tier 2, then tier 1.
                                if (due_day > Long.valueOf(on_due_3_limit)) {
                                    switch (on_due_3) {
                                        case "3":
                                            // block and notify
                                            on_due_post_global = "3";
                                            register_status_global = "unregistered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);
                                            break;
                                        case "2":
                                            // term block and notify
                                            on_due_post_global = "2";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);

                                            break;
                                        case "1":
                                            // notify
                                            on_due_post_global = "1";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);
                                            break;
                                        case "0":
                                            // notiifcation
                                            on_due_post_global = "0";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);
                                            break;
                                        default:
                                            on_due_post_global = "0";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);
                                            break;
                                    }

                                } else {

                                    if (due_day > Long.valueOf(on_due_2_limit)) {


                                        switch (on_due_2) {
                                            case "3":
                                                // block and notify
                                                on_due_post_global = "3";
                                                register_status_global = "unregistered";

                                                sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                                sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                                insert_spsOnDuePost(on_due_post_global);
                                                insert_spsRegStatus(register_status_global);

                                                break;
                                            case "2":
                                                // term block and notify
                                                on_due_post_global = "2";
                                                register_status_global = "registered";

                                                sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                                sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                                insert_spsOnDuePost(on_due_post_global);
                                                insert_spsRegStatus(register_status_global);

                                                break;

                                            case "1":
                                                // notify
                                                on_due_post_global = "1";
                                                register_status_global = "registered";

                                                sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                                sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                                insert_spsOnDuePost(on_due_post_global);
                                                insert_spsRegStatus(register_status_global);

                                                break;
                                            case "0":
                                                // notiifcation
                                                on_due_post_global = "0";
                                                register_status_global = "registered";

                                                sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                                sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                                insert_spsOnDuePost(on_due_post_global);
                                                insert_spsRegStatus(register_status_global);

                                                break;

                                            default:
                                                // notiifcation
                                                on_due_post_global = "0";
                                                register_status_global = "registered";

                                                sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                                sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                                insert_spsOnDuePost(on_due_post_global);
                                                insert_spsRegStatus(register_status_global);
                                                break;

                                        }
                                    } else {

                                        if (due_day > Long.valueOf(on_due_1_limit)) {

                                            switch (on_due_1) {
                                                case "3":
                                                    // block and notify
                                                    on_due_post_global = "3";
                                                    register_status_global = "unregistered";

                                                    sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                                    sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                                    insert_spsOnDuePost(on_due_post_global);
                                                    insert_spsRegStatus(register_status_global);

                                                    break;
                                                case "2":
                                                    // term block and notify
                                                    on_due_post_global = "2";
                                                    register_status_global = "registered";

                                                    sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                                    sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                                    insert_spsOnDuePost(on_due_post_global);
                                                    insert_spsRegStatus(register_status_global);
                                                    break;

                                                case "1":
                                                    // notify
                                                    on_due_post_global = "1";
                                                    register_status_global = "registered";

                                                    sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                                    sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                                    insert_spsOnDuePost(on_due_post_global);
                                                    insert_spsRegStatus(register_status_global);

                                                    break;
                                                case "0":
                                                    // notiifcation
                                                    on_due_post_global = "0";
                                                    register_status_global = "registered";

                                                    sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                                    sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                                    insert_spsOnDuePost(on_due_post_global);
                                                    insert_spsRegStatus(register_status_global);
                                                    break;

                                                default:
                                                    // notiifcation
                                                    on_due_post_global = "0";
                                                    register_status_global = "registered";

                                                    sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                                    sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                                    insert_spsOnDuePost(on_due_post_global);
                                                    insert_spsRegStatus(register_status_global);
                                                    break;

                                            }

                                        } else {

                                            // As in CheckRegistration, a count equal to the tier 1
                                            // limit writes nothing.
                                            if (due_day < Long.valueOf(on_due_1_limit)) {
                                                on_due_post_global = "0";
                                                register_status_global = "registered";


                                                sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                                sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                                insert_spsOnDuePost(on_due_post_global);
                                                insert_spsRegStatus(register_status_global);
                                            }

                                        }
                                    }

                                }

                        }
                        break;
                    // An unregistered student gets code 0, but the service read above has still
                    // been stored.
                    case "false":
                        on_due_post_global = "0";
                        register_status_global = "unregistered";

                        sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                        sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                        insert_spsOnDuePost(on_due_post_global);
                        insert_spsRegStatus(register_status_global);

                        break;
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onCancelled() {

        }
    }

    //FUNCTION RETURN CURRENT UNIX TIME IN SECONDS AS STRING

    public String getCurrentTimeStamp() {
        // Milliseconds divided by 1000 and truncated, so 1,700,000,000,999 ms gives "1700000000".
        // Callers parse it back with Long.parseLong.
        return Long.valueOf(System.currentTimeMillis() / 1000).toString();
    }

    //========================GET PARENT DETAILS===================================

    public class Get_Parents_Details extends AsyncTask<String, Void, String> {
        /**
         * Student id, sent in the same request that Get_Student_Details makes; here only the
         * parents array of the response is used.
         */
        private final String mStId;
        /**
         * Name passed on to insert_parent together with each parent's email.
         */
        private final String mSName;


        Get_Parents_Details(String student_id, String student_name) {
            mStId = student_id;
            mSName = student_name;

        }

        /**
         * Same request as Get_Student_Details: id plus the student id, sent to student_details. It
         * returns the raw text, or null on failure.
         */
        @Override
        protected String doInBackground(String... strings) {
            String responsee = "";

            String myurl = "https://schoolbus.example/tms2/api/student_details";

            try {
                URL url = new URL(myurl);

                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("GET");

                con.setRequestProperty("Authorization", "Bearer " + token_global);

                con.setDoOutput(true);
                con.setDoInput(true);

                OutputStream outputStream = con.getOutputStream();

                BufferedWriter writer = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                }

                String data_post = URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(mStId, "UTF-8");

                writer.write(data_post);
                writer.close();
                outputStream.close();

                InputStream inputStream = con.getInputStream();

                BufferedReader reader = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                }

                String line = "";
                while ((line = reader.readLine()) != null) {
                    responsee = responsee + line;
                }

                reader.close();
                inputStream.close();
                con.disconnect();

                return responsee;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // A failed request gives null, and nothing is stored for this student.
            if (result == null) {
                return;
            }
            try {
                // Collects every parent's phone so that all of them are stored together under one
                // key.
                JSONArray jsonArray_parent_data = new JSONArray();
                JSONArray jsonArray = new JSONObject(result).getJSONArray("parents");
                if (jsonArray.length() != 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String phone = obj.getString("phone");
                        String email = obj.getString("email");

                        // The key is per student, made of the email, the id and PHONE; it is set
                        // inside the loop but has the same value on every pass.
                        sp_student_parent_number_key = user_email_global + mStId + "PHONE";

                        // Removes single quotes and the two-character text backslash-n, then
                        // trims, so the text '123' followed by backslash-n becomes 123.
                        jsonArray_parent_data.put(phone.replace("'", "").replace("\\n", "").trim());
                        // Starts one background insert per parent, with an empty batch.
                        insert_parent(mStId, mSName, email, "");
                    }
                    Log.d("PARENT_DATA", jsonArray_parent_data.toString());
                    // Stored once after the loop as JSON text, for example ["123","456"]. An empty
                    // parents array stores nothing and leaves any earlier value in place.
                    insert_spsParentNum(jsonArray_parent_data.toString());
                }
            } catch (JSONException e) {
                // A JSON error part way stores no phones, though the inserts already started for
                // earlier parents still run.
                Log.d("LOG_ST_ERR", e.toString());
                e.printStackTrace();
            }

        }

        @Override
        protected void onCancelled() {

        }
    }

    //Function to make background task for inserting parent details
    public void insert_parent(String student_id, String student_name, String parent_email, String batch) {
        // The operation name goes first, followed by the student id, student name, parent email
        // and batch, in that order.
        String insert_parent = "insert_parent";

        // A new task is made on every call, since an AsyncTask can be executed only once.
        Background_Task_InParent background_task = new Background_Task_InParent(Middle_Activity_Cache_QR.this);

        background_task.execute(insert_parent, student_id, student_name, parent_email, batch);
    }

}
