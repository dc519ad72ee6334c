/*
 * Tests the TorlavelCompanion association flow against ShadowCompanionDeviceManager. associate is
 * sent without waiting; the test waits for the plugin to register its association callback, feeds
 * it a found device, then answers the chooser through the activity's onActivityResult. It then
 * checks the reply, the companion_addr preference shared with the auto-connect side, the observed
 * presence address, and the status, refresh and forget replies.
 */
package com.torlavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCompanionDeviceManager;

@RunWith(RobolectricTestRunner.class)
public class TorlavelCompanionPluginTest {
    private static final String CAR = "AA:BB:CC:DD:EE:01";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the system manager; it records the association callback, the associations and the
     * address observed for presence.
     */
    private final ShadowCompanionDeviceManager cdm = shadowOf(app.getSystemService(CompanionDeviceManager.class));

    /** Starts associate() and lets the system find the car and open its chooser. */
    private String associate(WebPage page) throws Exception {
        // send returns the call id at once, since the reply comes only after the chooser result.
        String id = page.send("TorlavelCompanion", "associate", "{}");
        // Polls up to 500 × 10 ms, about 5 s, because the callback may not be registered yet when
        // send returns.
        for (int i = 0; i < 500 && cdm.getLastAssociationCallback() == null; i++) Thread.sleep(10);
        // onDeviceFound hands over an IntentSender for a dummy chooser, which the plugin launches
        // for a result.
        cdm.getLastAssociationCallback().onDeviceFound(PendingIntent.getActivity(app, 0,
                new Intent("chooser"), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        return id;
    }

    private static void chooserResult(WebPage page, int resultCode, Intent data) {
        ShadowActivity activity = shadowOf(page.controller.get());
        // Reuses the request code the plugin launched the chooser with, so the result is routed
        // back to it.
        activity.callOnActivityResult(activity.getLastIntentSenderRequest().requestCode, resultCode, data);
    }

    @Test
    public void associateStoresAndObservesTheChosenCar() throws Exception {
        WebPage page = WebPage.launch();
        assertFalse(page.call("TorlavelCompanion", "status", "{}").getJSONObject("data").getBoolean("associated"));
        String call = associate(page);
        // Pins the request code used for the chooser launch.
        assertEquals(0xCB01, shadowOf(page.controller.get()).getLastIntentSenderRequest().requestCode);
        // The association is added before the result arrives, so it already exists when the plugin
        // handles the result; the later status count of 1 relies on it.
        cdm.addAssociation(CAR);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        chooserResult(page, Activity.RESULT_OK,
                new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, adapter.getRemoteDevice(CAR)));

        assertEquals(CAR, page.reply(call).getJSONObject("data").getString("address"));
        assertEquals(CAR, app.getSharedPreferences("torlavel_autoconnect", Context.MODE_PRIVATE).getString("companion_addr", null));
        assertEquals(CAR, cdm.getLastObservingDevicePresenceDeviceAddress());
        JSONObject status = page.call("TorlavelCompanion", "status", "{}").getJSONObject("data");
        assertEquals(1, status.getInt("count"));
        assertEquals(CAR, status.getString("address"));
    }

    @Test
    public void associateRefusesASecondChooserAndReportsCancel() throws Exception {
        WebPage page = WebPage.launch();
        String first = associate(page);
        JSONObject second = page.call("TorlavelCompanion", "associate", "{}");
        assertEquals("이미 등록 창이 떠 있어요. 그 창을 먼저 닫아 주세요", second.getJSONObject("error").getString("message"));
        chooserResult(page, Activity.RESULT_CANCELED, null);
        assertEquals("등록을 취소했어요", page.reply(first).getJSONObject("error").getString("message"));
    }

    @Test
    public void refreshObservesAndForgetDropsEveryAssociation() throws Exception {
        WebPage page = WebPage.launch();
        cdm.addAssociation(CAR);
        app.getSharedPreferences("torlavel_autoconnect", Context.MODE_PRIVATE).edit().putString("companion_addr", CAR).commit();
        assertEquals(1, page.call("TorlavelCompanion", "refresh", "{}").getJSONObject("data").getInt("count"));
        assertEquals(CAR, cdm.getLastObservingDevicePresenceDeviceAddress());

        assertTrue(page.call("TorlavelCompanion", "forget", "{}").getJSONObject("data").getBoolean("ok"));
        assertEquals(0, page.call("TorlavelCompanion", "status", "{}").getJSONObject("data").getInt("count"));
        assertFalse(app.getSharedPreferences("torlavel_autoconnect", Context.MODE_PRIVATE).contains("companion_addr"));
    }
}
