/*
 * Checks FrameBuilder's packet splitting, FrameParser's reassembly and DeviceInfo's conversions
 * between text and bytes. roundTrip builds a type-9 frame and splits it. It checks each packet's
 * 4-byte header: first byte 0xF8, then the packet count, the index and the payload length. It then
 * feeds every packet to the parser and compares the reassembled data with the frame's body.
 */
package rollup.em1906app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import rollup.em1906app.ble.FrameBuilder;
import rollup.em1906app.ble.FrameParser;
import rollup.em1906app.util.DeviceInfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The packet cutting and joining and the byte conversions that every frame rests on. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {

    /**
     * Layout: byte 0 = type 9, byte 1 = body length (length − 3), byte 2 = zero, and a body of i*7
     * values that wrap inside a byte.
     */
    private static byte[] frame(int length) {
        byte[] frame = new byte[length];
        frame[0] = 9;
        frame[1] = (byte) (length - 3);
        for (int i = 3; i < length; i++) {
            frame[i] = (byte) (i * 7);
        }
        return frame;
    }

    /** Cuts a frame, checks each packet's header, joins them again as a reply is joined. */
    private static void roundTrip(int length, int expectedPackets) {
        byte[] frame = frame(length);
        List<byte[]> packets = FrameBuilder.getInstance().splitFrames(frame);
        assertEquals(expectedPackets, packets.size());
        int last = -1;
        for (int i = 0; i < packets.size(); i++) {
            byte[] packet = packets.get(i);
            assertEquals((byte) 0xF8, packet[0]);
            assertEquals(expectedPackets, packet[1]);
            assertEquals(i, packet[2]);
            assertEquals(packet.length - 4, packet[3]);
            // parseFrame returns a value per packet; after the last packet it must equal that
            // packet's index.
            last = FrameParser.getInstance().parseFrame(packet);
        }
        assertEquals(expectedPackets - 1, last);
        assertEquals(9, FrameParser.getInstance().getDataType());
        assertArrayEquals(Arrays.copyOfRange(frame, 3, length), FrameParser.getInstance().toByteArray());
    }

    @Test
    public void splitFramesAndParseFrameRoundTrip() {
        // 11 and 16 bytes fit one packet, while 32 bytes need two and 40 need three.
        roundTrip(11, 1);
        roundTrip(16, 1);
        roundTrip(32, 2);
        roundTrip(40, 3);
    }

    @Test
    public void deviceIdAndImeiConversions() {
        byte[] id = DeviceInfo.imeiToBytes("123456789012345");
        // Decimal digits are packed two per byte, and the odd fifteenth digit gets a byte of its
        // own: "12" becomes 12, and the last digit "5" becomes 5. Fourteen digits are rejected.
        assertArrayEquals(new byte[]{12, 34, 56, 78, 90, 12, 34, 5}, id);
        assertEquals("123456789012345", DeviceInfo.deviceIdFromBytes(id));
        assertNull(DeviceInfo.imeiToBytes("12345678901234"));
        assertNull(DeviceInfo.imeiToBytes(null));
        assertEquals("", DeviceInfo.deviceIdFromBytes(new byte[7]));
        assertEquals(8, DeviceInfo.getImeiBytes().length);
    }

    @Test
    public void timeConversions() {
        byte[] time = DeviceInfo.timeStringToBytes("2026.12.15 05:07:09");
        // Each byte holds two decimal digits: 2026 splits into 20 and 26, and the seconds 09
        // become 9. A string without seconds is rejected.
        assertArrayEquals(new byte[]{20, 26, 12, 15, 5, 7, 9}, time);
        assertEquals("2026.12.15 05:07:09", DeviceInfo.timeBytesToString(time));
        assertArrayEquals(time, DeviceInfo.toTimeBytes(2026, 12, 15, 5, 7, 9));
        assertNull(DeviceInfo.timeStringToBytes("2026.12.15 05:07"));
        assertEquals("", DeviceInfo.timeBytesToString(new byte[6]));
    }

    @Test
    public void passwordAndCardConversions() {
        // A six-digit password packs into three bytes by pairs; five digits or null give null.
        assertArrayEquals(new byte[]{12, 34, 56}, DeviceInfo.passwordToBytes("123456"));
        assertNull(DeviceInfo.passwordToBytes("12345"));
        assertNull(DeviceInfo.passwordToBytes(null));
        // Sixteen hex characters become eight bytes, one per pair, and an empty string gives null.
        byte[] uid = DeviceInfo.uidToBytes("0a1b2c3d4e5f60ff");
        assertArrayEquals(new byte[]{0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f, 0x60, (byte) 0xff}, uid);
        assertEquals("0a1b2c3d4e5f60ff", DeviceInfo.icIdToString(uid));
        assertNull(DeviceInfo.uidToBytes(""));
    }
}
