package app.privatechat;

import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import app.player.VideoViewManager;
import app.player.VideoViewSlot;

import logging.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

/**
 * 私聊控制器
 */
public class PrivateChatController {
    
    public FlutterPlayerKitV2Plugin plugin;
    public EventManager eventDispatcher;
    
    // 私聊状态
    public boolean privateChatActive = false;
    public boolean videoPositionRight = false;
    
    // Canvas设置状态
    public volatile CanvasState canvasState = CanvasState.NOT_SET;
    
    public String channelName = "";
    public int expectedMicState = 0;
    public int legacyMicState = 0;
    public int videoHeight = 720;
    
    public volatile boolean isRunning = false;
    
    /**
     * 应用本地视频到小窗口
     * 
     * @param skipLayoutCheck 是否跳过布局检查（用于恢复摄像头时，避免触发applyLayout导致小窗显示）
     */
    public final void applyLocalVideoToSmallWindow(VideoViewManager viewManager, boolean skipLayoutCheck) {
        try {
            Logger.info("PKV2-I: [PrivateChat] 🔍 开始设置本地视频到小窗口 (skipLayoutCheck=" + skipLayoutCheck + ")");
            
            // 检查布局容器是否准备好（仅在需要时执行）
            PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
            
            if (!skipLayoutCheck) {
                if (layoutContainer != null) {
                    // 检查右侧容器是否已有布局/尺寸，若已显示或已有尺寸则不再重复应用布局，避免隐藏小窗
                    View rightVideoContainer = layoutContainer.getRightVideoContainer();
                    if (rightVideoContainer != null) {
                        int rightWidth = rightVideoContainer.getWidth();
                        int rightHeight = rightVideoContainer.getHeight();
                        int rightVisibility = rightVideoContainer.getVisibility();
                        if (rightWidth <= 0 || rightHeight <= 0 || rightVisibility != View.VISIBLE) {
                            Logger.info("PKV2-I: [PrivateChat] 🔍 布局未应用，需要应用布局");
                            applyLayout();
                        } else {
                            Logger.info("PKV2-I: [PrivateChat] 🔍 布局已应用，跳过布局应用，避免隐藏小窗");
                        }
                    } else {
                        Logger.info("PKV2-I: [PrivateChat] 🔍 右侧容器为空，需要应用布局");
                        applyLayout();
                    }
                } else {
                    Logger.info("PKV2-I: [PrivateChat] 🔍 布局容器为空，需要应用布局");
                    applyLayout();
                }
            } else {
                Logger.info("PKV2-I: [PrivateChat] 🔍 跳过布局检查（恢复摄像头），直接设置Canvas");
            }
            
            // 确保副槽位容器位于右侧容器中
            if (layoutContainer != null) {
                try {
                    VideoViewSlot subSlotForFix = viewManager.getValidSubSlot();
                    if (subSlotForFix != null) {
                        // 检查副槽位容器是否已添加到右侧容器
                        View subSlotContainer = subSlotForFix.getContainer();
                        if (subSlotContainer != null) {
                            FrameLayout rightContainer = layoutContainer.getRightVideoContainer();
                            if (rightContainer != null && subSlotContainer.getParent() != rightContainer) {
                                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 副槽位容器不在右侧容器中，父容器: " + (subSlotContainer.getParent() != null ? subSlotContainer.getParent().getClass().getSimpleName() : "null"));
                                Logger.warn("PKV2-W: [PrivateChat] 🔧 开始确保副槽位容器添加到右侧容器");
                                // 如果父容器不为空，先移除
                                if (subSlotContainer.getParent() instanceof ViewGroup) {
                                    ((ViewGroup) subSlotContainer.getParent()).removeView(subSlotContainer);
                                    Logger.info("PKV2-I: [PrivateChat] 🔧 从旧父容器移除副槽位");
                                }
                                // 添加到右侧容器
                                rightContainer.addView(subSlotContainer, new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                                ));
                                Logger.info("PKV2-I: [PrivateChat] ✅ 副槽位容器已添加到右侧容器");
                                // 刷新布局
                                rightContainer.post(() -> {
                                    rightContainer.requestLayout();
                                    Logger.info("PKV2-I: [PrivateChat] ✅ 右侧容器布局已刷新");
                                });
                            } else if (subSlotContainer.getParent() == rightContainer) {
                                Logger.info("PKV2-I: [PrivateChat] ✅ 副槽位容器已在右侧容器中");
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error("PKV2-E: [PrivateChat] 检查副槽位容器位置异常: " + e.getMessage());
                }
            }
            
            TextureView textureView = viewManager.getSmallTextureViewForMode(StreamMode.PRIVATE_CHAT);
            
            if (textureView != null) {
                Logger.info("PKV2-I: [PrivateChat] 📺 找到小窗口TextureView，开始设置本地视频");
                Logger.info("PKV2-I: [PrivateChat] 🔍 小窗口TextureView hashCode: " + textureView.hashCode());
                Logger.info("PKV2-I: [PrivateChat] TextureView尺寸: " + textureView.getWidth() + "x" + textureView.getHeight());
                Logger.info("PKV2-I: [PrivateChat] TextureView可见性: " + visibilityName(textureView.getVisibility()));
                
                // 验证TextureView的父容器是否存在且可见
                ViewParent parent = textureView.getParent();
                if (parent instanceof ViewGroup) {
                    ViewGroup parentGroup = (ViewGroup) parent;
                    Logger.info("PKV2-I: [PrivateChat] 🔍 TextureView父容器: " + parentGroup.getClass().getSimpleName() + 
                        " 可见性=" + visibilityName(parentGroup.getVisibility()) +
                        " 尺寸=" + parentGroup.getWidth() + "x" + parentGroup.getHeight());
                    
                    // 私聊小窗口TextureView的父容器应该位于右侧容器中
                    ViewParent grandParent = parentGroup.getParent();
                    if (layoutContainer != null) {
                        ViewGroup rightContainer = layoutContainer.getRightVideoContainer();
                        if (grandParent != rightContainer && rightContainer != null) {
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ TextureView的父容器不在右侧容器中，父容器: " + (grandParent != null ? grandParent.getClass().getSimpleName() : "null"));
                            // 如果父容器不为空，先移除
                            if (grandParent != null && grandParent instanceof ViewGroup) {
                                ((ViewGroup) grandParent).removeView(parentGroup);
                            }
                            // 添加到右侧容器
                            rightContainer.addView(parentGroup, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                            ));
                            Logger.info("PKV2-I: [PrivateChat] ✅ TextureView的父容器已添加到右侧容器");
                        }
                    }
                }
                
                // 验证布局容器状态（不强制设置可见性）
                if (layoutContainer != null) {
                    ViewGroup rightContainer = layoutContainer.getRightVideoContainer();
                    if (rightContainer != null) {
                        int width = rightContainer.getWidth();
                        int height = rightContainer.getHeight();
                        int visibility = rightContainer.getVisibility();
                        Logger.info("PKV2-I: [PrivateChat] 🔍 布局容器状态: 可见性=" + visibilityName(visibility) + ", 尺寸=" + width + "x" + height);
                        
                        if (width > 0 && height > 0 && visibility == View.VISIBLE) {
                            Logger.info("PKV2-I: [PrivateChat] ✅ 布局已完成，可见性将由 showSmallWindowWithBorder() 统一控制");
                        } else {
                            Logger.info("PKV2-I: [PrivateChat] ⏳ 布局未完成，不设置可见性，等待布局完成后再显示");
                        }
                    }
                }
                
                // 检查TextureView尺寸，如果为0则添加布局监听器等待布局完成
                if (textureView.getWidth() == 0 || textureView.getHeight() == 0) {
                    Logger.warn("PKV2-W: [PrivateChat] TextureView尺寸为0x0，添加布局监听器等待布局完成");
                    Logger.info("PKV2-I: [PrivateChat] ⏳ TextureView尺寸为0，等待布局完成，不设置可见性");
                    
                    // 添加布局监听器，在布局完成后设置Canvas
                    final View.OnLayoutChangeListener[] listenerHolder = new View.OnLayoutChangeListener[1];
                    listenerHolder[0] = new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                  int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            int width = right - left;
                            int height = bottom - top;
                            
                            Logger.info("PKV2-I: [PrivateChat] 布局变化检测 - 新尺寸: " + width + "x" + height);
                            
                            if (width > 0 && height > 0) {
                                Logger.info("PKV2-I: [PrivateChat] ✅ TextureView布局完成，尺寸: " + width + "x" + height);
                                // 移除监听器，避免重复触发
                                textureView.removeOnLayoutChangeListener(listenerHolder[0]);
                                
                                Logger.info("PKV2-I: [PrivateChat] ✅ 布局完成，设置视频画布，可见性由 showSmallWindowWithBorder() 控制");
                                forwardBindTexture(PrivateChatController.this, textureView);
                            }
                        }
                    };
                    
                    // 添加布局监听器
                    textureView.addOnLayoutChangeListener(listenerHolder[0]);
                    
                    // 也添加延迟重试机制（500ms后检查，作为备用方案）
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        retryCanvasIfSizeZero(textureView);
                    }, 500);
                    
                    return;
                }
                
