/*
 * Drives one lock through an app unlock and five keypad unlocks, then checks the record screen
 * started from the detail screen. It covers the first page, the rest loaded on scrolling, clearing
 * with the delete button, and two reply frames handled in one delivery.
 */
package rollup.em1906app;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import rollup.em1906app.activity.DeviceDetailActivity;
import rollup.em1906app.activity.RecordActivity;
import rollup.lock.Lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The unlock record: the app's unlocks and a person's password at the lock, paged, then cleared. */
public class RecordTest extends AppTestBase {

    @Test
    public void records() throws Exception {
        Lock lock = Lock.named("EM1906");
        DeviceDetailActivity detail = open(DeviceDetailActivity.class, bind("EM1906"));
        // The stored secret 12, 34, 56 is what Lock.pin makes of "123456", at two digits per byte,
        // so each typePassword below matches it and adds a record.
        seed(lock, Lock.PASSWORD, "张三", new byte[]{12, 34, 56});
        detail.findViewById(R.id.btn_unlock).performClick();
        run(300);
        for (int i = 0; i < 5; i++) {
            lock.typePassword("123456");
        }
        // One app unlock (type 4) plus five keypad unlocks: the lock records every password match,
        // even while it is already open.
        assertEquals(6, lock.records.size());

        detail.findViewById(R.id.btn_record).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), intent.getComponent().getClassName());
        RecordActivity screen = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
        run(500);
        RecyclerView rows = screen.findViewById(R.id.animrfrecyclerview);
        assertEquals(5, rows.getAdapter().getItemCount());        // one page of five
        // (?s) lets the closing .* run over the remaining rows; the oldest record, the app unlock,
        // comes first because the lock pages its records in id order.
        assertTrue(text(rows).matches("(?s)[0-9.: ]+\nAPP\\[管理员]\n[0-9.: ]+\n张三\\[密码]\n.*"));

        rows.smoothScrollToPosition(4);    // comes to rest with the last row on screen: load more
        run(500);
        assertEquals(6, rows.getAdapter().getItemCount());
        assertTrue(text(rows).endsWith("张三[密码]\n"));

        screen.findViewById(R.id.btn_delete).performClick();
        confirm();
        assertEquals(0, lock.records.size());
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals("暂无开锁记录\n", text(screen.findViewById(R.id.tv_info)));    // the empty hint shows

        // The time bytes are century, year, month, day, hour, minute and second, so 20 and 30 give
        // 2030, shown as 2030.01.01 08:00:00. Each frame is status 1, count 1, id, type 3, name
        // length, name and time, as the lock's record list writes them.
        byte[] time = {20, 30, 1, 1, 8, 0, 0};                  // two pages arriving together both show
        reply(screen, 15, bytes(1, 1, 7, 3, "甲".getBytes().length, "甲", time),
                bytes(1, 1, 8, 3, "乙".getBytes().length, "乙", time));
        assertEquals("2030.01.01 08:00:00\n甲[密码]\n2030.01.01 08:00:00\n乙[密码]\n", text(rows));
    }
}
