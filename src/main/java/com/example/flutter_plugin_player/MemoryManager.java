/*
 * Watches heap use of the app process and, when use crosses set fractions of the maximum heap,
 * runs a chain of cleanup strategies off the main thread. A single instance, built on first
 * request, computes byte thresholds, registers the built-in strategies and starts three monitors
 * plus a stats log on the shared scheduler. Every five seconds the level monitor takes a snapshot,
 * maps used bytes to a level, posts level changes to listeners on the main thread and, at WARNING
 * or above, starts a cleanup. An atomic flag lets only one cleanup run at a time; it runs the
 * strategies in list order, measures the bytes freed and reports the result to the statistics and
 * to listeners.
 */
package com.example.flutter_plugin_player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import player.PlayerSession;
import player.TaskScheduler;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 增强版内存管理器
 * 展示多种内存监控和优化技术
 */
public class MemoryManager {

    /**
     * Volatile so that a thread which sees the field non-null in getInstance also sees a fully
     * built manager.
     */
    private static volatile MemoryManager instance;
    /**
     * Holds the application context, so the long-lived singleton does not keep the caller's
     * context alive; image cleanup passes it to PlayerSession.
     */
    private final Context context;
    private final TaskScheduler executor;
    private final Handler mainHandler;

    // 内存阈值配置（根据设备动态调整）
    private long maxMemory;
    /**
     * Byte limits on used heap (total minus free), fixed once at construction from the maximum
     * heap.
     */
    private long warningThreshold;
    private long criticalThreshold;

    // 监控组件
    private final MemoryLevelMonitor levelMonitor;
    private final GcMonitor gcMonitor;
    private final LeakDetector leakDetector;

    // 清理策略
    private final List<CleanupStrategy> strategies;

    // 状态控制
    private final AtomicBoolean cleanupRunning = new AtomicBoolean(false);

    // 事件监听
    private final Set<MemoryListener> listeners = Collections.synchronizedSet(new HashSet<>());

    // 统计信息
    private final MemoryStats stats;

    /**
     * Thresholds, stats and the strategy list must exist before startMonitoring schedules the
     * ticks that read them.
     */
    private MemoryManager(Context context) {
        this.context = context.getApplicationContext();
        this.executor = TaskScheduler.getInstance();
        this.mainHandler = new Handler(Looper.getMainLooper());

        // 初始化内存阈值
        initThresholds();

        // 初始化监控器
        this.levelMonitor = new MemoryLevelMonitor();
        this.gcMonitor = new GcMonitor();
        this.leakDetector = new LeakDetector();

        // 初始化策略列表
        this.strategies = new CopyOnWriteArrayList<>();
        this.stats = new MemoryStats();

        // 注册默认策略
        registerStrategies();

        // 开始监控
        startMonitoring();
    }

