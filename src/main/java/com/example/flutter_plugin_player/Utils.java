/*
 * Connects Flutter method-channel calls and RTC engine callbacks to the native video views of a
 * live session. Handler methods read the call arguments, update the shared UtilsBase state and
 * drive the RtcEngine. Callbacks post back to Flutter through its MethodChannel. updateLocalLayout
 * and updateRemoteLayout create the TextureViews, covers and containers when they are missing, and
 * remember the last mode in srcLayoutMode and dstLayoutMode so that repeated requests are skipped.
 * Delayed work carries a room version from nextVersion, so tasks queued for an earlier room are
 * dropped. releaseResources tears most state down, and its released flag blocks image loads and
 * layout animation until the next joinChannel.
 */
package com.example.flutter_plugin_player;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.tencent.rtmp.TXLiveBase;
import com.tencent.rtmp.TXLiveBaseListener;
import com.tencent.rtmp.TXPlayerGlobalSetting;

import core.AppHolder;
import core.BitmapDecoder;
import core.CacheManager;
import core.PlayModeUtils;
import player.UtilsBase;
import player.PlayerSession;
import rtc.RtcCallbacks;

import io.agora.rtc2.ClientRoleOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import ioi.agora.rtcwithfu.activities.RtcBasedActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 推流/拉流与PK画面的控制类，处理Flutter端的方法调用和RTC引擎回调
 */
public class Utils extends RtcBasedActivity implements RtcCallbacks {
    // 日志标签
    public static final String TAG = PlayModeUtils.class.getName();

    // ======================= 基础配置 =======================
    public UtilsBase utilsBase;
    /**
     * Holds -1 until a remote video starts. onRemoteVideoStateChanged routes a STARTING uid to
     * startTarVideo only while the value is -1. switchCamera2 sends a mirror update only once it
     * is set. resetAndRefresh and releaseResources put it back to -1.
     */
    public int targetUid = -1;
    /**
     * Last URL loaded into the local cover (srcUrl) and the remote cover (dstUrl). A load is
     * skipped when the same URL comes again, so these must be emptied (as releaseResources and
     * onCriticalMemory do) before the same image can be reloaded.
     */
    public String srcUrl = "", dstUrl = "";

    // ======================= 并发控制 =======================
    public volatile long roomVersion = 0;  // 房间版本号,房间切换时+1
    /**
     * Guards every increment and comparison of roomVersion. volatile alone would not make the ++
     * in nextVersion atomic.
     */
    public final Object versionLock = new Object();  // 版本号锁
    /**
     * Wrapped runnables from postVersionedTask, kept so cancelAllTasks can remove them from the
     * handler. Every access synchronizes on the list itself.
     */
    public final ArrayList<Runnable> pendingTasks = new ArrayList<>();
    /**
     * Cancelled and emptied under its own monitor by releaseResources, onCriticalMemory and
     * performMemoryCleanup.
     */
    public final ArrayList<Animator> animators = new ArrayList<>();

    // Handler回调管理
    public ScheduledExecutorService scheduler;
    /**
     * The 10-second retryPkCheck posted by initPkView. Any earlier copy is removed before a new
     * one is posted, so at most one is pending.
     */
    public Runnable delayedStatusTask;
    /**
     * The checkPkConditions runnable from scheduleCheck. It is replaced on each call and nulled by
     * cancelAllTasks and releaseResources.
     */
    public Runnable delayedCheckTask;
    /**
     * Set to true by joinChannel and reset to false by releaseResources.
     */
    public boolean stopped;

    // 释放标志 - 防止重复释放
    public volatile boolean released = false;
    /**
     * Monitor for writes to released and for the early-return checks in animateView,
     * applyLayoutTransform and loadImageInto.
     */
    public final Object releaseLock = new Object();

    // 默认图片 - 避免重复创建
    public Drawable defaultDrawable = null;
    public final Object bitmapLock = new Object();

    /**
     * Filled in by requestAudioFocus2 from the global context's audio service.
     */
    public AudioManager audioManager;

    // ======================= 图片加载 =======================
    public BitmapDecoder bitmapDecoder;
    /**
     * All three loaders stay null when the constructor found no context. loadImageInto then falls
     * back to the placeholder drawable, and byte covers are decoded directly with BitmapFactory.
     */
    public CacheManager cacheManager;
    /**
     * The image loader used by loadImageInto, which passes target size and a per-cover argument.
     * onCriticalMemory and performMemoryCleanup also trim it.
     */
    public PlayerSession imageCacheManager;
    /**
     * Weak handles to the local (src) and remote (dst) cover, set by trackWeakView after a load
     * starts. They are cleared on release and on critical memory.
     */
    public WeakReference<ImageView> srcViewRef, dstViewRef;

    // ======================= 引擎回调 =======================
    public int retryCount = 0;
    /**
     * Uid currently rendered into the local TextureView by initUserView during PK, with 0 meaning
     * none. When srcUid differs from this value, the view is bound again.
     */
    public int boundSrcUid = 0;
    /**
     * Uid currently rendered into the remote TextureView by initUserView, with 0 meaning none.
     * updateFrameList and releaseResources reset it so the next PK rebinds.
     */
    public int boundDstUid = 0;
    /**
     * Set to true whenever a remote first frame arrives. A pusher's onJoinChannelSuccess clears it
     * and, 2 s later, tells Flutter stopTarVideo if it is still false.
     */
    public boolean swapping;
    public final Map<Integer, Integer> uidStateMap = new ConcurrentHashMap<>();
    public final Queue<Runnable> taskQueue = new LinkedList<>();
    /**
     * Tracks the remote cover despite its name: fadeOutSrcCover animates only while this is true,
     * hideSrcCover clears it and showCoverImmediately sets it again.
     */
    public volatile boolean srcCoverVisible = true;
    /**
     * Tracks the local cover: fadeOutDstCover runs only while this is true, hideDstCover clears it
     * and showCoverImmediately sets it again.
     */
    public volatile boolean dstCoverVisible = true;

    // ======================= PK布局 =======================
    public int pkState = -999;
    /**
     * Uids whose first remote frame has arrived in the current room, in arrival order.
     * checkPkConditions and retryPkCheck decide from it whether to apply the PK split layout.
     */
    public final ArrayList<Integer> uidList = new ArrayList<>();
    /**
     * Last tag applied by updateLocalLayout (srcLayoutMode) and updateRemoteLayout
     * (dstLayoutMode). Zero forces the next call with any tag to rebuild.
     */
    public int srcLayoutMode = 0;
    public int dstLayoutMode = 0;

    // ======================= 动画优化 =======================
    public WeakReference<View> lastViewRef = null;
    /**
     * Together with lastViewRef, these describe the last animated target of applyLayoutTransform,
     * so an identical request can return without work.
     */
    public int lastWidth = 0, lastHeight = 0;
    public int lastTranslateX = 0, lastTranslateY = 0;
    /**
     * Raised at the start of animateView and lowered on every exit: early return, transition end,
     * cancel or error. applyLayoutTransform skips animating while two or more are running.
     */
    public int animatingCount = 0; // 正在进行的动画数量

    // 内存监控
    public MemoryManager memoryMonitor;

    // 历史在线用户列表
    public ArrayList<Integer> onAirUids = new ArrayList<>();

    /**
     * 构造函数 - 初始化环境和依赖
     */
    public Utils() {
        // 获取全局上下文
        Context context = AppHolder.getInstance().getContext();
        // Without an application context nothing is set up. bitmapDecoder, imageCacheManager and
        // memoryMonitor stay null, and image handling uses the fallbacks.
        if (context == null)  {
            return;
        }

        // 初始化图片加载器
        bitmapDecoder = BitmapDecoder.getInstance(context);
        // The decoder, cache manager and image session are obtained through getInstance, and the
        // decoder and session are bound to the global context.
        cacheManager = CacheManager.getInstance();
        // PlayerSession serves as the image cache for cover loading in loadImageInto.
        imageCacheManager = PlayerSession.getInstance(context);

        // 初始化内存监控
        memoryMonitor = MemoryManager.getInstance(context);
        // Of all memory level changes, only a move to CRITICAL triggers onCriticalMemory. Other
        // levels and cleanup reports are only logged.
        memoryMonitor.addListener(new MemoryManager.MemoryListener() {
            @Override
            public void onLevelChanged(MemoryManager.MemoryLevel oldLevel, MemoryManager.MemoryLevel newLevel) {
                Log.w(TAG, "Memory level changed: " + oldLevel + " -> " + newLevel);
                if (newLevel == MemoryManager.MemoryLevel.CRITICAL) {
                    onCriticalMemory();
                }
            }

            @Override
            public void onCleanupCompleted(MemoryManager.MemoryLevel level, long bytesFreed) {
                // Freed bytes are shown in KB by integer division, for example 2,097,152 bytes
                // logs as 2048KB.
                Log.i(TAG, "Memory cleaned at level " + level + ", freed: " + (bytesFreed / 1024) + "KB");
            }
        });
    }

    /**
     * Nearly every method below uses utilsBase without a null check, so this must be called before
     * any handler or engine callback reaches this object.
     */
    public void setUtilsBase(UtilsBase utilsBase) {
        this.utilsBase = utilsBase;
    }

    // 释放
    public void onRelease(int isUser) {
        // Animations are stopped on every call. Only isUser == 1 also resets pkState to its
        // sentinel and runs the full teardown in releaseResources.
        utilsBase.getAnimationController().stopAll();

        if (isUser == 1) {   // 退出当前房间
            pkState = -999;
            this.releaseResources();
        }

        Log.i(TAG, "---- onMethodCall --release--");
    }

    // 注册引擎回调
    public void registerEngine() {
        // Adds the handler returned by getEventHandler to the global list. releaseEngine removes
        // it by the same reference, so both rely on getEventHandler returning the same instance.
        AppHolder.getInstance().addHandler(utilsBase.getEventHandler());
    }

    // 移除引擎回调
    public void releaseEngine() {
        AppHolder.getInstance().removeHandler(utilsBase.getEventHandler());
    }

    // 打开关闭音频
    public void setAudioEnabled(MethodCall call) {
        // The argument must be a Boolean. It is unboxed when passed to enableLocalAudio.
        Boolean isAudio = (Boolean) call.arguments;
        Log.d(TAG, "是否开启音频采集:" + isAudio);
        if (utilsBase.getRtcEngine() != null) {
            utilsBase.getRtcEngine().enableLocalAudio(isAudio);
        } else {
            Log.w(TAG, "RtcEngine is null in setAudio");
        }
    }

    // 设置麦克风开关
    public void setMute(MethodCall call) {
        // Here true means the microphone is on: the local stream is unmuted and recording volume
        // is set to 100. With false, the stream is muted and the volume is set to 0.
        boolean isMute = (Boolean) call.arguments;
        if (utilsBase.getRtcEngine() != null) {
            utilsBase.getRtcEngine().muteLocalAudioStream(!isMute);
            if (!isMute) {
                utilsBase.getRtcEngine().adjustRecordingSignalVolume(0);
            } else {
                utilsBase.getRtcEngine().adjustRecordingSignalVolume(100);
            }
        } else {
            Log.w(TAG, "RtcEngine is null in setMute");
        }
    }

    // 静音远端用户
    public void setMuteVoice(MethodCall call) {
        // Expects a map with a Boolean "mute" and an int "uid". The uid is unboxed, so a missing
        // key throws.
        HashMap arguments = (HashMap) call.arguments;
        Boolean mute = (Boolean) arguments.get("mute");
        int uid = (Integer) arguments.get("uid");
        if (utilsBase.getRtcEngine() != null) {
            utilsBase.getRtcEngine().muteRemoteAudioStream(uid, mute);
        } else {
            Log.w(TAG, "RtcEngine is null in setMuteVoice");
        }
        // The mute choice is stored in UtilsBase even when there is no engine to apply it to.
        utilsBase.setMutedUid(uid);
        utilsBase.setMuted(mute);
    }

