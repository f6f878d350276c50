/*
 * Runnable that puts a connected binder into the queue OaidServiceConnection exposes for it; if
 * interrupted while putting, the binder is dropped and the thread's interrupt flag is restored.
 */
package com.netease.htprotect.deviceid;

import android.os.IBinder;

/** 服务连接后在线程池里运行：把连上的 binder 放进 OaidServiceConnection 的队列 */
final class ServiceBinderTask implements Runnable {
    private final OaidServiceConnection connection;
    private final IBinder binder;

    ServiceBinderTask(OaidServiceConnection connection, IBinder binder) {
        this.connection = connection;
        this.binder = binder;
    }

    @Override
    public void run() {
        try {
            OaidServiceConnection.getBinderQueue(connection).put(binder);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
