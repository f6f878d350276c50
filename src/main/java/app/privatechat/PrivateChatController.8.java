package app.privatechat;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import logging.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import java.util.concurrent.atomic.AtomicBoolean;

import app.plugin.FlutterPlayerPlugin;
import app.player.VideoView;
import app.player.VideoViewManager;

/**
 * 私聊控制器
 * 负责私聊视频配置、视频画布设置与大小窗口布局切换
 */
public class PrivateChatController {

    // 画布清理标志
    public static volatile boolean canvasCleanupFlag;

    public ChannelManager channelManager;
    public EventManager eventManager;

    // 小窗对齐参数
    public boolean videoPositionRight = false; // true=右侧, false=左侧
    public volatile CanvasState canvasState = CanvasState.NOT_SET; // 初始为未设置

    public String selfName = ""; // 本人昵称
    public String channelName = ""; // 频道名

    // 小窗窗口参数（单位:px）
    public int smallWidth = 0;
    public int smallHeight = 0;
    public int positionX = 0;
    public int rightViewTop = 0;
    // 小窗口距离容器右侧的距离
    public int rightMargin = 0;
    // 远程目标UID
    public int targetUid = 0;
    // 分辨率设置
    public int encoderWidth = 1280;
    public int videoHeight = 720;
    // 帧率
    public int frameRate = 15;

    // 状态标志
    public volatile boolean waitingForSmallWindowFirstFrame = false;
    public volatile boolean delayedShowPending = false; // 是否正在等待延迟显示小窗
    public Handler mainHandler = null; // 延迟显示小窗使用的Handler
    public Runnable pendingRunnable = null; // 待执行的显示回调

    // 视频状态
    public boolean frontCamera = true; // 是否前置摄像头
    public boolean remoteCameraOn = true; // 远程摄像头状态 - 默认开启
    public volatile boolean fromPreviewMode = false; // 是否从预览模式切换进入
    public final AtomicBoolean operationInProgress = new AtomicBoolean(false);

