package tenor.data;

import java.util.List;

/**
 * One GIF of a Tenor v1 answer: its id, title and the list of media objects (Tenor sends one
 * {@link Media} in the list, holding the formats).
 */
public class Result {
    private String id;
    private String title;
    private List<Media> media;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Media> getMedia() {
        return media;
    }

    public void setMedia(List<Media> media) {
        this.media = media;
    }

    /** The first media object, or null when the result has none. */
    public Media getFirstMedia() {
        // Covers both a missing list and an empty one, so callers only need a null check before
        // reading the formats.
        return media != null && !media.isEmpty() ? media.get(0) : null;
    }
}
