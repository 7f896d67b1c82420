package ja.burhanrashid52.photoeditor;

import android.graphics.Point;

/**
 * One input of an animated sticker: a file (GIF or still image) drawn at a size and position in
 * the 512x512 sticker (ffmpeg's scale and overlay values).
 */
public class Anim {

    private final String path;
    private final int w;
    private final int h;
    private final Point position;

    /**
     * Values are stored as given; nothing checks them against the 512x512 sticker.
     */
    public Anim(String path, int w, int h, Point position) {
        this.path = path;
        this.w = w;
        this.h = h;
        this.position = position;
    }

    public String getPath() {
        return path;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    /**
     * Returns the stored Point itself, so a change by the caller is seen here too.
     */
    public Point getPosition() {
        return position;
    }
}
