package tenor.data;

import java.util.List;

/**
 * One media format of a Tenor v1 result ("gif", "tinygif", "nanogif"): the file's url, its
 * size in pixels as {@code dims} [width, height], a still preview url and the byte size.
 */
public class Gif {
    private String url;
    private List<Integer> dims;
    private String preview;
    private long size;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Holds [width, height] in pixels when Tenor sends it, so index 0 is the width and index 1 the
     * height.
     */
    public List<Integer> getDims() {
        return dims;
    }

    public void setDims(List<Integer> dims) {
        this.dims = dims;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    /**
     * The file's size in bytes; stays 0 if it is never set.
     */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
