package com.draneren.schoolbusattendance;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.draneren.schoolbusattendance.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class ShareLocationTest {

    private final List<Share_Location_Activity> screens = new ArrayList<>();

    @Before
    public void startStub() {
        StubServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(beep -> new ShadowMediaPlayer.MediaInfo());  // the beeps play
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
    }

    /** The screens are not destroyed here, so their timers run on: the bus drives off and sharing goes off, so later tests get no posts. */
    @After
    public void driveOff() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));  // a fix each second at most
        for (Share_Location_Activity screen : screens) {
            fix(screen, 0, 0);
            Switch sharing = screen.findViewById(R.id.enable_share_location);
            sharing.setChecked(false);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Menu location: the switch posts the position, a card in all-in is queued and uploaded, 1001's parents hear the bus is near. */
    @Test
    public void sharesTheLocationUploadsACardAndNotifiesNearParents() {
        Share_Location_Activity screen = open(Session.cachedMenu("G1"));
        int seeded = StubServer.state().attendance.size();
        fix(screen, 6.9271, 79.8612);  // about 250 m from 1001's notification point
        ((EditText) screen.findViewById(R.id.readRFID)).setText("0001234567");  // 1001's card, typed by the reader
        List<String> queue = new DatabaseHandler(screen).readDataDynamicForUpload();
        assertEquals(1, queue.size());
        assertTrue(queue.get(0).contains("\"student_id\":\"1001\""));
        ListView list = screen.findViewById(R.id.rfid_InOutList);
        assertEquals("Amal Perera", ((Contacts) list.getAdapter().getItem(0)).getA());
        assertEquals("IN", ((Contacts) list.getAdapter().getItem(0)).getB());
        screen.findViewById(R.id.enable_share_location).performClick();
        TextView sent = screen.findViewById(R.id.sentSmsCount);  // the SMS to 1001's two parents

        Wait.until("the location, the upload and the notices", () -> !StubServer.state().locations.isEmpty()
                && StubServer.state().attendance.size() > seeded && notice("push_in") != null
                && notice("studentNotifications") != null && sent.getText().toString().equals("2"));
        Map<String, String> location = StubServer.state().locations.get(0);
        assertEquals("6.9271", location.get("latitude"));
        assertEquals("79.8612", location.get("longitude"));
        Map<String, String> in = StubServer.state().attendance.get(seeded);
        assertEquals("1001", in.get("student_id"));
        assertEquals("IN", in.get("type"));
        assertEquals("G", in.get("category"));
        assertEquals("keeper1", in.get("user_name"));
        assertEquals("1001", notice("push_in").get("student_id"));
        Map<String, String> near = notice("studentNotifications");
        assertEquals("1001", near.get("student"));
        assertEquals("Main Gate", near.get("gate"));
        assertEquals("0771234501,0781234501", near.get("numbers"));
        assertTrue(new DatabaseHandler(screen).readDataDynamicForUpload().isEmpty());
        DatabaseHandler upgraded = new DatabaseHandler(screen);  // an app update rebuilds the queue's table
        upgraded.onUpgrade(upgraded.openDB(), 1, 2);
        assertTrue(upgraded.readDataDynamicForUpload().isEmpty());
        assertFalse(StubServer.state().requests.stream().anyMatch(heard -> heard.startsWith("http://")));

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);  // the next 30-second rounds, each run to its end
        round(screen);  // the bus stays near: 1001's parents are not told again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fix(screen, 0, 0);
        round(screen);  // it drives off...
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fix(screen, 6.9271, 79.8612);
        round(screen);  // ...and comes back: told once more
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals(2, notices("studentNotifications"));
    }

    /** An upload the server does not take keeps the card's row queued, and the parents untold, until one goes through. */
    @Test
    public void aFailedUploadKeepsTheRowUntilItGoesThrough() {
        Share_Location_Activity screen = open(Session.cachedMenu("G1"));
        int seeded = StubServer.state().attendance.size();
        StubServer.state().down.add("attendance_log");
        ((EditText) screen.findViewById(R.id.readRFID)).setText("0001234567");
        Wait.until("a refused upload", () -> StubServer.state().requests.contains("https://schoolbus.example/tms2/api/attendance_log"));
        assertEquals(1, new DatabaseHandler(screen).readDataDynamicForUpload().size());
        assertNull(notice("push_in"));
        StubServer.state().down.remove("attendance_log");
        Wait.until("the next round's upload", () -> new DatabaseHandler(screen).readDataDynamicForUpload().isEmpty());
        assertEquals(seeded + 1, StubServer.state().attendance.size());
        Wait.until("the parents told", () -> notice("push_in") != null);
    }

    /** Without the location permission the screen asks for it and starts the updates once granted; leaving stops them and the timers. */
    @Test
    public void asksForTheLocationAndLeavingStopsItAndTheTimers() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        Main_Menu_Activity menu = Session.cachedMenu("G1");
        long before = Wait.timers();
        menu.findViewById(R.id.btn_location_service).performClick();
        ActivityController<Share_Location_Activity> screen = Robolectric.buildActivity(Share_Location_Activity.class, shadowOf(menu).getNextStartedActivity()).setup();
        ActivityController<Alert_Enter_NDistance> enter = Robolectric.buildActivity(Alert_Enter_NDistance.class).setup();
        assertEquals(List.of(LOCATION), List.of(shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions));
        LocationManager locations = (LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        Wait.until("the location updates", () -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertFalse(screen.get().isFinishing());

        enter.pause().stop().destroy();
        screen.pause().stop().destroy();
        Wait.until("the timers to stop", () -> Wait.timers() <= before);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    /** The first visit asks how to share (saved, not asked again); the distance button sets the notification distance; an empty one leaves it. */
    @Test
    public void firstVisitAsksOnceAndTheDistanceButtonSetsTheNotificationDistance() {
        Main_Menu_Activity menu = Session.cachedMenu("G1");
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);  // the server's replies wait until the distance is set
        Share_Location_Activity screen = open(menu);
        Alert_Always_Location ask = Screens.next(screen, Alert_Always_Location.class);
        ask.findViewById(R.id.radio_advanced).performClick();
        Screens.result(ask, screen);
        assertEquals("advanced", screen.getSharedPreferences("share_location", Context.MODE_PRIVATE).getString("sp_share_location_run", ""));

        fix(screen, 6.9560, 79.8600);  // about 3.2 km from 1001's notification point, beyond the 2500 m default
        screen.findViewById(R.id.change_n_distance).performClick();
        Alert_Enter_NDistance enter = Screens.next(screen, Alert_Enter_NDistance.class);
        ((EditText) enter.findViewById(R.id.distance_in_meters)).setText("5000");
        enter.findViewById(R.id.btn_confirm_distance).performClick();
        Screens.result(enter, screen);
        screen.findViewById(R.id.change_n_distance).performClick();
        enter = Screens.next(screen, Alert_Enter_NDistance.class);
        enter.findViewById(R.id.btn_confirm_distance).performClick();  // empty: the distance stays 5000
        Screens.result(enter, screen);
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        Wait.until("the notice within 5000 m", () -> notice("studentNotifications") != null);

        assertNull(shadowOf(open(menu)).getNextStartedActivity());
    }

    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** One round of the 30-second timer: terms, modules, students, their points and the notices. */
    private static void round(Share_Location_Activity screen) {
        screen.new Terms().execute();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Share_Location_Activity open(Main_Menu_Activity menu) {
        menu.findViewById(R.id.btn_location_service).performClick();
        Share_Location_Activity screen = Screens.next(menu, Share_Location_Activity.class);
        screens.add(screen);
        return screen;
    }

    private static void fix(Share_Location_Activity screen, double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private static long notices(String route) {
        synchronized (StubServer.state()) {
            return StubServer.state().notices.stream().filter(row -> route.equals(row.get("route"))).count();
        }
    }

    private static Map<String, String> notice(String route) {
        synchronized (StubServer.state()) {
            for (Map<String, String> row : StubServer.state().notices) {
                if (route.equals(row.get("route"))) {
                    return row;
                }
            }
        }
        return null;
    }
}
