/*
 * Stand-in for the phone's Wi-Fi hardware, which Robolectric does not have: a Robolectric shadow of
 * WifiManager that plays the local-only hotspot. startLocalOnlyHotspot answers onStarted on the
 * given handler with a reservation whose SoftApConfiguration holds a fresh SSID, passphrase and
 * the 2.4 GHz band; closing that reservation ends the hotspot. No radio is involved.
 * robolectric.properties installs it for the start example and the tests.
 */
package com.torlavel.stubs;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowLocalOnlyHotspot extends ShadowWifiManager {
  private static final String LETTERS = "abcdefghijkmnpqrstuvwxyz23456789";
  private static final SecureRandom RANDOM = new SecureRandom();
  private static volatile boolean running;

  @RealObject private WifiManager wifiManager;

  /** Whether a hotspot is up: started and its reservation not yet closed. */
  public static boolean isRunning() { return running; }

  @Implementation
  protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
    SoftApConfiguration config = new SoftApConfiguration.Builder()
        .setSsid("AndroidShare_" + (1000 + RANDOM.nextInt(9000)))
        .setPassphrase(randomText(10), SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
        .setBand(SoftApConfiguration.BAND_2GHZ)
        .build();
    WifiManager.LocalOnlyHotspotReservation reservation =
        wifiManager.new LocalOnlyHotspotReservation(config);
    running = true;
    new Handler(handler != null ? handler.getLooper() : Looper.getMainLooper())
        .post(() -> callback.onStarted(reservation));
  }

  /** LocalOnlyHotspotReservation.close() ends the hotspot through this. */
  @Implementation
  protected void stopLocalOnlyHotspot() {
    running = false;
  }

  private static String randomText(int length) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < length; i++) b.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
    return b.toString();
  }
}
