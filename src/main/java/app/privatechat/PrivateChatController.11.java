package app.privatechat;

import android.view.TextureView;
import android.view.View;

import app.player.VideoViewManager;
import logging.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import io.agora.rtc2.Constants;
import io.agora.rtc2.video.VideoCanvas;

import java.util.HashMap;
import java.util.Map;

/**
 * 视频通话功能控制器
 */
public class PrivateChatController {

    // 核心组件
    public ChannelManager channelManager;
    public EventManager eventDispatcher;
    
    // 控制器状态
    public  boolean privateChatActive = false;// 视频通话模式状态
    public volatile CanvasState canvasState = CanvasState.NOT_SET;// Canvas设置状态（使用volatile确保线程安全）
    public String channelName = ""; // 频道名称
    public int hostUserId = 0;
    public volatile boolean isRunning = false; // 使用volatile确保线程安全
    public volatile boolean fromPreviewMode = false;
    
    // 视频状态管理
    public boolean remoteCameraOn = true; // 远程用户摄像头状态
    public volatile boolean isSwapping = false; // 使用volatile确保线程安全
    
    // 控制器引用
    public PlayerLayoutContainer layoutContainer;

    public final void setupRemoteVideoToSmallView(VideoViewManager viewManager, int remoteUserId) {
        try {
            Logger.info("[PrivateChat] 📺 设置远程视频uid=" + remoteUserId + "到小窗口，远程摄像头状态: " + remoteCameraOn);

            TextureView smallTextureView = viewManager.getSmallTextureViewForMode(StreamMode.PRIVATE_CHAT);

            if (smallTextureView != null) {
                // 根据远程摄像头状态决定是否设置视频画布
                if (remoteCameraOn) {
                    Logger.info("[PrivateChat] 🎥 远程用户摄像头开启，设置正常视频画布");
                    
                    // 检查小窗口Surface是否可用
                    boolean isSurfaceAvailable = smallTextureView.isAvailable();
                    Logger.info("PKV2-FIX: [PrivateChat] 小窗Surface状态: " + (isSurfaceAvailable ? "✅ 可用" : "❌ 不可用"));
                    
                    if (!isSurfaceAvailable) {
                        // Surface不可用，设置监听器等待Surface准备好
                        Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 小窗Surface未准备好，等待Surface可用后再设置");
                        smallTextureView.setSurfaceTextureListener(new android.view.TextureView.SurfaceTextureListener() {
                            @Override
                            public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height) {
                                Logger.info("PKV2-FIX: [PrivateChat] ✅ 小窗Surface已准备好，重新调用setupRemoteVideoToSmallView");
                                // 移除监听器
                                smallTextureView.setSurfaceTextureListener(null);
                                // 重新设置远程视频
                                PrivateChatController.retrySetupRemoteVideoToSmallView(PrivateChatController.this, viewManager, remoteUserId);
                            }
                            
                            @Override
                            public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int width, int height) {}
                            @Override
                            public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) { return true; }
                            @Override
                            public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) {}
                        });
                        return;
                    }
                    
