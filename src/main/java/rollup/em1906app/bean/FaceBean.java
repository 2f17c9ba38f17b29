/*
 * Carries the same entry data as FingerPrintBean and reuses its parcel layout. Its own CREATOR
 * makes unparceling yield a FaceBean rather than the parent type.
 */
package rollup.em1906app.bean;

import android.os.Parcel;

/**
 * 人脸信息，字段与指纹信息相同
 */
public class FaceBean extends FingerPrintBean {

    public FaceBean() {
    }

    public FaceBean(byte id, String name, String startTime, String endTime, int isPermanent) {
        super(id, name, startTime, endTime, isPermanent);
    }

    protected FaceBean(Parcel in) {
        super(in);
    }

    public static final Creator<FaceBean> CREATOR = new Creator<FaceBean>() {
        @Override
        public FaceBean createFromParcel(Parcel in) {
            return new FaceBean(in);
        }

        @Override
        public FaceBean[] newArray(int size) {
            return new FaceBean[size];
        }
    };
}
