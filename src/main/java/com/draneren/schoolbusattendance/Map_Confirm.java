/*
 * Takes a student's coordinates and identifiers from the launching intent, looks up a street
 * address once in onCreate, and uploads everything with the chosen spinner category when the
 * confirm button is pressed. The click handler builds the progress dialog and starts a
 * NotificationLocation task. That task's onPostExecute sets notifi_id to 1 once a reply parses. A
 * one-second timer, posted to the main thread through a Handler, closes the dialog when it sees
 * that flag. The activity, the click handler, the task and the timer all share dialog_login,
 * notifi_id and token_global, which supplies the task's Authorization header.
 */
package com.draneren.schoolbusattendance;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Lets the user pick a location category for a student's coordinates, then sends them with a
 * reverse-geocoded address to the server. Returns RESULT_OK through onBackPressed whether the
 * server takes the upload or not; after a network failure it stays open for another try.
 */
public class Map_Confirm extends AppCompatActivity {

    /**
     * txt_address shows the looked-up address, txt_coordinates the raw latitude and longitude, and
     * txt_student the student id followed by the name.
     */
    TextView txt_address,txt_coordinates,txt_student;
    Button btn_confirm_map;
    /**
     * Every one of these is a string from an intent extra except address_global, which onCreate
     * fills from convert_location or a fallback text, and locationType, which is read from the
     * spinner on each click.
     */
    String latitude,longitude,address_global,
            module_id_global,student_id_global,student_name_global,locationType;

    Spinner spinner_select_loc;
    ArrayAdapter<String> adapter;
    ProgressDialog dialog_login;
    /**
     * The spinner offers exactly these four values, and the chosen one is sent as the category
     * field, changed only by trimming.
     */
    String[] spinner_data = new String[]{"notify_location","notify2_location","home_location","school_location"};

