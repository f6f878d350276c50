/*
 * Holds the mutable state of one super_live_kit view in plain fields: the RTC engine and method
 * channel, the root, base, video, cover and name views with their layout params, role and PK
 * channel parameters, capture settings, and sizes for covers and text. It also owns the
 * controllers that act on that state, and init() must run before their getters return anything but
 * null. Nearly every other member reads or writes a single field. Many fields have two accessor
 * names, so a value written through one name is seen through its alias.
 */
package player;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.flutter_plugin_player.Utils;

import io.agora.rtc2.RtcEngine;
import io.flutter.plugin.common.MethodChannel;
import rtc.RtcCallbacks;

/**
 * 一个 super_live_kit 视图的状态：引擎、通道、视图、推流与 PK 参数，以及分管各块的控制器。
 * PlayerPlatformView/StreamingController 与 Utils 对同一个值用过不同的名字，这里一个字段配两个名字。
 */
public class UtilsBase {
    /**
     * Created in init(). getEventHandler also returns it as this view's RtcCallbacks, so the same
     * object is both the Utils helper and a receiver of forwarded RTC events.
     */
    private Utils utils;
    private StreamingController streamingController;
    private VideoArgsController videoArgsController;
    private AnimationController animationController;
    private PlayController playController;
    /**
     * Backs both the PlaybackController and StreamPlayer accessor pairs. It stays null until one
     * of their setters runs, and a later set through either name replaces the earlier player.
     */
    private PlaybackController playbackController;
    /**
     * Built with the object rather than in init(), so getWebManager never returns null and
     * repeated init() calls keep the same manager.
     */
    private final WebManager webManager = new WebManager();
    private Object webCallback;
    /**
     * Bound to the main looper at construction, so anything posted through getHandler runs on the
     * UI thread, whichever thread posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RtcEngine rtcEngine;
    private MethodChannel methodChannel;
    /**
     * Kept as a ViewGroup because setBaseView casts its argument; passing a View that is not a
     * ViewGroup throws ClassCastException at that call. getContentView and getRootContainer both
     * return this field.
     */
    private ViewGroup baseView;
    /**
     * Separate from baseView. This FrameLayout is what AnimationController hands to its gift view
     * as the animation container.
     */
    private FrameLayout rootView;

    /**
     * getLocalVideoView/getLocalView and their setters share the first field;
     * getRemoteVideoView/getRemoteView and their setters share the second, so a view set under
     * either name is returned under both.
     */
    private TextureView localVideoView, remoteVideoView;
    private ImageView localCover, remoteCover;
    private TextView localNameView, remoteNameView;
    private FrameLayout localContainer, remoteContainer, remoteCard;
    private FrameLayout.LayoutParams localLayoutParams, remoteLayoutParams;

    /**
     * Ints default to 0, so with nothing set isInPk is false and getWebMode returns 0.
     */
    private int userType, openType, licenceState, agora, pkMode, linkMode, pkLayoutType, scaleMode, webMode;
    /**
     * mutedUid is the field behind both setMutedUid and getRemoteUid.
     */
    private int srcUid, dstUid, mutedUid, previewState, pkFullScreen, videoState, targetVideoState;
    /**
     * viewWidth and viewHeight are written by setScreenWidth/setScreenHeight, and pkWidth,
     * pkHeight and pkTop by setSrcWidth, setSrcHeight and setTopPos. The getters use the other
     * names.
     */
    private int viewWidth, viewHeight, pkWidth, pkHeight, pkTop, fontSize, localTextSize, remoteTextSize;
    private int remoteWidth, remoteHeight, remoteRightMargin, remoteTopMargin;
    private int localCoverWidth, localCoverHeight, localCoverOffset, remoteCoverWidth, remoteCoverHeight, remoteCoverOffset;
    /**
     * Encode size and frame rate: setVideoWidth, setVideoHeight and setVideoFps write what
     * getWidth, getHeight and getFps read.
     */
    private int width, height, fps, videoBitrate;
    /**
     * videoEnabled and visibleState start true; every other flag starts false. resizing is the
     * flag read back as isLayoutLocked.
     */
    private boolean muted, videoEnabled = true, frontCamera, mirror, pkLayoutApplied, resizing, visibleState = true;
    private Bitmap selfBitmap, targetBitmap;
    /**
     * relayUrl starts as an empty string rather than null, so getRelayUrl and getPushUrl, which
     * both return it, give "" with nothing set.
     */
    private String selfUrl, targetUrl, token, relayUrl = "";
    private String srcToken, srcChannelId, dstToken, dstChannelId;

