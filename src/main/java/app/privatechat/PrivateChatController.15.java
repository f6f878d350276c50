package app.privatechat;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import lifecycle.AppStateManager;
import logging.Logger;
import app.player.VideoViewManager;
import app.player.VideoViewSlot;

public class PrivateChatController {
    public ChannelManager channelManager;
    public EventManager eventDispatcher;
    public boolean privateChatActive = false;
    public boolean videoPositionRight = false;
    public long lastActionTime = 0L; // 记录开始私聊的时间戳
    
    // 状态管理
    public volatile CanvasState canvasState = CanvasState.NOT_SET;  // 画布设置状态
    public volatile int canvasSetupAttempts = 0;  // 画布设置尝试次数（重试次数）
    
    public String selfName = "";
    public String channelName = "";
    
    // 小窗参数
    public int smallWindowWidth = 0;     // 小窗口宽度
    public int smallWindowHeight = 0;    // 小窗口高度
    public int localLeft = 0;
    public int rightViewTop = 0;
    public int localHeight = 0;
    public int targetUid = 0;            // 目标用户UID
    public int videoHeight = 720;        // 视频分辨率高度
    public int frameRate = 15;           // 帧率
    public String callType = "";         // 通话类型（视频/语音）
    public volatile boolean remoteUserJoined = false;  // 使用volatile确保内存可见性
    public volatile boolean isRunning = false;  // 防止showSmallWindow重复调用（使用volatile确保可见性）
    // 时间戳：记录最后一次调用showSmallWindow的时间（用于频率限制）
    public long lastShowTimeMillis = 0L;
    public volatile boolean fromPreviewMode = false;  // 标记是否从预览模式切换过来
    public final AtomicBoolean canvasSet = new AtomicBoolean(false);
    
