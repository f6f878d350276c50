package app.privatechat;

import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import logging.Logger;

import app.player.VideoViewManager;
import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import io.agora.rtc2.video.VideoCanvas;

/**
 * 私人连线聊天控制器
 */
public class PrivateChatController {

    public ChannelManager channelManager;
    public EventManager eventDispatcher;
    
    // 私人聊天状态
    public boolean privateChatActive = false;
    public volatile CanvasState canvasState = CanvasState.NOT_SET; // Canvas设置状态机
    public String channelName = "";
    public int counter = 0;
    public int targetUid = 0;  // 目标用户UID
    
    // 切换流互斥标志：正在等待小窗第一帧
    public volatile boolean waitingForSmallWindowFirstFrame = false;

    // 远端摄像头状态标志（默认开启）
    public boolean remoteCameraOn = true;

    // 交换位置互斥标志：为true时，远端摄像头关闭分支跳过UI更新
    public volatile boolean isSwapping = false;

    // 预览模式切换标志
    public volatile boolean fromPreviewMode = false;

    /**
     * 设置远程视频到大窗口；非UI线程调用时切换到主线程执行
     */
    public final void setupRemoteVideoToMainViewInternal(VideoViewManager viewManager, int uid) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.w("PKV2-FIX: [PrivateChat] \u26a0\ufe0f setupRemoteVideoToMainViewInternal\u5728\u975eUI\u7ebf\u7a0b\u8c03\u7528(" + Thread.currentThread().getName() + ")\uff0c\u5207\u6362\u5230\u4e3b\u7ebf\u7a0b\u6267\u884c");
            new Handler(Looper.getMainLooper()).post(() -> runSetupRemoteVideoOnMainThread(viewManager, uid));
            return;
        }
        
        try {
            TextureView mainView = viewManager.getMainTextureView();
            if (mainView == null) {
                Logger.e("[PrivateChat] \u274c \u4e3b\u89c6\u56feTextureView\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u8bbe\u7f6e\u8fdc\u7a0b\u89c6\u9891");
                return;
            }
            
            // 设置前诊断TextureView状态
            Logger.i("PKV2-DIAG: [PrivateChat] \ud83d\udd0d setupRemoteVideoToMainViewInternal\u5f00\u59cb - \u8bbe\u7f6e\u524dTextureView\u72b6\u6001:");
            Logger.i("PKV2-DIAG: [PrivateChat]   \u53ef\u89c1\u6027: " + visibilityName(mainView.getVisibility()) + ", alpha: " + mainView.getAlpha() + ", Surface\u53ef\u7528: " + mainView.isAvailable() + ", \u5c3a\u5bf8: " + mainView.getWidth() + "x" + mainView.getHeight());
            
            // 隐藏CloudVideoView，避免遮挡Agora TextureView
            try {
                ViewParent parent = mainView.getParent();
                if (parent instanceof ViewGroup) {
                    ViewGroup container = (ViewGroup) parent;
                    
                    // 隐藏容器中所有CloudVideoView
                    for (int i = 0; i < container.getChildCount(); i++) {
                        View child = container.getChildAt(i);
                        String childClass = child.getClass().getSimpleName();
                        if ((childClass.contains("TXCloud") || childClass.contains("CloudVideo"))
                                && child.getVisibility() != View.INVISIBLE) {
                            child.setVisibility(View.INVISIBLE);
                            Logger.i("PKV2-FIX: [PrivateChat] \u2705 \u9690\u85cf\u4e3b\u69fd\u4f4d" + childClass + "(INVISIBLE)\uff0c\u907f\u514d\u906e\u6321Agora TextureView");
                        }
                    }
                    
                    if (container.getAlpha() < 1.0f) {
                        container.setAlpha(1.0f);
                        Logger.i("PKV2-FIX: [PrivateChat] \u2705 \u4e3b\u69fd\u4f4d\u5bb9\u5668alpha\u6062\u590d\u4e3a1.0");
                    }
                }
            } catch (Exception e) {
                Logger.w("PKV2-W: [PrivateChat] \u9690\u85cfCloudVideoView\u5f02\u5e38: " + e.getMessage());
            }

            mainView.setVisibility(View.VISIBLE);
            mainView.setAlpha(1.0f);
            mainView.setZ(10f);
            Logger.i("PKV2-I: [PrivateChat] \ud83d\udd0d \u4e3b\u7a97\u53e3TextureView\u72b6\u6001 - \u53ef\u89c1\u6027: VISIBLE, alpha: 1.0, z: 10.0");
            Logger.i("PKV2-DIAG: [PrivateChat] \ud83d\udd0d \u8bbe\u7f6e\u540eTextureView\u72b6\u6001 - \u53ef\u89c1\u6027: " + visibilityName(mainView.getVisibility()) + ", alpha: " + mainView.getAlpha());
            
            // 根据远端摄像头状态决定画布设置
            if (remoteCameraOn) {
                Logger.i("[PrivateChat] \ud83c\udfa5 \u8fdc\u7a0b\u7528\u6237\u6444\u50cf\u5934\u5f00\u542f\uff0c\u8bbe\u7f6e\u6b63\u5e38\u89c6\u9891\u753b\u5e03");

                // 检查TextureView的Surface是否准备好，未准备好则监听等待
                boolean surfaceAvailable = mainView.isAvailable();
                Logger.i("PKV2-FIX: [PrivateChat] \u5927\u7a97Surface\u72b6\u6001: " + (surfaceAvailable ? "\u2705 \u53ef\u7528" : "\u274c \u4e0d\u53ef\u7528"));
                if (!surfaceAvailable) {
                    Logger.w("PKV2-FIX: [PrivateChat] \u26a0\ufe0f \u5927\u7a97Surface\u672a\u51c6\u5907\u597d\uff0c\u7b49\u5f85Surface\u53ef\u7528\u540e\u518d\u8bbe\u7f6e");
                    mainView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        @Override
                        public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height) {
                            Logger.i("PKV2-FIX: [PrivateChat] \u2705 \u5927\u7a97Surface\u5df2\u51c6\u5907\u597d\uff0c\u91cd\u65b0\u8c03\u7528setupRemoteVideoToMainViewInternal");
                            mainView.setSurfaceTextureListener(null);
                            PrivateChatController.invokeSetupRemoteVideoToMainViewInternal(PrivateChatController.this, viewManager, uid);
                        }
                        @Override public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) { return true; }
                        @Override public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int width, int height) {}
                        @Override public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) {}
                    });
                } else {
                    // 先清除旧的远程视频绑定
                    try {
                        VideoCanvas clearCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, uid);
                        int clearResult = channelManager.getRtcEngine().setupRemoteVideo(clearCanvas);
                        Logger.i("PKV2-FIX: [PrivateChat] \ud83e\uddf9 \u6e05\u9664\u65e7\u8fdc\u7a0b\u89c6\u9891\u7ed1\u5b9a: result=" + clearResult + ", uid=" + uid);
                    } catch (Exception e) {
                        Logger.w("PKV2-W: [PrivateChat] \u6e05\u9664\u65e7\u7ed1\u5b9a\u5f02\u5e38\uff08\u53ef\u5ffd\u7565\uff09: " + e.getMessage());
                    }

                    // 设置画布（Surface已准备好）
                    VideoCanvas remoteCanvas = new VideoCanvas(mainView, VideoCanvas.RENDER_MODE_HIDDEN, uid);
                    int setupResult = channelManager.getRtcEngine().setupRemoteVideo(remoteCanvas);
                    Logger.i("PKV2-DIAG: [PrivateChat] \ud83d\udd0d setupRemoteVideo\u8c03\u7528\u7ed3\u679c: " + setupResult + ", uid: " + uid);

                    if (setupResult == 0) {
                        // 添加Surface监听，记录远程视频帧是否到达TextureView
                        final int[] frameCount = {0};
                        mainView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                            @Override
                            public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height) {
                                Logger.i("PKV2-DIAG: [PrivateChat] \ud83d\udd0d \u8fdc\u7a0b\u89c6\u9891TextureView Surface\u91cd\u65b0\u53ef\u7528: " + width + "x" + height);
                            }
                            @Override
                            public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) {
                                Logger.w("PKV2-DIAG: [PrivateChat] \u26a0\ufe0f \u8fdc\u7a0b\u89c6\u9891TextureView Surface\u88ab\u9500\u6bc1\uff01");
                                return false;
                            }
                            @Override
                            public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int width, int height) {}
                            @Override
                            public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) {
                                frameCount[0]++;
                                if (frameCount[0] <= 3 || frameCount[0] % 100 == 0) {
                                    Logger.i("PKV2-DIAG: [PrivateChat] \ud83d\udcfa\u2705 \u8fdc\u7a0b\u89c6\u9891\u5e27\u5230\u8fbeTextureView Surface (\u7b2c" + frameCount[0] + "\u5e27)");
                                }
                            }
                        });
                        
                        // 强制刷新TextureView，确保显示
                        mainView.post(() -> {
                            mainView.requestLayout();
                            mainView.invalidate();
                            ViewParent refreshParent = mainView.getParent();
                            if (refreshParent instanceof ViewGroup) {
                                ViewGroup parentGroup = (ViewGroup) refreshParent;
                                parentGroup.requestLayout();
                                parentGroup.invalidate();
                            }
                            Logger.i("PKV2-I: [PrivateChat] \u2705 TextureView\u5237\u65b0\u5b8c\u6210\uff0c\u8fdc\u7a0b\u89c6\u9891\u5e94\u8be5\u5df2\u663e\u793a");
                        });
                        
                        Logger.i("[PrivateChat] \u2705 \u8fdc\u7a0b\u89c6\u9891\u8bbe\u7f6e\u5230\u5927\u7a97\u53e3\u6210\u529f - setupRemoteVideo: " + setupResult);

                        // 通知PlayerLayoutContainer远程视频Canvas已就绪
                        try {
                            PlayerLayoutContainer container1 = PlayerLayoutContainer.getCurrentInstance();
                            if (container1 != null) {
                                Logger.i("PKV2-DIAG: [PrivateChat] \ud83d\udd0d \u901a\u77e5PlayerLayoutContainer\u8fdc\u7a0b\u89c6\u9891Canvas\u5df2\u5c31\u7eea");
                                container1.onRemoteVideoCanvasReady();
                            } else {
                                Logger.w("PKV2-W: [PrivateChat] \u26a0\ufe0f PlayerLayoutContainer\u4e3anull\uff0c\u65e0\u6cd5\u901a\u77e5Canvas\u5c31\u7eea");
                            }
                        } catch (Exception e) {
                            Logger.e("PKV2-E: [PrivateChat] \u901a\u77e5Canvas\u5c31\u7eea\u5f02\u5e38: " + e.getMessage());
                        }

                        // 远程视频Canvas绑定验证
                        boolean isAvailable = mainView.isAvailable();
                        int visibility = mainView.getVisibility();
                        float alpha = mainView.getAlpha();
                        
                        Logger.i("PKV2-DEBUG: [PrivateChat] ========== \u8fdc\u7a0b\u89c6\u9891Canvas\u9a8c\u8bc1 ==========");
                        Logger.i("PKV2-DEBUG: [PrivateChat] \ud83d\udcca TextureView\u72b6\u6001 - Surface\u53ef\u7528: " + isAvailable + 
                                 ", \u5c3a\u5bf8: " + mainView.getWidth() + "x" + mainView.getHeight() + 
                                 ", \u53ef\u89c1\u6027: " + visibilityName(visibility) + ", Alpha: " + alpha);
                        
                        // 检查父容器状态
                        ViewParent verifyParent = mainView.getParent();
                        if (verifyParent instanceof View) {
                            View parentView = (View) verifyParent;
                            float parentAlpha = parentView.getAlpha();
                            Logger.i("PKV2-DEBUG: [PrivateChat] \ud83d\udcca \u7236\u5bb9\u5668\u72b6\u6001 - \u53ef\u89c1\u6027: " + visibilityName(parentView.getVisibility()) + 
                                     ", Alpha: " + parentAlpha + 
                                     ", \u5c3a\u5bf8: " + parentView.getWidth() + "x" + parentView.getHeight());
                            
                            // 父容器alpha小于1时，强制设置为1
                            if (parentAlpha < 1.0f) {
                                parentView.post(() -> {
                                    parentView.setAlpha(1.0f);
                                    Logger.i("PKV2-FIX: [PrivateChat] \u2705 \u7236\u5bb9\u5668alpha\u5df2\u8bbe\u7f6e: 0.0 \u2192 1.0");
                                });
                            } else {
                                Logger.i("PKV2-FIX: [PrivateChat] \u2705 \u7236\u5bb9\u5668alpha\u5df2\u6b63\u5e38: " + parentAlpha);
                            }
                        }
                        
                        // 诊断日志
                        if (!isAvailable) {
                            Logger.w("PKV2-W: [PrivateChat] \u26a0\ufe0f \u8fdc\u7a0b\u89c6\u9891TextureView\u7684Surface\u672a\u51c6\u5907\u597d\uff0cCanvas\u8bbe\u7f6e\u53ef\u80fd\u5931\u8d25");
                        }
                        if (visibility != View.VISIBLE) {
                            Logger.w("PKV2-W: [PrivateChat] \u26a0\ufe0f \u8fdc\u7a0b\u89c6\u9891TextureView\u4e0d\u53ef\u89c1: " + visibilityName(visibility));
                        }
                        if (alpha < 1.0f) {
                            Logger.w("PKV2-W: [PrivateChat] \u26a0\ufe0f \u8fdc\u7a0b\u89c6\u9891TextureView alpha < 1.0: " + alpha);
                        }
                        
                        Logger.i("PKV2-DEBUG: [PrivateChat] ========== \u8fdc\u7a0b\u89c6\u9891Canvas\u9a8c\u8bc1\u5b8c\u6210 ==========");

                        // 通知PlayerLayoutContainer远程视频Canvas已就绪
                        try {
                            PlayerLayoutContainer container2 = PlayerLayoutContainer.getCurrentInstance();
                            if (container2 != null) {
                                Logger.i("PKV2-DIAG: [PrivateChat] \ud83d\udd0d \u901a\u77e5PlayerLayoutContainer\u8fdc\u7a0b\u89c6\u9891Canvas\u5df2\u5c31\u7eea");
                                container2.onRemoteVideoCanvasReady();
                            } else {
                                Logger.w("PKV2-W: [PrivateChat] \u26a0\ufe0f PlayerLayoutContainer\u4e3anull\uff0c\u65e0\u6cd5\u901a\u77e5Canvas\u5c31\u7eea");
                            }
                        } catch (Exception e) {
                            Logger.e("PKV2-E: [PrivateChat] \u901a\u77e5Canvas\u5c31\u7eea\u5f02\u5e38: " + e.getMessage());
                        }
                    } else {
                        Logger.e("[PrivateChat] \u274c \u8fdc\u7a0b\u89c6\u9891\u8bbe\u7f6e\u5931\u8d25 - setupRemoteVideo: " + setupResult);
                        Logger.w("PKV2-W: [PrivateChat] \u26a0\ufe0f \u8fdc\u7a0b\u89c6\u9891\u8bbe\u7f6e\u5931\u8d25\uff0c100ms\u540e\u91cd\u8bd5");
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // 重试逻辑
                            retryRemoteVideo(viewManager, uid);
                        }, 100L); // 100ms后重试
                    }
                }
            } else {
                // 远程摄像头关闭时，清除画布内容，并将TextureView设为INVISIBLE
                Logger.i("[PrivateChat] \ud83d\udeab \u8fdc\u7a0b\u7528\u6237\u6444\u50cf\u5934\u5173\u95ed\uff0c\u8bbe\u7f6e\u7a7a\u753b\u5e03");
                VideoCanvas emptyCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, uid);
                int setupResult = channelManager.getRtcEngine().setupRemoteVideo(emptyCanvas);
                mainView.setVisibility(View.INVISIBLE);
                Logger.i("[PrivateChat] \u2705 \u7a7a\u753b\u5e03\u8bbe\u7f6e\u5b8c\u6210\uff0c\u8fdc\u7a0b\u89c6\u9891\u4fdd\u6301\u5173\u95ed - setupRemoteVideo: " + setupResult);
                
                // 在主线程更新UI；交换位置时跳过
                if (!isSwapping) {
                    // 获取当前视频状态，传递给onRemoteCameraOff决定显示内容
                    // 优先使用本实例的ChannelManager
                    ChannelManager cm = (this.channelManager != null) ? this.channelManager : ChannelManager.getInstance();
                    boolean videoEnabled = (cm != null) ? cm.isVideoEnabled() : true;
                    
                    Handler privateMainHandler = new Handler(Looper.getMainLooper());
                    privateMainHandler.post(() -> onRemoteCameraOff(videoEnabled));
                } else {
                    Logger.i("[PrivateChat] \ud83d\udd04 \u4ea4\u6362\u4f4d\u7f6e\u4e2d\uff0c\u8df3\u8fc7UI\u66f4\u65b0\uff08\u7531updateUIForVideoState\u7edf\u4e00\u5904\u7406\uff09");
                }
            }
            
        } catch (Exception e) {
            Logger.e("[PrivateChat] \u8bbe\u7f6e\u8fdc\u7a0b\u89c6\u9891\u5230\u5927\u7a97\u53e3\u5f02\u5e38: " + e.getMessage());
        }
    }

    /**
     * 清空本地与远程视频Canvas，并隐藏主、小TextureView
     */
    public final void clearAllVideoCanvases() {
        try {
            Logger.i("PKV2-I: [PrivateChat] \ud83e\uddf9 \u5207\u6362\u524d\u6e05\u7a7a\u6240\u6709\u89c6\u9891Canvas\u5e76\u9690\u85cfTextureView");
            
            if (channelManager == null || channelManager.getRtcEngine() == null) {
                Logger.w("PKV2-W: [PrivateChat] ChannelManager\u6216RTC\u5f15\u64ce\u4e3a\u7a7a\uff0c\u8df3\u8fc7\u6e05\u7a7a");
                return;
            }
            
            // 1. 隐藏主槽位和小窗槽位的TextureView
            VideoViewManager viewManager = VideoViewManager.getInstance();
            if (viewManager != null) {
                android.view.View mainView = viewManager.getMainTextureView();
                android.view.View smallView = viewManager.getSmallTextureView();
                
                if (mainView != null) {
                    mainView.setVisibility(android.view.View.INVISIBLE);
                    Logger.i("PKV2-I: [PrivateChat] \u2705 \u4e3bTextureView\u5df2\u9690\u85cf");
                }
                if (smallView != null) {
                    smallView.setVisibility(android.view.View.INVISIBLE);
                    Logger.i("PKV2-I: [PrivateChat] \u2705 \u5c0fTextureView\u5df2\u9690\u85cf");
                }
            }
            
            // 2. 清空本地视频Canvas（设为null）
            VideoCanvas emptyLocalCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
            channelManager.getRtcEngine().setupLocalVideo(emptyLocalCanvas);
            Logger.i("PKV2-I: [PrivateChat] \u2705 \u672c\u5730\u89c6\u9891Canvas\u5df2\u6e05\u7a7a");
            
            // 3. 清空远程视频Canvas（设为null）
            if (this.targetUid != 0) {
                VideoCanvas emptyRemoteCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, this.targetUid);
                channelManager.getRtcEngine().setupRemoteVideo(emptyRemoteCanvas);
                Logger.i("PKV2-I: [PrivateChat] \u2705 \u8fdc\u7a0b\u89c6\u9891Canvas\u5df2\u6e05\u7a7a (uid=" + this.targetUid + ")");
            }
        } catch (Exception e) {
            Logger.e("PKV2-E: [PrivateChat] \u6e05\u7a7a\u89c6\u9891Canvas\u5f02\u5e38: " + e.getMessage());
        }
    }

    /**
     * 设置远程视频到大窗口
     */
    public final void setupRemoteVideoToMainView(VideoViewManager viewManager, int uid) {
        Logger.i("PKV2-I: [PrivateChat] \ud83d\udd04 \u6b65\u9aa42\uff1a\u8bbe\u7f6e\u8fdc\u7a0b\u89c6\u9891\u5230\u5927\u7a97\u53e3");
        setupRemoteVideoToMainViewInternal(viewManager, uid);
    }

}
