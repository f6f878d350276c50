/*
 * Manages one video slot: a FrameLayout container holding a TextureView for RTC streams and a
 * lazily created TXCloudVideoView for RTMP players. A hidden slot keeps the container VISIBLE at
 * alpha 0 instead of changing its visibility, so the views stay attached and laid out. Callers
 * choose the shown view with switchToMode, the layout with setLayoutMode, and visibility with
 * setVisible. The visible, hasFirstFrame and pendingVisible flags, together with the first-frame
 * callbacks, decide when alpha reaches 1. The slotId prefix "main_" or "sub_" picks the rebind
 * path, and rebinds are delayed on two shared main-looper handlers.
 */
package app.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import logging.Logger;

import com.tencent.rtmp.ui.TXCloudVideoView;

import app.privatechat.ChannelManager;
import app.privatechat.EventManager;
import app.privatechat.PlayerManager;
import app.privatechat.StreamMode;

/**
 * 播放会话：管理单一视图槽位
 *
 * 核心特性：
 * 1. 视图复用机制 - TextureView始终存在，隐藏不销毁，保持Surface系统引用
 * 2. 三种布局模式 - 全屏/左半屏/右半屏
 * 3. 事件监听
 */
public class VideoViewSlot {

    private static final String TAG = "PKV2-VideoViewSlot";

    public final FrameLayout container;
    public final Context context;
    /**
     * Stable identifier whose prefix drives behaviour throughout. "sub_" slots register the
     * secondaryChannelReady listener and take the secondary rebind paths. "main_" slots take the
     * main-channel rebind paths.
     */
    public final String slotId;

    /**
     * The StreamMode last applied by switchToMode. It is NONE after construction and after
     * cleanup. setVisible re-applies it when showing an initialized slot, which lands in
     * switchToMode's unchanged-mode path.
     */
    public StreamMode playMode = StreamMode.NONE;
    public TextureView textureView;
    public TXCloudVideoView cloudVideoView;

    public LayoutMode layoutMode = LayoutMode.FULL_SCREEN;
    /**
     * Logical visibility requested through setVisible. It is independent of the container's actual
     * alpha, which can stay 0 while this is true until a first frame arrives.
     */
    public boolean visible = false;
    /**
     * Set by every switchToMode call and cleared by cleanup. setVisible(true) re-applies the mode
     * or pre-creates the TextureView only when this is true.
     */
    public boolean slotInitialized = false;
    /**
     * hasFirstFrame records that the current stream has rendered. pendingVisible records that the
     * slot should turn opaque once the missing condition (a frame or a visible request) is met.
     * The methods below raise alpha to 1 when both visible and hasFirstFrame hold;
     * setContainerAlpha is the exception and sets any value.
     */
    public boolean hasFirstFrame = false;
    public boolean pendingVisible = false;

    // 首帧保护期（500ms）
    public long firstFrameTime = 0;
    /**
     * Window after a first frame during which resetFirstFrameState (any slot) and
     * forceResetFirstFrameState (main slots) leave the state alone. firstFrameTime is stamped by
     * onFirstFrameReceived and forceMarkFirstFrame, and zeroed by prepareForReuse.
     */
    private static final int FIRST_FRAME_PROTECTION_MS = 500;

    /**
     * Both handlers are static, so every slot shares them, and both run on the main looper. They
     * are kept apart because Handler.removeCallbacks removes only messages posted to that same
     * handler. secondaryRebindTask and mainRebindTask go through mainHandler. rtmpRebindTask and
     * the first-frame and params-ready posts go through rebindHandler.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Handler rebindHandler = new Handler(Looper.getMainLooper());  // 重绑定专用Handler
    /**
     * Set when a surface-available callback schedules a delayed rebind. Cleared 300 ms after that
     * rebind runs, or at the start of the next surface-available callback.
     */
    public volatile boolean mainRebindPending = false;  // 主频道rebind防重标志（volatile确保跨线程可见性）
    public volatile boolean secondaryRebindPending = false;  // 副频道rebind防重标志（volatile确保跨线程可见性）
    /**
     * Stored so that a newer request can cancel the older one on mainHandler, and so that cleanup
     * can cancel them. Each task clears its own field when it runs.
     */
    public Runnable secondaryRebindTask = null;  // 副频道rebind任务引用（防止被GC）
    public Runnable mainRebindTask = null;  // 主频道rebind任务引用（防止被GC）
    
    // SurfaceTexture 保存（用于槽位复用）
    public SurfaceTexture savedSurfaceTexture = null;
    
    // PK 升级重试计数器
    public int retryCount = 0;
    /**
     * retryCount counts the 1 s retries that rebindSecondaryRemote makes while the play mode is 0
     * or 1 and the secondary uid is unset. It is reset on success, on giving up, and by
     * prepareForReuse.
     */
    private static final int MAX_RETRY_COUNT = 3;
    
    // 参数准备完成监听
    public boolean waitingParams = false;
    /**
     * The current secondaryChannelReady listener. waitingParams, just above, is set by
     * setLayoutMode when the secondary uid is 0 and consumed by onSecondaryParamsReady.
     * registerSecondaryListener overwrites this reference, so the previous listener must be
     * removed from EventManager first.
     */
    public EventManager.EventListener paramsReadyListener = null;
    
    // RTMP 重新绑定任务（用于 Surface 销毁时取消）
    public Runnable rtmpRebindTask = null;

    /**
     * Builds only the container; ensureTextureView and ensureCloudVideoView create the render
     * views later. The container starts VISIBLE at alpha 0, so it takes its place in the layout
     * but shows nothing until setVisible and a first frame raise alpha.
     */
    public VideoViewSlot(Context context, String slotId) {
        this.context = context;
        this.slotId = slotId;

        // 创建容器
        this.container = new FrameLayout(context);
        // These params fill the parent. applyLayoutParams later replaces them, using the same
        // MATCH_PARENT sizing for every LayoutMode.
        container.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        
        // 视图复用机制：初始时容器保持VISIBLE，但alpha=0（完全透明，不可见但占位）
        // 这样TextureView及其Surface从创建时就是依附容器的，避免重建
        container.setVisibility(View.VISIBLE);       // 保持VISIBLE，Surface始终依附容器
        container.setAlpha(0f);                      // 但视觉上完全透明，用户看不到

        Logger.debug(TAG, "[" + slotId + "] 创建视图槽位，初始状态: VISIBLE + Alpha=0");
        
        // 如果是副频道槽位，立即注册参数准备完成事件监听
        if (slotId.startsWith("sub_")) {
            // Secondary slots listen from construction. onSecondaryParamsReady ignores events
            // until setLayoutMode sets waitingParams.
            registerSecondaryListener();
        }
    }

    /**
     * 获取容器视图（供外部添加到UI）
     */
    public FrameLayout getContainer() {
        return container;
    }

    /**
     * 切换到指定模式
     * 复用已有视图，只切换可见性，不销毁/重建
     */
    public void switchToMode(StreamMode mode) {
        // 确保在UI线程执行，避免在JNI回调线程直接操作UI
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main looper (for example from a native callback) the call is re-posted to
            // the main thread and returns at once, so the mode is not yet applied when this call
            // returns.
            Logger.error(TAG, "[" + slotId + "] ❌ [JNI-SAFE] switchToMode必须在UI线程执行！当前线程: " +
                  Thread.currentThread().getName());
            // 强制切换到UI线程执行
            runOnUiThread(() -> switchToMode(mode), "switchToMode");
            return;
        }

        Logger.debug(TAG, "[" + slotId + "] 切换模式: " + playMode + " -> " + mode);
        // Set before the unchanged-mode early return, so even a repeated call marks the slot
        // initialized; switchToMode(NONE) sets it too.
        this.slotInitialized = true;

