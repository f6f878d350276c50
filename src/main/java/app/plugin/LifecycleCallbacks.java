/*
 * Maps the start and stop of the plugin's own Activity onto FlutterPlayerPlugin's static
 * background flag: started clears it, stopped sets it, and the remaining lifecycle callbacks do
 * nothing.
 */
package app.plugin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 插件 Activity 的生命周期回调：Activity 进入前台/后台时设置插件的后台标志
 */
public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public final FlutterPlayerPlugin plugin;

    public LifecycleCallbacks(FlutterPlayerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Compared by identity with plugin.activity, so other Activities leave the flag alone; the
        // flag is static and therefore shared by all plugin instances.
        if (activity == plugin.activity) {
            FlutterPlayerPlugin.setBackgroundFlag(false);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity == plugin.activity) {
            FlutterPlayerPlugin.setBackgroundFlag(true);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
