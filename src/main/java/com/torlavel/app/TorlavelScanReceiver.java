package com.torlavel.app;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Receives the background BLE scan's hits, which TorlavelAutoConnectPlugin.arm() registered with
 * the action com.torlavel.app.DONGLE_FOUND, and hands the first device to the same wake handling
 * as a companion device appearing.
 */
public class TorlavelScanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ArrayList<ScanResult> results =
                intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        // A delivery without a scan result (an error code alone) is no wake.
        if (results == null || results.isEmpty()) return;
        TorlavelCompanionService.handleAppeared(context, results.get(0).getDevice().getAddress());
    }
}
