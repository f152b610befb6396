/*
 * Robolectric tests of PlayerActivity, opened the way the watch and top-videos screens open it,
 * with the video's ids and title as extras. They drive the countdown by advancing the main looper.
 * They check how claiming moves points between viewer and owner and what is written to the
 * database. They also cover skipping, moving to the preloaded next video, starring, sharing and
 * reporting an unplayable video. The last two tests show that a claim and a running countdown both
 * survive recreation.
 */
package com.dorlevia.viralmyvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlevia.viralmyvideo.data.AppState;
import com.dorlevia.viralmyvideo.data.PreferencesStore;
import com.dorlevia.viralmyvideo.data.RemoteConfigHelper;
import com.dorlevia.viralmyvideo.models.Account;
import com.dorlevia.viralmyvideo.models.YouTubeVideo;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest extends TestApp {

    private static Account user(String name, int points, int watched) {
        Account account = account(name, points);
        account.totalVideosWatched = watched;
        // Users with points get an x key and users without get an o key, padded to seven digits: 5
        // points gives x0000005, 0 gives o0000000.
        account.videoQueryV2 = String.format(points > 0 ? "x%07d" : "o%07d", points);
        return create(account);
    }

    /** Starts the player with the extras WatchVideoFragment and TopVideosFragment put. */
    private static ActivityController<PlayerActivity> open(YouTubeVideo video) {
        Bundle b = new Bundle();
        b.putString("video_id", video.getId());
        b.putString("owner_firebase_id", video.ownerFirebaseId);
        b.putString("video_firebase_id", video.firebaseId);
        b.putString("video_title", video.title);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtras(b);
        // setup takes the activity through create, start and resume. The controller is returned
        // rather than the activity so that tests can recreate it.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static void play(PlayerActivity activity) {
        // Clicks the first child of the player fragment's view; the tests treat that click as
        // starting playback.
        View player = activity.getSupportFragmentManager().findFragmentById(R.id.youtube_fragment).getView();
        ((ViewGroup) player).getChildAt(0).performClick();
    }

    /** Plays until the countdown ends, then claims. */
    private static void claim(PlayerActivity activity) {
        play(activity);
        // Idling for max_timer_sec outlasts any countdown, since the drawn countdown stays below
        // that maximum.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(RemoteConfigHelper.getConfigInt("max_timer_sec")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.claim_button).getVisibility());
        activity.findViewById(R.id.claim_button).performClick();
        idle();
    }

    private static String text(PlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * android.R.id.message is the message view of an AlertDialog.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void openingShowsTheTitleAndTapPlay() {
        YouTubeVideo video = share(user("owner", 5, 0), "aaaaaaaaaaa");
        signIn(user("viewer", 0, 0));

        PlayerActivity activity = open(video).get();

        assertEquals("Title aaaaaaaaaaa", activity.getSupportActionBar().getTitle().toString());
        // Before play, the loading text prompts the user to tap play, and skip is already offered.
        assertEquals(activity.getString(R.string.tap_play_to_start), text(activity, R.id.loading));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.skip).getVisibility());
    }

    @Test
    public void playingCountsDownAndClaimingEarnsPoints() {
        Account owner = user("owner", 5, 0);
        YouTubeVideo video = share(owner, "aaaaaaaaaaa");
        Account viewer = user("viewer", 0, 0);
        signIn(viewer);
        PlayerActivity activity = open(video).get();

        play(activity);
        int seconds = ((DonutProgress) activity.findViewById(R.id.donut_progress)).getProgress();
        // The countdown is chosen at play time within the configured range: at least
        // min_timer_sec, below max_timer_sec.
        assertTrue(seconds >= RemoteConfigHelper.getConfigInt("min_timer_sec")
                && seconds < RemoteConfigHelper.getConfigInt("max_timer_sec"));
        // Drawing frames move the clock a little too, so about 2 seconds are left here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds - 2));
        // With a second or two still left, the claim button stays hidden; it appears only when the
        // countdown ends.
        assertEquals(View.GONE, activity.findViewById(R.id.claim_button).getVisibility());
        int left = ((DonutProgress) activity.findViewById(R.id.donut_progress)).getProgress();
        assertTrue(left >= 1 && left <= 2);
        claim(activity);

        int points = read("users/" + viewer.firebaseId + "/pointsAvailable", Integer.class);
        // A claim earns either 1 point or the configured bonus, and the points text uses the
        // singular or plural string to match.
        assertTrue(points == 1 || points == RemoteConfigHelper.getConfigInt("bonus_points"));
        assertEquals(activity.getString(points == 1 ? R.string.point_earned : R.string.points_earned, points),
                text(activity, R.id.points_text));
        // The cached account is updated too, not just the database.
        assertEquals(points, AppState.currentAccount.pointsAvailable);
        assertEquals(1, (int) read("users/" + viewer.firebaseId + "/totalVideosWatched", Integer.class));
        assertEquals(4, (int) read("users/" + owner.firebaseId + "/pointsAvailable", Integer.class));
        // The owner pays the point, 5 down to 4, and the query key follows: x0000005 becomes
        // x0000004.
        assertEquals("x0000004", read("users/" + owner.firebaseId + "/videoQueryV2", String.class));
        assertNotNull(read("watchedVideos/" + viewer.firebaseId + "/" + video.firebaseId, Long.class));
        // The watched mark is written to the database and to the in-memory index, so the same
        // video cannot earn again.
        assertTrue(AppState.watchedVideoIndex.watchedVideos.containsKey(video.firebaseId));
        assertEquals(1, (int) read("videos/" + video.firebaseId + "/vmvViews", Integer.class));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.earned_view_message), message(dialog));
    }

    @Test
    public void ownAndWatchedVideosEarnNothing() {
        Account viewer = user("viewer", 0, 1);
        // The viewer owns this video, which gives the first no-points case.
        YouTubeVideo own = share(viewer, "aaaaaaaaaaa");
        Account owner = user("owner", 5, 0);
        YouTubeVideo seen = share(owner, "bbbbbbbbbbb");
        // Marks the owner's video as watched before sign-in, so loadWatchedVideos brings it into
        // AppState.
        FirebaseDatabase.getInstance().getReference().updateChildren(Collections.singletonMap(
                "/watchedVideos/" + viewer.firebaseId + "/" + seen.firebaseId, (Object) ServerValue.TIMESTAMP));
        signIn(viewer);

        PlayerActivity activity = open(own).get();
        claim(activity);
        assertEquals(activity.getString(R.string.no_views_earned_owner), text(activity, R.id.points_text));
        activity = open(seen).get();
        claim(activity);
        assertEquals(activity.getString(R.string.no_views_earned_watched), text(activity, R.id.points_text));

        // Both claims still count a view on the video, but neither moves any points and no earned
        // dialog appears.
        assertEquals(0, (int) read("users/" + viewer.firebaseId + "/pointsAvailable", Integer.class));
        assertEquals(5, (int) read("users/" + owner.firebaseId + "/pointsAvailable", Integer.class));
        assertEquals(1, (int) read("videos/" + own.firebaseId + "/vmvViews", Integer.class));
        assertEquals(1, (int) read("videos/" + seen.firebaseId + "/vmvViews", Integer.class));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void skipAsksOnceThenCuesARandomVideoAndNextCuesThePreloadedOne() {
        YouTubeVideo current = share(user("quiet", 0, 0), "aaaaaaaaaaa");
        share(user("owner", 5, 0), "bbbbbbbbbbb");
        signIn(user("viewer", 0, 0));
        PlayerActivity activity = open(current).get();

        activity.findViewById(R.id.skip).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.skip_video_message), message(dialog));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Title bbbbbbbbbbb", activity.getTitle().toString());
        // Confirming the dialog stores the flag, so the second skip goes ahead without asking and
        // no dialog is left showing.
        assertTrue(new PreferencesStore(activity).preferences.getBoolean("shown_skip_video_dialog", false));
        activity.findViewById(R.id.skip).performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        claim(activity);
        // After the claim, videoInfo already holds the preloaded video, and next_button must cue
        // that one without another load.
        YouTubeVideo next = activity.videoInfo;
        activity.findViewById(R.id.next_button).performClick();
        assertEquals(next.title, activity.getTitle().toString());
        // Cueing a new video hides the earned points and puts back the tap-to-play prompt.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.points_layout).getVisibility());
        assertEquals(activity.getString(R.string.tap_play_to_start), text(activity, R.id.loading));
    }

    @Test
    public void skipWithNoOtherVideoSaysSoAndSkipsOnceOneIsShared() {
        YouTubeVideo current = share(user("quiet", 0, 0), "aaaaaaaaaaa");
        signIn(user("viewer", 0, 0));
        PlayerActivity activity = open(current).get();
        // Presetting the flag makes skip go straight to looking for another video.
        new PreferencesStore(activity).getEditor().putBoolean("shown_skip_video_dialog", true).apply();

        activity.findViewById(R.id.skip).performClick();
        idle();
        assertEquals(activity.getString(R.string.no_video_available), ShadowToast.getTextOfLatestToast());
        // A skip that finds nothing leaves the button clickable, so the user can try again once a
        // video is shared.
        assertTrue(activity.findViewById(R.id.skip).isClickable());

        share(user("owner", 5, 0), "bbbbbbbbbbb");
        activity.findViewById(R.id.skip).performClick();
        idle();
        assertEquals("Title bbbbbbbbbbb", activity.getTitle().toString());
    }

    @Test
    public void starTogglesTheStarAndItsCount() {
        YouTubeVideo video = share(user("owner", 5, 0), "aaaaaaaaaaa");
        Account viewer = user("viewer", 0, 0);
        signIn(viewer);
        PlayerActivity activity = open(video).get();
        ImageView star = (ImageView) activity.findViewById(R.id.viral_star);
        String count = "videos/" + video.firebaseId + "/starredCount";
        String mark = "starredVideos/" + viewer.firebaseId + "/" + video.firebaseId;

        // The first click stars the video: yellow drawable, count 1 and a per-user mark. The
        // second click undoes all three.
        star.performClick();
        idle();
        assertEquals(R.drawable.yellow_star, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals(1, (int) read(count, Integer.class));
        assertNotNull(read(mark, Long.class));

        star.performClick();
        idle();
        assertEquals(R.drawable.gray_star, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals(0, (int) read(count, Integer.class));
        assertNull(read(mark, Long.class));
    }

    @Test
    public void shareOpensTheVideoLinkAndHomeGoesBack() {
        YouTubeVideo video = share(user("owner", 5, 0), "aaaaaaaaaaa");
        signIn(user("viewer", 0, 0));
        PlayerActivity activity = open(video).get();

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Sharing opens the short link built from the video id with a view intent.
        assertEquals(Uri.parse("https://youtu.be/aaaaaaaaaaa"), intent.getData());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unplayableVideoIsReportedAndAnotherIsCued() {
        // A video the player cannot play gets reported once, and a playable video is cued in its
        // place.
        YouTubeVideo broken = share(user("quiet", 0, 0), "gone");
        share(user("owner", 5, 0), "bbbbbbbbbbb");
        signIn(user("viewer", 0, 0));

        PlayerActivity activity = open(broken).get();

        assertEquals(1, (int) read("videos/" + broken.firebaseId + "/reportedCount", Integer.class));
        assertEquals("Title bbbbbbbbbbb", activity.getTitle().toString());
    }

    @Test
    public void claimedPointStaysClaimedAfterRecreation() {
        YouTubeVideo video = share(user("owner", 5, 0), "aaaaaaaaaaa");
        Account viewer = user("viewer", 0, 0);
        signIn(viewer);
        ActivityController<PlayerActivity> controller = open(video);
        claim(controller.get());
        String points = text(controller.get(), R.id.points_text);

        PlayerActivity before = controller.get();
        controller.recreate();
        idle();

        PlayerActivity after = controller.get();
        assertNotSame(before, after);
        assertEquals(points, text(after, R.id.points_text));
        assertEquals(View.VISIBLE, after.findViewById(R.id.points_layout).getVisibility());
        assertEquals(View.GONE, after.findViewById(R.id.claim_button).getVisibility());
        // The claim is not repeated on recreation: points text and layout come back, claim stays
        // hidden, and the watch count stays at 1.
        assertEquals(1, (int) read("users/" + viewer.firebaseId + "/totalVideosWatched", Integer.class));
    }

    @Test
    public void countdownGoesOnFromWhereItWasAfterRecreation() {
        YouTubeVideo video = share(user("owner", 5, 0), "aaaaaaaaaaa");
        signIn(user("viewer", 0, 0));
        ActivityController<PlayerActivity> controller = open(video);
        play(controller.get());
        int seconds = ((DonutProgress) controller.get().findViewById(R.id.donut_progress)).getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        controller.recreate();
        idle();
        PlayerActivity after = controller.get();
        play(after);

        // For a countdown of 30, 10 seconds run before recreation and 18 after, leaving about 2
        // with the button hidden; 2 more end it. Restarting the countdown from 30 would still
        // leave 10 here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds - 12));
        assertEquals(View.GONE, after.findViewById(R.id.claim_button).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, after.findViewById(R.id.claim_button).getVisibility());
    }
}
