package galvorio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP GET helpers (HttpURLConnection). Every method blocks: call it off the main thread.
 * A status outside 2xx is an IOException.
 */
public final class HttpUtils {
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private HttpUtils() {
    }

    /** The body of a GET as UTF-8 text ("" for an empty answer). */
    public static String get(String url) throws IOException {
        return new String(getBytes(url), StandardCharsets.UTF_8);
    }

    /** The body of a GET as bytes. */
    public static byte[] getBytes(String url) throws IOException {
        HttpURLConnection conn = open(url);
        // The stream is closed before disconnect runs in finally.
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Downloads the body of a GET into {@code file} (parent folders are made); a failed download
     * leaves no file behind. Returns the file.
     */
    public static File download(String url, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // If mkdirs fails, opening the file below throws.
            parent.mkdirs();
        }
        HttpURLConnection conn = open(url);
        // ok turns true only after the whole body was copied, so a partial file is deleted as
        // well.
        boolean ok = false;
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
            ok = true;
        } finally {
            conn.disconnect();
            if (!ok) {
                file.delete();
            }
        }
        return file;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        // HttpURLConnection does not follow redirects between http and https; such a 3xx ends as
        // an IOException below.
        conn.setInstanceFollowRedirects(true);
        // Connects and sends the request; network failures throw here.
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            // The caller never receives conn on this path, so it is disconnected here.
            conn.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return conn;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }
}
