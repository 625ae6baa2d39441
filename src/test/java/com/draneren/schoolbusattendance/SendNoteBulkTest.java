/*
 * Drives the bulk-note flow against the stub server. The student check list loads, ticked students
 * go through Next to the send screen, and sending produces SMS requests and a summary screen with
 * success and failure counts. Each test starts the stub first. loadedList then builds SendBulkMain
 * and waits for its nine students, and each later screen is taken from the one before it through
 * Screens.next. Parent numbers are written beforehand to the gate_keeper_cached_student
 * preferences, under keys made of the email, the student id and PHONE. Wait.timers is read before
 * a screen is built and after it is destroyed, to check the timer count falls back.
 */
package com.draneren.schoolbusattendance;

import android.content.Context;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SendNoteBulkTest {

    /**
     * Used both as the email extra in intent() and as the prefix of every cached preference key
     * written in these tests.
     */
    private static final String EMAIL = "keeper@schoolbus.example";

    /**
     * The assertions read the stub's state lists: sms, requests and down.
     */
    @Before
    public void startStub() {
        StubServer.start();
    }

    /** The menu's "send note": tick two students, Next, send; one SMS per cached parent number, then the counts. */
    @Test
    public void noteGoesToEveryCachedParentOfTheSelectedStudents() {
        // as the student-cache step (Middle_Activity_Cache_QR) stores each student's parent phones
        RuntimeEnvironment.getApplication().getSharedPreferences("gate_keeper_cached_student", Context.MODE_PRIVATE).edit()
                .putString(EMAIL + "1001PHONE", "[\"0771234501\",\"0781234501\"]")
                .putString(EMAIL + "1002PHONE", "[\"0771234502\",\"0781234502\"]").commit();
        // Students 1001 and 1002 have two cached numbers each, which gives the four SMS expected
        // below (2 × 2 = 4).
        SendBulkMain main = loadedList();
        ListView lv = main.findViewById(R.id.lv);
        // Rows are matched by student id rather than by position, so the list order does not
        // matter. Each row view is fetched through getView and its checkbox is clicked.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            String id = ((KBridge_CheckLIst) lv.getAdapter().getItem(i)).getStudentID();
            if (id.equals("1001") || id.equals("1002")) {
                lv.getAdapter().getView(i, null, lv).findViewById(R.id.idCheck).performClick();
            }
        }
        // Next opens NextActivity, which is taken over on the following line.
        main.findViewById(R.id.next).performClick();

        NextActivity next = Screens.next(main, NextActivity.class);
        ((EditText) next.findViewById(R.id.mSubject)).setText("Trip");
        ((EditText) next.findViewById(R.id.mContent)).setText("No bus on Friday");
        // The subject and content are filled in before this click, because they make up the
        // message checked at the end.
        next.findViewById(R.id.btnSendAll).performClick();
        // The button is already disabled right after the click, so a second tap cannot start
        // another round of SMS.
        assertFalse(next.findViewById(R.id.btnSendAll).isEnabled()); // no second round of SMS
        // The click does not start the summary at once, so the test polls until the send screen
        // has started it.
        Wait.until("the summary", () -> shadowOf(next).peekNextStartedActivity() != null);

        AlertSentSuccess summary = Screens.next(next, AlertSentSuccess.class);
        // The counts are shown as text: 4 sent (two students × two numbers) and 0 failed.
        assertEquals("4", ((TextView) summary.findViewById(R.id.txtSuc)).getText().toString());
        assertEquals("0", ((TextView) summary.findViewById(R.id.txtFailed)).getText().toString());
        // The stub recorded exactly four SMS requests.
        assertEquals(4, StubServer.state().sms.size());
        for (Map<String, String> sms : StubServer.state().sms) {
            // Each number must be one of the four cached ones: 077 or 078, then 12345, then 01 or
            // 02. The number itself is the assertion message, so a failure shows it.
            assertTrue(sms.get("number"), sms.get("number").matches("07[78]12345(01|02)"));
            // The message is the subject and the content joined by a blank line: "Trip", two
            // newlines, "No bus on Friday".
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
        // With nothing ticked, the click still starts the progress timer.
        next.findViewById(R.id.btnSendAll).performClick();
        // Real time must pass here for the timer to tick at least once before the progress is
        // read.
        Thread.sleep(1500); // a tick or two of the progress timer
        // Progress stays at "0 % " because there is no number to send to.
        Wait.until("the progress", () -> "0 % ".equals(((TextView) next.findViewById(R.id.progressText)).getText().toString()));

        // No summary was started and the send screen stays open.
        assertNull(shadowOf(next).peekNextStartedActivity());
        assertFalse(next.isFinishing());
        assertTrue(StubServer.state().sms.isEmpty());
    }

    /** The student list fails to load: the screen stays up, and its timer ends with it. */
    @Test
    public void failedListLoadKeepsTheScreenAndItsTimerEndsWithIt() throws InterruptedException {
        // Baseline of live timers, so timers left by earlier screens in the run do not break the
        // final check.
        long before = Wait.timers();
        // Marking gatekeeper_payments as down makes the student list request fail.
        StubServer.state().down.add("gatekeeper_payments");
        ActivityController<SendBulkMain> failed = Robolectric.buildActivity(SendBulkMain.class, intent()).setup();
        Thread.sleep(1500); // the failed load and a tick of the timer
        // Checks that the request was really made, so the assertion after it tests a failed load
        // and not one still pending.
        Wait.until("the failed load", () -> StubServer.state().requests.contains("https://schoolbus.example/tms2/api/gatekeeper_payments"));
        assertFalse(failed.get().isFinishing());
        // Running the lifecycle down to destroy must bring the timer count back to the baseline.
        failed.pause().stop().destroy();
        Wait.until("the list's timer to stop", () -> Wait.timers() <= before);
    }

    /** The gateway down: every number counts as failed and the summary still opens; a single message shows the failure. A send screen left unsent stops its timer. */
    @Test
    public void failedSmsAreCountedAndShown() {
        long before = Wait.timers();
        // Only 1001 has cached numbers, so two numbers are tried, which is the 2 failed asserted
        // below.
        RuntimeEnvironment.getApplication().getSharedPreferences("gate_keeper_cached_student", Context.MODE_PRIVATE).edit()
                .putString(EMAIL + "1001ID", "1001").putString(EMAIL + "1001PHONE", "[\"0771234501\",\"0781234501\"]").commit();
        SendBulkMain main = loadedList();
        main.findViewById(R.id.select).performClick();
        main.findViewById(R.id.next).performClick();
        // A first send screen is built from the started intent and destroyed without sending; its
        // timer must stop as well.
        Robolectric.buildActivity(NextActivity.class, shadowOf(main).peekNextStartedActivity()).setup().pause().stop().destroy();
        NextActivity next = Screens.next(main, NextActivity.class);
        // The SMS route goes down only after the screens exist, so the earlier loads still succeed
        // and only push_sms requests fail.
        StubServer.state().down.add("push_sms");
        ((EditText) next.findViewById(R.id.mContent)).setText("No bus on Friday");
        next.findViewById(R.id.btnSendAll).performClick();
        Wait.until("the summary", () -> shadowOf(next).peekNextStartedActivity() != null);
        AlertSentSuccess summary = Screens.next(next, AlertSentSuccess.class);
        assertEquals("0", ((TextView) summary.findViewById(R.id.txtSuc)).getText().toString());
        assertEquals("2", ((TextView) summary.findViewById(R.id.txtFailed)).getText().toString());
        // Both send screens' timers, the unsent one and the one that sent, must be gone.
        Wait.until("the send screens' timers to stop", () -> Wait.timers() <= before);

        // AlertSendMessage is given one id in id_array. With push_sms still down, its send click
        // ends in the failure toast.
        Intent single = new Intent(RuntimeEnvironment.getApplication(), AlertSendMessage.class).putExtra("email", EMAIL)
                .putExtra("token", "token-a").putStringArrayListExtra("id_array", new ArrayList<>(List.of("1001")));
        AlertSendMessage alert = Robolectric.buildActivity(AlertSendMessage.class, single).setup().get();
        ((EditText) alert.findViewById(R.id.editMessageGlobal)).setText("No bus on Friday");
        alert.findViewById(R.id.sendMessages).performClick();
        Wait.until("the failure", () -> "Message sent Failed".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The extras SendBulkMain is started with: user name, password, email and token. Both
     * loadedList and the failed-load test use them.
     */
    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), SendBulkMain.class)
                .putExtra("user_name", "keeper1").putExtra("user_pass", "pass1234")
                .putExtra("email", EMAIL).putExtra("token", "token-a");
    }

    /**
     * Builds and sets up the list screen, then blocks until its adapter holds the stub's nine
     * students, so callers can click rows straight away.
     */
    private static SendBulkMain loadedList() {
        SendBulkMain main = Robolectric.buildActivity(SendBulkMain.class, intent()).setup().get();
        ListView lv = main.findViewById(R.id.lv);
        Wait.until("the student check list", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 9);
        return main;
    }
}
