/*
 * Fills a 30-cell grid for one sticker pack: cells below the pack's sticker count show that
 * sticker's image through Glide, and the rest show an add button that opens EditActivity with the
 * pack. Tapping a filled cell opens a dialog whose choices remove the sticker, open MoveActivity
 * for it, or make it the pack's tray icon. Each choice finds its sticker by the cell's layout
 * position. Nothing is drawn until setStickerPack supplies a pack, and after a removal the adapter
 * redraws every cell and notifies the StickerPackListener.
 */
package fenlario.com.stickers;

import galvorio.FileUtils;

import galvorio.BitmapUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import runnableapps.animatedstickers.R;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {
    /**
     * Serves as the Context for views, dialogs and intents, and supplies the bitmap, PNG and alert
     * helpers used by setAsTrayIcon.
     */
    private org.ocpsoft.prettytime.StickerBaseActivity context;
    /**
     * When null, tapping a filled cell shows no dialog at all.
     */
    private StickerPackListener listener;
    private LayoutInflater inflater;
    /**
     * Null until setStickerPack is called; while it is null, onBindViewHolder returns without
     * touching the cell.
     */
    private StickerPack stickerPack;

    public class StickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        Button addButton;
        ImageView image;

        StickerViewHolder (View itemView) {
            super (itemView);

            image = itemView.findViewById(R.id.image);
            addButton = itemView.findViewById(R.id.add_sticker);
            // Every add button opens the editor with the whole pack parceled as the "stickerPack"
            // extra, so the new sticker's target pack travels with the intent.
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent editActivity = new Intent(context, EditActivity.class);
                    editActivity.putExtra("stickerPack", stickerPack);
                    context.startActivity(editActivity);
                }
            });
            // The holder itself handles taps on the whole cell through its onClick.
            itemView.setOnClickListener(this);
        }

        @NotNull
        private File exportWebp(StickerFile sticker) throws IOException {
            File shared = new File(context.getFilesDir(),"shared");
            shared.mkdir();
            String shareFileName = sticker.getFile().getName() + ".webp";
            File shareFile = new File(shared, shareFileName);
            shareFile.delete();
            FileUtils.copyFile(sticker.getFile(), shareFile);

            return shareFile;
        }

        /**
         * Writes a 96x96 PNG thumbnail at quality 80 as tray.png next to the sticker, then
         * replaces the pack's tray.anim with a copy of the sticker's original file and shows a
         * confirmation. Returns true only when all of these steps complete.
         */
        private boolean setAsTrayIcon(StickerFile sticker) {
            try {
                File trayIconTmp = new File(sticker.getFile().getParentFile(), "tray.png");
                Bitmap bitmap = context.bitmapFromFile(sticker.getFile());
                // 96x96 is the size that StickerPack.isValidTrayIcon and loadStickers use for the
                // tray image.
                Bitmap thumbNail = BitmapUtils.scaleBitmap(bitmap, 96, 96);
                if (thumbNail != null) {
                    trayIconTmp.delete();
                    trayIconTmp.createNewFile();
                    context.bitmapToPng(thumbNail, trayIconTmp, 80);
                    thumbNail.recycle();
                    bitmap.recycle();
                    // The static thumbnail and the animated tray file are separate files: tray.png
                    // holds the scaled bitmap, and tray.anim holds the untouched sticker bytes.
                    File trayIcon = stickerPack.getTrayIconFile(context);
                    trayIcon.delete();
                    FileUtils.copyFile(sticker.getFile(), trayIcon);
                    context.alert(context.getString(R.string.pack_icon_changed));
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when scaling yields null or any step throws, including when a null sticker
            // is passed in.
            return false;
        }

        @Override
        public void onClick(View view) {
            // Avoids building a dialog on an activity that is already closing.
            if (context.isFinishing()) {
                return;
            }
            if (listener == null) {
                return;
            }
            // The dialog's which values follow this array's order: 0 is remove, 1 is move and 2 is
            // set as tray icon.
            String[] items = new String[] { context.getString(R.string.remove), context.getString(R.string.move), context.getString(R.string.set_as_tray_icon)};
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        new CounterStore(context).increment("etyje4545");
                        //remove
                        stickerPack.removeSticker(context, getLayoutPosition());
                        notifyDataSetChanged();
                        if (listener != null) {
                            listener.onPackChanged();
                        }
                    }
                    if (which == 1) {
                        // getSticker returns null for a position outside the list, and in that
                        // case no activity is started.
                        StickerFile sticker = stickerPack.getSticker(getLayoutPosition());
                        if (sticker == null) {
                            return;
                        }
                        Intent move = new Intent(context, MoveActivity.class);
                        move.putExtra("sticker", sticker);
                        context.startActivity(move);
                    }
                    if (which == 2) {
                        FirebaseAnalytics.getInstance(context).logEvent("set_as_icon_pressed", null);
                        StickerFile sticker = stickerPack.getSticker(getLayoutPosition());
                        // A null sticker makes setAsTrayIcon throw inside its own try, so it
                        // returns false and the version is left unchanged.
                        if (setAsTrayIcon(sticker)) {
                            // Raising the pack's stored image data version marks its images as
                            // changed after a successful tray update.
                            stickerPack.incrementImageDataVersion(context);
                        }
                    }
                    if (which == 3) {
                        try {
                            StickerFile sticker = stickerPack.getSticker(getLayoutPosition());
                            File shareFile = exportWebp(sticker);
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, getPlayStoreUrl());
                            shareIntent.putExtra(Intent.EXTRA_STREAM,
                                    FileProvider.getUriForFile(context, context.getPackageName(), shareFile)
                            );
                            shareIntent.setType("image/webp");
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(Intent.createChooser(shareIntent, "Share Image"));
                        } catch (Exception ignored) {
                        }
                    }
                    if (which == 4) {
                        StickerFile sticker = stickerPack.getSticker(getLayoutPosition());
                        Intent editActivity = new Intent(context, EditActivity.class);
                        editActivity.putExtra("stickerPack", stickerPack);
                        editActivity.putExtra("tmpFile", Uri.fromFile(sticker.getFile()));
                        context.startActivity(editActivity);
                    }
                }
            });
            builder.show();
        }

    }

    public StickerAdapter(org.ocpsoft.prettytime.StickerBaseActivity context, StickerPackListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(StickerAdapter.StickerViewHolder holder, int position) {
        if(stickerPack == null) {
            return;
        }

        if(position < stickerPack.getStickerCount()) {
            holder.addButton.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            StickerFile sticker = stickerPack.getStickers().get(position);
            // The image path is rebuilt as filesDir/identifier/fileName rather than taken from the
            // sticker's own File.
            File packDir = new File(context.getFilesDir(), stickerPack.identifier);
            File stickerFile = new File(packDir, sticker.fileName);

            try {
                // A Glide failure is only logged, and the cell keeps whatever image it had before.
                Glide.with(context).load(new File(stickerFile.getAbsolutePath())).into(holder.image);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            holder.image.setVisibility(View.GONE);
            holder.addButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return 30;
    }

    @Override
    public StickerAdapter.StickerViewHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {
        //Inflate the layout, initialize the View Holder
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sticker_row, parent, false);
        // The cast assumes the parent's layout manager produces GridLayoutManager.LayoutParams,
        // and it throws ClassCastException otherwise.
        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) v.getLayoutParams();
        // Cell height is one third of the parent's measured width; for example, a 900 px wide
        // parent gives 300 px tall cells.
        layoutParams.height = parent.getMeasuredWidth() / 3;
        v.setLayoutParams(layoutParams);

        return new StickerViewHolder(v);
    }

    /**
     * Only stores the reference and does not call notifyDataSetChanged itself.
     */
    public void setStickerPack(StickerPack stickerPack) {
        this.stickerPack = stickerPack;
    }

    public StickerPack getStickerPack () {
        return this.stickerPack;
    }

    /**
     * Builds the store listing URL from the package name.
     */
    private String getPlayStoreUrl() {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }
}
