// 替身（stand-in）：Glide（4.x 以 aar 发布，其 androidx 依赖要逐个解包才能进构建）。
// 内存缓存为空（本项目不经 Glide 加载）；磁盘缓存是 Glide 默认的 cacheDir/image_manager_disk_cache，clearDiskCache 像 Glide 一样只许在后台线程调用。
package com.bumptech.glide;

import android.content.Context;
import android.os.Looper;

import java.io.File;

public class Glide {
    private static Glide glide;
    private final File diskCacheDir;

    private Glide(Context context) {
        diskCacheDir = new File(context.getCacheDir(), "image_manager_disk_cache");
    }

    public static synchronized Glide get(Context context) {
        if (glide == null) glide = new Glide(context.getApplicationContext());
        return glide;
    }

    public static RequestManager with(Context context) {
        get(context);
        return new RequestManager();
    }

    /**
     * No main-thread check here, unlike Glide, whose clearMemory throws when called off the main
     * thread.
     */
    public void clearMemory() {
    }

    public void clearDiskCache() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalArgumentException("You must call this method on a background thread");
        }
        File[] files = diskCacheDir.listFiles();
        if (files != null) for (File f : files) f.delete();
    }
}
