package player;

/**
 * 正在拉流的播放器（暂停、恢复、停止）：拉流期间是 PlayController，其余时候 UtilsBase 里为 null。
 */
public interface PlaybackController {
    void pausePlayback();

    void resumePlayback();

    void stopPlayback();
}
