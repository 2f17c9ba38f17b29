/*
 * Holds one fingerprint entry of the lock as a mutable record that can travel between screens as a
 * Parcelable. FaceBean and IrisBean reuse both its fields and its parcel layout.
 */
package rollup.em1906app.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 指纹信息
 */
public class FingerPrintBean implements Parcelable {
    private byte id;
    private String name;
    private String startTime;
    private String endTime;
    // 1-永久, 0-限时
    private int isPermanent;

    /**
     * Leaves id 0, the strings null and isPermanent 0, so a bean built this way reads as
     * time-limited until a setter changes it.
     */
    public FingerPrintBean() {
    }

    public FingerPrintBean(byte id, String name, String startTime, String endTime, int isPermanent) {
        this.id = id;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
        this.isPermanent = isPermanent;
    }

    protected FingerPrintBean(Parcel in) {
        // Java evaluates arguments left to right, so the reads run in the order writeToParcel
        // writes: id, name, start, end, flag. Changing either order alone scrambles the fields,
        // and subclasses inherit the same layout.
        this(in.readByte(), in.readString(), in.readString(), in.readString(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(id);
        dest.writeString(name);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeInt(isPermanent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FingerPrintBean> CREATOR = new Creator<FingerPrintBean>() {
        @Override
        public FingerPrintBean createFromParcel(Parcel in) {
            return new FingerPrintBean(in);
        }

        @Override
        public FingerPrintBean[] newArray(int size) {
            return new FingerPrintBean[size];
        }
    };

    public byte getId() {
        return id;
    }

    public void setId(byte id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getIsPermanent() {
        return isPermanent;
    }

    public void setIsPermanent(int isPermanent) {
        this.isPermanent = isPermanent;
    }
}
