// Stand-in for the YouTube Android Player API's YouTubePlayer interface.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /**
     * Only MINIMAL exists here; the real API also has DEFAULT and CHROMELESS.
     */
    enum PlayerStyle { MINIMAL }

    /**
     * The real API has more reasons, such as NETWORK_ERROR and UNKNOWN.
     */
    enum ErrorReason { UNAUTHORIZED_OVERLAY, PLAYER_VIEW_NOT_VISIBLE, EMBEDDING_DISABLED, BLOCKED_FOR_APP, NOT_PLAYABLE }

    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean restored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean buffering);

        void onSeekTo(int newPositionMillis);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    void setPlayerStyle(PlayerStyle style);

    void cueVideo(String videoId);

    void cueVideo(String videoId, int startMillis);

    int getCurrentTimeMillis();

    int getDurationMillis();

    void seekToMillis(int millis);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);
}
