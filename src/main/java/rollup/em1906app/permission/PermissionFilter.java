/*
 * Asks ContextCompat.checkSelfPermission about each name in turn and returns a new list of the
 * names not granted, in input order. An empty array gives an empty list, and an ungranted name
 * given twice appears twice.
 */
package rollup.em1906app.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 过滤出未授权的权限
 */
public class PermissionFilter {
    /**
     * 过滤出未授权的权限列表
     */
    public static List<String> filterUngranted(Context context, String[] permissions) {
        List<String> ungranted = new ArrayList<>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context,
                    permission) != PackageManager.PERMISSION_GRANTED) {
                ungranted.add(permission);
            }
        }

        return ungranted;
    }
}
