// 替身（stand-in）：声网 Agora RTC SDK 的 DirectCdnStreamingMediaOptions。
package io.agora.rtc2;

public class DirectCdnStreamingMediaOptions {
    public Boolean publishCameraTrack;
    public Boolean publishMicrophoneTrack;
}
