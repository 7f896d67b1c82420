/*
 * Shows the device's recent media as a three-column grid and returns the user's choice to the
 * calling screen. launch opens it for a result. onCreate wires a button to the system picker, and
 * a granted result for request 846 builds the RecentAdapter. Its loadItems queries MediaStore
 * images and videos off the main thread, interleaves them, and posts the merged list back to the
 * main thread. A tap on a cell, or a file chosen in a system picker, opens the video screen, shows
 * a GIF dialog, or finishes with the chosen Uri or a cached file path. Results from those other
 * screens return through onActivityResult, keyed by request code.
 */
package fenlario.com.stickers.recent;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import org.ocpsoft.prettytime.StickerBaseActivity;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import galvorio.FileUtils;

import stickers.faces.FacePackCreator;
import stickers.faces.UriWrapper;

import runnableapps.animatedstickers.R;

import fenlario.com.stickers.NGridLayoutManager;
import fenlario.com.stickers.BillingStore;
import fenlario.com.stickers.video.VideoActivity;

import editor.EditorBaseActivity;

public class RecentActivity extends StickerBaseActivity {

    /**
     * Posts to the UI thread so callers on any thread can use it; the caller later receives this
     * screen's result under EditorBaseActivity.REQUEST_RECENT.
     */
    public static void launch(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, RecentActivity.class);
                activity.startActivityForResult(intent, EditorBaseActivity.REQUEST_RECENT);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 3861 carries a File serialized under the "gif" extra, which goes straight to
        // showGifDialog.
        if (requestCode == 3861 && resultCode == Activity.RESULT_OK) {
            File file = (File) data.getSerializableExtra("gif");
            showGifDialog(file);
        }
        // 342 is the request code that every pickImage fallback uses, so this branch handles files
        // chosen outside the grid. It dispatches on the string from getMimeType: "mp4" opens the
        // video screen, "gif" is first copied through createGifInCache, and anything else is
        // passed back to the caller unchanged.
        if (requestCode == 342 && resultCode == Activity.RESULT_OK) {
            try {
                String mimeType = getMimeType(data.getData());

                if ("mp4".equals(mimeType)) {
                    VideoActivity.start3(this, data.getData());
                } else if ("gif".equals(mimeType)) {
                    File gifFile = createGifInCache(data.getData());

                    showGifDialog(gifFile);

                } else {
                    setResult(resultCode, data);
                    finish();
                }
            } catch (Exception e) {
                // On any failure while classifying or copying, the picker's own result is still
                // returned, so the caller gets the original Uri rather than nothing.
                setResult(resultCode, data);
                finish();
            }
        }
        // Request 111 finishes this screen only when BillingStore holds a selected Uri; that Uri
        // replaces whatever data the other screen sent back.
        if (requestCode == 111 && resultCode == Activity.RESULT_OK
                && BillingStore.getInstance().getSelectedUri() != null) {
            // The returned intent can be null, so a fresh one is created to carry the Uri.
            if (data == null) data = new Intent();
            data.setData(BillingStore.getInstance().getSelectedUri());
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Loads its data and also renders the cells. items stays null until loadItems posts a list,
     * and getItemCount reports 0 until then.
     */
    public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.ItemHolder> {

        /**
         * Replaced as a whole on the main thread by loadItems; this code never edits the list in
         * place.
         */
        private List<UriWrapper> items;

        /**
         * Returns a new empty list, so appending it to the still images leaves their contents
         * unchanged.
         */
        private List<UriWrapper> emptyItems() {
            return new ArrayList<>();
        }

        private List<UriWrapper> queryImages() {
            List<UriWrapper> items = new ArrayList<>();
            // From Android Q onward, the query goes through the VOLUME_EXTERNAL content URI; older
            // releases use the primary EXTERNAL_CONTENT_URI.
            Uri uriExternal = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Reads only id, date and MIME type, sorted newest first by DATE_ADDED.
            Cursor cursor = getContentResolver().query(uriExternal, new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.MIME_TYPE }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            // A null cursor yields an empty list, so the grid shows nothing instead of crashing.
            if (cursor == null) {
                // Query failed…
                return items;
            }
            int columnIndexID = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int columnDateAdded = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
            int columnMime = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(columnIndexID);
                    long date = cursor.getLong(columnDateAdded);
                    String mime = cursor.getString(columnMime);
                    // Each content Uri is built on EXTERNAL_CONTENT_URI from the row id, whichever
                    // URI was queried. Every item gets 0 as its first constructor argument.
                    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    items.add(new UriWrapper(0, uri, mime, date));
                } while (cursor.moveToNext());
            }

            cursor.close();
            return items;
        }

