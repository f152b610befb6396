/*
 * Full-screen dialog in which the user types a channel query, submits it through YouTubeClient,
 * and sees the results applied by ChannelSearchCallback. Its package-private fields are state
 * shared with that callback and with ChannelSearchPagingHandler: the views they update, the last
 * submitted query, and the page tokens from the latest result. Each submit or page request starts
 * a new SearchChannelsTask wrapped in a ChannelListForwarder. Dismissing the dialog posts a
 * ChannelsChangedEvent.
 */
package com.dorlevia.viralmyvideo.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlevia.viralmyvideo.R;
import com.dorlevia.viralmyvideo.data.ChannelListForwarder;
import com.dorlevia.viralmyvideo.data.YouTubeClient;
import com.dorlevia.viralmyvideo.events.ChannelsChangedEvent;

import org.greenrobot.eventbus.EventBus;

/*
 * The ChannelSearchDialog searches for channels and
 * displays the results.
 */
public final class ChannelSearchDialog extends AppCompatDialogFragment {
	ProgressBar progressBar;
	RecyclerView recyclerView;
	TextView noChannelsView;
	/**
	 * Set on each submit and reused by paging, so a page token is always sent with the query it
	 * came from.
	 */
	String currentQuery;
	/**
	 * Null until a result arrives, then overwritten by every non-null page.
	 */
	String prevPageToken = null;
	String nextPageToken = null;

	public ChannelSearchDialog() {}

	public static ChannelSearchDialog newInstance() {
		return new ChannelSearchDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Dialog_FullScreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.channel_search_layout, container, false);
	}

	/**
	 * Posted on every dismissal, including the close button. It makes ChannelListFragment re-read
	 * AppState.channelIndex.
	 */
	@Override public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// Post a message
		EventBus.getDefault().post(new ChannelsChangedEvent());
	}

	@Override
	public void onResume() {
		// On each resume, before super.onResume, the window is stretched to match its parent in
		// both width and height.
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		getDialog().getWindow().setAttributes(params);

		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		recyclerView = (RecyclerView) view.findViewById(R.id.channels_recycler_view);
		noChannelsView = (TextView) view.findViewById(R.id.no_channels);
		final TextView beginSearchView = (TextView) view.findViewById(R.id.begin_search);
		ImageView closeButton = (ImageView) view.findViewById(R.id.close_button);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { ChannelSearchDialog.this.dismiss(); }
		});

        recyclerView.setHasFixedSize(true);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(linearLayoutManager);

		final SearchView searchView = (SearchView) view.findViewById(R.id.search_view);
		searchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap anywhere on the SearchView expands it, not only a tap on its icon.
				searchView.onActionViewExpanded();
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(final String query) {
				// The prompt and the empty view are hidden before the request starts; the callback
				// shows the empty view again if nothing is found.
				beginSearchView.setVisibility(View.GONE);
				noChannelsView.setVisibility(View.GONE);

				currentQuery = query;

				YouTubeClient mClient = new YouTubeClient();
				ChannelSearchCallback callback = new ChannelSearchCallback(ChannelSearchDialog.this);
				// A submit passes no page token, while ChannelSearchPagingHandler passes the
				// stored ones.
				mClient.new SearchChannelsTask(query, null, new ChannelListForwarder(mClient, callback)).execute();
				// ChannelSearchCallback hides the spinner again when the page arrives.
				progressBar.setVisibility(View.VISIBLE);

				// Returning false leaves the SearchView to do its default handling of the submit.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				// Typing starts no search; only a submit does.
				return false;
			}
		});

	}

	@Override
	public void setupDialog(Dialog dialog, int style) {
		super.setupDialog(dialog, style);
	}
}
