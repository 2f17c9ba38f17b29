/*
 * Walks the app from launch through the privacy consent dialog, the policy page, the device list's
 * scan, the QR-code scanner and taps on list rows. Activities are built with Robolectric, and
 * whatever they start is read from their shadow one intent at a time, so each
 * getNextStartedActivity call consumes the intent it checks. Bluetooth state, location mode, the
 * active network and camera permission are set on shadows before the screen that checks them runs.
 * Locks come from Lock.named and Lock.putInRange, and their owner bytes decide whether this phone
 * may open them.
 */
package rollup.em1906app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zbar.camera.CameraPreview;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import rollup.em1906app.activity.BindActivity;
import rollup.em1906app.activity.BlueBaseActivity;
import rollup.em1906app.activity.DeviceDetailActivity;
import rollup.em1906app.activity.DeviceListActivity;
import rollup.em1906app.activity.PrivacyPolicyActivity;
import rollup.em1906app.activity.ScanActivity;
import rollup.em1906app.activity.WelcomeActivity;
import rollup.em1906app.bean.LockDevice;
import rollup.em1906app.util.DeviceInfo;
import rollup.em1906app.util.DialogHelper;
import rollup.lock.Lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-5: first launch, privacy policy, scan, scan a QR code, open a lock from the list. */
public class LaunchAndScanTest extends AppTestBase {

