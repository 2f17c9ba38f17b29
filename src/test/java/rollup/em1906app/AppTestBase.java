package rollup.em1906app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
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

import java.time.Duration;

import rollup.em1906app.activity.BindActivity;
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