    /**
     * Each call builds five new controllers and drops the previous ones with whatever they held.
     * playbackController, webManager, the handler and every view and parameter field are left as
     * they are. The five getters return null before the first call.
     */
    public void init() {
        utils = new Utils();
        streamingController = new StreamingController();
        videoArgsController = new VideoArgsController();
        animationController = new AnimationController();
        playController = new PlayController();
    }

    // ======================= 控制器 =======================
    public Utils getUtils() { return utils; }
    public StreamingController getStreamingController() { return streamingController; }
    public VideoArgsController getVideoArgsController() { return videoArgsController; }
    public AnimationController getAnimationController() { return animationController; }
    public PlayController getPlayController() { return playController; }
    public PlaybackController getPlaybackController() { return playbackController; }
    public void setPlaybackController(PlaybackController controller) { playbackController = controller; }
    /**
     * Second name for the same field as getPlaybackController/setPlaybackController.
     */
    public PlaybackController getStreamPlayer() { return playbackController; }
    public void setStreamPlayer(PlaybackController player) { playbackController = player; }
    /**
     * Returns the Utils built by init(), typed as RtcCallbacks; null before init().
     */
    public RtcCallbacks getEventHandler() { return utils; }
    public WebManager getWebManager() { return webManager; }
    public Object getWebCallback() { return webCallback; }
    public int getWebMode() { return webMode; }

    // ======================= 引擎与通道 =======================
    public Handler getHandler() { return handler; }
    public RtcEngine getRtcEngine() { return rtcEngine; }
    public void setRtcEngine(RtcEngine engine) { rtcEngine = engine; }
    public MethodChannel getMethodChannel() { return methodChannel; }
    /**
     * Another name for getMethodChannel; both return the channel set by setMethodChannel.
     */
    public MethodChannel getMethodCallHandlerTarget() { return methodChannel; }
    public void setMethodChannel(MethodChannel channel) { methodChannel = channel; }

    // ======================= 视图 =======================
    public void setBaseView(View view) { baseView = (ViewGroup) view; }
    public View getContentView() { return baseView; }
    public ViewGroup getRootContainer() { return baseView; }
    public FrameLayout getRootView() { return rootView; }
    public void setRootView(FrameLayout view) { rootView = view; }
    public TextureView getLocalVideoView() { return localVideoView; }
    public TextureView getLocalView() { return localVideoView; }
    public void setLocalVideoView(TextureView view) { localVideoView = view; }
    public void setLocalView(TextureView view) { localVideoView = view; }
    public TextureView getRemoteVideoView() { return remoteVideoView; }
    public TextureView getRemoteView() { return remoteVideoView; }
    public void setRemoteVideoView(TextureView view) { remoteVideoView = view; }
    public void setRemoteView(TextureView view) { remoteVideoView = view; }
    public ImageView getLocalCover() { return localCover; }
    public void setLocalCover(ImageView view) { localCover = view; }
    public ImageView getRemoteCover() { return remoteCover; }
    public void setRemoteCover(ImageView view) { remoteCover = view; }
    public TextView getLocalNameView() { return localNameView; }
    public void setLocalNameView(TextView view) { localNameView = view; }
    public TextView getRemoteNameView() { return remoteNameView; }
    public void setRemoteNameView(TextView view) { remoteNameView = view; }
    public FrameLayout getLocalContainer() { return localContainer; }
    /**
     * Returns the local container itself, whereas getRemoteParent returns the separate card set by
     * setRemoteParent, not the remote container.
     */
    public ViewGroup getLocalParent() { return localContainer; }
    public void setLocalContainer(FrameLayout view) { localContainer = view; }
    public FrameLayout getRemoteContainer() { return remoteContainer; }
    public void setRemoteContainer(FrameLayout view) { remoteContainer = view; }
    /** 远端画面包在 CardView 里，其父视图是那张卡片 */
    public ViewGroup getRemoteParent() { return remoteCard; }
    public void setRemoteParent(FrameLayout card) { remoteCard = card; }
    public FrameLayout.LayoutParams getLocalLayoutParams() { return localLayoutParams; }
    public void setLocalLayoutParams(FrameLayout.LayoutParams params) { localLayoutParams = params; }
    public FrameLayout.LayoutParams getRemoteLayoutParams() { return remoteLayoutParams; }
    public void setRemoteLayoutParams(FrameLayout.LayoutParams params) { remoteLayoutParams = params; }
    /**
     * visibleState starts true, so the view counts as visible until setVisibleState(false).
     */
    public void setVisibleState(boolean visible) { visibleState = visible; }
    public boolean isVisibleState() { return visibleState; }