        // 模式未变化时快速返回，保持现有视图状态不变
        if (this.playMode == mode && mode != StreamMode.NONE) {
            // Unchanged non-NONE mode: nothing is hidden, and the needed views are made visible
            // only if they are not already, so the picture never blanks. A repeated NONE falls
            // through to the full path instead.
            Logger.debug(TAG, "[" + slotId + "] 已经是目标模式，跳过hideAllViews，只确保可见性");

            // 已有首帧但alpha<1.0时，强制修复
            if (this.visible && this.hasFirstFrame && this.container.getAlpha() < 1.0f) {
                // A visible slot that has already rendered should be opaque, so any alpha below 1
                // left by an earlier reset is corrected. Example: alpha 0 with visible=true and
                // hasFirstFrame=true becomes 1.
                float currentAlpha = this.container.getAlpha();
                this.container.setAlpha(1.0f);
                Logger.warn(TAG, "[" + slotId + "] ⚠️ switchToMode检测到alpha错误(" + currentAlpha + ")，已修复为1.0（模式未变化但已有首帧）");
            }

            // 只确保需要的视图可见，不隐藏其他视图（避免画面消失）
            switch (mode) {
                // RTC modes render into the TextureView. The cloud view is still created, so it
                // exists for later RTMP switches, but it is kept INVISIBLE.
                case SINGLE_RTC:
                case RTC_RTC:
                case RTC_RTMP:
                    // 确保TextureView可见
                    ensureTextureView();
                    ensureCloudVideoView();
                    if (textureView.getVisibility() != View.VISIBLE) {
                        textureView.setVisibility(View.VISIBLE);
                        Logger.debug(TAG, "[" + slotId + "] RTC模式：TextureView设为VISIBLE（无条件）");
                    }
                    // RTC模式不使用CloudVideoView，保持INVISIBLE
                    if (cloudVideoView.getVisibility() == View.VISIBLE) {
                        cloudVideoView.setVisibility(View.INVISIBLE);
                        Logger.debug(TAG, "[" + slotId + "] RTC模式：cloudVideoView设为INVISIBLE（不使用，无条件）");
                    }
                    break;
                // RTMP modes show the cloud view and also keep the TextureView VISIBLE. The order
                // in which the two views were first added to the container decides which draws on
                // top, since FrameLayout draws later children over earlier ones.
                case SINGLE_RTMP:
                case RTMP_RTMP:
                case RTMP_RTC:
                    ensureCloudVideoView();
                    ensureTextureView();
                    if (cloudVideoView.getVisibility() != View.VISIBLE) {
                        cloudVideoView.setVisibility(View.VISIBLE);
                        Logger.debug(TAG, "[" + slotId + "] RTMP模式：cloudVideoView设为VISIBLE（无条件）");
                    }
                    // TextureView也保持VISIBLE，确保Surface存活
                    if (textureView.getVisibility() != View.VISIBLE) {
                        textureView.setVisibility(View.VISIBLE);
                        Logger.debug(TAG, "[" + slotId + "] RTMP模式：TextureView保持VISIBLE（保护Surface，无条件）");
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        // 模式真正变化时，先隐藏所有视图
        hideAllViews();

        // 如果是 NONE 模式，直接返回
        if (mode == StreamMode.NONE) {
            // A real mode change first runs hideAllViews, which hides only the cloud view. For
            // NONE the mode is recorded and no view is made visible, and the TextureView is left
            // as it was.
            this.playMode = mode;
            return;
        }

        // 根据目标模式显示对应的视图
        // RTC模式：TextureView=VISIBLE，cloudVideoView=INVISIBLE
        // RTMP模式：cloudVideoView=VISIBLE，TextureView=VISIBLE
        switch (mode) {
            case SINGLE_RTC:
            case RTC_RTC:
            case RTC_RTMP:
                // ensureTextureView runs before ensureCloudVideoView here, the reverse of the RTMP
                // branch. On a fresh slot this makes the TextureView the first child of the
                // container.
                ensureTextureView();
                ensureCloudVideoView();
                // 显示 TextureView（用于RTC流）
                textureView.setVisibility(View.VISIBLE);
                // 隐藏 CloudVideoView（RTC模式不使用，但必须存在）
                cloudVideoView.setVisibility(View.INVISIBLE);
                Logger.debug(TAG, "[" + slotId + "] RTC模式：TextureView=VISIBLE, cloudVideoView=INVISIBLE（模式改变）");
                break;
            case SINGLE_RTMP:
            case RTMP_RTMP:
            case RTMP_RTC:
                // On a fresh slot the cloud view is created first. Both views are then set VISIBLE
                // explicitly, because hideAllViews has just made the cloud view INVISIBLE.
                ensureCloudVideoView();
                ensureTextureView();
                // 显示 CloudVideoView（用于RTMP流）
                cloudVideoView.setVisibility(View.VISIBLE);
                // TextureView保持可见，确保Surface存活
                textureView.setVisibility(View.VISIBLE);
                Logger.debug(TAG, "[" + slotId + "] RTMP模式：cloudVideoView=VISIBLE, TextureView=VISIBLE（模式改变）");
                break;
            default:
                break;
        }

        // Recorded after the views are configured; the next call with the same mode takes the fast
        // path above.
        this.playMode = mode;
        Logger.debug(TAG, "[" + slotId + "] 模式切换完成，视图已准备");
    }

    /**
     * 隐藏所有渲染视图（但不销毁）
     */
    public final void hideAllViews() {
        // The TextureView is left VISIBLE and only the cloud view is hidden. switchToMode calls
        // this on a mode change, and cleanup calls it too.
        if (textureView != null) {
            // TextureView保持VISIBLE，保护Surface不被销毁
            Logger.debug(TAG, "[" + slotId + "] 保持TextureView为VISIBLE（保护Surface）");
        }

        // 隐藏CloudVideoView（RTMP流）
        if (cloudVideoView != null) {
            // INVISIBLE rather than GONE keeps the cloud view measured at its current size.
            cloudVideoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置布局模式
     */
    public void setLayoutMode(LayoutMode mode) {
        // Returning early on an unchanged mode also skips the rebind scheduling below, so repeated
        // calls with the same mode queue no rebinds.
        if (this.layoutMode == mode) return;

        Logger.debug(TAG, "[" + slotId + "] 布局模式变化: " + this.layoutMode + " -> " + mode);
        Logger.info("PKV2-LAYOUT-DEBUG", "[VideoViewSlot.setLayoutMode] slot=" + slotId +
                ", " + layoutMode + " → " + mode +
                ", containerSize=" + (container != null ? container.getWidth() + "x" + container.getHeight() : "null"));

        // 保存旧模式，后续判断需要使用更新前的值
        LayoutMode oldMode = this.layoutMode;
        // oldMode is needed because the main-slot check below fires only on a FULL_SCREEN-to-half
        // transition, which can no longer be detected once layoutMode is overwritten.
        this.layoutMode = mode;
        // applyLayoutParams reads the field just set, so the assignment must come first.
        applyLayoutParams();

        // 副频道布局变化为左右半屏时，延迟重新绑定
        if (slotId.startsWith("sub_") && (mode == LayoutMode.LEFT_HALF || mode == LayoutMode.RIGHT_HALF)) {
            // A secondary slot moved to a half layout chooses between the RTMP and RTC rebind
            // paths from PlayerManager's play-mode code. With no PlayerManager, playMode is null
            // and the RTC path is taken.
            PlayerManager pm = PlayerManager.getInstance();
            Integer playMode = (pm != null) ? pm.getPlayMode() : null;
            // Only codes 4 and 5 count as RTMP for the secondary channel, matching
            // rebindSecondaryRemote and unbindSecondaryRemote.
            boolean isRTMPMode = (playMode != null && (playMode == 4 || playMode == 5));

            String streamTypeName = isRTMPMode ? "RTMP" : "RTC";
            Logger.info(TAG, "[" + slotId + "] 副频道布局变化，PlayMode=" + playMode + ", 副频道类型=" + streamTypeName);

            if (!isRTMPMode) {
                // PlayMode=6或8时，需要副频道UID已就绪才能绑定
                if (playMode != null && (playMode == 6 || playMode == 8)) {
                    // For codes 6 and 8 the RTC rebind needs the secondary target uid. pm is
                    // non-null here, because a non-null playMode was read from it.
                    int targetUid = pm.getDstTargetRemoteUid();

                    Logger.info(TAG, "[" + slotId + "] 副频道布局变化，检查RTC参数状态 - targetUid=" + targetUid);

                    // targetUid尚未更新，说明RTC参数还没准备好
                    if (targetUid == 0) {
                        // A uid of 0 means the parameters are not ready. Instead of a timed
                        // rebind, waitingParams is set and the rebind runs when
                        // onSecondaryParamsReady receives the event.
                        Logger.info(TAG, "[" + slotId + "] 🔥 RTC参数未准备，标记等待参数准备完成事件");
                        waitingParams = true;
                        // cleanup（或EventManager释放）后监听已不在：重新注册，只保留一个
                        EventManager.getInstance().removeListener("secondaryChannelReady", paramsReadyListener);
                        registerSecondaryListener();
                        // 不立即绑定，等待参数准备完成事件触发
                        return;
                    }

                    Logger.info(TAG, "[" + slotId + "] ✅ RTC参数已就绪（targetUid=" + targetUid + "），延迟300ms执行rebind");
                }
            }

            // Other codes, and codes 6 or 8 with a uid already set, fall through to a 300 ms
            // debounced rebind.
            Logger.info(TAG, "[" + slotId + "] 延迟300ms重绑定");

            // 取消之前的重绑定任务
            if (secondaryRebindTask != null) {
                // Debounce: each call replaces any queued task. With calls at 0 ms and 200 ms only
                // the second task runs, at 500 ms. The task must be removed from mainHandler,
                // where it was posted.
                mainHandler.removeCallbacks(secondaryRebindTask);
                Logger.info(TAG, "[" + slotId + "] 取消之前的副频道rebind任务");
            }

            // 创建新的rebind任务（强引用，防止被GC）
            secondaryRebindTask = new Runnable() {
                @Override
                public void run() {
                    Logger.error("PKV2-REBIND", "🔥🔥🔥 [" + slotId + "] 副频道300ms回调执行！线程：" + Thread.currentThread().getName());
                    // The field is cleared before rebinding, so a cleanup that runs later finds
                    // nothing to cancel.
                    secondaryRebindTask = null;  // 执行后清空引用
                    rebindSecondaryRemote();
                }
            };

            // rebindSecondaryRemote chooses RTMP or RTC from the play mode at run time, which may
            // differ from the value read above.
            mainHandler.postDelayed(secondaryRebindTask, 300);

            Logger.info(TAG, "[" + slotId + "] ✅ 副频道rebind任务已注册，持有引用防止GC");
        }

        // 主频道从全屏切换到半屏时，重新绑定RTC视图
        boolean isMainSlot = slotId.startsWith("main_");

        // Main slot: fires only when the slot has already shown a frame and leaves FULL_SCREEN for
        // a half layout. Half-to-half and half-to-full changes schedule nothing.
        if (isMainSlot && hasFirstFrame && oldMode == LayoutMode.FULL_SCREEN &&
            (mode == LayoutMode.LEFT_HALF || mode == LayoutMode.RIGHT_HALF)) {
            Logger.info(TAG, "[" + slotId + "] 🔥 主频道布局切换到半屏，延迟100ms重新绑定RTC视图");

            // 取消之前的重绑定任务
            if (mainRebindTask != null) {
                // Same debounce as the secondary task, with a separate field so the two tasks
                // never cancel each other.
                mainHandler.removeCallbacks(mainRebindTask);
                Logger.info(TAG, "[" + slotId + "] 取消之前的主频道rebind任务");
            }

            // 创建新的rebind任务（强引用，防止被GC）
            mainRebindTask = new Runnable() {
                @Override
                public void run() {
                    Logger.info(TAG, "[" + slotId + "] 🔥 主频道100ms回调执行");
                    mainRebindTask = null;  // 执行后清空引用
                    rebindMainRtc();  // 不是RTC模式时会自动跳过
                }
            };

            // After 100 ms rebindMainRtc re-attaches the TextureView through ChannelManager. It
            // returns without binding unless the current or target play-mode code is 1, 3 or 4.
            mainHandler.postDelayed(mainRebindTask, 100);

            Logger.info(TAG, "[" + slotId + "] ✅ 主频道rebind任务已注册，持有引用防止GC");
        }
    }

    /**
     * 设置槽位可见性
     * 隐藏时保持VISIBLE + alpha=0（保护Surface）；显示时无首帧则保持透明等待首帧
     */
    public void setVisible(boolean visible) {
        Logger.warn(TAG, "🚨🚨🚨 [ALPHA-TRACE] setVisible(" + visible + ") 被调用");
        Logger.warn(TAG, "🚨   - slotId: " + slotId);
        Logger.warn(TAG, "🚨   - hasFirstFrame: " + hasFirstFrame);
        Logger.warn(TAG, "🚨   - isVisible(当前): " + this.visible);
        Logger.warn(TAG, "🚨   - alpha(当前): " + container.getAlpha());
        Logger.warn(TAG, "🚨   - 调用栈: " + callStackSummary());

        // The call is skipped only when both flags already equal the request. Example: with
        // visible=true and pendingVisible=true (waiting for a frame), setVisible(true) is not
        // skipped. A main slot held at alpha 0 during PK setup therefore gets alpha 1 here once
        // hasFirstFrame is true.
        if (this.visible == visible && pendingVisible == visible) {
            Logger.debug(TAG, "[" + slotId + "] 可见性未改变(" + visible + ")，跳过处理");
            // 已有首帧但alpha<1.0时，强制修复
            if (visible && hasFirstFrame && container.getAlpha() < 1.0f) {
                Logger.warn(TAG, "[" + slotId + "] ⚠️ 检测到alpha错误(当前: " + container.getAlpha() +
                      ")，强制修复为1.0（可见性未变化但已有首帧）");
                // Even on the skip path, a visible slot that has a frame is forced opaque and its
                // pending flag is cleared.
                container.setAlpha(1.0f);
                pendingVisible = false;
            }
            return;
        }

        Logger.debug(TAG, "[" + slotId + "] 可见性变化: " + this.visible + " -> " + visible + ", hasFirstFrame: " + hasFirstFrame);
        this.visible = visible;

        // Hiding never changes container visibility: VISIBLE with alpha 0 keeps the slot in the
        // layout, and any pending reveal is dropped.
        if (!visible) {
            container.setVisibility(View.VISIBLE);
            container.setAlpha(0.0f);
            pendingVisible = false;
            Logger.debug(TAG, "[" + slotId + "] 容器隐藏: VISIBLE + Alpha=0（保护Surface）");
            return;
        }

        container.setVisibility(View.VISIBLE);
        // If a frame has already rendered, the slot is shown at once. Otherwise it stays at alpha
        // 0, and pendingVisible lets handleFirstFrame reveal it later.
        if (hasFirstFrame) {
            container.setAlpha(1.0f);
            pendingVisible = false;
            Logger.debug(TAG, "[" + slotId + "] 容器显示: VISIBLE + Alpha=1.0 (已有首帧)");
        } else {
            // 无首帧：保持透明，等待首帧到达后恢复
            container.setAlpha(0.0f);
            pendingVisible = true;
            Logger.error(TAG, "🚨🚨🚨 [ALPHA-TRACE] ❌ 设置 alpha=0！slotId=" + slotId + ", hasFirstFrame=false");
            Logger.error(TAG, "🚨   - 这可能导致主频道画面消失！");
            Logger.debug(TAG, "[" + slotId + "] ⏳ 容器准备就绪但保持透明: VISIBLE + Alpha=0 (等待首帧)");
        }

        // Re-applying the current mode goes through switchToMode's unchanged-mode path, which
        // makes the needed views VISIBLE without hiding anything.
        if (slotInitialized && playMode != StreamMode.NONE) {
            switchToMode(playMode);
            return;
        }
        // Initialized with mode NONE: only the TextureView is created, so its surface can be ready
        // before a stream starts.
        if (slotInitialized) {
            Logger.debug(TAG, "[" + slotId + "] 槽位已初始化但模式为NONE，预创建TextureView");
            ensureTextureView();
        }
    }

    /**
     * 首帧渲染回调
     *
     * 记录首帧时间（启动500ms保护期），并在主线程处理容器alpha
     */
    public void onFirstFrameReceived() {
        Logger.warn(TAG, "🚨🚨🚨 [ALPHA-TRACE] onFirstFrameReceived() 被调用");
        Logger.warn(TAG, "🚨   - slotId: " + slotId);
        Logger.warn(TAG, "🚨   - hasFirstFrame(当前): " + hasFirstFrame + " -> true");
        Logger.warn(TAG, "🚨   - alpha(当前): " + container.getAlpha());
        Logger.warn(TAG, "🚨   - isVisible: " + visible);
        Logger.warn(TAG, "🚨   - pendingVisible: " + pendingVisible);
        Logger.warn(TAG, "🚨   - 调用栈: " + callStackSummary());

        Logger.debug(TAG, "[" + slotId + "] 🎬 首帧到达，hasFirstFrame(before): " + hasFirstFrame +
              ", pendingVisible: " + pendingVisible + ", isVisible: " + visible);

        // 记录首帧时间，启动500ms保护期
        hasFirstFrame = true;
        // The flag and timestamp are set on the calling thread before the alpha work is posted.
        // The 500 ms protection therefore starts when the frame arrives, not when the main thread
        // gets to it.
        firstFrameTime = System.currentTimeMillis();
        Logger.debug(TAG, "[" + slotId + "] 🎬 首帧保护期开始: " + FIRST_FRAME_PROTECTION_MS + "ms");

        // handleFirstFrame()需要在主线程执行
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the alpha update runs inline; from any other thread it is posted
            // to rebindHandler.
            handleFirstFrame();
        } else {
            Logger.debug(TAG, "[" + slotId + "] 🔄 首帧回调在子线程，切换到主线程执行");
            rebindHandler.post(this::handleFirstFrame);
        }
    }

    /**
     * 首帧处理（必须在主线程执行）
     * - PK初始化期间的主频道：保持alpha=0，等待forcePKLayout触发显示
     * - 其他情况：alpha设为1，立即显示
     */
    public final void handleFirstFrame() {
        Logger.error(TAG, "[" + slotId + "] 🎬 首帧处理 - isVisible: " + visible +
              ", currentAlpha: " + container.getAlpha() +
              ", pendingVisible: " + pendingVisible +
              ", 槽位类型: " + (slotId.startsWith("sub_") ? "副频道" : "主频道"));

        // Only a visible slot is revealed. An invisible one just records pendingVisible, so a
        // later setVisible(true), with hasFirstFrame set, shows it.
        if (visible) {
            float currentAlpha = container.getAlpha();
            if (currentAlpha < 1.0f) {
                // targetUid已设置且playMode在0-2范围内，说明PK已初始化但还未完成布局
                PlayerManager pm = PlayerManager.getInstance();
                // PK-initialized means a secondary target uid is set while the play-mode code is
                // still 0, 1 or 2. Example: uid 42 with mode 1 gives true; uid 0, or mode 3, gives
                // false. Without a PlayerManager it is false and the slot is revealed.
                boolean isPKInitialized = false;
                int playModeValue = -1;  // 记录playMode用于日志
                int targetUid = 0;  // 记录targetUid用于日志
                if (pm != null) {
                    playModeValue = pm.getPlayMode();
                    targetUid = pm.getDstTargetRemoteUid();
                    isPKInitialized = targetUid > 0 && playModeValue >= 0 && playModeValue <= 2;
                }

                // A main slot in that state stays at alpha 0 with pendingVisible=true. A later
                // setVisible(true) gets past its skip check, because pendingVisible differs from
                // visible, and raises alpha because hasFirstFrame is now true.
                if (isPKInitialized && slotId.startsWith("main_")) {
                    // PK初始化保护（仅主频道）：保持alpha=0，等待forcePKLayout触发显示
                    pendingVisible = true;
                    Logger.warn(TAG, "🔧 [PK初始化保护] 首帧到达但延迟alpha恢复 - slotId=" + slotId +
                          ", dstTargetUid=" + targetUid + ", playMode=" + playModeValue);
                    Logger.warn(TAG, "🔧   原因：PK房间初始化中，Native布局还是全屏，立即显示会闪全屏");
                    Logger.warn(TAG, "🔧   方案：保持pendingVisible=true，等forcePKLayout时setVisible触发alpha恢复");
                } else {
                    // 首帧到达，正常显示
                    container.setAlpha(1.0f);
                    // Normal case: reveal at once and clear the pending flag.
                    pendingVisible = false;
                    Logger.error(TAG, "🚨🚨🚨 [ALPHA-TRACE] ✅ 首帧设置 alpha=1.0！slotId=" + slotId);
                    Logger.error(TAG, "[" + slotId + "] 🎬✅ 首帧到达，容器恢复可见: Alpha " + currentAlpha + " → 1.0");
                }
            } else {
                // Alpha is already 1, for example set by forceMarkFirstFrame or setContainerAlpha,
                // so only the pending flag is cleaned up.
                if (pendingVisible) {
                    // alpha已经是1，清除pending
                    pendingVisible = false;
                    Logger.debug(TAG, "[" + slotId + "] 🎬 首帧到达，容器已显示，清除pendingVisible");
                } else {
                    // 已显示状态，无需任何操作
                    Logger.debug(TAG, "[" + slotId + "] 🎬 首帧到达，容器已显示中，无需操作");
                }
            }
            // 只有容器真正可见后才修复alpha
            if (!pendingVisible) {
                // Child alpha repair is skipped while the PK hold keeps pendingVisible set. It
                // runs only once the container itself is being shown.
                fixTextureViewParentAlpha();
            } else {
                Logger.warn(TAG, "[" + slotId + "] 🔧 [PK初始化保护] 首帧延迟中，跳过fixTextureViewParentAlpha");
            }
        } else {
            // 容器不可见，记录pendingVisible等待显示
            pendingVisible = true;
            Logger.debug(TAG, "[" + slotId + "] 🎬 首帧到达但槽位不可见，设置pendingVisible=true等待显示");
        }
    }

    /**
     * TextureView parent alpha 修复
     *
     * 1. 将TextureView父容器的alpha恢复为1.0
     * 2. 递归修复CloudVideoView所有子视图的alpha（防止Native内部隐藏）
     * 3. 不修改TextureView本身的可见性，保持Surface存活
     */
    public final void fixTextureViewParentAlpha() {
        // 修复TextureView的父容器
        if (textureView != null && textureView.getParent() instanceof ViewGroup) {
            // ensureTextureView adds the TextureView to the container, so its parent is the
            // container and this raises the container's own alpha. Call it only when the slot
            // should be shown.
            ViewGroup parentView = (ViewGroup) textureView.getParent();
            if (parentView != null && parentView.getAlpha() < 1.0f) {
                float oldAlpha = parentView.getAlpha();
                parentView.setAlpha(1.0f);
                Logger.warn(TAG, "[" + slotId + "] 🔧 修复TextureView parent alpha: " + oldAlpha + " → 1.0");
            }
        }

        // 确保CloudVideoView所有子视图alpha=1.0（防止Native内部隐藏）
        if (cloudVideoView != null) {
            // Walks the cloud view and all of its descendants, raising any alpha below 1.
            // Visibility is not changed.
            fixViewAlphaRecursive(cloudVideoView);
        }
    }

    /**
     * 递归修复视图alpha
     */
    public final void fixViewAlphaRecursive(View view) {
        // Depth-first over ViewGroup children. Non-group views end the recursion, and null
        // children are skipped.
        if (view == null) return;

        if (view.getAlpha() < 1.0f) {
            float oldAlpha = view.getAlpha();
            view.setAlpha(1.0f);
            Logger.warn(TAG, "[" + slotId + "] 🔧 修复子视图alpha: " + view.getClass().getSimpleName() + " " + oldAlpha + " → 1.0");
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                fixViewAlphaRecursive(group.getChildAt(i));
            }
        }
    }

    /**
     * 手动强制重置首帧状态，同时将alpha重置为0
     *
     * 用途：让新的流到达时重新触发渐变显示
     * 保护：首帧保护期内的主频道、正在显示的PK副频道和私聊/预览副频道不重置alpha
     */
    public void forceResetFirstFrameState() {
        float currentAlpha = container.getAlpha();
        Logger.warn(TAG, "🚨🚨🚨 [ALPHA-TRACE] forceResetFirstFrameStateWithAlpha() 被调用");
        Logger.warn(TAG, "🚨   - slotId: " + slotId);
        Logger.warn(TAG, "🚨   - hasFirstFrame(当前): " + hasFirstFrame);
        Logger.warn(TAG, "🚨   - alpha(当前): " + currentAlpha);
        Logger.warn(TAG, "🚨   - isVisible: " + visible);
        Logger.warn(TAG, "🚨   - firstFrameReceivedTime: " + firstFrameTime);
        Logger.warn(TAG, "🚨   - 调用栈: " + callStackSummary());

        // 首帧保护期内跳过本次复位（保留 hasFirstFrame=true + alpha）
        if (slotId.startsWith("main_") && hasFirstFrame && firstFrameTime > 0) {
            // Main-slot protection ignores a reset within 500 ms of the frame. Example: frame
            // stamped at T and reset at T+300 gives elapsed 300 < 500, so nothing changes; at
            // T+600 the reset proceeds.
            long elapsed = System.currentTimeMillis() - firstFrameTime;
            if (elapsed < FIRST_FRAME_PROTECTION_MS) {
                Logger.warn(TAG, "[" + slotId + "] 🛡️🛡️ forceReset首帧保护期内(" + elapsed + "ms < "
                      + FIRST_FRAME_PROTECTION_MS + "ms)，跳过重置！当前alpha=" + currentAlpha);
                return;
            }
        }

        // 副频道保护 - 正在显示时不重置alpha
        if (slotId.startsWith("sub_")) {
            // Secondary-slot protection, based on PlayerManager's play-mode code. Without a
            // PlayerManager no protection applies.
            PlayerManager pm = PlayerManager.getInstance();
            if (pm != null) {
                int playModeValue = pm.getPlayMode();
                // PK双屏模式保护
                if (StreamMode.isDualStreamOfCode(playModeValue) && hasFirstFrame && visible && currentAlpha >= 1.0f) {
                    // A dual-stream secondary slot that is visible, has rendered and is fully
                    // opaque keeps its alpha. The flags are still cleared, so the next first frame
                    // is treated as new.
                    Logger.warn(TAG, "[" + slotId + "] 🛡️ PK模式保护：副频道正在显示，跳过alpha重置");
                    Logger.warn(TAG, "[" + slotId + "] 🛡️ PlayMode=" + playModeValue + ", alpha=" + currentAlpha + " (保持不变)");
                    hasFirstFrame = false;
                    pendingVisible = false;
                    return;
                }
                // 私聊/预览模式保护
                if (StreamMode.isPrivateOrPreviewCode(playModeValue) && visible && currentAlpha >= 1.0f) {
                    // Private/preview protection does not require hasFirstFrame, only visible=true
                    // and alpha 1.
                    Logger.warn(TAG, "[" + slotId + "] 🛡️ 私聊/预览模式保护：副频道正在显示，跳过alpha重置");
                    Logger.warn(TAG, "[" + slotId + "] 🛡️ PlayMode=" + playModeValue + ", alpha=" + currentAlpha + " (保持不变)");
                    hasFirstFrame = false;
                    pendingVisible = false;
                    return;
                }
            }
        }

        // 先重置hasFirstFrame和alpha
        Logger.debug(TAG, "[" + slotId + "] 🔄🔄 强制重置首帧状态+Alpha: hasFirstFrame=" + hasFirstFrame + " -> false, alpha=" + currentAlpha + " -> 0.0");

        // Full reset: the slot waits for a new first frame, and handleFirstFrame or
        // forceMarkFirstFrame raises alpha again.
        hasFirstFrame = false;

        // 等待新的首帧到达后再显示
        pendingVisible = true;

        // 立即重置alpha为0（不延迟，避免时序竞态）
        if (visible && currentAlpha > 0.0f) {
            // Alpha is lowered synchronously rather than posted, so a late alpha=0 cannot overtake
            // a first frame handled right after. Only a visible slot that is not already
            // transparent is touched.
            container.setAlpha(0.0f);
            Logger.debug(TAG, "[" + slotId + "] ⚠️ 已将alpha重置为0，等待新的首帧到达");
        }
    }

    /**
     * 获取槽位ID
     */
    public String getSlotId() {
        return slotId;
    }

    /**
     * 获取槽位当前的频道模式（RTC/RTMP）
     */
    public StreamMode getChannel() {
        return playMode;
    }

    /**
     * 获取当前布局模式
     */
    public LayoutMode getCurrentLayoutMode() {
        return layoutMode;
    }

    /**
     * 获取当前布局模式
     */
    public LayoutMode getLayoutMode() {
        return layoutMode;
    }

    /**
     * 检查是否有首帧
     */
    public boolean hasFirstFrame() {
        return hasFirstFrame;
    }

    /**
     * 检查是否可见
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * 强制更新 CloudVideoView 尺寸到指定值
     */
    public void forceCloudViewSize(int width, int height) {
        // Non-positive sizes and a missing cloud view are ignored. The size is set in pixels in
        // place of MATCH_PARENT and stays until refreshCloudViewSize or another size call replaces
        // it.
        if (cloudVideoView == null || width <= 0 || height <= 0) return;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        cloudVideoView.setLayoutParams(params);
        cloudVideoView.requestLayout();
        cloudVideoView.invalidate();
        Logger.info(TAG, "[" + slotId + "] 🔥 强制更新CloudVideoView尺寸: " + width + "x" + height);
    }

    /**
     * 强制将首帧状态设置为已接收，可见时同时恢复alpha
     */
    public void forceMarkFirstFrame() {
        Logger.info(TAG, "[" + slotId + "] 🔥🔥🔥 [智能升级] 强制设置首帧状态为已接收");
        Logger.info(TAG, "[" + slotId + "] 🔥   - 当前hasFirstFrame: " + hasFirstFrame + " -> true");
        Logger.info(TAG, "[" + slotId + "] 🔥   - 当前alpha: " + container.getAlpha());

        // Marks the stream as rendered without a frame callback, clears pendingVisible and
        // restarts the 500 ms protection window.
        hasFirstFrame = true;
        pendingVisible = false;
        firstFrameTime = System.currentTimeMillis();

        // 如果需要，同时恢复alpha
        if (visible && container.getAlpha() < 1.0f) {
            // Only a visible slot is made opaque. A hidden one keeps its alpha; since
            // hasFirstFrame is now true, the next setVisible(true) shows it.
            container.setAlpha(1.0f);
            Logger.info(TAG, "[" + slotId + "] 🔥   - 同时恢复alpha: " + container.getAlpha() + " -> 1.0");
        }

        Logger.info(TAG, "[" + slotId + "] 🔥 [智能升级] 首帧状态强制设置完成");
    }

    /**
     * 获取调用栈摘要（用于日志）
     */
    public final String callStackSummary() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            StringBuilder builder = new StringBuilder();
            // 跳过getStackTrace及本方法自身的栈帧，最多取5层
            int start = Math.min(3, stackTrace.length - 1);
            // start is 3 unless the trace is shorter, and at most five frames are taken. Example:
            // a 12-frame trace gives indices 3 to 7, joined with " <- ". A 3-frame trace gives
            // start 2 and end 3, so one frame.
            int end = Math.min(start + 5, stackTrace.length);
            for (int i = start; i < end; i++) {
                if (i > start) {
                    builder.append(" <- ");
                }
                StackTraceElement element = stackTrace[i];
                String className = element.getClassName();
                // Class names are cut to the part after the last dot, so a.b.C becomes C; nested
                // classes keep their $ suffix.
                int lastDot = className.lastIndexOf('.');
                if (lastDot != -1) {
                    className = className.substring(lastDot + 1);
                }
                builder.append(className);
                builder.append(".");
                builder.append(element.getMethodName());
                builder.append(":");
                builder.append(element.getLineNumber());
            }
            return builder.toString();
        } catch (Exception e) {
            return "获取调用栈失败: " + e.getMessage();
        }
    }

