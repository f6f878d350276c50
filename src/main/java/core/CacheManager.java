/*
 * Eagerly created singleton with no state or behaviour of its own.
 */
package core;

/**
 * 缓存管理（Utils 只取其单例）
 */
public class CacheManager {
    private static final CacheManager INSTANCE = new CacheManager();

    public static CacheManager getInstance() {
        return INSTANCE;
    }
}