    // ======================= 角色与 PK =======================
    public int getUserType() { return userType; }
    /**
     * getRole and getUserType read the same userType field.
     */
    public int getRole() { return userType; }
    public void setUserType(int type) { userType = type; }
    public void setOpenType(int type) { openType = type; }
    public void setLicenceState(int state) { licenceState = state; }
    public void setAgora(int isAgora) { agora = isAgora; }
    public int getPkMode() { return pkMode; }
    public int getMode() { return pkMode; }
    public void setPkMode(int mode) { pkMode = mode; }
    /**
     * setPkState writes pkMode just like setPkMode, and getMode reads it like getPkMode.
     */
    public void setPkState(int mode) { pkMode = mode; }
    /**
     * Any positive mode counts as in PK. For example, setPkState(2) makes this true, while 0 or
     * any negative value makes it false.
     */
    public boolean isInPk() { return pkMode > 0; }
    public int getLinkMode() { return linkMode; }
    public int getPkLayoutType() { return pkLayoutType; }
    public boolean isPkLayoutApplied() { return pkLayoutApplied; }
    public void setPkLayoutApplied(boolean applied) { pkLayoutApplied = applied; }
    public void setPkFullScreen(int fullScreen) { pkFullScreen = fullScreen; }
    public int getSrcUid() { return srcUid; }
    public void setSrcUid(int uid) { srcUid = uid; }
    /**
     * setSrcId and setSrcUid write the same field, as setDstId and setDstUid do below.
     */
    public void setSrcId(int uid) { srcUid = uid; }
    public int getDstUid() { return dstUid; }
    public void setDstUid(int uid) { dstUid = uid; }
    public void setDstId(int uid) { dstUid = uid; }
    public String getSrcToken() { return srcToken; }
    public void setSrcToken(String value) { srcToken = value; }
    public String getSrcChannelId() { return srcChannelId; }
    public void setSrcChannelId(String value) { srcChannelId = value; }
    public String getDstToken() { return dstToken; }
    public void setDstToken(String value) { dstToken = value; }
    public String getDstChannelId() { return dstChannelId; }
    public void setDstChannelId(String value) { dstChannelId = value; }
    public void setToken(String value) { token = value; }
    public String getRelayUrl() { return relayUrl; }
    public String getPushUrl() { return relayUrl; }
    /**
     * Reads mutedUid, so setMutedUid is the only way to change what this returns.
     */
    public int getRemoteUid() { return mutedUid; }
    public void setMutedUid(int uid) { mutedUid = uid; }
    public boolean isRemoteMuted() { return muted; }
    /**
     * Takes a Boolean and unboxes it into a primitive field, so passing null throws
     * NullPointerException. setVideoEnabled and setMirror behave the same way.
     */
    public void setMuted(Boolean mute) { muted = mute; }

