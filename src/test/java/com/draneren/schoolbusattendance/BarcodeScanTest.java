/*
 * Drives the barcode scanner from the main menu against the stub server. Each test opens the
 * scanner from a cached menu for gate G1 and feeds decoded codes straight to handleResult. It then
 * waits on stub state for the requests that IN and OUT trigger. The three tests cover what a scan
 * shows and posts, how a gate and service picked mid-session survive a restart, and what a
 * destroyed scanner releases. QrScanTest supplies the setup and the record helpers.
 */
package com.draneren.schoolbusattendance;

import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.TextView;

import com.draneren.schoolbusattendance.stub.StubServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.Map;

import static com.draneren.schoolbusattendance.QrScanTest.last;
import static com.draneren.schoolbusattendance.QrScanTest.posted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class BarcodeScanTest {

    @Before
    public void startStub() {
        // Reuses QrScanTest's setup, so both suites prepare scanning the same way.
        QrScanTest.setUpScanning();
    }

    /** Menu barcode: a scan shows 1001, IN posts (record, push_in, SMS) and restarts; OUT posts and restarts once. */
    @Test
    public void scanShowsTheStudentAndInAndOutPost() {
        Main_Menu_Activity menu = Session.cachedMenu("G1");
        menu.findViewById(R.id.btn_barcode).performClick();
        QR_Activity_Barcode scanner = Screens.next(menu, QR_Activity_Barcode.class);
        QrScanTest.fix(scanner);
        // handleResult receives a CODE_128 result built by code, so no camera frame is involved.
        scanner.handleResult(code("1001"));
        ImageView photo = scanner.findViewById(R.id.student_image);
        // The photo loads asynchronously. The text check runs only once it is set.
        Wait.until("the photo", () -> photo.getDrawable() != null);
        assertTrue(((TextView) scanner.findViewById(R.id.qr_text)).getText().toString().contains("Amal Perera"));

        scanner.findViewById(R.id.btnIn).performClick();
        // Both conditions are polled together because the attendance post and the SMS requests
        // finish independently.
        Wait.until("the posts", () -> posted("1001", "IN") && StubServer.state().sms.size() == 2);
        Map<String, String> record = last(StubServer.state().attendance);
        // Joining the three stored fields into one string checks gate, category and latitude in a
        // single assertion.
        assertEquals("G1 G 6.9271", record.get("vehicle_gate") + " " + record.get("category") + " " + record.get("latitude"));
        assertEquals("push_in", last(StubServer.state().notices).get("route"));
        assertTrue(StubServer.state().requests.containsAll(List.of("https://schoolbus.example/tms2/api/push_sms",
                "https://schoolbus.example/tms2/Student_data/1001.jpg")));

        // Pressing IN restarts the scanner, so the next started screen is a fresh
        // QR_Activity_Barcode.
        QR_Activity_Barcode next = Screens.next(scanner, QR_Activity_Barcode.class);
        next.handleResult(code("1001"));
        next.findViewById(R.id.btnOut).performClick();
        Wait.until("the OUT record", () -> posted("1001", "OUT"));
        Screens.next(next, QR_Activity_Barcode.class);
        // Screens.next has already taken the single restart. Nothing further may be queued.
        assertNull("OUT restarts the screen once", shadowOf(next).peekNextStartedActivity());
    }

    /** The service chosen right after a gate change (8251) stays after a restart and is posted. */
    @Test
    public void serviceChosenAfterAGateChangeIsKept() {
        Main_Menu_Activity menu = Session.cachedMenu("G1");
        menu.findViewById(R.id.btn_barcode).performClick();
        QR_Activity_Barcode scanner = Screens.next(menu, QR_Activity_Barcode.class);
        // The menu button opens a dialog whose new-gate button starts the gate picker.
        scanner.findViewById(R.id.btn_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSelectNewGate).performClick();
        QrScanTest.pickGate(Screens.next(scanner, Select_Gate_From_Qr.class), "G3", scanner);
        // The service picker started after a gate change is Select_Service_After_Gate. Each pick
        // delivers its choice to scanner as a result.
        QrScanTest.pickService(Screens.next(scanner, Select_Service_After_Gate.class), "SV1", scanner);

        // Cancel restarts the scanner. The new instance must still show the picked service name,
        // then post G3 with SV1.
        scanner.findViewById(R.id.btnCancel).performClick();
        QR_Activity_Barcode next = Screens.next(scanner, QR_Activity_Barcode.class);
        assertEquals("Morning Route", ((TextView) next.findViewById(R.id.service_name_holder)).getText().toString());
        next.handleResult(code("1001"));
        next.findViewById(R.id.btnIn).performClick();
        Wait.until("the G3 record", () -> posted("1001", "IN"));
        assertEquals("G3 SV1", last(StubServer.state().attendance).get("vehicle_gate") + " " + last(StubServer.state().attendance).get("service"));
    }

    /** A restart's old screen stops its timers (the menu's too), location updates, players and camera; without location permission Cancel still works. */
    @Test
    public void destroyedScannerStopsItsTimersLocationPlayersAndCamera() {
        Main_Menu_Activity menu = Session.cachedMenu("G1");
        menu.findViewById(R.id.btn_barcode).performClick();
        // Baseline counts are taken before the scanner starts, so the wait after destroy compares
        // against what existed beforehand.
        long timers = Wait.timers(), cameras = cameraThreads();
        // A controller is used instead of Screens.next so the test can drive pause, stop and
        // destroy itself.
        ActivityController<QR_Activity_Barcode> c = Robolectric.buildActivity(QR_Activity_Barcode.class, shadowOf(menu).getNextStartedActivity()).setup();
        QR_Activity_Barcode scanner = c.get();
        scanner.findViewById(R.id.btn_menu).performClick();
        c.pause().stop().destroy();
        // Timers and the camera handler thread end asynchronously, hence the wait rather than an
        // immediate check.
        Wait.until("the scanner's timers and camera to stop", () -> Wait.timers() <= timers && cameraThreads() <= cameras);
        assertFalse(shadowOf(scanner.locationManager).getLocationUpdateListeners().contains(scanner.locationListener));
        for (MediaPlayer player : new MediaPlayer[]{scanner.mediaSuccess, scanner.mediaError, scanner.mediaNotFound}) {
            // END is the MediaPlayer state after release, so each player must have been released.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }

        // Only the second scanner, built from the first one's intent, runs without location
        // permission. Cancel must still start a restart.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        QR_Activity_Barcode denied = Robolectric.buildActivity(QR_Activity_Barcode.class, scanner.getIntent()).setup().get();
        denied.findViewById(R.id.btnCancel).performClick();
        Screens.next(denied, QR_Activity_Barcode.class);
    }

    static long cameraThreads() {
        // Counts every live thread in the JVM whose name is CameraHandlerThread.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("CameraHandlerThread")).count();
    }

    static Result code(String text) {
        // Only the text and format are set; raw bytes and result points are null.
        return new Result(text, null, null, BarcodeFormat.CODE_128);
    }
}
