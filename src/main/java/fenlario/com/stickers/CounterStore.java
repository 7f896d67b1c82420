/*
 * Counts per tag, held in private shared preferences; a tag that has never been saved reads as 0.
 */
package fenlario.com.stickers;

import android.content.Context;
import android.content.SharedPreferences;

public class CounterStore {

    private Context context;

    public CounterStore(Context context) {
        this.context = context;

    }

    private void saveCount(String tag, int count) {
        SharedPreferences prefs = context.getSharedPreferences("her54hy4h", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(tag, count).apply();
    }

    public int getCount(String tag) {
        return context.getSharedPreferences("her54hy4h", Context.MODE_PRIVATE).getInt(tag, 0);
    }


    /**
     * Reads, adds one and saves, returning the new value; the first call for a tag returns 1.
     * apply() writes in the background, but later reads see the new value at once.
     */
    public int increment(String tag) {
        int count = getCount(tag);
        count++;

        saveCount(tag, count);
        return count;
    }
}
