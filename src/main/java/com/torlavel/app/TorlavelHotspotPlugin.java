package com.torlavel.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Serves the firmware over a temporary Android LocalOnlyHotspot.
 *
 * The phone itself becomes the hotspot and serves the firmware bytes at
 * http://<phone>:8321/fw.bin .
 *
 * Routes:
 *   GET  /fw.bin   → firmware binary
 *   ANY  *         → 404
 */
@CapacitorPlugin(name = "TorlavelHotspot")
public class TorlavelHotspotPlugin extends Plugin {

  private static final int PORT = 8321;
  private static final String PATH = "/fw.bin";

  private WifiManager.LocalOnlyHotspotReservation reservation;
  private ServerSocket serverSocket;
  private Thread serverThread;
  // Runs the hotspot callbacks, since onStarted may wait up to 3 s for the AP address.
  private HandlerThread callbackThread;
  /**
   * Volatile because the server thread reads it on each request while start() and stop() replace
   * it.
   */
  private volatile byte[] payload;
  /**
   * Counts only responses whose body was fully written. It is reset to 0 each time the server
   * starts.
   */
  private volatile int servedCount = 0;
  // Band bitmask the framework reported in onStarted(), -1 when unknown.
  private volatile int lastBand = -1;
  /**
   * Reset to false on each start() and reported as asked2g.
   */
  private volatile boolean askedTwoG = false;

  // ── Permissions ───────────────────────────────────────────────────────

  @PluginMethod
  public void isSupported(PluginCall call) {
    JSObject r = new JSObject();
    boolean ok = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    boolean perm = hasNeededPermission();
    r.put("supported", ok && perm);
    r.put("sdk", Build.VERSION.SDK_INT);
    r.put("hasPermission", perm);
    // The reason is empty only when both the SDK and permission checks pass.
    r.put("reason", !ok ? "안드로이드 8.0 이상이 필요해요"
                       : !perm ? "주변 기기(WiFi) 권한이 필요해요" : "");
    call.resolve(r);
  }

