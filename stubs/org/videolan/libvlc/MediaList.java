// Stand-in for libVLC's MediaList (org.videolan.libvlc, the 2013-era Android API that no registry
// serves): an ordered list of media that LibVLC.playIndex plays from.
package org.videolan.libvlc;

import java.util.ArrayList;
import java.util.List;

public class MediaList {

    private final List<Media> media = new ArrayList<Media>();

    public void add(Media m) {
        media.add(m);
    }

    public void clear() {
        media.clear();
    }

    public Media get(int index) {
        return media.get(index);
    }

    public int size() {
        return media.size();
    }
}
