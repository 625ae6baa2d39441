/*
 * Shows a set of switches and, on Confirm, saves the SMS and notification choices and hands them
 * back to the activity that started it. Each switch is read as 1 when on and 0 when off. The SMS
 * and notification values are stored as the strings "1" or "0" in the NOTIFICATION_SMS
 * preferences. The "loadedKey" entry of the n_s_loaded preferences is set to "Y", and the same
 * codes go into the result intent. The back key is blocked and touching outside does not close the
 * window, so Confirm is the way out once setup succeeds.
 */
package com.draneren.schoolbusattendance;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

public class Enable_SMS_Notification extends AppCompatActivity {

    /**
     * Bound to the layout in onCreate; only their checked state at the moment Confirm is pressed
     * matters.
     */
    Switch switch_enable_sms,switch_enable_notification,switch_enable_share_location,switch_enable_location_notify;
    Button btn_confirm_selection;
    /**
     * The first store holds the SMS and notification codes, and the second holds the flag showing
     * that this screen has been completed.
     */
    SharedPreferences sharedPreferencesSmsNotifications,cacheNotificationLoaded;
    String email_address_global;
    SharedPreferences.Editor sharedPreferencesEditorSmsNotifications,cacheNotificationLoadedEditor;

    /**
     * Preference file name and key for that completion flag, which is written as "Y".
     */
    String cacheNotificationLoadedName="n_s_loaded";
    String cacheNotificationLoadedKey="loadedKey";


    /**
     * Preference file and keys under which the SMS and notification codes are saved as "1" or "0"
     * strings.
     */
    String sharedPreferencesSmsNotificationsName="NOTIFICATION_SMS";
    String sharedPreferencesSmsNotificationsKeySMS="SMS";
    String sharedPreferencesSmsNotificationsKeyNotification="NOT";

    /**
     * Each code is 0 or 1 and is filled in by the Confirm handler just before it is saved.
     */
    int sms_enable_code=0,notification_enable_code=0,share_location_enable_code=0,location_notify_code=0;

    /**
     * Needs cacheNotificationLoaded, which onCreate sets up first; apply() updates memory at once
     * and writes to disk in the background.
     */
    public void insertNotificationWindowLoadedStatus(String DataKey, String loaded_code){
        cacheNotificationLoadedEditor=cacheNotificationLoaded.edit();
        cacheNotificationLoadedEditor.putString(DataKey,loaded_code);
        cacheNotificationLoadedEditor.apply();
    }

    /**
     * Returns "" when the key has never been written; otherwise it returns the stored string, for
     * example "Y" after Confirm has been pressed.
     */
    public String retriveNotificationWindowStatus(String KeyID){

        String KeyStatus="";

        if (cacheNotificationLoaded.contains(KeyID)) {
            KeyStatus = cacheNotificationLoaded.getString(KeyID, "N");
        }
        return KeyStatus;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enable__sms__notification);

        // Full screen with the soft keyboard hidden, and the window stays open when the user
        // touches outside it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setFinishOnTouchOutside(false);

        // If any setup step throws, the activity closes with no result set, so the caller gets
        // RESULT_CANCELED.
        try {

            cacheNotificationLoaded=this.getSharedPreferences(cacheNotificationLoadedName,MODE_PRIVATE);

            email_address_global=getIntent().getStringExtra("email");

            sharedPreferencesSmsNotifications=this.getSharedPreferences(sharedPreferencesSmsNotificationsName,MODE_PRIVATE);

            switch_enable_sms=(Switch)findViewById(R.id.switch_enable_sms);
            switch_enable_notification=(Switch)findViewById(R.id.switch_enable_notification);
            switch_enable_share_location=(Switch)findViewById(R.id.switch_enable_share_location);
            switch_enable_location_notify=(Switch)findViewById(R.id.switch_enable_location_notify);

            btn_confirm_selection=(Button)findViewById(R.id.btn_confirm_selection);




            switch_enable_sms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                }
            });

            btn_confirm_selection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Turns the switch states into codes; for example, SMS on and notifications
                    // off gives SMS "1" and NOT "0".
                    if(switch_enable_sms.isChecked()){
                        sms_enable_code=1;
                    }
                    else
                    {
                        sms_enable_code=0;
                    }

                    if(switch_enable_notification.isChecked()){
                        notification_enable_code=1;
                    }
                    else
                    {
                        notification_enable_code=0;
                    }

                    if(switch_enable_share_location.isChecked()){
                        share_location_enable_code=0;
                    }


                    if(switch_enable_location_notify.isChecked()){
                        location_notify_code=0;
                    }

                    // Both codes go into one editor and are committed by a single apply().
                    sharedPreferencesEditorSmsNotifications=sharedPreferencesSmsNotifications.edit();
                    sharedPreferencesEditorSmsNotifications.putString(sharedPreferencesSmsNotificationsKeySMS,String.valueOf(sms_enable_code));
                    sharedPreferencesEditorSmsNotifications.putString(sharedPreferencesSmsNotificationsKeyNotification,String.valueOf(notification_enable_code));
                    sharedPreferencesEditorSmsNotifications.apply();

                    // Marks the screen as completed so the stored flag reads "Y" from now on.
                    insertNotificationWindowLoadedStatus(cacheNotificationLoadedKey,"Y");

                    // The location codes are always sent as "0", whatever the location switches
                    // show.
                    Intent i = new Intent();
                    i.putExtra("sms_code",String.valueOf(sms_enable_code));
                    i.putExtra("notification_code",String.valueOf(notification_enable_code));
                    i.putExtra("location_code","0");
                    i.putExtra("notify_l_code","0");
                    setResult(RESULT_OK, i);
                    finish();
                }
            });




        }
        catch (Exception ee){
            finish();
        }

    }

    /**
     * Does not call super, so the back key only shows a hint and the activity stays open.
     */
    @Override
    public void onBackPressed() {

        Toast.makeText(getBaseContext(),"Please select switches and press Confirm",Toast.LENGTH_SHORT).show();



    }
}
