/*
 * Decides whether a requested change to slot visibility may proceed, based on the current
 * RoomStateMachine state. evaluate reads that state on every call and applies two rules to sub
 * slots: no showing in SINGLE and no hiding in PK. It returns ALLOWED for main slots, for other
 * states and for any other action. isVisibilityAllowed turns the decision into a boolean and logs
 * blocked requests with their source and reason. requestVisibility is the shortcut for
 * SET_SLOT_VISIBILITY requests. The gateway keeps no state of its own beyond the shared instance.
 */
package app.privatechat;

import logging.Logger;

/**
 * 可见性请求网关
 *
 * 集中管理槽位可见性控制，提供决策逻辑和拦截机制，依据：
 * 当前动作（主槽位显示/隐藏、副槽位显示/隐藏）
 * 当前状态机状态
 *
 * 网关决策拦截规则：
 * PK 激活中，拒绝任何「隐藏副槽位」的请求
 * 单流状态下，拒绝任何「显示副槽位」的请求
 */
public class VisibilityGateway {

  // 单例模式
  public static volatile VisibilityGateway instance;
  public static final Object lock = new Object();

  /**
   * Same double-checked lazy creation as the other singletons, using a dedicated lock object.
   */
  public static VisibilityGateway getInstance() {
    if (instance == null) {
      synchronized (lock) {
        if (instance == null) {
          instance = new VisibilityGateway();
        }
      }
    }
    return instance;
  }

  /**
   * 槽位操作类型
   */
  public enum SlotAction {
    SHOW_MAIN_SLOT,
    HIDE_MAIN_SLOT,
    SHOW_SUB_SLOT,
    HIDE_SUB_SLOT,
    HIDE_ALL_SUB_SLOTS,
    /**
     * The only action whose outcome depends on the visible and isMain fields; the others encode
     * the direction in the action itself.
     */
    SET_SLOT_VISIBILITY
  }

  /**
   * 可见性请求
   */
  public static class VisibilityRequest {
    public final SlotAction action;
    /**
     * evaluate never reads slot; it is used only when formatting the request for logs.
     */
    public final int slot;
    public final boolean visible;
    public final boolean isMain;

    public VisibilityRequest(SlotAction action, int slot, boolean visible, boolean isMain) {
      this.action = action;
      this.slot = slot;
      this.visible = visible;
      this.isMain = isMain;
    }

    public static VisibilityRequest ofSlotVisibility(int slot, boolean visible, boolean isMain) {
      return new VisibilityRequest(SlotAction.SET_SLOT_VISIBILITY, slot, visible, isMain);
    }

    @Override
    public String toString() {
      switch (action) {
        case SHOW_MAIN_SLOT:
          return "showMainSlot(" + slot + ")";
        case HIDE_MAIN_SLOT:
          return "hideMainSlot(" + slot + ")";
        case SHOW_SUB_SLOT:
          return "showSubSlot(" + slot + ")";
        case HIDE_SUB_SLOT:
          return "hideSubSlot(" + slot + ")";
        case HIDE_ALL_SUB_SLOTS:
          return "hideAllSubSlots";
        case SET_SLOT_VISIBILITY:
          return "setSlotVisibility(" + slot + ", visible:" + visible + ", isMain:" + isMain + ")";
        default:
          return action.toString();
      }
    }
  }

  /**
   * 决策类型
   */
  public enum DecisionType {
    ALLOWED,
    BLOCKED
  }

  /**
   * 可见性决策结果
   */
  public static class VisibilityDecision {
    public final DecisionType decision;
    /**
     * Null for ALLOWED decisions; set only by blocked().
     */
    public final String reason;

    public VisibilityDecision(DecisionType decision, String reason) {
      this.decision = decision;
      this.reason = reason;
    }

    public static VisibilityDecision allowed() {
      return new VisibilityDecision(DecisionType.ALLOWED, null);
    }

    public static VisibilityDecision blocked(String reason) {
      return new VisibilityDecision(DecisionType.BLOCKED, reason);
    }
  }

