package ja.burhanrashid52.photoeditor;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * What the editor's canvas turns into: the 512x512 still picture of all layers and, for an
 * animated sticker, the inputs (bottom first) ffmpeg overlays.
 */
public class PhotoEditorResult {

    private Bitmap bitmap;
    private List<Anim> layers;
    private boolean animated;

    public PhotoEditorResult(Bitmap bitmap, List<Anim> layers, boolean animated) {
        this.bitmap = bitmap;
        // A null list becomes a new empty ArrayList, so a freshly built result never returns null
        // from getLayers and callers can append to it.
        this.layers = layers == null ? new ArrayList<Anim>() : layers;
        this.animated = animated;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The inputs, bottom first; a mutable list (the caller appends to it).
     */
    public List<Anim> getLayers() {
        return layers;
    }

    public void setLayers(List<Anim> layers) {
        // Unlike the constructor, this stores null as given.
        this.layers = layers;
    }

    public boolean isAnimated() {
        return animated;
    }
}
