/*
 * Drives the session against the stub server: the first-start licence and notification prompt,
 * password login through gate choice and the two caching splash screens, clearing data, logging
 * out, and Cache_Data_Service. Every test starts the stub and turns network location on first. The
 * helpers are steps that chain on one Login_Activity: firstStart returns the screen that logIn
 * fills, and chooseGate must follow a successful logIn. started() only peeks at the next queued
 * intent, so a later step sees an earlier screen's intent until Screens.next or
 * getNextStartedActivity takes it.
 */
package com.draneren.schoolbusattendance;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.draneren.schoolbusattendance.stub.StubServer;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The session: licence, first prompt, log in with gate choice and caches, clear data, log out. */
@RunWith(AppTestRunner.class)
public class LoginTest {

    /**
     * Cached preference keys are prefixed with this address, as in EMAIL + "1001NAME".
     */
    static final String EMAIL = Session.EMAIL;

    /**
     * gpsAloneAndAFailedLoginRequest changes this setup, turning network off and GPS on.
     */
    @Before
    public void startStubAndLocation() {
        StubServer.start();
        // a device with network location on
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Peeks without removing the intent, so it can be polled inside Wait.until. It is true only
     * for an explicit intent naming exactly that class.
     */
    static boolean started(Class<?> screen) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName());
    }

    /**
     * Gives null for no dialog, a non-AlertDialog or a dismissed one, so callers can poll until a
     * dialog shows.
     */
    static AlertDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /**
     * Lets real time pass. For example, seconds(1.5) ends 1.5e9 ns from now. It is used to show
     * that something did not happen within that span.
     */
    static void seconds(double s) {
        long end = System.nanoTime() + (long) (s * 1e9);
        Wait.until(s + " s", () -> System.nanoTime() > end);
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** First start: the licence holds the prompt back until ACCEPT; the prompt is answered with SMS on. */
    static Login_Activity firstStart() {
        Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        Wait.until("the licence", () -> shownDialog() != null);
        AlertDialog licence = shownDialog();
        assertEquals("License agreement", ((TextView) licence.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        // The licence is still up and no prompt has started after 1.5 s, which shows the licence
        // holds the prompt back rather than a delay.
        seconds(1.5);
        assertTrue(licence.isShowing());
        assertFalse(started(Enable_SMS_Notification.class));

        // ACCEPT is the licence's positive button.
        licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until("the notification prompt", () -> started(Enable_SMS_Notification.class));
        Enable_SMS_Notification prompt = Screens.next(login, Enable_SMS_Notification.class);
        ((Switch) prompt.findViewById(R.id.switch_enable_sms)).setChecked(true);
        ((Switch) prompt.findViewById(R.id.switch_enable_notification)).setChecked(true);
        prompt.findViewById(R.id.btn_confirm_selection).performClick();
        // Hands the prompt's result back to the login screen. The test then expects SMS stored as
        // "1".
        Screens.result(prompt, login);
        return login;
    }

    static void logIn(Login_Activity login, String password) {
        ((EditText) login.findViewById(R.id.loginEmail)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.loginPass)).setText(password);
        // Callers read the outcome through started(): Login_Failed on refusal,
        // On_Start_Select_Gate on success.
        login.findViewById(R.id.btn_Go_Log).performClick();
    }

    static On_Start_Select_Gate chooseGate(Login_Activity login) {
        Wait.until("the login", () -> started(On_Start_Select_Gate.class));
        On_Start_Select_Gate select = Screens.next(login, On_Start_Select_Gate.class);
        ListView list = select.findViewById(R.id.my_list_on_start_select_vehicle);
        // The stub gives 4 rows. The G1 row is then found by column C, so the row order does not
        // matter.
        Wait.until("vehicles and gates", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        int g1 = 0;
        while (!"G1".equals(((Contacts) list.getAdapter().getItem(g1)).getC())) {
            g1++;
        }
        // performItemClick needs a row view, so getView builds one for that position.
        list.performItemClick(list.getAdapter().getView(g1, null, list), g1, g1);
        return select;
    }

    /** The licence shows until accepted, then the notification prompt, once. */
    @Test
    public void licenceThenNotificationPromptOnce() {
        firstStart();
        // The SMS switch being on is saved as "1" in NOTIFICATION_SMS.
        assertEquals("1", prefs("NOTIFICATION_SMS").getString("SMS", ""));

        // A second launch shows neither the licence nor the prompt within 1.5 s, because both were
        // answered.
        Robolectric.buildActivity(Login_Activity.class).setup();
        seconds(1.5);
        assertTrue(shownDialog() == null);
        assertFalse(started(Enable_SMS_Notification.class));
    }

    /** Wrong password, then the first login through gate choice and caches to the menu; the next goes straight there. */
    @Test
    public void logInChoosesGateCachesAndNextLoginGoesToMenu() {
        Login_Activity login = firstStart();
        logIn(login, "wrong");
        Wait.until("the refusal", () -> started(Login_Failed.class));

        // The same Login_Activity is reused after the refusal.
        logIn(login, "pass1234");
        On_Start_Select_Gate select = chooseGate(login);
        Middle_Activity_Cache_QR cache = Screens.next(select, Middle_Activity_Cache_QR.class);
        // Each splash finishes once it has started the next screen, so isFinishing marks the
        // hand-off before Screens.next reads it.
        Wait.until("the student cache", cache::isFinishing);
        Middle_Activity_Cache_RFID cards = Screens.next(cache, Middle_Activity_Cache_RFID.class);
        Wait.until("the card cache", cards::isFinishing);
        Main_Menu_Activity menu = Screens.next(cards, Main_Menu_Activity.class);
        // The chosen gate and the SMS code reach the menu as extras.
        assertEquals("G1", menu.getIntent().getStringExtra("gate_id"));
        assertEquals("1", menu.getIntent().getStringExtra("sms_code"));
        // Student fields are stored under EMAIL + student id + field. Phones are kept as a JSON
        // array string, and ON_DUE as a count string.
        SharedPreferences students = prefs("gate_keeper_cached_student");
        assertEquals("Amal Perera", students.getString(EMAIL + "1001NAME", ""));
        assertEquals("[\"0771234501\",\"0781234501\"]", students.getString(EMAIL + "1001PHONE", ""));
        assertEquals("registered", students.getString(EMAIL + "1001REG_STAT", ""));
        assertEquals("3", students.getString(EMAIL + "1005ON_DUE", ""));
        assertEquals("unregistered", students.getString(EMAIL + "1006REG_STAT", ""));
        // The card map is keyed by EMAIL + card number + RFID_ST_ID and yields the student id.
        assertEquals("1001", prefs("gate_keeper_cached_rfid").getString(EMAIL + "0001234567RFID_ST_ID", ""));

        // A fresh login screen pre-fills the saved email. Pressing Go without typing a password
        // goes straight to the menu with the saved gate, its "Main Gate" label and the SMS code.
        Login_Activity again = Robolectric.buildActivity(Login_Activity.class).setup().get();
        assertEquals(EMAIL, ((EditText) again.findViewById(R.id.loginEmail)).getText().toString());
        again.findViewById(R.id.btn_Go_Log).performClick();
        Wait.until("the menu", () -> started(Main_Menu_Activity.class));
        Intent saved = Screens.next(again, Main_Menu_Activity.class).getIntent();
        assertEquals("G1", saved.getStringExtra("gate_id"));
        assertEquals("Main Gate", saved.getStringExtra("bus_number"));
        assertEquals("1", saved.getStringExtra("sms_code"));
    }

    /** A saved service (an earlier, unfinished caching) requests the student list once, so the splash goes on. */
    @Test
    public void savedServiceCachesOnce() {
        // commit writes synchronously, so the saved service is in place before any screen reads
        // it. The rest of the check is in Session.cachedMenu("G3").
        prefs("shared_service_name").edit().putString(EMAIL + "SERVICE_ID", "SV1").putString(EMAIL + "SERVICE_NAME", "Morning Route").commit();
        Session.cachedMenu("G3");
    }

    /** An empty card map, or none (the route down): the card splash still reaches 100 % and opens the menu. */
    @Test
    public void emptyCardMapReachesTheMenu() {
        // A blank rfid for every student leaves the card map empty. The second pass also marks
        // rfid_students down, which covers the route giving no reply.
        StubServer.state().students.forEach(s -> s.put("rfid", ""));
        for (int i = 0; i < 2; i++) {
            Middle_Activity_Cache_RFID cards = Robolectric.buildActivity(Middle_Activity_Cache_RFID.class,
                    Session.extras(Middle_Activity_Cache_RFID.class, "G1")).setup().get();
            Wait.until("the card cache", cards::isFinishing);
            Screens.next(cards, Main_Menu_Activity.class);
            StubServer.state().down.add("rfid_students");
        }
    }

    /** No students for the gate: the student splash still reaches 100 % and goes on to the card splash. */
    @Test
    public void emptyStudentListReachesTheMenu() {
        // With no students left, the student splash has nothing to cache but must still move on.
        StubServer.state().students.clear();
        Session.cachedMenu("G1");
    }

    /** The list or the details down: the student splash waits at 0 % and does not crash. */
    @Test
    public void failedStudentRequestsWait() {
        // The down set is cleared before each pass, so only one route fails at a time and the list
        // failure and the details failure are checked apart.
        for (String route : new String[]{"gatekeeper_payments", "student_details"}) {
            StubServer.state().down.clear();
            StubServer.state().down.add(route);
            Middle_Activity_Cache_QR cache = Robolectric.buildActivity(Middle_Activity_Cache_QR.class,
                    Session.extras(Middle_Activity_Cache_QR.class, "G1")).setup().get();
            // Waits for the failed route to be requested, so the one-second wait below starts
            // after the failure.
            Wait.until(route, () -> StubServer.state().requests.contains("https://schoolbus.example/tms2/api/" + route));
            seconds(1);
            assertFalse(cache.isFinishing());
            // The progress text carries a trailing space after "%".
            assertEquals("0 % ", ((TextView) cache.findViewById(R.id.progress_on_text)).getText().toString());
        }
    }

    /** Already cached: the splash opens the menu and stops its download, so no card splash follows. */
    @Test
    public void cachedSplashStopsItsDownload() {
        // This flag marks the data as cached, so the splash starts the menu during setup.
        prefs("is_data_here").edit().putString("is_data_here_key", "data_here").commit();
        // Takes a baseline from Wait.timers(); falling back to it shows the splash's timer was
        // stopped.
        long before = Wait.timers();
        Middle_Activity_Cache_QR cache = Robolectric.buildActivity(Middle_Activity_Cache_QR.class,
                Session.extras(Middle_Activity_Cache_QR.class, "G1")).setup().get();
        assertTrue(started(Main_Menu_Activity.class));
        // Removes the menu intent from the queue, so started() below can see a card splash if one
        // follows.
        shadowOf(cache).getNextStartedActivity();
        Wait.until("the splash's timer to stop", () -> Wait.timers() <= before);
        seconds(1.5);
        assertFalse(started(Middle_Activity_Cache_RFID.class));
        assertFalse(StubServer.state().requests.contains("https://schoolbus.example/tms2/api/student_details"));
    }

    /** Clear data needs a login and the password, then wipes the saved session; the licence shows again. */
    @Test
    public void clearDataAfterThePassword() {
        Login_Activity login = firstStart();
        login.findViewById(R.id.clearDataText).performClick();
        // Before any login, clear data only shows this toast.
        assertEquals("Can not clear data.Please login first!", ShadowToast.getTextOfLatestToast());
        logIn(login, "pass1234");
        chooseGate(login);

        StubServer.state().down.add("login");  // a failed request closes the check as a refusal does
        login.findViewById(R.id.clearDataText).performClick();
        // The check fails with the login route down. Screens.result returns the outcome to login,
        // and the down set is cleared so the later checks reach the stub.
        Confirm_Reset_Activity failed = Screens.next(login, Confirm_Reset_Activity.class);
        failed.findViewById(R.id.btnConfirm).performClick();
        Wait.until("the failed check", failed::isFinishing);
        Screens.result(failed, login);
        StubServer.state().down.clear();

        login.findViewById(R.id.clearDataText).performClick();
        Confirm_Reset_Activity confirm = Screens.next(login, Confirm_Reset_Activity.class);
        ((EditText) confirm.findViewById(R.id.confirmPassword)).setText("wrong");
        confirm.findViewById(R.id.btnConfirm).performClick();
        Wait.until("the refusal", confirm::isFinishing);
        Screens.result(confirm, login);
        // A wrong password leaves the saved login in place.
        assertEquals(EMAIL, prefs("MyLogin").getString("LOGIN_NAME", ""));

        login.findViewById(R.id.clearDataText).performClick();
        Confirm_Reset_Activity again = Screens.next(login, Confirm_Reset_Activity.class);
        ((EditText) again.findViewById(R.id.confirmPassword)).setText("pass1234");
        again.findViewById(R.id.btnConfirm).performClick();
        Wait.until("the password check", again::isFinishing);
        Screens.result(again, login);
        // After the right password, each of these four preference files is empty and the email
        // field is blank.
        for (String name : new String[]{"MyLogin", "shared_gate_name", "n_s_loaded", "license_agreement"}) {
            assertTrue(name, prefs(name).getAll().isEmpty());
        }
        assertEquals("", ((EditText) login.findViewById(R.id.loginEmail)).getText().toString());
        Wait.until("the licence again", () -> shownDialog() != null);
    }

    /** Back on the menu opens Logout_Activity, whose button checks the password, stops the location service and returns to login. */
    @Test
    public void logOutStopsLocationSharing() {
        // The menu is built directly from Session.extras, skipping login.
        Main_Menu_Activity menu = Robolectric.buildActivity(Main_Menu_Activity.class,
                Session.extras(Main_Menu_Activity.class, "G1")).setup().get();
        menu.onBackPressed();
        Logout_Activity logout = Screens.next(menu, Logout_Activity.class);
        EditText password = logout.findViewById(R.id.logoutPassword);
        password.setText("wrong");
        logout.findViewById(R.id.btnLogOutApp).performClick();
        // dialog_login is the wait shown during the check. Its closing marks the refusal, and no
        // service has been started.
        Wait.until("the refusal", () -> !logout.dialog_login.isShowing());
        assertNull(shadowOf(logout).peekNextStartedService());
        password.setText("pass1234");
        logout.findViewById(R.id.btnLogOutApp).performClick();
        Wait.until("the password check", () -> shadowOf(logout).peekNextStartedService() != null);
        // The logout password check was posted to this login address.
        assertTrue(StubServer.state().requests.contains("https://school-bus.example/tms2/index.php/api/login"));
        // A request straight to an unreachable port must return null even after the successful
        // request above.
        assertNull("a failed request after a good one", new JSONParser().makeHttpRequest(
                "https://schoolbus.example:1/tms2/api/login", "POST", new ArrayList<>()));

        Intent command = shadowOf(logout).getNextStartedService();
        assertEquals("off", command.getStringExtra("command"));
        // The "off" command makes the location service stop itself within startCommand.
        Service service = Robolectric.buildService(Share_Location_Data_Service.class, command).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // After logout the login screen is open and not finishing.
        assertFalse(Screens.next(logout, Login_Activity.class).isFinishing());
    }

    /** Location by GPS alone is location on; a failed login request ends the wait with Login_Failed. */
    @Test
    public void gpsAloneAndAFailedLoginRequest() {
        ShadowLocationManager location = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // With only GPS on, none of the shown dialogs may be the "Location is turned off" alert.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof AlertDialog && "Location is turned off".equals(
                    ((TextView) shown.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString()));
        }
        // With the login route down, the wait ends in Login_Failed and the wait dialog is closed.
        StubServer.state().down.add("login");
        logIn(login, "pass1234");
        Wait.until("the failed login", () -> started(Login_Failed.class));
        assertFalse(login.dialog_login.isShowing());
    }

    /** Cache_Data_Service: failed requests are skipped, students and photos are cached over https, a restart without its intent stops it. */
    @Test
    public void cacheDataServiceCachesStudentsAndPhotos() {
        // Registering PicassoProvider gives Picasso.get() a context to work with.
        Robolectric.setupContentProvider(PicassoProvider.class);
        ServiceController<Cache_Data_Service> service = Robolectric.buildService(Cache_Data_Service.class,
                Session.extras(Cache_Data_Service.class, "G1")).create();
        StubServer.state().down.add("student_details");
        // The first start, with details down, must retry until three failed details requests are
        // heard. The second start, with every route up, caches the students and photo 1001.
        service.startCommand(0, 1);
        Wait.until("failed details", () -> heard("student_details") >= 3);
        StubServer.state().down.clear();
        service.startCommand(0, 2);
        // The photo is written under external storage in this folder, named by student id.
        File photo = new File(Environment.getExternalStorageDirectory(), "com.draneren.gatekeper/images/1001.jpg");
        Wait.until("the cache and a photo", () -> {
            System.gc();  // Picasso holds its target weakly
            return photo.exists() && "unregistered".equals(prefs("gate_keeper_cached_student").getString(EMAIL + "1006REG_STAT", ""));
        });
        // With the list route down, the two further starts must each add exactly one list request,
        // so the count becomes lists + 2.
        StubServer.state().down.add("gatekeeper_payments");
        long lists = heard("gatekeeper_payments");
        service.startCommand(0, 3);
        service.startCommand(0, 4);
        Wait.until("failed lists", () -> heard("gatekeeper_payments") == lists + 2);
        shadowOf(Looper.getMainLooper()).idle();  // the first failed list's reply
        for (String route : new String[]{"api/gatekeeper_payments", "api/student_details", "api/get_student_vehicle_status", "Student_data/1001.jpg"}) {
            // Every cache request, photo included, went to the https host
            // school-transport.example.
            assertTrue(route, StubServer.state().requests.contains("https://school-transport.example/tms2/" + route));
        }
        // A restart with a null intent makes the service stop itself.
        service.get().onStartCommand(null, 0, 5);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Counts requests ending in "/api/" + route on any host. For example, three failed
     * student_details tries give 3.
     */
    static long heard(String route) {
        return StubServer.state().requests.stream().filter(r -> r.endsWith("/api/" + route)).count();
    }
}
