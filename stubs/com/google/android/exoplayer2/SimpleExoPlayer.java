// Stand-in for ExoPlayer 2.1's SimpleExoPlayer, with the members the app calls.
// It decodes nothing: once prepared with playWhenReady set, it reports the ready state and the first
// rendered frame to its listeners on the main thread and prints "Player: playing <uri>".
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements ExoPlayer {

    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();

        void onVideoTracksDisabled();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private VideoListener videoListener;
    private MediaSource mediaSource;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;

    SimpleExoPlayer() {
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        // The stand-in decodes no picture, so nothing is drawn on the surface.
    }

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        setState(STATE_BUFFERING);
        if (playWhenReady) {
            startPlaying();
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        boolean start = playWhenReady && !this.playWhenReady && mediaSource != null;
        this.playWhenReady = playWhenReady;
        if (start) {
            startPlaying();
        }
    }

    public void stop() {
        mainHandler.removeCallbacksAndMessages(null);
        mediaSource = null;
        setState(STATE_IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
        videoListener = null;
    }

    private void startPlaying() {
        final MediaSource source = mediaSource;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                System.out.println("Player: playing " + source.getUri());
                setState(STATE_READY);
                if (videoListener != null) {
                    videoListener.onRenderedFirstFrame();
                }
            }
        });
    }

    private void setState(int state) {
        if (playbackState == state) {
            return;
        }
        playbackState = state;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
