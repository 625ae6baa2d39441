/*
 * Shows a choice between "advanced" and "normal" and returns it to the caller. Picking either
 * radio button ends the activity with RESULT_OK and the choice in an "opinion" extra.
 */
package com.draneren.schoolbusattendance;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioGroup;

public class Alert_Always_Location extends AppCompatActivity {

    RadioGroup radio_group_opinion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_always_location);

        // Touching outside does not close the window, so the user must make a choice.
        setFinishOnTouchOutside(false);

        radio_group_opinion = (RadioGroup) findViewById(R.id.radio_group_opinion);
        radio_group_opinion.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reads the group's checked id, which here is the same as checkedId. An id other
                // than the two cases returns nothing and leaves the screen open.
                int selected_option = radio_group_opinion.getCheckedRadioButtonId();
                switch(selected_option){
                    case R.id.radio_advanced:
                        Intent advanced_return = new Intent();
                        advanced_return.putExtra("opinion", "advanced");
                        setResult(RESULT_OK, advanced_return);
                        finish();
                        break;
                    case R.id.radio_normal:
                        Intent normal_return = new Intent();
                        normal_return.putExtra("opinion", "normal");
                        setResult(RESULT_OK, normal_return);
                        finish();
                        break;
                }
            }
        });
    }
}
