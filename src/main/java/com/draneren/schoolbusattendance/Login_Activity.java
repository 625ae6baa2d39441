/*
 * Login screen that opens its private SharedPreferences stores in onCreate, wires the clear-data
 * and login buttons, and on every start checks location providers and the network before logging
 * in again with saved credentials. Login runs through LoginUpdate, an AsyncTask that posts the
 * email and password as a form and, on an "authorized" status, opens one of three screens
 * depending on whether cached gate data exists for that email. Two once-a-second timers in
 * onCreate drive a license dialog and then a one-time notification settings screen, whose result
 * codes are written back into the stores. The fields carry state between these callbacks, so the
 * stores and views must be set up in onCreate before onStart, the timers or any click read them.
 */
package com.draneren.schoolbusattendance;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.MANAGE_DOCUMENTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.SEND_SMS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * The fields below mostly pair a SharedPreferences file name with one key and a few small helpers
 * around it; every store is opened in MODE_PRIVATE in onCreate.
 */
public class Login_Activity extends AppCompatActivity {


    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Public and static, so other classes can open the gate and service stores by the same file
     * names.
     */
    public static final String sharedGateName="shared_gate_name";
    public static final String sharedServiceName="shared_service_name";


    EditText loginEmail,loginPass;
    String login_email,login_pass;
    Button btn_Go_Log;
    /**
     * File holding the saved email and password under keyValueLoginName and keyValueLoginPass.
     */
    public static final String MyPREFERENCESLogin = "MyLogin" ;
    SharedPreferences sharedpreferences;
    private static String base_url="https://tms-server.example/tms2/index.php/api/";
    private static String login_route="login";

    ImageButton clearDataText;
    /**
     * Created only when the login button is clicked, so it stays null for the auto-login that
     * onStart starts.
     */
    ProgressDialog dialog_login;


    SharedPreferences.Editor editor;
    String login_email_saved,login_pass_saved,login_reg_saved;
    public static final String shared_preference_license_agreement="license_agreement";
    SharedPreferences sharedPreferences_license_agreement;
    SharedPreferences.Editor editor_license_agreement;


    /**
     * While this store lacks cacheNotificationLoadedKey, the notification timer in onCreate opens
     * the notification settings screen; clearing the store on reset lets it appear again.
     */
    SharedPreferences cacheNotificationLoaded;
    SharedPreferences.Editor cacheNotificationLoadedEditor;
    String cacheNotificationLoadedName="n_s_loaded";
    String cacheNotificationLoadedKey="loadedKey";
    /**
     * apply makes the value readable in memory at once and writes it to disk in the background.
     */
    public void insertNotificationWindowLoadedStatus(String key,String value){
        cacheNotificationLoadedEditor=cacheNotificationLoaded.edit();
        cacheNotificationLoadedEditor.putString(key,value);
        cacheNotificationLoadedEditor.apply();
    }
    /**
     * Returns the empty string when the key is missing; because presence is checked first, the "N"
     * fallback is not reached for a missing key.
     */
    public String retriveNotificationWindowStatus(String key){
        String data="";
        if(cacheNotificationLoaded.contains(key)){
            data=  cacheNotificationLoaded.getString(key,"N");
        }
        return data;
    }
    /**
     * Clears every key in the store, not just one.
     */
    public void clearNotificationWindowStatusData(){
        cacheNotificationLoadedEditor=cacheNotificationLoaded.edit();
        cacheNotificationLoadedEditor.clear();
        cacheNotificationLoadedEditor.apply();
    }



    SharedPreferences sp_run_qr;
    SharedPreferences.Editor sp_run_qr_editor;
    /**
     * Its key string equals the share-location key, but the two live in different files, so they
     * do not overwrite each other.
     */
    String  sp_run_qr_name="qr";
    String  sp_run_qr_key="sp_share_location_run";
    public void insertQrOpinion( String value){
        sp_run_qr_editor=sp_run_qr.edit();
        sp_run_qr_editor.putString(sp_run_qr_key,value);
        sp_run_qr_editor.apply();
    }
    /**
     * Returns "normal" when nothing has been stored.
     */
    public String retriveQrOpinion(){
        String data="normal";
        if(sp_run_qr.contains(sp_run_qr_key)){
            data= sp_run_qr.getString(sp_run_qr_key,"normal");
        }
        return data;
    }
    public void clearQrOpinion(){
        sp_run_qr_editor=sp_run_qr.edit();
        sp_run_qr_editor.clear();
        sp_run_qr_editor.apply();
    }








