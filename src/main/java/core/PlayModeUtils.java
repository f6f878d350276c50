package core;

/**
 * 播放模式工具（Utils 以其类名作日志标签）
 */
public final class PlayModeUtils {
}
