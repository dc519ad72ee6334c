/*
 * Tests TorlavelWidget, which renders the JSON the web side stores under torlavel_widget_data in
 * CapacitorStorage, with ShadowAppWidgetManager creating widgets and returning their views. Covers
 * refresh through the plugin, cell layout with countdowns, colours and the parking cell, the
 * subtitle's data-age text, bad data, the installed and pin status, and clicks. Button and cell
 * clicks record a page:number string under torlavel_widget_action and open MainActivity.
 */
package com.torlavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class TorlavelWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private void store(String key, String value) {
        // commit rather than apply, so the data is written before the widget reads it.
        app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** Places a widget on the home screen; the launcher's APPWIDGET_UPDATE renders it. */
    private View place(String data) {
        // null leaves whatever data is stored.
        if (data != null) store("torlavel_widget_data", data);
        // Creating the widget triggers its update, so the returned view is already rendered.
        return widgets.getViewFor(widgets.createWidget(TorlavelWidget.class, R.layout.torlavel_widget));
    }

    private static TextView text(View root, int id) { return root.findViewById(id); }

    /**
     * ISO dates relative to today keep the countdowns the same whatever day the test runs.
     */
    private static String day(int fromToday) { return LocalDate.now().plusDays(fromToday).toString(); }

    @Test
    public void refreshFromThePluginRendersTheStoredData() throws Exception {
        WebPage page = WebPage.launch();
        int id = widgets.createWidget(TorlavelWidget.class, R.layout.torlavel_widget);
        // Before any data is stored the subtitle asks the user to open the app once.
        assertEquals("앱을 한 번 열어주세요", text(widgets.getViewFor(id), R.id.subtitle).getText().toString());

        store("torlavel_widget_data", "{\"vehicle\":\"쏘렌토\",\"headline\":\"연비 좋아요\",\"cells\":"
                + "[{\"icon\":\"⛽\",\"name\":\"유가\",\"value\":\"1,650\",\"unit\":\"원\"}]}");
        assertTrue(page.call("TorlavelWidget", "refresh", "{}").getBoolean("success"));
        // Idling lets the refresh broadcast re-render the widget before it is read back.
        shadowOf(Looper.getMainLooper()).idle();

        View v = widgets.getViewFor(id);
        assertEquals("쏘렌토", text(v, R.id.title).getText().toString());
        assertEquals("연비 좋아요", text(v, R.id.subtitle).getText().toString());
        assertEquals("⛽ 유가", text(v, R.id.cell1_name).getText().toString());
        assertEquals("1,650 원", text(v, R.id.cell1_value).getText().toString());
        // Only one cell was given, so the second cell is hidden.
        assertEquals(View.GONE, v.findViewById(R.id.cell2).getVisibility());
    }

    @Test
    public void cellsShowCountdownsColoursAndTheParkingCell() {
        // Big layout: a valid hex colour is applied as opaque 0xFF123456 at size 30; a dday 3 days
        // ahead shows D-3 in 0xFFB05252 and moves icon and value into the name line; the parking
        // cell, picked by its name, uses size 11.5 and two lines; a dday carrying a time still
        // counts whole days, D-30, in the default 0xFF2D3E2D.
        View v = place("{\"big\":true,\"cells\":["
                + "{\"icon\":\"⛽\",\"name\":\"유가\",\"value\":\"1,650\",\"color\":\"#123456\"},"
                + "{\"icon\":\"🛢\",\"name\":\"엔진오일\",\"value\":\"5000km\",\"dday\":\"" + day(3) + "\"},"
                + "{\"name\":\"주차 위치\",\"value\":\"B2 기둥 14\"},"
                + "{\"name\":\"검사\",\"dday\":\"" + day(30) + "T09:00\"},{\"name\":\"다섯째\"}]}");
        TextView fuel = text(v, R.id.cell1_value);
        assertEquals(0xFF123456, fuel.getCurrentTextColor());
        assertEquals(30f, fuel.getTextSize(), 0.01f);
        assertEquals("D-3", text(v, R.id.cell2_value).getText().toString());
        assertEquals(0xFFB05252, text(v, R.id.cell2_value).getCurrentTextColor());
        assertEquals("🛢 5000km", text(v, R.id.cell2_name).getText().toString());
        TextView parking = text(v, R.id.cell3_value);
        assertEquals(11.5f, parking.getTextSize(), 0.01f);
        assertEquals(2, parking.getMaxLines());
        assertEquals("D-30", text(v, R.id.cell4_value).getText().toString());
        assertEquals(0xFF2D3E2D, text(v, R.id.cell4_value).getCurrentTextColor());

        // Normal layout: today shows D-DAY and a past day shows 지남; an unreadable dday falls back
        // to the value, the colour "red" is not used (default colour instead), and the size is 18.
        v = place("{\"cells\":[{\"name\":\"a\",\"dday\":\"" + day(0) + "\"},{\"name\":\"b\",\"dday\":\"" + day(-2)
                + "\"},{\"name\":\"c\",\"dday\":\"언젠가\",\"value\":\"7\",\"color\":\"red\"}]}");
        assertEquals("D-DAY", text(v, R.id.cell1_value).getText().toString());
        assertEquals("지남", text(v, R.id.cell2_value).getText().toString());
        assertEquals("7", text(v, R.id.cell3_value).getText().toString());
        assertEquals(0xFF2D3E2D, text(v, R.id.cell3_value).getCurrentTextColor());
        assertEquals(18f, text(v, R.id.cell3_value).getTextSize(), 0.01f);
    }

    @Test
    public void subtitleTellsTheAgeOfTheData() throws Exception {
        long now = System.currentTimeMillis();
        // Age rules: 2 min shows the headline alone; 59 min shows minutes; 90 min rounds down to 1
        // hour and is joined to the headline with " · "; 49 h rounds down to 2 days. An empty
        // headline leaves the age alone.
        String[][] cases = {
            {"" + (now - 2 * 60_000L), "연비", "연비"},
            {"" + (now - 59 * 60_000L), "", "59분 전 기준"},
            {"" + (now - 90 * 60_000L), "연비", "연비 · 1시간 전 기준"},
            {"" + (now - 49 * 3_600_000L), "", "2일 전 기준"},
        };
        for (String[] c : cases) {
            View v = place(new JSONObject().put("updatedAt", Long.parseLong(c[0])).put("headline", c[1]).toString());
            assertEquals(c[2], text(v, R.id.subtitle).getText().toString());
        }
        // Connected data that is fresh colours the subtitle 0xFF5A7A5A; connected data with no
        // headline and no updatedAt hides the subtitle.
        View fresh = place("{\"connected\":true,\"headline\":\"연결됨\",\"updatedAt\":" + now + "}");
        assertEquals(0xFF5A7A5A, text(fresh, R.id.subtitle).getCurrentTextColor());
        View none = place("{\"connected\":true}");
        assertEquals(View.GONE, none.findViewById(R.id.subtitle).getVisibility());
    }

    @Test
    public void badDataShowsTheErrorLine() {
        // Both unparsable JSON and a cells entry that is not an object show the error line and
        // hide the cells.
        for (String bad : new String[] {"{not json", "{\"vehicle\":\"쏘렌토\",\"cells\":[1]}"}) {
            View v = place(bad);
            assertEquals("정보를 읽지 못했어요", text(v, R.id.subtitle).getText().toString());
            assertEquals(View.GONE, v.findViewById(R.id.cell1).getVisibility());
        }
    }

    @Test
    public void statusAndPinFollowTheLauncher() throws Exception {
        WebPage page = WebPage.launch();
        // Without pin support, canPin is false and requestPin answers with the reason unsupported;
        // with no widget placed, installed is false. After support is enabled and one widget is
        // placed, both report true.
        widgets.setRequestPinAppWidgetSupported(false);
        JSONObject status = page.call("TorlavelWidget", "status", "{}").getJSONObject("data");
        assertFalse(status.getBoolean("installed"));
        assertFalse(status.getBoolean("canPin"));
        assertEquals("unsupported", page.call("TorlavelWidget", "requestPin", "{}").getJSONObject("data").getString("reason"));

        widgets.setRequestPinAppWidgetSupported(true);
        place(null);
        status = page.call("TorlavelWidget", "status", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("installed"));
        assertTrue(status.getBoolean("canPin"));
        assertTrue(page.call("TorlavelWidget", "requestPin", "{}").getJSONObject("data").getBoolean("ok"));
    }

    @Test
    public void buttonsAndCellsOpenTheirPages() {
        // A click on the root opens MainActivity directly. Each button and cell records its page
        // followed by digits and opens MainActivity; cells map to pages by their names, so this
        // engine-oil cell goes to oilmall and this parking cell to park.
        View v = place("{\"cells\":[{\"name\":\"엔진오일\"},{\"name\":\"주차\"}]}");
        v.findViewById(R.id.widget_root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        int[] views = {R.id.btn_fuel, R.id.btn_home, R.id.cell1, R.id.cell2};
        String[] pages = {"fuel", "home", "oilmall", "park"};
        for (int i = 0; i < views.length; i++) {
            v.findViewById(views[i]).performClick();
            // Idling lets the click broadcast be handled before the stored action is read.
            shadowOf(Looper.getMainLooper()).idle();
            String action = app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
                    .getString("torlavel_widget_action", "");
            assertTrue(action, action.matches(pages[i] + ":\\d+"));
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        }
    }
}
