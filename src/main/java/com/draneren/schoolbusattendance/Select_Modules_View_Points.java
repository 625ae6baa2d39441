/*
 * Lists students fetched from a remote API and opens a points map for the student the user taps.
 * The activity shows a spinner dialog, reads the login extras and, if the token is non-empty, runs
 * three chained background tasks. Terms yields term ids, Modules turns each term into module ids,
 * and Students turns each module into rows added to one shared adapter. Each request carries the
 * token as a bearer header. A one-second timer, stopped in onDestroy, cancels the dialog on the
 * main thread once progressController has become 1.
 */
package com.draneren.schoolbusattendance;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State shared by onCreate and the inner tasks: the token each request sends, the adapter the
 * Students tasks append to, and the flag the timer polls.
 */
public class Select_Modules_View_Points extends AppCompatActivity {


    //Instantiations...
    PhpLogicPath phpLogicPath = new PhpLogicPath();

    //Intent Values...
    String user_name_global, user_pass_global, user_email_global, token_global, server_status_global;

    //Array adapter..
    ContactAdapter_Map_Student_List contactAdapter_map_student_list;
    /**
     * Bound to the adapter in onCreate; rows are read back through their TextViews on click.
     */
    ListView map_student_list;
    /**
     * Spinner shown while loading; closed by the timer or by its Cancel button.
     */
    ProgressDialog dialog_gloibal;
    /**
     * Starts at 0 and becomes 1 when a Students response has been parsed as far as its students
     * array; never set back. The write and the read both happen on the main thread.
     */
    int progressController;
    /**
     * Timer whose background thread triggers the dialog check once per second.
     */
    Timer timer_ex_check = new Timer();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select__student__before__map);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // An exception anywhere in setup falls into the empty catch at the end, and every step
        // after it is skipped.
        try {

            //Show progress before getting...
            dialog_gloibal = new ProgressDialog(Select_Modules_View_Points.this, AlertDialog.THEME_HOLO_DARK);
            dialog_gloibal.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog_gloibal.setTitle("Please wait a  moment...");
            dialog_gloibal.setMessage("Student list is loading.Please wait a moment!");
            // Dismissing through Cancel does not stop the background tasks; the list still fills.
            dialog_gloibal.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog_gloibal.show();


            //GET INTENT VALUES...
            user_name_global = this.getIntent().getStringExtra("user_name");
            user_pass_global = this.getIntent().getStringExtra("user_pass");
            user_email_global = this.getIntent().getStringExtra("email");
            // A missing token extra is null here, and the equals call below then throws into the
            // outer catch.
            token_global = this.getIntent().getStringExtra("token");


            //ASYNC_SECTION
            if (!token_global.equals("")) {
                //Load terms; each term then loads its modules and their students.
                Terms terms = new Terms();
                // The adapter is assigned after this call but still in time, because task results
                // are delivered on the main thread only after onCreate returns. An empty token
                // skips loading entirely, leaving the flag at 0 and the dialog open until Cancel.
                terms.execute();
            }


            //Student list adapter.
            contactAdapter_map_student_list = new ContactAdapter_Map_Student_List(this, R.layout.spinner_layout_map_student);

            map_student_list = (ListView) findViewById(R.id.map_student_list);

            // The adapter starts empty; each Students response adds its rows.
            map_student_list.setAdapter(contactAdapter_map_student_list);

            // Reads the ids from the tapped row's TextViews rather than from the adapter, so this
            // depends on the row layout spinner_layout_map_student being filled with student id,
            // name and module id.
            map_student_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    TextView student_id, student_name, module_id;

                    student_id = (TextView) view.findViewById(R.id.student_id_map);
                    student_name = (TextView) view.findViewById(R.id.student_name_map);
                    module_id = (TextView) view.findViewById(R.id.module_id_map);

                    // Map_Activity_G_Points receives the trimmed student name, the student id, the
                    // module id as m_id, and the token.
                    Intent intent = new Intent(Select_Modules_View_Points.this, Map_Activity_G_Points.class);

                    intent.putExtra("student_name", student_name.getText().toString().trim());
                    intent.putExtra("student_id", student_id.getText().toString().trim());
                    intent.putExtra("m_id", module_id.getText().toString().trim());
                    intent.putExtra("token", token_global);

                    startActivity(intent);

                }
            });


            //Close the progress dialog every second once students have arrived.
            final Handler handlerExChecker = new Handler();
            // The task runs on the Timer thread and posts to the Handler, which belongs to the
            // main thread because it was created in onCreate; the dialog is therefore touched only
            // on the main thread.
            TimerTask timerTaskBreak = new TimerTask() {
                @Override
                public void run() {
                    handlerExChecker.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Once the flag is 1, cancel runs on each tick until the timer is
                                // cancelled; any exception is swallowed.
                                if (progressController == 1) {
                                    dialog_gloibal.cancel();
                                }

                            } catch (Exception e) {
                            }

                        }
                    });
                }
            };
            // Zero delay and a 1000 ms period; a first Students reply at 1.3 s closes the dialog
            // at the 2 s tick.
            timer_ex_check.schedule(timerTaskBreak, 0, 1000);

        } catch (Exception e) {
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the polling for this screen; running tasks are not cancelled here.
        timer_ex_check.cancel();
    }

    /**
     * Fetches the term list and starts a Modules task for each term id.
     */
    public class Terms extends AsyncTask<String, Void, String> {

        Terms() {
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Background thread; returns the response body, or null if an IOException occurred.
         */
        @Override
        protected String doInBackground(String... params) {

            URL url = null;

            String modules = "";

            try {
                url = new URL("https://transport-portal.example/tms2/api/terms");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                //ADD HEADERS FROM HERE
                conn.setRequestProperty("Authorization", "Bearer " + token_global);
                // Enabled so the form body below can be written.
                conn.setDoOutput(true);
                conn.setDoInput(true);


                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = null;

                // Writer and reader are built only on KitKat or later, where StandardCharsets
                // exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                }

                // Sends id= with an empty value; the Modules and Students tasks send real ids in
                // the same pair.
                String id_encoded = URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8");
                writer.write(id_encoded);


                // Closing flushes the body before the response stream is opened.
                writer.close();
                os.close();

                InputStream in = conn.getInputStream();
                String line = "";

                BufferedReader leave_reader = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // ISO-8859-1 maps each byte to one character.
                    leave_reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
                }
                while ((line = leave_reader.readLine()) != null) {
                    // Line breaks are discarded as lines are appended; JSON parsing does not rely
                    // on them.
                    modules = modules + line;
                }

                leave_reader.close();
                in.close();
                conn.disconnect();

                return modules;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            // Only reached after a caught exception; onPostExecute then gets null.
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        /**
         * Main thread. Parses an object with a terms array of objects carrying id, and starts one
         * Modules task per entry. A null or malformed body, or an entry without id, ends in the
         * catch, and later entries are not processed.
         */
        @Override
        protected void onPostExecute(String result) {

            try {

                Log.d("Test_Token", result);
                JSONObject jsonObject = new JSONObject(result);

                JSONArray jsonArray = jsonObject.getJSONArray("terms");

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject contacts = jsonArray.getJSONObject(i);

                    String t_id = contacts.getString("id");


                    Modules modules = new Modules(t_id);
                    // execute() uses AsyncTask's serial executor, so the queued requests run one
                    // at a time in the order started.
                    modules.execute();

                }


            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }


    /**
     * For one term id, fetches the term details and starts a Students task per module id.
     */
    public class Modules extends AsyncTask<String, Void, String> {
        /**
         * Term id from the terms response; sent as the id value.
         */
        private final String mtermId;

        Modules(String termId) {
            mtermId = termId;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            URL url = null;

            String modules = "";

            try {
                url = new URL("https://transport-portal.example/tms2/api/term_details");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                //ADD HEADERS FROM HERE
                conn.setRequestProperty("Authorization", "Bearer " + token_global);
                conn.setDoOutput(true);
                conn.setDoInput(true);


                OutputStream os = conn.getOutputStream();

                // The body is id= plus the URL-encoded term id; a term id of 12, for example,
                // gives id=12.
                String id_encoded = URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(mtermId, "UTF-8");


                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(id_encoded);


                writer.close();
                os.close();

                InputStream in = conn.getInputStream();
                String line = "";

                // Same decoding and joining as in Terms.
                BufferedReader leave_reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"));
                while ((line = leave_reader.readLine()) != null) {
                    modules = modules + line;
                }

                leave_reader.close();
                in.close();
                conn.disconnect();

                return modules;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        /**
         * Expects a modules array of objects with an id. Three modules start three Students tasks;
         * an error partway through stops further starts without cancelling those already begun.
         */
        @Override
        protected void onPostExecute(String result) {

            try {
                JSONObject modules = new JSONObject(result);
                JSONArray jsonArray = modules.getJSONArray("modules");

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject contacts = jsonArray.getJSONObject(i);
                    String m_id = contacts.getString("id");

                    Log.d("MODULE_ID", m_id);

                    //CALL STUDENTS ASYNC HERE.
                    Students students = new Students(m_id);
                    students.execute();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }

    /**
     * For one module id, fetches its students and adds each as a row to the shared adapter.
     */
    public class Students extends AsyncTask<String, Void, String> {
        /**
         * Sent in the request body and copied onto every row this task adds, where the click
         * handler finds it as m_id.
         */
        private final String mModuleId;

        Students(String modulesId) {
            mModuleId = modulesId;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            URL url = null;

            String students = "";

            try {
                url = new URL("https://transport-portal.example/tms2/api/term_course_students");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                //ADD HEADERS FROM HERE
                conn.setRequestProperty("Authorization", "Bearer " + token_global);
                conn.setDoOutput(true);
                conn.setDoInput(true);


                OutputStream os = conn.getOutputStream();

                // id= followed by the URL-encoded module id.
                String id_encoded = URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(mModuleId, "UTF-8");


                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(id_encoded);


                writer.close();
                os.close();

                InputStream in = conn.getInputStream();
                String line = "";

                BufferedReader leave_reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"));
                while ((line = leave_reader.readLine()) != null) {
                    students = students + line;
                }

                leave_reader.close();
                in.close();
                conn.disconnect();

                return students;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            // A null result makes the parse in onPostExecute throw, so no rows are added and the
            // flag keeps its value.
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(String result) {

            try {
                JSONObject students = new JSONObject(result);
                JSONArray jsonArray = students.getJSONArray("students");

                // Set before the loop, so a response with an empty students array still lets the
                // timer close the dialog; a body without that array leaves the flag unchanged.
                progressController = 1;
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject contacts = jsonArray.getJSONObject(i);
                    // A row missing student_id, name or image throws here and ends the loop;
                    // earlier rows remain in the list.
                    String s_id = contacts.getString("student_id");
                    String s_name = contacts.getString("name");
                    String image_url = contacts.getString("image");

                    // Row built from student id, name, image value and this module id, followed by
                    // eight empty strings. There is no duplicate check, so one student enrolled in
                    // two modules gives two rows.
                    Contacts provider = new Contacts(s_id, s_name, image_url, mModuleId, "", "", "", "", "", "", "", "");
                    contactAdapter_map_student_list.add(provider);
                    Log.d("STUDENT_DATA", s_id + mModuleId);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }

}