  /**
   * 检查可见性请求是否被允许（boolean形式）
   * 便捷方法
   */
  public boolean requestVisibility(int slot, boolean visible, boolean isMain, String source) {
    // Wraps the arguments as SET_SLOT_VISIBILITY, so the visible and isMain flags decide which
    // rule applies.
    VisibilityRequest request = VisibilityRequest.ofSlotVisibility(slot, visible, isMain);
    return isVisibilityAllowed(request, source);
  }

  /**
   * 检查可见性请求是否被允许
   *
   * @param request 可见性请求
   * @param source 请求来源
   * @return true表示允许，false表示拒绝
   */
  public boolean isVisibilityAllowed(VisibilityRequest request, String source) {
    VisibilityDecision decision = evaluate(request, source);

    switch (decision.decision) {
      case ALLOWED:
        Logger.debug("👁️ [VisibilityGateway] ✅ 允许可见性请求: " + request + " (来源: " + source + ")");
        return true;

      case BLOCKED:
        Logger.warn("👁️ [VisibilityGateway] 🛡️ 阻止可见性请求: " + request);
        Logger.warn("👁️ [VisibilityGateway] 🛡️ 来源: " + source);
        Logger.warn("👁️ [VisibilityGateway] 🛡️ 原因: " + decision.reason);
        return false;

      // Treats any decision value other than the two above as a refusal.
      default:
        return false;
    }
  }

  /**
   * 核心决策逻辑
   *
   * @param request 可见性请求
   * @param source 请求来源
   * @return 决策结果
   */
  public final VisibilityDecision evaluate(VisibilityRequest request, String source) {
    // 通过状态机获取当前状态
    RoomStateMachine.State currentState = RoomStateMachine.getInstance().getState();
    int streamModeCode = PlayerManager.getInstance().getPlayMode();
    // The state is read once at the start, so all rules in this call see the same value even if
    // the state machine changes meanwhile.
    boolean isPkMode = currentState == RoomStateMachine.State.PK;
    StreamMode.isDualStreamCode(streamModeCode);

    switch (request.action) {
      case SHOW_MAIN_SLOT:
      case HIDE_MAIN_SLOT:
        // 主槽位操作总是允许
        return VisibilityDecision.allowed();

      case SHOW_SUB_SLOT:
        // 规则2：单流状态下，拒绝任何「显示副槽位」的请求
        if (currentState == RoomStateMachine.State.SINGLE) {
          return VisibilityDecision.blocked("状态机处于single状态，拒绝显示副槽位");
        }
        break;

      case HIDE_SUB_SLOT:
        // 规则1：PK 激活中，拒绝任何「隐藏副槽位」的请求
        if (isPkMode) {
          return VisibilityDecision.blocked("PK布局活跃(状态机:" + currentState + ")，拒绝隐藏副槽位");
        }
        break;

      // Uses the same PK rule as HIDE_SUB_SLOT, since hiding every sub slot also hides the ones PK
      // needs.
      case HIDE_ALL_SUB_SLOTS:
        // 规则1：PK 激活中，拒绝隐藏所有副槽位的请求
        if (isPkMode) {
          return VisibilityDecision.blocked("PK布局活跃(状态机:" + currentState + ")，拒绝隐藏副槽位");
        }
        break;

      // Example: requestVisibility(2, false, false, src) while in PK is blocked; (2, true, false)
      // while in SINGLE is blocked; with isMain true, both rules are skipped and the request is
      // allowed.
      case SET_SLOT_VISIBILITY:
        // 综合规则应用
        if (!request.isMain) {
          // 副槽位操作
          // 规则2：单流状态下，拒绝任何「显示副槽位」的请求
          if (request.visible && currentState == RoomStateMachine.State.SINGLE) {
            return VisibilityDecision.blocked("状态机处于single状态，拒绝显示副槽位");
          }

          // 规则1：PK 激活中，拒绝任何「隐藏副槽位」的请求
          if (!request.visible && isPkMode) {
            return VisibilityDecision.blocked("PK布局活跃，拒绝隐藏副槽位");
          }
        }
        break;

      // With every SlotAction listed above, this is reached only if the action set grows; such
      // requests are allowed.
      default:
        // 未知操作默认允许
        break;
    }

    // 默认允许
    return VisibilityDecision.allowed();
  }
}
