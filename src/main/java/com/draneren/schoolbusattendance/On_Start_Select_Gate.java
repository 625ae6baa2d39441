package com.draneren.schoolbusattendance;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

/**
 * First-login choice of vehicle or gate. It is Select_Gate_From_Qr's screen and lists; only the
 * row tap differs: the choice is saved for the next login (with the guardian type) and the
 * session goes on to Middle_Activity_Cache_QR, with no password check and no result.
 */
public class On_Start_Select_Gate extends Select_Gate_From_Qr {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            my_list_on_start_select_vehicle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Contacts contacts = (Contacts) contactAdapter_select_gate.getItem(i);
                    insertVehicleData(contacts.getA(), contacts.getB(), contacts.getC(), contacts.getJ(),
                            contacts.getD(), contacts.getE(), contacts.getF(), contacts.getG(), contacts.getH(),
                            contacts.getI(), contacts.getK());
                    sharedGate.edit().putString(user_email_global + "GUARDIAN_TYPE", contacts.getL()).apply();

                    // Login_Activity's extras (user_name, email, token, password, text_user,
                    // ins_code, sms_code, notification_code) go on as they came, with the choice.
                    Intent intent = new Intent(getIntent());
                    intent.setClass(On_Start_Select_Gate.this, Middle_Activity_Cache_QR.class);
                    intent.putExtra("bus_number", contacts.getA());
                    intent.putExtra("bus_serial", contacts.getB());
                    intent.putExtra("gate_id", contacts.getC());
                    intent.putExtra("category", contacts.getJ());
                    intent.putExtra("on_due_1", contacts.getD());
                    intent.putExtra("on_due_1_limit", contacts.getE());
                    intent.putExtra("on_due_2", contacts.getF());
                    intent.putExtra("on_due_2_limit", contacts.getG());
                    intent.putExtra("on_due_3", contacts.getH());
                    intent.putExtra("on_due_3_limit", contacts.getI());
                    intent.putExtra("public", contacts.getK());
                    intent.putExtra("g_type", contacts.getL());
                    intent.putExtra("button_condition", "single");
                    startActivity(intent);
                    finish();
                }
            });
        } catch (Exception ignore) {
            finish();
        }
    }
}
