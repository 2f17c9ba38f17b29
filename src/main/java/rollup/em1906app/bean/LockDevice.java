/*
 * Describes one lock as the app sees it: what the radio scan gives, plus the state and labels read
 * from or written to the lock. It travels between screens as a Parcelable. BindActivity, for
 * example, edits the name and position and sets status to 1 after a bind.
 */
package rollup.em1906app.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 门锁信息
 */
public class LockDevice implements Parcelable {
    private String deviceAddr;
    private String btName;
    private int rssi;
    // -1 表示尚未读取设备信息
    private int status = -1;
    private int battery;
    private String deviceName;
    private String position;
    private String deviceId;

    /**
     * A new instance keeps status at -1 until set, while the other numbers start at 0 and the
     * strings at null.
     */
    public LockDevice() {
    }

    /**
     * Fields are read back in exactly the order writeToParcel writes them, so the two methods must
     * change together.
     */
    protected LockDevice(Parcel in) {
        deviceAddr = in.readString();
        btName = in.readString();
        rssi = in.readInt();
        status = in.readInt();
        battery = in.readInt();
        deviceName = in.readString();
        position = in.readString();
        deviceId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceAddr);
        dest.writeString(btName);
        dest.writeInt(rssi);
        dest.writeInt(status);
        dest.writeInt(battery);
        dest.writeString(deviceName);
        dest.writeString(position);
        dest.writeString(deviceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LockDevice> CREATOR = new Creator<LockDevice>() {
        @Override
        public LockDevice createFromParcel(Parcel in) {
            return new LockDevice(in);
        }

        @Override
        public LockDevice[] newArray(int size) {
            return new LockDevice[size];
        }
    };

    public String getDeviceAddr() {
        return deviceAddr;
    }

    public void setDeviceAddr(String deviceAddr) {
        this.deviceAddr = deviceAddr;
    }

    public String getBtName() {
        return btName;
    }

    public void setBtName(String btName) {
        this.btName = btName;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
