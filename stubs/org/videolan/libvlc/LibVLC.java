// Stand-in for libVLC's LibVLC engine (org.videolan.libvlc, the 2013-era Android API that no
// registry serves; the current org.videolan AARs are native and differ completely). It decodes and
// draws nothing. It takes the media, keeps the playing state, time and length, and reports the
// engine's events through EventHandler, in libVLC's order: opening a media gives
// MediaParsedChanged, then (unless the media was stopped or replaced meanwhile) MediaPlayerPlaying,
// MediaPlayerVout and MediaPlayerPositionChanged; pause gives MediaPlayerPaused, stop
// MediaPlayerStopped, and the time reaching the length gives MediaPlayerEndReached. The time runs
// with android.os.SystemClock.uptimeMillis() while playing, and the end is scheduled on the main
// looper.
// The length of a media comes from the run: the system property "libvlc.mediaLength" (in
// milliseconds) is the length of every media opened. Without it the media cannot be opened and the
// engine reports MediaPlayerEncounteredError instead.
package org.videolan.libvlc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

public class LibVLC {

    private static final String MEDIA_LENGTH_PROPERTY = "libvlc.mediaLength";

    private static final int IDLE = 0;
    private static final int OPENING = 1;
    private static final int PLAYING = 2;
    private static final int PAUSED = 3;
    private static final int ENDED = 4;

    private static LibVLC instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final MediaList primaryList = new MediaList();
    private MediaList mediaList = primaryList;

    private String mrl;
    private int state = IDLE;
    /** Bumped on every open and stop, so that steps scheduled for an older media are dropped. */
    private int generation;
    private long length;
    /** The time at playStartedAt while playing, or the current time otherwise. */
    private long position;
    private long playStartedAt;

    private IVideoPlayer videoPlayer;
    private Surface surface;

    private final Runnable endReachedTask = new Runnable() {
        @Override
        public void run() {
            synchronized (LibVLC.this) {
                if (state != PLAYING) {
                    return;
                }
                position = length;
                state = ENDED;
            }
            EventHandler.getInstance().callback(EventHandler.MediaPlayerEndReached);
        }
    };

    private LibVLC() {
    }

    public static synchronized LibVLC getInstance(Context context) throws LibVlcException {
        if (instance == null) {
            instance = new LibVLC();
        }
        return instance;
    }

    public MediaList getMediaList() {
        return mediaList;
    }

    public MediaList getPrimaryMediaList() {
        return primaryList;
    }

    /** Makes the primary list the one that playIndex plays from. */
    public void setMediaList() {
        mediaList = primaryList;
    }

    public void playIndex(int index) {
        open(mediaList.get(index).getLocation());
    }

    public void playMRL(String mrl) {
        open(mrl);
    }

    /** Resumes a paused media, or plays a stopped or ended one again from the start. */
    public void play() {
        String again;
        synchronized (this) {
            if (state == PAUSED) {
                startClock();
                again = null;
            } else if ((state == IDLE || state == ENDED) && mrl != null) {
                again = mrl;
            } else {
                return;
            }
        }
        if (again != null) {
            open(again);
        } else {
            EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
        }
    }

    public void pause() {
        synchronized (this) {
            if (state != PLAYING) {
                return;
            }
            position = getTime();
            state = PAUSED;
            mainHandler.removeCallbacks(endReachedTask);
        }
        EventHandler.getInstance().callback(EventHandler.MediaPlayerPaused);
    }

    public void stop() {
        synchronized (this) {
            if (state == IDLE) {
                return;
            }
            state = IDLE;
            generation++;
            position = 0;
            length = 0;
            mainHandler.removeCallbacks(endReachedTask);
        }
        EventHandler.getInstance().callback(EventHandler.MediaPlayerStopped);
    }

    public synchronized boolean isPlaying() {
        return state == PLAYING;
    }

    public synchronized long getTime() {
        if (state == PLAYING) {
            return Math.min(length, position + SystemClock.uptimeMillis() - playStartedAt);
        }
        return position;
    }

    /** Seeks within the open media (also before it has started playing). */
    public long setTime(long time) {
        synchronized (this) {
            if (state == IDLE) {
                return time;
            }
            position = Math.max(0, Math.min(length, time));
            if (state == PLAYING) {
                startClock();
            }
        }
        EventHandler.getInstance().callback(EventHandler.MediaPlayerPositionChanged);
        return time;
    }

    public synchronized long getLength() {
        return length;
    }

    public void attachSurface(Surface surface, IVideoPlayer player) {
        this.surface = surface;
        this.videoPlayer = player;
    }

    public void detachSurface() {
        this.surface = null;
        this.videoPlayer = null;
    }

    private void open(String newMrl) {
        final int openGeneration;
        long mediaLength = mediaLength();
        synchronized (this) {
            mainHandler.removeCallbacks(endReachedTask);
            mrl = newMrl;
            generation++;
            openGeneration = generation;
            position = 0;
            if (mediaLength <= 0) {
                state = IDLE;
                length = 0;
            } else {
                state = OPENING;
                length = mediaLength;
            }
        }
        if (mediaLength <= 0) {
            EventHandler.getInstance().callback(EventHandler.MediaPlayerEncounteredError);
            return;
        }

        EventHandler.getInstance().callback(EventHandler.MediaParsedChanged);
        // Playback starts after the handlers have seen MediaParsedChanged, unless they stopped
        // or replaced the media meanwhile.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LibVLC.this) {
                    if (generation != openGeneration || state != OPENING) {
                        return;
                    }
                    startClock();
                }
                EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
                EventHandler.getInstance().callback(EventHandler.MediaPlayerVout);
                EventHandler.getInstance().callback(EventHandler.MediaPlayerPositionChanged);
            }
        });
    }

    /** Plays on from position; the caller holds the lock. */
    private void startClock() {
        state = PLAYING;
        playStartedAt = SystemClock.uptimeMillis();
        mainHandler.removeCallbacks(endReachedTask);
        mainHandler.postDelayed(endReachedTask, length - position);
    }

    private static long mediaLength() {
        String value = System.getProperty(MEDIA_LENGTH_PROPERTY);
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