    public final void showSmallWindow() {
        // 获取当前时间戳（用于频率限制）
        long currentTimeMillis = System.currentTimeMillis();
        
        boolean isVisible2 = false;
        // 如果已经在运行中，检查Alpha状态和频率限制
        if (isRunning) {
            // Alpha状态检查：副槽位alpha接近0时强制显示小窗
            try {
                VideoViewManager vvm = VideoViewManager.getInstance();
                if (vvm != null) {
                    VideoViewSlot subSlot = vvm.getValidSubSlot();
                    if (subSlot != null && subSlot.isVisible2()) {
                        // 检查对应的container的alpha值
                        float alpha = subSlot.getContainer().getAlpha();
                        if (alpha < 0.1f) {
                            // 副槽位在容器中，但alpha=0，强制显示小窗
                            isVisible2 = true;
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 副槽位alpha=" + alpha + "，强制显示小窗（不受限制）");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("PKV2-E: [PrivateChat] 检查alpha状态异常: " + e.getMessage());
            }
            
            // 频率限制：检查距离上次调用的时间（防止抖动，但允许Alpha=0的情况）
            long timeSinceLastShow = currentTimeMillis - lastShowTimeMillis;
            if (!isVisible2 && timeSinceLastShow < 100) {
                // 距离上次调用时间太短且Alpha不为0，跳过本次调用
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 距离上次调用仅" + timeSinceLastShow + "ms，跳过重复调用");
                return;
            }
        }
        
        // 设置运行标志和时间戳
        isRunning = true;
        lastShowTimeMillis = currentTimeMillis;
        Logger.info("PKV2-I: [PrivateChat] 🔓 允许显示小窗" + 
            (isVisible2 ? "（Alpha=0强制显示）" : "（检查通过）"));
        
        try {
            
            // 获取PlayerLayoutContainer实例
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container == null) {
                Logger.warn("PKV2-W: [PrivateChat] 布局容器为null，无法显示小窗");
                isRunning = false;
                return;
            }
            
            // 确保私聊布局参数已设置（setVideoPosition 已经在 startPrivateChat 中调用过了）
            if (smallWindowWidth > 0 && smallWindowHeight > 0) {
                Logger.info("PKV2-I: [PrivateChat] 🔧 显示小窗前确保参数已设置: " + smallWindowWidth + "x" + smallWindowHeight);
                container.setSmallWindowParams(smallWindowWidth, smallWindowHeight, rightViewTop, localHeight);
                
                // 检查布局是否已完成且尺寸正确
                android.view.View rightContainerView = container.getRightVideoContainer();
                if (rightContainerView == null) {
                    Logger.warn("PKV2-W: [PrivateChat] 右侧容器为null，无法显示小窗");
                } else {
                    int actualWidth = rightContainerView.getWidth();
                    int actualHeight = rightContainerView.getHeight();
                    int expectedWidth = smallWindowWidth;
                    int expectedHeight = smallWindowHeight;
                    
                    // 🔥 关键检查：布局是否已完成？尺寸是否正确？
                    Logger.info("PKV2-I: [PrivateChat] 🔍 检查布局完成状态 - 当前尺寸: " + actualWidth + "x" + actualHeight 
                        + ", 期望尺寸: " + expectedWidth + "x" + expectedHeight);
                    
                    boolean layoutSizeCorrect = (actualWidth == expectedWidth && actualHeight == expectedHeight) ||
                                               (actualWidth > 0 && actualHeight > 0 && 
                                                Math.abs(actualWidth - expectedWidth) < 10 && 
                                                Math.abs(actualHeight - expectedHeight) < 10);
                    
                    if (actualWidth > 0 && actualHeight > 0) {
                        // 布局已完成，但需要检查尺寸是否正确
                        if (layoutSizeCorrect) {
                            Logger.info("PKV2-I: [PrivateChat] ✅ 布局已完成且尺寸正确（尺寸: " + actualWidth + "x" + actualHeight 
                                + "），立即显示小窗");
                            // 使用统一方法显示小窗
                            container.showSmallWindow();
                        // 刷新canvas，确保画面能正确显示
                        final android.view.View finalRightContainerView = rightContainerView;
                        finalRightContainerView.postDelayed(() -> {
                            refreshFloatWindowCanvas(finalRightContainerView);
                        }, 100); // 延迟100ms
                        } else {
                            // 布局尺寸不正确，需要重新应用布局
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 布局尺寸不正确（当前: " + actualWidth + "x" + actualHeight 
                                + ", 期望: " + expectedWidth + "x" + expectedHeight + "），重新应用布局");
                            // 重新应用布局
                            applyLayout();
                            final android.view.View finalRightContainerView = rightContainerView;
                            finalRightContainerView.post(() -> recheckLayoutAndShow(finalRightContainerView, container));
                        }
                    } else {
                        // 布局未完成，等待布局完成后再显示小窗
                        Logger.info("PKV2-I: [PrivateChat] ⏳ 布局未完成，等待布局完成后再显示");
                        
                        // 使用ViewTreeObserver监听布局完成事件
                        android.view.ViewTreeObserver viewTreeObserver = rightContainerView.getViewTreeObserver();
                        if (viewTreeObserver.isAlive()) {
                            // 保存finalRef到final变量，避免Java lambda表达式的限制
                            final android.view.View finalRightViewRef = rightContainerView;
                            viewTreeObserver.addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                                // 取当前有效的副槽位并刷新其画布
                                private void refreshSubSlotCanvas(android.view.View view) {
                                    VideoViewManager videoViewManager = VideoViewManager.getInstance();
                                    if (videoViewManager != null) {
                                        VideoViewSlot subSlot = videoViewManager.getValidSubSlot();
                                        if (subSlot != null) {
                                            refreshSlotCanvas(PrivateChatController.this, subSlot, view);
                                        }
                                    }
                                }

                                @Override
                                public void onGlobalLayout() {
                                    // 移除监听器，避免重复调用
                                    android.view.ViewTreeObserver observer = finalRightViewRef.getViewTreeObserver();
                                    if (observer.isAlive()) {
                                        observer.removeOnGlobalLayoutListener(this);
                                    }
                                    
                                    // 布局完成后进行二次检查
                                    int finalWidth = finalRightViewRef.getWidth();
                                    int finalHeight = finalRightViewRef.getHeight();
                                    Logger.info("PKV2-I: [PrivateChat] 📐 布局完成回调 - 实际尺寸: " + finalWidth + "x" + finalHeight 
                                        + ", 期望尺寸: " + expectedWidth + "x" + expectedHeight);
                                    
                                    // 🔥 关键检查：布局尺寸是否正确？
                                    boolean sizeCorrect = (finalWidth == expectedWidth && finalHeight == expectedHeight) ||
                                                         (finalWidth > 0 && finalHeight > 0 && 
                                                          Math.abs(finalWidth - expectedWidth) < 10 && 
                                                          Math.abs(finalHeight - expectedHeight) < 10);
                                    
                                    if (finalWidth > 0 && finalHeight > 0) {
                                        if (sizeCorrect) {
                                            Logger.info("PKV2-I: [PrivateChat] ✅ 布局已完成且尺寸正确（尺寸: " + finalWidth + "x" + finalHeight 
                                                + "），现在显示小窗");
                                            // 使用统一方法显示小窗
                                            container.showSmallWindow();
                                            // 刷新副槽位canvas，确保画面能正确显示
                                            android.view.View finalView = finalRightViewRef;
                                            finalView.postDelayed(() -> {
                                                refreshSubSlotCanvas(finalView);
                                            }, 100); // 延迟100ms
                                        } else {
                                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 布局尺寸不正确（当前: " + finalWidth + "x" + finalHeight 
                                                + ", 期望: " + expectedWidth + "x" + expectedHeight + "），重新应用布局");
                                            // 重新应用布局
                                            reapplyLayout(PrivateChatController.this);
                                            final android.view.View finalRecheckView = finalRightViewRef;
                                            finalRecheckView.post(() -> {
                                                int correctedWidth = finalRecheckView.getWidth();
                                                int correctedHeight = finalRecheckView.getHeight();
                                                if (correctedWidth > 0 && correctedHeight > 0) {
                                                    Logger.info("PKV2-I: [PrivateChat] ✅ 布局重新应用完成（尺寸: " + correctedWidth + "x" + correctedHeight 
                                                        + "），显示小窗");
                                                    container.showSmallWindow();
                                                    finalRecheckView.postDelayed(() -> {
                                                        refreshSubSlotCanvas(finalRecheckView);
                                                    }, 100);
                                                } else {
                                                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 布局重新应用后尺寸仍为0，继续等待");
                                                }
                                            });
                                        }
                                    } else {
                                        Logger.warn("PKV2-W: [PrivateChat] ⚠️ 布局完成但尺寸仍为0，继续等待");
                                    }
                                }
                            });
                            
                        // 同时设置1秒超时兜底
                        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                                () -> forceShowAfterTimeout(finalRightViewRef, container), 1000); // 1秒后强制执行
                        } else {
                            // ViewTreeObserver不可用，使用延迟重试
                            Logger.warn("PKV2-W: [PrivateChat] ViewTreeObserver不可用，延迟100ms后重试");
                            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> retryShowSmallWindow(), 100);
                        }
                    }
                }
            } else {
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 小窗参数无效（" + smallWindowWidth + "x" + smallWindowHeight + "），无法显示小窗");
            }
            
        } catch (Exception e) {
            Logger.exception("PKV2-E: [PrivateChat] 显示小窗异常: " + e.getMessage(), e);
            // 异常时使用保底机制：如果容器存在，尝试应用布局并显示小窗
            try {
                PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                if (container != null) {
                    if (smallWindowWidth > 0 && smallWindowHeight > 0) {
                        Logger.info("PKV2-I: [PrivateChat] 🔧 异常保底：确保私聊布局已应用（尺寸: " + smallWindowWidth + "x" + smallWindowHeight + "）");
                        applyLayout();
                        // 确保视频画布已正确设置
                        Logger.info("PKV2-I: [PrivateChat] 🔧 异常保底：确保视频画布已正确设置");
                        setupCanvas();
                        // 尝试显示小窗（设置了参数但未显示的情况）
                        container.showSmallWindow();
                    } else {
                        Logger.warn("PKV2-W: [PrivateChat] ⚠️ 异常保底：小窗尺寸未设置（" + smallWindowWidth + "x" + smallWindowHeight + "），跳过显示");
                    }
                }
            } catch (Exception e2) {
                Logger.exception("PKV2-E: [PrivateChat] 保底显示也失败: " + e2.getMessage(), e2);
            }
        } finally {
            // 立即重置防重标志（用 finally 确保总是执行）
            isRunning = false;
            Logger.info("PKV2-FIX: [PrivateChat] 🔓 显示小窗操作完成，立即重置防重标志（不延迟）");
        }
    }
    
    /**
     * 设置本地音频开关，并保存到预览状态
     */
    public int setLocalAudioEnabled(boolean enabled) {
        Logger.info("[PrivateChat] 音频开关设置: " + enabled);
        ChannelManager manager = channelManager;
        if (manager == null) {
            manager = ChannelManager.getInstance();
        }
        if (manager != null) {
            manager.setPreviewAudioEnabled(enabled);
            Logger.info("[PrivateChat] 💾 用户音频设置已保存到预览状态: " + enabled);
            try {
                if (manager.getRtcEngine() != null) {
                    Logger.info("[PrivateChat] 🎙️ RTC引擎存在，设置本地音频: " + enabled);
                    int result = manager.getRtcEngine().enableLocalAudio(enabled);
                    Logger.info("[PrivateChat] 🎙️ 音频开关设置完成，结果: " + result);
                    if (result == 0) {
                        Logger.info("[PrivateChat] ✅ 音频开关设置成功: " + enabled);
                        return result;
                    }
                    Logger.error("[PrivateChat] ❌ 音频开关设置失败: " + result);
                    return result;
                }
                Logger.error("[PrivateChat] RTC引擎为空，无法控制音频");
                return 1;
            } catch (Exception e) {
                Logger.error("[PrivateChat] 音频开关设置异常: " + e.getMessage());
                return 1;
            }
        }
        Logger.error("[PrivateChat] 无法获取ChannelManager实例，无法保存音频状态");
        return 1;
    }
    
    /**
     * 重试显示小窗
     */
    public final void retryShowSmallWindow() {
        showSmallWindow();
    }
    
    /**
     * 开始私聊：解析参数、准备依赖管理器、设置音频路由并加入私聊频道
     */
    public int startPrivateChat(Map map) {
        Logger.info("🔥 开始私聊: " + map);
        prepareForPrivateChat();
        Object targetUidValue = map.get("targetUid");
        if (targetUidValue != null) {
            try {
                targetUid = Integer.parseInt(targetUidValue.toString());
                Logger.info("PKV2-FIX: [PrivateChat] ✅ 提前设置 targetUid: " + targetUid
                        + "（防止被setPlayMode清理）");
            } catch (Exception e) {
                Logger.exception("PKV2-E: [PrivateChat] 解析 targetUid 失败", e);
            }
        }
        remoteUserJoined = false;
        Logger.info("PKV2-FIX: [PrivateChat] 🔄 已重置远程用户加入状态");
        AppStateManager.forceForeground();
        Logger.info("PKV2-I: [PrivateChat] ✅ 已强制设置为前台状态，确保推流设置正确");
        try {
            PlayModeManager playModeManager = PlayModeManager.getInstance();
            // 播放模式8表示预览模式
            if ((playModeManager != null ? playModeManager.getPlayMode() : 0) == 8) {
                Logger.info("PKV2-I: [PrivateChat] 🔥 检测到从预览模式切换，设置标志，等待远程用户加入后迁移本地视频");
                fromPreviewMode = true;
            } else {
                fromPreviewMode = false;
            }
            applyPrivateChatParams(map);
            if (channelManager == null || eventDispatcher == null) {
                Logger.info("🔧 依赖管理器未初始化，尝试获取实例");
                if (channelManager == null) {
                    channelManager = ChannelManager.getInstance();
                }
                if (eventDispatcher == null) {
                    eventDispatcher = EventManager.getInstance();
                }
                if (channelManager == null || eventDispatcher == null) {
                    Logger.error("❌ 无法获取依赖管理器实例 - ChannelManager: " + (channelManager != null)
                            + ", EventManager: " + (eventDispatcher != null));
                    return 3;
                }
                Logger.info("✅ 成功获取所有依赖管理器实例");
            }
            ChannelManager manager = channelManager;
            if (manager != null && manager.getRtcEngine() != null) {
                boolean isVideoCall = "CALL_TYPE_VIDEO".equals(callType);
                channelManager.getRtcEngine().setDefaultAudioRoutetoSpeakerphone(isVideoCall);
                Logger.info("🔊 设置音频路由: "
                        + (isVideoCall ? "扬声器模式（视频通话）" : "听筒模式（语音通话）")
                        + " - callType: " + callType);
            }
            int joinResult = joinPrivateChannel();
            if (joinResult != 0) {
                Logger.error("❌ 加入私聊频道失败: " + joinResult);
                return joinResult;
            }
            onPrivateChannelJoined();
            privateChatActive = true;
            lastActionTime = System.currentTimeMillis();
            Logger.info("✅ 私聊开始成功，记录开始时间: " + lastActionTime);
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container != null) {
                container.resetSmallWindowShown();
                Logger.info("PKV2-FIX: [PrivateChat] ✅ 已重置isSmallWindowShown（保留isSmallWindowAllowedToShow）");
                container.setVideoPositionRight(videoPositionRight);
            } else {
                Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ PlayerLayoutContainer为null，无法重置状态");
            }
            afterPrivateChatStarted();
            return 0;
        } catch (Exception e) {
            Logger.exception("❌ 开始私聊失败", e);
            return 1;
        }
    }
}
