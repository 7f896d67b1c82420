/*
 * Background job that scans the files from StickerPackLoader.getWhatsAppStickerFiles for one not
 * yet reported. It copies that file into a numbered "new" sticker pack and posts a notification
 * with its picture that opens ViewPackActivity on that pack. A run does nothing on the very first
 * call, outside daytime hours or without storage read permission. Each id is recorded in
 * ShownStore before its file is decoded, and a run posts at most one notification.
 */
package fenlario.com.stickers.notif;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;

import galvorio.FileUtils;

import org.ocpsoft.prettytime.StickerPackLoader;

import ids.StickerFileIds;

import runnableapps.animatedstickers.R;

import stickers.schedule.ShownStore;
import fenlario.com.stickers.MainActivity;
import fenlario.com.stickers.StickerPack;
import fenlario.com.stickers.ViewPackActivity;

public class NotificationNewStickerWorker extends Worker {
    public NotificationNewStickerWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Decodes the whole file at full size and returns null when opening fails; BitmapFactory
     * itself returns null for data it cannot decode.
     */
    private Bitmap loadBitmap(Uri fileUri) {
        InputStream input = null;
        try {
            input = getApplicationContext().getContentResolver().openInputStream(fileUri);
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(input);
            return null;
        } finally {
            closeQuietly(input);
        }
    }

    /**
     * Swallows close errors so cleanup in loadBitmap cannot throw out of the worker.
     */
    private void closeQuietly(InputStream input) {
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads and clears the flag in one call: it returns true once, then false afterwards, because
     * false is committed synchronously before returning.
     */
    public boolean isFirstRun(Context context) {
        SharedPreferences settings = context.getSharedPreferences("tag_new_sticker", Context.MODE_PRIVATE);
        boolean first = settings.getBoolean("isFirstRun2", true);
        settings.edit().putBoolean("isFirstRun2", false).commit();
        return first;
    }

    /**
     * Same window as the other workers: hours 8 through 22.
     */
    public static boolean isDaytime() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return h > 7 && h < 23;
    }

    private void showNewStickerNotification(Bitmap bitmap, File file) {
        StickerPack stickerPack = StickerPack.createNumbered(getApplicationContext(), "new");
        // The pack's identifier names the folder under the app's files directory that receives the
        // copy.
        File packFolder = new File(getApplicationContext().getFilesDir(), stickerPack.getIdentifier());
        try {
            // The target name is the source File's hashCode plus ".webp", so the same path always
            // maps to the same name. A failed copy is only logged, and the notification is still
            // posted.
            FileUtils.copyFile(file, new File(packFolder, file.hashCode() + ".webp"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(getApplicationContext(), ViewPackActivity.class);
        intent.putExtra("notification_show_new_sticker", true);
        intent.putExtra("id", stickerPack.getIdentifier());
        // File is Serializable, so the source file travels as a Serializable extra.
        intent.putExtra("newSticker", file);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        // Using the file's hash as the request code keeps a later notification for another file
        // from reusing an earlier PendingIntent and its extras.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(file.hashCode(), PendingIntent.FLAG_IMMUTABLE);
        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createChannel(mNotificationManager);
        }
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setOngoing(true)
                .setSmallIcon(R.drawable.notification)
                .setChannelId(channelId)
                .setAutoCancel(true)
                .setOngoing(false)
                .setLargeIcon(bitmap)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                .setContentTitle(getApplicationContext().getString(R.string.new_sticker_found))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(resultPendingIntent)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .build();
        // The current time truncated to int serves as the id, so successive notifications stack
        // instead of replacing each other.
        mNotificationManager.notify((int) System.currentTimeMillis(), notification);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public String createChannel(NotificationManager mNotificationManager) {
        // A channel id of its own, separate from the other workers' channels.
        String channelId = "channel_new_sticker";
        String channelName = getApplicationContext().getString(R.string.app_name);
        NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        mChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        mNotificationManager.createNotificationChannel(mChannel);

        return channelId;
    }

    @NonNull
    @Override
    public Result doWork() {
        // The first-ever run only consumes the flag and posts nothing.
        if (isFirstRun(getApplicationContext())) {
            return Result.success();
        }
        if (!isDaytime()) {
            return Result.success();
        }
        // Without read permission the run still ends in success, so it is neither retried nor
        // marked failed.
        if (getApplicationContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return Result.success();
        }
        ShownStore shownStore = new ShownStore(getApplicationContext());
        // Stops at the first file that passes the size check; files examined before it were
        // recorded along the way.
        for (File file : StickerPackLoader.getWhatsAppStickerFiles(false)) {
            // Files are tracked by an id from StickerFileIds, not by path.
            String id = StickerFileIds.idFor(getApplicationContext(), file);
            if (!shownStore.wasShown(id)) {
                shownStore.recordShown(id);
                Bitmap bitmap = loadBitmap(Uri.fromFile(file));
                // Only 512x512 images qualify as stickers; notify about the first one found
                if (bitmap != null && bitmap.getHeight() == 512 && bitmap.getWidth() == 512) {
                    showNewStickerNotification(bitmap, file);
                    break;
                }
            }
        }
        return Result.success();
    }


}
