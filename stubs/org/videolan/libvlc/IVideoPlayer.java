// Stand-in for libVLC's IVideoPlayer (org.videolan.libvlc, the 2013-era Android API that no
// registry serves): the surface owner that the engine tells the video size.
package org.videolan.libvlc;

public interface IVideoPlayer {

    void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num,
            int sar_den);
}
