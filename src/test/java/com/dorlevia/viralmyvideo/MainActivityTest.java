/*
 * Robolectric tests of MainActivity, built on the TestApp helpers for creating users, sharing
 * videos, reading the database and idling. They cover creating a new account versus loading an
 * existing one, the fragment opened by each tab, and the watch button with and without videos.
 * They also check that a pending video click opens nothing after the tab changes. Finally, they
 * check that a restart with no cached account falls back to sign-in.
 */
package com.dorlevia.viralmyvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dorlevia.viralmyvideo.data.AppState;
import com.dorlevia.viralmyvideo.fragments.AccountFragment;
import com.dorlevia.viralmyvideo.fragments.AddVideoFragment;
import com.dorlevia.viralmyvideo.fragments.LoginFragment;
import com.dorlevia.viralmyvideo.fragments.TopVideosFragment;
import com.dorlevia.viralmyvideo.fragments.WatchVideoFragment;
import com.dorlevia.viralmyvideo.models.Account;
import com.dorlevia.viralmyvideo.models.YouTubeVideo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestApp {

    /**
     * Clears the queued consent request so that a later getNextStartedActivity in a test sees only
     * what the test itself triggered, such as the player.
     */
    protected static MainActivity signIn(String name) throws InterruptedException {
        MainActivity activity = TestApp.signIn(name);
        // The account has not granted YouTube access yet, so the consent screen is asked for too.
        assertNotNull(shadowOf(activity).peekNextStartedActivity());
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private static int usersNamed(String name) {
        int count = 0;
        // Counts the matching user records; tests use this to prove that an account was created
        // exactly once.
        for (DataSnapshot user : read(FirebaseDatabase.getInstance().getReference("users").orderByChild("name").equalTo(name)).getChildren()) count++;
        return count;
    }

    private static Account user(String name, int points) {
        Account account = account(name, points);
        // Fills the query key from the points, padded to seven digits: 7 points gives x0000007.
        account.videoQueryV2 = String.format("x%07d", points);
        return create(account);
    }

    @Test
    public void signingInANewAccountCreatesItAndShowsTheMainScreen() throws Exception {
        MainActivity activity = signIn("new@example.com");

        assertEquals("new@example.com", AppState.currentAccount.name);
        assertNotNull(AppState.currentAccount.firebaseId);
        assertNotNull(AppState.watchedVideoIndex);
        assertNotNull(AppState.channelIndex);
        // One record means createUser ran once, and the reload after creation did not create a
        // second one.
        assertEquals(1, usersNamed("new@example.com"));
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
    }

    @Test
    public void signingInAnExistingAccountLoadsItWithoutADuplicate() throws Exception {
        // The user exists before sign-in, so loadAccountByName finds it and createUser is skipped.
        String id = user("known@example.com", 7).firebaseId;

        signIn("known@example.com");

        assertEquals(id, AppState.currentAccount.firebaseId);
        assertEquals(7, AppState.currentAccount.pointsAvailable);
        assertEquals(1, usersNamed("known@example.com"));
    }

    @Test
    public void eachTabOpensItsFragment() throws Exception {
        MainActivity activity = signIn("tabs@example.com");
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        Class<?>[] expected = {TopVideosFragment.class, AddVideoFragment.class, AccountFragment.class, WatchVideoFragment.class};
        // Tab 0 is already selected by showMain, and selecting it again would only reach the empty
        // onTabReselected. So tab 0 is tested last, after a real selection change from tab 3.
        int[] positions = {1, 2, 3, 0};
        for (int i = 0; i < positions.length; i++) {
            tabs.getTabAt(positions[i]).select();
            // Lets the committed replace run before the container is inspected.
            idle();
            assertEquals(expected[i], activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        }
    }

    @Test
    public void watchOpensPlayerWithAnotherUsersVideo() throws Exception {
        Account owner = user("owner@example.com", 5);
        share(owner, "dQw4w9WgXcQ");
        MainActivity activity = signIn("viewer@example.com");

        activity.findViewById(R.id.watch_button).performClick();
        idle();

        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("dQw4w9WgXcQ", player.getStringExtra("video_id"));
        assertEquals(owner.firebaseId, player.getStringExtra("owner_firebase_id"));
    }

    @Test
    public void leavingTopVideosBeforeTheVideoLoadsOpensNoPlayer() throws Exception {
        share(user("owner@example.com", 5), "dQw4w9WgXcQ");
        MainActivity activity = signIn("viewer@example.com");
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        idle();

        YouTubeAppTest.row((RecyclerView) activity.findViewById(R.id.videos_recycler_view), 0).performClick();
        tabs.getTabAt(0).select();
        // Forces the tab switch's replace to happen now, so TopVideosFragment has left the
        // container before the video load that the click began completes.
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void restartOnTheAccountTabWithNoAccountLeftShowsSignIn() throws Exception {
        MainActivity activity = signIn("restart@example.com");
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(3).select();
        idle();
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);

        // A new process starts with no account cached.
        AppState.currentAccount = null;
        // Restores the saved state, which still holds the Account tab's fragment. onCreate then
        // sees no account and replaces it with the login screen.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        idle();
        assertTrue(restarted.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
    }

    @Test
    public void watchOnAnEmptyDatabaseShowsNoVideoAvailable() throws Exception {
        MainActivity activity = signIn("alone@example.com");

        activity.findViewById(R.id.watch_button).performClick();
        idle();

        // Only the signed-in user exists, so the watch button finds no video to play.
        assertEquals(activity.getString(R.string.no_video_available), ShadowToast.getTextOfLatestToast());
    }
}
