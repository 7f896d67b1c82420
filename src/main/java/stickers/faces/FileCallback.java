/*
 * Callback interface that receives a finished File once it is ready.
 */
package stickers.faces;

import java.io.File;

public interface FileCallback {
    void onFileReady(File file);
}
