package com.draneren.schoolbusattendance;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(AppTestRunner.class)
public class AppStartTest {

    /** The launcher shows its login views, and the menu opens with the extras Login_Activity sends it. */
    @Test
    public void loginScreenAndMenuStart() {
        Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        assertFalse(login.isFinishing());
        assertNotNull((EditText) login.findViewById(R.id.loginEmail));
        assertNotNull((EditText) login.findViewById(R.id.loginPass));
        assertNotNull(login.findViewById(R.id.btn_Go_Log));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main_Menu_Activity.class)
                .putExtra("user_name", "keeper1").putExtra("email", "keeper@schoolbus.example")
                .putExtra("token", "token-a").putExtra("password", "pass1234")
                .putExtra("bus_number", "Main Gate").putExtra("bus_serial", "").putExtra("gate_id", "G1")
                .putExtra("category", "0").putExtra("on_due_1", "1").putExtra("on_due_1_limit", "5")
                .putExtra("on_due_2", "2").putExtra("on_due_2_limit", "15").putExtra("on_due_3", "3")
                .putExtra("on_due_3_limit", "30").putExtra("button_condition", "single")
                .putExtra("text_user", "Gate Keeper").putExtra("ins_code", "I1").putExtra("sms_code", "1")
                .putExtra("notification_code", "1").putExtra("public", "1").putExtra("g_type", "");
        Main_Menu_Activity menu = Robolectric.buildActivity(Main_Menu_Activity.class, intent).setup().get();
        assertFalse(menu.isFinishing());
    }
}
