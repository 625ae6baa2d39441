/*
 * Builds the menu from Session.extras for gate G1 and clicks sixteen buttons in table order. After
 * each click it takes the intent that click queued and checks it. Every row checks the target
 * class and the token "token-a". Rows with a key also check the password under that key and the
 * email. Only the first five rows check the gate and the "Gate Keeper" label.
 */
package com.draneren.schoolbusattendance;

import android.content.Intent;

import com.draneren.schoolbusattendance.BluetoothShare.MainActivityBluetooth;
import com.draneren.schoolbusattendance.SendNoteBulk.SendBulkMain;

import com.draneren.schoolbusattendance.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MainMenuTest {

    @Before
    public void startStub() {
        StubServer.start();
    }

    /** Each menu button opens its screen with the token and the password under the key that screen reads. */
    @Test
    public void everyButtonOpensItsScreenWithItsExtras() {
        // The menu is built without login, so the extras come only from Session.extras.
        Main_Menu_Activity menu = Robolectric.buildActivity(Main_Menu_Activity.class,
                Session.extras(Main_Menu_Activity.class, "G1")).setup().get();
        // the first five get the whole session; the register and settings screens only the token
        Object[][] buttons = {
                {R.id.btn_qr_scanner_main, QR_Activity.class, "user_pass"},
                {R.id.btn_barcode, QR_Activity_Barcode.class, "user_pass"},
                {R.id.btn_rfid, QR_Activity_RFID.class, "user_pass"},
                {R.id.btn_location_service, Share_Location_Activity.class, "user_pass"},
                {R.id.btn_bluetooth, MainActivityBluetooth.class, "password"},
                {R.id.btn_payments, Payment_Activity.class, "user_pass"},
                {R.id.btn_attendance, Services_n_Attendance.class, "user_pass"},
                {R.id.btn_financial_summary, Financial_Summary_Activity.class, "user_pass"},
                {R.id.btn_new_service, Image_Capture_Manager.class, "user_pass"},
                {R.id.btn_print_id, Print_ID_List.class, "user_pass"},
                {R.id.btn_update_student, Update_Student_List.class, "user_pass"},
                {R.id.btn_send_note, SendBulkMain.class, "user_pass"},
                {R.id.btn_service_list, Service_List.class, "user_pass"},
                {R.id.btn_map_points, Select_Modules_View_Points.class, "user_pass"},
                {R.id.btn_register_student, Register_Update.class, null},
                {R.id.btn_settings, Setting_Activity.class, null},
        };
        // The index ties the gate and label check to the first five rows, so reordering the table
        // changes what each row is checked for.
        for (int i = 0; i < buttons.length; i++) {
            Object[] button = buttons[i];
            // Cells are cast back by position: the view id first, the screen class second, and the
            // password key third.
            menu.findViewById((Integer) button[0]).performClick();
            // getNextStartedActivity removes the intent, so each click is read on its own. A
            // button that started nothing would leave null here and fail on the next line.
            Intent intent = shadowOf(menu).getNextStartedActivity();
            String screen = ((Class<?>) button[1]).getName();
            assertEquals(screen, intent.getComponent().getClassName());
            // The screen name is the assertion message, so a failure names the row.
            assertEquals(screen, "token-a", intent.getStringExtra("token"));
            // A null key (register and settings) means only the token is checked for that row.
            if (button[2] != null) {
                assertEquals(screen, "pass1234", intent.getStringExtra((String) button[2]));
                assertEquals(screen, Session.EMAIL, intent.getStringExtra("email"));
            }
            if (i < 5) {
                assertEquals(screen, "G1", intent.getStringExtra("gate_id"));
                assertEquals(screen, "Gate Keeper", intent.getStringExtra("text_user"));
            }
        }
    }
}
