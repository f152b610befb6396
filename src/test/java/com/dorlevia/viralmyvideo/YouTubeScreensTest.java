/*
 * Drives the YouTube-backed screens inside a signed-in MainActivity. Each test signs in with a
 * granted account, swaps a SearchFragment or ChannelListFragment into the container, submits
 * queries through its SearchView and reads rows from its RecyclerView. drain waits for the
 * background fetches and then runs what they posted, so assertions see the adapters after results
 * arrive. Sharing is refused with the watch_before_sharing toast while the signed-in account has
 * no watched videos or no account is set.
 */
package com.dorlevia.viralmyvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.dorlevia.viralmyvideo.data.AppState;
import com.dorlevia.viralmyvideo.fragments.ChannelListFragment;
import com.dorlevia.viralmyvideo.fragments.SearchFragment;
import com.dorlevia.viralmyvideo.models.Channel;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** The screens that call the YouTube Data API, hosted by MainActivity after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeScreensTest extends YouTubeAppTest {

    /**
     * Set by signInAs and read by host and videosDialog, so each test calls signInAs, directly or
     * through kitchenBasicsUploads, before anything else.
     */
    private MainActivity activity;

    private void signInAs(String account, int videosWatched) throws InterruptedException {
        // The grant comes first so that sign-in starts no consent activity and reaches the main
        // screen.
        GoogleAuthUtil.grantAccess(account);
        activity = signIn(account);
        // The watch count is set only on the in-memory account after sign-in, and the sharing
        // tests read it from there.
        AppState.currentAccount.totalVideosWatched = videosWatched;
    }

    private View host(Fragment fragment) {
        // commitNow applies the replacement immediately, so the fragment's view exists by the time
        // it is returned.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        return fragment.getView();
    }

    private static RecyclerView search(View view, int listId, String query) throws InterruptedException {
        ((SearchView) view.findViewById(R.id.search_view)).setQuery(query, true);
        // Submitting the query starts a background search, and drain applies its result before the
        // list is read.
        drain();
        return view.findViewById(listId);
    }

    @Test
    public void videoSearchPagesAndRefreshes() throws Exception {
        signInAs("searcher@example.com", 0);
        View view = host(new SearchFragment());
        RecyclerView list = search(view, R.id.videos_recycler_view, "GUITAR");
        // The last row holds the page buttons. Here it is at position 50, and its previous button
        // is hidden on the first page.
        assertEquals(51, list.getAdapter().getItemCount());
        assertEquals("Guitar Lesson 1: Open Chords", text(row(list, 0), R.id.video_title));
        // View counts are shown with thousands separators.
        assertEquals("9,119", text(row(list, 0), R.id.youtube_views));
        assertEquals(View.GONE, row(list, 50).findViewById(R.id.prev_page_button).getVisibility());

        // The next-page button is on that last row. The second page has 5 rows, and its last row
        // hides the next button.
        row(list, 50).findViewById(R.id.next_page_button).performClick();
        drain();
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Best Budget Electric Guitar", text(row(list, 3), R.id.video_title));
        assertEquals("88,001", text(row(list, 3), R.id.youtube_views));
        assertEquals(View.GONE, row(list, 4).findViewById(R.id.next_page_button).getVisibility());

        // A pull-down hands the layout's OnRefreshListener the refresh.
        SwipeRefreshLayout swipe = view.findViewById(R.id.swipe_refresh_layout);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reading that field
        // by reflection lets the test call onRefresh without faking a gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        drain();
        // After the refresh, the row count is back to the first page's 51.
        assertEquals(51, list.getAdapter().getItemCount());
    }

    @Test
    public void videoSearchLeavesOutBroadcastsAndKeepsEachCountWithItsVideo() throws Exception {
        signInAs("pasta@example.com", 0);
        View view = host(new SearchFragment());
        RecyclerView list = search(view, R.id.videos_recycler_view, "pasta");
        // One row is left for this query. Its title and view count must belong to the same video,
        // so a count paired with the wrong video would fail here.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Perfect Pasta at Home", text(row(list, 0), R.id.video_title));
        assertEquals("1,234,567", text(row(list, 0), R.id.youtube_views));
    }

    @Test
    public void channelFoundBySearchIsSavedAndListed() throws Exception {
        signInAs("channels@example.com", 0);
        View channels = host(new ChannelListFragment());
        channels.findViewById(R.id.add_button).performClick();
        // idle lets the dialog tagged search_for_channel attach before it is looked up.
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("search_for_channel");
        RecyclerView results = search(dialog.getView(), R.id.channels_recycler_view, "guitar");
        // Two channels match, and the one at position 1 is the one picked.
        assertEquals(2, results.getAdapter().getItemCount());
        assertEquals("Guitar Gear Reviews", text(row(results, 1), R.id.channel_name));

        row(results, 1).performClick();
        idle();
        // The tapped row shows its added marker straight away.
        assertEquals(View.VISIBLE, row(results, 1).findViewById(R.id.added_layout).getVisibility());
        // Advancing the main looper clock by 300 ms runs posts delayed up to then. By that point
        // the dialog must be gone and the channel must be the list's only row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("search_for_channel"));
        RecyclerView list = channels.findViewById(R.id.channels_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Guitar Gear Reviews", text(row(list, 0), R.id.channel_name));
    }

    /** Opens the channel's uploads; whileLoading runs once they are fetched and before they are shown. */
    private RecyclerView kitchenBasicsUploads(String account, int videosWatched, Runnable whileLoading) throws InterruptedException {
        signInAs(account, videosWatched);
        Channel channel = new Channel();
        channel.id = "UC9EHtKLn4-okIOsOsc1OoJa";
        channel.channelTitle = "Kitchen Basics";
        // channelIndex is null after emptyDatabase, so sign-in must have loaded it. Adding this
        // one channel makes it row 0 of the list.
        AppState.channelIndex.channels.put(channel.id, channel);
        row(host(new ChannelListFragment()).findViewById(R.id.channels_recycler_view), 0).performClick();
        // idle runs the click that opens the channel_videos dialog. awaitTasks then waits for the
        // fetch without delivering it, whileLoading runs in that gap, and the last idle delivers
        // the result.
        idle();
        awaitTasks();
        whileLoading.run();
        idle();
        return videosDialog().getView().findViewById(R.id.videos_recycler_view);
    }

    private Fragment videosDialog() {
        return activity.getSupportFragmentManager().findFragmentByTag("channel_videos");
    }

    @Test
    public void channelShowsOnlyItsPublicUploads() throws Exception {
        RecyclerView list = kitchenBasicsUploads("uploads@example.com", 0, () -> {});
        // Four uploads are expected for this channel, and each row pairs a title with its own view
        // count as search rows do.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Perfect Pasta at Home", text(row(list, 0), R.id.video_title));
        assertEquals("1,234,567", text(row(list, 0), R.id.youtube_views));
        assertEquals("Knife Skills for Beginners", text(row(list, 1), R.id.video_title));
        assertEquals("98,210", text(row(list, 1), R.id.youtube_views));
        assertEquals("Holiday Menu Premiere", text(row(list, 3), R.id.video_title));
    }

    @Test
    public void uploadsFetchedBeforeTheAccountWasClearedStillShow() throws Exception {
        // Clearing the account after the fetch but before delivery checks that showing fetched
        // uploads does not need a signed-in account.
        RecyclerView list = kitchenBasicsUploads("cleared@example.com", 0, () -> AppState.currentAccount = null);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Perfect Pasta at Home", text(row(list, 0), R.id.video_title));
    }

    @Test
    public void videoSearchLeavingOnlyBroadcastsShowsNoVideos() throws Exception {
        signInAs("premiere@example.com", 0);
        View view = host(new SearchFragment());
        search(view, R.id.videos_recycler_view, "premiere");
        // When no rows are left for the query, the no_videos view is shown.
        assertEquals(View.VISIBLE, view.findViewById(R.id.no_videos).getVisibility());
    }

    @Test
    public void confirmingAChannelsRemovalTwiceRemovesItOnce() throws Exception {
        signInAs("twice@example.com", 0);
        for (String id : new String[]{"UCfirst", "UCsecond"}) {
            Channel channel = new Channel();
            // Each id doubles as the title, so rows can be told apart by channel_name.
            channel.id = channel.channelTitle = id;
            AppState.channelIndex.channels.put(id, channel);
        }
        RecyclerView list = host(new ChannelListFragment()).findViewById(R.id.channels_recycler_view);
        // The row at position 1 is remembered as the one that must remain.
        String kept = text(row(list, 1), R.id.channel_name);
        View delete = row(list, 0).findViewById(R.id.delete_ic);
        // Two confirmation dialogs are opened for the same row before either is answered.
        delete.performClick();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        delete.performClick();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();

        // Both dialogs confirm removing row 0. Afterwards one row must be left, and it must be the
        // kept channel.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(kept, text(row(list, 0), R.id.channel_name));
    }

    @Test
    public void refusedShareLeavesTheRowTappable() throws Exception {
        signInAs("refused@example.com", 0);
        RecyclerView list = search(host(new SearchFragment()), R.id.videos_recycler_view, "pasta");
        // With zero videos watched the tap is refused, and the row stays clickable so it can be
        // tapped again.
        row(list, 0).performClick();
        idle();
        assertTrue(row(list, 0).isClickable());

        // An account load that found no account leaves none signed in.
        AppState.currentAccount = null;
        // With no account the tap is refused the same way: nothing is added to sharedVideoIndex
        // and the watch-first toast is shown.
        row(list, 0).performClick();
        idle();
        assertTrue(row(list, 0).isClickable());
        assertTrue(AppState.sharedVideoIndex.sharedVideos.isEmpty());
        assertEquals(activity.getString(R.string.watch_before_sharing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchResultIsSharedOnceTheAccountHasWatchedAVideo() throws Exception {
        // One watched video is enough to allow sharing.
        signInAs("sharer@example.com", 1);
        RecyclerView list = search(host(new SearchFragment()), R.id.videos_recycler_view, "pasta");
        row(list, 0).performClick();
        idle();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.shared_layout).getVisibility());
        // sharedVideos maps database keys to YouTube ids, so the YouTube id is looked for among
        // the values.
        assertTrue(AppState.sharedVideoIndex.sharedVideos.containsValue("Cf1pMklOJVA"));
    }

    @Test
    public void accountThatWatchedNothingSharesNothingAndTheDialogCloses() throws Exception {
        RecyclerView list = kitchenBasicsUploads("newcomer@example.com", 0, () -> {});
        // A refused share from the uploads dialog also dismisses the dialog, so videosDialog finds
        // nothing.
        row(list, 0).performClick();
        idle();
        assertTrue(AppState.sharedVideoIndex.sharedVideos.isEmpty());
        assertNull(videosDialog());
        assertEquals(activity.getString(R.string.watch_before_sharing), ShadowToast.getTextOfLatestToast());
    }
}
