/*
 * Bundles the arguments of one effect request, which are fixed at construction, with a task id, a
 * timestamp and a completion flag. Each instance draws a new random UUID, so two requests with
 * identical arguments are still separate tasks. Only the timestamp and the completed flag change
 * afterwards, through updateTimestamp and setCompleted.
 */
package model;

import java.util.UUID;

/**
 * 特效任务配置：一次 playEffect 的参数、任务ID、时间戳与完成状态
 */
public class EffectConfig {

    /** 特效任务回调 */
    public interface EffectTaskCallback {
        void onError(String error);
    }

    private final String taskId = UUID.randomUUID().toString();
    private final String url;
    private final String effectType;
    private final int priority;
    private final int loops;
    private final boolean fullScreen;
    private final String waterMask;
    private final EffectTaskCallback callback;
    /**
     * Milliseconds since the epoch, taken when the object is built and reset to the current time
     * by updateTimestamp.
     */
    private long timestamp = System.currentTimeMillis();
    private boolean completed;

    public EffectConfig(String url, String effectType, int priority, int loops, boolean fullScreen,
                        String waterMask, EffectTaskCallback callback) {
        this.url = url;
        this.effectType = effectType;
        this.priority = priority;
        this.loops = loops;
        this.fullScreen = fullScreen;
        this.waterMask = waterMask;
        this.callback = callback;
    }

    public String getTaskId() { return taskId; }
    public String getUrl() { return url; }
    public String getEffectType() { return effectType; }
    public int getPriority() { return priority; }
    public int getLoops() { return loops; }
    public boolean isFullScreen() { return fullScreen; }
    public String getWatermark() { return waterMask; }
    public void updateTimestamp() { timestamp = System.currentTimeMillis(); }
    public void setCompleted(boolean completed) { this.completed = completed; }
}
