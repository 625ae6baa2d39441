/*
 * Entry screen for the Bluetooth flow. onCreate sets full-screen mode, opens the "blue_device"
 * preferences, sends the user to MenuAlertActivity when Bluetooth is off, and copies about twenty
 * login values from the launching intent into fields. onStart then does one of two things. If a
 * device address is saved, it builds a TerminalFragment from those values and the address. If none
 * is saved, it opens PairDevices for result with request code 43. onActivityResult builds the same
 * fragment from the returned address, so the fields must be filled in onCreate before either
 * method reads them.
 */
package com.draneren.schoolbusattendance.BluetoothShare;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.draneren.schoolbusattendance.R;

public class MainActivityBluetooth extends AppCompatActivity {
    /**
     * Reassigned each time a fragment is shown.
     */
    FragmentManager fragmentManager;
    //Verify Details from Login
    String user_name_global,user_email_global,token_global,user_pass_global,gate_id_global,bus_serial_global,vin_global_or_gate_name,
            category_global,post_condition_global,user_for_text_messages_global,institute_global,sms_enable_code_global,
            notification_enable_code_global, public_global,guardian_type_global,on_due_1,on_due_1_limit,on_due_2,on_due_2_limit,
            on_due_3,on_due_3_limit;

    //Insert Blue Device
    SharedPreferences cacheBlueDevice;
    SharedPreferences.Editor cacheBlueDeviceEditor;
    /**
     * These names match those in PairDevices and ConfirmDeviceActivity, so all three use the same
     * stored address.
     */
    String cacheBlueDeviceName="blue_device";
    String cacheBlueDeviceKey="blue_key";

