/*
 * Shows the activity_middle_cache_images layout and nothing more; it holds no state and starts no
 * work.
 */
package com.draneren.schoolbusattendance;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Middle_Activity_Cache_Images extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_middle_cache_images);


    }
}
