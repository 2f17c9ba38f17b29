/*
 * Covers the password list, the add-password form, the share screen, and the parser for the lock's
 * list replies, using Lock.PASSWORD entries seeded into a bound lock. The list shows entries one
 * page at a time and fetches the next page when the finger drags it up, which drag reproduces with
 * raw touch events. Adding runs through AddPsdActivity and then PsdShareActivity, which builds SMS
 * and share intents from the stored window. Other tests check the order of the form's validation
 * messages, Add being refused before the first reply and at twenty entries, and cut-short list
 * replies.
 */
package rollup.em1906app;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;


import rollup.em1906app.activity.AddPsdActivity;
import rollup.em1906app.activity.PsdConfigActivity;
import rollup.em1906app.activity.PsdShareActivity;
import rollup.em1906app.bean.LockDevice;
import rollup.lock.Lock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: passwords (list, load-more, add, share, delete, clear) and the rules it rests on. */
@Config(qualifiers = "h1000dp")
public class PasswordTest extends AppTestBase {

    /** A finger drags the list up and lets go: the list's load-more. */
    private static void drag(View list) throws InterruptedException {
        // Java evaluates arguments left to right, so each MOVE keeps the DOWN time t as its
        // downTime while t += 100 advances its event time.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        // Five moves from 360 up to 200 in 40 px steps after the DOWN at 400: a 200 px upward pull
        // over 500 ms.
        for (int y = 360; y >= 200; y -= 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t += 100, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 200, 0));
        // Gives the load-more request and its reply time to be handled.
        run(500);
    }

    /**
     * The bound device travels in the "device" extra, as the list's own caller would pass it.
     */
    private ActivityController<PsdConfigActivity> list(LockDevice device) {
        return Robolectric.buildActivity(PsdConfigActivity.class,
                new Intent(app, PsdConfigActivity.class).putExtra("device", device)).setup();
    }

    @Test
    public void listAddShareLoadMoreDeleteAndClear() throws Exception {
        LockDevice device = bind("EM1906");
        Lock lock = Lock.named("EM1906");
        for (int i = 1; i <= 5; i++) {
            // Secrets 11, 22 and 31 to 35, so each of the five differs in its last byte.
            seed(lock, Lock.PASSWORD, "密码" + i, new byte[]{11, 22, (byte) (30 + i)});
        }
        ActivityController<PsdConfigActivity> controller = list(device);
        PsdConfigActivity psd = controller.get();
        RecyclerView rows = psd.findViewById(R.id.animrfrecyclerview);
        run(300);
        String page = "";
        for (int i = 1; i <= 5; i++) {
            // Each seeded entry renders as its name, 永久 and the delete label.
            page += "密码" + i + "\n永久\n删除\n";
        }
        assertEquals(page, text(rows));

        psd.findViewById(R.id.btn_add).performClick();
        ShadowActivity.IntentForResult started = shadowOf(psd).getNextStartedActivityForResult();
        assertEquals(AddPsdActivity.class.getName(), started.intent.getComponent().getClassName());
        // The list is stopped while the add screen covers it, so its refresh comes only on resume.
        controller.pause().stop();
        AddPsdActivity add = Robolectric.buildActivity(AddPsdActivity.class, started.intent).setup().get();
        ((EditText) add.findViewById(R.id.et_name)).setText("访客");
        ((EditText) add.findViewById(R.id.et_psd)).setText("135790");
        ((CheckBox) add.findViewById(R.id.checkbox)).setChecked(false);
        pick(add.findViewById(R.id.tv_start_time), 2030, 1, 1, 8, 0);
        pick(add.findViewById(R.id.tv_end_time), 2030, 12, 31, 18, 30);
        add.findViewById(R.id.btn_ok).performClick();
        run(300);
        // Index 5: the new password follows the five seeded ones.
        Lock.Entry stored = lock.entries(Lock.PASSWORD).get(5);
        assertEquals("访客", stored.name);
        // The six digits "135790" are stored two per byte: 13, 57, 90.
        assertArrayEquals(new byte[]{13, 57, 90}, stored.secret);
        // 2030 becomes 20 and 30, followed by month, day, hour, minute and a trailing 0.
        assertArrayEquals(new byte[]{20, 30, 1, 1, 8, 0, 0}, stored.start);
        assertArrayEquals(new byte[]{20, 30, 12, 31, 18, 30, 0}, stored.end);
        assertTrue(add.isFinishing());

        // OK both finishes the add screen and starts the share screen with the new password.
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(PsdShareActivity.class.getName(), next.getComponent().getClassName());
        PsdShareActivity share = Robolectric.buildActivity(PsdShareActivity.class, next).setup().get();
        String shown = text(share.findViewById(R.id.tv_psd_info));
        // The window as shown: start and end in yyyy.MM.dd HH:mm:ss joined by '-'.
        String window = "2030.01.01 08:00:00-2030.12.31 18:30:00";
        assertTrue(shown, shown.contains("访客") && shown.contains("135790") && shown.contains(window)
                && shown.contains(lock.name));
        // SMS opens ACTION_VIEW on "smsto:" with no recipient, the body carrying the password and
        // its window.
        share.findViewById(R.id.btn_sms).performClick();
        Intent sms = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("密码: 135790\n有效期：" + window));
        // The second button sends the text with ACTION_SEND to one fixed package.
        share.findViewById(R.id.btn_weixin).performClick();
        Intent weixin = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, weixin.getAction());
        assertEquals("com.tencent.mm", weixin.getPackage());
        assertTrue(weixin.getStringExtra(Intent.EXTRA_TEXT).contains("密码: 135790"));

        // Back on the list: the refresh brings one page of five, load-more the sixth.
        controller.start().resume();
        run(300);
        // The refresh fetches only the first page of five, so the sixth is absent until the drag.
        assertEquals(page, text(rows));
        drag(rows);
        String added = "访客\n2030.01.01 08:00:00\n-2030.12.31 18:30:00\n删除\n";
        assertEquals(page + added, text(rows));

        // Deleting row 0 and confirming leaves five entries starting at 密码2.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_delete).performClick();
        confirm();
        assertEquals(psd.getString(R.string.suc), ShadowToast.getTextOfLatestToast());
        assertEquals(5, lock.entries(Lock.PASSWORD).size());
        assertEquals("密码2", lock.entries(Lock.PASSWORD).get(0).name);
        // Cutting page at 密码2 drops the first row's three lines; the loaded sixth row stays after
        // it.
        assertEquals(page.substring(page.indexOf("密码2")) + added, text(rows));

        psd.findViewById(R.id.btn_clear).performClick();
        confirm();
        assertTrue(lock.entries(Lock.PASSWORD).isEmpty());
        assertEquals("", text(rows));
    }

    @Test
    public void listFollowsTheLock() throws Exception {
        listFollowsTheLock(PsdConfigActivity.class, Lock.PASSWORD, R.string.no_psd);
    }

    @Test
    public void addIsRefusedBeforeTheFirstListReplyAndAtTwenty() throws Exception {
        // Twenty entries fill the lock, the count Add must refuse at.
        LockDevice device = bind("EM1906");
        Lock lock = Lock.named("EM1906");
        for (int i = 1; i <= 20; i++) {
            seed(lock, Lock.PASSWORD, "密码" + i, new byte[]{11, 22, (byte) i});
        }
        // Not yet drawn (no visible()), so the looper has not run and the lock's reply waits.
        ActivityController<PsdConfigActivity> controller = Robolectric.buildActivity(PsdConfigActivity.class,
                new Intent(app, PsdConfigActivity.class).putExtra("device", device)).create().start().resume();
        PsdConfigActivity psd = controller.get();
        // Clears the start-up intents so the final assertNull sees only what the two Add clicks
        // started.
        shadowOf(psd).clearNextStartedActivities();
        psd.findViewById(R.id.btn_add).performClick();
        assertEquals(psd.getString(R.string.not_syn_with_lock), ShadowToast.getTextOfLatestToast());
        controller.visible();
        // Once the reply is handled the count is 20 and Add answers reach_the_max without starting
        // anything.
        run(300);
        psd.findViewById(R.id.btn_add).performClick();
        assertEquals(psd.getString(R.string.reach_the_max), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(psd).getNextStartedActivity());
    }

    /**
     * Each click fixes one more field, checking the order of the form's messages: missing name,
     * then a password shorter than six digits, then times.
     */
    @Test
    public void addChecksNamePasswordAndTimesBeforeSending() throws Exception {
        LockDevice device = bind("EM1906");
        Lock lock = Lock.named("EM1906");
        AddPsdActivity add = open(AddPsdActivity.class, device);
        EditText name = add.findViewById(R.id.et_name), psd = add.findViewById(R.id.et_psd);
        View ok = add.findViewById(R.id.btn_ok);
        psd.setText("123456");
        ok.performClick();
        assertEquals(add.getString(R.string.input_psd_name), ShadowToast.getTextOfLatestToast());
        name.setText("访客");
        psd.setText("12345");
        ok.performClick();
        assertEquals(add.getString(R.string.input_six_psd), ShadowToast.getTextOfLatestToast());
        psd.setText("123456");
        ((CheckBox) add.findViewById(R.id.checkbox)).setChecked(false);
        ok.performClick();
        // With the checkbox cleared and no times picked, OK asks for the start.
        assertEquals(add.getString(R.string.select_start), ShadowToast.getTextOfLatestToast());
        pick(add.findViewById(R.id.tv_start_time), 2030, 6, 1, 10, 0);
        ok.performClick();
        // A start alone still gets select_start: the end is missing too.
        assertEquals(add.getString(R.string.select_start), ShadowToast.getTextOfLatestToast());
        pick(add.findViewById(R.id.tv_end_time), 2030, 6, 1, 10, 0);
        ok.performClick();
        // An end equal to the start is rejected with info_time.
        assertEquals(add.getString(R.string.info_time), ShadowToast.getTextOfLatestToast());
        run(300);
        // After every refusal nothing reached the lock and the form stays open.
        assertTrue(lock.entries(Lock.PASSWORD).isEmpty());
        assertFalse(add.isFinishing());
    }

    @Test
    public void truncatedListRepliesKeepTheWholeEntries() throws Exception {
        LockDevice device = bind("EM1906");
        Lock lock = Lock.named("EM1906");
        seed(lock, Lock.PASSWORD, "甲", new byte[]{11, 22, 33});
        PsdConfigActivity psd = list(device).get();
        View rows = psd.findViewById(R.id.animrfrecyclerview);
        run(300);
        // Start and end slots, seven bytes each as in stored.start above.
        byte[] times = new byte[14];
        // Second entry cut inside its name.
        reply(psd, bytes(1, 3, 4, 2, 7, "乙".getBytes().length, "乙", new byte[3], times, 8, 4, "ab"));
        // Only the whole entry 乙 is added; the one cut inside its name is dropped.
        assertEquals("甲\n永久\n删除\n乙\n永久\n删除\n", text(rows));
        // Second entry cut after its number.
        reply(psd, bytes(1, 3, 4, 2, 9, "丙".getBytes().length, "丙", new byte[3], times, 10));
        assertEquals("甲\n永久\n删除\n乙\n永久\n删除\n丙\n永久\n删除\n", text(rows));
        // Too short for the page: only the lock's count is taken, and Add then stops at 20.
        reply(psd, bytes(1, 3, 20));
        assertEquals("甲\n永久\n删除\n乙\n永久\n删除\n丙\n永久\n删除\n", text(rows));
        psd.findViewById(R.id.btn_add).performClick();
        assertEquals(psd.getString(R.string.reach_the_max), ShadowToast.getTextOfLatestToast());
    }
}
