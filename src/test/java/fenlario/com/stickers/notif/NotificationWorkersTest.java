/*
 * Robolectric tests of the notification workers. Each worker gets stub WorkerParameters and its
 * doWork is called directly. The time of day is set by switching the default time zone, and
 * network, screen and permission state are set through shadows. Assertions read the shadow
 * NotificationManager for the notification, its channel, that the channel exists, and its small
 * icon. restore() puts back the zone and clears the proxy properties one test sets.
 */
package fenlario.com.stickers.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkerParameters;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import runnableapps.animatedstickers.R;

@RunWith(RobolectricTestRunner.class)
public class NotificationWorkersTest {

    private final TimeZone zone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /** Makes the local hour of now the given one by choosing the time zone. */
    private static void setHour(int hour) {
        // Picks the zone offset that turns the current UTC hour into the wanted local hour, adding
        // a day to offsets under -12. For hour 3 at 20 UTC, 3 - 20 = -17 becomes +7, and 20 + 7 =
        // 27 is hour 3. For hour 12 at 23 UTC the offset is -11.
        int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        if (offset < -12) offset += 24;
        // %+03d writes a signed two-digit hour, giving names such as GMT+07:00 or GMT-11:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    private static WorkerParameters params() {
        // Runnable::run is the background executor, so anything the worker hands it runs on the
        // calling thread; the run attempt count is 0 and the four trailing collaborators are null.
        return new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
    }

    private void assertPosted(Notification n, String channel, int icon) {
        assertNotNull(n);
        assertEquals(channel, n.getChannelId());
        assertNotNull(nm.getNotificationChannel(channel));
        assertEquals(icon, n.getSmallIcon().getResId());
    }

    @Test
    public void lastPhotoNotifiesFromSecondRunInDaytime() {
        NotificationLastPhotoWorker worker = new NotificationLastPhotoWorker(app, params());
        setHour(12);
        // Neither the first noon run nor the 3 a.m. run posts anything; the next noon run posts
        // and reports success.
        worker.doWork();
        setHour(3);
        worker.doWork();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        setHour(12);
        assertEquals(Result.success(), worker.doWork());
        assertPosted(shadowOf(nm).getNotification(0), "wefth6755rty", R.drawable.notification);
    }

    private static File webp(File file, int size) throws Exception {
        // A solid red square of the given side, written as WebP at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.WEBP, 90, out);
        }
        return file;
    }

    @Test
    public void newStickerIsCopiedIntoNewPackAndAnnouncedOnce() throws Exception {
        setHour(12);
        File dir = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Stickers");
        dir.mkdirs();
        File sticker = webp(new File(dir, "a.webp"), 512);
        // The 100 px file never appears among the stickers opened below, so only the 512 px files
        // are taken.
        webp(new File(dir, "small.webp"), 100);
        NotificationNewStickerWorker worker = new NotificationNewStickerWorker(app, params());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        worker.doWork(); // the first run only marks the install
        // With the permission denied, the run posts nothing.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        worker.doWork();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Two granted runs still post only one notification for a.webp, and its copy lands in new1
        // named by the File's hashCode.
        worker.doWork();
        worker.doWork();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertPosted(shadowOf(nm).getAllNotifications().get(0), "channel_new_sticker", R.drawable.notification);
        assertTrue(new File(app.getFilesDir(), "new1/" + sticker.hashCode() + ".webp").isFile());

        // each notification opens its own sticker
        File second = webp(new File(dir, "b.webp"), 512);
        // The newly added 512 px b.webp gets a notification of its own.
        worker.doWork();
        Set<Object> opened = new HashSet<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
            // The content PendingIntent may hold a stack of intents; the last one carries the
            // newSticker extra.
            opened.add(intents[intents.length - 1].getSerializableExtra("newSticker"));
        }
        assertEquals(new HashSet<>(Arrays.asList(sticker, second)), opened);
    }

    /** A connected network of the type, named as on a device (Robolectric leaves the name null). */
    private NetworkInfo network(int type, String name) {
        // Builds a connected NetworkInfo, sets mTypeName through reflection, then registers it for
        // that type.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(type, info);
        return info;
    }

    @Test
    public void offlineReminderOnlyOfflineWithScreenOnFiveHoursAfterTheLast() {
        setHour(12);
        // the live check goes through a proxy that is not there, so it finds no connection
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "1");
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI");
        // Mobile stays disconnected throughout, so once wifi drops there is no connected network.
        shadowOf(network(ConnectivityManager.TYPE_MOBILE, "MOBILE")).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        NotificationWorker worker = new NotificationWorker(app, params());
        // A last notification six hours ago means the five-hour gap has already passed.
        worker.saveLastNotificationTime(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(6));
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        worker.doWork(); // online
        shadowOf(wifi).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        worker.doWork(); // screen off
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        // Offline with the screen on, the reminder posts.
        worker.doWork();
        assertPosted(shadowOf(nm).getNotification(0), "wegdrwth", R.drawable.notification);
        nm.cancelAll();
        // That post saved a new last time, so a run straight after falls within five hours and
        // posts nothing.
        worker.doWork(); // less than five hours after the last one
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void providerQueryPostsItsNotification() {
        // Querying the sticker provider's metadata path posts notification 2029 with the app icon.
        app.getContentResolver().query(Uri.parse("content://runnableapps.animatedstickers.stickercontentprovider/metadata"), null, null, null, null).close();
        assertPosted(shadowOf(nm).getNotification(2029), "wwer", R.drawable.ic_app);
    }
}
