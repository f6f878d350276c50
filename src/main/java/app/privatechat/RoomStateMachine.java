/*
 * Tracks whether the room's video layout should be single-stream or PK (dual-stream), turning
 * layout requests into state changes and posting the layout work onto a main-thread handler.
 * Callers go through requestLayout or dispatch, which take the shared LOCK and send each Event to
 * a handler method; those methods check PkTimingController windows and PlayerManager's play mode
 * before changing state. A single request that arrives in PK is deferred into
 * PENDING_SINGLE_FROM_PK and rechecked 200 ms later by delayedConfirm, which dispatches CONFIRM or
 * CANCEL. markActualLayoutApplied and clearCooldownProtection set the state directly, outside the
 * event path.
 */
package app.privatechat;

import android.os.Handler;
import android.os.Looper;

import logging.Logger;

public class RoomStateMachine {
    /**
     * Volatile so the unlocked first check in getInstance sees a fully published instance.
     */
    public static volatile RoomStateMachine instance = null;
    /**
     * Guards singleton creation and every state transition; delayedConfirm calls dispatch while
     * already holding it, which works because Java monitors are reentrant.
     */
    public static final Object LOCK = new Object();

    /**
     * Any exception from ChannelManager becomes 0, and handleRequestPk only trusts ids above zero,
     * so a failed lookup never counts as a room change.
     */
    public final int getCurrentRoomId() {
        try {
            return ChannelManager.getInstance().getCurrentRoomIdAsInt();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Bound to the main looper, so posted layouts, restores and the delayed recheck all run on the
     * main thread in posting order.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public volatile State state = State.IDLE;

    /**
     * -1 with a null pendingSource means nothing is deferred; confirmPendingSingle acts only when
     * the mode is at least 0 and the source is non-null.
     */
    public volatile int pendingMode = -1;
    public volatile String pendingSource = null;
    /**
     * Kept so cancelDelayedConfirm can remove exactly this Runnable; null when no recheck is
     * queued.
     */
    public Runnable delayedConfirmTask = null;

    // Room id captured when a single request was deferred from PK
    public volatile int pendingRoomId = 0;

    private static final long DELAYED_CONFIRM_MS = 200L;

    /**
     * Each label is returned by toString, so log lines show the short lowercase form instead of
     * the constant name.
     */
    public enum State {
        IDLE("idle"),
        SINGLE("single"),
        PK("pk"),
        PENDING_SINGLE_FROM_PK("pendingSingle");

        public final String label;

        State(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum Event {
        REQUEST_PK,
        REQUEST_SINGLE,
        CONFIRM,
        CANCEL,
        RESET
    }


    public static RoomStateMachine getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new RoomStateMachine();
                }
            }
        }
        return instance;
    }


    public State getState() {
        return state;
    }


    // 布局已实际应用（VideoViewManager）：状态机同步到该布局
    public void markActualLayoutApplied(int mode, String source) {
        synchronized (LOCK) {
            state = StreamMode.isDualStreamCode(mode) ? State.PK : State.SINGLE;
            Logger.log("PKV2-SM: [LayoutStateMachine] 实际布局已应用: mode=" + mode + " → " + state + " (source: " + source + ")");
        }
    }


    public void requestLayout(int playMode, String source) {
        if (StreamMode.isDualStreamCode(playMode)) {
            dispatch(Event.REQUEST_PK, playMode, source);
        } else {
            dispatch(Event.REQUEST_SINGLE, playMode, source);
        }
    }


    /**
     * Clears cooldowns, then either drops a PK or pending state to SINGLE, or, when
     * forceApplyPKLayout is true, arms a forced PK restore and posts a PK layout request.
     */
    public void clearCooldownProtection(String reason, boolean forceApplyPKLayout) {
        synchronized (LOCK) {
            Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\udd13 \u6e05\u9664\u51b7\u5374\u671f\u4fdd\u62a4 - \u539f\u56e0: " + reason
                    + ", forceApplyPKLayout: " + forceApplyPKLayout);

            PkTimingController.getInstance().clearCooldowns(reason);

            // Room-switch mode is entered only when the reason contains this marker text and the
            // machine is in PK or pending single; from any other state the marker has no effect
            // here.
            if (reason.contains("房间切换") && (state == State.PK || state == State.PENDING_SINGLE_FROM_PK)) {
                PkTimingController.getInstance().enterRoomSwitchMode();
                Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\ude80 \u542f\u7528\u623f\u95f4\u5207\u6362\u6a21\u5f0f\uff08PK\u72b6\u6001\u4e2d\u5207\u6362\uff09- \u7981\u7528\u51b7\u5374\u671f\u8bbe\u7f6e");
            }

            int currentPlayMode = PlayerManager.getInstance().getPlayMode();
            boolean isRoomSwitchMode = PkTimingController.getInstance().isInRoomSwitchWindow();
            // A player mode of 0 or an active room-switch window means no single layout is
            // scheduled below.
            boolean shouldSkipSetPlayMode = (currentPlayMode == 0) || isRoomSwitchMode;

            if (shouldSkipSetPlayMode) {
                Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\ude80 \u68c0\u6d4b\u5230\u623f\u95f4\u5207\u6362\u573a\u666f\uff0c\u8df3\u8fc7setPlayMode");
                Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\ude80 currentPlayMode=" + currentPlayMode
                        + ", isRoomSwitchMode=" + isRoomSwitchMode);
            }

