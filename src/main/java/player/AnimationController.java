package player;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * 动画控制（SVGA/VAP/WebP）。骨架：只有调用方用到的成员，播放与停止由 issue 12 实现；在那之前没有动画在播。
 */
public class AnimationController {
    public UtilsBase state;

    public void setState(UtilsBase state) {
        this.state = state;
    }

    public void playSvga(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }

    public void playVap(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }

    public void playWebp(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }

    public void stopSvga(MethodCall call) {
    }

    public void stopVap(MethodCall call) {
    }

    public void stopWebp(MethodCall call) {
    }

    public void stopAll() {
    }
}