    // ======================= 采集与编码 =======================
    public boolean isLocalVideoEnabled() { return videoEnabled; }
    public void setVideoEnabled(Boolean enabled) { videoEnabled = enabled; }
    public boolean isFrontCamera() { return frontCamera; }
    public void setFrontCamera(boolean front) { frontCamera = front; }
    public boolean isMirror() { return mirror; }
    public void setMirror(Boolean isMirror) { mirror = isMirror; }
    public int getWidth() { return width; }
    public void setVideoWidth(int value) { width = value; }
    public int getHeight() { return height; }
    public void setVideoHeight(int value) { height = value; }
    public int getFps() { return fps; }
    public void setVideoFps(int value) { fps = value; }
    public void setVideoBitrate(int value) { videoBitrate = value; }
    public void setPreviewState(int state) { previewState = state; }
    public int getVideoState() { return videoState; }
    public void setVideoState(int state) { videoState = state; }
    public int getTargetVideoState() { return targetVideoState; }
    public void setTargetVideoState(int state) { targetVideoState = state; }
    public int getScaleMode() { return scaleMode; }

    // ======================= 尺寸与封面 =======================
    public int getViewWidth() { return viewWidth; }
    public void setScreenWidth(int value) { viewWidth = value; }
    public int getViewHeight() { return viewHeight; }
    public void setScreenHeight(int value) { viewHeight = value; }
    public int getPkWidth() { return pkWidth; }
    public void setSrcWidth(int value) { pkWidth = value; }
    public int getPkHeight() { return pkHeight; }
    public void setSrcHeight(int value) { pkHeight = value; }
    public int getPkTop() { return pkTop; }
    public void setTopPos(int value) { pkTop = value; }
    /**
     * Reads the resizing flag written by setResizing.
     */
    public boolean isLayoutLocked() { return resizing; }
    public void setResizing(boolean value) { resizing = value; }
    public int getRemoteWidth() { return remoteWidth; }
    public void setRemoteWidth(int value) { remoteWidth = value; }
    public int getRemoteHeight() { return remoteHeight; }
    public void setRemoteHeight(int value) { remoteHeight = value; }
    public int getRemoteRightMargin() { return remoteRightMargin; }
    public void setRemoteRightMargin(int value) { remoteRightMargin = value; }
    public int getRemoteTopMargin() { return remoteTopMargin; }
    public void setRemoteTopMargin(int value) { remoteTopMargin = value; }
    public int getLocalCoverWidth() { return localCoverWidth; }
    public void setLocalCoverWidth(int value) { localCoverWidth = value; }
    public int getLocalCoverHeight() { return localCoverHeight; }
    public void setLocalCoverHeight(int value) { localCoverHeight = value; }
    public int getLocalCoverOffset() { return localCoverOffset; }
    public void setLocalCoverOffset(int value) { localCoverOffset = value; }
    public int getRemoteCoverWidth() { return remoteCoverWidth; }
    public void setRemoteCoverWidth(int value) { remoteCoverWidth = value; }
    public int getRemoteCoverHeight() { return remoteCoverHeight; }
    public void setRemoteCoverHeight(int value) { remoteCoverHeight = value; }
    public int getRemoteCoverOffset() { return remoteCoverOffset; }
    public void setRemoteCoverOffset(int value) { remoteCoverOffset = value; }
    public int getFontSize() { return fontSize; }
    public void setFontSize(int value) { fontSize = value; }
    public int getLocalTextSize() { return localTextSize; }
    public void setLocalTextSize(int value) { localTextSize = value; }
    public int getRemoteTextSize() { return remoteTextSize; }
    public void setRemoteTextSize(int value) { remoteTextSize = value; }
    /**
     * The bitmaps and URLs below are only stored and returned; nothing in this class loads, scales
     * or recycles them.
     */
    public Bitmap getSelfBitmap() { return selfBitmap; }
    public void setSelfBitmap(Bitmap bitmap) { selfBitmap = bitmap; }
    public Bitmap getTargetBitmap() { return targetBitmap; }
    public void setTargetBitmap(Bitmap bitmap) { targetBitmap = bitmap; }
    public String getSelfUrl() { return selfUrl; }
    public void setSelfUrl(String url) { selfUrl = url; }
    public String getTargetUrl() { return targetUrl; }
    public void setTargetUrl(String url) { targetUrl = url; }
}
