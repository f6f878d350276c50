/*
 * A FrameLayout that owns two child containers, left for the main slot and right for the secondary
 * slot, each holding a centred avatar TextView, and places them according to a LayoutMode. Setters
 * store PK geometry in dp, small-window geometry in px and visibility flags, and most finish by
 * calling verifyAndFixLayout. That method rebuilds both containers' LayoutParams from the stored
 * state, clears their translations and sets the right container's visibility. Each new instance
 * publishes itself in a static field. Two flags track the small window, so a window that was
 * allowed earlier can be shown later by checkPendingLayout.
 */
package com.example.flutter_player_kit_v2.layout;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;

import logging.Logger;

/**
 * 双模式布局容器：左容器放主槽位，右容器放副槽位（PK右半屏 / 私聊小窗）。
 * SINGLE：左容器全屏；PK_DUAL：左右各半屏（或各 pkWidth），位于 pkTop..pkTop+pkHeight；PRIVATE_CHAT：左容器（远端）全屏，右容器（本地）为小窗。
 */
public class PlayerLayoutContainer extends FrameLayout {
    public enum LayoutMode { SINGLE, PK_DUAL, PRIVATE_CHAT }

    /**
     * Overwritten by every constructor and never cleared in this class.
     */
    public static volatile PlayerLayoutContainer currentInstance; // 当前实例（最近创建的容器）

    public final FrameLayout leftVideoContainer;  // 主槽位容器
    public final FrameLayout rightVideoContainer; // 副槽位容器（PK右侧 / 私聊小窗）
    public final TextView leftAvatarView;         // 左侧头像（视频关闭时显示）
    public final TextView rightAvatarView;        // 右侧头像
    public LayoutMode currentMode = LayoutMode.SINGLE;

    public double pkTop = 0.0;    // dp
    public double pkHeight = 0.0; // dp
    public Double pkWidth;        // dp，每侧宽度；null 为半屏
    public int smallWidth, smallHeight, smallTop, smallRight; // 私聊小窗参数 (px)
    public boolean videoPositionRight = false; // true：本地视频在左（大窗），远端在右
    public boolean localVideoVisible = true, remoteVideoVisible = true;
    public boolean smallWindowShown = false;          // 小窗已显示
    public boolean smallWindowAllowedToShow = false;  // 小窗曾获准显示（首帧到达时重新显示）

