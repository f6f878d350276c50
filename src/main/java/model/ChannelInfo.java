/*
 * Mutable record of one channel. The id, uid and type are fixed at construction, while the token,
 * role, connection and joined flag change as the channel is used. The role starts as audience and
 * joined starts as false.
 */
package model;

import io.agora.rtc2.RtcConnection;

/**
 * 频道信息：主频道（"main"）或副频道（"secondary"）的ID、token、uid、角色、连接与加入状态
 */
public class ChannelInfo {

    /** 频道角色 */
    public enum ChannelRole {
        BROADCASTER, AUDIENCE
    }

    private final String channelId;
    private String token;
    private final int uid;
    private final String type;
    private ChannelRole role = ChannelRole.AUDIENCE;
    private RtcConnection connection;
    /**
     * Volatile, so a change made on one thread is visible to readers on other threads without
     * locking; the other mutable fields have no such guarantee.
     */
    private volatile boolean joined = false;

    public ChannelInfo(String channelId, String token, int uid, String type) {
        this.channelId = channelId;
        this.token = token;
        this.uid = uid;
        this.type = type;
    }

    public String getChannelId() {
        return channelId;
    }

    public int getUid() {
        return uid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public ChannelRole getRole() {
        return role;
    }

    public void setRole(ChannelRole role) {
        this.role = role;
    }

    public void setConnection(RtcConnection connection) {
        this.connection = connection;
    }

    public boolean isJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }
}
