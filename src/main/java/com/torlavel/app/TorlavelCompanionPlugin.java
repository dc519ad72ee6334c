/*
 * Registers the phone with a Bluetooth LE device advertising SVC_UUID through the system
 * companion-device chooser, and manages presence observation for stored associations. associate()
 * stores one pending call, arms a 60-second timeout and asks CompanionDeviceManager for a match,
 * then launches the chooser from the activity. The choice arrives in handleOnActivityResult, which
 * extracts the address, stores it under KEY_ADDR and starts observing presence. Every completion
 * path goes through finishAssociate, which settles the pending call at most once. status(),
 * refresh() and forget() walk the current association list.
 */
package com.torlavel.app;

import android.app.Activity;
import android.companion.AssociationInfo;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

/**
 * Registering REQ_ASSOCIATE makes the bridge route the chooser's activity result to
 * handleOnActivityResult.
 */
@CapacitorPlugin(name = "TorlavelCompanion", requestCodes = TorlavelCompanionPlugin.REQ_ASSOCIATE)
public class TorlavelCompanionPlugin extends Plugin {
    private static final String SVC_UUID = "12345678-1234-1234-1234-123456789abc";
    private static final String PREF = "torlavel_autoconnect";
    private static final String KEY_ADDR = "companion_addr";
    static final int REQ_ASSOCIATE = 0xCB01;
    private static final long ASSOCIATE_TIMEOUT_MS = 60000;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Non-null while one association request is in flight. associate() rejects a second request
     * while it is set.
     */
    private volatile PluginCall pendingAssociate;
    private Runnable associateTimeout;