            // Without force, PK or pending drops straight to SINGLE and the queued recheck is
            // dropped; with force, only the recheck is cancelled, so a pending state stays
            // pending.
            if (state == State.PENDING_SINGLE_FROM_PK || state == State.PK) {
                if (!forceApplyPKLayout) {
                    Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\udd13 \u5f53\u524d\u5904\u4e8e" + state + "\u72b6\u6001\uff0c\u7acb\u5373\u786e\u8ba4\u5207\u6362\u5230single");
                    cancelDelayedConfirm();
                    state = State.SINGLE;

                    if (shouldSkipSetPlayMode) {
                        Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\ude80 \u623f\u95f4\u5207\u6362\u573a\u666f\uff0c\u8df3\u8fc7setPlayMode\u548c\u5e03\u5c40\u53d8\u66f4");
                        return;
                    }

                    // For example a current mode of 4 resolves to single mode 1, and 6 resolves to
                    // 2.
                    int singleMode = resolveSingleMode(currentPlayMode);
                    Logger.log("PKV2-SM: [LayoutStateMachine] \u2705 \u5f3a\u5236\u6267\u884c: pk \u2192 single" + ", targetMode=" + singleMode);

                    scheduleLayout(singleMode, "clearCooldownProtection_single");
                } else {
                    Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\udd13 \u5f53\u524d\u5904\u4e8e" + state + "\u72b6\u6001\uff0c\u53d6\u6d88\u5f85\u5b9a\u64cd\u4f5c");
                    cancelDelayedConfirm();
                }
            }