    /**
     * Set in onCreate after the timers are scheduled; the timers' work is posted to the
     * main-thread Handler and runs only after onCreate returns, so the license dialog sees both
     * strings set.
     */
    String licence_paragraph,license_header;


    SharedPreferences sp_run_share_location;
    SharedPreferences.Editor sp_run_share_location_editor;
    String  sp_run_share_location_name="share_location";
    String  sp_run_share_location_key="sp_share_location_run";
    public void insertShareLocationOpinion( String value){
        sp_run_share_location_editor=sp_run_share_location.edit();
        sp_run_share_location_editor.putString(sp_run_share_location_key,value);
        sp_run_share_location_editor.apply();
    }
    /**
     * Returns "normal" when nothing has been stored.
     */
    public String retriveShareLocationOpinion(){
        String data="normal";
        if(sp_run_share_location.contains(sp_run_share_location_key)){
            data= sp_run_share_location.getString(sp_run_share_location_key,"normal");
        }
        return data;
    }
    public void clearShareLocationOpinion(){
        sp_run_share_location_editor=sp_run_share_location.edit();
        sp_run_share_location_editor.clear();
        sp_run_share_location_editor.apply();
    }



    /**
     * Only the presence of is_data_here_key is tested: in onPostExecute it chooses
     * Main_Menu_Activity over Middle_Activity_Cache_QR.
     */
    SharedPreferences is_data_here;
    String is_data_here_name="is_data_here";
    String is_data_here_key="is_data_here_key";
    SharedPreferences.Editor is_data_here_editor;
    
    SharedPreferences sharedNotifyLocationCode;
    String sharedNotifyLocationCodeName="Notify_Location_Code";
    String sharedNotifyLocationCodeKey="Notify_Loc_Key";
    SharedPreferences.Editor sharedNotifyLocationCodeEditor;
    
    public void InsertNotifyLocationCode(String value){
        sharedNotifyLocationCodeEditor=sharedNotifyLocationCode.edit();
        sharedNotifyLocationCodeEditor.putString(sharedNotifyLocationCodeKey,value);
        sharedNotifyLocationCodeEditor.apply();
    }
    /**
     * The argument is not read; the whole store is cleared.
     */
    public void ClearNotifyLocationCode(String value){
        sharedNotifyLocationCodeEditor=sharedNotifyLocationCode.edit();
        sharedNotifyLocationCodeEditor.clear();
        sharedNotifyLocationCodeEditor.apply();
    }





    //Data from shared prefs
    SharedPreferences sharedGate,sharedService,sharedLocationCode;
    /**
     * Editors are fetched again before each write, so a stale editor is never reused.
     */
    SharedPreferences.Editor sharedGateEditor,sharedServiceEditor,sharedLocationCodeEditor;
    String sharedServiceIdKey,sharedServiceNameKey;
    String gate_idG,categoryG,bus_serialG;


    String sharedBusNumberKey,sharedeBusSerialKey,sharedGateIdKey,sharedCategoryKey;
    String sharedOnDue_1_Key,sharedOnDue_1_limitKey,sharedOnDue_2_Key,sharedOnDue_2_limitKey,sharedOnDue_3_Key,sharedOnDue_3_limitKey;
    String sharedPublicKey,sharedGuardianTypeKey;
    String vin_global;
    /**
     * The email and password come trimmed from attemptLogin; the user fields are filled from the
     * server reply in onPostExecute.
     */
    String email_address_global,password_global,user_name_global,user_for_text_messages,institute_code,guardian_type_global;
    /**
     * Public and static so other classes can read the last token; it stays "" until a reply with a
     * token arrives.
     */
    public static String token_global="";
    String server_status;
    String conditionIntent;
    /**
     * Read from sharedGate under the per-email keys and forwarded as extras.
     */
    String  on_due_1,on_due_2,on_due_3,on_due_1_limit,on_due_2_limit,on_due_3_limit;
    String public_global;



    String  share_location_enable_code;
    String  notify_location_enable_code;