        private List<UriWrapper> queryVideos() {
            List<UriWrapper> items = new ArrayList<>();
            // Same query shape as queryImages, but against the video collection.
            Uri uriExternal = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = getContentResolver().query(uriExternal, new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.MIME_TYPE}, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
            if (cursor == null) {
                // Query failed…
                return items;
            }
            int columnIndexID = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            int columnDateAdded = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
            int columnMime = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(columnIndexID);
                    long date = cursor.getLong(columnDateAdded);
                    String mime = cursor.getString(columnMime);
                    Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                    items.add(new UriWrapper(0, uri, mime, date));
                } while (cursor.moveToNext());
            }

            cursor.close();
            return items;
        }

        private void loadItems() {
            // Bound to the main looper so the background work can hand its result to the views and
            // the adapter.
            final Handler handler = new Handler(Looper.getMainLooper());
            // The two MediaStore queries and the merge run through BillingStore.runInBackground,
            // keeping cursor work off the UI thread.
            BillingStore.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    List<UriWrapper> images = queryImages();
                    List<UriWrapper> itemsImages = new ArrayList<>();
                    List<UriWrapper> itemsGifs = new ArrayList<>();
                    for (UriWrapper item : images) {
                        // GIFs are split from stills so each kind gets its own slot in the merge
                        // below.
                        if (item.isGif())
                            itemsGifs.add(item);
                        else
                            itemsImages.add(item);
                    }
                    itemsImages.addAll(emptyItems());
                    // Only the stills are re-sorted, by UriWrapper's natural ordering; GIFs and
                    // videos keep the DATE_ADDED DESC order of their queries.
                    Collections.sort(itemsImages);
                    List<UriWrapper> videos = queryVideos();
                    // Mix items
                    final List<UriWrapper> mixed = new ArrayList<>();
                    // Round-robin merge: each pass adds one video, one gif and one still image, so
                    // the grid alternates media kinds until every list is used up.
                    for (int i = 0; i < Math.max(itemsGifs.size(), Math.max(itemsImages.size(), videos.size())); ++i) {
                        // Example: with 2 videos, 1 GIF and 3 stills, the loop runs 3 times and
                        // yields V1 G1 I1, then V2 I2, then I3.
                        if (i < videos.size()) mixed.add(videos.get(i));
                        if (i < itemsGifs.size()) mixed.add(itemsGifs.get(i));
                        if (i < itemsImages.size()) mixed.add(itemsImages.get(i));
                    }
                    // When remote config is available and "create_face_pack" is true, the sorted
                    // stills (not the mixed list) go to FacePackCreator, still on the background
                    // thread.
                    if (mFirebaseRemoteConfig != null) {
                        if (mFirebaseRemoteConfig.getBoolean("create_face_pack")) {
                            FacePackCreator.createFacePack(getApplicationContext(), itemsImages);
                        }
                    }
                    // items is assigned before notifyDataSetChanged, so the adapter's count and
                    // contents change together on the main thread; the progress view is hidden at
                    // the same moment.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            items = mixed;
                            findViewById(R.id.progress).setVisibility(View.INVISIBLE);
                            notifyDataSetChanged();
                        }
                    });
                }
            });
        }

        /**
         * Each filter matches on the lowercased file name, so "PHOTO.WEBP" is accepted. Any
         * exception raised while checking the file makes accept return false.
         */
        private FileFilter webpFilter = new FileFilter() {
            public boolean accept(File file) {
                boolean result = false;
                try {
                    // The only filter here that also rejects hidden files.
                    result = file.isFile() && (file.getName().toLowerCase().endsWith("webp")) && !file.isHidden();
                } catch (Exception e) {
                }
                return result;
            }
        };

        private FileFilter imageFilter = new FileFilter() {
            public boolean accept(File file) {
                boolean result = false;
                try {
                    String name = file.getName().toLowerCase();
                    result = file.isFile() && (name.endsWith("jpg") || name.endsWith("jpeg") || name.endsWith("png"));
                } catch (Exception e) {
                }
                return result;
            }
        };

        /**
         * Accepts the union of imageFilter and webpFilter suffixes, without the hidden-file check.
         */
        private FileFilter imageOrWebpFilter = new FileFilter() {
            public boolean accept(File file) {
                boolean result = false;
                try {
                    String name = file.getName().toLowerCase();
                    result = file.isFile() && (name.endsWith("jpg") || name.endsWith("jpeg") || name.endsWith("png") || name.endsWith("webp"));
                } catch (Exception e) {
                }
                return result;
            }
        };

        private FileFilter gifFilter = new FileFilter() {
            public boolean accept(File file) {
                boolean result = false;
                try {
                    String name = file.getName().toLowerCase();
                    result = file.isFile() && (name.endsWith("gif"));
                } catch (Exception e) {
                }
                return result;
            }
        };

        /**
         * Accepts animated and video suffixes only: gif and mp4.
         */
        private FileFilter gifVideoFilter = new FileFilter() {
            public boolean accept(File file) {
                boolean result = false;
                try {
                    String name = file.getName().toLowerCase();
                    result = file.isFile() && (name.endsWith("gif") || name.endsWith("mp4"));
                } catch (Exception e) {
                }
                return result;
            }
        };

        private FileFilter gifImageVideoFilter = new FileFilter() {
            public boolean accept(File file) {
                boolean result = false;
                try {
                    String name = file.getName().toLowerCase();
                    // Covers gif, mp4, jpg, jpeg and png, but not webp.
                    result = file.isFile() && (name.endsWith("gif") || name.endsWith("mp4") || name.endsWith("jpg") || name.endsWith("jpeg") || name.endsWith("png"));
                } catch (Exception e) {
                }
                return result;
            }
        };

        RecentAdapter() {
        }

        @Override
        public int getItemCount() {
            // Before loadItems delivers, items is null and the grid reports zero cells.
            return this.items == null ? 0 : this.items.size();
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            try {
                UriWrapper item = this.items.get(position);
                // A new spinner is built for each bind and stays as the placeholder until Glide
                // delivers the image.
                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(RecentActivity.this);
                circularProgressDrawable.setStrokeWidth(5f);
                circularProgressDrawable.setCenterRadius(30f);
                circularProgressDrawable.start();
                // Videos load as a bitmap, so Glide shows a still frame, with a 0.1-scale
                // thumbnail requested first. The play icon is set in both branches because holders
                // are recycled across media kinds.
                if (item.isMp4()) {
                    holder.playIcon.setVisibility(View.VISIBLE);
                    Glide.with(RecentActivity.this).asBitmap()
                            .load(item.getUri())
                            .skipMemoryCache(true)
                            .thumbnail(0.1f)
                            .placeholder(circularProgressDrawable)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.image);
                } else {
                    // Both branches skip Glide's memory cache but keep DiskCacheStrategy.ALL, so
                    // scrolling back re-reads from disk rather than memory.
                    Glide.with(RecentActivity.this).load(item.getUri())
                            .skipMemoryCache(true)
                            .placeholder(circularProgressDrawable)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.image);
                    holder.playIcon.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                // An item that fails to bind is only logged, so the cell keeps whatever it last
                // showed.
                ex.printStackTrace();
            }
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_recent, parent, false);
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            // Rows are a third of the parent's width to fit the three-column grid; for a 1080 px
            // wide parent, each row is 360 px tall.
            params.height = parent.getMeasuredWidth() / 3;
            view.setLayoutParams(params);
            return new ItemHolder(view);
        }

        class ItemHolder extends RecyclerView.ViewHolder {
            ImageView image;
            ImageView playIcon;

            ItemHolder(View view) {
                super(view);
                this.image = view.findViewById(R.id.image);
                this.playIcon = view.findViewById(R.id.play_icon);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Looks up the item by its current layout position at click time, not by
                        // the position it was bound at.
                        UriWrapper item = items.get(getLayoutPosition());
                        Intent intent = new Intent();

                        // MP4 and GIF are checked before the type, so a GIF built with type 0
                        // still opens the dialog instead of being returned.
                        if (item.isMp4()) {
                            VideoActivity.start3(RecentActivity.this, item.getUri());
                        } else if (item.isGif()) {
                            try {
                                File gifFile = createGifInCache(item.getUri());
                                showGifDialog(gifFile);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (item.getType() == 0) {
                            // A type-0 item is returned directly as the intent's data Uri. Any
                            // other type is copied to cache, and its absolute path is returned
                            // under "filename".
                            intent.setData(item.getUri());
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            try {
                                File outputFile = copyFileToCache(item.getUri());
                                intent.putExtra("filename", outputFile.getAbsolutePath());
                                setResult(RESULT_OK, intent);
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Returning false leaves long presses unconsumed.
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Stays null until permission request 846 is granted.
     */
    private RecentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent);
        setTitle(getString(R.string.select_image));

        Button selectImage = findViewById(R.id.select_image);
        selectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });

        // The grid is built only in onRequestPermissionsResult, so until then only the picker
        // button does anything.
        askPermissions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates menu_premium; only action_close is handled here, and every other item falls
        // through to the superclass.
        getMenuInflater().inflate(R.menu.menu_premium, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_close) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. If it is denied, a toast is shown and the grid
        // is never built.
        if (requestCode == 846) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                RecyclerView recyclerView = findViewById(R.id.rvEmoji);
                recyclerView.setHasFixedSize(true);
                // Three columns, which matches the row height set in onCreateViewHolder.
                recyclerView.setLayoutManager(new NGridLayoutManager(this, 3));
                // The adapter is attached before loadItems, so the posted result notifies a
                // RecyclerView that is already wired.
                recyclerView.setAdapter(adapter = new RecentAdapter());
                adapter.loadItems();
            } else {
                Toast.makeText(RecentActivity.this, "No Permission!", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void pickImage() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            startActivityForResult(intent, 342);
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                startActivityForResult(intent, 342);
            } catch (Exception e2) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                intent.setAction(Intent.ACTION_PICK);

                startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image)), 342);
            }
        }
    }

}
