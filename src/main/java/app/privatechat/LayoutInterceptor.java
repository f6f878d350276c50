package app.privatechat;

import logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LayoutInterceptor {

    /**
     * Marked volatile so a thread reading it outside the lock in getInstance sees a fully
     * constructed object once the reference is set.
     */
    public static volatile LayoutInterceptor instance;
    public static final Object lock = new Object();

    public enum Verdict {
        ALLOW,
        BLOCK
    }

    /**
     * Outcome of one interception, where reason stays null for ALLOW and carries a short
     * explanation for BLOCK.
     */
    public static class InterceptResult {
        public final Verdict verdict;
        public final String reason;

        public InterceptResult(Verdict verdict, String reason) {
            this.verdict = verdict;
            this.reason = reason;
        }

        public static InterceptResult allow() {
            return new InterceptResult(Verdict.ALLOW, null);
        }

        public static InterceptResult block(String reason) {
            return new InterceptResult(Verdict.BLOCK, reason);
        }

        public boolean isAllowed() {
            return verdict == Verdict.ALLOW;
        }
    }

    /**
     * Snapshot of one intercepted call, stamped with the wall-clock time of construction, which
     * isDuplicateRequest compares against the 100 ms window.
     */
    public static class RecordedCall {
        public final String name;
        public final Map params;
        public final long timestamp;
        public final String context;

        public RecordedCall(String name, Map params, String context) {
            this.name = name;
            this.params = params;
            this.timestamp = System.currentTimeMillis();
            this.context = context;
        }
    }

    /**
     * Holds at most 100 records in arrival order, oldest first; every access synchronizes on this
     * list itself.
     */
    public final List<RecordedCall> calls = new ArrayList<>();
    /**
     * When false, intercept allows everything without recording the call, so disabling also leaves
     * the duplicate history untouched.
     */
    public boolean enabled = true;

    public LayoutInterceptor() {
        Logger.info("🛡️ [LayoutInterceptor] 初始化");
    }

    /**
     * Double-checked locking: the unsynchronized check avoids taking the lock after the first
     * creation, and the second check inside the lock stops two racing threads from each building
     * an instance.
     */
    public static LayoutInterceptor getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new LayoutInterceptor();
                }
            }
        }
        return instance;
    }

    /**
     * Records the call before dispatching, so isDuplicateRequest can rely on the newest entry
     * being this call; names without a handler are recorded and then allowed.
     */
    public InterceptResult intercept(String methodName, Map params) {
        if (!enabled) {
            return InterceptResult.allow();
        }

        // A present context value must be a String; a missing key or null params falls back to
        // "unknown".
        String context = params != null && params.containsKey("context") 
            ? (String) params.get("context") : "unknown";

        recordCall(methodName, params, context);

        switch (methodName) {
            case "updateVideoLayout":
                return onUpdateVideoLayout(params, context);
            case "switchLayoutMode":
                return onSwitchLayoutMode(params, context);
            case "presetLayoutMode":
                return onPresetLayoutMode(params, context);
            case "cleanupForRoomSwitch":
                return onCleanupForRoomSwitch(params, context);
            default:
                return InterceptResult.allow();
        }
    }

    /**
     * A forced update bypasses both the duplicate check and the gateway, but it was already
     * recorded and so can make a later unforced call look like a duplicate.
     */
    public final InterceptResult onUpdateVideoLayout(Map params, String context) {
        boolean usePKLayout = params != null && Boolean.TRUE.equals(params.get("usePKLayout"));
        
        if (params != null && Boolean.TRUE.equals(params.get("forceUpdate"))) {
            Logger.info("🛡️ [LayoutInterceptor] updateVideoLayout: 强制更新请求，允许执行");
            return InterceptResult.allow();
        }
        
        if (isDuplicateRequest("updateVideoLayout", params)) {
            Logger.warn("🛡️ [LayoutInterceptor] updateVideoLayout: 检测到重复请求，阻止执行");
            return InterceptResult.block("Duplicate request within 100ms");
        }
        
        LayoutGateway.LayoutRequest request;
        if (usePKLayout) {
            // Missing PK dimensions default to 0f, and present values must be Number instances.
            float pkTop = params != null && params.containsKey("pkTop") 
                ? ((Number) params.get("pkTop")).floatValue() : 0f;
            float pkHeight = params != null && params.containsKey("pkHeight") 
                ? ((Number) params.get("pkHeight")).floatValue() : 0f;
            float pkWidth = params != null && params.containsKey("pkWidth") 
                ? ((Number) params.get("pkWidth")).floatValue() : 0f;
            request = LayoutGateway.LayoutRequest.pkLayout(pkTop, pkHeight, pkWidth);
        } else {
            request = LayoutGateway.LayoutRequest.singleLayout();
        }

        // The context is prefixed with "Interceptor:" so the gateway receives the caller context
        // tagged with this class as its source.
        boolean allowed = LayoutGateway.getInstance().checkLayout(request, "Interceptor:" + context);
        
        if (allowed) {
            return InterceptResult.allow();
        } else {
            return InterceptResult.block("LayoutGateway rejected the request");
        }
    }

    public final InterceptResult onSwitchLayoutMode(Map params, String context) {
        String targetMode = params != null && params.containsKey("targetMode") 
            ? (String) params.get("targetMode") : "";
        // Animation defaults to true when params or the key is absent and is false only when the
        // key is present with a value other than Boolean.TRUE, such as false or null.
        boolean animate = params == null || !params.containsKey("animate") 
            || Boolean.TRUE.equals(params.get("animate"));

        if (isDuplicateRequest("switchLayoutMode", params)) {
            Logger.warn("🛡️ [LayoutInterceptor] switchLayoutMode: 检测到重复请求，阻止执行");
            return InterceptResult.block("Duplicate request within 100ms");
        }

        boolean allowed = LayoutGateway.getInstance().requestSwitchLayoutMode(targetMode, animate, "Interceptor:" + context);

        if (allowed) {
            return InterceptResult.allow();
        } else {
            return InterceptResult.block("LayoutGateway rejected switchLayoutMode");
        }
    }

    public final InterceptResult onPresetLayoutMode(Map params, String context) {
        Logger.info("🛡️ [LayoutInterceptor] presetLayoutMode: 预设请求，允许执行");
        return InterceptResult.allow();
    }

    public final InterceptResult onCleanupForRoomSwitch(Map params, String context) {
        Logger.info("🛡️ [LayoutInterceptor] cleanupForRoomSwitch: 房间切换清理，允许执行");
        return InterceptResult.allow();
    }

    /**
     * Walks back from the second-newest record and stops at the first one older than 100 ms, since
     * earlier entries are older still; for example, the same usePKLayout=true at t=0 and t=60
     * gives a duplicate, while at t=150 the loop breaks and returns false.
     */
    public final boolean isDuplicateRequest(String methodName, Map params) {
        long now = System.currentTimeMillis();
        synchronized (calls) {
            // The newest entry is the current call, recorded in intercept(); compare against earlier ones only.
            for (int i = calls.size() - 2; i >= 0; i--) {
                RecordedCall record = calls.get(i);
                if (now - record.timestamp > 100) break;
                if (record.name.equals(methodName)) {
                    if ("updateVideoLayout".equals(methodName)) {
                        Boolean currentUsePK = params != null ? (Boolean) params.get("usePKLayout") : null;
                        Boolean lastUsePK = record.params != null ? (Boolean) record.params.get("usePKLayout") : null;
                        // A call whose usePKLayout is absent never counts as a duplicate, because
                        // currentUsePK is null.
                        if (currentUsePK != null && currentUsePK.equals(lastUsePK)) {
                            return true;
                        }
                    } else if ("switchLayoutMode".equals(methodName)) {
                        String currentMode = params != null ? (String) params.get("targetMode") : null;
                        String lastMode = record.params != null ? (String) record.params.get("targetMode") : null;
                        // Only an identical non-null targetMode matches, so switching to a
                        // different mode within 100 ms still goes through.
                        if (currentMode != null && currentMode.equals(lastMode)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public final void recordCall(String methodName, Map params, String context) {
        synchronized (calls) {
            // Stores a shallow HashMap copy, so later changes to the caller's map do not alter the
            // recorded parameters.
            calls.add(new RecordedCall(methodName, params != null ? new HashMap<>(params) : null, context));
            // Drops the oldest entries from the front so the history never exceeds 100 records.
            while (calls.size() > 100) {
                calls.remove(0);
            }
        }
    }
}
