/*
 * Keeps one shared instance holding an in-memory bitmap cache measured in bytes. On a cache miss,
 * loadImage starts a new thread that reads the whole source, decodes only the image bounds, picks
 * a sample factor, decodes the image, caches it and posts it to the main thread.
 */
package player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * 图片缓存：封面/头像按 url 和尺寸缓存在内存里；未命中时在后台线程（给定优先级）加载网络或本地图片，
 * 按目标尺寸采样解码，回到主线程设置到 ImageView
 */
public class PlayerSession {
    private static final String TAG = "ImageCacheManager";
    private static volatile PlayerSession instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The budget is in bytes because sizeOf returns byte counts, so a 256 MB heap limit gives 16
     * MB.
     */
    private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * Double-checked locking; the volatile field makes a fully constructed instance visible to
     * other threads.
     */
    public static PlayerSession getInstance(Context context) {
        if (instance == null) {
            synchronized (PlayerSession.class) {
                if (instance == null) instance = new PlayerSession();
            }
        }
        return instance;
    }

    public void loadImage(ImageView view, String url, int width, int height, boolean isSrc, int priority) {
        // One url at two target sizes is cached twice, e.g. "a.jpg@100x100" and "a.jpg@200x200".
        String key = url + "@" + width + "x" + height;
        Bitmap cached = memoryCache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        Thread loader = new Thread(() -> {
            // Paths starting with "/" are read as local files; anything else is opened as a URL.
            try (InputStream in = url.startsWith("/") ? new FileInputStream(url) : new URL(url).openStream()) {
                byte[] bytes = in.readAllBytes();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                options.inSampleSize = 1;
                // Doubles the factor while the halved image still covers the target. A 1000x800
                // source with a 200x200 target gets 4, giving 250x200. A zero or negative target
                // size keeps 1.
                while (width > 0 && height > 0 && options.outWidth / (options.inSampleSize * 2) >= width
                        && options.outHeight / (options.inSampleSize * 2) >= height) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // Null means the bytes did not decode, so nothing is cached or shown.
                if (bitmap == null) return;
                memoryCache.put(key, bitmap);
                // ImageView must be updated on the main thread.
                mainHandler.post(() -> view.setImageBitmap(bitmap));
            } catch (Exception e) {
                Log.e(TAG, "load image failed: " + url + " " + e.getMessage());
            }
        }, "image-loader");
        // Thread.setPriority throws IllegalArgumentException outside 1 to 10.
        loader.setPriority(priority);
        loader.start();
    }

    public void clearMemory() {
        memoryCache.evictAll();
    }

    public void trimMemory() {
        // Evicts least recently used entries until the total is at most half the budget.
        memoryCache.trimToSize(memoryCache.maxSize() / 2);
    }
}
