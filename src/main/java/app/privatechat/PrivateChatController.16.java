package app.privatechat;

import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewParent;

import logging.Logger;
import app.player.VideoViewManager;
import app.plugin.FlutterPlayerPlugin;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoCanvas;

public class PrivateChatController {

    // ==================== 数据 ====================

    public ChannelManager channelManager; // 渠道管理器

    public PlayerLayoutContainer layoutContainer; // 播放器视图

    public boolean videoPositionRight = false; // 是否在右边渲染
    public String selfName = ""; // 聊天用户名称
    public String selfAvatarUrl = ""; // 聊天用户头像
    public String targetName = ""; // 目标用户名称
    public String channelName = "";
    public int smallWidth = 0; // 小窗口的宽度
    public int smallHeight = 0; // 小窗口的高度
    public int targetUid = 0; // 目标用户RTC UID

    public volatile boolean remoteVideoMuted = false; // 停止流程进行中标志

    public boolean frontCamera = true; // 是否使用前置摄像头
    public boolean remoteCameraOn = true; // 对方摄像头状态（用于UI显示）

    public boolean cameraEnabled = true; // 用户设置的视频开关状态（默认开启）




    public int setVideoEnabled(boolean enabled) {
        Logger.info("[PrivateChat] 视频开关设置: " + enabled);

        cameraEnabled = enabled;
        Logger.info("PKV2-I: [PrivateChat] 💾 本地视频状态已记录: " + enabled);

        ChannelManager channelMgr = channelManager != null ? channelManager : ChannelManager.getInstance();
        if (channelMgr != null) {
            channelMgr.setPreviewVideoEnabled(enabled);
            Logger.info("[PrivateChat] 💾 用户视频设置已保存到预览状态: " + enabled);

            try {
                RtcEngine rtcEngine = channelMgr.getRtcEngine();
                if (rtcEngine != null) {
                    Logger.info("[PrivateChat] 📹 RTC引擎存在，设置本地视频: " + enabled);
                    int result;

                    if (enabled) {
                        Logger.info("PKV2-I: [PrivateChat] 🔄 恢复摄像头，只更新本地视频Canvas，不重新设置布局");
                        VideoViewManager videoViewManager = VideoViewManager.getInstance();
                        if (videoViewManager != null) {
                            if (videoPositionRight) {
                                setupLocalVideoToMainView(videoViewManager);
                            } else {
                                applyLocalVideoToSmallWindow(videoViewManager, true);
                            }
                        } else {
                            Logger.warn("PKV2-W: [PrivateChat] VideoViewManager为空，使用完整设置流程");
                            setupCanvas();
                        }

                        // 应用不在后台时才恢复推流
                        if (FlutterPlayerPlugin.isInBackground()) {
                            Logger.info("PKV2-I: [PrivateChat] 🛡️ 应用在后台，跳过视频发布恢复");
                            result = 0; // 返回成功，但不执行推流操作
                        } else {
                            Logger.info("PKV2-I: [PrivateChat] 🔄 强制恢复本地推流状态（无论对方状态如何）");

                            Logger.info("PKV2-I: [PrivateChat] 📹 Step1: 启用视频采集 - enableLocalVideo(true)结果: " + rtcEngine.enableLocalVideo(true));
                            Logger.info("PKV2-I: [PrivateChat] 🎥 Step2: 启动预览 - startPreview结果: " + rtcEngine.startPreview());

                            boolean isChannelJoined = channelMgr.isMainChannelJoined();
                            Logger.info("PKV2-I: [PrivateChat] 🔍 Step3: 检查频道状态 - 已加入: " + isChannelJoined);

                            if (isChannelJoined) {
                                ChannelMediaOptions options = new ChannelMediaOptions();
                                options.publishCameraTrack = true;
                                options.publishMicrophoneTrack = true;
                                Logger.info("PKV2-I: [PrivateChat] 📡 Step4: 更新频道选项 - updateChannelMediaOptions(publishCameraTrack=true, publishMicrophoneTrack=true)结果: " + rtcEngine.updateChannelMediaOptions(options));
                                result = rtcEngine.muteLocalVideoStream(false);
                                Logger.info("PKV2-I: [PrivateChat] 📡 Step5: 取消静音 - muteLocalVideoStream(false)结果: " + result);
                            } else {
                                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 频道未加入，跳过updateChannelMediaOptions，等待频道加入成功后再更新");
                                result = 0;
                            }
                        }
                    } else {
                        result = rtcEngine.muteLocalVideoStream(true);
                        Logger.info("PKV2-I: [PrivateChat] 📡 停止视频推流 - muteLocalVideoStream(true)结果: " + result);
                        if (result == 0) {
                            result = rtcEngine.stopPreview();
                            Logger.info("PKV2-I: [PrivateChat] 🎥 停止预览 - stopPreview结果: " + result);
                        }
                    }

                    Logger.info("PKV2-I: [PrivateChat] 📹 视频开关设置完成，结果: " + result + (result == 0 ? " (成功)" : " (失败)"));

                    if (result == 0) {
                        Logger.info("PKV2-I: [PrivateChat] ✅ 视频开关设置成功: " + (enabled ? "开启摄像头" : "关闭摄像头"));

                        // 强制按私聊模式处理，不依赖容器的模式识别
                        PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
                        Logger.info("PKV2-I: [PrivateChat] 🔍 布局容器实例: " + (layoutContainer != null ? "存在" : "null"));

                        if (layoutContainer != null) {
                            Logger.info("PKV2-I: [PrivateChat] 🎭 当前布局模式: " + layoutContainer.getCurrentMode());

                            Logger.info("PKV2-I: [PrivateChat] 💡 用户摄像头状态: " + (enabled ? "开启" : "关闭"));
                            Logger.info("PKV2-I: [PrivateChat] 🎯 开始更新UI显示状态 - " + (enabled ? "显示视频画面" : "显示头像背景"));

                            Logger.info("PKV2-I: [PrivateChat] 🔧 强制按私聊模式处理，忽略容器返回的模式状态");

                            // 更新本地视频显示
                            Logger.info("PKV2-I: [PrivateChat] 📱 更新本地视频显示: " + (enabled ? "视频画面" : "头像背景"));
                            setVideoVisibility(enabled, remoteCameraOn);

                            Logger.info("PKV2-I: [PrivateChat] ✅ 私聊模式UI更新完成");
                        } else {
                            Logger.warn("[PrivateChat] 无法获取布局容器，按私聊模式处理");
                            setVideoVisibility(enabled, true); // 私聊模式：总是显示视频或头像
                        }
                    } else {
                        Logger.error("[PrivateChat] ❌ 视频开关设置失败: " + result);
                    }
                    return result;
                } else {
                    Logger.error("[PrivateChat] RTC引擎为空，无法控制视频");
                    return 1;
                }
            } catch (Exception e) {
                Logger.error("[PrivateChat] 视频开关设置异常: " + e.getMessage());
                return 1;
            }
        } else {
            Logger.error("[PrivateChat] 无法获取ChannelManager实例，无法保存视频状态");
            return 1;
        }
    }


