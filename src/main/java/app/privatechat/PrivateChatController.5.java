package app.privatechat;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import logging.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import app.player.VideoView;
import app.player.VideoViewManager;
import app.player.VideoViewSlot;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 私聊控制器
 */
public class PrivateChatController {

    // 私聊模式开启标志
    public ChannelManager channelManager;

    // 持有PlayerLayoutContainer引用
    public PlayerLayoutContainer layoutContainer;

    public boolean privateChatActive = false;      // 私聊模式开启标志

    // true=本地视频在主窗口（main_0），false=本地视频在小窗口（sub_0）
    public boolean videoPositionRight = false;

    public long lastActionTime = 0L;                // 私聊开始时间戳

    // 画布设置状态
    public volatile CanvasState canvasState = CanvasState.NOT_SET;

    // 用户信息和状态
    public String selfName = "";
    public String selfAvatarUrl = "";
    public String targetName = "";
    public String targetAvatarUrl = "";
    public boolean pendingAvatarInfo = false;   // 是否有待处理的头像信息

    // 布局参数
    public int smallWidth = 0;
    public int smallHeight = 0;
    public int extraLayoutParam = 0;
    public int rightViewTop = 0;
    public int rightViewPos = 0;
    public int targetUid = 0;  // 目标用户ID（远程用户ID）

    // 视频编码参数
    public int encoderWidth = 1280;    // 编码宽度
    public int videoHeight = 720;      // 编码高度
    public int frameRate = 15;         // 帧率

    // 远程用户加入状态
    public volatile boolean remoteUserJoined = false;

    // 摄像头状态追踪（用于控制镜像模式）
    public boolean frontCamera = true;   // 默认前置摄像头（开启镜像）

    // 预览模式状态（标记是否从预览模式恢复）
    public volatile boolean fromPreviewMode = false;

    // 🎯 画布绑定防护标志
    public final AtomicBoolean bindingGuard = new AtomicBoolean(false);

    public enum CanvasState {
        NOT_SET,      // 还未设置
        SETTING,      // 正在设置
        SET_LOCAL_ONLY,   // 仅设置了本地视频
        SET_REMOTE_ONLY,  // 仅设置了远程视频
        SET_COMPLETE      // 本地和远程都已设置
    }

    public void setLayoutContainer(PlayerLayoutContainer container) {
        this.layoutContainer = container;
        Logger.i("🎭 设置PlayerLayoutContainer引用");

        // 🔄 应用待处理的头像信息
        if (pendingAvatarInfo) {  // 检查是否有待处理的信息
            // 🔥 防污染防护：只有在私聊模式（播放模式 7、8 或私聊已激活）下才应用头像信息
            PlayerManager playerManager = PlayerManager.getInstance();
            int currentMode = playerManager != null ? playerManager.getPlayMode() : 0;
            if (currentMode == 7 || currentMode == 8 || privateChatActive) {
                Logger.i("PKV2-I: [PrivateChat] PlayerLayoutContainer已创建，应用待处理的头像信息");
                updateAvatarDisplay();
            } else {
                Logger.w("PKV2-W: [PrivateChat] ⚠️ 有待处理头像信息但不在私聊模式(mode=" + currentMode + ")，清除信息避免污染直播房间");
            }
            pendingAvatarInfo = false;  // 清空状态
        }

        // 如果私聊已激活，现在立即应用头像信息
        if (privateChatActive) {
            Logger.i("PKV2-I: [PrivateChat] PlayerLayoutContainer已设置，立即设置头像信息");
            applyAvatarInfo();

            // 🎯 容器设置后，应用保存的布局参数
            if (smallWidth > 0 && smallHeight > 0 && container != null) {
                Logger.i("PKV2-I: [PrivateChat] 🎯 容器创建后，应用已保存的布局参数: " + smallWidth + "x" + smallHeight);
                container.setLayoutParams(smallWidth, smallHeight, rightViewTop, rightViewPos);
            }
        }
    }

