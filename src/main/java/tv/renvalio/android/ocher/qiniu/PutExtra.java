package tv.renvalio.android.ocher.qiniu;

import java.util.HashMap;
import java.util.Map;

/**
 * Optional settings of one upload.
 */
public class PutExtra {

    /**
     * 1: compute the CRC32 of the content and send it, so the server can check it. 0: send none.
     */
    public int checkCrc;

    /**
     * Custom fields ("x:name") sent with the upload.
     */
    public Map<String, String> params = new HashMap<String, String>();
}
