package fenlario.com.stickers;

import android.graphics.Color;
import android.view.Gravity;

import java.io.Serializable;

/**
 * The text sticker TextActivity composes. It travels as the "selectedText" result extra and as
 * PremiumActivity's "text" extra.
 *
 * The fields are paired by use, not by name (see TextActivity.refreshPreview), and the pairing
 * must stay:
 * - color is the fill colour;
 * - alignment holds the outline (stroke) colour;
 * - lineSpacing holds the outline width;
 * - strokeWidth holds the gravity (Gravity.LEFT, CENTER or RIGHT);
 * - textSize is the text size in sp;
 * - fontPath is the font's path inside the assets, e.g. "fonts/Chewy.ttf".
 */
public class TextStyle implements Serializable {

    /**
     * Changing it makes styles serialized with the old value unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Equals the asset path FontListAdapter reports for Chewy.ttf, its first row when that font is
     * present.
     */
    public static final String DEFAULT_FONT = "fonts/Chewy.ttf";

    private String text = "";
    private String fontPath = DEFAULT_FONT;
    private int color = Color.WHITE; // fill colour
    private int alignment = Color.BLACK; // outline colour
    private float lineSpacing = 2.0f; // outline width
    private int strokeWidth = Gravity.CENTER; // gravity
    /**
     * renderText applies it in sp, so it follows the user's font scale.
     */
    private float textSize = 45.0f; // sp

    public TextStyle() {
    }

    /**
     * A field-by-field copy. The only references copied are Strings, which are immutable, so the
     * two styles share nothing changeable.
     */
    public TextStyle(TextStyle other) {
        this.text = other.text;
        this.fontPath = other.fontPath;
        this.color = other.color;
        this.alignment = other.alignment;
        this.lineSpacing = other.lineSpacing;
        this.strokeWidth = other.strokeWidth;
        this.textSize = other.textSize;
    }

    public String getText() {
        return text;
    }

    /**
     * Null is accepted; EditorBaseActivity treats null and "" alike as empty text.
     */
    public void setText(String text) {
        this.text = text;
    }

    public String getFontPath() {
        return fontPath;
    }

    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }

    /**
     * The fill colour.
     */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * The outline colour (paired by use, see the class comment).
     */
    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /**
     * The outline width (paired by use, see the class comment).
     */
    public float getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    /**
     * The gravity (paired by use, see the class comment).
     */
    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        // Takes a Gravity value, not a width.
        this.strokeWidth = strokeWidth;
    }

    /**
     * The text size in sp.
     */
    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }
}
