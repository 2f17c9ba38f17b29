/*
 * Exercises the IC card list and the add-card screen against a Lock whose Lock.CARD entries the
 * tests seed beforehand and inspect afterwards. Each test binds the lock, seeds cards, builds
 * IcConfigActivity or AddIcActivity, and compares the rendered rows, flattened by text(rows), with
 * the lock's stored entries after each action. The add flow pauses and stops the list controller
 * while AddIcActivity runs, then resumes it so the list refreshes. The last test feeds hand-built
 * list replies through reply to check that cut-short or oversized entries are dropped while whole
 * ones are kept.
 */
package rollup.em1906app;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import rollup.em1906app.activity.AddIcActivity;
import rollup.em1906app.activity.IcConfigActivity;
import rollup.lock.Lock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: IC cards (list, add by holding a card, delete, clear, the lock's error codes) and the list parser. */
@Config(qualifiers = "h1000dp")
public class IcCardTest extends AppTestBase {

    /**
     * Secret of the card seeded first. eachLockErrorGetsItsToast later holds "0102030405060708",
     * whose eight bytes equal these, so the lock answers that the card is already registered.
     */
    private static final byte[] KNOWN = {1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * Returns the controller rather than the activity, so a test can pause, stop and later resume
     * the list around the add screen.
     */
    private ActivityController<IcConfigActivity> list() {
        return Robolectric.buildActivity(IcConfigActivity.class, new Intent(app, IcConfigActivity.class)).setup();
    }

    /**
     * Presses OK only after typing the name, then waits 300 ms so the lock's answer is handled
     * before the caller checks toasts or entries.
     */
    private static void ok(AddIcActivity add, String name) throws InterruptedException {
        ((EditText) add.findViewById(R.id.et_name)).setText(name);
        add.findViewById(R.id.btn_ok).performClick();
        run(300);
    }

    @Test
    public void listAddByCardDeleteAndClear() throws Exception {
        bind("Rollup");
        Lock lock = Lock.named("Rollup");
        // Seeding before the list opens means the list's first refresh already holds this card as
        // row 0.
        seed(lock, Lock.CARD, "甲卡", KNOWN);
        ActivityController<IcConfigActivity> controller = list();
        IcConfigActivity ic = controller.get();
        RecyclerView rows = ic.findViewById(R.id.animrfrecyclerview);
        run(300);
        // Every row flattens to three lines: the name, the validity text, and the delete label.
        assertEquals("甲卡\n永久\n删除\n", text(rows));

        ic.findViewById(R.id.btn_add).performClick();
        // The add screen is started for a result; the test builds it from that same intent after
        // stopping the list, as a covered activity would be.
        ShadowActivity.IntentForResult started = shadowOf(ic).getNextStartedActivityForResult();
        assertEquals(AddIcActivity.class.getName(), started.intent.getComponent().getClassName());
        controller.pause().stop();
        AddIcActivity add = Robolectric.buildActivity(AddIcActivity.class, started.intent).setup().get();
        // Holding a card swaps the screen from waiting (ll) to the details form (rl_info).
        lock.holdCard("A1B2C3D4E5F60708");
        run(300);
        assertTrue(add.findViewById(R.id.rl_info).isShown());
        assertFalse(add.findViewById(R.id.ll).isShown());
        ((CheckBox) add.findViewById(R.id.checkbox)).setChecked(false);
        pick(add.findViewById(R.id.tv_start_time), 2031, 3, 1, 9, 0);
        pick(add.findViewById(R.id.tv_end_time), 2031, 3, 31, 21, 0);
        ok(add, "乙卡");
        // Index 1 because the seeded card stays at index 0.
        Lock.Entry stored = lock.entries(Lock.CARD).get(1);
        assertEquals("乙卡", stored.name);
        // The held hex digits are read two at a time: "A1B2C3D4E5F60708" becomes 0xA1, 0xB2, ...,
        // 0x07, 0x08.
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6, 7, 8},
                stored.secret);
        // The year is split into two bytes, 2031 becoming 20 and 31, then month, day, hour, minute
        // and a trailing 0.
        assertArrayEquals(new byte[]{20, 31, 3, 1, 9, 0, 0}, stored.start);
        assertArrayEquals(new byte[]{20, 31, 3, 31, 21, 0, 0}, stored.end);
        assertEquals(add.getString(R.string.suc), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());

        // Resuming the list makes it refresh; the new row shows its window over two lines, the end
        // one prefixed with '-'.
        controller.start().resume();
        run(300);
        assertEquals("甲卡\n永久\n删除\n乙卡\n2031.03.01 09:00:00\n-2031.03.31 21:00:00\n删除\n", text(rows));
        // Deleting row 0 and confirming removes the seeded card from the lock and the list, moving
        // 乙卡 to index 0.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_delete).performClick();
        confirm();
        assertEquals("乙卡", lock.entries(Lock.CARD).get(0).name);
        assertEquals(1, lock.entries(Lock.CARD).size());
        assertFalse(text(rows).contains("甲卡"));
        ic.findViewById(R.id.btn_clear).performClick();
        confirm();
        assertTrue(lock.entries(Lock.CARD).isEmpty());
        assertEquals("", text(rows));
    }

    @Test
    public void listFollowsTheLock() throws Exception {
        // Runs the base class's shared list check with the card screen, the card entry type and
        // the no_ic text.
        listFollowsTheLock(IcConfigActivity.class, Lock.CARD, R.string.no_ic);
    }

    @Test
    public void eachLockErrorGetsItsToast() throws Exception {
        bind("Rollup");
        Lock lock = Lock.named("Rollup");
        seed(lock, Lock.CARD, "甲卡", KNOWN);
        // Built directly with no list screen behind it, so no result is delivered anywhere.
        AddIcActivity add = Robolectric.buildActivity(AddIcActivity.class, new Intent(app, AddIcActivity.class)).setup().get();
        View info = add.findViewById(R.id.rl_info);
        // A registered card: the lock says so, the screen keeps waiting for a card.
        lock.holdCard("0102030405060708");
        run(300);
        assertEquals(add.getString(R.string.have_registed), ShadowToast.getTextOfLatestToast());
        // After the registered toast the details form stays hidden: the screen keeps waiting for
        // another card.
        assertFalse(info.isShown());
        // A new card, registered before OK: 0xFD.
        lock.holdCard("1111111111111111");
        run(300);
        assertTrue(info.isShown());
        // Eight bytes of 17 (0x11) match the card just read, "1111111111111111", so when OK is
        // pressed the lock finds it already stored.
        seed(lock, Lock.CARD, "乙卡", new byte[]{17, 17, 17, 17, 17, 17, 17, 17});
        ok(add, "丙卡");
        assertEquals(add.getString(R.string.ic_set_error2), ShadowToast.getTextOfLatestToast());
        // Twenty cards stored: 0xFE.
        for (int i = 3; i <= 20; i++) {
            seed(lock, Lock.CARD, "卡" + i, new byte[]{9, 9, 9, 9, 9, 9, 9, (byte) i});
        }
        // Retry returns the screen to waiting, so a fresh card can be held before OK.
        add.findViewById(R.id.btn_retry).performClick();
        lock.holdCard("2222222222222222");
        run(300);
        ok(add, "丙卡");
        assertEquals(add.getString(R.string.ic_set_error1), ShadowToast.getTextOfLatestToast());
        // Another phone's lock: refused.
        lock.owner = new byte[8];
        ok(add, "丙卡");
        assertEquals(add.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
        assertEquals(20, lock.entries(Lock.CARD).size());
        assertFalse(add.isFinishing());
    }

    @Test
    public void truncatedListRepliesKeepTheWholeEntries() throws Exception {
        bind("Rollup");
        Lock lock = Lock.named("Rollup");
        seed(lock, Lock.CARD, "甲卡", KNOWN);
        IcConfigActivity ic = list().get();
        View rows = ic.findViewById(R.id.animrfrecyclerview);
        run(300);
        // Fills an entry's start and end slots, seven bytes each like stored.start above; such
        // entries render as 永久.
        byte[] times = new byte[14];
        // Second entry cut inside its name; third with a name length past 127.
        String whole = "甲卡\n永久\n删除\n乙卡\n永久\n删除\n";
        reply(ic, bytes(1, 1, 4, 3, 5, "乙卡".getBytes().length, "乙卡", times, 6, 9, "ab"));
        // Only 乙卡 joins the rows; the entry cut inside its name adds nothing.
        assertEquals(whole, text(rows));
        // 0x90 is 144, past 127, so as a Java byte it reads as -112; that entry is dropped while
        // 丙卡 is kept.
        reply(ic, bytes(1, 1, 4, 2, 7, "丙卡".getBytes().length, "丙卡", times, 8, 0x90, times));
        assertEquals(whole += "丙卡\n永久\n删除\n", text(rows));
        // Second entry cut after its number.
        reply(ic, bytes(1, 1, 4, 2, 9, "丁".getBytes().length, "丁", times, 10));
        assertEquals(whole += "丁\n永久\n删除\n", text(rows));
        // Too short for the page: only the lock's count is taken, and Add then stops at 20.
        reply(ic, bytes(1, 1, 20));
        // The rows are unchanged, yet the count of 20 taken from this reply is enough for Add to
        // refuse.
        assertEquals(whole, text(rows));
        ic.findViewById(R.id.btn_add).performClick();
        assertEquals(ic.getString(R.string.reach_the_max), ShadowToast.getTextOfLatestToast());
    }
}
