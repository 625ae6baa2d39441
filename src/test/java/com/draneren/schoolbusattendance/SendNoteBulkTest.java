package com.draneren.schoolbusattendance;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draneren.schoolbusattendance.SendNoteBulk.AlertSentSuccess;
import com.draneren.schoolbusattendance.SendNoteBulk.KBridge_CheckLIst;
import com.draneren.schoolbusattendance.SendNoteBulk.NextActivity;
import com.draneren.schoolbusattendance.SendNoteBulk.SendBulkMain;
import com.draneren.schoolbusattendance.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SendNoteBulkTest {

    private static final String EMAIL = "keeper@schoolbus.example";

    @Before
    public void startStub() {
        StubServer.start();
    }

    /** The menu's "send note": tick two students, Next, send; one SMS per cached parent number, then the counts. */
    @Test
    public void noteGoesToEveryCachedParentOfTheSelectedStudents() {
        // as the student-cache step (Middle_Activity_Cache_QR) stores each student's parent phones
        RuntimeEnvironment.getApplication().getSharedPreferences("gate_keeper_cached_student", 0).edit()
                .putString(EMAIL + "1001PHONE", "[\"0771234501\",\"0781234501\"]")
                .putString(EMAIL + "1002PHONE", "[\"0771234502\",\"0781234502\"]").commit();
        SendBulkMain main = loadedList();
        ListView lv = main.findViewById(R.id.lv);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            String id = ((KBridge_CheckLIst) lv.getAdapter().getItem(i)).getStudentID();
            if (id.equals("1001") || id.equals("1002")) {
                lv.getAdapter().getView(i, null, lv).findViewById(R.id.idCheck).performClick();
            }
        }
        main.findViewById(R.id.next).performClick();

        NextActivity next = Screens.next(main, NextActivity.class);
        ((EditText) next.findViewById(R.id.mSubject)).setText("Trip");
        ((EditText) next.findViewById(R.id.mContent)).setText("No bus on Friday");
        next.findViewById(R.id.btnSendAll).performClick();
        Wait.until("the summary", () -> shadowOf(next).peekNextStartedActivity() != null);

        AlertSentSuccess summary = Screens.next(next, AlertSentSuccess.class);
        assertEquals("4", ((TextView) summary.findViewById(R.id.txtSuc)).getText().toString());
        assertEquals("0", ((TextView) summary.findViewById(R.id.txtFailed)).getText().toString());
        assertEquals(4, StubServer.state().sms.size());
        for (Map<String, String> sms : StubServer.state().sms) {
            assertTrue(sms.get("number"), sms.get("number").matches("07[78]12345(01|02)"));
            assertEquals("Trip\n\nNo bus on Friday", sms.get("message"));
        }
    }

    /** Next with no student ticked: the send screen has no number to send to, sends nothing and never shows a summary. */
    @Test
    public void nextWithNothingSelectedSendsNothing() throws InterruptedException {
        SendBulkMain main = loadedList();
        main.findViewById(R.id.next).performClick();

        NextActivity next = Screens.next(main, NextActivity.class);
        ((EditText) next.findViewById(R.id.mContent)).setText("No bus on Friday");
        next.findViewById(R.id.btnSendAll).performClick();
        Thread.sleep(1500); // a tick or two of the progress timer
        Wait.until("the progress", () -> "0 % ".equals(((TextView) next.findViewById(R.id.progressText)).getText().toString()));

        assertNull(shadowOf(next).peekNextStartedActivity());
        assertFalse(next.isFinishing());
        assertTrue(StubServer.state().sms.isEmpty());
    }

    private static SendBulkMain loadedList() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendBulkMain.class)
                .putExtra("user_name", "keeper1").putExtra("user_pass", "pass1234")
                .putExtra("email", EMAIL).putExtra("token", "token-a");
        SendBulkMain main = Robolectric.buildActivity(SendBulkMain.class, intent).setup().get();
        ListView lv = main.findViewById(R.id.lv);
        Wait.until("the student check list", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 9);
        return main;
    }
}
