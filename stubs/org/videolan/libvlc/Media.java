// Stand-in for libVLC's Media (org.videolan.libvlc, the 2013-era Android API that no registry
// serves): one media, named by its MRL (a file path or URL).
package org.videolan.libvlc;

public class Media {

    private final String mrl;

    public Media(LibVLC libVLC, String mrl) {
        this.mrl = mrl;
    }

    public String getLocation() {
        return mrl;
    }
}
