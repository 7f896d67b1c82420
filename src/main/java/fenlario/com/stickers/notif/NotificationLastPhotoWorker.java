/*
 * Background job that posts a fixed reminder notification opening MainActivity, from its second
 * run on and only during daytime hours. Each run bumps a persistent CounterStore counter. On
 * Android 8.0 and later the notification goes to a channel the job registers itself. The tap
 * intent sits on a TaskStackBuilder stack, so navigating back from MainActivity follows its
 * declared parent chain.
 */
package fenlario.com.stickers.notif;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;

import runnableapps.animatedstickers.R;

import fenlario.com.stickers.CounterStore;
import fenlario.com.stickers.MainActivity;

public class NotificationLastPhotoWorker extends Worker {
    public NotificationLastPhotoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }



    /**
     * Daytime means hours 8 through 22: 7:59 is excluded, 22:59 is included and 23:00 is not.
     */
    public static boolean isDaytime() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return h > 7 && h < 23;
    }

    private void showNotification() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Marks the launch with a boolean extra under a fixed key for the receiving activity.
        intent.putExtra("ewqrgwergef", true);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);
        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Set only on Android 8.0 and later, since older releases have no notification channels.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createChannel(mNotificationManager);
        }
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setOngoing(true).setSmallIcon(R.drawable.notification)
                .setChannelId(channelId)
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentTitle(getApplicationContext().getString(R.string.main_name))
                .setContentText(getApplicationContext().getString(R.string.notif_message) + " \uD83D\uDE01" + " \uD83D\uDE0D" + " \uD83E\uDD2A" + " \u270D\uD83C\uDFFC" + " \uD83D\uDCF7")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(resultPendingIntent)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .build();
        // Fixed id 0 makes each post replace the previous one; NotificationWorker also posts with
        // id 0, so either worker's notification replaces the other's.
        mNotificationManager.notify(0, notification);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public String createChannel(NotificationManager mNotificationManager) {
        String channelId = "wefth6755rty";
        String channelName = getApplicationContext().getString(R.string.app_name);
        NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        mChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        mNotificationManager.createNotificationChannel(mChannel);

        return channelId;
    }

    @NonNull
    @Override
    public Result doWork() {

        // The counter is incremented on every run; the first run never notifies
        int counter = new CounterStore(getApplicationContext()).increment("notif");
        if (counter > 1) {
            if (isDaytime()) {
                showNotification();
            }
        }
        // Returns success whether or not anything was posted, so skipped runs are not retried.
        return Result.success();
    }


}
