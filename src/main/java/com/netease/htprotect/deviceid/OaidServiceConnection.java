/*
 * Service connection that hands each received binder, with itself, to a ServiceBinderTask on a
 * small shared pool; it also holds a one-slot binderQueue that the static getBinderQueue exposes.
 */
package com.netease.htprotect.deviceid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class OaidServiceConnection implements ServiceConnection {

    /**
     * With core size 0 a single thread works the queue; up to 3 threads run only once 2048 tasks
     * wait, and later tasks are silently dropped.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 3, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(2048), new ThreadPoolExecutor.DiscardPolicy());
    boolean connected = false;
    final LinkedBlockingQueue binderQueue = new LinkedBlockingQueue<>(1);

    public static LinkedBlockingQueue getBinderQueue(OaidServiceConnection instance) {
        return instance.binderQueue;
    }


    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        executor.execute(new ServiceBinderTask(this, iBinder));
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
    }

}
