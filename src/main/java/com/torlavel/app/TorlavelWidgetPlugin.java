package com.torlavel.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge → native home-screen widget.
 *
 *  - `refresh()` tells the widget to re-render from the stored data.
 *
 *  - `requestPin()` asks the launcher to pin the widget to the home screen
 *    (Android 8+); reports "unsupported" or "launcher-refused" otherwise.
 *
 *  - `status()` returns whether an instance currently exists and whether
 *    pinning is possible.
 */
@CapacitorPlugin(name = "TorlavelWidget")
public class TorlavelWidgetPlugin extends Plugin {

  /** Ask the widget to re-render from the stored data. */
  @PluginMethod
  public void refresh(PluginCall call) {
    try {
      Context ctx = getContext();
      // An explicit component target delivers only to this receiver, which Android 8+ still allows
      // for manifest receivers.
      Intent force = new Intent(ctx, TorlavelWidget.class);
      force.setAction(TorlavelWidget.ACTION_REFRESH);
      ctx.sendBroadcast(force);
      call.resolve();
    } catch (Exception e) {
      call.reject(e.getMessage());
    }
  }

  /** Current widget presence on the launcher. */
  @PluginMethod
  public void status(PluginCall call) {
    JSObject r = new JSObject();
    try {
      Context ctx = getContext();
      AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
      ComponentName cn = new ComponentName(ctx, TorlavelWidget.class);
      int[] ids = mgr.getAppWidgetIds(cn);
      r.put("installed", ids != null && ids.length > 0);
      // The SDK check short-circuits so isRequestPinAppWidgetSupported, added in Android 8, is
      // never called on older releases.
      r.put("canPin", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          && mgr.isRequestPinAppWidgetSupported());
    } catch (Exception e) {
      // Failures report both as false, so status always resolves and never rejects.
      r.put("installed", false);
      r.put("canPin", false);
    }
    call.resolve(r);
  }

  /** Ask the launcher to pin the widget; gracefully degrade. */
  @PluginMethod
  public void requestPin(PluginCall call) {
    try {
      Context ctx = getContext();
      AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
      boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          && mgr.isRequestPinAppWidgetSupported();
      if (!supported) {
        JSObject out = new JSObject();
        out.put("ok", false);
        out.put("reason", "unsupported");
        call.resolve(out);
        return;
      }
      ComponentName cn = new ComponentName(ctx, TorlavelWidget.class);
      // True only means the launcher accepted the request. Whether the user pinned it shows up
      // later through status().
      boolean asked = mgr.requestPinAppWidget(cn, null, null);
      JSObject out = new JSObject();
      out.put("ok", asked);
      if (!asked) out.put("reason", "launcher-refused");
      call.resolve(out);
    } catch (Exception e) {
      call.reject(e.getMessage());
    }
  }
}
