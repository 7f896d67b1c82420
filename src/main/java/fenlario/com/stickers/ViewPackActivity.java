/*
 * Shows one sticker pack, chosen by the "id" intent extra, in a three-column grid, and sends it to
 * WhatsApp or another app that handles the enable-sticker-pack action. Every onResume reloads the
 * pack off the main thread and bumps a per-pack counter "auto_add_<id>". That counter triggers
 * automatic enabling on the first load and rating prompts on later visits. When the add request
 * (code 200) is cancelled with a validation error, handleValidationError builds a diagnostic
 * report; for a too-short frame duration it also deletes the offending sticker, and the pack is
 * reloaded.
 */
package fenlario.com.stickers;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.integration.webp.WebpImage;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.ocpsoft.prettytime.StickerBaseActivity;
import galvorio.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import runnableapps.animatedstickers.R;

public class ViewPackActivity extends StickerBaseActivity {

    private PackNamePrefs packPrefs;
    private RecyclerView recyclerView;
    private StickerAdapter adapter;


    public void appendLine(StringBuilder sb, String line) {
        sb.append(line).append("\n");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 200 comes from sendToWhatsApp; the automatic enable request (108) is not
        // matched here.
        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {
                    final String validationError = data.getStringExtra("validation_error");
                    if (validationError != null) {

                        // A true result means a sticker file was deleted, so the pack is reloaded
                        // to reflect it. Any other error is shown as is.
                        if (handleValidationError(validationError)) {
                            toastTryAgain();
                            reloadPack();
                        } else {
                            toast(validationError);

                            showErrorDialog(validationError);
                        }
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {

                startActivity(new Intent(this, AddedActivity.class));

            }
        }
    }



    @Override
    public void onBackPressed() {
        // When this screen is the only one in its task, MainActivity is started first so that back
        // does not leave the app.
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        setContentView(R.layout.activity_view_pack);

        packPrefs = new PackNamePrefs(this);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new NGridLayoutManager(this, 3));
        // The listener keeps the title's sticker count current whenever the adapter reports a
        // change.
        adapter = new StickerAdapter(this, new StickerPackListener() {
            @Override
            public void onPackChanged() {
                updateTitle();
            }
        });
        recyclerView.setAdapter(adapter);

        findViewById(R.id.add_to_whatsapp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("add_pressed", null);


                // The pack stays null until reloadPack's background load finishes, so early taps
                // do nothing.
                if (adapter.getStickerPack()!=null) {
                    addPack(adapter.getStickerPack());
                }


            }
        });

        findViewById(R.id.select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StickerPack stickerPack = adapter.getStickerPack();
                // At 30 or more stickers, a dialog is shown whose OK closes this screen; otherwise
                // EditActivity receives the pack to add a sticker.
                if (stickerPack != null && stickerPack.getStickerCount() >= 30) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(ViewPackActivity.this);
                    builder.setMessage(R.string.pack_is_full)
                            .setCancelable(false)
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    finish();

                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    return;
                }

                Intent i = new Intent(ViewPackActivity.this, EditActivity.class);
                i.putExtra("stickerPack", adapter.getStickerPack());
                startActivity(i);

            }
        });



        // The counter holds how many loads earlier visits made, because reloadPack increments it
        // only after the background load. For example, 3 shows the review flow, 5 or 10 shows the
        // rating prompt, and 2 or less shows nothing; nothing is shown offline either.
        int autoAdd = getCounter().getCount("auto_add_" + getIntent().getStringExtra("id"));

        if (autoAdd > 2) {

            if (isNetworkAvailable()) {
                System.out.println("rrre");
                if (autoAdd % 5 == 0) {
                    showRating();
                } else {
                    reviewInitAndShow();
                }

            }
        }
        askPostNotificationPermission();

    }


    /**
     * The notification permission is requested only on Android 13 and newer, with request code
     * 847.
     */
    public void askPostNotificationPermission(){
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.TIRAMISU){
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    847);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_pack, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.action_share) {
            exportStickerPack(adapter.getStickerPack());

            return true;
        }

        if (itemId == R.id.action_help) {
            startHelpActivity();
            return true;
        }
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (itemId == R.id.action_remove) {
            showRemoveStickerpackDialog(adapter.getStickerPack(), new VoidCallback() {
                @Override
                public void onCompleted() {
                    finish();
                }
            });
            return true;
        }
        // Unlike share, this branch does not return true; it falls through to the superclass.
        if (itemId == R.id.action_export_pack) {
            exportStickerPack(adapter.getStickerPack());
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadPack();
    }


    /**
     * Sends the same enable intent as sendToWhatsApp, but with code 108, no package choice and no
     * record in AddedPacksStore. Any exception, such as no app handling the action, is swallowed.
     */
    private void autoEnable(final StickerPack stickerPack) {
        try {

            Intent intent = new Intent();
            intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
            intent.putExtra("sticker_pack_id", stickerPack.identifier);
            intent.putExtra("sticker_pack_authority", "runnableapps.animatedstickers.stickercontentprovider");
            intent.putExtra("sticker_pack_name", packPrefs.getDisplayName(stickerPack.identifier));

            startActivityForResult(intent, 108);

        } catch (Exception e) {

        }

    }

    protected void addPack(final StickerPack stickerPack) {
        // Only packs with 0 to 30 stickers inclusive are sent; any other count shows the limits
        // dialog instead.
        if (stickerPack.getStickerCount() >= 0 && stickerPack.getStickerCount() <= 30) {

            List<String> packages = findPackages("com.whatsapp.intent.action.ENABLE_STICKER_PACK");


            // With fewer than two handling packages, the intent stays implicit and the system
            // resolves it. With two or more, for example WhatsApp and WhatsApp Business, a list of
            // app names is shown, and the tapped index picks the target package.
            if (packages.size() < 2) {
                sendToWhatsApp(stickerPack, null);
            } else {
                String[] appNames = new String[packages.size()];
                for (int i = 0; i < packages.size(); i++) {
                    appNames[i] = getAppName(packages.get(i));
                }


                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setItems(appNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendToWhatsApp(stickerPack, packages.get(which));
                    }
                });

                builder.show();

            }
        } else {

            // No dialog is built once the activity is finishing.
            if (!isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(     getString( R.string.limits) );
                builder.setCancelable(true);
                builder.setTitle(R.string.add_to_whatsapp);
                builder.setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }

    }

    private void sendToWhatsApp(StickerPack stickerPack, String packageName) {

        // The pack is recorded as added before the intent is started, so it is recorded even if
        // starting fails.
        AddedPacksStore addedPacksStore = new AddedPacksStore(getApplicationContext());
        addedPacksStore.addAdded(stickerPack.identifier);

        Intent intent = new Intent();
        // A null package leaves the intent implicit.
        if (packageName != null) {
            intent.setPackage(packageName);
        }

        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", stickerPack.identifier);
        intent.putExtra("sticker_pack_authority", "runnableapps.animatedstickers.stickercontentprovider");
        intent.putExtra("sticker_pack_name", packPrefs.getDisplayName(stickerPack.identifier));

        // If no activity can take the intent, the dialog's OK opens WhatsApp's store page.
        try {
            startActivityForResult(intent, 200);
        } catch (Exception e) {
            if (!isFinishing()) {
                new AlertDialog.Builder(this)
                        .setTitle("Update")
                        .setMessage(getString(R.string.error_adding_sticker_pack))
                        .setCancelable(false)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                openGooglePlay("com.whatsapp");

                            }
                        })
                        .show();
            }
        }
    }




    /**
     * Uses the raw validation error as both title and part of the message; OK opens WhatsApp's
     * store page.
     */
    public void showErrorDialog(String error) {
        new AlertDialog.Builder(this)
                .setTitle(error)
                .setIcon(R.drawable.whatsapp_green)
                .setMessage(getString(R.string.error_adding_sticker_pack) + "\n\n" + error + ". \n" + "Please remove latest sticker!\nPlease create new sticker pack!")
                .setCancelable(true)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        openGooglePlay("com.whatsapp");

                    }
                })

                .show();
    }


    /**
     * Version name of WhatsApp, or an empty string when it is not installed.
     */
    private String getWhatsAppVersion() {

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo("com.whatsapp", 0);
            return pInfo.versionName;
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * First locale of the current configuration, or "empty" when the lookup throws.
     */
    private String getLocale() {

        try {
            return getResources().getConfiguration().getLocales().get(0).toString();
        } catch (Exception e) {
            return "empty";
        }

    }


    /**
     * Builds a multi-line report: display name, locale, WhatsApp and WhatsApp Business install
     * state, sticker count, one line per sticker file, and finally the error text. Returns true
     * only when a frame-duration error leads to a sticker file being deleted.
     */
    private boolean handleValidationError(String validationError) {
        boolean skip = false;
        try {
            StringBuilder report = new StringBuilder();
            appendLine(report, "name= " + packPrefs.getDisplayName(adapter.getStickerPack().identifier));
            appendLine(report, "lo=" + getLocale());

            appendLine(report, "ws.installed=" + isPackageInstalled("com.whatsapp") + "_" + getWhatsAppVersion());
            appendLine(report, "ws.business.installed=" + isPackageInstalled("com.whatsapp.w4b"));

            appendLine(report, "lastAddedStickerPack.size=" + adapter.getStickerPack().getStickers().size());

            for (StickerFile sticker : adapter.getStickerPack().getStickers()) {

                Bitmap bitmap = readBitmap(Uri.fromFile(sticker.getFile()));
                String line = sticker.getFile().getName() + " = " + sticker.getFile().length() + "; ";
                // Dimensions, the animation flag and the modification date are added only when the
                // file decodes to a bitmap; the bitmap is recycled straight after.
                if (bitmap != null) {
                    line += "size=" + bitmap.getWidth() + "x" + bitmap.getHeight() + "; len=" + sticker.getFile().length() + "; isAnimated=" + FileUtils.isAnimatedWebp(sticker.getFile()) + "; date=" + new Date(sticker.getFile().lastModified()).toString();
                    bitmap.recycle();
                }

                appendLine(report, line);

            }

            appendLine(report, validationError);


            // Stickers with too short frame durations are deleted so the pack can be added again
            if (validationError.startsWith("frame duration for any frame should exceed 8 ms")) {
                // The substring keeps the leading slash, so with pack id "p1" and an error ending
                // ".../abc.webp" the file is filesDir/p1/abc.webp. A message without "/" gives
                // substring(-1), which throws and is caught below, returning false.
                String lastFileName = validationError.substring(validationError.lastIndexOf("/"));

                StickerPack stickerPack = adapter.getStickerPack();
                File stickerFile = new File(getFilesDir(), stickerPack.getIdentifier() + lastFileName);

                try {
                    // The frame count and durations are only logged in the report; a decode
                    // failure does not stop the deletion.
                    WebpImage webpImage = WebpImage.create(FileUtils.readFileBytes(stickerFile));


                    appendLine(report, "frames: " + webpImage.getFrameCount());
                    appendLine(report, "frame duration: " + Arrays.toString(webpImage.getFrameDurations()));
                    webpImage.dispose();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The result is true only if the file existed and was deleted.
                skip = stickerFile.delete();

                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("short_duration_sticker_removed", null);
            }


            // The report goes to recordException only when WhatsApp is installed and the pack's
            // display name is not "emojis" or "people".
            if (isPackageInstalled("com.whatsapp")) {
                if (!"emojis".equals(packPrefs.getDisplayName(adapter.getStickerPack().identifier))) {
                    if (!"people".equals(packPrefs.getDisplayName(adapter.getStickerPack().identifier))) {
                        recordException(new Exception("animated: " + report.toString()));
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return skip;
    }



    private void reloadPack() {

        if (getIntent() != null && getIntent().hasExtra("newSticker")) {
            getIntent().removeExtra("newSticker");

        }

        // The pack is built from storage on BillingStore's executor; the adapter and title are
        // then updated on the UI thread.
        BillingStore.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final StickerPack stickerPack = StickerPack.create(getApplicationContext(), getIntent().getStringExtra("id"));


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setStickerPack(stickerPack);
                        adapter.notifyDataSetChanged();
                        updateTitle();
                        // Incremented on every load, so only the very first load of a pack gets a
                        // result of 1 and triggers the automatic enable; later resumes skip it.
                        int autoAdd = getCounter().increment("auto_add_" + getIntent().getStringExtra("id"));

                        if (autoAdd <= 1) {
                            autoEnable(stickerPack);
                        }
                    }
                });

            }
        });

    }


    /**
     * The title becomes "<display name> (<count>)", left unchanged when the pack or its identifier
     * is null.
     */
    public void updateTitle() {

        StickerPack stickerPack = adapter.getStickerPack();
        if (stickerPack != null) {
            if (stickerPack.identifier != null) {
                setTitle(packPrefs.getDisplayName(stickerPack.identifier) + " (" + stickerPack.getStickerCount() + ")");
            }
        }
    }


    /**
     * Starting is posted to the given activity's UI thread, so this can be called from background
     * threads; the id extra is what onCreate and reloadPack read.
     */
    public static void openPack(final Activity activity, final String id) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(activity, ViewPackActivity.class);

                i.putExtra("id", id);
                activity.startActivity(i);
            }
        });

    }

}
