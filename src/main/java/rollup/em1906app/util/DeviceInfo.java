/*
 * Converts the device identifier, timestamps, passwords and card IDs into byte arrays for
 * communication and back, and adds small helpers for toasts, version name, network state and dp
 * conversion. The identifier is made once as 15 random digits and kept in AppPrefs, so it stays
 * the same across launches. getImeiBytes packs one digit per nibble, while imeiToBytes stores two
 * decimal digits per byte and deviceIdFromBytes reverses that. toTimeBytes, timeStringToBytes and
 * timeBytesToString share one 7-byte layout: century, year in century, month, day, hour, minute
 * and second.
 */
package rollup.em1906app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.regex.Pattern;

import rollup.em1906app.Em1906AppApplication;

/**
 * 生成和转换imei，以及通讯中会用到的byte[]数组的转换。
 * imei是长度为15 位的十进制数字。
 */
public class DeviceInfo {
    private static final String TAG = "DeviceInfo";

    private static Toast toast;

    /**
     * One Toast is reused, so a new message replaces the showing one instead of queuing behind it.
     * It is made on the application's context, so it keeps no screen alive.
     */
    public static void showToast(Context context, String value) {
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), value, Toast.LENGTH_LONG);
        } else {
            toast.setText(value);
        }
        toast.show();
    }


    /**
     * Returns the stored identifier. On first use it generates 15 random digits and saves them, so
     * later calls, even after a restart, return the same string; it logs the value on each call.
     */
    public static String getImei() {
        Em1906AppApplication application =
                Em1906AppApplication.getInstance();
        String imei = AppPrefs.getImei(application);
        if (imei == null) {
            imei = randomDigits(15);
            AppPrefs.saveImei(application, imei);
        }
        Log.i(TAG, "IEMI:" + imei);
        return imei;
    }


    /**
     * 随机生成IMEI数字
     *
     * @param length IEMI的长度
     * @return String
     */
    private static String randomDigits(int length) {
        String base = "0123456789";
        // Each digit is drawn uniformly from 0 to 9, so the result may start with 0.
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }


    /**
     * imei格式化定位，每个数字占半个字节
     */
    public static byte[] getImeiBytes() {
        String imei = getImei();

        //imei 是长度为15 位的十进制数字；

        byte[] bytes = new byte[8];// 初始长度为8

        // Traced for "123…": digit 0 goes to the high half of byte 0 (0x10), and digits 1 and 2 go
        // to the low and high halves of byte 1 (0x32). Byte 0's low half stays 0, and the 15th
        // digit fills the high half of byte 7.
        for (int point = 0; point < imei.length(); point++) {
            byte all = (byte) ((imei.charAt(point) - '0'));
            if (point % 2 == 0) {
                all = (byte) (all << 4 & 0xf0); //偶数点挪到高4位置
            }
            // Even positions give index point/2 and odd positions point/2+1, so each byte after
            // the first holds an odd-position digit in its low half and the next digit in its high
            // half.
            int index = point / 2 + point % 2; //奇数点放入下一个字节的低4位
            // OR merges the two halves, relying on each byte starting at 0.
            bytes[index] = (byte) (bytes[index] | all);
        }
        return bytes;
    }


    /**
     * 将指定byte数组转换成16进制字符串
     *
     * @param b byte[] 转换byte数组
     * @return String
     */
    public static String bytesToHex(byte[] b) {
        StringBuilder hexString = new StringBuilder("");
        // Null or empty input yields null, not an empty string. Each byte becomes two lowercase
        // hex digits followed by two spaces, so {0x0a, (byte)0xff} gives "0a  ff  " with trailing
        // spaces.
        if (b == null || b.length <= 0) {
            return null;
        }
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF reads the byte as 0 to 255; without it, a negative byte would
            // print as ffffffxx.
            int v = b[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                hexString.append(0);
            }
            hexString.append(hv + "  ");
        }
        return hexString.toString();
    }


    /**
     * @param imeiBytes 长度为8的byte数组值，用来表达IEMI
     * @return string 格式化后的设备号
     * @Description 将ImeiBytes 转成为格式化后的字符串
     */
    public static String deviceIdFromBytes(byte[] imeiBytes) {
        StringBuffer strId = new StringBuffer();
        // Requires exactly 8 bytes, else it logs and returns an empty string. The first seven
        // bytes print as two decimal digits each and the last as its plain value, undoing
        // imeiToBytes: 12,34,56,78,90,12,34,5 gives "123456789012345".
        if (imeiBytes == null || imeiBytes.length != 8) {
            Log.e(TAG, "getDeviceIdFromByte 参数传入错误");
            return "";
        }
        for (int point = 0; point < imeiBytes.length; point++) {
            if (point != imeiBytes.length - 1) {
                strId.append(String.format("%02d", imeiBytes[point]));
            } else {
                strId.append(imeiBytes[point]); //最后的这一位不补零
            }
        }
        String deviceId = strId.toString();
        Log.i(TAG, "设备号为：" + deviceId);
        return deviceId;
    }

    /**
     * @param imei 长度为15 的数字的字符串，用来表达IEMI
     * @return 长度为8的byte数组，不符合要求时返回null
     * @Description 将imei 转化为byte数组
     */
    public static byte[] imeiToBytes(String imei) {

        // Rejects null and any length other than 15 by returning null, and expects decimal digits.
        // Digit pairs become byte values 0 to 99, so "123456789012345" gives 12,34,56,78,90,12,34,
        // with the 15th digit, 5, alone in byte 7.
        if(imei == null || imei.length() != 15 ){
            //判断是否符合要求
            return null;
        }
        byte[] imeiBytes = new byte[8];
        StringBuffer hexId = new StringBuffer();
        for (int point = 0; point < 7; point++) {
            int value = (imei.charAt(point *2) -'0')*10
                    + (imei.charAt(point *2 +1) - '0');
            imeiBytes[point] = (byte)value;

            // hexId only feeds the log line; a value of 12 is logged as 0c.
            hexId.append(String.format("%02x", value & 0xFF));
        }
        imeiBytes[7] = (byte) (imei.charAt(14) - '0'); //最后一位数字单独占一个字节
        hexId.append(String.format("%02x", imeiBytes[7] & 0xff));

        Log.i(TAG, "DeviceId:" + hexId.toString());
        return imeiBytes;
    }


    public static byte[] currentTimeBytes() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1; //起始是0-11
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        return toTimeBytes(year, month, day, hour, minute, second);
    }



    public static  byte[] toTimeBytes(int year, int month, int day,
                                                 int hour, int minute,
                                                 int second) {
         // Splits the year into year/100 and year%100, so 2345 becomes 23 and 45. The other fields
         // are stored as given, with month 1 to 12 as currentTimeBytes supplies it.
         byte[]  n = new byte[7];
         n[0] = (byte) (year /100);
         n[1] = (byte) (year%100);
         n[2] = (byte) (month);
         n[3] = (byte) (day);
         n[4] = (byte) (hour);
         n[5] = (byte) (minute);
         n[6] = (byte) (second);

        return n;
    }


    /**
     *
     * @param time  time 字符串，格式“yyyy.MM.dd HH:mm:ss”
     * @return 长度为7的byte数组，格式不符时返回null
     *
     */
    public static byte[] timeStringToBytes(String time) {

        String regex = "^\\d{4}.\\d{2}.\\d{2} \\d{2}:\\d{2}:\\d{2}";

        // Pattern.matches needs the whole string to match, and each unescaped '.' accepts any
        // character as the date separator.
        if(!Pattern.matches(regex,time)){

            return null;
        }
        byte[]  n = new byte[7];
        // Reads fixed character positions into the toTimeBytes layout: "2345.06.07 08:09:10" gives
        // 23, 45, 6, 7, 8, 9, 10.
        int year = (time.charAt(0) -'0')*10+(time.charAt(1) -'0');
        n[0] = (byte) (year);
        year = (time.charAt(2) -'0')*10+(time.charAt(3) -'0');
        n[1] = (byte) (year);
        n[2] = (byte) ( (time.charAt(5) -'0')*10+(time.charAt(6) -'0'));
        n[3] = (byte) ( (time.charAt(8) -'0')*10+(time.charAt(9) -'0'));
        n[4] = (byte) ( (time.charAt(11) -'0')*10+(time.charAt(12) -'0'));
        n[5] = (byte) ( (time.charAt(14) -'0')*10+(time.charAt(15) -'0'));
        n[6] = (byte) ( (time.charAt(17) -'0')*10+(time.charAt(18) -'0'));
        return n;
    }




    /**
     * @param timeBytes 长度为7的时间byte数组
     * @return string 格式化后的时间
     * @Description 将时间byte数组转换为“yyyy.MM.dd HH:mm:ss”格式的字符串
     *
     */
    public static String timeBytesToString(byte[] timeBytes) {

        // Any length other than 7 gives an empty string. Each byte prints as at least two decimal
        // digits, so 23,45,6,7,8,9,10 becomes "2345.06.07 08:09:10", the format timeStringToBytes
        // parses.
        if(timeBytes.length != 7) return "";

        StringBuffer strTime = new StringBuffer();
        strTime.append( String.format("%02d", timeBytes[0]));
        strTime.append( String.format("%02d", timeBytes[1]));
        strTime.append( (".") );
        strTime.append( String.format("%02d", timeBytes[2]));
        strTime.append( (".") );
        strTime.append( String.format("%02d", timeBytes[3]));
        strTime.append( " ");
        strTime.append( String.format("%02d", timeBytes[4]));
        strTime.append( (":") );
        strTime.append( String.format("%02d", timeBytes[5]));
        strTime.append( ":");
        strTime.append( String.format("%02d", timeBytes[6]));

        Log.i(TAG, "时间解析结果：" + strTime.toString());
        return strTime.toString();
    }


    public static String formatTime(long time){
        // Formats epoch milliseconds in the default time zone with the pattern timeStringToBytes
        // accepts. A new formatter per call avoids sharing a SimpleDateFormat, which is not
        // thread-safe.
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

        Date date = new Date(time);
        return timeFormat.format(date);

    }



    /**
     * 字符串密码转字节码，每2位十进制数字作为一个字节
     * @param password  "111111"
     * @return 长度为3的byte数组，长度错误时返回null
     */
    public static byte[] passwordToBytes(String password) {
        // Only null or a length other than 6 is rejected; each pair of characters becomes one
        // byte, so "123456" gives 12, 34, 56.
        if (password == null || password.length() != 6) {
            Log.e(TAG, "数字密码长度错误");
            return null;
        }
        byte[] passBytes = new byte[3];
         //将数字的2位作为一个byte 用数组返回
        for (int point = 0; point < passBytes.length; point ++) {
            byte b = (byte) ((password.charAt(point * 2) - '0') * 10
                    + password.charAt(point * 2 + 1) - '0');
            passBytes[point] = b;
        }
        return passBytes;
    }

    /**
     * @param icBytes 代表ic卡号码的byte数组（长度为8）
     * @return 代表16进制的字符串
     */
    public static String icIdToString(byte[] icBytes) {
        StringBuffer hexId = new StringBuffer();
        // Prints a byte array of any length as two lowercase hex digits per byte with no
        // separators, so {0x0a, (byte)0xff} gives "0aff".
        for (int point = 0; point < icBytes.length; point++) {
            hexId.append(String.format("%02x", icBytes[point] & 0xFF));
        }
        Log.i(TAG, "getStringFromIcId---->ic卡号：" + hexId.toString());
        return hexId.toString();
    }


    /**
     * @param uidString 16进制字符串uid
     * @return 长度为8的byte数组
     */
    public static byte[] uidToBytes(String uidString) {
        if (uidString == null || uidString.length() == 0) {
            Log.e(TAG, "uid长度错误");
            return null;
        }
        byte[] uidBytes = new byte[8];
        // Always reads 8 pairs, so the string needs at least 16 hex characters, and later
        // characters are ignored.
        for (int point = 0; point < uidBytes.length; point++) {
            String byteHex = uidString.substring(2 * point, 2 * point + 2);
            // Parsing "ff" gives 255, and byteValue keeps its low 8 bits, so the byte is stored as
            // 0xff.
            byte b = Integer.valueOf(byteHex, 16).byteValue();
            uidBytes[point] = b;
        }

        return uidBytes;
    }

    /**
     * 获取当前应用版本名称
     *
     * @return 当前应用的版本名称
     */
    public static String getVersionName(Context context) {
        // Stays empty if the package manager cannot find this app's own package.
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException pk) {
            pk.printStackTrace();
        }
        return versionName;
    }





    /**
     * 判断当前是否有网络
     */
    public static boolean isNetworkAvailable(Context context) {
        // A null context, or no active network, counts as offline.
        if (context != null) {
            ConnectivityManager mgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = mgr.getActiveNetworkInfo();
            if (info != null) {
                return info.isAvailable();
            }
        }
        return false;
    }




    /**
     * 根据手机的分辨率从 dp 的单位 转为成 px(像素)
     */
    public static int dpToPx(Context context, float dpValue) {
        final float scale =
                (float) context.getResources().getDisplayMetrics().density; //根据手机的像素密度
        // Adding 0.5 before the cast rounds non-negative results to the nearest pixel: 11dp at
        // density 1.5 is 16.5, and adding 0.5 gives 17.
        return (int) (dpValue * scale + 0.5f);
    }
}
