/*
 * Shows an information layout that the user closes with its OK button; no result is set for the
 * caller.
 */
package com.draneren.schoolbusattendance;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class Alert_Gen_ID extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_gen_id);

        try{

            //////// Finding widgets
            Button btnOkay                      = (Button) findViewById(R.id.btnOkay);

            //////// Implementing clicks
            btnOkay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        }catch (Exception e){ finish(); }
    }

}
