/*
 * Fetches a list of student ids from a school transport web API and caches each student's details,
 * parent phone, photo, term, due level and registration status for the signed-in user. A start
 * hands in the user email, bearer token, bus, gate, category, service and three due-level and
 * day-limit pairs as intent extras. onStartCommand stores them in fields and runs
 * Get_Student_List, which starts Get_Student_Details and Get_Parents_Details for every returned
 * id. Get_Student_Details saves the photo through Picasso and starts CheckRegistration or
 * CheckRegistrationWithService. Every student preference key is email plus student id plus a
 * suffix, and each insert method reads a shared key field that must be set just before the call.
 */
package com.draneren.schoolbusattendance;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A started, unbound service. Its fields hold the values of the latest start and the key the next
 * insert method will write under. AsyncTask results arrive on the main thread in onPostExecute, so
 * these fields are written only there and in the lifecycle callbacks. doInBackground only reads
 * token_global and the task's own final fields.
 */
public class Cache_Data_Service extends Service {

    /**
     * Email of the signed-in user, which begins every student key: "e" with student "42" gives
     * "e42NAME". onCreate loads it from the cache_email preference and each start replaces it with
     * the "email" extra.
     */
    String user_email_global;
    /**
     * Bearer token sent in the Authorization header of every request. The background threads read
     * it, so it must be set before any task is executed, as onStartCommand does.
     */
    String token_global;
    /**
     * Sent as the vehicle only when gate_id_global is the empty string.
     */
    String bus_number_global;
    /**
     * An empty string selects the bus-number path in Get_Student_Details. Any other value sends
     * the gate id as the vehicle and lets category_global pick the registration task.
     */
    String gate_id_global;

    /**
     * Most recently computed registration status, "registered" or "unregistered". Each response
     * overwrites it before writing it under that student's key, so it holds only the last
     * student's value.
     */
    String register_status_global;
    /**
     * Most recently computed due level, "0" to "3", overwritten per response in the same way as
     * the status field.
     */
    String on_due_post_global;

    /**
     * Category from the start extras. "0" and "1" start CheckRegistration with the gate id, "2"
     * starts CheckRegistrationWithService, and any other value starts no registration check.
     */
    String category_global;

    /**
     * Service id and name start from the extras. CheckRegistration clears them on a "false"
     * status, and both registration tasks replace them from the response's service object. A later
     * category "2" check therefore sends whatever value the last response left.
     */
    String service_id_global;
    String service_name_global;
    /**
     * Three due levels with their day limits, kept as strings and parsed with Long.parseLong at
     * each use. The level decides the stored due post and status, and level "3" is the only one
     * that marks a student unregistered.
     */
    String on_due_1;
    String on_due_1_limit;
    String on_due_2;
    String on_due_2_limit;
    String on_due_3;
    String on_due_3_limit;


    /**
     * One preference file holds the cached student values of all users; the email prefix in every
     * key keeps their entries apart.
     */
    String sp_student_data_name = "gate_keeper_cached_student";

    /**
     * Key for the next insert of each kind. Callers rebuild it from email, student id and a suffix
     * right before the insert, because the insert method reads the field and takes no key
     * argument.
     */
    String sp_student_id_key;
    String sp_student_name_key;
    String sp_student_school_key;
    String sp_student_parent_number_key;
    String sp_student_image_key;
    String sp_student_reg_status_key;
    String sp_student_on_due_post_key;
    String sp_student_term_key;


    /**
     * Opened in both onCreate and onStartCommand; every insert method needs it to be non-null.
     */
    SharedPreferences sp_student_data;
    /**
     * Reassigned by every insert call, which edits a single value and applies it at once, so no
     * edits are pending between calls.
     */
    SharedPreferences.Editor sp_student_data_editor;

    /**
     * A separate "cache_email" file keeps the last user email under "u_email" so onCreate can
     * restore it through returnEmail.
     */
    String userEmailSharedKey = "u_email";
    SharedPreferences userEmailShared;
    SharedPreferences.Editor userEmailSharedEditor;
    String userEmailSharedName = "cache_email";

    String start_command_global;

    // Picasso holds a target weakly, so the image targets are kept here until they are done
    ArrayList<Target> imageTargets = new ArrayList<>();


    //Data inserting def ------------------------------------------------------------------------------

