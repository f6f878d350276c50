// 替身（stand-in）：Flutter 的 ActivityPluginBinding。
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    /**
     * Only the activity is offered here; Flutter's binding also registers activity-result and
     * permission-result listeners.
     */
    Activity getActivity();
}
