/*
 * Plays a picked video on a loop, shows its length and, on the done button, converts its opening
 * seconds to a GIF that is handed back as the activity result. The length and the GIF are each
 * worked out in a task passed to BillingStore's runInBackground, and their results are posted back
 * with runOnUiThread before any view is touched. The cached copy of the video, the videoFile
 * field, is created lazily by the first conversion and reused by later ones.
 */
package fenlario.com.stickers.video;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.arthenica.mobileffmpeg.FFmpeg;

import org.ocpsoft.prettytime.StickerBaseActivity;

import java.io.File;

import app.time.TimeFormatter;
import fenlario.com.stickers.BillingStore;
import galvorio.FileUtils;
import runnableapps.animatedstickers.R;
import stickers.faces.FileCallback;

/**
 * Shows a video and its length, and turns the video (its first seconds) into a GIF. The GIF file
 * goes back to the caller in the extra "gif" (request code 3861).
 */
public class VideoActivity extends StickerBaseActivity {

    private static final String TAG = "VideoActivity";
    /**
     * With FPS this caps the GIF at 5 × 10 = 50 frames.
     */
    private static final int MAX_SECONDS = 5;
    private static final int FPS = 10;
    /**
     * The output width in pixels; ffmpeg's "-1" height keeps the aspect ratio, so a 1280x720 video
     * becomes 320x180.
     */
    private static final int WIDTH = 320;

    private Uri uri;
    private File videoFile;
    private VideoView videoView;
    private TextView lengthView;
    private Button doneButton;
    private ProgressBar progressBar;

    /**
     * Opens the screen for the given video; the caller gets the GIF through onActivityResult
     * with request code 3861.
     */
    public static void start3(Activity activity, Uri uri) {
        Intent intent = new Intent(activity, VideoActivity.class);
        intent.setData(uri);
        // Lets the opened activity read a content Uri that only the caller was allowed to read.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, 3861);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        uri = getIntent().getData();
        if (uri == null) {
            toastTryAgain();
            finish();
            return;
        }

        videoView = findViewById(R.id.video);
        lengthView = findViewById(R.id.length);
        doneButton = findViewById(R.id.done);
        progressBar = findViewById(R.id.progress);

        // A placeholder until the background lookup finds a length; it stays if the length is
        // unknown or under a second.
        lengthView.setText(TimeFormatter.formatDuration(0));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        videoView.setVideoURI(uri);
        videoView.start();

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks a second conversion until this one reports back; the button is re-enabled
                // on failure so the user can retry.
                doneButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                createGif(new FileCallback() {
                    @Override
                    public void onFileReady(File gif) {
                        // The conversion can outlive the screen, so views and results are skipped
                        // once it is closing.
                        if (isFinishing() || isDestroyed()) return;
                        progressBar.setVisibility(View.GONE);
                        doneButton.setEnabled(true);
                        if (gif == null) {
                            toastTryAgain();
                            return;
                        }
                        Intent data = new Intent();
                        // File is Serializable, so it travels in the extra as is.
                        data.putExtra("gif", gif);
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                });
            }
        });

        BillingStore.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Integer division truncates, so "12500" ms shows as 12 seconds and 900 ms
                    // gives 0.
                    final long seconds = readDurationMs() / 1000;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (seconds > 0) {
                                lengthView.setText(TimeFormatter.formatDuration(seconds));
                            }
                        }
                    });
                } catch (Exception e) {
                    recordException(e);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            // Stops the looping player so it does not keep running after the screen is gone.
            videoView.stopPlayback();
        }
        super.onDestroy();
    }

    /**
     * The video as a file in the cache (a content:// Uri is copied once). Call off the UI thread.
     */
    private synchronized File getVideoFile() throws Exception {
        // Copies again if the cached file was deleted since the last call; being synchronized,
        // overlapping calls share a single copy.
        if (videoFile == null || !videoFile.exists()) {
            videoFile = copyFileToCache(uri);
        }
        return videoFile;
    }

    /**
     * Converts the first seconds of the video into a GIF in the background; the callback gets
     * the GIF on the UI thread, or null when FFmpeg failed.
     */
    private void createGif(final FileCallback callback) {
        BillingStore.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                File gif = null;
                try {
                    File video = getVideoFile();
                    // The timestamp makes each conversion write a new file name.
                    File output = new File(FileUtils.prepareCacheDir(VideoActivity.this, "video_gifs", 10), System.currentTimeMillis() + ".gif");
                    // "-y" overwrites, "-t" keeps the first MAX_SECONDS, "-an" drops audio and
                    // "-loop 0" makes the GIF loop forever.
                    String command = "-y -i '" + video.getAbsolutePath() + "' -t " + MAX_SECONDS
                            + " -vf fps=" + FPS + ",scale=" + WIDTH + ":-1 -an -loop 0 '" + output.getAbsolutePath() + "'";
                    int code = FFmpeg.execute(command);
                    Log.d(TAG, "ffmpeg result code: " + code);
                    // Success needs both exit code 0 and a non-empty file; anything else deletes
                    // the partial output so callers never get an unusable GIF.
                    if (code == 0 && output.length() > 0) {
                        gif = output;
                    } else {
                        output.delete();
                    }
                } catch (Exception e) {
                    recordException(e);
                }
                // Copied to a final local so the UI-thread Runnable can read it; it stays null
                // after any exception.
                final File result = gif;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFileReady(result);
                    }
                });
            }
        });
    }

    /**
     * Length of the video in milliseconds, 0 when unknown.
     */
    private long readDurationMs() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing value gives 0, and a value that is not a number throws and is caught
            // below, also giving 0.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                // Errors from release are swallowed so they cannot replace the value already being
                // returned.
                retriever.release();
            } catch (Exception e) {
            }
        }
    }
}
