/*
 * Keeps playback alive in the background by running as a foreground service with a notification.
 * The static start and stop calls launch or end the service and track a process-wide running flag,
 * which onDestroy also clears. start sets the flag right away, before the service has actually
 * started, so isRunning reports what was requested. Each start command builds the notification and
 * promotes the service to the foreground.
 */
package com.example.flutter_player_kit_v2.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import logging.Logger;

/**
 * RTMP 后台保活服务：后台播放时以前台服务（常驻通知）保持进程，停止后移除
 */
public class RtmpPlaybackService extends Service {
    private static final String CHANNEL_ID = "rtmp_playback";
    private static final int NOTIFICATION_ID = 1001;
    private static volatile boolean running = false;

    public static void start(Context context) {
        Intent intent = new Intent(context, RtmpPlaybackService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a service started this way must call startForeground soon or the
            // system stops it; onStartCommand does that on every start command.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        running = true;
        Logger.info("PKV2-I: [RtmpPlaybackService] 启动后台保活服务");
    }

    public static void stop(Context context) {
        // Nothing is sent while the flag is false, for example on a second stop, or on a stop
        // after the service was already destroyed.
        if (running) {
            context.stopService(new Intent(context, RtmpPlaybackService.class));
            running = false;
            Logger.info("PKV2-I: [RtmpPlaybackService] 停止后台保活服务");
        }
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "直播后台播放", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        startForeground(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("直播后台播放中").build());
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