    // 打开关闭扬声器
    public void setOpenSpeaker(MethodCall call) {
        Log.i(TAG, "---- setOpenSpeaker ----");

        // The whole body is wrapped so that a bad argument or an engine exception is logged rather
        // than thrown back through the channel.
        try {
            if (utilsBase == null) {
                Log.e(TAG, "setOpenSpeaker: _utilsBase is null");
                return;
            }

            // A null or non-Boolean argument fails here and ends in the catch block.
            boolean isOpenSpeak = (Boolean) call.arguments;
            Log.d(TAG, "是否开启外放:" + isOpenSpeak);

            RtcEngine rtcEngine = utilsBase.getRtcEngine();
            if (rtcEngine == null) {
                Log.w(TAG, "RtcEngine is null in setOpenSpeaker");
                return;
            }

            // A nonzero result is the engine's error code. It is logged, and nothing else is
            // changed.
            int result = rtcEngine.setEnableSpeakerphone(isOpenSpeak);
            if (result != 0) {
                Log.e(TAG, "setEnableSpeakerphone failed with error code: " + result);
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in setOpenSpeaker: " + e.getMessage(), e);
        }
    }

    // 开启关闭视频采集
    public void setVideo(MethodCall call) {
        Log.i(TAG, "---- setVideo ----");

        // One flag drives the published stream, camera capture and the flag stored in UtilsBase.
        Boolean isOpenVideo = (Boolean) call.arguments;
        Log.d(TAG, "是否开启视频采集:" + isOpenVideo);

        if (utilsBase.getRtcEngine() != null) {
            // Muting the published stream and toggling local capture both follow the flag: false
            // stops sending and stops the camera, and true resumes both.
            utilsBase.getRtcEngine().muteLocalVideoStream(!isOpenVideo);
            utilsBase.getRtcEngine().enableLocalVideo(isOpenVideo);
            utilsBase.setVideoEnabled(isOpenVideo);
        } else {
            Log.w(TAG, "RtcEngine is null in setVideo");
        }

        // Only the pusher (userType 1) changes views here. In PK the remote view is toggled,
        // otherwise the local preview.
        if (utilsBase.getUserType() == 1) {
            if (!isOpenVideo) {
                if (utilsBase.isInPk()) {
                    if (utilsBase.getRemoteVideoView() != null) {
                        utilsBase.getRemoteVideoView().setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (utilsBase.getLocalVideoView() != null) {
                        utilsBase.getLocalVideoView().setVisibility(View.INVISIBLE);
                    }
                }
                // Video state 2 marks video switched off through this call. Turning video back on
                // resets only that state to 0, and other states stay as they were.
                utilsBase.setVideoState(2);
            } else {
                // Showing the views is posted through runOnUiThread, while hiding above is done
                // directly on the calling thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (utilsBase.isInPk()) {  // 如果是PK中则只操作远程视频
                            if (utilsBase.getRemoteVideoView() != null) {
                                utilsBase.getRemoteVideoView().setVisibility(View.VISIBLE);
                            }
                        } else { // 操作本地视频预览
                            if (utilsBase.getLocalVideoView() != null) {
                                utilsBase.getLocalVideoView().setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                if (utilsBase.getVideoState() == 2) {
                    utilsBase.setVideoState(0);
                }
            }
        }
    }

    // 开始预览
    public void startPreview2(MethodCall call) {
        // Preview state 1 is set before any views exist, and stopPreview or a pusher's join
        // callback later sets it back to 0.
        utilsBase.setPreviewState(1);

        // Both covers are built with an empty name and URL, so no cover image is loaded during
        // preview.
        this.initLocalView("", "");
        this.initTargetView("", "");

        // Mode 1 puts the local view full screen. Mode 4 places the remote view as a small window
        // at the top-right margins.
        this.updateLocalLayout(1);
        updateRemoteLayout(4);

        this.setViewVisibility(utilsBase.getLocalVideoView(), View.VISIBLE);

        // The canvas wraps the local TextureView that updateLocalLayout has just created and
        // attached, with the current render mode.
        VideoCanvas localVideoCanvas = new VideoCanvas(utilsBase.getLocalVideoView(), getRenderMode(), 0);

        if (utilsBase.getRtcEngine() != null) {
            utilsBase.getRtcEngine().setupLocalVideo(localVideoCanvas);
            utilsBase.getRtcEngine().enableVideo();
            utilsBase.getRtcEngine().startPreview();
            // A pusher also unmutes its outgoing audio and video, so starting the preview begins
            // publishing.
            if (utilsBase.getUserType() == 1) {
                utilsBase.getRtcEngine().muteLocalVideoStream(false);
                utilsBase.getRtcEngine().muteLocalAudioStream(false);
            }
        } else {
            Log.w(TAG, "RtcEngine is null in startPrew");
        }

        // firstFrame with 0 is sent to Flutter as soon as preview is requested, without waiting
        // for a rendered frame.
        utilsBase.getHandler().post(new Runnable() {
            @Override
            public void run() {
                utilsBase.getMethodChannel().invokeMethod("firstFrame", 0);
            }
        });
    }

    // 停止预览
    public void stopPreview(MethodCall call) {
        // Only the preview is stopped. Views and canvases stay in place for a later startPreview2.
        utilsBase.setPreviewState(0);
        if (utilsBase.getRtcEngine() != null) {
            utilsBase.getRtcEngine().stopPreview();
        } else {
            Log.w(TAG, "RtcEngine is null in stopPrew");
        }
    }

    // 切换摄像头
    public void switchCamera2() {
        // The mirror update is computed before the camera flag flips, so it carries the new
        // camera's front state. It is sent only for a pusher whose targetUid is set.
        if (utilsBase.getUserType() == 1 && targetUid != -1) {
            MethodCall methodCall = new MethodCall("setMirror", !utilsBase.isFrontCamera());
            utilsBase.getStreamingController().updateMirrorMode(methodCall);
        }

        // The camera flag is toggled even when there is no engine, so flag and hardware can
        // diverge in that case.
        utilsBase.setFrontCamera(!utilsBase.isFrontCamera());
        if (utilsBase.getRtcEngine() != null) {
            utilsBase.getRtcEngine().switchCamera();
        } else {
            Log.w(TAG, "RtcEngine is null in changeCamera");
        }
        Log.i(TAG, "---- onMethodCall --changeCamera1--" + targetUid);
    }

    // 获取渲染模式
    public int getRenderMode() {
        // scaleMode 2 maps to render mode 2 and every other value to 1. For example, scaleMode 0
        // renders with mode 1.
        return (utilsBase.getScaleMode() == 2) ? 2 : 1;
    }

    // 设置用户角色
    public void setRole(MethodCall methodCall) {
        Log.i(TAG, "---- setRole ----");
        // true makes this client a broadcaster. false makes it an audience member with the
        // low-latency audience level.
        Boolean clientRole = (Boolean) methodCall.arguments;
        if (utilsBase.getRtcEngine() != null) {
            if (clientRole) {
                utilsBase.getRtcEngine().setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
            } else {
                ClientRoleOptions clientRoleOptions = new ClientRoleOptions();
                clientRoleOptions.audienceLatencyLevel = Constants.AUDIENCE_LATENCY_LEVEL_LOW_LATENCY;
                utilsBase.getRtcEngine().setClientRole(Constants.CLIENT_ROLE_AUDIENCE, clientRoleOptions);
            }
        } else {
            Log.w(TAG, "RtcEngine is null in setRole");
        }
    }

    // 加入房间
    public void joinChannel(MethodCall call, MethodChannel.Result result) {

        // The version is bumped first so that tasks posted for the previous room turn stale even
        // if they escape cancelAllTasks. Clearing released then re-enables image loads and
        // animations.
        this.nextVersion();  // 开始新房间切换，版本号+1
        synchronized (releaseLock) {
            released = false;
        }

        // 取消所有现有任务
        this.cancelAllTasks();

        stopped = true;
        // First-frame tracking, layout modes and bound uids are reset, so the first frames in the
        // new room rebuild the layout from scratch.
        this.onAirUids.clear();
        this.uidList.clear();
        dstLayoutMode = 0;
        srcLayoutMode = 0;

        boundSrcUid = 0;
        boundDstUid = 0;
        utilsBase.setPkLayoutApplied(false);

        // Expects a map with String token, channelId and rtmpUrl, and int uid, battleId and dstId.
        // A missing int key throws when it is unboxed.
        HashMap arguments = (HashMap) call.arguments;
        String token = (String) arguments.get("token");
        String channelName = (String) arguments.get("channelId");
        String rtmpUrl = (String) arguments.get("rtmpUrl");
        int uid = (int) arguments.get("uid");
        int battleId = (int) arguments.get("battleId");
        int dstUid = (int) arguments.get("dstId");

        // battleId is stored as the PK mode. initPkView later overwrites it with its isPk value.
        utilsBase.setPkMode(battleId);

        // channelId must be a decimal integer string, for example "10086" becomes srcId 10086.
        // Other text throws NumberFormatException.
        int channelUid = Integer.parseInt(channelName);
        utilsBase.setSrcId(channelUid);
        utilsBase.setDstId(dstUid);

        // The outcome of startPush in the streaming controller decides the reply.
        boolean res = this.joinRtmp(channelName, token, uid, rtmpUrl);

        // Flutter receives 0 when joinRtmp returned true and 1 when it returned false.
        result.success(!res ? 1 : 0);
    }

    // 初始化引擎
    public void initKit(MethodCall methodCall, MethodChannel.Result result) {
        Log.i(TAG, "---- initKit ----");
        // Resets pkState to its sentinel, so the next initPkView always counts as a PK change.
        pkState = -999;

        // Expects the keys appkey, width, height, fps, isAgora, openType, isUser, playerKey,
        // selfUrl, fontSize, screenW and screenH. The ints are unboxed, and fontSize, screenW and
        // screenH must be Doubles.
        HashMap arguments = (HashMap) methodCall.arguments;
        String appKey = (String) arguments.get("appkey");

        int width = (int) arguments.get("width");
        int height = (int) arguments.get("height");
        int fps = (int) arguments.get("fps");
        int isRtc = (int) arguments.get("isAgora");
        int type = (int) arguments.get("openType");
        utilsBase.setOpenType(type);

        // isUser becomes userType, where 1 is the pushing side according to the comment in
        // initEngine.
        int isPush = (int) arguments.get("isUser");
        utilsBase.setUserType(isPush);
        String mediaKey = (String) arguments.get("playerKey");

        // Licence state starts at 1 here, so it stays 1 unless the licence listener later reports
        // a failure.
        uidList.clear();
        utilsBase.setLicenceState(1);
        utilsBase.setResizing(false);
        dstLayoutMode = 0;
        srcLayoutMode = 0;
        utilsBase.setPkLayoutApplied(false);

        // selfUrl may be raw image bytes or a URL string. Bytes are decoded now (through
        // bitmapDecoder when present), and a string is stored for updateLocalLayout to load.
        if (arguments.get("selfUrl") instanceof byte[]) {
            // 本地预览图
            byte[] photoBytes = (byte[]) arguments.get("selfUrl");

            if (bitmapDecoder != null) {
                Bitmap bitmap = bitmapDecoder.decode(photoBytes);
                utilsBase.setSelfBitmap(bitmap);
            } else {
                // 直接解码（不缓存）
                Bitmap directBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
                utilsBase.setSelfBitmap(directBitmap);
            }
        } else if (arguments.get("selfUrl") instanceof String) {
            String selfUrl = (String) arguments.get("selfUrl");

            utilsBase.setSelfUrl(selfUrl);
        }
        Log.i(TAG, "--methodCall.arguments-- play -11111111---" + utilsBase.getSelfUrl());

        utilsBase.getEventHandler();

        // fontSize arrives as a Double in dp and is truncated before conversion. For example, 14.7
        // becomes 14 dp, which is 42 px at density 3.
        int fontSize = ((Double) arguments.get("fontSize")).intValue();
        utilsBase.setFontSize(dpToPx(fontSize));

        // playerKey holds a licence key and a licence URL separated by '|'. A string without a '|'
        // skips player licence setup, and parts after the second are ignored.
        if (mediaKey != null) {
            String[] licenseArray = mediaKey.split("\\|");
            if (licenseArray.length >= 2) {
                String licenseKey = licenseArray[0];
                String licenseUrl = licenseArray[1];

                // 设置日志级别
                TXLiveBase.setLogLevel(2);

                // Log level, flexible licence validation and the licence itself are set before the
                // listener below is installed.
                TXPlayerGlobalSetting.setLicenseFlexibleValid(true);

                // 设置 Licence
                TXLiveBase.getInstance().setLicence(AppHolder.getInstance().getContext(), licenseKey, licenseUrl);

                // 异步接收 Licence 加载结果
                TXLiveBase.getInstance();
                // The load result is forwarded to Flutter as onTestHandler. Result 0 keeps licence
                // state 1 and, in web mode 2, registers the web callback. Any other result sets
                // the state to 0.
                TXLiveBase.setListener(new TXLiveBaseListener() {
                    @Override
                    public void onLicenceLoaded(int result, String reason) {
                        Log.i(TAG, "onLicenceLoaded: result:" + result + ", reason:" + reason);
                        utilsBase.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                utilsBase.getMethodChannel().invokeMethod("onTestHandler", result);
                            }
                        });
                        if (result == 0) {
                            if (utilsBase.getWebMode() == 2) {
                                utilsBase.getWebManager().register(utilsBase.getWebCallback());  // 注册web监听
                            }
                            utilsBase.setLicenceState(1);
                        } else {
                            utilsBase.setLicenceState(0);
                        }
                    }
                });
            }
        }

        // isAgora is stored before the screen size, and the engine is created last, so initEngine
        // and startLocalPreview see the new values.
        utilsBase.setAgora(isRtc);
        if (utilsBase.getUserType() == 1) {
            utilsBase.setPreviewState(1);
        }
        // screenW and screenH arrive in dp as Doubles and are stored in pixels. For example, 360
        // dp is 1080 px at density 3.
        utilsBase.setScreenWidth(dpToPx(((Double) arguments.get("screenW")).intValue()));   // 屏幕宽度
        utilsBase.setScreenHeight(dpToPx(((Double) arguments.get("screenH")).intValue()));   // 屏幕高度
        // Flutter receives initEngine's return value: 1 once the engine is configured, 0 when
        // creation gave no engine.
        result.success(initEngine(appKey, width, height, fps));
    }

    // 设置推流视频编码配置
    public void setVideoConfig(MethodCall call) {
        Log.i(TAG, "---- setVideoConfig ----");
        Map params = (Map) call.arguments;
        // width and height arrive as Doubles and are truncated, while fps must already be an int.
        int width = ((Double) params.get("width")).intValue();
        int height = ((Double) params.get("height")).intValue();
        int fps = (int) params.get("fps");

        // fps goes through toFrameRate, so any value other than 24 or 30 (for example 20) is
        // encoded at 15. Orientation follows the device adaptively.
        VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(
                new VideoEncoderConfiguration.VideoDimensions(width, height),
                toFrameRate(fps),
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE);

        if (utilsBase.getRtcEngine() != null) {
            utilsBase.getRtcEngine().setVideoEncoderConfiguration(configuration);
        } else {
            Log.w(TAG, "RtcEngine is null in setVideoConfig");
        }
    }

