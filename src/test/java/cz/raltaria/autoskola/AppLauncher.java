/*
 * Runs the app once to look at its start screen, not to check anything. It starts the local
 * question server and finds the launcher activity from the package manager's launch intent. It
 * drives the main looper for about ten seconds, then paints the window and any showing dialog into
 * a PNG. Last, it prints the app's debug log lines to standard output.
 */
package cz.raltaria.autoskola;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, not a test: starts the server stand-in (stubs/) in-process, launches the activity the manifest names as launcher, in Robolectric, lets
 * start-up run, and saves a picture of the screen as target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AppHarness.startServer();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Taking the class from the launch intent keeps this runner in step with whichever
        // activity the manifest marks as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // This runs a fixed 100 rounds of a 100 ms sleep and a looper idle, about ten seconds.
        // Unlike waitFor it tests no condition, so a slower start is saved half done.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // The dialog has its own window, so it is drawn apart and centred by shifting the
            // canvas half the size difference. For example, a 1080x1920 screen and an 800x400
            // dialog give shifts of 140 and 760.
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Constants.DEBUG_TAG)) {
            System.out.println("app log: " + item.msg);
        }
        System.out.println("Screen of " + launcher.getSimpleName() + " saved to " + png.getAbsolutePath());
    }
}
