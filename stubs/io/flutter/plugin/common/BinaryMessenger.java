// 替身（stand-in）：Flutter 引擎的 BinaryMessenger。真实引擎用 StandardMessageCodec 编解码字节；
// 这里直接传递对象：插件设置的处理器按通道名收下宿主发来的调用，插件发出的调用交给宿主在该通道上的监听者。
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** 插件侧为通道设置处理器（null 表示移除） */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** 插件侧向 Dart（宿主）发出调用 */
    void send(String channel, MethodCall call);
}
