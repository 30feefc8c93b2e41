/*
 * Runs as the foreground service of type mediaProjection while the screen is captured. Each start
 * command makes sure a low-importance notification channel exists, posts a notification on it and
 * promotes the service with that type. The service cannot be bound.
 */
package com.zaltadex.kai.screenrecorderlibrary29;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.zaltadex.kai.R;

/**
 * The foreground service of type mediaProjection that API 29 and later require while the screen
 * is captured.
 */
public class CaptureScreenService extends Service {
    private static final String CHANNEL = "capture";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Creating a channel whose id already exists does not add a second one, so doing this on
        // every start is harmless.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "录屏", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.stop)
                .setContentTitle("正在录屏")
                .build();
        // Passing the mediaProjection type is what lets a projection be taken while this service
        // runs; id 1 is the only notification this service posts.
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        // Not sticky: if the process is killed, the system does not recreate the service on its
        // own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
