/*
 * Lists the font files found under assets/fonts once, when the adapter is built, and shows one row
 * per font, drawn in that font. Only .ttf and .otf files are kept, sorted by name with Chewy.ttf
 * moved to the front, and each is stored as its asset path. Binding a row loads the typeface on
 * first use and caches it, then shows either the preview text or the font's name, with a star on
 * premium positions. A tap sends the row's asset path and position to the listener set at that
 * time.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fonts of assets/fonts, one row each, showing the preview text in that font. Tapping a row
 * reports the font's asset path ("fonts/Name.ttf") and position to the listener.
 *
 * Order and premium rule: the default font (Chewy.ttf) comes first, the others follow sorted by
 * file name. The first FREE_FONTS rows are free; every font from position FREE_FONTS on is
 * premium.
 */
public class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.FontViewHolder> {

    public static final String TAG = LogTagHolder.class.getSimpleName();

    private static final String FONT_DIR = "fonts";
    private static final String DEFAULT_FONT = "Chewy.ttf";
    /**
     * Positions 0, 1 and 2 are free. When Chewy.ttf is present it sits at position 0, so it is
     * always free.
     */
    private static final int FREE_FONTS = 3;

    private final Context context;
    private final List<String> fonts = new ArrayList<>();
    /**
     * Caches each typeface by asset path. A font that fails to load is cached as Typeface.DEFAULT,
     * so it is not read again.
     */
    private final Map<String, Typeface> typefaces = new HashMap<>();
    /**
     * May be null or empty; either way each row then shows the font's name.
     */
    private String previewText;
    private OnFontSelectedListener listener;

    public interface OnFontSelectedListener {
        /**
         * font is the asset path, e.g. "fonts/Chewy.ttf", as Typeface.createFromAsset takes it.
         */
        void onFontSelected(String font, int position);
    }

    public FontListAdapter(Context context, String previewText) {
        this.context = context;
        this.previewText = previewText;
        // Runs once; the list never changes afterwards, so positions stay stable and nothing needs
        // to be notified.
        loadFonts();
    }

    private void loadFonts() {
        List<String> names = new ArrayList<>();
        try {
            // If listing fails, the exception is logged below and the adapter has zero rows.
            String[] files = context.getAssets().list(FONT_DIR);
            if (files != null) {
                for (String file : files) {
                    // Only the extension check ignores case, so "A.TTF" is accepted; the name is
                    // kept with its original case.
                    String lower = file.toLowerCase();
                    if (lower.endsWith(".ttf") || lower.endsWith(".otf")) {
                        names.add(file);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot list fonts", e);
        }
        // Natural String order is case-sensitive, so "Zed.ttf" sorts before "abc.ttf".
        Collections.sort(names);
        // remove returns true only when Chewy.ttf is listed with that exact case. For example,
        // [Abel.ttf, Chewy.ttf, Lobster.otf] becomes [Chewy.ttf, Abel.ttf, Lobster.otf].
        if (names.remove(DEFAULT_FONT)) {
            names.add(0, DEFAULT_FONT);
        }
        for (String name : names) {
            // The "fonts/Name.ttf" form is what createFromAsset and the listener take.
            fonts.add(FONT_DIR + "/" + name);
        }
    }

    public void setOnFontSelectedListener(OnFontSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows text in every row; an empty text shows each font's name instead.
     */
    public void setPreviewText(String text) {
        this.previewText = text;
        // Every row's text may change, so all rows are bound again.
        notifyDataSetChanged();
    }

    /**
     * Premium fonts are all but the first FREE_FONTS of the list.
     */
    public boolean isPremiumFont(int position) {
        // There is no upper bound check; any position from 3 up counts as premium.
        return position >= FREE_FONTS;
    }

    private Typeface typefaceFor(String font) {
        Typeface typeface = typefaces.get(font);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), font);
            } catch (Exception e) {
                Log.e(TAG, "cannot read font " + font, e);
                typeface = Typeface.DEFAULT;
            }
            typefaces.put(font, typeface);
        }
        return typeface;
    }

    private static String fontName(String font) {
        // For example, "fonts/Lobster.otf" becomes "Lobster.otf", then "Lobster". Because dot must
        // be above 0, a name such as ".otf" is kept whole.
        String name = font.substring(font.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds. At density 2.0, dp(12) gives 24.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    @NonNull
    @Override
    public FontViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView textView = new TextView(parent.getContext());
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setPadding(dp(12), dp(8), dp(12), dp(8));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER);
        textView.setMaxLines(1);
        // Together with one line and END ellipsizing, text wider than 180dp is cut with an
        // ellipsis.
        textView.setMaxWidth(dp(180));
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setCompoundDrawablePadding(dp(4));
        return new FontViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull FontViewHolder holder, int position) {
        String font = fonts.get(position);
        holder.textView.setTypeface(typefaceFor(font));
        // The content description is always the font name, so accessibility services announce the
        // font even when preview text is shown.
        holder.textView.setText(TextUtils.isEmpty(previewText) ? fontName(font) : previewText);
        // a star marks the premium fonts
        holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                isPremiumFont(position) ? android.R.drawable.star_on : 0, 0);
        holder.textView.setContentDescription(fontName(font));
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    public class FontViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        FontViewHolder(TextView itemView) {
            super(itemView);
            textView = itemView;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // During layout changes the position can be NO_POSITION, and such a tap is
                    // ignored.
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        listener.onFontSelected(fonts.get(position), position);
                    }
                }
            });
        }
    }
}