    public PlayerLayoutContainer(Context context) {
        super(context);
        leftVideoContainer = new FrameLayout(context);
        rightVideoContainer = new FrameLayout(context);
        leftAvatarView = createAvatarView(context, leftVideoContainer);
        rightAvatarView = createAvatarView(context, rightVideoContainer);
        addView(leftVideoContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The right container is added second, so it draws above the left one; in PRIVATE_CHAT the
        // small window overlaps the full-screen left container.
        addView(rightVideoContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        currentInstance = this;
        // This runs before the first layout, so the width falls back to the display width; the
        // default SINGLE mode hides the right container.
        verifyAndFixLayout();
    }

    private static TextView createAvatarView(Context context, FrameLayout parent) {
        TextView avatar = new TextView(context);
        avatar.setGravity(Gravity.CENTER);
        avatar.setVisibility(View.GONE);
        // Avatars are added before any slot view, so slot views placed later by assignViews cover
        // them; showAvatar brings an avatar to the front for that reason.
        parent.addView(avatar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return avatar;
    }

    public static PlayerLayoutContainer getCurrentInstance() {
        return currentInstance;
    }

    public FrameLayout getLeftVideoContainer() {
        return leftVideoContainer;
    }

    public FrameLayout getRightVideoContainer() {
        return rightVideoContainer;
    }

    public LayoutMode getCurrentMode() {
        return currentMode;
    }

    /**
     * 切换布局模式；animate 时左右容器淡入
     */
    public void setLayoutMode(LayoutMode mode, boolean animate) {
        Logger.info("PKV2-I: [PlayerLayoutContainer] 布局模式: " + currentMode + " -> " + mode + ", 动画: " + animate);
        currentMode = mode;
        verifyAndFixLayout();
        if (animate) {
            // Both containers jump to alpha 0 and fade to 1 over 300 ms; cancelAnimations restores
            // full alpha if the fade is interrupted.
            for (View v : new View[] {leftVideoContainer, rightVideoContainer}) {
                v.setAlpha(0f);
                v.animate().alpha(1f).setDuration(300).start();
            }
        }
    }

    /**
     * 把槽位视图放入左右容器（views[0]→左，views[1]→右）并应用模式
     */
    public void assignViews(View[] views, LayoutMode mode) {
        FrameLayout[] targets = {leftVideoContainer, rightVideoContainer};
        // Arrays shorter than two fill only the first slots, and entries beyond the second are
        // ignored.
        for (int i = 0; i < targets.length && i < views.length; i++) {
            View v = views[i];
            // Null entries are skipped, and a view already in its target is not re-added.
            if (v == null || v.getParent() == targets[i]) continue;
            // A view must be detached from its current parent first, because addView throws
            // IllegalStateException for a view that already has one.
            if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
            targets[i].addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // The mode is applied even when no view was moved.
        currentMode = mode;
        verifyAndFixLayout();
    }

    /**
     * 保存PK布局参数（dp），不立即应用
     */
    public void setPkLayoutParams(double pkTop, double pkHeight) {
        this.pkTop = pkTop;
        this.pkHeight = pkHeight;
    }

    public void reapplyPkLayout(double pkTop, double pkHeight, Double scale) {
        Logger.info("PKV2-I: [PlayerLayoutContainer] 重新应用PK布局 - pkTop: " + pkTop + ", pkHeight: " + pkHeight + ", scale: " + scale);
        setPkLayoutParams(pkTop, pkHeight);
        // 缩放因子 = PK 宽度 / 半屏宽度（dp），见 PlayerManager.getScaleFactor
        pkWidth = scale == null ? null : scale * getResources().getDisplayMetrics().widthPixels / 2 / getResources().getDisplayMetrics().density;
        verifyAndFixLayout();
    }

    public void updateLayoutForPK(Double pkTop, Double pkHeight, Double pkWidth) {
        Logger.info("PKV2-I: [PlayerLayoutContainer] PK布局 - pkTop: " + pkTop + ", pkHeight: " + pkHeight + ", pkWidth: " + pkWidth);
        // If either value is null, the previous pkTop and pkHeight are kept, but pkWidth is always
        // overwritten, and null means half screen.
        if (pkTop != null && pkHeight != null) setPkLayoutParams(pkTop, pkHeight);
        this.pkWidth = pkWidth;
        setLayoutMode(LayoutMode.PK_DUAL, false);
    }

    public void updateLayoutForFullScreen() {
        setLayoutMode(LayoutMode.SINGLE, false);
    }

    /**
     * 按当前模式重新计算左右容器的位置和尺寸
     */
    public void verifyAndFixLayout() {
        float density = getResources().getDisplayMetrics().density;
        // Before the first layout getWidth() is 0, so the display width is used instead.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        LayoutParams left = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.START);
        LayoutParams right;
        if (currentMode == LayoutMode.PK_DUAL) {
            // Example: pkTop 100 dp and pkHeight 300 dp at density 3 give a 300 px top margin and
            // a 900 px height; the casts truncate fractions.
            int top = (int) (pkTop * density), height = (int) (pkHeight * density);
            int side = pkWidth != null ? (int) (pkWidth * density) : width / 2; // 每侧宽度
            left = new LayoutParams(side, height, Gravity.TOP | Gravity.START);
            left.topMargin = top;
            // Without pkWidth, an odd width such as 1081 px gives the left side 540 px and the
            // right 541 px. With pkWidth, both sides take the same width, which need not fill the
            // screen.
            right = new LayoutParams(pkWidth != null ? side : width - side, height, Gravity.TOP | Gravity.START);
            right.leftMargin = side;
            right.topMargin = top;
        } else {
            // Outside PK the left container fills the view and the right container uses the
            // small-window pixel size, anchored at the top-end corner by smallTop and smallRight.
            right = new LayoutParams(smallWidth, smallHeight, Gravity.TOP | Gravity.END);
            right.topMargin = smallTop;
            right.rightMargin = smallRight;
        }
        leftVideoContainer.setLayoutParams(left);
        rightVideoContainer.setLayoutParams(right);
        // Any translation applied elsewhere is discarded, so the position comes only from the new
        // LayoutParams.
        for (View v : new View[] {leftVideoContainer, rightVideoContainer}) {
            v.setTranslationX(0f);
            v.setTranslationY(0f);
        }
        // PK_DUAL always shows the right container and SINGLE removes it from layout. PRIVATE_CHAT
        // shows it only once smallWindowShown is set; otherwise it is INVISIBLE, so it still takes
        // part in layout.
        rightVideoContainer.setVisibility(currentMode == LayoutMode.PK_DUAL ? View.VISIBLE
                : currentMode == LayoutMode.SINGLE ? View.GONE : smallWindowShown ? View.VISIBLE : View.INVISIBLE);
    }

    public void cancelAnimations() {
        for (View v : new View[] {leftVideoContainer, rightVideoContainer}) {
            v.animate().cancel();
            // Alpha is forced to 1 so a cancelled fade cannot leave a container partly
            // transparent.
            v.setAlpha(1f);
        }
    }

    public void resetLayoutState() {
        cancelAnimations();
        resetSmallWindowState();
    }

    /**
     * 首帧到达后：私聊小窗曾获准显示但尚未显示时显示小窗
     */
    public void checkPendingLayout() {
        if (currentMode == LayoutMode.PRIVATE_CHAT && smallWindowAllowedToShow && !smallWindowShown) {
            Logger.info("PKV2-I: [PlayerLayoutContainer] pending小窗，首帧后显示");
            showSmallWindow();
        }
    }

    /**
     * 私聊小窗参数（px）：宽、高、距顶部、距右侧
     */
    public void setSmallWindowParams(int width, int height, int top, int right) {
        smallWidth = width;
        smallHeight = height;
        smallTop = top;
        smallRight = right;
        // Only PRIVATE_CHAT displays the small window, so other modes just keep the values for
        // later.
        if (currentMode == LayoutMode.PRIVATE_CHAT) verifyAndFixLayout();
    }

    public void showSmallWindow() {
        smallWindowAllowedToShow = true;
        smallWindowShown = true;
        // Alpha is restored in case setSmallWindowContainerVisible faded the container to 0
        // earlier.
        rightVideoContainer.setAlpha(1f);
        verifyAndFixLayout();
    }

    public void setSmallWindowContainerVisible(boolean visible, boolean animate) {
        // Cancelling any running fade first lets the new target alpha win; only alpha changes
        // here, and no flags or visibility are touched.
        rightVideoContainer.animate().cancel();
        if (animate) {
            rightVideoContainer.animate().alpha(visible ? 1f : 0f).setDuration(300).start();
        } else {
            rightVideoContainer.setAlpha(visible ? 1f : 0f);
        }
    }

    public void resetSmallWindowShown() {
        smallWindowShown = false;
        verifyAndFixLayout();
    }

    public void resetSmallWindowState() {
        // With both flags cleared, checkPendingLayout will not show the window again.
        smallWindowAllowedToShow = false;
        resetSmallWindowShown();
    }

    public void exitPrivateChatMode() {
        // The small window is reset and both videos are marked visible, which hides both avatars,
        // before the mode returns to SINGLE.
        resetSmallWindowState();
        setVideoVisibility(true, true);
        setLayoutMode(LayoutMode.SINGLE, false);
    }

    public void setVideoPositionRight(boolean videoPositionRight) {
        this.videoPositionRight = videoPositionRight;
        // The stored visibility flags are reapplied so the avatars swap sides to match the new
        // position.
        setVideoVisibility(localVideoVisible, remoteVideoVisible);
    }

    /**
     * 视频关闭的一侧显示头像
     */
    public void setVideoVisibility(boolean localVisible, boolean remoteVisible) {
        localVideoVisible = localVisible;
        remoteVideoVisible = remoteVisible;
        // Example: with videoPositionRight true, local hidden and remote visible, the left avatar
        // is shown and the right one is hidden.
        boolean leftVisible = videoPositionRight ? localVisible : remoteVisible;
        boolean rightVisible = videoPositionRight ? remoteVisible : localVisible;
        showAvatar(leftAvatarView, !leftVisible);
        showAvatar(rightAvatarView, !rightVisible);
    }

    private static void showAvatar(TextView avatar, boolean show) {
        avatar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) avatar.bringToFront();
    }

    public void updateAvatars(String leftName, String leftUrl, String rightName, String rightUrl,
                              int leftWidth, int leftHeight, int rightWidth, int rightHeight) {
        setAvatar(leftAvatarView, leftName, leftUrl, leftWidth, leftHeight);
        setAvatar(rightAvatarView, rightName, rightUrl, rightWidth, rightHeight);
    }

    /**
     * 单侧头像：position(left/right)、avatarUrl、name、showAvatar
     */
    public void updateAvatarInfo(Map<String, Object> args) {
        // Any position other than "right", including a missing one, selects the left avatar.
        TextView avatar = "right".equals(args.get("position")) ? rightAvatarView : leftAvatarView;
        ViewGroup.LayoutParams lp = avatar.getLayoutParams();
        // The avatar's current size is passed back in, so a WRAP_CONTENT size stays WRAP_CONTENT;
        // a MATCH_PARENT size also becomes WRAP_CONTENT, because only positive sizes are kept.
        setAvatar(avatar, (String) args.get("name"), (String) args.get("avatarUrl"), lp.width, lp.height);
        // Only an explicit false hides the avatar; true or a missing key leaves its visibility
        // unchanged.
        if (Boolean.FALSE.equals(args.get("showAvatar"))) showAvatar(avatar, false);
    }

    private static void setAvatar(TextView avatar, String name, String url, int width, int height) {
        avatar.setText(name);
        // The URL is only stored as the view's tag; nothing in this class loads an image from it.
        avatar.setTag(url);
        ViewGroup.LayoutParams lp = avatar.getLayoutParams();
        lp.width = width > 0 ? width : LayoutParams.WRAP_CONTENT;
        lp.height = height > 0 ? height : LayoutParams.WRAP_CONTENT;
        avatar.setLayoutParams(lp);
    }
}
