package com.draneren.schoolbusattendance;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts AB_Fragment_Payment_Scan and hands it the session. onActivityResult is not overridden, so
 * the scanner's result (req 99) goes back to the fragment that asked for it.
 */
public class Payment_Activity extends AppCompatActivity {

    String user_name_global, user_pass_global, user_email_global, token_global;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        user_name_global = getIntent().getStringExtra("user_name");
        user_pass_global = getIntent().getStringExtra("user_pass");
        user_email_global = getIntent().getStringExtra("email");
        token_global = getIntent().getStringExtra("token");

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.payment_container, new AB_Fragment_Payment_Scan()).commit();
        }
    }

    public String return_token() {
        return token_global;
    }

    public String return_email() {
        return user_email_global;
    }

    public String return_password() {
        return user_pass_global;
    }

    public String return_user_name() {
        return user_name_global;
    }
}
