// 替身（stand-in）：Flutter 的 StandardMessageCodec，只作平台视图工厂的参数编解码器标识。
package io.flutter.plugin.common;

public class StandardMessageCodec {
    /**
     * Nothing is encoded or decoded here, unlike Flutter's codec, which implements MessageCodec.
     */
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
