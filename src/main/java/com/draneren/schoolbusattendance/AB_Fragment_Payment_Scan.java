/*
 * Shows a student's outstanding fees after a QR scan and passes either every fee or a tapped
 * subset to Payment_Confirm_Update. The scan button starts QR_Activity_Payment; onActivityResult
 * takes the student id from the scanned JSON, shows a loading dialog and runs
 * Get_Student_Due_On_Provider, which fetches the due list with the bearer token borrowed from the
 * hosting Payment_Activity. onPostExecute fills the list, name, photo and the pay-all ids, and row
 * taps build the selected ids and their fee sum. Two Timers run from onCreateView until
 * onDestroyView: one animates the scan button, and one closes the loading dialog.
 */
package com.draneren.schoolbusattendance;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AB_Fragment_Payment_Scan extends Fragment {

    PhpLogicPath phpLogicPath = new PhpLogicPath();
    View rootView;
    ContactAdapter_Payment_Final contactAdapter_payment_final;
    ListView payment_check_list;
    ImageView student_image;
    TextView st_name_show;
    ProgressDialog dialog_gloibal;
    Button btn_pay_all_confirm, btn_pay_selected_confirm;
    String student_name_global, student_id_global, qr_result_get_global, imageNameGlobal;
    String token_global, user_email_global, user_pass_global, user_name_global;

    ImageButton btn_start_scan;
    /**
     * Index of the next scan-button frame, always 0 to 19; it wraps to 0 after frame 20 is shown.
     */
    int icon_handler;
    /**
     * Stays 0 until the first reply is handled, then is 1 for the rest of the fragment's life; the
     * once-a-second checker reads it.
     */
    int progressController;
    /**
     * Raw lists of fee id strings: every id from the last reply, and the ids of rows currently
     * tapped on.
     */
    List total_data_all, total_data_selected;
    /**
     * Running sum of the fees of the selected rows, rebuilt from zero on each new reply.
     */
    double total_selected_fee=0;
    /**
     * Server's "total_due" text, passed unchanged to the pay-all confirmation; null before the
     * first reply.
     */
    String total_all_fee;
    String server_status_global;
    Timer timer_ex_checker, timerExChecker;

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ab_fragment_payment_scan, container, false);
        contactAdapter_payment_final = new ContactAdapter_Payment_Final(
                getContext(),
                R.layout.spinner_layout_payment_final);
        student_image = (ImageView) rootView.findViewById(R.id.student_image);
        st_name_show = (TextView) rootView.findViewById(R.id.st_name_show);
        btn_pay_all_confirm = (Button) rootView.findViewById(R.id.btn_pay_all_confirm);
        btn_pay_selected_confirm = (Button) rootView.findViewById(R.id.btn_pay_selected_confirm);
        payment_check_list = (ListView) rootView.findViewById(R.id.payment_check_list);
        payment_check_list.setAdapter(contactAdapter_payment_final);

        // The cast needs the fragment to be hosted by Payment_Activity, whose token and
        // credentials are copied once here and sent with each request and confirmation.
        Payment_Activity payment_activity = (Payment_Activity) getActivity();
        token_global = payment_activity.return_token();
        user_email_global = payment_activity.return_email();
        user_pass_global = payment_activity.return_password();
        user_name_global = payment_activity.return_user_name();
        total_data_selected = new ArrayList();
        total_data_all = new ArrayList();
        btn_start_scan = (ImageButton) rootView.findViewById(R.id.btn_start_scan);


        // cycles the scan button through its animation frames
        final Handler handlerChecker = new Handler();
        timer_ex_checker = new Timer();
        timer_ex_checker.schedule(new TimerTask() {

            @Override
            public void run() {
                handlerChecker.post(new Runnable() {
                    public void run() {
                        try {
                            // Twenty frames at one frame per 50 ms tick give one full animation
                            // cycle per second.
                            switch (icon_handler) {
                                case 0:
                                    btn_start_scan.setImageDrawable(getResources().getDrawable(R.drawable.animation_pointer_1));
                                    icon_handler = 1;
                                    break;
                                case 1:
                                    btn_start_scan.setImageDrawable(getResources().getDrawable(R.drawable.animation_pointer_2));
                                    icon_handler = 2;
                                    break;
                                case 2:
                                    btn_start_scan.setImageDrawable(getResources().getDrawable(R.drawable.animation_pointer_3));
                                    icon_handler = 3;
                                    break;
                                case 3:
                                    btn_start_scan.setImageDrawable(getResources().getDrawable(R.drawable.animation_pointer_4));
                                    icon_handler = 4;
                                    break;
                                case 4:
                                    btn_start_scan.setImageDrawable(getResources().getDrawable(R.drawable.animation_pointer_5));
                                    icon_handler = 5;
                                    break;case 5:
                                    btn_start_scan.setImageDrawable(getResources().getDrawable(R.drawable.animation_pointer_6));
                                    icon_handler = 6;
                                    break;
                                case 6:
                                    btn_start_scan.setImageDrawable(getResources().getDrawable(R.drawable.animation_pointer_7));
                                    icon_handler = 7;
                                    break;
                                case 7:
                                    btn_start_scan.setImageDrawable(getResources().getDrawable(R.drawable.animation_pointer_8));
                                    icon_handler = 8;
                                    break;
                                case 8:
                                    btn_start_scan.setImageDrawable(getResources().getDrawable(R.drawable.animation_pointer_9));
                                    icon_handler = 9;
                                    break;
                                case 9:
                                    btn_start_scan.setImageDrawable(getResources().getDrawable(R.drawable.animation_pointer_10));
                                    icon_handler = 10;
                                    break;
                                case 10:
                                    btn_start_scan.setImageDrawable(getResources().getDrawable(R.drawable.animation_pointer_11));
                                    icon_handler = 11;
                                    break;
                                case 11:
                                    btn_start_scan.setImageDrawable(getResources().getDrawable(R.drawable.animation_pointer_12));
                                    icon_handler = 12;
                                    break;
                                case 12:
                                    btn_start_scan.setImageDrawable(getResources().getDrawable(R.drawable.animation_pointer_13));
                                    icon_handler = 13;
                                    break;
                                case 13:
                                    btn_start_scan.setImageDrawable(getResources().getDrawable(R.drawable.animation_pointer_14));
                                    icon_handler = 14;
                                    break;
                                case 14:
                                    btn_start_scan.setImageDrawable(getResources().getDrawable(R.drawable.animation_pointer_15));
                                    icon_handler = 15;
                                    break;
                                case 15:
                                    btn_start_scan.setImageDrawable(getResources().getDrawable(R.drawable.animation_pointer_16));
                                    icon_handler = 16;
                                    break;
                                case 16:
                                    btn_start_scan.setImageDrawable(getResources().getDrawable(R.drawable.animation_pointer_17));
                                    icon_handler = 17;
                                    break;
                                case 17:
                                    btn_start_scan.setImageDrawable(getResources().getDrawable(R.drawable.animation_pointer_18));
                                    icon_handler = 18;
                                    break;
                                case 18:
                                    btn_start_scan.setImageDrawable(getResources().getDrawable(R.drawable.animation_pointer_19));
                                    icon_handler = 19;
                                    break;
                                case 19:
                                    btn_start_scan.setImageDrawable(getResources().getDrawable(R.drawable.animation_pointer_20));
                                    icon_handler = 0;
                                    break;


                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }, 0, 50);


        btn_start_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent qr_intent = new Intent(getContext(),QR_Activity_Payment.class);
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult under request code 99.
                startActivityForResult(qr_intent,99);
            }
        });



        // closes the loading dialog once the due list has arrived
        final Handler handlerExChecker = new Handler();
        timerExChecker = new Timer();
        timerExChecker.schedule(new TimerTask() {

            @Override
            public void run() {
                handlerExChecker.post(new Runnable() {
                    public void run() {
                        try {
                            if (progressController==1){
                                dialog_gloibal.cancel();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }, 0, 1000);

       payment_check_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // The row view carries its own fee id, student, fee and a hidden "0"/"1" status
               // text, so selection is read from and written back to the tapped view.
               LinearLayout round_corner_layout =(LinearLayout) view.findViewById(R.id.check_touch);
               TextView select_on =(TextView) view.findViewById(R.id.int_status);
               TextView id_get =(TextView)view.findViewById(R.id.service_id_pay_final);
               TextView student_get =(TextView)view.findViewById(R.id.student_pay_final);
               TextView fee_get =(TextView) view.findViewById(R.id.fee_pay_final);
               // Any status text other than "0" or "1" leaves the selection untouched.
               switch(select_on.getText().toString().trim()){
                   case "0":
                       round_corner_layout.setBackground(getResources().getDrawable(R.drawable.check_box_red));
                       select_on.setText("1");
                        // Tapping a row with fee "150.00" while status is "0" marks it "1", adds
                        // its id and raises total_selected_fee by 150.0; a second tap reverses all
                        // three.
                        total_data_selected.add(id_get.getText().toString().trim());
                       total_selected_fee += Double.parseDouble(fee_get.getText().toString().trim());
                       break;
                   case "1":
                       round_corner_layout.setBackground(getResources().getDrawable(R.drawable.button_style_circle_white));
                       select_on.setText("0");
                       // remove(Object) drops the first equal id string, so the list stays in step
                       // with the add made by the earlier tap.
                       total_data_selected.remove(id_get.getText().toString().trim());
                       total_selected_fee -= Double.parseDouble(fee_get.getText().toString().trim());
                       break;
               }

           }
       });

        btn_pay_selected_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pay_confirm = new Intent(getContext(),Payment_Confirm_Update.class);
                // The id list travels as List.toString text, for example ids "12" and "15" become
                // "[12, 15]".
                pay_confirm.putExtra("total_data",total_data_selected.toString());
                pay_confirm.putExtra("student_id",student_id_global);
                pay_confirm.putExtra("student_name",student_name_global);
                // String.valueOf of the double sum, for example 150.0 plus 200.0 gives "350.0",
                // unlike the server-formatted total used by the pay-all button.
                pay_confirm.putExtra("total_fee",String.valueOf(total_selected_fee));
                pay_confirm.putExtra("user_name",user_name_global);
                pay_confirm.putExtra("user_pass",user_pass_global);
                pay_confirm.putExtra("email",user_email_global);
                pay_confirm.putExtra("token", token_global);
                startActivity(pay_confirm);
            }
        });
        btn_pay_all_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pay_confirm = new Intent(getContext(),Payment_Confirm_Update.class);
                // Before any scan the id list is empty and student id, name and total are null,
                // and they are still sent as they are.
                pay_confirm.putExtra("total_data",total_data_all.toString());
                pay_confirm.putExtra("student_id",student_id_global);
                pay_confirm.putExtra("student_name",student_name_global);
                pay_confirm.putExtra("total_fee",total_all_fee);
                pay_confirm.putExtra("user_name",user_name_global);
                pay_confirm.putExtra("user_pass",user_pass_global);
                pay_confirm.putExtra("email",user_email_global);
                pay_confirm.putExtra("token", token_global);
                startActivity(pay_confirm);
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both Timers keep their own threads alive; cancelling them here stops ticks from posting
        // to the views of a destroyed layout.
        timer_ex_checker.cancel();
        timerExChecker.cancel();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 99 with RESULT_OK is handled; a cancelled scan leaves the current list
        // and totals as they were.
        if(requestCode==99)
        {
            if(resultCode==Activity.RESULT_OK)
            {

                qr_result_get_global=data.getStringExtra("qr_result");
                Log.d("QR_GET",qr_result_get_global);
                // A fresh dialog per scan; the field is replaced so the checker cancels the newest
                // one.
                dialog_gloibal = new ProgressDialog(getContext(),ProgressDialog.THEME_HOLO_DARK);
                dialog_gloibal.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog_gloibal.setTitle("Please wait a  moment...");
                dialog_gloibal.setMessage("Payment list is loading.Please wait a moment!");

                // Cancel only dismisses the dialog; the request already under way still fills the
                // list when it returns.
                dialog_gloibal.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }
                        }
                );

                dialog_gloibal.show();


                try {
                   // The scanned text must be a JSON object with an "id", for example {"id":"42"}
                   // gives student_id_global "42"; otherwise the exception is logged, no request
                   // starts and the dialog stays until cancelled or closed by the checker.
                   JSONObject object = new JSONObject(qr_result_get_global);
                    String id = object.getString("id");
                    student_id_global=id.trim();
                    // The task gets the untrimmed id, while the trimmed copy is the one later sent
                    // to the confirmation screen.
                    new Get_Student_Due_On_Provider(id).execute();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }
    }


    /**
     * Inner, non-static class, so it reads the fragment's token and writes its lists, totals and
     * views directly; each instance serves one scan.
     */
    public class Get_Student_Due_On_Provider extends AsyncTask<String,Void,String> {
        private final String mStudent;
        JSONArray jsonArray;



        /**
         * The student id comes from here; the varargs passed to execute() are not read.
         */
        Get_Student_Due_On_Provider(String student_id){
            mStudent = student_id;
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                // Runs on the AsyncTask worker thread, so it must not touch views; every failure
                // path ends in a null return, which onPostExecute treats like an unreadable reply.
                String url_server = "https://schoolbus.example/tms2/api/get_student_due_on_provider";
                URL url = new URL(url_server);
                HttpURLConnection http_url_connection = (HttpURLConnection)url.openConnection();
                http_url_connection.setRequestMethod("GET");
                // The token from the hosting activity is sent as a bearer credential on every
                // due-list request.
                http_url_connection.setRequestProperty("Authorization","Bearer "+token_global);
                http_url_connection.setDoOutput(true);
                http_url_connection.setDoInput(true);
                // Requesting the output stream sends the form below as the request body, which is
                // how the student id reaches the server.
                OutputStream outputStream = http_url_connection.getOutputStream();
                BufferedWriter bufferedWriter = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                }
                // Single form field, for example id "42" is sent as student=42.
                String data = URLEncoder.encode("student", "UTF-8") + "=" + URLEncoder.encode(mStudent,"UTF-8");
                bufferedWriter.write(data);
                bufferedWriter.close();
                outputStream.close();

                // HttpURLConnection throws IOException here when the server answers with an error
                // status, which ends in the catch blocks below.
                InputStream inputStream = http_url_connection.getInputStream();
                BufferedReader bufferedReader = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The reply is decoded as ISO-8859-1, so each byte maps to one char.
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                }
                String response = "";
                String line;

                // Lines are joined without separators, which leaves a JSON reply's meaning
                // unchanged.
                while ((line = bufferedReader.readLine()) != null) {
                    response += line;
                }

                bufferedReader.close();
                inputStream.close();
                http_url_connection.disconnect();
                return response;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }




            // Reached only after one of the caught exceptions.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

                try {
                    // Set before parsing, so the once-a-second checker closes the loading dialog
                    // even when the request failed or the JSON below fails to parse. It is never set back to 0, so after
                    // the first scan any later dialog is closed within about a second.
                    progressController=1;
                    // A new scan replaces the previous student's rows, ids, totals and selection (a
                    // new adapter also drops the old, possibly selected, row views).
                    contactAdapter_payment_final = new ContactAdapter_Payment_Final(getContext(), R.layout.spinner_layout_payment_final);
                    payment_check_list.setAdapter(contactAdapter_payment_final);
                    total_data_all.clear();
                    total_data_selected.clear();
                    total_selected_fee = 0;
                    total_all_fee = "0.00";
                    if (result == null) {
                        return;
                    }
                // Expected shape: an object with "total_due", "student" holding "name" and
                // "image", and a "due_fees" array of rows.
                JSONObject json =new JSONObject(result);
                String total_due =json.getString("total_due");
                String student =json.getString("student");
                // Stored before the rows are read, so pay-all uses this total even if a later
                // field is missing.
                total_all_fee = total_due;
                // getString returns the text of either a string or a nested object, and that text
                // is parsed here as its own object.
                JSONObject jsonObject_student = new JSONObject(student);
                String image = jsonObject_student.getString("image");
                imageNameGlobal=image;
                String student_name = jsonObject_student.getString("name");
                student_name_global = student_name;
                st_name_show.setText(student_name_global);

                // The image name from the reply is appended to the server's student image path;
                // Picasso loads it off the main thread, scales it to 150 by 150 and crops it to a
                // circle.
                String url = "https://schoolbus.example/tms2/Student_data/"+imageNameGlobal;
                Picasso.get()
                        .load(url)
                        .resize(150, 150)
                        .transform(new CropCircleTransformation())
                        .into(student_image);


                    // Each entry must have id, student, month, fee, paid and amount; the first
                    // entry missing one throws, and the rows added before it stay listed.
                    jsonArray = json.getJSONArray("due_fees");
                    for(int count=0;count<jsonArray.length();count++){
                        JSONObject jsonObject =jsonArray.getJSONObject(count);
                        String id =jsonObject.getString("id");
                        String student_id =jsonObject.getString("student");
                        String month =jsonObject.getString("month");
                        String fee =jsonObject.getString("fee");
                        String paid =jsonObject.getString("paid");
                        String amount =jsonObject.getString("amount");
                        // Every listed row's id is also kept for the pay-all button, so both stay
                        // in the order of the reply.
                        total_data_all.add(id);
                        // The six fields after amount are passed as empty strings.
                        Contacts contacts_righ = new Contacts(id,student_id,month,fee,paid,amount,"","","","","","");
                        contactAdapter_payment_final.add(contacts_righ);
                    }

                } catch (JSONException e) {
                }



        }
    }

}
