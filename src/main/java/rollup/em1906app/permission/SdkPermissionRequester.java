/*
 * Requests from the system only the permissions that are still missing. Below Android M there are
 * no runtime grants, so it reports success at once. Otherwise PermissionFilter picks out the
 * ungranted names, and if any remain, ActivityCompat shows the system prompt for those names
 * alone.
 */
package rollup.em1906app.permission;

import android.app.Activity;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.List;

/**
 * 基于android Api 请求权限
 */
public class SdkPermissionRequester implements PermissionRequester {

    private static SdkPermissionRequester instance;

    public static SdkPermissionRequester getInstance(){
        if (instance == null) {
            instance = new SdkPermissionRequester();
        }
        return instance;
    }
    @Override
    public boolean requestPermissions( Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        return checkAndRequest(activity, permissions,
                requestCode);
    }

    private boolean checkAndRequest(Activity activity, String[] permissions,
                                              int requestCode) {

        List<String> ungrantList = PermissionFilter.filterUngranted(activity, permissions);

        if(ungrantList.size() == 0 ){
            return true;
        }else {
            //请求未授权的权限
            ActivityCompat.requestPermissions(activity,
                    ungrantList.toArray(new String[ungrantList.size()]),
                    requestCode);
            // False only means the prompt is pending; the outcome arrives later through the
            // activity's onRequestPermissionsResult with the same requestCode.
            return false;
        }
    }
}
