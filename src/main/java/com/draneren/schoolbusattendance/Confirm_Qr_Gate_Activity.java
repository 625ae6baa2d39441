/*
 * Re-checks the user's password against the server's login route and, once the server replies
 * "authorized", hands the bus and gate details it was started with back to the caller as an OK
 * result. onCreate copies those details from the starting intent into fields and wires the confirm
 * button, whose click shows a spinner dialog and calls attemptLogin. attemptLogin starts at most
 * one UserLoginTask at a time. The task posts email and password on a background thread and stores
 * status, user name and token in fields that onPostExecute reads on the UI thread. A missing reply
 * leaves through onBackPressed, and a matched password ends in goBackApplication.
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

public class Confirm_Qr_Gate_Activity extends AppCompatActivity {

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
     * Static, so the token survives this activity instance and is shared across instances of the
     * class; it is set only when the reply's status is "authorized".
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
    String public_global;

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

            // Only "user_name" and "email" are trimmed, so either one missing throws a
            // NullPointerException and the catch closes the screen; the other extras below may be
            // null and pass through as null.
            login_name_global=getIntent().getStringExtra("user_name").trim();
            login_email_global=getIntent().getStringExtra("email").trim();
            // The login request does not use these values; they are held only so goBackApplication
            // can copy them unchanged into the result.
            bus_number_global=getIntent().getStringExtra("bus_number");
            bus_serial_global=getIntent().getStringExtra("bus_serial");
            gate_id_global=getIntent().getStringExtra("gate_id");
            on_due_1=getIntent().getStringExtra("on_due_1");
            on_due_1_limit=getIntent().getStringExtra("on_due_1_limit");
            on_due_2=getIntent().getStringExtra("on_due_2");
            on_due_2_limit=getIntent().getStringExtra("on_due_2_limit");
            on_due_3=getIntent().getStringExtra("on_due_3");
            on_due_3_limit=getIntent().getStringExtra("on_due_3_limit");
            category_global=getIntent().getStringExtra("category");
            public_global=getIntent().getStringExtra("public");

            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog_login = new ProgressDialog(Confirm_Qr_Gate_Activity.this,ProgressDialog.THEME_HOLO_DARK);
                    dialog_login.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dialog_login.setTitle("Please wait moment...");
                    dialog_login.setMessage("Your password is verifying from Sample server." +
                            "Please wait a moment!");
                    dialog_login.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Cancelling returns the default RESULT_CANCELED with no bus or gate
                            // data, because setResult runs only in goBackApplication.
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
        // Guards against overlapping requests from repeated clicks; the field is cleared again in
        // onPostExecute and onCancelled so the next click can start a fresh attempt.
        if (mAuthTask != null) {
            return;
        }

        // Store values at the time of the login attempt.
        String email = login_email_global.trim();
        // The typed password is trimmed before it is sent, so " abc " is posted as "abc".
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
                // The "user" value is read as text and parsed again as an object; if it or
                // "userName" is missing, the exception skips the token read, while server_status
                // keeps the value set on the line above.
                JSONObject after_user=new JSONObject(json.getString("user"));
                user_name_global=after_user.getString("userName");

                if(server_status.equals("authorized")){
                    token=json.getString("token");// token initialize
                }

                Log.d("REST", "status: " + server_status);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // True once a reply came, so a parse failure shows up only as a null or
            // non-authorized status.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mAuthTask = null;
            dialog_login.cancel();

            // With a reply but a status other than "authorized", nothing happens besides closing
            // the dialog, so the user stays on this screen and can retype the password.
            if (success) {
                if("authorized".equals(server_status)){
                    goBackApplication();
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
    *Returns the bus and gate data as an OK result once the password is confirmed
     */
    public void goBackApplication(){
        Intent i_complete_register=new Intent();
        // Each extra goes back under the same key it arrived with, so the caller reads the result
        // using the names it used to start this screen.
        i_complete_register.putExtra("bus_number",bus_number_global);
        i_complete_register.putExtra("bus_serial",bus_serial_global);
        i_complete_register.putExtra("gate_id",gate_id_global);
        i_complete_register.putExtra("on_due_1",on_due_1);
        i_complete_register.putExtra("on_due_1_limit",on_due_1_limit);
        i_complete_register.putExtra("on_due_2",on_due_2);
        i_complete_register.putExtra("on_due_2_limit",on_due_2_limit);
        i_complete_register.putExtra("on_due_3",on_due_3);
        i_complete_register.putExtra("on_due_3_limit",on_due_3_limit);
        i_complete_register.putExtra("category",category_global);
        i_complete_register.putExtra("public",public_global);

        // RESULT_OK is set only on this path; leaving any other way yields the default
        // RESULT_CANCELED and no data.
        setResult(RESULT_OK, i_complete_register);
        finish();//close this screen
    }

    //when back pressed
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
