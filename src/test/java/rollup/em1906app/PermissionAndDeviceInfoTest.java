/*
 * Calls two DeviceListActivity paths directly: onRequestPermissionsResult for the Bluetooth and
 * location permissions the scan asks for, and the private isDeviceInfoComplete check reached by
 * reflection. The permission test sets, per permission, whether the system would still show a
 * rationale, so a denial with no rationale reads as refused for good and one with a rationale as
 * refused once; it then calls the handler with chosen grant arrays in the requested order. The
 * device-info test feeds one well-formed reply and cut, padded, null and bad-length variants.
 */
package rollup.em1906app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;
import java.util.Arrays;

import rollup.em1906app.activity.DeviceListActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The permission result handler's paths and the list's check of a device-info reply. */
public class PermissionAndDeviceInfoTest extends AppTestBase {

    private static final int GRANTED = PackageManager.PERMISSION_GRANTED, DENIED = PackageManager.PERMISSION_DENIED;

    @Test
    public void permissionsRefusedForGoodAreNamedAndLeadToTheAppSettings() {
        String[] ble = {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // With all four denied, Scan must request exactly these, in this order.
        shadowOf(app).denyPermissions(ble);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        list.findViewById(R.id.btn_scan).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(list).getLastRequestedPermission();
        assertArrayEquals(ble, asked.requestedPermissions);
        // Discards the permission screen's intent so later reads see only the settings intent.
        shadowOf(list).getNextStartedActivity();                // the system's permission screen
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        for (String permission : ble) {
            // A rationale for every permission means each denial is only refused once.
            packages.setShouldShowRequestPermissionRationale(permission, true);
        }

        // Refused, but the system may ask again: no dialog.
        list.onRequestPermissionsResult(asked.requestCode, ble, new int[]{DENIED, DENIED, DENIED, DENIED});
        // Denials that may still be asked again show no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Bluetooth refused for good, coarse location refused once, fine location granted.
        packages.setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_ADMIN, false);
        packages.setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH, false);
        // Coarse location keeps its rationale; the dialog's message names only Bluetooth.
        list.onRequestPermissionsResult(asked.requestCode, ble, new int[]{DENIED, DENIED, DENIED, GRANTED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("应用缺少蓝牙权限，请点击\"设置\"-\"权限\"打开所需权限。", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's handler start the settings intent.
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(list).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page opened is this app's details page, and with no progress bar no scan
        // was started.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals(View.GONE, list.findViewById(R.id.progressbar).getVisibility());

        // All granted (from the settings page): the scan starts.
        shadowOf(app).grantPermissions(ble);
        // All four granted: the scan starts and the progress bar shows.
        list.onRequestPermissionsResult(asked.requestCode, ble, new int[]{GRANTED, GRANTED, GRANTED, GRANTED});
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, list.findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void deviceInfoReplyIsReadOnlyWhenEveryFieldFits() throws Exception {
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // The method is private, so reflection makes it callable.
        Method check = DeviceListActivity.class.getDeclaredMethod("isDeviceInfoComplete", byte[].class);
        check.setAccessible(true);
        // status, battery, name length 2, position length 1, "AB", "C", 8 id bytes: 15 bytes
        byte[] reply = {1, 5, 2, 1, 'A', 'B', 'C', 86, 34, 18, 5, 0, 18, 52, 5};
        assertTrue((Boolean) check.invoke(list, (Object) reply));
        // Padding to 40 bytes still passes: bytes after the id are ignored.
        assertTrue((Boolean) check.invoke(list, (Object) Arrays.copyOf(reply, 40)));   // trailing bytes
        // 14 bytes leave the id one byte short; 3 bytes lack even the position length at index 3.
        assertFalse((Boolean) check.invoke(list, (Object) Arrays.copyOf(reply, 14)));  // id cut short
        assertFalse((Boolean) check.invoke(list, (Object) Arrays.copyOf(reply, 3)));   // no lengths
        assertFalse((Boolean) check.invoke(list, (Object) null));
        // As a Java byte 200 is -56; even with 300 bytes, room for 200 name bytes, the reply is
        // refused.
        reply[2] = (byte) 200;                                                          // reads as -56
        assertFalse((Boolean) check.invoke(list, (Object) Arrays.copyOf(reply, 300)));
        reply[2] = 2;
        // 0x80 reads as -128, refused the same way for the position length.
        reply[3] = (byte) 0x80;
        assertFalse((Boolean) check.invoke(list, (Object) Arrays.copyOf(reply, 300)));
    }
}
