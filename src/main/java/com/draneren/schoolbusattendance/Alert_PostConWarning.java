/*
 * Shows a warning that only its OK button closes, returning RESULT_OK with an empty intent so the
 * caller can go on.
 */
package com.draneren.schoolbusattendance;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class Alert_PostConWarning extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert__post_con_warning);

        // Touches outside are ignored, so the user must press OK.
        setFinishOnTouchOutside(false);

        Button btnOkay                  = (Button) findViewById(R.id.btnOkay);

        btnOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i_surly                  = new Intent();
                setResult(RESULT_OK, i_surly);
                finish();
            }
        });
    }
}
