/*
 * Checks the per-service attendance screens for service SV1 against the stub. The today screen
 * (Service_Attendance_Alert) is reached through btn_t and the dated screen
 * (Service_Attendance_Alert_S_Date) through the calendar, and both are also tested with the server
 * failing. serviceList and alert start screens with the extras their callers pass. rows flattens
 * each list row into student id, name, type, date, time and address, so whole lists can be
 * compared at once. Two tests swap the AsyncTask executor for a PausedExecutorService to control
 * when queued requests run. Timer counts before and after confirm that destroying the screens
 * stops their timers.
 */
package com.draneren.schoolbusattendance;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draneren.schoolbusattendance.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class ServiceAttendanceTest {

    /**
     * The address the stub gives the past-date records. Today's rows carry an empty address, so
     * their expected strings end in a space.
     */
    private static final String ADDRESS = "Service Gate, Galle Road, Colombo";

    @Before
    public void startStub() {
        StubServer.start();
    }

    /** A service's attendance, today: the IN and OUT records the stub holds for SV1 today (not V1's). */
    @Test
    public void todayListsTheServicesInAndOutRecords() {
        // The list screen is opened for SV1 with token-a, as a row tap would open it.
        Service_Attendance_List list = serviceList();
        // The wait below ends when the screen's loading dialog is no longer showing.
        list.findViewById(R.id.btn_t).performClick();
        Service_Attendance_Alert alert = Screens.next(list, Service_Attendance_Alert.class);
        Wait.until("the records", () -> !alert.dialog_global.isShowing());

        // Expected dates come from the current day, so the rows match on whichever day the test
        // runs.
        String today = LocalDate.now().toString();
        // All IN rows come before the OUT rows, and each group is in time order. Records of other
        // services on the same day must not appear.
        assertEquals(List.of("1001 Amal Perera IN " + today + " 07:10:00 ", "1002 Nimal Silva IN " + today + " 07:12:00 ",
                "1001 Amal Perera OUT " + today + " 13:30:00 ", "1002 Nimal Silva OUT " + today + " 13:32:00 "),
                rows(alert.attendance_list_view));
        assertFalse(alert.isFinishing());
    }

    /** A past date picked in the calendar: that day's records, each with its address. */
    @Test
    public void aPastDateListsThatDaysRecordsWithTheirAddress() {
        Service_Attendance_List list = serviceList();
        list.findViewById(R.id.btn_calendar).performClick();
        // The calendar button shows a DatePickerDialog, taken as the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate day = LocalDate.now().minusDays(3);
        // DatePicker months are zero-based, hence getMonthValue() - 1: a date in March is set as
        // month 2.
        picker.getDatePicker().updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the positive click posted, so the dated screen has
        // been started before Screens.next is called.
        shadowOf(Looper.getMainLooper()).idle();
        Service_Attendance_Alert_S_Date dated = Screens.next(list, Service_Attendance_Alert_S_Date.class);
        Wait.until("the records", () -> !dated.dialog_global.isShowing());

        assertEquals(List.of("1003 Kamala Fernando IN " + day + " 07:05:00 " + ADDRESS,
                "1004 Sunil Jayasinghe IN " + day + " 07:08:00 " + ADDRESS,
                "1003 Kamala Fernando OUT " + day + " 13:20:00 " + ADDRESS,
                "1004 Sunil Jayasinghe OUT " + day + " 13:25:00 " + ADDRESS), rows(dated.attendance_list_view));
    }

    /** Today with OUT records only: they are listed, even when a timer tick falls between the IN and the OUT reply. */
    @Test
    public void todayWithOnlyOutRecordsListsThem() throws InterruptedException {
        String today = LocalDate.now().toString();
        // Removing SV1's IN records for today makes the IN request return nothing, which is the
        // case under test.
        StubServer.state().attendance.removeIf(r -> r.get("service").equals("SV1") && r.get("date").equals(today)
                && r.get("type").equals("IN"));
        // Background tasks now queue on this executor and run only when runNext or runAll is
        // called.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Service_Attendance_List list = serviceList();
        list.findViewById(R.id.btn_t).performClick();
        Service_Attendance_Alert alert = Screens.next(list, Service_Attendance_Alert.class);

        // Only the first queued request runs here; its reply is handled when the main looper is
        // idled.
        background.runNext(); // the IN request
        shadowOf(Looper.getMainLooper()).idle();
        // Sleeping past one second and idling again lets the one-second timer tick between the IN
        // and OUT replies.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle(); // a tick of the one-second timer
        background.runNext(); // the OUT request
        Wait.until("the records", () -> !alert.dialog_global.isShowing());

        // The screen must stay open and list the two OUT rows, even though the tick came between
        // the two replies.
        assertFalse(alert.isFinishing());
        assertEquals(List.of("1001 Amal Perera OUT " + today + " 13:30:00 ", "1002 Nimal Silva OUT " + today + " 13:32:00 "),
                rows(alert.attendance_list_view));
    }

    /** The server failing: today's screen stays up with no rows, a past date's says it found nothing; no timer outlives them. */
    @Test
    public void failedRequestsNeitherCrashNorLeaveTimers() {
        // Baseline of live timers before either screen exists.
        long before = Wait.timers();
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Marking attendance_update as down makes the requests of both screens fail.
        StubServer.state().down.add("attendance_update");
        ActivityController<Service_Attendance_Alert> today = alert(Service_Attendance_Alert.class, LocalDate.now());
        ActivityController<Service_Attendance_Alert_S_Date> dated = alert(Service_Attendance_Alert_S_Date.class, LocalDate.now().minusDays(3));
        // Runs every queued request of both screens.
        background.runAll();
        // The past-date screen finishes and shows its toast, while today's screen stays open with
        // no rows.
        Wait.until("the past date's screen to close", dated.get()::isFinishing);
        assertEquals("Can not find attendance on this date", ShadowToast.getTextOfLatestToast());
        assertFalse(today.get().isFinishing());
        assertEquals(0, today.get().attendance_list_view.getAdapter().getCount());

        today.pause().stop().destroy();
        dated.pause().stop().destroy();
        Wait.until("the attendance screens' timers to stop", () -> Wait.timers() <= before);
    }

    /** As Service_Attendance_List starts the screen for a date. */
    private static <T extends Activity> ActivityController<T> alert(Class<T> type, LocalDate date) {
        // The date goes in as ISO text (yyyy-MM-dd) from LocalDate.toString, next to the service
        // id and the token.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("service", "SV1").putExtra("token", "token-a").putExtra("date", date.toString());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Services_n_Attendance's row tap opens this screen with the service id and the token. */
    private static Service_Attendance_List serviceList() {
        // service_id is SV1 and the token is token-a; the service id is the one the stub's records
        // use.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Service_Attendance_List.class)
                .putExtra("service_id", "SV1").putExtra("token", "token-a");
        return Robolectric.buildActivity(Service_Attendance_List.class, intent).setup().get();
    }

    /**
     * Each row is inflated through getView with no recycled view. Its five text fields are each
     * followed by a space, then the address is added with nothing after it.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (int id : new int[]{R.id.student_id, R.id.student_name, R.id.condition, R.id.date, R.id.time}) {
                text.append(((TextView) row.findViewById(id)).getText()).append(' ');
            }
            rows.add(text.append(((TextView) row.findViewById(R.id.address)).getText()).toString());
        }
        return rows;
    }
}
