/*
 * Shows the message passed in the "msg" extra and waits for OK, which returns RESULT_OK with an
 * empty intent. Any setup failure closes the screen at once.
 */
package com.draneren.schoolbusattendance;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Alert_Wrong_RFID extends AppCompatActivity {

    TextView txtMessage;
    Button btnOkay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert__wrong__rfid);


        try{

            ////////////////////////////////////// receiving data from previous activity
            String msg_lk                           = getIntent().getStringExtra("msg");

            ////////////////////////////////////// attaching widgets
            txtMessage                              = (TextView) findViewById(R.id.txtMessage);
            // A missing "msg" extra gives null, which leaves the text view empty.
            txtMessage.setText(msg_lk);

            btnOkay                                 = (Button) findViewById(R.id.btnOkay);

            ///////////////////////////////////// Confirm and return clicks
            btnOkay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent returnIntent_lk = new Intent();
                    // Only the result code tells the caller the message was seen; no data goes
                    // back.
                    setResult(RESULT_OK,returnIntent_lk);
                    finish();
                }
            });


        }catch (Exception e) { finish();
        }
    }
}
