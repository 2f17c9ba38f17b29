/*
 * Serves as the launch screen: it paints a background scaled to the screen width, then routes the
 * user onward. Whether the privacy policy was accepted, as stored in AppPrefs, picks the path. If
 * it was, DeviceListActivity opens after one second; if not, a dialog that cannot be cancelled
 * asks for consent. A permission result is passed to the shared result handler, which either leads
 * to the same delayed navigation or closes this screen.
 */
package rollup.em1906app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;

import rollup.em1906app.R;
import rollup.em1906app.permission.PermissionRequester;
import rollup.em1906app.permission.SdkPermissionRequester;
import rollup.em1906app.permission.result.PermissionResultCallback;
import rollup.em1906app.permission.result.PermissionResultHandler;
import rollup.em1906app.util.AppPrefs;
import rollup.em1906app.util.DialogHelper;

public class WelcomeActivity extends AppCompatActivity {
    /**
     * Both fields are process-wide instances from getInstance, so state they hold outlives this
     * activity.
     */
    PermissionRequester permissionRequester = SdkPermissionRequester.getInstance();
    PermissionResultCallback permissionHandler = PermissionResultHandler.getInstance();

    private Dialog tipDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        setScaledBackground(this, findViewById(R.id.welcome), R.drawable.welcom);
        //如果未同意隐私政策,显示隐私政策弹框
        if (!AppPrefs.getPrivacyPolicyTips(this)) {
            showPrivacyDialog();
        } else {
            final Intent intent = new Intent(this, DeviceListActivity.class);
            Handler handler = new Handler();
            // The Handler is created on the main thread and runs the Runnable there. Calling
            // finish after startActivity removes this screen, so Back from the device list does
            // not return here.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(intent);
                    finish();
                }
            }, 1000);
        }
    }

    //处理权限申请结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Navigation happens only when the shared handler reports true for these permissions; any
        // other result closes the app's entry screen.
        if (permissionHandler.handleResult(this, permissions, grantResults)) {
            final Intent intent = new Intent(this, DeviceListActivity.class);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(intent);
                    finish();
                }
            }, 1000);
        } else {
            finish();
        }
    }

    //显示隐私政策弹框
    private void showPrivacyDialog() {
        // The flag is checked again here because this method may be reached after it was saved as
        // accepted.
        if (!(AppPrefs.getPrivacyPolicyTips(this))) {
            // An earlier dialog still on screen is dismissed before the field is replaced, so it
            // does not stay open without a reference.
            if (tipDialog != null && tipDialog.isShowing()) {
                tipDialog.dismiss();
            }
            tipDialog = DialogHelper.createLinkDialog(WelcomeActivity.this,
                    getString(R.string.tip),
                    getString(R.string.privacy_policy_tips),
                    getString(R.string.no_agree),
                    getString(R.string.privacy_agree),
                    new DialogHelper.DialogCallback() {
                        @Override
                        public void onClick() {
                            AppPrefs.savePrivacyPolicyTips(WelcomeActivity.this, false);
                            finish();
                        }
                    }, new DialogHelper.DialogCallback() {
                        @Override
                        public void onClick() {
                            AppPrefs.savePrivacyPolicyTips(WelcomeActivity.this, true);
                            Intent intent = new Intent(WelcomeActivity.this, DeviceListActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
            // Turning off cancelling and touch-outside leaves the two buttons as the only way out,
            // so one of the callbacks always runs.
            if (!tipDialog.isShowing()) {
                tipDialog.show();
                tipDialog.setCanceledOnTouchOutside(false);
                tipDialog.setCancelable(false);
            }
        }
    }

    private void setScaledBackground(Activity activity, final View view, int resId) {
        Point screenSize = new Point();
        activity.getWindow().getWindowManager().getDefaultDisplay().getSize(screenSize);
        Bitmap source = BitmapFactory.decodeResource(activity.getResources(), resId);
        // When the resource cannot be decoded, the method returns and no background is set.
        if (source == null) return;
        // This keeps the aspect ratio at screen width. For example, a 720x1280 image on a
        // 1080-pixel-wide screen gives round(1280*1080/720) = 1920.
        final int scaledHeight = Math.round((source.getHeight() * screenSize.x * 1.0f) / source.getWidth());

        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(source, screenSize.x, scaledHeight, false);
        // The view's measured height is known only after layout, so cropping is deferred to the
        // pre-draw pass.
        view.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // After the first crop, the scaled bitmap is recycled. Later passes return
                        // here and keep the background that was already set.
                        if (scaledBitmap.isRecycled()) {
                            return true;
                        }
                        int viewHeight = view.getMeasuredHeight();
                        if (viewHeight < scaledBitmap.getHeight()) {
                            // Equal amounts are cut from top and bottom. For example, a 1920-high
                            // bitmap in an 1800-high view gives offset 60 and a 1800-high crop. An
                            // odd difference leaves the crop one row taller.
                            int offset = (scaledBitmap.getHeight() - viewHeight) / 2;
                            Bitmap b = Bitmap.createBitmap(scaledBitmap, 0,
                                    offset, scaledBitmap.getWidth(), scaledBitmap.getHeight() - offset * 2);
                            // The scaled bitmap is recycled only when createBitmap produced a
                            // separate object, so the bitmap in use is never recycled.
                            if (!b.equals(scaledBitmap)) {
                                scaledBitmap.recycle();
                                System.gc();
                            }
                            view.setBackgroundDrawable(new BitmapDrawable(getResources(), b));
                        } else {
                            view.setBackgroundDrawable(new BitmapDrawable(getResources(), scaledBitmap));
                        }
                        return true;
                    }
                });
    }

}
