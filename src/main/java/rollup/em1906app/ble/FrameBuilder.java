/*
 * Builds the command frames sent to the device and cuts a byte array into numbered packets of at
 * most 20 bytes. Each command frame starts with a command code from ProtocolCodes and a two-byte
 * data length, low byte first. Most frames then carry the eight IMEI bytes from
 * DeviceInfo.getImeiBytes(). The bind frame is the exception: it puts its name and position
 * strings before the IMEI. After that come fixed fields, length-prefixed strings and 7-byte times
 * from DeviceInfo. One shared instance serves every caller, and splitFrames fills and returns its
 * one frames list, while each build method returns a new array and keeps no state.
 */
package rollup.em1906app.ble;

import rollup.em1906app.util.ProtocolCodes;
import rollup.em1906app.util.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class FrameBuilder {

    /**
     * 单例
     */
    public static FrameBuilder getInstance() {
        return Holder.instance;
    }

    private FrameBuilder() {
        // The list is made once and reused by every splitFrames call.
        frames = new ArrayList<>();
    }

    /**
     * The JVM loads Holder only on the first getInstance call, so the single instance is made
     * lazily, and class initialisation makes that happen once even across threads.
     */
    private static class Holder {
        private static FrameBuilder instance = new FrameBuilder();
    }

    public static String cutSplitTag = "my_cut_split";
    /**
     * Holds the packets of the latest splitFrames call; this same object is what splitFrames
     * returns.
     */
    private List<byte[]> frames;

    /**
     * 切分帧
     * 每包最多16字节数据，包头依次为 0xF8、总包数、包序号、本包数据长度
     */
    public List<byte[]> splitFrames(byte[] bytes) {
        // Clearing here also empties the list an earlier caller got back, so a caller that keeps
        // packets across two calls has to copy them first.
        frames.clear();

        int bodyLen;
        int fileLen;
        int packIndex;
        int residue;
        int dataType;

        fileLen = bytes.length;

        // Counts the full 16-byte packets; the same number becomes the index of the short tail
        // packet, if there is one.
        packIndex = fileLen / 16;
        // 1 means the input splits evenly and has no tail, 2 means a tail follows; addBlocks uses
        // this to write the right total count, e.g. 32 bytes gives 2 packets in all, 40 bytes
        // gives 3.
        dataType = (fileLen % 16 == 0) ? 1 : 2;

        // Full packets go in first so they take indexes 0 to packIndex - 1 before the tail takes
        // packIndex. An empty input makes no packets, and the method returns an empty list.
        addBlocks(bytes, packIndex, dataType);

        if (fileLen % 16 != 0) {
            residue = fileLen % 16;
            // Worked case for 40 bytes: packIndex 2, residue 8, so the tail is 12 bytes long with
            // header F8, 3, 2, 8, and its data is taken from offset 32.
            bodyLen = residue + 4;

            byte[] body = new byte[bodyLen];

            // -8 is the signed byte form of 0xF8, the start marker of every packet.
            body[0] = -8;
            // The total is the full packets plus this tail; the cast keeps only the low 8 bits, so
            // the count and index wrap after 255.
            body[1] = (byte) (packIndex + 1);
            body[2] = (byte) packIndex;
            body[3] = (byte) (bodyLen - 4);

            int start = packIndex * 16;
            for (int i = 0; i < bodyLen - 4; i++) {
                body[i + 4] = bytes[start + i];
            }
            frames.add(body);
        }

        return frames;
    }

    /**
     * Writes each full block as a 20-byte packet: marker 0xF8, total packet count, index i, data
     * length 16, then bytes i*16 to i*16+15 of data.
     */
    private void addBlocks(byte[] data, int blocks, int dataType) {
        byte[] body;
        int start;
        for (int i = 0; i < blocks; i++) {
            body = new byte[20];
            body[0] = -8;
            // With a tail still to come, the total is one more than the number of full blocks, so
            // every packet of one split carries the same count.
            if (dataType == 1) body[1] = (byte) blocks;
            else body[1] = (byte) (blocks + 1);
            body[2] = (byte) i;
            body[3] = 16;
            start = i * 16;
            for (int j = 0; j < 16; j++) {
                body[j + 4] = data[j + start];
            }
            frames.add(body);
        }
    }

    /**
     * 拼装数据帧
     */
    public byte[] buildSyncFrame() {
        // 18 bytes in all: 3 header bytes, 8 IMEI bytes and 7 time bytes.
        byte[] frame = new byte[3 + 8 + 7];
        frame[0] = ProtocolCodes.code3; //指令编号
        frame[1] = (byte) (8 + 7); //数据长度
        // The high byte of the length is 0 because 15 fits in one byte; variable-length frames
        // below compute it from the length instead.
        frame[2] = 0;
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        byte[] timeBytes = DeviceInfo.currentTimeBytes();
        // System.arraycopy throws IndexOutOfBoundsException if DeviceInfo returns fewer than 8
        // bytes; every builder here copies at a fixed size in the same way.
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        System.arraycopy(timeBytes, 0, frame, 3 + 8, 7);
        return frame;
    }

    public byte[] buildBindFrame(String name, String position) {
        byte[] bytes1 = null;
        byte[] bytes2 = null;
        int dataLen1 = 0;
        int dataLen2 = 0;
        // A null name or position is sent as length 0 with no bytes, so either string can be left
        // out.
        if (name != null) {
            // getBytes() uses the platform default charset, so a length byte counts encoded bytes,
            // not characters.
            bytes1 = name.getBytes();
            dataLen1 = bytes1.length;
        }
        if (position != null) {
            bytes2 = position.getBytes();
            dataLen2 = bytes2.length;
        }
        // Name bytes, the two length bytes, the position bytes, 8 IMEI bytes and 7 time bytes;
        // e.g. a 2-byte name and no position give 2 + 2 + 0 + 8 + 7 = 19, in a 22-byte frame.
        int dataLen = dataLen1 + 2 + dataLen2 + 8 + 7;
        byte[] frame = new byte[3 + dataLen];
        frame[0] = ProtocolCodes.code2; //指令编号
        frame[1] = (byte) dataLen; //数据长度
        // The length is stored low byte first: a length of 276 is written as 0x14 at frame[1] and
        // 0x01 at frame[2].
        frame[2] = (byte) (dataLen >> 8);
        // Each string length takes one byte, so only its low 8 bits are sent.
        frame[3] = (byte) dataLen1;
        frame[4] = (byte) dataLen2;
        if (dataLen1 > 0) System.arraycopy(bytes1, 0, frame, 3 + 2, dataLen1);
        if (dataLen2 > 0) System.arraycopy(bytes2, 0, frame, 3 + dataLen1 + 2, dataLen2);
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        byte[] timeBytes = DeviceInfo.currentTimeBytes();
        // Unlike the other frames, the IMEI here follows the strings, so its offset shifts with
        // their lengths.
        System.arraycopy(imeiBytes, 0, frame, 3 + dataLen1 + dataLen2 + 2, 8);
        System.arraycopy(timeBytes, 0, frame, 3 + dataLen1 + dataLen2 + 2 + 8, 7);
        return frame;
    }

    /**
     * Carries only the IMEI after the header, as buildLockFrame does with its own code.
     */
    public byte[] buildUnlockFrame() {
        byte[] frame = new byte[3 + 8];
        frame[0] = ProtocolCodes.code5; //指令编号
        frame[1] = 8; //数据长度
        frame[2] = 0;
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        return frame;
    }

    public byte[] buildLockFrame() {
        byte[] frame = new byte[3 + 8];
        frame[0] = ProtocolCodes.code19; //指令编号
        frame[1] = 8; //数据长度
        frame[2] = 0;
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        return frame;
    }

    /**
     * Shares code9 with buildQueryFingerFrame, buildQueryIcFrame, buildQueryFaceFrame and
     * buildQueryIrisFrame. The first byte after the IMEI tells them apart (3, 2, 1, 5, 6). The
     * second is 5 in all of them, and the third carries the value, keeping only its low 8 bits.
     */
    public byte[] buildQueryPsdFrame(int firstId) {
        byte[] frame = new byte[3 + 8 + 3];
        frame[0] = ProtocolCodes.code9; //指令编号
        frame[1] = (byte) (8 + 3); //数据长度
        frame[2] = 0;
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        frame[3 + 8] = 3;
        frame[3 + 8 + 1] = 5;
        frame[3 + 8 + 2] = (byte) firstId;
        return frame;
    }

    /**
     * Shares code10 with buildDeleteFingerFrame, buildDeleteIcFrame, buildDeleteFaceFrame and
     * buildDeleteIrisFrame.
     * The byte after the IMEI selects 3, 2, 1, 5 or 6, and the next byte carries the value.
     */
    public byte[] buildDeletePsdFrame(int id) {
        byte[] frame = new byte[3 + 8 + 2];
        frame[0] = ProtocolCodes.code10; //指令编号
        frame[1] = (byte) (8 + 2); //数据长度
        frame[2] = 0;
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        frame[3 + 8] = 3;
        frame[3 + 8 + 1] = (byte) id;
        return frame;
    }

    /**
     * mode == 1 时时间段全部填0
     */
    public byte[] buildAddPsdFrame(String name, String pw, String start, String end, int mode) {
        // A null name throws NullPointerException here; unlike buildBindFrame, there is no null
        // check.
        byte[] nameBytes = name.getBytes();
        int nameLen = nameBytes.length;
        byte[] pwBytes = DeviceInfo.passwordToBytes(pw);
        // 9 covers the 8 IMEI bytes plus the name-length byte, then 3 password bytes and two
        // 7-byte times; a 4-byte name gives 30, in a 33-byte frame.
        int dataLen = nameLen + 9 + 3 + 7 + 7;
        byte[] frame = new byte[3 + dataLen];
        frame[0] = ProtocolCodes.code8; //指令编号
        frame[1] = (byte) dataLen; //数据长度
        frame[2] = (byte) (dataLen >> 8);
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        frame[3 + 8] = (byte) nameLen;

        int start0 = 3 + 8 + 1;
        System.arraycopy(nameBytes, 0, frame, start0, nameLen);
        // The password is copied as exactly 3 bytes right after the name, so passwordToBytes must
        // return at least 3.
        System.arraycopy(pwBytes, 0, frame, start0 + nameLen, 3);

        // Continuing the 4-byte name case: the name sits at 12 to 15, the password at 16 to 18,
        // and the times start at 19 and end at 32.
        int start1 = start0 + nameLen + 3;
        if (mode == 1) {
            // Mode 1 sends 14 zero bytes for both times; any other mode parses start and end with
            // timeStringToBytes.
            for (int i = start1; i < start1 + 14; i++) {
                frame[i] = 0;
            }
        } else {
            byte[] startBytes = DeviceInfo.timeStringToBytes(start);
            byte[] endBytes = DeviceInfo.timeStringToBytes(end);
            System.arraycopy(startBytes, 0, frame, start1, 7);
            System.arraycopy(endBytes, 0, frame, start1 + 7, 7);
        }
        return frame;
    }

    public byte[] buildQueryFingerFrame(int firstId) {
        byte[] frame = new byte[3 + 8 + 3];
        frame[0] = ProtocolCodes.code9; //指令编号
        frame[1] = (byte) (8 + 3); //数据长度
        frame[2] = 0;
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        frame[3 + 8] = 2;
        frame[3 + 8 + 1] = 5;
        frame[3 + 8 + 2] = (byte) firstId;
        return frame;
    }

    public byte[] buildDeleteFingerFrame(int id) {
        byte[] frame = new byte[3 + 8 + 2];
        frame[0] = ProtocolCodes.code10; //指令编号
        frame[1] = (byte) (8 + 2); //数据长度
        frame[2] = 0;
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        frame[3 + 8] = 2;
        frame[3 + 8 + 1] = (byte) id;
        return frame;
    }

    /**
     * Same layout as buildAddPsdFrame without the password. Here mode 0 sends the times and any
     * other mode sends zeros, the opposite of buildAddPsdFrame and buildAddIcFrame.
     */
    public byte[] buildAddFingerFrame(String name, int mode, String start, String end) {
        byte[] nameBytes = name.getBytes();
        int nameLen = nameBytes.length;

        // No password field, so a 4-byte name gives 4 + 9 + 7 + 7 = 27, and the times start right
        // after the name at offset 16.
        int dataLen = nameLen + 9 + 7 + 7;
        byte[] frame = new byte[3 + dataLen];
        frame[0] = ProtocolCodes.code7; //指令编号
        frame[1] = (byte) dataLen; //数据长度
        frame[2] = (byte) (dataLen >> 8);

        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);

        frame[3 + 8] = (byte) nameLen;
        int start0 = 3 + 8 + 1;
        System.arraycopy(nameBytes, 0, frame, start0, nameLen);

        int start1 = start0 + nameLen;
        // Only mode 0 parses start and end; any other mode, 1 included, zeroes the 14 time bytes
        // and never reads the strings.
        if (mode == 0) {
            byte[] startBytes = DeviceInfo.timeStringToBytes(start);
            byte[] endBytes = DeviceInfo.timeStringToBytes(end);
            System.arraycopy(startBytes, 0, frame, start1, 7);
            System.arraycopy(endBytes, 0, frame, start1 + 7, 7);
        } else {
            for (int i = start1; i < start1 + 14; i++) {
                frame[i] = 0;
            }
        }

        return frame;
    }

    public byte[] buildQueryIcFrame(int firstId) {
        byte[] frame = new byte[3 + 8 + 3];
        frame[0] = ProtocolCodes.code9; //指令编号
        frame[1] = (byte) (8 + 3); //数据长度
        frame[2] = 0;
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        frame[3 + 8] = 1;
        frame[3 + 8 + 1] = 5;
        frame[3 + 8 + 2] = (byte) firstId;
        return frame;
    }

    public byte[] buildDeleteIcFrame(int id) {
        byte[] frame = new byte[3 + 8 + 2];
        frame[0] = ProtocolCodes.code10; //指令编号
        frame[1] = (byte) (8 + 2); //数据长度
        frame[2] = 0;
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        frame[3 + 8] = 1;
        frame[3 + 8 + 1] = (byte) id;
        return frame;
    }

    // flag == 1 时时间段全部填0
    public byte[] buildAddIcFrame(String name, String uidStr, String start, String end, int flag) {
        byte[] nameBytes = name.getBytes();
        // uidToBytes runs before anything is written and must give at least 8 bytes for the copy
        // below.
        byte[] uidBytes = DeviceInfo.uidToBytes(uidStr);
        int nameLen = nameBytes.length;
        // Name, 9 for IMEI and length byte, 8 UID bytes, two 7-byte times; a 4-byte name gives 35,
        // in a 38-byte frame.
        int dataLen = nameLen + 9 + 8 + 7 + 7;

        byte[] frame = new byte[3 + dataLen];
        frame[0] = ProtocolCodes.code6; //指令编号
        frame[1] = (byte) dataLen; //数据长度
        frame[2] = (byte) (dataLen >> 8);

        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        frame[3 + 8] = (byte) nameLen;

        int idx1 = 3 + 8 + 1;
        System.arraycopy(nameBytes, 0, frame, idx1, nameLen);
        int idx2 = idx1 + nameLen;
        // The UID follows the name directly and the times start 8 bytes later, at idx3.
        System.arraycopy(uidBytes, 0, frame, idx2, 8);

        int idx3 = idx2 + 8;
        if (flag == 1) {
            for (int i = idx3; i < idx3 + 14; i++) {
                frame[i] = 0;
            }
        } else {
            byte[] startBytes = DeviceInfo.timeStringToBytes(start);
            byte[] endBytes = DeviceInfo.timeStringToBytes(end);
            System.arraycopy(startBytes, 0, frame, idx3, 7);
            System.arraycopy(endBytes, 0, frame, idx3 + 7, 7);
        }
        return frame;
    }

    public byte[] buildUnbindFrame(String deviceId) {
        // 19 bytes: header, the phone's IMEI, then the device id to unbind.
        byte[] frame = new byte[3 + 8 + 8];
        // The device id goes through the same 8-byte conversion as the IMEI.
        byte[] deviceIdBytes = DeviceInfo.imeiToBytes(deviceId);
        frame[0] = ProtocolCodes.code13; //指令编号
        frame[1] = (byte) (8 + 8); //数据长度
        frame[2] = 0;
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        System.arraycopy(deviceIdBytes, 0, frame, 3 + 8, 8);
        return frame;
    }

    public byte[] buildQueryRecordFrame(int pageSize, int firstId) {
        byte[] frame = new byte[3 + 8 + 2];
        frame[0] = ProtocolCodes.code15; //指令编号
        frame[1] = (byte) (8 + 2); //数据长度
        frame[2] = 0;
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        // Both page size and first id take one byte, so only their low 8 bits are sent.
        frame[3 + 8] = (byte) pageSize;
        frame[3 + 8 + 1] = (byte) firstId;
        return frame;
    }

    /**
     * Same 11-byte, IMEI-only layout as the unlock, lock and cancel frames; only the command code
     * differs.
     */
    public byte[] buildClearRecordFrame() {
        byte[] frame = new byte[3 + 8];
        frame[0] = ProtocolCodes.code12;
        frame[1] = 8;
        frame[2] = 0;
        byte[] buff = DeviceInfo.getImeiBytes();
        System.arraycopy(buff, 0, frame, 3, 8);
        return frame;
    }

    public byte[] buildQueryPowerSavingFrame() {
        byte[] frame = new byte[3 + 8];
        frame[0] = ProtocolCodes.code16;
        frame[1] = 8;
        frame[2] = 0;
        byte[] buff = DeviceInfo.getImeiBytes();
        System.arraycopy(buff, 0, frame, 3, 8);
        return frame;
    }

    public byte[] buildPowerSavingFrame(boolean on) {
        byte[] frame = new byte[3 + 8 + 1];
        frame[0] = ProtocolCodes.code1; //指令编号
        frame[1] = (byte) (8 + 1); //数据长度
        frame[2] = 0;
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        // A single flag byte, 1 for on and 0 for off; the other boolean frames below use the same
        // encoding.
        if (on)
            frame[3 + 8] = 1;
        else
            frame[3 + 8] = 0;
        return frame;
    }

    public byte[] buildFingerCancelFrame() {
        byte[] frame = new byte[3 + 8];
        frame[0] = ProtocolCodes.code18; //指令编号
        frame[1] = 8; //数据长度
        frame[2] = 0;
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        return frame;
    }

    public byte[] buildFaceCancelFrame() {
        byte[] frame = new byte[3 + 8];
        frame[0] = ProtocolCodes.code24; //指令编号
        frame[1] = 8; //数据长度
        frame[2] = 0;
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        return frame;
    }

    public byte[] buildQueryFaceFrame(int firstId) {
        byte[] frame = new byte[3 + 8 + 3];
        frame[0] = ProtocolCodes.code9; //指令编号
        frame[1] = (byte) (8 + 3); //数据长度
        frame[2] = 0;
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        frame[3 + 8] = 5;
        frame[3 + 8 + 1] = 5;
        frame[3 + 8 + 2] = (byte) firstId;
        return frame;
    }

    /**
     * Same layout and mode rule as buildAddFingerFrame. Only the command code differs.
     */
    public byte[] buildAddFaceFrame(String name, int mode, String start, String end) {
        byte[] nameBytes = name.getBytes();
        int nameLen = nameBytes.length;

        // Same length formula as the finger frame: name bytes + 9 + 14.
        int dataLen = nameLen + 9 + 7 + 7;
        byte[] frame = new byte[3 + dataLen];
        frame[0] = ProtocolCodes.code21; //指令编号
        frame[1] = (byte) dataLen; //数据长度
        frame[2] = (byte) (dataLen >> 8);

        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);

        frame[3 + 8] = (byte) nameLen;
        int start0 = 3 + 8 + 1;
        System.arraycopy(nameBytes, 0, frame, start0, nameLen);

        int start1 = start0 + nameLen;
        if (mode == 0) {
            byte[] startBytes = DeviceInfo.timeStringToBytes(start);
            byte[] endBytes = DeviceInfo.timeStringToBytes(end);
            System.arraycopy(startBytes, 0, frame, start1, 7);
            System.arraycopy(endBytes, 0, frame, start1 + 7, 7);
        } else {
            for (int i = start1; i < start1 + 14; i++) {
                frame[i] = 0;
            }
        }

        return frame;
    }

    public byte[] buildRequestFrame() {
        byte[] frame = new byte[3 + 8];
        frame[0] = ProtocolCodes.code20; //指令编号
        frame[1] = 8; //数据长度
        frame[2] = 0;
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        return frame;
    }

    public byte[] buildDeleteFaceFrame(int id) {
        byte[] frame = new byte[3 + 8 + 2];
        frame[0] = ProtocolCodes.code10; //指令编号
        frame[1] = (byte) (8 + 2); //数据长度
        frame[2] = 0;
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        frame[3 + 8] = 5;
        frame[3 + 8 + 1] = (byte) id;
        return frame;
    }

    public byte[] buildQueryIrisFrame(int firstId) {
        byte[] frame = new byte[3 + 8 + 3];
        frame[0] = ProtocolCodes.code9; //指令编号
        frame[1] = (byte) (8 + 3); //数据长度
        frame[2] = 0;
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        frame[3 + 8] = 6;
        frame[3 + 8 + 1] = 5;
        frame[3 + 8 + 2] = (byte) firstId;
        return frame;
    }

    /**
     * Same layout and mode rule as buildAddFingerFrame. Only the command code differs.
     */
    public byte[] buildAddIrisFrame(String name, int mode, String start, String end) {
        byte[] nameBytes = name.getBytes();
        int nameLen = nameBytes.length;

        int dataLen = nameLen + 9 + 7 + 7;
        byte[] frame = new byte[3 + dataLen];
        frame[0] = ProtocolCodes.code22; //指令编号
        frame[1] = (byte) dataLen; //数据长度
        frame[2] = (byte) (dataLen >> 8);

        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);

        frame[3 + 8] = (byte) nameLen;
        int start0 = 3 + 8 + 1;
        System.arraycopy(nameBytes, 0, frame, start0, nameLen);

        int start1 = start0 + nameLen;
        if (mode == 0) {
            byte[] startBytes = DeviceInfo.timeStringToBytes(start);
            byte[] endBytes = DeviceInfo.timeStringToBytes(end);
            System.arraycopy(startBytes, 0, frame, start1, 7);
            System.arraycopy(endBytes, 0, frame, start1 + 7, 7);
        } else {
            for (int i = start1; i < start1 + 14; i++) {
                frame[i] = 0;
            }
        }

        return frame;
    }

    public byte[] buildIrisCancelFrame() {
        byte[] frame = new byte[3 + 8];
        frame[0] = ProtocolCodes.code25; //指令编号
        frame[1] = 8; //数据长度
        frame[2] = 0;
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        return frame;
    }

    public byte[] buildDeleteIrisFrame(int id) {
        byte[] frame = new byte[3 + 8 + 2];
        frame[0] = ProtocolCodes.code10; //指令编号
        frame[1] = (byte) (8 + 2); //数据长度
        frame[2] = 0;
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        frame[3 + 8] = 6;
        frame[3 + 8 + 1] = (byte) id;
        return frame;
    }

    public byte[] buildSyncTimeFrame() {
        byte[] frame = new byte[3 + 8];
        frame[0] = ProtocolCodes.code45; //指令编号
        frame[1] = 8; //数据长度
        frame[2] = 0;
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        return frame;
    }

    public byte[] buildPsdMultiFrame(boolean on) {
        byte[] frame = new byte[3 + 8 + 1];
        frame[0] = ProtocolCodes.code28; //指令编号
        frame[1] = (byte) (8 + 1); //数据长度
        frame[2] = 0;
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        if (on)
            frame[3 + 8] = 1;
        else
            frame[3 + 8] = 0;
        return frame;
    }

    public byte[] buildTongueReleaseFrame(int level) {
        byte[] frame = new byte[3 + 8 + 1];
        frame[0] = ProtocolCodes.code30; //指令编号
        frame[1] = (byte) (8 + 1); //数据长度
        frame[2] = 0;
        byte[] imeiBytes = DeviceInfo.getImeiBytes();
        System.arraycopy(imeiBytes, 0, frame, 3, 8);
        // The level is cast to one byte, so values above 255 wrap.
        frame[3 + 8] = (byte) level;
        return frame;
    }

    /**
     * 时长，高字节在前
     */
    public byte[] buildDurationFrame(int duration) {
        // 15 bytes: header, IMEI and a 4-byte duration.
        byte[] frame = new byte[3 + 8 + 4];
        frame[0] = ProtocolCodes.code32;
        frame[1] = (byte) (8 + 4);
        frame[2] = 0;
        byte[] buff = DeviceInfo.getImeiBytes();
        System.arraycopy(buff, 0, frame, 3, 8);

        // Big-endian, unlike the little-endian length in frame[1..2]: 300 (0x0000012C) is sent as
        // 00 00 01 2C. The shifts are arithmetic, so a negative duration is sent as two's
        // complement, e.g. -1 as FF FF FF FF.
        frame[3 + 8] = (byte) (duration >> 24);
        frame[3 + 8 + 1] = (byte) (duration >> 16);
        frame[3 + 8 + 2] = (byte) (duration >> 8);
        frame[3 + 8 + 3] = (byte) duration;
        return frame;
    }

    public byte[] buildBodySensorFrame(boolean on) {
        byte[] frame = new byte[3 + 8 + 1];
        frame[0] = ProtocolCodes.code34;
        frame[1] = (byte) (8 + 1);
        frame[2] = 0;
        byte[] buff = DeviceInfo.getImeiBytes();
        System.arraycopy(buff, 0, frame, 3, 8);

        if (on) frame[3 + 8] = 1;
        else
            frame[3 + 8] = 0;
        return frame;
    }

    public byte[] buildSoundFrame(int level) {
        byte[] frame = new byte[3 + 8 + 1];
        frame[0] = ProtocolCodes.code36;
        frame[1] = (byte) (8 + 1);
        frame[2] = 0;
        byte[] buff = DeviceInfo.getImeiBytes();
        System.arraycopy(buff, 0, frame, 3, 8);
        // One byte, low 8 bits only; the direction and seconds frames below do the same, so 300
        // seconds would be sent as 44.
        frame[3 + 8] = (byte) level;
        return frame;
    }

    public byte[] buildFaceStatusFrame(boolean on) {
        byte[] frame = new byte[3 + 8 + 1];
        frame[0] = ProtocolCodes.code38;
        frame[1] = (byte) (8 + 1);
        frame[2] = 0;
        byte[] buff = DeviceInfo.getImeiBytes();
        System.arraycopy(buff, 0, frame, 3, 8);
        if (on) frame[3 + 8] = 1;
        else
            frame[3 + 8] = 0;
        return frame;
    }

    public byte[] buildSelfFiringLockFrame(boolean on) {
        byte[] frame = new byte[3 + 8 + 1];
        frame[0] = ProtocolCodes.code40;
        frame[1] = (byte) (8 + 1);
        frame[2] = 0;
        byte[] buff = DeviceInfo.getImeiBytes();
        System.arraycopy(buff, 0, frame, 3, 8);
        if (on) frame[3 + 8] = 1;
        else frame[3 + 8] = 0;
        return frame;
    }

    public byte[] buildRotationDirectionFrame(int direction) {
        byte[] frame = new byte[3 + 8 + 1];
        frame[0] = ProtocolCodes.code42;
        frame[1] = (byte) (8 + 1);
        frame[2] = 0;
        byte[] buff = DeviceInfo.getImeiBytes();
        System.arraycopy(buff, 0, frame, 3, 8);

        frame[3 + 8] = (byte) direction;
        return frame;
    }

    public byte[] buildTongueResetFrame(int seconds) {
        byte[] frame = new byte[3 + 8 + 1];
        frame[0] = ProtocolCodes.code44;
        frame[1] = (byte) (8 + 1);
        frame[2] = 0;
        byte[] buff = DeviceInfo.getImeiBytes();
        System.arraycopy(buff, 0, frame, 3, 8);
        frame[3 + 8] = (byte) seconds;
        return frame;
    }

    /**
     * Another IMEI-only frame, told apart by code127.
     */
    public byte[] buildQueryAllSettingsFrame() {
        byte[] frame = new byte[3 + 8];
        frame[0] = ProtocolCodes.code127;
        frame[1] = 8;
        frame[2] = 0;
        byte[] buff = DeviceInfo.getImeiBytes();
        System.arraycopy(buff, 0, frame, 3, 8);
        return frame;
    }
}
