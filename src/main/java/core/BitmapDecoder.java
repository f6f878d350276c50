/*
 * Decodes image bytes into bitmaps through one shared instance and memoizes the results in an LRU
 * cache keyed by byte length and content hash.
 */
package core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.util.Arrays;

/**
 * 头像字节解码，解码结果按内容缓存（同一张图不重复解码）
 */
public class BitmapDecoder {
    private static BitmapDecoder instance;
    /**
     * Capacity is one thirty-second of the heap limit, counted in bitmap bytes by sizeOf; a 256 MB
     * limit allows about 8 MB of bitmaps.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 32)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static synchronized BitmapDecoder getInstance(Context context) {
        if (instance == null) instance = new BitmapDecoder();
        return instance;
    }

    public Bitmap decode(byte[] bytes) {
        String key = bytes.length + ":" + Arrays.hashCode(bytes);
        Bitmap cached = cache.get(key);
        if (cached != null && !cached.isRecycled()) return cached;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Undecodable bytes give null, which is returned but never cached.
        if (bitmap != null) cache.put(key, bitmap);
        return bitmap;
    }
}