    /**
     * 获取 CloudVideoView（不存在时创建）
     */
    public TXCloudVideoView getCloudVideoView() {
        Logger.info(TAG, "📍📍📍 [诊断-获取] getCloudVideoView被调用 - slotId: " + slotId);
        Logger.info(TAG, "📍 调用前状态: " + (cloudVideoView != null ? "存在" : "null"));
        
        // Off the main thread, ensureCloudVideoView only posts the creation, so a slot's first
        // call from a background thread can return null.
        ensureCloudVideoView();
        
        Logger.info(TAG, "📍 ensureCloudVideoView执行完成");
        Logger.info(TAG, "📍 返回: " + (cloudVideoView != null ? "有效视图" : "null"));
        
        if (cloudVideoView != null) {
            Logger.info(TAG, "📍   - visibility: " + cloudVideoView.getVisibility());
            Logger.info(TAG, "📍   - parent: " + (cloudVideoView.getParent() != null ? "存在" : "null"));
        }
        
        return cloudVideoView;
    }

    /**
     * 获取 TextureView（用于 SDK 渲染）
     * 需要在主线程调用
     */
    public TextureView getTextureView() {
        // Same caveat: a background-thread call posts the creation and returns the current field,
        // which may be null.
        ensureTextureView();
        return textureView;
    }

