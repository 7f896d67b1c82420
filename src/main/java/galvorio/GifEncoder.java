package galvorio;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Writes an animated GIF89a, one full-size frame at a time: start, addFrame for every frame,
 * finish. Colours come from ColorQuantizer (or an exact table when a frame has few colours) and
 * pixel data is compressed with LzwEncoder.
 *
 * The first frame sets the image size; every frame is of that size. A pixel with alpha below 128
 * becomes the frame's transparent index. Every frame is written with disposal 2 (restore to
 * background), so an area a frame leaves transparent shows nothing of the frames before it.
 */
public class GifEncoder {

    private static final int QUALITY = 10; // ColorQuantizer sample factor: 1 best, 30 fastest

    private int width;
    private int height;
    private int delay = 0; // frame delay in hundredths of a second
    private int repeat = -1; // -1 writes no loop extension, 0 loops forever
    private boolean started = false;
    private boolean firstFrame = true;
    private OutputStream out;

    private byte[] indexedPixels; // colour table index of every pixel of the current frame
    private byte[] colorTab; // r, g, b triplets of the current frame, 256 entries
    private boolean hasTransparency;
    private int transIndex;

    /**
     * Sets the delay from a frame rate, so 10 fps gives 100 ms a frame. Zero is ignored.
     */
    public void setFrameRate(float fps) {
        if (fps != 0f) {
            // Rounded to hundredths: 10 fps gives 10 (100 ms), 30 fps gives 3 (30 ms).
            delay = Math.round(100f / fps);
        }
    }

    /**
     * Number of times the animation plays; 0 loops forever. Negative values write no loop
     * extension, so the animation plays once. Must be set before the first frame.
     */
    public void setRepeat(int iter) {
        repeat = iter;
    }

    /**
     * Writes the GIF header to the stream. The stream is flushed but not closed by finish.
     */
    public boolean start(OutputStream os) {
        if (os == null) {
            return false;
        }
        out = os;
        // Reset so a reused encoder writes the screen descriptor and global table again.
        firstFrame = true;
        try {
            writeString("GIF89a");
            started = true;
        } catch (IOException e) {
            e.printStackTrace();
            started = false;
        }
        return started;
    }

    /**
     * Adds one frame. Returns false when the encoder was not started, the bitmap is null or
     * recycled, or writing fails.
     */
    public boolean addFrame(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || !started) {
            return false;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        try {
            if (firstFrame) {
                // GIF stores sizes in 16 bits, so longer sides are capped at 65535.
                width = Math.min(w, 0xFFFF);
                height = Math.min(h, 0xFFFF);
            }
            // Must run before anything is written: the palette and the graphic control extension
            // use the table and transparent index it builds.
            analyzePixels(argb);
            if (firstFrame) {
                writeLogicalScreenDescriptor();
                writePalette();
                // The loop extension has to follow the global colour table and come before the
                // first image, so it is written with the first frame only.
                if (repeat >= 0) {
                    writeNetscapeExt();
                }
            }
            writeGraphicControlExt();
            writeImageDescriptor();
            // Each frame's colours are computed separately, so later frames carry their own table;
            // the first frame's table is the global one.
            if (!firstFrame) {
                writePalette(); // local colour table
            }
            // Colour depth 8 matches the 256-entry tables.
            new LzwEncoder(width, height, indexedPixels, 8).encode(out);
            firstFrame = false;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Frees the frame buffers even when writing failed.
            indexedPixels = null;
            colorTab = null;
        }
    }

    /**
     * Writes the trailer and flushes the stream. Returns false when nothing was started, no frame
     * was added (the output would not be a valid GIF), or writing fails.
     */
    public boolean finish() {
        if (!started) {
            return false;
        }
        // The trailer is written even without frames, but the result is then false.
        boolean ok = !firstFrame;
        started = false;
        try {
            out.write(0x3b); // gif trailer
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            ok = false;
        }
        out = null;
        firstFrame = true;
        return ok;
    }

    private static boolean isOpaque(int argb) {
        // Alpha 128 and above counts as opaque; anything lower becomes the transparent index.
        return (argb >>> 24) >= 128;
    }

    /**
     * Builds the colour table and the index of every pixel. Frames with at most 256 colours (255
     * when a transparent index is needed) get their exact colours; others are quantized.
     */
    private void analyzePixels(int[] argb) {
        int n = argb.length;
        indexedPixels = new byte[n];
        colorTab = new byte[3 * 256];

        int opaque = 0;
        for (int p : argb) {
            if (isOpaque(p)) {
                opaque++;
            }
        }
        hasTransparency = opaque < n;
        transIndex = 0;

        // When transparency is needed, 255 keeps one index free for it.
        if (!exactColors(argb, hasTransparency ? 255 : 256)) {
            quantize(argb, opaque);
        }

        // Transparent pixels are set last, after both the exact and the quantized paths have left
        // them at 0.
        if (hasTransparency) {
            byte t = (byte) transIndex;
            for (int i = 0; i < n; i++) {
                if (!isOpaque(argb[i])) {
                    indexedPixels[i] = t;
                }
            }
        }
    }

