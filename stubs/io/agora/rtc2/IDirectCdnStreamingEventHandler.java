// 替身（stand-in）：声网 Agora RTC SDK 的 IDirectCdnStreamingEventHandler（CDN 直推的状态回调）。
package io.agora.rtc2;

public interface IDirectCdnStreamingEventHandler {
    void onDirectCdnStreamingStateChanged(DirectCdnStreamingState state, DirectCdnStreamingError error, String message);

    void onDirectCdnStreamingStats(DirectCdnStreamingStats stats);
}
