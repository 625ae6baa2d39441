/*
 * Shows the name of one Bluetooth device passed in by the caller and asks the user to approve it.
 * On OK it stores the device address in the "blue_device" preferences under "blue_key" and returns
 * that address to the caller with RESULT_OK. On Cancel it returns RESULT_CANCELED with no data.
 * PairDevices starts it, and MainActivityBluetooth later reads the same stored key to skip device
 * selection.
 */
package com.draneren.schoolbusattendance.BluetoothShare;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draneren.schoolbusattendance.R;

public class ConfirmDeviceActivity extends AppCompatActivity {
    Button btnOk,btnCancel;
    TextView bDeviceName;

    //Insert Blue Device
    SharedPreferences cacheBlueDevice;
    SharedPreferences.Editor cacheBlueDeviceEditor;
    String cacheBlueDeviceName="blue_device";
    String cacheBlueDeviceKey="blue_key";

    /**
     * Overwrites any earlier value under the key. apply updates the in-memory preferences at once
     * and writes to disk later. cacheBlueDevice must already be set in onCreate.
     */
    public void insertBlueDevice(String cacheBlueDeviceKey, String bData){
        cacheBlueDeviceEditor = cacheBlueDevice.edit();
        cacheBlueDeviceEditor.putString(cacheBlueDeviceKey, bData);
        cacheBlueDeviceEditor.apply();
    }

    /**
     * Returns an empty string when the key is absent, so callers cannot tell an absent key from a
     * stored empty value.
     */
    public String retriveBlueDevice(String cacheBlueDeviceKey){
        String data="";
        if(cacheBlueDevice.contains(cacheBlueDeviceKey)){
            data = cacheBlueDevice.getString(cacheBlueDeviceKey, "");
        }
        return data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_device);
        try{
            cacheBlueDevice=getSharedPreferences(cacheBlueDeviceName, Context.MODE_PRIVATE);
            btnOk=(Button)findViewById(R.id.btnOk);
            btnCancel=(Button)findViewById(R.id.btnCancel);

            // Both extras come from the row tapped in PairDevices, already trimmed there.
            final String devName = getIntent().getStringExtra("devName");
            final String devAddress = getIntent().getStringExtra("devAddress");

            bDeviceName = (TextView)findViewById(R.id.bDeviceName);
            bDeviceName.setText(devName);

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Save Address of approved device
                    insertBlueDevice(cacheBlueDeviceKey, devAddress);
                    // The caller's onActivityResult reads "devAddress" from this intent.
                    Intent intentReturn = new Intent();
                    intentReturn.putExtra("devAddress", devAddress);
                    setResult(RESULT_OK, intentReturn);
                    finish();//move Backpress

                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentReturn = new Intent();
                    setResult(RESULT_CANCELED, intentReturn);
                    finish();///move Backpress
                }
            });


        }catch (Exception e){
            // Any failure during setup is only logged, and the buttons may then have no listeners.
            Log.d("kErr:1", e.getMessage());
        }
    }
}
