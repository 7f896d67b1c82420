/*
 * Builds sticker packs from subdirectories of the app's internal files directory, each directory
 * name becoming a pack through StickerPack.create. The async loader first runs two one-time
 * seeding steps. One copies bundled animated assets for a fixed set of folder names. The other,
 * when storage read permission is granted, copies a "recent" pack from an external sticker folder.
 * Both steps are guarded by flags in the "sticker_default" preferences, cleared before the work
 * runs, so a failure part way is not retried. Directories are listed newest-modified first and
 * filtered by isStickerDirectory.
 */
package org.ocpsoft.prettytime;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import galvorio.FileUtils;
import fenlario.com.stickers.BillingStore;
import fenlario.com.stickers.StickerPack;

public class StickerPackLoader {

    static void initialize(Context context) {
        copyAnimatedAssets(context);
    }

    private static void copyAnimatedAssets(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sticker_default", Context.MODE_PRIVATE);
        // The flag defaults to true, so the copy runs on first launch only.
        if (!prefs.getBoolean("copyAnimatedAssets", true)) {
            return;
        }
        // commit writes the flag synchronously before copying starts.
        prefs.edit().putBoolean("copyAnimatedAssets", false).commit();
        try {
            Set<String> defaultAssets = new HashSet<>();
            defaultAssets.add("emojis");
            defaultAssets.add("people");
            defaultAssets.add("hi");
            defaultAssets.add("lol");
            defaultAssets.add("happy");
            defaultAssets.add("yes");
            String[] assets = context.getAssets().list("animated");
            // Only asset folders named in the set are copied, each into a files-dir directory with
            // the same name, which then becomes a pack.
            for (String assetName : assets) {
                if (!defaultAssets.contains(assetName)) {
                    continue;
                }
                String[] images = context.getAssets().list("animated/" + assetName);
                File directory = new File(context.getFilesDir(), assetName);
                directory.mkdir();
                for (String image : images) {
                    File imageFile = new File(directory, image);
                    imageFile.createNewFile();
                    FileUtils.writeStreamToFile(context.getAssets().open("animated/" + assetName + "/" + image), imageFile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void createRecentStickers(Context context) {
        // Without permission, the flag stays set, so the step is retried on a later load.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            SharedPreferences prefs = context.getSharedPreferences("sticker_default", Context.MODE_PRIVATE);
            if (!prefs.getBoolean("createRecent2", true)) {
                return;
            }
            prefs.edit().putBoolean("createRecent2", false).commit();
            List<File> whatsAppFiles = getWhatsAppStickerFiles(true);
            // Runs only when more than 5 animated files exist. Files are taken newest first and
            // copied only if they decode to exactly 512x512. They are named by list index, so
            // skipped files leave gaps; if file 2 is rejected, the names are 0, 1, 3.
            if (whatsAppFiles.size() > 5) {
                File recentDirectory = new File(context.getFilesDir(), "recent");
                recentDirectory.mkdir();
                for (int i = 0; i < whatsAppFiles.size(); i++) {
                    File animatedFile = whatsAppFiles.get(i);
                    File imageFile = new File(recentDirectory, String.valueOf(i) + ".webp");
                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(animatedFile.getPath());
                        if (bitmap != null) {
                            if (bitmap.getWidth() == 512 && bitmap.getHeight() == 512) {
                                imageFile.createNewFile();
                                FileUtils.copyFile(animatedFile, imageFile);
                            }
                            bitmap.recycle();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Counts every entry in the directory after each file and stops at 30.
                    if (countFiles(recentDirectory) >= 30) {
                        break;
                    }
                }
            }
        }
    }

    private static int countFiles(File directory) {
        File[] files = directory.listFiles();
        // listFiles returns null when the path is not a readable directory, which is counted as
        // empty.
        if (files == null) {
            return 0;
        }
        return files.length;
    }

    /**
     * Rejects non-directories, hidden names, names containing a fixed substring in any letter
     * case, and a few fixed names, so that other data kept in the files directory is not treated
     * as packs.
     */
    private static boolean isStickerDirectory(File pack) {
        if (!pack.isDirectory()) {
            return false;
        }
        if (pack.getName().startsWith(".")) {
            return false;
        }
        if (pack.getName().toLowerCase().contains("yandex")) {
            return false;
        }
        if (pack.getName().equals("shared")) {
            return false;
        }

        if (pack.getName().equals("oat")) {
            return false;
        }

        if (pack.getName().equals("audience")) {
            return false;
        }
        if (pack.getName().equals("cropped")) {
            return false;
        }
        return true;
    }

    /**
     * Unlike getStickerPacksAsync, this runs no seeding, so assets and recent stickers appear only
     * after the async loader has run once.
     */
    public static List<StickerPack> getStickerPacks(@NonNull Context context) {
        List<StickerPack> packs = new ArrayList<>();

        File[] listFiles = context.getFilesDir().listFiles();
        sortByLastModified(listFiles);

        for (File pack : listFiles) {
            if (!isStickerDirectory(pack)) {
                continue;
            }
            packs.add(StickerPack.create(context, pack.getName()));
        }
        return packs;
    }

    /**
     * The callback is invoked from inside the Runnable given to runInBackground; it is not posted
     * to another thread here.
     */
    public static void getStickerPacksAsync(@NonNull final Context context, @NonNull final StickerListCallback callback) {
        BillingStore.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                initialize(context);
                createRecentStickers(context);
                List<StickerPack> packs = new ArrayList<>();
                File[] listFiles = context.getFilesDir().listFiles();
                sortByLastModified(listFiles);
                for (File pack : listFiles) {
                    if (!isStickerDirectory(pack)) {
                        continue;
                    }
                    packs.add(StickerPack.create(context, pack.getName()));
                }
                callback.onStickersLoaded(packs);
            }
        });
    }

    public static List<StickerPack> getFilteredStickerPacks(@NonNull Context context, boolean animated, String identifier) {
        List<StickerPack> packs = new ArrayList<>();

        File[] listFiles = context.getFilesDir().listFiles();
        sortByLastModified(listFiles);

        for (File pack : listFiles) {
            if (!isStickerDirectory(pack)) {
                continue;
            }
            StickerPack stickerPack = StickerPack.create(context, pack.getName());
            // Keeps packs with fewer than 30 stickers whose identifier differs from the given one
            // and whose animated flag matches, with empty packs matching either way. A 12-sticker
            // static pack is kept when animated is false; a 30-sticker pack never is. A null
            // identifier excludes nothing.
            if (stickerPack.getStickerCount() < 30 && !stickerPack.getIdentifier().equals(identifier) && (stickerPack.isAnimatedPack() == animated || stickerPack.getStickerCount() == 0)) {
                packs.add(stickerPack);
            }
        }
        return packs;
    }

    /**
     * Returns files from a fixed sticker folder under the external storage root whose names end in
     * "webp" and whose animation matches the argument, newest first. A missing folder yields an
     * empty list, and a file whose check throws is skipped.
     */
    public static List<File> getWhatsAppStickerFiles(boolean animated) {
        List<File> stickers = new ArrayList<>();
        File folder = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Stickers");
        File[] stickerFiles = folder.listFiles();
        if (stickerFiles != null) {
            for (File stickerFile : stickerFiles) {
                try {
                    if (stickerFile.getName().endsWith("webp") && FileUtils.isAnimatedWebp(stickerFile) == animated) {
                        stickers.add(stickerFile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            Collections.sort(stickers, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stickers;
    }

    /**
     * Sorts in place in descending order of modification time; files modified at 100 and 200 end
     * up with the 200 file first. Comparing o2 to o1 gives the reversed order, and any exception
     * is only printed.
     */
    private static void sortByLastModified(File[] listFiles) {
        try {
            Arrays.sort(listFiles, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
