/*
 * Decides whether a requested layout change may proceed, based on the current room state and
 * playback mode. Callers build a LayoutRequest, usually through the requestX helpers, and
 * checkLayout passes it to evaluate. evaluate reads RoomStateMachine's state and PlayerManager's
 * play mode on each call and maps the request type to a GateResult. checkLayout then logs that
 * verdict and turns it into a boolean. Apart from the lazily created singleton, the gateway keeps
 * no state between calls.
 */
package app.privatechat;

import logging.Logger;

public class LayoutGateway {

    /**
     * Volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a partly constructed instance.
     */
    public static volatile LayoutGateway instance;
    public static final Object lock = new Object();

    public enum LayoutType {
        PK_LAYOUT,
        SINGLE_LAYOUT,
        CONTAINER_BOUNDS,
        FORCE_UPDATE,
        RESET,
        SLOT_CONTAINER_UPDATE,
        SWITCH_LAYOUT_MODE
    }

    public enum Decision {
        ALLOWED,
        BLOCKED,
        DEFERRED
    }

    public static class LayoutRequest {
        public final LayoutType type;
        public final float pkTop;
        public final float pkHeight;
        public final float pkWidth;
        public final int slotId;
        public final String targetMode;
        public final boolean animate;

        public LayoutRequest(LayoutType type, float pkTop, float pkHeight, float pkWidth,
                             int slotId, String targetMode, boolean animate) {
            this.type = type;
            this.pkTop = pkTop;
            this.pkHeight = pkHeight;
            this.pkWidth = pkWidth;
            this.slotId = slotId;
            this.targetMode = targetMode;
            this.animate = animate;
        }

        /**
         * The fields a PK layout does not use are filled with neutral values: slotId 0, targetMode
         * null, animate false.
         */
        public static LayoutRequest pkLayout(float pkTop, float pkHeight, float pkWidth) {
            return new LayoutRequest(LayoutType.PK_LAYOUT, pkTop, pkHeight, pkWidth, 0, null, false);
        }

        public static LayoutRequest singleLayout() {
            return new LayoutRequest(LayoutType.SINGLE_LAYOUT, 0, 0, 0, 0, null, false);
        }

        public static LayoutRequest switchLayoutMode(String targetMode, boolean animate) {
            return new LayoutRequest(LayoutType.SWITCH_LAYOUT_MODE, 0, 0, 0, 0, targetMode, animate);
        }

        @Override
        public String toString() {
            // Used in the log lines of checkLayout. CONTAINER_BOUNDS has no case here, so it falls
            // to default and prints the enum name.
            switch (type) {
                case PK_LAYOUT:
                    return "pkLayout(top:" + pkTop + ", height:" + pkHeight + ", width:" + pkWidth + ")";
                case SINGLE_LAYOUT:
                    return "singleLayout";
                case FORCE_UPDATE:
                    return "forceUpdate";
                case SLOT_CONTAINER_UPDATE:
                    return "slotContainerUpdate(slotId:" + slotId + ")";
                case SWITCH_LAYOUT_MODE:
                    return "switchLayoutMode(" + targetMode + ", animate:" + animate + ")";
                case RESET:
                    return "reset";
                default:
                    return type.toString();
            }
        }
    }

    public static class GateResult {
        public final Decision decision;
        public final String reason;

        public GateResult(Decision decision, String reason) {
            this.decision = decision;
            this.reason = reason;
        }

        public static GateResult allowed() {
            return new GateResult(Decision.ALLOWED, null);
        }

        public static GateResult blocked(String reason) {
            return new GateResult(Decision.BLOCKED, reason);
        }
    }

