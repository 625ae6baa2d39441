/*
 * Shown when Bluetooth is off. Its single button asks the system to enable Bluetooth through
 * ACTION_REQUEST_ENABLE, shows a toast, and closes this screen.
 */
package com.draneren.schoolbusattendance.BluetoothShare;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.draneren.schoolbusattendance.R;

public class MenuAlertActivity extends AppCompatActivity {
    BluetoothAdapter mBTAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_alert);
        // Setup failures are caught and ignored, which can leave the button without a listener.
        try {
            mBTAdapter = BluetoothAdapter.getDefaultAdapter();
            Button btnOn = (Button) findViewById(R.id.btnOn);

            btnOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bluetoothOn(v);
                    // finish is called right after the request starts, so this activity does not
                    // wait for the result of request code 99.
                    finish();
                }
            });
        }catch (Exception er){
        }
    }

    private void bluetoothOn(View v){
        if(!mBTAdapter.isEnabled()){
            Intent enableBlueIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The toast appears as soon as the system request is launched, before the user answers
            // it.
            startActivityForResult(enableBlueIntent,99);
            Toast.makeText(getApplicationContext(),"Bluetooth turned on", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(getApplicationContext(),"Bluetooth is already on", Toast.LENGTH_SHORT).show();
        }

    }
}
