/*
 * RecyclerView adapter that shows one image per file name. Each bound row builds the file's store
 * URL through PageLoader.buildFileUrl and hands it to Glide with a spinning placeholder. A tap
 * passes the row's file name to the PageSelectListener. The list is held by reference and swapped
 * with setList, and the item count stays zero until a list is set.
 */
package app.pages;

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

import runnableapps.animatedstickers.R;

public class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageViewHolder> {

    private List<String> items;
    private LayoutInflater inflater;
    private PageSelectListener listener;
    private StickerBaseActivity context;

    public PageAdapter (StickerBaseActivity context, PageSelectListener listener) {
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }
    @NonNull
    @Override
    public PageAdapter.PageViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = inflater.inflate(R.layout.page_image_item, viewGroup, false);
        return new PageAdapter.PageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PageAdapter.PageViewHolder viewHolder, int position) {
        // Any exception from URL building or the Glide request is printed, and the row's view is
        // left as it was.
        String item = items.get(position);
        try {
            String url = PageLoader.buildFileUrl(item);

            CircularProgressDrawable drawable = new CircularProgressDrawable(context);
            drawable.setStrokeWidth(5f);
            drawable.setCenterRadius(30f);
            drawable.start();

            // DiskCacheStrategy.ALL keeps both the downloaded and the decoded image on disk, so
            // binding the same file name again does not refetch it from the store.
            Glide  .with(context)
                    .load(url)
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(drawable)
                    .into(viewHolder.imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        if (items == null) return 0;
        return items.size();
    }

    /**
     * Only replaces the reference and calls no notify method, so the RecyclerView sees the new
     * list only once it is notified or rebinds.
     */
    public void setList (List<String> items) {
        this.items = items;
    }

    public class PageViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        PageViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so the name matches the row's current
                    // place in items rather than its place when bound.
                    listener.onSelected(items.get(getLayoutPosition()));
                }
            });
        }
    }
}
