package app.privatechat;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import logging.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import app.player.VideoView;
import app.player.VideoViewManager;
import io.agora.rtc2.video.VideoCanvas;
import java.util.concurrent.atomic.AtomicBoolean;

// Handles the private chat layout and the switch of remote and local video views between the
// big and small windows.
public class PrivateChatController {
    public ChannelManager channelManager;
    public EventManager eventDispatcher;
    public boolean videoPositionRight = false;
    public volatile CanvasState canvasState = CanvasState.NOT_SET;
    public String targetName = "";
    public String channelName = "";
    public int smallWidth = 0;
    public int smallHeight = 0;
    public int localUid = 0;
    public int rightViewTop = 0;
    public int rightViewHeight = 0;
    public int targetUid = 0;
    
    public volatile boolean waitingForSmallWindowFirstFrame = false;
    
    public final AtomicBoolean bindingGuard = new AtomicBoolean(false);
    
    public enum CanvasState {
        NOT_SET,
        SETTING,
        SET_LOCAL_ONLY,
        SET_REMOTE_ONLY,
        SET_COMPLETE
    }

    public final void applyLayout() {
        try {
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.warn("PKV2-W: [PrivateChat] PlayerManager为null，跳过布局检查");
                return;
            }

            VideoView videoView = playerManager.getVideoView();
            if (videoView == null) {
                Logger.warn("PKV2-W: [PrivateChat] VideoView为null，跳过布局检查");
                return;
            }

            PlayerLayoutContainer layoutContainer = videoView.getLayoutContainer();
            if (layoutContainer == null) {
                Logger.warn("PKV2-W: [PrivateChat] 布局容器为null，跳过布局检查");
                return;
            }

            int containerWidth = layoutContainer.getWidth();
            int containerHeight = layoutContainer.getHeight();
            
            if (containerWidth > 0 && containerHeight > 0) {
                PlayerLayoutContainer.LayoutMode currentMode = layoutContainer.getCurrentMode();
                if (currentMode != PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT) {
                    Logger.warn("PKV2-W: [PrivateChat] 当前布局模式不是私聊模式: " + currentMode + "，强制切换到私聊模式");
                    if (smallWidth > 0 && smallHeight > 0) {
                        layoutContainer.setSmallWindowSize(smallWidth, smallHeight, rightViewTop, rightViewHeight);
                        layoutContainer.applyMode(PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT, false);
                        Logger.info("PKV2-I: [PrivateChat] ✅ 已强制切换到私聊布局模式");
                        
                        waitingForSmallWindowFirstFrame = true;
                        Logger.info("PKV2-I: [PrivateChat] 🔒 设置等待小窗首帧事件标志，小窗将在首帧后显示");
                        
                        new Handler(Looper.getMainLooper()).postDelayed(() -> checkFirstFrameFallback(), 1000);
                    } else {
                        Logger.warn("PKV2-W: [PrivateChat] 私聊布局参数未设置（smallVideoWidth=" + smallWidth 
                            + ", smallVideoHeight=" + smallHeight + "），无法切换布局");
                    }
                } else {
                    Logger.info("PKV2-I: [PrivateChat] ✅ 布局已为私聊模式，无需切换");
                    
                    // 检查容器是否真的显示了
                    View rightVideoContainer = layoutContainer.getRightVideoContainer();
                    boolean isContainerVisible = false;
                    if (rightVideoContainer != null) {
                        int containerViewWidth = rightVideoContainer.getWidth();
                        int containerViewHeight = rightVideoContainer.getHeight();
                        int containerVisibility = rightVideoContainer.getVisibility();
                        isContainerVisible = (containerViewWidth > 0 && containerViewHeight > 0 && containerVisibility == View.VISIBLE);
                    }
                    
                    if (!isContainerVisible && smallWidth > 0 && smallHeight > 0) {
                        Logger.info("PKV2-I: [PrivateChat] 🔍 容器未显示，应用布局参数");
                        // 重新应用布局参数，确保容器可见
                        new Handler(Looper.getMainLooper()).post(() -> prepareSmallWindowLayout(layoutContainer));
                    } else if (isContainerVisible) {
                        Logger.info("PKV2-I: [PrivateChat] ✅ 容器已显示，跳过布局应用，避免隐藏小窗");
                        
                        // 即使容器已显示，也要设置等待首帧标志
                        waitingForSmallWindowFirstFrame = true;
                        Logger.info("PKV2-I: [PrivateChat] 🔒 容器已显示，但仍设置等待小窗首帧事件标志");
                        
                        new Handler(Looper.getMainLooper()).postDelayed(() -> checkFirstFrameTimeout(), 1000);
                    }
                }

                // 验证二级容器状态（两种情况都需要）
                verifySecondaryContainer(layoutContainer);
            } else {
                Logger.warn("PKV2-W: [PrivateChat] \u26a0\ufe0f 容器尺寸为0（" + containerWidth + "x" + containerHeight + "），等待容器尺寸准备好后再应用布局");
                // 等待容器尺寸准备好后再应用布局
                PlayerLayoutContainer finalLayoutContainer = layoutContainer;
                layoutContainer.post(() -> waitForContainerSize(finalLayoutContainer));
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 确保私聊布局应用异常: " + e.getMessage());
        }
    }

    public final void finishViewSwitch(VideoViewManager videoViewManager) {
        try {
            if (videoPositionRight) {
                Logger.info("PKV2-I: [PrivateChat] Step 3a: 交换模式 - 本地→大窗，远程→小窗");
                setupLocalVideoToMainView(videoViewManager);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    showRemoteWindow(videoViewManager);
                }, 50);
            } else {
                Logger.info("PKV2-I: [PrivateChat] Step 3b: 默认模式 - 远程→大窗，本地→小窗");
                showRemoteVideo(videoViewManager, targetUid);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    showSmallWindow(videoViewManager);
                }, 50);
            }

            Logger.info("PKV2-I: [PrivateChat] ✅ 已接通状态的视图切换完成");
            
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 视图切换失败: " + e.getMessage());
        }
    }

    public final void switchConnectedViews(VideoViewManager videoViewManager) {
        Logger.info("PKV2-I: [PrivateChat] 🔄 开始执行已接通状态的视图切换");
        
        if (channelManager == null || channelManager.getRtcEngine() == null) {
            Logger.error("PKV2-E: [PrivateChat] channelManager或rtcEngine为null，无法切换视图");
            return;
        }
        
        Logger.info("PKV2-I: [PrivateChat] Step 1: 清空大窗的本地预览绑定");
        try {
            VideoCanvas clearCanvas = new VideoCanvas(null, 1, 0);
            int result = channelManager.getRtcEngine().setupLocalVideo(clearCanvas);
            Logger.info("PKV2-I: [PrivateChat] ✅ 大窗本地预览清空结果: " + result);
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 清空大窗本地预览失败: " + e.getMessage());
        }
        
        Logger.info("PKV2-I: [PrivateChat] Step 2: 清空远程视频的旧绑定 (targetUid=" + targetUid + ")");
        try {
            VideoCanvas clearRemoteCanvas = new VideoCanvas(null, 1, targetUid);
            int result = channelManager.getRtcEngine().setupRemoteVideo(clearRemoteCanvas);
            Logger.info("PKV2-I: [PrivateChat] ✅ 远程视频旧绑定清空结果: " + result);
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 清空远程视频旧绑定失败: " + e.getMessage());
        }
        
        new Handler(Looper.getMainLooper()).postDelayed(() -> finishViewSwitch(videoViewManager), 100);
    }
}
