/*
 * Supplies a fixed palette of fourteen opaque colours as round swatch views for a RecyclerView and
 * passes the tapped colour to a single registered listener. The palette is copied into a list at
 * construction, and each adapter position maps to one colour. The view holder's click handler
 * looks up the colour by the holder's current adapter position, so binding and clicking both read
 * the same list.
 */
package ui.text;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of round colour swatches for the text dialog; tapping one reports its colour.
 */
public class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.ColorViewHolder> {

    /**
     * Order here is the display order; the 0xFF top byte makes every entry fully opaque.
     */
    private static final int[] COLORS = {
            Color.BLACK,
            Color.WHITE,
            0xFFFF3F34, // red
            0xFFFF861F, // orange
            0xFFFFEB3B, // yellow
            0xFF9ACD32, // yellow green
            0xFF4CAF50, // green (green_color_picker)
            0xFF01A368, // dark green
            0xFF76D7EA, // sky blue
            0xFF2196F3, // blue
            0xFF8359A3, // violet
            0xFFE91E63, // pink
            0xFF795548, // brown
            0xFF9E9E9E  // grey
    };

    private final Context context;
    /**
     * Filled once in the constructor and never changed afterwards, so a position keeps pointing at
     * the same colour for the adapter's whole life.
     */
    private final List<Integer> colors = new ArrayList<>();
    /**
     * May stay null, in which case taps are ignored.
     */
    private OnColorSelectedListener listener;

    public interface OnColorSelectedListener {
        void onColorSelected(int colorCode);
    }

    public FontListAdapter(Context context) {
        this.context = context;
        for (int color : COLORS) {
            colors.add(color);
        }
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Converts dp to whole pixels for the current screen density; at density 2.0, dp(36) gives 72
     * px and dp(1) gives 2 px.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    @NonNull
    @Override
    public ColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View swatch = new View(parent.getContext());
        // Each swatch is a 36 dp square with 4 dp on every side, so it occupies 44 dp of the row.
        int size = dp(36);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        swatch.setLayoutParams(params);
        return new ColorViewHolder(swatch);
    }

    @Override
    public void onBindViewHolder(@NonNull ColorViewHolder holder, int position) {
        // A fresh drawable on every bind keeps recycled swatches from sharing one mutable
        // background.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(colors.get(position));
        // a grey ring keeps white and black swatches visible on any background
        circle.setStroke(dp(1), Color.GRAY);
        holder.colorView.setBackground(circle);
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    public class ColorViewHolder extends RecyclerView.ViewHolder {
        final View colorView;

        ColorViewHolder(View itemView) {
            super(itemView);
            colorView = itemView;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read again on each tap because it can shift after binding;
                    // NO_POSITION (-1) shows up while the item is being removed or laid out again,
                    // and skipping it keeps colors.get from throwing.
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        listener.onColorSelected(colors.get(position));
                    }
                }
            });
        }
    }
}
