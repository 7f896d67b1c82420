// Stand-in for Glide's WebP integration WebpImage: reads the frame count and frame durations from
// the WebP file's RIFF chunks (one ANMF chunk per animation frame; a still WebP has one frame).
package com.bumptech.glide.integration.webp;

import java.util.ArrayList;
import java.util.List;

public class WebpImage {
    private final int[] frameDurations;

    private WebpImage(int[] frameDurations) {
        this.frameDurations = frameDurations;
    }

    public static WebpImage create(byte[] data) {
        if (data.length < 12 || !fourCc(data, 0).equals("RIFF") || !fourCc(data, 8).equals("WEBP")) {
            throw new IllegalArgumentException("not a WebP file");
        }
        List<Integer> durations = new ArrayList<>();
        int pos = 12;
        while (pos + 8 <= data.length) {
            String id = fourCc(data, pos);
            int size = (data[pos + 4] & 0xff) | (data[pos + 5] & 0xff) << 8
                    | (data[pos + 6] & 0xff) << 16 | (data[pos + 7] & 0xff) << 24;
            int payload = pos + 8;
            if (id.equals("ANMF") && payload + 15 <= data.length) {
                durations.add((data[payload + 12] & 0xff) | (data[payload + 13] & 0xff) << 8
                        | (data[payload + 14] & 0xff) << 16);
            }
            if (size < 0) {
                break;
            }
            pos = payload + size + (size & 1);
        }
        int[] result;
        if (durations.isEmpty()) {
            result = new int[]{0};
        } else {
            result = new int[durations.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = durations.get(i);
            }
        }
        return new WebpImage(result);
    }

    private static String fourCc(byte[] data, int offset) {
        return new String(data, offset, 4, java.nio.charset.StandardCharsets.US_ASCII);
    }

    public int getFrameCount() {
        return frameDurations.length;
    }

    public int[] getFrameDurations() {
        return frameDurations.clone();
    }

    public void dispose() {
    }
}
