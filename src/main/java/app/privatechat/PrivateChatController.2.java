package app.privatechat;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import logging.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import app.player.VideoViewManager;
import app.player.VideoViewSlot;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 私聊控制器
 */
public class PrivateChatController {

    // ==================== 核心组件 ====================

    /**
     * 单聊预览管理器
     */
    public ChannelManager channelManager;

    /**
     * 事件分发器
     */
    public EventManager eventDispatcher;

    // ==================== 状态管理 ====================

    /**
     * 私聊是否激活
     */
    public boolean privateChatActive = false;

    /**
     * 视频位置互换标志
     * false: 默认状态（本地视频在左侧小窗口，远程视频在右侧大窗口）
     * true: 互换状态（本地视频在右侧大窗口，远程视频在左侧小窗口）
     */
    public boolean videoPositionRight = false;

    public volatile CanvasState canvasState = CanvasState.NOT_SET;

    /**
     * 自己的显示名称（用于头像显示）
     */
    public String selfName = "";

    /**
     * 自己的头像URL（用于头像显示）
     */
    public String selfAvatarUrl = "";

    /**
     * 目标用户昵称（用于头像显示）
     */
    public String targetName = "";

    /**
     * 目标用户头像URL（用于头像显示）
     */
    public String targetAvatarUrl = "";

    public int nicam = 0;

    public int nicamType = 0;

    /**
     * 本地用户UID
     */
    public int localUid = 0;

    /**
     * 远程用户UID
     */
    public int targetUid = 0; // 对方的UID

    /**
     * 视频高度
     */
    public int videoHeight = 720; // 视频高度

    /**
     * 帧率
     */
    public int frameRate = 15; // 帧率

    /**
     * 远程摄像头状态
     */
    public boolean remoteCameraOn = true; // 远程摄像头状态

    /**
     * 预览是否来自PreviewMode
     */
    public volatile boolean fromPreviewMode = false;

    /**
     * 绑定流程的并发保护标志
     */
    public final AtomicBoolean bindingGuard = new AtomicBoolean(false);

    public final void refreshUiIfNeeded() {
        if (this.privateChatActive) {
            refreshUiAfterSwitch();
        }
    }

    /**
     * 刷新视频可见性UI（私聊场景专用）
     */
    public void refreshVideoVisibilityUi() {
        Logger.info("PKV2-I: [PrivateChat] 🔄 开始更新UI以反映当前视频状态");

        try {
            boolean localCameraOn = true; // 默认开启
            ChannelManager preview = this.channelManager != null ? this.channelManager : ChannelManager.getInstance();
            if (preview != null) {
                localCameraOn = preview.isLocalVideoEnabled();
            }

            Logger.info("PKV2-I: [PrivateChat] 当前预览视频状态: " + localCameraOn);
            Logger.info("PKV2-I: [PrivateChat] 当前视频位置: " + (this.videoPositionRight ? "右侧(大窗口)" : "左侧(小窗口)"));
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container != null) {
                final boolean configLocal = localCameraOn;
                // 在视频状态更新之前先更新头像信息
                if (this.selfName != null || this.selfAvatarUrl != null || this.targetName != null || this.targetAvatarUrl != null) {
                    Logger.info("PKV2-I: [PrivateChat] 🔧 交换位置后，确保头像信息已设置");
                    updateAvatarDisplay();

                    // 添加延迟执行，确保头像更新完成后再更新视频状态
                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                        applyDelayedUi(container, configLocal);
                    }, 100); // 延迟100ms，确保头像显示完成
                }

