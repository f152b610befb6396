package com.dorlevia.viralmyvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.dorlevia.viralmyvideo.data.AppState;
import com.dorlevia.viralmyvideo.data.VideoDatabase;
import com.dorlevia.viralmyvideo.fragments.WatchVideoFragment;
import com.dorlevia.viralmyvideo.models.Account;
import com.dorlevia.viralmyvideo.models.YouTubeVideo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Starts each test with an empty database and AppState; waits for the app's work; makes users, shares and sign-ins through the app's own calls. */
public abstract class TestApp {

    @Before
    public void emptyDatabase() {
        FirebaseDatabase.getInstance().getReference().removeValue();
        idle();
        AppState.currentAccount = null;
        AppState.sharedVideoIndex = null;
        AppState.watchedVideoIndex = null;
        AppState.starredVideoIndex = null;
        AppState.channelIndex = null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the AsyncTasks queued so far have run, then runs what they posted to the main thread. */
    protected static void drain() throws InterruptedException {
        awaitTasks();
        idle();
    }

    /** Waits until the AsyncTasks queued so far have run, leaving what they posted to the main thread. */
    protected static void awaitTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    /** Makes the call, lets the main looper run, and returns what the callback got, failing unless it got one answer. */
    protected static <T> T await(Consumer<Consumer<T>> call) {
        List<T> answers = new ArrayList<>();
        call.accept(answers::add);
        idle();
        assertEquals("answers", 1, answers.size());
        return answers.get(0);
    }

    protected static DataSnapshot read(Query query) {
        return await(cb -> query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                cb.accept(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        }));
    }

    protected static <T> T read(String path, Class<T> type) {
        return read(FirebaseDatabase.getInstance().getReference(path)).getValue(type);
    }

    protected static Account load(String name) {
        return await(cb -> VideoDatabase.loadAccountByName(name, cb::accept));
    }

    /** An account not yet saved. */
    protected static Account account(String name, int points) {
        Account account = new Account();
        account.name = name;
        account.pointsAvailable = points;
        return account;
    }

    /** Saves the account through VideoDatabase.createUser and returns it as loaded by name. */
    protected static Account create(Account account) {
        String id = await(cb -> VideoDatabase.createUser(account, new VideoDatabase.AccountCreationCallback() {
            @Override
            public void onSuccess(String firebaseId) {
                cb.accept(firebaseId);
            }

            @Override
            public void onFailure() {
                cb.accept(null);
            }
        }));
        Account loaded = load(account.name);
        assertEquals(id, loaded.firebaseId);
        return loaded;
    }

    /** Shares a video as the search screen does. */
    protected static YouTubeVideo share(Account owner, String youTubeId) {
        YouTubeVideo video = new YouTubeVideo();
        video.id = youTubeId;
        video.title = "Title " + youTubeId;
        video.owner = owner.name;
        video.ownerFirebaseId = owner.firebaseId;
        await(cb -> VideoDatabase.shareVideo(owner, owner.firebaseId, video, cb::accept));
        return video;
    }

    /** Loads into AppState what the main screen loads at sign-in. */
    protected static void signIn(Account account) {
        AppState.currentAccount = account;
        AppState.sharedVideoIndex = await(cb -> VideoDatabase.loadSharedVideos(account, cb::accept));
        AppState.watchedVideoIndex = await(cb -> VideoDatabase.loadWatchedVideos(account, cb::accept));
        AppState.starredVideoIndex = await(cb -> VideoDatabase.loadStarredVideos(account, cb::accept));
    }

    /** Signs in through MainActivity, the account chooser answering with this device account, and waits for the main screen. */
    protected static MainActivity signIn(String name) throws InterruptedException {
        AppState.currentAccount = null;
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new android.accounts.Account(name, "com.google"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.login_btn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                false, null, null, null, null).getComponent(), chooser.getComponent());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
        drain();
        assertTrue(activity.findViewById(R.id.tabs).getVisibility() == View.VISIBLE
                && activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WatchVideoFragment);
        return activity;
    }
}