    /**
     * Checks the instance once without the lock for speed. It checks again inside the lock so that
     * two racing threads cannot both construct a gateway.
     */
    public static LayoutGateway getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new LayoutGateway();
                }
            }
        }
        return instance;
    }

    public final GateResult evaluate(LayoutRequest request, String source) {
        // State and mode are read fresh on every call, so the verdict reflects the moment of the
        // call rather than any cached value.
        RoomStateMachine.State currentState = RoomStateMachine.getInstance().getState();
        int currentRTCMode = PlayerManager.getInstance().getPlayMode();
        
        // PK counts as alive if the state machine says so, or if the RTC mode is a dual-stream
        // code. For example, state SINGLE with a dual-stream mode gives isPkAlive true. In that
        // case SINGLE_LAYOUT is blocked, and PK_LAYOUT is blocked too because the state is SINGLE.
        boolean aliveFromState = currentState == RoomStateMachine.State.PK ||
                                  currentState == RoomStateMachine.State.PENDING_SINGLE_FROM_PK;
        
        boolean isPkAlive = aliveFromState || StreamMode.isDualStreamCode(currentRTCMode);

        switch (request.type) {
            case PK_LAYOUT:
                // Only the SINGLE state blocks a PK layout. Every other state, including
                // PENDING_SINGLE_FROM_PK, lets it through.
                if (currentState == RoomStateMachine.State.SINGLE) {
                    return GateResult.blocked(
                        "状态机处于single状态，拒绝PK布局请求");
                }
                return GateResult.allowed();

            case SINGLE_LAYOUT:
                if (isPkAlive) {
                    return GateResult.blocked(
                        "PK布局活跃(状态机:" + currentState + ")，拒绝单流布局");
                }
                return GateResult.allowed();

            case SWITCH_LAYOUT_MODE:
                // Matching ignores case, so "PK_DUAL" counts as PK. A null mode becomes empty,
                // matches neither target, and the request is allowed.
                String targetMode = request.targetMode != null ? request.targetMode.toLowerCase() : "";
                boolean targetIsPk = targetMode.equals("pk_dual") || targetMode.equals("pk");
                boolean targetIsSingle = targetMode.equals("single");

                // Example: state PK with target "single" gives isPkAlive true and targetIsSingle
                // true, so the request is blocked. The same target with state SINGLE and a
                // non-dual mode is allowed.
                if (isPkAlive && targetIsSingle) {
                    return GateResult.blocked(
                        "PK布局活跃，拒绝切换到单流模式");
                }
                if (currentState == RoomStateMachine.State.SINGLE && targetIsPk) {
                    return GateResult.blocked(
                        "状态机处于single，拒绝切换到PK模式");
                }
                return GateResult.allowed();

            case RESET:
                return GateResult.allowed();

            case FORCE_UPDATE:
                // Only the exact PK state blocks this. Under PENDING_SINGLE_FROM_PK a force update
                // is allowed even though isPkAlive is true.
                if (currentState == RoomStateMachine.State.PK) {
                    return GateResult.blocked(
                        "状态机处于pk状态，拒绝forceUpdate（会覆盖PK布局）");
                }
                return GateResult.allowed();

            // Bounds and slot-container updates pass regardless of state.
            case CONTAINER_BOUNDS:
            case SLOT_CONTAINER_UPDATE:
            default:
                return GateResult.allowed();
        }
    }

    /**
     * Returns true only for ALLOWED. BLOCKED and DEFERRED both give false, so callers cannot tell
     * them apart except through the logs.
     */
    public boolean checkLayout(LayoutRequest request, String source) {
        GateResult result = evaluate(request, source);
        
        switch (result.decision) {
            case ALLOWED:
                Logger.info("🚪 [LayoutGateway] ✅ 允许布局请求: " + request + " (来源: " + source + ")");
                return true;
                
            case BLOCKED:
                // A block is logged as three warning lines (request, source, reason), while an
                // allowed request is logged as a single info line.
                Logger.warn("🚪 [LayoutGateway] 🛡️ 阻止布局请求: " + request);
                Logger.warn("🚪 [LayoutGateway] 🛡️ 来源: " + source);
                Logger.warn("🚪 [LayoutGateway] 🛡️ 原因: " + result.reason);
                return false;
                
            case DEFERRED:
                Logger.info("🚪 [LayoutGateway] ⏳ 延迟布局请求: " + request + " (来源: " + source + ")");
                return false;
                
            default:
                return false;
        }
    }

    /**
     * This and the next two helpers only build the matching request and route it through
     * checkLayout, so they follow the same rules and logging.
     */
    public boolean requestPkLayout(float pkTop, float pkHeight, float pkWidth, String source) {
        return checkLayout(LayoutRequest.pkLayout(pkTop, pkHeight, pkWidth), source);
    }

    public boolean requestSingleLayout(String source) {
        return checkLayout(LayoutRequest.singleLayout(), source);
    }

    public boolean requestSwitchLayoutMode(String targetMode, boolean animate, String source) {
        return checkLayout(LayoutRequest.switchLayoutMode(targetMode, animate), source);
    }
}
