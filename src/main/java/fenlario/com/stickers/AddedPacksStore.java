/*
 * Keeps a set of sticker pack identifiers in private shared preferences under the key "added".
 * addAdded reads the current set, adds one identifier and writes the whole set back; a repeated
 * identifier leaves the set unchanged.
 */
package fenlario.com.stickers;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class AddedPacksStore {

    private Context context;

    public AddedPacksStore(Context context) {
        this.context = context;
    }

    /**
     * Returns an empty set when nothing has been stored yet.
     */
    private Set<String> loadAdded() {
        return context.getSharedPreferences("alradd", Context.MODE_PRIVATE).getStringSet("added", new HashSet<String>());
    }

    public void addAdded(String identifier) {
        Set<String> set = loadAdded();
        set.add(identifier);

        SharedPreferences prefs = context.getSharedPreferences("alradd", Context.MODE_PRIVATE);
        // The key is removed and committed before the put, so the second commit writes the set as
        // a new value.
        prefs.edit().remove("added").commit();
        prefs.edit().putStringSet("added", set).commit();


    }

    public void scanFiles() {
        for (File f:context.getFilesDir().listFiles()){
            String name=f.getName();

        }
    }

}
