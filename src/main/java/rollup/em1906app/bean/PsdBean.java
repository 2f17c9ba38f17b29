/*
 * Holds a password entry as AddPsdActivity hands it to the share screen. It cannot change after
 * construction, since it has only getters, and it is Parcelable so it can travel in an Intent.
 */
package rollup.em1906app.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 密码信息
 */
public class PsdBean implements Parcelable {
    /**
     * AddPsdActivity fills it from the second byte of the lock's reply.
     */
    private byte id;
    private String name;
    private String psd;
    private String startTime;
    private String endTime;
    // 1-永久, 0-限时
    private int isPermanent;

    public PsdBean(byte id, String name, String psd, String startTime, String endTime, int isPermanent) {
        this.id = id;
        this.name = name;
        this.psd = psd;
        this.startTime = startTime;
        this.endTime = endTime;
        this.isPermanent = isPermanent;
    }

    protected PsdBean(Parcel in) {
        // Reads follow the left-to-right argument order and so match writeToParcel field for
        // field. Start and end times may be null for a permanent password, and writeString and
        // readString carry null through.
        this(in.readByte(), in.readString(), in.readString(), in.readString(), in.readString(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(id);
        dest.writeString(name);
        dest.writeString(psd);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeInt(isPermanent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PsdBean> CREATOR = new Creator<PsdBean>() {
        @Override
        public PsdBean createFromParcel(Parcel in) {
            return new PsdBean(in);
        }

        @Override
        public PsdBean[] newArray(int size) {
            return new PsdBean[size];
        }
    };

    public byte getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPsd() {
        return psd;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getIsPermanent() {
        return isPermanent;
    }
}
