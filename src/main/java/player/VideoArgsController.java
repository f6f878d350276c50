/*
 * Copies layout and avatar settings from Flutter method calls into the shared UtilsBase, which
 * setState must supply first. applyVideoArgs converts each dp value it finds to pixels and leaves
 * absent keys at their current value. applyVideoHeadUrl accepts each avatar either as image bytes,
 * which are decoded and shown at once, or as a URL string, which is recorded and handed to the
 * image loader with the current cover size.
 */
package player;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.example.flutter_plugin_player.Utils;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;

/**
 * 视图尺寸与头像参数：Utils 布局本地/远端视图时读这些值。
 */
public class VideoArgsController {
    public UtilsBase state;

    public void setState(UtilsBase state) {
        this.state = state;
    }

    // 尺寸（dp）：远端预览小窗的宽高与上/右边距，本地（左）与远端（右）头像的宽高、上移量和昵称字号；没传的不变
    public void applyVideoArgs(MethodCall call) {
        Map map = (Map) call.arguments;
        Log.i(PlayerPlatformView.TAG, "---- setVideoArgs ----" + map);
        state.setRemoteWidth(px(map, "smallW", state.getRemoteWidth()));
        state.setRemoteHeight(px(map, "smallH", state.getRemoteHeight()));
        state.setRemoteTopMargin(px(map, "rightViewTop", state.getRemoteTopMargin()));
        state.setRemoteRightMargin(px(map, "rightViewPos", state.getRemoteRightMargin()));
        state.setLocalCoverWidth(px(map, "leftHeadWidth", state.getLocalCoverWidth()));
        state.setLocalCoverHeight(px(map, "leftHeadHeight", state.getLocalCoverHeight()));
        state.setLocalCoverOffset(px(map, "leftHeadOffset", state.getLocalCoverOffset()));
        state.setRemoteCoverWidth(px(map, "rightHeadWidth", state.getRemoteCoverWidth()));
        state.setRemoteCoverHeight(px(map, "rightHeadHeight", state.getRemoteCoverHeight()));
        state.setRemoteCoverOffset(px(map, "rightHeadOffset", state.getRemoteCoverOffset()));
        state.setLocalTextSize(px(map, "leftTextSize", state.getLocalTextSize()));
        state.setRemoteTextSize(px(map, "rightTextSize", state.getRemoteTextSize()));
    }

    private static int px(Map map, String key, int current) {
        // A key mapped to null counts as absent. Any Number is truncated to an int before
        // conversion, so 12.7 becomes 12 dp. A value that is not a Number throws
        // ClassCastException.
        return map.get(key) == null ? current : Utils.dpToPx(((Number) map.get(key)).intValue());
    }

    // 头像：byte[] 解码成位图，String 是图片地址（同 initPkView 的 selfUserUrl / targetUserUrl），放进本地/远端封面
    public void applyVideoHeadUrl(MethodCall call) {
        Map map = (Map) call.arguments;
        // The width and height passed along are whatever the last applyVideoArgs stored, so sizes
        // should be set before avatars.
        setHead(map.get("selfUserUrl"), true, state.getLocalCover(), state.getLocalCoverWidth(), state.getLocalCoverHeight());
        setHead(map.get("targetUserUrl"), false, state.getRemoteCover(), state.getRemoteCoverWidth(), state.getRemoteCoverHeight());
    }

    private void setHead(Object head, boolean self, ImageView cover, int width, int height) {
        // Any other type, including null or a missing key, leaves that side's bitmap, URL and
        // cover unchanged.
        if (head instanceof byte[]) {
            Bitmap bitmap = state.getUtils().bitmapDecoder.decode((byte[]) head);
            if (self) state.setSelfBitmap(bitmap); else state.setTargetBitmap(bitmap);
            if (cover != null) cover.setImageBitmap(bitmap);
        } else if (head instanceof String) {
            if (self) state.setSelfUrl((String) head); else state.setTargetUrl((String) head);
            state.getUtils().loadImageInto(cover, (String) head, width, height, true);
        }
    }
}
