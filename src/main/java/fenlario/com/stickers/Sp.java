/*
 * Serves sticker pack data to other apps through a read-only content provider. query maps the
 * matched URI code to all pack metadata, one pack's metadata, or one pack's sticker list, each
 * built as a MatrixCursor from the packs returned by loadStickerPacks, while openFile serves files
 * under the app's files directory for asset URIs. The static URI_MATCHER is only filled in
 * onCreate, so query, getType and the codes they switch on depend on onCreate having run first.
 * loadStickerPacks, and so every query, first calls sendNotification, which posts a notification
 * with its own channel, back stack and optional big-picture image.
 */
package fenlario.com.stickers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.iambedant.text.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Content provider that serves sticker pack metadata, per-pack sticker lists and sticker files.
 * The URI codes 1 to 5 are registered in onCreate.
 */
public class Sp extends ContentProvider {
    public static Uri CONTENT_URI = new Uri.Builder().scheme("content").authority("runnableapps.animatedstickers.stickercontentprovider").appendPath("metadata").build();
    /**
     * Matches nothing until onCreate adds the patterns; being static it is shared by every
     * instance of the provider.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Closes a non-null stream and prints and swallows any exception from close, so it never
     * throws out of a finally block.
     */
    private void closeQuietly(InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Three emoji as one comma-separated string, used as the emoji column of padding rows and in
     * the notification title.
     */
    private String getEmojis() {
        return "\u2764,\ud83d\ude42,\ud83d\udc4b";
    }

    /**
     * Registers the patterns only when the authority string begins with the host package name;
     * otherwise creating the provider fails with IllegalStateException.
     */
    public boolean onCreate() {
        Context context = Objects.requireNonNull(getContext());
        String authority = "runnableapps.animatedstickers.stickercontentprovider";
        if (authority.startsWith(context.getPackageName())) {
            // Code 1 lists all packs, code 2 one pack by the identifier in its last segment, code
            // 3 the stickers of one pack.
            URI_MATCHER.addURI(authority, "metadata", 1);
            URI_MATCHER.addURI(authority, "metadata/*", 2);
            URI_MATCHER.addURI(authority, "stickers/*", 3);
            URI_MATCHER.addURI(authority, "stickers_asset/*/tray.png", 5);
            URI_MATCHER.addURI(authority, "stickers_asset/*/*", 4);
            return true;
        }
        throw new IllegalStateException("your authority (" + authority + ") for the content provider should start with your package name: " + getContext().getPackageName());
    }

    private Cursor queryPackMetadata(@NonNull Uri uri) {
        sendNotification(null);
        List<StickerPack> stickerPacks = loadStickerPacks();
        String identifier = uri.getLastPathSegment();
        for (StickerPack stickerPack : stickerPacks) {
            if (identifier.equals(stickerPack.identifier)) {
                return buildMetadataCursor(uri, Collections.singletonList(stickerPack));
            }
        }
        // No match still returns a cursor with every column name and zero rows, not null.
        return buildMetadataCursor(uri, new ArrayList());
    }

    private Cursor queryAllPacks(@NonNull Uri uri) {
        return buildMetadataCursor(uri, loadStickerPacks());
    }

    /**
     * Builds one row per pack in list order. The add calls fill the 13 columns strictly by
     * position, so the column array and the add sequence must stay aligned.
     */
    @NonNull
    private Cursor buildMetadataCursor(@NonNull Uri uri, @NonNull List<StickerPack> packs) {
        PackNamePrefs prefs = new PackNamePrefs(getContext());
        MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers", "animated_sticker_pack"});
        String.valueOf(new CounterStore(getContext()).increment("image_data_version"));
        for (StickerPack pack : packs) {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            builder.add(pack.identifier);
            // Both names are looked up in PackNamePrefs by identifier rather than read from the
            // pack object.
            builder.add(prefs.getDisplayName(pack.identifier));
            builder.add(prefs.getMainName(pack.identifier));
            builder.add(pack.trayIconName);
            builder.add(pack.androidPlayLink);
            builder.add(pack.packDescription);
            builder.add(pack.publisherEmail);
            builder.add(pack.publisherWebsite);
            builder.add(pack.privacyPolicyUrl);
            builder.add(pack.licenseAgreementUrl);
            // The version value comes from the pack and needs a Context.
            builder.add(pack.getImageDataVersion(this.getContext()));
            // The no-cache flag column is always 0.
            builder.add(0);
            builder.add(pack.isAnimatedPack() ? 1 : 0);
        }
        // Lets a notifyChange on this URI reach observers of the returned cursor.
        cursor.setNotificationUri(Objects.requireNonNull(this.getContext()).getContentResolver(), uri);
        return cursor;
    }

    /**
     * Emits one row per sticker of the pack matching the last path segment, with its emoji joined
     * by commas. The outer loop ends only when the pack iterator is exhausted, so every pack with
     * that identifier is appended in turn. With no match the cursor is empty.
     */
    @NonNull
    private Cursor queryStickers(@NonNull Uri uri) {
        String identifier = uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
        List<StickerPack> stickerPacks = this.loadStickerPacks();
        Iterator<StickerPack> packIterator = stickerPacks.iterator();

        while (true) {
            StickerPack stickerPack;
            // Skips packs until one with the requested identifier is found, or returns the cursor
            // once none remain.
            do {
                if (!packIterator.hasNext()) {
                    Objects.requireNonNull(this.getContext());
                    cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
                    return cursor;
                }

                stickerPack = packIterator.next();
            } while (!identifier.equals(stickerPack.identifier));

            Iterator<StickerFile> stickerIterator = stickerPack.getStickers().iterator();

            while (stickerIterator.hasNext()) {
                StickerFile sticker = stickerIterator.next();
                cursor.addRow(new Object[]{sticker.fileName, TextUtils.join(",", sticker.emojis)});
            }

            // pad the pack with placeholder rows up to three stickers
            for (int i = 0; i < Math.max(0, 3 - stickerPack.getStickers().size()); ++i) {
                // Math.max(0, 3 - size) rows named emp with the three-emoji string: one sticker
                // gives 2 padding rows, three or more give none.
                cursor.addRow(new Object[]{"emp", this.getEmojis()});
            }
        }
    }

    /**
     * Shared by createChannel and the notification builder so both name the same channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "wwer";

    /**
     * Registers the channel on API 26 and later and returns its id. The constructor's high
     * importance is lowered to default before registration; calling this again with the same id
     * updates rather than duplicates the channel.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public String createChannel(NotificationManager notificationManager) {
        String channelName = getContext().getString(R.string.app_name);
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setVibrationPattern(new long[]{0, 100});
        notificationChannel.enableVibration(true);
        notificationManager.createNotificationChannel(notificationChannel);

        return NOTIFICATION_CHANNEL_ID;
    }

    /**
     * Projection, selection and sort order are ignored. File codes 4 and 5 and unmatched URIs
     * throw IllegalArgumentException, since files are served through openFile.
     */
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (URI_MATCHER.match(uri)) {
            case 1:
                return queryAllPacks(uri);
            case 2:
                return queryPackMetadata(uri);
            case 3:
                return queryStickers(uri);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * List URIs report a dir type, the single-pack URI an item type, and asset codes their image
     * type.
     */
    public String getType(@NonNull Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.runnableapps.animatedstickers.stickercontentprovider.metadata";
            case 2:
                return "vnd.android.cursor.item/vnd.runnableapps.animatedstickers.stickercontentprovider.metadata";
            case 3:
                return "vnd.android.cursor.dir/vnd.runnableapps.animatedstickers.stickercontentprovider.stickers";
            case 4:
                return "image/webp";
            case 5:
                return "image/png";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * The provider is read-only: delete, insert and update each throw
     * UnsupportedOperationException.
     */
    public int delete(@NonNull Uri uri, @Nullable String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Posts the notification before loading, so every call through here posts one.
     */
    public List<StickerPack> loadStickerPacks() {
        sendNotification(null);
        return org.ocpsoft.prettytime.StickerPackLoader.getStickerPacks(getContext());
    }

    /**
     * Opens read-only; a missing file prints the stack trace and returns null instead of throwing.
     */
    public ParcelFileDescriptor openParcelFile(File file) {
        try {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Uri insert(@NonNull Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported");
    }

    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) {
        String uriString = uri.toString();
        String relativePath = uriString.substring(uriString.indexOf("stickers_asset") + 14);
        File baseDir = getContext().getFilesDir();
        File target = new File(baseDir.getAbsolutePath() + relativePath);
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // Appending the separator keeps a sibling such as files2 from passing the prefix test
            // and rejects the base directory itself.
            if (!targetPath.startsWith(basePath + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return openParcelFile(target);
    }

    /**
     * Decodes the file as ARGB_8888 and marks it as having alpha. A null file, an undecodable
     * image or any exception yields null, and the stream is closed in finally in every case.
     */
    public Bitmap loadBitmap(File file) {
        if (file == null) {
            this.closeQuietly(null);
            return null;
        } else {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                if (bitmap != null) {
                    bitmap.setHasAlpha(true);
                    return bitmap;
                } else {
                    this.closeQuietly(in);
                    return null;
                }
            } catch (Exception e) {
                // unreadable files fall through to return null
            } finally {
                this.closeQuietly(in);
            }

            this.closeQuietly(in);
            return null;
        }
    }

    /**
     * Posts notification 2029, replacing any earlier one. With a file, a tap opens
     * ViewPackActivity with extra id set to the name of the file's parent directory and the file
     * is shown as a big picture; with null it opens MainActivity. Any exception is printed and
     * swallowed, so callers never fail because of it.
     */
    public void sendNotification(File file) {
        try {
            Intent intent;
            if (file != null) {
                intent = new Intent(getContext(), ViewPackActivity.class);
                intent.putExtra("id", file.getParentFile().getName());
            } else {
                intent = new Intent(getContext(), MainActivity.class);
            }

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext());
            // Puts MainActivity's declared parents on the back stack beneath the target activity.
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(intent);
            PendingIntent resultPendingIntent;
            // Android 12 and later need an explicit mutability flag. Request code 0 with
            // FLAG_UPDATE_CURRENT makes each call reuse the same PendingIntent and refresh its
            // extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else {
                resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // Stays empty below API 26, where channels do not exist.
            String channel = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channel = createChannel(notificationManager);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), channel);

            long[] pattern = new long[]{0, 50};
            // The later setOngoing(false) overrides the first call. setOnlyAlertOnce keeps reposts
            // under the same id from alerting again.
            builder.setOngoing(true)
                    .setSmallIcon(runnableapps.animatedstickers.R.drawable.ic_app)
                    .setChannelId(channel)
                    .setAutoCancel(false)
                    .setOngoing(false)
                    .setOnlyAlertOnce(true)
                    .setVibrate(pattern)
                    .setContentTitle("NEW STICKERS " + getEmojis())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(resultPendingIntent)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE);
            if (file != null) {
                Bitmap bitmap = loadBitmap(file);
                // An undecodable file leaves the plain style in place.
                if (bitmap != null) {
                    builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(bitmap)
                            .setBigContentTitle(getContext().getString(runnableapps.animatedstickers.R.string.add_to_whatsapp)));
                }
            }
            notificationManager.notify(2029, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
