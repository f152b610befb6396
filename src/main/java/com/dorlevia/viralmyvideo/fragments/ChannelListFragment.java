/*
 * Lists the channels held in AppState.channelIndex. Tapping a channel opens a ChannelVideosDialog,
 * and the add button opens a ChannelSearchDialog. The list is built on the first view creation and
 * rebuilt on each ChannelsChangedEvent, which arrives only between onStart and onStop. Both paths
 * copy the index's channel values into a new list and set a fresh ChannelAdapter; an absent or
 * empty index shows the no-channels view instead. Because rootView is cached, later onCreateView
 * calls return it without reading the index again.
 */
package com.dorlevia.viralmyvideo.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlevia.viralmyvideo.R;
import com.dorlevia.viralmyvideo.adapter.ChannelAdapter;
import com.dorlevia.viralmyvideo.callbacks.NoNetworkListener;
import com.dorlevia.viralmyvideo.data.AppState;
import com.dorlevia.viralmyvideo.events.ChannelsChangedEvent;
import com.dorlevia.viralmyvideo.models.Channel;
import com.dorlevia.viralmyvideo.models.ChannelIndex;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*
 * The ChannelListFragment displays all the channels
 * that have been added to the app.
 */
public final class ChannelListFragment extends Fragment {
	/**
	 * Set in onAttach; the host must implement NoNetworkListener or attaching throws
	 * ClassCastException.
	 */
	private NoNetworkListener callback;
	private View rootView;
	private ProgressBar progressBar;
	private RecyclerView channelsRecyclerView;
	private TextView noChannelsView;

	public ChannelListFragment() {}

	/**
	 * A new adapter is made on each call. The click index is looked up in the very list passed
	 * here, which is the list the adapter shows, so positions match.
	 */
	private void showChannels(final List<Channel> mChannels) {
		ChannelAdapter channelAdapter = new ChannelAdapter(getContext(), mChannels, new ChannelAdapter.OnChannelClickListener() {
			@Override
			public void onChannelClick(int index) {
				Channel channel = mChannels.get(index);
				// The dialog is built from the channel's title and id only.
				ChannelVideosDialog videoDialog = ChannelVideosDialog.newInstance(channel.getChannelTitle(), channel.getId());
				videoDialog.show(getFragmentManager(), "channel_videos");
			}
		});

		channelsRecyclerView.setAdapter(channelAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			callback = (NoNetworkListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement NoNetworkListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the first call inflates and fills the list; a cached view keeps whatever the last
		// event put in it.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.channel_selection_list_layout, container, false);

			progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
			channelsRecyclerView = (RecyclerView) rootView.findViewById(R.id.channels_recycler_view);
			noChannelsView = (TextView) rootView.findViewById(R.id.no_channels);
			Button addBtn = (Button) rootView.findViewById(R.id.add_button);

			channelsRecyclerView.setHasFixedSize(true);
			LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
			channelsRecyclerView.setLayoutManager(linearLayoutManager);

			addBtn.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					ChannelSearchDialog searchDialog = ChannelSearchDialog.newInstance();
					searchDialog.show(getFragmentManager(), "search_for_channel");
				} });

			final List<Channel> channels = new ArrayList<>();
			final ChannelIndex mChannelIndex = AppState.channelIndex;

			// The spinner is hidden at once because the channels come from memory and need no
			// load.
			progressBar.setVisibility(View.GONE);
			final boolean showChannels = (mChannelIndex != null && mChannelIndex.channels != null && mChannelIndex.channels.size() > 0);
			if (showChannels) {
				noChannelsView.setVisibility(View.GONE);
				// Rows follow the iteration order of the index's map values.
				channels.addAll(mChannelIndex.channels.values());

				if (channelsRecyclerView != null) showChannels(channels);
			} else {
				noChannelsView.setVisibility(View.VISIBLE);
			}
		}

		return rootView;
	}

	// Called on the main thread when a ChannelsChangedEvent is posted
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(ChannelsChangedEvent channelsEvent) {
		// Repeats the onCreateView rebuild. The views it uses exist here, because registration
		// starts in onStart, which comes after onCreateView.
		final List<Channel> channels = new ArrayList<>();
		final ChannelIndex mChannelIndex = AppState.channelIndex;

		progressBar.setVisibility(View.GONE);
		final boolean showChannels = (mChannelIndex != null && mChannelIndex.channels != null && mChannelIndex.channels.size() > 0);
		if (showChannels) {
			noChannelsView.setVisibility(View.GONE);
			channels.addAll(mChannelIndex.channels.values());

			showChannels(channels);
		} else {
			noChannelsView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Register as a subscriber
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		// Unregisters before super.onStop, matching the registration in onStart, so events posted
		// while the fragment is stopped do not reach it.
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
