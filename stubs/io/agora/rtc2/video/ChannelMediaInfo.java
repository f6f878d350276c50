// 替身（stand-in）：声网 Agora RTC SDK 的 ChannelMediaInfo（跨频道转发的一端：频道名、token、uid）。
package io.agora.rtc2.video;

public class ChannelMediaInfo {
    public String channelName;
    public String token;
    public int uid;

    public ChannelMediaInfo(String channelName, String token, int uid) {
        this.channelName = channelName;
        this.token = token;
        this.uid = uid;
    }
}
