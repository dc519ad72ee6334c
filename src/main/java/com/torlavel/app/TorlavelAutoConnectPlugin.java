/*
 * Lets the web layer arm a system-held Bluetooth LE scan that wakes the app when a device
 * advertising SVC_UUID appears, and keep the app alive afterwards. The static arm() builds a
 * filter and a broadcast PendingIntent from wakeIntentOf(), and disable() stops that scan by
 * rebuilding the same PendingIntent. The "on" flag in the PREF preferences is written only by
 * enable() and disable(). Static fields hold the loaded plugin instance, app visibility and
 * heartbeat timestamps; they are set from lifecycle callbacks and heartbeat() and read through
 * static accessors. keepAlive() starts or stops the nested LinkService, which shows an ongoing
 * notification and can hold a partial wake lock.
 */
package com.torlavel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(
    name = "TorlavelAutoConnect"
)
public class TorlavelAutoConnectPlugin extends Plugin {
    /**
     * Same value as SVC_UUID in TorlavelCompanionPlugin. Both the background scan filter and the
     * companion association filter match on this service UUID.
     */
    private static final String SVC_UUID = "12345678-1234-1234-1234-123456789abc";
    /**
     * Request code of the broadcast PendingIntent. Because wakeIntentOf() always uses this code,
     * component and action, disable() gets back a PendingIntent equal to the one arm() registered,
     * so stopScan() can match it.
     */
    private static final int REQ_CODE = 0xCB01;
    /**
     * Preferences file holding the "on" flag and the "last_wake_ms" timestamp read by status().
     * The companion plugin opens a file with the same name.
     */
    static final String PREF = "torlavel_autoconnect";
    /**
     * Set in load() and cleared when the activity is destroyed. While it is null, notifyNearby()
     * returns false instead of delivering the event.
     */
    private static TorlavelAutoConnectPlugin INSTANCE;
    /**
     * Set true on resume and false on pause. It is volatile so threads outside the UI thread see
     * the latest value.
     */
    static volatile boolean APP_VISIBLE = false;
    /**
     * Updated on both resume and pause, so it records the time of the last visibility change
     * rather than the last time the app was on screen.
     */
    private static volatile long LAST_VISIBLE_MS = 0;
    /**
     * Zero until the first resume or heartbeat() call. lastJsAliveAgo() treats zero as "never".
     */
    private static volatile long JS_HEARTBEAT_MS = 0;

    public static long lastVisibleAt() { return LAST_VISIBLE_MS; }

    /**
     * Elapsed time since the last heartbeat, for example now 9000 ms and heartbeat 6000 ms gives
     * 3000 ms. Before any heartbeat it returns Long.MAX_VALUE, so a caller comparing it against a
     * threshold treats the script as stale.
     */
    public static long lastJsAliveAgo() {
        return JS_HEARTBEAT_MS > 0 ? System.currentTimeMillis() - JS_HEARTBEAT_MS : Long.MAX_VALUE;
    }


    @Override
    public void load() {
        INSTANCE = this;
    }

    @Override
    protected void handleOnDestroy() {
        // Clears the field only when it still points at this instance, so a newer instance
        // registered by load() is not wiped out by an older instance being destroyed.
        if (INSTANCE == this) INSTANCE = null;
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        APP_VISIBLE = true;
        LAST_VISIBLE_MS = System.currentTimeMillis();
        // A resume also counts as a sign that the script is alive, so a heartbeat-based check does
        // not go stale right after the app returns.
        JS_HEARTBEAT_MS = System.currentTimeMillis();
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        APP_VISIBLE = false;
        LAST_VISIBLE_MS = System.currentTimeMillis();
    }

