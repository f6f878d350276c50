/*
 * Keeps six reusable video slots, three main (positions 0–2) and three sub (positions 3–5), and
 * decides which slot shows the main picture and which shows the second picture for each stream
 * mode. A mode change enters through updatePlayMode, which stores playMode, isPKMode and
 * needsSmallWindow. Unless the layout already matches, it then runs forceLayoutControl under
 * layoutLock, which routes to forcePKLayout, forceSingleLayout or, for NONE, an alpha-zero pass.
 * PK layouts are finished in steps posted to the main thread (a container post, then 50 ms and 100
 * ms checks), and each deferred step re-reads the shared mode fields before acting. Room changes
 * rotate mainSlotIndex and subSlotIndex within their ranges, update roomSlotMap, drop to full
 * screen and leave the real mode to the next updatePlayMode. Visibility changes go through
 * VisibilityGateway, and layout requests go through LayoutGateway unless forced.
 */
package app.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import logging.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.privatechat.EventManager;
import app.privatechat.LayoutGateway;
import app.privatechat.RoomStateMachine;
import app.privatechat.PkTimingController;
import app.privatechat.PlayerManager;
import app.privatechat.PrivateChatController;
import app.privatechat.StreamMode;
import app.privatechat.VisibilityGateway;

/** 视图管理器 负责管理6个视频容器,支持轮询切换 */
public class VideoViewManager {

  /**
   * Shared instance created by getOrCreate; getInstance returns null until the first getOrCreate
   * call.
   */
  public static VideoViewManager instance;
  /**
   * Filled once by initSlots. Positions 0–2 are main positions and 3–5 are sub positions, but
   * swapMainAndSubSlots can exchange the objects at two positions, so the id a slot reports
   * ("main_0", "sub_0" and so on) may not match its range afterwards.
   */
  public final VideoViewSlot[] slots = new VideoViewSlot[6];
  public final Context appContext;
  /**
   * Kept in 0–2; switchToNextRoom and switchToPrevRoom move it with mod 3 arithmetic, and release
   * puts it back to 0.
   */
  public int mainSlotIndex = 0; // 主画面槽位索引
  /**
   * Expected to stay in 3–5. getValidSubSlot pulls any value below 3 back to 3, and room rotation
   * only moves it while isPKMode is true.
   */
  public int subSlotIndex = 3; // 副画面槽位索引
  public PlayerLayoutContainer playerLayoutContainer; // 容器引用
  /**
   * Written by updatePlayMode, doForceLayoutControl, resetForRoomSwitch and release; deferred
   * steps compare against it to detect a mode change while they waited.
   */
  public StreamMode playMode = StreamMode.NONE; // 播放模式
  /**
   * True only for the four dual modes listed in isPkMode; PRIVATE_CHAT leaves it false.
   */
  public boolean isPKMode = false; // PK模式标记
  /**
   * Adds subSlotIndex to the visible set in updateVisibility and gates getSmallWindowSlot; true
   * for the four dual modes and PRIVATE_CHAT.
   */
  public boolean needsSmallWindow = false; // 是否需要显示第二个画面

  // 房间切换状态标志
  public boolean isRoomSwitching = false;

  // 房间到主槽位索引的映射
  public final Map<String, Integer> roomSlotMap = new HashMap<>();

  // 布局切换锁
  public final Object layoutLock = new Object();
  /**
   * Set true for the whole of forceLayoutControl and cleared in its finally block; volatile so a
   * reader on another thread sees the change without holding layoutLock.
   */
  public volatile boolean layoutInProgress = false;

  // 延迟PK布局标志
  public StreamMode pendingPlayMode = null;
  /**
   * Paired with pendingPlayMode. forcePKLayout sets both when a single-to-PK switch arrives before
   * the sub slot has a first frame, and applyPendingPkLayout clears both just before applying the
   * stored mode.
   */
  public boolean pendingPKLayout = false;

  /**
   * Keeps the application context rather than the one passed in, then builds all six slots, so
   * every slot exists before any other method runs.
   */
  public VideoViewManager(Context context) {
    this.appContext = context.getApplicationContext();
    initSlots();
  }

  /**
   * Synchronized so two first callers cannot build two managers. Only the first call's context is
   * used; later arguments are ignored.
   */
  public static synchronized VideoViewManager getOrCreate(Context context) {
    if (instance == null) {
      instance = new VideoViewManager(context);
    }
    return instance;
  }

  /**
   * Neither synchronized nor creating; returns null before the first getOrCreate.
   */
  public static VideoViewManager getInstance() {
    return instance;
  }

  public int getMainSlotIndex() {
    return mainSlotIndex;
  }

  /**
   * Returns null whenever no second picture is wanted, even though a slot object still sits at
   * subSlotIndex.
   */
  public VideoViewSlot getSmallWindowSlot() {
    return needsSmallWindow ? slots[subSlotIndex] : null;
  }

  /**
   * Repairs a sub index below 3 by resetting it to 3 (the sub_0 position) before indexing, so
   * callers never get a main-range slot here. Values above 5 are not checked.
   */
  public VideoViewSlot getValidSubSlot() {
    if (subSlotIndex < 3) {
      Logger.error("PKV2-VideoViewManager", "PKV2-FIX: ❌ BUG检测：currentSubSlotIndex=" + subSlotIndex + " < 3");
      Logger.error("PKV2-VideoViewManager", "PKV2-FIX:   - 副槽位索引必须 >= 3");
      Logger.error("PKV2-VideoViewManager", "PKV2-FIX:   - 当前错误指向: " + (subSlotIndex < 3 ? "main_" + subSlotIndex : "sub_" + (subSlotIndex - 3)));
      
      int oldSubSlotIndex = subSlotIndex;
      subSlotIndex = 3;
      Logger.error("PKV2-VideoViewManager", "PKV2-FIX:   - 已修复：" + oldSubSlotIndex + " → " + subSlotIndex);
      Logger.error("PKV2-VideoViewManager", "PKV2-FIX:   - 修复后指向: sub_0");
    }
    return slots[subSlotIndex];
  }

