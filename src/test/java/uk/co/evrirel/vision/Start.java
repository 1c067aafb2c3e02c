/*
 * Resets the app process with Host.start, launches the activity named by the app's launcher
 * intent, and, if that activity started another one, builds it, prints its visible texts on its
 * first and its last pager page, destroys it and hands the launcher a result. It then runs the
 * main looper through Host.waitFor until the menu button shows and five more wall-clock seconds
 * pass. Last, it prints the texts of every window that WindowManagerGlobal holds and draws all of
 * them into one bitmap saved as a PNG.
 */
package uk.co.evrirel.vision;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import uk.co.evrirel.vision.model.Data;

/**
 * The start, not a test: launches the app by its launcher intent under Robolectric with the
 * stand-in server, goes through the first-run tutorial, lets the index download, keeps the
 * stand-in camera on the targets that -Dvision.camera names for a few seconds, then prints the
 * text on screen and writes target/start.png.
 * Run: mvn test -Dtest=Start -Dvision.camera=a4_cover
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // This must come first: Robolectric keeps static fields between runs in one process, and
        // without the reset the app would start with a queue, caches and singletons left over from
        // earlier tests.
        Host.start();
        // The activity class comes from the manifest's launcher entry, so the run starts wherever
        // a phone's launcher would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start, resume and visible, so whatever it
        // starts during those steps is already queued when it is read below.
        Activity app = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();

        // Pops the first intent the launcher passed to startActivity; null means nothing was
        // started and the tutorial step is skipped.
        Intent tutorial = shadowOf(app).getNextStartedActivity();
        if (tutorial != null) {
            ActivityController<? extends Activity> coach = Robolectric.buildActivity(Class.forName(
                    tutorial.getComponent().getClassName()).asSubclass(Activity.class), tutorial).setup();
            print("Tutorial", coach.get().getWindow().getDecorView());
            ViewPager pages = (ViewPager) coach.get().findViewById(R.id.coach_dialog_viewpager);
            // Jumps straight to the last page: an adapter with 3 pages gives item 2.
            pages.setCurrentItem(pages.getAdapter().getCount() - 1);
            print("Tutorial, last page", coach.get().getWindow().getDecorView());
            // The tutorial is torn down before its result is delivered, so only the launcher is
            // left to react to it.
            coach.pause().stop().destroy();
            // Calls the launcher's onActivityResult for this intent with code 77 and no data.
            shadowOf(app).receiveResult(tutorial, 77, null);
        }
        Host.waitFor("the menu button", () -> app.findViewById(R.id.ar_initial_menu_button).isShown());
        long end = System.currentTimeMillis() + 5000;
        // The condition depends on wall time alone, so looper tasks keep running and the uptime
        // clock keeps moving for five real seconds.
        Host.waitFor("the camera to run", () -> System.currentTimeMillis() > end);

        System.out.println("Camera on: " + System.getProperty("vision.camera", "nothing")
                + "; brochure mode: " + Data.getInstance().mBrochureMode);
        // mViews is read by reflection because WindowManagerGlobal exposes no public list of its
        // root views; besides the activity's decor view it holds any dialog windows.
        @SuppressWarnings("unchecked")
        List<View> windows = (List<View>) ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View window : windows) {
            print("Window", window);
        }
        View screen = app.getWindow().getDecorView();
        // The bitmap takes the activity window's size, and each window is drawn onto it in list
        // order through a new Canvas, so a later window such as a dialog paints over earlier ones.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        for (View window : windows) {
            window.draw(new Canvas(bitmap));
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static void print(String title, View root) {
        System.out.println("== " + title);
        printTexts(root);
    }

    private static void printTexts(View view) {
        // Returning here skips the whole subtree, and isShown is false under any hidden ancestor
        // too.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out, so blank labels add no lines to the output.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
