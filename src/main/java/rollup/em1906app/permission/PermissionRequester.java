/*
 * Implementations receive the activity and a requestCode, which Android passes back with the
 * result.
 */
package rollup.em1906app.permission;

import android.app.Activity;

/**
 * 请求权限，全部已授权时返回true
 */
public interface PermissionRequester {
    boolean requestPermissions(Activity activity, String[] permissions, int requestCode);
}
