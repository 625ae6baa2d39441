/*
 * Lists bonded Bluetooth devices, except those of type LE, in a ListView through KAdapterDevices.
 * Tapping a row reads the name and address text from that row and opens ConfirmDeviceActivity with
 * request code 99. If that screen returns RESULT_OK, the address is passed back to the caller with
 * RESULT_OK and this activity finishes. A cancel shows a toast and keeps the list open.
 * MainActivityBluetooth starts this activity for result with code 43.
 */
package com.draneren.schoolbusattendance.BluetoothShare;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draneren.schoolbusattendance.R;

public class PairDevices extends AppCompatActivity {
    private BluetoothAdapter bluetoothAdapter;
    ListView kListDevices;
    KAdapterDevices kAdapterDevices;
    /**
     * Holds only the most recently created item, since each listed device gets a new KBridge.
     */
    KBridge kBridge;

    //Insert Blue Device
    SharedPreferences cacheBlueDevice;
    SharedPreferences.Editor cacheBlueDeviceEditor;
    /**
     * These names match those used by ConfirmDeviceActivity and MainActivityBluetooth.
     */
    String cacheBlueDeviceName="blue_device";
    String cacheBlueDeviceKey="blue_key";

    public void insertBlueDevice(String cacheBlueDeviceKey, String bData){
        cacheBlueDeviceEditor = cacheBlueDevice.edit();
        cacheBlueDeviceEditor.putString(cacheBlueDeviceKey, bData);
        cacheBlueDeviceEditor.apply();
    }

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
        setContentView(R.layout.activity_pair_devices);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        kListDevices = (ListView)findViewById(R.id.kListDevices);
        kAdapterDevices = new KAdapterDevices(this, R.layout.k_layout_devices);
        kListDevices.setAdapter(kAdapterDevices);

        // Runs once, at creation, so devices bonded later appear only when the activity is created
        // again.
        getParedDevices();



        kListDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The name and address come from the tapped row's text views as KAdapterDevices
                // filled them, not from the adapter's item object.
                TextView deviceName=(TextView) view.findViewById(R.id.deviceName);
                TextView deviceAddress=(TextView) view.findViewById(R.id.deviceAddress);
                Intent intent = new Intent(PairDevices.this, ConfirmDeviceActivity.class);
                intent.putExtra("devName",deviceName.getText().toString().trim());
                intent.putExtra("devAddress",deviceAddress.getText().toString().trim());
                // Code 99 is matched in onActivityResult.
                startActivityForResult(intent,99);
            }
        });
    }

    public void getParedDevices(){
        // A null adapter leaves the list empty.
        if(bluetoothAdapter!=null){
            for(BluetoothDevice kDev : bluetoothAdapter.getBondedDevices()){
                // list every bonded device except low-energy-only ones; getType exists from
                // JELLY_BEAN_MR2 on, and below that level every bonded device is classic.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || kDev.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                    // Only the name and address are filled in; the ten remaining KBridge
                    // arguments are empty strings.
                    kBridge = new KBridge(kDev.getName(), kDev.getAddress(), "",
                            "", "", "",
                            "", "", "",
                            "", "", "");
                    kAdapterDevices.add(kBridge);
                    // The name is null while it is not cached.
                    Log.d("KDevices",String.valueOf(kDev.getName()));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The "devAddress" carried by a RESULT_OK is forwarded unchanged as the answer to
        // MainActivityBluetooth's request 43.
        if(requestCode==99){
            if(resultCode==RESULT_OK){
                Intent intent = new Intent();
                intent.putExtra("devAddress",data.getStringExtra("devAddress"));
                Log.d("devAddK",data.getStringExtra("devAddress"));
                setResult(RESULT_OK,intent);
                finish();
            }else if(resultCode==RESULT_CANCELED){
                // Both Cancel and leaving ConfirmDeviceActivity with back arrive here as
                // RESULT_CANCELED, and the list stays open for another choice.
                Toast.makeText(getBaseContext(),"Please select a device!!",Toast.LENGTH_LONG).show();
            }
        }
    }
}
