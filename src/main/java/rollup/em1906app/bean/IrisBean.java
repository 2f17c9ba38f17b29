/*
 * Same entry data and parcel layout as FingerPrintBean. Because a Parcelable is rebuilt through
 * the CREATOR of its own class, this class needs its own CREATOR to come back as an IrisBean.
 */
package rollup.em1906app.bean;

import android.os.Parcel;

/**
 * 虹膜信息，字段与指纹信息相同
 */
public class IrisBean extends FingerPrintBean {

    public IrisBean() {
    }

    public IrisBean(byte id, String name, String startTime, String endTime, int isPermanent) {
        super(id, name, startTime, endTime, isPermanent);
    }

    protected IrisBean(Parcel in) {
        super(in);
    }

    public static final Creator<IrisBean> CREATOR = new Creator<IrisBean>() {
        @Override
        public IrisBean createFromParcel(Parcel in) {
            return new IrisBean(in);
        }

        @Override
        public IrisBean[] newArray(int size) {
            return new IrisBean[size];
        }
    };
}
