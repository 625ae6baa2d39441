/*
 * Asks for the password of the account whose email arrives in the "email" extra, checks it against
 * the server's login endpoint and reports the outcome to the calling activity. A button click
 * shows a spinner dialog and calls attemptLogin, which starts LoginUpdate; that task form-posts
 * email and password over HttpURLConnection off the main thread and parses the JSON reply on the
 * main thread. An "authorized" status ends the screen through goWhenComplete with RESULT_OK, and
 * any other outcome ends it through onBackPressed. UserLoginTask makes the same check through
 * JSONParser and also stores the user name and a token in shared fields.
 */
package com.draneren.schoolbusattendance;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Confirm_Reset_Activity extends AppCompatActivity {
    JSONParser jsonParser = new JSONParser();

    /**
     * Joined with login_route to give the address UserLoginTask posts to; LoginUpdate posts to its
     * own fixed address instead.
     */
    private static String base_url = "https://schoolbus.example/tms2/index.php/api/";
    private static String login_route = "login";
    /**
     * Static, so every instance of this activity shares one value; it is written only by
     * UserLoginTask, and only for an "authorized" reply.
     */
    public static String token = "";


    /**
     * attemptLogin returns at once while this holds a task; UserLoginTask sets it back to null
     * when it completes or is cancelled.
     */
    private UserLoginTask mAuthTask = null;

    ProgressDialog dialog_login;

    String login_name_global;
    String login_email_global;
    String login_pass_global;
    String server_status;
    String user_name_global;
    Button btnConfirm;
    EditText confirmPassword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_qr_gate_);

        try {
            btnConfirm = (Button) findViewById(R.id.btnConfirm);
            confirmPassword = (EditText) findViewById(R.id.confirmPassword);

            //Receive data from other activity

            login_email_global = getIntent().getStringExtra("email").trim();

            btnConfirm.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog_login = new ProgressDialog(Confirm_Reset_Activity.this, AlertDialog.THEME_HOLO_DARK);
                    dialog_login.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dialog_login.setTitle("Please wait moment...");
                    dialog_login.setMessage("Your password is verifying from EXAMPLECO server.Please wait a moment!");
                    // Cancel dismisses the dialog and leaves with no result set, so the caller
                    // receives RESULT_CANCELED.
                    dialog_login.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onBackPressed();
                            finish();
                        }
                    });

                    dialog_login.show();
                    // The dialog is shown before the request starts, and LoginUpdate cancels it
                    // whatever the reply.
                    attemptLogin();
                }
            });
        } catch (Exception e) {
            // Reached when the "email" extra is missing, because getStringExtra then returns null
            // and trim throws; the screen closes before the button is wired and sets no result.
            finish();
        }
    }

    /**
     * Reads the stored email and the typed password, both trimmed, and hands them to a new
     * LoginUpdate; login_pass_global keeps the password on the activity.
     */
    private void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }

        String email = login_email_global.trim();
        String password = confirmPassword.getText().toString().trim();
        login_pass_global = password;

        new LoginUpdate(email, password).execute();

    }

    /**
     * Checks the login through JSONParser with email and password as form pairs, then stores the
     * reply's status, the nested user's userName and, for an authorized reply, the token.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String mEmail;
        private final String mPassword;

        UserLoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            List<NameValuePair> params_log = new ArrayList<NameValuePair>();
            params_log.add(new BasicNameValuePair("email", mEmail));
            params_log.add(new BasicNameValuePair("password", mPassword));
            String login_url = base_url + login_route;
            JSONObject json = jsonParser.makeHttpRequest(login_url, "POST", params_log);

            try {
                // Status is read first, so a reply without a user object still sets server_status;
                // the catch then skips the token.
                server_status = json.getString("status");
                JSONObject Suser = new JSONObject(json.getString("user"));
                user_name_global = Suser.getString("userName");
                if (server_status.equals("authorized")) {
                    token = json.getString("token");
                }
                Log.d("REST", "status: " + server_status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Every reply that reaches this point returns true, so onPostExecute decides from
            // server_status alone.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mAuthTask = null;
            // The guard is cleared before the status check so that a later click can start a new
            // check.
            dialog_login.cancel();

            if (success) {
                // Any status other than "authorized" keeps the screen open for another try.
                if (server_status.equals("authorized")) {
                    goWhenComplete();
                }
            } else {
                onBackPressed();
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            dialog_login.cancel();
        }
    }

    /**
     * Runs the check that attemptLogin starts. doInBackground returns the raw reply text, or null
     * after a URL or I/O error, and onPostExecute turns that text into the screen's outcome.
     */
    public class LoginUpdate extends AsyncTask<String, Void, String> {

        private final String mEmail;
        private final String mPassword;

        LoginUpdate(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... data) {
            try {
                URL url = new URL("https://schoolbus.example/tms2/api/login");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);
                OutputStream OS = con.getOutputStream();
                BufferedWriter writer = null;
                BufferedReader reader = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    writer = new BufferedWriter(new OutputStreamWriter(OS, StandardCharsets.UTF_8));
                }
                String data_string = URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(mEmail, "UTF-8") + "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(mPassword, "UTF-8");
                writer.write(data_string);
                // Closing the writer flushes the body before getInputStream sends the request and
                // waits for the reply.
                writer.close();
                OS.close();
                // getInputStream throws IOException for an error status such as 401, so such a
                // reply takes the catch path and the method returns null.
                InputStream IS = con.getInputStream();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    reader = new BufferedReader(new InputStreamReader(IS, StandardCharsets.ISO_8859_1));
                }
                String line = "";
                String result = "";
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                reader.close();
                IS.close();
                con.disconnect();
                return result;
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
         * A null result, a reply that is not JSON and any status but "authorized" close the wait
         * dialog and the screen, as "unauthorized" does.
         */
        protected void onPostExecute(String result) {
            try {
                JSONObject object = new JSONObject(result);
                server_status = object.getString("status");
                Log.d("server_status", server_status);
                switch (server_status) {
                    case "authorized":
                        dialog_login.cancel();
                        goWhenComplete();
                        break;
                    case "unauthorized":
                    default:
                        dialog_login.cancel();
                        onBackPressed();
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("LOG_RESA", String.valueOf(e));
                dialog_login.cancel();
                onBackPressed();
            }
        }
    }

    /**
     * Ends the screen with RESULT_OK and an intent with no extras, so the caller learns only that
     * the password was accepted.
     */
    public void goWhenComplete() {
        Intent Return_intent = new Intent();
        setResult(RESULT_OK, Return_intent);
        finish();
    }

    /**
     * Defers to the default, which finishes the activity; every path that leaves through here sets
     * no result, so the caller receives RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
