package com.torlavel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the host's and the web page's part: the launcher starts MainActivity on a phone that has a
 * WebView, and the page calls the plugins through Capacitor's message handler by their names.
 */
final class WebPage {
    private static int nextCallback;
    final ActivityController<MainActivity> controller;
    final WebView webView;
    private String taken;

    private WebPage(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.webView = controller.get().getBridge().getWebView();
    }

    /** Starts the app as the launcher does. */
    static WebPage launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return new WebPage(Robolectric.buildActivity(MainActivity.class, launcher).setup());
    }

    /** Sends {callbackId, pluginId, methodName, options} and returns the reply. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        return reply(send(plugin, method, options));
    }

    /** Sends the call without waiting; returns its callbackId. */
    String send(String plugin, String method, String options) throws Exception {
        String id = "cb" + (++nextCallback);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
                .postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
                        .put("methodName", method).put("options", new JSONObject(options)).toString());
        return id;
    }

    /** Waits for the next reply to callbackId id: window.Capacitor.fromNative({...}). */
    JSONObject reply(String id) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Each reply is a new string, so one that was already taken is told apart by identity.
            if (js != taken && js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                taken = js;
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + id);
    }
}
