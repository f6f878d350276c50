// 替身（stand-in）：腾讯 LiteAV 的 TXLiveBaseListener，Licence 加载结果的回调。
package com.tencent.rtmp;

public abstract class TXLiveBaseListener {
    public void onLicenceLoaded(int result, String reason) {
    }
}
