/*
 * Shows two tabs, a channel list and a video search, in a ViewPager linked to a TabLayout. Each
 * time the view is created, it first removes any ChannelListFragment or SearchFragment still held
 * by the fragment manager. It then builds a new pager adapter over the two child instances kept in
 * fields, which are created only once. Pages and tab titles follow the order they are added, so
 * channels come first.
 */
package com.dorlevia.viralmyvideo.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlevia.viralmyvideo.R;

import java.util.ArrayList;
import java.util.List;

/*
 * The AddVideoFragment shows a list of channels or
 * search result list.
 */
public final class AddVideoFragment extends Fragment {
	private ChannelListFragment channelsFragment;
	private SearchFragment searchFragment;

	public AddVideoFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.add_video_layout, container, false);
	}

	@Override public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		FragmentManager fmanager = getFragmentManager();
		FragmentTransaction transaction = fmanager.beginTransaction();

		// Pages from a previous view are dropped here, so the adapter set below works with the two
		// instances held in the fields.
		List<Fragment> fragments = fmanager.getFragments();
		boolean updated = false;
		for (Fragment f : fragments) {
			if (f instanceof ChannelListFragment || f instanceof SearchFragment) {
				transaction.remove(f);
				updated = true;
			}
		}
		// Commits only when something was removed; otherwise the transaction is simply discarded.
		if (updated) transaction.commit();


		if (channelsFragment == null) channelsFragment = new ChannelListFragment();
		if (searchFragment == null) searchFragment = new SearchFragment();

		TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tablayout);
		ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
		// Uses the same manager that was just cleared.
		VideoPagerAdapter adapter = new VideoPagerAdapter(getFragmentManager());
		adapter.addFragment(channelsFragment, getString(R.string.channels));
		adapter.addFragment(searchFragment, getString(R.string.search_videos));
		viewPager.setAdapter(adapter);

		tabLayout.setupWithViewPager(viewPager);
	}

	/**
	 * Pages and titles sit in two parallel lists whose entries at the same index belong together,
	 * so addFragment always adds to both.
	 */
	private static final class VideoPagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> fragments = new ArrayList<>();
		private final List<String> titles = new ArrayList<>();

		public VideoPagerAdapter(FragmentManager manager) {
			super(manager);
		}

		public void addFragment(Fragment fragment, String title) {
			fragments.add(fragment);
			titles.add(title);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}
	}
}
