package uk.co.evrirel.vision.ws.imageloader;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps in memory, keyed by URL, holding at most maxSize bytes of pixels in total. When a put
 * goes over the limit the largest bitmaps are dropped first. Safe to use from several threads.
 */
public class LargestLimitedCache {

    private final int maxSize;
    private final Map<String, Bitmap> bitmaps = new HashMap<>();
    private long size;

    public LargestLimitedCache(int maxSize) {
        this.maxSize = maxSize;
    }

    public synchronized Bitmap get(String key) {
        return bitmaps.get(key);
    }

    public synchronized void put(String key, Bitmap bitmap) {
        Bitmap previous = bitmaps.put(key, bitmap);
        if (previous != null) {
            size -= previous.getByteCount();
        }
        size += bitmap.getByteCount();
        while (size > maxSize) {
            removeLargest();
        }
    }

    public synchronized void clear() {
        bitmaps.clear();
        size = 0;
    }

    private void removeLargest() {
        String largestKey = null;
        int largestSize = -1;
        for (Map.Entry<String, Bitmap> entry : bitmaps.entrySet()) {
            if (entry.getValue().getByteCount() > largestSize) {
                largestKey = entry.getKey();
                largestSize = entry.getValue().getByteCount();
            }
        }
        bitmaps.remove(largestKey);
        size -= largestSize;
    }
}
