/*
 * Serves as the hub screen after login. It copies the session values from its launch Intent into
 * fields, then either forwards at once to the location or QR screen when a saved option says
 * "advanced", or waits for a menu button. Each button handler builds a new Intent from those same
 * fields. The scanner, RFID, barcode, location and bluetooth screens receive twenty-one extras,
 * nine other screens get only name, password, email and token, and settings and registration get
 * only the token. Two small preference files, "qr" and "share_location", hold the saved options
 * that onCreate reads, and the back key opens the logout screen instead of closing this one.
 */
package com.draneren.schoolbusattendance;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.draneren.schoolbusattendance.BluetoothShare.MainActivityBluetooth;
import com.draneren.schoolbusattendance.SendNoteBulk.SendBulkMain;

/**
 * The fields are filled once in onCreate and read later by the click listeners, so every handler
 * forwards the values from the Intent that created this instance of the menu.
 */
public class Main_Menu_Activity extends AppCompatActivity {

    String sp_run_qr_name = "qr";  // sp qr name
    /**
     * This is the same string as the location key, but the two live in separate preference files
     * ("qr" and "share_location"), so writing one never overwrites the other.
     */
    String sp_run_qr_key = "sp_share_location_run";  // key of the saved qr option
    /**
     * A new editor is taken on each write; the field only keeps the last one obtained, and no code
     * relies on reusing it.
     */
    SharedPreferences.Editor sp_run_qr_editor;  // editor
    /**
     * This is null until onCreate assigns it, so the QR helper methods must not be called before
     * onCreate has run, or they throw NullPointerException.
     */
    SharedPreferences sp_run_qr;  // qr sp

    String sp_run_share_location_name = "share_location";  // sp location name
    String sp_run_share_location_key = "sp_share_location_run";  // key of the saved location option
    SharedPreferences.Editor sp_run_share_location_editor;  // editor
    SharedPreferences sp_run_share_location;  // location sp

