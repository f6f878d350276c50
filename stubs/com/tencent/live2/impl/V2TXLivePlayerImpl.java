// 替身（stand-in）：腾讯 LiteAV 的 V2TXLivePlayerImpl。不解码网络流，只保存状态并像 SDK 一样回调：
// startLivePlay 对 rtmp/http(s)/webrtc/trtc 地址返回 0，随后依次回调 onConnected、onVideoLoading、
// onAudioLoading、onVideoPlaying(首帧)、onAudioPlaying；空地址或不支持的协议返回 -2（V2TXLIVE_ERROR_INVALID_PARAMETER），不回调。
// 暂停后 resumeVideo/resumeAudio 回调 onVideoPlaying/onAudioPlaying(false)；stopPlay 之后不再回调。
// 回调经主线程 Looper 投递（SDK 在主线程通知 Observer）。
package com.tencent.live2.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.live2.V2TXLiveDef;
import com.tencent.live2.V2TXLivePlayer;
import com.tencent.live2.V2TXLivePlayerObserver;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class V2TXLivePlayerImpl extends V2TXLivePlayer {
    private static final int V2TXLIVE_OK = 0;
    private static final int V2TXLIVE_ERROR_INVALID_PARAMETER = -2;

    private final Handler main = new Handler(Looper.getMainLooper());
    private V2TXLivePlayerObserver observer;
    private TXCloudVideoView renderView;
    private V2TXLiveDef.V2TXLiveFillMode fillMode = V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFill;
    private V2TXLiveDef.V2TXLiveRotation rotation = V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation0;
    private float minCache = 1f, maxCache = 5f;
    private String url;
    public int session;  // 测试可读回：startLivePlay、stopPlay 各加一
    private boolean playing;
    public boolean videoPaused, audioPaused;  // 测试可读回暂停状态
    private int volume = 100;

    /**
     * The context is neither kept nor used in this stub, whereas the SDK's player needs it to set
     * up decoding and rendering.
     */
    public V2TXLivePlayerImpl(Context context) {
    }

    @Override
    public void setObserver(V2TXLivePlayerObserver observer) {
        this.observer = observer;
    }

    @Override
    public int setRenderView(TXCloudVideoView view) {
        // The view is only stored and nothing is ever drawn into it here, while the SDK renders
        // the decoded video into it.
        renderView = view;
        return V2TXLIVE_OK;
    }

    @Override
    public int setRenderFillMode(V2TXLiveDef.V2TXLiveFillMode mode) {
        fillMode = mode;
        return V2TXLIVE_OK;
    }

    @Override
    public int setRenderRotation(V2TXLiveDef.V2TXLiveRotation rotation) {
        this.rotation = rotation;
        return V2TXLIVE_OK;
    }

    @Override
    public int setCacheParams(float minTime, float maxTime) {
        minCache = minTime;
        maxCache = maxTime;
        return V2TXLIVE_OK;
    }

    @Override
    public int startLivePlay(String url) {
        if (url == null || !url.matches("(?i)(rtmp|https?|webrtc|trtc)://.+")) {
            return V2TXLIVE_ERROR_INVALID_PARAMETER;
        }
        this.url = url;
        playing = true;
        videoPaused = audioPaused = false;
        int current = ++session;
        notify(current, o -> o.onConnected(this, new Bundle()));
        notify(current, o -> o.onVideoLoading(this, new Bundle()));
        notify(current, o -> o.onAudioLoading(this, new Bundle()));
        notify(current, o -> o.onVideoPlaying(this, true, new Bundle()));
        notify(current, o -> o.onAudioPlaying(this, true, new Bundle()));
        return V2TXLIVE_OK;
    }

    @Override
    public int stopPlay() {
        playing = false;
        session++;
        return V2TXLIVE_OK;
    }

    @Override
    public int isPlaying() {
        return playing ? 1 : 0;
    }

    @Override
    public int pauseVideo() {
        videoPaused = true;
        return V2TXLIVE_OK;
    }

    @Override
    public int resumeVideo() {
        if (playing && videoPaused) notify(session, o -> o.onVideoPlaying(this, false, new Bundle()));
        videoPaused = false;
        return V2TXLIVE_OK;
    }

    @Override
    public int pauseAudio() {
        audioPaused = true;
        return V2TXLIVE_OK;
    }

    @Override
    public int resumeAudio() {
        if (playing && audioPaused) notify(session, o -> o.onAudioPlaying(this, false, new Bundle()));
        audioPaused = false;
        return V2TXLIVE_OK;
    }

    @Override
    public int setPlayoutVolume(int volume) {
        // The value is only stored and changes no sound output here, whereas the SDK applies it to
        // the playback volume.
        this.volume = volume;
        return V2TXLIVE_OK;
    }

    private void notify(int forSession, java.util.function.Consumer<V2TXLivePlayerObserver> callback) {
        main.post(() -> {
            if (observer != null && forSession == session) callback.accept(observer);
        });
    }
}
