/*
 * Creates a VideoView for each platform view Flutter asks for, decoding the creation arguments
 * with the standard message codec and passing them on as a raw map. The PlayerManager given to the
 * constructor is only kept in a public field and is not handed to the views.
 */
package platformview;

import android.content.Context;

import java.util.Map;

import app.player.VideoView;
import app.privatechat.PlayerManager;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * 平台视图工厂：为 flutter_player_video_view 创建 VideoView
 */
public class PlayerViewFactory extends PlatformViewFactory {
    public final PlayerManager playerManager;

    public PlayerViewFactory(PlayerManager playerManager) {
        super(StandardMessageCodec.INSTANCE);
        this.playerManager = playerManager;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        return new VideoView(context, viewId, (Map) args);
    }
}
