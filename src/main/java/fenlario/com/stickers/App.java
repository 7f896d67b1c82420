/*
 * Application class that installs MultiDex and, at process start, creates the BillingStore
 * singleton and warms the Tenor and store-page loaders in the background. It also keeps a
 * per-keyword cache of Root objects that screens fetch through getRoot.
 */
package fenlario.com.stickers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import java.util.HashMap;
import java.util.Map;

import dorvaria.DecorPagerAdapter;
import app.pages.PageLoader;
import tenor.TenorLoader;
import tenor.data.Root;

public class App extends MultiDexApplication {

    private Map<String, Root> rootCache;

    /**
     * Creates and remembers an empty Root the first time a keyword is asked for. rootCache is only
     * assigned at the end of onCreate, so this needs onCreate to have finished, and the plain
     * HashMap does no locking of its own.
     */
    public Root getRoot (String keyWord) {

        Root root = rootCache.get(keyWord);

        if (root == null) {
            root = new Root();
            rootCache.put(keyWord, root);
        }

        return root;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so the secondary dex files are available before onCreate
        // touches other classes.
        MultiDex.install(getBaseContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Called before the loaders below, which reach BillingStore's background runner through
        // PageLoader.
        BillingStore.getInstance();

        // Each load gets a fresh Root rather than one from rootCache, so these results do not fill
        // the cache that getRoot serves.
        TenorLoader.getInstance(getApplicationContext()).loadAsynch(new Root() , null, null);
        TenorLoader.getInstance(getApplicationContext()).loadAsynch(new Root() , "cat", null);
        TenorLoader.getInstance(getApplicationContext()).loadAsynch(new Root() , "dog", null);
        TenorLoader.getInstance(getApplicationContext()).loadAsynch(new Root() , "love", null);
        TenorLoader.getInstance(getApplicationContext()).loadAsynch(new Root() , "lol", null);
        TenorLoader.getInstance(getApplicationContext()).loadAsynch(new Root() , "yes", null);

        PageLoader.getInstance(getApplicationContext()).preloadPages(DecorPagerAdapter.getTitles());
        // Every override only calls the interface's default method, so registering the observer
        // adds no behavior of its own.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onCreate(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onCreate(owner);
            }

            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onDestroy(owner);
            }

            @Override
            public void onPause(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onPause(owner);
            }

            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onResume(owner);
            }

            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStart(owner);
            }

            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStop(owner);
            }
        });

        rootCache = new HashMap<>();
    }
}
