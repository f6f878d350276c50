/*
 * Embeds a Flutter platform view backed by one shared UtilsBase state and routes method-channel
 * calls on it. The constructor builds that state first, hands the same instance to every
 * controller, builds the root view that getView returns, and registers this object as the call
 * handler. onMethodCall dispatches on the call name, either to a controller or straight to the
 * RtcEngine the state holds. The onStop and onResume branches share two visibility fields so views
 * hidden or shown before a pause come back the same way. dispose releases the engine and the
 * state's resources when Flutter drops the view.
 */
package player;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.example.flutter_plugin_player.R;

import fresco.FrescoHelper;

import io.agora.rtc2.RtcEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.Map;

public class PlayerPlatformView implements PlatformView, MethodChannel.MethodCallHandler {
    /**
     * Log tag built from the fully qualified class name; StreamingController reuses this same
     * value, so both classes log under one tag.
     */
    public static final String TAG = PlayerPlatformView.class.getName();

    /**
     * Single state object shared with every controller through setState, so a value one controller
     * writes is what the others and this dispatcher read.
     */
    public UtilsBase state;

    /**
     * Visibility codes captured by onStop, or by onResume when no onStop came first, and written
     * back by onResume; before any capture the int default 0 applies, which equals View.VISIBLE.
     */
    public int savedRemoteVisibility;
    public int savedLocalVisibility;

    /**
     * The state is initialised and linked to its utils before the engine is registered and before
     * the controllers receive it, so each controller sees a fully set-up instance; the passed
     * context is only used for the layout inflater.
     */
    public PlayerPlatformView(Context context, BinaryMessenger messenger, int id, Map<String, Object> creationParams) {
        state = new UtilsBase();
        state.init();
        state.getUtils().setUtilsBase(state);
        state.getUtils().registerEngine();

        state.getStreamingController().setState(state);
        state.getVideoArgsController().setState(state);
        state.getPlayController().setState(state);
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflated with no parent, so the layout's own root layout params are not applied here;
        // the root FrameLayout built next is what gets sized and embedded.
        state.setBaseView(inflater.inflate(R.layout.activity_base, null));
        state.setRootView(new FrameLayout(SuperLiveKit.getInstance().getContext()));
        // The root fills its parent on both axes, so the embedded view takes the whole area
        // Flutter gives it.
        state.getRootView().setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // The root holds the view the state reports as its content view; getView later hands this
        // root to Flutter.
        state.getRootView().addView(state.getContentView());
        // The channel name is the fixed prefix followed by the kit's suffix, so a suffix of 3
        // gives super_live_kit_3.
        state.setMethodChannel(new MethodChannel(SuperLiveKit.getInstance().getMessenger(), "super_live_kit_" + SuperLiveKit.getInstance().getChannelSuffix()));
        // Registers this object as the handler on the target the state returns, so incoming calls
        // reach onMethodCall below.
        state.getMethodCallHandlerTarget().setMethodCallHandler(this);
        state.getAnimationController().setState(state);
        state.getUtils().requestAudioFocus2();

        // 确保Fresco只初始化一次
        if (!FrescoHelper.isInitialized()) {
            // Initialised with the kit's stored context rather than the view's context.
            FrescoHelper.initialize(SuperLiveKit.getInstance().getContext());
            Log.i(TAG, "Fresco initialized in SuperLivekit (player)");
        } else {
            Log.d(TAG, "Fresco already initialized, skipping");
        }
    }

    @Override
    public View getView() {
        // Returns the root FrameLayout built in the constructor, not the inflated base view.
        return state.getRootView();
    }