    /**
     * 设置私聊视频配置
     * 设置播放模式为私聊模式
     * 设置视频编码配置(分辨率、帧率、镜像)
     * 继承预览模式的音视频状态并启动本地推流
     * 调用 setupCanvas() 和 applyInitialVideoVisibility()
     * 设置远程目标UID，调用 rejoinChannel()
     */
    public final void setupPrivateChatVideo() {
        if (channelManager == null || channelManager.getRtcEngine() == null) {
            Logger.error("❌ RTC引擎未初始化，无法设置视频");
            return;
        }

        try {
            Logger.info("🎥 配置私聊视频设置");

            // 第一步：设置播放模式
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                Logger.info("🎯 设置播放模式为私聊模式");
                playerManager.setPlayMode(7); // 私聊模式
            }

            // 第二步：启用视频模块
            channelManager.getRtcEngine().enableVideo();

            // 🔑 镜像模式：前置=MIRROR_MODE_ENABLED（让对方看到非镜像=真实人脸）
            // 后置=MIRROR_MODE_DISABLED（后置本来就不需要镜像）
            VideoEncoderConfiguration.MIRROR_MODE_TYPE encoderMirrorMode = frontCamera
                    ? VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED  // 前置：启用编码器镜像，对方直接看到非镜像
                    : VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED; // 后置：不需要镜像

            // 设置分辨率、帧率、镜像等视频编码配置
            VideoEncoderConfiguration videoEncoderConfig = new VideoEncoderConfiguration(
                    new VideoEncoderConfiguration.VideoDimensions(
                            encoderWidth, videoHeight
                    ),
                    VideoEncoderConfiguration.FRAME_RATE.valueOf("FRAME_RATE_FPS_" + frameRate),
                    VideoEncoderConfiguration.STANDARD_BITRATE,
                    VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT, encoderMirrorMode
            );
            int result = channelManager.getRtcEngine().setVideoEncoderConfiguration(videoEncoderConfig);
            Logger.info(
                    "🎥 私聊初始化 - 摄像头=" + (frontCamera ? "前置" : "后置") +
                            ", 编码器=" + (encoderMirrorMode == VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED ? "ENABLED" : "DISABLED") +
                            " (对方将看到非镜像), 结果: " + result
            );

            // 第三步：启动本地视频推流
            boolean videoEnabled = channelManager.isVideoEnabled();
            Logger.info("🔄 继承预览模式视频状态: " + videoEnabled + " (true=开启, false=关闭)");

            // 检查应用是否在后台，如果是则先mute视频流
            boolean inBackground = FlutterPlayerPlugin.isInBackground();
            Logger.info("PKV2-I: [PrivateChat] 🔍 检查应用后台状态: " + (inBackground ? "后台" : "前台"));
            if (inBackground) {
                channelManager.getRtcEngine().muteLocalVideoStream(true);
                Logger.info("PKV2-I: [PrivateChat] 🛡️ 应用在后台，预先mute视频流");
            }

            Logger.info("PKV2-DIAG: [PrivateChat] 📹 enableLocalVideo(" + videoEnabled + ") 结果: "
                    + channelManager.getRtcEngine().enableLocalVideo(videoEnabled));
            if (videoEnabled) {
                Logger.info("PKV2-DIAG: [PrivateChat] 🎥 视频开启状态，启动预览推流 - startPreview()结果: "
                        + channelManager.getRtcEngine().startPreview());

                // 直接更新RTC频道媒体选项，启用视频轨道和音频轨道推流
                if (inBackground) {
                    // 即使视频开关打开，也暂停发布
                    channelManager.getRtcEngine().muteLocalVideoStream(true);
                    Logger.info("PKV2-I: [PrivateChat] 🛡️ 应用在后台，再次确认mute视频流");
                } else {
                    try {
                        ChannelMediaOptions options = new ChannelMediaOptions();
                        options.publishCameraTrack = true; // 启用相机视频轨道
                        options.publishMicrophoneTrack = true; // 启用麦克风音频轨道
                        int updateResult = channelManager.getRtcEngine().updateChannelMediaOptions(options);
                        Logger.info("PKV2-DIAG: [PrivateChat] 📡 确保视频轨道发布 - updateChannelMediaOptions(publishCameraTrack=true)结果: " + updateResult);

                        // 取消静音本地视频流
                        int unmuteResult = channelManager.getRtcEngine().muteLocalVideoStream(false);
                        Logger.info("PKV2-DIAG: [PrivateChat] 📡 取消静音视频流 - muteLocalVideoStream(false)结果: " + unmuteResult);
                        Logger.info("PKV2-DIAG: [PrivateChat] ✅ 本地视频推流已启动，对方应该能看到我方画面");
                    } catch (Exception e) {
                        Logger.warn("PKV2-W: [PrivateChat] 更新频道媒体选项时异常: " + e.getMessage());
                        // 不影响其他流程，继续执行
                    }
                }
            } else {
                Logger.info("🎥 视频关闭状态，不启动预览推流");
            }

            // 麦克风状态继承预览模式
            boolean audioEnabled = channelManager.isAudioEnabled();
            Logger.info("🔄 继承预览模式音频状态: " + audioEnabled + " (true=开启, false=关闭)");
            channelManager.getRtcEngine().enableLocalAudio(audioEnabled);

            // VideoView已存在时直接设置画布，否则延迟重试
            if (playerManager != null && playerManager.getVideoView() != null) {
                Logger.info("PKV2-I: [PrivateChat] VideoView已创建，立即设置视频画布");
                setupCanvas();
                applyInitialVideoVisibility();
            } else {
                Logger.info("PKV2-I: [PrivateChat] VideoView未创建，延迟重试设置视频画布");
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> retryAttachVideoView(), 500L);
            }

            setRemoteTargetUid();

