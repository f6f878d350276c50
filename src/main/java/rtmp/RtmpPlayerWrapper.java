/*
 * Wraps one Tencent V2TXLivePlayer for RTMP playback and serves as its observer, so caller-driven
 * methods and SDK callbacks share the public state fields below. startPlay chooses among skipping
 * a duplicate request, resuming a player paused by a network error, and a fresh startLivePlay with
 * the render view bound first. The stop variants tear playback down, and stopInternal also
 * schedules a delayed unbinding of the surface. On network errors onError pauses to keep the last
 * frame and posts reconnectNow. resumeFromNetworkSwitch resumes and schedules a 1.5 s frame-count
 * check that restarts the stream if no frames arrived. View changes are bound through 200 ms
 * delayed tasks or a 100 ms retry loop on main-looper handlers, and first-frame and error events
 * go out through EventManager.
 */
package rtmp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import logging.Logger;

import com.tencent.live2.V2TXLiveDef;
import com.tencent.live2.V2TXLivePlayer;
import com.tencent.live2.V2TXLivePlayerObserver;
import com.tencent.live2.impl.V2TXLivePlayerImpl;
import com.tencent.rtmp.ui.TXCloudVideoView;

import app.player.VideoView;

import java.util.HashMap;
import java.util.Map;

import app.privatechat.EventManager;
import app.privatechat.PlayerManager;
import app.privatechat.StreamMode;

/**
 * Wrapper for Tencent Cloud SDK player instances optimized for RTMP streams
 * Implements Tencent player with RTMP-specific optimizations
 */
public class RtmpPlayerWrapper extends V2TXLivePlayerObserver {
  private static final String TAG = "PKV2-RtmpPlayerWrapper";
  
  public final Context context;
  public final String playerId;
  /**
   * Assigned only in the constructor here, but the field is public, so nearly every method still
   * null-checks it before touching the SDK.
   */
  public V2TXLivePlayer livePlayer;
  /**
   * The view the SDK renders into. It is set by bindVideoView or updateVideoView, or looked up
   * from PlayerManager inside startPlay when it is still null.
   */
  public TXCloudVideoView cloudVideoView;
  /**
   * True only after startLivePlay returns 0 or after one of the resume paths. Stops, reconnect
   * preparation in onError and failed starts clear it, and several guards (duplicate start,
   * rebind, fallback first frame) read it.
   */
  public boolean isPlaying = false;
  /**
   * Holds the last requested URL, or "" after resetPlayState. It is compared through stripQuery,
   * parsed by parseRoomId, and reused as the reconnect target.
   */
  public String currentUrl = "";
  public boolean hasReceivedFirstFrame = false;
  /**
   * Wall-clock milliseconds of the last startPlay that got past validation, used only to log the
   * time to first frame.
   */
  public long startTime = 0;
  /**
   * Incremented once per handled network error in onError and capped there at 10. startPlay,
   * onVideoPlaying, resumeFromNetworkSwitch and resetPlayState zero it, while reconnectNow
   * restores it across its own startPlay call.
   */
  public int reconnectCount = 0;
  /**
   * Set by stopInternal and cleared by startPlay. While true, onError neither pauses nor
   * reconnects, and checkConnectionAfterResume does nothing.
   */
  public boolean manuallyStopped = false;
  /**
   * Main-looper handler that runs posted reconnects and the delayed connection checks, so both
   * execute on the UI thread.
   */
  public android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
  /**
   * Kept so that stopInternal can remove a posted reconnect before it restarts a stream the user
   * just stopped.
   */
  public Runnable reconnectRunnable = null;
  
  /**
   * ✅ 网络切换重连标志
   * 为true时onError不主动重连，由Flutter层处理
   */
  public boolean isNetworkSwitching = false;
  
  /**
   * ✅ 强制重连标志
   * 用于标识是否需要强制重连（忽略URL相同检查）
   */
  public boolean isForceReconnect = false;
  
  /**
   * ✅ 网络切换暂停标志
   * 用于标识是否处于网络切换暂停状态，避免重复调用resume恢复
   */
  public boolean isPausedForNetworkSwitch = false;
  
  /**
   * 已通过resume恢复播放的标志，用于跳过随后重复的startPlay调用
   */
  public boolean isResumed = false;
  /**
   * Mirrored into setPlayoutVolume as 0 or 100 every time playback starts or resumes, so a mute
   * survives pauses and restarts.
   */
  public boolean isMuted = false;
  /**
   * Carries only clearSurfaceTask, so removing callbacks here never affects reconnect or rebind
   * tasks.
   */
  public android.os.Handler delayHandler = new android.os.Handler(android.os.Looper.getMainLooper());
  /**
   * Pending delayed unbind from stopInternal. startPlay and bindVideoView cancel it so that it
   * cannot detach a view that was just bound again.
   */
  public Runnable clearSurfaceTask = null;
  
  /**
   * ✅ 视图绑定重试机制
   * 播放中视图被置空时，延迟重试绑定
   */
  public android.os.Handler rebindHandler = new android.os.Handler(android.os.Looper.getMainLooper());
  /**
   * Current retry runnable of scheduleViewBindRetry. updateVideoView removes it once a view is
   * bound directly.
   */
  public Runnable viewBindRetryTask = null;
  /**
   * Counts attempts against MAX_BIND_RETRIES. With a 100 ms interval, the retry loop gives up
   * after 10 attempts, about one second after it starts.
   */
  public int bindRetryCount = 0;
  private static final int MAX_BIND_RETRIES = 10;
  private static final int BIND_RETRY_INTERVAL_MS = 100;
  
  /**
   * 播放中视图为空时设置为true，等待视图可用后再绑定
   */
  public boolean needsPendingViewBind = false;
  
  /**
   * 重新绑定进行中标志
   */
  public volatile boolean rebindPending = false;
  
  /**
   * 待执行的重新绑定任务
   */
  public Runnable delayedBindTask = null;

  // ✅ 网络状态监测：安排连接检测时记录的帧数
  public long lastFrameCount = 0;
  /**
   * Pending checkConnectionAfterResume runnable, replaced whenever scheduleConnectionCheck runs
   * again so that at most one check is queued.
   */
  public Runnable connectionCheckTask = null;
  
  // 当前累计帧数（onVideoPlaying回调计数及统计回调的fps累加）
  public long frameCount = 0;

  /**
   * Constructor
   * @param context Application context
   * @param playerId Player identifier
   */
  public RtmpPlayerWrapper(Context context, String playerId) {
    // The context goes straight to the SDK implementation. playerId is later matched as a
    // substring to choose the view slot and the channel type.
    this.context = context;
    this.playerId = playerId;
    
    Logger.info("PKV2-I: [RtmpPlayerWrapper] Creating for playerId: " + playerId);
    
    // Create Tencent live player instance
    livePlayer = new V2TXLivePlayerImpl(context);
    Logger.debug("PKV2-D: [RtmpPlayerWrapper] V2TXLivePlayerImpl created for " + playerId);
    
    // Configure player with optimized settings for RTMP/P2P streaming
    livePlayer.setRenderFillMode(V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFill);
    livePlayer.setRenderRotation(V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation0);
    
    // 🔥 首帧优化：设置缓存参数
    // setCacheParams(minTime, maxTime) - 最小1秒，最大2秒的缓存，平衡首帧速度和流畅度
    livePlayer.setCacheParams(1.0f, 2.0f);
    
    Logger.info("🔥 腾讯播放器配置完成 - Android SDK 使用视图Alpha控制代替保留最后一帧");
    
    // Set player observer
    livePlayer.setObserver(this);
    // Registering this wrapper as observer means every SDK callback below reads and writes the
    // same fields that the public methods change.
    Logger.debug("PKV2-D: [RtmpPlayerWrapper] Configuration completed for " + playerId);
    
    Logger.debug("PKV2-D: [RtmpPlayerWrapper] Created with Tencent Player for " + playerId);
  }

  /**
   * 立即执行重连
   * @param url RTMP URL
   */
  public final void reconnectNow(String url) {
    // startPlay zeroes reconnectCount, so the count is saved and restored to let onError keep
    // counting toward its cap. For example, on the third error the count is 3, startPlay sets it
    // to 0, and it is put back to 3. Clearing isPausedForNetworkSwitch first sends startPlay past
    // the resume branch into a real startLivePlay.
    Logger.info("🔥 [RtmpPlayer] 立即执行重连: " + url + ", playerId: " + playerId);
    // 流已断开：不走网络切换的resume恢复，重新startLivePlay；重连计数不随startPlay归零
    int count = reconnectCount;
    isPausedForNetworkSwitch = false;
    startPlay(url);
    reconnectCount = count;
  }

