/*
 * Tests binding and the detail screen end to end against a Lock. The bind form writes the name and
 * position to the lock and hands over to DeviceDetailActivity. The detail screen's modify action
 * reopens BindActivity for a result and refreshes from what it returns. A second test drives
 * unlock, lock, time sync and unbind on an already bound lock. Each step clicks a view and lets
 * 300 ms pass for the lock to answer, then checks both the Lock's fields and the toast or text the
 * user sees.
 */
package rollup.em1906app;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rollup.em1906app.activity.BindActivity;
import rollup.em1906app.activity.DeviceDetailActivity;
import rollup.em1906app.bean.LockDevice;
import rollup.lock.Lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 7: binding a lock, editing its name and position, and the detail screen's actions. */
public class BindDetailTest extends AppTestBase {

    /** Types a name and position into the bind screen and presses OK; the lock answers. */
    private static void submit(BindActivity bind, String name, String position) throws InterruptedException {
        ((EditText) bind.findViewById(R.id.et_name)).setText(name);
        ((EditText) bind.findViewById(R.id.et_pos)).setText(position);
        // OK sends the form to the lock; the wait below lets the reply arrive.
        bind.findViewById(R.id.btn_ok).performClick();
        run(300);
    }

    @Test
    public void bindOpensDetailAndModifyHandsTheLockBack() throws Exception {
        Lock lock = Lock.named("EM1906");
        Em1906AppApplication.lockAddress = lock.address;
        BindActivity bind = Robolectric.buildActivity(BindActivity.class,
                new Intent(app, BindActivity.class).putExtra("device", deviceOf(lock))).setup().get();
        submit(bind, "大门", "一楼东");
        // A set owner means the lock holds the binding; the unbind test shows it cleared again.
        assertNotNull(lock.owner);
        assertEquals("大门", lock.name);
        assertEquals("一楼东", lock.position);
        // The bind screen closes itself, and the detail screen is built from the very intent it
        // started.
        assertTrue(bind.isFinishing());
        Intent next = shadowOf(bind).getNextStartedActivity();
        assertEquals(DeviceDetailActivity.class.getName(), next.getComponent().getClassName());
        DeviceDetailActivity detail = Robolectric.buildActivity(DeviceDetailActivity.class, next).setup().get();
        assertTrue(text(detail.getWindow().getDecorView()).contains("大门"));

        detail.findViewById(R.id.btn_modify).performClick();
        // Modify starts BindActivity for a result. That result, code 1001 with its intent, is fed
        // back through receiveResult, which drives the detail screen's onActivityResult.
        ShadowActivity.IntentForResult modify = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(BindActivity.class.getName(), modify.intent.getComponent().getClassName());
        BindActivity edit = Robolectric.buildActivity(BindActivity.class, modify.intent).setup().get();
        submit(edit, "侧门", "二楼");
        assertEquals("侧门", lock.name);
        assertEquals("二楼", lock.position);
        assertTrue(edit.isFinishing());
        assertEquals(1001, shadowOf(edit).getResultCode());
        shadowOf(detail).receiveResult(modify.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        String shown = text(detail.getWindow().getDecorView());
        assertTrue(shown, shown.contains("侧门") && shown.contains("二楼"));
    }

    @Test
    public void detailShowsTheLockUnlocksLocksSyncsAndUnbinds() throws Exception {
        LockDevice device = bind("EM1906");
        Lock lock = Lock.named("EM1906");
        // Set before opening, so the detail screen can show the signal as "-67dB".
        device.setRssi(-67);
        DeviceDetailActivity detail = open(DeviceDetailActivity.class, device);
        String shown = text(detail.getWindow().getDecorView());
        for (String s : new String[]{lock.name, lock.deviceId, "80%", lock.position, "-67dB"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }

        detail.findViewById(R.id.btn_unlock).performClick();
        run(300);
        assertTrue(lock.open);
        assertEquals(detail.getString(R.string.unlock_suc), ShadowToast.getTextOfLatestToast());
        // A short click unlocks and a long click locks the same button.
        detail.findViewById(R.id.btn_unlock).performLongClick();
        run(300);
        assertFalse(lock.open);
        assertEquals(detail.getString(R.string.lock_suc), ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.btn_syn_time).performClick();
        run(300);
        // The sync toast reports the round trip as "time:<n>ms".
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("time:\\d+ms"));

        detail.findViewById(R.id.btn_unbind).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Unbind asks first; the owner stays set until OK is pressed.
        assertTrue(text(confirm.getWindow().getDecorView()).contains(detail.getString(R.string.delete_check)));
        assertNotNull(lock.owner);
        confirm.findViewById(R.id.btn_ok).performClick();
        run(300);
        assertNull(lock.owner);
        assertEquals(detail.getString(R.string.unbind_suc), ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
        // Unbinding returns result code 1003 to the screen that opened the detail.
        assertEquals(1003, shadowOf(detail).getResultCode());
    }
}
