package app.privatechat;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import logging.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import app.player.VideoViewManager;
import app.player.VideoViewSlot;
import io.agora.rtc2.video.VideoCanvas;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 私聊控制器
 */
public class PrivateChatController {
    public static volatile boolean canvasCleanupFlag = false;

    // Canvas设置状态管理
    public enum CanvasState {
        NOT_SET,        // 未设置
        SETTING,        // 设置中
        SET_LOCAL_ONLY, // 只设置了本地视频
        SET_REMOTE_ONLY,// 只设置了远端视频
        SET_COMPLETE    // 全部设置完成
    }

    public ChannelManager channelManager;

    public ChatSession chatSession;

    public boolean videoPositionRight = false;

    public volatile CanvasState canvasState = CanvasState.NOT_SET;

    public volatile long canvasSetupTime = 0;

    public String channelId = "";

    public int localUid = 0;

    public int hostUid = 0;

    public int targetUid = 0;

    public int videoResolution = 720;

    public int frameRate = 15;

    public volatile boolean closing = false;

    public final AtomicBoolean canvasSetupPending = new AtomicBoolean(false);

    /**
     * 设置小窗TextureView的Canvas
     */
    public final void setupTextureCanvas(TextureView textureView) {
        try {
            Logger.info("PKV2-I: [PrivateChat] \uD83C\uDFA8 开始为TextureView设置视频画布");

            // 🔑 检查TextureView的实际尺寸
            int width = textureView.getWidth();
            int height = textureView.getHeight();
            Logger.info("PKV2-I: [PrivateChat] 当前TextureView尺寸: " + width + "x" + height);

            // 🔑 检查TextureView的Surface是否已准备好
            boolean isAvailable = textureView.isAvailable();
            Logger.info("PKV2-I: [PrivateChat] TextureView Surface状态: " + (isAvailable ? "✅ 可用" : "❌ 不可用"));

            // 🔑 如果Surface已准备好，立即设置Canvas
            if (isAvailable) {
                // 如果尺寸为0，尝试等待布局完成
                if (width == 0 || height == 0) {
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ TextureView尺寸为0x0，等待布局完成后再设置视频");

                    // 等待布局完成后再设置视频
                    textureView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                  int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            int newWidth = right - left;
                            int newHeight = bottom - top;
                            if (newWidth > 0 && newHeight > 0) {
                                Logger.info("PKV2-FIX: [PrivateChat] ✅ TextureView布局完成，尺寸: " +
                                          newWidth + "x" + newHeight);
                                textureView.removeOnLayoutChangeListener(this);

                                // 直接设置Canvas
                                Logger.info("PKV2-FIX: [PrivateChat] 🔧 布局完成后，立即设置Canvas（不使用延迟）");
                                PrivateChatController.applyCanvasSetup(PrivateChatController.this, textureView, false);
                            }
                        }
                    });
                    return;
                }