  /**
   * Start playing RTMP stream
   * @param url RTMP URL
   */
  public void startPlay(String url) {
    // ✅ 状态快照日志 - 用于追踪状态变化
    Logger.info("PKV2-I: [RTMP_STATE] Before play - isPlaying: " + isPlaying + ", hasFirstFrame: " + hasReceivedFirstFrame);
    Logger.info("PKV2-I: [RTMP_STATE] CloudVideoView: " + (cloudVideoView != null ? "valid" : "null"));
    if (cloudVideoView != null) {
      Logger.info("PKV2-I: [RTMP_STATE] CloudVideoView parent: " + (cloudVideoView.getParent() != null ? "has parent" : "no parent"));
      Logger.info("PKV2-I: [RTMP_STATE] CloudVideoView visibility: " + cloudVideoView.getVisibility());
    }
    
    Logger.info("🎬 === RTMP PLAY START ===");
    Logger.info("🎬 PlayerId: " + playerId);
    Logger.info("🎬 Request URL: " + (url != null ? url : "null"));
    Logger.info("🎬 Previous URL: " + currentUrl);
    Logger.info("🎬 Previous playing state: " + isPlaying);
    Logger.info("🎬 Previous first frame state: " + hasReceivedFirstFrame);
    
    // ✅ 主动播放时重置重连计数
    cancelClearSurfaceTask();
    // These resets run before URL validation. Even an empty URL therefore clears manuallyStopped
    // and reconnectCount, and cancels any delayed surface clearing left over from a previous stop.
    manuallyStopped = false;
    if (reconnectCount > 0) {
      Logger.info("🔄 重置重连计数: " + reconnectCount + " -> 0 (主动播放)");
      reconnectCount = 0;
    }
    
    // Invalid input is reported as code -1 through sendPlayError, which dispatches directly rather
    // than through onError. isPlaying and currentUrl stay untouched.
    if (url == null || url.isEmpty()) {
      String errorMsg = "Invalid RTMP URL for " + playerId;
      Logger.error("🎬 ❌ " + errorMsg);
      sendPlayError(-1, "Invalid RTMP URL");
      return;
    }
    
    if (livePlayer == null) {
      String errorMsg = "Tencent live player not initialized for " + playerId;
      Logger.error("🎬 ❌ " + errorMsg);
      sendPlayError(-2, "Player not initialized");
      return;
    }
    
    // This duplicate guard compares full URLs including the query string. isForceReconnect, set in
    // onError while network switching, lets exactly one call through, because it is cleared just
    // below.
    if (currentUrl != null && currentUrl.equals(url) && isPlaying && !isForceReconnect) {
      // ✅ 强制重连时跳过URL相同检查
      String warnMsg = "Same URL and already playing, skipping duplicate start";
      Logger.info("PKV2-I: [RtmpPlayer] ⏭️ 相同URL且正在播放，跳过重复启动: " + playerId);
      Logger.info("🎬 ℹ️ " + warnMsg);
      return;
    }
    
    // ✅ 强制重连时重置标志并继续重连流程
    if (isForceReconnect) {
      Logger.warn("🔥 强制重连场景，重置isForceReconnect标志, playerId: " + playerId);
      isForceReconnect = false;
    }
    
    // ✅ 已通过resume恢复播放时，跳过重复的play调用
    if (isResumed && isPlaying && stripQuery(url).equals(stripQuery(currentUrl))) {
      // Unlike the check above, this one compares URLs without their query, so a repeat request
      // with a refreshed query after a resume is swallowed. isResumed is consumed here, so only
      // the first such call is skipped.
      Logger.warn("🌐 检测到已通过resume恢复播放，跳过重复的play调用, playerId: " + playerId);
      Logger.warn("🌐 当前URL: " + currentUrl + ", 请求URL: " + url);
      isResumed = false;
      Logger.info("🎬 === RTMP PLAY END (SKIPPED - ALREADY RESUMED) ===");
      return;
    }
    
    // ✅ 如果处于网络切换暂停状态，尝试使用resume恢复
    if (isPausedForNetworkSwitch) {
      // Resuming reuses the paused connection and keeps the frozen last frame instead of
      // restarting. It requires only a non-null view, and it sets isResumed so that the next
      // matching startPlay is skipped by the check above.
      Logger.warn("🌐 检测到网络切换暂停状态，尝试使用resume恢复播放, playerId: " + playerId);
      
      // ✅ 检查cloudVideoView是否已被清除
      if (cloudVideoView != null) {
        Logger.warn("🌐 视图仍然存在，使用resumeVideo/resumeAudio恢复播放");
        livePlayer.resumeVideo();
        livePlayer.resumeAudio();
        // ✅ 恢复静音状态，使用setPlayoutVolume控制
        int volume = isMuted ? 0 : 100;
        livePlayer.setPlayoutVolume(volume);
        Logger.warn("🌐 🔊 设置音量: " + volume + " (isMuted=" + isMuted + "), playerId: " + playerId);
        
        isPausedForNetworkSwitch = false;
        isResumed = true;
        isPlaying = true;
        Logger.warn("🌐 ✅ 使用resume恢复播放成功, playerId: " + playerId + ", 静音状态: " + isMuted);
        Logger.info("🎬 === RTMP PLAY END (RESUMED) ===");
        return;
      } else {
        // With no view to show the resumed picture, the code falls through to a fresh start.
        // Clearing isPlaying keeps the stop-old-stream step below from running.
        Logger.warn("🌐 ⚠️ 视图已被清除，需要重新startPlay, playerId: " + playerId);
        isPausedForNetworkSwitch = false;
        // 视图已清除，继续执行正常的startPlay流程
        isPlaying = false;
      }
    }
    
    if (isPlaying) {
      String newBaseUrl = stripQuery(url);
      String oldBaseUrl = stripQuery(currentUrl);
      if (!oldBaseUrl.isEmpty() && !oldBaseUrl.equals(newBaseUrl)) {
        // URL不同 → 先停止旧播放
        Logger.warn("PKV2-FIX: [RtmpPlayerWrapper] ⚠️ 正在播放不同流，先停止再启动: " + playerId);
        Logger.info("PKV2-FIX: [RtmpPlayerWrapper]   - 旧URL基础: " + oldBaseUrl);
        Logger.info("PKV2-FIX: [RtmpPlayerWrapper]   - 新URL基础: " + newBaseUrl);
        livePlayer.stopPlay();
        Logger.debug("PKV2-D: [RtmpPlayerWrapper] Previous playback stopped successfully");
      }
    }
    
    // currentUrl is recorded before the start attempt, so a failed start still leaves it set.
    // Clearing hasReceivedFirstFrame lets the next onVideoPlaying with firstPlay produce a new
    // first-frame event.
    currentUrl = url;
    hasReceivedFirstFrame = false;
    startTime = System.currentTimeMillis();
    // isPlaying stays false between here and the startLivePlay result, so the rebind and fallback
    // first-frame guards treat the player as not yet playing.
    isPlaying = false; // Will be set to true when playback actually starts
    
    // ✅ 诊断日志：确认start被调用
    Logger.info("📍📍📍 [诊断-启动] start被调用 - playerId: " + playerId);
    Logger.info("📍 当前cloudVideoView: " + (cloudVideoView != null ? "存在" : "null"));
    Logger.info("📍 URL: " + url);
    Logger.info("📍 Thread: " + Thread.currentThread().getName());
    
    // ✅ 视图绑定检查 - 如果视图不存在，尝试从PlayerManager重新获取
    Logger.warn("PKV2-BINDMGR: [RtmpPlayerWrapper] 🔧 startLivePlay前检查视图状态: " + playerId);
    Logger.warn("PKV2-BINDMGR: [RtmpPlayerWrapper]   cloudVideoView: " + (cloudVideoView != null ? "存在" : "null"));
    
    // The fallback picks the sub view when playerId contains "_2" or "secondary" and the main view
    // otherwise. For example, "rtmp_player_2" maps to the sub view and "rtmp_player_1" to the main
    // view. sendFirstFrameEvent classifies ids with its own substring rules.
    if (cloudVideoView == null) {
      Logger.warn("📍 cloudVideoView为null，尝试从PlayerManager获取...");
      // 尝试从PlayerManager重新获取视图
      PlayerManager pm = PlayerManager.getInstance();
      if (pm != null) {
        VideoView currentVideoView = pm.getVideoView();
        if (currentVideoView != null) {
          Logger.infoWithTag("PKV2-RtmpPlayerWrapper", "📍   VideoView存在，获取对应槽位视图");
          // ✅ 根据playerId获取正确槽位的视图
          // 含"_2"或"secondary" → 副频道视图，否则 → 主频道视图
          boolean isSecondaryPlayer = playerId.contains("_2") || playerId.contains("secondary");
          TXCloudVideoView targetView = isSecondaryPlayer 
              ? currentVideoView.getSubCloudVideoView()
              : currentVideoView.getMainCloudVideoView();
          Logger.infoWithTag("PKV2-RtmpPlayerWrapper", "📍   playerId=" + playerId + ", isSecondaryPlayer=" + isSecondaryPlayer);
          
          if (targetView != null) {
            cloudVideoView = targetView;
            Logger.warn("📍 ✅ 从PlayerManager获取到视图成功 (isSecondary=" + isSecondaryPlayer + ")");
          } else {
            Logger.error("📍 ❌ getRtmpCloudView" + (isSecondaryPlayer ? "2" : "") + "()返回null");
          }
        } else {
          Logger.error("📍 ❌ getCurrentVideoView()返回null");
        }
      } else {
        Logger.error("📍 ❌ PlayerManager.getInstance()返回null");
      }
    } else {
      Logger.info("📍 cloudVideoView已存在，使用现有视图");
    }
    
    // Visibility and alpha are forced because other paths hide views, for example bindVideoView
    // sets an outgoing view to GONE. The render view is then set synchronously, before
    // startLivePlay.
    if (cloudVideoView != null && livePlayer != null) {
      // ✅ 视图状态检查 - 确保视图处于可见状态
      int visibility = cloudVideoView.getVisibility();
      float alpha = cloudVideoView.getAlpha();
      
      Logger.warn("PKV2-BINDMGR: [RtmpPlayerWrapper] 启动前视图状态检查: " + playerId);
      Logger.warn("PKV2-BINDMGR:   - visibility: " + visibility + " (0=VISIBLE, 4=INVISIBLE, 8=GONE)");
      Logger.warn("PKV2-BINDMGR:   - alpha: " + alpha);
      Logger.warn("PKV2-BINDMGR:   - width: " + cloudVideoView.getWidth());
      Logger.warn("PKV2-BINDMGR:   - height: " + cloudVideoView.getHeight());
      
      // 如果视图不可见，强制设置为可见
      if (visibility != android.view.View.VISIBLE) {
        Logger.warn("PKV2-BINDMGR: [RtmpPlayerWrapper] ⚠️ 视图不可见，强制设置为VISIBLE");
        cloudVideoView.setVisibility(android.view.View.VISIBLE);
      }
      
      if (alpha < 1.0f) {
        Logger.warn("PKV2-BINDMGR: [RtmpPlayerWrapper] ⚠️ 视图透明(alpha=" + alpha + ")，设置为1.0");
        cloudVideoView.setAlpha(1.0f);
      }
      
      // ✅ 先绑定SDK再播放
      Logger.infoWithTag("PKV2-RtmpPlayerWrapper", "📍 调用livePlayer.setRenderView()绑定SDK...");
      // Binding before startLivePlay means the first decoded frames already have a surface to draw
      // into.
      livePlayer.setRenderView(cloudVideoView);
      Logger.warn("PKV2-BINDMGR: [RtmpPlayerWrapper] 🔗 startLivePlay前同步设置视图到SDK");
      Logger.info("PKV2-BINDMGR: [RtmpPlayerWrapper] ✅ 视图状态已确保正常: VISIBLE + alpha=1.0");
      Logger.infoWithTag("PKV2-RtmpPlayerWrapper", "📍 ✅ SDK绑定成功");
    } else {
      // ✅ 异常日志：视图为空时无法绑定
      Logger.error("PKV2-BINDMGR: [RtmpPlayerWrapper] ❌ 无法获取视图，startLivePlay可能导致黑屏: " + playerId);
      Logger.error("PKV2-BINDMGR: [RtmpPlayerWrapper]   - cloudVideoView: " + (cloudVideoView != null ? "存在" : "null"));
      Logger.error("PKV2-BINDMGR: [RtmpPlayerWrapper]   - livePlayer: " + (livePlayer != null ? "存在" : "null"));
      Logger.errorWithTag(TAG, "📍 ❌❌❌ 无法获取视图，播放可能黑屏！");
    }
    
    // Start playing with Tencent player
    Logger.info("🎬 🚀 Calling Tencent startLivePlay...");
    Logger.info("PKV2-I: [RTMP_STATE] Observer check before play - Observer set: " + (livePlayer != null));
    Logger.infoWithTag(TAG, "📍 调用startLivePlay(url)...");
    // startLivePlay is called even when no view could be bound, in which case the stream plays
    // without a render target.
    int result = livePlayer.startLivePlay(url);
    Logger.infoWithTag(TAG, "📍 startLivePlay返回结果: " + result + " (" + errorCodeToMessage(result) + ")");
    Logger.info("PKV2-I: [RtmpPlayerWrapper] startLivePlay returned: " + result + " (" + errorCodeToMessage(result) + ")");
    
    // A successful start still calls resume, because an earlier pauseVideo/pauseAudio from onError
    // could otherwise leave the new session paused. Volume is then reapplied from isMuted.
    if (result == 0) {
      isPlaying = true;
      Logger.info("PKV2-I: [RtmpPlayerWrapper] RTMP play started successfully");
      Logger.info("PKV2-I: [RtmpPlayerWrapper] PlayerId: " + playerId + ", URL: " + url);
      Logger.info("PKV2-I: [RtmpPlayerWrapper] StartTime: " + startTime + ", waiting for onVideoPlaying...");
      
      // 🔥 调用 resumeVideo/resumeAudio 确保渲染器活动
      Logger.info("PKV2-FIX: [RtmpPlayerWrapper] 🔧 调用 resumeVideo/resumeAudio 确保渲染器活动");
      livePlayer.resumeVideo();
      livePlayer.resumeAudio();
      // ✅ 恢复静音状态，使用setPlayoutVolume控制
      int volume = isMuted ? 0 : 100;
      livePlayer.setPlayoutVolume(volume);
      Logger.info("PKV2-FIX: [RtmpPlayerWrapper] 🔊 设置音量: " + volume + " (isMuted=" + isMuted + ")");
    } else {
      // A non-zero result is forwarded with the SDK code and its text from errorCodeToMessage, for
      // example -7 becomes "Stream not found".
      isPlaying = false;
      String error = "Failed to start player for " + playerId + ", error code: " + result + " (" + errorCodeToMessage(result) + ")";
      Logger.error("PKV2-E: [RtmpPlayerWrapper] RTMP play start failed");
      Logger.error("PKV2-E: [RtmpPlayerWrapper] " + error);
      sendPlayError(result, errorCodeToMessage(result));
    }
    
    Logger.info("PKV2-I: [RtmpPlayerWrapper] RTMP play method completed");
  }

