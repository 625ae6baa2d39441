/*
 * Lets the user type a distance in metres and shows it in kilometres as it is typed. A Timer fires
 * every two seconds and posts to a Handler on the UI thread. There the text is read, converted and
 * displayed. The confirm button returns the trimmed metre text in the "km" extra with RESULT_OK.
 * onDestroy cancels the timer so it stops posting.
 */
package com.draneren.schoolbusattendance;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class Alert_Enter_NDistance extends AppCompatActivity {

    Button btn_confirm_distance;

    TextView distance_in_km;
    EditText distance_in_meters;

    /**
     * Holds the last parsed metre value as a double string, for example "1500.0"; the confirm
     * button does not return it.
     */
    String km_global;

    /**
     * Created with the activity and stopped in onDestroy; it runs its task on its own background
     * thread.
     */
    Timer t_ex = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert__enter__ndistance);

        // Fullscreen, with the soft keyboard kept hidden when the screen opens.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        try{

            //////// Finding widgets
            distance_in_km                = (TextView) findViewById(R.id.distance_in_km);
            distance_in_meters            = (EditText) findViewById(R.id.distance_in_meters);

            btn_confirm_distance          = (Button) findViewById(R.id.btn_confirm_distance);

            //////// Handler
            final Handler handlerExChecker = new Handler();
            TimerTask doTask_ex            = new TimerTask() {
                public void run() {
                    handlerExChecker.post(new Runnable() {
                        public void run() {
                            try {
                                if(!distance_in_meters.getText().toString().trim().equals("")){
                                    // Example: "1500" shows "1.5 KM". Text that is not a number
                                    // throws, and the catch closes the activity.
                                    double km_tex            = Double.parseDouble(distance_in_meters.getText().toString().trim());
                                    distance_in_km.setText(String.valueOf(km_tex/1000) + " KM");

                                    km_global                = String.valueOf(km_tex);
                                }
                            }
                            catch (Exception e) {
                                finish();
                            }
                        }
                    });
                }
            };

            // Starts at once and repeats every two seconds, so the kilometre label can lag the
            // typed text by up to that long.
            t_ex.schedule(doTask_ex, 0, 2000); //execute in every 2000 ms

            btn_confirm_distance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent km_return = new Intent();
                    // Returns the raw metre text, not a converted kilometre value, under the key
                    // "km"; an empty field returns an empty string.
                    km_return.putExtra("km",distance_in_meters.getText().toString().trim());
                    setResult(RESULT_OK,km_return);
                    finish();
                }
            });

        }catch (Exception e){ finish(); }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the timer thread would keep posting updates to a destroyed activity.
        t_ex.cancel();
    }
}