    @Override
    public void dispose() {
        Log.i(TAG, "---- onMethodCall --dispose--");
        // Only roles above 0 release the engine and stop pushing; onRelease(1) then runs for every
        // role, whereas the release call passes the caller's value instead.
        if (state.getRole() > 0) {
            state.getUtils().releaseEngine();
            state.getStreamingController().stopPush();
        }

        state.getUtils().onRelease(1);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Dispatches on the method name and sends unknown names to notImplemented. Only the cases
        // that pass result on, plus reNewToken, resumePreview, pausePreview and leaveChannel, send
        // a reply to the caller.
        Log.i(TAG, "---- onMethodCall ----" + call.method);

        switch (call.method) {
            case "setVideoArgs":
                state.getVideoArgsController().applyVideoArgs(call);
                break;
            case "setVideoHeadUrl":
                state.getVideoArgsController().applyVideoHeadUrl(call);
                break;
            case "setBeautificationParam":
                state.getStreamingController().applyBeautification(call);
                break;
            case "play":
                state.getPlayController().play(call);
                break;
            case "setRole":
                state.getUtils().setRole(call);
                break;
            case "stopPrew":
                state.getUtils().stopPreview(call);
                break;
            case "playSvga":
                state.getAnimationController().playSvga(call, result);
                break;
            case "playVap":
                state.getAnimationController().playVap(call, result);
                break;
            case "playWebp":
                state.getAnimationController().playWebp(call, result);
                break;
            case "stopWebp":
                state.getAnimationController().stopWebp(call);
                break;
            case "stopSvga":
                state.getAnimationController().stopSvga(call);
                break;
            case "stopVap":
                state.getAnimationController().stopVap(call);
                break;
            case "setEffect":
                state.getStreamingController().applyEffect(call);
                break;
            case "setMirror":
                state.getStreamingController().updateMirrorMode(call);
                break;
            case "setFrontCamera":
                // The raw arguments are cast to Boolean, so a missing argument passes null into
                // setFrontCamera.
                Boolean front = (Boolean) call.arguments;
                state.setFrontCamera(front);
                break;
            case "setSwitchCamera":
                state.getUtils().switchCamera2();
                break;
            case "startPrew":
                state.getUtils().startPreview2(call);
                break;
            case "setVideoConfig":
                state.getUtils().setVideoConfig(call);
                break;
            case "onUpdateOnAir":
                state.getUtils().updateOnAir(call);
                break;
            case "enableInEarMonitoring":
                state.getStreamingController().configureInEarMonitor(call);
                break;
            case "initPkView":
                state.getUtils().initPkView(call);
                break;
            case "startPkUi":
                state.getStreamingController().startPkMode(call);
                break;
            case "joinChannelMediaRelay":
                state.getStreamingController().startMediaRelay(call, result);
                break;
            case "stopChannelMediaRelay":
                state.getStreamingController().stopRelayAndReply(result);
                break;
            case "setPkValue":
                break;
            case "stopPush":
                state.getStreamingController().stopPush();
                break;
            case "setVideoBitrate":
                state.getUtils().setVideoBitrate(call);
                break;
            case "stopPlay":
                state.getPlayController().stopPlay();
                break;
            case "onStop": {
                // Marks the view as not visible, reapplies the state's local-video flag to the
                // engine, and records both views' current visibility for onResume to restore.
                state.setVisibleState(false);
                RtcEngine rtcEngine = state.getRtcEngine();
                if (rtcEngine != null) {
                    rtcEngine.enableLocalVideo(state.isLocalVideoEnabled());
                }
                if (state.getRemoteView() != null) {
                    savedRemoteVisibility = state.getRemoteView().getVisibility();
                }
                if (state.getLocalView() != null) {
                    savedLocalVisibility = state.getLocalView().getVisibility();
                }
                break;
            }
            case "onResume": {
                // For example, if onStop recorded the remote view as GONE, that value survives
                // here because onStop already set the visible flag to false, and onResume restores
                // GONE.
                if (state.isVisibleState()) {
                    // 没有经过 onStop 时才记下当前的可见性，onStop 记下的不覆盖
                    if (state.getRemoteView() != null) {
                        savedRemoteVisibility = state.getRemoteView().getVisibility();
                    }
                    if (state.getLocalView() != null) {
                        savedLocalVisibility = state.getLocalView().getVisibility();
                    }
                }
                // The flag is set only after the check above, so that check still sees whatever
                // onStop left.
                state.setVisibleState(true);
                RtcEngine rtcEngine = state.getRtcEngine();
                if (rtcEngine != null) {
                    rtcEngine.enableLocalVideo(state.isLocalVideoEnabled());
                }
                // Writes back whatever visibility was captured, either by onStop or just above,
                // for each view that exists.
                if (state.getRemoteView() != null) {
                    state.getRemoteView().setVisibility(savedRemoteVisibility);
                }
                if (state.getLocalView() != null) {
                    state.getLocalView().setVisibility(savedLocalVisibility);
                }
                break;
            }
            case "initKit":
                state.getUtils().initKit(call, result);
                break;
            case "setOpenSpeaker":
                state.getUtils().setOpenSpeaker(call);
                break;
            case "setVideo":
                state.getUtils().setVideo(call);
                break;
            case "setAudio":
                state.getUtils().setAudioEnabled(call);
                break;
            case "setMuteVoice":
                state.getUtils().setMuteVoice(call);
                break;
            case "setMute":
                state.getUtils().setMute(call);
                break;
            case "release": {
                // Unboxing the argument throws a NullPointerException if the call carries no
                // integer.
                int quit = (Integer) call.arguments;
                state.getUtils().onRelease(quit);
                break;
            }
            case "reNewToken":
                // Every branch replies 0, including a missing engine or any exception, and the
                // engine's renewToken return value is not forwarded.
                try {
                    HashMap<String, Object> arg = (HashMap<String, Object>) call.arguments;
                    String newToken = (String) arg.get("token");
                    if (state.getRtcEngine() != null) {
                        state.getRtcEngine().renewToken(newToken);
                        result.success(0);
                    } else {
                        Log.w(TAG, "RtcEngine is null in reNewToken");
                        result.success(0);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "reNewToken error: " + e.getMessage(), e);
                    result.success(0);
                }
                break;
            case "resumePreview":
                try {
                    if (state.getRtcEngine() != null) {
                        // Forwards the engine's startPreview code; a missing engine or an
                        // exception replies 0 instead.
                        int previewResult = state.getRtcEngine().startPreview();
                        result.success(previewResult);
                    } else {
                        Log.w(TAG, "RtcEngine is null in resumePreview");
                        result.success(0);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "resumePreview error: " + e.getMessage(), e);
                    result.success(0);
                }
                break;
            case "exitRoom":
                if (state.getRtcEngine() != null) {
                    RtcEngine exitRtcEngine = state.getRtcEngine();
                    // Role 1 keeps receiving remote streams; every other role mutes all remote
                    // video and audio before local preview is stopped.
                    if (state.getRole() != 1) {
                        exitRtcEngine.muteAllRemoteVideoStreams(true);
                        exitRtcEngine.muteAllRemoteAudioStreams(true);
                    }
                    exitRtcEngine.stopPreview();
                }
                break;
            case "pause":
                if (state.getRtcEngine() != null) {
                    RtcEngine pauseRtcEngine = state.getRtcEngine();
                    pauseRtcEngine.muteAllRemoteVideoStreams(true);
                    pauseRtcEngine.muteAllRemoteAudioStreams(true);
                    // After muting remote streams and stopping preview, video is disabled on the
                    // engine, and any playback controller is paused too.
                    pauseRtcEngine.stopPreview();  // 停止本地预览

                    pauseRtcEngine.disableVideo();
                    if (state.getPlaybackController() != null) {
                        state.getPlaybackController().pausePlayback();
                    }
                }
                break;
            case "resume":
                if (state.getRtcEngine() != null) {
                    RtcEngine resumeRtcEngine = state.getRtcEngine();
                    resumeRtcEngine.muteAllRemoteVideoStreams(false);
                    resumeRtcEngine.muteAllRemoteAudioStreams(false);
                    // Remote streams are unmuted for every role, but local preview restarts only
                    // for roles above 0, even though pause stopped it for all roles.
                    if (state.getRole() > 0) {
                        resumeRtcEngine.startPreview();
                    }
                    resumeRtcEngine.enableVideo();
                    if (state.getPlaybackController() != null) {
                        state.getPlaybackController().resumePlayback();
                    }
                    // The blanket unmute above cleared any per-user mute, so when the mode is
                    // non-zero and a remote uid is known, that user's saved mute flag is applied
                    // again afterwards.
                    if (state.getMode() != 0 && state.getRemoteUid() != 0) {
                        resumeRtcEngine.muteRemoteAudioStream(state.getRemoteUid(),
                                state.isRemoteMuted());
                    }
                }
                break;
            case "pausePreview":
                try {
                    if (state.getRtcEngine() != null) {
                        int previewResult = state.getRtcEngine().stopPreview();
                        result.success(previewResult);
                    } else {
                        Log.w(TAG, "RtcEngine is null in pausePreview");
                        result.success(0);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "pausePreview error: " + e.getMessage(), e);
                    result.success(0);
                }
                break;
            case "updateLocalView":
                state.getUtils().resetLocalLayout();
                break;
            case "androidCleanView":
                // Acts only when mode is above 0, while cleanView below acts only when mode is 0.
                // Each existing view is detached from its parent and replaced in the state by a
                // fresh TextureView that is not added to any parent, and the engine's canvas is
                // cleared with null.
                if (state.getMode() > 0) {
                    if (state.getUtils() != null) {
                        // The cover is shown and pending tasks are cancelled before the video
                        // views are torn down.
                        state.getUtils().showCoverImmediately();
                    }
                    if (state.getUtils() != null) {
                        state.getUtils().cancelAllTasks();
                    }
                    if (state.getLocalView() != null) {
                        state.getLocalParent().removeView(state.getLocalView());
                        state.setLocalView(null);
                        state.setLocalView(new TextureView(SuperLiveKit.getInstance().getContext()));

                        if (state.getRtcEngine() != null) {
                            state.getRtcEngine().setupLocalVideo(null);
                        }
                    }
                    if (state.getRemoteView() != null) {
                        state.getRemoteParent().removeView(state.getRemoteView());
                        state.setRemoteView(null);
                        state.setRemoteView(new TextureView(SuperLiveKit.getInstance().getContext()));

                        if (state.getRtcEngine() != null) {
                            state.getRtcEngine().setupRemoteVideo(null);
                        }
                    }
                }
                break;
            case "cleanView":
                if (state.getMode() == 0) {
                    if (state.getLocalView() != null) {
                        state.getLocalParent().removeView(state.getLocalView());
                        state.setLocalView(null);
                        state.setLocalView(new TextureView(SuperLiveKit.getInstance().getContext()));

                        if (state.getRtcEngine() != null) {
                            state.getRtcEngine().setupLocalVideo(null);
                        }
                    }
                    if (state.getRemoteView() != null) {
                        state.getRemoteParent().removeView(state.getRemoteView());
                        state.setRemoteView(null);
                        state.setRemoteView(new TextureView(SuperLiveKit.getInstance().getContext()));

                        if (state.getRtcEngine() != null) {
                            state.getRtcEngine().setupRemoteVideo(null);
                        }
                    }
                }
                break;
            case "joinChannel":
                state.getUtils().joinChannel(call, result);
                break;
            case "leaveChannel":
                try {
                    // Replies with the engine's leaveChannel code, or 0 when there is no state or
                    // engine, or when an exception is thrown.
                    if (state != null && state.getRtcEngine() != null) {
                        int leaveResult = state.getRtcEngine().leaveChannel();
                        Log.i(TAG, "---- onMethodCall --leaveChannel--" + leaveResult);
                        result.success(leaveResult);
                    } else {
                        Log.w(TAG, "---- onMethodCall --leaveChannel-- " +
                              "_utilsBase is " + (state == null ? "null" : "not null") +
                              ", RtcEngine is " + (state != null && state.getRtcEngine() == null ? "null" : "not null"));
                        result.success(0);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "---- onMethodCall --leaveChannel-- Exception: " + e.getMessage(), e);
                    result.success(0);
                }
                break;
            default:
                // Any name not matched above is reported back to Flutter as not implemented.
                result.notImplemented();
        }
    }
}