    // Insert the qr options
    public void insertQrOpinion(String opinion) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a retriveQrOpinion call right after this already sees the new value.
        sp_run_qr_editor=sp_run_qr.edit();
        sp_run_qr_editor.putString(sp_run_qr_key,opinion);
        sp_run_qr_editor.apply();
    }

    // return the qr options
    public String retriveQrOpinion() {
        // The result is "normal" both when the key is absent and through the getString default.
        // For example, an empty file gives "normal", and a stored "advanced" gives "advanced".
        String my_data = "normal";
        if (sp_run_qr.contains(sp_run_qr_key)) {
            my_data = sp_run_qr.getString(sp_run_qr_key, "normal");  // default normal
        }
        return my_data;
    }

    // Clear the qr sp
    public void clearQrOpinion() {
        sp_run_qr_editor = sp_run_qr.edit();
        // clear() removes every key in the "qr" file, not only sp_run_qr_key; afterwards
        // retriveQrOpinion falls back to "normal".
        sp_run_qr_editor.clear().apply();
    }

    // Set the sp for location service
    public void insertShareLocationOpinion(String opinion) {
        // This has the same pattern as insertQrOpinion, but writes to the "share_location" file,
        // which is the one onCreate checks first for an automatic launch.
        sp_run_share_location_editor=sp_run_share_location.edit();
        sp_run_share_location_editor.putString(sp_run_share_location_key,opinion);
        sp_run_share_location_editor.apply();
    }

    // Retrieve data for location sp
    public String retriveShareLocationOpinion() {
        // The default is "normal" when the key is missing, so onCreate stays on the menu unless
        // "advanced" was saved earlier.
        String my_data = "normal";
        if (sp_run_share_location.contains(sp_run_share_location_key)) {
            my_data = sp_run_share_location.getString(sp_run_share_location_key, "normal");  // default normal
        }
        return my_data;
    }

    // Clear the location sp
    public void clearShareLocationOpinion() {
        sp_run_share_location_editor = sp_run_share_location.edit();
        // This wipes the whole "share_location" file; after it the location screen no longer
        // starts automatically when this menu opens.
        sp_run_share_location_editor.clear().apply();
    }

    /**
     * The three due values and their limits are never read by this class; they are only logged and
     * forwarded, under the same keys, to the scanner, location and bluetooth screens.
     */
    String on_due_1;
    String on_due_1_limit;

    String on_due_2;
    String on_due_2_limit;

    String on_due_3;
    String on_due_3_limit;

    /**
     * bus_serial_global comes from the "bus_serial" extra; post_condition_global comes from
     * "button_condition" and is forwarded under that same key.
     */
    String bus_serial_global;
    String post_condition_global;

    // Buttons for the main menu
    ImageButton btn_qr_scanner_main, btn_rfid, btn_location_service, btn_barcode ;
    /**
     * Every button is looked up in onCreate and given a listener there; none is touched after
     * onCreate.
     */
    ImageButton btn_payments, btn_register_student, btn_attendance,btn_financial_summary ;
    ImageButton btn_new_service,btn_print_id, btn_update_student, btn_send_note, btn_service_list, btn_settings, btn_map_points, btn_bluetooth;

    /**
     * Every screen a menu button opens receives this token; the logout screen started by the back
     * key does not.
     */
    String token_global;
    String gate_id_global;
    String user_name_global;
    String user_email_global;
    /**
     * The password arrives under the key "password". It is forwarded as "user_pass" to most
     * screens, but as "password" to the bluetooth screen.
     */
    String user_pass_global;
    String vin_global_or_gate_name;  // bus vin number or gate name used as id
    String category_global;
    String institute_global;
    String user_for_text_messages_global;

    /**
     * Both codes are kept as raw strings and only forwarded; no branch in this class depends on
     * their values.
     */
    String sms_enable_code_global;
    String notification_enable_code_global;

    /**
     * These two are read from the "public" and "g_type" extras and passed on unchanged to the
     * twenty-one-extra screens.
     */
    String public_global;
    String guardian_type_global;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, otherwise they return null.
        setContentView(R.layout.activity_main__menu_);
        // Show in full screen mode and keep the keyboard hidden
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The window is full screen and the soft keyboard starts hidden, because the menu has only
        // image buttons and no text input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Any exception thrown during setup reaches the catch at the end and closes the menu. The
        // click listeners run later, outside this try, so their exceptions are not caught here.
        try{
            // Both preference files must be opened before the automatic launch checks below, which
            // call contains() and the retrive methods on them.
            sp_run_share_location = getSharedPreferences(sp_run_share_location_name,MODE_PRIVATE);  // sp for sharing location
            sp_run_qr = getSharedPreferences(sp_run_qr_name,MODE_PRIVATE);  // sp for sharing qrcode

            // Initialize all the buttons
            btn_qr_scanner_main = (ImageButton)findViewById(R.id.btn_qr_scanner_main);  // btn for qr
            // Each cast assumes the layout id is an ImageButton. A missing id yields null, and the
            // later setOnClickListener call then throws inside the try.
            btn_location_service = (ImageButton)findViewById(R.id.btn_location_service);  // btn for location sharing
            btn_rfid = (ImageButton)findViewById(R.id.btn_rfid);  // btn for rfid

            btn_payments = (ImageButton)findViewById(R.id.btn_payments);  // payment button
            btn_register_student = (ImageButton)findViewById(R.id.btn_register_student);  // register button
            btn_attendance = (ImageButton)findViewById(R.id.btn_attendance);

            btn_financial_summary = (ImageButton)findViewById(R.id.btn_financial_summary);  // financial summary button
            btn_new_service = (ImageButton)findViewById(R.id.btn_new_service);  // create new service button

            btn_print_id = (ImageButton)findViewById(R.id.btn_print_id);
            btn_update_student = (ImageButton)findViewById(R.id.btn_update_student);

            btn_send_note = (ImageButton)findViewById(R.id.btn_send_note);  // bulk send button

            btn_service_list = (ImageButton)findViewById(R.id.btn_service_list);  // service list button
            btn_map_points = (ImageButton)findViewById(R.id.btn_map_points);  // map points button
            btn_settings = (ImageButton)findViewById(R.id.btn_settings);

            btn_barcode = (ImageButton)findViewById(R.id.btn_barcode);  // barcode button

            btn_bluetooth = (ImageButton)findViewById(R.id.btn_bluetooth); // bluetooth button

            // get the user name and email here
            user_name_global = getIntent().getStringExtra("user_name");
            user_email_global = getIntent().getStringExtra("email");
            user_pass_global = getIntent().getStringExtra("password");
            token_global = getIntent().getStringExtra("token");

            // This single extra holds either a bus vin or a gate name, and it is sent on under the
            // same "bus_number" key.
            vin_global_or_gate_name = getIntent().getStringExtra("bus_number");
            bus_serial_global = getIntent().getStringExtra("bus_serial");
            gate_id_global = getIntent().getStringExtra("gate_id");
            category_global = getIntent().getStringExtra("category");

            on_due_1 = getIntent().getStringExtra("on_due_1");
            on_due_1_limit = getIntent().getStringExtra("on_due_1_limit");

            on_due_2 = getIntent().getStringExtra("on_due_2");
            on_due_2_limit = getIntent().getStringExtra("on_due_2_limit");

            on_due_3 = getIntent().getStringExtra("on_due_3");
            on_due_3_limit = getIntent().getStringExtra("on_due_3_limit");

            post_condition_global = getIntent().getStringExtra("button_condition");

            // get the user for text here
            user_for_text_messages_global = getIntent().getStringExtra("text_user");
            // The institute code arrives as "ins_code" and leaves under that same key; only the
            // field name differs.
            institute_global = getIntent().getStringExtra("ins_code");

            sms_enable_code_global = getIntent().getStringExtra("sms_code");
            notification_enable_code_global = getIntent().getStringExtra("notification_code");

            public_global = getIntent().getStringExtra("public");
            guardian_type_global = getIntent().getStringExtra("g_type");

            // This logs every extra read above except the password and the token.
            Log.d("MAIN_IN","\nuser_name : "+user_name_global+"\nuser_email :"+user_email_global+
                    "\nvin : "+vin_global_or_gate_name+ "\nbus : "+bus_serial_global+
                    "\ngate :"+gate_id_global+"\ncategory : "+category_global+"\ndue 1 : "+on_due_1+"\ndue 1 limit : "+on_due_1_limit+
                    "\ndue 2 : "+on_due_2+"\ndue 2 limit:"+on_due_2_limit+"\ndue 3 : "+on_due_3+"\ndue 3 limit : "+on_due_3_limit+
                    "\npost con :"+post_condition_global+"\ninstitute :"+institute_global+"\n user text : "+user_for_text_messages_global+
                    "\n sms  :  "+sms_enable_code_global+"\n notifi  : "+notification_enable_code_global+"\n public  :  "+public_global+
                            "\n g_type  :  "+guardian_type_global

            );

            // check the location status
            if (sp_run_share_location.contains(sp_run_share_location_key))  // if the service is running the load the as per condition
            {
                // Only "advanced" acts. "normal" and any other stored string leave the user on the
                // menu.
                switch (retriveShareLocationOpinion()) {
                    case "normal":
                        break;
                    case "advanced":
                        // startActivity does not finish this activity, so onCreate carries on and
                        // sets up the buttons, and the menu remains under the location screen.
                        Intent ex_serv = new Intent(Main_Menu_Activity.this, Share_Location_Activity.class);

                        // trim() throws if the name or email extra is missing; here that happens
                        // inside the try, so the menu finishes instead.
                        ex_serv.putExtra("user_name",user_name_global.trim());
                        ex_serv.putExtra("email",user_email_global.trim());
                        ex_serv.putExtra("token",token_global);
                        // The location screen gets the password under "user_pass", not "password".
                        ex_serv.putExtra("user_pass",user_pass_global);

                        ex_serv.putExtra("bus_number",vin_global_or_gate_name);
                        ex_serv.putExtra("bus_serial",bus_serial_global);
                        ex_serv.putExtra("gate_id",gate_id_global);

                        ex_serv.putExtra("on_due_1",on_due_1);
                        ex_serv.putExtra("on_due_1_limit",on_due_1_limit);

                        ex_serv.putExtra("on_due_2",on_due_2);
                        ex_serv.putExtra("on_due_2_limit",on_due_2_limit);

                        ex_serv.putExtra("on_due_3",on_due_3);
                        ex_serv.putExtra("on_due_3_limit",on_due_3_limit);

                        ex_serv.putExtra("category",category_global);
                        ex_serv.putExtra("button_condition",post_condition_global);

                        ex_serv.putExtra("text_user",user_for_text_messages_global);
                        ex_serv.putExtra("ins_code",institute_global);

                        ex_serv.putExtra("sms_code",sms_enable_code_global);
                        ex_serv.putExtra("notification_code",notification_enable_code_global);

                        ex_serv.putExtra("public",public_global);
                        ex_serv.putExtra("g_type",guardian_type_global);

                        // The launch happens before the QR check below runs, so if both options
                        // are "advanced", the location screen starts first and the QR screen
                        // second.
                        startActivity(ex_serv);
                        break;

                    default:
                        break;
                }
            }


            // Open the bluetooth screen from here
            btn_bluetooth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bluetooth screen receives the same twenty-one values as the scanner
                    // screens, with one key difference noted below.
                    Intent inte = new Intent(Main_Menu_Activity.this,MainActivityBluetooth.class);

                    inte.putExtra("user_name",user_name_global.trim());
                    inte.putExtra("email",user_email_global.trim());
                    inte.putExtra("token",token_global);
                    // This is the only launch that uses the key "password"; the same value goes
                    // out as "user_pass" everywhere else.
                    inte.putExtra("password",user_pass_global);

                    inte.putExtra("bus_number",vin_global_or_gate_name);
                    inte.putExtra("bus_serial",bus_serial_global);
                    inte.putExtra("gate_id",gate_id_global);

                    inte.putExtra("on_due_1",on_due_1);
                    inte.putExtra("on_due_1_limit",on_due_1_limit);

                    inte.putExtra("on_due_2",on_due_2);
                    inte.putExtra("on_due_2_limit",on_due_2_limit);

                    inte.putExtra("on_due_3",on_due_3);
                    inte.putExtra("on_due_3_limit",on_due_3_limit);

                    inte.putExtra("category",category_global);
                    inte.putExtra("button_condition",post_condition_global);

                    inte.putExtra("text_user",user_for_text_messages_global);
                    inte.putExtra("ins_code",institute_global);

                    inte.putExtra("sms_code",sms_enable_code_global);
                    inte.putExtra("notification_code",notification_enable_code_global);

                    inte.putExtra("public",public_global);
                    inte.putExtra("g_type",guardian_type_global);

                    // The launch runs at click time, so the values are those stored during
                    // onCreate, not re-read from the Intent.
                    startActivity(inte);
                }
            });  // btn bluetooth


            // check if there is a saved option for the qr else load  the normal
            if (sp_run_qr.contains(sp_run_qr_key))  // if the service is running the load the as per condition
            {
                // This check is independent of the location check. Each preference file is tested
                // on its own, and either or both screens can be started.
                switch (retriveQrOpinion()) {
                    case "normal":
                        break;

                    case "advanced":
                        // The extras are the same as those the QR button sends, so the automatic
                        // launch and the manual one give the QR screen identical input.
                        Intent ex_serv = new Intent(Main_Menu_Activity.this, QR_Activity.class);

                        ex_serv.putExtra("user_name",user_name_global.trim());
                        ex_serv.putExtra("email",user_email_global.trim());
                        ex_serv.putExtra("token",token_global);
                        ex_serv.putExtra("user_pass",user_pass_global);

                        ex_serv.putExtra("bus_number",vin_global_or_gate_name);
                        ex_serv.putExtra("bus_serial",bus_serial_global);
                        ex_serv.putExtra("gate_id",gate_id_global);

                        ex_serv.putExtra("on_due_1",on_due_1);
                        ex_serv.putExtra("on_due_1_limit",on_due_1_limit);

                        ex_serv.putExtra("on_due_2",on_due_2);
                        ex_serv.putExtra("on_due_2_limit",on_due_2_limit);

                        ex_serv.putExtra("on_due_3",on_due_3);
                        ex_serv.putExtra("on_due_3_limit",on_due_3_limit);

                        ex_serv.putExtra("category",category_global);
                        ex_serv.putExtra("button_condition",post_condition_global);

                        ex_serv.putExtra("text_user",user_for_text_messages_global);
                        ex_serv.putExtra("ins_code",institute_global);

                        ex_serv.putExtra("sms_code",sms_enable_code_global);
                        ex_serv.putExtra("notification_code",notification_enable_code_global);

                        ex_serv.putExtra("public",public_global);
                        ex_serv.putExtra("g_type",guardian_type_global);

                        // After this, onCreate still goes on to attach the remaining listeners, so
                        // the menu works when the user returns from the QR screen.
                        startActivity(ex_serv);

                        break;

                    default:
                        break;
                }
            }

            btn_qr_scanner_main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent_qr;
                    // A manual tap opens the QR screen whatever the saved "qr" option holds.
                    intent_qr = new Intent(Main_Menu_Activity.this, QR_Activity.class);

                    // Here trim() runs inside the listener, after onCreate's try has ended. A
                    // missing name or email is not handled by that catch.
                    intent_qr.putExtra("user_name",user_name_global.trim());
                    intent_qr.putExtra("email",user_email_global.trim());
                    intent_qr.putExtra("token",token_global);
                    intent_qr.putExtra("user_pass",user_pass_global);

                    intent_qr.putExtra("bus_number",vin_global_or_gate_name);
                    intent_qr.putExtra("bus_serial",bus_serial_global);
                    intent_qr.putExtra("gate_id",gate_id_global);

                    intent_qr.putExtra("on_due_1",on_due_1);
                    intent_qr.putExtra("on_due_1_limit",on_due_1_limit);

                    intent_qr.putExtra("on_due_2",on_due_2);
                    intent_qr.putExtra("on_due_2_limit",on_due_2_limit);

                    intent_qr.putExtra("on_due_3",on_due_3);
                    intent_qr.putExtra("on_due_3_limit",on_due_3_limit);

                    intent_qr.putExtra("category",category_global);
                    intent_qr.putExtra("button_condition",post_condition_global);

                    intent_qr.putExtra("text_user",user_for_text_messages_global);
                    intent_qr.putExtra("ins_code",institute_global);

                    intent_qr.putExtra("sms_code",sms_enable_code_global);
                    intent_qr.putExtra("notification_code",notification_enable_code_global);

                    intent_qr.putExtra("public",public_global);
                    intent_qr.putExtra("g_type",guardian_type_global);

                    startActivity(intent_qr);
                }  // OnClick()
            });  // Button - (btn_qr_scanner_main) - [QR]

            btn_barcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent_barcode;
                    // The barcode reader gets exactly the same twenty-one extras as the QR screen.
                    intent_barcode = new Intent(Main_Menu_Activity.this, QR_Activity_Barcode.class);

                    intent_barcode.putExtra("user_name",user_name_global.trim());
                    intent_barcode.putExtra("email",user_email_global.trim());
                    intent_barcode.putExtra("token",token_global);
                    intent_barcode.putExtra("user_pass",user_pass_global);

                    intent_barcode.putExtra("bus_number",vin_global_or_gate_name);
                    intent_barcode.putExtra("bus_serial",bus_serial_global);
                    intent_barcode.putExtra("gate_id",gate_id_global);

                    intent_barcode.putExtra("on_due_1",on_due_1);
                    intent_barcode.putExtra("on_due_1_limit",on_due_1_limit);

                    intent_barcode.putExtra("on_due_2",on_due_2);
                    intent_barcode.putExtra("on_due_2_limit",on_due_2_limit);

                    intent_barcode.putExtra("on_due_3",on_due_3);
                    intent_barcode.putExtra("on_due_3_limit",on_due_3_limit);

                    intent_barcode.putExtra("category",category_global);
                    intent_barcode.putExtra("button_condition",post_condition_global);

                    intent_barcode.putExtra("text_user",user_for_text_messages_global);
                    intent_barcode.putExtra("ins_code",institute_global);

                    intent_barcode.putExtra("sms_code",sms_enable_code_global);
                    intent_barcode.putExtra("notification_code",notification_enable_code_global);

                    intent_barcode.putExtra("public",public_global);
                    intent_barcode.putExtra("g_type",guardian_type_global);

                    startActivity(intent_barcode);

                }  // OnClick()
            });  // Button - (btn_barcode) - [QR] Barcode Reader

            btn_settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent_settings;
                    // Settings gets only the token: no user name, email or password.
                    intent_settings = new Intent(Main_Menu_Activity.this, Setting_Activity.class);

                    intent_settings.putExtra("token",token_global);

                    startActivity(intent_settings);
                }  // OnClick()
            });  // Button - (btn_settings) - [Settings]


            btn_location_service.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent_location_service;
                    // The button opens the location screen directly, whatever the saved
                    // "share_location" option holds; the preference only governs the automatic
                    // launch in onCreate.
                    intent_location_service = new Intent(Main_Menu_Activity.this, Share_Location_Activity.class);

                    intent_location_service.putExtra("user_name",user_name_global.trim());
                    intent_location_service.putExtra("email",user_email_global.trim());
                    intent_location_service.putExtra("token",token_global);
                    // As with the automatic launch, the password is sent under "user_pass".
                    intent_location_service.putExtra("user_pass",user_pass_global);

                    intent_location_service.putExtra("bus_number",vin_global_or_gate_name);
                    intent_location_service.putExtra("bus_serial",bus_serial_global);
                    intent_location_service.putExtra("gate_id",gate_id_global);

                    intent_location_service.putExtra("on_due_1",on_due_1);
                    intent_location_service.putExtra("on_due_1_limit",on_due_1_limit);

                    intent_location_service.putExtra("on_due_2",on_due_2);
                    intent_location_service.putExtra("on_due_2_limit",on_due_2_limit);

                    intent_location_service.putExtra("on_due_3",on_due_3);
                    intent_location_service.putExtra("on_due_3_limit",on_due_3_limit);

                    intent_location_service.putExtra("category",category_global);
                    intent_location_service.putExtra("button_condition",post_condition_global);

                    intent_location_service.putExtra("text_user",user_for_text_messages_global);
                    intent_location_service.putExtra("ins_code",institute_global);

                    intent_location_service.putExtra("sms_code",sms_enable_code_global);
                    intent_location_service.putExtra("notification_code",notification_enable_code_global);

                    intent_location_service.putExtra("public",public_global);
                    intent_location_service.putExtra("g_type",guardian_type_global);

                        startActivity(intent_location_service);

                }  // OnClick()
            });  // Button - (btn_location_service) - [Location Sharing]


            btn_rfid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent_rfid;
                    // The RFID screen receives the same twenty-one extras as the other scanner
                    // screens.
                    intent_rfid = new Intent(Main_Menu_Activity.this, QR_Activity_RFID.class);

                    intent_rfid.putExtra("user_name",user_name_global.trim());
                    intent_rfid.putExtra("email",user_email_global.trim());
                    intent_rfid.putExtra("token",token_global);
                    intent_rfid.putExtra("user_pass",user_pass_global);

                    intent_rfid.putExtra("bus_number",vin_global_or_gate_name);
                    intent_rfid.putExtra("bus_serial",bus_serial_global);
                    intent_rfid.putExtra("gate_id",gate_id_global);

                    intent_rfid.putExtra("on_due_1",on_due_1);
                    intent_rfid.putExtra("on_due_1_limit",on_due_1_limit);

                    intent_rfid.putExtra("on_due_2",on_due_2);
                    intent_rfid.putExtra("on_due_2_limit",on_due_2_limit);

                    intent_rfid.putExtra("on_due_3",on_due_3);
                    intent_rfid.putExtra("on_due_3_limit",on_due_3_limit);

                    intent_rfid.putExtra("category",category_global);
                    intent_rfid.putExtra("button_condition",post_condition_global);

                    intent_rfid.putExtra("text_user",user_for_text_messages_global);
                    intent_rfid.putExtra("ins_code",institute_global);

                    intent_rfid.putExtra("sms_code",sms_enable_code_global);
                    intent_rfid.putExtra("notification_code",notification_enable_code_global);

                    intent_rfid.putExtra("public",public_global);
                    intent_rfid.putExtra("g_type",guardian_type_global);

                    // No result is expected, because startActivity is used rather than
                    // startActivityForResult.
                    startActivity(intent_rfid);
                }  // OnClick()
            });  // Button - (btn_rfid) - [RFID]
            
            btn_payments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // This group of screens receives the password under the key "user_pass", as
                    // the scanner screens do.
                    Intent intent = new Intent(Main_Menu_Activity.this, Payment_Activity.class);
                    // Name and email are not trimmed here, so a null value is passed through
                    // without an exception.
                    intent.putExtra("user_name",user_name_global);
                    intent.putExtra("user_pass",user_pass_global);
                    intent.putExtra("email",user_email_global);
                    intent.putExtra("token",token_global);

                    startActivity(intent);

                }  // onClick()
            });  // (Button) - btn_payments - [Payments]

            btn_register_student.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent1_reg;
                    // Registration receives only the token, like settings.
                    intent1_reg = new Intent(Main_Menu_Activity.this, Register_Update.class);
                    intent1_reg.putExtra("token",token_global);
                    startActivity(intent1_reg);
                }  // onClick()
            });  // (Button) - btn_register_student - [RegStudent]

            btn_attendance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent1_att;
                    // The attendance screen gets the four basic values: name, password under
                    // "user_pass", email and token.
                    intent1_att = new Intent(Main_Menu_Activity.this, Services_n_Attendance.class);

                    intent1_att.putExtra("user_name",user_name_global);
                    intent1_att.putExtra("user_pass",user_pass_global);
                    intent1_att.putExtra("email",user_email_global);
                    intent1_att.putExtra("token",token_global);

                    startActivity(intent1_att);
                }  // onClick()
            });  // (Button) - btn_attendance - [Attendance]

            btn_financial_summary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent1_fs;
                    // The financial summary gets the same four values as the attendance screen.
                    intent1_fs = new Intent(Main_Menu_Activity.this, Financial_Summary_Activity.class);

                    intent1_fs.putExtra("user_name",user_name_global);
                    intent1_fs.putExtra("user_pass",user_pass_global);
                    intent1_fs.putExtra("email",user_email_global);
                    intent1_fs.putExtra("token",token_global);

                    startActivity(intent1_fs);
                }  // onClick()
            });  // Button - btn_financial_summary


            btn_new_service.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent2;
                    // The "new service" button opens Image_Capture_Manager with the four basic
                    // values.
                    intent2 = new Intent(Main_Menu_Activity.this, Image_Capture_Manager.class);

                    intent2.putExtra("user_name",user_name_global);
                    intent2.putExtra("user_pass",user_pass_global);
                    intent2.putExtra("email",user_email_global);
                    intent2.putExtra("token",token_global);

                    startActivity(intent2);
                }  // onClick()
            });  // (Button) - btn_new_service - [New Service]

            btn_print_id.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent1;
                    // The print-id list gets the same four values, untrimmed.
                    intent1 = new Intent(Main_Menu_Activity.this, Print_ID_List.class);

                    intent1.putExtra("user_name",user_name_global);
                    intent1.putExtra("user_pass",user_pass_global);
                    intent1.putExtra("email",user_email_global);
                    intent1.putExtra("token",token_global);

                    startActivity(intent1);
                }  // onClick()
            });  // (Button) - btn_print_id - [Print ID]

            btn_update_student.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent_update;
                    // The update list gets the same four values as the print-id list.
                    intent_update = new Intent(Main_Menu_Activity.this, Update_Student_List.class);

                    intent_update.putExtra("user_name",user_name_global);
                    intent_update.putExtra("user_pass",user_pass_global);
                    intent_update.putExtra("email",user_email_global);
                    intent_update.putExtra("token",token_global);

                    startActivity(intent_update);
                }  // onClick()
            });  // (Button) - btn_update_student - [Update Student]


            btn_send_note.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    // The bulk note screen lives in the SendNoteBulk package and gets the four
                    // basic values.
                    intent = new Intent(Main_Menu_Activity.this, SendBulkMain.class);

                    intent.putExtra("user_name",user_name_global);
                    intent.putExtra("user_pass",user_pass_global);
                    intent.putExtra("email",user_email_global);
                    intent.putExtra("token",token_global);

                    startActivity(intent);
                }  // onClick()
            });  // (Button) - btn_send_note - [Send Note]


            btn_service_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    // The service list gets the four basic values.
                    intent = new Intent(Main_Menu_Activity.this, Service_List.class);

                    intent.putExtra("user_name",user_name_global);
                    intent.putExtra("user_pass",user_pass_global);
                    intent.putExtra("email",user_email_global);
                    intent.putExtra("token",token_global);

                    startActivity(intent);
                }  // onClick()
            });  // (Button) - btn_service_list - [Service List]

            btn_map_points.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    // The map points button opens the module selection screen with the four basic
                    // values.
                    intent = new Intent(Main_Menu_Activity.this,Select_Modules_View_Points.class);

                    intent.putExtra("user_name",user_name_global);
                    intent.putExtra("user_pass",user_pass_global);
                    intent.putExtra("email",user_email_global);
                    intent.putExtra("token",token_global);

                    startActivity(intent);
                }  // onClick()
            });  // (Button) - btn_map_points - [Map Points]

        }  // Try
        catch (Exception e){
            // Nothing is shown to the user; the menu simply closes. Listeners set before the
            // failure stay attached, but the activity is finishing.
            finish();
        }  // Catch

    }  // onCreate()

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the superclass runs here; this class starts every screen with startActivity, so no
        // result of its own arrives here.
        super.onActivityResult(requestCode, resultCode, data);

    }  // onActivityResult()

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called, so back does not finish this menu; the logout
        // screen opens on top of it.
        Intent intent;
        intent = new Intent(Main_Menu_Activity.this, Logout_Activity.class);

        intent.putExtra("user_name",user_name_global);
        // The email is sent under "email_global", not "email", and neither token nor password is
        // forwarded to the logout screen.
        intent.putExtra("email_global",user_email_global);
        startActivity(intent);
    }  // onBackPressed()



}
