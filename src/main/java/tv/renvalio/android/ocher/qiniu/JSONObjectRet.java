package tv.renvalio.android.ocher.qiniu;

import org.json.JSONObject;

/**
 * Result of an upload, called on the UI thread.
 */
public abstract class JSONObjectRet {

    /**
     * @param resp the server's JSON answer, e.g. {"key": ..., "hash": ...}
     */
    public abstract void onSuccess(JSONObject resp);

    public abstract void onFailure(Exception ex);
}
