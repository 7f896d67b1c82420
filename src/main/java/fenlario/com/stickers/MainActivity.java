/*
 * Shows the main sticker screen. onCreate forces night mode, wires the share and help buttons,
 * fills a ViewPager from StickerPagerAdapter and rescans added packs, then starts a background
 * update check and a Play update check. Selecting a tab moves the pager to the page at the same
 * position. The update check keeps its server answer in a static field shared by all instances,
 * and it may show a blocking dialog on the UI thread that opens that answer as a URL. Back must be
 * pressed twice within two seconds to leave.
 */
package fenlario.com.stickers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.consent.ConsentForm;
import com.google.android.material.tabs.TabLayout;

import runnableapps.animatedstickers.R;
import stickers.schedule.NotificationScheduler;
import galvorio.HttpUtils;

public class MainActivity extends org.ocpsoft.prettytime.StickerBaseActivity implements TabLayout.OnTabSelectedListener {
    private ViewPager pager;
    private StickerPagerAdapter pagerAdapter;
    private Menu menu;
    private boolean backPressedOnce = false;
    ConsentForm consentForm = null;
    /**
     * Cached for the life of the process and shared by every instance. Once the server returns a
     * non-null answer it is not requested again, while a null answer means the next check sends a
     * new request.
     */
    private static String updateUrl;

    private void handleNotificationIntent() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            extras.getBoolean("notification_interactive");
        }
    }


    /**
     * The channel is registered with IMPORTANCE_DEFAULT, because the HIGH value given to the
     * constructor is overwritten before createNotificationChannel. Android also ignores importance
     * changes for a channel id that already exists. The id is returned so the caller can post
     * notifications to this channel.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public String createNotificationChannel(NotificationManager notificationManager) {
        String channelId = "cd";
        CharSequence channelName = getApplicationContext().getString(R.string.main_title);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    public void checkAppUpdate() {
        // Runs on the BillingStore executor so the blocking HTTP call stays off the main thread;
        // dialog work is posted back with runOnUiThread.
        BillingStore.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The server answers with a download link when a newer version exists
                    String checkUrl = "http://" + System.getProperty("store.host", "203.0.113.10") + "/update?pa=" + MainActivity.this.getPackageName();
                    if (updateUrl == null) {
                        updateUrl = HttpUtils.get(checkUrl);
                    }
                    // Only an answer starting with "htt" shows the dialog. Any other text,
                    // including an empty body, is ignored but stays cached, so it is never
                    // requested again.
                    if (updateUrl != null && updateUrl.startsWith("htt")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The network answer can arrive after the activity has closed, and
                                // showing a dialog on a finishing or destroyed activity would
                                // throw.
                                if (isFinishing() || isDestroyed()) return;
                                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
                                // The dialog cannot be dismissed with back or an outside touch;
                                // its only button opens updateUrl with ACTION_VIEW and finishes
                                // this activity.
                                dialog.setCancelable(false);
                                dialog.setMessage("New version available");
                                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
                                        MainActivity.this.finish();
                                    }
                                });
                                dialog.show();
                            }
                        });
                    }
                } catch (Exception e) {
                }
                // Kept in its own try so notification work is still scheduled when the update
                // check threw, since the empty catch above drops those errors silently.
                try {
                    NotificationScheduler.scheduleNotificationWork(getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab position maps one-to-one to the pager page index; the null check skips the call
        // while the pager is unset.
        if (pager != null) {
            pager.setCurrentItem(tab.getPosition());
        }

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // A second press while the flag is still set exits through the normal back handling.
        if (backPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.backPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        // The Handler uses the main thread's looper. After 2000 ms the flag resets, so two presses
        // 1.5 s apart exit, but presses 2.5 s apart only show the toast again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces the dark theme for the whole app before setContentView, so the layout inflates
        // with night resources.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        setContentView(R.layout.activity_main);
        findViewById(R.id.action_share).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainActivity.this.shareApp();
            }
        });
        findViewById(R.id.action_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.startHelpActivity();
            }
        });
        hideKeyboard();
        handleNotificationIntent();
        pager = findViewById(R.id.pager);
        pagerAdapter = new StickerPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        // Sticker files are rescanned on every onCreate, including each recreation of the
        // activity.
        AddedPacksStore addedPacksStore = new AddedPacksStore(getApplicationContext());
        addedPacksStore.scanFiles();
        // Both checks start after the UI is built; checkAppUpdate returns at once because its work
        // runs on the executor.
        checkAppUpdate();
        checkGooglePlayUpdate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu_simple, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu items run the same actions as the layout buttons wired in onCreate.
        if (item.getItemId() == R.id.action_share) {
            shareApp();
            return true;
        } else if (item.getItemId() == R.id.action_help) {
            startHelpActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