    // 设置推流视频码率
    public void setVideoBitrate(MethodCall call) {
        Log.i(TAG, "---- setVideoBitrate ----");
        // The bitrate is stored and then applied through the streaming controller's preset.
        int bitrate = (int) call.arguments;
        utilsBase.setVideoBitrate(bitrate);
        utilsBase.getStreamingController().applyStreamPreset(bitrate);
    }

    // 更新主播在线状态
    public void updateOnAir(MethodCall methodCall) {
        // The map needs "onAir" (int) and "userId" (Integer). The local targetUid shadows the
        // field of the same name.
        int onAir;
        Map params = (Map) methodCall.arguments;
        onAir = (int) params.get("onAir");
        Integer targetUid = (Integer) params.get("userId");

        // userId is unboxed for these comparisons. A uid matching srcUid updates the local side, a
        // uid matching dstUid updates the remote side, and any other uid is ignored.
        if (utilsBase.getSrcUid() == targetUid) {
            if (utilsBase.getLocalCover() != null) {
                // onAir 0 marks the host as away: the uid is added to onAirUids once, the cover is
                // shown with a tinted foreground and the away text, and the video is hidden. onAir
                // 1 reverses this, and other values do nothing.
                if (onAir == 0) {
                    if (!onAirUids.contains(targetUid)) {
                        onAirUids.add(targetUid);
                    }
                    utilsBase.getLocalCover().setVisibility(View.VISIBLE);
                    utilsBase.getLocalCover().setForeground(new ColorDrawable(Color.parseColor("#c81f0934")));
                    utilsBase.getLocalNameView().setText("主播暂时离开!");
                    utilsBase.getLocalVideoView().setVisibility(View.INVISIBLE);
                } else if (onAir == 1) {
                    utilsBase.getLocalVideoView().setVisibility(View.VISIBLE);
                    utilsBase.getLocalCover().setVisibility(View.INVISIBLE);
                    utilsBase.getLocalCover().setForeground(null);
                    utilsBase.getLocalNameView().setText("");
                }
            }
        } else if (utilsBase.getDstUid() == targetUid) {
            if (utilsBase.getRemoteCover() != null) {
                // Same away handling for the remote side. With onAir 1 the remote cover stays
                // visible, and only its foreground and text are cleared.
                if (onAir == 0) {
                    if (!onAirUids.contains(targetUid)) {
                        onAirUids.add(targetUid);
                    }
                    utilsBase.getRemoteCover().setVisibility(View.VISIBLE);
                    utilsBase.getRemoteVideoView().setVisibility(View.INVISIBLE);
                    utilsBase.getRemoteCover().setForeground(new ColorDrawable(Color.parseColor("#c81f0934")));
                    utilsBase.getRemoteNameView().setText("主播暂时离开!");
                } else if (onAir == 1) {
                    if (utilsBase.getRemoteVideoView() != null) {
                        utilsBase.getRemoteVideoView().setVisibility(View.VISIBLE);
                    }
                    if (utilsBase.getRemoteCover() != null) {
                        utilsBase.getRemoteCover().setForeground(null);
                        utilsBase.getRemoteNameView().setText("");
                    }
                }
            }
        }
    }

    // 切换本地视图
    public void switchView(MethodCall call) {
        // The map needs "name" and "url" strings for the rebuilt local cover.
        HashMap arguments = (HashMap) call.arguments;

        String name = (String) arguments.get("name");
        String url = (String) arguments.get("url");

        // 重建本地视频视图
        if (utilsBase.getLocalVideoView() != null && utilsBase.getLocalVideoView().getParent() != null) {
            utilsBase.getLocalContainer().removeView(utilsBase.getLocalVideoView());
            utilsBase.setLocalVideoView(null);
            utilsBase.setLocalVideoView(new TextureView(AppHolder.getInstance().getContext()));

            if (utilsBase.getRtcEngine() != null) {
                utilsBase.getRtcEngine().setupLocalVideo(null);
            }
        }

        // The cover is rebuilt with the new name, and the image loads only if url differs from the
        // last srcUrl.
        this.initLocalView(name, url);

        // The new local view is left invisible, and other calls such as setVideo or startTarVideo
        // make it visible.
        setViewVisibility(utilsBase.getLocalVideoView(), View.INVISIBLE);
    }

    // 初始化PK信息
    public void initPkView(MethodCall methodCall) {
        Log.i(TAG, "---- initPkView ----");

        // A non-HashMap argument yields null here.
        Map map = this.getArgumentsMap(methodCall);

        int pkMode = (int) map.get("isPk");
        Log.i(TAG, "o======================updateVideoUid==222222=========-=-=te: " + pkMode);
        // Animations are stopped only when the PK mode actually changes.
        if (pkState != pkMode) {
            pkState = pkMode;
            utilsBase.getAnimationController().stopAll();
        }

        // scrId and isAgora are unboxed ints, while dstId is kept as an Integer for the uidList
        // removal below.
        int srcUid = (int) map.get("scrId");
        Integer dstUid = (Integer) map.get("dstId");
        int isAgora = (int) map.get("isAgora");

        // PK mode 0 ends PK. The remote cover and name are detached, remote mute is cleared, and
        // both layout modes reset so the next layout call rebuilds. The departing peer is then
        // removed from uidList.
        if (pkMode == 0) {
            if (utilsBase.getRemoteCover() != null && utilsBase.getRemoteCover().getParent() != null) {
                if (utilsBase.getRemoteContainer() != null) {
                    utilsBase.getRemoteContainer().removeView(utilsBase.getRemoteCover());
                    utilsBase.getRemoteContainer().removeView(utilsBase.getRemoteNameView());
                }
            }

            utilsBase.setMutedUid(0);
            utilsBase.setMuted(false);
            dstLayoutMode = 0;
            srcLayoutMode = 0;

            updateFrameList(utilsBase.getDstUid());
        }

        // Each avatar may arrive as bytes, decoded immediately, or as a URL string stored for the
        // layout code to load.
        if (map.get("targetUserUrl") instanceof byte[]) {
            byte[] photoBytes = (byte[]) map.get("targetUserUrl");

            if (bitmapDecoder != null) {
                Bitmap bitmap = bitmapDecoder.decode(photoBytes);
                utilsBase.setTargetBitmap(bitmap);
            } else {
                // 直接解码（不缓存）
                Bitmap directBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
                utilsBase.setTargetBitmap(directBitmap);
            }
        } else if (map.get("targetUserUrl") instanceof String) {
            String targetUserUrl = (String) map.get("targetUserUrl");
            utilsBase.setTargetUrl(targetUserUrl);
        }

        if (map.get("selfUserUrl") instanceof byte[]) {
            // 本地预览图
            byte[] photoBytes = (byte[]) map.get("selfUserUrl");

            if (bitmapDecoder != null) {
                Bitmap bitmap = bitmapDecoder.decode(photoBytes);
                utilsBase.setSelfBitmap(bitmap);
            } else {
                // 直接解码（不缓存）
                Bitmap directBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
                utilsBase.setSelfBitmap(directBitmap);
            }
        } else if (map.get("selfUserUrl") instanceof String) {
            String selfUserUrl = (String) map.get("selfUserUrl");

            utilsBase.setSelfUrl(selfUserUrl);
            Log.i(TAG, "--methodCall.arguments-- play -22222222---" + utilsBase.getSelfUrl());
        }

        // These sizes are optional Doubles in dp. An absent key keeps the previous value.
        if (map.get("srcWidth") != null) {
            utilsBase.setSrcWidth(dpToPx(((Double) map.get("srcWidth")).intValue()));
        }

        if (map.get("srcHeight") != null) {
            utilsBase.setSrcHeight(dpToPx(((Double) map.get("srcHeight")).intValue()));
        }

        if (map.get("topPos") != null) {
            utilsBase.setTopPos(dpToPx(((Double) map.get("topPos")).intValue()));
        }

        String accessToken = (String) map.get("token");
        utilsBase.setToken(accessToken);
        String channel = (String) map.get("channelId");
        String rtmpUrl = (String) map.get("rtmpUrl");
        // Only when both token and rtmpUrl are present and empty is the peer removed from uidList.
        // Because dstUid is an Integer, remove drops that value rather than an index.
        if (accessToken != null) {
            if (accessToken.isEmpty()) {
                if (rtmpUrl != null) {
                    if (rtmpUrl.isEmpty()) {
                        if (uidList.contains(dstUid)) {
                            uidList.remove(dstUid);
                        }
                    }
                }
            }
        }

        int uid = (int) map.get("uid");

        // The new ids, engine flag and mode are written before any rejoin or layout, so the calls
        // below use them.
        utilsBase.setSrcId(srcUid);
        utilsBase.setDstId(dstUid);
        utilsBase.setAgora(isAgora);
        utilsBase.setPkMode(pkMode);

        // A rejoin happens only with an existing stream player, isAgora 1, a nonzero PK mode and a
        // token that is not the empty string. A null token also passes this check. First-frame
        // tracking and the layout flag are reset so the new room's frames rebuild the PK layout.
        if (utilsBase.getStreamPlayer() != null) {
            if (isAgora == 1 && pkMode != 0) {
                if (!Objects.equals(accessToken, "")) {
                    uidList.clear();
                    utilsBase.setPkLayoutApplied(false);
                    joinRtmp(channel, accessToken, uid, rtmpUrl);
                }
            }
        }

        Log.i(TAG, "---- kaishi pkliucheng ======" + pkMode + "====" + uidList.size() + "=====" + utilsBase.getSrcUid());
        // During PK, a 10-second fallback retryPkCheck replaces any earlier one. The regular
        // condition check is scheduled after 500 ms.
        if (pkMode > 0) {
            if (delayedStatusTask != null) {
                utilsBase.getHandler().removeCallbacks(delayedStatusTask);
            }
            delayedStatusTask = this::retryPkCheck;

            // 延迟10秒执行重试
            utilsBase.getHandler().postDelayed(delayedStatusTask, 10000);

            Log.i(TAG, "---- kaishi pkliucheng =====0000=" + pkMode + "====" + uidList.size() + "=====" + utilsBase.getSrcUid());
            this.scheduleCheck(500);  // 500ms后检查PK条件
        }

        // With a PK layout type and an active PK, the full-screen flag is set, and the remote side
        // is rebound only if its uid changed. In every other case the flag is 0 and the layout
        // returns to full-screen local with the remote removed.
        if (utilsBase.getPkLayoutType() > 0) {
            if (pkMode > 0) {
                utilsBase.setPkFullScreen(1);

                if (boundDstUid != dstUid) {
                    initRemoteView(true, dstUid);
                }
            } else {
                utilsBase.setPkFullScreen(0);
                initRemoteView(false, dstUid);
            }
        } else {
            utilsBase.setPkFullScreen(0);
            initRemoteView(false, dstUid);
        }
    }

    public final long nextVersion() {
        synchronized (versionLock) {
            // The pre-increment under the lock returns the new value, for example 3 becomes 4 and
            // 4 is returned.
            return ++roomVersion;
        }
    }

