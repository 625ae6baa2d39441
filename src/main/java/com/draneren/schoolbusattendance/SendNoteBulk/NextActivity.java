/*
 * Sends one SMS request per parent phone number of each student selected in KAdapter_CheckList's
 * static list, using a subject and message typed by the user. The numbers are read from
 * SharedPreferences under a key made of the email, the student ID and "PHONE"; the stored value is
 * a bracketed, quoted, comma-separated list. onCreate counts the numbers first to fix the expected
 * total. The button then starts one SendSMSToEngine per number, and each task's callback appends
 * to current_progress_data and to the sent or failed list. A one-second timer turns that count
 * into a percentage and, at 100, opens AlertSentSuccess with both totals and finishes.
 */
package com.draneren.schoolbusattendance.SendNoteBulk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.draneren.schoolbusattendance.R;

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

import org.json.JSONObject;

public class NextActivity extends AppCompatActivity {
    EditText mSubject, mContent;
    Button btnSendAll;
    /**
     * Holds every parent number found when the screen opens, repeats included; only its size is
     * used, as the number of responses to wait for.
     */
    List<String> detectLengthOfData;
    String token_global, user_email_global, student_id_global;
    /**
     * Names the preference file that holds cached student data, including each student's parent
     * numbers.
     */
    String sp_student_data_name = "gate_keeper_cached_student";
    String sp_student_id_key, sp_student_name_key, sp_student_term_key, sp_student_school_key, sp_student_parent_number_key, sp_student_image_key, sp_student_service_id_key, sp_student_on_due_post_key, sp_student_reg_status_key, sp_student_service_name_key;
    SharedPreferences sp_student_data;
    SharedPreferences.Editor sp_student_data_editor;


    /**
     * Each list gets one entry per response whose status is "true" or "false" respectively; their
     * sizes become the totals shown by AlertSentSuccess.
     */
    List<String> sentCount, failedCount;


    ProgressBar progressBarSending;
    TextView progressText;
    /**
     * Gets one entry per finished request, whatever its outcome; its size divided by
     * total_length_of_data gives the progress fraction.
     */
    List<String> current_progress_data;
    /**
     * Kept as a float so the progress division is fractional rather than integer.
     */
    float total_length_of_data;
    Timer timerExChecker;

    private TextView tv;