                setupTextureCanvas(textureView);
                
                // 设置Canvas后，若副槽位alpha被降低则立即恢复
                try {
                    PlayerManager playerManager = PlayerManager.getInstance();
                    if (playerManager != null && playerManager.getState() == 7) {
                        VideoViewSlot subSlot = viewManager.getValidSubSlot();
                        if (subSlot != null && subSlot.isVisible2()) {
                            float currentAlpha = subSlot.getContainer().getAlpha();
                            if (currentAlpha < 1.0f) {
                                Logger.info("PKV2-FIX: [PrivateChat] 🔧 设置Canvas后，立即恢复副槽位alpha: " + currentAlpha + " → 1.0");
                                
                                // 立即恢复alpha
                                subSlot.setContainerAlpha(1.0f);
                                
                                subSlot.onFirstFrameReceived2();
                                
                                // 同时恢复容器alpha
                                if (layoutContainer != null) {
                                    View rightContainer = layoutContainer.getRightVideoContainer();
                                    if (rightContainer != null) {
                                        float containerAlpha = rightContainer.getAlpha();
                                        if (containerAlpha < 1.0f) {
                                            rightContainer.setAlpha(1.0f);
                                            Logger.info("PKV2-FIX: [PrivateChat] 🔧 同时恢复容器alpha: " + containerAlpha + " → 1.0");
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error("PKV2-E: [PrivateChat] 设置Canvas后恢复alpha异常: " + e.getMessage());
                }
                
                // 最终状态验证
                boolean available = textureView.isAvailable();
                int visibility = textureView.getVisibility();
                float alpha = textureView.getAlpha();
                Logger.info("PKV2-DEBUG: [PrivateChat] ========== 本地视频Canvas验证 ==========");
                Logger.info("PKV2-DEBUG: [PrivateChat] 📊 TextureView状态 - Surface可用: " + available + ", 尺寸: " + textureView.getWidth() + "x" + textureView.getHeight() + ", 可见性: " + visibilityName(visibility) + ", Alpha: " + alpha);
                
                // 验证父容器状态
                ViewParent finalParent = textureView.getParent();
                if (finalParent instanceof View) {
                    View parentViewForLog = (View) finalParent;
                    Logger.info("PKV2-DEBUG: [PrivateChat] 📊 父容器状态 - 可见性: " + visibilityName(parentViewForLog.getVisibility()) + ", Alpha: " + parentViewForLog.getAlpha() + ", 尺寸: " + parentViewForLog.getWidth() + "x" + parentViewForLog.getHeight());
                }
                
                // 验证Canvas设置结果
                if (!available) {
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 本地视频TextureView的Surface未准备好，Canvas设置可能失败");
                }
                
                if (visibility != View.VISIBLE) {
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 本地视频TextureView不可见: " + visibilityName(visibility));
                }
                
                if (alpha < 1.0f) {
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 本地视频TextureView alpha < 1.0: " + alpha);
                }
                
                Logger.info("PKV2-DEBUG: [PrivateChat] ========== 本地视频Canvas验证完成 ==========");
            } else {
                Logger.error("PKV2-E: [PrivateChat] ❌ 小窗口TextureView为空，无法设置本地视频");
                Logger.error("PKV2-E: [PrivateChat] 检查VideoViewManager状态和布局容器是否正确初始化");
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 设置本地视频到小窗口异常: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 检查并重试Canvas设置（如果TextureView尺寸为0）
     * 用于处理延迟布局场景
     */
    public final void retryCanvasIfSizeZero(TextureView textureView) {
        if (textureView.getWidth() == 0 || textureView.getHeight() == 0) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 500ms后TextureView尺寸仍为0，强制重试设置Canvas");
            setupTextureCanvas(textureView);
        }
    }
}