    // 释放资源
    public void releaseResources() {
        // 标记释放状态，防止异步任务继续执行
        synchronized (releaseLock) {
            // Set first so that animateView, applyLayoutTransform and loadImageInto return early
            // during and after the teardown. joinChannel clears it again.
            released = true;
        }

        // 关闭线程池
        if (scheduler != null && !scheduler.isShutdown()) {
            try {
                // shutdownNow also interrupts running tasks, and the field is nulled so the check
                // is not repeated on a later release.
                scheduler.shutdownNow();
                scheduler = null;
            } catch (Exception e) {
                Log.e(TAG, "Failed to shutdown scheduler: " + e.getMessage());
            }
        }

        // 强制终止所有动画
        synchronized (animators) {
            // Listeners are removed after cancel, so any end callbacks already queued have nothing
            // to notify.
            for (Animator animator : animators) {
                if (animator != null) {
                    animator.cancel();
                    animator.removeAllListeners();
                }
            }
            animators.clear();
        }

        // 清空 Glide 请求
        try {
            // Pending Glide requests on both covers are cancelled before their drawables are
            // removed, so a late load cannot repaint a cover being torn down.
            Context context = AppHolder.getInstance().getContext();

            if (utilsBase.getLocalCover() != null) {
                Glide.with(context).clear(utilsBase.getLocalCover());
                utilsBase.getLocalCover().setImageDrawable(null);
                utilsBase.getLocalCover().setBackground(null);
            }

            if (utilsBase.getRemoteCover() != null) {
                Glide.with(context).clear(utilsBase.getRemoteCover());
                utilsBase.getRemoteCover().setImageDrawable(null);
                utilsBase.getRemoteCover().setBackground(null);
            }

            // The memory cache is cleared on the calling thread. clearDiskCache goes to a new
            // thread because Glide requires it to run off the main thread.
            Glide.get(context).clearMemory();

            new Thread(() -> {
                try {
                    Glide.get(context).clearDiskCache();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to clear disk cache: " + e.getMessage());
                }
            }).start();
        } catch (Exception e) {
            Log.e(TAG, "Failed to clear Glide requests: " + e.getMessage());
        }

        // 清理 Handler 回调
        if (utilsBase.getHandler() != null) {
            // Passing null removes every pending callback and message on that handler, not only
            // the ones posted here. The explicit removals that follow mainly null out the fields.
            utilsBase.getHandler().removeCallbacksAndMessages(null);
            if (delayedStatusTask != null) {
                utilsBase.getHandler().removeCallbacks(delayedStatusTask);
                delayedStatusTask = null;
            }
            if (delayedCheckTask != null) {
                utilsBase.getHandler().removeCallbacks(delayedCheckTask);
                delayedCheckTask = null;
            }
        }

        // 清理弱引用
        if (srcViewRef != null) {
            srcViewRef.clear();
            srcViewRef = null;
        }
        if (dstViewRef != null) {
            dstViewRef.clear();
            dstViewRef = null;
        }

        // 回收 Bitmap
        if (utilsBase.getTargetBitmap() != null) {
            utilsBase.getTargetBitmap().recycle();
            utilsBase.setTargetBitmap(null);
        }
        if (utilsBase.getSelfBitmap() != null) {
            utilsBase.getSelfBitmap().recycle();
            utilsBase.setSelfBitmap(null);
        }

        // 清空 URL 缓存
        srcUrl = "";
        dstUrl = "";

        // 清理 UID 列表
        uidList.clear();
        onAirUids.clear();

        // 重置所有标志位
        dstLayoutMode = 0;
        srcLayoutMode = 0;
        boundSrcUid = 0;
        boundDstUid = 0;
        targetUid = -1;
        // Flags go back to their idle values, and targetUid -1 lets the next STARTING video be
        // treated as the first.
        stopped = false;
        swapping = false;

        utilsBase.setPkLayoutApplied(false);

        // The video observer is cleared before the views it may render into are detached.
        utilsBase.getStreamingController().clearVideoObserver();

        // Covers and name views are detached from whatever parent holds them and then nulled, so
        // the next layout or init call creates fresh ones.
        if (utilsBase.getLocalCover() != null) {
            utilsBase.getLocalCover().setForeground(null);
            if (utilsBase.getLocalCover().getParent() != null) {
                ((ViewGroup) utilsBase.getLocalCover().getParent()).removeView(utilsBase.getLocalCover());
            }
            utilsBase.setLocalCover(null);
        }

        if (utilsBase.getRemoteCover() != null) {
            utilsBase.getRemoteCover().setForeground(null);

            if (utilsBase.getRemoteCover().getParent() != null) {
                ((ViewGroup) utilsBase.getRemoteCover().getParent()).removeView(utilsBase.getRemoteCover());
            }
            utilsBase.setRemoteCover(null);
        }

        if (utilsBase.getLocalNameView() != null) {
            utilsBase.getLocalNameView().setText("");

            if (utilsBase.getLocalNameView().getParent() != null) {
                ((ViewGroup) utilsBase.getLocalNameView().getParent()).removeView(utilsBase.getLocalNameView());
            }
            utilsBase.setLocalNameView(null);
        }

        if (utilsBase.getRemoteNameView() != null) {
            utilsBase.getRemoteNameView().setText("");

            if (utilsBase.getRemoteNameView().getParent() != null) {
                ((ViewGroup) utilsBase.getRemoteNameView().getParent()).removeView(utilsBase.getRemoteNameView());
            }
            utilsBase.setRemoteNameView(null);
        }


        // Callers other than the pusher stop receiving all remote audio and video. Every caller
        // stops the local preview, and the channel itself is not left here.
        if (utilsBase.getRtcEngine() != null) {
            Log.i(TAG, "---- onMethodCall ====222222=======leavechannel");

            // 取消订阅远端音视频流
            if (utilsBase.getUserType() != 1) {
                utilsBase.getRtcEngine().muteAllRemoteVideoStreams(true);
                utilsBase.getRtcEngine().muteAllRemoteAudioStreams(true);
            }
            utilsBase.getRtcEngine().stopPreview();   // 停止预览
        }

        // The web manager is destroyed on every release, even when initKit never registered a web
        // callback.
        utilsBase.getWebManager().destroy();

        // Views and layout params are nulled so that the next updateLocalLayout or
        // updateRemoteLayout recreates them at the then-current view size.
        utilsBase.setLocalVideoView(null);
        utilsBase.setLocalLayoutParams(null);
        utilsBase.setRemoteVideoView(null);
        utilsBase.setRemoteLayoutParams(null);

        if (utilsBase.getLocalContainer() != null) {
            utilsBase.getLocalContainer().removeAllViews();
            utilsBase.setLocalContainer(null);
        }

        if (utilsBase.getRemoteContainer() != null) {
            utilsBase.getRemoteContainer().removeAllViews();
            utilsBase.setRemoteContainer(null);
        }

        utilsBase.setPreviewState(0);

        // The root container is emptied but kept, because it is never set to null here.
        if (utilsBase.getRootContainer() != null) {
            utilsBase.getRootContainer().removeAllViews();
        }

        // The event handler is asked to unregister itself.
        utilsBase.getEventHandler().unregister(utilsBase.getEventHandler());

        // 强制GC
        System.gc();
    }

    // 取消所有延迟任务
    public void cancelAllTasks() {
        // Locking on the list keeps a concurrent postVersionedTask from adding while the list is
        // iterated and cleared.
        synchronized (pendingTasks) {
            for (Runnable task : pendingTasks) {
                utilsBase.getHandler().removeCallbacks(task);
            }
            pendingTasks.clear();
        }

        // 清理 Handler 回调
        if (delayedStatusTask != null) {
            utilsBase.getHandler().removeCallbacks(delayedStatusTask);
            delayedStatusTask = null;
        }
        if (delayedCheckTask != null) {
            utilsBase.getHandler().removeCallbacks(delayedCheckTask);
            delayedCheckTask = null;
        }
    }