                // Surface已准备好且尺寸有效，立即设置Canvas
                setupCanvasOnSurface(textureView, false);
            } else {
                // Surface还未准备好，设置监听器等待Surface可用
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ Surface未准备好，等待Surface可用后再设置Canvas");
                textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
                        Logger.info("PKV2-FIX: [PrivateChat] ✅✅✅ Surface已准备好（回调触发） - 尺寸: " +
                                  w + "x" + h);
                        Logger.info("PKV2-FIX: [PrivateChat] 📊 Surface状态 - isAvailable: " + textureView.isAvailable() +
                                  ", TextureView尺寸: " + textureView.getWidth() + "x" + textureView.getHeight());

                        // 检查私聊状态，如果已结束则忽略残留的Surface回调
                        if (!PrivateChatController.isPrivateChatActive(PrivateChatController.this)) {
                            Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，忽略残留的Surface回调（防止副频道显示本地摄像头）");
                            textureView.setSurfaceTextureListener(null);
                            return;
                        }

                        // 🔑 检查尺寸是否有效
                        if (w == 0 || h == 0) {
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ Surface初始尺寸为0x0，等待尺寸确定后再设置视频");
                            // 不移除监听器，等待onSurfaceTextureSizeChanged
                            return;
                        }

                        // 移除监听器（避免重复调用）
                        textureView.setSurfaceTextureListener(null);

                        // 直接设置Canvas
                        Logger.info("PKV2-FIX: [PrivateChat] 🔧 Surface准备好后，立即设置Canvas（不使用延迟）");
                        PrivateChatController.applyCanvasSetup(PrivateChatController.this, textureView, false);
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        Logger.warn("PKV2-W: [PrivateChat] Surface被销毁");
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
                        Logger.info("PKV2-FIX: [PrivateChat] 🔄 Surface尺寸变化: " + w + "x" + h);

                        // 检查私聊状态，如果已结束则忽略残留的Surface回调
                        if (!PrivateChatController.isPrivateChatActive(PrivateChatController.this)) {
                            Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，忽略Surface尺寸变化回调");
                            textureView.setSurfaceTextureListener(null);
                            return;
                        }

                        // 如果尺寸有效且等于TextureView的尺寸，立即设置视频
                        if (w > 0 && h > 0) {
                            int currentWidth = textureView.getWidth();
                            int currentHeight = textureView.getHeight();

                            if (currentWidth == w && currentHeight == h) {
                                Logger.info("PKV2-FIX: [PrivateChat] ✅ Surface尺寸已确定且与TextureView匹配(" +
                                          w + "x" + h + ")，立即设置视频画布（不使用延迟）");
                                textureView.setSurfaceTextureListener(null);

                                // 直接设置Canvas
                                PrivateChatController.applyCanvasSetup(PrivateChatController.this, textureView, false);
                            } else {
                                Logger.debug("PKV2-D: [PrivateChat] Surface尺寸(" + w + "x" + h +
                                          ")与TextureView尺寸(" + currentWidth + "x" + currentHeight +
                                          ")不匹配，等待布局完成");
                            }
                        }
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                        // 不需要处理
                    }
                });

                // 如果TextureView已经有尺寸，但Surface未准备好，主动触发一次布局
                if (textureView.getWidth() > 0 && textureView.getHeight() > 0) {
                    Logger.info("PKV2-I: [PrivateChat] TextureView已布局但Surface未准备好，主动触发布局刷新");
                    textureView.post(() -> {
                        textureView.requestLayout();
                        textureView.invalidate();
                    });
                }
            }

        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 设置视频画布异常: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 清除所有Canvas设置
     */
    public void clearAllCanvases() {
        Logger.info("PKV2-I: [PrivateChat] 🔄 清除所有视频画布");
        try {
            ChannelManager manager = channelManager != null ? channelManager : ChannelManager.getInstance();
            if (manager != null && manager.getRtcEngine() != null) {
                // 清除本地视频Canvas
                VideoCanvas clearLocalCanvas = new VideoCanvas(null, 1, 0);
                manager.getRtcEngine().setupLocalVideo(clearLocalCanvas);

                // 清除远端视频Canvas
                if (targetUid != 0) {
                    VideoCanvas clearRemoteCanvas = new VideoCanvas(null, 1, targetUid);
                    manager.getRtcEngine().setupRemoteVideo(clearRemoteCanvas);
                }

                Logger.info("PKV2-I: [PrivateChat] ✅ 视频画布清除完成");

                canvasCleanupFlag = true;
                Logger.info("PKV2-FIX: [PrivateChat] 🔒 已设置视频画布清理标志，stopLocalPreview将跳过重复清理");
            } else {
                Logger.warn("PKV2-I: [PrivateChat] ⚠️ ChannelManager或RtcEngine为空，无法清除视频画布");
            }
        } catch (Exception e) {
            Logger.error("PKV2-I: [PrivateChat] ❌ 清除视频画布失败: " + e.getMessage());
        }
    }

    /**
     * 对当前有效的副槽位调用restoreSlotAlpha
     */
    public final void refreshFloatWindowCanvas(View canvas) {
        VideoViewManager viewManager = VideoViewManager.getInstance();
        if (viewManager != null) {
            VideoViewSlot subSlot = viewManager.getValidSubSlot();
            if (subSlot != null) {
                restoreSlotAlpha(subSlot, canvas);
            }
        }
    }

    /**
     * 在Surface已准备好的情况下设置Canvas
     * @param textureView 目标TextureView
     * @param isRefresh 是否是刷新操作（刷新时不需要取消旧绑定）
     */
    public final void setupCanvasOnSurface(TextureView textureView, boolean isRefresh) {
        try {
            Logger.info("PKV2-DEBUG: [PrivateChat] ========== 执行小窗Canvas设置（Surface已准备好） ==========");
            Logger.info("PKV2-I: [PrivateChat] 🎨 执行Canvas设置（Surface已准备好）");
            Logger.info("PKV2-DEBUG: [PrivateChat] 📊 TextureView状态 - 尺寸: " +
                      textureView.getWidth() + "x" + textureView.getHeight() +
                      ", Surface可用: " + textureView.isAvailable() +
                      ", 可见性: " + visibilityName(textureView.getVisibility()));

            // 获取manager
            ChannelManager manager = channelManager != null ? channelManager : ChannelManager.getInstance();
            boolean isCameraOpen = manager != null ? manager.isVideoEnabled() : true;
            Logger.info("PKV2-I: [PrivateChat] 当前预览视频状态: " + isCameraOpen);

            if (!isCameraOpen) {
                // 用户已关闭摄像头，设置空画布作为占位符
                Logger.info("PKV2-I: [PrivateChat] 🚫 用户已关闭摄像头，设置空画布");
                Logger.info("PKV2-I: [PrivateChat] 保持TextureView可见以维护Surface");
                VideoCanvas emptyCanvas = new VideoCanvas(null, 1, 0);
                int result2 = manager.getRtcEngine().setupLocalVideo(emptyCanvas);
                Logger.info("PKV2-I: [PrivateChat] ✅ 空画布设置完成，摄像头保持关闭 - setupLocalVideo: " + result2);

                if (result2 == 0) {
                    // 空画布设置成功，也更新canvasState
                    canvasState = CanvasState.SET_COMPLETE;
                    canvasSetupTime = System.currentTimeMillis();
                    Logger.info("PKV2-FIX: [PrivateChat] 🔧 空画布设置后，Canvas状态已更新为SET_COMPLETE");
                }

            } else {
                // 用户开启摄像头，设置正常视频画布
                Logger.info("PKV2-I: [PrivateChat] 🎥 用户摄像头开启，设置正常视频画布");

                if (!isRefresh) {
                    // 只在首次设置时清理旧绑定
                    Logger.info("PKV2-I: [PrivateChat] 🔄 清理旧的视频绑定，准备刷新Surface");
                    manager.getRtcEngine().setupLocalVideo(null);

                    // 强制TextureView重新获取Surface
                    Logger.info("PKV2-I: [PrivateChat] 🔄 强制刷新TextureView的Surface");
                    textureView.requestLayout();
                    textureView.invalidate();

                    textureView.setVisibility(View.VISIBLE);
                    textureView.setZ(10.0f); // 确保在最上层
                }

                // 再次检查Surface是否可用
                if (!textureView.isAvailable()) {
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ Surface刷新后仍不可用，设置监听器等待Surface可用（不使用延迟）");

                    // 设置监听器，通过回调触发Canvas设置
                    textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        @Override
                        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                            // 检查私聊状态，如果已结束则忽略残留的Surface回调
                            if (!PrivateChatController.isPrivateChatActive(PrivateChatController.this)) {
                                Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，忽略残留的Surface刷新回调");
                                textureView.setSurfaceTextureListener(null);
                                return;
                            }

                            Logger.info("PKV2-FIX: [PrivateChat] ✅ Surface刷新后已准备好（监听器回调），立即设置Canvas");
                            textureView.setSurfaceTextureListener(null); // 移除监听器

                            PrivateChatController.showRemoteView(PrivateChatController.this);

                            // 设置Canvas
                            PrivateChatController.applyCanvasSetup(PrivateChatController.this, textureView, true); // 刷新时不需要取消旧绑定
                        }

                        @Override
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                            return true; // 允许Surface被销毁
                        }

                        @Override
                        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                            // 不需要处理
                        }

                        @Override
                        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                            // 不需要处理
                        }
                    });
                    return; // 等待onSurfaceTextureAvailable回调触发Canvas设置
                }

                Logger.info("PKV2-I: [PrivateChat] ✅ Surface已确认可用，开始设置Canvas");

                // 创建新的Canvas
                VideoCanvas canvas = new VideoCanvas(
                    textureView,
                    1,
                    0
                );

                int result = manager.getRtcEngine().setupLocalVideo(canvas);
                Logger.info("PKV2-I: [PrivateChat] setupLocalVideo结果: " + result +
                          (result == 0 ? " (成功)" : " (失败)") +
                          ", Canvas镜像=SDK默认（前置镜像，后置非镜像）");

                // 启动预览
                int previewResult = manager.getRtcEngine().startPreview();
                Logger.info("PKV2-I: [PrivateChat] startPreview结果: " + previewResult +
                          (previewResult == 0 ? " (成功)" : " (失败)"));

                if (result == 0) {
                    // Canvas设置成功，立即恢复副槽位alpha
                    Logger.info("PKV2-FIX: [PrivateChat] 🔧 Canvas设置成功，立即恢复副槽位alpha");
                    restoreSubSlotAlpha();

                    // Canvas设置成功后，更新canvasState
                    canvasState = CanvasState.SET_COMPLETE;
                    canvasSetupTime = System.currentTimeMillis();
                    Logger.info("PKV2-FIX: [PrivateChat] 🔧 Canvas状态已更新为SET_COMPLETE，避免循环调用");
                }

                // 即使Canvas设置失败，也确保TextureView可见
                textureView.setVisibility(View.VISIBLE);
                textureView.setAlpha(1.0f);

                // 添加详细的日志来诊断小窗问题
                Logger.info("PKV2-DEBUG: [PrivateChat] 📊 Canvas设置完成 - " +
                          "setupLocalVideo: " + result + ", " +
                          "startPreview: " + previewResult + ", " +
                          "TextureView可见性: " + visibilityName(textureView.getVisibility()) + ", " +
                          "TextureView alpha: " + textureView.getAlpha());

                Logger.info("PKV2-DEBUG: [PrivateChat] 🔧 小窗Canvas设置完成，不调用checkAndEnsureCanvasSetup避免循环");

                textureView.setZ(10.0f); // 确保在最上层

                // 确保TextureView的父容器也可见
                ViewParent parent = textureView.getParent();
                if (parent instanceof ViewGroup) {
                    ViewGroup parentView = (ViewGroup) parent;
                    if (parentView.getVisibility() != View.VISIBLE) {
                        parentView.setVisibility(View.VISIBLE);
                        parentView.setAlpha(1.0f);
                        Logger.info("PKV2-I: [PrivateChat] 🔧 父容器已设置为可见");
                    }
                }

                // 播放器状态为7且右侧视频容器可见时，恢复副槽位容器alpha
                try {
                    PlayerManager playerManager = PlayerManager.getInstance();
                    if (playerManager != null && playerManager.getCurrentState() == 7) {
                        PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
                        if (layoutContainer != null) {
                            View rightVideoContainer = layoutContainer.getRightVideoContainer();
                            if (rightVideoContainer != null && rightVideoContainer.getVisibility() == View.VISIBLE) {
                                VideoViewManager viewManager = VideoViewManager.getInstance();
                                if (viewManager != null) {
                                    VideoViewSlot subSlot = viewManager.getValidSubSlot();
                                    if (subSlot != null && subSlot.isVisible2()) {
                                        float currentAlpha = subSlot.getContainer().getAlpha();
                                        if (currentAlpha < 1.0f) {
                                            Logger.info("PKV2-FIX: [PrivateChat] 🔧 Surface准备好后设置Canvas，恢复副槽位容器alpha: " + currentAlpha + " → 1.0 (严格遵守所有条件)");
                                            subSlot.setContainerAlpha(1.0f);
                                            subSlot.onFirstFrameReceived2();
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error("PKV2-E: [PrivateChat] Surface准备好后恢复副槽位容器alpha异常: " + e.getMessage());
                }

                Logger.info("PKV2-I: [PrivateChat] 🔧 强制设置TextureView可见性: " +
                          "VISIBLE, alpha=1.0, Z=" + textureView.getZ() +
                          (result != 0 || previewResult != 0 ? " (虽然设置失败，但确保窗口可见)" : " (成功)"));
                Logger.info("PKV2-I: [PrivateChat] ✅ 视频画布设置完成");
            }

        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 设置视频画布异常: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