    /**
     * The put is applied only when SDK_INT is at least GINGERBREAD, the API level that added
     * apply.
     */
    public void insertBlueDevice(String cacheBlueDeviceKey, String bData){
        cacheBlueDeviceEditor = cacheBlueDevice.edit();
        cacheBlueDeviceEditor.putString(cacheBlueDeviceKey, bData);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            cacheBlueDeviceEditor.apply();
        }
    }

    /**
     * Returns an empty string when the key is absent.
     */
    public String retriveBlueDevice(String cacheBlueDeviceKey){
        String data="";
        if(cacheBlueDevice.contains(cacheBlueDeviceKey)){
            data = cacheBlueDevice.getString(cacheBlueDeviceKey, "");
        }
        return data;
    }

    @Override
    protected void onStart() {
        // onStart runs on every return to the foreground; a terminal already in R.id.fragment
        // (kept over a stop or restored after a restart) stays, with its connection.
        super.onStart();
        // The address saved by ConfirmDeviceActivity lets later launches skip device selection.
        // Without it, the user must choose a device in PairDevices.
        if(cacheBlueDevice.contains(cacheBlueDeviceKey)) {
            String devAddress=retriveBlueDevice(cacheBlueDeviceKey);
            Bundle arguments = new Bundle();
            arguments.putString("device", devAddress);
            // trim is called only on the user name and email, so these two extras must be present
            // in the launching intent.
            arguments.putString("user_name", user_name_global.trim());
            arguments.putString("email", user_email_global.trim());
            arguments.putString("token", token_global);
            arguments.putString("password", user_pass_global);
            // The fragment key "bus_number" carries vin_global_or_gate_name.
            arguments.putString("bus_number", vin_global_or_gate_name);
            arguments.putString("bus_serial", bus_serial_global);
            arguments.putString("gate_id", gate_id_global);
            arguments.putString("on_due_1", on_due_1);
            arguments.putString("on_due_1_limit", on_due_1_limit);
            arguments.putString("on_due_2", on_due_2);
            arguments.putString("on_due_2_limit", on_due_2_limit);
            arguments.putString("on_due_3", on_due_3);
            arguments.putString("on_due_3_limit", on_due_3_limit);
            arguments.putString("category", category_global);
            arguments.putString("button_condition", post_condition_global);
            arguments.putString("text_user", user_for_text_messages_global);
            arguments.putString("ins_code", institute_global);
            arguments.putString("sms_code", sms_enable_code_global);
            arguments.putString("notification_code", notification_enable_code_global);
            arguments.putString("public", public_global);
            arguments.putString("g_type", guardian_type_global);
            Fragment terminalFragment = new TerminalFragment();
            fragmentManager = getSupportFragmentManager();
            terminalFragment.setArguments(arguments);
            // Only an empty R.id.fragment gets the new TerminalFragment.
            if (fragmentManager.findFragmentById(R.id.fragment) == null) fragmentManager.beginTransaction().replace(R.id.fragment, terminalFragment).commit();
        }else{
            // Request code 43 is matched in onActivityResult. PairDevices answers with RESULT_OK
            // and "devAddress" once a device is confirmed.
            startActivityForResult(new Intent(MainActivityBluetooth.this, PairDevices.class),43);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_bluetooth);
        // Hides the status bar and keeps the soft keyboard hidden on this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must run before onStart, which reads this preferences object.
        cacheBlueDevice = getSharedPreferences(cacheBlueDeviceName, Context.MODE_PRIVATE);///Create Device storage

        // MenuAlertActivity is started on top without waiting for a result, and the rest of
        // onCreate still runs.
        if(!isBluetoothEnabled()){
            startActivity(new Intent(MainActivityBluetooth.this,MenuAlertActivity.class));
        }

        // Any extra the launching intent omits stays null. Only user_name and email are later
        // dereferenced by trim.
        user_name_global = getIntent().getStringExtra("user_name");
        user_email_global = getIntent().getStringExtra("email");
        // Main_Menu_Activity sends the password as "password", and the fragment receives it under the same key.
        user_pass_global = getIntent().getStringExtra("password");
        token_global = getIntent().getStringExtra("token");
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
        user_for_text_messages_global = getIntent().getStringExtra("text_user");
        institute_global = getIntent().getStringExtra("ins_code");
        sms_enable_code_global = getIntent().getStringExtra("sms_code");
        notification_enable_code_global = getIntent().getStringExtra("notification_code");
        public_global = getIntent().getStringExtra("public");
        guardian_type_global = getIntent().getStringExtra("g_type");
    }

    /**
     * Starts the pairing list without a request code, so a choice made there does not come back
     * through onActivityResult.
     */
    public void viewPairedDevices(){
        startActivity(new Intent(MainActivityBluetooth.this, PairDevices.class));
    }

    /**
     * Reads the adapter state at the moment of the call. Nothing re-checks it after the user
     * returns from MenuAlertActivity.
     */
    public boolean isBluetoothEnabled(){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter.isEnabled();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 43 from onStart is handled. A result without a device closes this screen
        // and the pairing list that onStart has opened again meanwhile.
        if(requestCode==43){
            if(resultCode==RESULT_OK){
                // PairDevices copies this value unchanged from the ConfirmDeviceActivity result.
                String devAddress = data.getStringExtra("devAddress");
                Bundle arguments = new Bundle();
                arguments.putString("device", devAddress);
                arguments.putString("user_name", user_name_global.trim());
                arguments.putString("email", user_email_global.trim());
                arguments.putString("token", token_global);
                arguments.putString("password", user_pass_global);
                arguments.putString("bus_number", vin_global_or_gate_name);
                arguments.putString("bus_serial", bus_serial_global);
                arguments.putString("gate_id", gate_id_global);
                arguments.putString("on_due_1", on_due_1);
                arguments.putString("on_due_1_limit", on_due_1_limit);
                arguments.putString("on_due_2", on_due_2);
                arguments.putString("on_due_2_limit", on_due_2_limit);
                arguments.putString("on_due_3", on_due_3);
                arguments.putString("on_due_3_limit", on_due_3_limit);
                arguments.putString("category", category_global);
                arguments.putString("button_condition", post_condition_global);
                arguments.putString("text_user", user_for_text_messages_global);
                arguments.putString("ins_code", institute_global);
                arguments.putString("sms_code", sms_enable_code_global);
                arguments.putString("notification_code", notification_enable_code_global);
                arguments.putString("public", public_global);
                arguments.putString("g_type", guardian_type_global);
                // This bundle repeats the one built in onStart key for key, so the two must be
                // changed together.
                Fragment terminalFragment = new TerminalFragment();
                fragmentManager = getSupportFragmentManager();
                terminalFragment.setArguments(arguments);
                fragmentManager.beginTransaction().replace(R.id.fragment, terminalFragment).commit();
            }else{
                finishActivity(43);
                finish();
            }
        }
    }
}
