package player;

/**
 * 正在拉流的播放器（暂停、恢复、停止）。骨架：只有调用方用到的成员，由 issue 12 实现；在那之前没有播放器（UtilsBase 里为 null）。
 */
public interface PlaybackController {
    void pausePlayback();

    void resumePlayback();

    void stopPlayback();
}