                container.updateVideoVisibility(localCameraOn, this.remoteCameraOn);
                if (this.videoPositionRight) {
                    Logger.info("PKV2-I: [PrivateChat] 🔄 右侧模式 - 本地(右侧): " + localCameraOn + ", 远程(左侧): " + this.remoteCameraOn);
                } else {
                    Logger.info("PKV2-I: [PrivateChat] 🔄 左侧模式 - 本地(左侧): " + localCameraOn + ", 远程(右侧): " + this.remoteCameraOn);
                }
                Logger.info("PKV2-I: [PrivateChat] ✅ 视频可见性已更新 - 本地: " + localCameraOn + ", 远程: " + this.remoteCameraOn);
            } else {
                Logger.warn("PKV2-I: [PrivateChat] ⚠️ PlayerLayoutContainer为空，无法更新视频可见性");
            }

            Logger.info("PKV2-I: [PrivateChat] ✅ UI状态更新完成");
        } catch (Exception e) {
            Logger.error("PKV2-I: [PrivateChat] ❌ 更新UI状态失败: " + e.getMessage());
        }
    }

    /**
     * 获取预览实例
     *
     * @return 单聊预览管理器
     */
    public ChannelManager getPreview() {
        return this.channelManager;
    }

    /**
     * 延迟更新UI（确保头像显示完成后执行）
     */
    public final void applyDelayedUi(PlayerLayoutContainer container, boolean configLocal) {
        if (container != null) {
            Logger.info("PKV2-I: [PrivateChat] 🔧 延迟更新UI状态，确保头像显示正确");
            container.updateVideoVisibility(configLocal, this.remoteCameraOn);
        }
    }

    /**
     * 刷新UI状态（切换位置后使用，保护本地视频可见性）
     * <p>
     * 💡 用途: 在交换视频位置后调用
     * </p>
     */
    public final void refreshUiAfterSwitch() {
        Logger.info("PKV2-I: [PrivateChat] 🔄 切换后更新UI状态（保护本地视频可见性）");

        try {
            boolean localPreviewOn = true; // 默认开启
            ChannelManager preview = this.channelManager != null ? this.channelManager : ChannelManager.getInstance();
            if (preview != null) {
                localPreviewOn = preview.isLocalVideoEnabled();
            }
            Logger.info("PKV2-I: [PrivateChat] 当前预览视频状态: " + localPreviewOn);
            Logger.info("PKV2-I: [PrivateChat] 当前视频位置: " + (this.videoPositionRight ? "右侧(大窗口)" : "左侧(小窗口)"));
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container == null) {
                Logger.warn("PKV2-I: [PrivateChat] ⚠️ PlayerLayoutContainer为空，无法更新视频可见性");
                return;
            }
            // 交换位置后更新头像显示
            if (this.selfName != null || this.selfAvatarUrl != null || this.targetName != null || this.targetAvatarUrl != null) {
                Logger.info("PKV2-I: [PrivateChat] 🔧 切换后更新头像显示");
                updateAvatarDisplay();
            }

            // 远程摄像头关闭时，只更新远程视频位置的UI，本地预览保持不变
            if (!this.remoteCameraOn) {
                Logger.info("PKV2-I: [PrivateChat] 🎨 远程摄像头关闭 → 只更新远程视频位置的UI");
                VideoViewManager vm = VideoViewManager.getInstance();
                if (vm != null) {
                    ensureTextureViewVisible(vm);
                }
            }
            Logger.info("PKV2-I: [PrivateChat] ✅ 切换后UI状态更新完成 - 本地: " + localPreviewOn + ", 远程: " + this.remoteCameraOn);
        } catch (Exception e) {
            Logger.error("PKV2-I: [PrivateChat] ❌ 切换后更新UI状态失败: " + e.getMessage());
        }
    }

    /**
     * Safely get integer value from Map with default fallback
     */
    public final int optInt(Map<String, Object> params, String key, int defaultValue) {
        Object val = params.get(key);
        if (val instanceof Number) {
            return ((Number) val).intValue();
        }
        return defaultValue;
    }

    /**
     * Safely get string value from Map with default fallback
     */
    public final String optString(Map<String, Object> params, String key, String defaultValue) {
        Object val = params.get(key);
        if (val instanceof String) {
            return (String) val;
        }
        return defaultValue;
    }

    public final double optDouble(Map<String, Object> params, String key, double defaultValue) {
        Object val = params.get(key);
        if (val instanceof Number) {
            return ((Number) val).doubleValue();
        }
        return defaultValue;
    }

    public final void onRightContainerRelayout(View container, VideoViewSlot subSlot) {
        container.requestLayout();
        Logger.info("PKV2-I: [PrivateChat] ✅ 右侧容器布局已刷新（验证修复）");
        restoreSlotAlpha(subSlot, container);
    }

    /**
     * 验证副槽位容器位置
     * <p>
     * 确保副槽位容器在右侧容器中，不在则重新添加
     * </p>
     */
    public final void verifySecondaryContainer(PlayerLayoutContainer layoutContainer) {
        try {
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager == null) {
                Logger.warn("PKV2-W: [PrivateChat] VideoViewManager为空，跳过副槽位验证");
                return;
            }

            // 获取副槽位
            VideoViewSlot subSlot = videoViewManager.getValidSubSlot();
            if (subSlot == null) {
                Logger.warn("PKV2-W: [PrivateChat] 副槽位为空，跳过验证");
                return;
            }

            // 获取副槽位容器
            View subContainer = subSlot.getContainer();
            if (subContainer == null) {
                Logger.warn("PKV2-W: [PrivateChat] 副槽位容器为空，跳过验证");
                return;
            }

            // 获取右侧容器
            FrameLayout rightContainer = layoutContainer.getRightVideoContainer();
            if (rightContainer == null) {
                Logger.warn("PKV2-W: [PrivateChat] 右侧容器为空，跳过验证");
                return;
            }

            // 验证副槽位容器是否在正确的父容器（右侧容器）
            ViewParent parent = subContainer.getParent();
            if (parent == rightContainer) {
                Logger.info("PKV2-I: [PrivateChat] ✅ 验证通过：副槽位容器已在右侧容器中");
                restoreSlotAlpha(subSlot, rightContainer);
            } else {
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 验证失败：副槽位容器不在右侧容器中，父容器: "
                        + (parent != null ? parent.getClass().getSimpleName() : "null"));
                // 尝试修复：重新添加到右侧容器
                Logger.warn("PKV2-W: [PrivateChat] 🔧 开始修复：将副槽位容器添加到右侧容器");
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(subContainer);
                    Logger.info("PKV2-I: [PrivateChat] 🔧 从旧父容器移除副槽位");
                }
                rightContainer.addView(subContainer, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                Logger.info("PKV2-I: [PrivateChat] ✅ 副槽位容器已添加到右侧容器（验证修复）");
                // 强制刷新布局
                rightContainer.post(() -> onRightContainerRelayout(rightContainer, subSlot));
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 验证副槽位容器位置异常: " + e.getMessage());
        }
    }

    /**
     * 应用延迟的Canvas设置
     * <p>
     * 在Surface准备好后执行Canvas设置
     * </p>
     */
    public final void applyCanvasDelayed(VideoViewManager videoViewManager) {
        Logger.info("PKV2-DIAG: [PrivateChat] 🎯 执行延迟的视频Canvas设置");
        setupCanvas(videoViewManager);
    }

    /**
     * 等待Surface准备好后再设置Canvas
     * <p>
     * 1. 同时监听主窗口和小窗口的Surface准备状态
     * 2. 两个Surface都准备好后，再设置Canvas
     * 3. 未准备好时每300ms检查一次，最多3次，超时后强制设置Canvas
     * </p>
     */
    public final void waitForSurfaces(VideoViewManager videoViewManager, TextureView mainTextureView, TextureView smallTextureView) {
        AtomicInteger surfaceReadyCount = new AtomicInteger(0);
        AtomicBoolean surfaceReady = new AtomicBoolean(false);
        
        // 定义回调
        Runnable onAllSurfacesReady = () -> onAllSurfacesReady(surfaceReady, surfaceReadyCount, videoViewManager);
        if (!mainTextureView.isAvailable()) {
            mainTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // 私聊已结束时忽略Surface回调
                    if (!isPrivateChatActive(PrivateChatController.this)) {
                        Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，忽略主窗口Surface回调");
                        mainTextureView.setSurfaceTextureListener(null);  // 清理监听器
                        return;
                    }
                    Logger.info("PKV2-DIAG: [PrivateChat] ✅ 主窗口Surface已准备好 (" + width + "x" + height + ")");
                    Logger.info("PKV2-DIAG: [PrivateChat] 📊 主窗口Surface回调触发，当前准备数: " + (surfaceReadyCount.get() + 1) + "/2");
                    // 移除监听器，避免重复回调
                    mainTextureView.setSurfaceTextureListener(null);
                    // 递增计数
                    if (surfaceReadyCount.incrementAndGet() >= 2) {
                        Logger.info("PKV2-DIAG: [PrivateChat] 🎯 所有Surface已就绪，触发Canvas设置");
                        onAllSurfacesReady.run();
                    }
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    return true;
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        } else {
            // 已经可用
            surfaceReadyCount.incrementAndGet();
        }

        // 检查并设置小窗口Surface监听器
        if (!smallTextureView.isAvailable()) {
            smallTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // 私聊已结束时忽略Surface回调
                    if (!isPrivateChatActive(PrivateChatController.this)) {
                        Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，忽略小窗口Surface回调");
                        smallTextureView.setSurfaceTextureListener(null);  // 清理监听器
                        return;
                    }
                    Logger.info("PKV2-DIAG: [PrivateChat] ✅ 小窗口Surface已准备好 (" + width + "x" + height + ")");
                    Logger.info("PKV2-DIAG: [PrivateChat] 📊 小窗口Surface回调触发，当前准备数: " + (surfaceReadyCount.get() + 1) + "/2");
                    // 移除监听器，避免重复回调
                    smallTextureView.setSurfaceTextureListener(null);
                    // 递增计数
                    if (surfaceReadyCount.incrementAndGet() >= 2) {
                        Logger.info("PKV2-DIAG: [PrivateChat] 🎯 所有Surface已就绪，触发Canvas设置");
                        onAllSurfacesReady.run();
                    }
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    return true;
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        } else {
            // 已经可用
            surfaceReadyCount.incrementAndGet();
        }

        // 如果两个Surface都已经准备好，直接触发回调
        if (surfaceReadyCount.get() >= 2) {
            onAllSurfacesReady.run();
        } else {
            // 超时机制，防止Surface一直未准备好时Canvas永远不被设置
            AtomicInteger retryCount = new AtomicInteger(0);
            Runnable[] checkSurfaceReady = new Runnable[1];
            checkSurfaceReady[0] = new Runnable() {
                @Override
                public void run() {
                    // 每次重试前检查私聊状态
                    if (!isPrivateChatActive(PrivateChatController.this)) {
                        Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，取消Surface等待");
                        if (surfaceReady.compareAndSet(false, true)) {
                            // 停止监听和重试
                            mainTextureView.setSurfaceTextureListener(null);
                            smallTextureView.setSurfaceTextureListener(null);
                        }
                        return;
                    }
                    int count = retryCount.incrementAndGet();
                    Logger.info("PKV2-FIX: [PrivateChat] 🔄 Surface等待检查 (" + count + "/3) - 准备数: " + surfaceReadyCount.get() + "/2");
                    if (surfaceReadyCount.get() >= 2) {
                        // Surface已准备好，触发回调
                        if (surfaceReady.compareAndSet(false, true)) {
                            Logger.info("PKV2-FIX: [PrivateChat] ✅ Surface已准备好（第" + count + "次检查）");
                            forwardRefreshView(PrivateChatController.this, videoViewManager);
                        }
                    } else if (count < 3) {
                        // 继续等待，最多3次
                        Logger.info("PKV2-FIX: [PrivateChat] ⏳ Surface未准备好，300ms后重试");
                        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(checkSurfaceReady[0], 300);
                    } else {
                        // 超时后强制执行Canvas设置，不再跳过
                        if (surfaceReady.compareAndSet(false, true)) {
                            Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ Surface等待超时（900ms），强制设置Canvas");
                            Logger.warn("PKV2-FIX: [PrivateChat] 📊 最终准备数: " + surfaceReadyCount.get() + "/2");
                            Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 主Surface=" + (mainTextureView.isAvailable() ? "可用" : "不可用") + ", 小Surface=" + (smallTextureView.isAvailable() ? "可用" : "不可用"));
                            Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 视频推流可能无法正常启动，对方可能看不到我方画面！");
                            // 停止Surface监听，避免后续回调冲突
                            mainTextureView.setSurfaceTextureListener(null);
                            smallTextureView.setSurfaceTextureListener(null);
                            // 超时后必须执行Canvas设置，否则永远不会推流
                            forwardRefreshView(PrivateChatController.this, videoViewManager);
                        }
                    }
                }
            };
            // 使用延迟重试机制（避免无限循环）
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(checkSurfaceReady[0], 300);
        }
    }

    /**
     * 所有Surface准备好后的回调
     * <p>
     * 将Canvas设置投递到主线程执行
     * </p>
     */
    public final void onAllSurfacesReady(AtomicBoolean surfaceReady, AtomicInteger surfaceReadyCount, VideoViewManager videoViewManager) {
        // 使用原子操作确保只执行一次
        if (surfaceReady.compareAndSet(false, true)) {
            Logger.info("PKV2-DIAG: [PrivateChat] ✅ 所有Surface已准备好（回调触发），开始设置Canvas");
            Logger.info("PKV2-DIAG: [PrivateChat] 📊 准备完成数量: " + surfaceReadyCount.get() + "/2");

            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> applyCanvasDelayed(videoViewManager));
        }
    }

    /**
     * 通知Flutter层音频状态变化
     *
     * @param uid     用户UID
     * @param started true=开启音频，false=关闭音频
     */
    public final void notifyFlutterAudioState(int uid, boolean started) {
        try {
            String eventName = started ? "startAudio" : "stopAudio";
            Logger.info("PKV2-I: [PrivateChat] 📱 通知Flutter音频状态: " + eventName + " UID=" + uid);
            EventManager.getInstance().dispatchEvent(eventName, uid);
        } catch (Exception e) {
            Logger.errorWithCause("PKV2-E: [PrivateChat] 通知Flutter音频状态失败", e);
        }
    }

    /**
     * 通知Flutter层视频状态变化
     *
     * @param uid     用户UID
     * @param started true=开启视频，false=关闭视频
     */
    public final void notifyFlutterVideoState(int uid, boolean started) {
        try {
            String eventName = started ? "startTarVideo" : "stopTarVideo";
            Logger.info("PKV2-I: [PrivateChat] 📱 通知Flutter视频状态: " + eventName + " UID=" + uid);
            EventManager.getInstance().dispatchEvent(eventName, uid);
        } catch (Exception e) {
            Logger.errorWithCause("PKV2-E: [PrivateChat] 通知Flutter视频状态失败", e);
        }
    }

    /**
     * 获取可见性名称（辅助方法）
     */
    public final String visibilityName(int visibility) {
        switch (visibility) {
            case 0:
                return "VISIBLE(0)";
            case 4:
                return "INVISIBLE(4)";
            case 8:
                return "GONE(8)";
            default:
                return "UNKNOWN(" + visibility + ")";
        }
    }

    /**
     * 通知Flutter私聊状态变化
     */
    public final void notifyPrivateChatState() {
        if (this.eventDispatcher != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("isActive", true);
            data.put("selfUid", this.localUid);
            data.put("targetUid", this.targetUid);
            this.eventDispatcher.dispatchEvent("onPrivateChatStateChanged", data);
        }
    }

}
