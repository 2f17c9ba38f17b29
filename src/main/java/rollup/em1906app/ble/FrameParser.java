/*
 * Rebuilds a multi-packet payload into the shared public dataList, one packet per parseFrame call,
 * and turns it back into a byte array in toByteArray. Packet 0 has to come first: it clears the
 * list and records the data type and declared length, and later packets only append.
 */
package rollup.em1906app.ble;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FrameParser {

    private final String logTag = FrameParser.class.getSimpleName();

    public List<Byte> dataList = new ArrayList<>();
    public int dataLength = 0;
    private byte dataType;

    /**
     * 单例
     */
    public static FrameParser getInstance() {
        return Holder.instance;
    }

    private FrameParser() {
    }

    private static class Holder {
        private static FrameParser instance = new FrameParser();
    }

    public int parseFrame(byte[] unit) {
        // unit[2] is read as a signed byte, so indexes from 128 up come back negative; each
        // packet's bytes are appended up to its end, without checking unit[3] or dataLength.
        int packetIndex = unit[2];
        int payloadStart;

        if (packetIndex == 0) {
            dataList.clear();
            dataType = unit[4]; //参数类型
            dataLength = (unit[5] & 0xFF) + ((unit[6] & 0xFF) << 8); //长度低字节在前，高字节在后
            Log.d(logTag, "dataType=" + dataType + " dataLen=" + dataLength);
            payloadStart = 7;
        } else {
            payloadStart = 4;
        }

        for (int i = payloadStart; i < unit.length; i++) {
            dataList.add(unit[i]);
        }
        Log.d(logTag, "dataList=" + dataList);

        return packetIndex;
    }

    public byte[] toByteArray() {
        byte[] bytes = new byte[dataList.size()];
        Byte[] boxed = dataList.toArray(new Byte[0]);
        for (int i = 0; i < boxed.length; i++) {
            bytes[i] = boxed[i];
        }
        return bytes;
    }

    public byte getDataType() {
        return dataType;
    }
}
