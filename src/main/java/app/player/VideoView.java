/*
 * Hosts the native player surface behind a Flutter platform view. The constructor builds a
 * PlayerLayoutContainer as the root view, hands it to the shared VideoViewManager and
 * PrivateChatController, and stores optional PK top/height values taken from the creation
 * arguments. Flutter then calls setPlayMode with integer modes, and every path ends in
 * applyModeLayout or resetToFullscreen, which pick a SINGLE, PK_DUAL or PRIVATE_CHAT layout and
 * place the manager's main and sub slots into it. The playMode field still holds the previous mode
 * while that work runs, so the layout code compares old and new modes to decide on animations and
 * on cover events sent through EventManager.
 */
package app.player;

import android.content.Context;
import android.view.Choreographer;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import logging.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import com.tencent.rtmp.ui.TXCloudVideoView;

import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.Map;

import app.privatechat.EventManager;
import app.privatechat.PlayerManager;
import app.privatechat.PrivateChatController;
import app.privatechat.StreamMode;

/**
 * 自定义视频视图，封装布局切换逻辑。
 */
public class VideoView implements PlatformView {
    public final Context context;
    public final PlayerManager playerManager;
    public final VideoViewManager viewManager;

    /**
     * Holds the last mode applied by setPlayMode; -1 means no mode has been set yet, and 0 means
     * reset. It is written only after the layout work finishes, so the methods called from
     * setPlayMode read it as the previous mode.
     */
    public int playMode = -1; // 播放模式，初始化为未设置状态
    public String label = null;
    public final int viewId;  // 🔧 唯一视图ID
    public boolean initialized = false;  // 标记是否已初始化基础布局

    // PK模式微调参数 - 支持动态值
    public double pkTop = 0.0;    // 默认值，优先使用Flutter传入的值
    public double pkHeight = 0.0; // 默认值，优先使用Flutter传入的值
    /**
     * Becomes true if either pkTop or pkHeight arrives as a non-null value, even when pkHeight
     * stays 0. Layout code checks pkHeight > 0 separately before it uses the values.
     */
    public boolean hasPkParams = false;  // 标记是否有PK参数传入

    public final FrameLayout view;  // 🔧 使用FrameLayout作为容器
    public final PlayerLayoutContainer layoutContainer; // 双模式布局容器

