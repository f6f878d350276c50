// 替身（stand-in）：声网 Agora RTC SDK 的 RtcConnection（多频道连接：频道名 + 本地 uid）。
package io.agora.rtc2;

public class RtcConnection {
    public String channelId;
    public int localUid;

    public RtcConnection() {
    }

    public RtcConnection(String channelId, int localUid) {
        this.channelId = channelId;
        this.localUid = localUid;
    }
}
