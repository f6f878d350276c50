package app.privatechat;

import android.view.TextureView;
import android.view.View;

import logging.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import app.player.VideoViewManager;
import io.agora.rtc2.video.VideoCanvas;
import java.util.concurrent.atomic.AtomicBoolean;

import model.ChannelInfo;

public class PrivateChatController {
    public static volatile boolean globalActive;
    public ChannelManager channelManager;
    public SessionState sessionState;
    public PlayerLayoutContainer layoutContainer;
    public boolean privateChatActive = false;
    public boolean videoPositionRight = false;
    public long startTime = 0L;
    public volatile CanvasState canvasState = CanvasState.NOT_SET;
    public String channelName = "";
    public int uid = 0;
    public int remoteUid = 0;
    public String channelName2 = "";
    public String token = "";
    public int localUid = 0;
    public volatile boolean joining = false;
    public volatile boolean waitingForSmallWindowFirstFrame = false;
    public volatile boolean isRemoteUserJoined = false;
    public volatile boolean released = false;
    public final AtomicBoolean bindingGuard = new AtomicBoolean(false);
    public final AtomicBoolean canvasSet = new AtomicBoolean(false);

    /**
     * 重新加入目标频道
     */
    public final void rejoinTargetChannel() {
        try {
            // 🚨 PKV2-FIX: 增加幂等性检查，避免重复调用joinMainChannel
            // 在异步回调中检查当前频道是否已经是目标频道，避免重复加入
            String currentChannelId = channelManager.getMainChannelId();
            boolean isCurrentlyConnected = channelManager.isMainChannelJoined();

            Logger.info("PKV2-FIX: [PrivateChat] 🔄 延迟回调检查频道状态");
            Logger.info("PKV2-FIX: [PrivateChat]   - 当前频道ID: " + currentChannelId);
            Logger.info("PKV2-FIX: [PrivateChat]   - 目标频道ID: " + channelName2);
            Logger.info("PKV2-FIX: [PrivateChat]   - 已加入状态: " + isCurrentlyConnected);
            
            // 如果已经连接到目标频道，则无需再次加入
            if (isCurrentlyConnected && channelName2 != null && channelName2.equals(currentChannelId)) {
                Logger.info("PKV2-FIX: [PrivateChat] ✅ 延迟检查发现频道已连接，无需重新加入");
                Logger.info("PKV2-FIX: [PrivateChat] 🛡️ 避免重复调用joinMainChannel，保护已成功的mainChannel对象");
                // 重置状态标记
                joining = false;
                return;
            }
            
            // 双重检查：避免与其他逻辑冲突
            if (channelManager.isMainChannelJoined() && 
                channelName2.equals(channelManager.getMainChannelId())) {
                Logger.info("ℹ️ 频道仍然连接中，无需重新加入");
                return;
            }
            
            Logger.info("🎯 需要加入频道: " + channelName2);
            
            // 使用保存的token和channelId2重新加入频道
            int result = channelManager.joinMainChannel(
                channelName2, 
                token, 
                localUid,
                ChannelInfo.ChannelRole.BROADCASTER
            );
            
            if (result == 0) {
                Logger.info("✅ 重新加入频道成功");
                // 🎯 设置播放模式，确保新加入的频道状态正确
                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager != null) {
                    Logger.info("🎯 重新加入后设置播放模式为私聊模式");
                    // 7：私聊播放模式
                    playerManager.setPlayMode(7);
                }
            } else if (result == -17) {
                // ERR_JOIN_CHANNEL_REJECTED：频道加入被拒绝，停止重试
                Logger.error("❌ 频道加入被拒绝(-17)：ERR_JOIN_CHANNEL_REJECTED");
                Logger.error("❌ 原因可能：token过期、频道参数错误、或网络问题");
                Logger.error("❌ 私聊模式启动失败，请检查token和网络连接");
                
                // 不再重试，等待下次开关私聊时重新尝试
                joining = false;
            } else {
                Logger.error("❌ 重新加入频道失败: " + result);
            }
            joining = false;
        } catch (Exception e) {
            Logger.exception("❌ 重新加入频道异常", e);
            // 异常情况也要清除标记，允许下次重试
            joining = false;
            Logger.debug("🔄 异常情况清除频道加入状态标记");
        }
    }

    /**
     * 设置视频可见性
     * 控制本地视频和远程视频的显示状态
     */
    public void setVideoVisibility(boolean localVisible, boolean remoteVisible) {
        Logger.info("👁️ 设置视频可见性 - 本地: " + localVisible + ", 远程: " + remoteVisible);
        
        try {
            // 通过当前PlayerLayoutContainer实例设置视频可见性
            // 使用存储的当前实例，不创建新实例
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container != null) {
                container.setVideoVisibility(localVisible, remoteVisible);
                Logger.info("✅ 视频可见性设置已传递到布局容器");
            } else {
                Logger.warn("⚠️ PlayerLayoutContainer实例为空，无法设置视频可见性");
            }
        } catch (Exception e) {
            Logger.error("❌ 设置视频可见性失败: " + e.getMessage());
        }
    }

    /**
     * 转发首帧回调
     */
    public final void forwardCallback(String s, Object o) {
        handleFirstFrame(o);
    }

    /**
     * 设置是否等待小窗首帧；关闭时取消延迟显示
     */
    public void setRemoteVisible(boolean show) {
        waitingForSmallWindowFirstFrame = show;
        if (!show) {
            cancelDelayedShow();
        }
    }

    /**
     * 延迟保底：若远端用户已加入，则执行绑定到大窗
     */
    public final void bindFallbackVideo(int finalTargetUid) {
        if (isRemoteUserJoined && finalTargetUid != 0) {
            // 用户已成功加入，执行保底绑定
            Logger.info("PKV2-FIX: [PrivateChat] 🔄 延迟保底：用户已加入，执行保底绑定");
            Logger.info("PKV2-FIX: [PrivateChat]   - finalTargetUid: " + finalTargetUid);
            Logger.info("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + isRemoteUserJoined);
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager != null) {
                Logger.info("PKV2-FIX: [PrivateChat] 🎯 执行保底绑定→大窗");
                showRemoteVideo(videoViewManager, finalTargetUid);
            } else {
                Logger.error("PKV2-E: [PrivateChat] ❌ 保底绑定失败：VideoViewManager为空");
            }
        } else {
            // 用户仍未加入，放弃本次保底绑定
            Logger.warn("PKV2-W: [PrivateChat] ⏱️ 延迟保底：用户仍未加入（targetUid=" + finalTargetUid + ", isRemoteUserJoined=" + isRemoteUserJoined + "），放弃保底绑定");
        }
    }

    /**
     * 设置本地视频(预览)到主视图
     */
    public final void setupLocalVideoToMainView(VideoViewManager videoViewManager) {
        try {
            // 🔍 检查用户摄像头状态，决定是否显示本地视频
            ChannelManager channelManager = this.channelManager != null ? this.channelManager : ChannelManager.getInstance();
            boolean isUserCameraOn = true; // 默认开启
            if (channelManager != null) {
                isUserCameraOn = channelManager.isCameraOn();
            }
            
            Logger.info("[PrivateChat] 📺 设置本地视频到大窗口，用户摄像头状态: " + isUserCameraOn);
            
            // 获取主视图TextureView
            TextureView mainTextureView = videoViewManager.getMainTextureView();
            if (mainTextureView == null) {
                Logger.error("[PrivateChat] ❌ 主视图TextureView为空，无法设置本地视频");
                return;
            }
            
            // Surface生命周期防护：确保Surface已准备好
            if (!mainTextureView.isAvailable()) {
                Logger.warn("[PrivateChat] ⚠️ 主窗口Surface未准备好，注册监听器等待Surface可用后再设置Canvas");
                
                // 设置状态，防止重复绑定和重复设置
                bindingGuard.set(true);
                canvasSet.set(false);
                
                // 记录TextureView的hashCode，用于检测重复或不匹配
                final int originalHashCode = mainTextureView.hashCode();
                // 注册SurfaceTextureListener等待Surface可用
                final boolean isUserCameraOnFinal = isUserCameraOn;
                mainTextureView.setSurfaceTextureListener(new android.view.TextureView.SurfaceTextureListener() {
                    // 在主线程执行本地视频设置
                    public final void setupOnMainThread(VideoViewManager manager, boolean cameraOn) {
                        Logger.info("PKV2-DIAG: [PrivateChat] 📡 主线程执行setupLocalVideoToMainViewInternal");
                        PrivateChatController.forwardApplyView(PrivateChatController.this, manager, cameraOn);
                    }

                    @Override
                    public void onSurfaceTextureAvailable(@androidx.annotation.NonNull android.graphics.SurfaceTexture surface, int width, int height) {
                        if (PrivateChatController.getSetupScheduled(PrivateChatController.this).compareAndSet(false, true)) {
                            Logger.info("PKV2-DIAG: [PrivateChat] ✅ 主窗口Surface已准备好 (" + width + "x" + height + ")，开始设置本地视频Canvas");
                            Logger.info("PKV2-DIAG: [PrivateChat] 🎯 Surface回调成功，即将设置本地视频推流");
                            
                            // 清除绑定标志
                            PrivateChatController.getRenderReady(PrivateChatController.this).set(false);
                            
                            // 清除SurfaceTextureListener，避免重复回调
                            mainTextureView.setSurfaceTextureListener(null);
                            
                            // 在主线程执行完整的本地视频设置流程
                            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                                setupOnMainThread(videoViewManager, isUserCameraOnFinal);
                            });
                        } else {
                            Logger.info("PKV2-DIAG: [PrivateChat] ⏭️ Canvas已被设置，跳过SurfaceTextureListener回调");
                        }
                    }
                    
                    @Override
                    public boolean onSurfaceTextureDestroyed(@androidx.annotation.NonNull android.graphics.SurfaceTexture surface) {
                        Logger.info("[PrivateChat] 主窗口Surface已销毁");
                        // 清除绑定状态
                        PrivateChatController.getRenderReady(PrivateChatController.this).set(false);
                        return true;
                    }
                    
                    @Override
                    public void onSurfaceTextureSizeChanged(@androidx.annotation.NonNull android.graphics.SurfaceTexture surface, int width, int height) {
                        Logger.info("[PrivateChat] 主窗口Surface尺寸变化: " + width + "x" + height);
                    }
                    
                    @Override
                    public void onSurfaceTextureUpdated(@androidx.annotation.NonNull android.graphics.SurfaceTexture surface) {
                        // 不需要处理
                    }
                });
                
                // 加保险：用Handler延迟200ms兜底，确保Canvas设置不会永久丢失
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                    checkSetupTimeout(videoViewManager, originalHashCode, isUserCameraOnFinal);
                }, 200);
                
                // 直接返回，等待Surface可用
                return;
            }
            
            // 主窗口Surface已准备好：清除绑定标志并标记Canvas已设置
            bindingGuard.set(false);
            canvasSet.set(true);
            
            // Surface已准备好，立即设置Canvas
            setupLocalVideoCanvas(videoViewManager, isUserCameraOn);
            
        } catch (Exception e) {
            Logger.error("[PrivateChat] 设置本地视频到大窗口异常: " + e.getMessage());
        }
    }

    /**
     * 延迟一拍再应用一次视频可见性（避免覆盖时序）
     */
    public final void reapplyVisibility(PlayerLayoutContainer container) {
        try {
            // 重新应用当前状态的可见性（使用一体化参数状态）
            ChannelManager channelManager = getPreview();
            boolean isUserCameraOn = true; // 默认开启
            if (channelManager != null) {
                isUserCameraOn = channelManager.isCameraOn();
            }
            boolean isRemoteEnabled = getRemoteVideoEnabled();
            
            Logger.info("PKV2-FIX: [PrivateChat] 🛡️ 一体化参数设置后延迟重新应用视频可见性 - 本地:" + isUserCameraOn + " 远端:" + isRemoteEnabled);
            container.setVideoVisibility(isUserCameraOn, isRemoteEnabled);
        } catch (Exception e) {
            Logger.warn("PKV2-W: [PrivateChat] 延迟重新应用视频可见性异常: " + e.getMessage());
        }
    }

    /**
     * 设置本地视频Canvas（可在Surface准备好后重试）
     */
    public final void setupLocalVideoCanvas(VideoViewManager videoViewManager, boolean isUserCameraOn) {
        try {
            // 获取主视图TextureView
            View mainTextureView = videoViewManager.getMainTextureView();
            if (mainTextureView == null) {
                Logger.error("[PrivateChat] ❌ 主视图TextureView为空，无法设置本地视频");
                return;
            }
            
            // 使用ChannelManager的RtcEngine设置本地视频到大窗口
            if (channelManager != null && channelManager.getRtcEngine() != null) {
                if (isUserCameraOn) {
                    // ✅ 用户摄像头开启：正常设置本地视频画布
                    Logger.info("[PrivateChat] 🎥 用户摄像头开启，设置正常视频画布");
                    
                    VideoCanvas localCanvas = new VideoCanvas(
                        mainTextureView, 
                        io.agora.rtc2.Constants.RENDER_MODE_HIDDEN, 
                        0 // 本地用户uid
                    );
                
                // 设置本地视频到大窗口，确保在最上层显示
                int setupResult = channelManager.getRtcEngine().setupLocalVideo(localCanvas);
                
                // 启动本地视频预览
                int startPreviewResult = channelManager.getRtcEngine().startPreview();
                    
                    if (setupResult == 0 && startPreviewResult == 0) {
                        mainTextureView.setVisibility(View.VISIBLE);
                        mainTextureView.setZ(10.0f); // 确保在最上层
                        Logger.info("PKV2-DIAG: [PrivateChat] ✅ 本地视频设置到大窗口成功 - setupLocalVideo: " + setupResult + ", startPreview: " + startPreviewResult);
                        // 输出本地推流状态
                        Logger.info("PKV2-DIAG: [PrivateChat] 📡 本地视频推流状态: 已启动，对方应该能看到我方画面");
                        Logger.info("PKV2-DIAG: [PrivateChat] 📊 视频参数: TextureView可见=" + (mainTextureView.getVisibility() == View.VISIBLE) + 
                                ", Width=" + mainTextureView.getWidth() + ", Height=" + mainTextureView.getHeight());
                    } else {
                        Logger.error("PKV2-DIAG: [PrivateChat] ❌ 本地视频设置失败 - setupLocalVideo: " + setupResult + ", startPreview: " + startPreviewResult);
                        Logger.error("PKV2-DIAG: [PrivateChat] ⚠️ 对方可能看不到我方画面！");
                    }
                } else {
                    // 🚫 用户摄像头关闭：设置Canvas为空，不显示本地视频画面
                    Logger.info("[PrivateChat] 🚫 用户摄像头关闭，设置空画布");
                    
                    // 设置Canvas的view为null，不渲染本地视频
                    VideoCanvas emptyCanvas = new VideoCanvas(
                        null,  // view设置为null，不渲染到任何TextureView
                        io.agora.rtc2.Constants.RENDER_MODE_HIDDEN, 
                        0 // 本地用户uid
                    );
                    
                    int setupResult = channelManager.getRtcEngine().setupLocalVideo(emptyCanvas);
                    
                    // 隐藏TextureView，不显示任何画面
                    mainTextureView.setVisibility(View.INVISIBLE); // 保持占位但不可见
                    
                    Logger.info("[PrivateChat] ✅ 空画布设置完成，摄像头保持关闭 - setupLocalVideo: " + setupResult);
                }
            } else {
                Logger.error("[PrivateChat] ❌ ChannelManager或RTC引擎为空，无法设置本地视频");
            }
            
        } catch (Exception e) {
            Logger.error("[PrivateChat] 设置本地视频到大窗口内部异常: " + e.getMessage());
        }
    }
    
    /**
     * 检查Surface准备超时，防止Canvas永久丢失
     */
    public final void checkSetupTimeout(VideoViewManager videoViewManager, int expectedHashCode, boolean isUserCameraOn) {
        // 检查是否仍在等待状态
        if (!bindingGuard.get()) {
            Logger.info("[PrivateChat] ⏭️ 超时检查：不在等待状态，跳过");
            return;
        }
        
        // 检查Canvas是否已设置
        if (!canvasSet.compareAndSet(false, true)) {
            Logger.info("[PrivateChat] ⏭️ 超时检查：Canvas已被设置，跳过");
            return;
        }
        
        // 检查私聊和视频位置状态（可能在200ms内被改变）
        if (!privateChatActive) {
            Logger.info("[PrivateChat] ⏭️ 超时检查：私聊已结束，跳过");
            bindingGuard.set(false);
            return;
        }
        
        if (!videoPositionRight) {
            Logger.info("[PrivateChat] ⏭️ 超时检查：视频位置已改变（不在右侧），跳过");
            bindingGuard.set(false);
            return;
        }
        
        // 检查TextureView是否仍然是原来的对象
        VideoViewManager currentManager = videoViewManager;
        TextureView currentView = currentManager.getMainTextureView();
        if (currentView == null || currentView.hashCode() != expectedHashCode) {
            Logger.info("[PrivateChat] ⏭️ 超时检查：TextureView已变更，跳过");
            bindingGuard.set(false);
            return;
        }
        
        bindingGuard.set(false);
        
        // 清除监听器，避免在超时后继续收到SurfaceTexture回调
        currentView.setSurfaceTextureListener(null);
        
        // 检查Surface是否已准备好
        if (currentView.isAvailable()) {
            Logger.info("[PrivateChat] 🔄 超时检查：Surface已准备好，执行Canvas设置");
        } else {
            Logger.warn("[PrivateChat] ⚠️ 超时检查：Surface仍未准备好，尝试强制设置Canvas");
        }
        
        // 执行Canvas设置（传递isUserCameraOn参数）
        setupLocalVideoCanvas(videoViewManager, isUserCameraOn);
    }
}