    /**
     * The order matters: the container must exist before the manager and controller receive it.
     * The PK values are parsed before createBaseLayout, and PlayerManager and EventManager hear
     * about the view only after everything is stored.
     */
    public VideoView(Context context, int viewId, Map args) {
        this.context = context;
        this.viewId = viewId;
        this.playerManager = PlayerManager.getInstance();
        this.viewManager = VideoViewManager.getOrCreate(context);  // 🔧 使用工厂方法

        Logger.info("PKV2-I: [VideoView] 创建VideoView - viewId: " + viewId);

        // 🔧 创建PlayerLayoutContainer作为根视图
        layoutContainer = new PlayerLayoutContainer(context);
        layoutContainer.setBackgroundColor(0); // 透明背景
        this.view = layoutContainer;

        // 🔧 将FrameLayout注入到ViewManager
        viewManager.attachToContainer(view);

        // ✅ 将PlayerLayoutContainer设置到PrivateChatManager
        try {
            PrivateChatController privateChatManager = PrivateChatController.getInstance();
            if (privateChatManager != null) {
                privateChatManager.setLayoutContainer(layoutContainer);
                Logger.info("PKV2-I: [VideoView] 已设置PlayerLayoutContainer到PrivateChatManager");
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [VideoView] 设置PlayerLayoutContainer失败: " + e.getMessage());
        }

        Logger.info("VideoView created with viewId: " + viewId);
        Logger.debug("VideoView args: " + (args != null ? args.toString() : "null"));

        // 解析PK参数
        if (args != null) {
            // Flutter's standard codec delivers doubles as Double, which is why the values are
            // cast that way. A key that is present with a null value leaves the defaults and
            // hasPkParams untouched.
            Map<String, Object> argsMap = (Map<String, Object>) args;

            if (argsMap.containsKey("pkTop")) {
                Double pkTopValue = (Double) argsMap.get("pkTop");
                if (pkTopValue != null) {
                    this.pkTop = pkTopValue;
                    this.hasPkParams = true;
                    Logger.info("VideoView pkTop: " + this.pkTop + "dp");
                }
            }

            if (argsMap.containsKey("pkHeight")) {
                Double pkHeightValue = (Double) argsMap.get("pkHeight");
                if (pkHeightValue != null) {
                    this.pkHeight = pkHeightValue;
                    this.hasPkParams = true;
                    Logger.info("VideoView pkHeight: " + this.pkHeight + "dp");
                }
            }
        } else {
            // 🔧 没有PK参数时，清理旧值
            Logger.info("VideoView 没有PK参数，清理旧值");
            this.pkTop = 0.0;
            this.pkHeight = 0.0;
            this.hasPkParams = false;
        }

        // 🔧 创建基础布局，但不立即设置模式
        createBaseLayout();

        // 🔧 保存PK参数但不立即应用，等待Flutter设置playMode后再应用
        if (hasPkParams && pkHeight > 0) {
            Logger.info("PKV2-I: [VideoView] 🔥 检测到PK参数，保存以备使用 - pkTop: " + pkTop + ", pkHeight: " + pkHeight);
            layoutContainer.setPkLayoutParams(pkTop, pkHeight);
            Logger.info("PKV2-I: [VideoView] PK参数已保存");
        }

        // ❌ 不在构造函数中立即应用模式，等待setPlayMode调用
        Logger.info("PKV2-I: [VideoView] 视图创建完成，等待播放模式设置");

        // 📢 通知PlayerManager：VideoView创建完成
        playerManager.onVideoViewCreated(this);
        // Sends the bound event after onVideoViewCreated, so any listener reacting to it sees a
        // view PlayerManager already knows about.
        notifyBindingComplete();
    }

    /**
     * 根据播放模式设置对应的布局
     */
    public final void applyModeLayout(int mode, boolean isTransition) {
        Logger.info("Applying mode specific layout for mode: " + mode);

        // 🔥 在设置布局模式之前，先更新ViewManager的播放模式
        StreamMode streamMode = mapToPlayerMode(mode);

        // Mode 0 leaves the ViewManager's stream mode as it is. Every other value, including -1,
        // is mapped first; unknown values and -1 map to NONE.
        if (mode != 0) {
            // 在setLayoutMode之前先更新ViewManager的播放模式
            Logger.info("PKV2-I: [VideoView] 先更新ViewManager播放模式: " + streamMode);
            viewManager.updatePlayMode(streamMode);
        }

        if (isPkMode(mode)) {
            // PK模式：设置左右分屏布局
            Logger.info("🎮 进入PK模式，设置左右分屏布局");

            // 🎮 只有在有PK参数时才设置布局参数，避免重置为默认值
            if (pkHeight > 0) {
                Logger.info("🎮 设置PK布局参数 - pkTop: " + pkTop + "dp, pkHeight: " + pkHeight + "dp");
                layoutContainer.setPkLayoutParams(pkTop, pkHeight);
            }

            // 🔥 私聊切换到PRIVATE_CHAT布局，其余PK模式切换到PK_DUAL布局
            var targetMode = (mode == 7) ? PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT : PlayerLayoutContainer.LayoutMode.PK_DUAL;

            // 🎯 特殊处理：私聊转场需要防止闪烁到小窗
            var needAnimation = isTransition;
            if (mode == 7) {
                needAnimation = false;  // ✅ 私聊模式始终禁用切换动画
                Logger.info("🎮 私聊模式禁用动画，避免从PK_DUAL布局闪烁到PRIVATE_CHAT小窗");
            } else if (isTransition && hasPkParams) {
                // 🎮 如果设置了动态参数，跳过布局转换的入场动画
                needAnimation = false;
            }

            if (layoutContainer.getCurrentMode() != targetMode) {
                Logger.info("🎮 切换到" + targetMode + "布局 - 需要动画: " + needAnimation + ", hasPKParams: " + hasPkParams);
                layoutContainer.setLayoutMode(targetMode, needAnimation);
            } else {
                // When the layout mode is unchanged, setLayoutMode is not called again, so the
                // stored PK values are pushed directly along with PlayerManager's current scale
                // factor. That factor is null when no PlayerManager instance exists.
                Logger.info("🎮 已经是" + targetMode + "布局，但强制重新应用布局参数以确保尺寸正确");
                // 🔥 即使模式相同，也要重新应用PK参数
                if (pkHeight > 0) {
                    // 获取当前的缩放因子
                    PlayerManager pm = PlayerManager.getInstance();
                    Double currentScale = (pm != null) ? pm.getScaleFactor() : null;
                    layoutContainer.reapplyPkLayout(pkTop, pkHeight, currentScale);
                }
            }

            // 🎮 重新分配视频视图到PK布局的左右容器
            assignSlotsToContainer(mode);

            // 🎮 检查Flutter是否已设置BattleActivity参数，避免重复触发动画
            if (!isPkMode(playMode) && isPkMode(mode)) {
                // Example: with pkHeight 300 and pkTop 100 the check returns true, so animations
                // are cancelled and no cover event is sent. With pkTop 40 it returns false, and
                // sendCoverAnimation(true) notifies Flutter.
                if (checkLayoutConsistency()) {
                    Logger.info("🎮 检测到Flutter已使用BattleActivity参数，跳过动画避免尺寸被覆盖");
                    // 🔥 强制立即应用PK布局，确保尺寸正确
                    layoutContainer.cancelAnimations();  // 取消所有动画
                    Logger.info("🎮 已强制应用PK布局，确保视频尺寸和位置正确");
                } else {
                    Logger.info("🎮 从非PK模式进入PK模式，触发PK封面动画");
                    sendCoverAnimation(true);
                }
            } else {
                Logger.info("🎮 已在PK模式或模式重置中，不触发封面动画");
            }

        } else if (mode == 7) {
            // 私聊模式：应该被isPkMode捕获，这是备用兜底
            Logger.info("🎮 私聊模式，设置私聊布局");
            layoutContainer.setLayoutMode(PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT, isTransition);

            // 🔥 分配视图到私聊容器
            assignSlotsToContainer(mode);
            Logger.info("🎮 私聊模式布局设置完成");

        } else if (mode != 0 && mode != -1) {
            // 单人模式：设置全屏布局
            Logger.info("🎮 单人模式，设置全屏布局");

            // 🔥 检查是否需要拒绝退出PK模式
            // 判断依据：当前VideoView和PlayerManager是否都在PK模式
            int currentPlayerMode = PlayerManager.getInstance().getPlayMode();
            boolean isCurrentlyInPkMode = isPkMode(playMode);
            boolean isPlayerManagerInPkMode = isPkMode(currentPlayerMode);

            if (isCurrentlyInPkMode && isPlayerManagerInPkMode && !isPkMode(mode)) {
                // 当前VideoView和PlayerManager都在PK模式，但目标是单人布局，拒绝切换
                Logger.warn("PKV2-LAYOUT: [VideoView] 🛡️ 拒绝布局切换 - 当前VideoView(" +
                         playMode + ")和PlayerManager(" + currentPlayerMode + ")都是PK模式，但目标是单人布局");
                Logger.warn("PKV2-LAYOUT: [VideoView] 🛡️ 这可能是主播频繁PK时房间刷新导致的误判，保持PK布局");
                // Only the container layout and slot assignment are skipped; the ViewManager
                // stream mode was already updated above. setPlayMode will still record the new
                // mode in playMode afterwards.
                return; // 直接返回，不切换布局
            }

            // 🔥 从PK模式退出时禁用切换动画，立即切换避免画面闪烁
            var needAnimation = isTransition;
            if (isPkMode(playMode) && !isPkMode(mode)) {
                Logger.info("🎮 从PK模式退出到单人模式，禁用动画，立即切换布局（避免画面闪烁）");
                needAnimation = false;
            }

            layoutContainer.setLayoutMode(PlayerLayoutContainer.LayoutMode.SINGLE, needAnimation);

            // 🎮 重新分配视频视图到容器
            // 这必须在setLayoutMode调用后立即执行
            assignSlotsToContainer(mode);

            // 🎮 触发全屏封面动画：从PK模式退出
            if (isPkMode(playMode) && !isPkMode(mode)) {
                Logger.info("🎮 从PK模式退出，触发恢复全屏封面动画");
                sendCoverAnimation(false);
            } else {
                Logger.info("🎮 单人模式，不触发封面动画");
            }

        } else if (mode == 0) {
            // 重置模式：切换到单人布局
            Logger.info("🎮 重置模式，不触发任何封面动画");
            // Reached only through initPlayMode or switchMode with mode 0. A normal reset from
            // setPlayMode goes to resetToFullscreen instead.
            layoutContainer.setLayoutMode(PlayerLayoutContainer.LayoutMode.SINGLE, isTransition);

            // 🎮 重置模式时也要处理视图分配
            assignSlotsToContainer(mode);
        }

        Logger.info("Mode specific layout applied for mode: " + mode);
    }

    /**
     * 从重置状态恢复到指定模式的布局
     */
    public final void restoreModeLayout(int mode) {
        Logger.info("PKV2-I: [VideoView] 从重置状态应用模式: " + mode);

        // 🔧 从重置状态应用指定模式，需要过渡动画和视图分配
        applyModeLayout(mode, true);
    }

    /**
     * 检查Flutter端是否已通过BattleActivity设置PK布局参数，此时跳过动画避免尺寸被覆盖
     * @return true表示Flutter已设置好PK布局，跳过动画；false表示需要播放动画
     */
    public final boolean checkLayoutConsistency() {
        // 如果没有PK参数，跳过检查
        if (pkHeight <= 0) {
            Logger.debug("PKV2-I: [VideoView] 无PK参数，跳过一致性检查");
            return false;
        }

        // 获取当前Android端计算的PK布局参数
        double currentTop = pkTop;
        double currentHeight = pkHeight;
        float density = context.getResources().getDisplayMetrics().density;
        // widthPixels is an int, so the halving truncates before the float division. For example,
        // 1080 px at density 3.0 gives 540 / 3 = 180 dp.
        double currentWidth = context.getResources().getDisplayMetrics().widthPixels / 2 / density;

        Logger.info("PKV2-I: [VideoView] 🔍 布局一致性检查:");
        Logger.info("PKV2-I: [VideoView]   Native计算结果 - top: " + currentTop + "dp, height: " + currentHeight + "dp, width: " + currentWidth + "dp");

        boolean isNewTopParams = (currentTop >= 95);  // 新参数固定在Toolbar右下角
        boolean isOldTopParams = (currentTop > 30 && currentTop <= 45);

        if (isNewTopParams) {
            Logger.info("PKV2-I: [VideoView] 🔍 Flutter已设置BattleActivity参数(top=" + currentTop + "dp)，保持Flutter布局不变");
            return true;
        } else {
            Logger.info("PKV2-I: [VideoView] 🔍 非BattleActivity参数范围(top=" + currentTop + "dp)，允许动画");
            return false;
        }
    }

    @Override
    public void dispose() {
        Logger.info("PKV2-I: [VideoView] 开始销毁 viewId=" + viewId);

        // 保护1：立即设置所有槽位Alpha=0
        if (viewManager != null) {
            Logger.info("PKV2-I: [VideoView] 🛡️ [多重保护] 设置所有槽位 Alpha=0");
            // The alpha change goes through the shared manager, so it affects every slot the
            // manager holds, not only those in this container.
            viewManager.setAllAlpha(0.f);
        }

        // 保护2：使用Choreographer延迟两帧解绑
        if (viewManager != null) {
            try {
                // Choreographer.getInstance needs a thread with a Looper and throws otherwise.
                // That exception is caught below and leads to an immediate unbind.
                Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
                    @Override
                    public void doFrame(long frameTimeNanos) {
                        Logger.info("PKV2-I: [VideoView] 🛡️ [多重保护] 第1帧回调");

                        // 再延迟一帧
                        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
                            @Override
                            public void doFrame(long frameTimeNanos) {
                                Logger.info("PKV2-I: [VideoView] 🛡️ [多重保护] 第2帧回调，执行解绑");

                                if (playerManager != null){
                                    playerManager.unbindVideoView(VideoView.this);
                                }
                            }
                        });
                    }
                });
            } catch (Exception e) {
                Logger.warn("PKV2-W: [VideoView] Choreographer 异常: " + e.getMessage());
                // 回退：立即执行
                if (playerManager != null) {
                    playerManager.unbindVideoView(this);
                }
            }
        } else {
            if (playerManager != null) {
                playerManager.unbindVideoView(this);
            }
        }

        Logger.info("PKV2-I: [VideoView] ✅ 销毁完成 viewId=" + viewId);
    }

    /**
     * Maps Flutter's integer modes 1 to 8 to StreamMode. Any other value, including 0 and -1, maps
     * to NONE.
     */
    public final StreamMode mapToPlayerMode(int mode) {
        switch (mode) {
            case 1: return StreamMode.SINGLE_RTC;
            case 2: return StreamMode.SINGLE_RTMP;
            case 3: return StreamMode.RTC_RTC;
            case 4: return StreamMode.RTC_RTMP;
            case 5: return StreamMode.RTMP_RTMP;
            case 6: return StreamMode.RTMP_RTC;
            case 7: return StreamMode.PRIVATE_CHAT;
            case 8: return StreamMode.LOCAL_PREVIEW;
            default: return StreamMode.NONE;
        }
    }

    /**
     * 🔧 初始化基础布局
     * 只设置基础容器属性，模式布局在设置播放模式后应用
     */
    public final void createBaseLayout() {
        Logger.info("PKV2-I: [VideoView] 创建基础视图结构");

        // 🔧 只设置基础容器属性，不创建任何复杂布局
        layoutContainer.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        Logger.info("PKV2-I: [VideoView] 基础视图结构创建完成，等待模式配置");
    }

    /**
     * 获取当前布局模式名称
     */
    public String getModeName() {
        if (layoutContainer != null) {
            var mode = layoutContainer.getCurrentMode();
            if (mode == PlayerLayoutContainer.LayoutMode.PK_DUAL) {
                return "PK_DUAL";
            } else if (mode == PlayerLayoutContainer.LayoutMode.SINGLE) {
                return "SINGLE";
            }
        }
        return "UNKNOWN";
    }

    @Override
    public View getView() {
        return view;
    }

    public String getLabel() {
        return label;
    }

    public PlayerLayoutContainer getLayoutContainer() {
        return layoutContainer;
    }

    /**
     * ✅ 获取主播放器TextureView
     */
    public TextureView getMainTextureView() {
        // Reads from the shared manager's current main slot, so the result can change after a mode
        // switch reassigns slots.
        VideoViewSlot mainSlot = viewManager.getMainSlot();
        if (mainSlot != null) {
            return mainSlot.getTextureView();
        }
        return null;
    }
    
    /**
     * ✅ 获取副播放器TextureView（PK模式）
     */
    public TextureView getSubTextureView() {
        // Returns null when the manager has no valid sub slot, which the PK assignment path also
        // treats as a possible case.
        VideoViewSlot subSlot = viewManager.getValidSubSlot();
        if (subSlot != null) {
            return subSlot.getTextureView();
        }
        return null;
    }
    
    /**
     * ✅ 获取主播放器CloudVideoView
     */
    public TXCloudVideoView getMainCloudVideoView() {
        VideoViewSlot mainSlot = viewManager.getMainSlot();
        if (mainSlot != null) {
            return mainSlot.getCloudVideoView();
        }
        return null;
    }
    
    /**
     * ✅ 获取副播放器CloudVideoView（PK模式）
     */
    public TXCloudVideoView getSubCloudVideoView() {
        VideoViewSlot subSlot = viewManager.getValidSubSlot();
        if (subSlot != null) {
            return subSlot.getCloudVideoView();
        }
        return null;
    }
    
    /**
     * ✅ 获取视图唯一ID
     */
    public int getViewId() {
        return viewId;
    }

    /**
     * 初始化基础布局（只执行一次）
     */
    public final void initBaseLayout() {
        if (!initialized) {
            Logger.info("PKV2-I: [VideoView] 初始化基础布局");
            // 基础布局已经在构造函数中创建，这里只标记已初始化
            initialized = true;
        }
    }

    /**
     * 首次设置播放模式
     */
    public final void initPlayMode(int mode) {
        Logger.info("PKV2-I: [VideoView] 首次初始化，应用模式: " + mode);

        // 🔧 先创建基础布局
        initBaseLayout();

        // 🔧 无论哪种模式，都应用模式特定布局
        Logger.info("PKV2-I: [VideoView] 首次初始化，应用模式布局 - hasPKParams: " + hasPkParams);
        applyModeLayout(mode, false);
    }

    /**
     * 🎮 触发封面动画：在PK模式切换时触发
     * @param enterPK true表示进入PK，false表示退出PK
     */
    public final void sendCoverAnimation(boolean enterPK) {
        // 使用EventManager发送封面动画触发事件
        var eventManager = EventManager.getInstance();
        if (eventManager != null) {
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("viewId", viewId);
            eventData.put("enterPK", enterPK);
            eventData.put("event", "coverAnimationTrigger");

            // 🎮 进入PK时传递布局参数到Flutter
            if (enterPK && pkHeight > 0) {
                float density = context.getResources().getDisplayMetrics().density;

                double pkTopDp = pkTop;
                eventData.put("targetTop", pkTopDp);

                double pkHeightDp = pkHeight;
                eventData.put("targetHeight", pkHeightDp);

                // 🔧 每个播放器的宽度：屏幕宽度的一半
                float pkWidthDp = context.getResources().getDisplayMetrics().widthPixels/2/density;
                eventData.put("targetWidth", (double) pkWidthDp);

                Logger.info("PKV2-I: [VideoView] 传递PK布局参数 - top: " + pkTopDp + "dp, height: " + pkHeightDp + "dp, width: " + pkWidthDp + "dp");
            }

            eventManager.dispatchEvent("onCoverAnimation", eventData);
            Logger.info("PKV2-I: [VideoView] 发送封面动画触发事件 - enterPK: " + enterPK);
        }
    }

    /**
     * 通过事件机制通知视图绑定完成
     */
    public final void notifyBindingComplete() {
        // 发送视图绑定完成事件给EventManager
        var eventManager = EventManager.getInstance();
        if (eventManager != null) {
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("viewId", viewId);
            eventData.put("state", "bound");
            eventData.put("event", "bindingComplete");

            eventManager.dispatchEvent("onViewBindingStateChanged", eventData);
            Logger.info("PKV2-I: [VideoView] 发送视图绑定完成事件 - viewId: " + viewId);
        }
    }

    /**
     * 🎮 重新分配视频视图到布局容器
     */
    public final void assignSlotsToContainer(int mode) {
        Logger.info("🔄 重新分配视图到PK容器 - playMode: " + mode);

        // 准备视图列表
        View[] views = new View[2];

        // 主播放器（左侧）
        VideoViewSlot mainSlot = viewManager.getMainSlot();
        if (mainSlot != null) {
            views[0] = mainSlot.getContainer();
            Logger.info("🔄 主槽位已准备：" + mainSlot.getChannel());
        }

        // PK模式下准备副播放器（右侧）
        boolean isPK = mode == 3 || mode == 4 || mode == 5 || mode == 6 || mode == 7;
        if (isPK) {
            VideoViewSlot subSlot = viewManager.getValidSubSlot();
            if (subSlot != null) {
                views[1] = subSlot.getContainer();
                Logger.info("🔄 副槽位已准备：" + subSlot.getChannel());
            } else {
                Logger.warn("🔄 警告：PK模式下无法获取副槽位");
            }
        }

        // 分配模式和视图到容器
        PlayerLayoutContainer.LayoutMode targetMode;
        if (mode == 7) {
            targetMode = PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT;
        } else if (isPK) {
            targetMode = PlayerLayoutContainer.LayoutMode.PK_DUAL;
        } else {
            targetMode = PlayerLayoutContainer.LayoutMode.SINGLE;
        }

        layoutContainer.assignViews(views, targetMode);
    }

    /**
     * 重置到全屏模式
     */
    public final void resetToFullscreen() {
        Logger.info("PKV2-I: [VideoView] 重置到全屏模式");
        Logger.info("PKV2-I: [VideoView] 保持PK参数不变 - pkTop=" + pkTop + ", pkHeight=" + pkHeight + ", hasPKParams=" + hasPkParams);

        // 🔧 重置时过渡到SINGLE模式，但保持PK参数用于后续PK模式
        layoutContainer.setLayoutMode(PlayerLayoutContainer.LayoutMode.SINGLE, false);
        layoutContainer.resetLayoutState();

        // 🔧 重置ViewManager的播放模式
        viewManager.updatePlayMode(StreamMode.NONE);

        // 🔥 确保主频道对应的槽位Surface保持活跃且可见
        VideoViewSlot mainSlot = viewManager.getMainSlot();
        if (mainSlot != null) {
            Logger.info("PKV2-I: [VideoView] 🔥 重置时保持主频道槽位可见，避免Surface重建");
            // The visibility is read before activateChannel so the slot is shown only if it was
            // hidden beforehand, not because activation changed it.
            boolean wasVisible = mainSlot.isVisible();
            viewManager.activateChannel(mainSlot.getChannel());  // 确保主频道模式正确
            if (!wasVisible) {
                Logger.info("PKV2-I: [VideoView] 🔥 主频道槽位原本不可见，现在显示");
                mainSlot.setVisible(true);  // 仅在必要时显示槽位
            } else {
                Logger.info("PKV2-I: [VideoView] 🔥 主频道槽位保持可见，Surface应该立即可用");
            }
        } else {
            Logger.warn("PKV2-W: [VideoView] 无法获取主频道槽位，使用默认重置逻辑");
            // Used only when the manager reports no main slot.
            viewManager.resetAllSlots();
        }

        Logger.info("PKV2-I: [VideoView] 重置模式完成，主频道Surface已准备");
    }


    /**
     * 设置播放模式（支持动态切换和视图复用）
     * 所有模式（包括重置）都经由applyModeLayout或resetToFullscreen处理
     */

    public void setPlayMode(int mode) {
        Logger.info("PKV2-I: [VideoView] setPlayMode called: " + playMode + " -> " + mode);
        Logger.info("PKV2-LAYOUT-DEBUG: [VideoView.setPlayMode] " + playMode + " → " + mode);

        // 🔥 调试：打印VideoView布局状态
        if (layoutContainer != null) {
            Logger.info("PKV2-LAYOUT-DEBUG: [VideoView.setPlayMode] layoutContainer.currentMode=" + layoutContainer.getCurrentMode());
        }

        // 🔥 调试：打印主slot的视图状态
        if (viewManager != null) {
            VideoViewSlot mainSlot = viewManager.getMainSlot();
            if (mainSlot != null && mainSlot.getContainer() != null) {
                View mainView = mainSlot.getContainer();
                Logger.info("PKV2-LAYOUT-DEBUG: [VideoView.setPlayMode] mainSlot: " +
                        "size=" + mainView.getWidth() + "x" + mainView.getHeight() + ", " +
                        "visible=" + (mainView.getVisibility() == View.VISIBLE) + ", " +
                        "alpha=" + mainView.getAlpha());
            }
        }

        int previousMode = playMode;

        // 如果模式没有变化，直接返回
        if (mode == previousMode) {
            Logger.debug("PKV2-I: [VideoView] 相同模式，忽略");
            return;
        }

        // 处理首次初始化
        if (previousMode == -1) {
            Logger.info("PKV2-I: [VideoView] 首次设置播放模式: " + mode);
            initPlayMode(mode);
        } else if (previousMode == 0 && mode != 0) {
            // 🔧 从重置状态恢复到其他模式
            Logger.info("PKV2-I: [VideoView] 从重置状态恢复到模式: " + mode);
            restoreModeLayout(mode);
        } else if (mode == 0) {
            // 🔧 重置模式
            Logger.info("PKV2-I: [VideoView] 重置到全屏模式");
            resetToFullscreen();
        } else {
            // 🔧 动态模式切换
            Logger.info("PKV2-I: [VideoView] 模式切换: " + playMode + " -> " + mode);
            switchMode(mode);
        }

        // Assigned after the layout call so the helpers above see the old value. It is updated
        // even when applyModeLayout refused a switch from PK to single.
        playMode = mode;
        Logger.info("PKV2-LAYOUT-DEBUG: [VideoView.setPlayMode] 完成 → playMode=" + playMode);

        // 🔥 调试：打印布局切换后的容器状态
        if (layoutContainer != null) {
            Logger.info("PKV2-LAYOUT-DEBUG: [VideoView.setPlayMode] 完成后container.currentMode=" + layoutContainer.getCurrentMode());

            if (layoutContainer.getLeftVideoContainer() != null  ) {
                View leftContainer = layoutContainer.getLeftVideoContainer();
                Logger.info("PKV2-LAYOUT-DEBUG: [VideoView.setPlayMode] 完成后leftContainer: " +
                        "size=" + leftContainer.getWidth() + "x" + leftContainer.getHeight() + ", " +
                        "x=" + leftContainer.getX() + ", y=" + leftContainer.getY() + ", " +
                        "layoutParams=" + leftContainer.getLayoutParams().width + "x" + leftContainer.getLayoutParams().height);
            }
        }

        // 如果从未设置或重置状态进入有效模式，标记布局完成
        if ((previousMode == -1 || previousMode == 0) && mode > 0) {
            Logger.info("PKV2-I: [VideoView] 播放模式设置完成: " + mode + ", 布局已就绪");
        }
    }

    public final void switchMode(int mode) {
        Logger.info("PKV2-I: [VideoView] 切换模式: " + playMode + " -> " + mode);

        // 🔧 使用统一的模式布局处理
        boolean isPkTransition = isPkTransition(playMode, mode);
        applyModeLayout(mode, isPkTransition);
    }

    /**
     * 判断是否为PK模式转换
     * @param oldMode 旧模式
     * @param newMode 新模式
     * @return true表示新旧模式的PK状态不同
     */
    public final boolean isPkTransition(int oldMode, int newMode) {
        boolean wasPK = isPkMode(oldMode);
        boolean isPK = isPkMode(newMode);
        // Example: isPkTransition(2, 3) is true, isPkTransition(3, 7) is false because both are
        // PK, and isPkTransition(1, 8) is false.
        return wasPK != isPK;  // 模式切换
    }

    /**
     * 判断是否为PK模式（含私聊）
     * @param mode 播放模式
     * @return true表示当前是PK模式
     */
    private boolean isPkMode(int mode) {
        // Mode 7, private chat, counts as PK here, so it takes the PK branch of applyModeLayout
        // and gets a right-hand sub slot in assignSlotsToContainer.
        return mode == 3 /* RTC_RTC */ ||
                mode == 4 /* RTC_RTMP */ ||
                mode == 5 /* RTMP_RTMP */ ||
                mode == 6 /* RTMP_RTC */ ||
                mode == 7 /* PRIVATE_CHAT */;
    }
}
