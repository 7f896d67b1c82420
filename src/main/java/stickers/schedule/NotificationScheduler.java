/*
 * Registers three unique periodic WorkManager jobs for notification workers, each under a unique
 * name equal to its tag. One runs every 40 hours and only with a network connection, one runs
 * hourly and one runs every three hours. Any exception while scheduling is printed and swallowed,
 * so jobs after the failing one are left unscheduled.
 */
package stickers.schedule;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import fenlario.com.stickers.notif.NotificationLastPhotoWorker;
import fenlario.com.stickers.notif.NotificationNewStickerWorker;
import fenlario.com.stickers.notif.NotificationWorker;

public class NotificationScheduler {
    /**
     * KEEP leaves an already scheduled job with the same unique name untouched, so calling this on
     * every launch does not reset the 40 hour period. The offline reminder and the new-sticker
     * check need no network.
     */
    public static void scheduleNotificationWork(Context context) {
        try {

            // The charging requirement is set to false, which is also the default, so only the
            // CONNECTED network type constrains this job.
            PeriodicWorkRequest lastPhotoWorker =
                    new PeriodicWorkRequest.Builder(NotificationLastPhotoWorker.class, 40, TimeUnit.HOURS)
                            .addTag("werhg4efh5h")
                            .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).setRequiresCharging(false).build())
                            .build();

            WorkManager
                    .getInstance(context)
                    .enqueueUniquePeriodicWork("werhg4efh5h", ExistingPeriodicWorkPolicy.KEEP, lastPhotoWorker);

            // Hourly with no constraints; WorkManager runs periodic work once within each interval
            // rather than at an exact time.
            PeriodicWorkRequest offlineWorker =
                    new PeriodicWorkRequest.Builder(NotificationWorker.class, 1, TimeUnit.HOURS)
                            .addTag("notification_offline")
                            .build();

            WorkManager
                    .getInstance(context)
                    .enqueueUniquePeriodicWork("notification_offline", ExistingPeriodicWorkPolicy.KEEP, offlineWorker);

            // Every three hours, also unconstrained, and kept across calls by its unique name.
            PeriodicWorkRequest newStickerWorker =
                    new PeriodicWorkRequest.Builder(NotificationNewStickerWorker.class, 3, TimeUnit.HOURS)
                            .addTag("notification_new_sticker")
                            .build();

            WorkManager
                    .getInstance(context)
                    .enqueueUniquePeriodicWork("notification_new_sticker", ExistingPeriodicWorkPolicy.KEEP, newStickerWorker);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
