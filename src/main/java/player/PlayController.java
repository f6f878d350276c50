/*
 * Plays an RTMP stream or a remote RTC user into the shared UtilsBase state, which setState must
 * supply before any call. play(MethodCall) stops the current controller, builds a fresh render
 * view and live player for the rtmpUrl argument, and then registers itself as the playback
 * controller, so later pause, resume and stop requests reach this player. play(int) instead binds
 * a remote uid to the RTC engine's remote view.
 */
package player;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.live2.V2TXLivePlayer;
import com.tencent.live2.impl.V2TXLivePlayerImpl;
import com.tencent.rtmp.ui.TXCloudVideoView;

import io.agora.rtc2.video.VideoCanvas;
import io.flutter.plugin.common.MethodCall;

import java.util.Map;

/**
 * 拉流播放到远端视图（腾讯播放器）；拉流期间它就是 UtilsBase 的 PlaybackController（暂停、恢复、停止）。
 */
public class PlayController implements PlaybackController {
    public UtilsBase state;
    public V2TXLivePlayer player;
    public TXCloudVideoView videoView;

    public void setState(UtilsBase state) {
        this.state = state;
    }

    // 拉 rtmpUrl 的流，画在远端视图上
    public void play(MethodCall call) {
        String url = (String) ((Map) call.arguments).get("rtmpUrl");
        // This must run before the new player is built: when this object is the current
        // controller, stopPlayback still uses the old player and view.
        stopPlay();
        Context context = SuperLiveKit.getInstance().getContext();
        videoView = new TXCloudVideoView(context);
        if (state.getRemoteVideoView() != null) {
            state.getRemoteParent().addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        player = new V2TXLivePlayerImpl(context);
        player.setRenderView(videoView);
        Log.i(PlayerPlatformView.TAG, "---- play ----" + url + " " + player.startLivePlay(url));
        state.setPlaybackController(this);
    }

    // 主播端：对方 uid 的画面进 PK 分屏的远端视图
    public void play(int uid) {
        state.getUtils().resetRemoteLayout();
        if (state.getRtcEngine() != null) {
            state.getRtcEngine().setupRemoteVideo(new VideoCanvas(state.getRemoteVideoView(), state.getUtils().getRenderMode(), uid));
        }
    }

    public void stopPlay() {
        if (state.getPlaybackController() != null) {
            state.getPlaybackController().stopPlayback();
            state.setPlaybackController(null);
        }
    }

    @Override
    public void pausePlayback() {
        player.pauseVideo();
        player.pauseAudio();
    }

    @Override
    public void resumePlayback() {
        player.resumeVideo();
        player.resumeAudio();
    }

    @Override
    public void stopPlayback() {
        player.stopPlay();
        // A view that was never attached has no parent and is skipped; removing an attached one
        // keeps old views from piling up under the remote parent across plays.
        if (videoView.getParent() != null) {
            ((ViewGroup) videoView.getParent()).removeView(videoView);
        }
    }
}
