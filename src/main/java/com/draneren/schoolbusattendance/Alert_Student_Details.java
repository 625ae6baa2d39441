/*
 * Shows a student's name and status, taken from intent extras, then closes itself after three
 * seconds with RESULT_OK. The caller gets no extras back, only the result code.
 */
package com.draneren.schoolbusattendance;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

public class Alert_Student_Details extends AppCompatActivity {

    /**
     * Filled from the "image" extra.
     */
    String imageName;

    String stName;
    String stStatus;

    ImageView student_image;
    TextView sName;
    TextView sStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_student_details);

        try{

            student_image                   = (ImageView) findViewById(R.id.student_image);
            sName                           = (TextView) findViewById(R.id.sName);
            sStatus                         = (TextView) findViewById(R.id.sStatus);

            //////////////////////// receiving data
            imageName                       = getIntent().getStringExtra("image");

            stName                          = getIntent().getStringExtra("s_name");
            stStatus                        = getIntent().getStringExtra("s_status");

            ////////////////////////
            sName.setText("Name  : " + stName);
            // The status text is shown exactly as passed, with no prefix.
            sStatus.setText(stStatus);

            //////////////////////////// close automatically after 3 seconds
            Handler auto_open                   = new Handler();
            // Posted to the main thread; after 3000 ms it sets the result and finishes, without
            // any user action.
            auto_open.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent i_surly                  = new Intent();
                    setResult(RESULT_OK, i_surly);
                    finish();
                }
            },3000);

        }
        catch (Exception e){
            // Failures are only logged, and the screen stays open, without the automatic close if
            // the failure came before it was scheduled.
            Log.d("Alert_err_1", e.toString() + e.getMessage());
        }
    }
}
