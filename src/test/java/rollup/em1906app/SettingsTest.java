/*
 * Each test binds a lock in range, opens the settings screen through the detail screen's More
 * button and acts on it while the lock model answers. The helpers follow the intent each click
 * starts and build that screen with Robolectric. Each change is checked on both sides: the widget
 * and toast on the phone, and the settings map in the Lock.
 */
package rollup.em1906app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import rollup.em1906app.activity.DeviceDetailActivity;
import rollup.em1906app.activity.MoreActivity;
import rollup.lock.Lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 and 9: the settings screen and its sub-settings, and what they do when the lock says no. */
public class SettingsTest extends AppTestBase {

    /**
     * Each pair is a switch and the lock setting code its frame writes. The Lock constructor sets
     * all five codes to 0, so a switch starts off unless a test stores 1 first.
     */
    private static final int[][] SWITCHES = {{R.id.switch_power, 1}, {R.id.switch_psd_multi, 28},
            {R.id.switch_body_sensor, 34}, {R.id.switch_face, 38}, {R.id.switch_self_firing_lock, 40}};

    /** Binds the lock, presses More on its detail screen and opens the screen that starts. */
    private MoreActivity more(String prefix, int showAllSettings) throws InterruptedException {
        DeviceDetailActivity detail = open(DeviceDetailActivity.class, bind(prefix));
        detail.findViewById(R.id.btn_more).performClick();
        run(500);
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(MoreActivity.class.getName(), next.getComponent().getClassName());
        // The -1 default makes a missing show_all_settings extra fail the check. EM1906 expects 0,
        // where only power saving is read, and Rollup expects 1.
        assertEquals(showAllSettings, next.getIntExtra("show_all_settings", -1));
        return Robolectric.buildActivity(MoreActivity.class, next).setup().get();
    }

    /** Taps a row of the settings screen and opens the sub-setting screen it starts. */
    private static Activity row(MoreActivity more, int rowId) {
        more.findViewById(rowId).performClick();
        Intent next = shadowOf(more).getNextStartedActivity();
        return (Activity) Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    /**
     * Builds the class named by the intent's component, so any sub-setting screen can be opened
     * without naming it; a class that cannot be loaded fails the test.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void moreReadsTheLockAndEachSwitchIsKeptOnItsYes() throws Exception {
        // EM1906: only the power-saving mode is read; the lock body rows stay hidden.
        Lock.named("EM1906").settings.put(1, 1);
        MoreActivity more = more("EM1906", 0);
        assertTrue(((Switch) more.findViewById(R.id.switch_power)).isChecked());
        assertEquals(View.GONE, more.findViewById(R.id.rl_auto_lock).getVisibility());

        // Rollup: all settings are read and the whole screen shows. A scan drops the link before another lock.
        Em1906AppApplication.linkReady = false;
        Lock lock = Lock.named("Rollup");
        lock.settings.put(34, 1);
        more = more("Rollup", 1);
        assertEquals(View.VISIBLE, more.findViewById(R.id.rl_auto_lock).getVisibility());
        // Only the code 34 switch starts on, so its click stores 0; every other click turns a
        // switch on and stores 1. Each click must end with the success toast.
        for (int[] s : SWITCHES) {
            Switch sw = more.findViewById(s[0]);
            boolean was = s[1] == 34;
            assertEquals(was, sw.isChecked());
            // Cleared so that the toast read below is the one from this click.
            ShadowToast.reset();
            sw.performClick();
            run(300);
            assertEquals(!was, sw.isChecked());
            assertEquals(was ? 0 : 1, (int) lock.settings.get(s[1]));
            assertEquals(more.getString(R.string.suc), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void subSettingsShowTheLockValueAndAreSavedOnItsYes() throws Exception {
        Lock lock = Lock.named("Rollup");
        // With auto-lock at 30 the auto-lock screen opens on rbtn_2, and the other rows open on
        // the Lock defaults, e.g. code 30 at 1 on rbtn_2 and code 44 at 3 on rbtn_1. Code 32 alone
        // travels as four big-endian bytes, so 50 arrives as 0, 0, 0, 50.
        lock.settings.put(32, 30);
        MoreActivity more = more("Rollup", 1);
        // row, radio checked on opening, radio picked, setting code, value the lock then holds
        int[][] cases = {{R.id.rl_inclined_tongue_release, R.id.rbtn_2, R.id.rbtn_4, 30, 3},
                {R.id.rl_auto_lock, R.id.rbtn_2, R.id.rbtn_3, 32, 50},
                {R.id.rl_sound_level, R.id.rbtn_2, R.id.rbtn_3, 36, 2},
                {R.id.rl_rotation_direction, R.id.rbtn_1, R.id.rbtn_2, 42, 1},
                {R.id.rl_inclined_tongue_reset_time, R.id.rbtn_1, R.id.rbtn_2, 44, 4}};
        for (int[] c : cases) {
            Activity screen = row(more, c[0]);
            assertTrue(((RadioButton) screen.findViewById(c[1])).isChecked());
            screen.findViewById(c[2]).performClick();
            screen.findViewById(R.id.btn_ok).performClick();
            run(300);
            assertEquals(c[4], (int) lock.settings.get(c[3]));
            assertEquals(screen.getString(R.string.suc), ShadowToast.getTextOfLatestToast());
            // After the lock says yes the screen finishes, and reopening the row must show the
            // radio just picked, so the opening value follows what the lock holds.
            assertTrue(screen.isFinishing());
            assertTrue(((RadioButton) row(more, c[0]).findViewById(c[2])).isChecked());
        }
    }

    @Test
    public void whenTheLockSaysNoTheSwitchIsPutBackAndSubSettingsStay() throws Exception {
        MoreActivity more = more("Rollup", 1);
        Lock lock = Lock.named("Rollup");
        byte[] mine = lock.owner;
        lock.owner = new byte[8];       // now bound to another phone: it refuses this one
        Switch power = more.findViewById(R.id.switch_power);
        power.performClick();
        run(300);
        // The refused switch is put back off, and the lock's code 1 stays at its default 0.
        assertFalse(power.isChecked());
        assertEquals(more.getString(R.string.fail), ShadowToast.getTextOfLatestToast());

        // Putting the switch back sent nothing, and the next tap is sent again.
        lock.owner = mine;
        power.performClick();
        run(300);
        assertTrue(power.isChecked());
        assertEquals(1, (int) lock.settings.get(1));

        lock.owner = new byte[8];
        Activity sound = row(more, R.id.rl_sound_level);
        sound.findViewById(R.id.rbtn_4).performClick();
        sound.findViewById(R.id.btn_ok).performClick();
        run(300);
        // The refused level leaves code 36 at its default 1, and the screen stays open so the pick
        // can be sent again.
        assertEquals(1, (int) lock.settings.get(36));
        assertEquals(sound.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
        assertFalse(sound.isFinishing());

        // A new detail screen for the same lock asks it for the power-saving mode on More. The
        // lock refuses with 0, 0, which must show the read-failure toast.
        DeviceDetailActivity detail = open(DeviceDetailActivity.class, deviceOf(lock));
        detail.findViewById(R.id.btn_more).performClick();
        run(300);
        assertEquals(detail.getString(R.string.get_power_saving_mode_fail), ShadowToast.getTextOfLatestToast());
    }
}