    /**
     * Returns true only when a loaded instance accepted the "dongleNearby" event. If no instance
     * is loaded, or notifyListeners throws, it returns false so the caller can react another way.
     */
    static boolean notifyNearby() {
        TorlavelAutoConnectPlugin p = INSTANCE;
        if (p == null) return false;
        try {
            p.notifyListeners("dongleNearby", new JSObject());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null when there is no Bluetooth service or adapter, when Bluetooth is off, or when
     * any of these calls throws. arm() turns null into code -2, and status() reports null as
     * Bluetooth being off.
     */
    static BluetoothLeScanner scannerOf(Context ctx) {
        try {
            BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bm == null) return null;
            BluetoothAdapter adapter = bm.getAdapter();
            if (adapter == null || !adapter.isEnabled()) return null;
            return adapter.getBluetoothLeScanner();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * FLAG_MUTABLE is added on S and later because the system fills scan results into the
     * broadcast intent it sends. FLAG_UPDATE_CURRENT means repeated calls return the same
     * PendingIntent rather than new ones.
     */
    static PendingIntent wakeIntentOf(Context ctx) {
        Intent i = new Intent(ctx, TorlavelScanReceiver.class);
        i.setAction("com.torlavel.app.DONGLE_FOUND");
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
        return PendingIntent.getBroadcast(ctx, REQ_CODE, i, flags);
    }

    /**
     * Return codes: -1 below Android O, where the PendingIntent form of startScan does not exist;
     * -2 when there is no scanner; -3 on a SecurityException; -4 on any other exception. Otherwise
     * it returns startScan's own status, where 0 means the scan was registered.
     */
    static int arm(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return -1;
        BluetoothLeScanner scanner = scannerOf(ctx);
        if (scanner == null) return -2;
        try {
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString(SVC_UUID))
                    .build());
            PendingIntent pi = wakeIntentOf(ctx);
            // First tries one-shot settings: report the first match only, using a sticky match. If
            // that attempt throws or returns nonzero, the code below registers again with plain
            // low-power settings, the same filter and the same PendingIntent. A permission error
            // in this first try is swallowed here and only surfaces from the second call.
            try {
                ScanSettings oneShot = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH)
                        .setMatchMode(ScanSettings.MATCH_MODE_STICKY)
                        .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                        .build();
                int r = scanner.startScan(filters, oneShot, pi);
                if (r == 0) return 0;
            } catch (Exception ignored) {
            }
            ScanSettings def = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                    .build();
            return scanner.startScan(filters, def, pi);
        } catch (SecurityException se) {
            return -3;
        } catch (Exception e) {
            return -4;
        }
    }

    private BluetoothLeScanner scanner() {
        return scannerOf(getContext());
    }

    /**
     * The script calls this periodically to refresh JS_HEARTBEAT_MS. Native code can then read
     * lastJsAliveAgo() to judge whether the WebView script is still running.
     */
    @PluginMethod
    public void heartbeat(PluginCall call) {
        JS_HEARTBEAT_MS = System.currentTimeMillis();
        JSObject ret = new JSObject(); ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject ret = new JSObject();
        // False whenever Bluetooth is off, even on a capable device, because scanner() returns
        // null in that case.
        boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && scanner() != null;
        ret.put("supported", supported);
        ret.put("sdk", Build.VERSION.SDK_INT);
        ret.put("btOn", scanner() != null);
        boolean enabled = false;
        try {
            // Reports only the stored flag. It does not check whether the system still holds the
            // scan.
            enabled = getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("on", false);
        } catch (Exception ignored) {}
        ret.put("enabled", enabled);
        ret.put("keepAlive", LinkService.RUNNING);
        ret.put("cpuAwake", LinkService.wakeHeld());
        long ts = TorlavelStartupCheck.lastSpokenAt();
        // Both "ago" fields are -1 when no timestamp was ever recorded, because a stored value of
        // 0 or less means none.
        ret.put("spokeAgoMs", ts > 0 ? System.currentTimeMillis() - ts : -1);
        try {
            long wake = getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong("last_wake_ms", 0);
            ret.put("lastSeenAgoMs", wake > 0 ? System.currentTimeMillis() - wake : -1);
        } catch (Exception e) { ret.put("lastSeenAgoMs", -1); }
        try {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            ret.put("batteryExempt", pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        } catch (Exception e) { ret.put("batteryExempt", false); }
        call.resolve(ret);
    }

    /**
     * If the app is already exempt, it resolves with already=true and opens nothing. Otherwise it
     * opens the system dialog and resolves right away, without waiting for the user's choice.
     * NEW_TASK lets the dialog start from a context that is not an activity.
     */
    @PluginMethod
    public void requestBatteryExemption(PluginCall call) {
        try {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            String pkg = getContext().getPackageName();
            if (pm != null && pm.isIgnoringBatteryOptimizations(pkg)) {
                JSObject already = new JSObject(); already.put("ok", true); already.put("already", true);
                call.resolve(already);
                return;
            }
            Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(android.net.Uri.parse("package:" + pkg));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            JSObject ok = new JSObject(); ok.put("ok", true); ok.put("already", false);
            call.resolve(ok);
        } catch (Exception e) {
            call.reject("요청 실패: " + e.getMessage());
        }
    }

    @PluginMethod
    public void enable(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.reject("안드로이드 8.0 이상이 필요해요"); return;
        }
        // arm() already returns -1 below Android O, but the check above rejects first with a
        // specific message, so -1 never reaches this point.
        int rc = arm(getContext());
        if (rc == -2) { call.reject("폰의 블루투스를 켜주세요"); return; }
        if (rc == -3) { call.reject("블루투스 검색 권한이 필요해요"); return; }
        if (rc != 0) { call.reject("등록 실패 (코드 " + rc + ")"); return; }
        // The flag is persisted only after arm() returns 0, so a failed registration leaves the
        // previous value in place.
        getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean("on", true).apply();
        JSObject ret = new JSObject(); ret.put("ok", true);
        call.resolve(ret);
    }