    // 请求音频焦点
    public void requestAudioFocus2() {
        // Transient focus is requested for the music stream with a null listener, so later focus
        // changes are not reported to this class.
        audioManager = (AudioManager) AppHolder.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        };
    }

    // 收到远端首帧，记录首帧用户并安排处理
    public void onFirstRemoteFrame(int uid) {
        // Captures the room version at frame time, so the follow-up tasks are dropped if
        // joinChannel moves to a new room before they run.
        long currentVersion = isVersionCurrent(roomVersion) ? roomVersion : 0;

        // Any first frame counts as proof of remote video for the pusher's 2-second check in
        // onJoinChannelSuccess.
        swapping = true;
        // Each uid is handled once per room: the source's first frame is processed after 150 ms,
        // the peer's after 200 ms. For example, a first frame from srcUid 100 makes uidList [100]
        // and queues onFirstFrameSrc, and a repeated event for 100 does nothing.
        if (uid == utilsBase.getSrcUid() && !uidList.contains(uid)) {
            uidList.add(uid);

            postVersionedTask(currentVersion, () -> onFirstFrameSrc(currentVersion), 150);
        }

        // The peer check uses getDstUid on both sides, so a uid equal to both srcUid and dstUid is
        // queued for both handlers.
        if (uid == utilsBase.getDstUid() && !uidList.contains(utilsBase.getDstUid())) {
            uidList.add(utilsBase.getDstUid());

            postVersionedTask(currentVersion, () -> onFirstFrameDst(currentVersion), 200);
        }
    }

    /**
     * Removes the departing peer from the first-frame list once PK ends, and keeps the source uid
     * in it.
     */
    public void updateFrameList(int uid) {
        Log.d("FrameProcessor", "Before: size=" + uidList.size() + ", dstId=" + uid);

        try {
            // Argument 0 with more than one entry resets the list to the source alone, for example
            // [100, 200] becomes [100].
            if (uid == 0 && uidList.size() > 1) {
                // 清空并添加srcUid
                uidList.clear();
                uidList.add(utilsBase.getSrcUid());
                Log.d("FrameProcessor", "Array cleared and added srcUid");
                return;
            } else if (uidList.size() > 1) {
                int dstId = utilsBase.getDstUid();

                // 遍历删除所有等于dstId的元素
                for (Iterator<Integer> it = uidList.iterator(); it.hasNext();) {
                    Integer currentId = it.next();
                    if (currentId != null && currentId.equals(dstId)) {
                        it.remove();
                    }
                }

                boundDstUid = 0;
                utilsBase.setPkLayoutApplied(false);

                // 如果数组为空，添加srcUid
                if (uidList.isEmpty()) {
                    uidList.add(utilsBase.getSrcUid());
                    Log.d("FrameProcessor", "Array became empty, added srcUid");
                }
            }
        } catch (Exception e) {
            Log.e("FrameProcessor", "Error: " + e.getMessage());
            // 异常时确保数组不为空
            if (uidList.isEmpty()) {
                uidList.add(utilsBase.getSrcUid());
            }
        }

        Log.d("FrameProcessor", "After: size=" + uidList.size());
    }

    // 没有收到首帧时重试PK布局
    public final void retryPkCheck() {
        // This fallback acts only when PK is on, no first frame has arrived, both layout modes are
        // set and the split has not been applied yet. It then marks the layout applied, forces the
        // split and asks Flutter to refresh 50 ms later.
        if (utilsBase.getPkMode() > 0 && uidList.isEmpty() && srcLayoutMode != 0 && dstLayoutMode != 0
                && !utilsBase.isPkLayoutApplied()) {
            utilsBase.setPkLayoutApplied(true);
            this.resetRemoteLayout();
            utilsBase.getHandler().postDelayed(() -> {
                refreshView();
            }, 50);
        }
    }

    // 定时检查PK条件
    public final void scheduleCheck(int delayMillis) {
        // Only one pending check exists: any earlier one is removed before it is replaced.
        if (delayedCheckTask != null) {
            utilsBase.getHandler().removeCallbacks(delayedCheckTask);
        }

        delayedCheckTask = this::checkPkConditions;

        // Once the PK layout is applied, nothing is posted, but the field still holds the new
        // runnable for cancelAllTasks to find.
        if (!utilsBase.isPkLayoutApplied()) {
            utilsBase.getHandler().postDelayed(delayedCheckTask, delayMillis);
        }
    }

    // 检查PK条件
    public final void checkPkConditions() {
        Log.i(TAG, "---- kaishi pkliucheng =====111111=====" + uidList.size() + "=====" + utilsBase.getSrcUid());
        // An empty list while the layout is marked applied means the PK view was undone. The
        // source uid goes back in and the flags reset so the layout can be applied again below.
        if (uidList.isEmpty() && utilsBase.isPkLayoutApplied()) {
            uidList.add(utilsBase.getSrcUid());
            utilsBase.setPkLayoutApplied(false);
            dstLayoutMode = 0;
            srcLayoutMode = 0;
        }

        int srcUid = utilsBase.getSrcUid();
        int dstUid = utilsBase.getDstUid();

        boolean containsSrcUid = uidList.contains(srcUid);
        boolean containsDstUid = uidList.contains(dstUid);
        boolean isSrcZero = (srcUid == 0);

        Log.i(TAG, "Condition Check: containsSrcUid=" + containsSrcUid +
                " (srcUid=" + srcUid + "), containsDstUid=" + containsDstUid +
                " (dstUid=" + dstUid + "), isSrcZero=" + isSrcZero);

        // The split is applied once either side has shown a frame or srcUid is 0. The flag is set
        // before posting so that a second check in the 50 ms gap does not post again.
        if ((containsSrcUid || containsDstUid || isSrcZero)) {
            if (!utilsBase.isPkLayoutApplied()) {
                utilsBase.setPkLayoutApplied(true);

                utilsBase.getHandler().postDelayed(() -> {
                    refreshPkView();
                }, 50);
            }
        }
    }

    public final void refreshView() {
        // Asks Flutter to redraw for the current source uid without touching native layout.
        utilsBase.getMethodChannel().invokeMethod("onUpdateView", utilsBase.getSrcUid());
    }

    public final void refreshPkView() {
        Log.i(TAG, "---- kaishi pkliucheng =====222222=====" + uidList.size() + "=====" + utilsBase.getSrcUid());
        // Flutter is told first, then both sides are forced into the split layout.
        utilsBase.getMethodChannel().invokeMethod("onUpdateView", utilsBase.getSrcUid());

        this.resetRemoteLayout();
    }

    // ============== 接收回调 ================
    @Override
    public void onUserJoined(int uid, int elapsed) {
        // Masking with 0xFFFFFFFFL logs the uid as unsigned, for example -1 prints as 4294967295.
        Log.i(TAG, "用户加入 " + (uid & 0xFFFFFFFFL));
        // Join events are forwarded only when userType is above 0.
        if (utilsBase.getUserType() > 0) {
            utilsBase.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    utilsBase.getMethodChannel().invokeMethod("onUserJoined", uid);
                }
            });
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        Log.i(TAG, "加入房间 " + channel + " " + (uid & 0xFFFFFFFFL));
        // All Flutter calls in these callbacks go through utilsBase's handler rather than being
        // made on the engine callback thread.
        utilsBase.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "o==========firstFrame============updateVideoUid=====2222=========-=-=te: " + channel);
                utilsBase.getMethodChannel().invokeMethod("onJoinSuccess", uid);
                // For userType 0, the channel name is parsed as the uid whose video is bound right
                // away. This requires a numeric channel name, as joinChannel does.
                if (utilsBase.getUserType() == 0) {
                    int channelUid = Integer.parseInt(channel);
                    initRemoteViewDefault(channelUid);
                }

                // For the pusher, swapping is cleared at join. If no remote first frame sets it
                // within 2 s, Flutter gets stopTarVideo, and preview state is reset to 0 either
                // way.
                if (utilsBase.getUserType() == 1) {
                    swapping = false;
                    utilsBase.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!swapping) {
                                utilsBase.getMethodChannel().invokeMethod("stopTarVideo", 0);
                            }
                            utilsBase.setPreviewState(0);
                        }
                    }, 2000);
                }
            }
        });
    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        // The three quality values are sent to Flutter as one map keyed uid, txQuality and
        // rxQuality.
        Map<String, Integer> stats = new HashMap<>();
        stats.put("uid", uid);
        stats.put("txQuality", txQuality);
        stats.put("rxQuality", rxQuality);

        if (utilsBase.getUserType() > 0) {
            // This callback posts to a new main-looper Handler instead of utilsBase's handler.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    utilsBase.getMethodChannel().invokeMethod("onNetworkQualityChanged", stats);
                }
            });
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        Log.d(TAG, "用户离线: " + uid);

        // Flutter is told about every offline uid. For userType 0 nothing else happens, and other
        // users clear targetUid and remove the remote view in link mode 0.
        utilsBase.getHandler().post(() -> {
            notifyUserOffline(uid);
        });

        if (utilsBase.getUserType() == 0) {
            return;
        }

        runOnUiThread(() -> {
            resetAndRefresh();
        });
    }

    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
        Log.d(TAG, "用户离开: " + stats.totalDuration);

        // Only the event is forwarded, and the duration is just logged.
        utilsBase.getHandler().post(new Runnable() {
            @Override
            public void run() {
                utilsBase.getMethodChannel().invokeMethod("onLeaveSuccess", 0);
            }
        });
    }

    @Override
    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
        // Remote audio state 0 is reported as stopAudio and state 1 as startAudio, while other
        // states are not forwarded.
        if (state == 0) {
            utilsBase.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    utilsBase.getMethodChannel().invokeMethod("stopAudio", uid);
                }
            });
        } else if (state == 1) {
            utilsBase.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    utilsBase.getMethodChannel().invokeMethod("startAudio", uid);
                }
            });
        }
    }

    @Override
    public void onTokenPrivilegeWillExpire(String token) {
        // Flutter is asked to renew the token, and the token passed in is not used.
        utilsBase.getHandler().post(new Runnable() {
            @Override
            public void run() {
                utilsBase.getMethodChannel().invokeMethod("onRewToken", 0);
            }
        });
    }

    @Override
    public void onError(int err) {
        // 109 / 110：token 过期或无效
        if (err == 109 || err == 110) {
            utilsBase.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    utilsBase.getMethodChannel().invokeMethod("errToken", 0);
                }
            });
        }
    }

    @Override
    public void onChannelMediaRelayStateChanged(int state, int code) {
        Log.i(TAG,"onMethodCall Channel media relay state changed, State: " + state + ", Code: " + code);
        // A running relay applies stream preset 1, state 3 asks the controller to schedule a
        // relay, and other states are only logged.
        if (state == Constants.RELAY_STATE_RUNNING) {
            utilsBase.getStreamingController().applyStreamPreset(1);
        } else if (state == 3) {
            utilsBase.getStreamingController().scheduleRelay();
        }
    }

    @Override
    public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
        Log.i(TAG,"onMethodCall Channel media relay state changed, State: " + elapsed);

        // Moves onto the UI thread, where uidList and the versioned tasks are handled together
        // with the view work they drive.
        runOnUiThread(() -> onFirstRemoteFrame(uid));
    }

    @Override
    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
        Log.i(TAG, "onRemote视频状态变化: " + (uid & 0xFFFFFFFFL) + " 状态: " + state + " 原因: " + reason);

        // Branch order matters. A STARTING uid becomes the target only while none is set. STOPPED
        // is handled only for the pusher. Later STARTING events go to startTarVideoIfNeeded. For
        // example, with targetUid -1, uid 200 starting sets target 200, and uid 300 starting
        // afterwards only re-shows views.
        if (targetUid == -1 && state == Constants.REMOTE_VIDEO_STATE_STARTING) {
            runOnUiThread(() -> this.startTarVideo(uid));
        } else if (state == Constants.REMOTE_VIDEO_STATE_STOPPED && utilsBase.getUserType() == 1) {
            runOnUiThread(() -> this.stopTarVideo(uid));
        } else if (state == Constants.REMOTE_VIDEO_STATE_STARTING) {
            runOnUiThread(() -> this.startTarVideoIfNeeded(uid));
        }
    }

    // 开始接流
    public final void startTarVideo(int uid) {
        // The target is recorded for every user type, but views and Flutter are updated only when
        // userType is above 0.
        targetUid = uid;
        if (utilsBase.getUserType() > 0) {
            this.setViewVisibility(utilsBase.getLocalVideoView(), View.VISIBLE);
            // Binds the remote view through initRemoteView for the current userType before Flutter
            // is told the video started.
            initRemoteViewDefault(uid);
            utilsBase.setTargetVideoState(0);

            utilsBase.getMethodChannel().invokeMethod("startTarVideo", uid);
        }
    }

    // 结束接流
    public final void stopTarVideo(int uid) {
        // In PK the local view is hidden, otherwise the remote one. Target video state 1 then
        // marks the stream as stopped.
        if (utilsBase.isInPk()) {
            this.setViewVisibility(utilsBase.getLocalVideoView(), View.INVISIBLE);
        } else {
            this.setViewVisibility(utilsBase.getRemoteVideoView(), View.INVISIBLE);
        }
        utilsBase.getMethodChannel().invokeMethod("stopTarVideo", uid);

        utilsBase.setTargetVideoState(1);
    }

    /**
     * Shows the matching view again and clears a stopped state (1) back to 0, without rebinding
     * any canvas.
     */
    public final void startTarVideoIfNeeded(int uid) {
        if (utilsBase.getUserType() > 0) {
            if (utilsBase.isInPk()) {
                this.setViewVisibility(utilsBase.getLocalVideoView(), View.VISIBLE);
            } else {
                this.setViewVisibility(utilsBase.getRemoteVideoView(), View.VISIBLE);
            }
            if (utilsBase.getTargetVideoState() == 1) {
                utilsBase.setTargetVideoState(0);
            }

            utilsBase.getMethodChannel().invokeMethod("startTarVideo", uid);
        }
    }

    public final void notifyUserOffline(int uid) {
        utilsBase.getMethodChannel().invokeMethod("onUserOffline", uid);
    }

    // 设置当前View可见性
    public void setViewVisibility(TextureView view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    // 远程画面移除控制
    public final void removeRemoteViewIfNeeded() {
        // Only link mode 0 removes the remote container and returns the local view to full screen,
        // and other modes leave the layout as it is.
        if (utilsBase.getLinkMode() == 0) {
            if (utilsBase.getRemoteContainer() != null && utilsBase.getRemoteContainer().getParent() != null
                    && utilsBase.getRootContainer() != null) {
                utilsBase.getRootContainer().removeView(utilsBase.getRemoteContainer());
            }
            this.updateLocalLayout(1);
        }
    }

    /**
     * Builds or reuses the remote cover and name view inside the remote container. The container
     * itself is not attached to the root here.
     */
    public void initTargetView(String name, String url) {
        if (utilsBase.getRemoteCover() == null) {
            utilsBase.setRemoteCover(new ImageView(AppHolder.getInstance().getContext()));
        }

        // The cover is centred horizontally and raised above the middle by the offset. For
        // example, remote width 300 and cover width 100 give left 100, and height 400 with offset
        // 80 gives top 120.
        FrameLayout.LayoutParams coverLayoutParams = new FrameLayout.LayoutParams(utilsBase.getRemoteCoverWidth(), utilsBase.getRemoteCoverHeight());
        coverLayoutParams.leftMargin = (utilsBase.getRemoteWidth() - utilsBase.getRemoteCoverWidth()) / 2;
        coverLayoutParams.topMargin = utilsBase.getRemoteHeight() / 2 - utilsBase.getRemoteCoverOffset();
        utilsBase.getRemoteCover().setLayoutParams(coverLayoutParams);

        // An image is loaded only for a non-empty URL that differs from dstUrl, so an empty or
        // null URL keeps the previous image.
        if (!Objects.equals(url, "") && url != null) {
            if (!url.equals(dstUrl)) {
                dstUrl = url;
                loadImageInto(utilsBase.getRemoteCover(), url, utilsBase.getRemoteCoverWidth(), utilsBase.getRemoteCoverHeight(), true);
            }
        }

        // The name view and its centred layout are created once, and later calls only update text,
        // size and colour.
        if (utilsBase.getRemoteNameView() == null) {
            utilsBase.setRemoteNameView(new TextView(AppHolder.getInstance().getContext()));
            // 设置昵称的布局
            FrameLayout.LayoutParams nameLayoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            nameLayoutParams.gravity = Gravity.CENTER;
            utilsBase.getRemoteNameView().setLayoutParams(nameLayoutParams);
        }
        utilsBase.getRemoteNameView().setText(name);
        utilsBase.getRemoteNameView().setTextSize(TypedValue.COMPLEX_UNIT_PX, utilsBase.getRemoteTextSize());
        utilsBase.getRemoteNameView().setTextColor(Color.WHITE);
        // The name starts hidden, and this method does not make it visible.
        utilsBase.getRemoteNameView().setVisibility(View.INVISIBLE);

        if (utilsBase.getRemoteContainer() == null) {
            utilsBase.setRemoteContainer(new FrameLayout(AppHolder.getInstance().getContext()));
        }

        // Cover and name are attached only when they have no parent, so repeated calls do not add
        // them twice.
        if (utilsBase.getRemoteCover().getParent() == null) {
            utilsBase.getRemoteContainer().addView(utilsBase.getRemoteCover());
        }

        if (utilsBase.getRemoteNameView().getParent() == null) {
            utilsBase.getRemoteContainer().addView(utilsBase.getRemoteNameView());
        }

        // A black rounded background is rebuilt on every call.
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(15);
        shape.setColor(Color.BLACK);
        utilsBase.getRemoteContainer().setBackground(shape);
    }

    // 初始化本地视图
    public void initLocalView(String srcName, String srcUrl) {
        // Builds or reuses the local cover and name view. Only the pusher (userType 1) gets them
        // attached to the local container here.
        if (utilsBase.getLocalCover() == null) {
            utilsBase.setLocalCover(new ImageView(AppHolder.getInstance().getContext()));
        }

        // Same centring as the remote cover, measured against the full view size.
        FrameLayout.LayoutParams localLayoutParams = new FrameLayout.LayoutParams(utilsBase.getLocalCoverWidth(), utilsBase.getLocalCoverHeight());
        localLayoutParams.leftMargin = (utilsBase.getViewWidth() - utilsBase.getLocalCoverWidth()) / 2;
        localLayoutParams.topMargin = (utilsBase.getViewHeight() / 2) - utilsBase.getLocalCoverOffset();
        utilsBase.getLocalCover().setLayoutParams(localLayoutParams);

        // The image is loaded only for a non-empty URL that differs from the last srcUrl, and the
        // field is updated before the load starts.
        if (!Objects.equals(srcUrl, "") && srcUrl != null) {
            if (!srcUrl.equals(this.srcUrl)) {
                this.srcUrl = srcUrl;
                loadImageInto(utilsBase.getLocalCover(), srcUrl, utilsBase.getLocalCoverWidth(), utilsBase.getLocalCoverHeight(), true);
            }
        }

        // 圆形描边背景
        GradientDrawable foregroundDrawable = new GradientDrawable();
        // A transparent oval with a 10 px translucent white stroke and 10 px padding draws a ring
        // around the avatar.
        foregroundDrawable.setShape(GradientDrawable.OVAL);
        foregroundDrawable.setColor(Color.TRANSPARENT);
        foregroundDrawable.setStroke(10, Color.argb(90, 255, 255, 255)); // 设置描边颜色和粗细
        utilsBase.getLocalCover().setBackground(foregroundDrawable);
        utilsBase.getLocalCover().setPadding(10, 10, 10, 10);

        if (utilsBase.getLocalNameView() == null) {
            utilsBase.setLocalNameView(new TextView(AppHolder.getInstance().getContext()));
        }

        // 设置昵称的布局
        int coverBottom = localLayoutParams.topMargin + utilsBase.getLocalCoverHeight();
        FrameLayout.LayoutParams srcLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        srcLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        srcLayoutParams.topMargin = coverBottom + dpToPx(10);
        utilsBase.getLocalNameView().setLayoutParams(srcLayoutParams);
        utilsBase.getLocalNameView().setTextSize(TypedValue.COMPLEX_UNIT_PX, utilsBase.getLocalTextSize());
        utilsBase.getLocalNameView().setTextColor(Color.WHITE);
        utilsBase.getLocalNameView().setText(srcName);

        if (utilsBase.getLocalContainer() == null) {
            utilsBase.setLocalContainer(new FrameLayout(AppHolder.getInstance().getContext()));
        }

        if (utilsBase.getLocalCover().getParent() == null) {
            // Only the pusher attaches cover and name here. For other users, updateLocalLayout
            // attaches the cover and name.
            if (utilsBase.getUserType() == 1) {
                utilsBase.getLocalContainer().addView(utilsBase.getLocalCover());
            }
        }

        if (utilsBase.getLocalNameView().getParent() == null) {
            if (utilsBase.getUserType() == 1) {
                utilsBase.getLocalContainer().addView(utilsBase.getLocalNameView());
            }
        }

        // The three-stop left-to-right gradient replaces the container background on every call.
        GradientDrawable shape = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,  // 水平渐变
                new int[]{
                        Color.parseColor("#5c74cc"),
                        Color.parseColor("#6c6aca"),
                        Color.parseColor("#8160cc") // 结束颜色
                }
        );
        utilsBase.getLocalContainer().setBackground(shape);
    }

    // 初始化远端
    public void initRemoteView(boolean isMode, int uid) {
        // With isMode true, binding follows userType. 0 binds through initUserView, 1 lets the
        // play controller play the uid, 2 lays out by link mode and binds both canvases, and other
        // values do nothing.
        if (isMode) {
            try {
                int mode = utilsBase.getUserType();
                switch (mode) {
                    case 0:
                        this.initUserView(uid);
                        break;
                    case 1:
                        utilsBase.getPlayController().play(uid);
                        break;
                    case 2:
                        this.initRemoteMode();

                        if (utilsBase.getRtcEngine() != null) {
                            if (utilsBase.getLocalVideoView() != null) {
                                // For userType 2 the local canvas is rebound with the current
                                // render mode before the remote uid is attached to the remote
                                // view.
                                utilsBase.getRtcEngine().setupLocalVideo(new VideoCanvas(utilsBase.getLocalVideoView(), getRenderMode(), 0));
                            }
                        }

                        if (utilsBase.getRemoteVideoView() != null) {
                            if (utilsBase.getRtcEngine() != null) {
                                utilsBase.getRtcEngine().setupRemoteVideo(new VideoCanvas(utilsBase.getRemoteVideoView(), getRenderMode(), uid));
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                // Any failure is rethrown unchecked, so it propagates to whichever handler or
                // callback invoked this.
                throw new RuntimeException(e);
            }
        } else {
            // 重置布局为全尺寸
            try {
                // With isMode false, the local params are reset to full view size at the origin
                // and the container is animated there. The local side then goes full screen and
                // the remote side is removed.
                if (utilsBase.getLocalLayoutParams() != null) {
                    utilsBase.getLocalLayoutParams().topMargin = 0;
                    utilsBase.getLocalLayoutParams().leftMargin = 0;

                    utilsBase.getLocalLayoutParams().height = utilsBase.getViewHeight();
                    utilsBase.getLocalLayoutParams().width = utilsBase.getViewWidth();

                    utilsBase.getLocalContainer().setLayoutParams(utilsBase.getLocalLayoutParams());
                    utilsBase.getLocalContainer().requestLayout();

                    applyLayoutTransform(utilsBase.getLocalContainer(), utilsBase.getLocalLayoutParams().width, utilsBase.getLocalLayoutParams().height, 0, 0);
                }

                this.updateLocalLayout(1);  // 本地全屏
                updateRemoteLayout(3);  // 移除远端画面
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    // 初始化远端view
    public void initRemoteViewDefault(int uid) {
        // Shorthand for binding the given uid with isMode true.
        this.initRemoteView(true, uid);
    }

    public final void initUserView(int uid) {
        // During PK each side is rebound only when its uid changed since the last binding: the
        // local view renders srcUid and the remote view renders dstUid. For example, src 100 and
        // dst 200 bind both on the first call, and a second call with the same ids does nothing.
        if (utilsBase.getPkMode() > 0) {
            try {
                if (boundSrcUid != utilsBase.getSrcUid()) {
                    boundSrcUid = utilsBase.getSrcUid();
                    updateLocalLayout(2);

                    if (utilsBase.getRtcEngine() != null) {
                        utilsBase.getRtcEngine().setupRemoteVideo(new VideoCanvas(utilsBase.getLocalVideoView(), getRenderMode(), utilsBase.getSrcUid()));
                    } else {
                        Log.w(TAG, "RtcEngine is null in initUserView for srcUid");
                    }
                }

                if (boundDstUid != utilsBase.getDstUid()) {
                    boundDstUid = utilsBase.getDstUid();
                    updateRemoteLayout(2);

                    if (utilsBase.getRtcEngine() != null) {
                        utilsBase.getRtcEngine().setupRemoteVideo(new VideoCanvas(utilsBase.getRemoteVideoView(), getRenderMode(), utilsBase.getDstUid()));
                    } else {
                        Log.w(TAG, "RtcEngine is null in initUserView for dstUid");
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            // Outside PK, the bindings are forgotten, the local view goes full screen, the remote
            // view is removed, and the given uid is rendered into the local view.
            boundSrcUid = 0;
            boundDstUid = 0;

            updateLocalLayout(1);  // 全屏模式
            updateRemoteLayout(3);   // 视频移出布局

            Log.i(TAG, "o==========firstFrame============updateVideoUid=====1111=========-=-=te: " + boundSrcUid + "-=-=-=" + utilsBase.getSrcUid());
            if (utilsBase.getRtcEngine() != null) {
                utilsBase.getRtcEngine().setupRemoteVideo(new VideoCanvas(utilsBase.getLocalVideoView(), getRenderMode(), uid));
            } else {
                Log.w(TAG, "RtcEngine is null in initUserView for uid");
            }
        }
    }

    // 按连接模式初始化本地与远端布局
    public final void initRemoteMode() {
        try {
            // Link mode 0 shows only the local side full screen, and any other link mode uses the
            // split for both sides.
            if (utilsBase.getLinkMode() == 0) {
                updateLocalLayout(1);
                updateRemoteLayout(3);
                return;
            }
            updateLocalLayout(2);
            updateRemoteLayout(2);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // 远端画面布局：1 右侧，2 PK分屏，3 移除，4 预览小窗
    public void updateRemoteLayout(int tag) {
        // A repeated tag is skipped, except for the pusher, whose calls always rebuild. The tag is
        // stored before any work, even when the work later returns early.
        if (tag != dstLayoutMode || utilsBase.getUserType() == 1) {
            dstLayoutMode = tag;
            try {
                // Tag 3 tears down the remote side even while the layout is locked. The view is
                // shrunk to 40 px, detached and unbound from the engine, and then view and
                // container are dropped. Without a remote view, only the mode and flag change.
                if (tag == 3) {
                    utilsBase.setPkLayoutApplied(false);
                    if (utilsBase.getRemoteVideoView() != null) {
                        utilsBase.getRemoteLayoutParams().width = 40;
                        utilsBase.getRemoteLayoutParams().height = 40;

                        if (utilsBase.getRemoteVideoView() != null && utilsBase.getRemoteVideoView().getParent() != null
                                && utilsBase.getRemoteContainer() != null) {
                            utilsBase.getRemoteContainer().removeView(utilsBase.getRemoteVideoView());
                        }

                        if (utilsBase.getRtcEngine() != null) {
                            utilsBase.getRtcEngine().setupRemoteVideo(null);
                        }
                        utilsBase.getRemoteVideoView().setLayoutParams(utilsBase.getRemoteLayoutParams());
                        utilsBase.getRemoteVideoView().requestLayout();

                        utilsBase.setRemoteVideoView(null);

                        if (utilsBase.getRemoteContainer() != null && utilsBase.getRemoteContainer().getParent() != null
                                && utilsBase.getRootContainer() != null) {
                            utilsBase.getRootContainer().removeView(utilsBase.getRemoteContainer());
                        }

                        utilsBase.setRemoteContainer(null);
                        return;
                    }
                } else if (!utilsBase.isLayoutLocked()) {
                    if (utilsBase.getRemoteVideoView() == null) {
                        utilsBase.setRemoteVideoView(new TextureView(AppHolder.getInstance().getContext()));
                    }

                    if (utilsBase.getRemoteLayoutParams() == null) {
                        utilsBase.setRemoteLayoutParams(new FrameLayout.LayoutParams(utilsBase.getViewWidth(), utilsBase.getViewHeight()));
                    }

                    int left;
                    int top;
                    // Tag 1 gives the remote view the full width and positions it at left =
                    // viewWidth, just right of the visible area.
                    if (tag == 1) {
                        utilsBase.getRemoteLayoutParams().width = utilsBase.getViewWidth();
                        left = utilsBase.getViewWidth();
                        top = 0;
                    } else if (tag == 2) {
                        // Once the split is applied, tag 2 places the remote view in the right
                        // half of the PK area. For example, pkWidth 1080 gives width 540 at left
                        // 540 and top pkTop. In link mode 0 it returns without changes.
                        if (utilsBase.isPkLayoutApplied()) {
                            if (utilsBase.getLinkMode() == 0) {
                                return;
                            }
                            utilsBase.getRemoteLayoutParams().width = utilsBase.getPkWidth() / 2;
                            left = utilsBase.getPkWidth() / 2;
                            top = utilsBase.getPkTop();
                            utilsBase.getRemoteLayoutParams().height = utilsBase.getPkHeight();
                        } else {
                            // Before the split is applied, tag 2 keeps full size but offsets the
                            // view by the full width and height, placing it beyond the
                            // bottom-right corner.
                            utilsBase.getRemoteLayoutParams().width = utilsBase.getViewWidth();
                            utilsBase.getRemoteLayoutParams().height = utilsBase.getViewHeight();
                            left = utilsBase.getViewWidth();
                            top = utilsBase.getViewHeight();
                        }
                    } else if (tag == 4) {
                        // Tag 4 is a corner window. For example, view width 1080, remote width 300
                        // and right margin 30 give left 750 at the configured top margin.
                        utilsBase.getRemoteLayoutParams().width = utilsBase.getRemoteWidth();
                        utilsBase.getRemoteLayoutParams().height = utilsBase.getRemoteHeight();
                        left = utilsBase.getViewWidth() - utilsBase.getRemoteWidth() - utilsBase.getRemoteRightMargin();
                        top = utilsBase.getRemoteTopMargin();
                    } else {
                        left = 0;
                        top = 0;
                    }

                    if (utilsBase.getRemoteContainer() == null) {
                        utilsBase.setRemoteContainer(new FrameLayout(AppHolder.getInstance().getContext()));
                        // A newly created container for tags other than 4 gets placeholder params
                        // of half the local size, 400 px down and 20 px beyond the right edge.
                        // This reads the local layout params, so they must already exist.
                        if (tag != 4) {
                            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                                    utilsBase.getLocalLayoutParams().width / 2, utilsBase.getLocalLayoutParams().height / 2);
                            containerParams.topMargin = 400;
                            containerParams.leftMargin = utilsBase.getViewWidth() + 20;
                            utilsBase.getRemoteContainer().setLayoutParams(containerParams);
                        }
                    }

                    // Tag 4 sizes and positions the container directly instead of animating it.
                    if (tag == 4) {
                        utilsBase.getRemoteVideoView().setLayoutParams(utilsBase.getRemoteLayoutParams());
                        utilsBase.getRemoteVideoView().requestLayout();
                        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                                utilsBase.getRemoteLayoutParams().width, utilsBase.getRemoteLayoutParams().height);
                        containerParams.topMargin = top;
                        containerParams.leftMargin = left;
                        utilsBase.getRemoteContainer().setLayoutParams(containerParams);
                    }

                    if (utilsBase.getRemoteCover() == null) {
                        utilsBase.setRemoteCover(new ImageView(AppHolder.getInstance().getContext()));
                    }

                    // For tags other than 4, the cover shows the target bitmap when present,
                    // otherwise the target URL is loaded once per distinct value. Load errors are
                    // printed and do not stop the layout.
                    if (tag != 4) {
                        // 设置背景
                        try {
                            if (utilsBase.getTargetBitmap() != null) {
                                utilsBase.getRemoteCover().setImageBitmap(utilsBase.getTargetBitmap());
                            } else if (utilsBase.getTargetUrl() != null) {
                                utilsBase.getRemoteCover().setScaleType(ImageView.ScaleType.CENTER_CROP);
                                if (!TextUtils.isEmpty(utilsBase.getTargetUrl()) && !utilsBase.getTargetUrl().equals(dstUrl)) {
                                    dstUrl = utilsBase.getTargetUrl();
                                    loadImageInto(utilsBase.getRemoteCover(), utilsBase.getTargetUrl(),
                                            utilsBase.getRemoteLayoutParams().width, utilsBase.getRemoteLayoutParams().height, false);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        utilsBase.getRemoteCover().setLayoutParams(utilsBase.getRemoteLayoutParams());

                        if (utilsBase.getRemoteNameView() == null) {
                            utilsBase.setRemoteNameView(new TextView(AppHolder.getInstance().getContext()));
                        }
                        // 设置昵称的布局
                        FrameLayout.LayoutParams nameLayoutParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        nameLayoutParams.gravity = Gravity.CENTER;
                        utilsBase.getRemoteNameView().setLayoutParams(nameLayoutParams);
                        utilsBase.getRemoteNameView().setTextSize(TypedValue.COMPLEX_UNIT_PX, utilsBase.getFontSize());
                        utilsBase.getRemoteNameView().setTextColor(Color.WHITE);
                    }

                    // Cover and name are attached only when the width is above 40 px, the size tag
                    // 3 uses for a removed view.
                    if (utilsBase.getRemoteCover().getParent() == null && utilsBase.getRemoteLayoutParams().width > 40) {
                        utilsBase.getRemoteContainer().addView(utilsBase.getRemoteCover());
                        utilsBase.getRemoteContainer().addView(utilsBase.getRemoteNameView());
                    }

                    // The video view is wrapped in a transparent CardView. Its corners are rounded
                    // at 15 only for the pusher in link mode 0, and the card is stored as the
                    // remote parent.
                    if (utilsBase.getRemoteVideoView().getParent() == null) {
                        CardView cardView = new CardView(AppHolder.getInstance().getContext());
                        cardView.setCardBackgroundColor(Color.TRANSPARENT);
                        cardView.setLayoutParams(new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        if (utilsBase.getLinkMode() == 0 && utilsBase.getUserType() == 1) {
                            cardView.setRadius(15.0F);
                        } else {
                            cardView.setRadius(0.0F);
                        }
                        cardView.addView(utilsBase.getRemoteVideoView());
                        utilsBase.setRemoteParent(cardView);
                        utilsBase.getRemoteContainer().addView(cardView);
                    }

                    // The container is attached to the root only once, so later calls reuse it.
                    if (utilsBase.getRemoteContainer().getParent() == null) {
                        utilsBase.getRootContainer().addView(utilsBase.getRemoteContainer());
                    }

                    // Every tag but 4 animates the container to the computed size and position.
                    // This step is skipped if the video view never got a parent.
                    if (tag != 4 && utilsBase.getRemoteVideoView().getParent() != null) {
                        Log.i(TAG, "=====remote===getRemoteVideo==========: " + utilsBase.getRemoteVideoView().getParent());
                        applyLayoutTransform(utilsBase.getRemoteContainer(), utilsBase.getRemoteLayoutParams().width,
                                utilsBase.getRemoteLayoutParams().height, left, top);
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    // 本地画面布局：1 全屏，2 PK分屏
    public void updateLocalLayout(int tag) {
        // Skipped while the layout is locked, or when the tag repeats for anyone but the pusher.
        if (!utilsBase.isLayoutLocked() && (tag != srcLayoutMode || utilsBase.getUserType() == 1)) {
            srcLayoutMode = tag;

            try {
                if (utilsBase.getLocalVideoView() == null) {
                    utilsBase.setLocalVideoView(new TextureView(AppHolder.getInstance().getContext()));
                }

                if (utilsBase.getLocalLayoutParams() == null) {
                    utilsBase.setLocalLayoutParams(new FrameLayout.LayoutParams(utilsBase.getViewWidth(), utilsBase.getViewHeight()));
                }

                int top;
                // Tag 1 is full view size at the top. Tag 2, once the split is applied, takes half
                // the PK width for PK layout type 1 (for example 1080 becomes 540) or the full
                // width otherwise, at pkTop. Any other case keeps the size at top 0.
                if (tag == 1) {
                    utilsBase.getLocalLayoutParams().height = utilsBase.getViewHeight();
                    utilsBase.getLocalLayoutParams().width = utilsBase.getViewWidth();
                    top = 0;
                } else if (tag == 2 && utilsBase.isPkLayoutApplied()) {
                    if (utilsBase.getPkLayoutType() == 1) {
                        utilsBase.getLocalLayoutParams().width = utilsBase.getPkWidth() / 2;
                    } else {
                        utilsBase.getLocalLayoutParams().width = utilsBase.getPkWidth();
                    }
                    top = utilsBase.getPkTop();
                    utilsBase.getLocalLayoutParams().height = utilsBase.getPkHeight();
                } else {
                    top = 0;
                }

                // Margins are zeroed because position is applied as a translation by
                // applyLayoutTransform, not through margins.
                utilsBase.getLocalLayoutParams().topMargin = 0;
                utilsBase.getLocalLayoutParams().leftMargin = 0;
                if (utilsBase.getLocalContainer() == null) {
                    utilsBase.setLocalContainer(new FrameLayout(AppHolder.getInstance().getContext()));
                }

                // The container's params are reset to full view size on every call, and only the
                // animation below changes its size.
                FrameLayout.LayoutParams itemFrameLayoutParams = new FrameLayout.LayoutParams(utilsBase.getViewWidth(), utilsBase.getViewHeight());
                itemFrameLayoutParams.topMargin = 0;
                itemFrameLayoutParams.leftMargin = 0;
                utilsBase.getLocalContainer().setLayoutParams(itemFrameLayoutParams);
                utilsBase.getLocalContainer().requestLayout();

                if (utilsBase.getLocalCover() == null) {
                    utilsBase.setLocalCover(new ImageView(AppHolder.getInstance().getContext()));
                }

                // Only non-pushers get an avatar cover: the bitmap if present, otherwise the self
                // URL loaded once per distinct value. The cover takes the local params.
                if (utilsBase.getUserType() != 1) {
                    // 设置背景
                    try {
                        if (utilsBase.getSelfBitmap() != null) {
                            utilsBase.getLocalCover().setImageBitmap(utilsBase.getSelfBitmap());
                        } else {
                            utilsBase.getLocalCover().setScaleType(ImageView.ScaleType.CENTER_CROP);

                            // 从URL加载
                            if (!TextUtils.isEmpty(utilsBase.getSelfUrl()) && !utilsBase.getSelfUrl().equals(this.srcUrl)) {
                                this.srcUrl = utilsBase.getSelfUrl();
                                loadImageInto(utilsBase.getLocalCover(), utilsBase.getSelfUrl(),
                                        utilsBase.getLocalLayoutParams().width, utilsBase.getLocalLayoutParams().height, false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    utilsBase.getLocalCover().setLayoutParams(utilsBase.getLocalLayoutParams());
                }

                if (utilsBase.getLocalNameView() == null) {
                    utilsBase.setLocalNameView(new TextView(AppHolder.getInstance().getContext()));
                }

                Log.i(TAG, "=============initLocalView============: " + utilsBase.getPkMode() + ", ====: " + top);
                // The container is animated only in PK with a positive top. A later tag-1 call
                // therefore does not animate it back, and initRemoteView(false) does that step.
                if (utilsBase.getPkMode() > 0 && top > 0) {
                    applyLayoutTransform(utilsBase.getLocalContainer(), utilsBase.getLocalLayoutParams().width,
                            utilsBase.getLocalLayoutParams().height, 0, top);
                }

                // The video view is added before the cover and name, so cover and name are drawn
                // above the video.
                if (utilsBase.getLocalVideoView().getParent() == null) {
                    utilsBase.getLocalContainer().addView(utilsBase.getLocalVideoView());  // 渲染
                }

                if (utilsBase.getLocalCover().getParent() == null && utilsBase.getUserType() != 1) {
                    utilsBase.getLocalContainer().addView(utilsBase.getLocalCover());
                }

                if (utilsBase.getLocalContainer().getParent() == null) {
                    // The local container is attached to the root once, and later calls reuse it.
                    utilsBase.getRootContainer().addView(utilsBase.getLocalContainer());
                }

                // Name view styling and attachment, like the cover, apply only to non-pushers.
                if (utilsBase.getUserType() != 1) {
                    // 设置昵称的布局
                    FrameLayout.LayoutParams srcLayoutParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    srcLayoutParams.gravity = Gravity.CENTER;
                    utilsBase.getLocalNameView().setLayoutParams(srcLayoutParams);
                    utilsBase.getLocalNameView().setTextSize(TypedValue.COMPLEX_UNIT_PX, utilsBase.getFontSize());
                    utilsBase.getLocalNameView().setTextColor(Color.WHITE);
                }

                if (utilsBase.getLocalNameView().getParent() == null && utilsBase.getUserType() != 1) {
                    utilsBase.getLocalContainer().addView(utilsBase.getLocalNameView());
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Brings the remote cover to the front and hides the remote video. For non-pushers the local
     * side gets the same treatment. Both visibility flags are set so that later fade-outs run
     * again.
     */
    public void showCoverImmediately() {
        try {
            if (utilsBase == null) {
                Log.e(TAG, "showCoverImmediately: _utilsBase is null");
                return;
            }

            // 立即显示远端封面
            ImageView srcCoverView = utilsBase.getRemoteCover();
            if (srcCoverView != null) {
                srcCoverView.setVisibility(View.VISIBLE);
                srcCoverView.bringToFront();
                srcCoverVisible = true;
            }

            // 直接隐藏远端预览
            View srcVideoView = utilsBase.getRemoteVideoView();
            if (srcVideoView != null) {
                srcVideoView.setVisibility(View.INVISIBLE);
            }

            if (utilsBase.getUserType() != 1) {
                // 立即显示本地封面
                ImageView dstCoverView = utilsBase.getLocalCover();
                if (dstCoverView != null) {
                    dstCoverView.setVisibility(View.VISIBLE);
                    dstCoverView.bringToFront();
                    dstCoverVisible = true;
                }

                // 直接隐藏本地预览
                View dstVideoView = utilsBase.getLocalVideoView();
                if (dstVideoView != null) {
                    dstVideoView.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in showCoverImmediately: " + e.getMessage(), e);
        }
    }

    /**
     * Returns null when the arguments are not a HashMap, after logging, so callers reading keys
     * from the result must first check for null.
     */
    public final Map getArgumentsMap(MethodCall methodCall) {
        Map map = null;
        try {
            map = (HashMap) methodCall.arguments;
        } catch (ClassCastException e) {
            Log.e(TAG, "Parameter type mismatch", e);
        }
        return map;
    }

    /**
     * Only 30 and 24 are kept, and every other value, including 0 or 60, maps to 15 fps.
     */
    public VideoEncoderConfiguration.FRAME_RATE toFrameRate(int fps) {
        switch (fps) {
            case 30:
                return VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30;
            case 24:
                return VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_24;
            default:
                return VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15;
        }
    }

    /**
     * Any existing engine is destroyed first, and the new one is created with the global event
     * handler from AppHolder.
     */
    public final int initEngine(String appKey, int width, int height, int fps) {
        if (utilsBase.getRtcEngine() != null) {
            RtcEngine.destroy();
        }

        try {
            // A creation exception is rethrown unchecked, so the initKit call fails instead of
            // replying.
            utilsBase.setRtcEngine(RtcEngine.create(AppHolder.getInstance().getContext(), appKey, AppHolder.getInstance().getRtcEventHandler()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Returns 0 when creation yields no engine, and 1 after the setup below.
        if (utilsBase.getRtcEngine() == null) {
            return 0;
        }

        // Passes a raw engine parameter string before video is enabled.
        utilsBase.getRtcEngine().setParameters("{\"che.video.android_texture.copy_enable\": false}");

        utilsBase.getRtcEngine().enableVideo();    // enable video mode

        // Encoder size and fps are stored before startLocalPreview, which runs next and can use
        // them.
        utilsBase.setVideoWidth(width);
        utilsBase.setVideoHeight(height);
        utilsBase.setVideoFps(fps);

        utilsBase.getStreamingController().startLocalPreview();

        utilsBase.getRtcEngine().setDefaultAudioRoutetoSpeakerphone(true);    // 音频默认打开外放

        // 推流端且不是前置摄像头时，延时切换摄像头
        if (!utilsBase.isFrontCamera() && utilsBase.getUserType() == 1) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    utilsBase.setFrontCamera(true);
                    if (utilsBase.getRtcEngine() != null) {
                        utilsBase.getRtcEngine().switchCamera();
                    } else {
                        Log.w(TAG, "RtcEngine is null in initConfig switchCamera");
                    }
                }
            }, 350);
        }
        return 1;
    }

    // 延迟执行带房间版本号的任务
    public final void postVersionedTask(long version, Runnable task, long delayMillis) {
        // The wrapper checks the version only at run time. It is kept in pendingTasks so
        // cancelAllTasks can remove it before it fires.
        Runnable versionedTask = () -> runVersionedTask(version, task);

        synchronized (pendingTasks) {
            pendingTasks.add(versionedTask);
        }

        utilsBase.getHandler().postDelayed(versionedTask, delayMillis);
    }

    // 版本号一致时才执行任务
    public final void runVersionedTask(long version, Runnable task) {
        // A task whose version no longer matches is skipped with a warning and does not run.
        if (isVersionCurrent(version)) {
            task.run();
        } else {
            Log.w(TAG, "Skipping task execution due to room version mismatch");
        }
        synchronized (pendingTasks) {
            pendingTasks.remove(this);
        }
    }

    public final boolean isVersionCurrent(long version) {
        // Compares under the same lock nextVersion uses, so a concurrent increment is either fully
        // seen or not at all.
        synchronized (versionLock) {
            return version == roomVersion;
        }
    }

    // 重置远端布局标志
    public void resetPkCounter() {
        // Clearing the remote mode makes the next updateRemoteLayout rebuild even with the same
        // tag.
        dstLayoutMode = 0;
    }

    // 重置为PK布局
    public final void resetRemoteLayout() {
        // Each mode is cleared just before its call, so both sides rebuild as split even if they
        // were already in mode 2.
        srcLayoutMode = 0;
        updateLocalLayout(2);

        dstLayoutMode = 0;
        updateRemoteLayout(2);
    }

    // 重置并刷新
    public final void resetAndRefresh() {
        // Clears the target so the next STARTING video goes through startTarVideo again, then
        // removes the remote view if link mode is 0.
        targetUid = -1;
        removeRemoteViewIfNeeded();
    }

    public final void shutdownScheduler(ScheduledExecutorService scheduler) {
        // Clears the resizing flag and then shuts the one-shot scheduler down.
        utilsBase.setResizing(false);
        scheduler.shutdown();
    }

    // 恢复本地视图尺寸
    public void resetLocalLayout() {
        // Does nothing when there is no local view. Otherwise resizing is set to true and cleared
        // again after about 1 s by a one-shot scheduler that also shuts itself down.
        if (utilsBase.getLocalVideoView() != null) {
            utilsBase.setResizing(true);

            ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
            // Bindings are forgotten so the next initUserView rebinds both sides.
            boundSrcUid = 0;
            boundDstUid = 0;

            scheduler.schedule(() -> shutdownScheduler(scheduler), 1, TimeUnit.SECONDS);

            // The local view and its container are set 2 px larger than the view in each
            // direction. For example, 1080x1920 becomes 1082x1922.
            utilsBase.getLocalLayoutParams().height = utilsBase.getViewHeight() + 2;
            utilsBase.getLocalLayoutParams().width = utilsBase.getViewWidth() + 2;
            utilsBase.getLocalLayoutParams().topMargin = 0;
            utilsBase.getLocalLayoutParams().leftMargin = 0;
            // 首先调整渲染视图大小和位置
            utilsBase.getLocalVideoView().setLayoutParams(utilsBase.getLocalLayoutParams());
            utilsBase.getLocalVideoView().requestLayout();

            FrameLayout.LayoutParams localLayoutParams = new FrameLayout.LayoutParams(utilsBase.getLocalLayoutParams().width, utilsBase.getLocalLayoutParams().height);
            localLayoutParams.topMargin = 0;
            localLayoutParams.leftMargin = 0;
            utilsBase.getLocalContainer().setLayoutParams(localLayoutParams);
        }
    }

    // dp转px
    public static int dpToPx(float dp) {
        // Multiplies by display density and rounds. For example, 10 dp at density 2.75 is 27.5,
        // which rounds to 28 px.
        return Math.round(dp * AppHolder.getInstance().getContext().getResources().getDisplayMetrics().density);
    }

    // 带过渡动画的布局变化
    public void animateView(final View view, final int width, final int height, final int x, final int y) {
        // 检查是否已释放
        synchronized (releaseLock) {
            // After release, no layout change is applied at all.
            if (released) return;
        }

        // Counted before any early return, and each exit path below lowers it again.
        animatingCount++;

        try {
            // A view without a parent cannot be animated, so the call is dropped.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent == null) {
                animatingCount--;
                return;
            }

            // 低内存模式跳过动画
            if (isLowMemory()) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = width;
                params.height = height;
                view.setLayoutParams(params);
                view.setTranslationX(x - view.getLeft());
                view.setTranslationY(y - view.getTop());
                animatingCount--;
                return;
            }

            final ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);

            // The translation is the target minus the laid-out position. For example, x 540 with
            // left 0 gives 540.
            int translationX = x - view.getLeft();
            int translationY = y - view.getTop();
            view.setTranslationX(translationX);
            view.setTranslationY(translationY);

            // A 150 ms decelerating bounds change animates the change applied after
            // beginDelayedTransition.
            Transition transition = new ChangeBounds();
            transition.setDuration(150);
            transition.setInterpolator(new DecelerateInterpolator());

            transition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    // The count is lowered on end and on cancel. A normal end also runs a cleanup
                    // when memory is low.
                    animatingCount--;
                    // 动画结束后检查内存
                    if (isLowMemory()) {
                        performMemoryCleanup();
                    }
                }

                @Override
                public void onTransitionStart(Transition transition) {}

                @Override
                public void onTransitionCancel(Transition transition) {
                    animatingCount--;
                }

                @Override
                public void onTransitionPause(Transition transition) {}

                @Override
                public void onTransitionResume(Transition transition) {}
            });

            // Size and translation are set again after the transition begins, so the transition
            // sees these values as the change to animate.
            TransitionManager.beginDelayedTransition(parent, transition);
            view.setLayoutParams(params);
            view.setTranslationX(x - view.getLeft());
            view.setTranslationY(y - view.getTop());

        } catch (Exception e) {
            Log.e(TAG, "Animation error: " + e.getMessage());
            animatingCount--;
        }
    }

    // 加入转发房间
    public final boolean joinRtmp(String channel, String token, int uid, String url) {
        // Returns startPush's boolean, and joinChannel maps it to its 0 or 1 reply.
        Log.i(TAG, "o==========firstFrame============updateVideoUid=====33333=========-=-=te: " + channel);
        return utilsBase.getStreamingController().startPush(token, channel, uid, url);
    }

    // 通过图片缓存管理器加载图片
    public final void loadImageInto(ImageView view, String url, int width, int height, boolean isSrc) {
        // 检查是否已释放
        synchronized (releaseLock) {
            // Loads are skipped after release, for a null view or for an empty URL.
            if (released || view == null || TextUtils.isEmpty(url)) return;
        }

        if (imageCacheManager != null) {
            // The last argument is 8 for the local cover load (isSrc) and 5 otherwise. Only the
            // local and remote covers are then tracked.
            imageCacheManager.loadImage(view, url, width, height, isSrc, isSrc ? 8 : 5);

            // 跟踪弱引用
            trackWeakView(view);
        } else {
            // Without the image session, a placeholder is shown instead of the URL.
            Log.e(TAG, "ImageCacheManager is not initialized");
            this.setDefaultImage(view, isSrc); // 兜底方案
        }
    }

    // 设置默认图片
    public final void setDefaultImage(ImageView view, boolean isSrc) {
        // Falls back to a transparent drawable if the shared placeholder could not be built, and
        // errors are only logged.
        try {
            Drawable defaultImage = getDefaultDrawable();

            if (defaultImage != null) {
                view.setImageDrawable(defaultImage);
            } else {
                view.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to set default image: " + e.getMessage());
        }
    }

    // 跟踪弱引用
    public final void trackWeakView(ImageView view) {
        // Only the current local or remote cover is tracked, and other image views are ignored.
        if (view == utilsBase.getLocalCover()) {
            srcViewRef = new WeakReference<>(view);
        } else if (view == utilsBase.getRemoteCover()) {
            dstViewRef = new WeakReference<>(view);
        }
    }

    // 获取复用的默认 Drawable
    public final Drawable getDefaultDrawable() {
        // Built once and then reused, so the same Drawable instance is shared by every view that
        // shows the placeholder.
        if (defaultDrawable == null) {
            try {
                GradientDrawable placeholder = new GradientDrawable();
                placeholder.setShape(GradientDrawable.OVAL);
                placeholder.setColor(Color.parseColor("#E0E0E0"));
                placeholder.setStroke(2, Color.parseColor("#CCCCCC"));
                defaultDrawable = placeholder;
            } catch (Exception e) {
                Log.e(TAG, "Failed to create default drawable: " + e.getMessage());
            }
        }
        return defaultDrawable;
    }

    // 通知Flutter端内存不足
    public final void onLowMemoryInvoke() {
        // Tells Flutter memory is low, with no arguments.
        utilsBase.getMethodChannel().invokeMethod("onLowMemory", null);
    }

    // 应用布局变化，相同参数时跳过
    public final void applyLayoutTransform(final View view, int width, int height, int transX, int transY) {
        // After release, the transform is dropped.
        synchronized (releaseLock) {
            if (released) return;
        }

        WeakReference<View> currentViewRef = lastViewRef;

        View currentViewObj = currentViewRef != null ? currentViewRef.get() : null;

        // An identical request for the same view is skipped, comparing against the last recorded
        // animation.
        if (view == currentViewObj &&
                width == lastWidth &&
                height == lastHeight &&
                transX == lastTranslateX &&
                transY == lastTranslateY) {
            return;
        }

        // With two or more animations running, the change is applied directly and is not recorded,
        // so the same request later can still animate.
        if (animatingCount >= 2) { // 动画数已达上限，直接设置
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
            view.setTranslationX(transX - view.getLeft());
            view.setTranslationY(transY - view.getTop());
            return;
        }

        // The target is recorded before animating, so a repeat during the animation is skipped.
        lastViewRef = new WeakReference<>(view);
        lastWidth = width;
        lastHeight = height;
        lastTranslateX = transX;
        lastTranslateY = transY;

        this.animateView(view, width, height, transX, transY);
    }

    public final void onFirstFrameDst(long version) {
        // The peer's first frame is reported to Flutter. The remote cover fades 300 ms later if
        // the room has not changed.
        utilsBase.getMethodChannel().invokeMethod("firstFrame", utilsBase.getDstUid());

        postVersionedTask(version, () -> fadeOutSrcCover(), 300);
    }

    public final void hideSrcCover() {
        // Alpha is restored to 1 after hiding, so the next time the cover is shown it is fully
        // opaque.
        if (utilsBase.getRemoteCover() != null) {
            utilsBase.getRemoteCover().setVisibility(View.INVISIBLE);
            utilsBase.getRemoteCover().setAlpha(1f);
        }
        srcCoverVisible = false;
    }

    public final void fadeOutSrcCover() {
        // The remote cover fades over 200 ms only while it is marked visible, and hideSrcCover
        // runs at the end.
        if (utilsBase.getRemoteCover() != null && srcCoverVisible) {
            utilsBase.getRemoteCover().animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction(() -> hideSrcCover())
                    .start();
        }
    }

    public final void onFirstFrameSrc(long version) {
        // The source's first frame is reported to Flutter, and the local cover is then faded and
        // reset.
        utilsBase.getMethodChannel().invokeMethod("firstFrame", utilsBase.getSrcUid());
        Log.i(TAG, "o==========first Frame============updateVideoUid==============-=-=te: " + utilsBase.getSrcUid());

        if (utilsBase.getLocalCover() != null) {
            Log.i(TAG, "--methodCall.arguments-- play -111111---" + utilsBase.getSrcUid());

            // The fade is versioned, but the foreground and text are cleared right away.
            postVersionedTask(version, () -> fadeOutDstCover(), 300);

            // 恢复初始状态
            utilsBase.getLocalCover().setForeground(null);
            utilsBase.getLocalNameView().setText("");
            // In PK with a relay URL other than the empty string (null also qualifies), the stream
            // player is stopped and dropped.
            if (utilsBase.getStreamPlayer() != null && utilsBase.getPkMode() != 0 && !Objects.equals(utilsBase.getRelayUrl(), "")) {
                utilsBase.getStreamPlayer().stopPlayback();
                utilsBase.setStreamPlayer(null);
            }
        }
    }

    public final void hideDstCover() {
        // Mirrors hideSrcCover for the local cover, restoring alpha and clearing its flag.
        if (utilsBase.getLocalCover() != null) {
            utilsBase.getLocalCover().setVisibility(View.INVISIBLE);
            utilsBase.getLocalCover().setAlpha(1f);
        }

        dstCoverVisible = false;
    }

    public final void fadeOutDstCover() {
        // The local cover fades over 200 ms only while marked visible, and hideDstCover runs at
        // the end.
        if (utilsBase.getLocalCover() != null && dstCoverVisible) {
            utilsBase.getLocalCover().animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction(() -> hideDstCover())
                    .start();
        }
    }

    // 可用内存是否低于50MB
    public final boolean isLowMemory() {
        // Headroom is max minus used heap. For example, max 256 MB, total 200 MB and free 20 MB
        // give used 180 MB and headroom 76 MB, which is not low.
        final Runtime runtime = Runtime.getRuntime();
        final long maxMemory = runtime.maxMemory();
        final long totalMemory = runtime.totalMemory();
        final long freeMemory = runtime.freeMemory();
        final long usedMemory = totalMemory - freeMemory;
        return (maxMemory - usedMemory) < (50 * 1024 * 1024); // 50MB阈值
    }

    /**
     * 内存紧急处理
     */
    public final void onCriticalMemory() {
        // Only running animators are cancelled, but the list is emptied entirely.
        Log.e(TAG, "Critical memory detected!");

        // 取消所有动画
        synchronized (animators) {
            for (Animator anim : animators) {
                if (anim != null && anim.isRunning()) {
                    anim.cancel();
                }
            }
            animators.clear();
        }

        // 清理图片缓存
        if (imageCacheManager != null) {
            imageCacheManager.clearMemory();
        }

        // 清理弱引用
        if (srcViewRef != null) {
            srcViewRef.clear();
        }
        if (dstViewRef != null) {
            dstViewRef.clear();
        }

        // 清空URL
        srcUrl = "";
        dstUrl = "";

        // 通知Flutter端
        if (utilsBase.getMethodChannel() != null) {
            utilsBase.getHandler().post(() -> onLowMemoryInvoke());
        }
    }

    /**
     * 执行内存清理
     */
    public final void performMemoryCleanup() {
        // Uses the application context for Glide. clearMemory must run on the main thread, where
        // the transition-end callback that calls this runs.
        try {
            // 清理 Glide 缓存
            Glide.get(AppHolder.getInstance().getContext().getApplicationContext()).clearMemory();

            // 取消并移除动画
            synchronized (animators) {
                // Every animator is cancelled and removed through the iterator, so the list is
                // safely emptied while it is walked.
                for (Iterator<Animator> it = animators.iterator(); it.hasNext();) {
                    Animator anim = it.next();
                    if (anim != null) {
                        anim.cancel();
                    }
                    it.remove();
                }
            }

            if (imageCacheManager != null) {
                imageCacheManager.trimMemory();
            }

            // 触发 GC
            System.gc();
            System.runFinalization();

            Log.d(TAG, "Memory cleanup completed");
        } catch (Exception e) {
            Log.e(TAG, "Error during memory cleanup: " + e.getMessage());
        }
    }
}
