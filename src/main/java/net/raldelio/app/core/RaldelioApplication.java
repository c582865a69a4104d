/*
 * Registers, when the process starts, the low-importance notification channel that VPN status
 * notifications use, so the channel exists before any notification is posted.
 */
package net.raldelio.app.core;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import net.raldelio.app.R;

public class RaldelioApplication extends Application {
    public static final String NOTIFICATION_CHANNEL_ID = "vpn_status";

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O (API 26), so on older systems this step
        // is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