    /**
     * 切换到UI线程执行（JNI回调时调用）
     *
     * @param runnable 要执行的代码
     * @param label 标签（用于调试）
     */
    public final void runOnUiThread(Runnable runnable, String label) {
        // 检测当前线程
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 已经在UI线程，直接执行
            try {
                // On the main thread the runnable runs inline, and exceptions are logged instead
                // of reaching the caller.
                runnable.run();
            } catch (Exception e) {
                Logger.exception(TAG, "[" + slotId + "] ❌ [JNI-SAFE] " + label + " 执行异常: ", e);
            }
        } else {
            // 不在UI线程（JNI回调）：强制切换到UI线程执行
            Logger.warn(TAG, "[" + slotId + "] ⚠️ [JNI-SAFE] " + label + " 从非UI线程调用，强制切换到UI线程。当前线程: " +
                  Thread.currentThread().getName());
            // Off the main thread a new main-looper Handler is used rather than mainHandler, so
            // these posts cannot be removed through the shared handlers.
            new Handler(Looper.getMainLooper()).post(() -> runOnUiThreadDirect(runnable, label));
        }
    }

    /**
     * 直接在UI线程执行（内部方法）
     */
    public final void runOnUiThreadDirect(Runnable runnable, String label) {
        try {
            runnable.run();
        } catch (Exception e) {
            Logger.exception(TAG, "[" + slotId + "] ❌ [JNI-SAFE] " + label + " (UI线程)执行异常: ", e);
        }
    }

    /**
     * 准备复用（保留容器，重置首帧状态+Alpha）
     *
     * 已接收首帧时跳过重置；否则取消待执行的RTMP rebind任务，
     * 将alpha设为0并清除首帧状态，等待新首帧
     */
    public void prepareForReuse() {
        float currentAlpha = container.getAlpha();
        Logger.warn(TAG, "🚨🚨🚨 [ALPHA-TRACE] prepareForReuse() 被调用");
        Logger.warn(TAG, "🚨   - slotId: " + slotId);
        Logger.warn(TAG, "🚨   - hasFirstFrame(当前): " + hasFirstFrame);
        Logger.warn(TAG, "🚨   - alpha(当前): " + currentAlpha);
        Logger.warn(TAG, "🚨   - isVisible: " + visible);
        Logger.warn(TAG, "🚨   - 调用栈: " + callStackSummary());

        // 已有首帧时跳过重置，避免画面消失
        if (hasFirstFrame) {
            // A slot that has already rendered is left untouched by reuse. To force a full reset,
            // clear hasFirstFrame first, for example with resetFirstFrameState or
            // forceResetFirstFrameState.
            Logger.warn(TAG, "[" + slotId + "] 🛡️ prepareForReuse: hasFirstFrame=true，跳过重置（与iOS同步的竞态保护）");
            return;
        }

        // 取消待执行的RTMP重新绑定任务，防止竞态条件
        if (rtmpRebindTask != null) {
            // A queued RTMP rebind from the previous stream is cancelled on rebindHandler before
            // the state is cleared.
            rebindHandler.removeCallbacks(rtmpRebindTask);
            rtmpRebindTask = null;
            Logger.warn(TAG, "[" + slotId + "] 🔧 prepareForReuse: 已取消待执行的RTMP rebind任务");
        }

        // 1. 立即将alpha设为0，隐藏 Native 渲染层，等待新的首帧
        container.setAlpha(0.0f);
        Logger.warn(TAG, "[" + slotId + "] 🎬 prepareForReuse: 已隐藏 Native 层（alpha=0）等待首帧");

        // 2. 清除hasFirstFrame（准备接收新的首帧）
        hasFirstFrame = false;
        // Zeroing the timestamp keeps the protection checks (firstFrameTime > 0) from matching a
        // stale time. retryCount is reset so the new stream gets the full set of PK retries.
        firstFrameTime = 0;  // 防止新流在500ms保护期内被 force-reset
        retryCount = 0;
        Logger.warn(TAG, "[" + slotId + "] 🔄 prepareForReuse: 已重置首帧状态");
    }

    /**
     * 强制重建 TextureView，并重置首帧状态等待新的首帧
     */
    public void recreateTextureView() {
        Logger.info(TAG, "[" + slotId + "] 🔥🔥🔥 开始重新创建TextureView");

        // 销毁旧的TextureView
        if (textureView != null) {
            // The old view is detached and the new one is appended after any cloud view, so it now
            // draws on top. savedSurfaceTexture is kept, so the new view's first surface callback
            // may swap the saved texture into it.
            container.removeView(textureView);
            Logger.info(TAG, "[" + slotId + "] 🔥 已移除旧的TextureView: hashCode=" +
                  Integer.toHexString(textureView.hashCode()));
            textureView = null;
        }

        // 创建新的TextureView
        ensureTextureView();

        if (textureView != null) {
            // 新View保持可见，由容器alpha控制隐藏
            textureView.setVisibility(View.VISIBLE);

            Logger.info(TAG, "[" + slotId + "] 🔥 已创建新的TextureView: hashCode=" +
                  Integer.toHexString(textureView.hashCode()));
        }

        // 重置首帧状态，等待新的首帧到达
        hasFirstFrame = false;
        // The slot then behaves like a fresh stream: hidden at alpha 0 until handleFirstFrame or
        // forceMarkFirstFrame reveals it.
        pendingVisible = true;
        container.setAlpha(0.0f);

        Logger.info(TAG, "[" + slotId + "] 🔥 已重置首帧状态，等待新的首帧到达");
    }

    /**
     * 设置容器透明度
     *
     * @param alpha 目标透明度 (0.0-1.0)
     */
    public void setContainerAlpha(float alpha) {
        if (container != null) {
            // Sets alpha directly, bypassing the visible and first-frame bookkeeping; none of the
            // flags are updated.
            container.setAlpha(alpha);
            Logger.debug(TAG, "[" + slotId + "] 🛡️ 设置容器Alpha: " + alpha);
        }
    }

    /**
     * 调度RTMP重新绑定（300ms防抖，避免短时间内多次绑定）
     */
    public final void scheduleRtmpRebind() {
        Logger.warn(TAG, "[" + slotId + "] 🔧 [rebind防抖] notifyRtmpRebindNeeded 请求");

        // 取消之前排队的任务
        if (rtmpRebindTask != null) {
            // Trailing-edge debounce on rebindHandler: with requests at 0, 100 and 250 ms only the
            // last survives, and it runs at 550 ms.
            rebindHandler.removeCallbacks(rtmpRebindTask);
            Logger.warn(TAG, "[" + slotId + "] 🔧 [rebind防抖] 取消前一个rebind任务，重新安排");
        }

        // 创建新任务（强引用，防止被GC）
        rtmpRebindTask = new Runnable() {
            @Override
            public void run() {
                // Cleared on entry, so a request made during this run schedules a fresh task
                // instead of cancelling a finished one.
                rtmpRebindTask = null;  // 执行后清空引用

                PlayerManager pm = PlayerManager.getInstance();
                if (pm == null) {
                    Logger.warn(TAG, "[" + slotId + "] ⚠️ PlayerManager 为空，跳过RTMP重新绑定");
                    return;
                }

                // The slot type goes to PlayerManager as a main/secondary flag; any id not
                // starting with "main_" counts as secondary.
                boolean isMainChannel = slotId.startsWith("main_");
                Logger.warn(TAG, "[" + slotId + "] 🔧 [rebind防抖] 执行RTMP重新绑定 - isMainChannel: " + isMainChannel);

                try {
                    // Failures are caught and logged, so a failed rebind does not throw on the
                    // main looper.
                    pm.rebindRtmpPlayer(isMainChannel);
                    Logger.warn(TAG, "[" + slotId + "] ✅ RTMP重新绑定已触发");
                } catch (Exception e) {
                    Logger.error(TAG, "[" + slotId + "] ❌ RTMP重新绑定失败: " + e.getMessage());
                }
            }
        };

        // 延迟执行（300ms内连续的请求只执行最后一次）
        rebindHandler.postDelayed(rtmpRebindTask, 300);
        Logger.warn(TAG, "[" + slotId + "] 🔧 [rebind防抖] 已安排 300ms 后执行");
    }

    /**
     * 重置首帧状态（保留容器）
     *
     * 首帧保护期内（500ms）跳过重置；私聊模式副槽位保持可见；其余情况将alpha设为0
     */
    public void resetFirstFrameState() {
        float currentAlpha = container.getAlpha();
        Logger.warn(TAG, "🚨🚨🚨 [ALPHA-TRACE] resetFirstFrameState() 被调用");
        Logger.warn(TAG, "🚨   - slotId: " + slotId);
        Logger.warn(TAG, "🚨   - hasFirstFrame(当前): " + hasFirstFrame);
        Logger.warn(TAG, "🚨   - alpha(当前): " + currentAlpha);
        Logger.warn(TAG, "🚨   - firstFrameReceivedTime: " + firstFrameTime);
        Logger.warn(TAG, "🚨   - 调用栈: " + callStackSummary());

        // 保护期内跳过重置，保护新流首帧画面
        if (hasFirstFrame && firstFrameTime > 0) {
            // This protection applies to every slot type, unlike forceResetFirstFrameState, whose
            // time protection covers only main slots.
            long elapsed = System.currentTimeMillis() - firstFrameTime;
            if (elapsed < FIRST_FRAME_PROTECTION_MS) {
                Logger.warn(TAG, "[" + slotId + "] 🛡️ 首帧保护期内(" + elapsed +
                      "ms < " + FIRST_FRAME_PROTECTION_MS + "ms)，跳过重置！当前alpha=" + currentAlpha);
                return;
            }
        }

        Logger.debug(TAG, "[" + slotId + "] 🔄 重置首帧状态: hasFirstFrame=" + hasFirstFrame +
              " -> false, pendingVisible=" + pendingVisible +
              ", isVisible=" + visible +
              ", alpha=" + currentAlpha);

        // hasFirstFrame is cleared before the private-chat check, so even the exempted slot waits
        // for a new first frame while keeping its alpha.
        hasFirstFrame = false;

        // 私聊模式（PlayMode=7）副槽位显示本地视频，不重置alpha
        PlayerManager pm = PlayerManager.getInstance();
        if (pm != null) {
            // Play-mode code 7 with a "sub_" slot keeps its current alpha. resetFirstFrameState
            // never changes pendingVisible on any path.
            boolean isPrivateChat = pm.getPlayMode() == 7;
            boolean isSubSlot = slotId != null && slotId.startsWith("sub_");
            if (isPrivateChat && isSubSlot) {
                Logger.info(TAG, "[" + slotId + "] 🔥 私聊模式副槽位（本地视频），跳过alpha重置，保持可见（当前alpha=" + currentAlpha + "）");
                return;
            }
        }

        // Otherwise alpha drops to 0, whether or not the slot is visible.
        if (container.getAlpha() > 0.0f) {
            container.setAlpha(0.0f);
            Logger.warn(TAG, "[" + slotId + "] 🎬 同步隐藏容器（alpha=0）防止无视频黑屏");
        }
    }

    /**
     * 注册副频道参数准备完成事件监听
     */
    public final void registerSecondaryListener() {
        EventManager em = EventManager.getInstance();
        if (em != null) {
            // Each call creates a new lambda and overwrites the field, so the previous one must be
            // removed first, as setLayoutMode does. Without an EventManager nothing is registered
            // and the field keeps its old value.
            paramsReadyListener = (event, data) -> onSecondaryParamsReady(data);
            em.addListener("secondaryChannelReady", paramsReadyListener);
            Logger.info(TAG, "[" + slotId + "] ✅ 已注册副频道参数准备完成事件监听");
        }
    }

    /**
     * 处理参数准备完成事件
     */
    public final void onSecondaryParamsReady(Object params) {
        Logger.info(TAG, "[" + slotId + "] 🔥 收到副频道参数准备完成事件");

        // Acts only after setLayoutMode has set waitingParams. The flag is cleared first, so
        // repeated events trigger one rebind.
        if (waitingParams) {
            Logger.info(TAG, "[" + slotId + "] ✅ 参数已就绪，立即执行rebind");
            waitingParams = false;
            // Posting to rebindHandler moves the rebind onto the main thread, whatever thread
            // delivered the event.
            rebindHandler.post(this::rebindSecondaryNow);
        } else {
            Logger.debug(TAG, "[" + slotId + "] 无需rebind（可能已经绑定或布局未切换）");
        }
    }

    /**
     * 立即执行 rebind（由事件触发）
     */
    public final void rebindSecondaryNow() {
        rebindSecondaryRemote();
    }

    /**
     * 通知PlayerManager槽位Surface已可用
     */
    public final void notifySurfaceAvailable() {
        try {
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                // The slot counts as main when its id starts with "main". Exceptions from
                // PlayerManager are logged and swallowed.
                playerManager.onSlotSurfaceAvailable(slotId.startsWith("main"), slotId);
            }
        } catch (Exception e) {
            Logger.exception(TAG, "[" + slotId + "] 通知PlayerManager失败", e);
        }
    }

    /**
     * 重新绑定主频道RTC远程视频
     * 使用ChannelManager.setupRemoteVideo重新绑定当前TextureView
     */
    public final void rebindMainRtc() {
        try {
            Logger.info(TAG, "[" + slotId + "] 🔥 开始重新绑定主频道RTC远程视频");
            
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.warn(TAG, "[" + slotId + "] ⚠️ PlayerManager为空，无法重新绑定");
                return;
            }
            
            // 只有RTC模式才需要重新绑定
            int playMode = playerManager.getPlayMode();
            // The RTC check accepts the current or the target play-mode code being 1, 3 or 4, so a
            // bind can happen during a transition before the current code changes.
            int targetPlayMode = playerManager.getTargetPlayMode();

            Logger.info(TAG, "[" + slotId + "] 🔍 当前playMode: " + playMode + ", 目标: " + targetPlayMode);

            // RTC模式判断（当前或目标为1/3/4）
            boolean isRTCMode = (playMode == 1 || playMode == 3 || playMode == 4) ||
                               (targetPlayMode == 1 || targetPlayMode == 3 || targetPlayMode == 4);
            
            if (!isRTCMode) {
                Logger.debug(TAG, "[" + slotId + "] 🔥 非RTC主频道模式，跳过重新绑定");
                return;
            }
            
            Logger.info(TAG, "[" + slotId + "] 🔥 检测到RTC主频道模式，执行重新绑定");
            
            // 确保TextureView存在
            if (textureView == null) {
                Logger.warn(TAG, "[" + slotId + "] ⚠️ TextureView为空");
                return;
            }

            // 检查Surface是否准备好（防止绑定到未准备好的Surface导致崩溃）
            if (!textureView.isAvailable()) {
                // An unavailable surface aborts without retry; the next surface-available callback
                // schedules the main rebind again.
                Logger.warn(TAG, "[" + slotId + "] ⚠️ TextureView Surface未准备好");
                return;
            }
            
            // 主频道UID
            int mainTargetUid = playerManager.getTargetRemoteUid();
            // The main channel's remote uid must be positive; 0 or a negative value aborts.
            if (mainTargetUid <= 0) {
                Logger.warn(TAG, "[" + slotId + "] ⚠️ 主频道targetUid无效: " + mainTargetUid);
                return;
            }
            
            ChannelManager cm = ChannelManager.getInstance();
            if (cm == null) {
                Logger.warn(TAG, "[" + slotId + "] ⚠️ ChannelManager为空");
                return;
            }
            
            Logger.info(TAG, "[" + slotId + "] 🔥 调用ChannelManager.setupRemoteVideo - UID: " + mainTargetUid + ", TextureView: " + Integer.toHexString(textureView.hashCode()));
            // ChannelManager receives the current TextureView, the flag true and the main uid.
            cm.setupRemoteVideo(textureView, true, mainTargetUid);
            Logger.info(TAG, "[" + slotId + "] ✅ 主频道RTC远程视频重新绑定调用完成");
            
        } catch (Exception e) {
            Logger.exception(TAG, "[" + slotId + "] ❌ 重新绑定主频道RTC远程视频失败", e);
        }
    }

    /**
     * 重新绑定主频道RTC远程视图
     * 使用ChannelManager.setupRemoteVideo + TextureView，必要时将TextureView设为可见
     */
    public final void rebindMainRtcView() {
        try {
            Logger.info(TAG, "[" + slotId + "] 🔥 开始重新绑定主频道RTC视图");
            
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.warn(TAG, "[" + slotId + "] ⚠️ PlayerManager为空，无法重新绑定");
                return;
            }
            
            // 只有RTC模式才需要重新绑定
            int playMode = playerManager.getPlayMode();
            // Same gating as rebindMainRtc: current or target code 1, 3 or 4, an available surface
            // and a positive uid. This variant also forces the TextureView VISIBLE before binding.
            // The surface-available callback calls it right after rebindMainRtmp.
            int targetPlayMode = playerManager.getTargetPlayMode();

            // RTC模式判断（当前或目标为1/3/4）
            boolean isRTCMode = (playMode == 1 || playMode == 3 || playMode == 4) ||
                               (targetPlayMode == 1 || targetPlayMode == 3 || targetPlayMode == 4);
            
            if (!isRTCMode) {
                Logger.debug(TAG, "[" + slotId + "] 🔥 非RTC主频道模式(当前:" + playMode + ", 目标:" + targetPlayMode + ")，跳过重新绑定");
                return;
            }
            
            Logger.info(TAG, "[" + slotId + "] 🔥 检测到RTC主频道模式(当前:" + playMode + ", 目标:" + targetPlayMode + ")，执行重新绑定");
            
            // 确保TextureView存在
            if (textureView == null) {
                Logger.warn(TAG, "[" + slotId + "] ⚠️ TextureView为空");
                return;
            }
            
            // 检查Surface是否准备好（防止绑定到未准备好的Surface导致崩溃）
            if (!textureView.isAvailable()) {
                Logger.warn(TAG, "[" + slotId + "] ⚠️ TextureView Surface未准备好");
                return;
            }

            // 确保TextureView可见
            if (textureView.getVisibility() != View.VISIBLE) {
                Logger.warn(TAG, "[" + slotId + "] ⚠️ TextureView不可见，设置为VISIBLE");
                textureView.setVisibility(View.VISIBLE);
            }
            
            // 主频道UID
            int mainTargetUid = playerManager.getTargetRemoteUid();
            if (mainTargetUid <= 0) {
                Logger.warn(TAG, "[" + slotId + "] ⚠️ 主频道targetUid无效: " + mainTargetUid);
                return;
            }
            
            ChannelManager cm = ChannelManager.getInstance();
            if (cm == null) {
                Logger.warn(TAG, "[" + slotId + "] ⚠️ ChannelManager为空");
                return;
            }
            
            Logger.info(TAG, "[" + slotId + "] 🔥 调用ChannelManager.setupRemoteVideo - UID: " + mainTargetUid + ", TextureView: " + Integer.toHexString(textureView.hashCode()));
            cm.setupRemoteVideo(textureView, true, mainTargetUid);
            Logger.info(TAG, "[" + slotId + "] ✅ 主频道RTC视图重新绑定调用完成");
            
        } catch (Exception e) {
            Logger.exception(TAG, "[" + slotId + "] ❌ 重新绑定主频道RTC视图失败", e);
        }
    }

    /**
     * 重新绑定主频道RTMP视图
     * 使用PlayerManager + CloudVideoView
     */
    public final void rebindMainRtmp() {
        try {
            Logger.info(TAG, "[" + slotId + "] 🔥 开始重新绑定主频道RTMP视图");
            
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.warn(TAG, "[" + slotId + "] ⚠️ PlayerManager为空，无法重新绑定");
                return;
            }
            
            // 只有RTMP模式才需要重新绑定
            int playMode = playerManager.getPlayMode();
            int targetPlayMode = playerManager.getTargetPlayMode();
            
            // RTMP gating uses codes 2, 5 or 6, for either current or target. A transition such as
            // current 2 and target 1 passes both this check and the RTC check, so the surface
            // callback rebinds both views.
            boolean isRTMPMode = (playMode == 2 || playMode == 5 || playMode == 6) ||
                                 (targetPlayMode == 2 || targetPlayMode == 5 || targetPlayMode == 6);
            
            if (!isRTMPMode) {
                Logger.debug(TAG, "[" + slotId + "] 🔥 非RTMP主频道模式(当前:" + playMode + ", 目标:" + targetPlayMode + ")，跳过重新绑定");
                return;
            }
            
            Logger.info(TAG, "[" + slotId + "] 🔥 检测到RTMP主频道模式(当前:" + playMode + ", 目标:" + targetPlayMode + ")，执行重新绑定");
            
            // 确保CloudVideoView存在
            if (cloudVideoView == null) {
                // The cloud view is created on demand. From a background thread this only posts
                // the creation, and the null check below then aborts.
                Logger.warn(TAG, "[" + slotId + "] ⚠️ TXCloudVideoView为空，尝试创建");
                ensureCloudVideoView();
            }
            
            if (cloudVideoView == null) {
                Logger.warn(TAG, "[" + slotId + "] ⚠️ 创建TXCloudVideoView失败");
                return;
            }
            
            if (cloudVideoView.getVisibility() != View.VISIBLE) {
                Logger.warn(TAG, "[" + slotId + "] ⚠️ TXCloudVideoView不可见，设置为VISIBLE");
                cloudVideoView.setVisibility(View.VISIBLE);
            }
            
            // PlayerManager attaches its main RTMP player to this view; the slot only makes sure
            // the view exists and is VISIBLE.
            playerManager.rebindMainRtmpPlayerView(cloudVideoView);
            Logger.info(TAG, "[" + slotId + "] ✅ 主频道RTMP视图重新绑定调用完成");
            
        } catch (Exception e) {
            Logger.exception(TAG, "[" + slotId + "] ❌ 重新绑定主频道RTMP视图失败", e);
        }
    }

    /**
     * 解绑副频道远程视频（RTMP副频道由播放器自行管理视图，跳过）
     */
    public final void unbindSecondaryRemote() {
        try {
            Logger.info(TAG, "[" + slotId + "] 🔥 开始解绑副频道远程视频");

            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.warn(TAG, "[" + slotId + "] ⚠️ PlayerManager为空");
                return;
            }

            int playMode = playerManager.getPlayMode();
            Logger.info(TAG, "[" + slotId + "] 🔥 当前播放模式: " + playMode);

            // Any code other than 4 or 5 is treated as RTC: the secondary uid's remote video is
            // unbound in ChannelManager, and the TextureView is not touched.
            if (playMode != 5 && playMode != 4) {
                int targetUid = playerManager.getDstTargetRemoteUid();
                if (targetUid <= 0) {
                    Logger.warn(TAG, "[" + slotId + "] ⚠️ 副频道targetUid无效: " + targetUid + "，当前模式: " + playMode);
                    return;
                }

                ChannelManager cm = ChannelManager.getInstance();
                if (cm == null) {
                    Logger.warn(TAG, "[" + slotId + "] ⚠️ ChannelManager为空");
                    return;
                }

                Logger.info(TAG, "[" + slotId + "] 🔥 调用ChannelManager.unbindSecondaryRemoteVideo - UID: " + targetUid);
                cm.unbindRemoteVideo(targetUid);
                Logger.info(TAG, "[" + slotId + "] ✅ 副频道远程视频解绑调用完成");
                return;
            }

            Logger.info(TAG, "[" + slotId + "] 🔥 RTMP副频道模式，RTMP播放器自行管理视图，跳过RTC解绑");
        } catch (Exception e) {
            Logger.exception(TAG, "[" + slotId + "] ❌ 解绑副频道远程视频失败", e);
        }
    }

    /**
     * 重新绑定副频道RTC远程视频（TextureView）
     */
    public final void rebindSecondaryRemote() {
        try {
            Logger.error(TAG, "[" + slotId + "] 🔥🔥🔥 rebindSecondaryRemoteVideo开始（强制日志）");
            
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.error(TAG, "[" + slotId + "] ❌ PlayerManager为空，无法rebind");
                return;
            }
            
            // PlayMode=4/5时使用RTMP rebind逻辑
            int playMode = playerManager.getPlayMode();
            Logger.error(TAG, "[" + slotId + "] 🔍 当前播放模式: " + playMode);
            
            // Codes 4 and 5 take the RTMP view path, which also requires the slot to be visible
            // and in RIGHT_HALF.
            if (playMode == 5 || playMode == 4) {
                Logger.info(TAG, "[" + slotId + "] 🔥 RTMP副频道模式，调用rebindSecondaryRtmpView");
                rebindSecondaryRtmp(playerManager);
                return;
            }
            
            // 验证副频道targetUid是否有效
            int targetUid = playerManager.getDstTargetRemoteUid();
            if (targetUid <= 0) {
                Logger.error(TAG, "[" + slotId + "] ⚠️ 副频道targetUid无效: " + targetUid + "，当前模式: " + playMode);
                
                // 非PK模式，可能是PK升级中
                if (playMode == 0 || playMode == 1) {
                    // Codes 0 and 1 without a uid get up to three retries, each 1 s after the
                    // previous call. Trace: calls 1 to 3 raise retryCount to 1, 2 and 3 and post
                    // retries. The fourth raises it to 4 > 3, resets it to 0 and stops.
                    retryCount++;
                    if (retryCount > MAX_RETRY_COUNT) {
                        Logger.warn(TAG, "[" + slotId + "] ⚠️ [PK升级重试] 已重试" + MAX_RETRY_COUNT + "次，仍是非PK模式(playMode=" + playMode + ")，停止重试");
                        Logger.warn(TAG, "[" + slotId + "] ⚠️ 这可能是一个非PK房间，不需要副频道绑定");
                        retryCount = 0;
                        return;
                    }
                    
                    Logger.error(TAG, "[" + slotId + "] 🔧 playMode=" + playMode + "（非PK），可能PK正在升级中");
                    Logger.error(TAG, "[" + slotId + "] 🔧 延迟1秒后重试rebind，等待PK数据准备 (第" + retryCount + "/" + MAX_RETRY_COUNT + "次)");
                    
                    // 延迟1秒后重试
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Logger.error(TAG, "[" + slotId + "] 🔧 延迟重试rebind开始");
                            rebindSecondaryRemote();
                        }
                    }, 1000);
                    return;
                } else if (playMode == 2) {
                    // Code 2 without a uid tries the RTMP path instead; any other code without a
                    // uid just returns.
                    Logger.warn(TAG, "[" + slotId + "] ⚠️ 单RTMP模式但触发了副频道绑定，可能是PK升级中，尝试RTMP绑定");
                    rebindSecondaryRtmp(playerManager);
                    return;
                }
                return;
            }
            
            // 副频道数据已就绪，重置重试计数
            Logger.error(TAG, "[" + slotId + "] ✅ targetUid检查通过: " + targetUid);
            // A valid uid ends a retry sequence, so a later failure counts from zero again.
            if (retryCount > 0) {
                Logger.info(TAG, "[" + slotId + "] ✅ PK升级成功，重置重试计数器(was " + retryCount + ")");
                retryCount = 0;
            }
            
            // 确保TextureView存在且Surface准备好
            if (textureView == null) {
                Logger.error(TAG, "[" + slotId + "] ❌ TextureView为空，无法rebind");
                return;
            }
            
            // Surface未准备好时安排延迟重试
            if (!textureView.isAvailable()) {
                // Surface not ready: up to three checks 200 ms apart, at about 200, 400 and 600
                // ms, binding on the first that finds it available. The counter lives in the
                // anonymous runnable, which reposts itself, so each call starts a fresh sequence.
                Logger.error(TAG, "[" + slotId + "] ⚠️ TextureView Surface未准备好，安排延迟重试");
                
                boolean isAttached = textureView.isAttachedToWindow();
                Logger.error(TAG, "[" + slotId + "] 🔍 TextureView状态: isAttached=" + isAttached);
                
                // 延迟重试机制（最多3次，每次200ms）
                final int maxRetries = 3;
                mainHandler.postDelayed(new Runnable() {
                    int attempts = 0;
                    
                    @Override
                    public void run() {
                        attempts++;
                        
                        // textureView is re-read on each attempt, so a view replaced by
                        // recreateTextureView is the one checked.
                        if (textureView != null && textureView.isAvailable()) {
                            Logger.error(TAG, "[" + slotId + "] ✅ 延迟重试第" + attempts + "次：Surface已准备好，执行rebind");
                            rebindSecondaryRemoteInternal();
                        } else if (attempts < maxRetries) {
                            Logger.error(TAG, "[" + slotId + "] ⚠️ 延迟重试第" + attempts + "次：Surface仍未准备好，继续等待");
                            mainHandler.postDelayed(this, 200);
                        } else {
                            Logger.error(TAG, "[" + slotId + "] ❌ 延迟重试" + maxRetries + "次后Surface仍未准备好，放弃rebind");
                        }
                    }
                }, 200);
                return;
            }
            
            Logger.error(TAG, "[" + slotId + "] ✅ TextureView Surface检查通过");
            
            rebindSecondaryRemoteInternal();
            
        } catch (Exception e) {
            Logger.exception(TAG, "[" + slotId + "] ❌ 重新绑定副频道远程视频失败", e);
        }
    }
    
    /**
     * 内部rebind方法（提取以便复用）
     */
    public final void rebindSecondaryRemoteInternal() {
        try {
            // 再次获取PlayerManager（可能在延迟期间已更新）
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.error(TAG, "[" + slotId + "] ❌ rebindInternal: PlayerManager为空");
                return;
            }

            // PlayerManager and the uid are re-read because this can run after a delay. Surface
            // availability is checked by the callers just before this is called.
            int targetUid = playerManager.getDstTargetRemoteUid();
            if (targetUid <= 0) {
                Logger.error(TAG, "[" + slotId + "] ❌ rebindInternal: targetUid无效: " + targetUid);
                return;
            }

            ChannelManager cm = ChannelManager.getInstance();
            if (cm == null) {
                Logger.error(TAG, "[" + slotId + "] ❌ rebindInternal: ChannelManager为空");
                return;
            }

            Logger.error(TAG, "[" + slotId + "] 🔥 调用ChannelManager.rebindSecondaryRemoteVideo - UID: " +
                  targetUid + ", TextureView: " + Integer.toHexString(textureView.hashCode()));
            // ChannelManager.rebindRemoteVideo receives the current TextureView and the secondary
            // uid.
            cm.rebindRemoteVideo(textureView, targetUid);
            Logger.error(TAG, "[" + slotId + "] ✅ rebindSecondaryRemoteVideoInternal调用完成");
        } catch (Exception e) {
            Logger.exception(TAG, "[" + slotId + "] ❌ rebindSecondaryRemoteVideoInternal失败", e);
        }
    }

    /**
     * 重新绑定副频道RTMP视图
     * 仅在槽位可见且布局为RIGHT_HALF时执行
     */
    public final void rebindSecondaryRtmp(PlayerManager playerManager) {
        try {
            Logger.info(TAG, "[" + slotId + "] 🔥 开始重新绑定副频道RTMP视图");

            // Both guards must pass: the slot is visible and in RIGHT_HALF. A secondary slot in
            // LEFT_HALF or FULL_SCREEN gets no RTMP rebind.
            if (!visible) {
                Logger.warn(TAG, "[" + slotId + "] ⚠️ 槽位不可见(isVisible=false)，跳过副频道RTMP rebind");
                return;
            }
            
            if (layoutMode != LayoutMode.RIGHT_HALF) {
                Logger.warn(TAG, "[" + slotId + "] ⚠️ 布局模式不是RIGHT_HALF(当前:" + layoutMode + ")，跳过副频道RTMP rebind");
                return;
            }
            
            Logger.info(TAG, "[" + slotId + "] ✅ 活跃副频道槽位检查通过，继续执行rebind");
            
            Logger.error(TAG, "[" + slotId + "] 🔍 rebind前CloudVideoView状态: " + (cloudVideoView != null ? "存在" : "null"));
            
            // 确保CloudVideoView存在
            if (cloudVideoView == null) {
                Logger.warn(TAG, "[" + slotId + "] ⚠️ TXCloudVideoView为空，尝试创建");
                ensureCloudVideoView();
            }
            
            if (cloudVideoView == null) {
                Logger.error(TAG, "[" + slotId + "] ❌ 创建TXCloudVideoView失败，无法绑定");
                return;
            }
            
            Logger.error(TAG, "[" + slotId + "] 🔍 CloudVideoView详情:");
            Logger.error(TAG, "[" + slotId + "]   - visibility: " + cloudVideoView.getVisibility() + " (0=VISIBLE, 4=INVISIBLE, 8=GONE)");
            Logger.error(TAG, "[" + slotId + "]   - alpha: " + cloudVideoView.getAlpha());
            Logger.error(TAG, "[" + slotId + "]   - parent: " + (cloudVideoView.getParent() != null ? "存在" : "null"));
            
            // 确保CloudVideoView可见
            if (cloudVideoView.getVisibility() != View.VISIBLE) {
                Logger.warn(TAG, "[" + slotId + "] ⚠️ TXCloudVideoView不可见，设置为VISIBLE");
                cloudVideoView.setVisibility(View.VISIBLE);
            }
            
            Logger.error(TAG, "[" + slotId + "] 🔗 调用PlayerManager.rebindSecondaryRtmpPlayerView");
            // The secondary RTMP player is attached to this slot's cloud view; alpha is not
            // changed here.
            playerManager.rebindSecondaryRtmpPlayerView(cloudVideoView);
            
            Logger.error(TAG, "[" + slotId + "] ✅ 副频道RTMP视图重新绑定调用完成");
            
        } catch (Exception e) {
            Logger.exception(TAG, "[" + slotId + "] ❌ 重新绑定副频道RTMP视图失败", e);
        }
    }

    /**
     * 确保 CloudVideoView 已创建并配置好
     * CloudVideoView从创建时就添加到容器中，初始为GONE状态
     */
    public final void ensureCloudVideoView() {
        // 确保在UI线程执行，避免在JNI回调线程直接操作UI
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Same off-thread rule as switchToMode: creation is posted, and this call returns
            // without a view.
            Logger.error(TAG, "[" + slotId + "] ❌ [JNI-SAFE] ensureCloudVideoView必须在UI线程执行！当前线程: " +
                  Thread.currentThread().getName());
            // 强制切换到UI线程执行
            runOnUiThread(() -> ensureCloudVideoView(), "ensureCloudVideoView");
            return;
        }

        Logger.info(TAG, "📍📍📍 [诊断-创建] ensureCloudVideoView被调用 - slotId: " + slotId);
        Logger.info(TAG, "📍 cloudVideoView当前状态: " + (cloudVideoView != null ? "已存在" : "null"));
        
        if (cloudVideoView == null) {
            Logger.info(TAG, "📍 开始创建TXCloudVideoView...");

            // cloudVideoView is assigned only here, once per slot, and cleanup leaves it in the
            // container.
            cloudVideoView = new TXCloudVideoView(context);
            cloudVideoView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));

            // Added after any existing TextureView, so it draws above it, since FrameLayout draws
            // later children over earlier ones.
            container.addView(cloudVideoView);

            // GONE until switchToMode or a rebind makes it visible, so a fresh cloud view takes no
            // space and draws nothing.
            cloudVideoView.setVisibility(View.GONE);  // 初始为GONE,不影响TextureView

            // 布局监听：检测异常尺寸，自动触发相应的修复逻辑
            cloudVideoView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                         int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Widths and heights in pixels, taken from the new and old layout bounds.
                    int newWidth = right - left;
                    int newHeight = bottom - top;
                    int oldWidth = oldRight - oldLeft;
                    int oldHeight = oldBottom - oldTop;
                    
                    Logger.error(TAG, "[" + slotId + "] 🆕🆕🆕 CloudVideoView布局变化 - 宽: " + newWidth + ", 高: " + newHeight + 
                          ", 旧宽: " + oldWidth + ", 旧高: " + oldHeight);
                    
                    // 跳过无效尺寸
                    if (newWidth <= 0 || newHeight <= 0) {
                        // Zero or negative sizes, for example while the view is GONE, are ignored.
                        return;
                    }
                    
                    // 【检测1】471bug检测：宽度≈高度/2
                    int expectedBadWidth = newHeight / 2;
                    // 471bug test: width within 15 px of half the height. Example: height 1280
                    // gives 640; width 630 has diff 10 and is flagged, width 720 has diff 80 and
                    // is not.
                    int diff471 = Math.abs(newWidth - expectedBadWidth);
                    boolean is471Bug = diff471 < 15;
                    
                    // 【检测2】PK半屏残留检测：宽度≈屏幕一半，且不是PK模式
                    android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    // The shorter display side is used as the screen width, so these tests assume
                    // portrait proportions in either orientation.
                    int screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);  // 竖屏宽度
                    int halfScreenWidth = screenWidth / 2;
                    int diffHalfScreen = Math.abs(newWidth - halfScreenWidth);
                    // wasFullScreen means the old width is within 50 px of that width;
                    // willHalfScreen means the new width is within 50 px of half of it. Example:
                    // screen 1080, old 1080 and new 540 make a full-to-half change.
                    boolean wasFullScreen = (oldWidth > 0 && Math.abs(oldWidth - screenWidth) < 50);  // 容差50px
                    boolean willHalfScreen = (diffHalfScreen < 50);  // 容差50px
                    
                    // 获取播放模式（用于判断是否是正常PK）
                    int playMode = 0;
                    try {
                        PlayerManager pm = PlayerManager.getInstance();
                        if (pm != null) {
                            playMode = pm.getPlayMode();
                        }
                    } catch (Exception e) {
                        Logger.exception(TAG, "[" + slotId + "] 获取播放模式失败", e);
                    }
                    
                    // The play-mode code is read again on every layout pass. If reading fails, the
                    // error is logged and code 0 is used.
                    boolean isActuallyPKMode = StreamMode.isDualStreamCode(playMode);
                    
                    // 宽度为屏幕一半、全屏布局且不是PK模式，判定为PK残留
                    boolean isPKResidue = (diffHalfScreen < 20) && 
                                         (layoutMode == LayoutMode.FULL_SCREEN) && 
                                         !isActuallyPKMode;
                    
                    // PK residue needs a tighter 20 px match to half the screen, while this slot
                    // is FULL_SCREEN and PlayerManager reports no dual stream. Example: screen
                    // 1080 gives half 540; width 545 has diff 5 and counts. RTMP here means codes
                    // 2, 4, 5 or 6.
                    boolean isRTMPMode = (playMode == 2 || playMode == 4 || playMode == 5 || playMode == 6);
                    
                    Logger.error(TAG, "[" + slotId + "] 🔍 [异常宽度检测] width=" + newWidth + ", height=" + newHeight +
                          ", expectedBad471=" + expectedBadWidth + ", diff471=" + diff471 + ", is471Bug=" + is471Bug +
                          ", screenWidth=" + screenWidth + ", halfScreen=" + halfScreenWidth + ", diffHalfScreen=" + diffHalfScreen +
                          ", isPKResidue=" + isPKResidue + ", isActuallyPKMode=" + isActuallyPKMode +
                          ", layoutMode=" + layoutMode + ", slotMode=" + VideoViewSlot.this.playMode + ", actualPlayMode=" + playMode);

                    // 综合判断是否需要触发修复
                    final boolean needsFix = is471Bug || isPKResidue;

                    // 判断屏幕切换方向
                    boolean isFullToHalf = wasFullScreen && willHalfScreen;
                    
                    // 全屏切换到PK半屏时触发RTMP重新绑定
                    if (isFullToHalf && isRTMPMode && isActuallyPKMode) {
                        // Full-to-half while a dual-stream RTMP mode is active: a main slot whose
                        // RTMP player is already playing is left alone. Otherwise an RTMP rebind
                        // is requested 100 ms later, and scheduleRtmpRebind then waits a further
                        // 300 ms.
                        String screenTransition = "全屏→PK半屏";
                        Logger.error(TAG, "[" + slotId + "] 🔥🔥🔥 [" + screenTransition + "] 检测到尺寸从全屏切换到PK半屏！" +
                              "oldWidth=" + oldWidth + " → newWidth=" + newWidth + ", playMode=" + playMode);

                        PlayerManager pm = PlayerManager.getInstance();
                        boolean hasRTMP = pm != null && pm.isMainRtmpPlaying();
                        boolean isMainSlot = slotId.startsWith("main_");

                        if (isMainSlot && hasRTMP) {
                            Logger.warn(TAG, "[" + slotId + "] PKV2-FIX: 🛡️ [" + screenTransition + "] 主频道RTMP正在播放，跳过rebind避免画面消失");
                            Logger.warn(TAG, "[" + slotId + "] PKV2-FIX:   - 智能升级场景下主播放器保持连续播放");
                            Logger.warn(TAG, "[" + slotId + "] PKV2-FIX:   - SDK会自动处理尺寸变化的渲染适配");
                        } else {
                            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.warn(TAG, "[" + slotId + "] 🔧 [" + screenTransition + "] 触发RTMP重新绑定...");
                                    scheduleRtmpRebind();
                                }
                            }, 100);
                        }
                    }
                    
                    // 检测到异常尺寸（471bug或PK半屏残留）时触发修复
                    if (needsFix && isRTMPMode) {
                        // Abnormal size in an RTMP mode: the size is measured again 200 ms later.
                        // Only if it is still abnormal is the view resized to the container and an
                        // RTMP rebind scheduled. The 471bug label wins when both tests match.
                        String bugType = is471Bug ? "471bug" : "PK半屏残留";
                        Logger.error(TAG, "[" + slotId + "] 🔥🔥🔥 [" + bugType + "修复] 检测到CloudVideoView异常尺寸！" +
                              "width=" + newWidth + ", expectedNormal=" + screenWidth +
                              ", layoutMode=" + layoutMode);
                        
                        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (cloudVideoView != null) {
                                    int currentWidth = cloudVideoView.getWidth();
                                    int currentHeight = cloudVideoView.getHeight();
                                    
                                    // 获取当前播放模式
                                    int actualPlayMode = 0;
                                    try {
                                        PlayerManager pm = PlayerManager.getInstance();
                                        if (pm != null) actualPlayMode = pm.getPlayMode();
                                    } catch (Exception e) {
                                        // 获取失败时按0处理
                                    }
                                    
                                    // The recheck recomputes both tests from the live width and
                                    // height, the current play-mode code (0 if unreadable) and the
                                    // current layoutMode. screenWidth is the value captured at
                                    // layout time.
                                    boolean isPKMode = StreamMode.isDualStreamCode(actualPlayMode);
                                    
                                    // 判断是否还是异常尺寸
                                    int diff471Now = Math.abs(currentWidth - (currentHeight / 2));
                                    boolean is471Now = diff471Now < 15;
                                    int diffHalfScreenNow = Math.abs(currentWidth - (screenWidth / 2));
                                    boolean isPKResidueNow = (diffHalfScreenNow < 20) && 
                                                            (layoutMode == LayoutMode.FULL_SCREEN) && 
                                                            !isPKMode;
                                    
                                    if (!is471Now && !isPKResidueNow) {
                                        Logger.debug(TAG, "[" + slotId + "] ✅ 尺寸已恢复正常或PK模式半屏正常: " + 
                                              currentWidth + "x" + currentHeight + ", isPK=" + isPKMode);
                                    } else {
                                        String fixType = is471Now ? "471bug" : "PK半屏残留";
                                        Logger.warn(TAG, "[" + slotId + "] 🔧 [" + fixType + "修复] 尺寸仍异常(width=" + currentWidth + 
                                              ", expectedFull=" + screenWidth + ")，触发视图修复...");
                                        // fixCloudVideoViewSize pins the view to the container's
                                        // pixel size, and the rebind reattaches the player after
                                        // the 300 ms debounce.
                                        fixCloudVideoViewSize();
                                        scheduleRtmpRebind();
                                    }
                                }
                            }
                        }, 200);
                    }
                }
            });
            
            Logger.info(TAG, "📍 ✅ TXCloudVideoView创建完成");
            Logger.info(TAG, "📍   - 已添加到容器");
            Logger.info(TAG, "📍   - 容器子视图数: " + container.getChildCount());
            Logger.info(TAG, "📍   - visibility: GONE(初始状态)");
        } else {
            Logger.info(TAG, "📍 cloudVideoView已存在，复用现有视图");
        }
    }

    /**
     * 确保 TextureView 已创建并添加到容器
     * Surface回调中保存/复用SurfaceTexture，并按槽位类型安排重新绑定
     */
    public final void ensureTextureView() {
        // 确保在UI线程执行，避免在JNI回调线程直接操作UI
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.error(TAG, "[" + slotId + "] ❌ [JNI-SAFE] ensureTextureView必须在UI线程执行！当前线程: " +
                  Thread.currentThread().getName());
            // 强制切换到UI线程执行
            runOnUiThread(() -> ensureTextureView(), "ensureTextureView");
            return;
        }

        // Created once per slot unless recreateTextureView discards it. The listener is attached
        // before addView, so it is in place before the view can get a surface.
        if (textureView == null) {
            Logger.debug(TAG, "[" + slotId + "] 创建TextureView");

            textureView = new TextureView(context);
            textureView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));
            textureView.setVisibility(View.VISIBLE);
            Logger.debug(TAG, "[" + slotId + "] TextureView创建并设置为VISIBLE");

            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    Logger.error(TAG, "[" + slotId + "] 🔥🔥🔥 Surface准备就绪（强制日志） - 宽: " + width + ", 高: " + height);
                    Logger.info(TAG, "[" + slotId + "] 🎯 Surface hashCode: " + Integer.toHexString(texture.hashCode()));
                    Logger.info(TAG, "[" + slotId + "] 🎯 TextureView hashCode: " + Integer.toHexString(textureView.hashCode()));

                    // A different texture arrived while one is saved. If the saved one is still
                    // usable, setSurfaceTexture puts it back into the view, so the view keeps the
                    // texture saved earlier. Otherwise the new texture becomes the saved one.
                    if (savedSurfaceTexture != null && savedSurfaceTexture != texture) {
                        // 检查保存的SurfaceTexture是否仍然有效
                        boolean savedValid;
                        try {
                            // SurfaceTexture.isReleased exists only from API 26. On older versions
                            // the saved texture is assumed usable, and any exception during the
                            // check marks it unusable.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                boolean isReleased = savedSurfaceTexture.isReleased();
                                savedValid = !isReleased;
                                Logger.debug(TAG, "[" + slotId + "] 🔍 检查保存的 SurfaceTexture 状态: " + (!isReleased ? "有效" : "已释放"));
                            } else {
                                Logger.debug(TAG, "[" + slotId + "] 🔍 Android < 8.0，无法检查状态，假设有效");
                                savedValid = true;
                            }
                        } catch (Exception e) {
                            Logger.warn(TAG, "[" + slotId + "] ⚠️ 检查 savedSurfaceTexture 状态失败: " + e.getMessage());
                            savedValid = false;
                        }

                        if (savedValid) {
                            try {
                                Logger.info(TAG, "[" + slotId + "] 🔄 恢复保存的 SurfaceTexture（槽位复用）");
                                textureView.setSurfaceTexture(savedSurfaceTexture);
                                Logger.info(TAG, "[" + slotId + "] ✅ SurfaceTexture 复用成功");
                            } catch (IllegalArgumentException e) {
                                Logger.exception(TAG, "[" + slotId + "] ❌ setSurfaceTexture 失败，SurfaceTexture 可能已释放", e);
                                Logger.warn(TAG, "[" + slotId + "] ⚠️ 放弃复用，使用新的 SurfaceTexture");
                                // setSurfaceTexture rejected the saved texture, so the texture
                                // just delivered becomes the saved one.
                                savedSurfaceTexture = texture;
                                Logger.info(TAG, "[" + slotId + "] 💾 已保存新的 SurfaceTexture（hashCode: " +
                                      Integer.toHexString(texture.hashCode()) + "）");
                            }
                        } else {
                            Logger.warn(TAG, "[" + slotId + "] ⚠️ 保存的 SurfaceTexture 已失效，使用新的");
                            savedSurfaceTexture = texture;
                            Logger.info(TAG, "[" + slotId + "] 💾 已保存新的 SurfaceTexture（hashCode: " +
                                  Integer.toHexString(texture.hashCode()) + "）");
                        }
                    } else if (savedSurfaceTexture == null) {
                        // First surface for this slot: it becomes the saved texture, which is kept
                        // across later callbacks because onSurfaceTextureDestroyed returns false.
                        savedSurfaceTexture = texture;
                        Logger.info(TAG, "[" + slotId + "] 💾 首次创建，保存 SurfaceTexture（hashCode: " +
                              Integer.toHexString(texture.hashCode()) + "）");
                    } else {
                        Logger.debug(TAG, "[" + slotId + "] ✅ Surface 与保存的相同，无需操作");
                    }

                    // The in-progress flags are cleared at the start of each callback, so every
                    // new surface can schedule a rebind even while one from an earlier surface is
                    // still queued.
                    if (slotId.startsWith("sub_") && secondaryRebindPending) {
                        Logger.info(TAG, "[" + slotId + "] 🔄 Surface已准备好，重置副频道防重标志");
                        secondaryRebindPending = false;
                    }

                    if (slotId.startsWith("main_") && mainRebindPending) {
                        Logger.info(TAG, "[" + slotId + "] 🔄 Surface已准备好，重置主频道防重标志");
                        mainRebindPending = false;
                    }

                    // 副频道：RTC模式下延迟200ms重新绑定
                    if (slotId.startsWith("sub_")) {
                        // Secondary slot: codes 4 and 5 leave the view to the RTMP player. Any
                        // other code, or no PlayerManager, schedules an RTC rebind 200 ms later.
                        PlayerManager pm = PlayerManager.getInstance();
                        Integer playMode = (pm != null) ? pm.getPlayMode() : null;
                        boolean isRTMPMode = (playMode != null && (playMode == 4 || playMode == 5));
                        if (isRTMPMode) {
                            Logger.error(TAG, "[" + slotId + "] Surface准备：RTMP副频道，跳过延迟重绑定");
                            Logger.error(TAG, "[" + slotId + "] PlayMode=" + playMode + "，RTMP播放器自行管理视图");
                        } else {
                            if (secondaryRebindPending) {
                                Logger.warn(TAG, "[" + slotId + "] ⚠️ 副频道rebind已在进行中，本次跳过");
                                Logger.warn(TAG, "[" + slotId + "] ⚠️ 下次Surface回调会重置标志并允许rebind");
                                return;
                            }
                            Logger.error(TAG, "[" + slotId + "] Surface准备：RTC副频道，延迟200ms重绑定");
                            // The flag is set before posting and cleared 300 ms after the rebind
                            // has run. The clearing sits in a finally block, so a rebind that
                            // throws still clears it.
                            secondaryRebindPending = true;
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Logger.error(TAG, "[" + slotId + "] 🔥🔥🔥 rebind回调执行开始（强制日志）");
                                        rebindSecondaryRemote();
                                    } finally {
                                        mainHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                secondaryRebindPending = false;
                                                Logger.info(TAG, "[" + slotId + "] ✅ 副频道rebind标志已重置");
                                            }
                                        }, 300);
                                    }
                                }
                            }, 200);
                        }
                    }

                    if (slotId.startsWith("main_") && mainRebindPending) {
                        Logger.info(TAG, "[" + slotId + "] 🔄 Surface已准备好，重置防重标志，允许重新绑定");
                        mainRebindPending = false;
                    }

                    // 主频道：延迟200ms重新绑定RTMP和RTC视图
                    if (slotId.startsWith("main_")) {
                        // Main slot: after 200 ms both rebindMainRtmp and rebindMainRtcView run.
                        // Each checks the play mode itself, so only the matching ones bind.
                        if (mainRebindPending) {
                            Logger.warn(TAG, "[" + slotId + "] ⚠️ 主频道rebind已在进行中，本次跳过");
                            Logger.warn(TAG, "[" + slotId + "] ⚠️ 下次Surface回调会重置标志并允许rebind");
                            return;
                        }
                        Logger.info(TAG, "[" + slotId + "] 🔥 主槽位Surface可用，延迟200ms重新绑定视图");
                        mainRebindPending = true;
                        // This task is posted on its own main-looper Handler rather than
                        // mainHandler, and no field keeps a reference to it.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    rebindMainRtmp();
                                    rebindMainRtcView();
                                } finally {
                                    // The flag reset is chained on the same handler 300 ms after
                                    // the rebinds, about 500 ms after the surface arrived.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mainRebindPending = false;
                                            Logger.info(TAG, "[" + slotId + "] ✅ 主频道rebind标志已重置");
                                        }
                                    }, 300);
                                }
                            }
                        }, 200);
                    }

                    // PlayerManager is told about the surface right away, before the delayed
                    // rebinds run.
                    notifySurfaceAvailable();
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    // Returning false tells TextureView not to release the SurfaceTexture, so the
                    // slot can keep reusing it through savedSurfaceTexture.
                    Logger.warn(TAG, "[" + slotId + "] Surface被请求销毁 - hashCode: " + Integer.toHexString(texture.hashCode()));
                    Logger.info(TAG, "[" + slotId + "] 🔍 销毁请求上下文:");
                    Logger.info(TAG, "[" + slotId + "]   - TextureView 可见性: " +
                          (textureView != null ? String.valueOf(textureView.getVisibility()) : "null"));
                    Logger.info(TAG, "[" + slotId + "]   - 当前播放模式: " + playMode);
                    Logger.info(TAG, "[" + slotId + "]   - 槽位初始化状态: " + slotInitialized);
                    Logger.info(TAG, "[" + slotId + "]   - savedSurfaceTexture: " + (savedSurfaceTexture != null
                          ? "存在, hashCode=" + Integer.toHexString(savedSurfaceTexture.hashCode()) : "null"));
                    Logger.info(TAG, "[" + slotId + "]   - 是否同一个对象: " + (savedSurfaceTexture == texture));
                    Logger.info(TAG, "[" + slotId + "] 🛡️ 阻止 SurfaceTexture 销毁，保持槽位复用（返回 false）");

                    // 取消待执行的RTMP rebind任务
                    if (rtmpRebindTask != null) {
                        // A queued RTMP rebind is cancelled on rebindHandler so that it does not
                        // run against a view that has just lost its surface.
                        rebindHandler.removeCallbacks(rtmpRebindTask);
                        rtmpRebindTask = null;
                        Logger.warn(TAG, "[" + slotId + "] 🔧 Surface销毁请求：已取消待执行的RTMP rebind任务");
                    }

                    // Secondary slots also unbind their RTC remote video (skipped for codes 4 and
                    // 5). The surface itself is kept, because the method returns false.
                    if (slotId.startsWith("sub_")) {
                        Logger.warn(TAG, "[" + slotId + "] 🔥 副槽位隐藏，解绑远程视频（但保留 Surface）");
                        unbindSecondaryRemote();
                    }
                    // 返回false，保留SurfaceTexture以便复用
                    return false;
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                    Logger.error(TAG, "[" + slotId + "] 🆕🆕🆕 Surface大小变化 - 宽: " + width + ", 高: " + height);
                    // The 471 test on the surface size uses a 10 px tolerance, tighter than the
                    // cloud view's 15 px. Example: height 1100 gives 550; width 545 (diff 5) is
                    // abnormal, width 540 (diff 10) is not.
                    if (width > 0 && height > 0) {
                        // 471检测：宽度≈高度/2
                        int expectedBadWidth = height / 2;
                        int diff = Math.abs(width - expectedBadWidth);
                        boolean isAbnormal = diff < 10;
                        Logger.error(TAG, "[" + slotId + "] 🔍 [471检测] width=" + width + ", height=" + height +
                              ", expectedBadWidth=" + expectedBadWidth + ", diff=" + diff + ", isAbnormal=" + isAbnormal);
                        if (isAbnormal) {
                            Logger.error(TAG, "[" + slotId + "] 🔥🔥🔥 检测到异常Surface尺寸！width(" + width +
                                  ") ≈ height/2(" + expectedBadWidth + ")");
                            // After 150 ms a secondary slot re-runs the full secondary rebind. A
                            // main slot resizes the cloud view to the container and schedules the
                            // debounced RTMP rebind. Ids with neither prefix do nothing.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (slotId.startsWith("sub_")) {
                                        Logger.warn(TAG, "[" + slotId + "] 🔧 触发副频道RTC视图重新绑定");
                                        rebindSecondaryRemote();
                                        return;
                                    }
                                    if (slotId.startsWith("main_")) {
                                        Logger.warn(TAG, "[" + slotId + "] 🔧 触发主频道视图修复");
                                        fixCloudVideoViewSize();
                                        scheduleRtmpRebind();
                                    }
                                }
                            }, 150);
                            return;
                        }
                        Logger.debug(TAG, "[" + slotId + "] ✅ Surface尺寸正常: " + width + "x" + height);
                    }
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                }
            });

            // Added after any cloud view already in the container, which decides the draw order.
            container.addView(textureView);
        }
    }

    /**
     * 将 CloudVideoView 尺寸修正为父容器尺寸
     */
    public final void fixCloudVideoViewSize() {
        Logger.warn(TAG, "[" + slotId + "] 🔧 fixCloudVideoViewSize 开始");
        // requestLayout and invalidate run before the new params are set, and setLayoutParams
        // itself requests another layout.
        if (cloudVideoView != null) {
            cloudVideoView.requestLayout();
            cloudVideoView.invalidate();
            int width = container.getWidth();
            int height = container.getHeight();
            Logger.warn(TAG, "[" + slotId + "] 🔧 父容器尺寸: " + width + "x" + height);
            // A container not yet measured (size 0) leaves the params unchanged.
            if (width > 0 && height > 0) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                cloudVideoView.setLayoutParams(params);
                Logger.warn(TAG, "[" + slotId + "] 🔧 已设置CloudVideoView尺寸为: " + width + "x" + height);
            }
            return;
        }
        Logger.warn(TAG, "[" + slotId + "] ⚠️ cloudVideoView 为空，跳过修复");
    }

    /**
     * 清理（保持容器与Surface，重置状态）
     */
    public void cleanup() {
        Logger.info(TAG, "[" + slotId + "] === 开始清理资源 ===");

        // 检查 savedSurfaceTexture 状态
        if (savedSurfaceTexture != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Android 8.0+ 可以检查状态
                    boolean isReleased = savedSurfaceTexture.isReleased();
                    Logger.info(TAG, "[" + slotId + "] 🔍 cleanup时 savedSurfaceTexture 状态: " + (isReleased ? "已释放" : "有效") + " (hashCode: " + Integer.toHexString(savedSurfaceTexture.hashCode()) + ")");
                    if (isReleased) {
                        Logger.warn(TAG, "[" + slotId + "] ⚠️ 发现保存的 SurfaceTexture 已被释放（可能被系统或其他组件释放）");
                    }
                } else {
                    // Android < 8.0 无法检查，但记录存在
                    Logger.debug(TAG, "[" + slotId + "] 🔍 savedSurfaceTexture 存在（Android < 8.0 无法检查状态）");
                }
            } catch (Exception e) {
                Logger.warn(TAG, "[" + slotId + "] ⚠️ 检查 savedSurfaceTexture 状态异常: " + e.getMessage());
            }
        } else {
            Logger.debug(TAG, "[" + slotId + "] 🔍 savedSurfaceTexture 为 null");
        }
        
        // 清理pending的rebind任务
        if (secondaryRebindTask != null) {
            // Cancels the two debounced mainHandler tasks. rtmpRebindTask is cancelled by
            // prepareForReuse and by the surface-destroyed callback instead.
            mainHandler.removeCallbacks(secondaryRebindTask);
            secondaryRebindTask = null;
            Logger.info(TAG, "[" + slotId + "] 🧹 清理pending副频道rebind任务");
        }

        // 清理主频道pending的rebind任务
        if (mainRebindTask != null) {
            mainHandler.removeCallbacks(mainRebindTask);
            mainRebindTask = null;
            Logger.info(TAG, "[" + slotId + "] 🧹 清理pending主频道rebind任务");
        }

        // 隐藏渲染视图（保持container状态）
        hideAllViews();

        // 重置首帧状态
        hasFirstFrame = false;
        // The flags are cleared without touching alpha, so the container keeps whatever alpha it
        // had.
        pendingVisible = false;
        Logger.debug(TAG, "[" + slotId + "] 首帧状态已重置");

        // 不释放 TextureView 的 SurfaceTexture，以支持复用
        if (textureView != null) {
            // Neither the TextureView nor its SurfaceTexture is released or removed, so the
            // surface can be reused when the slot is set up again.
            try {
                SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
                if (surfaceTexture != null) {
                    Logger.debug(TAG, "[" + slotId + "] TextureView SurfaceTexture 存在，跳过释放以支持复用");
                }
            } catch (Exception e) {
                Logger.warn(TAG, "[" + slotId + "] 清理 TextureView 时发生异常: " + e.getMessage());
            }
        }

        // TXCloudVideoView 由播放器管理清理
        if (cloudVideoView != null) {
            // The cloud view also stays in the container; its player binding is left to
            // PlayerManager.
            try {
                Logger.debug(TAG, "[" + slotId + "] TXCloudVideoView 存在，由播放器管理清理");
            } catch (Exception e) {
                Logger.warn(TAG, "[" + slotId + "] 清理 TXCloudVideoView 时发生异常: " + e.getMessage());
            }
        }

        // 重置状态
        playMode = StreamMode.NONE;
        // With playMode NONE and slotInitialized false, setVisible(true) no longer re-applies a
        // mode until switchToMode is called again.
        slotInitialized = false;
        
        // 取消事件监听
        if (slotId.startsWith("sub_") && paramsReadyListener != null) {
            // Secondary slots drop their event listener and null the reference. A later
            // setLayoutMode into a half layout with uid 0 registers a new one.
            EventManager em = EventManager.getInstance();
            if (em != null) {
                em.removeListener("secondaryChannelReady", paramsReadyListener);
                Logger.debug(TAG, "[" + slotId + "] 已取消副频道参数准备完成事件监听");
            }
            paramsReadyListener = null;
        }

        Logger.info(TAG, "[" + slotId + "] === 资源清理完成 ===");
    }

    /**
     * 应用布局参数，并在下一帧将 CloudVideoView 尺寸同步为容器尺寸
     */
    public final void applyLayoutParams() {
        FrameLayout.LayoutParams params;
        // Every case builds MATCH_PARENT params with zero margins. The layout mode matters for the
        // rebind decisions in setLayoutMode, rebindSecondaryRtmp and the cloud-view layout
        // listener, not for these params.
        switch (layoutMode) {
            case FULL_SCREEN:
                params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );
                break;
            case LEFT_HALF:
                params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );
                params.setMargins(0, 0, 0, 0);
                break;
            case RIGHT_HALF:
                params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );
                params.setMargins(0, 0, 0, 0);
                break;
            default:
                params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );
                break;
        }

        container.setLayoutParams(params);
        Logger.debug(TAG, "[" + slotId + "] 应用布局参数: " + layoutMode + ", 宽=" + params.width + ", 高=" + params.height);

        // 布局完成后强制更新 CloudVideoView 尺寸
        if (cloudVideoView != null) {
            // Queued on the container, so the refresh reads the container's size after the new
            // params have had a chance to be laid out. Skipped when no cloud view exists yet.
            container.post(() -> {
                refreshCloudViewSize();
            });
        }
    }
    
    /**
     * 强制更新 CloudVideoView 尺寸以匹配当前 container 尺寸
     */
    public final void refreshCloudViewSize() {
        if (cloudVideoView == null || container == null) return;
        
        // Turns the container's measured size into explicit pixel params for the cloud view.
        // Example: a 540x960 container gives a 540x960 cloud view. A zero size, before layout,
        // leaves the view unchanged.
        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();
        
        if (containerWidth > 0 && containerHeight > 0) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(containerWidth, containerHeight);
            cloudVideoView.setLayoutParams(params);
            
            // requestLayout 确保布局立即生效
            cloudVideoView.requestLayout();
            cloudVideoView.invalidate();
            Logger.info(TAG, "[" + slotId + "] 🔧 强制更新 CloudVideoView 尺寸: " + 
                  containerWidth + "x" + containerHeight);
        }
    }

    /**
     * 布局模式枚举
     */
    public enum LayoutMode {
        /**
         * FULL_SCREEN is the initial layoutMode. rebindSecondaryRtmp proceeds only in RIGHT_HALF,
         * and the main-slot rebind in setLayoutMode needs a move out of FULL_SCREEN.
         */
        FULL_SCREEN,  // 全屏
        LEFT_HALF,    // 左半屏
        RIGHT_HALF    // 右半屏
    }

}
