// 替身（stand-in）：VAP 的 ScaleType（AnimView 的缩放方式）。
package com.tencent.qgame.animplayer.util;

public enum ScaleType {
    CENTER_CROP
}
