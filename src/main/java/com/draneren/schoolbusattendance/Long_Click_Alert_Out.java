/*
 * Offers two radio options and, on the first selection, returns "all_out" or "single" in the
 * "condition" extra with RESULT_OK and closes. If it is closed without a choice, the caller gets
 * RESULT_CANCELED.
 */
package com.draneren.schoolbusattendance;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioGroup;

public class Long_Click_Alert_Out extends AppCompatActivity {

    RadioGroup radioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_long__click__alert__out);

        try{
            radioGroup=(RadioGroup)findViewById(R.id.radio_group);
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {

                    // Reads the checked id from the group; it matches the id passed to this
                    // callback.
                    switch (radioGroup.getCheckedRadioButtonId()){
                        case R.id.radio_one:
                            Intent b = new Intent();
                            b.putExtra("condition", "all_out");
                            setResult(RESULT_OK, b);
                            finish();
                            break;

                        case R.id.radio_two:
                            Intent n = new Intent();
                            n.putExtra("condition", "single");
                            setResult(RESULT_OK, n);
                            finish();
                            break;

                    }
                }
            });


        }
        catch (Exception ee){
            // If the layout lookup or listener setup throws, the dialog closes with no result set.
            finish();
        }

    }
}
