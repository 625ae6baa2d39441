/*
 * Asks the user to re-enter their password before logging out and checks it against the server's
 * login route. On a button press it shows a progress dialog and starts an AsyncTask. The task
 * posts the email and password through JSONParser in the background and reads the reply's status,
 * user name and token. When the status is "authorized", it sends an "off" command to
 * Share_Location_Data_Service and opens Login_Activity. The mAuthTask field stops a second request
 * from starting while one is running.
 */
package com.draneren.schoolbusattendance;

import android.app.ProgressDialog;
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

public class Logout_Activity extends AppCompatActivity {

    JSONParser jsonParser = new JSONParser();
    private static String base_url = "https://school-bus.example/tms2/index.php/api/";
    private static String login_route = "login";
    String login_email_global,login_pass_global,user_name_global,login_name_global,server_status;
    private UserLoginTask mAuthTask = null;
    EditText logoutPassword;
    ProgressDialog dialog_login;
    Button btnLogOutApp;
    /**
     * Public and static, so other classes can read it; it is replaced only when a reply says
     * "authorized".
     */
    public static String token = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout_);

        try{
            btnLogOutApp = (Button)findViewById(R.id.btnLogOutApp);
            logoutPassword = (EditText)findViewById(R.id.logoutPassword);
            // Calling trim() on a missing extra throws, and the catch below then closes the
            // activity.
            login_name_global = getIntent().getStringExtra("user_name").trim();
            login_email_global = getIntent().getStringExtra("email_global").trim();

            btnLogOutApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try{
                        // when clicked, verify the password; an authorized reply logs out.
                        dialog_login = ProgressDialog.show(Logout_Activity.this, "Please wait moment...", "Your password is verifying from TMS server.Please wait a moment!", true, true);
                        attemptLogin();

                    }
                    catch (Exception ee){
                        finish();
                    }
                }
            });


        }
        catch (Exception ee){
            finish();
        }
    }

    private void attemptLogin() {
        // A request is already running, so this press is ignored until onPostExecute or
        // onCancelled clears the field.
        if (mAuthTask != null) {
            return;
        }

        String email = login_email_global.trim();
        login_pass_global = logoutPassword.getText().toString().trim();

        // The email and password are captured now, so edits made while the request runs do not
        // affect it.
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

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("email", mEmail));
            nameValuePair.add(new BasicNameValuePair("password", mPassword));
            String url = base_url + login_route;
            // Runs on the background thread; the call blocks until the server replies or fails.
            JSONObject json = jsonParser.makeHttpRequest(url, "POST", nameValuePair);
            // A null result means no parseable reply, which reaches onPostExecute as false.
            if (json == null) {
                return false;
            }
            try
            {

                // Status is read before the nested user object, so a reply that lacks "user" still
                // keeps its status while the token is skipped.
                server_status = json.getString("status");

                // "user" is a nested object, read through its string form and parsed again.
                JSONObject  myObject=new JSONObject(json.getString("user"));
                user_name_global = myObject.getString("userName");

                if(server_status.equals("authorized")){

                    token = json.getString("token");
                }

                Log.d("REST", json.toString());

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

             // Any parsed reply counts as success here, whatever its status; onPostExecute decides
             // based on server_status.
             return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the guard lets the user try again after any outcome.
            mAuthTask = null;

            dialog_login.cancel();

            if (success) {
                // Calling equals on the literal handles a null status; any status other than
                // "authorized" only closes the dialog and leaves the screen open for another try.
                if("authorized".equals(server_status)){

                    logOutApplication();
                }

            } else {

                // No reply at all closes this screen through the normal back handling.
                onBackPressed();
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            dialog_login.cancel();

        }
    }

    public void logOutApplication(){

        // Tells the location service to stop by passing the "off" command as an extra.
        Intent i=new Intent(Logout_Activity.this,Share_Location_Data_Service.class).putExtra("command","off");
        startService(i);

        Intent f=new Intent(Logout_Activity.this,Login_Activity.class);
        startActivity(f);

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
