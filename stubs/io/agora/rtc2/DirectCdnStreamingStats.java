// 替身（stand-in）：声网 Agora RTC SDK 的 DirectCdnStreamingStats（代码不读它的字段）。
package io.agora.rtc2;

public class DirectCdnStreamingStats {
}
