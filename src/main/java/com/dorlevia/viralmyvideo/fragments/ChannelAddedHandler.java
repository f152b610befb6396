/*
 * After a channel is added from the search dialog, it closes that dialog following a 250 ms delay
 * and then shows the select_channel_to_add_videos toast.
 */
package com.dorlevia.viralmyvideo.fragments;

import android.os.Handler;
import android.widget.Toast;

import com.dorlevia.viralmyvideo.R;
import com.dorlevia.viralmyvideo.adapter.SearchChannelAdapter;

final class ChannelAddedHandler implements SearchChannelAdapter.OnChannelAddedListener {
    final ChannelSearchDialog dialog;

    ChannelAddedHandler(final ChannelSearchDialog dialog) { this.dialog = dialog; }

    @Override
    public void onChannelAdded() {
        // new Handler() binds to the looper of the thread that calls onChannelAdded.
        new Handler().postDelayed(new Runnable() { // Small delay to closing channel search window
            @Override public void run() {
                // By the time the delay ends the dialog may be detached; dismiss and getContext
                // need a host, so it returns instead.
                if (dialog.getActivity() == null) return;
                dialog.dismiss();
                Toast.makeText(dialog.getContext(), R.string.select_channel_to_add_videos, Toast.LENGTH_LONG).show();
            }
        }, 250);
    }
}
