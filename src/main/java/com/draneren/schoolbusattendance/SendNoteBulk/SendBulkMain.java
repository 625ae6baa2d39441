/*
 * Loads the user's students from the server, shows them as a checklist and moves on to
 * NextActivity, where the message is written. Get_Student_For_Message fills dataListID and
 * dataListName and sets checkDataAvailable. A one-second timer on the main thread waits for that
 * flag, builds the row models with getModel and installs a KAdapter_CheckList, then cancels itself
 * and the loading dialog. Select-all and deselect-all rebuild the models from the same two lists.
 * Next passes only the email and token, because NextActivity reads the selection from the
 * adapter's static list.
 */
package com.draneren.schoolbusattendance.SendNoteBulk;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import com.draneren.schoolbusattendance.R;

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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendBulkMain extends AppCompatActivity {
    /**
     * Parallel lists filled by the loader: index i in each is the same student, and getModel needs
     * them to be the same length.
     */
    List<String> dataListID;
    List<String> dataListName;

    String email_global;
    private ArrayList<KBridge_CheckLIst> KBridgeCheckLIstArrayList;
    private KAdapter_CheckList customAdapter;

    ProgressDialog dialog_gloibal;
    String[] mStringArray;

    private ListView lv;
    private Button btnselect;
    private Button btndeselect;
    private Button btnnext;

    /**
     * Stays 0 until the loader's reply parses as a JSON object, then becomes 1; the loader
     * callback and the timer both touch it on the main thread.
     */
    int checkDataAvailable = 0;
    String token_global;
    Timer timerExChecker;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_bulk_main);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        dialog_gloibal = new ProgressDialog(this,ProgressDialog.THEME_HOLO_DARK);
        dialog_gloibal.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog_gloibal.setTitle("Please wait a  moment...");
        dialog_gloibal.setMessage("Student list is loading.Please wait a moment!");
        // Cancel only hides the spinner; the load and the polling timer carry on.
        dialog_gloibal.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog_gloibal.show();

        dataListID = new ArrayList<>();
        dataListName = new ArrayList<>();

        lv = (ListView) findViewById(R.id.lv);
        btnselect = (Button) findViewById(R.id.select);
        btndeselect = (Button) findViewById(R.id.deselect);
        btnnext = (Button) findViewById(R.id.next);
        token_global = getIntent().getStringExtra("token");

        email_global = getIntent().getStringExtra("email");

        // Started before the timer, which watches checkDataAvailable to learn when this load has
        // finished.
        new Get_Student_For_Message().execute();

        // poll once a second until the student list has been loaded or the screen is destroyed
        Handler handlerExChecker = new Handler();
        timerExChecker = new Timer();
        timerExChecker.schedule(new TimerTask() {
            @Override
            public void run() {
                handlerExChecker.post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // Ticks do nothing until the flag is seen. On that tick every row is
                            // built unselected and the adapter is installed, and cancelling the
                            // timer stops it from rebuilding the list again.
                            if (checkDataAvailable == 1) {

                                KBridgeCheckLIstArrayList = getModel(false);

                                customAdapter = new KAdapter_CheckList(getBaseContext(), KBridgeCheckLIstArrayList);
                                lv.setAdapter(customAdapter);

                                timerExChecker.cancel();
                                dialog_gloibal.cancel();
                            }
                        } catch (Exception e) {
                            // Any exception during a tick closes the screen.
                            finish();

                        }


                    }
                });
            }
        }, 0, 1000);


        btnselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds every model as selected and installs a new adapter, which also replaces
                // KAdapter_CheckList's static list; ticks made by hand before this are discarded.
                KBridgeCheckLIstArrayList = getModel(true);

                customAdapter = new KAdapter_CheckList(SendBulkMain.this, KBridgeCheckLIstArrayList);
                lv.setAdapter(customAdapter);

            }
        });

        btndeselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works like select-all but leaves every model unselected, again replacing the
                // static list.
                KBridgeCheckLIstArrayList = getModel(false);

                customAdapter = new KAdapter_CheckList(SendBulkMain.this, KBridgeCheckLIstArrayList);
                lv.setAdapter(customAdapter);
            }
        });

        btnnext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The selection is not put in the intent; NextActivity reads it from
                // KAdapter_CheckList's static list, which belongs to the adapter set last on this
                // screen.
                Intent toNext = new Intent(SendBulkMain.this,NextActivity.class);
                toNext.putExtra("email",email_global);
                toNext.putExtra("token",token_global);

                startActivity(toNext);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timerExChecker.cancel();
    }

        /**
         * Makes new model objects from dataListID and dataListName, with each selected flag set to
         * isSelect. For example, IDs [S1, S2], names [Ann, Ben] and true give two ticked rows.
         */
        private ArrayList<KBridge_CheckLIst> getModel(boolean isSelect) {
        ArrayList<KBridge_CheckLIst> list = new ArrayList<>();
            for (int i = 0; i < dataListID.size(); i++) {
                KBridge_CheckLIst model = new KBridge_CheckLIst();
                model.setSelected(isSelect);
                model.setStudentID(dataListID.get(i));
                model.setStudentName(dataListName.get(i));
                list.add(model);
            }
        return list;
    }

    @SuppressLint("StaticFieldLeak")
    public class Get_Student_For_Message extends AsyncTask<String, Void, String> {
        JSONArray jsonArray;

        @Override
        protected String doInBackground(String... arg0) {
            try {
                //Connect to the website
                URL url = new URL("https://schoolbus.example/tms2/api/gatekeeper_payments");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Bearer " + token_global);
                connection.setDoOutput(true);
                connection.setDoInput(true);

                //Send data to the website

                OutputStream outputStream = connection.getOutputStream();    //create an OutputStream
                BufferedWriter bufferedWriter = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                }
                // The written body is empty, so the request carries only the bearer token.
                bufferedWriter.write("");
                bufferedWriter.close();
                outputStream.close();

                //Receive input from the website
                InputStream inputStream = connection.getInputStream();
                BufferedReader bufferedReader = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                }
                String result = "";
                String line;
                while ((line = bufferedReader.readLine()) != null) {          //read each line returned from website
                    result += line;                                         //repeat until every line of code for the site has been read
                }

                bufferedReader.close();
                inputStream.close();                //close all instances opened to connect the website
                connection.disconnect();

                return result;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {//GET THE DATA
            // A null result (failed request) is ignored like a bad one, so the flag stays 0 and
            // the spinner keeps showing until it is cancelled.
            if (result == null) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);


                Log.d("update_list_", result);
                // The flag is set as soon as the reply is a JSON object, before "attendance" is
                // read, so a reply without that array still ends the wait with an empty list.
                checkDataAvailable = 1;

                // Expects {"attendance":[{"student_id":..., "name":...}, ...]}; each entry adds
                // its ID and name to the two lists in step.
                jsonArray = jsonObject.getJSONArray("attendance");

                for (int loopJSON = 0; loopJSON < jsonArray.length(); loopJSON++) {
                    JSONObject parentheaderJSONObject = jsonArray.getJSONObject(loopJSON);

                    // If entry k lacks either field, entries before k are kept, the rest are
                    // dropped and the JSONException is swallowed below.
                    String student_id = parentheaderJSONObject.getString("student_id");
                    String student_name = parentheaderJSONObject.getString("name");


                    dataListID.add(student_id);
                    dataListName.add(student_name);

                }

            } catch (JSONException ignored) {
            }
        }


    }
}
