package com.draneren.schoolbusattendance;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirms a payment from AB_Fragment_Payment_Scan: shows the student, the amount and the number
 * of dues, checks the user's password as Confirm_Register_Activity does (login with the "email"
 * extra), then posts the due ids to update_payments and closes.
 */
public class Payment_Confirm_Update extends Confirm_Register_Activity {

    String total_data_global, student_id_global, total_fee_global, pay_user_name_global, token_global;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            total_data_global = getIntent().getStringExtra("total_data");
            student_id_global = getIntent().getStringExtra("student_id");
            total_fee_global = getIntent().getStringExtra("total_fee");
            pay_user_name_global = getIntent().getStringExtra("user_name");
            token_global = getIntent().getStringExtra("token");

            ((TextView) findViewById(R.id.pay_student_name)).setText(getIntent().getStringExtra("student_name"));
            ((TextView) findViewById(R.id.pay_total_fee)).setText("Amount: " + total_fee_global);
            // total_data is a List.toString() such as "[12, 15]"
            ((TextView) findViewById(R.id.pay_due_count)).setText("Dues: " + new JSONArray(total_data_global).length());
        } catch (JSONException e) {
            finish();
        }
    }

    /** The password form of Confirm_Register_Activity, below the payment's details. */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_payment_confirm_update);
    }

    /** Called once the password is authorized. */
    @Override
    public void goRegister() {
        new Update_Payments().execute();
    }

    public class Update_Payments extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return Background_Task.post("update_payments", token_global, Background_Task.form(new String[]{"student", "due_ids", "amount", "user_name"},
                    student_id_global, total_data_global, total_fee_global, pay_user_name_global));
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject json = new JSONObject(result);
                Toast.makeText(Payment_Confirm_Update.this, json.getString("msg2"), Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            finish();
        }
    }
}
