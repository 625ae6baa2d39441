/*
 * Robolectric tests drive the scanner screens, mostly QR_Activity, and the dialog screens they
 * open, against StubServer, and check the attendance records, notices and SMS the stub receives
 * after IN and OUT. A test starts from a Main_Menu_Activity given by Session.cachedMenu, opens the
 * scanner with openQr and passes Barcode objects straight to onRetrieved instead of using the
 * camera. Every choice made in a dialog screen travels back through Screens.result, sometimes over
 * two screens in a row. The static helpers are shared with RfidScanTest, and posted() depends on
 * seeded, so setUpScanning has to run before any record is checked.
 */
package com.draneren.schoolbusattendance;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.draneren.schoolbusattendance.stub.StubServer;
import com.google.android.gms.vision.barcode.Barcode;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class QrScanTest {

    /**
     * This is the number of attendance records the stub holds right after start. posted() only
     * looks past it, so a seeded record for the same student and type cannot satisfy a wait.
     */
    static int seeded;

    @Before
    public void startStub() {
        setUpScanning();
    }

    /** Menu QR (first visit: the opinion is asked, "normal"); a scan shows 1001; IN posts the record, push_in, SMS. */
    @Test
    public void scanShowsTheStudentAndInPostsAttendanceNoticeAndSms() {
        QR_Activity qr = openQr(Session.cachedMenu("G1"));
        // The location fix has to be simulated before IN, because the posted record carries its
        // coordinates (6.9271, 79.8612).
        fix(qr);

        // scan() wraps the id in the app's JSON payload as displayValue.
        qr.onRetrieved(scan("1001"));
        ImageView photo = qr.findViewById(R.id.student_image);
        // The photo loads asynchronously, so it is polled before the text is checked.
        Wait.until("the photo", () -> photo.getDrawable() != null);
        assertTrue(((TextView) qr.findViewById(R.id.qr_text)).getText().toString().contains("Amal Perera"));

        qr.findViewById(R.id.btnIn).performClick();
        // The wait covers both the record and the two SMS, because they arrive separately.
        Wait.until("the posts", () -> posted("1001", "IN") && StubServer.state().sms.size() == 2);
        Map<String, String> record = last(StubServer.state().attendance);
        // The fields are joined with spaces so a single assertion shows every mismatch at once.
        assertEquals("1001 Amal Perera IN G1 G 0 I1 T1 6.9271 79.8612",
                String.join(" ", record.get("student_id"), record.get("student_name"), record.get("type"),
                        record.get("vehicle_gate"), record.get("category"), record.get("on_due"),
                        record.get("institute"), record.get("term"), record.get("latitude"), record.get("longitude")));
        // The expected string ends in a space because no service was chosen in this run, so the
        // record's service is empty.
        assertEquals("keeper1 keeper1 " + LocalDate.now() + " ", record.get("user_name") + " " + record.get("text_user")
                + " " + record.get("date") + " " + record.get("service"));
        // location is a JSON string, so the test checks a fragment of it, and the full string
        // appears in the failure message.
        assertTrue(record.get("location"), record.get("location").contains("\"latitude\":6.9271"));
        Map<String, String> notice = last(StubServer.state().notices);
        // The notice carries the gate's name where the record carries its id.
        assertEquals("push_in 1001 Main Gate", notice.get("route") + " " + notice.get("student_id") + " " + notice.get("vehicle_gate"));
        // The two SMS go to different numbers, in this order.
        assertEquals("0771234501", StubServer.state().sms.get(0).get("number"));
        assertEquals("0781234501", StubServer.state().sms.get(1).get("number"));
    }

    /** An unregistered student (1006) and one blocked by fees on G1 (1005) get the "Unregistered Student" dialog. */
    @Test
    public void unregisteredAndFeeBlockedStudentsGetTheirDialog() {
        QR_Activity qr = openQr(Session.cachedMenu("G1"));
        qr.onRetrieved(scan("1006"));
        assertEquals("Unregistered Student", dialogTitle());
        // The dialog's OK button restarts the scanner, which Screens.next asserts by building a
        // new QR_Activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnStNotFoundOk).performClick();
        qr = Screens.next(qr, QR_Activity.class);
        qr.onRetrieved(scan("1005"));
        // A fee block on G1 shows the same title as an unknown student.
        assertEquals("Unregistered Student", dialogTitle());
    }

    /** Long-press IN: all-in posts a scan by itself; long-press Cancel: single; long-press OUT: all-out. */
    @Test
    public void longPressSwitchesToAllInAndAllOut() {
        QR_Activity qr = openQr(Session.cachedMenu("G1"));
        // A long press on IN opens Long_Click_Alert_In, and radio_one there selects all-in.
        qr.findViewById(R.id.btnIn).performLongClick();
        choose(Screens.next(qr, Long_Click_Alert_In.class), R.id.radio_one, qr);
        assertEquals("all_in selected", ShadowToast.getTextOfLatestToast());
        qr.onRetrieved(scan("1001"));
        // In all-in mode the scan alone posts IN and the screen finishes without a button press.
        Wait.until("the automatic IN", () -> qr.isFinishing() && posted("1001", "IN"));

        // Finishing starts a fresh QR_Activity, which the rest of the test uses.
        QR_Activity single = Screens.next(qr, QR_Activity.class);
        // A long press on Cancel returns to single mode by restarting the screen.
        single.findViewById(R.id.btnCancel).performLongClick();
        QR_Activity next = Screens.next(single, QR_Activity.class);
        next.findViewById(R.id.btnOut).performLongClick();
        // On the OUT side, radio_one of Long_Click_Alert_Out selects all-out.
        choose(Screens.next(next, Long_Click_Alert_Out.class), R.id.radio_one, next);
        next.onRetrieved(scan("1002"));
        Wait.until("the automatic OUT", () -> next.isFinishing() && posted("1002", "OUT"));
    }

    /** The gate menu: G3 (confirmed), then its service (8251) is posted; the service menu (471) changes it, kept after a restart. */
    @Test
    public void gateAndServiceChoicesChangeWhatIsPosted() {
        QR_Activity qr = openQr(Session.cachedMenu("G1"));
        qr.findViewById(R.id.btn_menu).performClick();
        // The menu dialog's new-gate button starts Select_Gate_From_Qr for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSelectNewGate).performClick();
        pickGate(Screens.next(qr, Select_Gate_From_Qr.class), "G3", qr);
        // After a gate is confirmed, the scanner asks for a service on that gate through
        // Select_Service_After_Gate.
        pickService(Screens.next(qr, Select_Service_After_Gate.class), "SV1", qr);
        qr.onRetrieved(scan("1001"));
        qr.findViewById(R.id.btnIn).performClick();
        Wait.until("the G3 record", () -> posted("1001", "IN"));
        // Both the gate and the service chosen in the menus reach the posted record.
        assertEquals("G3 SV1", last(StubServer.state().attendance).get("vehicle_gate") + " " + last(StubServer.state().attendance).get("service"));

        qr.findViewById(R.id.btn_menu).performClick();
        View service = ShadowDialog.getLatestDialog().findViewById(R.id.btn_select_service);
        // The service button becomes visible only later, so it is polled before the click.
        Wait.until("the service button", () -> service.getVisibility() == View.VISIBLE);
        service.performClick();
        pickService(Screens.next(qr, Select_Service.class), "SV2", qr);
        qr.onRetrieved(scan("1001"));
        qr.findViewById(R.id.btnOut).performClick();
        Wait.until("the SV2 record", () -> posted("1001", "OUT"));
        assertEquals("SV2", last(StubServer.state().attendance).get("service"));

        // OUT restarts the scanner, so this fresh QR_Activity shows whether SV2 outlives the old
        // instance.
        QR_Activity restarted = Screens.next(qr, QR_Activity.class);
        restarted.onRetrieved(scan("1001"));
        restarted.findViewById(R.id.btnIn).performClick();
        Wait.until("the record after OUT's restart", () -> posted("1001", "IN"));
        assertEquals("SV2", last(StubServer.state().attendance).get("service"));
    }

    /** The first visit asks Alert_Always_Qr; "advanced" makes the menu open the scanner, which asks no more. */
    @Test
    public void advancedOpinionOpensTheScannerWithTheMenu() {
        Main_Menu_Activity menu = Session.cachedMenu("G1");
        menu.findViewById(R.id.btn_qr_scanner_main).performClick();
        QR_Activity qr = Screens.next(menu, QR_Activity.class);
        // radio_advanced is the answer that changes how the menu behaves from then on.
        choose(Screens.next(qr, Alert_Always_Qr.class), R.id.radio_advanced, qr);

        // A second menu built with the same intent starts the scanner at once, with no button
        // pressed.
        Main_Menu_Activity again = Robolectric.buildActivity(Main_Menu_Activity.class, menu.getIntent()).setup().get();
        QR_Activity opened = Screens.next(again, QR_Activity.class);
        // The scanner starts nothing further, so Alert_Always_Qr is not asked a second time.
        assertNull("asked once", shadowOf(opened).peekNextStartedActivity());
    }

    /** A restart's old screen stops its timers (the menu's too), location updates and players; without location permission Cancel still works. */
    @Test
    public void destroyedScreenStopsItsTimersLocationAndPlayers() {
        Main_Menu_Activity menu = Session.cachedMenu("G1");
        menu.findViewById(R.id.btn_qr_scanner_main).performClick();
        // The count is taken after the menu's click but before the scanner is built, so the menu's
        // own timers are included in the check.
        long before = Wait.timers();
        ActivityController<QR_Activity> c = Robolectric.buildActivity(QR_Activity.class, shadowOf(menu).getNextStartedActivity()).setup();
        QR_Activity qr = c.get();
        qr.findViewById(R.id.btn_menu).performClick();
        // Destroying through the controller runs onPause, onStop and onDestroy in order.
        c.pause().stop().destroy();
        Wait.until("QR_Activity's timers to stop", () -> Wait.timers() <= before);
        // The listener must be unregistered, or the location manager would keep calling a
        // destroyed screen.
        assertFalse(shadowOf(qr.locationManager).getLocationUpdateListeners().contains(qr.locationListener));
        for (MediaPlayer player : new MediaPlayer[]{qr.mediaSuccess, qr.mediaError, qr.mediaNotFound}) {
            // END is the state a ShadowMediaPlayer reaches after release().
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }

        // With location permission denied, the new screen must still build and Cancel must still
        // restart it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        QR_Activity denied = Robolectric.buildActivity(QR_Activity.class, qr.getIntent()).setup().get();
        denied.findViewById(R.id.btnCancel).performClick();
        Screens.next(denied, QR_Activity.class);
    }

    /** The stub (its seeded records counted), and the scanners' device: location and camera granted, beeps, Picasso. */
    static void setUpScanning() {
        StubServer.start();
        // Counting here makes posted() ignore whatever the stub starts with.
        seeded = StubServer.state().attendance.size();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CAMERA);
        // Giving every data source an empty MediaInfo lets ShadowMediaPlayer accept the beep
        // sounds; without a provider it rejects unknown data sources.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo());
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** A network location fix, near 1001's points. */
    static void fix(Activity screen) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(6.9271);
        fix.setLongitude(79.8612);
        // simulateLocation hands the fix to the listeners registered on the screen's location
        // manager.
        shadowOf((LocationManager) screen.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The menu's QR button; the first visit answers Alert_Always_Qr with "normal". */
    static QR_Activity openQr(Main_Menu_Activity menu) {
        menu.findViewById(R.id.btn_qr_scanner_main).performClick();
        QR_Activity qr = Screens.next(menu, QR_Activity.class);
        // Answering "normal" here keeps the rest of a test in single-scan mode.
        choose(Screens.next(qr, Alert_Always_Qr.class), R.id.radio_normal, qr);
        return qr;
    }

    /** Ticks a radio choice in a dialog screen and hands its result back. */
    static void choose(Activity dialog, int radio, Activity caller) {
        ((RadioButton) dialog.findViewById(radio)).setChecked(true);
        // Ticking the radio alone must finish the dialog screen, so no confirm button is pressed.
        assertTrue(dialog.isFinishing());
        Screens.result(dialog, caller);
    }

    /** Taps a gate in Select_Gate_From_Qr, confirms it with the password and hands it back to the scanner. */
    static void pickGate(Select_Gate_From_Qr select, String gateId, Activity scanner) {
        ListView list = select.findViewById(R.id.my_list_on_start_select_vehicle);
        // The rows are the guardian vehicle and three gates; the adapter may still be null while
        // they load.
        Wait.until("vehicles and gates", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        for (int i = 0; i < 4; i++) {
            // Each row whose getC() equals gateId is clicked; if none matches, Screens.next below
            // fails because nothing was started.
            if (gateId.equals(((Contacts) list.getAdapter().getItem(i)).getC())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        Confirm_Qr_Gate_Activity confirm = Screens.next(select, Confirm_Qr_Gate_Activity.class);
        ((EditText) confirm.findViewById(R.id.confirmPassword)).setText("pass1234");
        confirm.findViewById(R.id.btnConfirm).performClick();
        Wait.until("the gate password check", confirm::isFinishing);
        // The result goes back in two hops: from the confirm screen to the gate list, then from
        // the list to the scanner.
        Screens.result(confirm, select);
        Screens.result(select, scanner);
    }

    /** Taps a service in Select_Service(_After_Gate), confirms it with the password and hands it back. */
    static void pickService(Select_Service select, String serviceId, Activity scanner) {
        ListView list = select.findViewById(R.id.service_show_list);
        Wait.until("the services", () -> list.getAdapter().getCount() == 2);
        // Row 0 is used only when its getA() matches, and any other id falls to row 1.
        int row = serviceId.equals(((Contacts) list.getAdapter().getItem(0)).getA()) ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Confirm_Service_Activity confirm = Screens.next(select, Confirm_Service_Activity.class);
        ((EditText) confirm.findViewById(R.id.confirmPassword)).setText("pass1234");
        confirm.findViewById(R.id.btnConfirm).performClick();
        Wait.until("the service password check", confirm::isFinishing);
        Screens.result(confirm, select);
        Screens.result(select, scanner);
    }

    static String dialogTitle() {
        // The title view is appcompat's alertTitle, since the dialogs are built with the support
        // library.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** The stub's last attendance record is this student's IN or OUT. */
    static boolean posted(String studentId, String type) {
        Map<String, String> record = last(StubServer.state().attendance);
        // The result is true only if the stub holds more records than seeded and the newest one
        // matches both student and type.
        return StubServer.state().attendance.size() > seeded && studentId.equals(record.get("student_id"))
                && type.equals(record.get("type"));
    }

    static Barcode scan(String id) {
        Barcode barcode = new Barcode();
        // Only displayValue is set, because that is the field the scanner reads in these tests.
        barcode.displayValue = "{\"id\":\"" + id + "\"}";
        return barcode;
    }

    static <T> T last(List<T> list) {
        assertNotNull(list);
        // A null list fails the assertion, and an empty list throws IndexOutOfBoundsException.
        return list.get(list.size() - 1);
    }
}
