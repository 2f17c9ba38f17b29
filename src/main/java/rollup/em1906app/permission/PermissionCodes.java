/*
 * Turns a list of Android permission names into one readable label string, and holds the request
 * code and the texts for a dialog that sends the user to settings. A lazily created single
 * instance fills the label map once in its constructor. getPermissionNames then looks up each
 * permission and joins the distinct labels with "、".
 */
package rollup.em1906app.permission;

import android.Manifest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 权限请求码、权限名称及设置提示框文字
 */
public class PermissionCodes {

    public static final int REQUEST_CODE = 100;

    public static String dialogMessagePrefix = "应用缺少";
    public static String dialogMessageSuffix = "权限，请点击\"设置\"-\"权限\"打开所需权限。";
    public static String dialogPositiveText = "设置";
    public static String dialogNegativeText = "取消";

    private static PermissionCodes instance;

    private Map<String, String> names = new HashMap<>();

    public static PermissionCodes getInstance() {
        if (instance == null) {
            instance = new PermissionCodes();
        }
        return instance;
    }

    private PermissionCodes() {
        names.put(Manifest.permission.INTERNET, "网络");
        names.put(Manifest.permission.CAMERA, "相机");
        names.put(Manifest.permission.VIBRATE, "震动");
        names.put(Manifest.permission.BLUETOOTH, "蓝牙");
        // Both Bluetooth permissions share one label, and so do both location permissions, so each
        // pair shows as a single word.
        names.put(Manifest.permission.BLUETOOTH_ADMIN, "蓝牙");
        names.put(Manifest.permission.ACCESS_COARSE_LOCATION, "定位");
        names.put(Manifest.permission.ACCESS_FINE_LOCATION, "定位");
    }

    /**
     * 权限列表转为可读名称，同名只列一次，以顿号分隔
     */
    public String getPermissionNames(List<String> permissions) {
        StringBuilder text = new StringBuilder();
        for (String permission : permissions) {
            String name = names.get(permission);
            // Duplicates are found by searching the text built so far. Every permission passed
            // must be one of those mapped above, because indexOf does not take a null name. For
            // example, [BLUETOOTH, BLUETOOTH_ADMIN, CAMERA] gives "蓝牙、相机".
            if (text.indexOf(name) < 0) {
                if (text.length() > 0) {
                    text.append("、");
                }
                text.append(name);
            }
        }
        return text.toString();
    }
}
