/*
 * Lets the user open an attendance view for one service, either for today or for a date picked
 * from a calendar. onCreate reads the service id and token from the launching intent and wires two
 * buttons. One button starts Service_Attendance_Alert with today's date. The other opens a date
 * picker preset to today, whose confirm button starts Service_Attendance_Alert_S_Date with the
 * chosen date as yyyy-MM-dd. Dates whose first moment is still in the future are refused with a
 * toast, and an exception during setup or in the handlers finishes the activity.
 */
package com.draneren.schoolbusattendance;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Service_Attendance_List extends AppCompatActivity {


    /**
     * Service id and bearer token from the launching intent, passed on unchanged to whichever
     * attendance screen is opened.
     */
    String service_id_global;
    String token_global;

    ImageButton btn_t;
    ImageButton btn_calendar;
    /**
     * Today as yyyy-MM-dd, computed once in onCreate and used by the today button;
     * selected_date_global is filled by the date picker's confirm handler.
     */
    String today_global;
    String selected_date_global;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service__attendance__list);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        try {
            this.service_id_global = this.getIntent().getStringExtra("service_id");
            this.token_global = this.getIntent().getStringExtra("token");

            Log.d("service_attendance_in_data", this.service_id_global);

            this.today_global = getFullDate();

            btn_t = (ImageButton) findViewById(R.id.btn_t);
            btn_calendar = (ImageButton) findViewById(R.id.btn_calendar);

            String date_t = getOnlyDate().trim();
            int date_today = Integer.parseInt(date_t);
            String year_month = getMonthYear();


            btn_t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens the attendance screen for today, using the date captured when onCreate
                    // ran rather than the date when the button is pressed.
                    Intent pp_history = new Intent(Service_Attendance_List.this, Service_Attendance_Alert.class);
                    pp_history.putExtra("service", Service_Attendance_List.this.service_id_global);
                    pp_history.putExtra("token", Service_Attendance_List.this.token_global);
                    pp_history.putExtra("date", Service_Attendance_List.this.today_global);
                    startActivity(pp_history);
                }
            });


            Date currentTime = Calendar.getInstance().getTime();
            System.out.println("Current time => " + currentTime);

            // Today's date is split into day, month and year strings only to preset the date
            // picker; the parts keep their leading zeros, which parseInt drops below.
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            String formattedDate = df.format(currentTime);
            String[] split_date = formattedDate.split("-");


            final String year = split_date[2].trim();
            final String month = split_date[1].trim();
            final String date = split_date[0].trim();


            btn_calendar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // The selection is read from the picker in the confirm button handler, so
                        // this callback is left empty. The picker takes a zero-based month, hence
                        // month - 1.
                        final DatePickerDialog datePickerDialog = new DatePickerDialog(Service_Attendance_List.this, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                            }
                        }, Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(date));

                        // Replaces the dialog's positive button so that confirming runs the
                        // handler below.
                        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Confirm Date", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DatePicker datePicker = datePickerDialog.getDatePicker();

                                int year = datePicker.getYear();
                                // getMonth is zero-based; adding 1 gives the calendar month used
                                // in the date string, and the GregorianCalendar below subtracts it
                                // again.
                                int month = datePicker.getMonth() + 1;
                                int day = datePicker.getDayOfMonth();

                                // Midnight at the start of the day after the chosen one, in local
                                // time; the calendar is lenient, so day 31 plus one rolls into the
                                // next month.
                                Calendar calendar = new GregorianCalendar(year, month - 1, day + 1);
                                calendar.getTimeInMillis();

                                // The check below subtracts 86400 seconds, moving this back to
                                // midnight at the start of the chosen day. If it is 10:00 now and
                                // the user picks today, that midnight has already passed and the
                                // date is accepted; if the user picks tomorrow, that midnight is
                                // still ahead and the date is refused.
                                long timeInterval = (calendar.getTimeInMillis() / 1000);
                                // Current time in seconds since the epoch, parsed back from the
                                // string helper.
                                long timeStamp = (Long.parseLong(getCurrentTimeStamp()));

                                String month_status = "";
                                String day_status = "";

                                String month_to_string = String.valueOf(month);
                                String day_to_string = String.valueOf(day);

                                // Pads month and day to two digits, so month 3 and day 7 become
                                // "03" and "07" in the yyyy-MM-dd string.
                                if (month_to_string.length() == 1) {
                                    month_status = "0" + month_to_string;
                                } else {
                                    month_status = month_to_string;
                                }

                                if (day_to_string.length() == 1) {
                                    day_status = "0" + day_to_string;
                                } else {
                                    day_status = day_to_string;
                                }


                                Service_Attendance_List.this.selected_date_global = String.valueOf(year) + "-" + month_status + "-" + day_status;


                                // dates that start after the current moment are rejected
                                if (timeInterval - 86400 > timeStamp) {
                                    try {
                                        Toast.makeText(getBaseContext(), "You can not select this date.", Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        // If the toast cannot be shown, the activity finishes
                                        // instead.
                                        Service_Attendance_List.this.finish();
                                    }

                                } else {
                                    try {
                                        // Past dates and today open the date-specific attendance
                                        // screen with the padded date.
                                        Intent intent_date = new Intent(Service_Attendance_List.this, Service_Attendance_Alert_S_Date.class);
                                        intent_date.putExtra("service", Service_Attendance_List.this.service_id_global);
                                        intent_date.putExtra("token", Service_Attendance_List.this.token_global);
                                        intent_date.putExtra("date", Service_Attendance_List.this.selected_date_global);
                                        startActivity(intent_date);
                                    } catch (Exception e) {
                                        Service_Attendance_List.this.finish();
                                    }
                                }
                            }
                        });

                        datePickerDialog.show();
                    } catch (Exception e) {
                        Service_Attendance_List.this.finish();
                    }

                }
            });

        } catch (Exception e) {
            Service_Attendance_List.this.finish();
        }

    }


    /**
     * Day of month as two digits in the default locale, such as "07".
     */
    public String getOnlyDate() {
        DateFormat dateFormat = new SimpleDateFormat("dd", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Today's date as yyyy-MM-dd in the default locale, the same layout the picker handler builds.
     */
    public String getFullDate() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    public String getMonthYear() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }


    /**
     * Seconds since the epoch as a decimal string; the millisecond clock is divided by 1000,
     * dropping the remainder.
     */
    public String getCurrentTimeStamp() {
        Long tsLong = System.currentTimeMillis() / 1000;
        String ts = tsLong.toString();
        return ts;
    }

}
