// 替身（stand-in）：声网 Agora RTC SDK 的 DirectCdnStreamingError。
package io.agora.rtc2;

public enum DirectCdnStreamingError {
    OK, FAILED, AUDIO_PUBLICATION, VIDEO_PUBLICATION, NET_CONNECT, BAD_NAME
}
