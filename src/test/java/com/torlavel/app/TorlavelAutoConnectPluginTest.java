/*
 * Drives TorlavelAutoConnectPlugin, its LinkService and TorlavelStartupCheck through the web
 * bridge and Robolectric shadows. WebPage.launch starts the activity, and page.call sends a plugin
 * call and returns the JSON reply carrying success plus data or error. Background scan hits are
 * simulated by sending the PendingIntent that wakeIntentOf returns, so they reach the receiver the
 * way a real scan delivery does. The tests also set static plugin fields (APP_VISIBLE,
 * JS_HEARTBEAT_MS) and read the torlavel_autoconnect preferences, where the last wake time is
 * kept.
 */
package com.torlavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TorlavelAutoConnectPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadowed adapter; tests switch it on or off to decide whether enable succeeds.
     */
    private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();

    /** Android delivers a background scan's hits through the PendingIntent that arm() registered. */
    private void scanHit(String... addresses) throws Exception {
        // Each address becomes a ScanResult with RSSI -60 and no scan record; calling with no
        // addresses yields an empty list, which the receiver treats as no wake.
        ArrayList<ScanResult> results = new ArrayList<>();
        for (String a : addresses) results.add(new ScanResult(adapter.getRemoteDevice(a), null, -60, 0L));
        // On send, the extras of this fill-in intent are merged into the intent the PendingIntent
        // holds.
        Intent fill = new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results);
        TorlavelAutoConnectPlugin.wakeIntentOf(app).send(app, 0, fill);
        // Idling the main looper runs the broadcast delivery, so the assertions see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app is in the background and its web side has been quiet for longer than 12 s. */
    private static void webSideAway() {
        TorlavelAutoConnectPlugin.APP_VISIBLE = false;
        // A heartbeat time of 0 makes the web side's last sign of life look arbitrarily old, well
        // past the 12 s window.
        ReflectionHelpers.setStaticField(TorlavelAutoConnectPlugin.class, "JS_HEARTBEAT_MS", 0L);
    }

    private long lastWake() {
        // 0, the default, means no wake has been recorded yet.
        return app.getSharedPreferences("torlavel_autoconnect", Context.MODE_PRIVATE).getLong("last_wake_ms", 0);
    }

    @Test
    public void enableArmsTheBackgroundScanAndDisableStopsIt() throws Exception {
        WebPage page = WebPage.launch();
        shadowOf(adapter).setEnabled(true);
        assertTrue(page.call("TorlavelAutoConnect", "enable", "{}").getJSONObject("data").getBoolean("ok"));
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        assertEquals(1, scanner.getActiveScans().size());
        assertNotNull(scanner.getActiveScans().get(0).pendingIntent());
        JSONObject status = page.call("TorlavelAutoConnect", "status", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("enabled"));
        assertTrue(status.getBoolean("supported"));
        assertTrue(page.call("TorlavelAutoConnect", "heartbeat", "{}").getJSONObject("data").getBoolean("ok"));

        assertTrue(page.call("TorlavelAutoConnect", "disable", "{}").getJSONObject("data").getBoolean("ok"));
        // disable must remove that scan, leaving the scanner with none.
        assertTrue(scanner.getActiveScans().isEmpty());
        assertFalse(page.call("TorlavelAutoConnect", "status", "{}").getJSONObject("data").getBoolean("enabled"));
    }

    @Test
    public void enableWithBluetoothOffIsRefused() throws Exception {
        WebPage page = WebPage.launch();
        shadowOf(adapter).setEnabled(false);
        JSONObject r = page.call("TorlavelAutoConnect", "enable", "{}");
        assertEquals("폰의 블루투스를 켜주세요", r.getJSONObject("error").getString("message"));
        JSONObject status = page.call("TorlavelAutoConnect", "status", "{}").getJSONObject("data");
        assertFalse(status.getBoolean("enabled"));
        assertFalse(status.getBoolean("btOn"));
    }

    @Test
    public void batteryExemptionIsAskedOnlyWhenMissing() throws Exception {
        WebPage page = WebPage.launch();
        assertFalse(page.call("TorlavelAutoConnect", "requestBatteryExemption", "{}").getJSONObject("data").getBoolean("already"));
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:com.torlavel.app", asked.getDataString());

        ShadowPowerManager power = shadowOf(app.getSystemService(PowerManager.class));
        power.setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(page.call("TorlavelAutoConnect", "requestBatteryExemption", "{}").getJSONObject("data").getBoolean("already"));
        assertTrue(page.call("TorlavelAutoConnect", "status", "{}").getJSONObject("data").getBoolean("batteryExempt"));
    }

    @Test
    public void keepAliveRunsLinkServiceWithItsNotificationAndWakeLock() throws Exception {
        WebPage page = WebPage.launch();
        page.call("TorlavelAutoConnect", "keepAlive", "{\"on\":true,\"awake\":true,\"text\":\"주행 기록 중\"}");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TorlavelAutoConnectPlugin.LinkService.class.getName(), started.getComponent().getClassName());
        ServiceController<TorlavelAutoConnectPlugin.LinkService> service =
                Robolectric.buildService(TorlavelAutoConnectPlugin.LinkService.class, started).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("주행 기록 중", n.extras.getString(Notification.EXTRA_TEXT));
        JSONObject status = page.call("TorlavelAutoConnect", "status", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("keepAlive"));
        assertTrue(status.getBoolean("cpuAwake"));

        page.call("TorlavelAutoConnect", "keepAlive", "{\"on\":false}");
        // Turning it off must stop the same service component.
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        // The flags are checked only after the service is destroyed.
        service.destroy();
        status = page.call("TorlavelAutoConnect", "status", "{}").getJSONObject("data");
        assertFalse(status.getBoolean("keepAlive"));
        assertFalse(status.getBoolean("cpuAwake"));
    }

    @Test
    public void scanHitInTheBackgroundStartsTheStartupCheckOncePer30Seconds() throws Exception {
        webSideAway();
        // No addresses: no service started and no wake recorded.
        scanHit();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, lastWake());

        scanHit("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02");
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(TorlavelStartupCheck.class.getName(), check.getComponent().getClassName());
        // Only the first of the two results is used, passed as the addr extra.
        assertEquals("AA:BB:CC:DD:EE:01", check.getStringExtra("addr"));
        long first = lastWake();
        assertTrue(first > 0);

        scanHit("AA:BB:CC:DD:EE:01");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(first, lastWake());

        // Once 30 s have passed the next hit wakes again.
        app.getSharedPreferences("torlavel_autoconnect", Context.MODE_PRIVATE).edit()
                .putLong("last_wake_ms", first - 30_000L).commit();
        // The stored time is now 30 000 ms before the first wake. For example, first at T and this
        // hit at T+5 gives 30 005 ms elapsed, so the gate opens again.
        scanHit("AA:BB:CC:DD:EE:01");
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void companionDeviceNearWhileTheAppIsVisibleTellsTheWebSide() throws Exception {
        WebPage page = WebPage.launch();
        // send returns the call id without waiting; the listener's reply is read later with
        // page.reply.
        String listener = page.send("TorlavelAutoConnect", "addListener", "{\"eventName\":\"dongleNearby\"}");
        // onDeviceAppeared is called directly on a built service, as the system would on presence.
        Robolectric.buildService(TorlavelCompanionService.class).create().get().onDeviceAppeared("AA:BB:CC:DD:EE:01");
        assertTrue(page.reply(listener).getBoolean("success"));
        assertNull(shadowOf(app).getNextStartedService());

        // Paused, but the web side was alive less than 12 s ago: still only the event.
        page.controller.pause();
        // Wipes the stored times so the second appearance starts from empty preferences.
        app.getSharedPreferences("torlavel_autoconnect", Context.MODE_PRIVATE).edit().clear().commit();
        Robolectric.buildService(TorlavelCompanionService.class).create().get().onDeviceAppeared("AA:BB:CC:DD:EE:01");
        assertTrue(page.reply(listener).getBoolean("success"));
        assertNull(shadowOf(app).getNextStartedService());
        // A non-negative lastSeenAgoMs shows that the appearance was recorded.
        assertTrue(page.call("TorlavelAutoConnect", "status", "{}").getJSONObject("data").getLong("lastSeenAgoMs") >= 0);

        // Once the activity is gone nothing reaches the web side, and the caller is told so.
        page.controller.stop().destroy();
        assertFalse(TorlavelAutoConnectPlugin.notifyNearby());
    }

    @Test
    public void startupCheckSpeaksThenStopsAndShowsInStatus() throws Exception {
        Intent start = new Intent(app, TorlavelStartupCheck.class).putExtra("addr", "AA:BB:CC:DD:EE:01");
        ServiceController<TorlavelStartupCheck> check =
                Robolectric.buildService(TorlavelStartupCheck.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(check.get()).getLastForegroundNotification());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("차가 가까이 있어요", shadowOf(tts).getLastSpokenText());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(check.get()).isStoppedBySelf());

        // spokeAgoMs comes from lastSpokenAt; the 60 000 ms bound leaves room for a slow test run.
        long spokeAgo = WebPage.launch().call("TorlavelAutoConnect", "status", "{}").getJSONObject("data").getLong("spokeAgoMs");
        assertTrue(spokeAgo >= 0 && spokeAgo < 60_000);
    }

    @Test
    public void startupCheckStopsWhenSpeechCannotStart() {
        ServiceController<TorlavelStartupCheck> check = Robolectric.buildService(TorlavelStartupCheck.class,
                new Intent(app, TorlavelStartupCheck.class)).create().startCommand(0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertNull(shadowOf(tts).getLastSpokenText());
        assertTrue(shadowOf(check.get()).isStoppedBySelf());
    }
}
