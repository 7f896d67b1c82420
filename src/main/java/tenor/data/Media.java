/*
 * Plain holder for three Gif renditions of one result, named gif, nanogif and tinygif; each stays
 * null until it is set.
 */
package tenor.data;

public class Media {
    private Gif gif;
    private Gif nanogif;
    private Gif tinygif;

    public Gif getGif() {
        return gif;
    }

    public Gif getNanogif() {
        return nanogif;
    }

    public Gif getTinygif() {
        return tinygif;
    }

    public void setGif(Gif gif) {
        this.gif = gif;
    }

    public void setNanogif(Gif nanogif) {
        this.nanogif = nanogif;
    }

    public void setTinygif(Gif tinygif) {
        this.tinygif = tinygif;
    }
}
