/*
 * Lets the user pick where a photo comes from. Each button finishes with RESULT_OK and a "from"
 * extra naming the source, and the caller acts on it. Leaving by Back returns Android's default
 * RESULT_CANCELED with no extra.
 */
package com.draneren.schoolbusattendance;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Asks where a student's new photo comes from: RESULT_OK with "from" = "camera" or "gallery".
 */
public class Alert_Camera_Gallery extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_camera_gallery);

        Button btn_camera = (Button) findViewById(R.id.btn_camera);
        Button btn_gallery = (Button) findViewById(R.id.btn_gallery);

        btn_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result must be set before finish so that it reaches the caller.
                setResult(RESULT_OK, new Intent().putExtra("from", "camera"));
                finish();
            }
        });
        btn_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("from", "gallery"));
                finish();
            }
        });
    }
}
