/*
 * Shows the message passed in the "msg2" extra, stays open when the user touches outside it, and
 * closes with RESULT_OK when OK is pressed.
 */
package com.draneren.schoolbusattendance;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class ErrorAlert extends AppCompatActivity {

    String display_message_global;
    TextView msg2;
    Button btnErrOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_alert);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setFinishOnTouchOutside(false);

        display_message_global=getIntent().getStringExtra("msg2");

        msg2=(TextView)findViewById(R.id.msg2);
        msg2.setText(display_message_global);
        btnErrOk=(Button)findViewById(R.id.btnErrOk);

        btnErrOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The result intent carries no extras, so the caller can only tell that the alert
                // was acknowledged.
                Intent i = new Intent();
                setResult(RESULT_OK, i);
                finish();

            }
        });


    }
}