            rejoinChannel();
            Logger.info("✅ 私聊视频配置完成");
        } catch (Exception e) {
            Logger.exception("❌ 设置私聊视频配置失败", e);
        }
    }

    /**
     * 应用布局参数到PlayerLayoutContainer
     */
    public final void applyLayoutParams() {
        try {
            Logger.info("PKV2-I: [PrivateChat] 🎯 开始应用私聊布局参数到容器");
            Logger.info("PKV2-I: [PrivateChat] 参数详情: 小窗口=" + smallWidth + "x" + smallHeight + "px, 位置=top:" + rightViewTop + "px,right:" + rightMargin + "px");

            // 第一种方式：直接获取PlayerLayoutContainer实例
            PlayerLayoutContainer containerInstance = PlayerLayoutContainer.getCurrentInstance();

            // 第二种方式：通过PlayerManager获取PlayerLayoutContainer
            if (containerInstance == null) {
                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager != null) {
                    VideoView playerView = playerManager.getVideoView();
                    if (playerView != null) {
                        containerInstance = playerView.getLayoutContainer();
                    }
                }
            }
            PlayerLayoutContainer layoutContainer = containerInstance;

            if (layoutContainer != null) {
                Logger.info("PKV2-I: [PrivateChat] 找到布局容器，开始设置参数");

                // 设置所有参数（小窗宽度、高度、顶部位置、右侧距离）
                int rightDistance = rightMargin;
                layoutContainer.setPrivateChatParams(smallWidth, smallHeight, rightViewTop, rightDistance);

                // 在应用布局前，先设置小窗口位置
                // 避免小窗口从不可见位置瞬间跳到目标位置的闪烁问题
                View rightVideoContainer = layoutContainer.getRightVideoContainer();
                if (rightVideoContainer != null && layoutContainer.getCurrentMode() != PlayerLayoutContainer.Mode.PRIVATE_CHAT) {
                    Logger.info("PKV2-I: [PrivateChat] 🎯 在applyLayoutParams前提前设置小窗口位置，避免闪烁");

                    // 获取容器宽度，计算小窗口目标位置
                    int containerWidth = layoutContainer.getWidth();
                    if (containerWidth > 0) {
                        float targetRight = (float) rightMargin;
                        float targetTop = (float) rightViewTop;
                        float targetX = containerWidth - smallWidth - targetRight;
                        float targetY = targetTop;

                        rightVideoContainer.setX(targetX);
                        rightVideoContainer.setY(targetY);

                        Logger.info("PKV2-I: [PrivateChat] ✅ 预设小窗口位置: X=" + targetX + ", Y=" + targetY);
                    } else {
                        // 容器尺寸无效，将小窗口移到屏幕外避免闪现
                        int widthPixels = layoutContainer.getContext().getResources().getDisplayMetrics().widthPixels;
                        rightVideoContainer.setX(widthPixels);
                        Logger.warn("PKV2-W: [PrivateChat] 容器宽度为0，小窗口临时移到屏幕外: X=" + widthPixels + "，避免在左上角闪现");
                    }
                }

                Logger.info("PKV2-I: [PrivateChat] 布局参数已设置，开始应用布局");

                // 应用布局调整（小窗口位置已经预设好了）
                layoutContainer.applyLayout();
                Logger.info("PKV2-I: [PrivateChat] ✅ 私聊布局参数应用成功");
            } else {
                Logger.warn("🎯 无法获取布局容器（VideoView可能还未创建），参数已保存，稍后应用");
            }
        } catch (Exception e) {
            Logger.error("🎯 应用布局参数失败: " + e.getMessage());
        }
    }

    /**
     * 第二次延迟重试：检查VideoView是否创建成功，然后设置视频画布
     */
    public final void retryShowVideoView() {
        PlayerManager playerManager = PlayerManager.getInstance();
        if (playerManager != null && playerManager.getVideoView() != null) {
            Logger.info("PKV2-I: [PrivateChat] ✅ 第二次延迟重试：VideoView已创建，现在设置视频画布");
            setupCanvas();
            applyInitialVideoVisibility(); // 初始化可见性
        } else {
            Logger.error("PKV2-E: [PrivateChat] ❌ 延迟重试失败：VideoView仍未创建，请检查VideoView初始化流程");
        }
    }

    /**
     * 设置远程视频目标UID
     */
    public final void setRemoteTargetUid() {
        try {
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.error("❌ PlayerManager实例为null，无法设置远程目标UID");
                return;
            }
            Logger.info("🎯 设置远程目标UID: " + targetUid);
            playerManager.setTargetUid(targetUid);
            Logger.info("✅ 远程目标UID设置成功");
        } catch (Exception e) {
            Logger.exception("❌ 设置远程目标UID异常", e);
        }
    }

    /**
     * 取消延迟显示小窗的回调
     * 防止延迟回调在错误状态下执行
     */
    public final void cancelDelayedShow() {
        if (mainHandler != null && pendingRunnable != null) {
            mainHandler.removeCallbacks(pendingRunnable);
            mainHandler = null;
            pendingRunnable = null;
            delayedShowPending = false;
            Logger.info("PKV2-I: [PrivateChat] 🔄 已取消延迟显示小窗的回调");
        }
    }

    /**
     * 延迟重试：检查VideoView是否创建成功，然后设置视频画布
     */
    public final void retryAttachVideoView() {
        PlayerManager playerManager = PlayerManager.getInstance();
        if (playerManager != null && playerManager.getVideoView() != null) {
            Logger.info("PKV2-I: [PrivateChat] ✅ 延迟重试：VideoView已创建，现在设置视频画布");
            setupCanvas();
            applyInitialVideoVisibility(); // 初始化可见性
        } else {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 延迟重试：VideoView仍未创建，继续等待");
            // 再等待一次后进行第二次重试
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> retryShowVideoView(), 500L);
        }
    }

    /**
     * 设置远程视频显示到大窗口
     * 先将本地视频移到小窗口，再设置远程视频到大窗口
     */
    public final void showRemoteVideo(VideoViewManager video, int uid) {
        try {
            Logger.info("[PrivateChat] 📺 设置远程视频uid=" + uid + "到大窗口，远程摄像头状态: " + remoteCameraOn);

            View mainTextureView = video.getMainTextureView();
            if (mainTextureView != null) {
                Logger.info("PKV2-I: [PrivateChat] 🔍 大窗口TextureView hashCode: " + mainTextureView.hashCode());
                if (!fromPreviewMode) {
                    // === 互关模式进入逻辑 ===
                    if (videoPositionRight) {
                        Logger.warn("PKV2-W: [PrivateChat] ⚠️ 检测到本地视频位置配置错误（应该在左侧小窗口），开始迁移");

                        // 步骤1: 迁移本地视频到小窗口
                        Logger.info("PKV2-I: [PrivateChat] 🔄 步骤1：迁移本地视频到小窗口");
                        applyLocalVideoToSmallWindow(video, false);

                        // 本地视频现在在左侧小窗口
                        videoPositionRight = false;

                        // 同步映射标志到容器
                        PlayerLayoutContainer containerInstance = PlayerLayoutContainer.getCurrentInstance();
                        if (containerInstance != null) {
                            containerInstance.setVideoPositionRight(false);
                        }

                        // 延迟移动小窗口并设置远程视频到大窗口
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> relocateSmallWindowAndShowRemote(video, uid), 100L);
                        return;
                    } else {
                        // 本地视频位置正确（在左侧小窗口），直接设置远程视频到大窗口
                        setupRemoteVideoToMainViewInternal(video, uid);
                        return;
                    }
                } else {
                    // === 预览模式进入逻辑 ===
                    Logger.info("PKV2-I: [PrivateChat] 🔥 检测到从预览模式切换，先清空主窗口本地视频Canvas，再迁移本地视频到小窗口，最后设置远程视频到大窗口");

                    // 步骤1: 清空主窗口本地视频Canvas
                    Logger.info("PKV2-I: [PrivateChat] 🔄 步骤1：清空主窗口的本地视频Canvas");
                    try {
                        VideoCanvas nullCanvas = new VideoCanvas(
                                null,
                                VideoCanvas.RENDER_MODE_HIDDEN, 0
                        );
                        int result = channelManager.getRtcEngine().setupLocalVideo(nullCanvas);
                        Logger.info("PKV2-I: [PrivateChat] ✅ 主窗口本地视频Canvas已清空 - setupLocalVideo: " + result);

                        // 隐藏主窗口TextureView，防止显示黑块
                        mainTextureView.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        Logger.error("PKV2-E: [PrivateChat] ❌ 清空主窗口本地视频Canvas失败: " + e.getMessage());
                    }

                    // 步骤2: 迁移本地视频到小窗口
                    Logger.info("PKV2-I: [PrivateChat] 🔄 步骤2：迁移本地视频到小窗口");
                    applyLocalVideoToSmallWindow(video, false);

                    fromPreviewMode = false; // 清除预览模式标识
                    videoPositionRight = false; // 本地视频现在在左侧小窗口

                    // 同步映射标志到容器
                    PlayerLayoutContainer containerInstance2 = PlayerLayoutContainer.getCurrentInstance();
                    if (containerInstance2 != null) {
                        containerInstance2.setVideoPositionRight(false);
                    }

                    // 步骤3: 延迟设置远程视频到大窗口
                    Handler handler4 = new Handler(Looper.getMainLooper());
                    handler4.postDelayed(() -> setRemoteVideoOnMain(video, uid), 200L);
                }
            } else {
                Logger.error("[PrivateChat] ❌ 主视图TextureView为空，无法设置远程视频");
            }
        } catch (Exception e) {
            Logger.error("[PrivateChat] 设置远程视频到大窗口异常: " + e.getMessage());
        }
    }
}
