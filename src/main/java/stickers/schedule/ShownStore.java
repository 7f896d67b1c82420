/*
 * Remembers which ids have been shown by storing, per id, the time of showing in the shstore
 * SharedPreferences file; wasShown only checks whether an entry exists.
 */
package stickers.schedule;

import android.content.Context;
import android.content.SharedPreferences;

import galvorio.StringUtils;

public class ShownStore {

    private Context context;

    public ShownStore(Context context) {
        this.context = context;
    }

    public void recordShown(String id) {
        // Blank ids are ignored; commit writes synchronously.
        if (StringUtils.isBlank(id))
            return;

        SharedPreferences prefs = context.getSharedPreferences("shstore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(id, System.currentTimeMillis());
        editor.commit();
    }

    public boolean wasShown(String id) {

        // Only null is rejected here; a missing key reads as -1, which means not shown.
        if (id == null)
            return false;

        SharedPreferences prefs = context.getSharedPreferences("shstore", Context.MODE_PRIVATE);
        long val = prefs.getLong(id, -1);
            if (val != -1)
                return true;

        return false;
    }

}
