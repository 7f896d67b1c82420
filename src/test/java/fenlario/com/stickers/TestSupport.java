package fenlario.com.stickers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Starts the stub server once on the port the build sets in store.host, and waits for the app's
 * background work while running the main looper.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void startStubServer() {
        String host = System.getProperty("store.host", "127.0.0.1:18573");
        try {
            StubServer.start(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
        } catch (Exception alreadyRunning) {
            // another sandbox of this JVM started it
        }
    }

    private static Activity resumed;

    /**
     * Follows the resumed activity, since MainActivity recreates itself when it sets the night
     * mode.
     */
    public static void trackActivities() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { resumed = a; }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T resumed() {
        return (T) resumed;
    }

    /**
     * Starts the launcher activity as Android does, waits for the pack list and lays the screen
     * out so its rows exist.
     */
    public static MainActivity launchHome() throws Exception {
        startStubServer();
        trackActivities();
        // MainActivity sets this night mode; set before, it does not recreate activities that
        // earlier tests left behind
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = resumed();
        waitFor(() -> activity.getTitle().toString().contains("("));
        layout(activity);
        return activity;
    }

    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
