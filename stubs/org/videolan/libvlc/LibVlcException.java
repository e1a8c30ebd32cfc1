// Stand-in for libVLC's LibVlcException (org.videolan.libvlc, the 2013-era Android API that no
// registry serves): the engine could not be started.
package org.videolan.libvlc;

public class LibVlcException extends Exception {
    private static final long serialVersionUID = 1L;

    public LibVlcException() {
        super();
    }

    public LibVlcException(String message) {
        super(message);
    }
}
