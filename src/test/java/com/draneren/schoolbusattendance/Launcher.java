/*
 * Resolves whichever activity in this package answers ACTION_MAIN with CATEGORY_LAUNCHER and
 * starts it with the stub server running and network location enabled. After letting 1.5 s of real
 * time pass, it walks the window's view tree to print the visible texts and draws the same tree
 * into a bitmap. If a dialog is showing, that dialog is printed as well and painted centred over a
 * dimmed copy of the screen before the PNG is written.
 */
package com.draneren.schoolbusattendance;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draneren.schoolbusattendance.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric with the stub server: the manifest's launcher activity, its
 * texts printed and its picture saved to target/launcher.png. Run it with
 * mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        StubServer.start();
        // a device with location on
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity picks the manifest's launcher entry. Its class name is loaded by
        // reflection next, so the test follows whatever activity the manifest declares.
        ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0).activityInfo;
        // setClassName makes the launch intent explicit while keeping its action and category, so
        // the activity receives the intent a launcher would send.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class),
                main.setClassName(launcher.packageName, launcher.name)).setup().get();
        // This is a fixed wait, not a condition. Wait.until only lets 1.5e9 ns pass, so timers
        // started at creation can run before the snapshot.
        long shown = System.nanoTime() + 1_500_000_000L; // its first timer ticks
        Wait.until("the first screen", () -> System.nanoTime() > shown);

        System.out.println("Started " + launcher.name);
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // The bitmap is sized to the decor view as laid out under the @Config qualifiers: 360x640
        // dp at xhdpi (2x) gives 720x1280 px. NATIVE graphics mode makes draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            View box = dialog.getWindow().getDecorView();
            print(box);
            // Covers what is already drawn with black at alpha 128 of 255, roughly 50 %, before
            // the dialog is painted over it.
            canvas.drawARGB(128, 0, 0, 0);
            // Centres the dialog. For example, a 600 px wide box on a 720 px screen is shifted
            // right by (720 - 600) / 2 = 60 px.
            canvas.translate((screen.getWidth() - box.getWidth()) / 2f, (screen.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/launcher.png");
    }

    /**
     * Walks the tree depth first. An invisible or gone view is skipped together with all of its
     * children, even children that are visible themselves.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons are TextViews too, so their labels print. An empty field with hint H prints
            // as "[H]", and an empty field without a hint prints nothing.
            if (text.length() > 0 || text.getHint() != null) { // a hint in brackets
                System.out.println("  " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