    /** Starts the app as the launcher does. */
    private WelcomeActivity launch() {
        // Resolving the launcher intent first checks that the manifest really makes
        // WelcomeActivity the entry point.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    /**
     * Consumes the next started intent, so calling this twice checks two different starts; null
     * means nothing was started.
     */
    private static String startedScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void firstLaunchAsksForPrivacyConsentUntilAgreed() {
        WelcomeActivity welcome = launch();
        // A first launch shows the consent dialog; the first clickable span in its content must
        // cover the policy title.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView content = dialog.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        // Clicking the link starts the policy page while the dialog keeps waiting for an answer.
        link.onClick(content);
        assertEquals(PrivacyPolicyActivity.class.getName(), startedScreen(welcome));

        // Declining finishes the welcome screen and starts nothing.
        dialog.findViewById(R.id.btn_cancel).performClick();    // 不同意: the app closes
        assertTrue(welcome.isFinishing());
        assertNull(startedScreen(welcome));

        // Declining stores no consent, so the next launch shows the dialog again.
        welcome = launch();                                     // asked again
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // With every argument null the link dialog still builds and shows empty content rather
        // than failing.
        Dialog plain = DialogHelper.createLinkDialog(welcome, null, null, null, null, null, null);
        assertEquals("", ((TextView) plain.findViewById(R.id.tv_content)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();        // 同意
        assertEquals(DeviceListActivity.class.getName(), startedScreen(welcome));
        assertTrue(welcome.isFinishing());

        // Counted now so the next launch can prove it shows no new dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        welcome = launch();                                     // later: splash, then the list
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // Once consent is given nothing starts at once; only after 1000 ms of main-looper time
        // does the list start.
        assertNull(startedScreen(welcome));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(DeviceListActivity.class.getName(), startedScreen(welcome));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void privacyPolicyLoadsOnlineAndRefreshesOnceOnline() {
        // The shadow lets the test switch between online, a connected Wi-Fi info, and offline, a
        // null active network.
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        network.setActiveNetworkInfo(wifi);
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        String page = shadowOf((WebView) policy.findViewById(R.id.webview)).getLastLoadedUrl();
        // Online, the page loads a URL containing privacy_policy and the no-network panel is
        // hidden.
        assertTrue(page.contains("privacy_policy"));
        assertEquals(View.GONE, policy.findViewById(R.id.clt_network).getVisibility());

        network.setActiveNetworkInfo(null);                     // offline
        policy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        WebView web = policy.findViewById(R.id.webview);
        // Offline, nothing is loaded and the panel with its refresh button and text is shown.
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, policy.findViewById(R.id.clt_network).getVisibility());
        assertEquals(View.VISIBLE, policy.findViewById(R.id.btn_refresh).getVisibility());
        assertEquals(View.VISIBLE, policy.findViewById(R.id.tv_refresh).getVisibility());
        policy.findViewById(R.id.btn_refresh).performClick();   // still offline
        // Refresh checks the network again and loads nothing while still offline.
        assertNull(shadowOf(web).getLastLoadedUrl());

        network.setActiveNetworkInfo(wifi);
        policy.findViewById(R.id.btn_refresh).performClick();
        // Once online, refresh loads the same URL as before and hides the panel.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, policy.findViewById(R.id.clt_network).getVisibility());

        policy.findViewById(R.id.btn_back).performClick();
        assertTrue(policy.isFinishing());
    }

    /** The list's dialog shows the tip; its settings button opens the given settings page. */
    private static void assertSettingsDialog(Activity list, int tip, String settings) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(list.getString(tip), ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        // The dialog's OK button is labelled setting_bl, and pressing it must start an intent with
        // the given settings action.
        assertEquals(list.getString(R.string.setting_bl), ((TextView) dialog.findViewById(R.id.btn_ok)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(settings, shadowOf(list).getNextStartedActivity().getAction());
    }

    /**
     * Every precondition check (Bluetooth, location, permissions) runs from this one click.
     */
    private DeviceListActivity scan() {
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        list.findViewById(R.id.btn_scan).performClick();
        return list;
    }

    /**
     * Renders the row without a recycled view and flattens its text lines.
     */
    private static String row(ListView list, int position) {
        return text(list.getAdapter().getView(position, null, list));
    }

    /** Lets time pass until the list has read every lock it found (at most 15 s). */
    private static void polled(ListView list) throws InterruptedException {
        // At most 150 steps of 100 ms; an empty list never counts as done, and after 15 s it
        // returns silently, leaving the caller's assertions to fail.
        for (int waited = 0; waited < 15000; waited += 100) {
            run(100);
            boolean done = list.getAdapter().getCount() > 0;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // A status of -1 marks a lock not yet read.
                done &= ((LockDevice) list.getAdapter().getItem(i)).getStatus() != -1;
            }
            if (done) {
                return;
            }
        }
    }

    @Test
    public void scanListsLocksAndPollsEach() throws InterruptedException {
        // With Bluetooth off, Scan shows the open_BL dialog leading to the Bluetooth settings.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertSettingsDialog(scan(), R.string.open_BL, Settings.ACTION_BLUETOOTH_SETTINGS);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Bluetooth on but location off: the location dialog comes next.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        DeviceListActivity list = scan();
        assertSettingsDialog(list, R.string.open_pos, Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Owner bytes equal to this phone's IMEI bytes.
        Lock.named("Rollup").owner = DeviceInfo.getImeiBytes();  // bound to this phone earlier
        list.findViewById(R.id.btn_scan).performClick();        // back from the settings: Scan scans
        // A disconnect reported before the first poll must not stop polling; both rows must still
        // be read.
        list.onDisconnected(null);                              // an earlier link drops before the first poll
        ListView rows = list.findViewById(R.id.listview);
        polled(rows);
        assertEquals(2, rows.getAdapter().getCount());
        // Each row flattens to three lines ending in the battery percentage; the first lock shows
        // unkown_pos in place of a position.
        assertEquals("863412050012345\n" + list.getString(R.string.unkown_pos) + "\n80%\n", row(rows, 0));
        assertEquals("后门\n二楼\n40%\n", row(rows, 1));

        // A scan is started and then Bluetooth turns off mid-scan.
        list.findViewById(R.id.btn_scan).performClick();        // Bluetooth goes off mid-scan
        run(100);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        run(100);
        // After the state change no registered receiver still listens for found devices.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(receiver.getIntentFilter().hasAction(BluetoothDevice.ACTION_FOUND));
        }
    }

    @Test
    public void scannedCodeNarrowsTheScanToThatLock() throws InterruptedException {
        // The list is set up but no Scan is pressed, so the scanned code starts the first scan.
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        DeviceListActivity list = controller.get();            // no Scan before the code
        // With camera denied, the barcode button must ask for it before opening the scanner.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        list.findViewById(R.id.btn_scan_barcode).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(list).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // A fresh int array is all zeros, and PERMISSION_GRANTED is 0, so every requested
        // permission reads as granted.
        int[] granted = new int[asked.requestedPermissions.length];
        list.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), started.intent.getComponent().getClassName());
        controller.pause().stop();                              // the camera screen covers the list

        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();
        CameraPreview camera = scanner.findViewById(R.id.capture_preview);
        // Text that is not a Bluetooth address toasts not_bt_addr and the scanner keeps going; the
        // lock's address then finishes it.
        camera.onDecoded("https://example.org/x");
        assertEquals(scanner.getString(R.string.not_bt_addr), ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());
        Lock lock = Lock.named("Rollup");
        camera.onDecoded(lock.address);                         // scanning went on
        assertTrue(scanner.isFinishing());

        // Restart, then the result, then resume follows Android's order: onActivityResult runs
        // before onResume.
        controller.restart();
        shadowOf(list).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        controller.resume();
        ListView rows = list.findViewById(R.id.listview);
        polled(rows);
        // Only the scanned lock is listed.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(lock.deviceId + "\n" + list.getString(R.string.unkown_pos) + "\n40%\n", row(rows, 0));
    }

    @Test
    public void tappingARowOpensBindOrDetailOrRefuses() throws Exception {
        Lock.named("Rollup").owner = DeviceInfo.getImeiBytes();
        // A third lock in range whose owner bytes differ from this phone's.
        Lock.putInRange("Rollup-77A1", "D4:36:39:8A:77:A1", "863412050099999", 6, "侧门", "三楼").owner = new byte[8];
        DeviceListActivity list = scan();
        run(300);
        ListView rows = list.findViewById(R.id.listview);
        assertEquals(3, rows.getAdapter().getCount());
        // Tapped while still scanning: the tap itself reads the lock's status.
        String[] screens = {BindActivity.class.getName(), DeviceDetailActivity.class.getName(), null};
        for (int i = 0; i < 3; i++) {
            // Rows are tapped while the scan still runs; 500 ms lets the tap's own status read
            // finish.
            rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            run(500);
            Intent next = shadowOf(list).getNextStartedActivity();
            assertEquals(screens[i], next == null ? null : next.getComponent().getClassName());
            if (next != null) {
                // The started screen receives the tapped lock as the "device" parcel, checked by
                // address.
                assertEquals(Lock.inRange().get(i).address, ((LockDevice) next.getParcelableExtra("device")).getDeviceAddr());
            }
        }
        // The last tap, refused, leaves the can_not_oprate toast.
        assertEquals(list.getString(R.string.can_not_oprate), ShadowToast.getTextOfLatestToast());
        // The tapped lock's reply never comes: its 5 s timeout, with no lock being polled, ends quietly.
        Field timeout = BlueBaseActivity.class.getDeclaredField("timeoutListener");
        timeout.setAccessible(true);
        ((BlueBaseActivity.TimeoutListener) timeout.get(list)).onTimeout();
    }
}
