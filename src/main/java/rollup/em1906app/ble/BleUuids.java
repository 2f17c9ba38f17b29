/*
 * Holds a fixed table from service and characteristic UUID strings to short display names. It
 * covers a custom service with read and write characteristics, plus a battery service and its
 * level. All five follow the Bluetooth base UUID form.
 */
package rollup.em1906app.ble;

import java.util.HashMap;

/**
 * BLE UUIDs used and their names
 */
public class BleUuids {
    private static HashMap<String, String> uuidNames = new HashMap<String, String>();

    public static String bleServiceUuid = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static String readCharUuid = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static String writeCharUuid = "0000fff2-0000-1000-8000-00805f9b34fb";

    public static String batteryServiceUuid = "0000180f-0000-1000-8000-00805f9b34fb";
    public static String batteryLevelUuid = "00002a19-0000-1000-8000-00805f9b34fb";


    static {
        uuidNames.put(bleServiceUuid, "BL_Service");
        uuidNames.put(readCharUuid, "read");
        uuidNames.put(writeCharUuid, "write");

        uuidNames.put(batteryServiceUuid, "battery_service");
        uuidNames.put(batteryLevelUuid, "battery");
    }

    /**
     * Matching is exact and case-sensitive on the string key, so uppercase or short forms get
     * defaultValue.
     */
    public static String lookupName(String uuid, String defaultValue) {
        String name = uuidNames.get(uuid);
        return name == null ? defaultValue : name;
    }
}
