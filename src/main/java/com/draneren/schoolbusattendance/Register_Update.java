/*
 * Collects a new student's details and sends them only once the operator's password is confirmed.
 * The button opens Confirm_Register_Activity under request 21. Only a RESULT_OK for request 21
 * reads the fields and starts Register_Student, which posts them form-encoded to register_student
 * with the bearer token. A reply whose status is "true" toasts success and leaves the screen. Any
 * other status shows the server's msg2, and the form stays filled so the operator can try again.
 */
package com.draneren.schoolbusattendance;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Registers a new student with the fields Update_Student edits, once the operator's password is
 * confirmed through Confirm_Register_Activity (the email saved at login).
 */
public class Register_Update extends AppCompatActivity {

    /**
     * The bearer token taken from the "token" extra and sent with the post.
     */
    String token_global;
    EditText et_student_name, et_reg_number, et_student_gender, et_student_school, et_student_address, et_student_contact;
    /**
     * The birthday's day, month and year are typed separately and joined only when the form is
     * sent.
     */
    EditText et_b_day_date, et_b_day_month, et_b_day_year;
    Button btn_register;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_update);

        token_global = getIntent().getStringExtra("token");

        et_student_name = (EditText) findViewById(R.id.et_student_name);
        et_reg_number = (EditText) findViewById(R.id.et_reg_number);
        et_student_gender = (EditText) findViewById(R.id.et_student_gender);
        et_student_school = (EditText) findViewById(R.id.et_student_school);
        et_student_address = (EditText) findViewById(R.id.et_student_address);
        et_student_contact = (EditText) findViewById(R.id.et_student_contact);
        et_b_day_date = (EditText) findViewById(R.id.et_b_day_date);
        et_b_day_month = (EditText) findViewById(R.id.et_b_day_month);
        et_b_day_year = (EditText) findViewById(R.id.et_b_day_year);
        btn_register = (Button) findViewById(R.id.btn_register);

        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent confirm = new Intent(Register_Update.this, Confirm_Register_Activity.class);
                // If no login name was saved, an empty email is passed to the confirmation screen.
                confirm.putExtra("email", getSharedPreferences("MyLogin", MODE_PRIVATE).getString("LOGIN_NAME", ""));
                startActivityForResult(confirm, 21);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed confirmation does nothing, and the entered values remain.
        if (requestCode == 21 && resultCode == RESULT_OK) {
            // The argument order must match the names array in Register_Student. The birthday is
            // joined as year-month-day with no padding, so 9, 5, 2012 becomes "2012-5-9", and
            // empty fields give "--".
            new Register_Student().execute(et_student_name.getText().toString().trim(), et_reg_number.getText().toString().trim(),
                    et_student_gender.getText().toString().trim(), et_student_school.getText().toString().trim(),
                    et_student_address.getText().toString().trim(),
                    et_b_day_year.getText().toString().trim() + "-" + et_b_day_month.getText().toString().trim() + "-"
                            + et_b_day_date.getText().toString().trim(),
                    et_student_contact.getText().toString().trim());
        }
    }

    public class Register_Student extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... values) {
            // form pairs names with values by position, so a missing or null value is sent as an
            // empty field.
            return Background_Task.post("register_student", token_global,
                    Background_Task.form(new String[]{"name", "reg_no", "gender", "school", "address", "bDay", "contact"}, values));
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject obj = new JSONObject(result);
                // The status is compared as the string "true", not as a JSON boolean.
                if (obj.getString("status").equals("true")) {
                    Toast.makeText(getBaseContext(), "Student registered successfully", Toast.LENGTH_LONG).show();
                    onBackPressed();
                } else {
                    Toast.makeText(getBaseContext(), obj.getString("msg2"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Any exception, such as one from a null or non-JSON reply, is logged and the
                // screen closes, losing the entered details.
                Log.d("register_student", String.valueOf(e));
                finish();
            }
        }
    }
}
