package com.draneren.schoolbusattendance;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * The RFID twin of QR_Activity. A keyboard-wedge reader types the 10-character card number into
 * readRFID. A card cached by Middle_Activity_Cache_RFID gives its student id, which then goes
 * through QR_Activity's manual-ID lookup, display and posting. An unknown card opens
 * Alert_Wrong_RFID, whose result (request 31) restarts the screen.
 */
public class QR_Activity_RFID extends QR_Activity {

    EditText readRFID;
    SharedPreferences sp_rfid_data;

    // QR_Activity's screen, with the card field above it.
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_qr_rfid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sp_rfid_data = getSharedPreferences("gate_keeper_cached_rfid", MODE_PRIVATE);
        readRFID = (EditText) findViewById(R.id.readRFID);
        readRFID.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String rfid_data = readRFID.getText().toString().trim();
                if (rfid_data.length() == 10) {
                    readRFID.setText("");
                    if (sp_rfid_data.contains(user_email_global + rfid_data + "RFID")) {
                        qr_code_manual.setText(sp_rfid_data.getString(user_email_global + rfid_data + "RFID_ST_ID", ""));
                        btnQrOk.performClick();
                    } else {
                        Intent intent = new Intent(QR_Activity_RFID.this, Alert_Wrong_RFID.class);
                        intent.putExtra("msg", "Unknown RFID card : " + rfid_data);
                        startActivityForResult(intent, 31);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }
}
