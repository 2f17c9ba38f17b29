/*
 * Answers the app's Bluetooth frames from the fields of one lock object. The static list keeps the
 * locks in range and is refilled with the two defaults whenever Robolectric's application changes.
 * Each frame arrives as packets through receive, which gathers them in incoming from index 0 to
 * count minus one and then passes the type and the data after the header to handle. handle answers
 * bind and sync to any phone, but answers every other code only when the data opens with the
 * owner's eight bytes, and otherwise answers 0, 0. Each answer goes back through send in packets
 * of at most 16 bytes.
 */
package rollup.lock;

/*
 * Stand-in for an EM1906 / Rollup door lock (the Bluetooth LE device the app talks to). Not a
 * rebuilt device: a plain model that answers the app's frames from its state, reached through
 * Robolectric's Bluetooth by the shadows beside it. Its state changes only by frames and by what a
 * person does at the lock (holdCard, typePassword, touchFinger, showFace, showIris).
 */

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class Lock {

    /** Kinds of stored users, as the list and delete frames name them. */
    public static final int CARD = 1, FINGER = 2, PASSWORD = 3, FACE = 5, IRIS = 6;

    /** One stored user: secret is the card uid (8 bytes) or the password (3 bytes), else null. */
    public static class Entry {
        public int id;
        public String name;
        public byte[] secret;
        public byte[] start, end;   // 7 time bytes each; all zero when permanent

        public boolean isPermanent() {
            return Arrays.equals(start, new byte[7]);
        }
    }

    /** One line of the unlock record: type 1 card, 2 finger, 3 password, 4 app, 5 face, 6 iris. */
    public static class Record {
        public int id, type;
        public String name;
        public byte[] time;
    }

    // ---- locks in range ----

    private static Object application;
    private static List<Lock> range = new ArrayList<>();

    /** The locks in range, mutable. Each new application (each run or test) starts with two. */
    public static synchronized List<Lock> inRange() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            range.clear();
            range.add(new Lock("EM1906-GATT-01A2", "C8:FD:19:40:11:A2", "863412050012345", 5, "前门", "一楼"));
            range.add(new Lock("Rollup-5F3C", "D4:36:39:8A:5F:3C", "863412050067890", 3, "后门", "二楼"));
        }
        return range;
    }

    /** Puts a further lock in range and returns it. */
    public static Lock putInRange(String btName, String address, String deviceId, int battery,
                                  String name, String position) {
        Lock lock = new Lock(btName, address, deviceId, battery, name, position);
        inRange().add(lock);
        return lock;
    }

    /** Leaves no lock in range. */
    public static void noneInRange() {
        inRange().clear();
    }

    /** The lock in range with this address, or null. */
    public static Lock at(String address) {
        for (Lock lock : inRange()) {
            if (lock.address.equals(address)) {
                return lock;
            }
        }
        return null;
    }

    /** The first lock in range whose Bluetooth name starts with prefix, or null. */
    public static Lock named(String prefix) {
        for (Lock lock : inRange()) {
            if (lock.btName.startsWith(prefix)) {
                return lock;
            }
        }
        return null;
    }

    // ---- state ----

    public final String btName, address, deviceId;
    public int battery, rssi = -60;
    public byte[] owner;            // IMEI bytes of the phone that bound it; null when unbound
    public String name, position;
    public boolean open;
    /** Settings by the code of the frame that sets them (1 power saving, 28, 30, 32 auto-lock seconds, 34 … 44). */
    public final Map<Integer, Integer> settings = new HashMap<>();
    public final Map<Integer, TreeMap<Integer, Entry>> users = new HashMap<>();
    public final List<Record> records = new ArrayList<>();

    private long clockOffset;
    private int nextRecordId = 1;
    private int waitKind;           // FINGER, FACE or IRIS while an add waits for the person
    private Entry waiting;
    private ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    ShadowLockGatt link;            // the phone's link while connected

    public Lock(String btName, String address, String deviceId, int battery, String name, String position) {
        this.btName = btName;
        this.address = address;
        this.deviceId = deviceId;
        this.battery = battery;
        this.name = name;
        this.position = position;
        int[][] defaults = {{1, 0}, {28, 0}, {30, 1}, {32, 15}, {34, 0}, {36, 1}, {38, 0}, {40, 0}, {42, 0}, {44, 3}};
        for (int[] d : defaults) {
            settings.put(d[0], d[1]);
        }
        for (int kind : new int[]{CARD, FINGER, PASSWORD, FACE, IRIS}) {
            users.put(kind, new TreeMap<Integer, Entry>());
        }
    }

    /** Whether a phone is linked to the lock now. */
    public boolean connected() {
        return link != null;
    }

    /** Stored users of a kind, in id order. */
    public List<Entry> entries(int kind) {
        return new ArrayList<>(users.get(kind).values());
    }

    /** The lock's clock now, 7 bytes (century, year, month, day, hour, minute, second). */
    public byte[] clock() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        int year = c.get(Calendar.YEAR);
        return new byte[]{(byte) (year / 100), (byte) (year % 100), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    private void setClock(byte[] t) {
        Calendar c = Calendar.getInstance();
        c.set(t[0] * 100 + t[1], t[2] - 1, t[3], t[4], t[5], t[6]);
        clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
    }

    /** Device id in the frames' layout: seven digit pairs, then the last digit. */
    private byte[] idBytes() {
        byte[] b = new byte[8];
        for (int i = 0; i < 7; i++) {
            b[i] = (byte) Integer.parseInt(deviceId.substring(2 * i, 2 * i + 2));
        }
        b[7] = (byte) (deviceId.charAt(14) - '0');
        return b;
    }

    // ---- advertising ----

    /** What a scan reports of this lock: its name, the lock service and an rssi. */
    public byte[] scanRecord() {
        byte[] n = btName.getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xF0, (byte) 0xFF}, 0, 7);
        out.write(n.length + 1);
        out.write(0x09);
        out.write(n, 0, n.length);
        return out.toByteArray();
    }

    public BluetoothDevice device() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(btName);
        return device;
    }

    ScanResult advertise() {
        return new ScanResult(device(), ScanRecord.parseFromBytes(scanRecord()), rssi, System.nanoTime());
    }

    // ---- a person at the lock ----

    /** A card is held to the lock (uid: 16 hex digits). A registered card opens it. */
    public void holdCard(String uid) {
        byte[] u = new byte[8];
        for (int i = 0; i < 8; i++) {
            u[i] = (byte) Integer.parseInt(uid.substring(2 * i, 2 * i + 2), 16);
        }
        Entry card = find(CARD, u);
        if (card != null) {
            unlockBy(1, card.name);
        }
        // The phone on the link hears of every card: 1 when registered, else 0 and the uid.
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        d.write(card != null ? 1 : 0);
        if (card == null) {
            d.write(u, 0, 8);
        }
        send(4, d.toByteArray());
    }

    /** Six digits typed on the keypad. A stored password opens the lock. */
    public void typePassword(String digits) {
        Entry e = find(PASSWORD, pin(digits));
        if (e != null) {
            unlockBy(3, e.name);
        }
    }

    /** A finger, face or iris is shown: stored when an add waits for one, else nothing happens. */
    public void touchFinger() {
        register(FINGER, 17);
    }

    public void showFace() {
        register(FACE, 23);
    }

    public void showIris() {
        register(IRIS, 26);
    }

    private void register(int kind, int code) {
        if (waitKind != kind) {
            return;
        }
        waitKind = 0;
        int id = store(kind, waiting);
        if (kind == FINGER) {
            for (int step = 225; step <= 227; step++) {
                send(code, new byte[]{(byte) step});
            }
        }
        send(code, new byte[]{(byte) id});
    }

    private Entry find(int kind, byte[] secret) {
        for (Entry e : users.get(kind).values()) {
            if (Arrays.equals(e.secret, secret)) {
                return e;
            }
        }
        return null;
    }

    private static byte[] pin(String digits) {
        byte[] p = new byte[3];
        for (int i = 0; i < 3; i++) {
            p[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2));
        }
        return p;
    }

    private void unlockBy(int type, String who) {
        open = true;
        Record r = new Record();
        r.id = nextRecordId++;
        r.type = type;
        r.name = who;
        r.time = clock();
        records.add(r);
    }

    /** Stores the entry under the lowest free id and returns the id. */
    private int store(int kind, Entry e) {
        TreeMap<Integer, Entry> map = users.get(kind);
        e.id = 1;
        while (map.containsKey(e.id)) {
            e.id++;
        }
        map.put(e.id, e);
        return e.id;
    }

    // ---- frames ----

    /** One packet written by the phone: [0xF8, count, index, n, n bytes]. */
    void receive(byte[] packet) {
        if (packet[2] == 0) {
            incoming.reset();
        }
        incoming.write(packet, 4, packet[3]);
        if ((packet[2] & 0xFF) == (packet[1] & 0xFF) - 1) {
            byte[] frame = incoming.toByteArray();
            handle(frame[0] & 0xFF, Arrays.copyOfRange(frame, 3, frame.length));
        }
    }

    /** Sends a frame [type, length low, length high, data] to the phone, cut into packets. */
    void send(int type, byte[] data) {
        byte[] frame = new byte[3 + data.length];
        frame[0] = (byte) type;
        frame[1] = (byte) data.length;
        frame[2] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, frame, 3, data.length);
        int count = (frame.length + 15) / 16;
        for (int i = 0; i < count; i++) {
            int n = Math.min(16, frame.length - 16 * i);
            byte[] packet = new byte[4 + n];
            packet[0] = (byte) 0xF8;
            packet[1] = (byte) count;
            packet[2] = (byte) i;
            packet[3] = (byte) n;
            System.arraycopy(frame, 16 * i, packet, 4, n);
            if (link != null) {
                link.notifyPacket(packet);
            }
        }
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /** Name length, name, then the fields of an add frame: [secret], start 7, end 7. */
    private static Entry entry(byte[] d, int at, int secretLength) {
        Entry e = new Entry();
        int n = d[at] & 0xFF;
        e.name = new String(d, at + 1, n);
        at += 1 + n;
        e.secret = secretLength == 0 ? null : Arrays.copyOfRange(d, at, at + secretLength);
        at += secretLength;
        e.start = Arrays.copyOfRange(d, at, at + 7);
        e.end = Arrays.copyOfRange(d, at + 7, at + 14);
        return e;
    }

    private void handle(int code, byte[] d) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        if (code == 2) {                                    // bind: len1, len2, name, position, IMEI, time
            int n1 = d[0] & 0xFF, n2 = d[1] & 0xFF;
            byte[] imei = Arrays.copyOfRange(d, 2 + n1 + n2, 10 + n1 + n2);
            if (owner == null || Arrays.equals(owner, imei)) {
                owner = imei;
                name = new String(d, 2, n1);
                position = new String(d, 2 + n1, n2);
                setClock(Arrays.copyOfRange(d, 10 + n1 + n2, 17 + n1 + n2));
                send(code, bytes(1));
            } else {
                send(code, bytes(0));
            }
            return;
        }
        boolean isOwner = owner != null && Arrays.equals(owner, Arrays.copyOf(d, 8));
        if (code == 3) {                                    // sync: device info
            if (owner == null || isOwner) {
                setClock(Arrays.copyOfRange(d, 8, 15));
            }
            byte[] n = name.getBytes(), p = position.getBytes();
            r.write(owner == null ? 0 : isOwner ? 1 : 2);
            r.write(battery);
            r.write(n.length);
            r.write(p.length);
            r.write(n, 0, n.length);
            r.write(p, 0, p.length);
            r.write(idBytes(), 0, 8);
            send(code, r.toByteArray());
            return;
        }
        if (!isOwner) {
            send(code, bytes(0, 0));
            return;
        }
        switch (code) {
            case 1: case 28: case 30: case 34: case 36: case 38: case 40: case 42: case 44:
                settings.put(code, d[8] & 0xFF);
                send(code, bytes(1, 1));
                break;
            case 32:
                settings.put(code, ((d[8] & 0xFF) << 24) | ((d[9] & 0xFF) << 16) | ((d[10] & 0xFF) << 8) | (d[11] & 0xFF));
                send(code, bytes(1, 1));
                break;
            case 5:                                         // unlock from the app
                if (open) {
                    send(code, bytes(2));
                } else {
                    unlockBy(4, "APP");
                    send(code, bytes(1));
                }
                break;
            case 19:                                        // lock
                send(code, bytes(open ? 1 : 2));
                open = false;
                break;
            case 6: {                                       // add a card
                Entry card = entry(d, 8, 8);
                if (users.get(CARD).size() >= 20) {
                    send(code, bytes(1, 0xFE));
                } else if (find(CARD, card.secret) != null) {
                    send(code, bytes(1, 0xFD));
                } else {
                    send(code, bytes(1, store(CARD, card)));
                }
                break;
            }
            case 8: {                                       // add a password
                Entry psd = entry(d, 8, 3);
                send(code, bytes(1, users.get(PASSWORD).size() >= 20 ? 0xFE : store(PASSWORD, psd)));
                break;
            }
            case 7: case 21: case 22: {                     // get ready for a finger, face, iris
                int kind = code == 7 ? FINGER : code == 21 ? FACE : IRIS;
                if (users.get(kind).size() >= 20) {
                    send(code, bytes(1, 0xFE));
                } else {
                    waitKind = kind;
                    waiting = entry(d, 8, 0);
                    send(code, bytes(1, 1));
                }
                break;
            }
            case 18: case 24: case 25:                      // cancel that add
                waitKind = 0;
                send(code, bytes(1));
                break;
            case 9: {                                       // list: kind, page size, first id
                int kind = d[8], from = (d[10] & 0xFF) == 255 ? 0 : d[10] & 0xFF;
                List<Entry> page = new ArrayList<>(users.get(kind).tailMap(from).values());
                page = page.subList(0, Math.min(d[9], page.size()));
                r.write(1);
                r.write(kind);
                r.write(users.get(kind).size());
                r.write(page.size());
                for (Entry e : page) {
                    byte[] n = e.name.getBytes();
                    r.write(e.id);
                    r.write(n.length);
                    r.write(n, 0, n.length);
                    if (kind == PASSWORD) {
                        r.write(e.secret, 0, 3);
                    }
                    r.write(e.start, 0, 7);
                    r.write(e.end, 0, 7);
                }
                send(code, r.toByteArray());
                break;
            }
            case 10: {                                      // delete: kind, id (255: all)
                TreeMap<Integer, Entry> map = users.get((int) d[8]);
                int id = d[9] & 0xFF;
                boolean done = id == 255 || map.containsKey(id);
                if (id == 255) {
                    map.clear();
                } else {
                    map.remove(id);
                }
                send(code, bytes(1, done ? 1 : 0));
                break;
            }
            case 12:                                        // clear the record
                records.clear();
                send(code, bytes(1, 1));
                break;
            case 13:                                        // unbind, given the device id
                boolean match = Arrays.equals(Arrays.copyOfRange(d, 8, 16), idBytes());
                if (match) {
                    owner = null;
                }
                send(code, bytes(match ? 1 : 0));
                break;
            case 15: {                                      // record list: page size, first id
                int from = (d[9] & 0xFF) == 255 ? 0 : d[9] & 0xFF;
                List<Record> page = new ArrayList<>();
                for (Record rec : records) {
                    if (rec.id >= from && page.size() < d[8]) {
                        page.add(rec);
                    }
                }
                r.write(1);
                r.write(page.size());
                for (Record rec : page) {
                    byte[] n = rec.name.getBytes();
                    r.write(rec.id);
                    r.write(rec.type);
                    r.write(n.length);
                    r.write(n, 0, n.length);
                    r.write(rec.time, 0, 7);
                }
                send(code, r.toByteArray());
                break;
            }
            case 16:                                        // power-saving mode
                send(code, bytes(1, settings.get(1)));
                break;
            case 45:                                        // sync time round trip
                send(code, bytes(1));
                break;
            case 127: {                                     // all settings
                int t = settings.get(32);
                send(code, bytes(1, settings.get(28), settings.get(30), t >> 24, t >> 16, t >> 8, t,
                        settings.get(34), settings.get(36), settings.get(38), settings.get(40),
                        settings.get(42), settings.get(44)));
                break;
            }
            default:                                        // no answer to other codes
                break;
        }
    }
}
