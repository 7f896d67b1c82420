/*
 * Models a sticker pack stored as a directory, named by its identifier, under the app's files
 * directory. The factory methods build a pack and scan that directory. loadStickers rebuilds the
 * in-memory sticker list from disk, makes sure a 96x96 tray.png exists and copies the first
 * animated file to tray.anim. Adding, removing, exporting and clearing stickers all work on that
 * same directory. Packs travel between activities as Parcelables, and a per-pack image data
 * version is kept in SharedPreferences under the identifier.
 */
package fenlario.com.stickers;

import galvorio.FileUtils;

import galvorio.BitmapUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StickerPack implements Parcelable {
    final String publisherEmail;
    final String publisherWebsite;
    final String privacyPolicyUrl;
    final String licenseAgreementUrl;
    String identifier;
    String trayIconName = "tray.png";
    String androidPlayLink;
    String packDescription;
    private List<StickerFile> stickers = new ArrayList<>();
    private boolean published;
    private long version;

    protected StickerPack(Parcel in) {
        identifier = in.readString();
        // Reads and discards the tray name written by writeToParcel, which keeps the later fields
        // aligned, and then resets the name to "tray.png".
        in.readString();
        trayIconName = "tray.png";
        publisherEmail = in.readString();
        publisherWebsite = in.readString();
        privacyPolicyUrl = in.readString();
        licenseAgreementUrl = in.readString();
        packDescription = in.readString();
        stickers = in.createTypedArrayList(StickerFile.CREATOR);
        version = in.readLong();
        androidPlayLink = in.readString();
        published = in.readByte() != 0;
    }

    public static final Creator<StickerPack> CREATOR = new Creator<StickerPack>() {
        @Override
        public StickerPack createFromParcel(Parcel in) {
            return new StickerPack(in);
        }

        @Override
        public StickerPack[] newArray(int size) {
            return new StickerPack[size];
        }
    };

    /**
     * identifier is not set here; create assigns it after construction.
     */
    private StickerPack(String name, String publisherEmail, String publisherWebsite, String privacyPolicyUrl, String licenseAgreementUrl) {
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyUrl = privacyPolicyUrl;
        this.licenseAgreementUrl = licenseAgreementUrl;
    }

    private void closeQuietly(InputStream closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
                e.printStackTrace();
            }
    }

    private static String getStoreUrl(Context context){
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * Uses the store URL for the website, privacy and license fields and for the Play link. The
     * list is then loaded from the pack directory.
     */
    public static StickerPack create(Context context, String packName){
        StickerPack pack = new StickerPack(packName, "contact@mail.example", getStoreUrl(context), getStoreUrl(context), getStoreUrl(context));
        pack.identifier = packName;
        pack.androidPlayLink = getStoreUrl(context);
        pack.loadStickers(context);
        // An empty list also covers a directory that does not exist yet, so this creates it, and
        // addSticker's root check can then pass.
        if (pack.getStickers() == null || pack.getStickers().isEmpty()) {
            try {
                File directory = new File(context.getFilesDir(), pack.identifier);
                directory.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return pack;
    }
    /**
     * Tries packName plus 1, plus 2 and so on, stopping at the first pack with fewer than 30
     * stickers. For example, if "pack1" is full, "pack2" is returned.
     */
    public static StickerPack createNumbered(Context context, String packName) {
        int i = 1;
        StickerPack pack;
        do {
            pack = create(context, packName + i);
            i+=1;
        } while (pack.getStickers().size() >= 30);
        return pack;
    }

    /**
     * Decodes as ARGB_8888 with alpha enabled, and returns null for a null file, a decode failure,
     * any exception or zero width or height.
     */
    public Bitmap loadBitmap(File stickerFile) {
        Bitmap bitmap = null;
        FileInputStream inputStream = null;
        BitmapFactory.Options bmOptions;

        if (stickerFile == null) {
            closeQuietly(inputStream);
            return null;
        }

        try {
            inputStream = new FileInputStream(stickerFile);
            bmOptions = new BitmapFactory.Options();
            bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeStream(inputStream, null, bmOptions);

            if (bitmap == null) {
                closeQuietly(inputStream);
                return null;
            }

            bitmap.setHasAlpha(true);

            if(bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                throw new Exception("bitmap size = 0");
            }
        } catch (Exception e) {
            closeQuietly(inputStream);
            return null;
        } finally {
            closeQuietly(inputStream);
        }

        return bitmap;
    }

    /**
     * Writes lossless PNG, for which the quality value of 100 does not matter. Exceptions are
     * logged and then rethrown to the caller.
     */
    public void saveAsPng(Bitmap bitmap, File dstFile)  throws IOException {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(dstFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if(outputStream != null) {
                outputStream.close();
                outputStream.flush();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Deletes the file at that index, if any, and then reloads from disk, so the list matches the
     * directory and later indices move down by one. An out-of-range index only reloads.
     */
    public synchronized void removeSticker(Context context, int index) {
        StickerFile sticker = getSticker(index);
        if(sticker != null) {
            sticker.delete();
        }

        loadStickers(context);
    }

    /**
     * Zips every file in the pack directory, including the tray files, into the destination.
     */
    public void exportTo(Context context, File destDirectory) throws IOException {
        File rootFile = new File(context.getFilesDir(), identifier);
        File[] files = rootFile.listFiles();
        FileUtils.zipFiles(files, destDirectory);
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Returns null instead of throwing when the list is null or the index falls outside 0 to
     * size-1.
     */
    public StickerFile getSticker(int index) {
        if(getStickers() == null) {
            return null;
        }

        if(index < 0 || index >= getStickers().size()) {
            return null;
        }

        return getStickers().get(index);
    }

    public List<StickerFile> getStickers() {
        return stickers;
    }

    /**
     * Returns 1 when nothing has been stored for this identifier yet.
     */
    public int getImageDataVersion(Context context){
        SharedPreferences prefs = context.getSharedPreferences("imageDataVersion", Context.MODE_PRIVATE);
        return prefs.getInt(identifier, 1);
    }

    /**
     * Reads the stored value, adds one and saves it asynchronously with apply. The first call
     * therefore stores 2.
     */
    public void incrementImageDataVersion(Context context){
        int imageDataVersion = getImageDataVersion(context);
        imageDataVersion++;
        SharedPreferences.Editor editor = context.getSharedPreferences("imageDataVersion", Context.MODE_PRIVATE).edit();
        editor.putInt(identifier, imageDataVersion);
        editor.apply();
    }

    public boolean isAnimatedPack() {
        // An empty or missing list counts as animated. Otherwise at least one animated sticker is
        // needed.
        if (stickers == null || stickers.isEmpty()) {
            return true;
        }

        boolean hasAnimated = false;

        // Stops at the first animated sticker. Because isAnimated turns probe failures into false,
        // an unreadable file counts as static.
        for (StickerFile sticker : stickers) {
            if (sticker.isAnimated()) {
                hasAnimated = true;
                break;
            }
        }

        return hasAnimated;
    }

    /**
     * The limit is 100,000 bytes, or 500,000 bytes for an animated WebP. A failure while probing
     * keeps the lower limit.
     */
    public long getMaxFileSize(File stickerFile) {
        long maxSize = 100 * 1000;

        try {
            if (FileUtils.isAnimatedWebp(stickerFile)) {
                maxSize = 500 * 1000;
            }
        } catch (Exception ignored) {
        }

        return maxSize;
    }

    public File getDirectory(Context context) {
        // mkdir is attempted on every call, and its result is ignored.
        File directory = new File(context.getFilesDir(), identifier);

        try {
            directory.mkdir();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return directory;
    }

    /**
     * Requires an existing pack directory and moves the file into it under its fileName. The
     * in-memory list stays unchanged until loadStickers runs again.
     */
    public void addSticker(Context context, StickerFile stickerFile) throws Exception {
        File rootFile = new File(context.getFilesDir(), identifier);

        if (!rootFile.exists()) {
            throw new Exception("no root");
        }

        FileUtils.moveFile(stickerFile.getFile(), new File(rootFile, stickerFile.fileName));
    }

    /**
     * Rebuilds the sticker list from the pack directory. If identifier is null the list is left
     * unchanged, and if the directory cannot be listed the list becomes empty.
     */
    public synchronized void loadStickers(Context context) {
        if(identifier == null) {
            return;
        }

        List<StickerFile> newStickers = new ArrayList<>();
        File rootFile = new File(context.getFilesDir(), identifier);
        File[] files = rootFile.listFiles();

        if (files != null) {
            // Sorting by path gives stickers a stable, name-based order across reloads.
            Arrays.sort(files);

            for (File file : files) {
                // At most 30 stickers are kept; files past the thirtieth accepted one are skipped.
                if (newStickers.size() >= 30) {
                    break;
                }

                long maxSize = getMaxFileSize(file);
                long fileSize = file.length();

                // Accepts files over 100 bytes whose names end in "webp" and that are under the
                // size limit, which keeps tray.png and tray.anim out of the list. For example, a
                // 120,000-byte static WebP is rejected, while an animated WebP of the same size is
                // accepted.
                if (fileSize > 100 && (fileSize < maxSize) && file.getName().endsWith("webp")) {
                    newStickers.add(new StickerFile(file));
                }
            }

            // Build a 96x96 tray icon from the first file that converts successfully
            File trayFile = new File(rootFile, trayIconName);
            int index = 0;

            // Tries every listed file in sorted order, not only the accepted stickers, until
            // tray.png is a valid 96-wide image under 50,000 bytes. A failed attempt deletes the
            // partial tray file.
            while (! isValidTrayIcon(trayFile, 96) && index < files.length) {
                try {
                    Bitmap bitmap = loadBitmap(files[index]);
                    Bitmap trayIconTmp = BitmapUtils.scaleBitmap(bitmap, 96, 96);
                    saveAsPng(trayIconTmp, trayFile);
                } catch (Exception e) {
                    trayFile.delete();
                    e.printStackTrace();
                }

                index+=1;
            }

            try {
                if (files.length > 0) {
                    File animatedFile = null;

                    // The first animated WebP in sorted order becomes the animated tray source.
                    for (File file : files) {
                        if (FileUtils.isAnimatedWebp(file)) {
                            animatedFile = file;
                            break;
                        }
                    }

                    if (animatedFile != null) {
                        File trayIcon = getTrayIconFile(context);

                        // An existing tray.anim, such as one set through the adapter's tray
                        // option, is never overwritten here.
                        if (! trayIcon.exists()) {
                            FileUtils.copyFile(animatedFile, trayIcon);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The list is swapped in only after the scan, so readers see either the old list or the
        // complete new one.
        stickers = newStickers;
    }

    /**
     * Deletes the pack directory and everything in it.
     */
    public void clearDirectory(Context context){
        File rootFile = context.getFilesDir();
        File file = new File(rootFile, identifier);
        deleteRecursive(file);
    }

    /**
     * Deletes depth-first, because File.delete cannot remove a directory that still has children.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    public int getStickerCount() {
        if (stickers == null) {
            return 0;
        } else {
            return stickers.size();
        }
    }

    /**
     * Starts with the bare prefix, then tries prefix plus 2, plus 3 and so on until it finds a
     * pack with fewer than 30 stickers. For example, the sequence is "pack", then "pack2", then
     * "pack3".
     */
    public static StickerPack getAvailable(Context context, String prefix) {
        StickerPack pack = create(context, prefix);
        int idNumber = 1;

        while (pack.getStickerCount() >= 30) {
            idNumber += 1;
            pack = create(context, prefix + idNumber);
        }

        return pack;
    }

    /**
     * The animated tray file lives in the pack directory as "tray.anim", separate from the static
     * tray.png named by trayIconName.
     */
    public File getTrayIconFile(Context context) {
        File root = new File(context.getFilesDir(), identifier);
        return new File(root, "tray.anim");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(this.trayIconName);
        dest.writeString(publisherEmail);
        dest.writeString(publisherWebsite);
        dest.writeString(privacyPolicyUrl);
        dest.writeString(licenseAgreementUrl);
        dest.writeString(packDescription);
        dest.writeTypedList(stickers);
        dest.writeLong(version);
        dest.writeString(androidPlayLink);
        dest.writeByte((byte) (published ? 1 : 0));
    }

    /**
     * Checks only the width, not the height, together with a file size under 50,000 bytes. A
     * missing or undecodable file is invalid. For example, a 96-wide PNG of 40,000 bytes passes,
     * while one of 60,000 bytes fails.
     */
    public boolean isValidTrayIcon(File file, int size) {
        Bitmap bitmap = loadBitmap(file);
        boolean hasRightSize = bitmap != null && bitmap.getWidth() == size;

        if (bitmap != null) {
            bitmap.recycle();
        }

        if (hasRightSize && file.length() < 50000) {
            return true;
        }

        return false;
    }
}