  /**
   * 重置首帧状态，允许重新触发首帧事件，同时重置静音状态
   */
  public void resetFirstFrameState() {
    // Leaves isPlaying and currentUrl alone, so only the first-frame gate reopens. isMuted is
    // cleared without calling setPlayoutVolume, so the unmuted volume applies at the next start or
    // resume.
    Logger.info("🔄 [RtmpPlayerWrapper] resetFirstFrameState - playerId: " + playerId + 
        ", hasReceivedFirstFrame: " + hasReceivedFirstFrame + " -> false");
    hasReceivedFirstFrame = false;
    isMuted = false; // ✅ 重置静音状态
  }

  /**
   * 重置播放状态
   */
  public final void resetPlayState() {
    // Clears playback, URL and every network-recovery flag, including reconnectCount. It does not
    // touch manuallyStopped, the view or any pending handler task. stopInternal calls it as its
    // last step.
    boolean oldIsPlaying = isPlaying;
    boolean oldHasFirstFrame = hasReceivedFirstFrame;
    String oldCurrentUrl = currentUrl;
    
    this.isPlaying = false;
    this.hasReceivedFirstFrame = false;
    this.currentUrl = "";
    
    // ✅ 重置网络状态标志
    isNetworkSwitching = false;
    isForceReconnect = false;
    isPausedForNetworkSwitch = false;
    isResumed = false;
    reconnectCount = 0; // ✅ 重置重连计数，允许后续网络切换继续重连
    
    Logger.info("🛑 📊 State reset completed:");
    Logger.info("🛑   - isPlaying: " + oldIsPlaying + " -> " + isPlaying);
    Logger.info("🛑   - hasReceivedFirstFrame: " + oldHasFirstFrame + " -> " + hasReceivedFirstFrame);
    Logger.info("🛑   - currentUrl: " + oldCurrentUrl + " -> " + currentUrl);
    Logger.info("🛑   - 网络状态已重置(isNetworkSwitching/isForceReconnect/isPausedForNetworkSwitch/reconnectCount)");
    
    Logger.info("PKV2-I: [RTMP_STATE] After stop - LivePlayer state cleared");
    Logger.info("🛑 === RTMP STOP END ===");
  }

  /**
   * 停止播放RTMP流（默认行为，用于用户主动退出页面）
   * 延迟400ms清理视频渲染表面
   */
  public void stop() {
    // isRoomSwitch false selects the 400 ms delay before the surface is cleared.
    stopInternal(false); // 默认不是房间切换
  }

  /**
   * 停止播放RTMP流（支持区分房间切换和用户退出）
   * 
   * @param isRoomSwitch 是否是房间切换场景
   *   - true: 房间切换，延迟200ms清理视频渲染表面
   *   - false: 用户退出页面，延迟400ms清理，允许画面淡出
   */
  public void stopInternal(boolean isRoomSwitch) {
    // Order matters here. The manual-stop flag is set and the pending reconnect removed before
    // stopPlay, so no error callback or queued reconnect restarts the stream. A pending connection
    // check is not removed, but it returns early because manuallyStopped is now set.
    Logger.info("PKV2-I: [RTMP_STATE] Before stop - isPlaying: " + isPlaying + ", hasFirstFrame: " + hasReceivedFirstFrame + ", isRoomSwitch: " + isRoomSwitch);
    Logger.info("🛑 === RTMP STOP START ===");
    Logger.info("🛑 PlayerId: " + playerId);
    Logger.info("🛑 Current playing state: " + isPlaying);
    Logger.info("🛑 Current URL: " + currentUrl);
    Logger.info("🛑 LivePlayer: " + (livePlayer != null ? "valid" : "null"));
    Logger.info("🛑 CloudVideoView: " + (cloudVideoView != null ? "valid" : "null"));
    Logger.info("🛑 IsRoomSwitch: " + isRoomSwitch);
    
    // ✅ 手动停止标志 - 用于onError避免误重连
    manuallyStopped = true;
    
    // 取消任何待执行的重连任务
    if (reconnectRunnable != null) {
      // reconnectNow would call startPlay, which clears manuallyStopped, so removing the queued
      // runnable is what prevents a restart after the stop.
      mainHandler.removeCallbacks(reconnectRunnable);
      reconnectRunnable = null;
      Logger.info("🛑 已取消待执行的重连任务");
    }
    
    // Stop the Tencent live player
    if (livePlayer != null) {
      Logger.info("🛑 🚫 Calling Tencent stopPlay...");
      // stopPlay leaves the render view bound, so the last frame stays visible until the delayed
      // clearing runs or is cancelled.
      livePlayer.stopPlay();
      Logger.info("🛑 ✅ Tencent stopPlay completed successfully");
    } else {
      Logger.warn("🛑 ⚠️ LivePlayer is null, skip stopping");
    }
    
    // ✅ 延迟清理视频渲染表面防止画面残留
    // 场景1：房间切换 - 延迟200ms清理
    // 场景2：用户退出页面 - 延迟400ms清理，允许画面平滑过渡
    if (cloudVideoView != null && livePlayer != null) {
      // Both branches build the same task and differ only in delay, 200 ms or 400 ms. Any earlier
      // task is cancelled first so only one is pending. If startPlay or bindVideoView runs within
      // the delay, the task is cancelled and the view keeps its binding.
      if (isRoomSwitch) {
        // 房间切换：延迟200ms清理
        Logger.info("🛑 🎬 房间切换场景，延迟200ms清理视频渲染表面（防止黑屏）");
        cancelClearSurfaceTask();
        clearSurfaceTask = new Runnable() {
          @Override
          public void run() {
            if (livePlayer != null) {
              Logger.info("🛑 🧹 房间切换延迟清理完成，移除旧画面");
              clearRenderView();
              Logger.info("🛑 ✅ 视频表面已清理");
            }
            clearSurfaceTask = null;
          }
        };
        delayHandler.postDelayed(clearSurfaceTask, 200);
      } else {
        // 用户退出页面：延迟清理，允许画面平滑过渡
        Logger.info("🛑 🎬 用户退出场景，延迟清理视频渲染表面，允许画面淡出（400ms）");
        cancelClearSurfaceTask();
        clearSurfaceTask = new Runnable() {
          @Override
          public void run() {
            if (livePlayer != null) {
              Logger.info("🛑 🧹 延迟清理视频渲染表面，移除旧画面");
              clearRenderView();
              Logger.info("🛑 ✅ 视频表面已清理");
            }
            clearSurfaceTask = null;
          }
        };
        delayHandler.postDelayed(clearSurfaceTask, 400);
      }
    } else {
      Logger.warn("🛑 ⚠️ 无法清理视频表面 - CloudVideoView: " + (cloudVideoView != null) +
          ", LivePlayer: " + (livePlayer != null));
    }
    
    // 重置所有状态
    resetPlayState();
  }

