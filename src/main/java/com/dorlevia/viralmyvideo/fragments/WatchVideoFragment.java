/*
 * Offers one button that picks a random video from VideoDatabase for the current account and opens
 * it in PlayerActivity. While a pick is in progress the button is not clickable and a spinner
 * shows. The result callback restores both, then either starts the player or shows a short toast
 * when no usable video came back.
 */
package com.dorlevia.viralmyvideo.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dorlevia.viralmyvideo.PlayerActivity;
import com.dorlevia.viralmyvideo.R;
import com.dorlevia.viralmyvideo.data.AppState;
import com.dorlevia.viralmyvideo.data.VideoDatabase;
import com.dorlevia.viralmyvideo.models.YouTubeVideo;

/**
 * Fragment to watch a random video.
 */
public final class WatchVideoFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroups, Bundle savedViewStates) {
        return layoutInflater.inflate(R.layout.watch_video_layout, viewGroups, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedViewState) {
        super.onViewCreated(view, savedViewState);

        final Button watchButton = (Button) view.findViewById(R.id.watch_button);

        // Progress bar spinner, hidden initially.
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Hidden at the start, so the spinner appears only while a pick is loading.
        progressBar.setVisibility(View.GONE);

        // Set up interaction with the watch button.
        watchButton.setClickable(true);
        // Each press sends one request, and the button stays unclickable until the callback
        // answers.
        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Make the button unclickable. Show the progress bar spinner.
                watchButton.setClickable(false);
                progressBar.setVisibility(View.VISIBLE);

                // Load a random video. Delegate callback to start the PlayerActivity.
                VideoDatabase.loadRandomVideo(AppState.currentAccount.name, false, new VideoDatabase.VideoCallback() {
                    @Override
                    public void onVideo(YouTubeVideo youTubeVideo) {
                        // When the fragment is no longer attached, nothing is touched and the
                        // button stays unclickable on this view.
                        if (getActivity() != null) {

                            // Hide progress bar spinner. Make the button clickable.
                            progressBar.setVisibility(View.GONE);
                            watchButton.setClickable(true);
                            // A video without an owner database id is treated like no video and
                            // ends in the toast, so the player here is always given that id.
                            if (youTubeVideo != null && youTubeVideo.ownerFirebaseId != null) {
                                Intent intent = new Intent(getContext(), PlayerActivity.class);
                                Bundle b = new Bundle();
                                // These are the same four extras as in the top videos list: the
                                // video id, the owner and video database ids, and the title.
                                b.putString("video_id", youTubeVideo.getId());
                                b.putString("owner_firebase_id", youTubeVideo.ownerFirebaseId);
                                b.putString("video_firebase_id", youTubeVideo.firebaseId);
                                b.putString("video_title", youTubeVideo.title);
                                intent.putExtras(b);
                                getActivity().startActivity(intent);
                            } else {
                                Toast.makeText(getContext(), R.string.no_video_available, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        });
    }
}
