// 替身（stand-in）：Flutter 的 MethodChannel，经 BinaryMessenger 收发调用。
package io.flutter.plugin.common;

public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** 与真实引擎一样：处理器抛出的 RuntimeException 以错误码 "error" 回复给 Dart 侧 */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler == null ? null : (call, result) -> {
            try {
                handler.onMethodCall(call, result);
            } catch (RuntimeException e) {
                result.error("error", e.getMessage(), null);
            }
        });
    }

    public void invokeMethod(String method, Object arguments) {
        // Hands the MethodCall object to the messenger as it is, whereas Flutter's MethodChannel
        // first encodes it into bytes with its codec.
        messenger.send(name, new MethodCall(method, arguments));
    }
}
