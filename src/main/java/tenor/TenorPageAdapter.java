/*
 * Fills a RecyclerView grid with Tenor results. setList swaps the list that getItemCount, binding
 * and taps all read. onBindViewHolder loads each cell's small rendition with Glide behind a
 * spinning placeholder. Each holder's click listener resolves the full rendition for the tapped
 * position and passes its URL to the PageSelectListener. Both paths pick their URL through the one
 * static url helper.
 */
package tenor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import org.ocpsoft.prettytime.StickerBaseActivity;

import app.pages.PageSelectListener;

import runnableapps.animatedstickers.R;

import tenor.data.Gif;
import tenor.data.Media;
import tenor.data.Result;

/**
 * Grid of Tenor GIFs. Each cell plays the small "tinygif" rendition; a tap hands the URL of the
 * full "gif" rendition to the listener. Paging is the caller's: it watches the list end and sets
 * the grown list again.
 */
public class TenorPageAdapter extends RecyclerView.Adapter<TenorPageAdapter.GifViewHolder> {

    /**
     * Held by reference, not copied; null means an empty grid.
     */
    private List<Result> items;
    private final LayoutInflater inflater;
    private final PageSelectListener listener;
    /**
     * Serves both the inflater and Glide, so Glide ties its loads to this activity's lifecycle.
     */
    private final StickerBaseActivity context;

    public TenorPageAdapter(StickerBaseActivity context, PageSelectListener listener) {
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /** Takes the list to show (null empties the grid); call notifyDataSetChanged afterwards. */
    public void setList(List<Result> items) {
        this.items = items;
    }

    /** The first rendition present, in the order given, or null. */
    private static String url(Result result, boolean thumbnail) {
        // Only the first media entry of a result is looked at.
        Media media = result == null ? null : result.getFirstMedia();
        if (media == null) {
            return null;
        }
        // Thumbnails try tinygif, nanogif, then gif; taps try gif first. A result with only
        // nanogif gives the nanogif URL for both paths.
        Gif[] order = thumbnail
                ? new Gif[]{media.getTinygif(), media.getNanogif(), media.getGif()}
                : new Gif[]{media.getGif(), media.getTinygif(), media.getNanogif()};
        for (Gif gif : order) {
            if (gif != null && gif.getUrl() != null) {
                return gif.getUrl();
            }
        }
        return null;
    }

    @NonNull
    @Override
    public GifViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v = inflater.inflate(R.layout.page_image_item, viewGroup, false);
        return new GifViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull GifViewHolder viewHolder, int position) {
        try {
            // A new spinner for each bind, shown until Glide replaces it with the image.
            CircularProgressDrawable drawable = new CircularProgressDrawable(context);
            drawable.setStrokeWidth(5f);
            drawable.setCenterRadius(30f);
            drawable.start();

            Glide.with(context)
                    .load(url(items.get(position), true))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(drawable)
                    .into(viewHolder.imageView);
        } catch (Exception e) {
            // Any bind failure is only printed and does not propagate out of the adapter.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public class GifViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        GifViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time because it can shift after binding.
                    // NO_POSITION (-1) and indexes past a list that has since shrunk are ignored.
                    int position = getBindingAdapterPosition();
                    if (items == null || position < 0 || position >= items.size()) {
                        return;
                    }
                    String url = url(items.get(position), false);
                    // A result with no usable rendition ignores the tap.
                    if (url != null) {
                        listener.onSelected(url);
                    }
                }
            });
        }
    }
}