    /**
     * The lock is taken only while the instance is unset. Only the first call's context is used;
     * later calls ignore their argument.
     */
    public static MemoryManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MemoryManager.class) {
                if (instance == null) {
                    instance = new MemoryManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 初始化内存阈值（根据最大堆内存动态调整）
     */
    private void initThresholds() {
        Runtime runtime = Runtime.getRuntime();
        maxMemory = runtime.maxMemory();

        // 根据最大堆内存设置阈值
        warningThreshold = (long)(maxMemory * 0.7);   // 70%
        // Example with a 512 MB maximum (536870912 bytes): warning is 375809638 bytes and critical
        // is 456340275 after truncation, logged as 358 MB and 435 MB by integer division.
        criticalThreshold = (long)(maxMemory * 0.85); // 85%

        Log.i("EnhancedMemoryManager", String.format(
                "Memory thresholds - Max: %dMB, Warning: %dMB, Critical: %dMB",
                maxMemory/1024/1024, warningThreshold/1024/1024, criticalThreshold/1024/1024
        ));
    }

    /**
     * 注册清理策略
     */
    private void registerStrategies() {
        // 按执行顺序注册策略
        addStrategy(new ImageCacheStrategy());
        // SystemGcStrategy is added last so that its collection runs after the earlier strategies
        // have released their caches.
        addStrategy(new AnimationStrategy());
        addStrategy(new ViewCacheStrategy());
        addStrategy(new TempFileStrategy());
        addStrategy(new SystemGcStrategy());
    }

    /**
     * The copy-on-write list lets a strategy be added while a cleanup iterates; the running
     * cleanup keeps its snapshot, so the new strategy first runs in the next cleanup. Duplicates
     * are kept and run twice.
     */
    public void addStrategy(CleanupStrategy strategy) {
        strategies.add(strategy);
    }

    public void addListener(MemoryListener listener) {
        listeners.add(listener);
    }

    /**
     * 开始监控
     */
    private void startMonitoring() {
        // 启动各项监控
        levelMonitor.start();
        // Stats are logged every 60 seconds, starting after a 60 second delay.
        gcMonitor.start();
        leakDetector.start();

        // 定期输出统计信息
        executor.scheduleAtFixedRate(this::logStats, 60, 60, TimeUnit.SECONDS);
    }

    /**
     * 内存等级监控器
     */
    private class MemoryLevelMonitor {
        private volatile boolean active = false;
        private MemoryLevel currentLevel = MemoryLevel.NORMAL;

        void start() {
            active = true;
            executor.scheduleAtFixedRate(this::tickIfActive, 5, 5, TimeUnit.SECONDS);
        }

        private void tickIfActive() {
            if (active) updateLevel();
        }

        private void updateLevel() {
            // Cleanup is requested on every tick at WARNING or above, not only when the level
            // changes, and startCleanup drops requests while one is running; listeners hear only
            // of changes.
            MemorySnapshot snapshot = getMemorySnapshot();
            MemoryLevel newLevel = calculateLevel(snapshot);

            if (newLevel != currentLevel) {
                MemoryLevel oldLevel = currentLevel;
                currentLevel = newLevel;

                Log.w("EnhancedMemoryManager", "Memory level changed: " + oldLevel + " -> " + newLevel);
                postLevelChanged(oldLevel, newLevel);
            }

            if (newLevel.ordinal() >= MemoryLevel.WARNING.ordinal()) {
                startCleanup(newLevel);
            }

            // The peak is the highest used-heap value seen at a tick, so spikes between ticks are
            // not recorded.
            stats.updatePeak(snapshot.usedMemory);
        }

        private MemoryLevel calculateLevel(MemorySnapshot snapshot) {
            // Example with the thresholds above: 400 MB used (419430400 bytes) reaches the warning
            // limit but not the critical one, so the level is WARNING.
            if (snapshot.usedMemory >= criticalThreshold) {
                return MemoryLevel.CRITICAL;
            } else if (snapshot.usedMemory >= warningThreshold) {
                return MemoryLevel.WARNING;
            }
            return MemoryLevel.NORMAL;
        }
    }

    /**
     * GC频率监控器
     */
    private class GcMonitor {
        private long lastGcTime = 0;
        private int gcCountInWindow = 0;
        private final long windowMillis = 1000; // 1秒窗口

        void start() {
            executor.scheduleAtFixedRate(this::recordGcTick, 10, 10, TimeUnit.SECONDS);
        }

        private void recordGcTick() {
            recordGc();
        }

        /**
         * Called from the ten-second tick. A call less than windowMillis after the previous one
         * raises the counter and any other call zeroes it; the first call always zeroes it because
         * lastGcTime starts at 0. The fourth close call in a row makes the count 4, and from then
         * on each close call logs and records a frequent-GC event.
         */
        private void recordGc() {
            long now = System.currentTimeMillis();

            if (now - lastGcTime < windowMillis) {
                gcCountInWindow++;
                if (gcCountInWindow > 3) {
                    Log.w("EnhancedMemoryManager", "Frequent GC detected: " + gcCountInWindow + " times");
                    stats.recordFrequentGc();
                }
            } else {
                gcCountInWindow = 0;
            }

            lastGcTime = now;
        }
    }

    /**
     * 内存泄漏检测器
     */
    private class LeakDetector {
        /**
         * Weak references created with this queue are enqueued once their referent is collected.
         */
        private final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<>();
        private final Set<WeakReference<?>> trackedReferences = Collections.synchronizedSet(new HashSet<>());

        void start() {
            Thread thread = new Thread(this::checkLeaks, "LeakDetector");
            // As a daemon thread, the endless blocking loop does not keep the process from
            // exiting.
            thread.setDaemon(true);
            thread.start();
        }

        private void checkLeaks() {
            while (true) {
                try {
                    // Blocks until a reference is enqueued; only an interrupt ends the loop.
                    WeakReference<?> ref = (WeakReference<?>) referenceQueue.remove();
                    trackedReferences.remove(ref);

                    // 发现泄漏对象
                    Log.e("EnhancedMemoryManager", "Potential leak detected: " + ref);
                    // Leaks accumulate for the life of the process; the stats log shows only their
                    // count.
                    stats.leaks.add(ref);

                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * 开始清理
     */
    private void startCleanup(MemoryLevel level) {
        // Only the caller that flips the flag from false to true schedules work; performCleanup
        // clears it in finally, so a failed cleanup does not block later ones.
        if (!cleanupRunning.compareAndSet(false, true)) {
            Log.w("EnhancedMemoryManager", "Cleanup already in progress");
            return;
        }

        executor.execute(() -> performCleanup(level));
    }

    /**
     * 执行清理
     */
    private void performCleanup(MemoryLevel level) {
        try {
            Log.i("EnhancedMemoryManager", "Starting memory cleanup at level: " + level);
            long startTime = System.currentTimeMillis();
            long freedMemory = 0;

            // 记录清理前内存
            MemorySnapshot before = getMemorySnapshot();

            // 按注册顺序执行清理策略
            for (CleanupStrategy strategy : strategies) {
                // An exception from one strategy is logged and the loop continues, so later
                // strategies, including the final GC, still run.
                if (strategy.shouldRun(level)) {
                    try {
                        strategy.cleanup(level);
                    } catch (Exception e) {
                        Log.e("EnhancedMemoryManager", "Cleanup strategy failed: " + strategy.getName(), e);
                    }
                }
            }

            // 计算清理效果
            MemorySnapshot after = getMemorySnapshot();
            // This is negative if other threads allocate during cleanup. Example: 400 MB used
            // before and 380 MB after gives 20971520 bytes, logged as 20480 KB.
            freedMemory = before.usedMemory - after.usedMemory;
            long duration = System.currentTimeMillis() - startTime;

            // 记录统计
            stats.recordCleanup(level, freedMemory, duration);

            Log.i("EnhancedMemoryManager", String.format(
                    "Cleanup completed - Freed: %dKB, Duration: %dms",
                    freedMemory/1024, duration
            ));

            // 通知完成
            postCleanupCompleted(level, freedMemory);

        } finally {
            // Cleared even when a snapshot, the stats or the post throws, so a later tick can
            // start a new cleanup.
            cleanupRunning.set(false);
        }
    }

    /**
     * 获取内存快照
     */
    public MemorySnapshot getMemorySnapshot() {
        Runtime runtime = Runtime.getRuntime();
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();
        // Example: total 300 MB and free 50 MB give 250 MB used, and with a 512 MB maximum 262 MB
        // are available, which counts heap the runtime has not yet grown into.
        long used = total - free;

        return new MemorySnapshot(
                maxMemory,
                total,
                free,
                used,
                maxMemory - used
        );
    }

    /**
     * 输出统计信息
     */
    private void logStats() {
        Log.d("EnhancedMemoryManager", stats.toString());
    }

    private void notifyCleanupCompleted(MemoryLevel level, long freed) {
        // Iterating a synchronized set needs a lock on the set itself; the callbacks run while it
        // is held.
        synchronized (listeners) {
            for (MemoryListener l : listeners) l.onCleanupCompleted(level, freed);
        }
    }

    private void notifyLevelChangedListeners(MemoryLevel oldLevel, MemoryLevel newLevel) {
        synchronized (listeners) {
            for (MemoryListener l : listeners) l.onLevelChanged(oldLevel, newLevel);
        }
    }

    // ===== 清理策略实现 =====

    private class ImageCacheStrategy implements CleanupStrategy {
        @Override
        public String getName() {
            return "ImageCache";
        }

        @Override
        public boolean shouldRun(MemoryLevel level) {
            return level.ordinal() >= MemoryLevel.WARNING.ordinal();
        }

        @Override
        public void cleanup(MemoryLevel level) {
            PlayerSession manager = PlayerSession.getInstance(context);
            // CRITICAL clears all cached memory, WARNING only trims it; shouldRun keeps NORMAL
            // out.
            if (level == MemoryLevel.CRITICAL) {
                // 紧急清理：清空所有缓存
                manager.clearMemory();
            } else {
                // 渐进清理：修剪缓存
                manager.trimMemory();
            }
        }
    }

    private class AnimationStrategy implements CleanupStrategy {
        @Override
        public String getName() {
            return "Animation";
        }

        @Override
        public boolean shouldRun(MemoryLevel level) {
            // startCleanup is only reached at WARNING or above, so the level monitor never hands
            // this strategy NORMAL.
            return true; // 所有等级都尝试
        }

        @Override
        public void cleanup(MemoryLevel level) {
            // 清理动画资源
            Log.d("EnhancedMemoryManager", "Cleaning animations");
        }
    }

    private class ViewCacheStrategy implements CleanupStrategy {
        @Override
        public String getName() {
            return "ViewCache";
        }

        @Override
        public boolean shouldRun(MemoryLevel level) {
            return level.ordinal() >= MemoryLevel.WARNING.ordinal();
        }

        @Override
        public void cleanup(MemoryLevel level) {
            // 清理视图缓存
            Log.d("EnhancedMemoryManager", "Cleaning view caches");
        }
    }

    private class TempFileStrategy implements CleanupStrategy {
        @Override
        public String getName() {
            return "TempFile";
        }

        @Override
        public boolean shouldRun(MemoryLevel level) {
            // In registration order this runs after the image, animation and view strategies.
            return level == MemoryLevel.CRITICAL; // 仅紧急情况
        }

        @Override
        public void cleanup(MemoryLevel level) {
            // 清理临时文件
            Log.d("EnhancedMemoryManager", "Cleaning temp files");
        }
    }

    private class SystemGcStrategy implements CleanupStrategy {
        @Override
        public String getName() {
            return "SystemGC";
        }

        @Override
        public boolean shouldRun(MemoryLevel level) {
            return true;
        }

        @Override
        public void cleanup(MemoryLevel level) {
            System.gc();

            if (level == MemoryLevel.CRITICAL) {
                // At CRITICAL, pending finalizers run before a second collection, so objects they
                // release can be reclaimed in the same cleanup.
                System.runFinalization();
                System.gc(); // 二次回收
            }
        }
    }

    // ===== 数据类和接口 =====

    public static class MemorySnapshot {
        public final long maxMemory;
        public final long totalMemory;
        public final long freeMemory;
        public final long usedMemory;
        public final long availableMemory;

        MemorySnapshot(long max, long total, long free, long used, long available) {
            this.maxMemory = max;
            this.totalMemory = total;
            this.freeMemory = free;
            this.usedMemory = used;
            this.availableMemory = available;
        }
    }

    /**
     * Counters shared by the level monitor, GC monitor, leak detector and cleanup thread; the
     * atomic types keep concurrent increments from being lost.
     */
    private static class MemoryStats {
        private final AtomicLong cleanupCount = new AtomicLong(0);
        private final AtomicLong freedBytes = new AtomicLong(0);
        private final AtomicLong frequentGcCount = new AtomicLong(0);
        private final Set<Object> leaks = Collections.synchronizedSet(new HashSet<>());
        private volatile long peakUsage = 0;

        /**
         * Level and duration are accepted but not stored, and a negative freed value lowers the
         * total.
         */
        void recordCleanup(MemoryLevel level, long freed, long duration) {
            cleanupCount.incrementAndGet();
            freedBytes.addAndGet(freed);
        }

        void recordFrequentGc() {
            frequentGcCount.incrementAndGet();
        }

        void updatePeak(long usage) {
            if (usage > peakUsage) {
                peakUsage = usage;
            }
        }

        @Override
        public String toString() {
            return String.format(
                    "MemoryStats - Cleanups: %d, Freed: %dMB, FrequentGC: %d, Leaks: %d, Peak: %dMB",
                    cleanupCount.get(),
                    freedBytes.get()/1024/1024,
                    frequentGcCount.get(),
                    leaks.size(),
                    peakUsage/1024/1024
            );
        }
    }

    /**
     * For each strategy, performCleanup calls shouldRun before cleanup, and calls getName only
     * when logging a failure.
     */
    public interface CleanupStrategy {
        void cleanup(MemoryLevel level);
        boolean shouldRun(MemoryLevel level);
        String getName();
    }

    /**
     * Both callbacks run on the main thread, posted through mainHandler.
     */
    public interface MemoryListener {
        void onLevelChanged(MemoryLevel oldLevel, MemoryLevel newLevel);
        void onCleanupCompleted(MemoryLevel level, long freedMemory);
    }

    /**
     * Level checks compare ordinals, so the constants must stay in order of increasing severity.
     */
    public enum MemoryLevel {
        NORMAL,
        WARNING,
        CRITICAL;
    }

    /**
     * The levels are captured in the lambda, so listeners get the change as it was when posted,
     * even if the level moves again before the callback runs.
     */
    private void postLevelChanged(MemoryLevel oldLevel, MemoryLevel newLevel) {
        mainHandler.post(() -> notifyLevelChangedListeners(oldLevel, newLevel));
    }

    private void postCleanupCompleted(MemoryLevel level, long freedMemory) {
        mainHandler.post(() -> notifyCleanupCompleted(level, freedMemory));
    }
}
