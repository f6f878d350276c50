// 替身（stand-in）：声网 Agora RTC SDK 的 DirectCdnStreamingState。
package io.agora.rtc2;

public enum DirectCdnStreamingState {
    IDLE, RUNNING, STOPPED, FAILED, RECOVERING
}