  /**
   * 智能停止播放 - 只停止播放，不清理渲染
   * 
   * 特点：
   * - 只调用腾讯API stopPlay()
   * - 不调用 setRenderView(null)
   * - 不清理视图绑定
   * - 保留 cloudVideoView 属性
   */
  public void smartStop() {
    // Unlike stopInternal, this does not set manuallyStopped, cancel reconnects, clear the surface
    // or reset URL and network flags. A later network error can therefore still reconnect, and a
    // startPlay with the same URL is not skipped because isPlaying is now false.
    Logger.info("🎯 === RTMP SMART STOP (Play Only) START ===");
    Logger.info("🎯 PlayerId: " + playerId);
    Logger.info("🎯 智能停止：只调用腾讯API stopPlay，保留视图绑定");
    
    // Stop the Tencent live player
    if (livePlayer != null) {
      Logger.info("🎯 🚫 Calling Tencent stopPlay...");
      livePlayer.stopPlay();
      Logger.info("🎯 ✅ Tencent stopPlay completed");
    } else {
      Logger.warn("🎯 ⚠️ LivePlayer is null, skip stopping");
    }
    
    // 重置播放状态标志
    isPlaying = false;
    hasReceivedFirstFrame = false;
    
    // 注意：不调用 setRenderView(null)，保留当前画面和视图绑定
    
    Logger.info("🎯 ✅ 智能停止完成：播放已停止，视图绑定已保留");
    Logger.info("🎯 === RTMP SMART STOP END ===");
  }

  /**
   * 暂停RTMP播放（视频和音频）
   */
  public void pause() {
    // Only the SDK is paused and no flag changes, so isPlaying stays true. startPlay's resume
    // branch does not apply here because it keys off isPausedForNetworkSwitch.
    Logger.info("PKV2-I: [RtmpPlayerWrapper] Pausing RTMP play for " + playerId);
    if (livePlayer != null) {
      livePlayer.pauseVideo();
      livePlayer.pauseAudio();
    }
  }

  /**
   * 从网络切换场景恢复播放（使用resume而非重新startPlay）
   * 
   * @return true 如果成功恢复，false 如果需要重新startPlay
   */
  public boolean resumeFromNetworkSwitch() {
    // A false return also clears isPausedForNetworkSwitch, so the caller's following startPlay
    // goes through a fresh startLivePlay instead of the resume branch. On success, isResumed makes
    // the next startPlay with the same base URL a no-op.
    Logger.info("🌐 [resumeFromNetworkSwitch] 开始恢复播放, playerId: " + playerId);
    Logger.info("🌐 [resumeFromNetworkSwitch]   - isPausedForNetworkSwitch: " + isPausedForNetworkSwitch);
    Logger.info("🌐 [resumeFromNetworkSwitch]   - livePlayer: " + (livePlayer != null ? "存在" : "null"));
    Logger.info("🌐 [resumeFromNetworkSwitch]   - cloudVideoView: " + (cloudVideoView != null ? "存在" : "null"));
    Logger.info("🌐 [resumeFromNetworkSwitch]   - currentUrl: " + (currentUrl != null ? currentUrl : "null"));
    
    // 检查是否可以恢复
    if (livePlayer == null) {
      Logger.warn("🌐 [resumeFromNetworkSwitch] ⚠️ livePlayer为null，无法恢复");
      isPausedForNetworkSwitch = false;
      return false;
    }
    
    if (cloudVideoView == null) {
      Logger.warn("🌐 [resumeFromNetworkSwitch] ⚠️ cloudVideoView为null，无法恢复");
      isPausedForNetworkSwitch = false;
      return false;
    }
    
    // 调用resume恢复播放和音频
    Logger.info("🌐 [resumeFromNetworkSwitch] 调用 resumeVideo/resumeAudio...");
    livePlayer.resumeVideo();
    livePlayer.resumeAudio();
    // ✅ 恢复静音状态，使用setPlayoutVolume控制
    int volume = isMuted ? 0 : 100;
    livePlayer.setPlayoutVolume(volume);
    Logger.info("🌐 [resumeFromNetworkSwitch] 🔊 设置音量: " + volume + " (isMuted=" + isMuted + ")");
    
    // 更新状态
    isPausedForNetworkSwitch = false;
    isResumed = true;
    isPlaying = true;
    
    // ✅ 重置重连计数，允许后续网络切换继续重连
    if (reconnectCount > 0) {
      Logger.info("🌐 [resumeFromNetworkSwitch] 重置重连计数: " + reconnectCount + " -> 0");
      reconnectCount = 0;
    }
    
    // ✅ 安排连接状态检测（1.5秒后检测是否真正收到新帧）
    scheduleConnectionCheck();
    
    Logger.info("🌐 [resumeFromNetworkSwitch] 已恢复暂停状态，已安排1.5秒后检测连接状态");
    
    Logger.info("🌐 [resumeFromNetworkSwitch] ✅ 恢复成功（已安排连接状态检测）, playerId: " + playerId + ", 静音状态: " + isMuted);
    
    return true;
  }

