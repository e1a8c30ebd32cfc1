/*
 * Bundles one play session's log: the list of VideoPlayerLogItem events, the network type, and the
 * VideoPlayInfo the session used.
 */
package tv.renvalio.android.data;

import java.io.Serializable;
import java.util.List;

public class VideoPlayerLog implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Values for the network field. Only these two are defined, and setNetwork accepts any int
     * without checking it.
     */
    public static final int NETWORK_TYPE_CELLPHONE = 0;
    public static final int NETWORK_TYPE_WIFI = 1;

    
    private List<VideoPlayerLogItem> items;
    
    private int network;
    
    private VideoPlayInfo playInfo;

    public List<VideoPlayerLogItem> getItems() {
        return items;
    }

    public int getNetwork() {
        return network;
    }

    public VideoPlayInfo getPlayInfo() {
        return playInfo;
    }

    public void setItems(List<VideoPlayerLogItem> items) {
        this.items = items;
    }

    public void setNetwork(int network) {
        this.network = network;
    }

    public void setPlayInfo(VideoPlayInfo playInfo) {
        this.playInfo = playInfo;
    }
}
