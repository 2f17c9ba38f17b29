/*
 * Shows an AlertDialog whose message is PermissionCodes' prefix, then the given permission names,
 * then its suffix. The positive button takes the user to this app's system settings page, where
 * denied permissions can be granted. The negative button has no listener, so it only closes the
 * dialog.
 */
package rollup.em1906app.permission.result;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import rollup.em1906app.permission.PermissionCodes;

/**
 * 提示权限弹窗
 */
public class PermissionSettingsDialog {

    public static void showSettingsDialog(final Activity activity, String permissionName
    ) {

        String prefix = PermissionCodes.dialogMessagePrefix;
        String suffix = PermissionCodes.dialogMessageSuffix;
        StringBuilder dialogText = new StringBuilder();

        dialogText.append(prefix).append(permissionName).append(suffix);


        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(dialogText);

        builder.setPositiveButton(PermissionCodes.dialogPositiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 跳转到本应用的详情设置页
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The package: URI with this app's package name opens the app's own details page
                // rather than the general app list.
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                // NEW_TASK runs settings in its own task, NO_HISTORY drops that screen once the
                // user leaves it, and EXCLUDE_FROM_RECENTS keeps it out of the recent apps list.
                intent.addFlags(Intent
                        .FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent
                        .FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent
                        .FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton(PermissionCodes.dialogNegativeText, null);
        builder.show();
    }
}
