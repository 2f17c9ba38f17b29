/*
 * Shared setup and helpers for the app's Robolectric tests. Before each test, phone() clears the
 * application's static link state and fakes a phone ready for BLE. The helpers drive screens: bind
 * runs BindActivity against a Lock; open, pick and confirm act as the user would. reply builds
 * frames with bytes-style data and feeds their packets to a screen the way the Bluetooth link
 * delivers them. run advances real time and the main looper's clock together, and text reads back
 * what the user sees. listFollowsTheLock chains these into one list-screen scenario that
 * subclasses run per kind.
 */
package rollup.em1906app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sch.rfview.AnimRFRecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import rollup.em1906app.activity.BindActivity;
import rollup.em1906app.activity.BlueBaseActivity;
import rollup.em1906app.ble.FrameBuilder;
import rollup.em1906app.bean.LockDevice;
import rollup.lock.Lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A phone with Bluetooth and location on and the app's permissions granted, and the lock stand-in in range. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Set in phone() before every test.
     */
    protected Application app;

    @Before
    public void phone() {
        // These fields are static, so they are reset here to keep one test's link state from
        // carrying into the next.
        Em1906AppApplication.linkReady = false;
        Em1906AppApplication.lockAddress = null;
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the app's permission checks pass without showing a request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Location mode is set on so that a check for location services being enabled passes.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Lets real time pass (the app's java.util.Timer runs on it) while the main looper's clock follows. */
    protected static void run(long millis) throws InterruptedException {
        // Advances in 50 ms steps, so time is rounded up to the next step. For example, run(300)
        // takes 6 steps and run(30500) takes 610.
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            // idleFor moves the looper's clock by the same 50 ms and runs the messages now due, so
            // delayed handler work keeps pace with the Timer's real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The lock as DeviceListActivity hands it on once its device info is read. */
    protected static LockDevice deviceOf(Lock lock) {
        LockDevice device = new LockDevice();
        device.setDeviceAddr(lock.address);
        device.setBtName(lock.btName);
        device.setDeviceName(lock.name);
        device.setPosition(lock.position);
        device.setDeviceId(lock.deviceId);
        device.setBattery(lock.battery);
        // Status 0 is the state before binding; bind() sets it to 1 once the lock is bound.
        device.setStatus(0);
        return device;
    }

    /** Binds the lock whose Bluetooth name starts with prefix through BindActivity; the link stays up. */
    protected LockDevice bind(String prefix) throws InterruptedException {
        Lock lock = Lock.named(prefix);
        // Set before the activity starts, so the app's link is aimed at this lock.
        Em1906AppApplication.lockAddress = lock.address;
        LockDevice device = deviceOf(lock);
        BindActivity bind = Robolectric.buildActivity(BindActivity.class,
                new Intent(app, BindActivity.class).putExtra("device", device)).setup().get();
        ((EditText) bind.findViewById(R.id.et_name)).setText(lock.name);
        bind.findViewById(R.id.btn_ok).performClick();
        // Gives the bind exchange with the lock time to finish.
        run(300);
        // Takes the detail screen's intent off the queue, so later checks of started activities
        // see only newer ones.
        shadowOf(bind).getNextStartedActivity();
        device.setStatus(1);
        return device;
    }

    /** Starts a screen the way the app starts it, with the lock under the extra "device". */
    protected static <T extends Activity> T open(Class<T> screen, LockDevice device) throws InterruptedException {
        // The full lifecycle runs first; the 300 ms then let the screen's first requests be
        // answered.
        T activity = Robolectric.buildActivity(screen,
                new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("device", device)).setup().get();
        run(300);
        return activity;
    }

    /** Puts a permanent entry on the lock, as if stored earlier. */
    protected static void seed(Lock lock, int kind, String name, byte[] secret) {
        Lock.Entry e = new Lock.Entry();
        e.name = name;
        e.secret = secret;
        e.start = new byte[7];
        e.end = new byte[7];
        // The new id follows the highest existing key: an empty map gives 1, and keys 1 to 20 give
        // 21.
        e.id = lock.users.get(kind).isEmpty() ? 1 : lock.users.get(kind).lastKey() + 1;
        lock.users.get(kind).put(e.id, e);
    }

    /** Taps a time field and picks the date, then the time, in the pickers it opens. */
    protected static void pick(View field, int year, int month, int day, int hour, int minute) {
        field.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from zero, so the 1–12 month passed in is lowered by one;
        // for example, 12 becomes 11.
        date.updateDate(year, month - 1, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date callback open the time picker before it is fetched as the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** List replies [type 9, data] handed to the screen as the link hands the lock's packets. */
    protected static void reply(BlueBaseActivity screen, byte[]... data) throws InterruptedException {
        reply(screen, 9, data);
    }

    /** Replies of a type, one right after another, then time passes. */
    protected static void reply(BlueBaseActivity screen, int type, byte[]... data) throws InterruptedException {
        // Each frame is laid out as byte 0 = type, byte 1 = data length, byte 2 left zero, and the
        // data from byte 3 on. For example, 5 data bytes give [type, 5, 0, d0..d4].
        for (byte[] d : data) {
            byte[] frame = new byte[3 + d.length];
            frame[0] = (byte) type;
            frame[1] = (byte) d.length;
            System.arraycopy(d, 0, frame, 3, d.length);
            // The loop works on a copy, so the list it walks cannot change while packets are being
            // handled.
            for (byte[] packet : new ArrayList<>(FrameBuilder.getInstance().splitFrames(frame))) {
                screen.onPacketReceived(packet);
            }
        }
        // Time passes only after every frame is delivered, so replies given together reach the
        // screen back to back.
        run(300);
    }

    /**
     * A list screen keeps to what the lock holds: a refresh after the lock lost its entries empties
     * the list and lets Add through again; a delete lowers the count Add checks; a refused delete
     * does not narrow a later clear-all; the retry text asks again; two pages arriving together
     * both show.
     */
    protected void listFollowsTheLock(Class<? extends BlueBaseActivity> screen, int kind, int none) throws Exception {
        LockDevice device = bind("EM1906");
        Lock lock = Lock.named("EM1906");
        // Twenty entries are seeded; the reach_the_max toast checked below shows that Add stops at
        // this count.
        for (int i = 1; i <= 20; i++) {
            seed(lock, kind, "第" + i, new byte[]{11, 22, (byte) i});
        }
        BlueBaseActivity list = open(screen, device);
        AnimRFRecyclerView rows = list.findViewById(R.id.animrfrecyclerview);
        View add = list.findViewById(R.id.btn_add), tip = list.findViewById(R.id.tv_info);
        // Cleared at the lock rather than through the screen, so only a refresh can reveal the
        // change.
        lock.users.get(kind).clear();                           // emptied at the lock
        rows.setRefresh(true);                                  // pulled to refresh
        run(300);
        assertEquals("", text(rows));
        // text() ends every text with a newline, hence the trailing "\n" after the empty-list
        // message.
        assertEquals(list.getString(none) + "\n", text(tip));
        // Cleared so the assertion below sees only the start caused by Add.
        shadowOf(list).clearNextStartedActivities();
        add.performClick();
        assertNotNull(shadowOf(list).getNextStartedActivity());

        for (int i = 1; i <= 20; i++) {
            seed(lock, kind, "第" + i, new byte[]{11, 22, (byte) i});
        }
        rows.setRefresh(true);
        run(300);
        add.performClick();
        assertEquals(list.getString(R.string.reach_the_max), ShadowToast.getTextOfLatestToast());
        // Deleting one of the 20 rows leaves 19, so Add opens its screen again.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_delete).performClick();
        confirm();
        shadowOf(list).clearNextStartedActivities();
        add.performClick();
        assertNotNull(shadowOf(list).getNextStartedActivity());

        // Row 0 still shows this entry, but the lock no longer has it, so the delete below is
        // refused with the fail toast. Clear-all afterwards must still empty the whole list.
        lock.users.get(kind).remove(lock.users.get(kind).firstKey());   // the first row, gone at the lock
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_delete).performClick();
        confirm();
        assertEquals(list.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.btn_clear).performClick();
        confirm();
        assertEquals("", text(rows));

        byte[] owner = lock.owner;
        // With a different owner the lock refuses the refresh, and the tip offers a retry; the
        // real owner is restored after the check.
        lock.owner = new byte[8];                               // the lock answers no
        rows.setRefresh(true);
        run(300);
        assertEquals(list.getString(R.string.error_and_retry) + "\n", text(tip));
        lock.owner = owner;
        seed(lock, kind, "甲", new byte[]{11, 22, 33});
        // Tapping the retry text asks the lock again, which now returns the single seeded entry 甲.
        tip.performClick();
        run(300);
        assertEquals("甲\n永久\n删除\n", text(rows));

        // The pin is 3 bytes only for passwords. times is 14 bytes: two 7-byte times, the same
        // size as seed's start and end.
        byte[] pin = kind == Lock.PASSWORD ? new byte[3] : new byte[0], times = new byte[14];
        // Two records are handed over in one call, and both must show in the list after the
        // existing row.
        reply(list, bytes(1, kind, 3, 1, 30, "乙".getBytes().length, "乙", pin, times),
                bytes(1, kind, 3, 1, 31, "丙".getBytes().length, "丙", pin, times));
        assertEquals("甲\n永久\n删除\n乙\n永久\n删除\n丙\n永久\n删除\n", text(rows));
    }

    /** Bytes of ints, texts (as their bytes) and byte arrays, in order. */
    protected static byte[] bytes(Object... parts) {
        // An Integer is written as its low byte (300 becomes 44), a String as its bytes in the
        // default charset, and anything else must be a byte[] or the cast fails.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            byte[] b = p instanceof Integer ? new byte[]{((Integer) p).byteValue()}
                    : p instanceof String ? ((String) p).getBytes() : (byte[]) p;
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    /** OK in the confirm dialog; the lock answers. */
    protected static void confirm() throws InterruptedException {
        // The latest dialog must be the app's confirm dialog with an R.id.btn_ok button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        run(300);
    }

    /** All visible text under a view, joined by newlines: what the user reads. */
    protected static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /**
     * Visits views depth first and skips hidden subtrees. It appends every visible TextView's
     * text, even an empty one, followed by '\n', so an empty text shows as a blank line and a tree
     * with no TextViews gives "".
     */
    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
