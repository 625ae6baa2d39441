/*
 * Asks the signed-in user to type their password again and checks it against the server's login
 * route before returning an OK result. onCreate reads the email from the starting intent and wires
 * the confirm button. A click shows a spinner dialog and calls attemptLogin, which starts a
 * UserLoginTask unless one is already running. The task posts the email and password on a
 * background thread and records the returned status, user name and token. Back on the UI thread,
 * onPostExecute calls goWhenComplete when the status is "authorized", or leaves through
 * onBackPressed when no reply arrived.
 */
package com.draneren.schoolbusattendance;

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

public class Confirm_QR_Activity extends AppCompatActivity {

    //for REST
    JSONParser jsonParser = new JSONParser();
    private static String base_url = "https://schoolbus.example/tms2/index.php/api/";
    private static String login_route = "login";

    String server_status;
    String user_name_global;
    String login_name_global; // user name
    String login_email_global;
    String login_pass_global;
    /**
     * Static, so a token saved here outlives this activity instance and is shared by every
     * instance of the class; it stays empty until a reply with status "authorized" is parsed.
     */
    public static String token="";


    //for progressdialog
    ProgressDialog dialog_login;//for login

    Button btnConfirm;
    EditText confirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_qr_gate_);

        try{
            btnConfirm=(Button)findViewById(R.id.btnConfirm);
            confirmPassword=(EditText)findViewById(R.id.confirmPassword);

            // getStringExtra gives null when the "email" extra is absent, so trim throws and the
            // catch below closes the screen before the button gets a listener.
            login_email_global=getIntent().getStringExtra("email").trim();

            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog_login = new ProgressDialog(Confirm_QR_Activity.this,ProgressDialog.THEME_HOLO_DARK);
                    dialog_login.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dialog_login.setTitle("Please wait moment...");
                    dialog_login.setMessage("Your password is verifying from Sample server." +
                            "Please wait a moment!");
                    dialog_login.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Leaving this way returns the default RESULT_CANCELED, since
                            // setResult is called only on the success path.
                            onBackPressed();
                            finish();
                        }
                    });
                    dialog_login.show();
                    attemptLogin();
                }
            });

        }catch (Exception e){
            finish();
        }


    }



    private UserLoginTask mAuthTask = null;

    private void attemptLogin() {
        // The null check stops a second click from starting a second request while one is in
        // flight; onPostExecute and onCancelled both reset the field so a later click can retry.
        if (mAuthTask != null) {
            return;
        }

        // Store values at the time of the login attempt.
        String email = login_email_global.trim();
        // Leading and trailing spaces are dropped before sending, e.g. " abc " is posted as "abc".
        login_pass_global = confirmPassword.getText().toString().trim();

        // perform the user login attempt.
        mAuthTask = new UserLoginTask(email, login_pass_global);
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
            List<NameValuePair> params2=new ArrayList<NameValuePair>();
            params2.add(new BasicNameValuePair("email", mEmail));
            params2.add(new BasicNameValuePair("password", mPassword));
            String get_new_uri=base_url+login_route;
            //getting JSON Object
            JSONObject json=jsonParser.makeHttpRequest(get_new_uri,"POST",params2);
            // A failed request gives no object: the else branch in onPostExecute leaves the screen.
            if (json == null) {
                return false;
            }
            try {
                server_status=json.getString("status");
                // getString returns a nested object as its JSON text, so it is parsed again here;
                // a missing "user" or "userName" throws before the token is read, while
                // server_status keeps the value already set.
                JSONObject after_user=new JSONObject(json.getString("user"));
                user_name_global=after_user.getString("userName");


                if(server_status.equals("authorized")){
                    token=json.getString("token");// token initialize
                }

                Log.d("REST", "status: " + server_status);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mAuthTask = null;
            dialog_login.cancel();

            // A reply whose status is anything but "authorized" does nothing here, so the screen
            // stays open with the dialog closed and the user can try again.
            if (success) {
                if("authorized".equals(server_status)){
                    goWhenComplete();
                }

            } else {
                onBackPressed();//if not successful

            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            dialog_login.cancel();
            //it will be called when onCancel
        }
    }



    /*
    *Returns an OK result once the password is confirmed
     */
    public void goWhenComplete(){
        Intent i_complete_register=new Intent();
        // The Intent carries no extras; the RESULT_OK code alone tells the caller that the
        // password matched.
        setResult(RESULT_OK,i_complete_register);
        finish();//close this screen
    }

    //when back pressed
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
