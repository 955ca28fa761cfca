/*
 * Runs a foreground service that posts a download notification built from intent extras and keeps
 * the process in the foreground until it is asked to stop. Each start command first builds and
 * posts the notification, then reads an action code. Code 2 tears down the foreground state and
 * stops the service; any other value is only logged. The controller is set to true when going
 * foreground and false when stopping. The notification manager fetched in onCreate creates the
 * channel on API 26 and later.
 */
package com.google.android.play.core.assetpacks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.android.billingclient.auth.j6iMinmhv1zT8;
import com.google.android.play.core.appupdate.testing.analytics.fTkS86bZuVdf0;
import com.google.android.play.core.assetpacks.app.xyMD;
import com.google.android.play.core.assetpacks.auth.OfmZo6;
import com.google.android.play.core.client.app._0RoabE;
import com.google.android.play.core.missingsplits.auth._5MLqf52gE;
import com.google.android.play.core.review.testing.auth.qLMOrr0zZbwG;
import com.google.android.play.core.splitcompat.analytics.M1dtG7dNpv;
import com.google.android.play.core.splitcompat.util.iq93wrqTKC;
import com.google.android.play.core.splitinstall.testing.analytics.brtv;
import com.google.android.play.core.splitinstall.util.aRK4MfveVp;
import com.unity.purchasing.common.util.z53hvC;

import quarobex.puzzleretreat.resources.auth.ResourceAuthConstants;

public class ExtractionForegroundService extends Service {
    private final com.google.android.play.core.internal.ag logger = new com.google.android.play.core.internal.ag(OfmZo6.NplIZbZZorMlgM);
    NotificationManager notificationManager;
    /**
     * Set to true just before startForeground and to false just before stopForeground; nothing
     * else shown here reads it.
     */
    i controller;
    Context context;

    /**
     * Builds the notification from intent extras, using fixed defaults when the title or subtext
     * is missing, then marks the controller active and promotes the service. It is synchronized
     * like the stop and channel helpers, so a start and a stop on one instance run one after the
     * other.
     */
    private final synchronized void startForegroundNotification(Intent intent) {
        String title = intent.getStringExtra(xyMD.qungMGtVXbhokL);
        String subText = intent.getStringExtra(ResourceAuthConstants.resourceAuthValue04);
        // Auto-dismiss delay in milliseconds, applied only on API 26+. It defaults to 600000 ms,
        // which is 10 minutes.
        long timeoutMs = intent.getLongExtra(aRK4MfveVp.QCAoQWgBZb, 600000L);
        PendingIntent pendingIntent = intent.getParcelableExtra(xyMD.Zcy);
        Notification.Builder builder;
        // API 26+ needs a channel id on the builder. Older versions have no channels, so
        // PRIORITY_MIN keeps the notification low instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, "playcore-assetpacks-service-notification-channel").setTimeoutAfter(timeoutMs);
        } else {
            builder = new Notification.Builder(context).setPriority(Notification.PRIORITY_MIN);
        }
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(false);
        // fall back to the default title when none is given
        if (title == null) {
            title = z53hvC.bWGTpXGcaQ;
        }
        builder.setContentTitle(title);
        if (subText == null) {
            subText = xyMD.MRMAjXLjNSGT;
        }
        builder.setSubText(subText);
        // A color of 0 means none was supplied. Only a supplied color also sets
        // VISIBILITY_SECRET.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = intent.getIntExtra(OfmZo6.nbhNspodzqAKNpP, 0);
            if (color != 0) {
                builder.setColor(color).setVisibility(Notification.VISIBILITY_SECRET);
            }
        }
        Notification notification = builder.build();
        logger.d(qLMOrr0zZbwG.RtzSmANYjrWrl);
        controller.a(true);
        // The channel must exist before startForeground posts the notification on API 26+, so this
        // step stays ahead of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(intent.getStringExtra(fTkS86bZuVdf0.lTB));
        }
        // The id is fixed, so each later start replaces the earlier notification rather than
        // adding a second one.
        startForeground(-1883842196, notification);
    }

    /**
     * Undoes the start in reverse: it clears the controller flag, removes the notification (the
     * true argument) and ends the service.
     */
    private final synchronized void stopForegroundExtraction() {
        logger.d(_5MLqf52gE.xhsAjlfgjiBpj);
        controller.a(false);
        stopForeground(true);
        stopSelf();
    }

    /**
     * A null name falls back to a default. The channel is created with low importance.
     */
    private final synchronized void createNotificationChannel(String channelName) {
        if (channelName == null) {
            channelName = _0RoabE.FQkkAjAd;
        }
        notificationManager.createNotificationChannel(new NotificationChannel(j6iMinmhv1zT8.knAa, channelName, NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        ck.j(getApplicationContext()).c(this);
        // The context field is read here, so it must already hold a value by the time this line
        // runs; the call on the line before is the only code in onCreate that runs ahead of it.
        notificationManager = (NotificationManager) context.getSystemService(iq93wrqTKC.GRsUagFUnfzepfm);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification(intent);
        // A missing action extra reads as 0 and falls to the logging branch.
        int action = intent.getIntExtra(brtv.UiGcA, 0);
        if (action == 2) {
            stopForegroundExtraction();
        } else {
            logger.b(M1dtG7dNpv.TIGCboyRZEMbBJ, new Object[]{action});
        }
        // START_NOT_STICKY: the system does not restart a killed service and redeliver a null
        // intent.
        return START_NOT_STICKY;
    }
}
