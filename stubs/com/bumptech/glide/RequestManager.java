// 替身（stand-in）：Glide 的 RequestManager。本项目不经 Glide 加载图片，视图上没有 Glide 请求，清除即结束。
package com.bumptech.glide;

import android.view.View;

public class RequestManager {
    public void clear(View view) {
    }
}
