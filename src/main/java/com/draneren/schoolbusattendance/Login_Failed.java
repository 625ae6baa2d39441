/*
 * Shows a login-failure screen whose button closes it, returning to the activity beneath it in the
 * back stack.
 */
package com.draneren.schoolbusattendance;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class Login_Failed extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login__failed);


        // If the button lookup or listener setup throws, the screen closes at once.
        try{
            Button btn_f_l=(Button)findViewById(R.id.btn_f_log);
            btn_f_l.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    finish();
                }
            });
        }
        catch (Exception ee){
            finish();
        }

    }
}
