/*
 * Tests the fingerprint, face and iris flows on the three list screens and their add screens.
 * enrol opens the detail screen of a freshly bound lock and follows a button to the list. It then
 * runs the add screen twice: submit sends a name, and the Runnable plays the person presenting a
 * finger, face or iris at the lock. The list is paused and resumed around each add, as Android
 * does when one screen covers another. The shared listFollowsTheLock scenario runs once per kind,
 * and addScreensCancelAndTimeOut checks cancelling and the 30 s give-up across all three add
 * screens.
 */
package rollup.em1906app;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import rollup.em1906app.activity.AddFaceActivity;
import rollup.em1906app.activity.AddFingerPrintActivity;
import rollup.em1906app.activity.AddIrisActivity;
import rollup.em1906app.activity.DeviceDetailActivity;
import rollup.em1906app.activity.FaceConfigActivity;
import rollup.em1906app.activity.FingerPrintConfigActivity;
import rollup.em1906app.activity.IrisConfigActivity;
import rollup.lock.Lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Fingerprints, faces and irises: the list screen, its add screen and the person at the lock. */
public class BiometricTest extends AppTestBase {

    /** The screen that from asked for last, started as Android starts it. */
    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> started(Activity from) throws Exception {
        // Builds a controller for the class named in the last started intent without running any
        // lifecycle; the caller decides when to call setup().
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    private static void submit(Activity add, String name) throws InterruptedException {
        ((EditText) add.findViewById(R.id.et_name)).setText(name);
        add.findViewById(R.id.btn_ok).performClick();
        run(300);
    }

    /** From the detail screen: adds two through the add screen, deletes the first row, clears the rest. */
    private void enrol(int button, int kind, Runnable person) throws Exception {
        // The same Lock instance is returned later by Lock.named, so its entries reflect what the
        // screens did.
        Lock lock = Lock.named("EM1906");
        Activity detail = open(DeviceDetailActivity.class, bind("EM1906"));
        detail.findViewById(button).performClick();
        ActivityController<Activity> list = started(detail).setup();
        run(300);
        RecyclerView rows = list.get().findViewById(R.id.animrfrecyclerview);
        for (String name : new String[]{"左手", "右手"}) {
            list.get().findViewById(R.id.btn_add).performClick();
            ActivityController<Activity> add = started(list.get());
            // The list is stopped before the add screen is set up, which matches the order Android
            // uses.
            list.pause().stop();
            add.setup();
            submit(add.get(), name);
            // Submitting only starts the lock waiting; the person's action at the lock completes
            // the enrolment.
            person.run();
            run(300);
            // On success the add screen finishes itself; restarting the list then lets it reload
            // the new entry.
            assertTrue(add.get().isFinishing());
            add.pause().stop().destroy();
            list.restart().resume();
            run(300);
        }
        assertEquals("左手\n永久\n删除\n右手\n永久\n删除\n", text(rows));
        // getChildAt(0) is the first visible row, 左手 at this point.
        rows.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        confirm();
        assertEquals(1, lock.entries(kind).size());
        assertEquals("右手", lock.entries(kind).get(0).name);
        assertEquals("右手\n永久\n删除\n", text(rows));
        list.get().findViewById(R.id.btn_clear).performClick();
        confirm();
        assertEquals(0, lock.entries(kind).size());
        assertEquals("", text(rows));
    }

    @Test
    public void fingerprints() throws Exception {
        enrol(R.id.btn_fingerprint, Lock.FINGER, () -> Lock.named("EM1906").touchFinger());
    }

    @Test
    public void faces() throws Exception {
        enrol(R.id.btn_face, Lock.FACE, () -> Lock.named("EM1906").showFace());
    }

    @Test
    public void irises() throws Exception {
        enrol(R.id.btn_iris, Lock.IRIS, () -> Lock.named("EM1906").showIris());
    }

    @Test
    public void listsFollowTheLock() throws Exception {
        // The three scenarios run one after another in one test; each binds again through bind().
        listFollowsTheLock(FingerPrintConfigActivity.class, Lock.FINGER, R.string.no_fp);
        listFollowsTheLock(FaceConfigActivity.class, Lock.FACE, R.string.str_no_face);
        listFollowsTheLock(IrisConfigActivity.class, Lock.IRIS, R.string.str_no_iris);
    }

    /**
     * Back while the lock waits sends the cancel frame: the lock stops waiting and the form comes
     * back. Left waiting, each add screen gives up after 30 s (real time: java.util.Timer).
     */
    @Test
    public void addScreensCancelAndTimeOut() throws Exception {
        // One binding serves all three add screens.
        bind("EM1906");
        Lock lock = Lock.named("EM1906");
        Class<?>[] screens = {AddFingerPrintActivity.class, AddFaceActivity.class, AddIrisActivity.class};
        Runnable[] person = {lock::touchFinger, lock::showFace, lock::showIris};
        int[] kinds = {Lock.FINGER, Lock.FACE, Lock.IRIS};
        Activity[] adds = new Activity[3];
        for (int i = 0; i < 3; i++) {
            @SuppressWarnings("unchecked")
            Activity add = adds[i] = Robolectric.buildActivity((Class<Activity>) screens[i],
                    new Intent(app, screens[i])).setup().get();
            submit(add, "访客");
            // After a submit, ll is shown while the lock waits; back hides it and brings rl_info
            // back.
            assertEquals(View.VISIBLE, add.findViewById(R.id.ll).getVisibility());
            add.findViewById(R.id.btn_back).performClick();
            run(300);
            // The person acts after the cancel, and the entry count stays 0, which shows the lock
            // stopped waiting.
            person[i].run();
            run(300);
            assertEquals(0, lock.entries(kinds[i]).size());
            assertEquals(View.GONE, add.findViewById(R.id.ll).getVisibility());
            assertEquals(View.VISIBLE, add.findViewById(R.id.rl_info).getVisibility());
            assertFalse(add.isFinishing());
            // Submitted again and left waiting, so all three screens are waiting at the same time.
            submit(add, "访客");
            assertEquals(View.VISIBLE, add.findViewById(R.id.ll).getVisibility());
        }
        // 30.5 s of real time, which is past the 30 s limit, reached in 610 steps of 50 ms.
        run(30500);
        for (Activity add : adds) {
            assertEquals(add.getLocalClassName(), View.GONE, add.findViewById(R.id.ll).getVisibility());
            assertEquals(View.VISIBLE, add.findViewById(R.id.rl_info).getVisibility());
        }
        // Only the latest toast can be read; all three screens show the same timeout text.
        assertEquals(app.getString(R.string.itis_regist_outtime), ShadowToast.getTextOfLatestToast());
    }
}