    /**
     * Null below Android O or when the service lookup throws, so every caller must check for null.
     */
    private CompanionDeviceManager cdm() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
        try { return (CompanionDeviceManager) getContext().getSystemService(Context.COMPANION_DEVICE_SERVICE); }
        catch (Exception e) { return null; }
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject r = new JSObject();
        boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && cdm() != null;
        r.put("supported", supported);
        r.put("sdk", Build.VERSION.SDK_INT);
        r.put("canObserve", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S);
        int count = 0; String addr = null;
        if (supported) {
            // Only the first association's address is reported, even when count is greater than 1.
            try { List<String> ds = cdm().getAssociations();
                  count = ds == null ? 0 : ds.size();
                  if (count > 0) addr = ds.get(0); }
            catch (Exception ignored) {}
        }
        r.put("count", count); r.put("associated", count > 0); r.put("address", addr);
        call.resolve(r);
    }

    @PluginMethod
    public void associate(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { call.reject("안드로이드 8.0 이상이 필요해요"); return; }
        CompanionDeviceManager m = cdm();
        if (m == null) { call.reject("이 기기는 동반기기 등록을 지원하지 않아요"); return; }
        Activity act = getActivity();
        if (act == null) { call.reject("화면이 없어 등록 창을 띄울 수 없어요"); return; }
        if (pendingAssociate != null) { call.reject("이미 등록 창이 떠 있어요. 그 창을 먼저 닫아 주세요"); return; }
        // The pending call and timeout are set before the request is built, so a failure anywhere
        // later still settles the call, through the catch, the callbacks or the timeout.
        pendingAssociate = call;
        armTimeout();
        try {
            android.bluetooth.le.ScanFilter sf = new android.bluetooth.le.ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString(SVC_UUID)).build();
            BluetoothLeDeviceFilter filter = new BluetoothLeDeviceFilter.Builder()
                    .setScanFilter(sf).build();
            AssociationRequest req = new AssociationRequest.Builder()
                    .addDeviceFilter(filter).setSingleDevice(true).build();
            // Callbacks run on the main-thread handler. The chooser's outcome comes back through
            // handleOnActivityResult, not through this callback.
            m.associate(req, new CompanionDeviceManager.Callback() {
                @Override public void onDeviceFound(IntentSender chooser) {
                    try { act.startIntentSenderForResult(chooser, REQ_ASSOCIATE, null, 0, 0, 0); }
                    catch (Exception e) { finishAssociate(false, "등록 창을 열지 못했어요: " + e.getMessage(), null); }
                }
                @Override public void onFailure(CharSequence error) {
                    finishAssociate(false, "기기를 찾지 못했어요" + (error != null ? " (" + error + ")" : ""), null);
                }
            }, main);
        } catch (Exception e) {
            finishAssociate(false, "등록 요청 실패: " + e.getMessage(), null);
        }
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_ASSOCIATE) return;
        // A cancelled chooser, or a missing result intent, rejects the call. On success the call
        // resolves even when no address could be extracted; in that case nothing is stored or
        // observed.
        if (resultCode != Activity.RESULT_OK || data == null) {
            finishAssociate(false, "등록을 취소했어요", null); return;
        }
        String addr = extractAddress(data);
        if (addr != null) {
            try {
                getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE)
                        .edit().putString(KEY_ADDR, addr).apply();
            } catch (Exception ignored) {}
            observe(addr);
        }
        finishAssociate(true, null, addr);
    }

    /**
     * On TIRAMISU and later it reads the AssociationInfo extra first. Otherwise, or if that yields
     * nothing, EXTRA_DEVICE may hold a BluetoothDevice or a ScanResult, and the address comes from
     * whichever it is. Any other type gives null.
     */
    private String extractAddress(Intent data) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                AssociationInfo info = data.getParcelableExtra(
                        "android.companion.extra.ASSOCIATION", AssociationInfo.class);
                if (info != null && info.getDeviceMacAddress() != null)
                    return info.getDeviceMacAddress().toString();
            }
        } catch (Exception ignored) {}
        try {
            Object d = data.getParcelableExtra(CompanionDeviceManager.EXTRA_DEVICE);
            if (d instanceof android.bluetooth.BluetoothDevice)
                return ((android.bluetooth.BluetoothDevice) d).getAddress();
            if (d instanceof android.bluetooth.le.ScanResult)
                return ((android.bluetooth.le.ScanResult) d).getDevice().getAddress();
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Presence observation exists only from Android S on. Below that, or for a null address, this
     * does nothing without reporting it.
     */
    private void observe(String addr) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || addr == null) return;
        try { cdm().startObservingDevicePresence(addr); } catch (Exception ignored) {}
    }

    /**
     * "count" is the number of associations visited. Below Android S, observe() does nothing, so
     * it can be nonzero even though nothing was started.
     */
    @PluginMethod
    public void refresh(PluginCall call) {
        JSObject r = new JSObject(); int done = 0;
        try {
            CompanionDeviceManager m = cdm();
            if (m != null) { List<String> ds = m.getAssociations();
                if (ds != null) for (String a : ds) { observe(a); done++; } }
        } catch (Exception ignored) {}
        r.put("ok", true); r.put("count", done);
        call.resolve(r);
    }

    /**
     * For each association it stops observation and disassociates, ignoring per-device errors so
     * one failure does not skip the rest. It then removes the stored address and always resolves
     * ok.
     */
    @PluginMethod
    public void forget(PluginCall call) {
        try {
            CompanionDeviceManager m = cdm();
            if (m != null) { List<String> ds = m.getAssociations();
                if (ds != null) for (String a : ds) {
                    try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) m.stopObservingDevicePresence(a); } catch (Exception ignored) {}
                    try { m.disassociate(a); } catch (Exception ignored) {}
                } }
            getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(KEY_ADDR).apply();
        } catch (Exception ignored) {}
        JSObject r = new JSObject(); r.put("ok", true); call.resolve(r);
    }

    /**
     * Cancels any earlier timeout before posting a new one, so only one timeout runnable is ever
     * queued.
     */
    private synchronized void armTimeout() {
        cancelTimeout();
        associateTimeout = new Runnable() {
            @Override public void run() {
                finishAssociate(false, "시간이 지나도 등록 결과가 오지 않았어요. 다시 해보세요", null);
            }
        };
        main.postDelayed(associateTimeout, ASSOCIATE_TIMEOUT_MS);
    }
    /**
     * Not synchronized itself. It is called only from the two synchronized methods.
     */
    private void cancelTimeout() {
        if (associateTimeout != null) { main.removeCallbacks(associateTimeout); associateTimeout = null; }
    }

    /**
     * Takes and clears the pending call before settling it, so a late second signal finds null and
     * returns. For example, if the timeout fires at 60000 ms and the user picks a device
     * afterwards, the address is still stored and observed, but the call has already been
     * rejected.
     */
    private synchronized void finishAssociate(boolean ok, String err, String addr) {
        cancelTimeout();
        PluginCall c = pendingAssociate; pendingAssociate = null;
        if (c == null) return;
        if (!ok) { c.reject(err == null ? "등록 실패" : err); return; }
        JSObject r = new JSObject(); r.put("ok", true); r.put("address", addr);
        c.resolve(r);
    }
}
