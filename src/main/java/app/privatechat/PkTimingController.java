/*
 * Process-wide timestamps and flags that decide whether PK-related events still fall inside short
 * protection windows. Callers record an event, which stores the current wall-clock time. Later
 * callers ask whether the elapsed time is still below that event's fixed window. A time of 0 means
 * no event, and every check returns false for it. The room-switch and force-restore checks also
 * expire their own state once the window has passed. Cooldown times are cleared only by the
 * explicit clear methods.
 */
package app.privatechat;

import logging.Logger;

/**
 * PK时序控制器
 * 管理PK相关的时序和竞态条件
 */
public class PkTimingController {

    // 使用volatile确保多线程可见性
    public volatile long pkRequestTime = 0;
    /**
     * Each time field holds System.currentTimeMillis() of its event, with 0 meaning unset; fields
     * are volatile because different threads record and check them.
     */
    public volatile long singleConfirmTime = 0;
    public volatile long roomSwitchTime = 0;
    public volatile long forceRestoreTime = 0;
    public volatile long lastUpdateTime = 0;
    /**
     * Each flag pairs with a time field; the synchronized enter/exit and force/cancel methods set
     * both together, and the checks require both.
     */
    public volatile boolean inRoomSwitchMode = false;
    public volatile boolean forceRestoreActive = false;

    // 保护窗口配置常量
    private static final long PK_GUARD_WINDOW_MS = 500;
    /**
     * A window is open while elapsed < window. For example, 200 ms after recordSingleConfirmTime
     * the single cooldown is already closed.
     */
    private static final long SINGLE_COOLDOWN_WINDOW_MS = 200;
    private static final long ROOM_SWITCH_WINDOW_MS = 1000;
    private static final long FORCE_RESTORE_WINDOW_MS = 1000;

    // 单例
    public static volatile PkTimingController instance;
    public static final Object lock = new Object();

    /**
     * Double-checked creation: the volatile instance field lets the unlocked first check see a
     * fully built object, and the second check under lock keeps two threads from each creating
     * one.
     */
    public static PkTimingController getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new PkTimingController();
                }
            }
        }
        return instance;
    }

    /**
     * 记录PK请求时间
     */
    public void recordPkRequestTime() {
        pkRequestTime = System.currentTimeMillis();
        Logger.debug("⏱️ [TimingController] 记录 PK 请求时间");
    }

    /**
     * 记录SINGLE确认时间
     * 注意：房间切换模式下不记录
     */
    public void recordSingleConfirmTime() {
        // While room-switch mode is on, the previous singleConfirmTime is kept, so the cooldown
        // check uses the older time, or returns false if it is 0.
        if (inRoomSwitchMode) {
            Logger.debug("⏱️ [TimingController] 房间切换模式，跳过 SINGLE 冷却期记录");
            return;
        }

        singleConfirmTime = System.currentTimeMillis();
        Logger.debug("⏱️ [TimingController] 记录 SINGLE 确认时间");
    }

    /**
     * 进入房间切换模式
     */
    public synchronized void enterRoomSwitchMode() {
        inRoomSwitchMode = true;
        roomSwitchTime = System.currentTimeMillis();
        Logger.warn("⏱️ [TimingController] 🚀 进入房间切换模式");
    }

    /**
     * 退出房间切换模式
     */
    public synchronized void exitRoomSwitchMode() {
        inRoomSwitchMode = false;
        // The time is zeroed along with the flag, so isInRoomSwitchWindow returns false straight
        // away.
        roomSwitchTime = 0;
        Logger.debug("⏱️ [TimingController] 退出房间切换模式");
    }

    /**
     * 强制恢复PK
     */
    public synchronized void forceRestorePk() {
        forceRestoreActive = true;
        forceRestoreTime = System.currentTimeMillis();
        Logger.warn("⏱️ [TimingController] 激活强制 PK 恢复");
    }

    /**
     * 取消强制恢复pk
     */
    public synchronized void cancelForceRestorePk() {
        forceRestoreActive = false;
        forceRestoreTime = 0;
        Logger.debug("⏱️ [TimingController] 取消强制 PK 恢复");
    }

    /**
     * 是否在PK保护窗口内
     */
    public boolean isInPkGuardWindow() {
        // An unset request time means no guard, rather than a huge elapsed value.
        if (pkRequestTime == 0) {
            return false;
        }

        // Example: recorded at t, checked at t+300 gives 300 < 500, so true; at t+500 it is false.
        // pkRequestTime itself stays set until cleared.
        long elapsed = System.currentTimeMillis() - pkRequestTime;
        boolean inWindow = elapsed < PK_GUARD_WINDOW_MS;

        if (inWindow) {
            Logger.debug("⏱️ [TimingController] 在 PK 保护窗口内: " + elapsed + "ms < " + PK_GUARD_WINDOW_MS + "ms");
        }

        return inWindow;
    }

    /**
     * 是否在SINGLE冷却窗口内
     */
    public boolean isInSingleCooldownWindow() {
        if (singleConfirmTime == 0) {
            return false;
        }

        long elapsed = System.currentTimeMillis() - singleConfirmTime;
        boolean inWindow = elapsed < SINGLE_COOLDOWN_WINDOW_MS;

        if (inWindow) {
            Logger.debug("⏱️ [TimingController] 在 SINGLE 冷却窗口内: " + elapsed + "ms < " + SINGLE_COOLDOWN_WINDOW_MS + "ms");
        }

        return inWindow;
    }

    /**
     * 是否在房间切换窗口内
     */
    public synchronized boolean isInRoomSwitchWindow() {
        // Both the flag and a nonzero time are required, matching what enterRoomSwitchMode sets.
        if (!inRoomSwitchMode || roomSwitchTime == 0) {
            return false;
        }

        long elapsed = System.currentTimeMillis() - roomSwitchTime;
        boolean inWindow = elapsed < ROOM_SWITCH_WINDOW_MS;

        // An expired window ends the mode here, inside the same lock, because synchronized locks
        // are reentrant. Later calls then return false at the first check.
        if (!inWindow) {
            exitRoomSwitchMode();
        }

        return inWindow;
    }

    /**
     * 是否应该强制恢复PK
     */
    public synchronized boolean isForceRestoreActive() {
        if (!forceRestoreActive || forceRestoreTime == 0) {
            return false;
        }

        long elapsed = System.currentTimeMillis() - forceRestoreTime;
        boolean active = elapsed < FORCE_RESTORE_WINDOW_MS;

        // Same lazy expiry as room switch: the first check after 1000 ms cancels the force
        // restore.
        if (!active) {
            cancelForceRestorePk();
        }

        return active;
    }

    /**
     * 清除PK请求时间
     */
    public void clearPkRequestTime() {
        pkRequestTime = 0;
        Logger.debug("⏱️ [TimingController] 清除 PK 请求时间");
    }

    /**
     * 清除SINGLE确认时间
     */
    public void clearSingleConfirmTime() {
        singleConfirmTime = 0;
        Logger.debug("⏱️ [TimingController] 清除 SINGLE 确认时间");
    }

    /**
     * 清除所有冷却期保护窗口
     * @param reason 清除原因（用于日志）
     */
    public void clearCooldowns(String reason) {
        // Clears only the PK request and single confirm times; room-switch and force-restore state
        // stay as they are.
        pkRequestTime = 0;
        singleConfirmTime = 0;
        Logger.warn("⏱️ [TimingController] 🔓 清除冷却期保护 - 原因: " + reason);
    }
}
