package com.torlavel.app;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads incoming payment notifications from card/bank apps. Needs the user to
 * grant Notification Access in system settings.
 *
 * When a matching notification arrives we extract (pkg, title, text, ts) and
 * append it to a small persistent queue in SharedPreferences for the JS side.
 *
 * Matching is a heuristic: the package name must contain one of the known
 * substrings, and the text must contain an amount followed by 원 (won) plus
 * at least one transactional keyword.
 */
public class TorlavelNotifyReader extends NotificationListenerService {
  private static final String PREFS = "CapacitorStorage"; // matches Capacitor Preferences namespace
  private static final String KEY = "torlavel_notif_queue";
  /**
   * Once the queue grows past this size, the oldest entries are dropped.
   */
  private static final int MAX = 120;

  // Package name substrings of the card/bank/pay apps we know about. Cheap
  // pre-filter so we never even look at notifications from random apps.
  private static final String[] SENDERS = {
    "shinhan", "kbcard", "kbstar", "samsungcard", "hyundaicard",
    "lottecard", "hanacard", "wooricard", "nhcard", "bccard",
    "citicard", "kakaobank", "kbbank", "shinhanbank", "wooribank",
    "nhbank", "ibk", "kebhana", "kakaopay", "naverpay", "tossbank",
    // broader tokens
    "viva.republica", "payco", "card", "pay", "bank",
  };

  private boolean isPaymentApp(String pkg) {
    if (pkg == null) return false;
    String p = pkg.toLowerCase();
    // The app's own notifications are excluded before any token is checked.
    if (p.startsWith("com.torlavel")) return false;
    // Broad tokens such as "pay" and "bank" match any package that contains them.
    for (String s : SENDERS) if (p.contains(s)) return true;
    return false;
  }

  private boolean looksLikePayment(String text) {
    // Texts shorter than 6 characters are rejected outright.
    if (text == null || text.length() < 6) return false;
    // require money-shaped numbers (won) — the core signal of a payment
    boolean hasMoney = text.matches("(?s).*\\d{1,3}(,\\d{3})+\\s*원.*") || text.matches("(?s).*\\d{4,}\\s*원.*");
    if (!hasMoney) return false;
    // and at least one transactional keyword, to cut promo noise.
    return text.contains("승인") || text.contains("결제") || text.contains("사용")
        || text.contains("출금") || text.contains("체크") || text.contains("일시불")
        || text.contains("할부") || text.contains("취소");
  }

  @Override public void onNotificationPosted(StatusBarNotification sbn) {
    if (sbn == null) return;
    try {
      String pkg = sbn.getPackageName();
      if (!isPaymentApp(pkg)) return;

      Notification n = sbn.getNotification();
      if (n == null || n.extras == null) return;
      Bundle extras = n.extras;
      String title = str(extras.getCharSequence(Notification.EXTRA_TITLE));
      String body  = str(extras.getCharSequence(Notification.EXTRA_TEXT));
      // Fall back to bigText when the regular text is empty.
      if (body.isEmpty()) {
        body = str(extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
      }
      String all = (title + " " + body).trim();
      if (!looksLikePayment(all)) return;

      JSONObject o = new JSONObject();
      o.put("pkg", pkg);
      o.put("title", title);
      o.put("text", body);
      // When the system reports 0 or less, the current time is used instead, so the minute bucket
      // used for dedupe stays meaningful.
      o.put("ts", sbn.getPostTime() > 0 ? sbn.getPostTime() : System.currentTimeMillis());
      push(o);
    } catch (Throwable t) {
      // Never let a single notification crash the listener.
    }
  }

  @Override public void onNotificationRemoved(StatusBarNotification sbn) { /* no-op */ }

  private String str(CharSequence cs) {
    return cs == null ? "" : cs.toString().trim();
  }

  private void push(JSONObject item) {
    try {
      Context ctx = getApplicationContext();
      SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String raw = sp.getString(KEY, "[]");
      JSONArray arr;
      // A stored queue that fails to parse is replaced by an empty one, so the old entries are
      // lost on this write.
      try { arr = new JSONArray(raw); } catch (Throwable t) { arr = new JSONArray(); }
      // dedupe by text within the same minute
      String key = item.optString("text") + "|" + (item.optLong("ts") / 60000);
      for (int i = 0; i < arr.length(); i++) {
        JSONObject e = arr.optJSONObject(i);
        if (e == null) continue;
        String ke = e.optString("text") + "|" + (e.optLong("ts") / 60000);
        if (ke.equals(key)) return;
      }
      arr.put(item);
      while (arr.length() > MAX) arr.remove(0);
      sp.edit().putString(KEY, arr.toString()).apply();
    } catch (Throwable ignored) {}
  }
}
