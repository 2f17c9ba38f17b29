/*
 * Receives the index-aligned permission and grant arrays that Android delivers and reduces them to
 * one answer.
 */
package rollup.em1906app.permission.result;

import android.app.Activity;

/**
 * 处理权限请求结果，全部已授权时返回true
 */
public interface PermissionResultCallback {
    boolean handleResult(Activity activity, String[] permissions,
                         int[] grantResults);
}
