/*
 * Times named steps on a page and reports each duration in milliseconds. init(page) must run
 * first: it creates that page's table of start times, or clears it if it exists. startTrack stores
 * the current time under a key; finishTrack computes the elapsed time, removes the key and sends a
 * PageLoadTimeReportApi through NetworkMgr. A page that was never initialised is silently ignored
 * by both trackers.
 */
package tv.renvalio.android.misc;

import in.renvalio.peterson.network.NetworkMgr;

import java.util.HashMap;

import tv.renvalio.android.api.PageLoadTimeReportApi;

public class PageLoadTimeReportUtil {
    
    public static HashMap<String, HashMap<String, Long>> data;
    
    public static synchronized void init(String page) {
        if (data == null) {
            data = new HashMap<String, HashMap<String, Long>>();
        }
        if (data.get(page) == null) {
            data.put(page, new HashMap<String, Long>());
        }
        else {
            data.get(page).clear();
        }
    }
    
    public static synchronized void startTrack(String page, String key) {
        if (data != null && data.get(page) != null) {
            data.get(page).put(key, System.currentTimeMillis());
        }
    }
    
    public static synchronized void finishTrack(String page, String key) {
        if (data != null && data.get(page) != null) {
            PageLoadTimeReportApi pageLoadTimeReportApi = new PageLoadTimeReportApi(page, key);
            // If no startTrack was recorded for this key, the report is still sent, just without
            // setTime being called.
            if (data.get(page).get(key) != null) {
                pageLoadTimeReportApi.setTime((System.currentTimeMillis()-data.get(page).get(key)));
                data.get(page).remove(key);
            }
            NetworkMgr.getInstance().startSync(pageLoadTimeReportApi);
        }
    }
}
