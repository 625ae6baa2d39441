/*
 * Shows two spinners, the twelve month names and a fixed list of five years with the newest first,
 * both using spinner_layout_b_day rows with the text in txt_travel_type. Nothing in this activity
 * reads their selections.
 */
package com.draneren.schoolbusattendance;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class Month_Year_Picker extends AppCompatActivity {

    Spinner spinner_month,spinner_year;
    ArrayAdapter<String> adapter_month,adapter_year;

    String[] spinner_month_array = new String[]{"January","February","March","April","May","June","July","August","September","October","November","December"};
    /**
     * The years are fixed in the array rather than computed from the current date, so the range
     * never moves on its own.
     */
    String[] spinner_year_array = new String[]{"2019","2018","2017","2016","2015"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month__year__picker);

        spinner_month = (Spinner) findViewById(R.id.spinner_month);
        adapter_month = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_layout_b_day, R.id.txt_travel_type, spinner_month_array);
        spinner_month.setAdapter(adapter_month);

        spinner_year = (Spinner) findViewById(R.id.spinner_year);
        adapter_year = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_layout_b_day, R.id.txt_travel_type, spinner_year_array);
        spinner_year.setAdapter(adapter_year);

    }
}
