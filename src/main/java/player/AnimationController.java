/*
 * Builds one SuperLiveGiftView per view and points it at that view's root FrameLayout and method
 * channel, so SVGA, VAP and WebP animations draw there and report there. setState must run first.
 * Every play and stop method only delegates to the gift view, so calling one earlier throws
 * NullPointerException on the null gift field.
 */
package player;

import com.example.flutter_gift_plugin.ChannelManager;
import com.example.flutter_gift_plugin.SuperLiveGiftView;
import com.example.flutter_gift_plugin.WebpPlayer;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * 动画控制（SVGA/VAP/WebP）：礼物插件的播放器，放在套件的根视图里播，完成事件（带播放器 id）发到套件的通道。
 */
public class AnimationController {
    public UtilsBase state;
    public SuperLiveGiftView gift;

    // 在根视图和通道建好之后调用：礼物视图自己的通道不用，换成套件的
    public void setState(UtilsBase state) {
        this.state = state;
        SuperLiveKit kit = SuperLiveKit.getInstance();
        gift = new SuperLiveGiftView(kit.getContext(), kit.getMessenger(), kit.getChannelSuffix(), null);
        // Clears the handler on the channel the constructor created before that reference is
        // overwritten, so calls arriving on the gift view's own channel are no longer routed to
        // it.
        gift.channel.setMethodCallHandler(null);
        // Compared by identity in stopAll, so this exact root view decides which players belong to
        // this controller.
        gift.container = state.getRootView();
        gift.channel = state.getMethodChannel();
    }

    public void playSvga(MethodCall call, MethodChannel.Result result) {
        gift.playSvga(call, result);
    }

    public void playVap(MethodCall call, MethodChannel.Result result) {
        gift.playVap(call, result);
    }

    public void playWebp(MethodCall call, MethodChannel.Result result) {
        gift.playWebp(call, result);
    }

    public void stopSvga(MethodCall call) {
        gift.stopSvga(call);
    }

    public void stopVap(MethodCall call) {
        gift.stopVap(call);
    }

    public void stopWebp(MethodCall call) {
        gift.stopWebp(call);
    }

    // 停下本视图的全部动画（gift 自己的播放器表里放在本根视图里的）
    public void stopAll() {
        // VAP is stopped with a null call as a whole, while SVGA and WebP players are stopped one
        // id at a time below.
        gift.stopVap(null);
        // Iterates a copy so the maps may change while each stop runs. Players whose container is
        // not this root view are skipped, and each stop gets a synthetic MethodCall whose
        // arguments are the player id key.
        for (Map.Entry<Integer, ChannelManager> e : new HashMap<>(gift.svgaPlayers).entrySet()) {
            if (e.getValue().container == gift.container) gift.stopSvga(new MethodCall("stopSvga", e.getKey()));
        }
        for (Map.Entry<Integer, WebpPlayer> e : new HashMap<>(gift.webpPlayers).entrySet()) {
            if (e.getValue().container == gift.container) gift.stopWebp(new MethodCall("stopWebp", e.getKey()));
        }
    }
}
