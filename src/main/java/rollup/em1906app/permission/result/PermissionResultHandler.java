/*
 * Turns a permission result into one boolean that is true only when every grant entry is granted.
 * On any denial it gathers the denied permissions for which the system would no longer show a
 * rationale, so the prompt can no longer ask for them. It passes their names to
 * PermissionSettingsDialog so the user can grant them in settings, and still returns false.
 */
package rollup.em1906app.permission.result;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import rollup.em1906app.permission.PermissionCodes;

/**
 * 权限请求结果回调方法
 */
public class PermissionResultHandler implements PermissionResultCallback {

    private static PermissionResultHandler instance;

    public static PermissionResultHandler getInstance(){
        if (instance == null) {
            instance = new PermissionResultHandler();
        }
        return instance;
    }

    @Override
    public boolean handleResult(Activity activity, String[] permissions,
                                          int[] grantResults) {
        boolean isGranted = true;
        // An empty grantResults leaves isGranted true, so that case returns true.
        for (int res : grantResults) {
            if (res != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
                break;
            }
        }

        if (isGranted) {
            return true;
        }
        //具体没有授权了的权限列表
        List<String> deniedPermissionList = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // The length check keeps a shorter grantResults from causing an index error;
            // permissions without a matching result are skipped.
            if (i < grantResults.length
                    && grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    permissions[i])) {
                deniedPermissionList.add(permissions[i]);
            }
        }
        if (deniedPermissionList.size() > 0) {
            //取消了授权，显示提示框
            PermissionSettingsDialog.showSettingsDialog(activity, PermissionCodes.getInstance().getPermissionNames(deniedPermissionList));
        }
        return false;
    }
}
