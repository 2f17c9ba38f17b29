/*
 * Holds protocol byte values as public static fields. Each codeN field holds its own number N, for
 * 1 to 45 and for 127. The named fields give request and reply numbers, and several of them share
 * a value. None is final, so they are not compile-time constants: they cannot serve as switch case
 * labels, and any code can reassign them.
 */
package rollup.em1906app.util;

/**
 * 字节码常量
 */
public class ProtocolCodes {



    public static byte code29 = 29;
    public static byte code30 = 30;
    public static byte code31 = 31;
    public static byte code32 = 32;
    public static byte code33 = 33;
    public static byte code34 = 34;
    public static byte code35 = 35;
    public static byte code36 = 36;
    public static byte code37 = 37;
    public static byte code38 = 38;
    public static byte code39 = 39;
    public static byte code40 = 40;
    public static byte code41 = 41;
    public static byte code42 = 42;
    public static byte code43 = 43;
    public static byte code44 = 44;
    public static byte code45 = 45;

    /**
     * 127 is Byte.MAX_VALUE, the largest value a signed byte holds.
     */
    public static byte code127 = 127;

    public static byte code1 = 1;
    public static byte code2 = 2;
    public static byte code3 = 3;
    public static byte code4 = 4;
    public static byte code5 = 5;
    public static byte code6 = 6;
    public static byte code7 = 7;
    public static byte code8 = 8;
    public static byte code9 = 9;
    public static byte code10 = 10;
    public static byte code11 = 11;
    public static byte code12 = 12;
    public static byte code13 = 13;
    public static byte code14 = 14;
    public static byte code15 = 15;
    public static byte code16 = 16;
    public static byte code17 = 17;
    public static byte code18 = 18;
    public static byte code19 = 19;
    public static byte code20 = 20;

    public static byte code21 = 21;
    public static byte code22 = 22;
    public static byte code23 = 23;
    public static byte code24 = 24;
    public static byte code25 = 25;
    public static byte code26 = 26;
    public static byte code27 = 27;
    public static byte code28 = 28;

    /**
     * 应答类型，即请求帧的指令编号；4、17、23、26 为门锁主动上报
     */
    public static byte FUNC_SET_POWER_SAVING_MODE = 1;
    /**
     * DEVICE_INFO and setTimeReply both equal 3, so comparing a received byte against them cannot
     * tell the two apart.
     */
    public static byte DEVICE_INFO = 3;
    public static byte setTimeReply = 3;
    public static byte FUNC_FIND_CARD = 4;
    public static byte unlockReply = 5;
    public static byte FUNC_SET_IC = 6;
    public static byte fingerInfoSet = 7;
    /**
     * QUERY_INFO and QUERY_PSD_LIST share 9, just as DELETE_INFO and DEL_USER_INFO share 10 below.
     */
    public static byte QUERY_INFO = 9;
    public static byte QUERY_PSD_LIST = 9;
    public static byte DELETE_INFO = 10;
    public static byte DEL_USER_INFO = 10;
    public static byte CLEAR_RECORD = 12;
    public static byte unbindReply = 13;
    public static byte QUERY_RECORD_LIST = 15;
    public static byte powerSavingModeReply = 16;
    public static byte fingerRegister = 17;
    public static byte fingerCancel = 18;
    public static byte lockReply = 19;
    public static byte faceInfoSet = 21;
    public static byte FUNC_IRIS_REGISTER = 22;
    public static byte faceRegister = 23;
    public static byte faceCancel = 24;
    public static byte FUNC_IRIS_CANCEL = 25;
    public static byte FUNC_IRIS_RESULT = 26;
    public static byte FUNC_SETTINGS_SET_PSD_MULTI = 28;
    public static byte FUNC_SETTINGS_SET_BODY_SENSOR = 34;
    public static byte FUNC_SETTINGS_SET_FACE_STATUS = 38;
    public static byte FUNC_SETTINGS_SET_SELF_FIRING_LOCK = 40;
    /**
     * Same value as code45.
     */
    public static byte syncTimeReply = 45;
    /**
     * Same value as code127.
     */
    public static byte allLockSettingsReply = 127;



}