    /**
     * Always resolves ok. The flag is cleared even when Bluetooth is off and stopScan could not be
     * called, so an armed scan may outlive the flag.
     */
    @PluginMethod
    public void disable(PluginCall call) {
        BluetoothLeScanner s = scanner();
        if (s != null) {
            try { s.stopScan(wakeIntentOf(getContext())); } catch (Exception ignored) {}
        }
        try {
            getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean("on", false).apply();
        } catch (Exception ignored) {}
        JSObject ret = new JSObject(); ret.put("ok", true);
        call.resolve(ret);
    }

    /**
     * Raises the WebView renderer priority to IMPORTANT. The second argument waives that priority
     * while the view is not visible, so holdForever=true keeps the renderer important in the
     * background and false lets it drop. WebView calls must run on the UI thread, hence
     * runOnUiThread.
     */
    private void holdRenderer(boolean holdForever) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
            com.getcapacitor.Bridge b = getBridge();
            android.webkit.WebView wv = (b != null) ? b.getWebView() : null;
            if (wv == null) return;
            getActivity().runOnUiThread(new Runnable() { public void run() {
                try { wv.setRendererPriorityPolicy(android.webkit.WebView.RENDERER_PRIORITY_IMPORTANT, !holdForever); }
                catch (Throwable ignore) {}
            }});
        } catch (Exception e) { }
    }

    @PluginMethod
    public void keepAlive(PluginCall call) {
        // Omitting "on" means start. holdRenderer(on) runs before the service call, so even a
        // failed start or stop still changes the renderer policy.
        boolean on = call.getBoolean("on", true);
        boolean awake = call.getBoolean("awake", false);
        String text = call.getString("text", "");
        holdRenderer(on);
        try {
            Intent si = new Intent(getContext(), LinkService.class);
            if (on) {
                si.setAction(LinkService.ACT_START);
                si.putExtra("awake", awake);
                // An empty text is not passed on, so the service keeps showing its previous text.
                if (text != null && !text.isEmpty()) si.putExtra("text", text);
                // From Android O on, a background start must use startForegroundService. The
                // service then has to call startForeground quickly, which onStartCommand does
                // first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().startForegroundService(si);
                else getContext().startService(si);
            } else {
                getContext().stopService(si);
            }
            // "running" echoes the request. It resolves before the service has actually started or
            // stopped.
            JSObject ret = new JSObject(); ret.put("ok", true); ret.put("running", on);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("유지 실패: " + e.getMessage());
        }
    }

    /**
     * Foreground service that keeps the process alive and can hold a partial wake lock. RUNNING
     * and INST are static so status() and wakeHeld() can read them without a binding.
     */
    public static class LinkService extends Service {
        private static final String CH_ID = "torlavel_link";
        private static final int NOTI_ID = 4802;
        static final String ACT_START = "com.torlavel.app.LINK_START";
        public static boolean RUNNING = false;
        private static LinkService INST = null;
        private String lastText = "차와 연결을 유지하고 있어요";
        /**
         * 3 × 60 × 1000 = 180000 ms: how long the wake lock stays held after a start without
         * "awake".
         */
        private static final long IDLE_RELEASE_MS = 3 * 60 * 1000L;
        private final android.os.Handler releaseHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        private final Runnable releaseTask = new Runnable() {
            public void run() {
                try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
            }
        };
        private PowerManager.WakeLock wakeLock = null;
        static boolean wakeHeld() {
            try { return INST != null && INST.wakeLock != null && INST.wakeLock.isHeld(); } catch (Exception e) { return false; }
        }
        @Override public IBinder onBind(Intent intent) { return null; }
        /**
         * Every start re-posts the notification with the latest text. With awake=true it takes the
         * wake lock with a 4-hour cap (14400000 ms) and cancels any pending release. Otherwise it
         * reschedules the release to run 180000 ms later, restarting that timer on each call.
         * START_STICKY restarts deliver a null intent, so wantAwake is false and the release is
         * scheduled.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if (intent != null && intent.hasExtra("text")) {
                String t = intent.getStringExtra("text");
                if (t != null && !t.isEmpty()) lastText = t;
            }
            startInForeground();
            RUNNING = true; INST = this;
            boolean wantAwake = intent != null && intent.getBooleanExtra("awake", false);
            try {
                if (wakeLock == null) {
                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "torlavel:link");
                    // Not reference-counted, so a single release() frees the lock however many
                    // times acquire() ran.
                    wakeLock.setReferenceCounted(false);
                }
                if (wantAwake) {
                    // Acquires only when not held, so repeated awake starts do not restart the
                    // 4-hour cap.
                    if (!wakeLock.isHeld()) wakeLock.acquire(4 * 60 * 60 * 1000L);
                    releaseHandler.removeCallbacks(releaseTask);
                } else {
                    releaseHandler.removeCallbacks(releaseTask);
                    releaseHandler.postDelayed(releaseTask, IDLE_RELEASE_MS);
                }
            } catch (Exception ignored) {}
            return START_STICKY;
        }
        /**
         * On Q and later it declares the connected-device service type. If that call throws, it
         * retries without a type, and a second failure is ignored.
         */
        private void startInForeground() {
            Notification n = buildNotification();
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    startForeground(NOTI_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                else startForeground(NOTI_ID, n);
            } catch (Exception ignored) {
                try { startForeground(NOTI_ID, n); } catch (Exception ignored2) {}
            }
        }
        /**
         * Creates the channel on each build. Re-creating an existing channel does not change its
         * importance, so this is harmless after the first run.
         */
        private Notification buildNotification() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel ch = new NotificationChannel(CH_ID, "차 연결 유지",
                        NotificationManager.IMPORTANCE_MIN);
                ch.setDescription("앱을 닫아도 차와 연결돼 있게 합니다");
                ch.setShowBadge(false);
                if (nm != null) nm.createNotificationChannel(ch);
            }
            Intent open = new Intent(this, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            int pf = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) pf |= PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getActivity(this, 0xCB04, open, pf);
            return new NotificationCompat.Builder(this, CH_ID)
                    .setContentTitle("카버디")
                    .setContentText(lastText)
                    .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .setContentIntent(pi)
                    .build();
        }
        /**
         * Clears the static state and releases the wake lock now, instead of waiting for the
         * delayed release task.
         */
        @Override
        public void onDestroy() {
            RUNNING = false; if (INST == this) INST = null;
            try { releaseHandler.removeCallbacks(releaseTask); } catch (Exception ignored) {}
            try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
            super.onDestroy();
        }
    }
}
