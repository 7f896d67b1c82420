/*
 * Binds a list of sticker packs to RecyclerView rows and handles the row actions. A row shows the
 * stored display name, a sticker count and, when one exists, the tray icon loaded with Glide. A
 * tap opens the pack, while a long press or the share button opens a menu to rename, export or
 * remove it. Renaming goes through showRenameDialog and the RenameDialogShowListener and
 * RenameDialogSaveListener pair, which write names and call notifyDataSetChanged here. Removal
 * reloads the pack list asynchronously and swaps it in on the UI thread.
 */
package fenlario.com.stickers;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ocpsoft.prettytime.StickerBaseActivity;
import org.ocpsoft.prettytime.StickerListCallback;
import org.ocpsoft.prettytime.StickerPackLoader;

import runnableapps.animatedstickers.R;

public class StickerPackAdapter2 extends RecyclerView.Adapter<StickerPackAdapter2.StickerPackViewHolder> {

    /**
     * Replaced wholesale by setList or after a removal; holder positions index straight into it.
     */
    private List<StickerPack> packs = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Package-visible so RenameDialogSaveListener can reach it for the error string.
     */
    StickerBaseActivity activity;
    private PackNamePrefs nameStore;

    public StickerPackAdapter2(StickerBaseActivity activity) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        nameStore = new PackNamePrefs(activity);
    }

    @Override
    public StickerPackViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.stickerpack_row, viewGroup, false);
        return new StickerPackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StickerPackViewHolder holder, int position) {
        StickerPack pack = packs.get(position);
        // The name comes from the store keyed by identifier, not from the pack object, so renames
        // saved under that identifier appear on the next bind.
        holder.nameView.setText(nameStore.getDisplayName(pack.identifier));
        // Count text is the list size, a space and a localized word; 30 stickers gives "30 "
        // followed by R.string.stickers.
        holder.infoView.setText(pack.getStickers().size() + " " + activity.getString(R.string.stickers));

        // Fallback location: a folder named after the identifier in the app's internal files
        // directory, used when the tray icon file is missing.
        File stickerPackFolder = new File(activity.getFilesDir(), pack.identifier);
        RequestBuilder<Drawable> load;
        // A pack with neither a tray icon file nor a tray icon name returns early with the
        // recycled view's image cleared.
        if (pack.getTrayIconFile(activity).exists()) {
            load = Glide.with(activity).load(pack.getTrayIconFile(activity));
        } else if (pack.trayIconName == null) {
            Glide.with(activity).clear(holder.imageView);
            return;
        } else {
            File trayIcon = new File(stickerPackFolder, pack.trayIconName);
            load = Glide.with(activity).load(trayIcon);
        }
        // Memory and disk caches are both skipped, so an icon replaced at the same path is read
        // from the file on each bind instead of showing a cached copy.
        load.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.imageView);

    }

    @Override
    public int getItemCount() {
        // Guards against null because setList and the removal reload assign the list without
        // checking it.
        if (packs == null) {
            return 0;
        } else {
            return packs.size();
        }
    }

    /**
     * Does not notify the adapter; callers must call notifyDataSetChanged for rows to update.
     */
    public void setList(List<StickerPack> list) {
        packs = list;
    }

    /**
     * Acts as the row's click and long-click listener and resolves the pack from its layout
     * position when the event fires, not at bind time.
     */
    public class StickerPackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {

        TextView nameView;
        TextView infoView;
        ImageView imageView;
        View shareButton;

        StickerPackViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            imageView = itemView.findViewById(R.id.image);
            infoView = itemView.findViewById(R.id.info);
            shareButton = itemView.findViewById(R.id.share_pack);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // This holder replaces the anonymous listener set just above, so share clicks reach
            // onClick and open the pack menu.
            shareButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Returns true only when the menu was shown, and onLongClick passes that on to consume the
         * long press. It returns false while the activity is finishing or when the row has no
         * layout position.
         */
        private boolean showPackMenu() {
            if (activity.isFinishing()) return false;
            if (getLayoutPosition() == RecyclerView.NO_POSITION) {
                return false;
            }
            // The pack is captured here, so a menu choice acts on it even if the row is rebound
            // before the user picks.
            final StickerPack pack = packs.get(getLayoutPosition());
            String[] strings = new String[] {
                    activity.getString(R.string.rename),
                    activity.getString(R.string.share_pack),
                    activity.getString(R.string.remove)
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setItems(strings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the index into strings: 0 is rename, 1 is share and 2 is remove.
                    // The array order and these branches must stay in step.
                    if (which == 0) {
                        showRenameDialog(activity, pack);
                    } else if (which == 1) {
                        // Bumps a CounterStore counter under a fixed key before handing the pack
                        // to the activity for export.
                        new CounterStore(activity).increment("derth45h6t");
                        activity.exportStickerPack(pack);
                    } else if (which == 2) {
                        activity.showRemoveStickerpackDialog(pack, new VoidCallback() {
                            @Override
                            public void onCompleted() {
                                // After removal, the whole pack list is reloaded instead of one
                                // item being dropped.
                                StickerPackLoader.getStickerPacksAsync(activity, new StickerListCallback() {
                                    @Override
                                    public void onStickersLoaded(final List<StickerPack> stickerPackList) {
                                        // The list swap, title update and refresh are posted
                                        // together to the UI thread, since the loader callback's
                                        // thread is not assumed.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                packs = stickerPackList;
                                                // With 4 packs the title becomes the main title
                                                // followed by " (4)".
                                                activity.setTitle(activity.getString(R.string.main_title) + " (" + packs.size() + ")");
                                                notifyDataSetChanged();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                }
            });
            builder.show();
            return true;
        }

        @Override
        public void onClick(View view) {
            // A row being removed or not yet laid out reports NO_POSITION; returning here avoids
            // indexing packs with -1.
            if (getLayoutPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            StickerPack pack = packs.get(getLayoutPosition());
            // Share button clicks and row clicks both arrive here; only a row click opens the
            // pack.
            if (R.id.share_pack == view.getId()) {
                showPackMenu();
            } else {
                ViewPackActivity.openPack(activity, pack.identifier);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            return showPackMenu();
        }

    }

    /**
     * Fills both fields from PackNamePrefs for the pack's identifier. It returns early while the
     * activity is finishing so no dialog is shown on a closing activity.
     */
    private void showRenameDialog(Activity activity, final StickerPack pack) {
        if (activity.isFinishing()) return;
        View view = activity.getLayoutInflater().inflate(R.layout.rename_dialog, null);
        EditText packName = view.findViewById(R.id.stickerPackName);
        EditText publisherName = view.findViewById(R.id.publisherName);

        PackNamePrefs packNamePrefs = new PackNamePrefs(activity);
        packName.setText(packNamePrefs.getDisplayName(pack.getIdentifier()));
        publisherName.setText(packNamePrefs.getMainName(pack.getIdentifier()));
        // Not cancelable by back or outside taps, so the dialog closes only through Cancel or a
        // successful save.
        Dialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setTitle(activity.getString(R.string.rename))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The positive button is wired on show so that invalid input keeps the dialog open
        dialog.setOnShowListener(new RenameDialogShowListener(this, packName, publisherName, packNamePrefs, pack));
        dialog.show();
    }
}
