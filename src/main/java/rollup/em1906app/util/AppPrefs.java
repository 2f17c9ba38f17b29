/*
 * Reads and writes single settings in one private SharedPreferences file, with one getter and one
 * saver per key. Each getter returns its own default until a value is saved. Each saver calls
 * commit, which writes on the calling thread before returning, and its success result is dropped.
 * A getter and its saver must use the same key string; if a key changes, values saved under the
 * old key read back as the default.
 */
package rollup.em1906app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存应用的一些设备信息
 */
public class AppPrefs {
    private static final String TAG = "AppPrefs";

    /**
     * Every accessor uses this file name with MODE_PRIVATE, which limits the file to this app.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("em1906sp",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns null until saveImei runs; DeviceInfo.getImei takes that null as its cue to generate
     * and save an identifier.
     */
    public static String getImei(Context context) {
        return getPrefs(context).getString("key_imei", null);
    }


    public static void saveImei(Context context, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("key_imei", value);
        // commit blocks until the write finishes, whereas apply would return at once and write in
        // the background.
        editor.commit();
    }

    /**
     * Defaults to 1 when never saved.
     */
    public static int getPowerMode(Context context) {
        return getPrefs(context).getInt("power_mode", 1);
    }


    public static void savePowerMode(Context context, int value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("power_mode", value);
        editor.commit();
    }

    /**
     * Defaults to 0 when never saved.
     */
    public static int getPsdMult(Context context) {
        return getPrefs(context).getInt("psd_mult", 0);
    }


    public static void savePsdMult(Context context, int value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("psd_mult", value);
        editor.commit();
    }


    /**
     * Defaults to 2 when never saved.
     */
    public static int getInclinedTongueRelease(Context context) {
        return getPrefs(context).getInt("inclined_tongue_release", 2);
    }


    public static void saveInclinedTongueRelease(Context context, int value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("inclined_tongue_release", value);
        editor.commit();
    }

    /**
     * Defaults to 0 when never saved.
     */
    public static int getAutoLock(Context context) {
        return getPrefs(context).getInt("auto_lock", 0);
    }


    public static void saveAutoLock(Context context, int value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("auto_lock", value);
        editor.commit();
    }


    /**
     * Defaults to 1 when never saved.
     */
    public static int getBodySensor(Context context) {
        return getPrefs(context).getInt("body_sensor", 1);
    }


    public static void saveBodySensor(Context context, int value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("body_sensor", value);
        editor.commit();
    }


    /**
     * Defaults to 2 when never saved.
     */
    public static int getSoundLevel(Context context) {
        return getPrefs(context).getInt("sound_level", 2);
    }

    public static void saveSoundLevel(Context context, int value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("sound_level", value);
        editor.commit();
    }

    /**
     * Defaults to 1 when never saved.
     */
    public static int getFace(Context context) {
        return getPrefs(context).getInt("face", 1);
    }


    public static void saveFace(Context context, int value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("face", value);
        editor.commit();
    }

    /**
     * Defaults to 0 when never saved.
     */
    public static int getSelfFiringLock(Context context) {
        return getPrefs(context).getInt("self_firing_lock", 0);
    }

    public static void saveSelfFiringLock(Context context, int value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("self_firing_lock", value);
        editor.commit();
    }

    /**
     * Defaults to 0 when never saved.
     */
    public static int getDirection(Context context) {
        return getPrefs(context).getInt("direction", 0);
    }

    public static void saveDirection(Context context, int value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("direction", value);
        editor.commit();
    }

    /**
     * Defaults to 4 when never saved.
     */
    public static int getInclinedTongueReset(Context context) {
        return getPrefs(context).getInt("inclined_tongue_reset", 4);
    }

    public static void saveInclinedTongueReset(Context context, int value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("inclined_tongue_reset", value);
        editor.commit();
    }

    /**
     * Reads false until savePrivacyPolicyTips stores true.
     */
    public static boolean getPrivacyPolicyTips(Context context) {
        return getPrefs(context).getBoolean("privacy_policy_tips", false);
    }

    public static void savePrivacyPolicyTips(Context context, boolean value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean("privacy_policy_tips", value);
        editor.commit();
    }

}
