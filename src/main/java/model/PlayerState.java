/*
 * Immutable snapshot of one player. Every field is final and set only by the constructor, so a
 * changed state means a new object rather than an update to this one. The state enum offers idle,
 * playing, paused, stopped and error. The error code and message carry whatever the creator
 * passes, for any state.
 */
package model;

/**
 * 播放器状态快照：一个播放器（RTMP 播放器或 RTC 频道）的当前状态、首帧、状态时间与最近一次错误
 */
public class PlayerState {

    /** 播放器状态 */
    public enum State {
        IDLE, PLAYING, PAUSED, STOPPED, ERROR
    }

    private final String playerId;
    private final String playerType;
    private final State state;
    private final boolean firstFrame;
    /**
     * The caller supplies this time; the class never reads the clock itself.
     */
    private final long stateChangeTime;
    private final int errorCode;
    private final String errorMessage;

    public PlayerState(String playerId, String playerType, State state, boolean firstFrame,
                       long stateChangeTime, int errorCode, String errorMessage) {
        this.playerId = playerId;
        this.playerType = playerType;
        this.state = state;
        this.firstFrame = firstFrame;
        this.stateChangeTime = stateChangeTime;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getPlayerType() {
        return playerType;
    }

    public State getState() {
        return state;
    }

    public boolean hasFirstFrame() {
        return firstFrame;
    }

    public long getStateChangeTime() {
        return stateChangeTime;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
