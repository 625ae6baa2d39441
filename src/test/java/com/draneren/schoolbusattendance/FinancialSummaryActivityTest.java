/*
 * Opens the financial summary screen with a session passed as extras and checks both of its tabs
 * against the stub server's figures. One tab holds this month's balance per student and the other
 * holds twelve monthly rows. The stub is started before the test. The test waits until both tab
 * lists have adapters before it reads any rows, and row() flattens each item into a space-joined
 * string of its first columns.
 */
package com.draneren.schoolbusattendance;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.draneren.schoolbusattendance.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.YearMonth;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
public class FinancialSummaryActivityTest {

    @Before
    public void startStub() {
        StubServer.start();
    }

    /** Main menu's financial summary: this month's due per student, and twelve months of full/paid amounts and students. */
    @Test
    public void bothTabsListTheStubsFigures() {
        // These are the same session extras the other tests send to the stub: password "pass1234"
        // and token "token-a".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Financial_Summary_Activity.class)
                .putExtra("user_name", "keeper1").putExtra("user_pass", "pass1234")
                .putExtra("email", "keeper@schoolbus.example").putExtra("token", "token-a");
        Financial_Summary_Activity summary = Robolectric.buildActivity(Financial_Summary_Activity.class, intent).setup().get();
        ViewPager pager = summary.findViewById(R.id.container_admin);
        // The pager's children are the tab pages in order, child 0 this month and child 1 the
        // twelve months. Both pages reuse the finance_list id, so each list must be looked up
        // inside its own page.
        ListView thisMonth = (ListView) pager.getChildAt(0).findViewById(R.id.finance_list);
        ListView twelve = (ListView) pager.getChildAt(1).findViewById(R.id.finance_list);
        // The adapters are set later, so reading counts before both are non-null would fail.
        Wait.until("both tabs", () -> thisMonth.getAdapter() != null && twelve.getAdapter() != null);

        // balances this month: 1002, 1003, 1004, 1005, 1008 (2000.00) and 1009; 1007 has paid
        ListAdapter students = thisMonth.getAdapter();
        assertEquals(6, students.getCount());
        // Index 4 is the fifth balance row, after 1002 to 1005. With 3 columns the row joins getA,
        // getB and getC.
        assertEquals("1008 Kasun Herath 2000.00", row((Contacts) students.getItem(4), 3));

        ListAdapter months = twelve.getAdapter();
        assertEquals(12, months.getCount());
        // Rows run oldest first, so index 11 is the current month and index 10 the month before.
        // The labels are therefore built from YearMonth.now() rather than fixed, followed by the
        // full amount, the paid amount and two student counts.
        assertEquals(YearMonth.now().minusMonths(1) + " 8000.00 5500.00 5 3", row((Contacts) months.getItem(10), 5));
        assertEquals(YearMonth.now() + " 11000.00 1500.00 7 1", row((Contacts) months.getItem(11), 5));
    }

    /**
     * Arrays.copyOf keeps the first columns getters in the order A to E, so columns 3 gives "A B
     * C". A value above 5 would pad with nulls, which join as "null".
     */
    private static String row(Contacts c, int columns) {
        String[] all = {c.getA(), c.getB(), c.getC(), c.getD(), c.getE()};
        return String.join(" ", java.util.Arrays.copyOf(all, columns));
    }
}