    /**
     * The SMS and notification codes are read from this file when forwarding cached sessions.
     */
    SharedPreferences  sharedPreferencesSmsNotifications;
    SharedPreferences.Editor  sharedPreferencesEditorSmsNotifications;
    String sharedPreferencesSmsNotificationsName="NOTIFICATION_SMS";
    String sharedPreferencesSmsNotificationsKeySMS="SMS";
    String sharedPreferencesSmsNotificationsKeyNotification="NOT";
    String sharedLocationCodeName="LOCATION_CODE";
    /**
     * The key starts with a space, and any reader of this store must use the same exact string.
     */
    String  sharedLocationCodeKey=" LOC_KEY";
    /**
     * Both default to "0" and are replaced only by a RESULT_OK reply to request 99.
     */
    String sms_enable_code_global="0";
    String notification_enable_code_global="0";




    String cacheBlueDeviceName="blue_device";
    String cacheBlueDeviceKey="blue_key";
    SharedPreferences cacheBlueDevice;
    SharedPreferences.Editor cacheBlueDeviceEditor;
    /**
     * Stores a string under the caller's key in the bluetooth device file.
     */
    public void insertBlueDevice(String key,String value){
        cacheBlueDeviceEditor=cacheBlueDevice.edit();
        cacheBlueDeviceEditor.putString(key,value);
        cacheBlueDeviceEditor.apply();
    }
    /**
     * Returns "" when the key is absent.
     */
    public String retriveBlueDevice(String key){
        String data="";
        if(cacheBlueDevice.contains(key)){
            data= cacheBlueDevice.getString(key,"");
        }
        return data;
    }
    /**
     * Removes every entry in the bluetooth device file.
     */
    public void clearBletoothDeviceData(){
        cacheBlueDeviceEditor=cacheBlueDevice.edit();
        cacheBlueDeviceEditor.clear();
        cacheBlueDeviceEditor.apply();
    }



    String sharedTakePhotoKey="TAKE_PHOTO_GLOBAL";
    /**
     * Only the presence of this key marks the license as accepted; the stored value,
     * license_identifier, is not read back.
     */
    String license_key_value_shared_pref="LICENSE_KEY_SHARED_PREF";
    String license_identifier="IDENTIFIER";



    String keyValueLoginName="LOGIN_NAME";
    String keyValueLoginPass="LOGIN_PASS";
    /**
     * LOGIN_REG is only read, with an empty default.
     */
    String keyValueLoginReg="LOGIN_REG";
    @Override
    protected void onStart() {
        super.onStart();
        isLocationServicesThere();
        if(isNetworkStatusAvialable(getBaseContext())){
            retreiveLoginData();
            btn_Go_Log.setEnabled(true);
        }else{
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.network_checker_header));
            builder.setMessage(getResources().getString(R.string.network_checker));


