/*
 * Renders a home-screen widget from a JSON string kept in the "CapacitorStorage" preferences, and
 * turns taps into app launches. The system's update callback and the app's refresh broadcast both
 * end in render, which fills the title, a subtitle with a staleness note and up to four cells.
 * Cell values are either plain text with an optional colour or a countdown to a date. Taps on the
 * root open the launcher activity. Taps on the buttons and matching cells send an ACTION_GO
 * broadcast back to this provider, which stores a navigation marker in the same preferences and
 * then opens the app.
 */
package com.torlavel.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TorlaVel home-screen widget.
 *  - title + subtitle at the top
 *  - up to FOUR stat cells, each with icon + label and a value below ("403원", "D-123")
 *  - data comes as JSON from the app's CapacitorStorage preferences
 *  - widget root → launcher; fuel/home buttons and the parking / engine-oil cells
 *    open their own pages in the app
 */
public class TorlavelWidget extends AppWidgetProvider {
    /** app → widget: re-render every widget instance from the stored data */
    public static final String ACTION_REFRESH = "com.torlavel.app.WIDGET_REFRESH";
    /** widget → app: open the app at the page named in the "go" extra */
    public static final String ACTION_GO = "com.torlavel.app.WIDGET_GO";

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) render(context, mgr, id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call still routes the standard widget broadcasts to onUpdate; only the
        // two custom actions are handled below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (ACTION_REFRESH.equals(action)) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            // A refresh carries no widget ids, so every placed instance of this provider is looked
            // up and re-rendered.
            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, TorlavelWidget.class));
            for (int id : ids) render(context, mgr, id);
        } else if (ACTION_GO.equals(action)) {
            handleGo(context, intent.getStringExtra("go"));
        }
    }

    /** Build the correct tap intent based on the 'go' action. */
    private PendingIntent launchIntent(Context context, String go, int rq) {
        // A null page means a plain app launch. This returns null when the package has no launch
        // intent, and the click is then set with null.
        if (go == null) {
            Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (i == null) return null;
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return PendingIntent.getActivity(context, rq, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // Named pages loop back through this provider instead of opening an activity directly, so
        // handleGo can record the page first. The request codes used by callers differ for each
        // target; with FLAG_UPDATE_CURRENT, a shared code would let a later "go" extra overwrite
        // an earlier one.
        Intent b = new Intent(context, TorlavelWidget.class);
        b.setAction(ACTION_GO);
        b.putExtra("go", go);
        return PendingIntent.getBroadcast(context, rq, b,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Open the app, sharing a one-shot navigate signal through SharedPreferences. */
    private void handleGo(Context context, String page) {
        try {
            SharedPreferences sp = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            // The marker is "page:epochMillis", for example "fuel:" plus the current time, so two
            // taps on the same page still store different values.
            sp.edit().putString("torlavel_widget_action", page + ":" + System.currentTimeMillis()).apply();
        } catch (Exception e) { /* non-fatal: plain open is the fallback */ }
        // The launch is attempted even when writing the marker failed.
        try {
            Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (open != null) {
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(open);
            }
        } catch (Exception e) { /* ignore */ }
    }

    /** Days from today (local) to iso "YYYY-MM-DD"; Long.MIN_VALUE when invalid. */
    private long daysUntil(String iso) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
            // Anything longer than ten characters, such as a timestamp with a time part, is cut to
            // its leading "yyyy-MM-dd" part. A null or unparsable value throws and ends in
            // Long.MIN_VALUE.
            Date d = f.parse(iso.length() > 10 ? iso.substring(0, 10) : iso);
            Calendar a = Calendar.getInstance(); a.setTime(d);
            Calendar b = Calendar.getInstance();
            // Both calendars are set to local midnight so only whole days count. Rounding absorbs
            // the 23- or 25-hour days around clock changes; a target of tomorrow gives 1 and
            // yesterday gives -1.
            for (Calendar c : new Calendar[]{a, b}) {
                c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
            }
            return Math.round((a.getTimeInMillis() - b.getTimeInMillis()) / 86400000d);
        } catch (Exception e) { return Long.MIN_VALUE; }
    }

    /** "N분/시간/일 전 기준" for data older than 5 minutes, else "". */
    private static String agoText(long updatedAt) {
        if (updatedAt <= 0) return "";
        long diff = System.currentTimeMillis() - updatedAt;
        // Data updated 5 minutes ago or less gets no note. For example, 90 minutes gives m = 90
        // and h = 1, so the hour text "1시간 전 기준" is returned.
        if (diff < 5 * 60 * 1000L) return "";
        long m = diff / 60000L;
        if (m < 60) return m + "분 전 기준";
        long h = m / 60;
        if (h < 24) return h + "시간 전 기준";
        return (h / 24) + "일 전 기준";
    }

    private void render(Context context, AppWidgetManager mgr, int widgetId) {
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.torlavel_widget);

        String raw = null;
        try {
            SharedPreferences sp = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            raw = sp.getString("torlavel_widget_data", null);
        } catch (Exception e) { /* ignore */ }

        final int[] nameIds = {R.id.cell1_name, R.id.cell2_name, R.id.cell3_name, R.id.cell4_name};
        final int[] valIds  = {R.id.cell1_value, R.id.cell2_value, R.id.cell3_value, R.id.cell4_value};
        final int[] cellIds = {R.id.cell1, R.id.cell2, R.id.cell3, R.id.cell4};

        // No stored data yet: a placeholder title and hint are shown and all four cells are
        // hidden.
        if (raw == null || raw.trim().isEmpty()) {
            v.setTextViewText(R.id.title, "카버디");
            v.setTextViewText(R.id.subtitle, "앱을 한 번 열어주세요");
            for (int idx = 0; idx < 4; idx++) v.setViewVisibility(cellIds[idx], View.GONE);
        } else {
            try {
                JSONObject o = new JSONObject(raw);
                String vehicle = o.optString("vehicle", "");
                boolean connected = o.optBoolean("connected", false);
                // larger value text when set
                boolean big = o.optBoolean("big", false);
                v.setTextViewText(R.id.title, vehicle.isEmpty() ? "카버디" : vehicle);
                // headline shown under the vehicle name
                String headline = o.optString("headline", "");
                String ago = agoText(o.optLong("updatedAt", 0L));
                String sub = headline;
                // With both parts present they are joined by a middle dot; the subtitle is hidden
                // only when both are empty.
                if (!ago.isEmpty()) sub = headline.isEmpty() ? ago : (headline + " \u00B7 " + ago);
                v.setTextViewText(R.id.subtitle, sub);
                v.setViewVisibility(R.id.subtitle, sub.isEmpty() ? View.GONE : View.VISIBLE);
                // darker when connected with fresh data, dimmer otherwise
                v.setTextColor(R.id.subtitle, (connected && ago.isEmpty()) ? 0xFF5A7A5A : 0xFF8FAD8F);

                JSONArray arr = o.optJSONArray("cells");
                int n = arr == null ? 0 : arr.length();
                for (int idx = 0; idx < 4; idx++) {
                    // At most four cells are shown; extra array entries are ignored and missing
                    // ones hide their slot.
                    if (idx >= n) { v.setViewVisibility(cellIds[idx], View.GONE); continue; }
                    JSONObject c = arr.getJSONObject(idx);
                    String icon = c.optString("icon", "");
                    String name = c.optString("name", "");
                    String val  = c.optString("value", "-");
                    String unit = c.optString("unit", "");
                    v.setViewVisibility(cellIds[idx], View.VISIBLE);
                    v.setTextViewText(nameIds[idx], (icon + " " + name));
                    // The second test is already covered by the first, since "주차장" contains "주차".
                    if (name.contains("주차") || name.contains("주차장")) {
                        v.setOnClickPendingIntent(cellIds[idx], launchIntent(context, "park", 10 + idx));
                    }
                    // This check runs after the parking one, so a name matching both gets the oil
                    // page click.
                    if (name.contains("엔진오일")) {
                        v.setOnClickPendingIntent(cellIds[idx], launchIntent(context, "oilmall", 20 + idx));
                    }

                    String dday = c.optString("dday", "");
                    long dd = dday.isEmpty() ? Long.MIN_VALUE : daysUntil(dday);
                    if (dd != Long.MIN_VALUE) {
                        // The countdown reads "D-3" for three days ahead, "D-DAY" for today and
                        // "지남" for any past date. The label row then shows icon plus value instead
                        // of icon plus name.
                        String ds = dd > 0 ? ("D-" + dd) : (dd == 0 ? "D-DAY" : "지남");
                        v.setTextViewText(valIds[idx], ds);
                        // due within 7 days (or overdue) → red, otherwise the default value color
                        int col = dd <= 7 ? 0xFFB05252 : 0xFF2D3E2D;
                        v.setTextColor(valIds[idx], col);
                        v.setTextViewText(nameIds[idx], icon + " " + val);
                    } else {
                        // This branch runs for cells without a countdown, or with a date that
                        // could not be parsed.
                        v.setTextViewText(valIds[idx], unit.isEmpty() ? val : (val + " " + unit));
                        int col = 0xFF2D3E2D;
                        String hex = c.optString("color", "");
                        // Only the "#RRGGBB" form is accepted, and full alpha is forced, so
                        // "#1A2B3C" becomes 0xFF1A2B3C. Short or bad hex keeps the default colour.
                        if (hex.startsWith("#") && hex.length() == 7) {
                            try { col = 0xFF000000 | Integer.parseInt(hex.substring(1), 16); } catch (Exception ignore) {}
                        }
                        v.setTextColor(valIds[idx], col);
                        v.setTextViewTextSize(valIds[idx], TypedValue.COMPLEX_UNIT_SP, big ? 30 : 18);
                        // parking cell: smaller value text over up to two lines
                        if (name.contains("주차") || name.contains("주차장")) {
                            v.setTextViewTextSize(valIds[idx], TypedValue.COMPLEX_UNIT_SP, 11.5f);
                            v.setInt(valIds[idx], "setMaxLines", 2);
                        }
                    }
                }
            } catch (Exception e) {
                // Any JSON error, such as a cells entry that is not an object, replaces the
                // content with an error hint and hides every cell. Anything set before the error
                // stays unless it is overwritten here.
                v.setTextViewText(R.id.title, "카버디");
                v.setTextViewText(R.id.subtitle, "정보를 읽지 못했어요");
                for (int idx = 0; idx < 4; idx++) v.setViewVisibility(cellIds[idx], View.GONE);
            }
        }

        // root opens the app; the buttons open specific pages
        v.setOnClickPendingIntent(R.id.widget_root, launchIntent(context, null, 0));
        // Click targets are attached after both the data and the error branch, so the root and
        // buttons always react. Codes 0–2 are kept apart from the 10+ and 20+ cell codes.
        v.setOnClickPendingIntent(R.id.btn_fuel, launchIntent(context, "fuel", 1));
        v.setOnClickPendingIntent(R.id.btn_home, launchIntent(context, "home", 2));
        // Nothing reaches the launcher until this call pushes the finished views for this widget
        // id.
        mgr.updateAppWidget(widgetId, v);
    }
}