    /**
     * 100ms 延迟后重新绑定视频画布
     */
    public final void rebindVideoCanvas() {
        // 非预览模式恢复且 Canvas 已设置完成时，不再 clear 和重新 setup
        if (!fromPreviewMode && canvasState == CanvasState.SET_COMPLETE) {
            Logger.i("PKV2-FIX: [PrivateChat] 🛡️ 100ms延迟回调：Canvas已设置完成(isFromPreviewMode=false, state=SET_COMPLETE)，跳过重复的clear+re-setup");
            return;
        }

        Logger.i("PKV2-I: [PrivateChat] 📺 100ms延迟后 - 执行重新绑定视频画布");
        try {
            VideoViewManager videoManager = VideoViewManager.getInstance();
            if (videoManager != null && channelManager != null && channelManager.getRtcEngine() != null) {
                // 清空本地视频Canvas（SDK层）
                try {
                    VideoCanvas clearCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
                    channelManager.getRtcEngine().setupLocalVideo(clearCanvas);
                    Logger.i("PKV2-I: [PrivateChat] ✅ 主窗口本地视频Canvas已清空");
                } catch (Exception e) {
                    Logger.e("PKV2-E: [PrivateChat] ❌ 清空主窗口本地视频Canvas失败: " + e.getMessage());
                }

                // 绑定本地视频到小窗口
                applyLocalVideoToSmallWindow(videoManager, false);

                fromPreviewMode = false;
                videoPositionRight = false;
                PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
                if (layoutContainer != null) {
                    layoutContainer.setVideoPositionRight(false);
                }
                // 绑定远程视频到大窗口（主窗口）
                showRemoteVideo(videoManager, targetUid);
            }
            Logger.i("PKV2-I: [PrivateChat] ✅ 远程视频重新绑定完成");
        } catch (Exception e) {
            Logger.e("PKV2-E: [PrivateChat] ❌ 重新绑定远程视频失败: " + e.getMessage());
        }
    }

