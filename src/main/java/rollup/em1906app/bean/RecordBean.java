/*
 * Plain mutable record of one unlock event. Unlike the other beans it is not Parcelable, so it
 * cannot go into an Intent extra.
 */
package rollup.em1906app.bean;

/**
 * 开锁记录
 */
public class RecordBean {
    private int id;
    // 1-IC卡, 2-指纹, 3-密码, 4-管理员, 5-人脸, 6-虹膜
    private int type;
    private String name;
    private String time;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
