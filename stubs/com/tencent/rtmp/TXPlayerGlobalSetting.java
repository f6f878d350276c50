// 替身（stand-in）：腾讯 LiteAV 的 TXPlayerGlobalSetting（播放器全局设置）。
package com.tencent.rtmp;

public class TXPlayerGlobalSetting {
    private static boolean licenseFlexibleValid;

    public static void setLicenseFlexibleValid(boolean valid) {
        licenseFlexibleValid = valid;
    }
}