    String token_global;
    /**
     * Set to 1 by onPostExecute once a reply has parsed as JSON with a status field. While it is
     * 1, the timer cancels the dialog on every tick, and nothing here sets it back to 0.
     */
    int notifi_id=0;
    /**
     * Created with the activity and cancelled in onDestroy, which stops the dialog polling.
     */
    Timer timer_loc = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map__confirm);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Any exception thrown while finding views, reading extras or wiring the spinner and
        // button lands in the outer catch, which finishes the activity without calling setResult.
        try {
            txt_address = (TextView) findViewById(R.id.txt_address);
            txt_coordinates = (TextView) findViewById(R.id.txt_coordinates);
            btn_confirm_map = (Button) findViewById(R.id.btn_confirm_map);
            txt_student = (TextView) findViewById(R.id.txt_student);
            spinner_select_loc = (Spinner) findViewById(R.id.spinner_select_loc);

            // The coordinates stay strings: they are parsed to double only for the address lookup
            // and are uploaded exactly as received.
            latitude = getIntent().getStringExtra("lat");
            longitude = getIntent().getStringExtra("lon");

            module_id_global = getIntent().getStringExtra("m_id");
            student_id_global = getIntent().getStringExtra("student");
            token_global = getIntent().getStringExtra("token");
            student_name_global = getIntent().getStringExtra("student_name");

            // Each row is built from spinner_layout_category_type, with the item text written into
            // its txt_travel_type view.
            adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_layout_category_type, R.id.txt_travel_type, spinner_data);
            spinner_select_loc.setAdapter(adapter);

            // Created on the main thread, so the runnables posted from the timer thread touch the
            // dialog on the UI thread.
            final Handler handler_loc = new Handler();

            // Closes the progress dialog once the upload response has arrived
            timer_loc.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler_loc.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The timer fires every second until onDestroy. Before the first
                                // click dialog_login is null, and the empty catch swallows the
                                // resulting exception.
                                if (notifi_id==1){
                                    // Runs on every tick while the flag is 1, so the dialog built
                                    // by the latest click closes within about a second of its
                                    // reply being parsed.
                                    dialog_login.cancel();
                                }
                            } catch (Exception e) {
                            }

                        }
                    });
                }
            }, 0, 1000);

            Log.d("IN_DATA", module_id_global);
            txt_coordinates.setText("Latitude = " + latitude + ", Longitude = " + longitude);
            txt_student.setText(student_id_global + "  " + student_name_global);
            try {
                // The lookup runs synchronously at this point. A null or non-numeric coordinate, a
                // Geocoder IOException and an empty result all end with the same fallback text,
                // the first two through the catch and the last through convert_location.
                address_global = convert_location(Double.parseDouble(latitude), Double.parseDouble(longitude));
                txt_address.setText(address_global);
            } catch (Exception e) {
                address_global = "Can not find specific address";
                txt_address.setText(address_global);
            }

            btn_confirm_map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new dialog is built on every click and replaces the field, so the timer
                    // and onPostExecute act on the most recent one.
                    dialog_login = new ProgressDialog(Map_Confirm.this, ProgressDialog.THEME_HOLO_DARK);
                    dialog_login.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dialog_login.setTitle("Please wait moment...");
                    dialog_login.setMessage("Your selection is uploading.Please wait a moment!");
                    dialog_login.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Cancelling reports RESULT_OK through onBackPressed. The running
                            // upload task is not cancelled and still reaches onPostExecute.
                            onBackPressed();
                            finish();
                        }
                    });
                    dialog_login.show();
                    // The selection is read at click time, so changing the spinner after the click
                    // does not affect the upload already started.
                    locationType  = spinner_select_loc.getSelectedItem().toString().trim();

                    // Each click starts a separate task. Its inputs go through the constructor, so
                    // execute gets no arguments and doInBackground ignores params.
                    new NotificationLocation(module_id_global, student_id_global, longitude, latitude, locationType, address_global).execute();
                }
            });

        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Besides the back key, the dialog's Cancel button and both known statuses in onPostExecute
     * also come through here, so every one of those exits reports RESULT_OK with an empty intent.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer thread; otherwise the one-second task would keep posting to the handler
        // after the activity is gone.
        timer_loc.cancel();
    }

    /**
     * Asks the platform Geocoder for at most one match and returns that match's first address
     * line, or a fixed fallback text when the list is empty. An IOException from the lookup goes
     * to the caller, and onCreate catches it.
     */
    public String convert_location(double lat, double lon) throws IOException {

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
        if (addresses.size() > 0) {
            Address fetchedAddress = addresses.get(0);

            return fetchedAddress.getAddressLine(0);

        } else {
            return "Can not find specific address";
        }

    }


    /**
     * Uploads one location choice. It captures its inputs at construction, reads token_global from
     * the activity when it runs, and reports back only through onPostExecute on the UI thread.
     */
    public class NotificationLocation extends AsyncTask<String, Void, String> {
        private final String mModuleId;
        private final String mStudent;
        private final String mLon, mLat, mCategory,mAddress;



        NotificationLocation(String mModuleId, String mStudent, String mLon, String mLat, String Category,String mAddress) {
            this.mModuleId = mModuleId;
            this.mStudent = mStudent;
            this.mLon = mLon;
            this.mLat = mLat;
            this.mCategory = Category;
            this.mAddress = mAddress;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            String response_one = "";
            try {
                URL url = new URL("https://transport-api.example/tms2/api/update_student_notification_locations");
                HttpURLConnection connectio = (HttpURLConnection) url.openConnection();
                connectio.setRequestMethod("GET");
                connectio.setRequestProperty("Authorization", "Bearer " + token_global);
                connectio.setDoOutput(true);
                connectio.setDoInput(true);
                OutputStream osla = connectio.getOutputStream();
                BufferedWriter bufrda = null;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    bufrda = new BufferedWriter(new OutputStreamWriter(osla, StandardCharsets.UTF_8));
                }
                // The body is key=value pairs joined by &, each side percent-encoded as UTF-8. For
                // example, an address of Main St 5 goes out as address=Main+St+5.
                bufrda.write(

                        URLEncoder.encode("term_module_id", "UTF-8") + "=" + URLEncoder.encode(mModuleId, "UTF-8") + "&"+
                                URLEncoder.encode("student", "UTF-8") + "=" + URLEncoder.encode(mStudent, "UTF-8") + "&"+
                                URLEncoder.encode("lon", "UTF-8") + "=" + URLEncoder.encode(mLon, "UTF-8") + "&"+
                                URLEncoder.encode("lat", "UTF-8") + "=" + URLEncoder.encode(mLat, "UTF-8") + "&"+
                                URLEncoder.encode("category", "UTF-8") + "=" + URLEncoder.encode(mCategory, "UTF-8") + "&"+
                                URLEncoder.encode("address", "UTF-8") + "=" + URLEncoder.encode(mAddress, "UTF-8")

                );
                bufrda.close();
                osla.close();
                // Opening the input stream is what waits for the reply. An HTTP status of 400 or
                // above throws IOException here, which ends in a null result.
                InputStream ina = connectio.getInputStream();

                BufferedReader bufri = null;

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    bufri = new BufferedReader(new InputStreamReader(ina, StandardCharsets.ISO_8859_1));
                }

                String linea = "";


                // Lines are joined without separators, so the JSON parser gets the reply as a
                // single string.
                while ((linea = bufri.readLine()) != null) {
                    response_one += linea;

                }

                bufri.close();
                ina.close();

                connectio.disconnect();


                return response_one;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Null tells onPostExecute that the connection or the read failed. An empty reply, by
            // contrast, arrives as an empty string.
            return null;
        }


        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                // Network failure: close the dialog and say so; the screen stays for another try.
                dialog_login.cancel();
                Toast.makeText(getBaseContext(), "Data updated failed", Toast.LENGTH_SHORT).show();
                return;
            }
            try {

                Log.d("update_response_map",result);
                // An empty or non-JSON reply, or one without a status field, throws here and is
                // only logged; notifi_id then stays 0 and the dialog stays open.
                JSONObject jsonObject = new JSONObject(result.trim());

                String response_code = jsonObject.getString("status");

                // Set before the status is checked, so any parsed reply closes the dialog on the
                // next tick. That includes a status other than true or false, which shows no toast
                // and keeps the screen open.
                notifi_id = 1;

                // Both known statuses leave through onBackPressed, and only the toast tells the
                // user which of them came back.
                switch (response_code){
                    case "true":
                        Toast.makeText(getBaseContext(), "Data updated successfully", Toast.LENGTH_SHORT).show();
                        onBackPressed();
                        break;
                    case "false":
                        Toast.makeText(getBaseContext(), "Data updated failed", Toast.LENGTH_SHORT).show();
                        onBackPressed();
                        break;

                }
                Log.d("CORD_RESPONSE",result);

            } catch (Exception c) {
                c.printStackTrace();
            }

        }

    }
}
