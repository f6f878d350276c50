/*
 * Hosts SVGA, VAP and WebP gift animations for Flutter inside one FrameLayout, driven by a method
 * channel whose name ends with this view's id. Each play call builds a player, stores it in a
 * per-type map under an id from a static counter, starts it and returns the id to Dart; stop calls
 * look that id up, remove the entry and release the player. Completion callbacks hop to the main
 * thread and send "svgaComplete", "vapComplete" or "webpComplete" with the id. The constructor
 * writes context, id and messenger into static GiftConfig fields, so the most recently built
 * view's values are what later creations read. On dispose the view stops taking calls, hides
 * itself and releases everything one frame later.
 */
package com.example.flutter_gift_plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.qgame.animplayer.AnimConfig;
import com.tencent.qgame.animplayer.AnimView;
import com.tencent.qgame.animplayer.inter.IAnimListener;
import com.tencent.qgame.animplayer.util.ScaleType;

import fresco.FrescoHelper;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import common.GiftConfig;
import common.MainThreadExecutor;

public class SuperLiveGiftView implements PlatformView, MethodChannel.MethodCallHandler {
    public static final String TAG = "SuperLiveGiftView";

    /**
     * Holds only the AnimView from the most recent playVap; stopVap acts on this field alone.
     */
    public AnimView vapView;



    /**
     * Live SVGA players keyed by id; guarded by synchronizing on the map itself, like the other
     * two maps.
     */
    public HashMap<Integer, ChannelManager> svgaPlayers = new HashMap<>();
    /**
     * Static, so ids keep growing across every instance in the process while each instance keeps
     * its own maps.
     */
    public static int svgaSeedId = 1;

    public HashMap<Integer, AnimView> vapViews = new HashMap<>();
    public static int vapSeedId = 1;
    public HashMap<Integer, WebpPlayer> webpPlayers=new HashMap<>();
    public static int webpSeedId = 1;
    public FrameLayout container;
    public MethodChannel channel;

    public Bitmap bitmap = null;
    public int viewId=-1;
    public Handler mainHandler;

    public SuperLiveGiftView(Context context, BinaryMessenger messenger, int id, Map<String, Object> params) {
        GiftConfig.context = context;
        GiftConfig.viewId = id;  // 保存viewId
        GiftConfig.messenger = messenger;
        Log.i(TAG, "SuperLiveGiftkit构造函数被调用，当前_seedID_svgaPlayer: " + svgaSeedId);
        Log.i(TAG, "当前_svgaPlayers大小: " + svgaPlayers.size());

        Log.i(TAG, "---- onMethodCall ----");
        mainHandler = new Handler(Looper.getMainLooper());
        container = new FrameLayout(GiftConfig.context);
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // With id 7 the channel is "super_live_gift_kit_7", so the Dart side must build the same
        // name to reach this view.
        channel = new MethodChannel(GiftConfig.messenger, "super_live_gift_kit_" + GiftConfig.viewId);
        channel.setMethodCallHandler(this);

        // Fresco初始化
        if (!FrescoHelper.isInitialized()) {
            FrescoHelper.initialize(GiftConfig.context);
            Log.i(TAG, "Fresco initialized in SuperLiveGiftkit");
        } else {
            Log.d(TAG, "Fresco already initialized, skipping");
        }
    }

    @Override
    public View getView() {
        return container;
    }

    /**
     * 释放所有播放器并清理视图
     */
    private void releaseAll() {
        Log.i(TAG, "释放礼物播放器资源开始");
       // Players are released before their views are detached from the container.
       releaseAllPlayers();
       clearViews();



        Log.i(TAG, "释放礼物播放器资源完成");
    }

    /**
     * 清理所有View和Handler引用
     */
    private void clearViews() {
        // 清理Handler消息队列
        if (mainHandler != null) {
            // Passing null drops every pending callback and message posted through this handler.
            mainHandler.removeCallbacksAndMessages(null);
        }

        // Detaches every child, including AnimViews that releaseAllPlayers only stopped.
        container.removeAllViews();

    }

