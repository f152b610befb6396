// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment: a plain player with a Play button.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Every well-formed video id (11 letters, digits, '-' or '_') plays for LENGTH_MILLIS; any other id
 * is reported as NOT_PLAYABLE. Play time is measured with SystemClock.uptimeMillis().
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private static final int LENGTH_MILLIS = 90000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Player player = new Player();
    private YouTubePlayer.OnInitializedListener pendingListener;

    /**
     * The developer key is ignored and success is always reported once the fragment is attached;
     * the real fragment asks the YouTube app and can report a failure result.
     */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (isAdded()) {
            listener.onInitializationSuccess(this, player, false);
        } else {
            pendingListener = listener;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (pendingListener != null) {
            YouTubePlayer.OnInitializedListener listener = pendingListener;
            pendingListener = null;
            listener.onInitializationSuccess(this, player, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        Button play = new Button(inflater.getContext());
        play.setText("Play");
        play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                player.play();
            }
        });
        frame.addView(play, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return frame;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private final class Player implements YouTubePlayer {
        private PlaybackEventListener playbackListener;
        private PlayerStateChangeListener stateListener;
        private String loadedId;
        private int position;
        private long startedAt = -1; // uptime at which position 0 played, or -1 when not playing

        private final Runnable end = new Runnable() {
            public void run() {
                position = LENGTH_MILLIS;
                startedAt = -1;
                if (stateListener != null) stateListener.onVideoEnded();
            }
        };

        public void setPlayerStyle(PlayerStyle style) {
            // The stand-in has one look: a Play button.
        }

        public void cueVideo(String videoId) {
            cueVideo(videoId, 0);
        }

        public void cueVideo(final String videoId, final int startMillis) {
            handler.removeCallbacksAndMessages(null);
            startedAt = -1;
            loadedId = null;
            position = startMillis;
            handler.post(new Runnable() {
                public void run() {
                    if (stateListener != null) stateListener.onLoading();
                    if (videoId == null || !videoId.matches("[A-Za-z0-9_-]{11}")) {
                        if (stateListener != null) stateListener.onError(ErrorReason.NOT_PLAYABLE);
                        return;
                    }
                    loadedId = videoId;
                    if (stateListener != null) stateListener.onLoaded(videoId);
                }
            });
        }

        void play() {
            if (loadedId == null || startedAt >= 0 || position >= LENGTH_MILLIS) return;
            startedAt = SystemClock.uptimeMillis() - position;
            handler.postDelayed(end, LENGTH_MILLIS - position);
            if (playbackListener != null) playbackListener.onPlaying();
            if (stateListener != null) stateListener.onVideoStarted();
        }

        public int getCurrentTimeMillis() {
            if (startedAt < 0) return position;
            return (int) Math.min(SystemClock.uptimeMillis() - startedAt, LENGTH_MILLIS);
        }

        public int getDurationMillis() {
            return loadedId == null ? 0 : LENGTH_MILLIS;
        }

        /**
         * Seeking here calls no onSeekTo listener, though the real player notifies that listener
         * on each jump.
         */
        public void seekToMillis(int millis) {
            position = Math.max(0, Math.min(millis, LENGTH_MILLIS));
            if (startedAt >= 0) {
                startedAt = SystemClock.uptimeMillis() - position;
                handler.removeCallbacks(end);
                handler.postDelayed(end, LENGTH_MILLIS - position);
            }
        }

        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }
    }
}