    /**
     * 确保窗口可见（1秒超时保底机制）
     */
    public final void ensureVisibleWindow(View smallWindow, PlayerLayoutContainer layoutContainer) {
        if (smallWindow.getVisibility() != View.VISIBLE) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 1秒超时，布局监听器可能未触发，强制显示小窗");

            // 保底机制：即使监听器未触发，也要确保私聊布局已应用
            if (smallWidth > 0 && smallHeight > 0) {
                Logger.info("PKV2-I: [PrivateChat] 🔧 保底机制：确保私聊布局已应用（小窗尺寸: " + smallWidth + "x" + smallHeight + "）");
                applyLayout();

                // 确保视频画布已正确设置
                Logger.info("PKV2-I: [PrivateChat] 🔧 保底机制：确保视频画布已正确设置");
                setupCanvas();

                // 远程用户未加入时清空大窗Canvas
                if (targetUid == 0) {
                    Logger.info("PKV2-I: [PrivateChat] 🔧 保底机制：远程用户未加入，清空大窗Canvas");
                    try {
                        VideoViewManager videoViewManager = VideoViewManager.getInstance();
                        if (videoViewManager != null && videoViewManager.getMainTextureView() != null) {
                            ChannelManager channelMgr = channelManager;
                            if (channelMgr != null && channelMgr.getRtcEngine() != null) {
                                VideoCanvas emptyCanvas = new VideoCanvas(null, 1, 0);
                                channelManager.getRtcEngine().setupRemoteVideo(emptyCanvas);
                                Logger.info("PKV2-I: [PrivateChat] ✅ 保底机制：大窗Canvas已清空");
                            }
                        }
                    } catch (Exception e) {
                        Logger.error("PKV2-E: [PrivateChat] 保底机制：清空大窗Canvas失败: " + e.getMessage());
                    }
                }
            } else {
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 保底机制：小窗尺寸未设置（" + smallWidth + "x" + smallHeight + "），跳过显示，等待参数设置完成");
                return;
            }

            // 保底机制：强制显示小窗Container
            Logger.info("PKV2-I: [PrivateChat] 🔧 保底机制：显示小窗");
            layoutContainer.showSmallWindow();
        }
    }

    public int requestStopPrivateChat() {
        Logger.info("🛑 结束私聊");

        // 🔧 竞态条件保护：检查是否已在停止过程中
        if (remoteVideoMuted) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ stopPrivateChat正在进行中，跳过重复调用");
            return 0;
        }

        // 设置停止标志
        remoteVideoMuted = true;
        Logger.info("PKV2-FIX: [PrivateChat] 🔒 已设置停止状态锁，开始清理流程");

        try {
            // 执行实际的清理逻辑
            int result = stopPrivateChat();
            return result;
        } finally {
            // 释放停止标志
            remoteVideoMuted = false;
            Logger.info("PKV2-FIX: [PrivateChat] 🔓 已释放停止状态锁");
        }
    }

    public void applyAvatarInfo() {
        try {
            if (selfName == null && selfAvatarUrl == null && targetName == null && channelName == null) {
                Logger.debug("PKV2-D: [PrivateChat] 无头像信息需要设置");
                return;
            }

            PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
            if (layoutContainer == null) {
                Logger.debug("PKV2-D: [PrivateChat] PlayerLayoutContainer未创建，稍后在VideoView创建时设置头像");
                return;
            }

            Logger.info("PKV2-I: [PrivateChat] ✅ 立即设置头像信息到布局容器");
            updateAvatarDisplay();
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 确保头像信息设置失败: " + e.getMessage());
        }
    }


    /**
     * 将远程视频渲染到小窗口Canvas
     */
    public final void showRemoteWindow(VideoViewManager videoViewManager) {
        setupRemoteVideoToSmallView(videoViewManager, targetUid);
    }

    public final void swapAvatarAndText() {
        try {
            Logger.info("🔄 切换头像和文字位置 - 当前模式: " + (videoPositionRight ? "右侧" : "左侧"));

            if (layoutContainer == null) {
                Logger.warn("PlayerLayoutContainer为空，无法切换头像");
                return;
            }

            // 更新头像显示
            updateAvatarDisplay();

            Logger.info("✅ 头像和文字切换完成");

        } catch (Exception e) {
            Logger.error("❌ 切换头像和文字失败", e);
        }
    }



    /**
     * 确保TextureView可见
     */
    public final void ensureTextureViewVisible(VideoViewManager videoViewManager) {
        try {
            // 检查用户本地摄像头设置
            ChannelManager channelMgr = channelManager != null ? channelManager : ChannelManager.getInstance();
            boolean isLocalVideoOpen = (channelMgr == null) || channelMgr.isVideoEnabled();

            if (!isLocalVideoOpen) {
                // 用户本地摄像头已关闭，跳过TextureView可见性设置
                // 保持headerImageView的背景显示（头像显示）
                Logger.info("PKV2-I: [PrivateChat] 🚫 本地摄像头关闭，跳过TextureView可见性设置");
                return;
            }

            TextureView localTextureView;

            if (videoPositionRight) {
                // 本地视频在大窗口
                localTextureView = videoViewManager.getMainTextureView();
                Logger.info("PKV2-I: [PrivateChat] 🔍 确保大窗口TextureView可见（本地视频）");
            } else {
                // 本地视频在小窗口
                localTextureView = videoViewManager.getSmallTextureViewForMode(StreamMode.PRIVATE_CHAT);
                Logger.info("PKV2-I: [PrivateChat] 🔍 确保小窗口TextureView可见（本地视频）");
            }

            // 基础可见性设置
            if (localTextureView != null) {
                localTextureView.setVisibility(View.VISIBLE);
                localTextureView.setAlpha(1.0f);
                localTextureView.setZ(10.0f); // 确保在最上层

                // 同时设置父容器（wrapper）的可见性
                ViewParent parent = localTextureView.getParent();
                if (parent instanceof View) {
                    View wrapper = (View) parent;
                    wrapper.setVisibility(View.VISIBLE);
                    wrapper.setAlpha(1.0f);
                }

                // 触发TextureView刷新
                localTextureView.post(() -> {
                    localTextureView.requestLayout();
                    localTextureView.invalidate();
                    Logger.info("PKV2-I: [PrivateChat] ✅ TextureView刷新完成");
                });

                Logger.info("PKV2-I: [PrivateChat] ✅ 本地视频TextureView可见性已确保");
            } else {
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 本地视频TextureView为空");
            }

        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 确保TextureView可见性异常: " + e.getMessage());
        }
    }






    /**
     * 将本地视频设置到小窗口（不强制恢复）
     */
    public final void showSmallWindow(VideoViewManager videoViewManager) {
        applyLocalVideoToSmallWindow(videoViewManager, false);
    }


    /**
     * 摄像头切换
     */
    public int toggleCamera() {
        Logger.info("[PrivateChat] 📷 切换摄像头请求 (当前: " + (frontCamera ? "前置" : "后置") + ")");

        if (channelManager == null) {
            Logger.info("[PrivateChat] ChannelManager为空，尝试获取实例");
            channelManager = ChannelManager.getInstance();
            if (channelManager == null) {
                Logger.error("[PrivateChat] 无法获取ChannelManager实例，摄像头切换失败");
                return 1;
            }
            Logger.info("[PrivateChat] 成功获取ChannelManager实例");
        }

        try {
            if (channelManager.getRtcEngine() == null) {
                Logger.error("[PrivateChat] ❌ RTC引擎为空，无法切换摄像头");
                return 1;
            }

            Logger.info("[PrivateChat] 📷 调用switchCamera...");
            int result = channelManager.getRtcEngine().switchCamera();
            Logger.info("[PrivateChat] 📷 switchCamera返回: " + result);

            if (result == 0) {
                frontCamera = !frontCamera;
                Logger.info("[PrivateChat] ✅ 摄像头切换成功 → " + (frontCamera ? "前置" : "后置"));
                applyEncoderMirror();
            } else {
                Logger.error("[PrivateChat] ❌ 摄像头切换失败，错误码: " + result);
                Logger.error("[PrivateChat] ❌ 错误说明: " + getErrorMessage(result));
            }

            return result;
        } catch (Exception e) {
            Logger.error("[PrivateChat] 摄像头切换异常: " + e.getMessage());
            Logger.error("[PrivateChat] 异常堆栈: " + Log.getStackTraceString(e));
            return 1;
        }
    }

}
