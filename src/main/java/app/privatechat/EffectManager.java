/*
 * Queues animated overlay effects in three formats (SVGA, VAP video and animated WebP) and plays
 * them one at a time inside a shared full-size FrameLayout that is attached to the current video
 * view when needed. playEffect wraps each request in an EffectConfig and offers it to a priority
 * queue. A single worker thread, started by initialize, takes the highest-priority entry whenever
 * no effect is marked as processing and hands it to the matching format player. VAP and WebP setup
 * is posted to the main thread, and onEffectCompleted and onEffectError end a task by removing or
 * reporting it through EventManager and clearing the processing flag so the next task can start.
 * stopEffect and stopAllEffects end playback early, and dispose tears everything down so that
 * initialize can run the full setup again.
 */
package app.privatechat;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.opensource.svgaplayer.SVGAParser;

import logging.Logger;

import com.opensource.svgaplayer.SVGAImageView;
import com.tencent.qgame.animplayer.AnimConfig;
import com.tencent.qgame.animplayer.AnimView;
import com.tencent.qgame.animplayer.inter.IAnimListener;
import com.tencent.qgame.animplayer.util.ScaleType;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

import model.EffectConfig;

import webp.WebpAnimation;
import webp.WebpDecoder;
import webp.WebpImage;

/**
 * 特效管理器
 * 统一管理SVGA、VAP、WEBP等特效播放
 */
public class EffectManager extends SingletonBase {
    
    /**
     * Each player slot is typed Object because it holds either a real view (SVGAImageView,
     * AnimView, ImageView) or a plain Object marker, used when setup failed or, for WebP, before
     * the first play. The stop and clear paths therefore test the runtime type with instanceof
     * before casting.
     */
    public Object svgaPlayer;
    public Object vapPlayer;
    public Object webpPlayer;
    
    /**
     * Keyed by format name ("svga", "vap", "webp") and kept in step with the three player fields:
     * the init methods and each replacement of a player write the same object here. A
     * ConcurrentHashMap is used because entries are written from more than one thread, including
     * the main thread.
     */
    public final Map<String, Object> effectViews = new ConcurrentHashMap<>();
    /**
     * The comparator compares b before a, so higher priority comes out first. Example: for a at 9
     * and b at 2, Integer.compare(2, 9) is negative, so a sorts ahead. Equal priorities have no
     * guaranteed order, since PriorityBlockingQueue does not keep insertion order for ties.
     */
    public final PriorityBlockingQueue<EffectConfig> taskQueue =
        new PriorityBlockingQueue<>(10, (a, b) -> Integer.compare(b.getPriority(), a.getPriority()));
    /**
     * One worker thread runs runTaskLoop for the manager's lifetime, so tasks are dispatched
     * strictly one after another. dispose shuts it down with shutdownNow, and startTaskProcessor
     * replaces it when it finds it shut down.
     */
    public ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
    public Context context;

    /**
     * Receives completion and error notices keyed by task id and effect type; the instance is
     * fetched once, when the manager is constructed.
     */
    public EventManager statusReporter = EventManager.getInstance();
    /**
     * The worker sets this in processTask. It is cleared from main-thread callbacks, stop calls
     * and the simulated-play thread while the worker polls it, and volatile makes each write
     * visible to the polling thread without a lock.
     */
    public volatile boolean processing = false;
    
    // Activity and effect container references
    public Activity activity;
    /**
     * Shared overlay that hosts whichever effect view is playing. initContainer creates it,
     * attachContainerTo places it in the video view's hierarchy, and clearEffectContainer detaches
     * and empties it.
     */
    public FrameLayout effectContainer;
    
    /**
     * 单例模式
     */
    public static EffectManager getInstance() {
        // Delegates to the base class's getOrCreate, passing this class as the key and the
        // no-argument constructor as the factory.
        return getOrCreate(EffectManager.class, EffectManager::new);
    }
    
    /**
     * 构造函数
     */
    public EffectManager() {
        // The constructor does no setup; the players, container and worker thread exist only after
        // initialize.
        Logger.info("EffectManager created");
    }

    /**
     * These static accessors read fields without a null check, so before initialize has set the
     * context or built the container they return null.
     */
    public static Context contextOf(EffectManager manager) {
        return manager.context;
    }

    public static FrameLayout getEffectContainer(EffectManager manager) {
        return manager.effectContainer;
    }

    /**
     * Routes a finished task into the normal completion path, which posts removal of the effect
     * view, marks the config completed, reports to EventManager and clears processing so the
     * worker loop can take the next task.
     */
    public static void completeEffect(EffectManager manager, EffectConfig config) {
        manager.onEffectCompleted(config);
    }

    /**
     * Routes a failed task into the error path, which reports to EventManager and clears
     * processing but does not remove the effect view.
     */
    public static void failEffect(EffectManager manager, EffectConfig config, String error) {
        manager.onEffectError(config, error);
    }

    /**
     * Calls playVapOnView directly instead of going through playVap's main-thread post, so the
     * caller must already be on the main thread, since that method builds and attaches views.
     */
    public static void runVapOnMainThread(EffectManager manager, EffectConfig config) {
        manager.playVapOnView(config);
    }
    
    /**
     * 初始化特效管理器
     */
    public int initialize(Context context) {
        // tryInitialize from the base class decides whether this call performs setup. When it
        // reports false, the method returns 4 without touching any field, so a second initialize
        // cannot replace the context, container or worker thread.
        if (!this.tryInitialize()) {
            return 4; // already initialized
        }
        
        // The context must be set first, because initContainer, initSvga, initVap and
        // initWebpPlayer all build views or read resources from it.
        this.context = context;
        
        // Returns 0 on success and 1 when an exception escapes this block. The container and
        // player init methods catch and log their own exceptions, so a failure there still returns
        // 0 and leaves a placeholder or null player. Among these steps, startTaskProcessor is the
        // one without its own catch.
        try {
            // 创建特效容器
            initContainer();
            
            // 初始化SVGA播放器
            initSvga();
            
            // 初始化VAP播放器
            initVap();
            
            // 初始化WEBP播放器
            initWebpPlayer();
            
            // 启动任务处理线程
            startTaskProcessor();
            
            Logger.debug("EffectManager initialized");
            return 0;
        } catch (Exception e) {
            Logger.exception("Exception initializing EffectManager", e);
            return 1;
        }
    }
    
    /**
     * 设置Activity引用
     */
    public void attachActivity(Activity activity) {
        Logger.debug("VAP-DEBUG: EffectManager设置Activity: " + (activity != null ? activity.getClass().getName() : "null"));
        this.activity = activity;
    }
    
