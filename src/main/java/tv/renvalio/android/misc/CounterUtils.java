/*
 * Sends counting events through NetworkMgr.startSync, building each counter key from app string
 * resources. Keys have the form AppName/AppVersion/page#action, or AppKey/AppVersion#action for
 * the by-API-key variants. Each call builds one fresh CountApi or UniqueCountApi, so several
 * actions passed together travel in a single request. Every method reads the context from
 * OcherApplication.getInstance(), so the application instance must already exist.
 */
package tv.renvalio.android.misc;

import android.content.Context;

import in.renvalio.peterson.network.NetworkMgr;

import tv.renvalio.android.api.CountApi;
import tv.renvalio.android.api.UniqueCountApi;
import tv.renvalio.android.ocher.OcherApplication;
import tv.renvalio.android.ocher.R;

public class CounterUtils {
    /**
     * Wraps the single action in an array so it takes the same one-request path as the array
     * overload.
     */
    public static void countEvent(String page, String action) {
        String[] data = { action };
        countEvent(page, data);
    }
    
    /**
     * For example, page "home" and actions {"open","tap"} with name App and version 2 add the keys
     * App/2/home#open and App/2/home#tap to one request. An empty array still passes an empty
     * CountApi to startSync.
     */
    public static synchronized void countEvent(String page, String[] actions) {
        Context context = OcherApplication.getInstance().getApplicationContext();
        String appName = 
            context.getString(R.string.AppName) + 
            "/" + 
            context.getString(R.string.AppVersion);
        
        CountApi countApi = new CountApi();
        for (String action : actions) {
            countApi.addCount(appName + "/" + page + "#" + action);
        }
        NetworkMgr.getInstance().startSync(countApi);
    }
    
    /**
     * Builds a single key in the same page#action form and pairs it with uniqueId, sending it
     * through UniqueCountApi.
     */
    public static synchronized void countUniqueEvent(String page, String action, String uniqueId) {
        Context context = OcherApplication.getInstance().getApplicationContext();
        String appName = 
            context.getString(R.string.AppName) + 
            "/" + 
            context.getString(R.string.AppVersion);

        UniqueCountApi countApi = new UniqueCountApi();
        countApi.add(appName + "/" + page + "#" + action, uniqueId);
        
        NetworkMgr.getInstance().startSync(countApi);
    }
    
    public static synchronized void countEventByApiKey(String action) {
        String[] data = { action };
        countEventByApiKey(data);
    }
    
    /**
     * Uses AppKey in place of AppName and leaves out the page, so keys look like App/2#action.
     */
    public static synchronized void countEventByApiKey(String[] actions) {
        Context context = OcherApplication.getInstance().getApplicationContext();
        String appName = 
            context.getString(R.string.AppKey) + 
            "/" + 
            context.getString(R.string.AppVersion);
        
        CountApi countApi = new CountApi();
        for (String action : actions) {
            countApi.addCount(appName + "#" + action);
        }
        NetworkMgr.getInstance().startSync(countApi);
    }

}
