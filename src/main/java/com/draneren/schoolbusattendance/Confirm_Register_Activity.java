/*
 * Asks for the user's password again and checks it with the server's login route, returning an OK
 * result with no data when the server answers "authorized". onCreate takes the email from the
 * starting intent and wires the confirm button. A click shows a spinner dialog and calls
 * attemptLogin, which starts a UserLoginTask unless one is still running. The task's background
 * step posts the credentials and stores the reply's status, user name and token. onPostExecute
 * then runs on the UI thread and calls goRegister on a match, or onBackPressed when no reply came.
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

public class Confirm_Register_Activity extends AppCompatActivity {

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
     * Static, so the value is kept beyond this activity instance and shared by all its instances;
     * it holds the empty string until an "authorized" reply supplies a token.
     */
    public static String token="";
    String bus_serial_global;
    String bus_number_global;
    String gate_id_global;
    String on_due_1;
    String on_due_1_limit;
    String on_due_2;
    String on_due_2_limit;
    String on_due_3;
    String on_due_3_limit;
    String category_global;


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

            // A missing "email" extra makes getStringExtra return null, so trim throws and the
            // catch finishes the activity before the button listener is set.
            login_email_global=getIntent().getStringExtra("email").trim();

            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog_login = new ProgressDialog(Confirm_Register_Activity.this,ProgressDialog.THEME_HOLO_DARK);
                    dialog_login.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dialog_login.setTitle("Please wait moment...");
                    dialog_login.setMessage("Your password is verifying from Sample server." +
                            "Please wait a moment!");
                    dialog_login.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Backing out here gives the caller the default RESULT_CANCELED, as
                            // only goRegister sets a result.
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
        // Returning early while a task exists keeps a double click from sending the password
        // twice; the task's completion and cancel callbacks set the field back to null.
        if (mAuthTask != null) {
            return;
        }

        // Store values at the time of the login attempt.
        String email = login_email_global.trim();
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
                // The user object is fetched as text and re-parsed; if "user" or "userName" is
                // absent, the thrown exception skips the token step, though server_status was
                // already assigned.
                JSONObject after_user=new JSONObject(json.getString("user"));
                user_name_global=after_user.getString("userName");


                if(server_status.equals("authorized")){
                    token=json.getString("token");// token initialize
                }

                Log.d("REST", "status: " + server_status);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // True once a reply came, so success is then decided by the status check in
            // onPostExecute.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mAuthTask = null;
            dialog_login.cancel();

            // Any status other than "authorized" only closes the dialog, leaving the screen open
            // for another attempt.
            if (success) {
                if("authorized".equals(server_status)){
                    goRegister();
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
    public void goRegister(){
        Intent i_complete_register=new Intent();

        // The empty Intent carries no data; the caller learns of success from RESULT_OK alone.
        setResult(RESULT_OK, i_complete_register);
        finish();//close this screen
    }



    //when back pressed
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