  /**
   * Reads whatever object currently sits at mainSlotIndex; after a swap this can be the one whose
   * id starts with "sub_".
   */
  public TextureView getMainTextureView() {
    VideoViewSlot mainSlot = getMainSlot();
    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] getMainTextureView - currentMainSlotIndex=" + mainSlotIndex);
    return mainSlot != null ? mainSlot.getTextureView() : null;
  }

  /**
   * Chooses the slot from the stored mode. PRIVATE_CHAT and any state with needsSmallWindow use
   * the sub position; all other states fall back to the main slot, so in a single mode the "small"
   * view is the main picture.
   */
  public TextureView getSmallTextureView() {
    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] getSmallTextureView - currentMainSlotIndex=" + mainSlotIndex);
    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] getSmallTextureView - currentSubSlotIndex=" + subSlotIndex);
    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] getSmallTextureView - isPKMode=" + isPKMode);
    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] getSmallTextureView - needsSmallWindow=" + needsSmallWindow);
    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] getSmallTextureView - currentPlayMode=" + playMode);
    
    VideoViewSlot targetSlot = null;

    // Still goes through getSmallWindowSlot, which yields null if needsSmallWindow is false, so a
    // PRIVATE_CHAT state without that flag ends in the null branch below.
    if (playMode == StreamMode.PRIVATE_CHAT) {
      targetSlot = getSmallWindowSlot();
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] getSmallTextureView - 私聊模式，强制使用副槽位 slots[" + subSlotIndex + "]");
    } else if (needsSmallWindow) {
      targetSlot = getSmallWindowSlot();
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] getSmallTextureView - 使用副槽位 slots[" + subSlotIndex + "]");
    } else {
      targetSlot = getMainSlot();
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] getSmallTextureView - 单人模式,使用主槽位 slots[" + mainSlotIndex + "]");
    }

    if (targetSlot != null) {
      TextureView textureView = targetSlot.getTextureView();
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] getSmallTextureView - TextureView获取成功: " + (textureView != null ? "存在" : "null"));
      return textureView;
    }

    Logger.error("PKV2-VideoViewManager", "PKV2-E: [VideoViewManager] getSmallTextureView - 小窗口槽位为null!");
    return null;
  }


  public StreamMode getPendingPlayMode() {
    return pendingPlayMode;
  }
  public Map<String, Integer> getRoomSlotMap() {
    return roomSlotMap;
  }
  
  /**
   * Linear search over all six positions by slot id. Because it matches ids rather than positions,
   * it still finds a slot after a swap has moved it. A null name returns null without logging.
   */
  public VideoViewSlot findSlotByName(String slotName) {
    if (slotName == null) {
      return null;
    }
    
    for (VideoViewSlot slot : slots) {
      if (slot != null && slotName.equals(slot.getSlotId())) {
        return slot;
      }
    }
    
    Logger.warn("PKV2-VideoViewManager", "未找到槽位: " + slotName);
    return null;
  }

  /**
   * Unlike getSmallTextureView, it ignores the stored playMode and needsSmallWindow and decides
   * from the mode the caller is about to enter. Only PRIVATE_CHAT and RTMP_RTC read the sub
   * position; every other mode, including RTC_RTMP, RTC_RTC and RTMP_RTMP, returns the main slot's
   * view. Example: targetMode RTMP_RTC with subSlotIndex 4 returns the TextureView of slots[4].
   */
  public TextureView getSmallTextureViewForMode(StreamMode targetMode) {
    // Copied once so the bounds check and the array lookup use the same value.
    int currentSubSlot = this.subSlotIndex;
    Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] getSmallTextureViewForMode - targetMode=" + targetMode);
    Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] getSmallTextureViewForMode - currentPlayMode=" + this.playMode + " (被忽略，使用targetMode)");
    Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] getSmallTextureViewForMode - currentSubSlotIndex=" + currentSubSlot);
    Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] getSmallTextureViewForMode - needsSmallWindow=" + needsSmallWindow + " (被忽略，直接访问槽位)");
    
    VideoViewSlot targetSlot = null;
    
    if (targetMode == StreamMode.PRIVATE_CHAT || targetMode == StreamMode.RTMP_RTC) {
      if (currentSubSlot >= 0 && currentSubSlot < slots.length) {
        targetSlot = slots[currentSubSlot];
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] getSmallTextureViewForMode - 目标模式=" + targetMode + "，直接访问副槽位 slots[" + currentSubSlot + "] = " + (targetSlot != null ? "存在" : "null"));
      } else {
        Logger.error("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] getSmallTextureViewForMode - 副槽位索引越界: " + currentSubSlot);
      }
    } else {
      targetSlot = getMainSlot();
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] getSmallTextureViewForMode - 目标模式=" + targetMode + "，使用主槽位 slots[" + mainSlotIndex + "]");
    }

    if (targetSlot != null) {
      TextureView textureView = targetSlot.getTextureView();
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] getSmallTextureViewForMode - TextureView获取成功: " + (textureView != null ? "存在 hashCode=" + textureView.hashCode() : "null"));
      return textureView;
    }

    Logger.error("PKV2-VideoViewManager", "PKV2-E: [VideoViewManager] getSmallTextureViewForMode - 小窗口槽位为null!");
    return null;
  }

  /**
   * Calls setVisible(false) on each slot directly, bypassing VisibilityGateway.
   */
  public void hideAllSlots() {
    Logger.debug("PKV2-VideoViewManager", "隐藏所有视频槽位");
    for (VideoViewSlot slot : slots) {
      slot.setVisible(false);
    }
  }

  /**
   * Matches by slot id, so a null keepSlotId hides every slot.
   */
  public void hideAllSlotsExcept(String keepSlotId) {
    Logger.debug("PKV2-VideoViewManager", "隐藏所有视频槽位，除了: " + keepSlotId);
    for (VideoViewSlot slot : slots) {
      if (!slot.getSlotId().equals(keepSlotId)) {
        slot.setVisible(false);
      }
    }
  }

  /**
   * Called from the constructor. Calling it again would replace all six slot objects and drop the
   * existing ones together with their views.
   */
  public final void initSlots() {
    Logger.debug("PKV2-VideoViewManager", "初始化视图槽位");
    // Positions 0..2 get ids "main_0".."main_2"; the loop below gives positions 3..5 the ids
    // "sub_0".."sub_2".
    for (int i = 0; i < 3; i++) {
      String slotId = "main_" + i;
      slots[i] = new VideoViewSlot(appContext, slotId);
      Logger.debug("PKV2-VideoViewManager", "创建主画面槽位: " + slotId);
    }
    for (int i = 3; i < 6; i++) {
      String slotId = "sub_" + (i - 3);
      slots[i] = new VideoViewSlot(appContext, slotId);
      Logger.debug("PKV2-VideoViewManager", "创建副画面槽位: " + slotId);
    }
  }

  /**
   * The parameter shadows the field. Only the four dual-stream modes count, so PRIVATE_CHAT, the
   * single modes, LOCAL_PREVIEW and NONE all give false.
   */
  public final boolean isPkMode(StreamMode playMode) {
    return playMode == StreamMode.RTC_RTMP
        || playMode == StreamMode.RTMP_RTC
        || playMode == StreamMode.RTC_RTC
        || playMode == StreamMode.RTMP_RTMP;
  }

  /**
   * True only for a single mode moving to a dual mode that keeps the same first stream type. For
   * example, SINGLE_RTMP → RTMP_RTC is true, while SINGLE_RTC → RTMP_RTC is false.
   */
  public final boolean isSingleToPkTransition(StreamMode oldPlayMode, StreamMode newPlayMode) {
    if (oldPlayMode == StreamMode.SINGLE_RTC && newPlayMode == StreamMode.RTC_RTMP) {
      return true;
    }

    if (oldPlayMode == StreamMode.SINGLE_RTC && newPlayMode == StreamMode.RTC_RTC) {
      return true;
    }

    if (oldPlayMode == StreamMode.SINGLE_RTMP && newPlayMode == StreamMode.RTMP_RTMP) {
      return true;
    }

    if (oldPlayMode == StreamMode.SINGLE_RTMP && newPlayMode == StreamMode.RTMP_RTC) {
      return true;
    }

    return false;
  }

  /**
   * Accepts the same four single-to-PK upgrades as isSingleToPkTransition, plus the four
   * PK-to-single downgrades that keep the first stream type. A downgrade counts only when the
   * current main slot already has a first frame; otherwise it returns false, so shouldResetSlots
   * goes on to request a full reset. Example: RTC_RTC → SINGLE_RTC with no main first frame
   * returns false.
   */
  public final boolean isSmartTransition(StreamMode oldMode, StreamMode newMode) {
    boolean isSingleToPK = (oldMode == StreamMode.SINGLE_RTC && newMode == StreamMode.RTC_RTMP) ||
                          (oldMode == StreamMode.SINGLE_RTC && newMode == StreamMode.RTC_RTC) ||
                          (oldMode == StreamMode.SINGLE_RTMP && newMode == StreamMode.RTMP_RTC) ||
                          (oldMode == StreamMode.SINGLE_RTMP && newMode == StreamMode.RTMP_RTMP);

    boolean isPKDowngrade = (oldMode == StreamMode.RTMP_RTMP && newMode == StreamMode.SINGLE_RTMP) ||
                           (oldMode == StreamMode.RTMP_RTC && newMode == StreamMode.SINGLE_RTMP) ||
                           (oldMode == StreamMode.RTC_RTMP && newMode == StreamMode.SINGLE_RTC) ||
                           (oldMode == StreamMode.RTC_RTC && newMode == StreamMode.SINGLE_RTC);

    if (isPKDowngrade) {
      VideoViewSlot mainSlot = getMainSlot();
      
      if (mainSlot == null || !mainSlot.hasFirstFrame()) {
        Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🚨 检测到初始化期间的PK快速降级(" + oldMode + "→" + newMode + ")");
        Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🚨 主槽位无首帧，不当作智能降级，执行完整布局重置");
        return false;
      }

      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🎯 检测到智能降级场景(" + oldMode + "→" + newMode + ")，主槽位有首帧，跳过重置避免画面闪烁");
      return true;
    }

    // Reached only when isPKDowngrade is false, so the result equals isSingleToPK.
    return isSingleToPK || isPKDowngrade;
  }

  /**
   * No null check on playerLayoutContainer; its caller posts it only after seeing a non-null
   * container.
   */
  public final void verifyPkLayoutDelayed() {
    playerLayoutContainer.verifyAndFixLayout();
    Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 延迟PK布局验证完成");
  }

  /**
   * Re-checks mode and active state when it runs, because ensureCanvasSetup posts it 100 ms after
   * making its own checks.
   */
  public final void applyPrivateCanvas(PrivateChatController privateChatManager) {
    if (playMode == StreamMode.PRIVATE_CHAT && privateChatManager.getPrivateChatActive()) {
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔧 进入私聊模式，检查并确保Canvas设置执行");
      privateChatManager.setupCanvas();
    }
  }

  // 容器 post 后执行：若期间 PK 标志被清除或播放模式已变化则跳过
  public final void applyDelayedLayout(StreamMode capturedPlayMode, boolean capturedIsPKMode, VideoViewSlot mainSlot,
      StreamMode newMode, VideoViewSlot subSlot) {
    // capturedIsPKMode is only logged. The check reads the live field, which room rotation,
    // resetForRoomSwitch or a later mode change may have cleared in the meantime.
    if (!isPKMode) {
      Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ⚠️ 步骤2被跳过：isPKMode已变为false（可能是槽位轮转导致）");
      Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ⚠️ 捕获时: playMode=" + capturedPlayMode + ", isPKMode=" + capturedIsPKMode);
      Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ⚠️ 当前: currentPlayMode=" + playMode + ", isPKMode=" + isPKMode);
      return;
    }

    if (playMode != capturedPlayMode) {
      Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ⚠️ 步骤2被跳过：播放模式已变化");
      Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ⚠️ 捕获时: " + capturedPlayMode + ", 当前: " + playMode);
      return;
    }

    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 步骤2：布局生效后，开始创建视图");
    // The main slot gets the first stream type of newMode and the sub slot the second. For
    // example, RTC_RTMP gives SINGLE_RTC on main and SINGLE_RTMP on sub.
    mainSlot.switchToMode(toSingleMode(newMode));
    subSlot.switchToMode(toSingleModeForSub(newMode));
    applyPkLayout(newMode, mainSlot, subSlot);
  }

  /**
   * Posted 50 ms after applyPkLayout in private chat; it re-checks the mode because it may have
   * changed in the meantime.
   */
  public final void applyPrivateChatLayoutDelayed() {
    if (playMode == StreamMode.PRIVATE_CHAT) {
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔧 私聊模式布局完成，主动确保小窗显示和Canvas绑定");
      showPrivateSubWindow();
      ensureCanvasSetup();
    }
  }

  /**
   * Posted 100 ms after a PK applyPkLayout. Like verifyPkLayoutDelayed, it expects
   * playerLayoutContainer to still be set.
   */
  public final void verifyPkContainerLayout() {
    playerLayoutContainer.verifyAndFixLayout();
    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ PK容器布局验证完成");
  }

  /**
   * Runs the check immediately; the delay comes from the postDelayed call in applyPkLayout.
   */
  public final void scheduleVerifyPkLayout(VideoViewSlot mainSlot, VideoViewSlot subSlot) {
    verifyForcedPkLayout(mainSlot, subSlot);
  }

  /**
   * Logging only, and it needs the slot's container to be non-null. Layout params can be null
   * before the view is attached, so they are logged only when present.
   */
  public final void logContainerState(VideoViewSlot slot, String slotName) {
    FrameLayout container = slot.getContainer();
    ViewGroup.LayoutParams lp = container.getLayoutParams();
    Logger.info("PKV2-VideoViewManager", "PKV2-CONTAINER:   " + slotName + "(" + slot.getSlotId() + "):");
    Logger.info("PKV2-VideoViewManager", "PKV2-CONTAINER:     - 容器宽高: " + container.getWidth() + "x" + container.getHeight());
    if (lp != null) {
      Logger.info("PKV2-VideoViewManager", "PKV2-CONTAINER:     - 布局参数: " + lp.width + "x" + lp.height);
    }
    Logger.info("PKV2-VideoViewManager", "PKV2-CONTAINER:     - 容器可见性: " + (container.getVisibility() == View.VISIBLE));
    Logger.info("PKV2-VideoViewManager", "PKV2-CONTAINER:     - 容器透明度: " + container.getAlpha());
    Logger.info("PKV2-VideoViewManager", "PKV2-CONTAINER:     - 容器子视图数: " + container.getChildCount());
    Logger.info("PKV2-VideoViewManager", "PKV2-CONTAINER:     - 槽位可见性: " + slot.isVisible());
  }

  /**
   * The parameter shadows the field. PRIVATE_CHAT is added to the four PK modes, so private chat
   * shows a second picture without counting as PK.
   */
  public final boolean needsSmallWindowFor(StreamMode playMode) {
    return playMode == StreamMode.RTC_RTC
        || playMode == StreamMode.RTC_RTMP
        || playMode == StreamMode.RTMP_RTMP
        || playMode == StreamMode.RTMP_RTC
        || playMode == StreamMode.PRIVATE_CHAT;
  }

  /**
   * Skipped silently when no EventManager exists. The "onSlotChanged" payload carries both
   * indexes, the PK flag and the mode's toString value.
   */
  public final void notifySlotChanged() {
    EventManager eventManager = EventManager.getInstance();
    if (eventManager != null) {
      Map<String, Object> eventData = new HashMap<>();
      eventData.put("mainSlotIndex", mainSlotIndex);
      eventData.put("subSlotIndex", subSlotIndex);
      eventData.put("isPKMode", isPKMode);
      eventData.put("playMode", playMode.toString());
      eventManager.dispatchEvent("onSlotChanged", eventData);
    }
  }

  /**
   * Acts on the object at the main position at call time, so call it after any rotation or swap it
   * should follow.
   */
  public void recreateMainTextureView() {
    VideoViewSlot mainSlot = getMainSlot();
    if (mainSlot != null) {
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥🔥🔥 重新创建主槽位TextureView: " +
          mainSlot.getSlotId());
      mainSlot.recreateTextureView();
    } else {
      Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ⚠️ 当前主槽位为空，无法重新创建TextureView");
    }
  }

  /**
   * Cases are tried in order and the first match wins. If main RTMP is playing, only positions 3–5
   * are reset. Otherwise NONE resets all slots, and so does room switching. If neither applies,
   * any visible slot with a first frame cancels every reset; failing that, all slots are reset.
   * Because the RTMP check comes first, it protects the main positions even when playMode is NONE.
   */
  public void resetFirstFrameState() {
    Logger.debug("PKV2-VideoViewManager", "🔄 重置所有视频槽位的首帧状态（尊重保护期）");

    PlayerManager playerMgr = PlayerManager.getInstance();
    boolean isMainRtmpPlaying = playerMgr != null && playerMgr.isMainRtmpPlaying();
    
    if (isMainRtmpPlaying) {
      Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🛡️ 检测到主频道RTMP正在播放，保护主槽位首帧状态");
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager]   - 只重置副槽位（sub_0, sub_1, sub_2）");
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager]   - 跳过主槽位（main_0, main_1, main_2）以防止画面消失");

      // Indexes by position, so after a swap an object reset here may carry a "main_" id.
      for (int i = 3; i < slots.length; i++) {
        VideoViewSlot slot = slots[i];
        if (slot != null) {
          slot.resetFirstFrameState();
        }
      }
      return;
    }

    if (playMode == StreamMode.NONE) {
      Logger.warn("PKV2-VideoViewManager", "🚨 当前playMode=NONE，强制重置所有首帧（新初始化场景）");
      Logger.warn("PKV2-VideoViewManager", "🚨   - 原因：playMode=NONE表示播放器已停止，应重新初始化");
      Logger.warn("PKV2-VideoViewManager", "🚨   - 跳过智能升级保护，无条件重置");

      for (VideoViewSlot slot : slots) {
        slot.resetFirstFrameState();
      }
      return;
    }

    if (isRoomSwitching) {
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔄 房间切换中，强制重置所有首帧状态");

      for (VideoViewSlot slot : slots) {
        slot.resetFirstFrameState();
      }
      return;
    }

    // One visible slot with a frame is enough to leave all six untouched, including hidden ones.
    for (VideoViewSlot slot : slots) {
      if (slot != null && slot.isVisible() && slot.hasFirstFrame()) {
        Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🛡️ 检测到槽位 " + slot.getSlotId() +
            " 正在播放（hasFirstFrame=true, isVisible=true），跳过所有首帧重置！");
        return;
      }
    }

    // No null check here, unlike the scan above; it relies on initSlots having filled every
    // position.
    for (VideoViewSlot slot : slots) {
      slot.resetFirstFrameState();
    }
  }

  /**
   * Changes only the layout mode; visibility, first-frame state and the stored mode are left as
   * they are.
   */
  public final void resetAllSlots() {
    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔄 重置所有槽位为默认状态");

    for (int i = 0; i < slots.length; i++) {
      VideoViewSlot slot = slots[i];
      if (slot != null) {
        slot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
        Logger.debug("PKV2-VideoViewManager",
            "PKV2-DEBUG: [VideoViewManager] 重置槽位: " + slot.getSlotId() + " -> FULL_SCREEN");
      }
    }
  }

  /** 让主槽位切回其频道模式（复用已有视图，保持Surface） */
  public void activateChannel(StreamMode channel) {
    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 激活主频道槽位: " + channel);
    // Uses the object at mainSlotIndex at call time. No mode or visibility fields are updated
    // here.
    getMainSlot().switchToMode(channel);
  }

  /**
   * Clears the mode and flags and forces full screen on every slot, then sets isRoomSwitching.
   * That flag stays true until setRoomSwitching(false), and meanwhile resetFirstFrameState resets
   * all slots unless main RTMP is playing.
   */
  public void resetForRoomSwitch() {
    Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔄 房间切换，重置播放模式: " + this.playMode + " -> NONE");
    this.playMode = StreamMode.NONE;
    this.isPKMode = false;
    this.needsSmallWindow = false;
    
    Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔄 同时重置所有槽位布局为FULL_SCREEN");
    for (VideoViewSlot slot : slots) {
      if (slot != null) {
        VideoViewSlot.LayoutMode oldLayout = slot.getLayoutMode();
        if (oldLayout != VideoViewSlot.LayoutMode.FULL_SCREEN) {
          Logger.debug("PKV2-VideoViewManager", "  - 槽位 " + slot.getSlotId() + ": " + oldLayout + " → FULL_SCREEN");
          slot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
        } else {
          Logger.debug("PKV2-VideoViewManager", "  - 槽位 " + slot.getSlotId() + ": 已是FULL_SCREEN，无需重置");
        }
      }
    }
    
    Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 槽位布局重置完成");
    
    this.isRoomSwitching = true;
  }

  /**
   * Selects by id prefix, not by position, so after swapMainAndSubSlots an object reset here may
   * sit in a main position. A null id falls into the else branch and is kept.
   */
  public void resetSubSlotFirstFrame() {
    Logger.debug("PKV2-VideoViewManager", "🔄 只重置副频道槽位的首帧状态（智能升级保护主频道）");
    for (VideoViewSlot slot : slots) {
      String slotId = slot.getSlotId();
      if (slotId != null && slotId.startsWith("sub_")) {
        slot.resetFirstFrameState();
      } else {
        Logger.debug("PKV2-VideoViewManager", "  - 保护主槽位 " + slotId + " 的首帧状态（hasFirstFrame=" + slot.hasFirstFrame() + "）");
      }
    }
  }

  /**
   * Example: alpha 0.0 in PRIVATE_CHAT, with the sub slot visible at alpha 1.0, leaves that slot
   * at 1.0 and sets the other five to 0.0. Any other alpha, mode or sub-slot state applies the
   * value to all six.
   */
  public void setAllAlpha(float alpha) {
    Logger.debug("PKV2-VideoViewManager", "🛡️ 设置所有视频槽位Alpha: " + alpha);
    
    VideoViewSlot protectedSubSlot = null;
    if (alpha == 0.0f && playMode == StreamMode.PRIVATE_CHAT) {
      // getValidSubSlot may also reset a sub index below 3 as a side effect.
      VideoViewSlot subSlot = getValidSubSlot();
      if (subSlot != null && subSlot.isVisible() && subSlot.getContainer().getAlpha() >= 1.0f) {
        protectedSubSlot = subSlot;
        Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🛡️ 保护私聊模式下的sub_0，避免被重置为透明");
      }
    }
    
    for (VideoViewSlot slot : slots) {
      if (slot == protectedSubSlot) {
        Logger.debug("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🛡️ 跳过设置被保护的sub_0 alpha（保持当前值: " + slot.getContainer().getAlpha() + "）");
      } else {
        slot.setContainerAlpha(alpha);
      }
    }
  }

  /**
   * The parameter shadows the field, so everything below uses the requested mode, not the stored
   * one. Private chat leaves both slots FULL_SCREEN and relies on the container's private-chat
   * layout to size the sub window; other modes split the screen into LEFT_HALF and RIGHT_HALF.
   */
  public final void applyPkLayout(StreamMode playMode, VideoViewSlot mainSlot, VideoViewSlot subSlot) {

    boolean isPrivateChat = (playMode == StreamMode.PRIVATE_CHAT);

    if (isPrivateChat) {
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 私聊模式：主槽位全屏 + 副槽位自定义尺寸");
      mainSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
      subSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 私聊模式：副槽位尺寸将由PRIVATE_CHAT布局控制");
    } else {
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 PK模式：使用LEFT_HALF + RIGHT_HALF布局");
      mainSlot.setLayoutMode(VideoViewSlot.LayoutMode.LEFT_HALF);
      subSlot.setLayoutMode(VideoViewSlot.LayoutMode.RIGHT_HALF);
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 PK布局模式已设置");
    }

    if (this.playerLayoutContainer != null) {
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 确保槽位已添加到容器");

      // Parents are inspected here only to choose the log message below.
      ViewGroup mainParent = (ViewGroup) mainSlot.getContainer().getParent();
      ViewGroup subParent = (ViewGroup) subSlot.getContainer().getParent();
      if (mainParent == null || subParent == null) {
        Logger.warn("PKV2-VideoViewManager", "PKV2-W: [VideoViewManager] 🔥 槽位未添加到容器，立即添加");
      }
    }

    if (this.playerLayoutContainer != null) {
      if (isPrivateChat) {
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 私聊模式布局已应用");
        
        // Runs on the main thread 50 ms later, after the layout changes above have been requested.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
          applyPrivateChatLayoutDelayed();
        }, 50);
      } else {
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 PK模式布局已应用，将进行验证");

        // Container-level verification 100 ms later, on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(
            () -> {
              verifyPkContainerLayout();
            },
            100);

      }
    } else {
      Logger.warn("PKV2-VideoViewManager", "PKV2-W: [VideoViewManager] ⚠️ PlayerLayoutContainer引用为空，无法调整容器布局");
    }

    if (isPrivateChat) {
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ 私聊布局槽位设置 - 主: " + mainSlot.getSlotId() + "(FULL_SCREEN全屏), 副: " + subSlot.getSlotId() + "(FULL_SCREEN待小窗控制)");
    } else {
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ PK布局强制应用 - 主: " + mainSlot.getSlotId() + "(LEFT_HALF), 副: " + subSlot.getSlotId() + "(RIGHT_HALF)");
    }

    Logger.info("PKV2-VideoViewManager", "PKV2-CONTAINER: [VideoViewManager] 容器状态检查:");
    logContainerState(mainSlot, "主槽位");
    logContainerState(subSlot, "副槽位");

    // Queued for both private chat and PK. verifyForcedPkLayout treats a positive pixel width as
    // wrong and re-applies LEFT_HALF to the main slot or RIGHT_HALF to the sub slot.
    new Handler(Looper.getMainLooper()).postDelayed(
        () -> {
          scheduleVerifyPkLayout(mainSlot, subSlot);
        },
        50);

  }

  /**
   * Called from applyPendingPkLayout once the sub slot has its first frame. It shows both slots
   * directly, without VisibilityGateway, and adds a further 100 ms verification on top of the
   * checks applyPkLayout posts.
   */
  public final void applyPkLayoutDelayed(StreamMode newPlayMode) {
    Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🎬 开始应用延迟的PK布局: " + newPlayMode);

    VideoViewSlot mainSlot = getMainSlot();
    // May first reset subSlotIndex to 3; see getValidSubSlot.
    VideoViewSlot subSlot = getValidSubSlot();

    mainSlot.setVisible(true);
    subSlot.setVisible(true);

    applyPkLayout(newPlayMode, mainSlot, subSlot);

    if (this.playerLayoutContainer != null) {
      new Handler(Looper.getMainLooper()).postDelayed(
          () -> {
            verifyPkLayoutDelayed();
          },
          100);

    }
  }

  /**
   * The only method that clears the flag set by resetForRoomSwitch.
   */
  public void setRoomSwitching(boolean isSwitching) {
    Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 设置房间切换状态: " + isSwitching);
    this.isRoomSwitching = isSwitching;
  }

  /**
   * A PlayerLayoutContainer receives the main and second-picture containers through assignViews,
   * and the other slots are added as hidden children. Any other ViewGroup is emptied and receives
   * all six containers, hidden. In both cases updateVisibility then decides which slots are
   * visible.
   */
  public void attachToContainer(ViewGroup container) {
    Logger.debug("PKV2-VideoViewManager", "🔗 开始将槽位添加到容器: " + container.getClass().getSimpleName());
    boolean isPlayerLayoutContainer = container instanceof PlayerLayoutContainer;
    Logger.debug("PKV2-VideoViewManager", "🔗 容器类型检查 - 是否是PlayerLayoutContainer: " + isPlayerLayoutContainer);

    if (isPlayerLayoutContainer) {
      this.playerLayoutContainer = (PlayerLayoutContainer) container;

      View mainContainer = getMainSlot() != null ? getMainSlot().getContainer() : null;
      // Null when needsSmallWindow is false, so assignViews then gets no second view.
      View subContainer = getSmallWindowSlot() != null ? getSmallWindowSlot().getContainer() : null;
      playerLayoutContainer.assignViews(new View[] {mainContainer, subContainer}, playerLayoutContainer.getCurrentMode());

      // The slot at subSlotIndex is skipped even when needsSmallWindow is false. In that case its
      // container is neither passed to assignViews nor added here.
      for (int i = 0; i < slots.length; i++) {
        if (i != mainSlotIndex && i != subSlotIndex) {
          VideoViewSlot slot = slots[i];
          View containerView = slot.getContainer();

          // A view can have only one parent; adding it without detaching it first makes addView
          // throw IllegalStateException.
          if (containerView.getParent() != null) {
            ((ViewGroup) containerView.getParent()).removeView(containerView);
          }

          container.addView(containerView);
          slots[i].setVisible(false);
        }
      }
    } else {
      // Removes every child, including views this manager does not own.
      container.removeAllViews();

      for (VideoViewSlot slot : slots) {
        View slotView = slot.getContainer();

        if (slotView.getParent() != null) {
          Logger.debug("PKV2-VideoViewManager", "槽位 " + slot.getSlotId() + " 已有父容器，先移除");
          ((ViewGroup) slotView.getParent()).removeView(slotView);
        }

        container.addView(slotView);
        slot.setVisible(false);
      }
    }

    Logger.debug("PKV2-VideoViewManager", "🔗 添加完成，容器现有子视图数: " + container.getChildCount());

    updateVisibility();
  }

  /**
   * Has a side effect: an RTMP_RTC ↔ RTC_RTMP switch swaps the main and sub slot objects before
   * returning false. Order matters, because equal modes and smart transitions return first; for
   * example, SINGLE_RTMP → RTMP_RTC keeps the slots. Other PK→PK pairs, PK↔non-PK changes and
   * distinct non-PK pairs all return true.
   */
  public final boolean shouldResetSlots(StreamMode oldMode, StreamMode newMode) {
    if (oldMode == newMode) {
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ⏭️ 相同模式，跳过重置: " + oldMode);
      return false;
    }

    if (isSmartTransition(oldMode, newMode)) {
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🎯 检测到智能升级场景(" + oldMode + "→" + newMode + ")，跳过重置避免容器撑大问题");
      return false;
    }

    boolean oldIsPkMode = isPkMode(oldMode);
    boolean newIsPkMode = isPkMode(newMode);

    if (oldIsPkMode && newIsPkMode) {
      // Both modes carry one RTC and one RTMP stream in opposite order, so swapping which object
      // sits at the main and sub positions gives the new order without rebuilding views.
      if ((oldMode == StreamMode.RTMP_RTC && newMode == StreamMode.RTC_RTMP) ||
          (oldMode == StreamMode.RTC_RTMP && newMode == StreamMode.RTMP_RTC)) {
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔄 RTMP_RTC ↔ RTC_RTMP 切换，通过交换主副槽位实现，避免重置导致的全屏问题");
        swapMainAndSubSlots();
        return false;
      }
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔄 不同PK模式切换，需要重置槽位: " + oldMode + " -> " + newMode);
      return true;
    }

    if (oldIsPkMode != newIsPkMode) {
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔄 PK/非PK模式切换，需要重置槽位: " + oldMode + " -> " + newMode);
      return true;
    }

    // After the equality check at the top, oldMode always differs from newMode here, so this
    // branch catches every remaining non-PK pair.
    if (!oldIsPkMode && !newIsPkMode && oldMode != newMode) {
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔄 不同非PK模式切换，需要重置槽位: " + oldMode + " -> " + newMode);
      return true;
    }

    return false;
  }

  /**
   * Only a null slot makes the result false; visibility and layout mode are logged but not
   * checked. The sub slot is examined only while needsSmallWindow is true.
   */
  public boolean checkViewBindings() {
    Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 🔍 checkAllViewBindings 检查开始");

    boolean allBound = true;

    VideoViewSlot mainSlot = getMainSlot();
    if (mainSlot == null) {
      Logger.warn("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] ⚠️ 主槽位为空");
      allBound = false;
    } else {
      Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 主槽位状态: visible=" + mainSlot.isVisible() + ", layoutMode=" + mainSlot.getCurrentLayoutMode());
    }

    if (needsSmallWindow) {
      VideoViewSlot subSlot = getSmallWindowSlot();
      if (subSlot == null) {
        Logger.warn("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] ⚠️ 副槽位为空（但需要显示小窗口）");
        allBound = false;
      } else {
        Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 副槽位状态: visible=" + subSlot.isVisible() + ", layoutMode=" + subSlot.getCurrentLayoutMode());
      }
    }

    Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 🔍 checkAllViewBindings 结果: " + allBound);
    return allBound;
  }

  /**
   * Takes the mode from PlayerManager when it exists and from the stored field otherwise. In
   * PRIVATE_CHAT it moves the sub container into the right-hand container if it sits elsewhere,
   * makes its TextureView visible and raised, and forces the container opaque before marking the
   * slot visible.
   */
  public void showPrivateSubWindow() {
    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 显示私聊副槽位（小窗）");
    Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 当前播放模式: " + this.playMode);
    Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 当前主槽位索引: " + mainSlotIndex);
    Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 当前副槽位索引: " + subSlotIndex);
    Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 是否PK模式: " + isPKMode);
    
    PlayerManager playerManager = PlayerManager.getInstance();
    // StreamMode.fromCode converts PlayerManager's numeric mode. The local field is only the
    // fallback, so if the two disagree, PlayerManager decides.
    StreamMode playerMode = playerManager != null ?
        StreamMode.fromCode(playerManager.getPlayMode()) :
        this.playMode;
    
    Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔍 playMode检查 - 本地: " + this.playMode + ", PlayerManager: " + playerMode);
    
    if (playerMode != StreamMode.PRIVATE_CHAT) {
      Logger.warn("PKV2-VideoViewManager", "PKV2-W: [VideoViewManager] 当前不是私聊模式，跳过显示副槽位");
      Logger.warn("PKV2-VideoViewManager", "PKV2-W: [VideoViewManager] 期望模式: PRIVATE_CHAT, 实际模式: " + playerMode);
      return;
    }

    Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ playMode检查通过，继续显示副槽位");

    // Uses getValidSubSlot rather than getSmallWindowSlot, so the slot is found even when
    // needsSmallWindow is false.
    VideoViewSlot subSlot = getValidSubSlot();
    Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 副槽位对象: " + (subSlot != null ? subSlot.getSlotId() : "null"));

    if (subSlot != null) {
      Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 副槽位显示前状态: " + subSlot.isVisible());
      Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 副槽位容器: " + subSlot.getContainer());

      FrameLayout container = subSlot.getContainer();
      if (container != null) {
        Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 容器可见性: " + container.getVisibility());
        Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 容器透明度: " + container.getAlpha());
        Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 容器尺寸: " + container.getWidth() + "x" + container.getHeight());
        Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 容器子视图数量: " + container.getChildCount());
        
        ViewParent containerParent = container.getParent();
        
        if (playerLayoutContainer != null) {
          ViewGroup rightContainer = playerLayoutContainer.getRightVideoContainer();
          // Starts true and is set false only when the right container is missing, which skips the
          // visibility and alpha forcing below.
          boolean inRightContainer = true;
          if (containerParent == rightContainer) {
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ 副槽位容器已在右侧容器中");
          } else {
            Logger.warn("PKV2-VideoViewManager", "PKV2-W: [VideoViewManager] ⚠️ 副槽位容器不在右侧容器中，父容器: " + 
                (containerParent != null ? containerParent.getClass().getSimpleName() : "null"));
            
            if (rightContainer != null) {
              // Detaches first, because addView throws for a view that still has a parent.
              if (containerParent != null && containerParent instanceof ViewGroup) {
                ((ViewGroup) containerParent).removeView(container);
                Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔧 从旧父容器移除副槽位");
              }
              // MATCH_PARENT on both axes, so the sub container fills the right container.
              rightContainer.addView(container, new FrameLayout.LayoutParams(
                  FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
              Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ 副槽位容器已添加到右侧容器");
            } else {
              Logger.error("PKV2-VideoViewManager", "PKV2-E: [VideoViewManager] ❌ 右侧容器为空或类型错误，无法添加副槽位");
              inRightContainer = false;
            }
          }

          if (inRightContainer) {
            TextureView textureView = subSlot.getTextureView();
            if (textureView != null) {
              textureView.setVisibility(View.VISIBLE);
              // A Z value of 10 draws the TextureView above siblings with lower Z in the same
              // parent.
              textureView.setZ(10.0f);
              Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ TextureView可见性已设置");
            }

            // 私聊模式：本地视频无需等待首帧，直接让副槽位容器可见且不透明
            container.setVisibility(View.VISIBLE);
            container.setAlpha(1.0f);
            Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 私聊模式：强制设置副槽位容器alpha=1.0（本地视频无需等待首帧）");
          }
        } else {
          Logger.warn("PKV2-VideoViewManager", "PKV2-W: [VideoViewManager] ⚠️ PlayerLayoutContainer为空，无法检查副槽位位置");
        }
      }
      
      // Runs even when the container or playerLayoutContainer is null, and it bypasses
      // VisibilityGateway.
      subSlot.setVisible(true);
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ 副槽位已设置为可见");
      Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 副槽位显示后状态: " + subSlot.isVisible());
      
      if (container != null) {
        Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] setVisible后容器可见性: " + container.getVisibility());
        Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] setVisible后容器透明度: " + container.getAlpha());
      }
    } else {
      Logger.error("PKV2-VideoViewManager", "PKV2-E: [VideoViewManager] ❌ 副槽位为null！");
    }
  }

  /**
   * Does nothing unless a layout is pending and the sub slot has a first frame; otherwise the
   * pending flags stay set and a later call must retry. The flags are cleared before applying, so
   * a nested call cannot apply the same mode twice.
   */
  public void applyPendingPkLayout() {
    if (pendingPKLayout && pendingPlayMode != null) {
      VideoViewSlot subSlot = getValidSubSlot();
      if (subSlot != null && subSlot.hasFirstFrame()) {
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 副频道首帧已到达，立即应用延迟的PK布局: " + pendingPlayMode);
        
        pendingPKLayout = false;
        StreamMode modeToApply = pendingPlayMode;
        pendingPlayMode = null;
        
        applyPkLayoutDelayed(modeToApply);
      }
    }
  }

  /**
   * Exchanges the objects at mainSlotIndex and subSlotIndex and relabels their layouts. Example:
   * with indexes 0 and 3, slots[0] becomes the "sub_0" object in LEFT_HALF and slots[3] becomes
   * the "main_0" object in RIGHT_HALF; a second swap restores the original arrangement.
   */
  public final void swapMainAndSubSlots() {
    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔄 交换主副槽位");
    
    VideoViewSlot oldMainSlot = slots[mainSlotIndex];
    VideoViewSlot oldSubSlot = slots[subSlotIndex];
    
    // 交换两个位置上的槽位，索引不变（主槽位 0-2、副槽位 3-5，getValidSubSlot 与轮转依此）
    slots[mainSlotIndex] = oldSubSlot;
    slots[subSlotIndex] = oldMainSlot;
    
    // Layouts are set only when both objects exist, but the swap above happens even if one
    // position holds null.
    if (oldMainSlot != null && oldSubSlot != null) {
      oldSubSlot.setLayoutMode(VideoViewSlot.LayoutMode.LEFT_HALF);
      oldMainSlot.setLayoutMode(VideoViewSlot.LayoutMode.RIGHT_HALF);
      
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ 槽位交换完成");
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager]   原主槽位(" + oldMainSlot.getSlotId() + ") -> 现副槽位(RIGHT)");
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager]   原副槽位(" + oldSubSlot.getSlotId() + ") -> 现主槽位(LEFT)");
    }
  }

  /**
   * Cleans every slot and resets the indexes, mode, PK flag and room map. needsSmallWindow,
   * isRoomSwitching, the pending PK fields, playerLayoutContainer and the static instance all keep
   * their values.
   */
  public void release() {
    Logger.debug("PKV2-VideoViewManager", "清理视图管理器资源");

    for (VideoViewSlot slot : slots) {
      if (slot != null) {
        slot.cleanup();
      }
    }

    mainSlotIndex = 0;
    subSlotIndex = 3;
    playMode = StreamMode.NONE;
    isPKMode = false;
    roomSlotMap.clear();
  }

  /**
   * Skipped in LOCAL_PREVIEW and PRIVATE_CHAT. Otherwise it cleans the slot leaving the main
   * position (and the sub one when in PK), advances the indexes and remaps the room. It then
   * prepares the new slots, drops to full screen with the PK flags cleared, and republishes
   * visibility and slot state.
   */
  public void switchToNextRoom(String newRoomId) {
    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 切换到下一个房间: " + newRoomId);

    if (this.playMode == StreamMode.LOCAL_PREVIEW || this.playMode == StreamMode.PRIVATE_CHAT) {
      Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔒 私聊/本地预览模式下跳过槽位轮转，保持当前槽位 (playMode=" + this.playMode + ")");
      return;
    }

    int oldMainSlot = mainSlotIndex;
    int oldSubSlot = subSlotIndex;
    
    VideoViewSlot mainSlot = slots[oldMainSlot];
    Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🧹 清理旧主槽位: " + mainSlot.getSlotId());
    // The outgoing main slot goes through prepareForReuse, hide and cleanup in that order; the sub
    // slot gets the same only in PK mode.
    mainSlot.prepareForReuse();
    mainSlot.setVisible(false);
    mainSlot.cleanup();
    
    if (isPKMode) {
      VideoViewSlot subSlot = slots[oldSubSlot];
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🧹 清理旧副槽位: " + subSlot.getSlotId());
      subSlot.prepareForReuse();
      subSlot.setVisible(false);
      subSlot.cleanup();
    }

    // Forward rotation over the main positions: 0 → 1 → 2 → 0.
    mainSlotIndex = (mainSlotIndex + 1) % 3;

    if (isPKMode) {
      // Forward rotation over 3–5: 3 gives 3 + 1 = 4, 4 gives 3 + 2 = 5, and 5 gives 3 + 0 = 3. It
      // only runs while isPKMode still holds its old value.
      subSlotIndex = 3 + (subSlotIndex - 2) % 3;
    }
    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 槽位轮转 - 主: " + oldMainSlot + "→" + mainSlotIndex + ", 副: " + oldSubSlot + "→" + subSlotIndex);
    
    // Removes every room mapped to the old main or old sub index, even outside PK mode, before the
    // new room is mapped to the new main index.
    roomSlotMap.values().removeIf(slotIndex -> slotIndex == oldMainSlot || slotIndex == oldSubSlot);
    Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🧹 已清理旧槽位映射: main_" + oldMainSlot + (isPKMode ? ", sub_" + (oldSubSlot - 3) : ""));

    roomSlotMap.put(newRoomId, mainSlotIndex);
    Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 📌 新房间映射: " + newRoomId + " → 槽位 " + mainSlotIndex);
    
    Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥 槽位切换，准备复用（与iOS同步）");
    VideoViewSlot newMainSlot = slots[mainSlotIndex];
    if (newMainSlot != null) {
      newMainSlot.prepareForReuse();
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 主槽位 " + newMainSlot.getSlotId() + " 已准备复用");
    }
    
    if (isPKMode) {
      VideoViewSlot newSubSlot = slots[subSlotIndex];
      if (newSubSlot != null) {
        newSubSlot.prepareForReuse();
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 副槽位 " + newSubSlot.getSlotId() + " 已准备复用");
      }
    }

    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 槽位轮转：始终重置为全屏布局（等待Flutter更新正确模式）");
    // isPKMode is cleared only here, after the rotation and cleanup above that depended on it.
    boolean oldIsPkMode = this.isPKMode;
    boolean oldNeedsSmallWindow = this.needsSmallWindow;
    
    this.isPKMode = false;
    this.needsSmallWindow = false;
    
    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 槽位轮转：重置PK标志 - isPKMode: " + oldIsPkMode + " -> " + this.isPKMode +
        ", needsSmallWindow: " + oldNeedsSmallWindow + " -> " + this.needsSmallWindow);

    // The new main slot starts full screen until the next updatePlayMode sets the real layout.
    newMainSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);

    // Hides the sub slot at the new index directly; updateVisibility below then works from
    // needsSmallWindow, which is now false.
    VideoViewSlot subSlotToHide = slots[subSlotIndex];
    if (subSlotToHide != null) {
      subSlotToHide.setVisible(false);
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 隐藏副槽位（等待Flutter确认是否需要PK布局）");
    }

    PlayerManager currentPlayerMgr = PlayerManager.getInstance();
    boolean isMainRtmpPlaying = currentPlayerMgr != null && currentPlayerMgr.isMainRtmpPlaying();

    if (isMainRtmpPlaying) {
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥🔥🔥 [房间切换-下一个] 检测到主频道RTMP正在播放");
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥   - 当前模式: " + this.playMode + " (可能已重置为NONE)");
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥   - 新主槽位: " + newMainSlot.getSlotId());
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥   - 当前hasFirstFrame: " + newMainSlot.hasFirstFrame());

      // Runs only when PlayerManager reports main RTMP playing; otherwise the new main slot's
      // first-frame state stays as prepareForReuse left it.
      newMainSlot.forceMarkFirstFrame();
      
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥 [房间切换-下一个] 主频道首帧状态已强制设置");
    } else {
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ⚠️ [房间切换-下一个] 主RTMP播放器未在播放，跳过首帧强制设置");
    }

    // Visibility is updated before the event, so listeners of onSlotChanged see the already
    // rotated indexes and cleared flags.
    updateVisibility();

    notifySlotChanged();
  }

  /**
   * Works on positions 3–5 by position: each slot is cleaned, hidden and force-reset, and then
   * subSlotIndex points back at 3. needsSmallWindow and isPKMode are not changed.
   */
  public void clearSubChannelSlots() {
    Logger.info("PKV2-VideoViewManager", "🧹 [房间切换] 开始清理副频道槽位");
    
    for (int i = 3; i < 6; i++) {
      VideoViewSlot slot = slots[i];
      if (slot != null) {
        String slotId = slot.getSlotId();
        Logger.info("PKV2-VideoViewManager", "🧹 [房间切换] 清理副频道槽位: " + slotId);
        
        slots[i].cleanup();
        slots[i].setVisible(false);
        slots[i].forceResetFirstFrameState();
        
        Logger.info("PKV2-VideoViewManager", "🧹 [房间切换] 副频道槽位清理完成: " + slotId);
      }
    }
    
    subSlotIndex = 3;
    Logger.info("PKV2-VideoViewManager", "🧹 [房间切换] 副频道槽位清理完成，currentSubSlotIndex重置为: " + subSlotIndex);
  }

  /**
   * Mirror of switchToNextRoom that rotates backwards, with the same skip, cleanup, remap and
   * reset sequence.
   */
  public void switchToPrevRoom(String newRoomId) {
    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 切换到上一个房间: " + newRoomId);

    if (this.playMode == StreamMode.LOCAL_PREVIEW || this.playMode == StreamMode.PRIVATE_CHAT) {
      Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔒 私聊/本地预览模式下跳过槽位轮转，保持当前槽位 (playMode=" + this.playMode + ")");
      return;
    }

    int oldMainSlot = mainSlotIndex;
    int oldSubSlot = subSlotIndex;
    
    VideoViewSlot mainSlot = slots[oldMainSlot];
    Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🧹 清理旧主槽位: " + mainSlot.getSlotId());
    mainSlot.prepareForReuse();
    mainSlot.setVisible(false);
    mainSlot.cleanup();
    
    if (isPKMode) {
      VideoViewSlot subSlot = slots[oldSubSlot];
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🧹 清理旧副槽位: " + subSlot.getSlotId());
      subSlot.prepareForReuse();
      subSlot.setVisible(false);
      subSlot.cleanup();
    }

    // Adding 2 mod 3 steps back: 0 → 2, 1 → 0, 2 → 1.
    mainSlotIndex = (mainSlotIndex + 2) % 3;

    if (isPKMode) {
      // Backward rotation over 3–5: 3 gives 3 + 2 = 5, 4 gives 3 + 0 = 3, and 5 gives 3 + 1 = 4.
      subSlotIndex = 3 + (subSlotIndex - 1) % 3;
    }
    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 槽位轮转(向前) - 主: " + oldMainSlot + "→" + mainSlotIndex + ", 副: " + oldSubSlot + "→" + subSlotIndex);
    
    // Same rule as the forward case: any room on the old main or old sub index is dropped before
    // the new mapping is added.
    roomSlotMap.values().removeIf(slotIndex -> slotIndex == oldMainSlot || slotIndex == oldSubSlot);
    Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🧹 已清理旧槽位映射: main_" + oldMainSlot + (isPKMode ? ", sub_" + (oldSubSlot - 3) : ""));

    roomSlotMap.put(newRoomId, mainSlotIndex);
    Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 📌 新房间映射: " + newRoomId + " → 槽位 " + mainSlotIndex);
    
    Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥 槽位切换(向前)，准备复用（与iOS同步）");
    VideoViewSlot newMainSlot = slots[mainSlotIndex];
    if (newMainSlot != null) {
      newMainSlot.prepareForReuse();
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 主槽位 " + newMainSlot.getSlotId() + " 已准备复用");
    }
    
    if (isPKMode) {
      VideoViewSlot newSubSlot = slots[subSlotIndex];
      if (newSubSlot != null) {
        newSubSlot.prepareForReuse();
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 副槽位 " + newSubSlot.getSlotId() + " 已准备复用");
      }
    }

    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 槽位轮转(向前)：始终重置为全屏布局（等待Flutter更新正确模式）");
    boolean oldIsPkMode = this.isPKMode;
    boolean oldNeedsSmallWindow = this.needsSmallWindow;
    
    this.isPKMode = false;
    this.needsSmallWindow = false;
    
    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 槽位轮转：重置PK标志 - isPKMode: " + oldIsPkMode + " -> " + this.isPKMode +
        ", needsSmallWindow: " + oldNeedsSmallWindow + " -> " + this.needsSmallWindow);

    newMainSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);

    VideoViewSlot subSlotToHide = slots[subSlotIndex];
    if (subSlotToHide != null) {
      subSlotToHide.setVisible(false);
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 隐藏副槽位（等待Flutter确认是否需要PK布局）");
    }

    PlayerManager currentPlayerMgr = PlayerManager.getInstance();
    boolean isMainRtmpPlaying = currentPlayerMgr != null && currentPlayerMgr.isMainRtmpPlaying();

    if (isMainRtmpPlaying) {
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥🔥🔥 [房间切换-向前] 检测到主频道RTMP正在播放");
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥   - 当前模式: " + this.playMode + " (可能已重置为NONE)");
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥   - 新主槽位: " + newMainSlot.getSlotId());
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥   - 当前hasFirstFrame: " + newMainSlot.hasFirstFrame());

      newMainSlot.forceMarkFirstFrame();
      
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥 [房间切换-向前] 主频道首帧状态已强制设置");
    } else {
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ⚠️ [房间切换-向前] 主RTMP播放器未在播放，跳过首帧强制设置");
    }

    updateVisibility();

    notifySlotChanged();
  }

  /**
   * The parameter shadows the field. Only the main slot's layout mode is compared: dual modes and
   * PRIVATE_CHAT expect LEFT_HALF; single modes, LOCAL_PREVIEW and NONE expect FULL_SCREEN; any
   * other value gives false. The sub slot is not inspected.
   */
  public final boolean isLayoutMatching(StreamMode playMode) {
    VideoViewSlot mainSlot = getMainSlot();
    if (mainSlot == null) return false;

    VideoViewSlot.LayoutMode currentLayout = mainSlot.getCurrentLayoutMode();
    switch (playMode) {
      case RTC_RTMP:
      case RTMP_RTC:
      case RTC_RTC:
      case RTMP_RTMP:
      case PRIVATE_CHAT:
        return currentLayout == VideoViewSlot.LayoutMode.LEFT_HALF;
      case SINGLE_RTC:
      case SINGLE_RTMP:
      case LOCAL_PREVIEW:
      case NONE:
        return currentLayout == VideoViewSlot.LayoutMode.FULL_SCREEN;
      default:
        return false;
    }
  }

  /**
   * Public entry point for a mode change. The fields are updated first, so everything called from
   * here reads the new mode. The full layout pass is skipped only when the mode is unchanged,
   * isLayoutMatching holds and no needed sub slot is hidden; visibility is refreshed on both
   * paths.
   */
  public void updatePlayMode(StreamMode newMode) {
    Logger.info("PKV2-LAYOUT-DEBUG", "[VideoViewManager.updatePlayMode] " + this.playMode + " → " + newMode);
    StreamMode oldMode = this.playMode;
    boolean oldIsPKMode = this.isPKMode;

    this.playMode = newMode;
    this.isPKMode = isPkMode(newMode);
    this.needsSmallWindow = needsSmallWindowFor(newMode);

    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🎮 播放模式变更 - " + oldMode + " -> " + newMode + ", PK模式: " + oldIsPKMode + " -> " + this.isPKMode + ", 需要小窗口: " + this.needsSmallWindow);

    // isPKMode is derived from the mode, so this is true exactly when the mode itself is
    // unchanged.
    boolean isSameMode = (oldMode == newMode) && (oldIsPKMode == this.isPKMode);
    boolean layoutMatches = isLayoutMatching(newMode);

    boolean needForceLayout = false;

    // Catches the case where the mode and layout look right but the second picture is hidden, for
    // example after room rotation cleared it.
    if (this.needsSmallWindow) {
      VideoViewSlot subSlot = getValidSubSlot();
      if (subSlot != null && !subSlot.isVisible()) {
        Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥 " + (this.isPKMode ? "PK模式" : "私聊模式") + "但副槽位不可见，强制执行布局！");
        needForceLayout = true;
      }
    }

    if (isSameMode && layoutMatches && !needForceLayout) {
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ⚡ 相同模式且布局正确，跳过强制布局控制 - " + newMode);
      updateVisibility();
      return;
    }

    // oldMode is the value from before this call; doForceLayoutControl stores newMode again with
    // the same result.
    switchLayout(oldMode, newMode, "播放模式变更");

    updateVisibility();
  }

  /**
   * The repair runs only when checkViewBindings reports a null slot. It refreshes visibility and
   * asks the container either to verify the split layout or to restore full screen. Exceptions are
   * logged and swallowed.
   */
  public void ensureViewBindings() {
    Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔧 ensureAllViewBindings 开始");

    if (checkViewBindings()) {
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 所有绑定正常，无需修复");
      return;
    }

    try {
      updateVisibility();

      if (this.playerLayoutContainer != null) {
        if (needsSmallWindow) {
          this.playerLayoutContainer.verifyAndFixLayout();
        } else {
          this.playerLayoutContainer.updateLayoutForFullScreen();
        }
      }

      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 视图绑定修复完成");
    } catch (Exception e) {
      Logger.error("PKV2-VideoViewManager", "PKV2-E: [VideoViewManager] ensureAllViewBindings 异常: " + e.getMessage());
    }
  }

  /**
   * No bounds check; it relies on mainSlotIndex staying in 0–2.
   */
  public VideoViewSlot getMainSlot() {
    return slots[mainSlotIndex];
  }

  /**
   * Builds the wanted set (the main index, plus the sub index when needsSmallWindow) and touches
   * only slots whose visibility differs from it. Each change needs VisibilityGateway's approval; a
   * refused slot keeps its current visibility. Example: main 1 and sub 4 with the small window on
   * make positions 1 and 4 visible and hide the other four.
   */
  public final void updateVisibility() {
    VisibilityGateway gateway = VisibilityGateway.getInstance();
    Set<Integer> targetSlots = new HashSet<>();
    targetSlots.add(mainSlotIndex);
    if (needsSmallWindow) {
      targetSlots.add(subSlotIndex);
    }

    for (int i = 0; i < slots.length; i++) {
      VideoViewSlot slot = slots[i];
      if (slot != null) {
        boolean shouldBeVisible = targetSlots.contains(i);
        boolean currentVisible = slot.isVisible();
        // The main flag given to the gateway comes from the position (0–2), not from the slot's
        // id.
        boolean isMainSlot = (i < 3);

        if (shouldBeVisible != currentVisible) {
          if (gateway.requestVisibility(i, shouldBeVisible, isMainSlot, "VideoViewManager.updateVisibility")) {
            slot.setVisible(shouldBeVisible);
          } else {
            Logger.warn("PKV2-VideoViewManager", "PKV2-GATEWAY: [VideoViewManager] ⛔ VisibilityGateway 拒绝槽位 " + i + " 可见性变更: " + currentVisible + " -> " + shouldBeVisible);
          }
        }
      }
    }

    String subSlotInfo = needsSmallWindow ? ", 副画面槽位: " + subSlotIndex : "";
    Logger.debug("PKV2-VideoViewManager", "更新可见性 - 主画面槽位: " + mainSlotIndex + ", PK模式: " + isPKMode + ", 需要小窗口: " + needsSmallWindow + subSlotInfo);
  }

  /**
   * Only schedules the work; the Canvas setup happens 100 ms later in applyPrivateCanvas, which
   * checks again. Exceptions while scheduling are logged, not thrown.
   */
  public final void ensureCanvasSetup() {
    try {
      if (playMode != StreamMode.PRIVATE_CHAT) {
        Logger.debug("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 当前模式不是PRIVATE_CHAT，跳过Canvas设置");
        return;
      }

      PrivateChatController privateChatManager = PrivateChatController.getInstance();
      if (privateChatManager != null && privateChatManager.getPrivateChatActive()) {

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
          applyPrivateCanvas(privateChatManager);
        }, 100);
      } else {
        Logger.debug("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] PrivateChatManager未激活，跳过Canvas设置");
      }
    } catch (Exception e) {
      Logger.error("PKV2-VideoViewManager", "PKV2-E: [VideoViewManager] 确保Canvas设置异常: " + e.getMessage());
    }
  }

  /**
   * Logging only; it expects the main slot, and the sub slot when needed, to be non-null.
   */
  public final void logBindingState(String stage) {
    Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 🔍 绑定状态验证 - " + stage);

    VideoViewSlot mainSlot = getMainSlot();
    Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG:   主槽位: " + mainSlot.getSlotId() + ", 可见: " + mainSlot.isVisible());

    if (needsSmallWindow) {
      VideoViewSlot subSlot = getValidSubSlot();
      Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG:   副槽位: " + subSlot.getSlotId() + ", 可见: " + subSlot.isVisible());
    }

    Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG:   当前模式: " + playMode + ", PK模式: " + isPKMode + ", 需要小窗口: " + needsSmallWindow);
  }

  /**
   * Always takes the locked path with forceExecute false, so LayoutGateway can refuse the layout.
   */
  public void switchLayout(StreamMode oldMode, StreamMode newMode, String reason) {
    forceLayoutControl(oldMode, newMode, reason, false);
  }

  /**
   * Only the PK modes are checked. A hidden sub slot triggers forcePKLayoutDefault, which goes
   * through LayoutGateway and may be refused; all other modes only log.
   */
  public final void verifyFinalLayout(StreamMode playMode) {
    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔍 最终布局验证 - 模式: " + playMode);

    VideoViewSlot mainSlot = getMainSlot();

    switch (playMode) {
      case RTC_RTMP:
      case RTMP_RTC:
      case RTC_RTC:
      case RTMP_RTMP:
        VideoViewSlot subSlot = getValidSubSlot();
        Logger.debug("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] PK模式验证 - 副可见: " + subSlot.isVisible());
        if (!subSlot.isVisible()) {
          Logger.error("PKV2-VideoViewManager", "PKV2-E: [VideoViewManager] 🚨 PK模式验证失败！再次强制修复");
          forcePKLayoutDefault(playMode);
        } else {
          Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ PK模式验证通过");
        }
        break;

      case SINGLE_RTC:
      case SINGLE_RTMP:
      case LOCAL_PREVIEW:
      case PRIVATE_CHAT:
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ 单播模式验证通过");
        break;

      case NONE:
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ℹ️ 无播放模式，跳过验证");
        break;
    }
  }

  /**
   * Serializes layout passes on layoutLock and exposes layoutInProgress while one runs; the
   * finally block clears the flag even when the pass throws. Calling doForceLayoutControl directly
   * skips both.
   */
  public void forceLayoutControl(StreamMode oldMode, StreamMode newMode, String reason, boolean forceExecute) {
    Logger.info("PKV2-LAYOUT-DEBUG", "[VideoViewManager.forceLayoutControl] " + oldMode + " → " + newMode + ", reason=" + reason + ", forceExecute=" + forceExecute);
    
    synchronized (layoutLock) {
      layoutInProgress = true;
      try {
        doForceLayoutControl(oldMode, newMode, reason, forceExecute);
      } finally {
        layoutInProgress = false;
        Logger.info("PKV2-VideoViewManager", "🛡️ [JNI-SAFE] 布局切换锁已释放");
      }
    }
  }

  /**
   * A non-positive LayoutParams width counts as correct, which covers MATCH_PARENT (-1) and
   * WRAP_CONTENT (-2). A positive pixel width re-applies LEFT_HALF to the main slot or RIGHT_HALF
   * to the sub slot. Params of any type other than FrameLayout.LayoutParams also count as correct.
   * Example: a main width of 540 puts the main slot back to LEFT_HALF.
   */
  public final void verifyForcedPkLayout(VideoViewSlot mainSlot, VideoViewSlot subSlot) {
    ViewGroup.LayoutParams mainLP = mainSlot.getContainer().getLayoutParams();
    ViewGroup.LayoutParams subLP = subSlot.getContainer().getLayoutParams();

    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔍 验证强制PK布局");

    boolean mainLayoutCorrect = true;
    boolean subLayoutCorrect = true;

    if (mainLP instanceof FrameLayout.LayoutParams) {
      FrameLayout.LayoutParams mainFLP = (FrameLayout.LayoutParams) mainLP;
      mainLayoutCorrect = (mainFLP.width <= 0);
    }

    if (subLP instanceof FrameLayout.LayoutParams) {
      FrameLayout.LayoutParams subFLP = (FrameLayout.LayoutParams) subLP;
      subLayoutCorrect = (subFLP.width <= 0);
    }

    if (!mainLayoutCorrect) {
      Logger.error("PKV2-VideoViewManager", "PKV2-E: [VideoViewManager] ⚠️ 主槽位布局验证失败，再次强制修复");
      mainSlot.setLayoutMode(VideoViewSlot.LayoutMode.LEFT_HALF);
    }

    if (!subLayoutCorrect) {
      Logger.error("PKV2-VideoViewManager", "PKV2-E: [VideoViewManager] ⚠️ 副槽位布局验证失败，再次强制修复");
      subSlot.setLayoutMode(VideoViewSlot.LayoutMode.RIGHT_HALF);
    }

    if (mainLayoutCorrect && subLayoutCorrect) {
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ PK布局强制验证通过");
    }
  }

  /**
   * Stores the new mode and flags first, then decides whether to reset slot layouts (which may
   * swap slots), dispatches by mode and verifies the result. PRIVATE_CHAT is left to the
   * private-chat controller. NONE only drops alpha to 0 on slots currently above 0 and leaves
   * visibility alone.
   */
  public final void doForceLayoutControl(StreamMode oldMode, StreamMode newMode, String reason, boolean forceExecute) {
    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔒 强制布局控制开始 - 原因: " + reason + ", 模式切换: " + oldMode + " -> " + newMode + ", forceExecute: " + forceExecute);

    StreamMode oldPlayMode = this.playMode;
    boolean oldIsPKMode = this.isPKMode;

    this.playMode = newMode;
    this.isPKMode = isPkMode(newMode);
    this.needsSmallWindow = needsSmallWindowFor(newMode);

    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔄 模式状态同步更新: " + oldPlayMode + " -> " + newMode + ", PK模式: " + oldIsPKMode + " -> " + this.isPKMode + ", 需要小窗口: " + this.needsSmallWindow);

    // Called after the fields have changed but with the caller's oldMode, so the transition rules
    // see the real previous mode.
    boolean shouldResetSlots = shouldResetSlots(oldMode, newMode);

    if (shouldResetSlots) {
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔄 需要重置槽位: " + oldMode + " -> " + newMode);
      resetAllSlots();
    } else {
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🎯 跳过槽位重置，直接切换布局: " + oldMode + " -> " + newMode);
    }

    switch (newMode) {
      case RTC_RTMP:
      case RTMP_RTC:
      case RTC_RTC:
      case RTMP_RTMP:
        forcePKLayout(newMode, forceExecute);
        break;

      case SINGLE_RTC:
      case SINGLE_RTMP:
      case LOCAL_PREVIEW:
        forceSingleLayout(newMode, forceExecute);
        break;

      case PRIVATE_CHAT:
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🛡️ 私聊模式(playMode=7)，跳过forcePKLayout，由PrivateChatManager管理布局");
        break;

      case NONE:
        // playMode=NONE 时立即隐藏所有槽位，防止黑屏
        Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔒 playMode=NONE，立即隐藏所有槽位防止黑屏");
        for (VideoViewSlot slot : slots) {
          if (slot != null && slot.getContainer() != null && slot.getContainer().getAlpha() > 0) {
            slot.getContainer().setAlpha(0.0f);
            Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🎬 槽位 " + slot.getSlotId() + " alpha -> 0");
          }
        }
        break;
    }

    // Runs even when forcePKLayout returned early on a gateway refusal or a pending state, so a
    // hidden sub slot there triggers one more forcePKLayoutDefault attempt.
    verifyFinalLayout(newMode);

    logBindingState("强制布局控制后(" + reason + ")");

    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ 强制布局控制完成");
  }

  public final void forcePKLayoutDefault(StreamMode playMode) {
    forcePKLayout(playMode, false);
  }

  /**
   * Clears any SINGLE cooldown and records the layout with RoomStateMachine before the gateway
   * check, so both happen even when the gateway refuses. After that it either defers the layout
   * until the sub slot's first frame, or sets the container layout and shows both slots. View
   * creation then finishes on a container post, or immediately when there is no container.
   */
  public final void forcePKLayout(StreamMode playMode, boolean forceExecute) {
    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 强制PK布局 - 模式: " + playMode + ", forceExecute: " + forceExecute);

    PkTimingController protectionController = PkTimingController.getInstance();
    if (protectionController.isInSingleCooldownWindow()) {
      Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥 检测到 SINGLE 冷却期，清除以允许 PK 布局");
      protectionController.clearSingleConfirmTime();
    }

    RoomStateMachine.getInstance().markActualLayoutApplied(
        playMode.getCode(), "VideoViewManager.forcePKLayout");

    if (!forceExecute) {
      if (!LayoutGateway.getInstance().requestPkLayout(0.0f, 0.0f, 0.0f, "VideoViewManager.forcePKLayout")) {
        Logger.warn("PKV2-VideoViewManager", "PKV2-GATEWAY: [VideoViewManager] ⛔ LayoutGateway 拒绝 PK 布局请求");
        return;
      }
    } else {
      Logger.warn("PKV2-VideoViewManager", "PKV2-FORCE: [VideoViewManager] 🚀 forceExecute=true，跳过 LayoutGateway 检查，强制执行PK布局");
    }

    VideoViewSlot mainSlot = getMainSlot();
    VideoViewSlot subSlot = getValidSubSlot();

    boolean isSmartTransition = isSingleToPkTransition(this.playMode, playMode);
    // Deferral needs a pair accepted by isSingleToPkTransition and a sub slot without a first
    // frame; it returns before any container or visibility change.
    if (isSmartTransition && subSlot != null && !subSlot.hasFirstFrame()) {
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🎯 智能升级场景检测：副频道无首帧，延迟应用PK布局");
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🎯 当前模式: " + this.playMode + " → 目标模式: " + playMode);
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🎯 主频道保持全屏，副频道在后台连接...");

      // applyPendingPkLayout picks these up once the sub slot reports a first frame.
      pendingPlayMode = playMode;
      pendingPKLayout = true;

      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 已设置延迟PK布局标志，等待副频道首帧");
      return;
    }

    if (playerLayoutContainer != null) {
      if (playMode == StreamMode.PRIVATE_CHAT) {
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 步骤1：先应用私聊布局");
        playerLayoutContainer.setLayoutMode(PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT, false);
      } else {
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 步骤1：先应用PK布局，设置容器为半屏");
        playerLayoutContainer.setLayoutMode(PlayerLayoutContainer.LayoutMode.PK_DUAL, false);
      }
    } else {
      Logger.warn("PKV2-VideoViewManager", "PKV2-W: [VideoViewManager] ⚠️ PlayerLayoutContainer引用为空，跳过容器预设置");
    }

    // Only a SINGLE_RTMP → RTMP_RTMP or RTMP_RTC change, with main RTMP playing, forces the main
    // slot's first-frame mark.
    if (this.playMode == StreamMode.SINGLE_RTMP && 
        (playMode == StreamMode.RTMP_RTMP || playMode == StreamMode.RTMP_RTC)) {
      PlayerManager playerMgr = PlayerManager.getInstance();
      if (playerMgr != null && playerMgr.isMainRtmpPlaying()) {
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥🔥🔥 [RTMP智能升级] 检测到主频道RTMP正在播放");
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥   - 模式切换: " + this.playMode + " → " + playMode);
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥   - 主频道槽位: " + mainSlot.getSlotId());
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥   - 当前hasFirstFrame: " + mainSlot.hasFirstFrame());
        
        mainSlot.forceMarkFirstFrame();
        
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥 [RTMP智能升级] 主频道首帧状态已强制设置");
      } else {
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ⚠️ [RTMP智能升级] 主RTMP播放器未在播放，跳过首帧强制设置");
      }
    }

    // Set synchronously and without VisibilityGateway, so both slots are visible before the posted
    // step builds their views.
    mainSlot.setVisible(true);
    subSlot.setVisible(true);
    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ 同步设置槽位可见性完成（主+副），等待视图创建");
    
    if (playerLayoutContainer != null) {
      // Passed along for logging in applyDelayedLayout, which re-reads the live flag.
      final boolean isPKModeAtPost = isPKMode;
      // Queues the view creation on the main thread so it runs after this call returns and after
      // the container layout mode set above.
      playerLayoutContainer.post(() -> {
        applyDelayedLayout(playMode, isPKModeAtPost, mainSlot, playMode, subSlot);
      });
    } else {
      // Without a container, the views are created and laid out immediately, with no mode
      // re-check.
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 无容器，直接创建视图");
      mainSlot.switchToMode(toSingleMode(playMode));
      subSlot.switchToMode(toSingleModeForSub(playMode));
      applyPkLayout(playMode, mainSlot, subSlot);
    }
  }

  /**
   * Gives the main slot's single stream type: the first type in a dual mode name, SINGLE_RTC for
   * PRIVATE_CHAT and LOCAL_PREVIEW, the mode itself for single modes, and NONE otherwise. Example:
   * RTMP_RTC → SINGLE_RTMP.
   */
  public final StreamMode toSingleMode(StreamMode pkMode) {
    switch (pkMode) {
      case RTC_RTMP:
      case RTC_RTC:
      case PRIVATE_CHAT:
      case SINGLE_RTC:
      case LOCAL_PREVIEW:
        return StreamMode.SINGLE_RTC;
      case RTMP_RTC:
      case RTMP_RTMP:
      case SINGLE_RTMP:
        return StreamMode.SINGLE_RTMP;
      default:
        return StreamMode.NONE;
    }
  }

  /**
   * Gives the sub slot's type: the second type in a dual mode name, SINGLE_RTC for PRIVATE_CHAT,
   * and NONE for everything else. Examples: RTMP_RTC → SINGLE_RTC, RTC_RTMP → SINGLE_RTMP.
   */
  public final StreamMode toSingleModeForSub(StreamMode pkMode) {
    switch (pkMode) {
      case RTMP_RTC:
      case RTC_RTC:
      case PRIVATE_CHAT:
        return StreamMode.SINGLE_RTC;
      case RTC_RTMP:
      case RTMP_RTMP:
        return StreamMode.SINGLE_RTMP;
      default:
        return StreamMode.NONE;
    }
  }

  /**
   * Unlike resetFirstFrameState, this applies no protection: every non-null slot is force-reset,
   * and only slots that had a frame are logged.
   */
  public void forceResetFirstFrames() {
    Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔄 强制重置所有首帧状态（房间切换场景）");

    for (VideoViewSlot slot : slots) {
      if (slot != null) {
        boolean wasHavingFrame = slot.hasFirstFrame();
        slot.forceResetFirstFrameState();
        if (wasHavingFrame) {
          Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 槽位 " + slot.getSlotId() + " 首帧状态已重置 (之前: true → 现在: false)");
        }
      }
    }
  }

  /**
   * Records the layout with RoomStateMachine before the gateway check. It then puts the main slot
   * in its single type, full screen and visible; hides and resets all sub positions; and restores
   * the container's full-screen layout.
   */
  public final void forceSingleLayout(StreamMode playMode, boolean forceExecute) {
    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 强制单播布局 - 模式: " + playMode + ", forceExecute: " + forceExecute);

    RoomStateMachine.getInstance().markActualLayoutApplied(
        playMode.getCode(), "VideoViewManager.forceSingleLayout");

    if (!forceExecute) {
      if (!LayoutGateway.getInstance().requestSingleLayout("VideoViewManager.forceSingleLayout")) {
        Logger.warn("PKV2-VideoViewManager", "PKV2-GATEWAY: [VideoViewManager] ⛔ LayoutGateway 拒绝单播布局请求");
        return;
      }
    } else {
      Logger.warn("PKV2-VideoViewManager", "PKV2-FORCE: [VideoViewManager] 🚀 forceExecute=true，跳过 LayoutGateway 检查，强制执行单播布局");
    }

    VideoViewSlot mainSlot = getMainSlot();

    StreamMode singleMode = toSingleMode(playMode);
    mainSlot.switchToMode(singleMode);
    mainSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
    // Visibility is set directly rather than through VisibilityGateway, and alpha is not forced
    // here.
    mainSlot.setVisible(true);
    
    if (!mainSlot.hasFirstFrame()) {
      Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ℹ️ 主槽位无首帧，等待首帧自然到达（不强制Alpha）");
    }

    // Covers all three sub positions, not just subSlotIndex, so a sub slot left over from an
    // earlier rotation is hidden too.
    for (int i = 3; i < 6; i++) {
      VideoViewSlot subSlot = slots[i];
      if (subSlot != null) {
        subSlot.setVisible(false);
        subSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
      }
    }

    if (playerLayoutContainer != null) {
      Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥🔥 通知PlayerLayoutContainer恢复全屏布局");
      playerLayoutContainer.updateLayoutForFullScreen();
      
      // After 200 ms, pushes the measured container size to forceCloudViewSize; a zero width or
      // height (not yet measured) skips it.
      playerLayoutContainer.postDelayed(() -> {
        if (mainSlot != null && mainSlot.getContainer() != null) {
          int width = mainSlot.getContainer().getWidth();
          int height = mainSlot.getContainer().getHeight();
          if (width > 0 && height > 0) {
            mainSlot.forceCloudViewSize(width, height);
            Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥 延迟同步CloudVideoView尺寸: " + width + "x" + height);
          }
        }
      }, 200);
    } else {
      Logger.warn("PKV2-VideoViewManager", "PKV2-W: [VideoViewManager] ⚠️ PlayerLayoutContainer引用为空，无法恢复全屏布局");
    }

    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ 单播布局强制应用 - 主: " + mainSlot.getSlotId() + "(FULL_SCREEN), 副槽位全隐藏");
    Logger.info("PKV2-VideoViewManager", "PKV2-CONTAINER: [VideoViewManager] 单播模式容器状态检查:");
    logContainerState(mainSlot, "主槽位");
  }
}
