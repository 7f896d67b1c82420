/*
 * Stores two names per pack identifier in separate private preference files. A missing main name
 * falls back to the main_name string resource, and a missing display name falls back to the
 * identifier itself. Setters use commit(), so the value is written before they return.
 */
package fenlario.com.stickers;

import android.content.Context;

import runnableapps.animatedstickers.R;

public class PackNamePrefs {
    private Context context;

    public PackNamePrefs(Context context) {
        this.context = context;
    }

    public String getMainName(String pack) {
        return context.getSharedPreferences("vnp", Context.MODE_PRIVATE).getString(pack, context.getString(R.string.main_name));
    }

    public String getDisplayName(String pack) {
        return context.getSharedPreferences("po", Context.MODE_PRIVATE).getString(pack, pack);
    }


    public void setMainName(String pack, String name) {
        context.getSharedPreferences("vnp", Context.MODE_PRIVATE).edit().putString(pack, name).commit();
    }

    public void setDisplayName(String pack, String name) {
        context.getSharedPreferences("po", Context.MODE_PRIVATE).edit().putString(pack, name).commit();
    }
}
