/*
 * Background job that reminds the user to open the app while the device appears offline. A run
 * posts only when more than five hours have passed since the stored last-notification time, it is
 * daytime, no Wi-Fi or mobile network reports connected and the screen is on. It then waits six
 * seconds and makes one HTTP request, posting only if that request does not return 200. The
 * last-notification time lives in SharedPreferences and is written just before posting.
 */
package fenlario.com.stickers.notif;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import runnableapps.animatedstickers.R;

import fenlario.com.stickers.MainActivity;

public class NotificationWorker extends Worker {


    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

    }

    /**
     * Uses PowerManager.isInteractive as the screen-on test.
     */
    public boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    /**
     * Checks each network known to ConnectivityManager by type name, case-insensitively, and
     * returns true if any WIFI or MOBILE entry is connected; other types are ignored.
     */
    public boolean hasNetworkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
        boolean wifiConnected = false;
        boolean mobileConnected = false;

        for (NetworkInfo netInfo : networkInfo) {
            if (netInfo.getTypeName().equalsIgnoreCase("WIFI"))
                if (netInfo.isConnected())
                    wifiConnected = true;
            if (netInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                if (netInfo.isConnected())
                    mobileConnected = true;
        }

        return (wifiConnected || mobileConnected);

    }

    /**
     * Returns true only for an HTTP 200 from a fixed URL; any other status or any exception counts
     * as offline. The connection is disconnected in finally whenever one was opened.
     */
    private boolean isOnline() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) (new URL("https://www.google.com").openConnection());
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return true;
            }
        } catch (Exception e) {

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    /**
     * Daytime means hours 8 through 22, as in the other workers.
     */
    public static boolean isDaytime() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return h > 7 && h < 23;
    }

    private void showInteractiveNotification() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Marks the launch with a boolean extra for the receiving activity.
        intent.putExtra("notification_interactive", true);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);
        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createChannel(mNotificationManager);
        }
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setOngoing(true).setSmallIcon(R.drawable.notification)
                .setChannelId(channelId)
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentTitle(getApplicationContext().getString(R.string.notif_title))
                .setContentText(getApplicationContext().getString(R.string.notif_message) + " \uD83D\uDE01" + " \uD83D\uDE0D" + " \uD83E\uDD2A" + " \u270D\uD83C\uDFFC" + " \uD83D\uDCF7")
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(resultPendingIntent)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .build();
        // Id 0 is shared with NotificationLastPhotoWorker, so the two workers' notifications
        // replace each other.
        mNotificationManager.notify(0, notification);
    }

    /**
     * Restores the interrupt flag when woken early, so later code on this thread still sees the
     * interruption.
     */
    private void sleepQuietly(long sleepMillis) {
        try {
            Thread.sleep(sleepMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public String createChannel(NotificationManager mNotificationManager) {
        String channelId = "wegdrwth";
        // The channel is named from main_title and registered with IMPORTANCE_DEFAULT, the value
        // set last.
        String channelName = getApplicationContext().getString(R.string.main_title);
        NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        mChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        mNotificationManager.createNotificationChannel(mChannel);

        return channelId;
    }

    @NonNull
    @Override
    public Result doWork() {

        // On the very first run getLastNotificationTime stores and returns the current time, so
        // the difference is about 0 and nothing is posted for five hours.
        long difference = System.currentTimeMillis() - getLastNotificationTime();
        // Five hours is 18,000,000 ms.
        long fiveHours = TimeUnit.HOURS.toMillis(5);
        // Notify at most every five hours, only while offline and with the screen on
        if (difference > fiveHours) {
            if (isDaytime()) {
                if (!hasNetworkConnection()) {
                    if (isScreenOn()) {
                        // A 6000 ms pause precedes the live check; isStopped is checked afterwards
                        // so a cancelled job exits without touching the network or posting.
                        sleepQuietly(6000);
                        if (isStopped()) {
                            return Result.success();
                        }
                        // A 200 response means the device is online despite the network report, so
                        // nothing is posted and the stored time is left unchanged.
                        if (isOnline()) {
                            return Result.success();
                        }

                        // Saved before posting, so the next five-hour gap counts from this post.
                        saveLastNotificationTime(System.currentTimeMillis());
                        showInteractiveNotification();
                    }
                }
            }
        }
        return Result.success();
    }

    public void saveLastNotificationTime(long time) {
        SharedPreferences settings = getApplicationContext().getSharedPreferences("fewferle", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("lastNTime", time);
        // commit writes synchronously, so the time is stored before the notification is shown.
        editor.commit();
    }
    /**
     * -1 marks that no time is stored; in that case the current time is saved and returned, which
     * starts the five-hour wait from the first read.
     */
    public long getLastNotificationTime() {
        SharedPreferences settings = getApplicationContext().getSharedPreferences("fewferle", Context.MODE_PRIVATE);
        long t = settings.getLong("lastNTime", -1);
        if (t == -1) {
            t = System.currentTimeMillis();
            saveLastNotificationTime(t);
        }
        return t;
    }


}