                    VideoCanvas remoteCanvas = new VideoCanvas(
                        smallTextureView,
                        Constants.RENDER_MODE_HIDDEN,
                        remoteUserId
                    );
                    int result = channelManager.getRtcEngine().setupRemoteVideo(remoteCanvas);
                    if (result == Constants.ERR_OK) {
                        // 立即确保画布可见
                        Logger.info("PKV2-DIAG: [PrivateChat] ✅ 远程视频Canvas设置成功 - setupRemoteVideo结果: " + result);
                        Logger.info("PKV2-DIAG: [PrivateChat] 📺 我方能看到对方的画面");
                        
                        // 立即设置Z轴和可见性
                        smallTextureView.setVisibility(View.VISIBLE);
                        smallTextureView.setAlpha(1.0f);
                        smallTextureView.setZ(5f);
                        
                        // 在下一次消息循环中刷新布局
                        smallTextureView.post(() -> {
                            smallTextureView.requestLayout();
                            smallTextureView.invalidate();
                            
                            // 确保TextureView在边框之后绘制
                            android.view.ViewParent parent = smallTextureView.getParent();
                            if (parent instanceof android.view.ViewGroup) {
                                android.view.ViewGroup parentGroup = (android.view.ViewGroup) parent;
                                // 找到边框View
                                View borderView = null;
                                for (int i = 0; i < parentGroup.getChildCount(); i++) {
                                    View child = parentGroup.getChildAt(i);
                                    if (child.getTag() != null && "border_overlay".equals(child.getTag())) {
                                        borderView = child;
                                        break;
                                    }
                                }
                                // 确保TextureView绘制顺序在边框之后
                                if (borderView != null) {
                                    int textureIndex = parentGroup.indexOfChild(smallTextureView);
                                    int borderIndex = parentGroup.indexOfChild(borderView);
                                    if (textureIndex < borderIndex) {
                                        // 将TextureView移到边框之后
                                        parentGroup.removeView(smallTextureView);
                                        parentGroup.addView(smallTextureView); // 添加到末尾，确保在最上层
                                        Logger.info("[PrivateChat] 🔧 调整TextureView顺序，确保在边框之后");
                                    }
                                }
                                // 强制父容器重新测量和布局
                                parentGroup.requestLayout();
                                parentGroup.invalidate();
                            }
                        });
                        
                        Logger.info("[PrivateChat] ✅ 远程视频设置到小窗口成功 - setupRemoteVideo: " + result);
                    } else {
                        Logger.error("[PrivateChat] ❌ 远程视频设置失败 - setupRemoteVideo: " + result);
                    }
                } else {
                    Logger.info("[PrivateChat] 🚫 远程用户摄像头关闭，设置空画布");
                    // 设置空画布来停止远程画面显示
                    VideoCanvas remoteCanvas = new VideoCanvas(
                        null, // 空的TextureView，这会停止视频渲染
                        Constants.RENDER_MODE_HIDDEN,
                        remoteUserId
                    );
                    int result = channelManager.getRtcEngine().setupRemoteVideo(remoteCanvas);
                    smallTextureView.setVisibility(View.INVISIBLE);
                    Logger.info("[PrivateChat] ✅ 空画布设置完成，远程视频保持关闭 - setupRemoteVideo: " + result);

                    // 触发UI更新，显示圆形头像；交换位置过程中跳过
                    if (!isSwapping) {
                        Logger.info("[PrivateChat] 🎨 远程摄像头关闭 → 触发UI更新显示圆形头像");
                        ChannelManager channelMgr = this.channelManager != null ? this.channelManager : ChannelManager.getInstance();
                        boolean localVideoEnabled = channelMgr != null ? channelMgr.isVideoEnabled() : true;
                        setVideoVisibility(localVideoEnabled, false); // 本地视频状态实际, 远程摄像头关闭
                        Logger.info("[PrivateChat] ✅ UI更新触发完成 - 本地: " + localVideoEnabled + ", 远程: false");
                    } else {
                        Logger.info("[PrivateChat] 🔄 交换位置中，跳过UI更新（由updateUIForVideoState统一处理）");
                    }
                }
            } else {
                Logger.error("[PrivateChat] ❌ 小窗口TextureView为空，无法设置远程视频");
            }
        } catch (Exception e) {
            Logger.error("[PrivateChat] 设置远程视频到小窗口异常: " + e.getMessage());
        }
    }

    /**
     * 清理PlayerLayoutContainer中的私聊UI元素（头像和名字）
     */
    public final void clearPrivateChatUi() {
        try {
            Logger.info("🧹 清理私聊头像和名字UI");
            if (layoutContainer != null) {

                Map<String, Object> leftArgs = new HashMap<>();
                leftArgs.put("position", "left");
                leftArgs.put("avatarUrl", "");
                leftArgs.put("name", "");
                leftArgs.put("showAvatar", false);
                layoutContainer.updateAvatarInfo(leftArgs);

                Map<String, Object> rightArgs = new HashMap<>();
                rightArgs.put("position", "right");
                rightArgs.put("avatarUrl", "");
                rightArgs.put("name", "");
                rightArgs.put("showAvatar", false);
                layoutContainer.updateAvatarInfo(rightArgs);

                Logger.info("✅ 私聊UI元素已清理");
            } else {
                Logger.warn("⚠️ PlayerLayoutContainer为空，无法清理UI");
            }
        } catch (Exception e) {
            Logger.exception("❌ 清理私聊UI失败", e);
        }
    }

    // 转交给setupRemoteVideoToView处理
    public final void applyRemoteVideo(VideoViewManager viewManager, int remoteUserId) {
        setupRemoteVideoToView(viewManager, remoteUserId);
    }
}