    private void insert_spsID(String studentId) {
        // Reads sp_student_id_key at call time, so the caller must set it first. apply() updates
        // the in-memory preferences at once and writes to disk in the background, so later reads
        // in this process already see the value.
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_id_key, studentId);
        sp_student_data_editor.apply();
    }
    private void insert_spsName(String studentName) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_name_key, studentName);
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


    private void insert_spsParentNum(String parentNumber) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_parent_number_key, parentNumber);
        sp_student_data_editor.apply();
    }

    private void insert_spsRegStatus(String regStatus) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_reg_status_key, regStatus);
        sp_student_data_editor.apply();
    }
    private void insert_spsOnDuePost(String onDuePost) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_on_due_post_key, onDuePost);
        sp_student_data_editor.apply();
    }

    private void insert_spsTerm(String term) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_term_key, term);
        sp_student_data_editor.apply();
    }

    private void insertUserEmail(String email) {
        // Stores the email under userEmailSharedKey, where onCreate looks for it when the service
        // is created again.
        userEmailSharedEditor = userEmailShared.edit();
        userEmailSharedEditor.putString(userEmailSharedKey, email);
        userEmailSharedEditor.apply();
    }

    /**
     * Adds the target to imageTargets and returns it, so the call can wrap the into() argument in
     * one expression. The target's own success and failure callbacks take it out again.
     */
    private Target kept(Target target) {
        imageTargets.add(target);
        return target;
    }

    private String returnEmail(){
        // Returns "" when no email is stored. onCreate checks contains first, so that default is
        // not reached there.
        return userEmailShared.getString(userEmailSharedKey, "");
    }



    //Check Student Registration ------------------------------------------------------------------------------

    public class CheckRegistration extends AsyncTask<String, Void, String> {
        /**
         * Student id and vehicle (bus number or gate id) sent in the request body. doInBackground
         * ignores its params, so callers run execute() with no arguments.
         */
        private final String mStudent;
        private final String mVehicle;
        JSONArray jsonArray;

        CheckRegistration(String student,String vehicle) {
            mStudent = student;
            mVehicle = vehicle;
        }

        /**
         * Sends "student=...&vehicle=..." URL-encoded as the body with the bearer token and
         * returns the response lines joined into one string. An IOException, which getInputStream
         * also throws for error status codes such as 404, makes it return null instead.
         */
        @Override
        protected String doInBackground(String... params) {

            try {

                URL url = new URL("https://school-transport.example/tms2/api/get_student_vehicle_status");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Reads token_global on the background thread, so it must be set before execute.
                conn.setRequestProperty("Authorization", "Bearer " + token_global);
                conn.setDoOutput(true);
                conn.setDoInput(true);

                // Send POST data.
                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = null;
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                    writer = new BufferedWriter(
                            new OutputStreamWriter(outputStream,  StandardCharsets.UTF_8));
                }
                assert writer != null;
                // Student "42" with vehicle "B 7" becomes "student=42&vehicle=B+7", because
                // URLEncoder turns a space into a plus sign and the names and values are encoded
                // separately.
                writer.write(URLEncoder.encode("student", "UTF-8") + "=" + URLEncoder.encode(mStudent, "UTF-8")+ "&" + URLEncoder.encode("vehicle", "UTF-8") + "=" + URLEncoder.encode(mVehicle, "UTF-8") );
                // Closing the writer flushes its buffer into the connection before the response is
                // requested; until then the body may sit in the BufferedWriter.
                writer.close();
                outputStream.close();

                //Receive the response from the server
                InputStream inputStream = conn.getInputStream();
                assert inputStream != null;
                BufferedReader reader = null;
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                    reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                }
                // readLine strips line terminators, so a multi-line response is joined without
                // them; JSON parsing needs no line breaks.
                String register_data = "";
                String line = null;
                while (true) {
                    assert reader != null;
                    if ((line = reader.readLine()) == null) break;
                    register_data += line;
                }

                //return the received data
                reader.close();
                inputStream.close();
                // Disconnects only after both streams are closed, on the success path.
                conn.disconnect();

                return register_data;

            } catch (MalformedURLException e) {
                // handle exception
                e.printStackTrace();
            } catch (IOException e) {
                // handle exception
                e.printStackTrace();
            }

            // Reached only after a caught exception, so onPostExecute receives null.
            return null;

        }

        /**
         * Runs on the main thread with the response body. It parses the JSON, stores the term,
         * sets the service fields from the status, then derives and stores the due level and
         * registration status. Any exception, including the one from parsing a null body, is only
         * printed. A failed request therefore leaves the student's earlier cached values in place.
         */
        @Override
        protected void onPostExecute(final String data) {


            try {


                // A null or non-JSON body throws here and the catch at the end stops processing
                // before anything is stored.
                JSONObject obj = new JSONObject(data);

                String term = obj.getString("term");
                Log.d("NEW_RESPONSE_M", term);

                // The term is stored before the status is read, so it survives even when a later
                // field is missing and getString throws.
                sp_student_term_key = user_email_global + mStudent + "TERM";
                insert_spsTerm(term);


                String msg = obj.getString("msg2");
                Log.d("MSG1_DISPLAY", msg);

                // Trimmed so a value such as " true" still matches. A status other than "true" or
                // "false" matches no case in the switches below, so no status or due level is
                // stored.
                String status = obj.getString("status").trim();

                switch (status) {
                    case "true":


                        //Start Service -------------------------------------------------------------------
                        JSONObject service_obj = new JSONObject(obj.getString("service"));

                        // These overwrite fields shared with Get_Student_Details, which sends
                        // service_id_global for category "2".
                        service_id_global = service_obj.getString("service_id");
                        service_name_global = service_obj.getString("name");


                        //end Service -------------------------------------------------------------------------

                        break;

                    case "false":
                        // A "false" status clears the service id and name to empty strings rather
                        // than null.
                        service_id_global = "";
                        service_name_global = "";
                        break;
                }


                switch (status) {
                    case "true":
                        break;

                    case "false":
                        break;
                }

                // Read for both statuses, so a response without due_on throws here even for
                // "false", and no due level or status is stored.
                String due_on = obj.getString("due_on");
                Log.d("REGISTER_STATUS", status);
                switch (status) {
                    case "true":

                        // "none" and the text "null" both mean there is no due date: level "0" and
                        // "registered".
                        switch (due_on) {
                            case "none":
                                on_due_post_global = "0";
                                register_status_global = "registered";

                                // Keys are rebuilt in every branch. With email "e" and student
                                // "42" they are "e42ON_DUE" and "e42REG_STAT".
                                sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                insert_spsOnDuePost(on_due_post_global);
                                insert_spsRegStatus(register_status_global);

                                break;

                            case "null":
                                on_due_post_global = "0";
                                register_status_global = "registered";

                                sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                insert_spsOnDuePost(on_due_post_global);
                                insert_spsRegStatus(register_status_global);
                                break;

                            default:
                                // due_on must be a decimal count of seconds, the same unit as
                                // getCurrentTimeStamp. Any other text makes parseLong throw
                                // NumberFormatException, which the catch-all swallows with no
                                // level stored.
                                long time_now = Long.parseLong(getCurrentTimeStamp());
                                long due_date_timestamp = Long.parseLong(due_on);

                                long time_different_in_seconds = (time_now-due_date_timestamp);
                                // Whole days past the due date, truncated toward zero. 864000
                                // seconds gives 10 days, 86399 seconds gives 0, and a due date two
                                // days ahead gives -2.
                                long time_different_in_days = time_different_in_seconds/(60*60*24);


                                // Checked from the highest limit down, so the first limit exceeded
                                // decides. With limits 7, 14 and 30, being 10 days past due passes
                                // only 10 > 7, so on_due_1 is used; at 20 days on_due_2 is used;
                                // at 31 days on_due_3 is used.
                                if(time_different_in_days>Long.parseLong(on_due_3_limit)){
                                    // The level value is copied into the due post. "0", "1" and
                                    // "2" keep the student registered, "3" marks them
                                    // unregistered, and any other text falls back to "0" and
                                    // registered.
                                    switch (on_due_3) {
                                        case "0":
                                            on_due_post_global = "0";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);

                                            break;
                                        case "1":
                                            on_due_post_global = "1";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);

                                            break;
                                        case "2":
                                            on_due_post_global = "2";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);

                                            break;

                                        case "3":
                                            on_due_post_global = "3";
                                            register_status_global = "unregistered";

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
                                }else if(time_different_in_days>Long.parseLong(on_due_2_limit)){
                                    switch (on_due_2) {
                                        case "0":
                                            on_due_post_global = "0";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);

                                            break;
                                        case "1":
                                            on_due_post_global = "1";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);

                                            break;
                                        case "2":
                                            on_due_post_global = "2";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);

                                            break;

                                        case "3":
                                            on_due_post_global = "3";
                                            register_status_global = "unregistered";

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
                                }else if(time_different_in_days>Long.parseLong(on_due_1_limit)){
                                    switch (on_due_1) {
                                        case "0":
                                            on_due_post_global = "0";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);

                                            break;
                                        case "1":
                                            on_due_post_global = "1";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);

                                            break;
                                        case "2":
                                            on_due_post_global = "2";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);

                                            break;

                                        case "3":
                                            on_due_post_global = "3";
                                            register_status_global = "unregistered";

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
                                }else if(time_different_in_days<Long.parseLong(on_due_1_limit)){

                                    on_due_post_global = "0";
                                    register_status_global = "registered";

                                    sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                    sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                    insert_spsOnDuePost(on_due_post_global);
                                    insert_spsRegStatus(register_status_global);
                                }
                        }
                        break;

                    // A "false" status stores level "0" and "unregistered" without parsing
                    // due_on's value.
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

    /**
     * Same request and caching flow as CheckRegistration, but it calls the _g2 endpoint and sends
     * the service id as a third field. Get_Student_Details starts it only for category "2".
     */
    public class CheckRegistrationWithService extends AsyncTask<String, Void, String> {
        private final String mStudent;
        private final String mVehicle;
        /**
         * Service id sent as the "service" field, already trimmed by the caller.
         */
        private final String mService;
        JSONArray jsonArray;

        CheckRegistrationWithService(String student, String vehicle, String service) {
            mStudent = student;
            mVehicle = vehicle;
            mService = service;
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                // Separate endpoint for the three-field check; the response is expected in the
                // same shape as CheckRegistration's.
                URL url = new URL("https://school-transport.example/tms2/api/get_student_vehicle_status_g2");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token_global);
                conn.setDoOutput(true);
                conn.setDoInput(true);

                // Send POST data.
                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = null;
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                    writer = new BufferedWriter(
                            new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                }
                assert writer != null;
                // Student "42", vehicle "G1" and service "5" become
                // "student=42&vehicle=G1&service=5".
                writer.write(URLEncoder.encode("student", "UTF-8") + "=" + URLEncoder.encode(mStudent, "UTF-8") + "&"
                        + URLEncoder.encode("vehicle", "UTF-8") + "=" + URLEncoder.encode(mVehicle, "UTF-8")+"&"
                        + URLEncoder.encode("service", "UTF-8") + "=" + URLEncoder.encode(mService, "UTF-8"));
                writer.close();
                outputStream.close();

                //Receive the response from the server
                InputStream inputStream = conn.getInputStream();
                assert inputStream != null;
                BufferedReader reader = null;
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                    reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                }
                String register_data = "";
                String line = null;
                while (true) {
                    assert reader != null;
                    if ((line = reader.readLine()) == null) break;
                    register_data += line;
                }

                //return the received data
                reader.close();
                inputStream.close();
                conn.disconnect();

                // Same joined-lines body as CheckRegistration; null comes back only through the
                // catches.
                return register_data;

            } catch (MalformedURLException e) {
                // handle exception
                e.printStackTrace();
            } catch (IOException e) {
                // handle exception
                e.printStackTrace();
            }

            return null;

        }

        /**
         * Parses the response like CheckRegistration with three differences. The status is not
         * trimmed, msg2 is only required and not logged, and the service object is read for every
         * status.
         */
        @Override
        protected void onPostExecute(final String data) {


            try {


                // A null body from a failed request throws here and the catch-all stops
                // processing.
                JSONObject obj = new JSONObject(data);



                String term = obj.getString("term");
                Log.d("NEW_RESPONSE_W", term);

                sp_student_term_key = user_email_global + mStudent + "TERM";
                // As in CheckRegistration, the term is written first and survives later missing
                // fields.
                insert_spsTerm(term);


                // The value is discarded, but getString still requires msg2. Without it the call
                // throws and only the term has been stored.
                obj.getString("msg2");


                // Not trimmed here, so the switch below matches only the exact text "true" or
                // "false".
                String status = obj.getString("status");
                Log.d("MSG2_DISPLAY", status);



                    //Start Service -------------------------------------------------------------------
                    JSONObject service_obj = new JSONObject(obj.getString("service"));

                    // Read for every status, so a response without a service object throws before
                    // due_on is read and stores no level or status. On success it replaces the
                    // service id that later category "2" checks will send.
                    service_id_global = service_obj.getString("service_id");
                    service_name_global = service_obj.getString("name");


                    //end Service -------------------------------------------------------------------------


                String due_on = obj.getString("due_on");
                Log.d("ROBIN_DATE",obj.toString());
                switch (status) {
                    case "true":

                        switch (due_on) {
                            case "none":
                                on_due_post_global = "0";
                                register_status_global = "registered";

                                sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                insert_spsOnDuePost(on_due_post_global);
                                insert_spsRegStatus(register_status_global);

                                break;

                            case "null":
                                on_due_post_global = "0";
                                register_status_global = "registered";

                                sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                insert_spsOnDuePost(on_due_post_global);
                                insert_spsRegStatus(register_status_global);
                                break;

                            default:
                                long time_now = Long.parseLong(getCurrentTimeStamp());
                                long due_date_timestamp = Long.parseLong(due_on);

                                long time_different_in_seconds = (time_now-due_date_timestamp);
                                long time_different_in_days = time_different_in_seconds/(60*60*24);


                                // The thresholds and level mapping match CheckRegistration
                                // exactly. A change to one copy has to go into the other to keep
                                // both endpoints' results consistent.
                                if(time_different_in_days>Long.parseLong(on_due_3_limit)){
                                    switch (on_due_3) {
                                        case "0":
                                            on_due_post_global = "0";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);

                                            break;
                                        case "1":
                                            on_due_post_global = "1";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);

                                            break;
                                        case "2":
                                            on_due_post_global = "2";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);

                                            break;

                                        case "3":
                                            on_due_post_global = "3";
                                            register_status_global = "unregistered";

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
                                }else if(time_different_in_days>Long.parseLong(on_due_2_limit)){
                                    switch (on_due_2) {
                                        case "0":
                                            on_due_post_global = "0";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);

                                            break;
                                        case "1":
                                            on_due_post_global = "1";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);

                                            break;
                                        case "2":
                                            on_due_post_global = "2";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);

                                            break;

                                        case "3":
                                            on_due_post_global = "3";
                                            register_status_global = "unregistered";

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
                                }else if(time_different_in_days>Long.parseLong(on_due_1_limit)){
                                    switch (on_due_1) {
                                        case "0":
                                            on_due_post_global = "0";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);

                                            break;
                                        case "1":
                                            on_due_post_global = "1";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);

                                            break;
                                        case "2":
                                            on_due_post_global = "2";
                                            register_status_global = "registered";

                                            sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                            sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                            insert_spsOnDuePost(on_due_post_global);
                                            insert_spsRegStatus(register_status_global);

                                            break;

                                        case "3":
                                            on_due_post_global = "3";
                                            register_status_global = "unregistered";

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
                                }else if(time_different_in_days<Long.parseLong(on_due_1_limit)){

                                    on_due_post_global = "0";
                                    register_status_global = "registered";

                                    sp_student_on_due_post_key = user_email_global + mStudent + "ON_DUE";
                                    sp_student_reg_status_key = user_email_global + mStudent + "REG_STAT";

                                    insert_spsOnDuePost(on_due_post_global);
                                    insert_spsRegStatus(register_status_global);
                                }
                        }
                        break;

                    // As in CheckRegistration, "false" stores level "0" and unregistered whatever
                    // due_on holds.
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


    //Get All The Student Data ------------------------------------------------------------------------------

    public class Get_Parents_Details extends AsyncTask<String, Void, String>{

        /**
         * Student id sent as "id" in the body and used as the middle part of the phone key.
         */
        private final String mStId;

        Get_Parents_Details(String id){
            mStId = id;
        }

        JSONArray jsonArray;

        /**
         * Calls the same student_details endpoint as Get_Student_Details with the same "id" body.
         * This task reads only the "parents" array of the response.
         */
        protected String doInBackground(String... params) {

            try {

                URL url = new URL("https://school-transport.example/tms2/api/student_details");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token_global);
                conn.setDoOutput(true);
                conn.setDoInput(true);

                // Send POST data.
                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = null;
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                    writer = new BufferedWriter(
                            new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                }
                assert writer != null;
                writer.write(URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(mStId,"UTF-8"));
                writer.close();
                outputStream.close();


                //Receive the response from the server
                InputStream inputStream = conn.getInputStream();
                assert inputStream != null;
                BufferedReader reader = null;
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                    reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                }
                String register_data = "";
                String line = null;
                while (true) {
                    assert reader != null;
                    if ((line = reader.readLine()) == null) break;
                    register_data += line;
                }

                //return the received data
                reader.close();
                inputStream.close();
                conn.disconnect();

                return register_data;

            } catch (MalformedURLException e) {
                // handle exception
                e.printStackTrace();
            } catch (IOException e) {
                // handle exception
                e.printStackTrace();
            }

            return null;

        }

        /**
         * A null result, from a failed request, skips all caching.
         */
        @Override
        protected void onPostExecute(final String result){
            if (result == null) {
                return;
            }

            try {
                Log.d("MAIN_DATA_PARENT",result);
                JSONObject jsonObject = new JSONObject(result);

                // getJSONArray throws when "parents" is missing or is not an array. The
                // JSONException is logged and nothing is stored.
                jsonArray = jsonObject.getJSONArray("parents");



                // An empty list stores nothing and keeps any phone cached earlier for this
                // student.
                if(jsonArray.length()==0){


                }else{


                    for (int i = 0; i<jsonArray.length(); i++) {
                        //Fetch the parent entry
                        JSONObject jsonObj = jsonArray.getJSONObject(i);

                        String contactNum = jsonObj.getString("phone");
                        // A missing phone or email field throws and ends the loop, so later
                        // parents are skipped; the email is only logged.
                        String parentEmail = jsonObj.getString("email");

                        // Every parent writes the same key, so with several parents the last
                        // entry's phone is the one that stays cached.
                        sp_student_parent_number_key = user_email_global + mStId + "PHONE";

                        insert_spsParentNum(contactNum);

                        Log.d("PARENT_DATA", contactNum + "  " + parentEmail);

                    }


                }

            } catch (JSONException e) {
                Log.d("LOG_ST_ERR",e.toString());
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled(){

        }
    }

    /**
     * Fetches the details of one student and caches id, name, image name and school. It then
     * downloads and saves the photo and starts the registration check that matches the gate and
     * category fields.
     */
    public class Get_Student_Details extends AsyncTask<String, Void, String> {

        private final String mStId;

        Get_Student_Details(String id) {
            mStId = id;
        }

        JSONArray jsonArray;

        /**
         * Sends "id=<student id>" with the bearer token and returns the joined response lines, or
         * null after an IOException.
         */
        protected String doInBackground(String... params) {

            try {

                URL url = new URL("https://school-transport.example/tms2/api/student_details");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token_global);
                conn.setDoOutput(true);
                conn.setDoInput(true);

                // Send POST data.
                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = null;
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                    writer = new BufferedWriter(
                            new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                }
                assert writer != null;
                writer.write(URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(mStId, "UTF-8"));
                writer.close();
                outputStream.close();


                //Receive the response from the server
                InputStream inputStream = conn.getInputStream();
                assert inputStream != null;
                BufferedReader reader = null;
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                    reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                }
                String register_data = "";
                String line = null;
                while (true) {
                    assert reader != null;
                    if ((line = reader.readLine()) == null) break;
                    register_data += line;
                }

                //return the received data
                reader.close();
                inputStream.close();
                conn.disconnect();

                return register_data;

            } catch (MalformedURLException e) {
                // handle exception
                e.printStackTrace();
            } catch (IOException e) {
                // handle exception
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(final String result) {
            if (result == null) {
                return;
            }

            try {
                Log.d("MAIN_DATA", result);
                JSONObject jsonObject = new JSONObject(result);

                // Each entry writes keys built from its own student_id, which need not equal the
                // requested mStId.
                jsonArray = jsonObject.getJSONArray("student");


                // An empty list stores nothing and starts no image load or registration check.
                if (jsonArray.length() == 0) {



                } else {



                    for (int i = 0; i < jsonArray.length(); i++) {
                        //Fetch the student entry
                        JSONObject jsonObj = jsonArray.getJSONObject(i);

                        // A missing field throws JSONException. That ends the loop and skips the
                        // remaining students.
                        String studentId = jsonObj.getString("student_id");
                        String students_name = jsonObj.getString("name");
                        // Trimmed because the name is used both in the download URL and as the
                        // saved file name.
                        final String student_image = jsonObj.getString("image").trim();
                        String school = jsonObj.getString("school");

                        // All four keys are set before the four inserts because each insert reads
                        // its key field.
                        sp_student_id_key = user_email_global + studentId + "ID";
                        sp_student_name_key = user_email_global + studentId + "NAME";
                        sp_student_image_key = user_email_global + studentId + "IMAGE";
                        sp_student_school_key = user_email_global + studentId + "SCHOOL";

                        insert_spsID(studentId);
                        insert_spsName(students_name);
                        insert_spsImage(student_image);
                        insert_spsSchool(school);

                        //getting the url and storing the picture

                        String st_img_url = "https://school-transport.example/tms2/Student_data/" + student_image;

                        // Picasso loads asynchronously and calls the target on the main thread.
                        // kept stores the target in imageTargets until a callback removes it.
                        Picasso.get()
                                .load(st_img_url)
                                .into(kept(new Target() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                        // Removed first, so the target is released even when
                                        // saving below fails or returns early.
                                        imageTargets.remove(this);

                                        try {
                                            // Photos go into a folder under the external storage
                                            // root. mkdirs also creates missing parents and its
                                            // result is not checked, so a failure surfaces when
                                            // the file is opened.
                                            String root = Environment.getExternalStorageDirectory().toString();
                                            File myDir = new File(root + "/com.draneren.gatekeper/images");

                                            if (!myDir.exists()) {
                                                myDir.mkdirs();
                                            }

                                            String fname = student_image;
                                            File file = new File(myDir, fname);
                                            // Canonical paths resolve ".." and links. A server
                                            // name like "../x.jpg" resolves outside myDir and is
                                            // not written. A name that resolves to myDir itself
                                            // also fails, because the check requires the trailing
                                            // separator.
                                            if (!file.getCanonicalPath().startsWith(myDir.getCanonicalPath() + File.separator)) {
                                                return;
                                            }
                                            FileOutputStream out = new FileOutputStream(file);
                                            // Re-encodes the decoded bitmap as JPEG at quality 90
                                            // whatever its source format, under the server's file
                                            // name, replacing any earlier file of that name.
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                            out.flush();
                                            out.close();
                                        } catch (Exception e) {

                                        }
                                    }

                                    @Override
                                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                        // A failed load only drops the target. No file is written,
                                        // and the image name cached earlier still stands.
                                        imageTargets.remove(this);
                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                                    }
                                }));


                        Log.d("cache_service_first_data", studentId + " - " + students_name + school + student_image);

                        //Starting the Action fot Registration ----------------------------------------------

                        if(gate_id_global.equals("")){

                            // An empty gate id sends the bus number as the vehicle and ignores the
                            // category. This comparison reads gate_id_global, so it must be
                            // non-null.
                            new CheckRegistration(studentId, bus_number_global).execute();

                        }else {
                            // Categories "0" and "1" run the same two-field check with the gate
                            // id; only "2" adds a service.
                            switch (category_global){
                                case "0":
                                    //category:0
                                    new CheckRegistration(studentId, gate_id_global).execute();
                                    break;

                                case "1":
                                    //category:1
                                    new CheckRegistration(studentId, gate_id_global).execute();
                                    break;

                                // Uses service_id_global as it stands when this student's details
                                // arrive, so an earlier CheckRegistrationWithService response may
                                // already have replaced the value from the start extras.
                                case "2":
                                    //category:2 passes the service along with the student and the gate keeper

                                    new CheckRegistrationWithService(studentId,gate_id_global,service_id_global.trim()).execute();

                                    break;
                            }

                        }





                    }


                }

            } catch (JSONException e) {
                Log.d("LOG_ST_ERR", e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled(){

        }
    }

    /**
     * Asks the gatekeeper_payments endpoint for the students to cache and starts the two detail
     * tasks for each id it returns.
     */
    public class Get_Student_List extends AsyncTask<String, Void, String> {

        JSONArray jsonArray;


        /**
         * The POST carries no parameters, so only the bearer token identifies what to return.
         */
        protected String doInBackground(String... params) {

            try {

                URL url = new URL("https://school-transport.example/tms2/api/gatekeeper_payments");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // The only request here set to POST; the other tasks set GET before writing their
                // bodies.
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + token_global);
                conn.setDoOutput(true);
                conn.setDoInput(true);

                // Send POST data.
                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = null;
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                    writer = new BufferedWriter(
                            new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                }
                assert writer != null;
                // An empty write still opens the output stream, so a request body of zero length
                // is sent.
                writer.write("");
                writer.close();
                outputStream.close();

                //Receive the response from the server
                InputStream inputStream = conn.getInputStream();
                assert inputStream != null;
                BufferedReader reader = null;
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                    reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                }
                String register_data = "";
                String line = null;
                while (true) {
                    assert reader != null;
                    if ((line = reader.readLine()) == null) break;
                    register_data += line;
                }

                //return the received data
                reader.close();
                inputStream.close();
                conn.disconnect();

                // Joined response text, or null after an IOException such as an error status.
                return register_data;

            } catch (MalformedURLException e) {
                // handle exception
                e.printStackTrace();
            } catch (IOException e) {
                // handle exception
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(final String result) {
            if (result == null) {
                return;
            }

            try {


                JSONObject jsonObject = new JSONObject(result);
                // Logged after parsing, so a non-JSON body throws first and is not logged.
                Log.d(" NEW_DATA_PAY_UPDATE_ST", result);


                // Expects an "attendance" array of objects that each carry a student_id.
                jsonArray = jsonObject.getJSONArray("attendance");

                for (int i = 0; i < jsonArray.length(); i++) {
                    //Fetch the ID
                    JSONObject jsonObj = jsonArray.getJSONObject(i);

                    // A missing student_id throws JSONException. The exception is swallowed and
                    // the loop stops, so later students are not fetched.
                    String studentId_cache_2 = jsonObj.getString("student_id");

                    Log.d("cache_st_list", studentId_cache_2);

                    // Two tasks per id. The default execute runs AsyncTasks one at a time on a
                    // shared background executor, and results reach the main thread in completion
                    // order. A repeated id is fetched and cached twice under the same keys.
                    new Get_Student_Details(studentId_cache_2).execute();
                    new Get_Parents_Details(studentId_cache_2).execute();

                }

            } catch (JSONException e) {
                // malformed response is ignored
            }
        }

    }


//Service Code etc. --------------------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Reopens the files onCreate already opened; getSharedPreferences returns the same
        // instance for a file name within a process.
        sp_student_data = getBaseContext().getSharedPreferences(sp_student_data_name, MODE_PRIVATE);
        userEmailShared = getBaseContext().getSharedPreferences(userEmailSharedName, MODE_PRIVATE);

        // A sticky restart brings no intent, so there is nothing to cache
        if (intent == null) {
            // The default sticky result below lets the system restart a killed service with a null
            // intent. Stopping this start id and returning START_NOT_STICKY ends that run without
            // starting any task.
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        //get the data from the intent

        user_email_global = intent.getStringExtra("email");
        // Each start replaces every field. A second start while tasks are in flight changes the
        // token, limits and key prefix that those tasks read later.
        token_global = intent.getStringExtra("token");

        bus_number_global = intent.getStringExtra("bus_number");
        gate_id_global = intent.getStringExtra("gate_id");
        category_global = intent.getStringExtra("category");
        service_id_global = intent.getStringExtra("service_id");
        service_name_global = intent.getStringExtra("service_name");


        // Levels are compared as "0" to "3". Limits must be decimal whole numbers of days, since
        // CheckRegistration parses them with Long.parseLong.
        on_due_1 = intent.getStringExtra("on_due_1");
        on_due_1_limit = intent.getStringExtra("on_due_1_limit");
        on_due_2 = intent.getStringExtra("on_due_2");
        on_due_2_limit = intent.getStringExtra("on_due_2_limit");
        on_due_3 = intent.getStringExtra("on_due_3");
        on_due_3_limit = intent.getStringExtra("on_due_3_limit");

        Log.d("cache_service_in_data",user_email_global);

        // Started last, after every field it and its follow-on tasks read has been set.
        new Get_Student_List().execute();

        // The base Service implementation returns START_STICKY for current target levels, which is
        // why a null intent has to be handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sp_student_data = getBaseContext().getSharedPreferences(sp_student_data_name, MODE_PRIVATE);
        userEmailShared = getBaseContext().getSharedPreferences(userEmailSharedName, MODE_PRIVATE);

        // Restores the last saved email so key prefixes exist before any start; onStartCommand
        // then overwrites it from the extra.
        if (userEmailShared.contains(userEmailSharedKey)){

           user_email_global =  returnEmail();

        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService intents.
        return null;
    }


    //The useful functions -----------------------------------------------------------------------------------------------------------

    public String getCurrentTimeStamp(){
        // Unix time in whole seconds, the same unit as due_on. 1234567 milliseconds gives "1234",
        // with the remainder dropped.
        String tsLong = String.valueOf(System.currentTimeMillis()/1000);
        return tsLong; //currently in seconds.
    }

}
