/*
 * Parcelable handle to one sticker image file that also carries its file name, an emoji list and a
 * size, so it can travel in Intent extras. writeToParcel and the Parcel constructor use the same
 * field order: absolute path, file name, emojis, size.
 */
package fenlario.com.stickers;

import galvorio.FileUtils;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class StickerFile implements Parcelable {
    List<String> emojis;
    String fileName;
    long size;
    private File file;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either side alone
     * would shift every later field.
     */
    protected StickerFile(Parcel in) {
        file = new File(in.readString());
        fileName = in.readString();
        emojis = in.createStringArrayList();
        size = in.readLong();
    }

    /**
     * fileName is taken from the file itself, the emoji list starts empty and size stays 0.
     */
    public StickerFile(File file) {
        this.file = file;
        this.fileName = file.getName();
        emojis = new ArrayList<>();
    }

    public void delete() {
        // The result of File.delete is ignored, so a missing file is not reported.
        file.delete();
    }

    public File getFile() {
        return file;
    }

    /**
     * Any failure while probing the file counts as not animated rather than being thrown.
     */
    public boolean isAnimated () {
        try {
            return FileUtils.isAnimatedWebp(file);
        } catch (Exception e) {
            return false;
        }
    }

    public static final Creator<StickerFile> CREATOR = new Creator<StickerFile>() {
        @Override
        public StickerFile createFromParcel(Parcel in) {
            return new StickerFile(in);
        }

        @Override
        public StickerFile[] newArray(int size) {
            return new StickerFile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(file.getAbsolutePath());
        dest.writeString(fileName);
        dest.writeStringList(emojis);
        dest.writeLong(size);
    }
}