            // OK sends the user to the home screen through the overridden onBackPressed, which
            // does not finish this activity.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onBackPressed();
                    btn_Go_Log.setEnabled(false);

                }
            });

            AlertDialog dialog=builder.create();
            dialog.show();
            btn_Go_Log.setEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_super);
        // Runs full screen with the soft keyboard hidden on entry.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        try {


            // All stores are opened before the timers, handlers and onStart use them; a store left
            // unopened would fail on first use.
            sharedPreferences_license_agreement=getSharedPreferences(shared_preference_license_agreement,MODE_PRIVATE);
            sharedGate=getSharedPreferences(sharedGateName,MODE_PRIVATE);
            sharedService=getSharedPreferences(sharedServiceName,MODE_PRIVATE);
            sharedPreferencesSmsNotifications=getSharedPreferences(sharedPreferencesSmsNotificationsName,MODE_PRIVATE);
            sharedLocationCode=getSharedPreferences(sharedLocationCodeName,MODE_PRIVATE);
            sharedNotifyLocationCode=getSharedPreferences(sharedNotifyLocationCodeName,MODE_PRIVATE);
            is_data_here=getSharedPreferences(is_data_here_name,MODE_PRIVATE);
            sp_run_share_location=getSharedPreferences(sp_run_share_location_name,MODE_PRIVATE);
            sp_run_qr=getSharedPreferences(sp_run_qr_name,MODE_PRIVATE);
            cacheBlueDevice=getSharedPreferences(cacheBlueDeviceName,MODE_PRIVATE);
            cacheNotificationLoaded=getSharedPreferences(cacheNotificationLoadedName,MODE_PRIVATE);


            // Once the license is accepted, show the notification settings screen a single time
            final Handler handlerNotoficationWindow=new Handler();
            final Timer timerNotificationWindow=new Timer();

            // Period 1000 with delay 0: the first tick comes at once, then one each second.
            // TimerTask runs on the timer's own thread, so the work is posted to the main-thread
            // Handler before touching the UI.
            timerNotificationWindow.schedule(new TimerTask() {
                @Override
                public void run() {
                    handlerNotoficationWindow.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Needs the license key to be stored and the loaded marker to be
                                // absent; before the license is accepted, this check keeps failing
                                // and the timer keeps ticking.
                                if(sharedPreferences_license_agreement.contains(license_key_value_shared_pref) && !cacheNotificationLoaded.contains(cacheNotificationLoadedKey)){
                                    Intent intent=new Intent(Login_Activity.this,Enable_SMS_Notification.class);
                                    intent.putExtra("email",email_address_global);
                                    // Request code 99 is matched in onActivityResult to store the
                                    // codes the screen returns.
                                    startActivityForResult(intent,99);
                                    // Cancelling right after the launch keeps the next tick from
                                    // opening the screen a second time.
                                    timerNotificationWindow.cancel();
                                }
                            } catch (Exception e) {
                                finish();
                            }

                        }
                    });
                }
            },0,1000);






            // Show the license dialog while the license has not been accepted
            final Handler handlerExChecker=new Handler();
            final Timer timerExChecker=new Timer();
            // Same tick scheme as above; the first tick that finds no license key shows the dialog
            // and stops this timer.
            timerExChecker.schedule(new TimerTask() {
                @Override
                public void run() {
                    handlerExChecker.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(!sharedPreferences_license_agreement.contains(license_key_value_shared_pref)){
                                    get_back_license_shared_data();
                                    timerExChecker.cancel();
                                }
                            } catch (Exception e) {
                                finish();
                            }
                        }
                    });
                }
            },0,1000);









            licence_paragraph=getString(R.string.license_agreement);
            license_header=getResources().getString(R.string.licesnse_agreement_header);





            sharedpreferences = getSharedPreferences(MyPREFERENCESLogin, Context.MODE_PRIVATE);


            clearDataText=findViewById(R.id.clearDataText);
            // Reset is offered only when both credentials are saved; the confirmation screen
            // returns under request code 17.
            clearDataText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(sharedpreferences.contains(keyValueLoginName) && sharedpreferences.contains(keyValueLoginPass)){
                        login_email_saved=sharedpreferences.getString(keyValueLoginName,"");
                        Intent intent=new Intent(Login_Activity.this,Confirm_Reset_Activity.class);
                        intent.putExtra("email",login_email_saved);
                        startActivityForResult(intent,17);
                    }else{
                        Toast.makeText(getBaseContext(),"Can not clear data.Please login first!",Toast.LENGTH_LONG).show();
                    }
                }
            });



            btn_Go_Log=findViewById(R.id.btn_Go_Log);
            loginEmail=findViewById(R.id.loginEmail);
            loginPass=findViewById(R.id.loginPass);
            // These hold the field text at creation time; attemptLogin reads the fields again when
            // the button is clicked.
            login_email=loginEmail.getText().toString();
            login_pass=loginPass.getText().toString();
            btn_Go_Log.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    insertLoginData();
                    dialog_login=new ProgressDialog(Login_Activity.this,ProgressDialog.THEME_HOLO_DARK);
                    dialog_login.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dialog_login.setTitle("Please wait moment...");
                    dialog_login.setMessage("Verifying your user email and password from TMS server.Please wait a moment!");
                    // Cancel closes the dialog, goes to the home screen and finishes this
                    // activity.
                    dialog_login.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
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



    }catch (Exception e){
              finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed reset (17) deletes the local database and empties the login, gate, service,
        // data-marker, share-location, QR, bluetooth, notification-marker and license stores. The
        // SMS, location-code and notify-location stores are kept.
        if(requestCode==17){
            if(resultCode==RESULT_OK){
                getBaseContext().deleteDatabase("GATEKEEPERDB");
                clearNotificationWindowStatusData();
                clearSharedPrefData();
                clearShareLocationOpinion();
                clearQrOpinion();
                clearBletoothDeviceData();



                // With the license key gone, the license timer in onCreate shows the dialog again
                // the next time the activity is created.
                editor_license_agreement=sharedPreferences_license_agreement.edit();
                editor_license_agreement.clear();
                editor_license_agreement.apply();
            }
        }else if(requestCode==99){
            if(resultCode==RESULT_OK){

                // A missing extra comes back as null and is stored as such.
                sms_enable_code_global=data.getStringExtra("sms_code");
               notification_enable_code_global=data.getStringExtra("notification_code");
                share_location_enable_code=data.getStringExtra("location_code");
                notify_location_enable_code=data.getStringExtra("notify_l_code");


                // Only the share-location and notify-location codes are persisted; the SMS and
                // notification codes stay in fields and reach On_Start_Select_Gate as extras.
                sharedLocationCodeEditor=sharedLocationCode.edit();
                sharedLocationCodeEditor.putString(sharedLocationCodeKey,share_location_enable_code);
                sharedLocationCodeEditor.apply();

                InsertNotifyLocationCode(notify_location_enable_code);

                Log.d("NEW_DATA",sms_enable_code_global+","+notification_enable_code_global+share_location_enable_code+notify_location_enable_code);


            }
        }


    }

    /**
     * doInBackground runs on a worker thread and returns the raw reply or null; onPostExecute runs
     * on the main thread and parses it.
     */
    public class LoginUpdate extends AsyncTask<String, Void, String> {

        private final String  mEmail;
        private final String  mPassword;

        /**
         * Both values are sent exactly as given, without trimming.
         */
        LoginUpdate(String email, String password) {
            mEmail = email;
            mPassword = password;
        }


        @Override
        protected String doInBackground(String... params){
            try {


                String url_for_login="https://tms-server.example/tms2/api/login";
                URL url = new URL(url_for_login);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // POST with a request body; setDoOutput must come before getOutputStream.
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                     writer = new BufferedWriter(
                            new OutputStreamWriter(os, StandardCharsets.UTF_8));
                }

                String data = URLEncoder.encode("email", "UTF-8") + "="
                        + URLEncoder.encode(mEmail, "UTF-8");

                data += "&" + URLEncoder.encode("password", "UTF-8")
                        + "=" + URLEncoder.encode(mPassword, "UTF-8");

                writer.write(data);
                // Closing the writer flushes the body before the reply is read.
                writer.close();
                os.close();

                // An HTTP error status makes getInputStream throw an IOException, which ends in
                // the null return.
                InputStream is = conn.getInputStream();
                BufferedReader reader = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    reader = new BufferedReader(
                            new InputStreamReader(is, StandardCharsets.ISO_8859_1));
                }

                String line  = "";
                String result = "";

                // Lines are joined without separators, which still leaves valid JSON text.
                while((line = reader.readLine()) != null) {
                    result += line;
                }

                reader.close();
                is.close();
                conn.disconnect();


                return result;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reached only after a caught exception; onPostExecute then gets null.
            return null;
        }


        @Override
        protected void onPostExecute(final String success)  {



        try{


            JSONObject jsonObject = new JSONObject(success);
            // getString throws when "token" or "status" is missing, so both must be present even
            // in an unauthorized reply.
            token_global=jsonObject.getString("token");
            server_status=jsonObject.getString("status");



            Log.d("server_status",server_status);
            // Any status other than the two cases matches nothing, and the progress dialog stays
            // open.
            switch (server_status) {
                case "authorized": {
                    dialog_login.cancel();
                    // getString returns a nested object as its JSON text, which is parsed again
                    // here.
                    JSONObject jsonObject_user = new JSONObject(jsonObject.getString("user"));
                    user_name_global=jsonObject_user.getString("userName");
                    user_for_text_messages=jsonObject_user.getString("name");
                    institute_code=jsonObject_user.getString("institute_code");

                    Log.d("TEXT_USER",user_for_text_messages);

                    sharedBusNumberKey=email_address_global+"BUS_NUMBER_GLOBAL";
                    sharedeBusSerialKey=email_address_global+"BUS_SERIAL_GLOBAL";
                    sharedGateIdKey=email_address_global+"GATE_ID";
                    sharedCategoryKey=email_address_global+"CATEGORY";
                    sharedOnDue_1_Key=email_address_global+"DUE_1";
                    sharedOnDue_1_limitKey=email_address_global+"DUE_1_LIMIT";
                    sharedOnDue_2_Key=email_address_global+"DUE_2";
                    sharedOnDue_2_limitKey=email_address_global+"DUE_2_LIMIT";
                    sharedOnDue_3_Key=email_address_global+"DUE_3";
                    sharedOnDue_3_limitKey=email_address_global+"DUE_3_LIMIT";
                    sharedPublicKey=email_address_global+"PUBLIC";
                    sharedGuardianTypeKey=email_address_global+"GUARDIAN_TYPE";


                    if(mEmail.equals(login_email_saved) && sharedGate.contains(sharedBusNumberKey)){
                        vin_global=sharedGate.getString(sharedBusNumberKey,"");
                        bus_serialG=sharedGate.getString(sharedeBusSerialKey,"");
                        gate_idG=sharedGate.getString(sharedGateIdKey,"");
                        categoryG=sharedGate.getString(sharedCategoryKey,"");
                        on_due_1=sharedGate.getString(sharedOnDue_1_Key,"");
                        on_due_1_limit=sharedGate.getString(sharedOnDue_1_limitKey,"");
                        on_due_2=sharedGate.getString(sharedOnDue_2_Key,"");
                        on_due_2_limit=sharedGate.getString(sharedOnDue_2_limitKey,"");
                        on_due_3=sharedGate.getString(sharedOnDue_3_Key,"");
                        on_due_3_limit=sharedGate.getString(sharedOnDue_3_limitKey,"");
                        public_global=sharedGate.getString(sharedPublicKey,"");
                        // Guardian type falls back to "undefined" when nothing was stored; the
                        // other values fall back to "".
                        guardian_type_global=sharedGate.getString(sharedGuardianTypeKey,"undefined");

                        // Codes saved earlier are read here with "" as the fallback.
                        String saved_sms_code=sharedPreferencesSmsNotifications.getString(sharedPreferencesSmsNotificationsKeySMS,"");
                        String saved_notification_code=sharedPreferencesSmsNotifications.getString(sharedPreferencesSmsNotificationsKeyNotification,"");



                        // Both branches send the same extras; only the target differs, chosen by
                        // whether the data marker exists.
                        if(is_data_here.contains(is_data_here_key)){
                            Intent intent=new Intent(Login_Activity.this,Main_Menu_Activity.class);
                            intent.putExtra("user_name",user_name_global.trim());
                            intent.putExtra("email",email_address_global.trim());
                            intent.putExtra("token",token_global);
                            intent.putExtra("password",password_global);
                            intent.putExtra("bus_number",vin_global);
                            intent.putExtra("bus_serial",bus_serialG);
                            intent.putExtra("gate_id",gate_idG);
                            intent.putExtra("category",categoryG);
                            intent.putExtra("on_due_1",on_due_1);
                            intent.putExtra("on_due_1_limit",on_due_1_limit);
                            intent.putExtra("on_due_2",on_due_2);
                            intent.putExtra("on_due_2_limit",on_due_2_limit);
                            intent.putExtra("on_due_3",on_due_3);
                            intent.putExtra("on_due_3_limit",on_due_3_limit);
                            intent.putExtra("button_condition","single");
                            intent.putExtra("text_user",user_for_text_messages);
                            intent.putExtra("ins_code",institute_code);
                            intent.putExtra("sms_code",saved_sms_code);
                            intent.putExtra("notification_code",saved_notification_code);
                            intent.putExtra("public",public_global);
                            intent.putExtra("g_type",guardian_type_global);
                            startActivity(intent);


                        }else{
                            Intent intent=new Intent(Login_Activity.this,Middle_Activity_Cache_QR.class);
                            intent.putExtra("user_name",user_name_global.trim());
                            intent.putExtra("email",email_address_global.trim());
                            intent.putExtra("token",token_global);
                            intent.putExtra("password",password_global);
                            intent.putExtra("bus_number",vin_global);
                            intent.putExtra("bus_serial",bus_serialG);
                            intent.putExtra("gate_id",gate_idG);
                            intent.putExtra("category",categoryG);
                            intent.putExtra("on_due_1",on_due_1);
                            intent.putExtra("on_due_1_limit",on_due_1_limit);
                            intent.putExtra("on_due_2",on_due_2);
                            intent.putExtra("on_due_2_limit",on_due_2_limit);
                            intent.putExtra("on_due_3",on_due_3);
                            intent.putExtra("on_due_3_limit",on_due_3_limit);
                            intent.putExtra("button_condition","single");
                            intent.putExtra("text_user",user_for_text_messages);
                            intent.putExtra("ins_code",institute_code);
                            intent.putExtra("sms_code",saved_sms_code);
                            intent.putExtra("notification_code",saved_notification_code);
                            intent.putExtra("public",public_global);
                            intent.putExtra("g_type",guardian_type_global);
                            startActivity(intent);
                        }
                    }else{
                        // This path forwards the field codes instead: "0", "0" and a null location
                        // code if the notification screen never returned.
                        Intent intent=new Intent(Login_Activity.this, On_Start_Select_Gate.class);
                        intent.putExtra("user_name",user_name_global.trim());
                        intent.putExtra("email",email_address_global.trim());
                        intent.putExtra("token",token_global);
                        intent.putExtra("password",password_global);
                        intent.putExtra("text_user",user_for_text_messages);
                        intent.putExtra("ins_code",institute_code);
                        intent.putExtra("sms_code",sms_enable_code_global);
                        intent.putExtra("notification_code",notification_enable_code_global);
                        intent.putExtra("location_code",share_location_enable_code);
                        startActivity(intent);
                    }
                    break;
                }
                case "unauthorized": {
                    // The server rejected the credentials; the failure screen opens over this one.
                    dialog_login.cancel();
                    Intent intent=new Intent(Login_Activity.this, Login_Failed.class);
                    startActivity(intent);
                    break;
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
            Log.d("LOG_RESA",String.valueOf(e));
            // A failed request (null reply) or a reply without a token ends the wait as a failed
            // login; the auto-login from onStart shows no dialog.
            if(dialog_login!=null && dialog_login.isShowing()){
                dialog_login.cancel();
                startActivity(new Intent(Login_Activity.this, Login_Failed.class));
            }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
        }
    }


    private void attemptLogin() {

        // Store values at the time of the login attempt.
        loginEmail=findViewById(R.id.loginEmail);
        loginPass=findViewById(R.id.loginPass);

        // The request sends the untrimmed text, while the fields forwarded to later screens hold
        // the trimmed text.
        String email = loginEmail.getText().toString();
        String password = loginPass.getText().toString();

        email_address_global =email.trim();
        password_global=password.trim();
        new LoginUpdate(email,password).execute();
    }

    @Override
    public void onBackPressed() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }


    /**
     * Returns true only when a ConnectivityManager exists, an active network exists and that
     * network reports connected.
     */
    public static boolean isNetworkStatusAvialable (Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null)
        {
            NetworkInfo netInfos = connectivityManager.getActiveNetworkInfo();
            if (netInfos != null)
                if (netInfos.isConnected())
                    return true;
        }
        return false;
    }


    private void requestPermmision(){
        // Asks for all listed permissions in one request under code 1000.
        ActivityCompat.requestPermissions(this,new String[]{WRITE_EXTERNAL_STORAGE,RECORD_AUDIO,INTERNET,BLUETOOTH,READ_EXTERNAL_STORAGE,CAMERA,
                ACCESS_FINE_LOCATION,ACCESS_COARSE_LOCATION,ACCESS_NETWORK_STATE,MANAGE_DOCUMENTS,SEND_SMS,Manifest.permission.READ_SMS,Manifest.permission.RECEIVE_SMS},1000);
    }


    /**
     * Stores trimmed text, so the saved values may differ from what attemptLogin sends.
     */
    public void insertLoginData(){
         loginEmail=findViewById(R.id.loginEmail);
        loginPass=findViewById(R.id.loginPass);
        editor=sharedpreferences.edit();
        editor.putString(keyValueLoginName,loginEmail.getText().toString().trim());
        editor.putString(keyValueLoginPass,loginPass.getText().toString().trim());
        editor.apply();
    }

    /**
     * Fills the fields from the saved credentials and logs in without a progress dialog; nothing
     * happens when either key is missing.
     */
    public void retreiveLoginData(){
        loginEmail=findViewById(R.id.loginEmail);
        loginPass=findViewById(R.id.loginPass);
        if(sharedpreferences.contains(keyValueLoginName) && sharedpreferences.contains(keyValueLoginPass)){
            login_email_saved=sharedpreferences.getString(keyValueLoginName,"");
            login_pass_saved=sharedpreferences.getString(keyValueLoginPass,"");
            login_reg_saved=sharedpreferences.getString(keyValueLoginReg,"");
            loginEmail.setText(login_email_saved);
            loginPass.setText(login_pass_saved);
            new LoginUpdate(login_email_saved,login_pass_saved).execute();
        }
    }



    /**
     * Depends on sharedBusNumberKey, which is assigned only in onPostExecute after an authorized
     * reply.
     */
    public void retreiveVehicleData(){
        if(sharedGate.contains(sharedBusNumberKey)){
            vin_global=sharedGate.getString(sharedBusNumberKey,"");

        }
    }



    /**
     * commit writes synchronously, so the login, gate, service and data-marker stores are empty on
     * disk when this returns.
     */
    public void clearSharedPrefData(){
        loginEmail=findViewById(R.id.loginEmail);
        loginPass=findViewById(R.id.loginPass);
        editor=sharedpreferences.edit();
        editor.clear();
        editor.commit();
        loginEmail.setText("");
        loginPass.setText("");



        //Gate Shared
        sharedGateEditor=sharedGate.edit();
        sharedGateEditor.clear();
        sharedGateEditor.commit();

        //service shared
        sharedServiceEditor=sharedService.edit();
        sharedServiceEditor.clear();
        sharedServiceEditor.commit();


        is_data_here_editor=is_data_here.edit();
        is_data_here_editor.clear();
        is_data_here_editor.commit();

    }

    /**
     * Writes under sharedServiceIdKey and sharedServiceNameKey, whatever they hold when this is
     * called.
     */
    public void insertServiceData(String id,String name){
        sharedServiceEditor=sharedService.edit();
        sharedServiceEditor.putString(sharedServiceIdKey,id);
        sharedServiceEditor.putString(sharedServiceNameKey,name);
        sharedServiceEditor.apply();
    }

    public void clearServiceData(){
        sharedServiceEditor=sharedService.edit();
        sharedServiceEditor.clear();
        sharedServiceEditor.commit();
    }



    /**
     * Storing the key marks the license as accepted, which also lets the notification timer fire.
     */
    public void insert_licence_shared_data(){
        editor_license_agreement=sharedPreferences_license_agreement.edit();
        editor_license_agreement.putString(license_key_value_shared_pref,license_identifier);
        editor_license_agreement.apply();
      }



    public void get_back_license_shared_data(){
        // Shows nothing once the key exists; otherwise it asks for permissions and then shows the
        // dialog.
        if(!sharedPreferences_license_agreement.contains(license_key_value_shared_pref)){
            requestPermmision();
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle(license_header);
            builder.setMessage(licence_paragraph);

            builder.setPositiveButton("ACCEPT", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    insert_licence_shared_data();

                    // This new timer shows the dialog again only if the license key is removed
                    // later, and then stops.
                    final Handler handlerExChecker=new Handler();
                    final Timer timerExChecker=new Timer();
                    timerExChecker.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handlerExChecker.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if(!sharedPreferences_license_agreement.contains(license_key_value_shared_pref)){
                                           get_back_license_shared_data();
                                            timerExChecker.cancel();
                                        }
                                    } catch (Exception e) {
                                        finish();
                                    }
                                }
                            });
                        }
                    },0,1000);






                }
            });

            builder.setNegativeButton("DECLINE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining restarts the activity with the same intent, so onCreate's license
                    // timer shows the dialog again.
                    Intent intent=getIntent();
                    finish();
                    startActivity(intent);
                }
            });
            AlertDialog dialog=builder.create();
            dialog.show();
        }
    }


    private void isLocationServicesThere(){
        // An exception from isProviderEnabled leaves that provider counted as off; the login
        // button is disabled only when both providers are off.
        boolean gps_enabled = false;
        boolean network_enabled = false;

        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        if(!gps_enabled && !network_enabled) {
            btn_Go_Log.setEnabled(false);

            // notify user
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage("Application needs location access to continue.Please turn on location in settings\nAnd select High accuracy locating method.");
            dialog.setTitle("Location is turned off");
            dialog.setPositiveButton("Turn on", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    // Opens the system location settings; the check runs again in onStart when the
                    // user returns.
                    Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                }
            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    // Cancel sends the user to the home screen and leaves the login button
                    // disabled.
                    onBackPressed();
                }
            });
            dialog.show();
        }else{
            btn_Go_Log.setEnabled(true);
        }
    }

}
