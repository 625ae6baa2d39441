/*
 * Three buttons each open a prompt for a result: 99 for notifications, 17 for QR and 18 for share
 * location. onActivityResult handles only 17 and 18, writing the prompt's opinion extra to a
 * private preferences file. The request code alone picks the file, qr or share_location.
 */
package com.draneren.schoolbusattendance;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Settings: reopens the choices the app otherwise asks once. The notification prompt saves its
 * own choice; the QR and share-location opinions ("advanced" opens that screen when the menu
 * starts) are saved where Main_Menu_Activity reads them.
 */
public class Setting_Activity extends AppCompatActivity {

    Button btn_sms_notification, btn_qr_opinion, btn_location_opinion;
    /**
     * Both files use the same key, sp_share_location_run, so which setting changes depends only on
     * the file name chosen from the request code.
     */
    String sp_run_qr_name = "qr", sp_run_share_location_name = "share_location", sp_run_key = "sp_share_location_run";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        btn_sms_notification = (Button) findViewById(R.id.btn_sms_notification);
        btn_qr_opinion = (Button) findViewById(R.id.btn_qr_opinion);
        btn_location_opinion = (Button) findViewById(R.id.btn_location_opinion);

        btn_sms_notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Setting_Activity.this, Enable_SMS_Notification.class), 99);
            }
        });
        btn_qr_opinion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Setting_Activity.this, Alert_Always_Qr.class), 17);
            }
        });
        btn_location_opinion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Setting_Activity.this, Alert_Always_Location.class), 18);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled prompt fails the RESULT_OK check, so the stored opinion stays as it was.
        // Request 99 never reaches the write.
        if (resultCode == RESULT_OK && (requestCode == 17 || requestCode == 18)) {
            // Example: request 18 returning OK selects the file share_location, and request 17
            // selects qr.
            SharedPreferences.Editor editor = getSharedPreferences(requestCode == 17 ? sp_run_qr_name : sp_run_share_location_name,
                    MODE_PRIVATE).edit();
            editor.putString(sp_run_key, data.getStringExtra("opinion"));
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }
    }
}
