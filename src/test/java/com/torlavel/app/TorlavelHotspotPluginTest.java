/*
 * Tests TorlavelHotspot. start takes base64 firmware, brings up a local-only hotspot through the
 * ShadowLocalOnlyHotspot stub and serves the bytes over HTTP on port 8321 at /fw.bin; the test
 * fetches them over loopback. The tests also cover the order of input checks, the
 * NEARBY_WIFI_DEVICES permission, the servedCount in status, that a rejected restart leaves the
 * running server alone, and that stop takes down both the hotspot and the server.
 */
package com.torlavel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.torlavel.stubs.ShadowLocalOnlyHotspot;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TorlavelHotspotPluginTest {
    /**
     * A non-constant pattern (i*31 wraps into a byte), so a shifted or truncated body fails the
     * array comparison.
     */
    private static byte[] firmware(int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 31);
        return b;
    }

    private static String startOptions(byte[] fw) {
        return "{\"fileBase64\":\"" + Base64.getEncoder().encodeToString(fw) + "\"}";
    }

    /** Fetches path from the firmware server over loopback; returns the whole response. */
    private static byte[] fetch(String path) throws IOException {
        // readAllBytes returns only when the server closes the connection, so the whole response,
        // headers and body, comes back.
        try (Socket s = new Socket("127.0.0.1", 8321)) {
            s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: car\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            return s.getInputStream().readAllBytes();
        }
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
    }

    @Test
    public void startServesTheFirmwareUntilStop() throws Exception {
        WebPage page = WebPage.launch();
        grant();
        // 100 000 bytes is accepted while 99 999 is refused, so 100 000 is the smallest size these
        // tests find allowed.
        byte[] fw = firmware(100_000);
        JSONObject r = page.call("TorlavelHotspot", "start", startOptions(fw)).getJSONObject("data");
        assertTrue(ShadowLocalOnlyHotspot.isRunning());
        assertTrue(r.getString("ssid").startsWith("AndroidShare_"));
        assertEquals(10, r.getString("password").length());
        // The URL is built from the reported ip, the fixed port 8321 and /fw.bin.
        assertEquals("http://" + r.getString("ip") + ":8321/fw.bin", r.getString("url"));
        assertEquals(100_000, r.getInt("size"));
        assertEquals(1, r.getInt("band"));
        assertTrue(r.getBoolean("has2g"));
        assertFalse(r.getBoolean("asked2g"));

        byte[] got = fetch("/fw.bin");
        assertTrue(new String(got, 0, 15, StandardCharsets.UTF_8).startsWith("HTTP/1.1 200 OK"));
        // The body is compared at the tail of the response because the headers come first.
        assertArrayEquals(fw, Arrays.copyOfRange(got, got.length - fw.length, got.length));
        // Any other path gets a 404.
        assertTrue(new String(fetch("/index.html"), StandardCharsets.UTF_8).startsWith("HTTP/1.1 404"));
        JSONObject status = null;
        // servedCount can lag behind the fetch, so status is polled up to 100 × 20 ms.
        for (int i = 0; i < 100; i++) {
            status = page.call("TorlavelHotspot", "status", "{}").getJSONObject("data");
            if (status.getInt("servedCount") == 1) break;
            Thread.sleep(20);
        }
        assertEquals(1, status.getInt("servedCount"));
        assertTrue(status.getBoolean("hotspotOn"));

        // A too-small image is refused, and the running server keeps serving the firmware.
        assertFalse(page.call("TorlavelHotspot", "start", startOptions(firmware(99_999))).getBoolean("success"));
        got = fetch("/fw.bin");
        assertArrayEquals(fw, Arrays.copyOfRange(got, got.length - fw.length, got.length));

        assertTrue(page.call("TorlavelHotspot", "stop", "{}").getJSONObject("data").getBoolean("ok"));
        assertFalse(ShadowLocalOnlyHotspot.isRunning());
        status = page.call("TorlavelHotspot", "status", "{}").getJSONObject("data");
        assertFalse(status.getBoolean("hotspotOn"));
        assertFalse(status.getBoolean("serverOn"));
    }

    @Test
    public void startRejectsMissingOrBadFirmwareAndAMissingPermission() throws Exception {
        WebPage page = WebPage.launch();
        // Ordered the way start checks its input: no data, undecodable base64 ("A" alone is too
        // short to decode), too small with the size in the message, and only then the missing
        // permission. Messages are matched by prefix.
        String[][] cases = {
            {"{}", "펌웨어 데이터가 없습니다"},
            {"{\"fileBase64\":\"A\"}", "펌웨어 데이터를 읽지 못했습니다"},
            {startOptions(firmware(99_999)), "펌웨어가 너무 작습니다 (99999 바이트)"},
            {startOptions(firmware(100_000)), "주변 기기(WiFi) 권한이 필요해요"},
        };
        for (String[] c : cases) {
            JSONObject r = page.call("TorlavelHotspot", "start", c[0]);
            assertFalse(r.getBoolean("success"));
            assertTrue(r.toString(), r.getJSONObject("error").getString("message").startsWith(c[1]));
        }
        // None of the rejected calls may leave a hotspot running.
        assertFalse(ShadowLocalOnlyHotspot.isRunning());
    }

    @Test
    public void permissionIsReportedAndAsked() throws Exception {
        WebPage page = WebPage.launch();
        // Without the permission isSupported is false and gives the permission message as its
        // reason, and requestPermission reports that it asked; after the grant both report true.
        JSONObject s = page.call("TorlavelHotspot", "isSupported", "{}").getJSONObject("data");
        assertFalse(s.getBoolean("supported"));
        assertEquals("주변 기기(WiFi) 권한이 필요해요", s.getString("reason"));
        JSONObject asked = page.call("TorlavelHotspot", "requestPermission", "{}").getJSONObject("data");
        assertFalse(asked.getBoolean("granted"));
        assertTrue(asked.getBoolean("asked"));
        grant();
        assertTrue(page.call("TorlavelHotspot", "isSupported", "{}").getJSONObject("data").getBoolean("supported"));
        assertTrue(page.call("TorlavelHotspot", "requestPermission", "{}").getJSONObject("data").getBoolean("granted"));
    }
}
