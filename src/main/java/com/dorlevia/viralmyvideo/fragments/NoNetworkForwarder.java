package com.dorlevia.viralmyvideo.fragments;

import com.dorlevia.viralmyvideo.adapter.YoutubeVideoAdapter;

/**
 * Forwards the adapter's no-network event to the host activity's NoNetworkListener, which is set in
 * SearchFragment.onAttach.
 */
final class NoNetworkForwarder implements YoutubeVideoAdapter.OnNoNetworkListener {
    final SearchFragment searchFragment;

    NoNetworkForwarder(SearchFragment searchFragment) {
        this.searchFragment = searchFragment;
    }

    @Override
    public final void onNoNetwork() {
        searchFragment.noNetworkListener.onNoNetwork();
    }
}
