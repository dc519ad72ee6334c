/*
 * Announces from a foreground service that the car is near. onStartCommand posts a low-importance
 * notification, goes foreground, then creates a TextToSpeech engine whose init callback, speak,
 * queues LINE once. The service stops itself when init fails, when the engine refuses the request,
 * or when the utterance finishes or errors, and onDestroy shuts the engine down. The static
 * LAST_SPOKEN_MS is shared by every instance and read through lastSpokenAt, so the time of the
 * last accepted utterance outlives the service.
 */
package com.torlavel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that TorlavelCompanionService starts when the car comes near while the app
 * is in the background. It says so out loud once, records when, and stops itself.
 */
public class TorlavelStartupCheck extends Service {
    private static final String CH_ID = "torlavel_startup";
    private static final int NOTI_ID = 4803;
    private static final String LINE = "차가 가까이 있어요";
    /**
     * volatile so a read through lastSpokenAt on another thread sees the latest write; it stays 0
     * until the engine accepts a speak request.
     */
    private static volatile long LAST_SPOKEN_MS = 0;
    /**
     * One engine per service instance, created on the first start and released in onDestroy.
     */
    private TextToSpeech tts;

    /** When the check last spoke; 0 until it has. status() reports it as spokeAgoMs. */
    public static long lastSpokenAt() { return LAST_SPOKEN_MS; }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * startForeground runs before the engine is made, so the service is in the foreground while
     * init is pending. A second start on a live instance keeps the existing engine, so no new init
     * callback fires and nothing more is spoken. START_NOT_STICKY means the system does not
     * recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = buildNotification();
        // From Q on the foreground service type is passed, here connected device; earlier versions
        // take no type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTI_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        else startForeground(NOTI_ID, n);
        if (tts == null) tts = new TextToSpeech(this, this::speak);
        return START_NOT_STICKY;
    }

    /**
     * Init callback; on failure nothing will ever reach onDone or onError, so the service has to
     * stop here itself.
     */
    private void speak(int initStatus) {
        if (initStatus != TextToSpeech.SUCCESS) { stopSelf(); return; }
        // Registered before speak so this utterance's end or error stops the service; each
        // callback ignores the utterance id.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            @Override public void onDone(String id) { stopSelf(); }
            @Override public void onError(String id) { stopSelf(); }
        });
        // QUEUE_FLUSH drops anything already queued. The time is recorded only when the request is
        // accepted, so a refused request leaves lastSpokenAt unchanged.
        if (tts.speak(LINE, TextToSpeech.QUEUE_FLUSH, null, "torlavel_startup")
                == TextToSpeech.SUCCESS) {
            LAST_SPOKEN_MS = System.currentTimeMillis();
        } else {
            stopSelf();
        }
    }

    private Notification buildNotification() {
        // Notification channels exist only from O; creating the same channel id again on every
        // start is allowed by the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(new NotificationChannel(CH_ID, "차 근처 알림",
                    NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping the notification opens MainActivity; NEW_TASK is needed because a service has no
        // task of its own, and SINGLE_TOP reuses an instance already on top.
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(this, 0xCB05, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CH_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(LINE)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentIntent(pi)
                .build();
    }

    @Override
    public void onDestroy() {
        // The null check covers a destroy that comes before onStartCommand created the engine.
        if (tts != null) tts.shutdown();
        tts = null;
        super.onDestroy();
    }
}
