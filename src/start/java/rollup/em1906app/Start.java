/*
 * Launches the app the way Android does under Robolectric and reports its first screen. The test
 * asks the package manager for the launch intent and runs that activity through its full
 * lifecycle. It drains the main looper so posted work runs, then picks a showing dialog over the
 * activity window. printText prints every visible text in that view tree. The test then tries to
 * render the same view to a PNG; any failure while drawing is caught and printed, so the text
 * output stands either way.
 */
package rollup.em1906app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Android's way of launching the app, in Robolectric. Robolectric creates the
 * manifest's Application; the launcher activity is the one the manifest's MAIN/LAUNCHER filter
 * names. Prints the first screen's visible text and writes target/start.png where native
 * graphics can draw it. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and makes the window visible, so the first screen is
        // built before the looper is idled.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs tasks posted while starting, such as a dialog opened from a posted message, before
        // anything is inspected.
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed; only one that is still showing replaces the
        // activity window.
        View screen = dialog != null && dialog.isShowing()
                ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        System.out.println("== " + launcher.getSimpleName() + (dialog != null ? " (dialog)" : ""));
        printText(screen);

        try {
            // 720 px is 360dp at xhdpi (2x), and 1280 px is 640dp. AT_MOST lets the view take its
            // natural height, capped at the screen.
            screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
            screen.layout(0, 0, screen.getMeasuredWidth(), screen.getMeasuredHeight());
            // createBitmap rejects a zero width or height; that case lands in the catch below
            // along with any native graphics failure.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: " + png.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("== no picture: " + e);
        }
    }

    /**
     * Walks the tree depth first and skips a hidden or gone view together with all its children.
     * It prints only non-empty texts, which includes buttons and edit fields because they extend
     * TextView.
     */
    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