  private boolean hasNeededPermission() {
    Context ctx = getContext();
    // From API 33 the hotspot needs NEARBY_WIFI_DEVICES. Older versions need fine location
    // instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return ctx.checkSelfPermission(android.Manifest.permission.NEARBY_WIFI_DEVICES)
          == PackageManager.PERMISSION_GRANTED;
    }
    return ctx.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  @PluginMethod
  public void requestPermission(PluginCall call) {
    if (hasNeededPermission()) {
      JSObject r = new JSObject(); r.put("granted", true); call.resolve(r); return;
    }
    String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? new String[] { android.Manifest.permission.NEARBY_WIFI_DEVICES }
        : new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION };
    try {
      // Resolves right away with granted=false and asked=true without waiting for the user's
      // answer, so callers must check again afterwards.
      getActivity().requestPermissions(perms, 9481);
    } catch (Exception ignored) {}
    JSObject r = new JSObject();
    r.put("granted", false);
    r.put("asked", true);
    call.resolve(r);
  }

  // ── The serving itself ────────────────────────────────────────────────

  /** Start hotspot + server in one call.
   *  Caller passes the firmware as base64.
   *  Resolves with { ssid, password, ip, url, size, band, has2g, asked2g }. */
  @PluginMethod
  public void start(PluginCall call) {
    String b64 = call.getString("fileBase64");
    if (b64 == null || b64.length() == 0) {
      call.reject("펌웨어 데이터가 없습니다"); return;
    }
    byte[] data;
    try {
      data = Base64.decode(b64, Base64.DEFAULT);
    } catch (Exception e) {
      call.reject("펌웨어 데이터를 읽지 못했습니다: " + e.getMessage()); return;
    }
    // Anything under 100 000 bytes is rejected as not a firmware image, and a running server keeps
    // what it serves.
    if (data == null || data.length < 100_000) {
      call.reject("펌웨어가 너무 작습니다 (" + (data != null ? data.length : 0) + " 바이트)");
      return;
    }
    payload = data;

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      call.reject("안드로이드 8.0 이상이 필요해요"); return;
    }
    if (!hasNeededPermission()) {
      call.reject("주변 기기(WiFi) 권한이 필요해요 — 허용 후 다시 시도해주세요");
      return;
    }

    // Always start fresh — close any existing reservation/server.
    stopServer();
    closeHotspot();

    Context app = getContext().getApplicationContext();
    WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    if (wm == null) { call.reject("WiFi 를 쓸 수 없습니다"); return; }

    try {
      final WifiManager.LocalOnlyHotspotCallback cb = new WifiManager.LocalOnlyHotspotCallback() {
        @Override
        public void onStarted(WifiManager.LocalOnlyHotspotReservation res) {
          // Kept so that closeHotspot() can release it. status() reports hotspotOn from it.
          reservation = res;
          String ssid = null;
          String pass = null;
          try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
              SoftApConfiguration c = res.getSoftApConfiguration();
              if (c != null) {
                ssid = c.getSsid();
                pass = c.getPassphrase();
                lastBand = readBand(c);
              }
            }
            if (ssid == null) {
              @SuppressWarnings("deprecation")
              WifiConfiguration c = res.getWifiConfiguration();
              if (c != null) { ssid = c.SSID; pass = c.preSharedKey; }
            }
          } catch (Exception ignored) {}

          if (ssid == null) {
            closeHotspot();
            call.reject("핫스팟 정보를 읽지 못했습니다");
            return;
          }
          ssid = trimQuotes(ssid);
          if (pass != null) pass = trimQuotes(pass);

          // Retry briefly while only the default address is found;
          // 12 × 250 ms = 3 s worst case.
          String ip = null;
          for (int i = 0; i < 12; i++) {
            ip = findHotspotIp();
            // findHotspotIp returns the default address when no interface matches, so that value
            // counts as not yet final. After 12 tries it is accepted.
            if (ip != null && !ip.equals("192.168.43.1")) break;
            try { Thread.sleep(250); } catch (InterruptedException ignored) {}
          }
          if (ip == null) ip = "192.168.43.1";

          try {
            // The server starts only once the hotspot is up. If binding port 8321 fails, the
            // hotspot is closed again.
            startServer();
          } catch (IOException e) {
            closeHotspot();
            call.reject("파일 서버를 띄우지 못했습니다: " + e.getMessage());
            return;
          }

          JSObject r = new JSObject();
          r.put("ssid", ssid);
          r.put("password", pass == null ? "" : pass);
          r.put("ip", ip);
          r.put("url", "http://" + ip + ":" + PORT + PATH);
          r.put("size", payload.length);
          // The band we got; bit 0 means 2.4 GHz, unknown counts as 2.4 GHz.
          r.put("band", lastBand);
          // True when the band is unknown or bit 0 is set. For example, band 3 gives true and band
          // 2 gives false.
          r.put("has2g", lastBand < 0 || (lastBand & 1) != 0);
          r.put("asked2g", askedTwoG);
          call.resolve(r);
        }

        @Override
        public void onFailed(int reason) {
          String why;
          switch (reason) {
            case ERROR_NO_CHANNEL: why = "쓸 수 있는 채널이 없어요 (WiFi 를 껐다 켜보세요)"; break;
            case ERROR_INCOMPATIBLE_MODE: why = "지금 다른 WiFi 기능과 겹쳐요"; break;
            case ERROR_TETHERING_DISALLOWED: why = "이 폰에서 테더링이 막혀 있어요 (통신사·회사 정책)"; break;
            default: why = "핫스팟을 켜지 못했어요 (코드 " + reason + ")";
          }
          // Codes without their own message fall through to the generic text, which includes the
          // raw number.
          call.reject(why);
        }

        @Override public void onStopped() {
          // The system ended the hotspot, so the server is closed too. The payload is kept.
          stopServer();
          reservation = null;
        }
      };

      askedTwoG = false;

      // Callbacks run on callbackThread, off the main thread. The call is resolved or rejected
      // later, from onStarted or onFailed.
      if (callbackThread == null) {
        callbackThread = new HandlerThread("torlavel-hotspot");
        callbackThread.start();
      }
      wm.startLocalOnlyHotspot(cb, new Handler(callbackThread.getLooper()));
    } catch (SecurityException se) {
      call.reject("권한이 없어요 — 위치 권한을 허용해주세요");
    } catch (Exception e) {
      call.reject("핫스팟 시작 실패: " + e.getMessage());
    }
  }

  /** Reports whether the hotspot and server are up and how many times the
   *  firmware was served. */
  @PluginMethod
  public void status(PluginCall call) {
    JSObject r = new JSObject();
    r.put("hotspotOn", reservation != null);
    r.put("serverOn", serverSocket != null && !serverSocket.isClosed());
    r.put("servedCount", servedCount);
    call.resolve(r);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    stopServer();
    closeHotspot();
    // Clearing the payload makes any connection that has not yet read it answer 404.
    payload = null;
    JSObject r = new JSObject();
    r.put("ok", true);
    call.resolve(r);
  }

  /**
   * Strips one pair of surrounding quotes, so "\"Car\"" becomes "Car". A lone "\"" is returned
   * unchanged.
   */
  private static String trimQuotes(String s) {
    if (s == null) return null;
    if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
      return s.substring(1, s.length() - 1);
    return s;
  }

  private String findHotspotIp() {
    // Prefer AP-style interfaces, then any wlan* other than wlan0, and fall
    // back to the usual default address.
    String ip = ipOf(new String[]{"ap", "swlan", "softap", "wigig_ap"}, true);
    if (ip != null) return ip;
    ip = ipOf(new String[]{"wlan"}, false);
    if (ip != null) return ip;
    return "192.168.43.1";
  }

  private String ipOf(String[] prefixes, boolean exact) {
    try {
      List<NetworkInterface> ifs = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface nif : ifs) {
        String n = nif.getName() == null ? "" : nif.getName();
        boolean match = false;
        for (String p : prefixes) { if (n.startsWith(p)) { match = true; break; } }
        if (!match) continue;
        if (!exact && n.equals("wlan0")) continue; // wlan0 is the client link, not the AP
        if (!nif.isUp()) continue;
        Enumeration<InetAddress> addrs = nif.getInetAddresses();
        while (addrs.hasMoreElements()) {
          InetAddress a = addrs.nextElement();
          if (a.isLoopbackAddress()) continue;
          String ip = a.getHostAddress();
          // Only IPv4 is returned, since IPv6 addresses contain ':'.
          if (ip != null && !ip.contains(":")) return ip;
        }
      }
    } catch (Exception ignored) {}
    return null;
  }

  // ── Server (minimal blocking HTTP server, single client at a time) ─────

  private void startServer() throws IOException {
    serverSocket = new ServerSocket(PORT);
    serverSocket.setReuseAddress(true);
    servedCount = 0;
    final ServerSocket ss = serverSocket;
    // Serves one client at a time. The loop ends when stopServer() closes ss and accept() throws.
    serverThread = new Thread(() -> {
      while (!ss.isClosed()) {
        try {
          Socket s = ss.accept();
          handle(s);
        } catch (IOException ignored) { break; }
      }
    }, "torlavel-fw-server");
    serverThread.setDaemon(true);
    serverThread.start();
  }

  private void handle(Socket sock) {
    try {
      sock.setSoTimeout(15_000);
      InputStream in = sock.getInputStream();
      // Read just the request line (up to 512 bytes) — that's all we need
      // for the path check.
      ByteArrayOutputStream head = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) != -1) {
        if (b == '\n') break;
        if (b != '\r') head.write(b);
        // Stops once 513 bytes are collected, so longer request lines are cut short before the
        // path check.
        if (head.size() > 512) break;
      }
      String line = head.toString("UTF-8");
      // Skip whatever else is already buffered, bounded to 64 KB.
      try {
        int total = 0;
        // available() covers only bytes already received. Data still in flight is left unread.
        while (in.available() > 0 && total < 64*1024) {
          long n = in.skip(in.available());
          if (n <= 0) break;
          total += (int) n;
        }
      } catch (Exception ignored) {}

      OutputStream out = sock.getOutputStream();
      // A local copy, so a concurrent stop() cannot null the array mid-send.
      byte[] p = payload;
      // The path test is a substring match, so "GET /x/fw.bin?y" is served too.
      if (p == null || !line.startsWith("GET ") || !line.contains(PATH)) {
        String resp = "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
        out.write(resp.getBytes("UTF-8"));
        out.flush();
        return;
      }
      // Headers
      String hdr = "HTTP/1.1 200 OK\r\n"
                 + "Content-Type: application/octet-stream\r\n"
                 + "Content-Length: " + p.length + "\r\n"
                 + "Connection: close\r\n\r\n";
      out.write(hdr.getBytes("UTF-8"));
      // Body in 4 KB chunks
      int off = 0;
      while (off < p.length) {
        int n = Math.min(4096, p.length - off);
        out.write(p, off, n);
        off += n;
      }
      out.flush();
      // Half-close to signal "response done", then drain until the peer
      // closes its side.
      try {
        // Waiting for the peer to close keeps the socket open until the client has read the body.
        // The 20 s timeout bounds the wait.
        sock.shutdownOutput();
        sock.setSoTimeout(20_000);
        byte[] sink = new byte[512];
        while (in.read(sink) >= 0) { /* drain — peer is done */ }
      } catch (Exception ignored) {}
      // Drain errors are swallowed above, so the count still rises when only the drain fails.
      servedCount++;
    } catch (Exception e) {
      // Ignore per-client errors so one bad peer doesn't stop the server.
    } finally {
      try { sock.close(); } catch (Exception ignored) {}
    }
  }

  private void stopServer() {
    // Closing the socket makes the blocked accept() throw, which ends the server thread.
    try { if (serverSocket != null) serverSocket.close(); } catch (Exception ignored) {}
    serverSocket = null;
    serverThread = null;
  }

  private void closeHotspot() {
    try { if (reservation != null) reservation.close(); } catch (Exception ignored) {}
    reservation = null;
  }

  /** Reads SoftApConfiguration.getBand() by reflection. Returns the raw
   *  band bitmask, -1 when it can't be read. */
  private static int readBand(SoftApConfiguration c) {
    try {
      // If getBand cannot be found or invoked, the result is -1, which has2g treats as 2.4 GHz.
      Method m = SoftApConfiguration.class.getMethod("getBand");
      Object v = m.invoke(c);
      if (v instanceof Integer) return (Integer) v;
    } catch (Throwable ignored) {}
    return -1;
  }

  @Override
  protected void handleOnDestroy() {
    stopServer();
    closeHotspot();
    if (callbackThread != null) callbackThread.quitSafely();
  }
}
