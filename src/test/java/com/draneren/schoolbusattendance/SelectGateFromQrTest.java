/*
 * Robolectric tests run Select_Gate_From_Qr on its own, opened the way QR_Activity's gate menu
 * opens it, against StubServer. The first test walks the list, a wrong then right password in
 * Confirm_Qr_Gate_Activity, and the gate data the screen returns and saves in shared preferences.
 * The second makes each list source fail through the stub's down set or its vehicle data, checks
 * which rows remain and whether the screen stays open, and then checks that destroyed screens
 * leave no timers. intent() builds the session extras, and open() waits for a given row count with
 * the login dialog closed.
 */
package com.draneren.schoolbusattendance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.draneren.schoolbusattendance.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SelectGateFromQrTest {

    @Before
    public void startStub() {
        // The second test changes the stub's down set and vehicles, so each test needs the stub
        // started before it runs.
        StubServer.start();
    }

    /** QR_Activity's gate menu (req 999): list, tap a gate, confirm with the password, get the gate back. */
    @Test
    public void changeGateConfirmsThePasswordAndReturnsTheGate() {
        // token-a is the session whose vehicles and gates fill the four rows.
        Select_Gate_From_Qr select = Robolectric.buildActivity(Select_Gate_From_Qr.class, intent("token-a")).setup().get();
        ListView list = select.findViewById(R.id.my_list_on_start_select_vehicle);
        // the guardian vehicle V1 (V2 is hidden) and the gates G1, G2, G3
        Wait.until("vehicles and gates", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // gate holds the index of the row whose getC() is G1.
        int gate = -1;
        for (int i = 0; i < 4; i++) {
            if ("G1".equals(((Contacts) list.getAdapter().getItem(i)).getC())) {
                gate = i;
            }
        }
        list.performItemClick(list.getAdapter().getView(gate, null, list), gate, gate);

        Confirm_Qr_Gate_Activity confirm = Screens.next(select, Confirm_Qr_Gate_Activity.class);
        ((EditText) confirm.findViewById(R.id.confirmPassword)).setText("wrong");
        confirm.findViewById(R.id.btnConfirm).performClick();
        // dialog_login may not exist yet, so it is checked for null before asking whether it is
        // showing.
        Wait.until("the refusal", () -> confirm.dialog_login != null && !confirm.dialog_login.isShowing());
        assertFalse(confirm.isFinishing());

        ((EditText) confirm.findViewById(R.id.confirmPassword)).setText("pass1234");
        confirm.findViewById(R.id.btnConfirm).performClick();
        Wait.until("the password check", confirm::isFinishing);
        // Handing the confirm result back is what makes the gate list finish with its own result.
        Screens.result(confirm, select);

        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent gateData = shadowOf(select).getResultIntent();
        assertEquals("G1", gateData.getStringExtra("gate_id"));
        // category, public and on_due_1_limit are returned as strings taken from the chosen gate.
        assertEquals("0", gateData.getStringExtra("category"));
        assertEquals("1", gateData.getStringExtra("public"));
        assertEquals("5", gateData.getStringExtra("on_due_1_limit"));
        // The preference key is the session email followed by GATE_ID, so each account keeps its
        // own gate.
        assertEquals("G1", select.getSharedPreferences("shared_gate_name", Context.MODE_PRIVATE).getString("keeper@schoolbus.exampleGATE_ID", ""));
    }

    /**
     * Either list down: the other's rows show and the dialog closes. No guardian vehicle: the
     * gates still show. No row at all: the screen ends. Each screen's timers stop at destroy.
     */
    @Test
    public void eachListStandsAloneAndTimersStop() {
        // The timer count is taken before any screen is built, so the final wait covers all four
        // screens.
        long before = Wait.timers();
        StubServer.state().down.add("current_fleet");
        // With current_fleet down only the three gates load.
        ActivityController<Select_Gate_From_Qr> noVehicles = open("token-a", 3);
        // The down set is cleared between screens so that each screen has exactly one source
        // failing.
        StubServer.state().down.clear();
        StubServer.state().down.add("gate_list");
        // With gate_list down only the guardian vehicle row is left.
        ActivityController<Select_Gate_From_Qr> noGates = open("token-a", 1);
        StubServer.state().down.clear();
        // With no vehicle marked as guardian, the three gates still show and the screen stays
        // open.
        StubServer.state().vehicles.forEach(v -> v.put("guardian", "0"));
        ActivityController<Select_Gate_From_Qr> noGuardian = open("token-a", 3);
        assertFalse(noGuardian.get().isFinishing());
        // token-b yields no rows at all, so the screen finishes after a toast.
        ActivityController<Select_Gate_From_Qr> none = Robolectric.buildActivity(Select_Gate_From_Qr.class, intent("token-b")).setup();
        Wait.until("the end", none.get()::isFinishing);
        assertEquals("You don't have any gate registered for this user account...", ShadowToast.getTextOfLatestToast());

        for (ActivityController<Select_Gate_From_Qr> c : List.of(noVehicles, noGates, noGuardian, none)) {
            // Each screen is driven to destroy, since its timers are expected to stop there.
            c.pause().stop().destroy();
        }
        // "<= before" passes once every timer these screens started has ended.
        Wait.until("the timers to stop", () -> Wait.timers() <= before);
    }

    static Intent intent(String token) {
        // These are the same session extras the scanner passes, with only the token varying
        // between tests.
        return new Intent(RuntimeEnvironment.getApplication(), Select_Gate_From_Qr.class)
                .putExtra("user_name", "keeper1").putExtra("user_pass", "pass1234")
                .putExtra("email", "keeper@schoolbus.example").putExtra("token", token);
    }

    /** Opens the screen and waits for its rows and the dialog to close. */
    static ActivityController<Select_Gate_From_Qr> open(String token, int rows) {
        ActivityController<Select_Gate_From_Qr> c = Robolectric.buildActivity(Select_Gate_From_Qr.class, intent(token)).setup();
        ListView list = c.get().findViewById(R.id.my_list_on_start_select_vehicle);
        // The row count and the closed dialog are polled together, because the rows can appear
        // before the dialog closes.
        Wait.until(rows + " rows", () -> list.getAdapter().getCount() == rows && !c.get().dialog_login.isShowing());
        return c;
    }
}
