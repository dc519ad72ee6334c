/*
 * Feeds built StatusBarNotifications to TorlavelNotifyReader and reads the JSON array it keeps in
 * the CapacitorStorage preferences under torlavel_notif_queue, where the web side picks it up. The
 * tests expect only posts from payment apps that carry both an amount and a keyword to be queued,
 * with pkg, title, text and post time. The same text within one minute is kept once, and the queue
 * keeps only the newest 120 entries.
 */
package com.torlavel.app;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.content.Context;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TorlavelNotifyReaderTest {
    /**
     * Fixed post time, so the stored ts can be compared exactly.
     */
    private static final long NOON = 1_766_000_000_000L;
    private final TorlavelNotifyReader reader = Robolectric.setupService(TorlavelNotifyReader.class);

    /**
     * bigText, when given, sets a BigTextStyle; the last test relies on text found there with
     * empty title and content text.
     */
    private void post(String pkg, String title, String text, String bigText, long when) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setContentTitle(title).setContentText(text)
                .setStyle(bigText == null ? null : new Notification.BigTextStyle().bigText(bigText)).build();
        // when becomes the notification's post time, which the reader stores as ts.
        reader.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 10001, 0, n,
                Process.myUserHandle(), null, when));
    }

    private static JSONArray queue() throws Exception {
        // "[]" when nothing has been queued yet.
        return new JSONArray(RuntimeEnvironment.getApplication().getSharedPreferences("CapacitorStorage",
                Context.MODE_PRIVATE).getString("torlavel_notif_queue", "[]"));
    }

    @Test
    public void cardPaymentIsQueuedForTheWebSide() throws Exception {
        post("com.shinhancard.smartshinhan", "신한카드", "승인 12,300원 일시불 스타벅스", null, NOON);
        JSONArray q = queue();
        assertEquals(1, q.length());
        assertEquals("com.shinhancard.smartshinhan", q.getJSONObject(0).getString("pkg"));
        assertEquals("신한카드", q.getJSONObject(0).getString("title"));
        assertEquals("승인 12,300원 일시불 스타벅스", q.getJSONObject(0).getString("text"));
        assertEquals(NOON, q.getJSONObject(0).getLong("ts"));
    }

    @Test
    public void onlyPaymentAppsWithAmountAndKeywordCount() throws Exception {
        post("com.torlavel.app", "카드", "승인 12,300원", null, NOON);
        post("com.kakao.talk", "친구", "승인 12,300원 보냈어요", null, NOON);
        post("com.kbcard.cxh.appcard", "KB국민카드", "12,300원 적립 예정", null, NOON);
        post("com.kbcard.cxh.appcard", "KB국민카드", "이번 주 승인 혜택 안내", null, NOON);
        post("viva.republica.toss", "", "", "출금 45000 원 편의점", NOON);
        JSONArray q = queue();
        assertEquals(1, q.length());
        assertEquals("출금 45000 원 편의점", q.getJSONObject(0).getString("text"));
    }

    @Test
    public void sameTextInTheSameMinuteIsKeptOnceAndTheQueueHoldsAt120() throws Exception {
        // NOON and NOON+1 000 fall in the same minute and are kept once; NOON+60 000 is a new
        // minute, giving 2 entries.
        post("com.hanacard.app", "하나카드", "승인 9,900원", null, NOON);
        post("com.hanacard.app", "하나카드", "승인 9,900원", null, NOON + 1_000);
        post("com.hanacard.app", "하나카드", "승인 9,900원", null, NOON + 60_000);
        assertEquals(2, queue().length());

        // 2 + 125 = 127 entries, so the 7 oldest go: the two earlier ones and amounts 10000 to
        // 10004, leaving 10005 first and 10124 last.
        for (int i = 0; i < 125; i++) post("com.hanacard.app", "하나카드", "승인 " + (10_000 + i) + "원", null, NOON);
        JSONArray q = queue();
        assertEquals(120, q.length());
        assertEquals("승인 10124원", q.getJSONObject(119).getString("text"));
        assertEquals("승인 10005원", q.getJSONObject(0).getString("text"));
    }
}
