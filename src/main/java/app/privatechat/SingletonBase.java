package app.privatechat;

import logging.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * 单例基类
 *
 * <p>提供统一的单例管理功能
 *
 * <p>设计目标:
 *
 * <ol>
 *   <li>提供类型安全的单例获取方法
 *   <li>支持线程安全的延迟初始化
 *   <li>提供统一的初始化标记管理
 * </ol>
 */
public abstract class SingletonBase {

  /** 单例实例存储 Key: Class, Value: Object */
  public static final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

  /** 初始化标记 */
  public final AtomicBoolean initialized = new AtomicBoolean(false);

  /**
   * 获取或创建单例实例
   *
   * <p>使用 DCL (Double-Checked Locking) 模式确保线程安全
   *
   * @param clazz 目标类型
   * @param supplier 实例创建工厂
   * @param <T> 类型参数
   * @return 单例实例
   */
  @SuppressWarnings("unchecked")
  public static <T> T getOrCreate(Class<T> clazz, Supplier<T> supplier) {
    Object instance = instances.get(clazz);
    if (instance == null) {
      synchronized (clazz) {
        instance = instances.get(clazz);
        if (instance == null) {
          Logger.debug("Creating singleton instance for: " + clazz.getSimpleName());
          instance = supplier.get();
          instances.put(clazz, instance);
          logSingletonCreated(clazz);
        }
      }
    }
    return (T) instance;
  }

  /**
   * 记录单例创建日志
   *
   * @param clazz 被创建的类型
   */
  public static void logSingletonCreated(Class<?> clazz) {
    Logger.info("=== Singleton Instance Created ===");
    Logger.info("Class: " + clazz.getName());
    Logger.info("Total instances: " + instances.size());
    Logger.info("Thread: " + Thread.currentThread().getName());
    Logger.info("================================");
  }

  /**
   * 尝试初始化
   *
   * @return 是否为首次初始化
   */
  public boolean tryInitialize() {
    boolean wasFirst = initialized.compareAndSet(false, true);
    if (!wasFirst) {
      Logger.warn(this.getClass().getSimpleName() + " already initialized");
    }
    return wasFirst;
  }

  /**
   * 检查是否已初始化
   *
   * @return true 如果已初始化
   */
  public boolean isInitialized() {
    return initialized.get();
  }
}