    /**
     * Fills the table with the frame's own colours when there are at most maxColors of them. The
     * transparent index is then the first free entry.
     */
    private boolean exactColors(int[] argb, int maxColors) {
        HashMap<Integer, Integer> indexes = new HashMap<>();
        // Remembers the last colour, so a run of equal pixels skips the map lookup.
        int last = -1;
        int lastIndex = 0;
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            if (!isOpaque(p)) {
                continue;
            }
            int rgb = p & 0xFFFFFF;
            if (rgb != last) {
                Integer index = indexes.get(rgb);
                if (index == null) {
                    if (indexes.size() >= maxColors) {
                        return false;
                    }
                    index = indexes.size();
                    indexes.put(rgb, index);
                    colorTab[index * 3] = (byte) (rgb >> 16);
                    colorTab[index * 3 + 1] = (byte) (rgb >> 8);
                    colorTab[index * 3 + 2] = (byte) rgb;
                }
                last = rgb;
                lastIndex = index;
            }
            indexedPixels[i] = (byte) lastIndex;
        }
        transIndex = indexes.size(); // below 256 whenever transparency is needed
        return true;
    }

    /**
     * Quantizes the opaque pixels to 256 colours. When the frame needs a transparent index, the
     * least used entry (an unused one if any) is freed for it and its pixels move to their nearest
     * other colour.
     */
    private void quantize(int[] argb, int opaque) {
        // ColorQuantizer takes b, g, r bytes of the opaque pixels only, so transparent pixels do
        // not pull the palette. This path is reached only with more than 255 opaque colours, so
        // the array is never empty.
        byte[] bgr = new byte[opaque * 3];
        int k = 0;
        for (int p : argb) {
            if (isOpaque(p)) {
                bgr[k++] = (byte) p;
                bgr[k++] = (byte) (p >> 8);
                bgr[k++] = (byte) (p >> 16);
            }
        }
        ColorQuantizer quantizer = new ColorQuantizer(bgr, bgr.length, QUALITY);
        byte[] map = quantizer.process(); // b, g, r triplets
        for (int i = 0; i < 256; i++) {
            // The quantizer's b, g, r order is turned into the r, g, b order GIF expects.
            colorTab[i * 3] = map[i * 3 + 2];
            colorTab[i * 3 + 1] = map[i * 3 + 1];
            colorTab[i * 3 + 2] = map[i * 3];
        }

        int[] usage = new int[256];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            if (isOpaque(p)) {
                // searchIndex takes blue, green, red, the same order as the samples.
                int index = quantizer.searchIndex(p & 0xff, (p >> 8) & 0xff, (p >> 16) & 0xff);
                indexedPixels[i] = (byte) index;
                usage[index]++;
            }
        }

        if (!hasTransparency) {
            return;
        }
        int least = 0;
        // The loop stops at the first unused entry, since none can be used less.
        for (int i = 1; i < 256 && usage[least] > 0; i++) {
            if (usage[i] < usage[least]) {
                least = i;
            }
        }
        transIndex = least;
        // An unused entry needs no pixels moved.
        if (usage[least] == 0) {
            return;
        }
        // Each colour's replacement is searched once and reused for its other pixels.
        HashMap<Integer, Integer> moved = new HashMap<>();
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            if (isOpaque(p) && (indexedPixels[i] & 0xff) == least) {
                int rgb = p & 0xFFFFFF;
                Integer index = moved.get(rgb);
                if (index == null) {
                    index = closestColor(rgb, least);
                    moved.put(rgb, index);
                }
                indexedPixels[i] = (byte) (int) index;
            }
        }
    }

    /**
     * Nearest table entry to rgb by squared distance, skipping the entry exclude.
     */
    private int closestColor(int rgb, int exclude) {
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        // The start value is never the excluded entry, even if every distance ties.
        int best = exclude == 0 ? 1 : 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < 256; i++) {
            if (i == exclude) {
                continue;
            }
            int dr = r - (colorTab[i * 3] & 0xff);
            int dg = g - (colorTab[i * 3 + 1] & 0xff);
            int db = b - (colorTab[i * 3 + 2] & 0xff);
            int d = dr * dr + dg * dg + db * db;
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    private void writeLogicalScreenDescriptor() throws IOException {
        writeShort(width);
        writeShort(height);
        // global colour table of 2^(7+1) = 256 entries, colour resolution 8 bits, not sorted
        out.write(0x80 | 0x70 | 0x07);
        out.write(0); // background colour index
        out.write(0); // pixel aspect ratio: none given
    }

    private void writeNetscapeExt() throws IOException {
        out.write(0x21); // extension introducer
        out.write(0xff); // application extension label
        out.write(11); // block size
        writeString("NETSCAPE2.0");
        out.write(3); // sub-block size
        out.write(1); // loop sub-block id
        writeShort(repeat); // loop count, 0 = forever
        out.write(0); // block terminator
    }

    private void writeGraphicControlExt() throws IOException {
        out.write(0x21); // extension introducer
        out.write(0xf9); // graphic control label
        out.write(4); // data block size
        int disposal = 2; // restore to background: cleared areas stay clear in the next frame
        // Packed byte: disposal in bits 2 to 4 and the transparency flag in bit 0, so 2 << 2 | 1 =
        // 9.
        out.write((disposal << 2) | (hasTransparency ? 1 : 0));
        writeShort(delay);
        // Readers ignore this index when the transparency flag is clear.
        out.write(hasTransparency ? transIndex : 0);
        out.write(0); // block terminator
    }

    private void writeImageDescriptor() throws IOException {
        out.write(0x2c); // image separator
        writeShort(0); // left
        writeShort(0); // top
        writeShort(width);
        writeShort(height);
        if (firstFrame) {
            out.write(0); // uses the global colour table
        } else {
            out.write(0x80 | 0x07); // local colour table of 256 entries, not interlaced
        }
    }

    private void writePalette() throws IOException {
        out.write(colorTab, 0, colorTab.length);
    }

    private void writeShort(int value) throws IOException {
        // Little-endian, as GIF requires: 320 is written as 0x40, 0x01.
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            // Each char is cut to one byte, so only ASCII strings are written correctly.
            out.write((byte) s.charAt(i));
        }
    }
}
