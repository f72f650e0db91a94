package cz.raltaria.autoskola;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.security.Permission;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import cz.raltaria.autoskola.activities.ActivityMain;
import cz.raltaria.autoskola.api.InitApplicationAsync;
import cz.raltaria.autoskola.listener.OkCancelListener;
import cz.raltaria.autoskola.listener.Result;
import server.QuestionServer;

/**
 * Joins the tests to the app as a user meets it: the server stand-in on the address the app's setting names,
 * the app's start through its launcher activity, and waiting for the app's own threads.
 */
public final class AppHarness {

    static {
        // The app restarts itself with Runtime.exit: that call throws here instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                    if (e.getMethodName().equals("restartApp")) {
                        throw new SecurityException("the app's restart would end the test JVM");
                    }
                }
            }
        });
    }

    private AppHarness() {
    }

    /** Starts the stand-in on the port of Constants.SERVER, unless another class loader's copy already serves it. */
    public static void startServer() {
        try {
            QuestionServer.start(URI.create(Constants.SERVER).getPort());
        } catch (BindException alreadyServing) {
            // started by an earlier test in this JVM
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app as its launcher does and waits until start-up has downloaded and imported the questions. */
    public static ActivityMain startApp() {
        startServer();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        waitFor(() -> InitApplicationAsync.getLastDownloadedVersion(main).getData() instanceof Integer
                && (Integer) InitApplicationAsync.getLastDownloadedVersion(main).getData() > 0);
        return main;
    }

    /** Runs the main looper until the app's background work has made the condition true. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not finish in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first view, depth first, that matches, or null. */
    public static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Keeps the result that a job hands to its listener, OK or cancel alike. */
    public static final class Outcome implements OkCancelListener {
        public Result result;

        @Override
        public void onOK(Result result) {
            this.result = result;
        }

        @Override
        public void onCancel(Result result) {
            this.result = result;
        }
    }
}
