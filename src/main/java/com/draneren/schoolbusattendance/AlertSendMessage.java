/*
 * Lets the user type one message and text it to the parents of each student whose id arrives in
 * the launching intent. The click handler looks up each student's cached record in a
 * shared-preferences file, using keys built from the user's email and the student id. It splits
 * the stored parent-number string into single numbers and starts one SendSMSToEngine task per
 * number. Each task sends the number and message, with the bearer token from the intent, to an
 * HTTP gateway. Its result is only logged, or shown as a failure toast when it is null.
 */
package com.draneren.schoolbusattendance;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AlertSendMessage extends AppCompatActivity {

    /**
     * Shows how many student ids were passed in; it is set once in onCreate.
     */
    TextView count;

    List<String> parentNumberList;

    Button sendMessages;
    EditText editMessageGlobal;

    /**
     * Student ids from the "id_array" extra; each one is combined with the user's email to find
     * that student's cached entries.
     */
    List<String> totalDataId;
    List<String> totalDataNames;

    /**
     * Token sent as a Bearer Authorization header by every SendSMSToEngine request.
     */
    String token_global;
    String user_email_global;

    /**
     * Name of the private preferences file holding the cached student data; the same name must be
     * used wherever those entries are written.
     */
    String sp_student_data_name                 = "gate_keeper_cached_student";
    SharedPreferences sp_student_data;
    SharedPreferences.Editor sp_student_data_editor;
    String sp_student_id_key;
    String sp_student_name_key;
    String sp_student_image_key;
    String sp_student_school_key;
    String sp_student_parent_number_key;
    String sp_student_reg_status_key;
    String sp_student_on_due_post_key;
    String sp_student_term_key;
    String sp_student_service_id_key;
    String sp_student_service_name_key;

    /**
     * Each insert_ helper writes one value under whatever key its matching field holds at that
     * moment, so that key must be built first; apply() stores the change asynchronously.
     */
    private void insert_spsID(String sp_key) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_id_key, sp_key);
        sp_student_data_editor.apply();
    }

    private void insert_spsName(String sp_name) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_name_key, sp_name);
        sp_student_data_editor.apply();
    }

    private void insert_spsSchool(String sp_name) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_school_key, sp_name);
        sp_student_data_editor.apply();
    }

    private void insert_spsImage(String sp_name) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_image_key, sp_name);
        sp_student_data_editor.apply();
    }

    private void insert_spsParentNum(String sp_parent_number) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_parent_number_key, sp_parent_number);
        sp_student_data_editor.apply();
    }

    private void insert_spsRegStatus(String sp_name) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_reg_status_key, sp_name);
        sp_student_data_editor.apply();
    }

    private void insert_spsOnDuePost(String sp_name) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_on_due_post_key, sp_name);
        sp_student_data_editor.apply();
    }

    private void insert_spsTerm(String sp_name) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_term_key, sp_name);
        sp_student_data_editor.apply();
    }

    private void insert_spsService(String sp_name) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_service_id_key, sp_name);
        sp_student_data_editor.apply();
    }

    private void insert_spsServiceName(String sp_name) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_service_name_key, sp_name);
        sp_student_data_editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_send_message);

        // Must be opened before the click handler reads from it.
        sp_student_data = getSharedPreferences(sp_student_data_name, MODE_PRIVATE);

        count                          = (TextView) findViewById(R.id.count);
        parentNumberList               = new ArrayList<>();
        sendMessages                   = (Button) findViewById(R.id.sendMessages);
        editMessageGlobal              = (EditText) findViewById(R.id.editMessageGlobal);
        totalDataId                    = getIntent().getStringArrayListExtra("id_array");
        totalDataNames                 = getIntent().getStringArrayListExtra("name_array");
        token_global                   = getIntent().getStringExtra("token");
        user_email_global              = getIntent().getStringExtra("email");

        // Requires a non-null, non-empty id list, because get(0) is read here.
        Log.d("k_here", totalDataId.get(0));

        count.setText("Selected Students : " + String.valueOf(totalDataId.size()));


        sendMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Students with no cached ID entry are skipped without notice, so the displayed
                // count can be higher than the number of students who get a message.
                for (int i = 0; i < totalDataId.size(); i++) {
                    String student_key = totalDataId.get(i);

                    sp_student_id_key = user_email_global + student_key + "ID";
                    sp_student_name_key = user_email_global + student_key + "NAME";
                    sp_student_image_key = user_email_global + student_key + "IMAGE";
                    sp_student_school_key = user_email_global + student_key + "SCHOOL";
                    sp_student_on_due_post_key = user_email_global + student_key + "ON_DUE";
                    sp_student_parent_number_key = user_email_global + student_key + "PHONE";
                    sp_student_reg_status_key = user_email_global + student_key + "REG_STAT";
                    sp_student_term_key = user_email_global + student_key + "TERM";

                    if (sp_student_data.contains(sp_student_id_key)) {
                        final String s_name = sp_student_data.getString(sp_student_name_key, "");
                        final String parentNumbers = sp_student_data.getString(sp_student_parent_number_key, "");


                        Log.d("kLogFinal", parentNumbers);

                        // Read again for each student, but every student gets the same text.
                        String ready_to_send = editMessageGlobal.getText().toString().trim();

                        // The stored value looks like a JSON array: ["0771","0772"] becomes
                        // "0771","0772" here. Splitting on commas and stripping quotes then yields
                        // 0771 and 0772.
                        String e_format = parentNumbers.replace("[", "").replace("]", "").trim();

                        // A single number has no comma and goes to the else branch. An empty
                        // stored value also goes there and still starts one task, with an empty
                        // number.
                        if(e_format.contains(","))
                        {

                            String[] parentsCollection = e_format.split(",");

                            for (int k = 0; k < parentsCollection.length; k++) {

                                String cNumber = parentsCollection[k].replace("\"","").trim();
                                SendSMSToEngine sendSMSToEngine  = new SendSMSToEngine(cNumber, ready_to_send);
                                // One task per number. On API 11 and later, execute() runs these
                                // tasks one after another on a shared serial executor.
                                sendSMSToEngine.execute();
                            }
                        }
                        else {

                            String cNumber = e_format.replace("\"","").trim();
                            SendSMSToEngine sendSMSToEngine  = new SendSMSToEngine(cNumber, ready_to_send);
                            sendSMSToEngine.execute();

                        }

                    }

                }

            }
        });
    }

    /**
     * Sends one SMS request on a background thread and reports the outcome on the UI thread in
     * onPostExecute. Each instance can be executed only once.
     */
    public class SendSMSToEngine extends AsyncTask<String, Void, String> {

        private final String mNumber;
        private final String mMessage;


        SendSMSToEngine(String number, String message) {

            mNumber = number;
            mMessage = message;

        }

        @Override
        protected String doInBackground(String... methods) {

            // Holds the response body with its line breaks removed, because lines are appended
            // directly.
            String result                                           = "";

            String link =  "https://sms-gateway.example/tms2/api/push_sms";

            try{

                URL url = new URL(link);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("GET");
                // The token comes from the enclosing activity, so this request must be sent while
                // that token is set.
                conn.setRequestProperty("Authorization","Bearer "+ token_global);

                conn.setDoOutput(true);
                conn.setDoInput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));

                // The body is form-encoded. For example, number 0771 and message "Bus late" give
                // number=0771&message=Bus+late.
                String data                                         =   URLEncoder.encode("number", "UTF-8")+"="+URLEncoder.encode(mNumber, "UTF-8")+"&"
                        +URLEncoder.encode("message", "UTF-8")+"="+URLEncoder.encode(mMessage, "UTF-8");

                writer.write(data);
                writer.close();
                os.close();

                // Reading the response is what completes the request. An error status makes this
                // throw IOException, which ends in the null return.
                InputStream inputStream = conn.getInputStream();
                BufferedReader bufferedReader = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));

                String line = "";

                while ( (line = bufferedReader.readLine()) != null ) {
                    result += line;
                }


                bufferedReader.close();
                inputStream.close();
                conn.disconnect();

                return result;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            // Reached only after a caught exception; onPostExecute reads null as a failed send.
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

            // Null after a network failure or an error status from the gateway.
            if (result == null) {
                Toast.makeText(getBaseContext(), "Message sent Failed", Toast.LENGTH_SHORT).show();
                return;
            }
            try{

                // A successful response is only logged; the user gets no confirmation.
                Log.d("push_sms_res", result.toString());

            }catch (Exception e){ e.printStackTrace();}

        }
    }
}
