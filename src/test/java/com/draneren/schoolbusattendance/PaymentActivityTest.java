/*
 * Robolectric tests drive Payment_Activity through its QR scan, its due list and the
 * Payment_Confirm_Update password step against StubServer, whose recorded payments and "down" set
 * let a test check what the screen sent or make a request fail. Each test builds the screen with
 * open(), which supplies the session extras, and feeds it scans through scan(), which goes through
 * QR_Activity_Payment and returns that screen's result. Work that arrives from requests is awaited
 * with Wait.until conditions, and a fixed idle period is used only where a test checks that
 * nothing happens.
 */
package com.draneren.schoolbusattendance;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draneren.schoolbusattendance.stub.StubServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class PaymentActivityTest {

    @Before
    public void startStub() {
        // The stub is started before every test because the assertions read StubServer.state() and
        // one test changes its down set.
        StubServer.start();
        // Registering Picasso's content provider gives Picasso a context under Robolectric, which
        // otherwise never installs providers.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Camera permission is granted up front so the QR_Activity_Payment screen that scan()
        // builds can open without a runtime prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Main menu's payments: scan 1005, pay two of its dues with the password; a new scan lists only the rest. */
    @Test
    public void scanListsTheDuesAndPaysTheSelectedOnes() {
        // open() has already run setup(), so the screen is resumed and its views exist.
        Payment_Activity payment = open().get();
        ListView list = payment.findViewById(R.id.payment_check_list);

        scan(payment, "{\"id\":\"1005\"}");
        // The dues come from a request, so the row count is polled rather than read once.
        Wait.until("the dues of 1005", () -> list.getAdapter().getCount() == 3);
        assertEquals("Dilani Wickrama", ((TextView) payment.findViewById(R.id.st_name_show)).getText().toString());
        // performItemClick needs a row view, so the adapter builds one with a null convertView for
        // rows 0 and 1, and the position doubles as the id.
        for (int row = 0; row < 2; row++) {
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        }
        payment.findViewById(R.id.btn_pay_selected_confirm).performClick();

        // Screens.next asserts that the pay button started Payment_Confirm_Update, consumes that
        // intent and builds the screen from it.
        Payment_Confirm_Update confirm = Screens.next(payment, Payment_Confirm_Update.class);
        // The total is the sum of the two selected rows, printed with a single decimal here.
        assertEquals("Amount: 3000.0", ((TextView) confirm.findViewById(R.id.pay_total_fee)).getText().toString());
        assertEquals("Dues: 2", ((TextView) confirm.findViewById(R.id.pay_due_count)).getText().toString());
        ((EditText) confirm.findViewById(R.id.confirmPassword)).setText("wrong");
        confirm.findViewById(R.id.btnConfirm).performClick();
        // A wrong password only closes the login dialog: the confirm screen stays open and the
        // stub holds no payment.
        Wait.until("the refusal", () -> !confirm.dialog_login.isShowing());
        assertFalse(confirm.isFinishing());
        assertTrue(StubServer.state().payments.isEmpty());

        ((EditText) confirm.findViewById(R.id.confirmPassword)).setText("pass1234");
        confirm.findViewById(R.id.btnConfirm).performClick();
        // With the right password the screen finishes once the stub has taken the payment, so
        // finishing is the signal to wait for.
        Wait.until("the payment", confirm::isFinishing);
        assertEquals("2 dues paid", ShadowToast.getTextOfLatestToast());
        Map<String, String> paid = StubServer.state().payments.get(0);
        assertEquals("1005", paid.get("student"));
        // paid_ids joins the selected dues' ids with commas, in the order the rows were clicked.
        assertEquals("18,19", paid.get("paid_ids"));

        // the next scan shows only the unpaid due, and "pay all" sends only it
        scan(payment, "{\"id\":\"1005\"}");
        // Only one due is left, so the earlier payment changed what the stub returns for the same
        // student.
        Wait.until("the rest of 1005", () -> list.getAdapter().getCount() == 1);
        payment.findViewById(R.id.btn_pay_all_confirm).performClick();
        // Pay all starts its screen directly, so the intent is read from the shadow without
        // building the activity.
        Intent payAll = shadowOf(payment).getNextStartedActivity();
        // total_data is a bracketed id list, and total_fee uses two decimals, unlike the confirm
        // screen's text.
        assertEquals("[20]", payAll.getStringExtra("total_data"));
        assertEquals("1500.00", payAll.getStringExtra("total_fee"));
    }

    /** A QR that is not the app's {"id":...} JSON asks for nothing: the wait dialog stays, no dues. */
    @Test
    public void aForeignQrLoadsNothing() {
        Payment_Activity payment = open().get();
        scan(payment, "https://example.org/not-a-student");
        // Idling the main looper for three seconds runs any delayed work, so an empty list
        // afterwards means no request was made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((ListView) payment.findViewById(R.id.payment_check_list)).getAdapter().getCount());
    }

    /** The dues request failing after a student: the wait dialog closes on an empty list, pay all keeps no old total; leaving stops the timers. */
    @Test
    public void aFailedDuesRequestListsNothingAndLeavesNoTimers() {
        // The timer count is taken before the screen exists, so the last wait can show that the
        // screen's own timers ended.
        long before = Wait.timers();
        ActivityController<Payment_Activity> screen = open();
        ListView list = screen.get().findViewById(R.id.payment_check_list);
        scan(screen.get(), "{\"id\":\"1005\"}");
        Wait.until("the dues of 1005", () -> list.getAdapter().getCount() == 3);
        // With the dues endpoint marked down, the stub fails the request made for the second
        // student.
        StubServer.state().down.add("get_student_due_on_provider");
        scan(screen.get(), "{\"id\":\"1004\"}");
        Wait.until("the wait dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The failed request clears the list instead of keeping the previous student's three rows.
        assertEquals(0, list.getAdapter().getCount());
        screen.get().findViewById(R.id.btn_pay_all_confirm).performClick();
        // Pay all with nothing listed opens the confirm screen with a zero total, not the earlier
        // student's sum.
        assertEquals("Amount: 0.00", ((TextView) Screens.next(screen.get(), Payment_Confirm_Update.class)
                .findViewById(R.id.pay_total_fee)).getText().toString());
        // Running the full lifecycle to destroy is what should stop the screen's timers; "<=
        // before" allows other timers to end as well.
        screen.pause().stop().destroy();
        Wait.until("the payment screen's timers to stop", () -> Wait.timers() <= before);
    }

    /** As Main_Menu_Activity starts it. */
    private static ActivityController<Payment_Activity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Payment_Activity.class)
                .putExtra("user_name", "keeper1").putExtra("user_pass", "pass1234")
                .putExtra("email", "keeper@schoolbus.example").putExtra("token", "token-a");
        // setup() runs create, start, post-create, resume and makes the activity visible.
        return Robolectric.buildActivity(Payment_Activity.class, intent).setup();
    }

    private static void scan(Payment_Activity payment, String text) {
        payment.findViewById(R.id.btn_start_scan).performClick();
        QR_Activity_Payment scanner = Screens.next(payment, QR_Activity_Payment.class);
        // The decoded text goes straight to handleResult, as if the camera had read it.
        scanner.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        // Screens.result delivers the scanner's result code and data to the payment screen's
        // pending request.
        Screens.result(scanner, payment);
    }
}
