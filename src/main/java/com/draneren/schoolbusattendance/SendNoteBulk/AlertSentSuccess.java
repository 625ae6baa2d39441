/*
 * Shows the outcome of a bulk SMS send. The "sent" and "failed" counts arrive as string extras
 * from NextActivity and are shown in two text views, and the OK button closes the screen.
 */
package com.draneren.schoolbusattendance.SendNoteBulk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draneren.schoolbusattendance.R;

public class AlertSentSuccess extends AppCompatActivity {
    TextView txtFailed, txtSuc;
    String sent, failed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alert_sent_success);
        txtFailed = findViewById(R.id.txtFailed);
        txtSuc = findViewById(R.id.txtSuc);


        // Both extras are read with getStringExtra, so the sender must put them as strings, as
        // NextActivity does with String.valueOf on list sizes; an int extra would read back as
        // null here.
        sent = getIntent().getStringExtra("sent");
        failed = getIntent().getStringExtra("failed");

        txtSuc.setText(sent);
        txtFailed.setText(failed);


        Button btnOK = (Button) findViewById(R.id.btnOk);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NextActivity finishes itself right after starting this screen, so closing here
                // returns to the screen beneath it on the back stack.
                finish();
            }
        });



    }
}