    /**
     * 应用视频参数（一体化设置方法）
     */
    public void applyVideoArgs(Map m) {
        Logger.i("PKV2-I: [PrivateChat] 🎬 一体化设置视频参数");
        Logger.i("PKV2-I: [PrivateChat] 参数详情: " + m.toString());

        try {

        double smallW    = optDouble(m, "smallW", 182.0);
        double smallH   = optDouble(m, "smallH", 308.0);
        double rightViewTop  = optDouble(m, "rightViewTop", 200.0);
        double rightViewPos = optDouble(m, "rightViewPos", 20.0);
        String selfName   = optString(m, "selfName", "");
        String selfHeadUrl = optString(m, "selfAvatarUrl", "");
        String targetName = optString(m, "targetName", "");
        String targetHeadUrl = optString(m, "targetAvatarUrl", "");
        int targetUid = optInt(m, "targetUid", 0);

            Logger.i("PKV2-I: [PrivateChat] 布局参数 - 小窗口: " + smallW + "x" + smallH
                   + ", 位置: (" + rightViewTop + "," + rightViewPos + ")");
            Logger.i("PKV2-I: [PrivateChat] 用户信息 - 自己: " + selfName
                   + ", 对方: " + targetName + "(" + targetUid + ")");

        // 有视频视图时直接设置布局参数
        PlayerManager playerManager = PlayerManager.getInstance();
        VideoView videoView = (playerManager != null) ? playerManager.getVideoView() : null;

        if (videoView != null) {
            PlayerLayoutContainer layoutContainer = videoView.getLayoutContainer();
            if (layoutContainer != null) {
                Logger.i("PKV2-I: [PrivateChat] 找到布局容器，开始设置参数");
                // 设置布局参数（dp转px）
                int smallPx = dpToPx((int) smallW);
                int heightPx = dpToPx((int) smallH);
                int topPx = dpToPx((int) rightViewTop);
                int rightPx = dpToPx((int) rightViewPos);
                Logger.i("PKV2-I: [PrivateChat] 🔧 布局参数dp转换: smallW=" + smallW + "dp→" + smallPx + "px, smallH=" + smallH + "dp→" + heightPx + "px");
                layoutContainer.setLayoutParams(smallPx, heightPx, topPx, rightPx);

                // 🎯 私聊模式下立即设置小窗口初始位置，避免跳动
                View rightContainer = layoutContainer.getRightVideoContainer();
                if (rightContainer != null) {
                    Logger.i("PKV2-I: [PrivateChat] 🎯 设置小窗口位置，避免跳动");

                    // 容器宽度未就绪时使用屏幕宽度
                    int containerWidth = layoutContainer.getWidth();
                    if (containerWidth <= 0) {
                        android.content.Context context = layoutContainer.getContext();
                        android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        containerWidth = dm.widthPixels;
                        Logger.i("PKV2-I: [PrivateChat] 📐 容器宽度为0，使用屏幕宽度: " + containerWidth);
                    }
                    float targetX = containerWidth - smallPx - rightPx;
                    float targetY = topPx;

                    rightContainer.setX(targetX);
                    rightContainer.setY(targetY);
                    Logger.i("PKV2-I: [PrivateChat] ✅ 预设小窗口位置: X=" + targetX + ", Y=" + targetY);
                } else {
                    Logger.w("PKV2-W: [PrivateChat] rightContainer为null，无法预设位置");
                }

                // 设置私聊布局模式
                layoutContainer.setMode(PlayerLayoutContainer.Mode.PRIVATE_CHAT, false);
                Logger.i("PKV2-I: [PrivateChat] 布局参数设置完成");
            } else {
                Logger.w("PKV2-W: [PrivateChat] 布局容器为null，缓存参数等待后续使用");
            }
        } else {
            Logger.w("PKV2-W: [PrivateChat] VideoView为null，缓存参数等待后续使用");
        }

        // 保存用户信息和布局参数
        this.selfName = selfName;
        this.selfAvatarUrl = selfHeadUrl;
        this.targetName = targetName;
        this.targetAvatarUrl = targetHeadUrl;
        this.smallWidth = dpToPx((int) smallW);
        this.smallHeight = dpToPx((int) smallH);
        this.rightViewTop = dpToPx((int) rightViewTop);
        this.rightViewPos = dpToPx((int) rightViewPos);
        Logger.i("PKV2-I: [PrivateChat] 🔧 dp转换后参数: smallW=" + this.smallWidth + "px, smallH=" + this.smallHeight + "px, rightViewTop=" + this.rightViewTop + "px, rightViewPos=" + this.rightViewPos + "px");

        // 更新UI上的头像显示
        updateAvatarDisplay();

        // 设置私聊模式标志
        if (!privateChatActive) {
            privateChatActive = true;
            lastActionTime = System.currentTimeMillis();
            Logger.i("PKV2-I: [PrivateChat] ✅ 通过setVideoArgs激活私聊状态，开始时间: " + lastActionTime);
        }

        // 参数设置完成后，显示小窗口
            if (videoView != null) {
                PlayerLayoutContainer layoutContainer = videoView.getLayoutContainer();
                if (layoutContainer != null && smallWidth > 0 && smallHeight > 0) {
                    Logger.i("PKV2-I: [PrivateChat] 🎯 参数设置完成，触发显示小窗口");
                    new Handler(Looper.getMainLooper()).post(() -> {
                        layoutContainer.showRightView();
                        layoutContainer.refreshLayout();
                    });
                }
            }

        // 绑定远端视频到大窗
            if (targetUid != 0) {
                if (remoteUserJoined) {
                    // Canvas 已设置完成时不再重复绑定
                    if (canvasState == CanvasState.SET_COMPLETE) {
                        Logger.i("PKV2-FIX: [PrivateChat] 🛡️ Canvas已设置完成(SET_COMPLETE)，跳过setVideoArgs中的重复绑定");
                    } else {
                        Logger.i("PKV2-FIX: [PrivateChat] 🔥 检测到远程用户已加入，强制触发视频流绑定");
                        Logger.i("PKV2-FIX: [PrivateChat]   - targetUid: " + targetUid);
                        Logger.i("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + remoteUserJoined);
                        Logger.i("PKV2-FIX: [PrivateChat]   - canvasSetupState: " + canvasState);

                        VideoViewManager videoManager = VideoViewManager.getInstance();
                        if (videoManager != null) {
                            Logger.i("PKV2-FIX: [PrivateChat] 🎯 强制绑定远程视频→大窗");
                            showRemoteVideo(videoManager, targetUid);
                        } else {
                            Logger.e("PKV2-E: [PrivateChat] ❌ VideoViewManager为空，无法绑定");
                        }
                    }
                } else {
                    // 延迟 500ms 保底绑定
                    Logger.i("PKV2-FIX: [PrivateChat] ⏳ 远程用户可能正在加入，启动延迟保底绑定（500ms）");
                    Logger.i("PKV2-FIX: [PrivateChat]   - targetUid: " + targetUid);
                    Logger.i("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + remoteUserJoined);

                    final int pendingUid = targetUid;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        bindFallbackVideo(pendingUid);
                    }, 500);
                }
            } else {
                Logger.w("PKV2-W: [PrivateChat] ⚠️ targetUid无效，无法绑定视频流");
            }

            Logger.i("PKV2-I: [PrivateChat] 🎬 一体化视频参数设置完成");

        // 私聊模式下，延迟 300ms 重新应用容器可见性
        if (videoView != null) {
            PlayerLayoutContainer container = videoView.getLayoutContainer();
            if (container != null && container.getCurrentMode() == PlayerLayoutContainer.Mode.PRIVATE_CHAT) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    reapplyVisibility(container);
                }, 300);
            }
        }

        } catch (Exception e) {
            Logger.e("PKV2-E: [PrivateChat] 设置视频参数异常: " + e.getMessage());
        }
    }

    public final void refreshRemoteState(boolean cameraEnabled, int remoteUid) {
        try {
            // 检查是否有对方的头像信息，如果有则主动设置
            if (!cameraEnabled && PlayerLayoutContainer.getCurrentInstance() != null
                    && (targetName != null || targetAvatarUrl != null)) {
                Logger.i("[PrivateChat] 🔧 远程摄像头关闭，确保头像信息已设置 - 对方名字: " + targetName + ", 头像URL: " + targetAvatarUrl + " (主线程)");
                updateAvatarDisplay();
            }

            // 通知 Flutter 远端视频状态
            notifyFlutterVideoState(remoteUid, cameraEnabled);

            // 重新应用容器可见性策略（让UI状态生效）
            refreshVideoVisibilityUi();
        } catch (Exception e) {
            Logger.e("[PrivateChat] ❌ UI更新失败: " + e.getMessage(), e);
        }
    }

    /**
     * 应用镜像模式
     * 根据摄像头状态和固定的编码参数重新设置编码器
     */
    public final void applyMirrorMode(String trigger) {
        if (channelManager == null || channelManager.getRtcEngine() == null) {
            Logger.w("[PrivateChat] ⚠️ ChannelManager或RtcEngine为空，无法设置镜像");
            return;
        }

        // 根据摄像头状态决定镜像模式
        VideoEncoderConfiguration.MIRROR_MODE_TYPE mirrorMode;
        if (frontCamera) {
            // 前置摄像头：启用镜像（对方看非镜像）
            mirrorMode = VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED;
        } else {
            // 后置摄像头：禁用镜像（对方看非镜像）
            mirrorMode = VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED;
        }

        // 设置视频编码配置（包含镜像模式）
        VideoEncoderConfiguration config = new VideoEncoderConfiguration(
            new VideoEncoderConfiguration.VideoDimensions(encoderWidth, videoHeight),
            VideoEncoderConfiguration.FRAME_RATE.valueOf("FRAME_RATE_FPS_" + frameRate),
            0, // bitrate 设为0，让SDK自动选择
            VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT,
            mirrorMode
        );

        int result = channelManager.getRtcEngine().setVideoEncoderConfiguration(config);

        // 检查本地视频所在的 Slot，不重新设置 Canvas
        try {
            VideoViewManager videoManager = VideoViewManager.getInstance();
            if (videoManager != null) {
                // 获取本地视频所在的 Slot
                String localIdentifier = videoPositionRight ? "main_0" : "sub_0";  // 本地在主窗口时为 main_0
                VideoViewSlot localSlot = videoManager.findSlotByName(localIdentifier);

                if (localSlot != null) {
                    // 本地 Canvas 镜像使用 SDK 默认行为，编码器镜像控制发送画面
                    if (localSlot.getTextureView() != null) {
                        Logger.i("[PrivateChat] 🔄 跳过 Canvas 重新设置，避免 Surface 重建导致卡顿");
                        Logger.i("[PrivateChat] 💡 使用SDK默认镜像行为: slotId=" + localIdentifier + ", 前置=镜像, 后置=非镜像");
                    } else {
                        Logger.w("[PrivateChat] ⚠️ TextureView 为空，无法重新设置 Canvas 镜像");
                    }
                } else {
                    Logger.w("[PrivateChat] ⚠️ Slot " + localIdentifier + " 为空，无法重新设置 Canvas 镜像");
                }
            } else {
                Logger.w("[PrivateChat] ⚠️ VideoViewManager 为空，无法重新设置 Canvas 镜像");
            }
        } catch (Exception e) {
            Logger.e("[PrivateChat] ❌ 重新设置 Canvas 镜像异常: " + e.getMessage());
        }

        String mirrorState = mirrorMode == VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED
            ? "DISABLED" : "ENABLED";
        String cameraIcon = frontCamera ? "前置" : "后置";

        // 镜像模式日志：前置=ENABLED, 后置=AUTO
        String canvasMirrorDesc = !frontCamera ? "AUTO" : "ENABLED";
        Logger.i("[PrivateChat] 🔄 镜像设置: 摄像头=" + cameraIcon +
                 ", Canvas=" + canvasMirrorDesc + "(自己看" + (frontCamera ? "镜像" : "非镜像") + ")" +
                 ", 编码器=" + mirrorState + "(对方看非镜像)" +
                 " - " + trigger + " (结果: " + result + ")");

        if (result != 0) {
            Logger.e("[PrivateChat] ❌ 设置镜像模式失败，错误码: " + result);
        } else {
            Logger.i("[PrivateChat] ✅ 镜像模式设置成功，对方将看到非镜像的正常画面");
        }
    }

}
