/*
 * Backs a RecyclerView of editing tools. The constructor fixes the list to four rows (Add, Gif,
 * Text, Emoji). onBindViewHolder fills in the label and icon for each row, and a tapped row
 * reports its ToolType to OnToolSelectedListener. The Gif row can also show a one-time
 * FancyShowCaseView highlight, gated by OneTimeFlags.
 */
package ui.tools;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import me.toptas.fancyshowcase.FancyShowCaseView;

import runnableapps.animatedstickers.R;

import fenlario.com.stickers.OneTimeFlags;

/**
 * Adapter for the list of editing tools
 */
public class ToolsAdapter extends RecyclerView.Adapter<ToolsAdapter.ToolViewHolder> {
    /**
     * Row order follows insertion order, and the click handler indexes this list by layout
     * position.
     */
    private List<ToolItem> items = new ArrayList<>();
    /**
     * Used by Glide and by the showcase builder and flag store during binding.
     */
    private org.ocpsoft.prettytime.StickerBaseActivity context;
    private OnToolSelectedListener listener;

    class ToolItem {
        private String label;
        private int iconRes;
        private ToolType type;

        ToolItem(String label, int iconRes, ToolType type) {
            this.label = label;
            this.iconRes = iconRes;
            this.type = type;
        }
    }

    class ToolViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView labelView;

        ToolViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.imgToolIcon);
            labelView = itemView.findViewById(R.id.txtTool);
            // A disabled view ignores clicks, so further taps within one second of a selection are
            // dropped. The listener must be non-null, because it is called without a check.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // turn off immediately
                    itemView.setEnabled(false);
                    itemView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            itemView.setEnabled(true);
                        }
                    }, 1000);
                    // getLayoutPosition maps the tapped row back to its ToolItem in items.
                    listener.onToolSelected(items.get(getLayoutPosition()).type);
                }
            });
        }
    }

    public ToolsAdapter(org.ocpsoft.prettytime.StickerBaseActivity context, OnToolSelectedListener onToolSelectedListener) {
        this.context = context;
        this.listener = onToolSelectedListener;

        items.add(new ToolItem("Add", R.drawable.ic_add_to_photos_black_24dp, ToolType.ADD));
        items.add(new ToolItem("Gif", R.drawable.gif_icon_white, ToolType.GIF));
        items.add(new ToolItem("Text", R.drawable.ic_text, ToolType.TEXT));
        items.add(new ToolItem("Emoji", R.drawable.ic_insert_emoticon, ToolType.EMOJI));
    }

    @NonNull
    @Override
    public ToolViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_editing_tools, parent, false);
        return new ToolViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ToolViewHolder holder, int position) {
        ToolItem item = items.get(position);

        holder.labelView.setText(item.label);
        holder.iconView.setImageResource(item.iconRes);
        // Loads an animated icon over the static resource for a row labelled Decor.
        if ("Decor".equals(item.label)) {
            Glide.with(context).load("file:///android_asset/icon/decor.gif").into(holder.iconView);
        }
        if ("Gif".equals(item.label)) {
            // The highlight is shown only when consumeFlag returns true for the gif key.
            if (new OneTimeFlags(context).consumeFlag("gif")) {
                new FancyShowCaseView.Builder(context).focusOn(holder.iconView).build().show();
            }
        } else {

            // Only rows other than Gif reset their label typeface; the Gif row keeps whatever
            // typeface it already has.
            holder.labelView.setTypeface(Typeface.DEFAULT);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnToolSelectedListener {
        void onToolSelected(ToolType toolType);
    }
}
