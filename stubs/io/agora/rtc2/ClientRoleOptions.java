// 替身（stand-in）：声网 Agora RTC SDK 的 ClientRoleOptions（观众延时级别）。
package io.agora.rtc2;

public class ClientRoleOptions {
    public int audienceLatencyLevel;
}
