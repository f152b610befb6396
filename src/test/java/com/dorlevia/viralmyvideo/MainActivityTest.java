package com.dorlevia.viralmyvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.dorlevia.viralmyvideo.data.AppState;
import com.dorlevia.viralmyvideo.data.VideoDatabase;
import com.dorlevia.viralmyvideo.fragments.AccountFragment;
import com.dorlevia.viralmyvideo.fragments.AddVideoFragment;
import com.dorlevia.viralmyvideo.fragments.TopVideosFragment;
import com.dorlevia.viralmyvideo.fragments.WatchVideoFragment;
import com.dorlevia.viralmyvideo.models.Account;
import com.dorlevia.viralmyvideo.models.YouTubeVideo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Idles the main looper until the condition holds; AsyncTasks run on their own threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TimeUnit.MILLISECONDS.sleep(10);
        }
        assertTrue("condition never held", condition.call());
    }

    @Before
    public void emptyDatabase() {
        FirebaseDatabase.a().b().b();
        AppState.currentAccount = null;
        AppState.videoModel = null;
        AppState.profileModel = null;
        AppState.settingsModel = null;
        AppState.channelModel = null;
    }

    private MainActivity signIn(String name) throws Exception {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.login_btn).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                false, null, null, null, null).getComponent(), chooser.intent.getComponent());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
        waitFor(() -> activity.findViewById(R.id.tabs).getVisibility() == View.VISIBLE
                && activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WatchVideoFragment);
        // The account has not granted YouTube access yet, so the consent screen is asked for too.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private static int usersNamed(String name) throws Exception {
        final int[] count = {-1};
        FirebaseDatabase.a().a("users").e("name").d(name).b(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                count[0] = 0;
                for (DataSnapshot child : snapshot.c()) count[0]++;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> count[0] >= 0);
        return count[0];
    }

    private static String createUser(String name, int points) throws Exception {
        Account account = new Account();
        account.name = name;
        account.pointsAvailable = points;
        account.videoQueryV2 = String.format("x%07d", points);
        final String[] id = {null};
        VideoDatabase.createUser(account, new VideoDatabase.AccountCreationCallback() {
            @Override
            public void onSuccess(String firebaseId) {
                id[0] = firebaseId;
            }

            @Override
            public void onFailure() {
            }
        });
        waitFor(() -> id[0] != null);
        return id[0];
    }

    @Test
    public void signingInANewAccountCreatesItAndShowsTheMainScreen() throws Exception {
        MainActivity activity = signIn("new@example.com");

        assertEquals("new@example.com", AppState.currentAccount.name);
        assertNotNull(AppState.currentAccount.firebaseId);
        assertNotNull(AppState.profileModel);
        assertNotNull(AppState.channelModel);
        assertEquals(1, usersNamed("new@example.com"));
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
    }

    @Test
    public void signingInAnExistingAccountLoadsItWithoutADuplicate() throws Exception {
        String id = createUser("known@example.com", 7);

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
        int[] positions = {1, 2, 3, 0};
        for (int i = 0; i < positions.length; i++) {
            tabs.getTabAt(positions[i]).select();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(expected[i], activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        }
    }

    @Test
    public void watchOpensPlayerWithAnotherUsersVideo() throws Exception {
        String ownerId = createUser("owner@example.com", 5);
        Account owner = new Account();
        owner.name = "owner@example.com";
        owner.firebaseId = ownerId;
        YouTubeVideo video = new YouTubeVideo();
        video.id = "dQw4w9WgXcQ";
        video.title = "Shared video";
        video.owner = owner.name;
        video.ownerFirebaseId = ownerId;
        final boolean[] shared = {false};
        VideoDatabase.shareVideo(owner, ownerId, video, account -> shared[0] = true);
        waitFor(() -> shared[0]);
        final MainActivity activity = signIn("viewer@example.com");

        activity.findViewById(R.id.watch_button).performClick();

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("dQw4w9WgXcQ", player.getStringExtra("video_id"));
        assertEquals(ownerId, player.getStringExtra("owner_firebase_id"));
    }

    @Test
    public void watchOnAnEmptyDatabaseShowsNoVideoAvailable() throws Exception {
        final MainActivity activity = signIn("alone@example.com");

        activity.findViewById(R.id.watch_button).performClick();

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.no_video_available), ShadowToast.getTextOfLatestToast());
    }
}
