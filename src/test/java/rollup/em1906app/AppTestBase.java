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

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import rollup.em1906app.activity.BindActivity;
import rollup.em1906app.activity.BlueBaseActivity;
import rollup.em1906app.ble.FrameBuilder;
import rollup.em1906app.bean.LockDevice;
import rollup.lock.Lock;

import static org.robolectric.Shadows.shadowOf;

/** A phone with Bluetooth and location on and the app's permissions granted, and the lock stand-in in range. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;

    @Before
    public void phone() {
        Em1906AppApplication.debugMode = false;
        Em1906AppApplication.appName = null;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Lets real time pass (the app's java.util.Timer runs on it) while the main looper's clock follows. */
    protected static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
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
        device.setStatus(0);
        return device;
    }

    /** Binds the lock whose Bluetooth name starts with prefix through BindActivity; the link stays up. */
    protected LockDevice bind(String prefix) throws InterruptedException {
        Lock lock = Lock.named(prefix);
        Em1906AppApplication.appName = lock.address;
        LockDevice device = deviceOf(lock);
        BindActivity bind = Robolectric.buildActivity(BindActivity.class,
                new Intent(app, BindActivity.class).putExtra("device", device)).setup().get();
        ((EditText) bind.findViewById(R.id.et_name)).setText(lock.name);
        bind.findViewById(R.id.btn_ok).performClick();
        run(300);
        shadowOf(bind).getNextStartedActivity();
        device.setStatus(1);
        return device;
    }

    /** Starts a screen the way the app starts it, with the lock under the extra "device". */
    protected static <T extends Activity> T open(Class<T> screen, LockDevice device) throws InterruptedException {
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
        e.id = lock.users.get(kind).isEmpty() ? 1 : lock.users.get(kind).lastKey() + 1;
        lock.users.get(kind).put(e.id, e);
    }

    /** Taps a time field and picks the date, then the time, in the pickers it opens. */
    protected static void pick(View field, int year, int month, int day, int hour, int minute) {
        field.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month - 1, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A list reply [type 9, data] handed to the screen as the link hands the lock's packets. */
    protected static void reply(BlueBaseActivity screen, byte[] data) throws InterruptedException {
        byte[] frame = new byte[3 + data.length];
        frame[0] = 9;
        frame[1] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        for (byte[] packet : new ArrayList<>(FrameBuilder.getInstance().splitFrames(frame))) {
            screen.onPacketReceived(packet);
        }
        run(300);
    }

    /** Bytes of ints, texts (as their bytes) and byte arrays, in order. */
    protected static byte[] bytes(Object... parts) {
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
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        run(300);
    }

    /** All visible text under a view, joined by newlines: what the user reads. */
    protected static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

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