    /**
     * 使用Choreographer在下一帧回调中再释放资源
     */
    @Override
    public void dispose() {
        Log.i(TAG, "🛡️ [ImageReader保护] dispose开始");
        // Detached first so no play or stop call can arrive while resources are being torn down.
        channel.setMethodCallHandler(null);

        // dispose前先隐藏View
        if (container != null) {
            // The container is hidden and made transparent so nothing more is drawn while release
            // waits for the next frame.
            container.setVisibility(View.GONE);
            container.setAlpha(0f);
            Log.i(TAG, "🛡️ [ImageReader保护] 视图已隐藏，等待raster线程完成");

            // 使用Choreographer在下一帧回调中释放
            try {
                // The callback runs once on the next frame; getInstance throws on a thread without
                // a Looper, which the catch turns into an immediate release.
                Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
                    @Override
                    public void doFrame(long frameTimeNanos) {
                        Log.i(TAG, "🛡️ [ImageReader保护] Choreographer帧回调，执行资源释放");
                        releaseAll();
                    }
                });
            } catch (Exception e) {
                // Choreographer异常时回退到直接释放
                Log.w(TAG, "🛡️ [ImageReader保护] Choreographer异常，回退到直接释放: " + e.getMessage());
                releaseAll();
            }
        } else {
            // With no container there is nothing to wait on, so release happens at once.
            releaseAll();
        }
        Log.i(TAG, "🛡️ [ImageReader保护] dispose结束");
    }

    public final ChannelManager createSvgaPlayer() {
        final ChannelManager player = new ChannelManager(GiftConfig.context,container);
        synchronized (svgaPlayers) {
            Log.i(TAG, "创建SVGA播放器前，当前_seedID_svgaPlayer值: " + svgaSeedId);
            // Post-increment: the first player gets id 1 and the counter moves to 2.
            int playerId = svgaSeedId++;
            player.playerId = playerId;
            Log.i(TAG, "创建SVGA播放器，分配ID: " + playerId + ", 下一个ID将是: " + svgaSeedId);
            Log.i(TAG, "当前播放器HashMap大小: " + svgaPlayers.size());
            svgaPlayers.put(playerId, player);
        }
        // Completion only notifies Dart; the player stays in svgaPlayers until stopSvga or
        // releaseAll removes it.
        player.setCallback(new ChannelManager.SvgaCallback() {
            @Override
            public void onComplete() {
                // MethodChannel calls must be made on the platform main thread, so the callback is
                // re-posted there.
                MainThreadExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        channel.invokeMethod("svgaComplete", player.playerId);
                    }
                });
            }
        });

        return player;
    }

    public final AnimView createVapView() {
        AnimView anim = new AnimView(GiftConfig.context);
        final int vapId;
        synchronized (vapViews) {
            // Pre-increment, unlike the other two creators: the first VAP id is 2 because the
            // counter starts at 1.
            vapSeedId++;
            vapId = vapSeedId;
            vapViews.put(vapSeedId, anim);
        }
        // CENTER_CROP fills the container and crops whatever overflows.
        anim.setScaleType(ScaleType.CENTER_CROP);
        anim.setAnimListener(new IAnimListener() {
            @Override
            public boolean onVideoConfigReady(AnimConfig animConfig) {
                return true;
            }

            @Override
            public void onVideoStart() {

            }

            @Override
            public void onVideoRender(int frameIndex, AnimConfig animConfig) {
            }

            @Override
            public void onVideoComplete() {
                // On completion the view notifies Dart, drops its map entry and detaches itself,
                // so a finished VAP needs no stop call.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        channel.invokeMethod("vapComplete", vapId);
                        synchronized (vapViews) {
                            vapViews.remove(vapId);
                        }
                        // Removes the view only while it is still attached.
                        if (anim.getParent() != null){
                            container.removeView(anim);
                        }
                    }
                });
            }

            @Override
            public void onVideoDestroy() {
            }

            @Override
            public void onFailed(int errorType, String errorMsg) {
                Log.e(TAG, "VAP播放失败: " + errorType + ", " + errorMsg);
            }
        });
        return anim;
    }

    public final WebpPlayer createWebpPlayer(){
        WebpPlayer player = new WebpPlayer(GiftConfig.context,container);
        synchronized (webpPlayers) {
            int playerId = webpSeedId++;
            player.playerId = playerId;
            webpPlayers.put(playerId, player);
        }
        player.setCallback(new WebpPlayer.WebpCallback() {
            @Override
            public void onComplete() {
                MainThreadExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        channel.invokeMethod("webpComplete", player.playerId);
                    }
                });
            }
        });
        return player;
    }

    // Override methods
    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        Log.i(TAG, "---- onMethodCall ----" + methodCall.method);
        // Play calls reply with the new player id, stop and release reply null, and any other
        // method name replies notImplemented.
        switch (methodCall.method) {
            case "playSvga":
                playSvga(methodCall, result);
                break;
            case "stopSvga":
                stopSvga(methodCall);
                result.success(null);
                break;
            case "release":
                releaseAll();
                result.success(null);
                break;

            case "playVap":
                playVap(methodCall, result);
                break;
            case "stopVap":
                stopVap(methodCall);
                result.success(null);
                break;
            case "playWebp":
                playWebp(methodCall,result);
                break;
            case "stopWebp":
                stopWebp(methodCall);
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    public final void playSvga(MethodCall methodCall, MethodChannel.Result result) {
        Log.i(TAG, "---- playSvga ----");
        // The arguments must be a map with "filename", "waterMaskName", "loops" and "fullScreen";
        // a missing loops or fullScreen throws NullPointerException on unboxing.
        HashMap<String, Object> arg = (HashMap<String, Object>) methodCall.arguments;
        String svgaFileName = (String) arg.get("filename");
        String svgaWMFileName = (String) arg.get("waterMaskName");
        int loops = (int) arg.get("loops");
        boolean fullScreen = (boolean) arg.get("fullScreen");//是否全屏
        Log.i(TAG, "开始播放SVGA:" + svgaFileName + ",去水印:"+svgaWMFileName);

        // 创建SVGA播放器
        ChannelManager player = createSvgaPlayer();

        // The player is registered in svgaPlayers before play starts, so stopSvga can find it from
        // this point on.
        player.play(svgaFileName,svgaWMFileName, loops, fullScreen);

        Log.i(TAG, "SVGA播放器创建成功，返回ID: " + player.playerId);
        Log.i(TAG, "准备调用result.success，传递值: " + player.playerId);
        Log.i(TAG, "result对象: " + result);

        // 返回播放器ID给Flutter端
        result.success(player.playerId);

        Log.i(TAG, "result.success调用完成");
    }

    public final void playVap(MethodCall methodCall, MethodChannel.Result result) {
        HashMap<String, Object> arg = (HashMap<String, Object>) methodCall.arguments;
        String file = (String) arg.get("filename");
        // loops and fullScreen must still be present, since unboxing a missing value throws.
        int loop = (int) arg.get("loops");
        boolean fullScreen = (boolean) arg.get("fullScreen");
        Log.i(TAG, "开始播放Webp:" + file);
        vapView = createVapView();
        vapView.startPlay(new File(file));
        // Added to the container after playback is started, and only when it has no parent yet.
        if (vapView.getParent()==null){
            container.addView(vapView);
        }
        // Returns the counter that createVapView just advanced, for example 2 after the first VAP.
        result.success(vapSeedId);
    }

    public final void playWebp(MethodCall methodCall, MethodChannel.Result result) {
        HashMap<String, Object> arg = (HashMap<String, Object>) methodCall.arguments;
        String file = (String) arg.get("filename");
        int loop = (int) arg.get("loops");
        boolean fullScreen = (boolean) arg.get("fullScreen");
        Log.i(TAG, "开始播放Webp:" + file);
        WebpPlayer webpPlayer = createWebpPlayer();
        webpPlayer.play(file, loop, fullScreen);
        result.success(webpPlayer.playerId);
    }

    public final void stopVap(MethodCall methodCall) {
        // The method argument is not read; only the view in vapView is stopped and removed from
        // the map by value, and it stays in the container.
        if (vapView != null) {
            vapView.stopPlay();
            synchronized (vapViews) {
                vapViews.values().remove(vapView);
            }
        }
    }

    public final void stopWebp(MethodCall methodCall) {
        // The argument is read through toString, so Integer 3 becomes "3" and then 3; a
        // non-numeric value throws NumberFormatException.
        int playerId = Integer.parseInt(methodCall.arguments.toString());
        WebpPlayer player = null;
        synchronized (webpPlayers) {
            if (webpPlayers.containsKey(playerId)) {
                player = webpPlayers.get(playerId);
                webpPlayers.remove(playerId);
            }
        }
        // Release happens outside the lock so the player's own teardown does not hold the map.
        if (player != null) {
            player.release();
        }
    }

    public final void stopSvga(MethodCall methodCall) {
        Log.i(TAG, "---- stopSvga ----");
        // Same parsing as stopWebp: the argument's text must be a whole number.
        int playerId = Integer.parseInt(methodCall.arguments.toString());
        Log.i(TAG, "准备停止SVGA，ID: " + playerId);

        ChannelManager player = null;
        synchronized (svgaPlayers) {
            Log.i(TAG, "停止SVGA前，当前HashMap大小: " + svgaPlayers.size());
            Log.i(TAG, "正在查找ID为 " + playerId + " 的SVGA播放器");

            // An unknown or already stopped id only logs a warning and releases nothing.
            if (svgaPlayers.containsKey(playerId)) {
                player = svgaPlayers.get(playerId);
                Log.i(TAG, "找到了ID为 " + playerId + " 的SVGA播放器");
                svgaPlayers.remove(playerId);
                Log.i(TAG, "已从HashMap中移除ID为 " + playerId + " 的SVGA播放器，剩余播放器数量: " + svgaPlayers.size());
            } else {
                Log.w(TAG, "未找到ID为 " + playerId + " 的SVGA播放器");
            }
        }

        if (player != null) {
            player.release();
        }
    }

    /**
     * 释放所有播放器资源
     */
    public final void releaseAllPlayers() {
        // 释放SVGA播放器
        synchronized (svgaPlayers) {
            // Each map is released and cleared while its own lock is held, so a concurrent create
            // either lands before the clear and is released or lands after it.
            for (ChannelManager player : svgaPlayers.values()) {
                if (player != null) {
                    player.release();
                }
            }
            svgaPlayers.clear();
        }

        // 释放Webp播放器
        synchronized (webpPlayers) {
            for (WebpPlayer player : webpPlayers.values()) {
                if (player != null) {
                    player.release();
                }
            }
            webpPlayers.clear();
        }

        // 停止VAP播放器
        synchronized (vapViews) {
            // VAP views are only stopped here; detaching them from the container is left to
            // clearViews.
            for (AnimView view : vapViews.values()) {
                if (view != null) {
                    view.stopPlay();
                }
            }
            vapViews.clear();
        }
    }
}
