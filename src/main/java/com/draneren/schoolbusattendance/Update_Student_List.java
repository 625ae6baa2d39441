/*
 * Shows the operator's students and opens the edit screen for the tapped one. Get_Student_List
 * posts only the token to gatekeeper_payments, reads the attendance array of the reply and passes
 * each entry to add_student. A tap reads the student id from the row view and goes through
 * open_student. Row creation and the tap action therefore each live in one method.
 */
package com.draneren.schoolbusattendance;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The operator's students (gatekeeper_payments); a row opens Update_Student for that student.
 * Print_ID_List and Image_Capture_Manager show the same list with their own rows and row tap.
 */
public class Update_Student_List extends AppCompatActivity {

    String token_global;

    ListView student_list;
    ContactAdapter_Update_Student_List contactAdapter_update_student_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_student_list);

        token_global = getIntent().getStringExtra("token");

        student_list = (ListView) findViewById(R.id.student_list);
        contactAdapter_update_student_list = new ContactAdapter_Update_Student_List(this, R.layout.spinner_layout_update_student_list);
        student_list.setAdapter(contactAdapter_update_student_list);

        student_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View selected, int arg2, long arg3) {
                // The id is read from the tapped row view, so the row layout must contain a
                // TextView with id student_id_update.
                TextView tv = (TextView) selected.findViewById(R.id.student_id_update);
                open_student(tv.getText().toString().trim());
            }
        });

        new Get_Student_List().execute();
    }

    /**
     * Starts Update_Student with the student id and the session token.
     */
    void open_student(String student_id) {
        Intent intent = new Intent(this, Update_Student.class);
        intent.putExtra("student_id", student_id);
        intent.putExtra("token", token_global);
        startActivity(intent);
    }

    /**
     * Builds a row with the id, name and image in the first three Contacts slots and empty strings
     * in the rest.
     */
    void add_student(String student_id, String name, String image, String folder) {
        contactAdapter_update_student_list.add(new Contacts(student_id, name, image, "", "", "", "", "", "", "", "", ""));
    }

    public class Get_Student_List extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return Background_Task.post("gatekeeper_payments", token_global, "");
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The students are under the attendance key. Every entry must carry student_id,
                // name, image and folder, or the loop stops at that entry.
                JSONArray jsonArray = new JSONObject(result).getJSONArray("attendance");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    add_student(obj.getString("student_id"), obj.getString("name"), obj.getString("image"), obj.getString("folder"));
                }
            } catch (Exception e) {
                // Any failure logs the exception and closes the screen, so partially added rows
                // are never shown.
                Log.d("student_list", String.valueOf(e));
                finish();
            }
        }
    }
}
