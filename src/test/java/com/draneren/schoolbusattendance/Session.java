package com.draneren.schoolbusattendance;

import android.content.Intent;

import com.draneren.schoolbusattendance.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * The session login hands on to user A's screens: the extras Login_Activity sends for a gate of
 * the stub's seed, and the student and card caches, made by running Middle_Activity_Cache_QR and
 * Middle_Activity_Cache_RFID as the first login does.
 */
public final class Session {

    public static final String EMAIL = "keeper@schoolbus.example";

    private Session() {
    }

    /** Login_Activity's extras (to the menu or the cache screen) for a gate, SMS and notifications on. */
    public static Intent extras(Class<?> screen, String gateId) {
        Map<String, Object> gate = null;
        for (Map<String, Object> g : StubServer.state().gates) {
            if (gateId.equals(g.get("gate_id"))) {
                gate = g;
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("user_name", "keeper1").putExtra("email", EMAIL).putExtra("token", "token-a")
                .putExtra("password", "pass1234").putExtra("bus_number", (String) gate.get("name"))
                .putExtra("bus_serial", "").putExtra("gate_id", gateId).putExtra("button_condition", "single")
                .putExtra("text_user", "Gate Keeper").putExtra("ins_code", "I1").putExtra("sms_code", "1")
                .putExtra("notification_code", "1").putExtra("g_type", "");
        for (String key : new String[]{"category", "public", "on_due_1", "on_due_1_limit", "on_due_2",
                "on_due_2_limit", "on_due_3", "on_due_3_limit"}) {
            intent.putExtra(key, (String) gate.get(key));
        }
        return intent;
    }

    /** Caches the students and cards for a gate as the first login does, and returns the menu it opens. */
    public static Main_Menu_Activity cachedMenu(String gateId) {
        Middle_Activity_Cache_QR cache = Robolectric.buildActivity(Middle_Activity_Cache_QR.class,
                extras(Middle_Activity_Cache_QR.class, gateId)).setup().get();
        Wait.until("the student cache", cache::isFinishing);
        Middle_Activity_Cache_RFID cards = Screens.next(cache, Middle_Activity_Cache_RFID.class);
        Wait.until("the card cache", cards::isFinishing);
        return Screens.next(cards, Main_Menu_Activity.class);
    }
}
