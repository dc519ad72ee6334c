package com.torlavel.app;

import android.companion.AssociationInfo;
import android.companion.CompanionDeviceService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Called by the system when the associated car device comes into range.
 *
 * If the app is visible or the JS side was alive recently, we only post the
 * "nearby" notification. Otherwise we also start the TorlavelStartupCheck
 * foreground service, passing the device address when it is known.
 */
public class TorlavelCompanionService extends CompanionDeviceService {
    /**
     * Time of the last handled wake. Both onDeviceAppeared overloads share it through this
     * preference file.
     */
    private static final String PREF = "torlavel_autoconnect";
    private static final String KEY_LAST = "last_wake_ms";
    private static final long MIN_GAP_MS = 30_000L;

    @Override
    public void onDeviceAppeared(String address) { handleAppeared(this, address); }

    @Override
    public void onDeviceAppeared(AssociationInfo associationInfo) {
        // Stays null when the association has no MAC address or reading it throws. The startup
        // check then starts without the "addr" extra.
        String addr = null;
        try {
            if (associationInfo.getDeviceMacAddress() != null)
                addr = associationInfo.getDeviceMacAddress().toString();
        } catch (Exception ignored) {}
        handleAppeared(this, addr);
    }

    @Override
    public void onDeviceDisappeared(String address) { /* no-op */ }

    @Override
    public void onDeviceDisappeared(AssociationInfo associationInfo) { /* no-op */ }

    /** Shared by both onDeviceAppeared overloads and by TorlavelScanReceiver's BLE scan hits. */
    static void handleAppeared(Context context, String addr) {
        try {
            Context ctx = context.getApplicationContext();
            // Throttle to once per 30 s.
            SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            // The timestamp is saved before the visibility check, so a wake that only posts the
            // notification still blocks wakes for the next 30 s.
            if (now - sp.getLong(KEY_LAST, 0L) < MIN_GAP_MS) return;
            sp.edit().putLong(KEY_LAST, now).apply();

            // If the JS side is already alive (foreground or recently active),
            // skip the foreground service and only post the notification.
            boolean jsAlive = TorlavelAutoConnectPlugin.lastJsAliveAgo() < 12_000L;

            if (TorlavelAutoConnectPlugin.APP_VISIBLE || jsAlive) {
                TorlavelAutoConnectPlugin.notifyNearby();
                return;
            }

            // Start the startup check as a foreground service.
            Intent svc = new Intent(ctx, TorlavelStartupCheck.class);
            if (addr != null) svc.putExtra("addr", addr);
            // If this throws, the outer catch swallows it and the notification below is not posted
            // either.
            ctx.startForegroundService(svc);

            // Post the notification as well.
            TorlavelAutoConnectPlugin.notifyNearby();
        } catch (Exception ignored) {}
    }
}
