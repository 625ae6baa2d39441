/*
 * Asks for the password of the user passed in the intent extras and checks it with the login
 * endpoint through JSONParser in UserLoginTask. On an "authorized" reply it returns to the caller
 * with RESULT_OK plus the service id and name it was started with. attemptLogin starts a task only
 * while mAuthTask is empty, and the task clears that field when it completes or is cancelled. When
 * no JSON reply arrives, the screen leaves through onBackPressed with no result.
 */
package com.draneren.schoolbusattendance;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Confirm_Service_Activity extends AppCompatActivity {
    JSONParser jsonParser = new JSONParser();

    private static String base_url = "https://schoolbus.example/tms2/index.php/api/";
    private static String login_route = "login";
    /**
     * Static and shared by all instances of this activity; written only when the reply's status is
     * "authorized".
     */
    public static String token = "";


    private UserLoginTask mAuthTask = null;

    ProgressDialog dialog_login;

    String login_name_global;
    String login_email_global;
    String login_pass_global;
    String server_status;
    String service_id_global;
    String service_name_global;
    String user_name_global;
    Button btnConfirm;
    EditText confirmPassword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_service_);

        try {
            btnConfirm = (Button) findViewById(R.id.btnConfirm);
            confirmPassword = (EditText) findViewById(R.id.confirmPassword);

            //Receive data from other activity
            login_name_global = getIntent().getStringExtra("user_name").trim();
            login_email_global = getIntent().getStringExtra("email").trim();
            service_id_global = getIntent().getStringExtra("service_id").trim();
            service_name_global = getIntent().getStringExtra("service_name").trim();

            btnConfirm.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog_login = new ProgressDialog(Confirm_Service_Activity.this, AlertDialog.THEME_HOLO_DARK);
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
                    attemptLogin();
                }
            });
        } catch (Exception e) {
            // Reached when any of the four extras is missing, since getStringExtra then returns
            // null and trim throws; the screen closes without a result.
            finish();
        }
    }

    private void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }

        // Store values at the time of the login attempt.
        String email = login_email_global.trim();
        String password = confirmPassword.getText().toString().trim();
        login_pass_global = password;


        // Assigning mAuthTask before execute makes further clicks return early until onPostExecute
        // or onCancelled clears it.
        mAuthTask = new Confirm_Service_Activity.UserLoginTask(email, password);
        mAuthTask.execute((Void) null);

    }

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
            // A failed request or a reply that is not JSON gives no object: the else branch in
            // onPostExecute leaves the screen.
            if (json == null) {
                return false;
            }

            try {
                // Status is read before user, so a reply that lacks the user object still sets
                // server_status, though the token is not stored.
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
            // Any reply that parsed as JSON returns true, which leaves the decision to
            // server_status.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the guard first lets the user retry after a rejected password.
            mAuthTask = null;
            dialog_login.cancel();

            if (success) {
                // A reply without a status leaves the screen open with the password field editable.
                if ("authorized".equals(server_status)) {
                    goBackApplication();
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
     * Passes the service id and name from the starting intent back under the same extra keys, so
     * the caller can act on the confirmed service.
     */
    public void goBackApplication() {

        Intent Return_intent = new Intent();

        Return_intent.putExtra("service_id", service_id_global);
        Return_intent.putExtra("service_name", service_name_global);

        setResult(RESULT_OK, Return_intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