    /**
     * Each insert_sps* method opens a new editor, stores one string under the current value of its
     * matching key field and commits it asynchronously with apply(). The key field must already
     * hold the intended key before the call.
     */
    private void insert_spsID(String ID) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_id_key, ID);
        sp_student_data_editor.apply();
    }

    private void insert_spsName(String Name) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_name_key, Name);
        sp_student_data_editor.apply();
    }

    private void insert_spsSchool(String SchoolName) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_school_key, SchoolName);
        sp_student_data_editor.apply();
    }

    private void insert_spsImage(String imageURL) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_image_key, imageURL);
        sp_student_data_editor.apply();
    }

    private void insert_spsParentNum(String ParentNum) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_parent_number_key, ParentNum);
        sp_student_data_editor.apply();
    }

    private void insert_spsRegStatus(String RegStatus) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_reg_status_key, RegStatus);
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


    private void insert_spsService(String ServiceID) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_service_id_key, ServiceID);
        sp_student_data_editor.apply();
    }

    private void insert_spsServiceName(String Name) {
        sp_student_data_editor = sp_student_data.edit();
        sp_student_data_editor.putString(sp_student_service_name_key, Name);
        sp_student_data_editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_next);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        sp_student_data = getSharedPreferences(sp_student_data_name, MODE_PRIVATE);
        mSubject = findViewById(R.id.mSubject);
        mContent = findViewById(R.id.mContent);

        btnSendAll = findViewById(R.id.btnSendAll);

        detectLengthOfData = new ArrayList<>();


        progressBarSending = findViewById(R.id.progressBarSending);
        progressText = findViewById(R.id.progressText);
        current_progress_data = new ArrayList<>();

        progressBarSending.setProgress(0);
        sentCount = new ArrayList<>();
        failedCount = new ArrayList<>();


        // Both extras come from SendBulkMain. The email forms part of each preference key below,
        // and the token is sent as the bearer credential on each request.
        user_email_global = getIntent().getStringExtra("email");
        token_global = getIntent().getStringExtra("token");

        // count every parent number that will receive a message
        for (int i = 0; i < KAdapter_CheckList.KBridgeCheckLIstArrayList.size(); i++) {

            if (KAdapter_CheckList.KBridgeCheckLIstArrayList.get(i).getSelected()) {
                student_id_global = KAdapter_CheckList.KBridgeCheckLIstArrayList.get(i).getStudentID().trim();

                // The key is the email, the student ID and the text PHONE run together, so the
                // same student has separate cached numbers for each signed-in email.
                sp_student_parent_number_key = user_email_global + student_id_global + "PHONE";

                if (sp_student_data.contains(sp_student_parent_number_key)) {
                    // A stored value such as ["0701","0702"] has its brackets stripped and is
                    // split on commas; each part loses its quotes and is trimmed, giving 0701 and
                    // 0702. A value without a comma counts as one number, so "[]" adds a single
                    // empty string.
                    String children = sp_student_data.getString(sp_student_parent_number_key, "").replace("[", "").replace("]", "").trim();

                    if (children.contains(",")) {
                        String[] splitData = children.split(",");
                        for (int loopChild = 0; loopChild < splitData.length; loopChild++) {
                            String parentPhoneNumber = splitData[loopChild].replace("\"", "").trim();
                            detectLengthOfData.add(parentPhoneNumber);
                        }
                    } else {
                        String sp_parent_number = children.replace("\"", "").trim();
                        detectLengthOfData.add(sp_parent_number);
                    }
                }


            }
        }

        // The total is fixed here, so the send loop must reach the same numbers for progress to
        // land on exactly 100%. With no numbers, 0/0 in float is NaN, Math.round gives 0, and the
        // timer never opens the result screen.
        total_length_of_data = detectLengthOfData.size();
        btnSendAll.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                // Only the content is required; the subject may be empty.
                if (mContent.getText().toString().trim().equals("")) {
                    Toast.makeText(getBaseContext(), "Please fill content!", Toast.LENGTH_LONG).show();
                } else {
                    // One send per screen: a second tap would message every parent again.
                    btnSendAll.setEnabled(false);
                    // Subject and content are joined by a blank line, so an empty subject leaves
                    // the message starting with two line breaks.
                    String merge = mSubject.getText().toString().trim() + "\n\n" + mContent.getText().toString().trim();
                    // Walks the selected students again and splits their stored numbers the same
                    // way as the counting loop, starting one SendSMSToEngine per number. Tasks
                    // started with execute() run one at a time on AsyncTask's default serial
                    // executor.
                    for (int i = 0; i < KAdapter_CheckList.KBridgeCheckLIstArrayList.size(); i++) {

                        if (KAdapter_CheckList.KBridgeCheckLIstArrayList.get(i).getSelected()) {
                            student_id_global = KAdapter_CheckList.KBridgeCheckLIstArrayList.get(i).getStudentID();

                            sp_student_parent_number_key = user_email_global + student_id_global + "PHONE";
                            if (sp_student_data.contains(sp_student_parent_number_key)) {
                                String children = sp_student_data.getString(sp_student_parent_number_key, "").replace("[", "").replace("]", "").trim();

                                if (children.contains(",")) {
                                    String[] splitData = children.split(",");
                                    for (int loopChild = 0; loopChild < splitData.length; loopChild++) {
                                        String parentPhoneNumber = splitData[loopChild].replace("\"", "").trim();

                                        new SendSMSToEngine(parentPhoneNumber, merge).execute();
                                    }
                                } else {
                                    String sp_parent_number = children.replace("\"", "").trim();
                                    new SendSMSToEngine(sp_parent_number, merge).execute();
                                }
                            }
                        }
                    }
                }


            }
        });

        // This Handler is built on the main thread in onCreate, so the runnables posted to it run
        // there. The Timer fires on its own thread, which is why each tick is posted here instead
        // of touching the views directly.
        Handler handlerExChecker = new Handler();


        timerExChecker = new Timer();
        timerExChecker.schedule(new TimerTask() {
            @Override
            public void run() {
                handlerExChecker.post(new Runnable() {
                    @Override
                    public void run() {
                        try {


                            // For example, 3 of 4 responses recorded gives 0.75, so the bar is set
                            // to 75 and the text reads "75 % ".
                            float length_current = current_progress_data.size() / total_length_of_data;

                            float percentVal = length_current * 100;
                            progressBarSending.setProgress(Math.round(percentVal));
                            progressText.setText(String.valueOf(Math.round(percentVal))+" % ");
                            Log.d("length_current",String.valueOf(percentVal));


                            // Reached when every expected request has recorded a response; one
                            // that fails or returns no JSON is counted as failed.
                            if(percentVal>=100){
                                Intent intToAlertSMS = new Intent(NextActivity.this,AlertSentSuccess.class);
                                intToAlertSMS.putExtra("sent",String.valueOf(sentCount.size()));
                                intToAlertSMS.putExtra("failed",String.valueOf(failedCount.size()));
                                NextActivity.this.startActivity(intToAlertSMS);


                                // Cancelling before finish stops further ticks, which would
                                // otherwise start the result screen again each second until
                                // onDestroy.
                                timerExChecker.cancel();
                                finish();
                            }

                        } catch (Exception e) {
                            // Any exception during a tick closes this screen without showing the
                            // result screen.
                            finish();

                        }


                    }
                });
            }
        }, 0, 1000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer thread so it no longer posts ticks for a destroyed screen, including
        // when the user leaves before every response is in.
        timerExChecker.cancel();
    }


    /**
     * An inner, non-static task: it reads token_global and appends to the activity's progress and
     * result lists. The annotation silences lint's warning about an AsyncTask holding its
     * activity.
     */
    @SuppressLint("StaticFieldLeak")
    public class SendSMSToEngine extends AsyncTask<String, Void, String> {

        /**
         * Each task holds one number and one message; every task of a send gets the same merged
         * message text.
         */
        private final String mNumber, mMessage;

        SendSMSToEngine(String number, String message) {
            mNumber = number;
            mMessage = message;
        }


        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                //Connect to the website
                URL url = new URL("https://schoolbus.example/tms2/api/push_sms");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();


                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Bearer " + token_global);
                connection.setDoOutput(true);
                connection.setDoInput(true);

                //Send data to the website

                OutputStream outputStream = connection.getOutputStream();    //create an OutputStream

                BufferedWriter bufferedWriter = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                }
                // The body is form-encoded: number 0701 with message "Hi there" becomes
                // number=0701&message=Hi+there, and the line breaks from the merge become %0A.
                bufferedWriter.write(URLEncoder.encode("number", "UTF-8") + "=" + URLEncoder.encode(mNumber, "UTF-8") + "&" +
                        URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(mMessage, "UTF-8"));
                bufferedWriter.close();
                outputStream.close();

                //Receive input from the website
                InputStream inputStream = connection.getInputStream();

                BufferedReader bufferedReader = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                }

                String result = "";
                String line;
                // Lines are joined without separators, which a single JSON reply tolerates.
                while ((line = bufferedReader.readLine()) != null) {          //read each line returned from website
                    result += line;                                         //repeat until every line of code for the site has been read
                }

                bufferedReader.close();
                inputStream.close();                //close all instances opened to connect the website
                connection.disconnect();

                return result;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Null means the request failed; the callback then throws on null and counts the
            // response as failed.
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }


        @Override
        protected void onPostExecute(String data) {//GET THE DATA

            try {

                Log.d("push_sms_res", data.toString() + " - " + mNumber + " - " + mMessage);

                // The "status" field is read before the response is recorded. A reply that is not
                // JSON or lacks status therefore throws first and is recorded once, in the catch,
                // as failed.
                JSONObject jsonObject = new JSONObject(data);
                String sms_status = jsonObject.getString("status");

                current_progress_data.add(data);

                // getString also returns the text of a JSON boolean, so true and "true" both count
                // as sent. Any other status still advances progress but adds to neither total.
                switch (sms_status) {
                    case ("true"):
                        sentCount.add("ok");
                        break;
                    case ("false"):
                        failedCount.add("failed");
                        break;
                }


            } catch (Exception e) {
                e.printStackTrace();
                // String.valueOf records a failed request's null as "null", so that request still
                // advances progress.
                current_progress_data.add(String.valueOf(data));
                failedCount.add("failed");
            }
        }
    }
}
