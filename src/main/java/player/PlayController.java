package player;

import io.flutter.plugin.common.MethodCall;

/**
 * 拉流播放到远端视图。骨架：只有调用方用到的成员，由 issue 12 实现。
 */
public class PlayController {
    public UtilsBase state;

    public void setState(UtilsBase state) {
        this.state = state;
    }

    public void play(MethodCall call) {
    }

    public void play(int uid) {
    }

    public void stopPlay() {
    }
}
