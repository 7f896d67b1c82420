package fenlario.com.stickers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named flags kept in SharedPreferences that are raised only once per install, e.g. for a
 * showcase shown the first time a tool appears.
 */
public class OneTimeFlags {

    private static final String PREFS = "one_time_flags";

    private final Context context;

    public OneTimeFlags(Context context) {
        // Keeps the application context when there is one, so a long-lived instance does not hold
        // an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * True the first time it is called for a name, false ever after. The flag is recorded as
     * consumed at once, before the caller acts on it.
     */
    public synchronized boolean consumeFlag(String name) {
        // The read and the write both happen under this object's lock, so two threads sharing it
        // cannot both get true for one name.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(name, false)) {
            return false;
        }
        // commit writes before returning, so the flag is already stored if the app stops right
        // after.
        prefs.edit().putBoolean(name, true).commit();
        return true;
    }
}
