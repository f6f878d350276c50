/*
 * Drives the outgoing stream on the shared state's RtcEngine: it joins an RTC channel or pushes
 * directly to a CDN URL, sets encoder configurations, relays media between channels for PK mode,
 * and applies mirror and in-ear monitoring settings. setState must be called before any other
 * method, because every method reads the engine, sizes and role through that state.
 * startMediaRelay stores the source and destination channel data in the state, and startRelay,
 * either called directly or posted by scheduleRelay, builds the relay from that stored data.
 * stopRelay undoes the relay by cancelling any pending post, restoring the encoder and preview and
 * clearing the PK state, and stopPush calls it before leaving the channel and stopping CDN
 * streaming.
 */
package player;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import androidx.annotation.NonNull;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.DirectCdnStreamingError;
import io.agora.rtc2.DirectCdnStreamingMediaOptions;
import io.agora.rtc2.DirectCdnStreamingState;
import io.agora.rtc2.DirectCdnStreamingStats;
import io.agora.rtc2.IDirectCdnStreamingEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.ChannelMediaInfo;
import io.agora.rtc2.video.ChannelMediaRelayConfiguration;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class StreamingController implements SensorEventListener {
    /**
     * Takes PlayerPlatformView's class name, so logs from this class appear under the same tag as
     * the view.
     */
    public static final String TAG = PlayerPlatformView.class.getName();

    public UtilsBase state;
    /**
     * Holds the most recently scheduled relay task so stopRelay can remove it from the handler
     * before it runs.
     */
    public Runnable relayRunnable;

    public void setState(UtilsBase state) {
        this.state = state;
    }

    public UtilsBase getState() {
        return state;
    }

    /**
     * Posts startRelay to run 1 ms later on the state's handler and discards its return code; each
     * call replaces the field, so stopRelay can only cancel the most recent post.
     */
    public void scheduleRelay() {
        relayRunnable = new Runnable() {
            @Override
            public void run() {
                startRelay();
            }
        };
        state.getHandler().postDelayed(relayRunnable, 1);
    }

    public void configureInEarMonitor(@NonNull MethodCall call) {
        Log.i(TAG, "---- enableInEarMonitoring ----");
        // Expects a map with enable and volume entries; a missing entry throws when unboxed, and
        // the volume is applied only when monitoring is being turned on.
        Map<String, Object> arg = (Map<String, Object>) call.arguments;
        boolean enable = (boolean) arg.get("enable");
        int volume = (int) arg.get("volume");
        state.getRtcEngine().enableInEarMonitoring(enable);
        if (enable) {
            state.getRtcEngine().setInEarMonitoringVolume(volume);
        }
    }

    /**
     * Only logs; the call arguments are not read.
     */
    public void applyBeautification(@NonNull MethodCall call) {
        Log.i(TAG, "---- setBeautificationParam ----");
    }

    /**
     * Only logs; the call arguments are not read.
     */
    public void applyEffect(@NonNull MethodCall call) {
        Log.i(TAG, "---- setEffect ----");
    }

    public void updateMirrorMode(@NonNull MethodCall call) {
        // Stores the mirror flag first, then rebuilds the whole encoder configuration from the
        // state's width, height and fps, so the new flag decides the mirror mode in the same call.
        Boolean isMirror = (Boolean) call.arguments;
        state.setMirror(isMirror);
        state.getRtcEngine().setVideoEncoderConfiguration(new VideoEncoderConfiguration(new VideoEncoderConfiguration.VideoDimensions(state.getWidth(), state.getHeight()),
                state.getUtils().toFrameRate(state.getFps()), 0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT,
                state.isMirror() ? VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED : VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED));
    }

    public void startLocalPreview() {
        // Roles above 0 get an encoder built from the state's size and fps and then a started
        // preview; role 2 additionally lays out the local view and binds it as a canvas for uid 0
        // with automatic mirroring.
        if (state.getRole() > 0) {
            prepareEngine();
            String version = RtcEngine.getSdkVersion();
            Log.i(TAG, "onCreate: agora sdk version " + version);
            //setup video profile
            state.getRtcEngine().setVideoEncoderConfiguration(new VideoEncoderConfiguration(new VideoEncoderConfiguration.VideoDimensions(state.getWidth(), state.getHeight()),
                    state.getUtils().toFrameRate(state.getFps()), 0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT,
                    state.isMirror() ? VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED : VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED));

            state.getRtcEngine().startPreview();
        }

        if (state.getRole() == 2) {
            state.getUtils().updateLocalLayout(1);
            VideoCanvas localVideoCanvas = new VideoCanvas(state.getLocalView(), state.getUtils().getRenderMode(), 0);
            localVideoCanvas.mirrorMode = Constants.VIDEO_MIRROR_MODE_AUTO;
            state.getRtcEngine().setupLocalVideo(localVideoCanvas);
        }
    }

    public void prepareEngine() {
    }

    /**
     * Clears the video frame observer for roles above 0; other roles leave it untouched.
     */
    public void clearVideoObserver() {
        if (state.getRole() > 0) {
            state.getRtcEngine().registerVideoFrameObserver(null);
        }
    }

    public void applyStreamPreset(int index) {
        int width = 0;
        int height = 0;
        // Indexes 0 and 1 both give 640x360, 2 gives 1280x720 and 3 gives 1920x1080; any other
        // index leaves the size at 0x0.
        switch (index) {
            case 0:
                width = 640;
                height = 360;
                break;
            case 1:
                width = 640;
                height = 360;
                break;
            case 2:
                width = 1280;
                height = 720;
                break;
            case 3:
                width = 1920;
                height = 1080;
                break;
        }

        //setup video profile
        if (!state.getPushUrl().isEmpty()) {
            state.getRtcEngine().setDirectCdnStreamingVideoConfiguration(new VideoEncoderConfiguration(new VideoEncoderConfiguration.VideoDimensions(width, height),
                    state.getUtils().toFrameRate(15), 0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT,
                    state.isMirror() ? VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED : VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED));
        } else {
            state.getRtcEngine().setVideoEncoderConfiguration(new VideoEncoderConfiguration(new VideoEncoderConfiguration.VideoDimensions(width, height),
                    state.getUtils().toFrameRate(15), 0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT,
                    state.isMirror() ? VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED : VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED));
        }
    }

    public void startMediaRelay(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Log.i(TAG, "---- joinChannelMediaRelay ----");
        // All animations are stopped before the relay parameters are read and the relay starts.
        state.getAnimationController().stopAll();

        // Destination values are read under the desToken, desChannelId and desUid keys; the uids
        // must be present, or unboxing throws.
        HashMap<String, Object> arg = (HashMap<String, Object>) call.arguments;
        state.setSrcToken((String) arg.get("srcToken"));
        state.setSrcChannelId((String) arg.get("srcChannelId"));
        state.setSrcUid((int) arg.get("srcUid"));

        state.setDstToken((String) arg.get("desToken"));
        state.setDstChannelId((String) arg.get("desChannelId"));
        state.setDstUid((int) arg.get("desUid"));

        // Sizes are updated only when srcWidth is present, and srcHeight is then assumed present
        // too; each Double is truncated before the dp conversion, so 180.7 becomes 180.
        if (null != arg.get("srcWidth")) {
            state.setSrcWidth(state.getUtils().dpToPx(((Double) arg.get("srcWidth")).intValue()));
            state.setSrcHeight(state.getUtils().dpToPx(((Double) arg.get("srcHeight")).intValue()));
        }
        result.success(startRelay());
    }

    public int startRelay() {
        // Builds the relay from the values startMediaRelay stored, using the destination channel
        // id as the key for the destination entry, and returns the engine's result code.
        ChannelMediaRelayConfiguration configuration = new ChannelMediaRelayConfiguration();
        configuration.setSrcChannelInfo(new ChannelMediaInfo(state.getSrcChannelId(), state.getSrcToken(), state.getSrcUid()));
        ChannelMediaInfo media = new ChannelMediaInfo(state.getDstChannelId(), state.getDstToken(), state.getDstUid());
        configuration.setDestChannelInfo(state.getDstChannelId(), media);

        return state.getRtcEngine().startChannelMediaRelay(configuration);
    }

    public boolean startPush(String token, String channel, int uid, String pushUrl) {
        // In mode 0 any running playback is stopped before pushing.
        if (state.getPlaybackController() != null && state.getMode() == 0) {
            state.getPlaybackController().stopPlayback();
        }
        int myResult = -1;
        // The RTC join path is taken when the token is non-empty or there is no push URL; only an
        // empty token with a non-empty URL goes to CDN. For example, token "abc" with a URL still
        // joins the channel.
        if (!token.isEmpty() || pushUrl == null || pushUrl.isEmpty()) {
            ChannelMediaOptions options = new ChannelMediaOptions();
            options.channelProfile = 1;
            options.clientRoleType = state.getRole() > 0 ? Constants.CLIENT_ROLE_BROADCASTER : Constants.CLIENT_ROLE_AUDIENCE;
            if (state.getRtcEngine() != null) {
                // With no engine, myResult stays -1 and the method returns false.
                myResult = state.getRtcEngine().joinChannel(token, channel, uid, options);
            }
        } else {
            DirectCdnStreamingMediaOptions option = new DirectCdnStreamingMediaOptions();
            option.publishCameraTrack = true;
            option.publishMicrophoneTrack = true;

            // The CDN encoder uses the state's width and height at a fixed 15 fps, and the mirror
            // flag as it stands.
            VideoEncoderConfiguration encode = new VideoEncoderConfiguration(new VideoEncoderConfiguration.VideoDimensions(state.getWidth(), state.getHeight()),
                    state.getUtils().toFrameRate(15), 0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT,
                    state.isMirror() ? VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED :
                            VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED);

            state.getRtcEngine().setDirectCdnStreamingVideoConfiguration(encode);

            myResult = state.getRtcEngine().startDirectCdnStreaming(cdnEventHandler, pushUrl, option);
        }

        Log.i(TAG, "---- onMethodCall --------startPush--" + myResult + "------" + channel + "------" + uid);
        // Only 0 counts as success; -5 gets its own log line and any other non-zero code is logged
        // as a push failure.
        if (myResult == -5) {
            Log.i(TAG, "startRTMPPush: license 校验失败");
        } else if (myResult != 0) {
            Log.i(TAG, "startRTMPPush: 推送失败，错误码：" + myResult);
        }
        return myResult == 0;
    }

    public void startPkMode(@NonNull MethodCall call) {
        Log.i(TAG, "---- startPkUi ----");

        HashMap<String, Object> arg = (HashMap<String, Object>) call.arguments;
        // Both srcWidth and srcHeight are required here, unlike in startMediaRelay; each is
        // truncated to an int and converted from dp to px before the PK layout is applied to both
        // views.
        int canvasWidth = state.getUtils().dpToPx(((Double) arg.get("srcWidth")).intValue());
        int canvasHeight = state.getUtils().dpToPx(((Double) arg.get("srcHeight")).intValue());

        state.setPkState(1);
        state.setSrcWidth(canvasWidth);
        state.setSrcHeight(canvasHeight);

        state.getUtils().updateLocalLayout(2);
        state.getUtils().updateRemoteLayout(2);
    }

    /**
     * The handler passed to startDirectCdnStreaming; both callbacks have empty bodies, so CDN
     * state changes and stats are ignored.
     */
    public final IDirectCdnStreamingEventHandler cdnEventHandler = new IDirectCdnStreamingEventHandler() {
        @Override
        public void onDirectCdnStreamingStateChanged(DirectCdnStreamingState directCdnStreamingState, DirectCdnStreamingError directCdnStreamingError, String message) {

        }

        @Override
        public void onDirectCdnStreamingStats(DirectCdnStreamingStats directCdnStreamingStats) {

        }
    };

    /**
     * The sensor listener callbacks have empty bodies, so sensor events have no effect.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

    }

    public final int stopRelay() {
        // The relay is stopped first, then any pending scheduled relay is removed so it cannot
        // restart it. The encoder is then reset to the state's size at 15 fps, preview restarts,
        // the remote view is reinitialised and the PK state returns to 0; the relay stop code is
        // returned.
        int myResult = state.getRtcEngine().stopChannelMediaRelay();
        if (null != relayRunnable) {
            state.getHandler().removeCallbacks(relayRunnable);
        }

        state.getRtcEngine().setVideoEncoderConfiguration(new VideoEncoderConfiguration(new VideoEncoderConfiguration.VideoDimensions(state.getWidth(), state.getHeight()),
                state.getUtils().toFrameRate(15), 0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT,
                state.isMirror() ? VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED : VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED));
        state.getRtcEngine().startPreview();
        state.getUtils().initRemoteView(false, 0);

        state.setPkState(0);
        return myResult;
    }

    public void stopRelayAndReply(@NonNull final MethodChannel.Result result) {
        // Animations are stopped before the relay stop code is sent back to Flutter.
        state.getAnimationController().stopAll();

        result.success(stopRelay());
    }

    public void stopPush() {
        Log.i(TAG, "---- onMethodCall ===========leavechannel");

        // stopRelay restarts preview, and the stopPreview that follows turns it off again. Both
        // the RTC channel and the direct CDN stream are stopped, whichever one was in use.
        if (state.getRtcEngine() != null) {
            stopRelay();
            state.getRtcEngine().leaveChannel();
            state.getRtcEngine().stopPreview();
            state.getRtcEngine().stopDirectCdnStreaming();
        } else {
            Log.w(TAG, "RtcEngine is null in stopPush, skipping channel operations");
        }

        Log.i(TAG, "stopPush");
    }
}
