/*
 * Robolectric tests that drive the student screens against the stub server: updating a student's
 * details with a camera photo, a failed load and cancelled photo picks, the ID-card list,
 * registering after a password check, and uploading a gallery photo for a chosen student. Each
 * test builds a screen from an intent and polls with Wait.until, which runs the main looper while
 * the app's background requests complete. Screens.next moves to the screen that opens next, and
 * Screens.result or shadowOf(...).receiveResult hands results back. Each test then checks toasts,
 * views and what the stub recorded.
 */
package com.draneren.schoolbusattendance;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.draneren.schoolbusattendance.stub.StubServer;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.draneren.schoolbusattendance.ServiceScreensTest.fromMenu;
import static com.draneren.schoolbusattendance.ServiceScreensTest.row;
import static com.draneren.schoolbusattendance.ServiceScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class StudentScreensTest {

    @Before
    public void start() {
        // Runs before each test. The checks on uploads.get(0), on the next student id and on list
        // counts rely on the stub holding only its seed data when a test starts.
        StubServer.start();
        // PicassoProvider keeps the context that Picasso needs, so screens that load images
        // through Picasso can work under Robolectric.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * Returns the screen's student list once its adapter holds exactly count rows. The rows arrive
     * after a background load, so the count is polled. If the count is wrong, Wait.until fails the
     * test after its 20 second deadline.
     */
    static <T extends Activity> ListView studentList(T screen, int count) {
        ListView list = screen.findViewById(R.id.student_list);
        Wait.until("the students", () -> list.getAdapter().getCount() == count);
        return list;
    }

    /** A small JPEG, as a camera or the gallery would hand over. */
    static byte[] jpeg() throws IOException {
        // Encodes an 8 by 8 black RGB image with ImageIO. Its byte length is what the upload
        // checks compare with the byte count the stub records.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * Throws ClassCastException if the view with this id is not an EditText.
     */
    static String field(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    /** Menu update: a student's details load, are edited and saved with a camera photo; the next load shows them. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo is decoded from its file (ImageView.setImageURI)
    public void updateStudentSavesTheEditsWithACameraPhoto() throws IOException {
        // setup() takes the activity through create, start, resume and visible, so its student
        // load begins here.
        Update_Student_List students = Robolectric.buildActivity(Update_Student_List.class, fromMenu(Update_Student_List.class)).setup().get();
        ListView list = studentList(students, 9);
        // Row 0 is the student the stub later records as 1001.
        list.performItemClick(row(list, 0), 0, 0);

        Update_Student update = Screens.next(students, Update_Student.class);
        // The seeded name appearing is the sign that the details have loaded.
        Wait.until("the student's details", () -> field(update, R.id.et_student_name).equals("Amal Perera"));
        // The birthday is split over three fields. Joined with dashes they read 2012-03-07, so the
        // month and day keep their leading zeros.
        assertEquals("2012-03-07", field(update, R.id.et_b_day_year) + "-" + field(update, R.id.et_b_day_month) + "-"
                + field(update, R.id.et_b_day_date));
        ((EditText) update.findViewById(R.id.et_student_name)).setText("Amal Silva");

        update.findViewById(R.id.btn_update_photo).performClick();
        Alert_Camera_Gallery choice = Screens.next(update, Alert_Camera_Gallery.class);
        choice.findViewById(R.id.btn_camera).performClick();
        // After the choice's result is handed back, update is expected to have started the camera
        // for a result.
        Screens.result(choice, update);
        // the camera app stores its picture where it was asked to
        ShadowActivity.IntentForResult camera = shadowOf(update).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        byte[] picture = jpeg();
        // No camera runs here. The JPEG is written to the path the app put in EXTRA_OUTPUT, with
        // its folders created first. RESULT_OK then arrives with no data intent, so the app must
        // read the photo from that file.
        File output = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        output.getParentFile().mkdirs();
        Files.write(output.toPath(), picture);
        shadowOf(update).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // With update_student_mobile2 listed in down, the stub fails that route. The first save
        // must therefore toast Upload failed and never the success text.
        StubServer.state().down.add("update_student_mobile2");
        update.findViewById(R.id.btn_update_student).performClick();
        Wait.until("the failed upload", () -> "Upload failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowToast.showedToast("Uploaded data successfully!"));
        // Clearing down lets the second click reach the stub.
        StubServer.state().down.clear();
        update.findViewById(R.id.btn_update_student).performClick();
        Wait.until("the upload", () -> "Uploaded data successfully!".equals(ShadowToast.getTextOfLatestToast()));
        // Only the second click is recorded. The file is named 1001.jpg and its byte count equals
        // the JPEG written, so the photo reached the stub at its full size.
        assertEquals(Map.of("student", "1001", "name", "1001.jpg", "bytes", String.valueOf(picture.length)),
                StubServer.state().uploads.get(0));

        // A fresh screen built from the same intent loads from the stub again. The new name must
        // therefore come from the stored student, not from the old screen.
        Update_Student again = Robolectric.buildActivity(Update_Student.class, update.getIntent()).setup().get();
        Wait.until("the saved details", () -> field(again, R.id.et_student_name).equals("Amal Silva"));
        // The year surviving the save shows the birthday was sent in a form the stub kept.
        assertEquals("2012", field(again, R.id.et_b_day_year));
        // The details are fetched over https, and no request the stub heard used plain http.
        assertTrue(StubServer.state().requests.contains("https://tms.example/tms2/api/get_student_due_on_provider"));
        assertFalse(StubServer.state().requests.stream().anyMatch(r -> r.startsWith("http:")));
    }

    /** Update: a failed load closes the screen; a cancelled camera or gallery pick saves the edits without a photo; leaving stops the timers. */
    @Test
    public void updateStudentFailedLoadAndCancelledPhotos() {
        // Counts the Timer- threads before any screen opens, for the check at the end.
        long before = Wait.timers();
        Intent intent = fromMenu(Update_Student.class).putExtra("student_id", "1001");
        StubServer.state().down.add("get_student_due_on_provider");
        ActivityController<Update_Student> failed = Robolectric.buildActivity(Update_Student.class, intent).setup();
        // The load fails because its route is down, so the screen must close itself.
        Wait.until("the failed load to close the screen", failed.get()::isFinishing);
        // Destroying the closed screen lets its timers end.
        failed.pause().stop().destroy();
        StubServer.state().down.clear();
        // The same steps run once with the camera and once with the gallery, each on a new screen
        // built from the same intent.
        for (int pick : new int[] {R.id.btn_camera, R.id.btn_gallery}) {
            ActivityController<Update_Student> screen = Robolectric.buildActivity(Update_Student.class, intent).setup();
            Update_Student update = screen.get();
            Wait.until("the student's details", () -> field(update, R.id.et_student_name).equals("Amal Perera"));
            update.findViewById(R.id.btn_update_photo).performClick();
            Alert_Camera_Gallery choice = Screens.next(update, Alert_Camera_Gallery.class);
            choice.findViewById(pick).performClick();
            Screens.result(choice, update);
            // Cancels whichever picker was started. The save below must still go through, without
            // a photo.
            shadowOf(update).receiveResult(shadowOf(update).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            update.findViewById(R.id.btn_update_student).performClick();
            Wait.until("the update", update::isFinishing);
            // This is the same text the stub's update route replies with.
            assertEquals("Student updated successfully", ShadowToast.getTextOfLatestToast());
            // Each screen is destroyed so that its timers end before the final count.
            screen.pause().stop().destroy();
        }
        // Timer threads end some time after they are stopped, so this polls rather than asserts at
        // once.
        Wait.until("Update_Student's timers to stop", () -> Wait.timers() <= before);
    }

    /** Menu print ID: each student with the ID-card image the stub serves. */
    @Test
    public void printIdListShowsEachStudentsIdCard() {
        Print_ID_List print = Robolectric.buildActivity(Print_ID_List.class, fromMenu(Print_ID_List.class)).setup().get();
        View first = row(studentList(print, 9), 0);
        assertEquals("Amal Perera", text(first, R.id.student_name_print_id));
        // The card address is built from the student's folder I1 and id 1001. The stub serves its
        // placeholder PNG for this path only when the folder matches the student's.
        assertEquals("https://attendance-host.example/tms2/student_id_py/I1/1001.png", text(first, R.id.image_path_holder));
        ImageView card = first.findViewById(R.id.student_image_print_id);
        // A drawable appears only after Picasso has fetched and decoded the card.
        Wait.until("the ID card", () -> card.getDrawable() != null);
    }

    /** Menu register: the password is confirmed first (a wrong one is refused); the student then is in the lists. */
    @Test
    public void registerStudentAfterThePasswordCheck() {
        // The login name is stored in the MyLogin preferences before the screen is created, so it
        // is in place from onCreate on.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyLogin", Context.MODE_PRIVATE).edit()
                .putString("LOGIN_NAME", "keeper@schoolbus.example").commit();
        // The stub takes this token to pick the acting user. A user without a seeded token gets
        // "token-" plus its userName.
        Register_Update register = Robolectric.buildActivity(Register_Update.class,
                new Intent(RuntimeEnvironment.getApplication(), Register_Update.class).putExtra("token", "token-a")).setup().get();
        // The fields and their values are paired by index. The birthday is split into year 2013,
        // month 4 and day 5.
        int[] ids = {R.id.et_student_name, R.id.et_reg_number, R.id.et_student_gender, R.id.et_student_school,
                R.id.et_student_address, R.id.et_student_contact, R.id.et_b_day_year, R.id.et_b_day_month, R.id.et_b_day_date};
        String[] values = {"Nimal Fernando", "R1010", "Male", "Colombo Central School", "5 Lake Road", "0771234510", "2013", "4", "5"};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) register.findViewById(ids[i])).setText(values[i]);
        }
        register.findViewById(R.id.btn_register).performClick();

        Confirm_Register_Activity confirm = Screens.next(register, Confirm_Register_Activity.class);
        ((EditText) confirm.findViewById(R.id.confirmPassword)).setText("wrong");
        confirm.findViewById(R.id.btnConfirm).performClick();
        // dialog_login is set only after the click, so it is null-checked first. The dialog
        // closing while the screen stays open marks the refusal.
        Wait.until("the refusal", () -> confirm.dialog_login != null && !confirm.dialog_login.isShowing());
        assertFalse(confirm.isFinishing());
        // Nothing is registered while the password is wrong.
        assertNull(StubServer.state().student("1010"));

        ((EditText) confirm.findViewById(R.id.confirmPassword)).setText("pass1234");
        confirm.findViewById(R.id.btnConfirm).performClick();
        Wait.until("the password check", confirm::isFinishing);
        // The confirmed result goes back to register, which then sends the registration and
        // finishes.
        Screens.result(confirm, register);
        Wait.until("the registration", register::isFinishing);
        assertEquals("Student registered successfully", ShadowToast.getTextOfLatestToast());
        // The stub gives a new student one more than the largest numeric student_id. With the
        // seed's highest id at 1009, the new student is 1010.
        Map<String, Object> student = StubServer.state().student("1010");
        assertEquals("Nimal Fernando R1010 0771234510", student.get("name") + " " + student.get("reg_no") + " " + student.get("contact"));
        // The stub turns "2013-4-5" into the epoch seconds of 12:00 UTC that day, and keeps an
        // all-digit value as sent. The expected value is computed the same way.
        assertEquals(String.valueOf(LocalDate.of(2013, 4, 5).atTime(12, 0).toEpochSecond(ZoneOffset.UTC)), student.get("bDay"));

        Update_Student_List students = Robolectric.buildActivity(Update_Student_List.class, fromMenu(Update_Student_List.class)).setup().get();
        // The new student is the tenth row, at index 9, after the nine seeded ones.
        assertEquals("Nimal Fernando", text(row(studentList(students, 10), 9), R.id.student_name_update));
    }

    /** Menu new service (photo capture): pick a student, choose a gallery photo; it becomes that student's image alone. */
    @Test
    public void imageCaptureUploadsAGalleryPhotoAsTheStudentsImage() throws IOException {
        Image_Capture_Manager manager = Robolectric.buildActivity(Image_Capture_Manager.class, fromMenu(Image_Capture_Manager.class)).setup().get();
        ListView list = studentList(manager, 9);
        // Row 1 is the student the stub records as 1002.
        list.performItemClick(row(list, 1), 1, 1);

        Image_Capture_Manager.Capture_Image capture = Screens.next(manager, Image_Capture_Manager.Capture_Image.class);
        // Capture_Image is expected to open the camera-or-gallery choice by itself, without a
        // click.
        Alert_Camera_Gallery choice = Screens.next(capture, Alert_Camera_Gallery.class);
        choice.findViewById(R.id.btn_gallery).performClick();
        Screens.result(choice, capture);
        // the gallery app returns a picture of the device's media store
        ShadowActivity.IntentForResult gallery = shadowOf(capture).getNextStartedActivityForResult();
        // The gallery request is a chooser, with the ACTION_PICK intent held in EXTRA_INTENT.
        assertEquals(Intent.ACTION_PICK, ((Intent) gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_2002.jpg");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The picture is inserted into Robolectric's media store and its bytes are written through
        // the content resolver. The app can then read it back from the returned content Uri, as it
        // would from a real gallery.
        Uri picked = capture.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        byte[] picture = jpeg();
        try (OutputStream out = capture.getContentResolver().openOutputStream(picked)) {
            out.write(picture);
        }
        shadowOf(capture).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

        Wait.until("the upload", () -> "Uploaded data successfully!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Map.of("student", "1002", "name", "1002.jpg", "bytes", String.valueOf(picture.length)),
                StubServer.state().uploads.get(0));
        // The name is unchanged because the stub's update route changes only the fields that were
        // posted.
        assertEquals("Nimal Silva", StubServer.state().student("1002").get("name"));
    }
}
