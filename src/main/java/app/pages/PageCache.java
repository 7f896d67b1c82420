/*
 * Persists pages as Gson JSON in one SharedPreferences file keyed by page name, and records in a
 * second file when each page was last written. PageLoader reads a page back with getPage, stores
 * fresh downloads with putPage, and uses getUpdateTime to decide when to refresh.
 */
package app.pages;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import app.model.PageData;
import galvorio.StringUtils;

class PageCache {
    private Gson gson;
    private Context context;

    public PageCache(Context context) {
        this.context = context;
        this.gson = new Gson();
    }

    private String getCachedJson(String pageName) {
        return context
                .getSharedPreferences("page_cache_2", Context.MODE_PRIVATE)
                .getString(pageName, null);
    }

    private void saveUpdateTime (String pageName) {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = context
                .getSharedPreferences("page_update_time", Context.MODE_PRIVATE)
                .edit();
        editor.putLong(pageName, now);
        editor.commit();
    }

    private void saveJson(String pageName, String json) {
        if (StringUtils.isBlank(json)) return;
        SharedPreferences.Editor editor = context
                .getSharedPreferences("page_cache_2", Context.MODE_PRIVATE)
                .edit();
        editor.putString(pageName, json);
        // commit writes synchronously, and the update time is recorded only after the JSON has
        // been committed.
        editor.commit();
        saveUpdateTime(pageName);
    }

    public synchronized PageData getPage(String pageName) {
        String cachedJson = getCachedJson(pageName);
        if (cachedJson != null) {
            // Each call parses a new PageData, so callers never share one instance with the cache.
            return gson.fromJson(cachedJson, PageData.class);
        }
        return null;

    }
    public long getUpdateTime (String pageName) {
        // A page that was never stored reads as 0, which makes it look very old to PageLoader.
        return context.getSharedPreferences("page_update_time", Context.MODE_PRIVATE)
                .getLong(pageName, 0);
    }

    // Only pages with at least one file are stored
    public synchronized void putPage(String pageName, PageData page) {
        if (page == null || page.getFiles() == null) return;
        if (page.getFiles().size() <= 0) return;
        saveJson(pageName, gson.toJson(page));
    }



}
