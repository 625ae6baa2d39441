/*
 * Covers the menu's service screens against the stub: the service list with fees, a service's
 * monthly summaries and one month's attendance, the month/year picker, and the attendance list
 * that opens a service's dates. fromMenu supplies the extras these screens get from the menu. row
 * and text read a list row's views through its adapter, the same way in every assertion. The
 * failure test checks that a failed service_payments load leaves the list open and empty, and that
 * destroying both screens brings the timer count back to its baseline.
 */
package com.draneren.schoolbusattendance;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draneren.schoolbusattendance.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.YearMonth;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class ServiceScreensTest {

    @Before
    public void startStub() {
        StubServer.start();
    }

    /** As Main_Menu_Activity starts its service list and attendance screens. */
    static Intent fromMenu(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("user_name", "keeper1")
                .putExtra("user_pass", "pass1234").putExtra("email", "keeper@schoolbus.example").putExtra("token", "token-a");
    }

    /**
     * Builds the row view for a position through getView with no recycled view, so it shows the
     * adapter's data at the time of the call.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Menu service list: the services with fees, one service by month, then that month's attendance. */
    @Test
    public void serviceListOpensTheMonthsAndAMonthsAttendance() {
        Service_List services = Robolectric.buildActivity(Service_List.class, fromMenu(Service_List.class)).setup().get();
        ListView list = services.findViewById(R.id.service_show_list);
        Wait.until("the services", () -> list.getAdapter().getCount() == 2);
        // In the stub's data, the first service is Morning Route with a fee of 1500.00.
        assertEquals("Morning Route 1500.00", text(row(list, 0), R.id.service_name) + " " + text(row(list, 0), R.id.service_fee));
        // performItemClick with the row view and its position fires the list's item click, which
        // opens that service's months.
        list.performItemClick(row(list, 0), 0, 0);

        Service_List_On_Click months = Screens.next(services, Service_List_On_Click.class);
        ListView monthList = months.findViewById(R.id.service_show_list);
        // Three months are listed, and row 1 is last month.
        Wait.until("the months", () -> monthList.getAdapter().getCount() == 3);
        View lastMonth = row(monthList, 1);
        assertEquals(YearMonth.now().minusMonths(1).toString(), text(lastMonth, R.id.month));
        // Fields in order: full amount, paid amount, full_st and paid_st. For last month these are
        // 6000.00, 3500.00, 4 and 2.
        assertEquals("6000.00 3500.00 4 2", text(lastMonth, R.id.full_amount) + " " + text(lastMonth, R.id.paid_amount)
                + " " + text(lastMonth, R.id.full_st) + " " + text(lastMonth, R.id.paid_st));
        monthList.performItemClick(lastMonth, 1, 1);

        Service_Month_Attendance attendance = Screens.next(months, Service_Month_Attendance.class);
        ListView records = attendance.findViewById(R.id.month_attendance_list);
        Wait.until("the month's attendance", () -> records.getAdapter().getCount() == 3);
        View first = row(records, 0);
        // First record: the tenth of last month, student 1001, IN, gate G3, provider keeper1,
        // latitude 6.9271.
        assertEquals(YearMonth.now().minusMonths(1) + "-10 1001 IN G3 keeper1 6.9271", text(first, R.id.s_date) + " "
                + text(first, R.id.s_id) + " " + text(first, R.id.s_con) + " " + text(first, R.id.s_gate) + " "
                + text(first, R.id.s_service_provider) + " " + text(first, R.id.sa_lat));
        // Both routes must have been called on the api.example host.
        assertTrue(StubServer.state().requests.containsAll(List.of("https://api.example/tms2/api/service_payments",
                "https://api.example/tms2/api/service_detail_payments")));
    }

    /** A failed load leaves the service list open and empty; leaving it and a month screen stops their timers. */
    @Test
    public void serviceListSurvivesAFailedLoadAndLeavingStopsTheTimers() {
        long before = Wait.timers();
        // Only service_payments is down, so the month screen built next still loads its own data.
        StubServer.state().down.add("service_payments");
        ActivityController<Service_List> services = Robolectric.buildActivity(Service_List.class, fromMenu(Service_List.class)).setup();
        ActivityController<Service_List_On_Click> months = Robolectric.buildActivity(Service_List_On_Click.class,
                fromMenu(Service_List_On_Click.class).putExtra("service_id", "SV1")).setup();
        // The load runs on AsyncTask's pool. Waiting for no active threads ensures the request has
        // finished before the main looper is idled to handle its result.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Wait.until("the failed load", () -> StubServer.state().requests.contains("https://api.example/tms2/api/service_payments")
                && tasks.getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(services.get().isFinishing());
        // The adapter field is read directly; a failed load leaves it with no entries.
        assertEquals(0, services.get().contactAdapter_service_list.getCount());
        services.pause().stop().destroy();
        months.pause().stop().destroy();
        Wait.until("the service screens' timers to stop", () -> Wait.timers() <= before);
    }

    /** The period picker: the months and the years, each on its own spinner. */
    @Test
    public void monthYearPickerFillsBothSpinners() {
        Month_Year_Picker picker = Robolectric.buildActivity(Month_Year_Picker.class).setup().get();
        // The month spinner holds 12 entries and the year spinner 5.
        assertEquals(12, ((Spinner) picker.findViewById(R.id.spinner_month)).getAdapter().getCount());
        assertEquals(5, ((Spinner) picker.findViewById(R.id.spinner_year)).getAdapter().getCount());
    }

    /** Menu attendance: the services; a row opens that service's attendance dates. */
    @Test
    public void attendanceListsTheServicesAndOpensOne() {
        Services_n_Attendance services = Robolectric.buildActivity(Services_n_Attendance.class,
                fromMenu(Services_n_Attendance.class)).setup().get();
        ListView list = services.findViewById(R.id.service_attendance_list);
        Wait.until("the services", () -> list.getAdapter().getCount() == 2);
        // Row 1 is Evening Route, whose id SV2 is checked on the next screen.
        assertEquals("Evening Route", text(row(list, 1), R.id.service_name));
        list.performItemClick(row(list, 1), 1, 1);

        Service_Attendance_List dates = Screens.next(services, Service_Attendance_List.class);
        // The dates screen holds the service id and token from the tapped row in these fields.
        assertEquals("SV2", dates.service_id_global);
        assertEquals("token-a", dates.token_global);
    }
}
