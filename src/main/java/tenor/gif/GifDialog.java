/*
 * Offers a choice between a GIF and a copy with its background removed, and returns the chosen
 * file to the hosting activity. onCreate decodes both preview frames on a new thread and shows
 * them in two image views. Tapping the first returns the original file. Tapping the second runs
 * background removal on BillingStore's background runner, then either returns the result or passes
 * it to the premium screen when the activity reports that payment is needed. finishGif puts the
 * path under the "filename" extra, sets RESULT_OK and finishes the activity, and every view change
 * goes through runUI.
 */
package tenor.gif;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

import galvorio.FileUtils;

import galvorio.BitmapUtils;

import stickers.background.BackgroundRemover;

import org.ocpsoft.prettytime.StickerBaseActivity;

import runnableapps.animatedstickers.R;

import fenlario.com.stickers.BillingStore;

public class GifDialog extends AlertDialog {

    public StickerBaseActivity activity;
    private GifPreview preview;
    private boolean loading;
    private ImageView option1;
    private ImageView option2;
    private File gif;
    /**
     * Output of background removal in the cache folder, named after the source, e.g. "cat.gif"
     * gives "cat.gifrmbg.gif", so a later tap on the same GIF reuses it.
     */
    private File rmbgGif;

    public GifDialog(final StickerBaseActivity activity, final File gif) {
        super(activity);
        this.activity = activity;
        this.gif = gif;
        File cacheDir = FileUtils.prepareCacheDir(getContext(), "rmbg_gif", 15);
        this.rmbgGif = new File(cacheDir, gif.getName() + "rmbg.gif");
    }


    /**
     * Does nothing when the file is missing or empty, which leaves the dialog open; otherwise the
     * dialog is closed before the activity finishes.
     */
    private void finishGif(final File resultGif) {
        if (resultGif.exists() && resultGif.length() > 0) {
            runUI(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                    Intent i = new Intent();
                    i.putExtra("filename", resultGif.getAbsolutePath());
                    GifDialog.this.activity.setResult(Activity.RESULT_OK, i);
                    GifDialog.this.activity.finish();
                }
            });
        }
    }

    private void hideLoading() {
        loading = false;
        runUI(new Runnable() {
            @Override
            public void run() {
                setCancelable(true);
                findViewById(R.id.loading).setVisibility(View.GONE);
                findViewById(R.id.buttons).setVisibility(View.VISIBLE);
            }
        });
    }

    private void runUI(final Runnable r) {
        // UI work is skipped once the activity is finishing or destroyed or, when it runs on the UI
        // thread, the dialog is closed, which avoids touching dead windows from background threads.
        // The dialog's own check waits for the UI thread, where show() has ended.
        if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isShowing()) {
                        r.run();
                    }
                }
            });
        }
    }

    /**
     * Turns off cancelling, so back or an outside tap can't close the dialog mid-task, and swaps
     * the button row for the loading view; hideLoading undoes both.
     */
    private void showLoading() {
        loading = true;
        runUI(new Runnable() {
            @Override
            public void run() {
                setCancelable(false);
                findViewById(R.id.loading).setVisibility(View.VISIBLE);
                findViewById(R.id.buttons).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Recycling the preview bitmaps here releases them once the dialog is gone; preview is still
     * null if decoding has not finished.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (this.preview != null) {
            this.preview.destroy();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_dialog);

        FirebaseAnalytics.getInstance(this.activity).logEvent("show_gif_dialog", null);

        option1 = findViewById(R.id.option1);
        option2 = findViewById(R.id.option2);
        option1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishGif(gif);
            }
        });

        option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the tap once the activity is going away, since runUI would skip every
                // view update anyway.
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    showLoading();
                    BillingStore.getInstance().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A file from an earlier run is reused without processing again.
                                if (!rmbgGif.exists()) {
                                    BackgroundRemover.getInstance(getContext()).processGif(gif, rmbgGif);
                                }

                                runUI(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoading();
                                    }
                                });

                                // When payment is needed, the processed file goes to the premium
                                // screen instead of being returned here.
                                if (activity.needToPay()) {
                                    runUI(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.startPremiumActivity(rmbgGif);
                                        }
                                    });
                                } else {
                                    finishGif(rmbgGif);
                                }

                            } catch (Exception e) {
                                // If background removal fails, the original GIF is returned
                                // instead.
                                finishGif(gif);
                            }
                        }
                    });
                }
            }
        });
        // Set before the preview thread starts; hideLoading clears it once both previews are
        // shown.
        loading = true;

        // Preview decoding runs off the UI thread; the image views are set on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    preview = BackgroundRemover.getInstance(getContext()).loadGifPreview(gif);
                    // nothing left after background removal: use the original gif
                    if (BitmapUtils.isEmpty(preview.getGifRmbgBitmap())) {
                        finishGif(gif);
                        return;
                    }
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            option1.setImageBitmap(preview.getGifBitmap());
                            option2.setImageBitmap(preview.getGifRmbgBitmap());
                        }
                    });
                    // The frame with the background removed is also passed to the activity's
                    // saveTmpBitmap.
                    activity.saveTmpBitmap(preview.getGifRmbgBitmap());
                    hideLoading();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while decoding closes the dialog without a result.
                    dismiss();
                }
            }
        }).start();
    }
}
