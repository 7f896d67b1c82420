/*
 * Shows the packs given by setList as stickerpack_row rows. Each row has the pack's display name
 * from PackNamePrefs, its sticker count and its tray icon; the share button is hidden. Tapping a
 * row adds the sticker to that pack. If a file of the same name already exists there, the
 * sticker's fileName is first prefixed with the current millis. On success the pack is opened and
 * MoveActivity finishes; on failure the exception is recorded and a try-again toast shown.
 */
package fenlario.com.stickers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import runnableapps.animatedstickers.R;

/**
 * Packs a sticker can be moved to, one row each. Choosing a row moves the sticker's file into
 * that pack and opens it.
 */
public class StickerMoveAdapter extends RecyclerView.Adapter<StickerMoveAdapter.PackViewHolder> {

    private final MoveActivity activity;
    private final StickerFile sticker;
    private final PackNamePrefs nameStore;
    private List<StickerPack> packs = new ArrayList<>();

    public StickerMoveAdapter(MoveActivity activity, StickerFile sticker) {
        this.activity = activity;
        this.sticker = sticker;
        this.nameStore = new PackNamePrefs(activity);
    }

    /**
     * The sticker being moved.
     */
    public StickerFile getSticker() {
        return sticker;
    }

    public void setList(List<StickerPack> list) {
        // No change notification is sent here.
        packs = list;
    }

    @Override
    public PackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PackViewHolder(LayoutInflater.from(activity).inflate(R.layout.stickerpack_row, parent, false));
    }

    @Override
    public void onBindViewHolder(PackViewHolder holder, int position) {
        StickerPack pack = packs.get(position);
        holder.nameView.setText(nameStore.getDisplayName(pack.getIdentifier()));
        holder.infoView.setText(pack.getStickerCount() + " " + activity.getString(R.string.stickers));
        if (pack.getTrayIconFile(activity).exists()) {
            // Skipping both caches means an icon file rewritten at the same path is loaded again,
            // not served from a cache.
            Glide.with(activity).load(pack.getTrayIconFile(activity))
                    .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.imageView);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return packs == null ? 0 : packs.size();
    }

    private void moveTo(StickerPack pack) {
        if (new File(pack.getDirectory(activity), sticker.fileName).exists()) {
            // For example, "a.webp" becomes "<millis>_a.webp". This changes the shared
            // StickerFile, so getSticker returns the new name too.
            sticker.fileName = System.currentTimeMillis() + "_" + sticker.fileName;
        }
        try {
            pack.addSticker(activity, sticker);
            ViewPackActivity.openPack(activity, pack.getIdentifier());
            // The screen finishes only after a successful add, so after a failure the user can
            // pick another pack.
            activity.finish();
        } catch (Exception e) {
            activity.recordException(e);
            activity.toastTryAgain();
        }
    }

    class PackViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView infoView;
        ImageView imageView;

        PackViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            infoView = itemView.findViewById(R.id.info);
            imageView = itemView.findViewById(R.id.image);
            itemView.findViewById(R.id.share_pack).setVisibility(View.GONE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        moveTo(packs.get(position));
                    }
                }
            });
        }
    }
}
