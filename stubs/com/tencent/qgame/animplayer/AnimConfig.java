// 替身（stand-in）：VAP 的 AnimConfig：AnimView 从文件读出的播放配置。
package com.tencent.qgame.animplayer;

public class AnimConfig {
    public int fps;
    public int totalFrames;
}