    /**
     * 播放特效
     * @param url 特效文件URL
     * @param effectType 特效类型 ("svga", "vap", "webp")
     * @param priority 优先级
     * @param loops 循环次数
     * @param fullScreen 是否全屏
     * @param waterMask 水印参数
     * @param callback 事件回调
     * @return 任务ID
     */
    public String playEffect(String url, String effectType, int priority,
                            int loops, boolean fullScreen, String waterMask,
                            EffectConfig.EffectTaskCallback callback) {
        // A rejected call reports through the callback at once and returns null instead of a task
        // id, so callers must treat null as not queued.
        if (!this.isInitialized()) {
            Logger.error("VAP-DEBUG: EffectManager not initialized");
            if (callback != null) callback.onError("EffectManager not initialized");
            return null;
        }
        
        // Only a non-empty url and a non-null effectType are checked here. An unrecognised type
        // such as "gif" is accepted and queued, and fails later in processTask as an unknown
        // effect type.
        if (url == null || url.isEmpty() || effectType == null) {
            Logger.error("VAP-DEBUG: Invalid effect parameters - url: " + url + ", effectType: " + effectType);
            if (callback != null) callback.onError("Invalid parameters");
            return null;
        }

        Logger.debug("VAP-DEBUG: playEffect调用 - url: " + url + ", effectType: " + effectType +
                ", priority: " + priority + ", loops: " + loops + ", fullScreen: " + fullScreen +
                ", waterMask: " + (waterMask != null ? waterMask : "无"));

        // The returned task id comes from the new EffectConfig and is the same id later passed to
        // EventManager on completion or error.
        try {
            // 创建特效配置
            EffectConfig config = new EffectConfig(url, effectType, priority,
                                                              loops, fullScreen,
                                                              waterMask, callback);

            // 添加到任务队列
            taskQueue.offer(config);
            
            // offer on an unbounded PriorityBlockingQueue does not block; the initial capacity of
            // 10 only sizes the backing array. The worker wakes from take as soon as an entry
            // arrives and nothing is processing.
            Logger.debug("VAP-DEBUG: Effect task queued: " + effectType + ", priority: " + priority +
                ", loops: " + loops + ", taskId: " + config.getTaskId());
            return config.getTaskId();
        } catch (Exception e) {
            Logger.exception("Exception playing effect", e);
            if (callback != null) callback.onError("Exception: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * 停止所有特效
     */
    public void stopAllEffects() {
        // Stops every player regardless of task, drops everything still queued, and clears
        // processing so the worker is free to take tasks offered afterwards.
        Logger.info("Stopping all effects");
        
        try {
            // 清空任务队列
            taskQueue.clear();
            // The queue is cleared before processing is cleared, so a worker polling on processing
            // goes straight to take and blocks there instead of starting a stale task.
            processing = false;
            
            // 停止所有播放器
            if (svgaPlayer instanceof SVGAImageView) {
                // removeSvgaView runs synchronously on the calling thread here, rather than being
                // posted to the main looper as clearSvga does.
                removeSvgaView();
            }
            // This branch runs only after showWebp has replaced the Object marker with an
            // ImageView whose drawable is a WebpAnimation; before the first WebP play nothing is
            // done here.
            if (webpPlayer instanceof ImageView && ((ImageView) webpPlayer).getDrawable() instanceof WebpAnimation) {
                ((WebpAnimation) ((ImageView) webpPlayer).getDrawable()).stop();
                removeWebpView();
            }
            // stopPlay runs on the calling thread, while detachVapView posts its removal to the
            // main looper after reading the current AnimView into a local, before vapPlayer is
            // nulled below.
            if (vapPlayer instanceof AnimView) {
                ((AnimView) vapPlayer).stopPlay();
                detachVapView();

                // With the field nulled, later stop calls skip the VAP branch until playVapOnView
                // creates and stores a fresh AnimView; the map entry is removed for the same
                // reason.
                Logger.debug("VAP-DEBUG: 清空vapPlayer引用，避免引用过期的AnimView实例");
                vapPlayer = null; // 直接清空引用，下次需要时重新创建
                effectViews.remove("vap");
            }
            
        } catch (Exception e) {
            Logger.exception("Exception stopping effects", e);
        }
    }

    /**
     * 停止指定的特效（通过taskId）
     * @param taskId 任务ID
     */
    public void stopEffect(String taskId) {
        // taskId appears only in log output. The method stops whichever SVGA, WebP and VAP players
        // are currently active rather than looking up the matching task.
        Logger.warn("stopEffect调用 - taskId: " + taskId + ", 当前线程: " + Thread.currentThread().getName());

        try {
            boolean effectStopped = false;
            // processing is cleared up front, so the worker loop may take the next queued task
            // while the stop work below is still pending on the main thread.
            this.processing = false;

            // 停止SVGA播放器
            if (svgaPlayer instanceof SVGAImageView) {
                SVGAImageView svgaView = (SVGAImageView) svgaPlayer;
                // SVGA is handled only while it is animating. An idle SVGA view is left as it is
                // and does not count as stopped.
                if (svgaView.isAnimating()) {
                    Logger.warn("stopEffect - 停止SVGA播放器");
                    // On the main thread the stop runs inline. From any other thread it is posted
                    // with postAtFrontOfQueue, so it runs ahead of messages already waiting in the
                    // main queue.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        svgaView.stopAnimation();
                        svgaView.clear();
                    } else {
                        new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> {
                            svgaView.stopAnimation();
                            svgaView.clear();
                        });
                    }
                    // 停止后从UI移除
                    clearSvga();
                    effectStopped = true;
                }
            }

            // 停止WebP播放器
            if (webpPlayer instanceof View) {
                // webpPlayer stays a View after a WebP has finished, so this branch also runs when
                // that view was already removed; removeWebpView then finds it is not a child of
                // the container and does nothing.
                Logger.warn("stopEffect - 停止WebP播放器");
                clearWebp(); // clearWebp内部已经有异步处理
                effectStopped = true;
            }

            // 停止VAP播放器 - 主线程中立即停止
            if (vapPlayer instanceof AnimView) {
                Logger.warn("stopEffect - 停止VAP播放器");
                // The view is read into a local now, so the posted stop acts on this instance even
                // if playVapOnView replaces vapPlayer before the post runs.
                AnimView vapView = (AnimView) vapPlayer;

                // 检查是否在主线程中执行
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    // 主线程中，立即执行停止操作
                    try {
                        Logger.warn("stopEffect - [主线程] 立即停止VAP播放");
                        vapView.stopPlay();
                        Logger.warn("stopEffect - [主线程] VAP播放已停止");
                    } catch (Exception e) {
                        Logger.exception("stopEffect - [主线程] 停止VAP播放异常", e);
                    }
                } else {
                    // 非主线程，放到主线程队列最前面执行停止操作
                    new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (vapView != null) {
                                    Logger.warn("stopEffect - [优先] 立即停止VAP播放");
                                    vapView.stopPlay();
                                    Logger.warn("stopEffect - [优先] VAP播放已停止");
                                }
                            } catch (Exception e) {
                                Logger.exception("stopEffect - [优先] 停止VAP播放异常", e);
                            }
                        }
                    });
                }
                // releaseVapView uses a normal post, so on the background path it runs after the
                // front-of-queue stop; on the main thread the stop has already run inline. It
                // removes the view from its parent and hides it, but leaves vapPlayer set.
                releaseVapView();
                effectStopped = true;
            }

            // effectStopped only selects the log message; nothing is returned to the caller.
            if (effectStopped) {
                Logger.warn("stopEffect完成 - taskId: " + taskId);
            } else {
                Logger.warn("stopEffect - 没有找到正在播放的特效");
            }

        } catch (Exception e) {
            Logger.exception("Exception stopping effect: " + taskId, e);
        }
    }

    /**
     * 尝试重新连接当前的VideoView
     */
    public final void reconnectVideoView() {
        // Reads the private field currentVideoView from PlayerManager by reflection, calls its
        // public getView method, and attaches the effect container to the result when that is a
        // ViewGroup. If either member is renamed, the NoSuchFieldException or
        // NoSuchMethodException is logged and the container stays where it was.
        try {
            // 通过PlayerManager获取当前的VideoView
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                // 通过反射获取当前的VideoView实例
                Field field = playerManager.getClass().getDeclaredField("currentVideoView");
                field.setAccessible(true);
                Object currentVideoView = field.get(playerManager);
                
                if (currentVideoView != null) {
                    Logger.debug("VAP-DEBUG: 找到当前VideoView，尝试连接");
                    // 获取VideoView的View并重新连接特效容器
                    java.lang.reflect.Method getViewMethod = currentVideoView.getClass().getMethod("getView");
                    // getView is looked up on the runtime class with getMethod, so it must be
                    // public. A return value that is not a View throws ClassCastException into the
                    // catch below.
                    View videoViewComponent = (View) getViewMethod.invoke(currentVideoView);
                    
                    // A View that is not a ViewGroup is ignored, since only a ViewGroup can host
                    // the container.
                    if (videoViewComponent instanceof ViewGroup) {
                        attachContainerTo((ViewGroup) videoViewComponent);
                    }
                } else {
                    Logger.warn("VAP-DEBUG: 当前VideoView为null，无法连接");
                }
            }
        } catch (Exception e) {
            Logger.exception("VAP-DEBUG: 尝试连接VideoView失败", e);
        }
    }
    
    /**
     * 将特效容器连接到父视图
     */
    public void attachContainerTo(ViewGroup parentView) {
        // Must run on the main thread because it changes the view hierarchy. The goal is to leave
        // effectContainer as a full-size child of parentView that is attached to a window, and an
        // existing attachment is reused only when both conditions already hold.
        try {
            Logger.debug("VAP-DEBUG: 开始连接特效容器到视图层级");
            Logger.debug("VAP-DEBUG: parentView类型: " + (parentView != null ? parentView.getClass().getName() : "null"));
            Logger.debug("VAP-DEBUG: parentView子视图数量: " + (parentView != null ? parentView.getChildCount() : 0));
            
            // A null container (initialize not run, or failed) or a null parent ends the call with
            // only a log line.
            if (effectContainer == null || parentView == null) {
                Logger.warn("VAP-DEBUG: 无法连接 - effectContainer: " + effectContainer + ", parentView: " + parentView);
                return;
            }

            // 检查具体状态而不仅仅是父容器
            ViewParent currentParent = effectContainer.getParent();
            
            // Three cases follow: no parent, a different parent, or the same parent. Android's
            // addView throws IllegalStateException for a child that already has a parent, so the
            // other cases first remove the container from its current ViewGroup parent.
            if (currentParent == null) {
                // 情况1: 完全未连接
                Logger.debug("VAP-DEBUG: 特效容器无父容器，需要添加");
            } else if (currentParent != parentView) {
                // 情况2: 连接到错误的父容器
                Logger.debug("VAP-DEBUG: 特效容器父容器不匹配，需要重新添加");
                Logger.debug("VAP-DEBUG: - 当前父容器: " + currentParent.getClass().getName());
                Logger.debug("VAP-DEBUG: - 目标父容器: " + parentView.getClass().getName());
                // 从旧父容器移除
                if (currentParent instanceof ViewGroup) {
                    ((ViewGroup) currentParent).removeView(effectContainer);
                    Logger.debug("VAP-DEBUG: 已从旧父容器移除特效容器");
                }
            } else {
                // 情况3: 已经连接到正确的父容器，检查是否还在窗口中
                boolean isAttachedToWindow = effectContainer.getWindowToken() != null;
                Logger.debug("VAP-DEBUG: 特效容器父容器匹配，窗口token状态: " + isAttachedToWindow);
                
                if (isAttachedToWindow) {
                    Logger.debug("VAP-DEBUG: ✅ 特效容器已正确连接到视图层级，无需重新添加");
                    return; // 不需要重新添加
                } else {
                    // 有父容器但不在窗口中，这种情况需要重新添加
                    Logger.warn("VAP-DEBUG: 特效容器虽然有父容器但无窗口token，强制重新添加");
                    if (currentParent instanceof ViewGroup) {
                        ((ViewGroup) currentParent).removeView(effectContainer);
                    }
                }
            }
            
            // 连接到视图层级
            effectContainer.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            
            // 重新设置容器布局参数，确保充满父容器
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            );
            // FrameLayout.LayoutParams are set whatever type parentView is. A parent that needs a
            // different params class converts them when the view is added.
            effectContainer.setLayoutParams(layoutParams);
            
            Logger.debug("VAP-DEBUG: 特效容器布局参数已重新设置");
            
            // 添加到父容器
            parentView.addView(effectContainer);
            Logger.debug("VAP-DEBUG: ✅ 特效容器已重新连接到视图层级，父视图子视图数量: " + parentView.getChildCount());
            
            // 强制刷新布局
            effectContainer.requestLayout();
            // requestLayout on both only schedules a layout pass, so the width and height logged
            // below may still read 0 until that pass runs.
            parentView.requestLayout();
            
            // 验证连接状态
            boolean isNowAttached = effectContainer.isAttachedToWindow();
            boolean hasWindowToken = effectContainer.getWindowToken() != null;
            Logger.debug("VAP-DEBUG: 连接后验证 - isAttachedToWindow: " + isNowAttached + 
                    ", windowToken: " + hasWindowToken +
                    ", 容器尺寸: " + effectContainer.getWidth() + "x" + effectContainer.getHeight());
            
        } catch (Exception e) {
            Logger.exception("VAP-DEBUG: 连接特效容器到视图层级失败", e);
        }
    }
    
    /**
     * 清理特效相关视图，移除特效容器与父视图的绑定
     */
    public final void clearEffectContainer() {
        // The work is posted to the main looper, so it runs after any view work already queued
        // there, and the method returns before the container is actually detached.
        if (effectContainer != null) {
            // 在主线程中执行视图操作
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.debug("VAP-DEBUG: 开始清理effectContainer的视图绑定");
                        
                        // 检查并从父容器中移除
                        if (effectContainer.getParent() != null) {
                            ((ViewGroup) effectContainer.getParent()).removeView(effectContainer);
                            Logger.debug("VAP-DEBUG: effectContainer已从父容器中移除");
                        }
                        
                        // 清除所有子视图
                        effectContainer.removeAllViews();
                        Logger.debug("VAP-DEBUG: effectContainer中的所有子视图已清除");

                        // 重置容器状态
                        effectContainer.setLayoutParams(
                                new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT));
                        // Afterwards the container is parentless and empty, so the next
                        // attachContainerTo call takes the no-parent case and adds it again.
                        Logger.debug("VAP-DEBUG: effectContainer状态已重置，准备用于下次播放");
                        
                    } catch (Exception e) {
                        Logger.exception("VAP-DEBUG: 清理effectContainer失败", e);
                    }
                }
            });
        }
    }
    
    /**
     * 清理资源
     */
    public void dispose() {
        // Effects are stopped and view removals issued while the player fields still hold their
        // views; the posted VAP detach has already captured its view before the fields are nulled
        // below.
        Logger.debug("Disposing EffectManager");
        
        try {
            // 停止所有特效
            stopAllEffects();
            
            // 清理特效容器视图绑定
            clearEffectContainer();
            
            // 关闭任务处理器
            if (taskExecutor != null && !taskExecutor.isShutdown()) {
                // shutdownNow interrupts the worker, which leaves runTaskLoop from either the
                // processing poll sleep or the blocking take.
                taskExecutor.shutdownNow(); // 中断任务处理循环
            }
            
            // 清理视图引用
            effectViews.clear();
            // The queue is cleared again to drop anything offered between stopAllEffects and the
            // shutdown.
            taskQueue.clear();

            this.svgaPlayer = null;
            this.vapPlayer = null;
            this.webpPlayer = null;
            
            Logger.debug("EffectManager disposed");

        } catch (Exception e) {
            Logger.exception("Exception disposing EffectManager", e);
        }

        // The base class's initialized flag is reset last and outside the try, so even a partly
        // failed teardown lets the next initialize run the full setup, where startTaskProcessor
        // replaces the shut-down executor.
        this.initialized.set(false);
    }
    
    /**
     * 初始化特效容器
     */
    public final void initContainer() {
        // The container is created but not added anywhere. Within this class it enters the view
        // hierarchy through attachContainerTo, reached via reconnectVideoView from the VAP and
        // WebP paths.
        try {
            Logger.debug("VAP-DEBUG: 开始初始化特效容器");
            effectContainer = new FrameLayout(context);
            
            // 设置容器布局参数
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            effectContainer.setLayoutParams(layoutParams);
            
            Logger.debug("VAP-DEBUG: 特效容器初始化完成");
        } catch (Exception e) {
            Logger.exception("VAP-DEBUG: 特效容器初始化失败", e);
        }
    }
    
    /**
     * 初始化SVGA播放器
     */
    public final void initSvga() {
        // A real SVGAImageView is stored only when a context exists. Otherwise, or if construction
        // throws, a plain Object marker fills the slot, so playSvga sees a non-SVGAImageView and
        // falls back to simulated playback.
        try {
            if (this.context != null) {
                this.svgaPlayer = new SVGAImageView(this.context);
                effectViews.put("svga", this.svgaPlayer);
                Logger.info("PKV2-I: [EffectManager] SVGA播放器初始化成功");
            } else {
                Logger.error("PKV2-E: [EffectManager] Context为null，无法初始化SVGA播放器");
                this.svgaPlayer = new Object(); // 使用占位符对象
                effectViews.put("svga", this.svgaPlayer);
            }
        } catch (Exception e) {
            Logger.exception("PKV2-E: [EffectManager] SVGA播放器初始化失败", e);
            // 使用占位符对象
            this.svgaPlayer = new Object();
            effectViews.put("svga", this.svgaPlayer);
        }
    }
    
    /**
     * 初始化VAP播放器
     */
    public final void initVap() {
        // Unlike the SVGA and WebP init methods, this one sets no placeholder. With a null
        // context, context.getResources() throws at the latest, the exception is logged, and
        // vapPlayer stays null. playVapOnView builds its own AnimView for every task, so this
        // instance is what stop calls see before the first VAP play.
        try {
            AnimView vapPlayer = new AnimView(this.context);
            // 设置缩放类型为CENTER_CROP
            vapPlayer.setScaleType(ScaleType.CENTER_CROP);

            // 设置VAP视图初始布局参数
            android.util.DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
            // The initial size is a fixed pixel size rather than MATCH_PARENT; for example, a
            // 1080x2340 display gives params of 1080 by 2340.
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            android.widget.FrameLayout.LayoutParams initialParams = new android.widget.FrameLayout.LayoutParams(screenWidth, screenHeight);
            vapPlayer.setLayoutParams(initialParams);
            Logger.debug("VAP-DEBUG: AnimView初始化时设置初始尺寸: " + screenWidth + "x" + screenHeight);

            this.vapPlayer = vapPlayer;
            effectViews.put("vap", vapPlayer);
            Logger.debug("VAP-DEBUG: VAP player initialized with CENTER_CROP scale type");
        } catch (Exception e) {
            Logger.exception("Failed to initialize VAP player", e);
        }
    }
    
    /**
     * 初始化WEBP播放器
     */
    public final void initWebpPlayer() {
        // No view is created here: webpPlayer becomes a plain Object marker in every branch, and
        // only showWebp later stores a real ImageView. Beyond the marker, the method initializes
        // Fresco when it has not been initialized yet.
        try {
            if (this.context != null) {
                // 初始化Fresco库（仅用于WebP解码）
                if (!isFrescoInitialized()) {
                    Logger.warn("PKV2-W: [EffectManager] Fresco库未初始化，尝试初始化（仅用于WebP解码）");
                    initFresco();
                }
                
                this.webpPlayer = new Object(); // 统一的webpPlayer标识
                effectViews.put("webp", this.webpPlayer);
                Logger.info("PKV2-I: [EffectManager] WEBP播放器初始化成功（使用 AnimationSequenceDrawable）");
            } else {
                Logger.error("PKV2-E: [EffectManager] Context为null，无法初始化WEBP播放器");
                this.webpPlayer = new Object(); // 使用占位符对象
                effectViews.put("webp", this.webpPlayer);
            }
        } catch (Exception e) {
            Logger.exception("PKV2-E: [EffectManager] WEBP播放器初始化失败", e);
            // 使用占位符对象
            this.webpPlayer = new Object();
            effectViews.put("webp", this.webpPlayer);
        }
    }

    /**
     * 特效容器是否已连接到父视图
     */
    public boolean isContainerAttached() {
        // Tests only for a parent, not for a window. A container whose parent is detached from the
        // window still counts as attached, which is why playVapOnView also checks
        // isAttachedToWindow.
        View container = this.effectContainer;
        return container != null && container.getParent() != null;
    }
    
    /**
     * 检查Fresco是否已初始化
     */
    public final boolean isFrescoInitialized() {
        // Fresco.hasBeenInitialized is invoked by reflection. Any reflection failure, including
        // the method being absent, is reported as not initialized, which makes initWebpPlayer
        // attempt initialization.
        try {
            // 使用反射调用hasBeenInitialized()方法
            boolean initialized = (Boolean) Fresco.class
                .getMethod("hasBeenInitialized")
                .invoke(null);
            Logger.info("PKV2-I: [EffectManager] Fresco初始化状态检查: " + initialized);
            return initialized;
        } catch (Exception e) {
            // 如果反射失败，假设未初始化
            Logger.warn("PKV2-W: [EffectManager] 无法检查Fresco状态，假设未初始化: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 初始化Fresco库（仅用于WebP解码）
     */
    public final void initFresco() {
        try {
            // Fresco.initialize(Context) is also invoked reflectively. A failure is only logged,
            // so WebP setup continues either way.
            Fresco.class.getMethod("initialize", Context.class).invoke(null, this.context);
            Logger.debug("PKV2-I: [EffectManager] Fresco库初始化成功");
        } catch (Exception e) {
            Logger.warn("PKV2-W: [EffectManager] Fresco库初始化失败: " + e.getMessage());
        }
    }
    
    /**
     * 启动任务处理线程
     */
    public final void startTaskProcessor() {
        // One loop is submitted per call. Because the executor has a single thread, a second call
        // on a running executor queues another runTaskLoop that starts only after the first exits.
        Logger.debug("VAP-DEBUG: 启动任务处理线程");
        // After dispose the old executor is shut down and rejects new tasks, so a new
        // single-thread executor is created before submitting.
        if (taskExecutor.isShutdown()) {
            taskExecutor = Executors.newSingleThreadExecutor(); // dispose 后重新初始化
        }
        taskExecutor.submit(() -> {
            runTaskLoop();
        });
        Logger.info("Task processor started");
    }
    
    /**
     * 任务处理循环
     */
    public final void runTaskLoop() {
        Logger.debug("VAP-DEBUG: 任务处理线程开始运行");
        // Runs on the worker thread until it is interrupted. Each iteration waits, polling every
        // 20 ms, until the current effect clears processing, then blocks in take for the
        // highest-priority task. Example: with priorities 1 and 9 queued while an effect plays,
        // the 9 is taken first once processing goes false, even if the 1 was queued earlier.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Logger.debug("VAP-DEBUG: 等待任务...");
                while (processing) Thread.sleep(20); // 当前特效结束后再按优先级取下一个
                EffectConfig config = taskQueue.take();
                Logger.debug("VAP-DEBUG: 收到任务: " + config.getTaskId() + ", 类型: " + config.getEffectType());
                processTask(config);
            } catch (InterruptedException e) {
                Logger.debug("VAP-DEBUG: 任务处理线程被中断");
                // Restoring the interrupt flag keeps the thread's interrupted state visible after
                // the loop exits.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                Logger.exception("VAP-DEBUG: Exception processing effect task", e);
            }
        }
    }
    
    /**
     * 处理特效任务
     */
    public final void processTask(EffectConfig config) {
        // take never yields null, but processTask is public, so the guard covers direct callers.
        if (config == null) {
            Logger.debug("VAP-DEBUG: processEffectTask收到null任务");
            return;
        }
        
        Logger.debug("VAP-DEBUG: Processing effect task: " + config.getTaskId());
        
        try {
            config.updateTimestamp();
            // processing is set before dispatch so the loop waits for this effect. Nothing but
            // onEffectCompleted, onEffectError, stopEffect and stopAllEffects clears it, so every
            // path of a task must end in one of them.
            this.processing = true;
            
            // Dispatch matches the exact lowercase strings, so "SVGA" or "Vap" fall to the default
            // branch and are reported as an unknown type. A null type never gets here because
            // playEffect rejects it.
            switch (config.getEffectType()) {
                case "svga":
                    // playSvga starts parsing from this worker thread, while playVap and
                    // playWebpTask only post to the main looper and return at once, after which
                    // the loop waits on processing.
                    playSvga(config);
                    break;
                case "vap":
                    playVap(config);
                    break;
                case "webp":
                    playWebpTask(config);
                    break;
                default:
                    Logger.error("Unknown effect type: " + config.getEffectType());
                    onEffectError(config, "Unknown effect type");
                    break;
            }
        } catch (Exception e) {
            // An exception here is reported as an error, which also clears processing so the loop
            // does not stall.
            Logger.exception("Exception processing effect task", e);
            config.updateTimestamp();
            onEffectError(config, e.getMessage());
        }
    }
    
    /**
     * 播放SVGA特效
     */
    public final void playSvga(EffectConfig config) {
        Logger.info("Processing SVGA task: " + config.getUrl());
        
        try {
            // A placeholder Object in svgaPlayer (no context, or failed init) takes the simulated
            // path at the bottom, which completes after two seconds.
            if (this.svgaPlayer instanceof SVGAImageView) {
                SVGAImageView svgaView = (SVGAImageView) this.svgaPlayer;
                SVGAParser parser = new SVGAParser(this.context);
                
                Logger.info("PKV2-I: [EffectManager] 开始解析SVGA文件: " + config.getUrl());
                
                // 判断是本地文件还是网络文件
                if (config.getUrl().startsWith("/") || config.getUrl().startsWith("file://")) {
                    // 本地文件处理
                    // 规范化本地文件路径
                    String filePath = config.getUrl().startsWith("file://") 
                        ? config.getUrl().substring(7) // 移除file://前缀
                        : config.getUrl();
                    Logger.info("PKV2-I: [EffectManager] 解析本地SVGA文件: " + filePath);
                    
                    try {
                        File svgaFile = new File(filePath);
                        
                        // 检查文件是否存在
                        if (!svgaFile.exists()) {
                            // A missing file is reported as an error right away, which clears
                            // processing without the parser being involved.
                            Logger.error("PKV2-E: [EffectManager] SVGA文件不存在: " + filePath);
                            onEffectError(config, "SVGA file not found: " + filePath);
                            return;
                        }
                        
                        // 使用FileInputStream读取SVGA文件
                        FileInputStream fileStream = new FileInputStream(svgaFile);
                        Logger.info("PKV2-I: [EffectManager] 使用FileInputStream读取SVGA文件");
                        
                        // The outcome of parsing goes to the LocalSvgaDecoder built with this
                        // manager, the SVGA view and the task. The true argument is SVGAParser's
                        // closeInputStream flag, so the parser closes the stream when it finishes.
                        parser.decodeFromInputStream(fileStream, svgaFile.getName(), new LocalSvgaDecoder(this, svgaView, config), true, null, null);
                    } catch (Exception e) {
                        Logger.exception("PKV2-E: [EffectManager] 处理本地SVGA文件失败", e);
                        onEffectError(config, "Failed to process local SVGA file: " + e.getMessage());
                    }
                } else {
                    // 网络文件处理
                    Logger.info("PKV2-I: [EffectManager] 解析网络SVGA文件: " + config.getUrl());
                    
                    try {
                        URL url = new URL(config.getUrl());
                        // The parse outcome goes to the NetSvgaDecoder built with this manager,
                        // the view and the task.
                        parser.decodeFromURL(url, new NetSvgaDecoder(this, svgaView, config), null);
                    } catch (Exception e) {
                        Logger.exception("PKV2-E: [EffectManager] 创建网络URL失败", e);
                        onEffectError(config, "Failed to create URL: " + e.getMessage());
                    }
                }
            } else {
                Logger.warn("PKV2-W: [EffectManager] SVGA播放器未正确初始化，使用模拟播放");
                playSimulated(config);
            }
        } catch (Exception e) {
            Logger.exception("Exception processing SVGA task", e);
            onEffectError(config, "SVGA processing error: " + e.getMessage());
        }
    }
    
    /**
     * 在主线程中播放VAP特效
     */
    public final void playVap(EffectConfig config) {
        // Runs on the worker thread and only posts playVapOnView to the main looper, then returns
        // at once. An exception thrown inside the posted work becomes onEffectError there, so
        // processing is still cleared.
        Logger.debug("VAP-DEBUG: Processing VAP task: " + config.getUrl());

        // VAP播放在主线程中执行
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    playVapOnView(config);
                } catch (Exception e) {
                    Logger.exception("VAP-DEBUG: 主线程处理VAP任务异常", e);
                    onEffectError(config, "Main thread processing error: " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * 在View上播放VAP (主线程中执行)
     */
    public final void playVapOnView(EffectConfig config) {
        Logger.debug("VAP-DEBUG: Processing VAP task on main thread: " + config.getUrl());
        
        try {
            // 每次播放前创建新的AnimView实例，避免状态复用问题
            Logger.warn("VAP-DEBUG: 创建新的AnimView实例避免状态复用问题");
            // A new AnimView is built for every task and replaces both vapPlayer and the "vap" map
            // entry, so later stop calls act on this view. The previous one is found and stopped
            // in the container cleanup loop below.
            AnimView vapView = new AnimView(this.context);
            
            // 更新 vapPlayer 引用到新实例
            this.vapPlayer = vapView;
            effectViews.put("vap", vapView);
            Logger.debug("VAP-DEBUG: vapPlayer引用已更新到新的AnimView实例");
            
            vapView.setScaleType(ScaleType.CENTER_CROP);
            
            // 设置新AnimView的基础布局参数
            android.util.DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
            // The first size is the display size in pixels. It is replaced once the container size
            // is known: in the posted setup below, and again in onVideoConfigReady.
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            
            android.widget.FrameLayout.LayoutParams vapParams = new android.widget.FrameLayout.LayoutParams(
                screenWidth,
                screenHeight
            );
            vapView.setLayoutParams(vapParams);
            Logger.debug("VAP-DEBUG: 新AnimView创建完成，初始尺寸: " + screenWidth + "x" + screenHeight);
            
            // 验证vapView对象状态
            Logger.debug("VAP-DEBUG: vapView对象状态: " + (vapView != null));
            Logger.debug("VAP-DEBUG: vapView类型: " + vapView.getClass().getName());
            
            // The player's callbacks drive the end of the task: onVideoComplete and onFailed route
            // into onEffectCompleted and onEffectError, which clear processing and let the worker
            // take the next task.
            vapView.setAnimListener(new IAnimListener() {
                @Override
                public boolean onVideoConfigReady(AnimConfig config) {
                    // Inside this callback, the parameter named config is the player's AnimConfig
                    // and hides the task's EffectConfig; the other callbacks see the task's
                    // config.
                    Logger.debug("VAP-DEBUG: VAP配置就绪，AnimConfig信息: " + (config != null ? "不为null" : "为null"));
                    
                    // 配置就绪时重新设置VAP视图尺寸
                    if (config != null) {
                        try {
                            // 获取特效容器尺寸
                            int containerWidth = effectContainer != null ? effectContainer.getWidth() : 0;
                            int containerHeight = effectContainer != null ? effectContainer.getHeight() : 0;
                            
                            // 如果容器尺寸为0，使用屏幕尺寸
                            if (containerWidth <= 0 || containerHeight <= 0) {
                                android.util.DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                                containerWidth = displayMetrics.widthPixels;
                                containerHeight = displayMetrics.heightPixels;
                            }
                            
                            Logger.debug("VAP-DEBUG: 配置就绪时设置VAP尺寸: " + containerWidth + "x" + containerHeight);
                            
                            // 在主线程中重新设置VAP视图尺寸
                            final int finalWidth = containerWidth;
                            final int finalHeight = containerHeight;
                            // Resizing is posted to the main looper, so it runs after this
                            // callback has returned.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        android.widget.FrameLayout.LayoutParams vapParams = new android.widget.FrameLayout.LayoutParams(
                                            finalWidth,
                                            finalHeight
                                        );
                                        vapParams.gravity = android.view.Gravity.CENTER; // 确保居中对齐
                                        vapView.setLayoutParams(vapParams);
                                        
                                        // 强制重新布局
                                        vapView.measure(
                                            android.view.View.MeasureSpec.makeMeasureSpec(finalWidth, android.view.View.MeasureSpec.EXACTLY),
                                            android.view.View.MeasureSpec.makeMeasureSpec(finalHeight, android.view.View.MeasureSpec.EXACTLY)
                                        );
                                        // measure with EXACTLY specs followed by an explicit
                                        // layout sets the view's bounds immediately instead of
                                        // waiting for the next layout pass, so getWidth and
                                        // getHeight reflect the new size at once; requestLayout
                                        // then schedules a normal pass.
                                        vapView.layout(0, 0, finalWidth, finalHeight);
                                        vapView.requestLayout();
                                        vapView.forceLayout();
                                        Logger.debug("VAP-DEBUG: 配置就绪后VAP视图尺寸重设 - Width:" + vapView.getWidth() + ", Height:" + vapView.getHeight());
                                        // If the bounds still read zero, a one-shot global layout
                                        // listener is added. It logs the size after the next
                                        // layout pass and removes itself so it fires only once.
                                        if (vapView.getWidth() <= 0 || vapView.getHeight() <= 0) {
                                                Logger.warn("VAP-DEBUG: 配置就绪后仍然0尺寸，尝试使用AnimView特有方法");
                                                new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // 在下一次全局布局时再次检查尺寸
                                                        vapView.getViewTreeObserver().addOnGlobalLayoutListener(
                                                            new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                                                                @Override
                                                                public void onGlobalLayout() {
                                                                    Logger.debug("VAP-DEBUG: GlobalLayout回调 - Width:" + vapView.getWidth() + ", Height:" + vapView.getHeight());
                                                                    vapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                                }
                                                            }
                                                        );
                                                    }
                                                });
                                            }
                                    } catch (Exception e) {
                                        Logger.exception("VAP-DEBUG: 配置就绪时重设VAP尺寸失败", e);
                                    }
                                }
                            });
                            
                        } catch (Exception e) {
                            Logger.exception("VAP-DEBUG: 处理VAP配置就绪事件失败", e);
                        }
                    }
                    return true;
                }
                
                @Override
                public void onVideoStart() {
                    Logger.debug("VAP-DEBUG: VAP播放开始: " + config.getTaskId());
                    
                    // 播放开始时检查VAP视图状态
                    if (vapView != null) {
                        Logger.debug("VAP-DEBUG: 播放开始时VAP视图状态 - Visibility:" + vapView.getVisibility() + 
                                ", Alpha:" + vapView.getAlpha() + ", Width:" + vapView.getWidth() + 
                                ", Height:" + vapView.getHeight());
                    }
                }
                
                @Override
                public void onVideoRender(int frameIdx, AnimConfig config) {
                    // 不打印渲染日志
                }
                
                @Override
                public void onVideoComplete() {
                    Logger.debug("VAP-DEBUG: VAP播放完成: " + config.getTaskId());
                    // Completion goes through releaseVapView, which reads vapPlayer at the moment
                    // it is called, so it removes whichever AnimView is current then.
                    onEffectCompleted(config);
                }
                
                @Override
                public void onVideoDestroy() {
                    Logger.debug("VAP-DEBUG: VAP视频销毁: " + config.getTaskId());
                }
                
                @Override
                public void onFailed(int errorType, String errorMsg) {
                    Logger.error("VAP-DEBUG: VAP播放失败: " + config.getTaskId() + ", errorType: " + errorType + ", error: " + errorMsg);
                    // Failure only reports and clears processing. The AnimView stays in the
                    // container until the next VAP task's cleanup loop removes old AnimViews or a
                    // stop releases it.
                    onEffectError(config, "VAP error: " + errorMsg);
                }
            });
            
            // 检查特效容器状态
            Logger.debug("VAP-DEBUG: 特效容器状态: " + (effectContainer != null ? "已初始化" : "未初始化"));
            Logger.debug("VAP-DEBUG: 特效容器是否已连接视图层级: " + isContainerAttached());
            Logger.debug("VAP-DEBUG: VAP视图父容器: " + (vapView.getParent() != null ? "已有父容器" : "无父容器"));
            
            // 检查VideoView连接状态
            if (!isContainerAttached() || !effectContainer.isAttachedToWindow()) {
                // The container is reattached when it has no parent or is not on a window.
                // reconnectVideoView looks up the current video view and calls attachContainerTo,
                // which returns early when the container already sits there attached to a window.
                Logger.warn("VAP-DEBUG: 特效容器未完全准备就绪，强制重新连接");
                Logger.debug("VAP-DEBUG: - isAttachedToViewHierarchy: " + isContainerAttached());
                Logger.debug("VAP-DEBUG: - effectContainer.isAttachedToWindow: " + effectContainer.isAttachedToWindow());
                // 尝试重新连接VideoView
                reconnectVideoView();
                Logger.debug("VAP-DEBUG: 重新连接后状态:");
                Logger.debug("VAP-DEBUG: - isAttachedToViewHierarchy: " + isContainerAttached());
                Logger.debug("VAP-DEBUG: - effectContainer.isAttachedToWindow: " + effectContainer.isAttachedToWindow());
                Logger.debug("VAP-DEBUG: - effectContainer.getWindowToken: " + (effectContainer.getWindowToken() != null));
            }
            
            // 将VAP播放器添加到特效容器中
            if (effectContainer != null) {
                // 清理特效容器中的旧VAP视图
                Logger.debug("VAP-DEBUG: 清理特效容器中的旧VAP视图，当前子视图数量: " + effectContainer.getChildCount());
                // The loop runs backwards so that removing a child does not shift the indices
                // still to be visited. Example: for children [AnimView A, B, AnimView C], i=2
                // removes C, i=1 keeps B, and i=0 removes A.
                for (int i = effectContainer.getChildCount() - 1; i >= 0; i--) {
                    View child = effectContainer.getChildAt(i);
                    if (child instanceof AnimView) {
                        Logger.debug("VAP-DEBUG: 移除并释放旧的AnimView: " + child.hashCode());
                        AnimView oldVapView = (AnimView) child;
                        
                        // 停止旧VAP播放器并清理监听器
                        try {
                            // Each old AnimView is stopped and its listener dropped before
                            // removal, so its later callbacks cannot reach onEffectCompleted or
                            // onEffectError for a task that has already ended.
                            oldVapView.stopPlay();
                            oldVapView.setAnimListener(null);
                            Logger.debug("VAP-DEBUG: 旧AnimView已停止播放并清理监听器");
                        } catch (Exception e) {
                            Logger.exception("VAP-DEBUG: 清理旧AnimView失败", e);
                        }
                        
                        effectContainer.removeView(child);
                    }
                }
                Logger.debug("VAP-DEBUG: 清理完成，剩余子视图数量: " + effectContainer.getChildCount());
                
                // 清理另一种情况：VAP播放器在其他地方有父容器
                if (vapView.getParent() != null) {
                    Logger.debug("VAP-DEBUG: 检测到VAP视图已有父容器，强制移除现有父容器关系");
                    try {
                        ((ViewGroup) vapView.getParent()).removeView(vapView);
                        Logger.debug("VAP-DEBUG: 成功移除VAP视图的现有父容器关系");
                    } catch (Exception e) {
                        Logger.exception("VAP-DEBUG: 移除VAP视图现有父容器失败", e);
                    }
                }
                
                // 在主线程中执行所有VAP相关的操作
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The rest of the setup is posted once more, so it runs in a later
                        // main-loop message, after the container reattachment above has been
                        // issued.
                        try {
                            // 再次检查清理
                            if (vapView.getParent() != null) {
                                Logger.warn("VAP-DEBUG: 主线程中仍然检测到父容器，再次移除");
                                ((ViewGroup) vapView.getParent()).removeView(vapView);
                            }

                            // 获取特效容器的实际尺寸
                            int containerWidth = effectContainer.getWidth();
                            int containerHeight = effectContainer.getHeight();
                            
                            // 如果容器尺寸无效，尝试强制重新布局
                            if (containerWidth <= 0 || containerHeight <= 0) {
                                Logger.warn("VAP-DEBUG: 特效容器尺寸异常 (" + containerWidth + "x" + containerHeight + ")，尝试强制容器布局");
                                // requestLayout and forceLayout only mark the container for the
                                // next layout pass; the sizes read right after still come from the
                                // last completed layout.
                                effectContainer.requestLayout();
                                effectContainer.forceLayout();
                                containerWidth = effectContainer.getWidth();
                                containerHeight = effectContainer.getHeight();
                                Logger.debug("VAP-DEBUG: 强制容器布局后尺寸: " + containerWidth + "x" + containerHeight);
                            }

                            // Target size fallback: use the container's laid-out size if both
                            // sides are positive, otherwise the display size in pixels. Example: a
                            // container at 0x720 fails because one side is 0, so a 1080x2340
                            // display yields 1080x2340.
                            if (containerWidth <= 0 || containerHeight <= 0) {
                                android.util.DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                                containerWidth = displayMetrics.widthPixels;
                                containerHeight = displayMetrics.heightPixels;
                                Logger.debug("VAP-DEBUG: 最终使用屏幕尺寸作为VAP视图尺寸: " + containerWidth + "x" + containerHeight);
                            } else {
                                Logger.debug("VAP-DEBUG: 最终使用容器尺寸作为VAP视图尺寸: " + containerWidth + "x" + containerHeight);
                            }
                            
                            // 检查视频文件
                            java.io.File videoFile = new java.io.File(config.getUrl());

                            // 设置VAP视图填满容器，使用确定的尺寸
                            android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
                                containerWidth,
                                containerHeight
                            );
                            params.gravity = android.view.Gravity.CENTER; // 确保居中对齐
                            vapView.setLayoutParams(params);
                            Logger.debug("VAP-DEBUG: VAP视图布局参数已设置 - Width:" + containerWidth + ", Height:" + containerHeight);
                            vapView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                            vapView.setVisibility(View.VISIBLE);
                            Logger.debug("VAP-DEBUG: VAP播放器可见性已设置为VISIBLE");

                            Logger.debug("VAP-DEBUG: 准备添加VAP视图到特效容器");
                            Logger.debug("VAP-DEBUG: - 添加前特效容器子视图数量: " + effectContainer.getChildCount());
                            Logger.debug("VAP-DEBUG: - 添加前vapView.getParent: " + (vapView.getParent() != null));

                            // Adding only when the parent differs keeps addView from throwing
                            // IllegalStateException for a view that is already a child of the
                            // container.
                            if (vapView.getParent() != effectContainer) {
                                effectContainer.addView(vapView);
                                Logger.debug("VAP-DEBUG: ✅ VAP播放器已添加到特效容器");
                            } else {
                                Logger.debug("VAP-DEBUG: ⚠️ VAP播放器已在特效容器中，无需重复添加");
                            }

                            Logger.debug("VAP-DEBUG: 添加后特效容器子视图数量: " + effectContainer.getChildCount());
                            Logger.debug("VAP-DEBUG: 添加后vapView.isAttachedToWindow: " + vapView.isAttachedToWindow());

                            // 验证视图添加状态并强制刷新
                            effectContainer.requestLayout();
                            effectContainer.invalidate();
                            vapView.requestLayout();
                            vapView.invalidate();

                            // 确保视图树同步
                            if (effectContainer.getViewTreeObserver().isAlive()) {
                                // One-shot pre-draw listener: it removes itself on its first call
                                // and returns true so the frame is still drawn; it only logs
                                // whether the AnimView reached the window.
                                effectContainer.getViewTreeObserver().addOnPreDrawListener(
                                    new android.view.ViewTreeObserver.OnPreDrawListener() {
                                        @Override
                                        public boolean onPreDraw() {
                                            effectContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                                            Logger.debug("VAP-DEBUG: 特效容器PreDraw回调 - AnimView附加状态: " + vapView.isAttachedToWindow());
                                            return true;
                                        }
                                    }
                                );
                            }

                            Logger.debug("VAP-DEBUG: 强制刷新特效容器和VAP视图完成");
                            
                            // 在下一帧检查布局结果并启动VAP
                            final int finalWidth = containerWidth;
                            final int finalHeight = containerHeight;
                            // Playback starts one more message later. This block forces the view's
                            // bounds to the chosen size with EXACTLY measure specs and layout,
                            // repairs a missing window attachment, and then calls startPlay.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // 先强制重新布局
                                    vapView.requestLayout();
                                    vapView.forceLayout();
                                    // 手动触发测量
                                    vapView.measure(
                                        android.view.View.MeasureSpec.makeMeasureSpec(finalWidth, android.view.View.MeasureSpec.EXACTLY),
                                        android.view.View.MeasureSpec.makeMeasureSpec(finalHeight, android.view.View.MeasureSpec.EXACTLY)
                                    );
                                    // 手动触发布局
                                    vapView.layout(0, 0, finalWidth, finalHeight);
                                    Logger.debug("VAP-DEBUG: 强制布局后VAP视图尺寸 - Width:" + vapView.getWidth() + ", Height:" + vapView.getHeight());
                                    
                                    Logger.debug("VAP-DEBUG: 开始播放VAP（不依赖Android布局系统尺寸）");
                                    Logger.debug("VAP-DEBUG: startPlay前VAP视图状态 - Width:" + vapView.getWidth() +
                                            ", Height:" + vapView.getHeight() + ", Visibility:" + 
                                            vapView.getVisibility() + ", IsAttachedToWindow:" + 
                                            vapView.isAttachedToWindow() + ", HasWindowFocus:" + 
                                            vapView.hasWindowFocus());
                                    
                                    // 深度分析窗口附加状态
                                    Logger.debug("VAP-DEBUG: 深度分析窗口附加状态");
                                    Logger.debug("VAP-DEBUG: - effectContainer.isAttachedToWindow: " + effectContainer.isAttachedToWindow());
                                    Logger.debug("VAP-DEBUG: - effectContainer.getWindowToken: " + (effectContainer.getWindowToken() != null));
                                    Logger.debug("VAP-DEBUG: - vapView.getWindowToken: " + (vapView.getWindowToken() != null));
                                    Logger.debug("VAP-DEBUG: - vapView.getParent: " + (vapView.getParent() != null));
                                    Logger.debug("VAP-DEBUG: - vapView.getParent == effectContainer: " + (vapView.getParent() == effectContainer));
                                    
                                    // 如果视图附加状态异常，修复它
                                    if (!vapView.isAttachedToWindow() && effectContainer.isAttachedToWindow()) {
                                        // In this case the container is on a window but the
                                        // AnimView is not. The view is removed if it is still a
                                        // child and added again, which repeats the
                                        // attach-to-window step for it.
                                        Logger.warn("VAP-DEBUG: ❌ 发现问题：特效容器已附加但VAP视图未附加");
                                        if (vapView.getParent() == effectContainer) {
                                            // 强制重新附加
                                            effectContainer.removeView(vapView);
                                            Logger.debug("VAP-DEBUG: 重新移除并添加VAP视图");
                                        }
                                        effectContainer.addView(vapView);
                                        Logger.debug("VAP-DEBUG: 修复后状态 - IsAttachedToWindow:" + vapView.isAttachedToWindow() +
                                                ", WindowToken:" + (vapView.getWindowToken() != null));
                                    }
                                    
                                    // Whether the file exists is only logged further down; it is
                                    // not checked before this call.
                                    vapView.startPlay(videoFile);
                                    Logger.debug("VAP-DEBUG: VAP播放startPlay调用完成（直接执行，无延迟）");
                                    
                                    // 再次等待布局生效后检查实际尺寸
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Logger.debug("VAP-DEBUG: startPlay后VAP视图尺寸 - Width:" + vapView.getWidth() +
                                                    ", Height:" + vapView.getHeight());
                                        }
                                    });

                                    // 如果尺寸仍为0，强制设置
                                    if (vapView.getWidth() <= 0 || vapView.getHeight() <= 0) {
                                        // When the bounds are still zero, params, measure and
                                        // layout are applied again, then left, top, right and
                                        // bottom are set directly, and startPlay is called a
                                        // second time.
                                        Logger.warn("VAP-DEBUG: VAP视图布局失败，尺寸仍为0，尝试再次强制设置");
                                        android.widget.FrameLayout.LayoutParams forceParams = new android.widget.FrameLayout.LayoutParams(finalWidth, finalHeight);
                                        forceParams.gravity = android.view.Gravity.CENTER;
                                        vapView.setLayoutParams(forceParams);

                                        // 重新测量和布局
                                        if (effectContainer != null) {
                                            effectContainer.requestLayout();
                                            effectContainer.forceLayout();
                                        }
                                        
                                        vapView.measure(
                                            android.view.View.MeasureSpec.makeMeasureSpec(finalWidth, android.view.View.MeasureSpec.EXACTLY),
                                            android.view.View.MeasureSpec.makeMeasureSpec(finalHeight, android.view.View.MeasureSpec.EXACTLY)
                                        );
                                        vapView.layout(0, 0, finalWidth, finalHeight);

                                        Logger.debug("VAP-DEBUG: 二次强制设置后VAP视图尺寸 - Width:" + vapView.getWidth() + ", Height:" + vapView.getHeight());
                                        
                                        // 最后尝试直接设置视图的边界
                                        Logger.warn("VAP-DEBUG: 尝试最后手段 - 直接设置View边界");
                                        try {
                                            // setLeft, setTop, setRight and setBottom change the
                                            // bounds without a layout pass; a later layout by the
                                            // parent can replace them.
                                            vapView.setLeft(0);
                                            vapView.setTop(0);
                                            vapView.setRight(finalWidth);
                                            vapView.setBottom(finalHeight);
                                            Logger.debug("VAP-DEBUG: 直接设置边界后尺寸 - Width:" + vapView.getWidth() + ", Height:" + vapView.getHeight());
                                        } catch (Exception e) {
                                            Logger.exception("VAP-DEBUG: 直接设置边界失败", e);
                                        }
                                        
                                        // 尝试直接启动播放，不依赖尺寸
                                        Logger.debug("VAP-DEBUG: 尝试启动播放（即使尺寸可能为0）");
                                        vapView.startPlay(videoFile);
                                        Logger.debug("VAP-DEBUG: VAP播放startPlay调用完成（强制执行）");
                                    }
                                }
                            });
                            
                            // 检查特效容器的位置和大小
                            Logger.debug("VAP-DEBUG: 特效容器位置和大小 - X:" + effectContainer.getX() + ", Y:" + effectContainer.getY() + 
                                      ", Width:" + effectContainer.getWidth() + ", Height:" + effectContainer.getHeight() +
                                      ", Visibility:" + effectContainer.getVisibility() + ", Alpha:" + effectContainer.getAlpha());
                            
                            // 检查特效容器的布局参数
                            ViewGroup.LayoutParams containerLayoutParams = effectContainer.getLayoutParams();
                            if (containerLayoutParams != null) {
                                Logger.debug("VAP-DEBUG: 特效容器布局参数 - Width:" + containerLayoutParams.width + 
                                        ", Height:" + containerLayoutParams.height + ", 类型:" + containerLayoutParams.getClass().getSimpleName());
                            } else {
                                Logger.warn("VAP-DEBUG: 特效容器布局参数为null");
                            }
                            
                            // 检查特效容器的父容器层级
                            ViewParent parent = effectContainer.getParent();
                            // Walks at most five ancestors and logs each one's size and
                            // visibility. A non-View parent, such as the window's root, is logged
                            // by class name only.
                            int currentLevel = 0;
                            while (parent != null && currentLevel < 5) { // 最多检查5层
                                if (parent instanceof View) {
                                    View parentView = (View) parent;
                                    Logger.debug("VAP-DEBUG: 父容器层级" + currentLevel + " - 类型:" + parent.getClass().getSimpleName() + 
                                            ", Width:" + parentView.getWidth() + ", Height:" + parentView.getHeight() +
                                            ", Visibility:" + parentView.getVisibility());
                                } else {
                                    Logger.debug("VAP-DEBUG: 父容器层级" + currentLevel + " - 类型:" + parent.getClass().getSimpleName() + " (非View)");
                                }
                                parent = parent.getParent();
                                currentLevel++;
                            }
                            
                            // currentLevel stays 0 only when the container has no parent at all.
                            if (currentLevel == 0) {
                                Logger.warn("VAP-DEBUG: ❌ 特效容器没有父容器！这是VAP尺寸为0的根本原因");
                            }
                            
                            Logger.debug("VAP-DEBUG: VAP视图位置和大小 - X:" + vapView.getX() + ", Y:" + vapView.getY() + 
                                      ", Width:" + vapView.getWidth() + ", Height:" + vapView.getHeight() +
                                      ", Visibility:" + vapView.getVisibility());
                            
                            // 检查文件信息
                            Logger.debug("VAP-DEBUG: VAP文件路径: " + config.getUrl());
                            Logger.debug("VAP-DEBUG: VAP文件是否存在: " + videoFile.exists());
                            Logger.debug("VAP-DEBUG: VAP文件大小: " + videoFile.length() + " bytes");
                            
                            // 将特效容器和VAP视图移到最前层
                            effectContainer.bringToFront();
                            // bringToFront moves each view to the end of its parent's child list,
                            // so it is drawn last among siblings with equal Z.
                            vapView.bringToFront();
                            
                            // 设置更高的Z-order
                            effectContainer.setZ(1000f); // 设置较高的Z值
                            // Z values of 1000 and 1001 put the container above its lower-Z
                            // siblings and the AnimView above the container's other children,
                            // because views with higher Z draw over lower ones.
                            vapView.setZ(1001f);         // VAP视图在容器之上
                            
                            Logger.debug("VAP-DEBUG: 特效容器和VAP视图已移到最前层，Z-order设置完成");
                            Logger.debug("VAP-DEBUG: 等待布局完成后再开始播放VAP");
                            
                            // 检查布局参数是否生效
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.debug("VAP-DEBUG: 布局生效后VAP视图尺寸 - Width:" + vapView.getWidth() +
                                            ", Height:" + vapView.getHeight() + ", Visibility:" + vapView.getVisibility() +
                                            ", Alpha:" + vapView.getAlpha());
                                }
                            }, 100); // 延迟100ms检查
                            
                            // Both return statements end only this posted run. Success is reported
                            // later through onVideoComplete, and a failure inside this block is
                            // reported through onEffectError.
                            return;
                        } catch (Exception e) {
                            Logger.exception("VAP-DEBUG: 添加VAP播放器到视图失败", e);
                            onEffectError(config, "Failed to add VAP player to view: " + e.getMessage());
                            return;
                        }
                    }
                });

            } else {
                Logger.warn("VAP-DEBUG: 无法添加VAP视图到特效容器 - effectContainer: " + effectContainer +
                        ", hasParent: " + (vapView.getParent() != null));
                // Reached when effectContainer is null; the error clears processing so the queue
                // keeps moving.
                onEffectError(config, "Effect container not available or view already has parent");
            }
            
        } catch (Exception e) {
            Logger.exception("VAP-DEBUG: Exception processing VAP task", e);
            onEffectError(config, "VAP processing error: " + e.getMessage());
        }
    }
    
    /**
     * 播放WEBP特效
     */
    public final void playWebpTask(EffectConfig config) {
        // Runs on the worker thread. The ImageView is only constructed here; showWebp, posted to
        // the main looper, decodes the file and then attaches and starts the view.
        Logger.info("PKV2-I: [EffectManager] Processing WebP task: " + config.getUrl());
        Logger.info("PKV2-I: [EffectManager] 使用 AnimationSequenceDrawable 实现 loops 参数支持");
        
        try {
            // Without a context the task falls back to simulated playback, which completes after
            // two seconds.
            if (this.context != null) {
                // 创建ImageView来显示WEBP
                ImageView imageView = new ImageView(context);
                
                Logger.info("PKV2-I: [EffectManager] 开始加载WEBP文件: " + config.getUrl());
                
                // 切换到主线程执行WEBP播放
                new Handler(android.os.Looper.getMainLooper()).post(() -> {
                    showWebp(config, imageView);
                });
                
            } else {
                Logger.warn("PKV2-W: [EffectManager] Context为null，无法播放WEBP");
                playSimulated(config);
            }
        } catch (Exception e) {
            Logger.exception("Exception processing WebP task", e);
            onEffectError(config, "WebP processing error: " + e.getMessage());
        }
    }
    
    /**
     * 移除SVGA视图
     */
    public final void clearSvga() {
        // Removal is posted so it happens on the main thread. It is skipped when the container is
        // missing or svgaPlayer holds a placeholder Object.
        if (effectContainer != null && svgaPlayer instanceof SVGAImageView) {
            new Handler(Looper.getMainLooper()).post(() -> {
                removeSvgaView();
            });
        }
    }
    
    /**
     * 从特效容器中移除VAP视图，但保持特效容器连接
     */
    public final void detachVapView() {
        // Reads the AnimView now and posts the work. Compared with releaseVapView, this only
        // prefers the effect container when choosing which parent to remove the view from; both
        // leave the view stopped and GONE.
        if (vapPlayer instanceof AnimView) {
            AnimView vapView = (AnimView) vapPlayer;
            
            // 在主线程中执行视图操作
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.debug("VAP-DEBUG: 开始从特效容器移除VAP视图（保持特效容器连接）");
                        
                        // 从特效容器中移除VAP视图
                        if (vapView != null && effectContainer != null && vapView.getParent() == effectContainer) {
                            effectContainer.removeView(vapView);
                            Logger.debug("VAP-DEBUG: VAP视图已从特效容器中移除，特效容器保持连接");
                        } else if (vapView != null && vapView.getParent() != null) {
                            // VAP视图有其他父容器的情况
                            ((ViewGroup) vapView.getParent()).removeView(vapView);
                            Logger.debug("VAP-DEBUG: VAP视图已从其他父容器中移除");
                        }
                        
                        // 重置VAP视图状态
                        if (vapView != null) {
                            vapView.stopPlay(); // 停止播放
                            vapView.setVisibility(View.GONE); // 重置可见性
                            Logger.debug("VAP-DEBUG: VAP视图状态已重置，特效容器保持可用");
                        }
                        
                    } catch (Exception e) {
                        Logger.exception("VAP-DEBUG: 从特效容器移除VAP视图失败", e);
                    }
                }
            });
        }
    }
    
    /**
     * 释放VAP播放器资源
     */
    public final void releaseVapView() {
        // Used after VAP completion and by stopEffect. The view is read when the method is called,
        // so a later replacement of vapPlayer does not change which view is removed; vapPlayer
        // itself keeps pointing at the stopped view.
        if (vapPlayer instanceof AnimView) {
            AnimView vapView = (AnimView) vapPlayer;
            
            // 在主线程中执行视图操作
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.debug("VAP-DEBUG: 开始移除VAP视图");
                        
                        // 从父容器中移除VAP视图
                        if (vapView != null && vapView.getParent() != null) {
                            // Within this class the AnimView is only ever added to
                            // effectContainer, which is a FrameLayout, so the ViewGroup cast
                            // matches that parent.
                            ViewGroup parent = (ViewGroup) vapView.getParent();
                            Logger.debug("VAP-DEBUG: 移除VAP视图，父容器类型: " + parent.getClass().getName());
                            parent.removeView(vapView);
                            Logger.debug("VAP-DEBUG: VAP播放器已从父容器中移除");
                        } else if (vapView != null) {
                            Logger.debug("VAP-DEBUG: VAP视图没有父容器，无需移除");
                        }
                        
                        // 停止播放并清理资源
                        if (vapView != null) {
                            vapView.stopPlay();
                            Logger.debug("VAP-DEBUG: VAP播放器停止播放完成");
                            
                            // 重置VAP视图状态
                            vapView.setVisibility(View.GONE);
                            Logger.debug("VAP-DEBUG: VAP播放器可见性已重置为GONE");
                        }
                        
                    } catch (Exception e) {
                        Logger.exception("VAP-DEBUG: 移除VAP播放器失败", e);
                    }
                }
            });
        }
    }
    
    /**
     * 移除WEBP视图
     */
    public final void clearWebp() {
        // Posted to the main thread. It is skipped until showWebp has stored an ImageView, because
        // before that webpPlayer is a plain Object.
        if (effectContainer != null && webpPlayer instanceof View) {
            new Handler(Looper.getMainLooper()).post(() -> {
                removeWebpView();
            });
        }
    }
    
    /**
     * 播放模拟特效（用于未初始化的播放器）
     */
    public final void playSimulated(EffectConfig config) {
        // A plain thread, not the worker, sleeps two seconds and then completes the task. The
        // worker keeps waiting on processing meanwhile, so a simulated effect holds the queue for
        // those two seconds just as a real one does.
        new Thread(() -> completeAfterDelay(config)).start();
    }
    
    /**
     * 延迟完成模拟播放
     */
    public final void completeAfterDelay(EffectConfig config) {
        try {
            Thread.sleep(2000); // 模拟2秒播放时间
            onEffectCompleted(config);
        } catch (InterruptedException e) {
            // An interrupt during the sleep is reported as an error rather than a completion; both
            // outcomes clear processing.
            onEffectError(config, "Playback interrupted");
        }
    }

    /**
     * 特效完成回调
     */
    public final void onEffectCompleted(EffectConfig config) {
        // Cleanup is chosen by effect type, and each cleanup only posts its view removal to the
        // main looper. It is therefore queued ahead of the next VAP or WebP task's main-thread
        // setup, which the worker can post only after processing is cleared at the end of this
        // method.
        Logger.info("Effect completed: " + config.getTaskId());
        
        // 根据特效类型进行清理
        if ("svga".equals(config.getEffectType())) {
            clearSvga();
        }
        if ("vap".equals(config.getEffectType())) {
            releaseVapView();
        }
        if ("webp".equals(config.getEffectType())) {
            clearWebp();
        }
        
        // setCompleted and updateTimestamp update the config itself; the EventManager notice below
        // carries only the task id and type.
        config.setCompleted(true);
        config.updateTimestamp();
        
        this.statusReporter.notifyEffectComplete(config.getTaskId(), config.getEffectType());
        // Clearing processing last releases the worker loop, which can take the next task within
        // about 20 ms.
        this.processing = false;
    }
    
    /**
     * 特效错误回调
     */
    public final void onEffectError(EffectConfig config, String error) {
        // On the error path there is no view cleanup and no setCompleted: the timestamp is
        // updated, an error notice goes to EventManager, and processing is cleared so the queue
        // continues.
        Logger.error("VAP-DEBUG: Effect error: " + config.getTaskId() + ", " + error);
        config.updateTimestamp();
        
        this.statusReporter.notifyEffectError(config.getTaskId(), config.getEffectType(), error);
        this.processing = false;
    }

    /**
     * 在主线程中显示WEBP图片
     */
    public final void showWebp(EffectConfig config, ImageView imageView) {
        try {
            // Runs on the main thread. The url is treated as a local file path, and a missing file
            // or a null decode result ends the task as an error before any view is touched.
            File webpFile = new File(config.getUrl());
            if (!webpFile.exists()) {
                Logger.error("PKV2-E: [EffectManager] WebP文件不存在: " + config.getUrl());
                onEffectError(config, "WebP file not found");
                return;
            }

            WebpImage webpImage;
            // try-with-resources closes the file stream once decode returns, whether it succeeds
            // or throws.
            try (FileInputStream fileInputStream = new FileInputStream(webpFile)) {
                webpImage = WebpDecoder.forMode(1).decode(fileInputStream);
            }

            if (webpImage == null) {
                Logger.error("PKV2-E: [EffectManager] WebP解码失败");
                onEffectError(config, "WebP decode failed");
                return;
            }

            WebpAnimation webpAnimation = new WebpAnimation(webpImage);
            // The loop count comes straight from the loops value passed to playEffect.
            webpAnimation.setLoopCount(config.getLoops());
            webpAnimation.setLoopBehavior(1);

            Logger.info("PKV2-I: [EffectManager] WEBP已设置循环次数: " + config.getLoops());

            // 设置动画监听器
            webpAnimation.setOnFinishedListener(new WebpPlayListener(this, config));
            
            // 设置图片到ImageView
            imageView.setImageDrawable(webpAnimation);
            
            // 根据fullScreen参数设置scaleType
            if (config.isFullScreen()) {
                // fullScreen picks CENTER_CROP, which fills the view and may crop edges, over
                // FIT_CENTER, which shows the whole frame and may leave empty bands. Example: a
                // square animation in a 1080x2340 view becomes 2340 wide and cropped at the sides,
                // or 1080 wide with bands above and below.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Logger.info("PKV2-I: [EffectManager] WebP设置为全屏模式（CENTER_CROP）");
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Logger.info("PKV2-I: [EffectManager] WebP设置为适应模式（FIT_CENTER）");
            }
            
            // 添加到效果容器
            reconnectVideoView();
            // reconnectVideoView runs first so the container is attached before the WebP view is
            // added. The ImageView is new and has no parent, so the add happens whenever the
            // container exists; if the container is null, the animation still starts below but is
            // shown nowhere.
            if (effectContainer != null && imageView.getParent() == null) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                );
                imageView.setLayoutParams(layoutParams);
                effectContainer.addView(imageView);
                Logger.info("PKV2-I: [EffectManager] ✅ WebP视图已添加到效果容器");
            } else {
                Logger.warn("PKV2-W: [EffectManager] 无法添加WebP视图到效果容器");
            }
            
            // 开始播放
            webpAnimation.start();
            Logger.info("PKV2-I: [EffectManager] WEBP动画已启动");
            
            // 存储引用以便后续清理
            this.webpPlayer = imageView;
            // Replacing the Object marker with the ImageView is what makes the instanceof checks
            // in the stop and clear paths match from now on; the reference is kept even after the
            // view is removed.
            effectViews.put("webp", imageView);
            
        } catch (Exception e) {
            Logger.exception("PKV2-E: [EffectManager] WEBP播放设置失败", e);
            onEffectError(config, "WebP play setup failed: " + e.getMessage());
        }
    }
    
    /**
     * 在主线程中移除SVGA视图
     */
    public final void removeSvgaView() {
        // Expected to run on the main thread. A placeholder Object or null in svgaPlayer makes the
        // cast or the first call throw, and that is caught and logged.
        try {
            SVGAImageView svgaImageView = (SVGAImageView) this.svgaPlayer;
            
            // 停止动画
            svgaImageView.stopAnimation();
            svgaImageView.clear();
            
            // 从父容器中移除
            if (svgaImageView.getParent() == effectContainer) {
                // Removal happens only when the container is the direct parent; a view parented
                // elsewhere is stopped and cleared but stays where it is.
                effectContainer.removeView(svgaImageView);
                Logger.info("PKV2-I: [EffectManager] ✅ SVGA视图已从效果容器中移除");
            }
            
        } catch (Exception e) {
            Logger.exception("PKV2-E: [EffectManager] 移除SVGA视图失败", e);
        }
    }
    
    /**
     * 在主线程中移除WEBP视图
     */
    public final void removeWebpView() {
        // Same pattern as removeSvgaView but without stopping an animation; only stopAllEffects
        // stops the WebpAnimation before calling this. A null or non-View webpPlayer makes the
        // cast or getParent throw into the catch.
        try {
            View webpView = (View) this.webpPlayer;
            
            // 从父容器中移除
            if (webpView.getParent() == effectContainer) {
                effectContainer.removeView(webpView);
                Logger.info("PKV2-I: [EffectManager] ✅ WebP视图已从效果容器中移除");
            }
            
        } catch (Exception e) {
            Logger.exception("PKV2-E: [EffectManager] 移除WebP视图失败", e);
        }
    }
    
}
