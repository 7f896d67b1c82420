package fenlario.com.stickers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import org.robolectric.Robolectric;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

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
        // The port is whatever follows the first colon, 18573 by default. Any exception, not just
        // an already-running server, is swallowed below.
        String host = System.getProperty("store.host", "127.0.0.1:18573");
        try {
            StubServer.start(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
        } catch (Exception alreadyRunning) {
            // another sandbox of this JVM started it
        }
    }

    /**
     * Creates the content providers the manifest declares, as Android does when the app's process
     * starts; Robolectric creates one only when it is first resolved. androidx.startup's provider
     * initialises WorkManager this way.
     */
    public static void startProviders() throws Exception {
        // Cleared before the providers start, so WorkManager is initialised against this test's
        // application.
        clearStartupState();
        forgetFileProviderRoots();
        Context context = RuntimeEnvironment.getApplication();
        for (ProviderInfo info : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // An authority attribute may list several authorities separated by ';'; the first one
            // is enough to create the provider. The client is closed straight away because only
            // the creation matters.
            context.getContentResolver().acquireContentProviderClient(info.authority.split(";")[0]).close();
        }
    }

    /**
     * Forgets the instances androidx.startup and WorkManager keep in statics, which outlive a
     * test's application.
     */
    public static void clearStartupState() {
        // These are private field names inside the libraries; if a library renames one,
        // ReflectionHelpers throws here.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
    }

    /** FileProvider keeps the roots of an earlier test's data dir in a static cache. */
    public static void forgetFileProviderRoots() {
        // A fresh empty map, so roots are rebuilt from the current application's dirs.
        ReflectionHelpers.setStaticField(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
    }

    /**
     * The last activity to reach onResume, or null until one does. It is static, so it outlives
     * the test that set it.
     */
    private static Activity resumed;

    /**
     * Follows the resumed activity, since MainActivity recreates itself when it sets the night
     * mode.
     */
    public static void trackActivities() {
        // Every call registers one more callback; each one only overwrites the same field.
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
        // Unchecked: a wrong type surfaces as a ClassCastException at the caller's assignment.
        return (T) resumed;
    }

    /**
     * Starts the launcher activity as Android does, waits for the pack list and lays the screen
     * out so its rows exist.
     */
    public static MainActivity launchHome() throws Exception {
        startStubServer();
        startProviders();
        trackActivities();
        // MainActivity sets this night mode, which recreates every activity AppCompat knows of:
        // forget those that earlier tests left behind
        ((java.util.Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Read from the callbacks rather than setup().get(), because the night-mode recreate
        // replaces the instance that was built.
        final MainActivity activity = resumed();
        // The title gains "(" only once the pack list has loaded.
        waitFor(() -> activity.getTitle().toString().contains("("));
        layout(activity);
        return activity;
    }

    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A fixed 480x800 px screen, so rows and screenshots have a size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 20 s. Each round runs the main looper before testing the condition, then
        // sleeps 20 ms so background threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
