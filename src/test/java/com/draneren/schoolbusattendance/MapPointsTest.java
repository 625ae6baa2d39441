/*
 * Runs the map-points flow against the stub server, with a shadow Geocoder that gives one fixed
 * address for any point. The flow picks a student, sees the saved points as markers, taps the map
 * to reach the confirm screen, saves a point and finds it after the map reloads. The other two
 * tests cover both student-list screens loading over https with photos, and a failed upload. Both
 * compare Wait.timers() with a baseline taken before the screen was built, to see that leaving a
 * screen stops its timer. markers() reads marker titles in overlay order.
 */
package com.draneren.schoolbusattendance;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draneren.schoolbusattendance.stub.StubServer;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow applies to every test in this class.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = MapPointsTest.OneAddressGeocoder.class)
public class MapPointsTest {

    /** The device's geocoder: one address for any point (Robolectric's own finds none). */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        /**
         * Ignores the coordinates and maxResults and returns a single-element list, so any reverse
         * lookup gives this line.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "Temple Road, Kandy");
            return Collections.singletonList(address);
        }
    }

    @Before
    public void startStub() {
        StubServer.start();
    }

    /** The menu's "map points": pick a student, see the saved points, tap the map, save a point, see it there. */
    @Test
    public void aTappedPointIsSavedAndShownWithTheSavedOnes() {
        // Picasso needs its provider registered before the list rows load photos.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Select_Modules_View_Points.class)
                .putExtra("user_name", "keeper1").putExtra("user_pass", "pass1234")
                .putExtra("email", "keeper@schoolbus.example").putExtra("token", "token-a");
        Select_Modules_View_Points select = Robolectric.buildActivity(Select_Modules_View_Points.class, intent).setup().get();
        ListView list = select.findViewById(R.id.map_student_list);
        // module M1 (1001-1004) and M2 (1001, 1005-1008)
        Wait.until("the students of both modules", () -> list.getAdapter().getCount() == 9);
        int row = 0;
        // Uses the first row for 1001.
        while (!((Contacts) list.getAdapter().getItem(row)).getA().equals("1001")) {
            row++;
        }
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);

        Map_Activity_G_Points map = Screens.next(select, Map_Activity_G_Points.class);
        // The three saved points arrive as markers in this order.
        Wait.until("the saved points", () -> markers(map).size() == 3);
        assertEquals(List.of("Home, Kollupitiya", "Colombo Central School", "Bus stop, Galle Road"), markers(map));

        MapView view = map.findViewById(R.id.open_map);
        long now = SystemClock.uptimeMillis();
        // Taps the centre of the map view with a down and an up 50 ms apart.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(map.getMainLooper()).idleFor(Duration.ofMillis(500)); // past the double-tap wait

        Map_Confirm confirm = Screens.next(map, Map_Confirm.class);
        // The address comes from the shadow geocoder. The student line is the id, two spaces and
        // the name.
        assertEquals("Temple Road, Kandy", ((TextView) confirm.findViewById(R.id.txt_address)).getText().toString());
        assertEquals("1001  Amal Perera", ((TextView) confirm.findViewById(R.id.txt_student)).getText().toString());
        ((Spinner) confirm.findViewById(R.id.spinner_select_loc)).setSelection(1); // notify2_location
        confirm.findViewById(R.id.btn_confirm_map).performClick();
        Wait.until("the upload", confirm::isFinishing);
        assertEquals("Data updated successfully", ShadowToast.getTextOfLatestToast());

        // The stub keeps the upload in the student's points map under notify2, the choice at
        // spinner position 1.
        Map<?, ?> saved = (Map<?, ?>) ((Map<?, ?>) StubServer.state().student("1001").get("points")).get("notify2");
        assertEquals("Temple Road, Kandy", saved.get("address"));
        // Coordinates come back as strings and are compared within 0.01 degrees of the tapped
        // centre.
        assertEquals(7.8731, Double.parseDouble((String) saved.get("lati")), 0.01);
        assertEquals(80.7718, Double.parseDouble((String) saved.get("longi")), 0.01);

        // Returning the confirm result finishes the map and starts it again, so its saved points
        // reload.
        Screens.result(confirm, map);
        assertTrue(map.isFinishing());
        Map_Activity_G_Points reloaded = Screens.next(map, Map_Activity_G_Points.class);
        Wait.until("the new point", () -> markers(reloaded).size() == 4);
        // The new point is appended after the three saved ones, at index 3.
        assertEquals("Temple Road, Kandy", markers(reloaded).get(3));
    }

    /**
     * Photo URL that the stub must receive for student 1001.
     */
    private static final String PHOTO = "https://schoolbus.example/tms2/Student_data/1001.jpg";

    /** Both student lists (the map points' and the map's) load over https with their photos; leaving stops their timers. */
    @Test
    public void theStudentListsLoadOverHttpsAndLeavingStopsTheirTimers() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Picasso.get().invalidate(PHOTO);  // fetched again, if another test had it
        for (Class<? extends Activity> type : List.of(Select_Modules_View_Points.class, Select_Modules_Before_Map.class)) {
            long before = Wait.timers();
            // Only the token is passed, which is enough for the student lists to load.
            ActivityController<? extends Activity> select = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)
                    .putExtra("token", "token-a")).setup();
            ListView list = select.get().findViewById(R.id.map_student_list);
            Wait.until("the students", () -> list.getAdapter().getCount() == 9);
            // Each row's view is built so the rows ask for their photos.
            for (int row = 0; row < 9; row++) {
                list.getAdapter().getView(row, null, list);
            }
            // Ends the screen's lifecycle. Its timer must then stop, taking the count back to the
            // baseline.
            select.pause().stop().destroy();
            Wait.until(type.getSimpleName() + "'s timer to stop", () -> Wait.timers() <= before);
        }
        Wait.until("1001's photo", () -> StubServer.state().requests.contains(PHOTO));
        // No request may have used plain http.
        assertFalse(StubServer.state().requests.stream().anyMatch(heard -> heard.startsWith("http://")));
    }

    /** An upload that gets no reply closes the wait and says it failed; leaving stops the screen's timer. */
    @Test
    public void aFailedUploadSaysSoAndLeavingStopsTheTimer() {
        // The upload route gives no reply.
        StubServer.state().down.add("update_student_notification_locations");
        long before = Wait.timers();
        // The screen is built straight from the extras the map would send, with no map step.
        ActivityController<Map_Confirm> confirm = Robolectric.buildActivity(Map_Confirm.class, new Intent(RuntimeEnvironment.getApplication(), Map_Confirm.class)
                .putExtra("lat", "7.8731").putExtra("lon", "80.7718").putExtra("m_id", "M1").putExtra("student", "1001")
                .putExtra("student_name", "Amal Perera").putExtra("token", "token-a")).setup();
        confirm.get().findViewById(R.id.btn_confirm_map).performClick();
        Wait.until("the failure", () -> "Data updated failed".equals(ShadowToast.getTextOfLatestToast()));
        // The wait dialog is closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        confirm.pause().stop().destroy();
        Wait.until("Map_Confirm's timer to stop", () -> Wait.timers() <= before);
    }

    /**
     * Reads the map's overlays in order and keeps only Marker titles, skipping any other overlay.
     */
    private static List<String> markers(Map_Activity_G_Points map) {
        return ((MapView) map.findViewById(R.id.open_map)).getOverlays().stream()
                .filter(o -> o instanceof Marker).map(o -> ((Marker) o).getTitle()).collect(Collectors.toList());
    }
}
