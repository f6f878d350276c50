package player;

import io.flutter.plugin.common.MethodCall;

/**
 * 视图尺寸与头像参数。骨架：只有调用方用到的成员，由 issue 12 实现。
 */
public class VideoArgsController {
    public UtilsBase state;

    public void setState(UtilsBase state) {
        this.state = state;
    }

    public void applyVideoArgs(MethodCall call) {
    }

    public void applyVideoHeadUrl(MethodCall call) {
    }
}