  /**
   * 清理视图的安全方法，确保在主线程执行
   * 检查视图是否已detach并捕获异常
   */
  public final void clearRenderView() {
    // 🔧 确保在主线程执行
    if (Looper.myLooper() != Looper.getMainLooper()) {
      Logger.warn("🛡️ 非主线程调用，切换到主线程执行");
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          clearRenderView();
        }
      });
      return;
    }
    
    // 🛡️ 检查livePlayer是否已被销毁
    if (livePlayer == null) {
      Logger.info("🛡️ LivePlayer已为null，跳过清理");
      return;
    }
    
    // 🛡️ 检查view状态
    TXCloudVideoView view = cloudVideoView;
    // The field is read once into a local, so the null and attachment checks apply to the same
    // view even if cloudVideoView is reassigned meanwhile. When called off the main thread, all of
    // these checks run later inside the posted task.
    if (view == null) {
      Logger.info("🛡️ CloudVideoView为null，无需清理");
      return;
    }
    
    // For a detached view setRenderView(null) is never called, so the player keeps its existing
    // binding to that view.
    if (!view.isAttachedToWindow()) {
      Logger.info("🛡️ 视图已detach，跳过setRenderView(null)调用");
      return;
    }
    
    // 🔥 执行安全清理
    try {
      Logger.debug("🛡️ 执行视图清理 - playerId: " + playerId + ", viewAttached: true");
      // Exceptions are logged and swallowed so that stopInternal and bindVideoView continue their
      // own steps after a failed unbind.
      livePlayer.setRenderView((TXCloudVideoView) null);
      Logger.info("✅ 视图已安全清理 - playerId: " + playerId);
    } catch (Exception e) {
      Logger.errorWithThrowable("❌ setRenderView(null)异常 - playerId: " + playerId + ", error: " + e.getMessage(), e);
      // 不抛出异常，避免影响停止流程
    }
  }

  /**
   * 安排连接状态检测（1.5秒后检测是否真正收到新帧）
   */
  public final void scheduleConnectionCheck() {
    // 取消已有的检测任务
    if (connectionCheckTask != null) {
      // The frame counter is snapshotted here, and the check 1500 ms later looks only at the
      // difference. frameCount grows by one per onVideoPlaying and by each positive fps value from
      // onStatisticsUpdate.
      mainHandler.removeCallbacks(connectionCheckTask);
    }
    
    // 记录当前帧数
    lastFrameCount = frameCount;
    
    Logger.info("🌐 [scheduleConnectionCheck] 安排1.5秒后检测连接状态, playerId: " + playerId + ", 当前帧数: " + lastFrameCount);
    
    connectionCheckTask = new Runnable() {
      @Override
      public void run() {
        checkConnectionAfterResume();
      }
    };
    
    // Posting to mainHandler means the check reads the counters on the main thread, the same
    // thread that runs the reconnects.
    mainHandler.postDelayed(connectionCheckTask, 1500);
  }
  
  /**
   * 检测resume后的连接状态
   * 如果1.5秒内没有新帧，说明RTMP连接已断开，需要重连
   */
  public final void checkConnectionAfterResume() {
    // Returns without action after a manual stop. Otherwise any growth of frameCount means the
    // resumed connection is alive, and no growth leads to a direct restart.
    Logger.info("🌐 [checkConnectionAfterResume] 开始检测连接状态, playerId: " + playerId);
    Logger.info("🌐 [checkConnectionAfterResume]   - 检测前帧数: " + lastFrameCount);
    Logger.info("🌐 [checkConnectionAfterResume]   - 当前帧数: " + frameCount);
    Logger.info("🌐 [checkConnectionAfterResume]   - isPlaying: " + isPlaying);
    Logger.info("🌐 [checkConnectionAfterResume]   - currentUrl: " + (currentUrl != null ? currentUrl : "null"));
    
    // 如果已手动停止，跳过检测
    if (manuallyStopped) {
      Logger.info("🌐 [checkConnectionAfterResume] 已手动停止，跳过检测");
      return;
    }
    
    // 检查是否有新帧
    long framesReceived = frameCount - lastFrameCount;
    
    // For example, with lastFrameCount 40 and frameCount still 40, the difference is 0 and the
    // stream is restarted. If a statistics callback reported fps 15, the difference is 55 − 40 =
    // 15, the stream counts as healthy, and no further check is scheduled.
    if (framesReceived > 0) {
      // 有新帧，连接正常
      Logger.info("🌐 [checkConnectionAfterResume] ✅ 检测到新帧(" + framesReceived + "帧)，连接正常, playerId: " + playerId);
      return;
    }
    
    // 没有新帧，连接可能已断开
    Logger.warn("🌐 [checkConnectionAfterResume] ⚠️ 1.5秒内未收到新帧，RTMP连接可能已断开, playerId: " + playerId);
    
    // 不调用stopPlay()，直接重连，保留画面
    if (livePlayer != null && currentUrl != null && !currentUrl.isEmpty()) {
      // startLivePlay is reissued on the same player without stopPlay, so the frozen frame stays
      // on screen. On success a new check is armed, repeating every 1.5 s until frames arrive or a
      // manual stop. A failed restart ends the loop without dispatching any event.
      Logger.warn("🌐 [checkConnectionAfterResume] 🔄 直接调用startLivePlay()重连，不调用stopPlay()保留画面");
      Logger.warn("🌐 [checkConnectionAfterResume]   - URL: " + currentUrl);
      
      int result = livePlayer.startLivePlay(currentUrl);
      Logger.info("🌐 [checkConnectionAfterResume] startLivePlay返回: " + result + " (" + errorCodeToMessage(result) + ")");
      
      if (result == 0) {
        isPlaying = true;
        Logger.info("🌐 [checkConnectionAfterResume] ✅ 重连成功，等待新帧到达");
        
        // 重新安排连接状态检测
        lastFrameCount = frameCount;
        scheduleConnectionCheck();
      } else {
        Logger.error("🌐 [checkConnectionAfterResume] ❌ 重连失败，错误码: " + result);
      }
    } else {
      Logger.error("🌐 [checkConnectionAfterResume] ❌ livePlayer或currentUrl为空，无法重连");
    }
  }
  
  /**
   * 取消清理Surface的延迟任务
   */
  public final void cancelClearSurfaceTask() {
    // startPlay, bindVideoView and stopInternal call this before their own work, so at most one
    // delayed clearing is ever pending.
    if (clearSurfaceTask != null) {
      Logger.info("🛑 🔄 取消待执行的延迟清理任务，避免清空新视图");
      delayHandler.removeCallbacks(clearSurfaceTask);
      clearSurfaceTask = null;
    }
  }
  
  /**
   * 取消待执行的重新绑定任务
   */
  public final void cancelPendingRebind() {
    // delayedBindTask is one slot shared by bindVideoView and triggerRebindView, so either one
    // cancels the other's pending bind. rebindPending is left for the callers to set.
    if (delayedBindTask != null) {
      rebindHandler.removeCallbacks(delayedBindTask);
      delayedBindTask = null;
      Logger.debug("📺 🔄 已取消待执行的rebind任务");
    }
  }

  /**
   * Bind video view for rendering
   * @param view TXCloudVideoView for rendering
   * 绑定新视图前先解绑旧视图，并延迟绑定新视图，等待旧EGL surface完成释放
   */
  public void bindVideoView(TXCloudVideoView view) {
    // There are four outcomes: the network-pause guard keeps the old view; an existing old view is
    // hidden, unbound and the new one bound 200 ms later; with no old view the new one binds
    // synchronously; a null view during playback starts the retry loop.
    cancelClearSurfaceTask();
    if (view != null) {
      Logger.info("PKV2-I: [RTMP_VIEW] CloudVideoView hashCode: " + view.hashCode());
      Logger.info("PKV2-I: [RTMP_VIEW] CloudVideoView size: " + view.getWidth() + "x" + view.getHeight());
      Logger.info("PKV2-I: [RTMP_VIEW] CloudVideoView isShown: " + view.isShown());
      Logger.info("PKV2-I: [RTMP_VIEW] CloudVideoView alpha: " + view.getAlpha());
    }
    Logger.info("📺 === VIDEO OUTPUT BINDING START ===");
    Logger.info("📺 PlayerId: " + playerId);
    Logger.info("📺 Previous cloudVideoView: " + (cloudVideoView != null ? "existed" : "null"));
    Logger.info("📺 New cloudVideoView: " + (view != null ? "valid" : "null"));
    Logger.info("📺 LivePlayer instance: " + (livePlayer != null ? "valid" : "null"));
    Logger.info("📺 Current playing state: " + isPlaying);
    Logger.info("📺 Current URL: " + currentUrl);
    Logger.info("📺 isPausedForNetworkSwitch: " + isPausedForNetworkSwitch);
    
    // 🛡️ ✅ 网络恢复保护：如果当前处于网络暂停恢复状态，且要将view置为null，则保留视图不解绑
    if (isPausedForNetworkSwitch && cloudVideoView != null && view == null) {
      Logger.warn("📺 🛡️ [网络恢复保护] 处于网络暂停恢复状态，保留现有视图不解绑");
      Logger.info("📺 🛡️ 现有视图hashCode: " + cloudVideoView.hashCode());
      Logger.info("📺 === VIDEO OUTPUT BINDING END (SKIPPED FOR NETWORK RECOVERY) ===");
      return; // 直接返回，不执行后续解绑逻辑
    }
    
    // ✅ 先解绑当前视图
    if (cloudVideoView != null && livePlayer != null) {
      Logger.warn("📺 🔄 Unbinding previous TXCloudVideoView for " + playerId);
      
      // 🔥 先把旧view设为GONE，防止raster线程访问已失效的渲染
      TXCloudVideoView oldView = cloudVideoView;
      // The old view is set to GONE before unbinding. If the same view object is passed in again,
      // it becomes GONE here and the delayed task below makes it VISIBLE again.
      try {
        oldView.setVisibility(View.GONE);
        Logger.debug("📺 🛡️ 旧视图已设为GONE，等待raster线程完成");
      } catch (Exception e) {
        Logger.warn("📺 设置旧视图GONE失败: " + e.getMessage());
      }
      
      // 调用setRenderView(null)解绑
      clearRenderView();
      
      // clearRenderView may have skipped the unbind for a detached view or deferred it when called
      // off the main thread. The 200 ms delay below applies either way.
      Logger.debug("📺 ✅ Previous view unbound, EGL surface releasing...");
      
      // ✅ 延迟绑定新视图，等待旧EGL surface完成释放
      if (view != null) {
        // The reference changes immediately while the SDK binding waits 200 ms. rebindPending
        // marks that gap, and startPlay or updateVideoView in it bind this same view at once.
        cloudVideoView = view;
        Logger.info("📺 TXCloudVideoView reference updated for " + playerId);
        
        // 🔥 取消之前可能存在的延迟绑定任务
        cancelPendingRebind();
        rebindPending = true;
        
        // 🔥 延迟200ms后绑定新视图
        delayedBindTask = new Runnable() {
          @Override
          public void run() {
            // 再次检查状态，防止任务执行时状态已变化
            if (livePlayer != null && view == cloudVideoView) {
              // Runs only if this view is still cloudVideoView. A later bindVideoView or
              // updateVideoView with a different view turns this task into a no-op that just
              // clears rebindPending.
              Logger.info("📺 🔗 延迟绑定新视图（EGL释放后）...");
              
              // 🔥 确保新视图可见
              if (view.getVisibility() != android.view.View.VISIBLE) {
                Logger.warn("📺 ⚠️ 视图不可见(visibility=" + view.getVisibility() + ")，设置为VISIBLE");
                view.setVisibility(android.view.View.VISIBLE);
              }
              
              livePlayer.setRenderView(view);
              rebindPending = false;
              Logger.info("📺 ✅ Tencent player bound to TXCloudVideoView successfully for " + playerId);
              
              // 验证绑定状态
              Logger.debug("📺 🔍 Post-binding verification:");
              Logger.debug("📺   - CloudVideoView: bound");
              Logger.debug("📺   - CloudVideoView visibility: " + view.getVisibility());
              Logger.debug("📺   - IsPlaying: " + isPlaying);
            } else {
              Logger.warn("📺 ⚠️ 延迟绑定取消：livePlayer或视图已变化");
              rebindPending = false;
            }
          }
        };
        // Posted on rebindHandler, the same handler used by triggerRebindView and the retry loop,
        // so cancelPendingRebind reaches it.
        rebindHandler.postDelayed(delayedBindTask, 200);
        Logger.info("📺 ⏳ 延迟 200ms 后绑定新视图（等待EGL surface释放）");
        Logger.info("📺 === VIDEO OUTPUT BINDING END ===");
        return; // 提前返回，避免后面的同步绑定逻辑
      }
    }
    
    // 更新视图引用
    cloudVideoView = view;
    // Reached when there was no old view, when livePlayer is null, or when the view is null. A
    // null view with an existing old one has been unbound above and the reference is cleared here.
    Logger.info("📺 TXCloudVideoView reference updated for " + playerId);
    
    // 没有旧视图时，同步绑定新视图
    if (view != null && livePlayer != null) {
      // With no earlier view to release, the bind happens at once, forcing VISIBLE first as the
      // delayed path does.
      Logger.info("📺 🔗 Binding Tencent player to new TXCloudVideoView...");
      
      // 🔥 确保新视图可见
      if (view.getVisibility() != android.view.View.VISIBLE) {
        Logger.warn("📺 ⚠️ 视图当前不可见(visibility=" + view.getVisibility() + ")，强制设置为VISIBLE");
        view.setVisibility(android.view.View.VISIBLE);
        Logger.info("📺 ✅ 视图可见性已恢复为VISIBLE");
      } else {
        Logger.debug("📺 ✅ 视图已经是VISIBLE状态");
      }
      
      livePlayer.setRenderView(view);
      Logger.info("📺 ✅ Tencent player bound to TXCloudVideoView successfully for " + playerId);
      
      // Verify binding state
      Logger.debug("📺 🔍 Post-binding verification:");
      Logger.debug("📺   - CloudVideoView: " + (cloudVideoView != null ? "bound" : "null"));
      Logger.debug("📺   - CloudVideoView visibility: " + view.getVisibility());
      Logger.debug("📺   - LivePlayer: " + (livePlayer != null ? "active" : "null"));
      Logger.debug("📺   - IsPlaying: " + isPlaying);
    } else {
      Logger.warn("📺 ⚠️ Cannot bind view - cloudVideoView: " + (view != null ? "valid" : "null") + 
               ", livePlayer: " + (livePlayer != null ? "valid" : "null"));
      
      // ✅ 如果正在播放，触发重试
      if (view == null && livePlayer != null && isPlaying) {
        // A null view during playback arms the retry loop, which polls cloudVideoView every 100
        // ms, up to 10 times, for a view set by another path.
        this.needsPendingViewBind = true;
        this.bindRetryCount = 0;
        scheduleViewBindRetry();
      }
    }
    
    Logger.info("📺 === VIDEO OUTPUT BINDING END ===");
  }
  
  /**
   * 重新绑定视图（触发重新绑定以恢复视频渲染）
   */
  public void triggerRebindView() {
    // 🔥 诊断日志
    Logger.warn("🔧 triggerRebindView 被调用 - playerId: " + playerId + ", hasFirstFrame: " + hasReceivedFirstFrame);
    
    // Unbinds and rebinds the same current view after 200 ms to restart rendering on it. It
    // returns early without a player or view.
    if (this.livePlayer == null) {
      Logger.warn("⚠️ livePlayer 为空，跳过重新绑定");
      return;
    }
    if (this.cloudVideoView == null) {
      Logger.warn("⚠️ cloudVideoView 为空，跳过重新绑定");
      return;
    }
    
    // ✅ 0x0帧保护：如果首帧还未到达，不要在0x0矩阵上调用setRenderView
    if (!hasReceivedFirstFrame && isPlaying) {
      // Skips while playing without a first frame yet. A player that is not playing passes this
      // guard and is rebound.
      Logger.warn("⚠️ [0x0帧保护] 首帧未到达，跳过rebind避免0x0渲染矩阵错误 - playerId: " + playerId);
      return;
    }
    
    // ✅ 连续调用保护：取消任何待执行的延迟任务
    if (rebindPending) {
      Logger.warn("🔧 已有rebind进行中，取消旧任务后重新安排");
    }
    // Cancels whichever delayed bind is pending, including one from bindVideoView, so repeated
    // calls leave only the newest task.
    cancelPendingRebind();
    
    Logger.warn("🔧 开始解绑视图...");
    
    // 先解绑（调用setRenderView(null)）- 使用安全方法
    clearRenderView();
    
    // ✅ 标记rebind待执行
    rebindPending = true;
    
    // 使用当前cloudVideoView引用，确保绑定到最新视图
    final TXCloudVideoView currentView = cloudVideoView;
    
    // 延迟200ms后重新绑定
    delayedBindTask = new Runnable() {
      @Override
      public void run() {
        // 再次检查状态，防止任务执行时状态已变化
        if (livePlayer != null && cloudVideoView != null && cloudVideoView == currentView) {
          // The view captured before the delay must still be current. Otherwise the bind is
          // skipped, and rebindPending is cleared in both outcomes.
          Logger.warn("🔧 重新绑定视图（延迟200ms后）...");
          livePlayer.setRenderView(cloudVideoView);
          Logger.warn("✅ 视图重新绑定完成 - playerId: " + playerId);
        } else {
          Logger.warn("⚠️ 重新绑定时状态已变化，跳过");
        }
        rebindPending = false;
      }
    };
    // The 200 ms gap matches bindVideoView's delay between unbinding and binding again.
    rebindHandler.postDelayed(delayedBindTask, 200);
  }
  
  /**
   * 更新视图引用；正在播放时立即绑定新视图
   * 
   * @param newView 新视图
   */
  public void updateVideoView(TXCloudVideoView newView) {
    // A null view is ignored. When a view is given it is stored, and during playback it is bound
    // immediately with no unbind or delay, ending the retry loop. When not playing it is only
    // stored, and startPlay binds it later.
    Logger.info("📺 🔄 updateVideoView called - newView: " + (newView != null ? "valid" : "null") + 
        ", isPlaying: " + isPlaying + ", needsPendingViewBind: " + needsPendingViewBind);
    
    if (newView != null) {
      this.cloudVideoView = newView;
      
      // ✅ 如果正在播放，立即绑定新视图（不需要等待重试）
      if (this.livePlayer != null && isPlaying) {
        Logger.info("📺 ✅ 新视图可用，立即绑定到正在播放的播放器");
        this.livePlayer.setRenderView(newView);
        this.needsPendingViewBind = false;
        // 取消任何待执行的重试任务
        if (viewBindRetryTask != null) {
          rebindHandler.removeCallbacks(viewBindRetryTask);
          viewBindRetryTask = null;
        }
      }
    }
  }

  // Tencent Player Observer Callbacks
  @Override
  public void onAudioLoading(V2TXLivePlayer player, Bundle extraInfo) {
    // Audio and video loading callbacks only log and change no state.
    Logger.info("PKV2-I: [RTMP_CALLBACK] onAudioLoading - PlayerId: " + playerId + ", Time: " + System.currentTimeMillis());
    Logger.debug("Tencent player audio loading for " + playerId);
  }

  @Override
  public void onAudioPlaying(V2TXLivePlayer player, boolean firstPlay, Bundle extraInfo) {
    // Audio is deliberately not used for first-frame detection. Only onVideoPlaying and the
    // resolution fallback send that event.
    Logger.info("PKV2-I: [RTMP_CALLBACK] onAudioPlaying - FirstPlay: " + firstPlay + ", PlayerId: " + playerId + ", Time: " + System.currentTimeMillis());
    // 🔥 音频不作为首帧依据
  }

  @Override
  public void onConnected(V2TXLivePlayer player, Bundle extraInfo) {
    // Connection is only logged. Success is judged by video frames, not by this callback.
    Logger.info("PKV2-I: [RTMP_CALLBACK] onConnected - PlayerId: " + playerId + ", Time: " + System.currentTimeMillis());
    Logger.debug("Tencent player connected for " + playerId);
  }

  @Override
  public void onError(V2TXLivePlayer player, int error, String message, Bundle extraInfo) {
    // Codes -17 and -1 are dropped. For -8 and -6 the player is paused and a reconnect may be
    // posted. Every other code, and network errors that reach the end, are dispatched as
    // "onPlayError".
    Logger.error("PKV2-E: [RtmpPlayerWrapper] onError - Code: " + error + ", Message: " + message + ", PlayerId: " + playerId);
    
    // ✅ 过滤频道冲突错误码 -17，不传递给Flutter
    if (error == -17) {
      // Dropped codes return before anything else, so neither a reconnect nor an event follows.
      // The -1 sent by startPlay for a bad URL does not pass through here.
      Logger.warn("PKV2-WARNING: [RtmpPlayerWrapper] 过滤频道冲突错误码: " + error + "，不传递给Flutter");
      Logger.warn("PKV2-WARNING: [RtmpPlayerWrapper] 这通常表示已在频道中或状态同步问题，等待可能的成功回调");
      return; // 不处理，等待成功回调
    }
    
    // ✅ 错误码-1同样过滤，不传递给Flutter
    if (error == -1) {
      Logger.warn("PKV2-WARNING: [RtmpPlayerWrapper] 过滤频道冲突错误码: " + error + "，不传递给Flutter");
      Logger.warn("PKV2-WARNING: [RtmpPlayerWrapper] 这通常表示已在频道中或状态同步问题，等待可能的成功回调");
      return;
    }
    
    // 🔥 網絡錯誤時的重連邏輯 - 使用 pause 保留最後一幀
    if (error == -8 || error == -6) {
      // errorCodeToMessage names these two codes "Timeout" (-8) and "Network error" (-6). Other
      // codes skip this block and go straight to dispatch.
      Logger.warn("🔥 [RtmpPlayer] 检测到网络错误（代码: " + error + "）, playerId: " + playerId);
      
      // ✅ 检查是否是手动停止状态，如果是则不重连
      if (manuallyStopped) {
        // After a manual stop, the error is neither handled nor dispatched.
        Logger.info("🔥 手动停止状态，不重连");
        return;
      }
      
      // ✅ 使用 pause() 而非 stopPlay() 保留最后一帧；已暂停则跳过
      if (!isPausedForNetworkSwitch && livePlayer != null) {
        // Pausing instead of stopping keeps the last frame on the view, and the flag routes a
        // later startPlay into the resume branch. Repeated errors do not pause a second time.
        Logger.warn("🌐 [RtmpPlayer] 网络错误，使用 pause() 保留最后一帧: " + playerId);
        livePlayer.pauseVideo();
        livePlayer.pauseAudio();
        isPausedForNetworkSwitch = true;
        Logger.warn("🌐 [RtmpPlayer] ✅ 已暂停播放并保留最后一帧: " + playerId);
      }
      
      // ✅ 如果正在进行网络切换，不重连（由Flutter层统一处理），并标记强制重连
      if (isNetworkSwitching) {
        // Nothing in this class sets isNetworkSwitching to true; resetPlayState clears it. While
        // it is set, the error is not dispatched, and isForceReconnect lets the next startPlay
        // bypass the same-URL guard.
        Logger.warn("🔥 网络切换场景检测到错误(代码: " + error + ")，等待Flutter层重连, playerId: " + playerId);
        Logger.warn("🔥 这是SDK底层连接失败后的错误回调，不主动重连，由Flutter层统一处理");
        isForceReconnect = true;
        return;
      }
      
      // 最大重连次数：10次
      int maxReconnect = 10;
      // Up to 10 reconnects are made per run of errors. At a count of 9 the check passes and the
      // count becomes 10; the next error sees 10 and returns without dispatching. onVideoPlaying
      // or a new startPlay resets the count.
      if (reconnectCount >= maxReconnect) {
        Logger.error("🔥 重连次数已达上限: " + reconnectCount + "/" + maxReconnect + "，停止重连");
        return;
      }
      
      // ✅ 同时设置 isPlaying = false，允许下次 startPlay 重新启动
      isPlaying = false;
      reconnectCount++;
      Logger.warn("🔥 网络错误，第 " + reconnectCount + " 次重连（最多 " + maxReconnect + " 次）");
      
      // 尝试重新连接（使用handler.post确保在主线程执行）
      if (!currentUrl.isEmpty()) {
        final String urlToReconnect = currentUrl;
        // Posting defers the restart out of the SDK callback onto the main thread, and the stored
        // runnable lets stopInternal cancel it. With an empty currentUrl nothing is posted, but
        // the error is still dispatched below.
        reconnectRunnable = () -> reconnectNow(urlToReconnect);
        mainHandler.post(reconnectRunnable);
      }
    }
    
    // 转发给Flutter
    Map<String, Object> eventMap = new HashMap<>();
    // Network errors that scheduled a reconnect are dispatched here as well, so listeners see each
    // handled failure.
    eventMap.put("playerId", playerId);
    eventMap.put("errorCode", error);
    eventMap.put("errorMessage", message);
    EventManager.getInstance().dispatchEvent("onPlayError", eventMap);
  }

  @Override
  public void onPlayoutVolumeUpdate(V2TXLivePlayer player, int volume) {
    Logger.debug("PKV2-D: [RTMP_CALLBACK] onPlayoutVolumeUpdate - Volume: " + volume + ", PlayerId: " + playerId);
  }

  @Override
  public void onReceiveSeiMessage(V2TXLivePlayer player, int payloadType, byte[] data) {
    Logger.debug("PKV2-D: [RTMP_CALLBACK] onReceiveSeiMessage - PayloadType: " + payloadType + ", PlayerId: " + playerId);
  }

  @Override
  public void onSnapshotComplete(V2TXLivePlayer player, Bitmap bitmap) {
    Logger.debug("PKV2-D: [RTMP_CALLBACK] onSnapshotComplete - PlayerId: " + playerId);
  }

  @Override
  public void onStatisticsUpdate(V2TXLivePlayer player, V2TXLiveDef.V2TXLivePlayerStatistics statistics) {
    // Each callback with positive fps adds that fps to frameCount. The counter only needs to grow
    // while frames arrive, because the connection check tests for any increase.
    Logger.debug("PKV2-D: [RTMP_CALLBACK] onStatisticsUpdate - FPS: " + statistics.fps + 
            ", VideoBitrate: " + statistics.videoBitrate + ", AudioBitrate: " + statistics.audioBitrate + 
            ", PlayerId: " + playerId);
    
    // ✅ 网络状态监测：fps>0时累加帧数
    if (statistics.fps > 0) {
      frameCount += statistics.fps;
    }
  }

  @Override
  public void onVideoLoading(V2TXLivePlayer player, Bundle extraInfo) {
    Logger.info("PKV2-I: [RTMP_CALLBACK] onVideoLoading - PlayerId: " + playerId + ", Time: " + System.currentTimeMillis());
    Logger.debug("Tencent player video loading for " + playerId);
  }

  @Override
  public void onVideoPlaying(V2TXLivePlayer player, boolean firstPlay, Bundle extraInfo) {
    // 添加时间戳
    Logger.info("PKV2-I: [RTMP_CALLBACK] onVideoPlaying - FirstPlay: " + firstPlay + ", PlayerId: " + playerId + ", Time: " + System.currentTimeMillis());
    Logger.info("🎬 === TENCENT PLAYER onVideoPlaying CALLBACK ===");
    Logger.info("🎬 PlayerId: " + playerId);
    Logger.info("🎬 FirstPlay: " + firstPlay);
    Logger.info("🎬 HasReceivedFirstFrame: " + hasReceivedFirstFrame);
    Logger.info("🎬 URL: " + currentUrl);
    
    // ✅ 网络状态监测：每次视频播放回调计数一次帧数
    frameCount++;
    
    // ✅ 检测到视频播放时，重置重连计数
    if (reconnectCount > 0) {
      // Any video playing callback, first or not, marks the stream as healthy again and resets the
      // reconnect budget to 10.
      Logger.info("🔥 播放成功，重置重连计数: " + reconnectCount + " -> 0");
      reconnectCount = 0;
    }
    
    // ✅ 区分首次播放和网络恢复后重连
    boolean shouldTriggerFirstFrameEvent = false;
    String triggerReason = "";
    
    // 获取当前播放模式
    PlayerManager pm = PlayerManager.getInstance();
    // Without a PlayerManager the mode defaults to 0. The PK flag only changes the logged trigger
    // reason, not whether the event fires.
    int currentMode = pm != null ? pm.getPlayMode() : 0;
    boolean isPkMode = StreamMode.isDualStreamOfCode(currentMode);
    
    Logger.info("🎬 当前播放模式: " + currentMode + ", 是否PK模式: " + isPkMode);
    
    // There are four cases. firstPlay with no earlier first frame sends the event and sets the
    // flag. A non-first play after a first frame sends it again for the reconnect. firstPlay with
    // the flag already set, and a non-first play without it, send nothing.
    if (firstPlay && !hasReceivedFirstFrame) {
      // 首次播放会话
      hasReceivedFirstFrame = true;
      shouldTriggerFirstFrameEvent = true;
      triggerReason = "首次播放";
    } else if (!firstPlay && hasReceivedFirstFrame) {
      // 网络恢复后重连，需要重新触发首帧事件（PK模式下也需要）
      if (isPkMode) {
        Logger.info("🎬 ✅ PK模式下重连播放，重新触发首帧事件以恢复主播在线状态");
        triggerReason = "PK模式重连";
      } else {
        Logger.info("🎬 ✅ 网络恢复后重连播放，重新触发首帧事件");
        triggerReason = "网络恢复重连";
      }
      shouldTriggerFirstFrameEvent = true;
    }
    
    if (shouldTriggerFirstFrameEvent) {
      // startTime comes from the last startPlay, and reconnectNow also goes through startPlay, so
      // a reconnect measures from its own restart.
      long duration = System.currentTimeMillis() - startTime;
      Logger.info("🎬 ✅ === RTMP FIRST FRAME RECEIVED ===");
      Logger.info("🎬 PlayerId: " + playerId);
      Logger.info("🎬 触发原因: " + triggerReason);
      Logger.info("🎬 Duration: " + duration + "ms");
      Logger.info("🎬 StartTime: " + startTime);
      Logger.info("🎬 CurrentTime: " + System.currentTimeMillis());
      
      // Send first frame event with unified rendering ID format
      sendFirstFrameEvent();
      Logger.info("🎬 ✅ RTMP first frame event dispatched successfully");
    } else {
      Logger.info("🎬 ℹ️ Not dispatching first frame - FirstPlay: " + firstPlay + ", AlreadyReceived: " + hasReceivedFirstFrame + ", PlayMode: " + currentMode);
    }
  }

  @Override
  public void onVideoResolutionChanged(V2TXLivePlayer player, int width, int height) {
    Logger.info("PKV2-I: [RTMP_CALLBACK] onVideoResolutionChanged - " + width + "x" + height + ", PlayerId: " + playerId);
    Logger.debug("Tencent player resolution changed for " + playerId + " - " + width + "x" + height);
    
    // ✅ onVideoPlaying未触发时，用onVideoResolutionChanged作为备用首帧触发条件
    // 如果hasReceivedFirstFrame仍为false且isPlaying为true，则尝试主动发送首帧事件
    if (!hasReceivedFirstFrame && isPlaying && width > 0 && height > 0) {
      // Fires only while playing, without a first frame and at a non-zero size. The 100 ms delay
      // gives onVideoPlaying a chance to set the flag first.
      Logger.warn("🔥 检测到onVideoPlaying未触发，使用onVideoResolutionChanged作为备用首帧检测");
      Logger.warn("🔥 分辨率: " + width + "x" + height + ", hasReceivedFirstFrame: " + hasReceivedFirstFrame + ", isPlaying: " + isPlaying);
      
      // 延迟100ms触发，给onVideoPlaying留出自然触发的机会
      final long delay = 100;
      // A new handler and task are created per callback. Several resolution changes can queue
      // several tasks, but the first to run sets hasReceivedFirstFrame, so at most one event is
      // sent.
      new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          // 再次确认状态（可能onVideoPlaying已触发）
          if (!RtmpPlayerWrapper.this.hasReceivedFirstFrame && RtmpPlayerWrapper.this.isPlaying) {
            Logger.info("🔥 [备用首帧检测] 确认onVideoPlaying未触发，主动发送首帧事件");
            RtmpPlayerWrapper.this.hasReceivedFirstFrame = true;
            RtmpPlayerWrapper.this.sendFirstFrameEvent();
            Logger.info("🔥 [备用首帧检测] 首帧事件已发送");
          } else {
            Logger.debug("🔥 [备用首帧检测] onVideoPlaying已触发或播放已停止，跳过");
          }
        }
      }, delay);
    }
  }

  @Override
  public void onWarning(V2TXLivePlayer player, int warningCode, String warningMsg, Bundle extraInfo) {
    // Warnings are logged only and never dispatched.
    Logger.warn("PKV2-W: [RtmpPlayerWrapper] onWarning - Code: " + warningCode + ", Message: " + warningMsg + ", PlayerId: " + playerId);
    // 不发送警告给Flutter
  }

  /**
   * Send first frame event
   * ✅ Uses unified render ID format
   * - Main channel RTMP: "rtmp_main"
   * - Secondary channel RTMP: "rtmp_secondary"
   */
  public final void sendFirstFrameEvent() {
    // roomId is parsed from the current URL, 0 if it cannot be parsed, and is sent both as
    // "roomId" and as "uid".
    int roomId = parseRoomId(currentUrl);
    Map<String, Object> eventParams = new HashMap<>();
    eventParams.put("playerId", playerId);
    eventParams.put("roomId", roomId);
    eventParams.put("timestamp", System.currentTimeMillis());
    eventParams.put("source", "RTMP");
    eventParams.put("uid", roomId);
    
    // ✅ 获取当前播放模式和频道类型
    String channelType = "main";
    // Without a PlayerManager the defaults "main" and "single" stay and no "playMode" entry is
    // added.
    String position = "single";
    PlayerManager pm = PlayerManager.getInstance();
    if (pm != null) {
      int playMode = pm.getPlayMode();
      eventParams.put("playMode", playMode);
      
      // ✅ 使用playerId识别频道类型
      Logger.info("🎬 RTMP首帧 - 当前播放模式: " + playMode);
      // Checks run in order: "secondary", then "player_2", then "player_1". For example,
      // "rtmp_player_2" is secondary/right in every mode. "rtmp_player_1" is secondary/right in
      // mode 4, main/left in modes 0, 3, 5 and 6, and main/single in modes 1, 2 and any other.
      if (playerId.contains("secondary")) {
        channelType = "secondary";
        position = "right";
        Logger.info("🎬 识别为副频道RTMP播放器: " + playerId);
      } else if (playerId.contains("player_2")) {
        if (playMode == 5) {
          Logger.info("🎬 [模式5] rtmp_player_2识别为副频道RTMP播放器: " + playerId);
        } else {
          Logger.warn("🎬 [模式" + playMode + "] ⚠️ rtmp_player_2在非RTMP_RTMP模式下，识别为副频道: " + playerId);
        }
        channelType = "secondary";
        position = "right";
      } else if (playerId.contains("player_1")) {
        // 模式4下player_1识别为副频道，其余模式识别为主频道
        if (playMode == 6) {
          Logger.info("🎬 [模式6] rtmp_player_1识别为主频道RTMP播放器: " + playerId);
          position = "left";
        } else if (playMode == 5) {
          Logger.info("🎬 [模式5] rtmp_player_1识别为主频道RTMP播放器: " + playerId);
          position = "left";
        } else if (playMode == 4) {
          Logger.info("🎬 [模式4] rtmp_player_1识别为副频道RTMP播放器: " + playerId);
          channelType = "secondary";
          position = "right";
        } else if (playMode == 2) {
          Logger.info("🎬 [模式2] rtmp_player_1识别为主频道RTMP播放器: " + playerId);
        } else if (playMode == 1) {
          Logger.info("🎬 [模式1] rtmp_player_1识别为主频道RTMP播放器（SINGLE_RTC模式下RTMP仍在播放）: " + playerId);
        } else if (playMode == 0) {
          Logger.info("🎬 [模式0] rtmp_player_1识别为主频道RTMP播放器（可能正在升级到PK）: " + playerId);
          position = "left";
        } else if (playMode == 3) {
          Logger.info("🎬 [模式3] rtmp_player_1识别为主频道RTMP播放器（RTC_RTC模式下RTMP残留）: " + playerId);
          position = "left";
        } else {
          Logger.warn("🎬 [模式" + playMode + "] ⚠️ rtmp_player_1在未预期模式下，保守识别为主频道: " + playerId);
        }
      } else {
        // 兜底情况保守识别为主频道
        if (StreamMode.isDualStreamOfCode(playMode)) {
          // For ids matching none of the patterns, the position becomes left only when StreamMode
          // reports the mode as dual-stream; the channel stays main.
          position = "left";
        }
        Logger.info("🎬 默认识别为主频道RTMP播放器: " + playerId);
      }
    }
    eventParams.put("channelType", channelType);
    eventParams.put("position", position);
    Logger.info("🎬 频道类型: " + channelType + ", 位置: " + position);
    
    // Log first frame event dispatch
    Logger.logEvent("SEND_TO_FLUTTER", eventParams);
    
    // ✅ 使用统一的渲染ID格式
    // 主频道 RTMP: "rtmp_main"
    // 副频道 RTMP: "rtmp_secondary"
    String renderId = "rtmp_" + channelType;
    // renderId is "rtmp_main" or "rtmp_secondary". The mode is read again and passed as a string,
    // "0" without a PlayerManager. notifyFirstFrame runs before the generic "onFirstFrame"
    // dispatch.
    String playMode = String.valueOf(PlayerManager.getInstance() != null ? PlayerManager.getInstance().getPlayMode() : 0);
    EventManager.getInstance().notifyFirstFrame(renderId, roomId, playMode);
    
    EventManager.getInstance().dispatchEvent("onFirstFrame", eventParams);
  }

  /**
   * Send play error event
   */
  public final void sendPlayError(int errorCode, String errorMessage) {
    // The event carries currentUrl. For the invalid-URL case in startPlay this is still the
    // previous URL, because startPlay returns before assigning the new one.
    Map<String, Object> errorParams = new HashMap<>();
    errorParams.put("playerId", playerId);
    errorParams.put("errorCode", errorCode);
    errorParams.put("errorMessage", errorMessage);
    errorParams.put("url", currentUrl);
    errorParams.put("timestamp", System.currentTimeMillis());
    
    // Log play error event dispatch
    Logger.logEvent("SEND_TO_FLUTTER", errorParams);
    EventManager.getInstance().dispatchEvent("onPlayError", errorParams);
  }

  /**
   * Extract room ID from RTMP URL
   */
  public final int parseRoomId(String url) {
    try {
      // Extract room ID from a URL of the form <scheme>://<host>/live/12345?token=xxx
      if (url.contains("/live/")) {
        String[] parts = url.split("/live/");
        if (parts.length > 1) {
          String[] streamParts = parts[1].split("\\?"); // Remove query parameters
          if (streamParts.length > 0) {
            return Integer.parseInt(streamParts[0]);
          }
        }
      }
    } catch (Exception e) {
      Logger.warn("Failed to extract room ID from URL: " + url + " - " + e.getMessage());
    }
    return 0; // Default room ID if extraction fails
  }

  /**
   * 归一化RTMP URL：去除查询参数，只保留基础路径用于比较
   */
  public final String stripQuery(String url) {
    // Null and empty both become "", so comparisons never see null. Only a "?" after index 0 cuts
    // the URL: "a?b" becomes "a", while "?b" is returned unchanged.
    if (url == null || url.isEmpty()) {
      return "";
    }
    int queryIndex = url.indexOf("?");
    return queryIndex > 0 ? url.substring(0, queryIndex) : url;
  }

  /**
   * 获取当前播放的URL
   */
  public String getCurrentUrl() {
    return currentUrl;
  }
  
  /**
   * 静音/取消静音RTMP播放器音频
   * @param mute true=静音(音量0), false=取消静音(音量100)
   */
  public void setMuted(boolean mute) {
    // The flag is stored even without a player, and every start and resume path reapplies it as
    // volume 0 or 100.
    Logger.info("PKV2-I: [RtmpPlayerWrapper] Mute audio for " + playerId + ", muted: " + mute);
    this.isMuted = mute;
    if (livePlayer != null) {
      // ✅ 使用setPlayoutVolume控制音频播放音量
      // 0 = 静音, 100 = 默认音量
      int volume = mute ? 0 : 100;
      livePlayer.setPlayoutVolume(volume);
      Logger.info("PKV2-I: [RtmpPlayerWrapper] ✅ Set playout volume to " + volume + " for " + playerId);
    }
  }
  
  /**
   * Convert error code to human readable message
   */
  public final String errorCodeToMessage(int code) {
    // Used only for log and event text. onError filters on the raw codes, not on these strings.
    switch (code) {
      case 0:
        return "Success";
      case -1:
        return "Unknown error";
      case -2:
        return "Invalid parameter";
      case -3:
        return "Refused. License check failed";
      case -4:
        return "Unsupported format";
      case -5:
        return "License authentication failed - Please check License configuration";
      case -6:
        return "Network error";
      case -7:
        return "Stream not found";
      case -8:
        return "Timeout";
      case -9:
        return "Player already playing";
      case -10:
        return "Internal error";
      default:
        return "Unknown error code: " + code;
    }
  }
  
  /**
   * 检查视图绑定状态是否存在
   * @return true如果cloudVideoView和livePlayer都存在，且视图有父视图并可见
   */
  public boolean hasViewBinding() {
    // Checks only that the view has a parent and is VISIBLE. It does not query whether the SDK is
    // actually bound, so a view still waiting on a delayed bind also reports true.
    if (cloudVideoView != null && livePlayer != null) {
      boolean hasParent = cloudVideoView.getParent() != null;
      boolean isVisible = cloudVideoView.getVisibility() == View.VISIBLE;
      boolean result = hasParent && isVisible;
      if (!result) {
        Logger.debug("PKV2-BINDMGR: [RtmpPlayerWrapper] hasViewBinding=false (hasParent=" + 
                 hasParent + ", isVisible=" + isVisible + ")");
      }
      return result;
    }
    Logger.debug("PKV2-BINDMGR: [RtmpPlayerWrapper] hasViewBinding=false (cloudVideoView或livePlayer为null)");
    return false;
  }
  
  /**
   * Public method to get playing state
   */
  public boolean isPlaying() {
    return isPlaying;
  }
  
  /**
   * 安排视图绑定重试
   * 使用handler延迟任务而非循环等待
   * 重试间隔：100ms，最大重试次数：10次
   */
  public final void scheduleViewBindRetry() {
    // 取消现有重试任务
    if (viewBindRetryTask != null) {
      // Each run either binds cloudVideoView, posts itself again, or gives up. Counting from 0,
      // attempts 1 to 9 re-post when no view is found, and attempt 10 clears needsPendingViewBind
      // and stops.
      rebindHandler.removeCallbacks(viewBindRetryTask);
    }
    
    viewBindRetryTask = new Runnable() {
      @Override
      public void run() {
        // 检查是否应该停止重试
        if (!RtmpPlayerWrapper.this.needsPendingViewBind) {
          // updateVideoView clears needsPendingViewBind and removes this task once it binds a
          // view, so a run that was already queued exits here.
          Logger.info("📺 🔄 视图绑定重试已取消（needsPendingViewBind=false）");
          return;
        }
        
        RtmpPlayerWrapper.this.bindRetryCount++;
        Logger.warn("📺 🔄 视图绑定重试 #" + RtmpPlayerWrapper.this.bindRetryCount + "/" + MAX_BIND_RETRIES);
        
        if (RtmpPlayerWrapper.this.cloudVideoView != null && RtmpPlayerWrapper.this.livePlayer != null) {
          // 视图已恢复，执行绑定
          Logger.info("📺 ✅ 视图已可用，执行延迟绑定");
          RtmpPlayerWrapper.this.livePlayer.setRenderView(RtmpPlayerWrapper.this.cloudVideoView);
          RtmpPlayerWrapper.this.needsPendingViewBind = false;
          Logger.info("📺 ✅ 延迟视图绑定成功！playerId: " + RtmpPlayerWrapper.this.playerId);
        } else if (RtmpPlayerWrapper.this.bindRetryCount < MAX_BIND_RETRIES) {
          // 继续重试
          Logger.warn("📺 ⏳ 视图仍不可用，100ms后重试...");
          RtmpPlayerWrapper.this.scheduleViewBindRetry();
        } else {
          Logger.error("📺 ❌ 视图绑定重试失败，已达最大次数 " + MAX_BIND_RETRIES);
          RtmpPlayerWrapper.this.needsPendingViewBind = false;
        }
      }
    };
    
    // The first attempt also waits BIND_RETRY_INTERVAL_MS, so even a view that is available
    // immediately is bound 100 ms later.
    rebindHandler.postDelayed(viewBindRetryTask, BIND_RETRY_INTERVAL_MS);
  }
}
