/*
 * Holds one media item's Uri with an int type, a MIME type and a date. It orders items newest
 * first and tells GIFs and MP4s apart by MIME type.
 */
package stickers.faces;

import android.net.Uri;

public class UriWrapper implements Comparable<UriWrapper> {

    private int type;
    private Uri uri;
    private String mimeType;

    private long date;

    public UriWrapper(int type, Uri uri, String mimeType, long date) {
        this.type = type;
        this.uri = uri;
        this.mimeType = mimeType;
        this.date = date;
    }

    @Override
    public int compareTo(UriWrapper other) {
        // Compares other with this, so sorting gives descending dates, newest first.
        return Long.valueOf(other.date).compareTo(Long.valueOf(this.date));
    }

    public int getType() {
        return type;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isGif() {
        // Case-insensitive substring match, so image/gif and IMAGE/GIF both count; a null MIME
        // type counts as neither.
        return mimeType != null && mimeType.toLowerCase().contains("gif");
    }

    public boolean isMp4() {
        return mimeType != null && mimeType.toLowerCase().contains("mp4");
    }

    @Override
    public String toString() {
        return "UriWrapper{" +
                "type=" + type +
                ", uri=" + uri +
                ", mimeType='" + mimeType + '\'' +
                ", date=" + date +
                '}';
    }
}
