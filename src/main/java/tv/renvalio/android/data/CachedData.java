package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * A value with the time it was stored (System.currentTimeMillis()), kept as a Setting under a
 * key. The value must be Serializable.
 */
public class CachedData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object data;

    private long updatedAt;

    public CachedData() {
    }

    /**
     * The entry saved under key, or null when there is none.
     */
    public static CachedData readFromDatabase(String key) {
        Setting setting = DataMgr.getInstance().getSetting(key);
        return (setting != null && setting.getValue() instanceof CachedData)
                ? (CachedData) setting.getValue() : null;
    }

    public void save(DataMgr dataMgr, String key) {
        dataMgr.updateSetting(new Setting(key, this));
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