            // Runs for IDLE, SINGLE and a pending state left by the forced branch above. With
            // current mode 1 the restore targets PK mode 3.
            if (forceApplyPKLayout && state != State.PK) {
                PkTimingController.getInstance().forceRestorePk();

                Logger.log("PKV2-SM: [LayoutStateMachine] forceApplyPKLayout=true\uff0c\u5f3a\u5236\u6062\u590dPK\u5e03\u5c40");
                Logger.log("PKV2-SM: [LayoutStateMachine] \u5f53\u524d\u72b6\u6001: " + state + ", \u5c06\u5f3a\u5236\u5207\u6362\u5230pk");

                int pkMode = resolvePkMode(currentPlayMode);
                // Posted, so the request goes through dispatch later on the main thread, after
                // this lock is released, and still obeys the normal PK rules.
                handler.post(() -> restorePkLayout(currentPlayMode, pkMode));
            }
        }
    }


    public final void dispatch(Event event, int playMode, String source) {
        synchronized (LOCK) {
            // The state at entry, passed along only so handlers can log the transition.
            State old = state;

            switch (event) {
                case REQUEST_PK:
                    handleRequestPk(playMode, source, old);
                    break;

                case REQUEST_SINGLE:
                    handleRequestSingle(playMode, source, old);
                    break;

                case CONFIRM:
                    confirmPendingSingle(old);
                    break;

                case CANCEL:
                    cancelPendingSingle(old);
                    break;

                case RESET:
                    handleReset(old);
                    break;
            }
        }
    }


    public final void handleRequestPk(int playMode, String source, State old) {
        // A forced restore armed by clearCooldownProtection lets one PK request through the
        // pending-single guard below.
        boolean forceRecovery = PkTimingController.getInstance().isForceRestoreActive();

        if (state == State.PENDING_SINGLE_FROM_PK) {
            int currentRoomId = getCurrentRoomId();

            // Example: pendingRoomId 101 and current 202 abandons the deferral, goes IDLE and
            // continues to the normal PK path; a current id of 0 keeps the guard.
            if (currentRoomId != pendingRoomId && currentRoomId > 0) {
                Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\udee1\ufe0f [pendingSingle\u4fdd\u62a4] \u623f\u95f4\u5df2\u5207\u6362("
                        + pendingRoomId + "\u2192" + currentRoomId + ")\uff0c\u5141\u8bb8\u65b0\u623f\u95f4\u7684PK\u8bf7\u6c42");
                cancelDelayedConfirm();
                state = State.IDLE;
                pendingRoomId = 0;
            } else {
                // Same room and no forced restore: the PK request is rejected, and if the player
                // still reports a dual-stream mode it is posted back to the matching single mode,
                // e.g. 3 becomes 1.
                if (!forceRecovery) {
                    int currentPlayMode = PlayerManager.getInstance().getPlayMode();

                    Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\udee1\ufe0f [pendingSingle\u4fdd\u62a4] \u62d2\u7eddPK\u8bf7\u6c42");
                    Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\udee1\ufe0f \u539f\u56e0\uff1a\u72b6\u6001\u673a\u5904\u4e8ependingSingleFromPK\u72b6\u6001");
                    Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\udee1\ufe0f \u623f\u95f4ID: " + pendingRoomId + "\uff08\u672a\u53d8\u5316\uff09");
                    Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\udee1\ufe0f PlayerManager.currentPlayMode=" + currentPlayMode);

                    if (StreamMode.isDualStreamCode(currentPlayMode)) {
                        Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\udd27 playMode(" + currentPlayMode + ")\u4ecd\u662fPK\u6a21\u5f0f\uff0c\u9700\u8981\u5f3a\u5236\u7ea0\u6b63");
                        final int singleMode = resolveSingleMode(currentPlayMode);
                        handler.post(() -> forceSinglePlayMode(singleMode));
                    }
                    return;
                } else {
                    Logger.log("PKV2-SM: [LayoutStateMachine] [forcePKRecovery] \u5f3a\u5236\u5141\u8bb8PK\u8bf7\u6c42");
                    // Cancelled here so the forced restore lets only this one request through.
                    PkTimingController.getInstance().cancelForceRestorePk();
                }
            }
        }

        // Even after the room-change branch, a single-confirm cooldown still rejects the request,
        // leaving the state IDLE.
        if (PkTimingController.getInstance().isInSingleCooldownWindow()) {
            Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\udee1\ufe0f \u5ffd\u7565PK\u8bf7\u6c42\uff1a\u5728SINGLE\u786e\u8ba4\u51b7\u5374\u671f\u5185");
            return;
        }

        cancelDelayedConfirm();
        state = State.PK;
        // handleRequestSingle clears this timestamp again when it defers a single request.
        PkTimingController.getInstance().recordPkRequestTime();

        // The first accepted PK request ends room-switch mode.
        if (PkTimingController.getInstance().isInRoomSwitchWindow()) {
            Logger.log("PKV2-SM: [LayoutStateMachine] \u2705 \u6e05\u9664\u623f\u95f4\u5207\u6362\u6a21\u5f0f - PK\u8bf7\u6c42\u5df2\u5904\u7406");
            PkTimingController.getInstance().exitRoomSwitchMode();
        }

        Logger.log("PKV2-SM: [LayoutStateMachine] \u2705 PK\u8bf7\u6c42: " + old + " \u2192 pk (source: " + source + ", mode: " + playMode + ")");
        scheduleLayout(playMode, source);
    }


    public final void handleRequestSingle(int playMode, String source, State old) {
        switch (state) {
            case PK:
                boolean isRoomSwitchMode = PkTimingController.getInstance().isInRoomSwitchWindow();
                int currentPlayMode = PlayerManager.getInstance().getPlayMode();
                // During a room switch or with player mode 0, the deferral is skipped and the
                // single layout applies at once.
                boolean shouldSkipPreSwitch = isRoomSwitchMode
                        || currentPlayMode == 0;

                if (!shouldSkipPreSwitch) {
                    // A single request inside the PK guard window is dropped outright and the
                    // state stays PK.
                    if (PkTimingController.getInstance().isInPkGuardWindow()) {
                        Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\udee1\ufe0f \u62d2\u7eddSINGLE\u8bf7\u6c42\uff1a\u5728PK\u8bf7\u6c42\u4fdd\u62a4\u7a97\u53e3\u5185");
                        return;
                    }

                    state = State.PENDING_SINGLE_FROM_PK;
                    pendingMode = playMode;
                    pendingSource = source;
                    // Saved so handleRequestPk can tell a PK request from a new room apart from
                    // one in the same room.
                    pendingRoomId = getCurrentRoomId();

                    Logger.log("PKV2-SM: [LayoutStateMachine] \u23f3 SINGLE\u8bf7\u6c42\u5f85\u5b9a: pk \u2192 pendingSingle (source: " + source + ", mode: " + playMode + ", roomId: " + pendingRoomId + ")");

                    PkTimingController.getInstance().clearPkRequestTime();

                    Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\udd13 \u6e05\u9664lastPKRequestTime\uff0c\u9632\u6b62\u95ea\u70c1");

                    Logger.log("PKV2-SM: [LayoutStateMachine] \u7acb\u5373\u6267\u884c\u9884\u5207\u6362\uff1a\u9690\u85cf\u526f\u9891\u9053\u3001\u4e3b\u9891\u9053\u5bb9\u5668\u53d8\u5168\u5c4f");

                    // No layout is scheduled at this point; it comes only when the delayed recheck
                    // confirms.
                    scheduleDelayedConfirm();
                } else {
                    state = State.SINGLE;
                    Logger.log("PKV2-SM: [LayoutStateMachine] \ud83c\udfe0 \u68c0\u6d4b\u5230\u623f\u95f4\u5207\u6362\u573a\u666f\uff0c\u8df3\u8fc7\u9884\u5207\u6362\u907f\u514d\u95ea\u70c1");
                    Logger.log("PKV2-SM: [LayoutStateMachine] \ud83c\udfe0 isRoomSwitchMode=" + isRoomSwitchMode + ", currentPlayMode=" + currentPlayMode);
                    scheduleLayout(playMode, source);
                }
                break;

            // A newer single request replaces the deferred mode and source but keeps the existing
            // timer and room id.
            case PENDING_SINGLE_FROM_PK:
                pendingMode = playMode;
                pendingSource = source;
                Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\udd04 \u66f4\u65b0\u5f85\u5b9aSINGLE\u8bf7\u6c42 (source: " + source + ", mode: " + playMode + ")");
                break;

            // From IDLE or SINGLE, a single request applies immediately.
            default:
                state = State.SINGLE;
                Logger.log("PKV2-SM: [LayoutStateMachine] \u2705 SINGLE\u8bf7\u6c42: " + old + " \u2192 single (source: " + source + ", mode: " + playMode + ")");
                scheduleLayout(playMode, source);
                break;
        }
    }


    public final void confirmPendingSingle(State old) {
        // Pending fields are cleared below whether or not this guard passed, so a stale CONFIRM
        // leaves nothing deferred.
        if (state == State.PENDING_SINGLE_FROM_PK && pendingMode >= 0 && pendingSource != null) {
            state = State.SINGLE;

            if (PkTimingController.getInstance().isInRoomSwitchWindow()) {
                Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\ude80 \u623f\u95f4\u5207\u6362\u6a21\u5f0f - \u8df3\u8fc7\u51b7\u5374\u671f\u8bbe\u7f6e");
            } else {
                // The confirm time is not recorded during a room-switch window.
                PkTimingController.getInstance().recordSingleConfirmTime();
            }

            Logger.log("PKV2-SM: [LayoutStateMachine] \u2705 \u786e\u8ba4\u6267\u884c: pendingSingle \u2192 single (source: " + pendingSource + ", mode: " + pendingMode + ")");

            // Mode and source go in as arguments, so clearing the fields right after does not
            // change the posted task.
            scheduleLayout(pendingMode, pendingSource);
        }

        pendingMode = -1;
        pendingSource = null;
    }


    public final void cancelPendingSingle(State old) {
        // Returning to PK needs no layout, because nothing was applied while pending.
        if (state == State.PENDING_SINGLE_FROM_PK) {
            state = State.PK;
            Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\udee1\ufe0f \u53d6\u6d88\u5f85\u5b9a: pendingSingle \u2192 pk (PlayerManager\u4ecd\u662fPK\u6a21\u5f0f)");
        }

        pendingMode = -1;
        pendingSource = null;
    }


    /**
     * Clears state and pending data only; PkTimingController timestamps and windows are left as
     * they are.
     */
    public final void handleReset(State old) {
        cancelDelayedConfirm();

        state = State.IDLE;

        pendingMode = -1;
        pendingSource = null;
        pendingRoomId = 0;

        Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\udd04 \u91cd\u7f6e\u72b6\u6001\u673a: " + old + " \u2192 idle (\u4fdd\u7559\u65f6\u95f4\u4fdd\u62a4)");
    }


    // Re-checks the player state shortly after a deferred single request
    public final void scheduleDelayedConfirm() {
        // Cancelling first keeps at most one recheck queued.
        cancelDelayedConfirm();

        Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\udd0d 启动延迟确认（" + DELAYED_CONFIRM_MS + "ms后执行）");

        delayedConfirmTask = this::delayedConfirm;
        handler.postDelayed(delayedConfirmTask, DELAYED_CONFIRM_MS);
    }

    /**
     * Runs on the main thread; it confirms only when the player is not in a dual-stream mode and
     * no PK guard window is open, otherwise it cancels back to PK.
     */
    public final void delayedConfirm() {
        synchronized (LOCK) {
            if (state == State.PENDING_SINGLE_FROM_PK) {
                int playMode = PlayerManager.getInstance().getPlayMode();
                boolean isPlayerInPK = StreamMode.isDualStreamCode(playMode);
                boolean isRecentPK = PkTimingController.getInstance().isInPkGuardWindow();

                Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\udd0d \u5ef6\u8fdf\u786e\u8ba4\u68c0\u67e5: PlayerManager=" + playMode + ", isPlayerInPK=" + isPlayerInPK + ", isRecentPK=" + isRecentPK);

                if (!isPlayerInPK && !isRecentPK) {
                    Logger.log("PKV2-SM: [LayoutStateMachine] ✅ 延迟确认通过：执行SINGLE切换");
                    dispatch(Event.CONFIRM, -1, "delayed_confirm");
                } else {
                    Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\udee1\ufe0f 延迟确认：检测到PK状态，取消切换");
                    dispatch(Event.CANCEL, -1, "delayed_cancel");
                }
            } else {
                Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\udee1\ufe0f 延迟确认：状态已变化(" + state + ")，跳过");
            }
        }
    }

    public final void cancelDelayedConfirm() {
        if (delayedConfirmTask != null) {
            handler.removeCallbacks(delayedConfirmTask);
            delayedConfirmTask = null;
        }
    }


    /**
     * 1 maps to 1, 2 to 2, 3 or 4 to 1, and any other value, such as 0, 5 or 6, to 2.
     */
    public final int resolveSingleMode(int currentPlayMode) {
        if (currentPlayMode == 1) {
            return 1;
        } else if (currentPlayMode == 2) {
            return 2;
        } else if (currentPlayMode == 3 || currentPlayMode == 4) {
            return 1;
        }
        return 2;
    }


    /**
     * 1 or 3 maps to 3, 6 to 6, 4 to 4, and any other value, such as 0 or 2, to 5.
     */
    public final int resolvePkMode(int currentPlayMode) {
        if (currentPlayMode == 3 || currentPlayMode == 1) {
            return 3;
        } else if (currentPlayMode == 6) {
            return 6;
        } else if (currentPlayMode == 4) {
            return 4;
        }
        return 5;
    }


    public final void scheduleLayout(int playMode, String source) {
        // Always posted rather than run inline, so callers holding LOCK never apply layout inside
        // the lock.
        handler.post(() -> applyLayout(playMode, source));
    }


    public final void applyLayout(int playMode, String source) {
        Logger.log("PKV2-SM: [LayoutStateMachine] 执行布局切换: mode=" + playMode + ", source=" + source);
    }


    public final void restorePkLayout(int currentPlayMode, int pkMode) {
        Logger.log("PKV2-SM: [LayoutStateMachine] 恢复PK布局: currentMode=" + currentPlayMode + ", 使用pkMode=" + pkMode);
        // Goes through requestLayout, so the pending guard, cooldown and forced-restore rules in
        // handleRequestPk all apply again.
        requestLayout(pkMode, "clearCooldownProtection_recover");
    }


    public final void forceSinglePlayMode(int modeCode) {
        Logger.log("PKV2-SM: [LayoutStateMachine] \ud83d\udd27 强制设置playMode为: " + modeCode);
        // The player mode is changed before the state so the two agree once SINGLE is set; this
        // setter call is not inside LOCK.
        PlayerManager.getInstance().setPlayMode(modeCode, false);

        synchronized (LOCK) {
            state = State.SINGLE;
        }

        scheduleLayout(modeCode, "pendingSingle_protection_fix");
    }
}
