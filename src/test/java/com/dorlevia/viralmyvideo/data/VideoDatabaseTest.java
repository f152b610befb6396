/*
 * Exercises VideoDatabase against the Firebase database that TestApp empties before each test.
 * Users are made with create, videos are shared through share, and AppState is filled by signIn as
 * the main screen fills it. Each read goes through await, which runs the main looper and fails
 * unless the callback answered exactly once. The tests cover account creation, sharing, points
 * moving between viewer and owner, random and top video selection, reports, stars, deletion,
 * watched-entry expiry and granted points.
 */
package com.dorlevia.viralmyvideo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorlevia.viralmyvideo.TestApp;
import com.dorlevia.viralmyvideo.models.Account;
import com.dorlevia.viralmyvideo.models.SharedVideoIndex;
import com.dorlevia.viralmyvideo.models.StarredVideoIndex;
import com.dorlevia.viralmyvideo.models.VideoSummary;
import com.dorlevia.viralmyvideo.models.WatchedVideoIndex;
import com.dorlevia.viralmyvideo.models.YouTubeVideo;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoDatabaseTest extends TestApp {

    private static Account user(String name, int points) {
        // The returned account is the one reloaded by name, so its firebaseId is set.
        return create(account(name, points));
    }

    /** Shares a video as the search screen does, then signs in again, which sets the owner's query key. */
    protected static YouTubeVideo share(Account owner, String youTubeId) {
        // Loads the owner's indexes into AppState before the share, and the second call reloads
        // them after it.
        signIn(owner);
        YouTubeVideo video = TestApp.share(owner, youTubeId);
        signIn(owner);
        return video;
    }

    private static SharedVideoIndex shared(Account account) {
        return await(cb -> VideoDatabase.loadSharedVideos(account, cb::accept));
    }

    private static Map<String, Long> starred(Account account) {
        StarredVideoIndex index = await(cb -> VideoDatabase.loadStarredVideos(account, cb::accept));
        return index.starredVideos;
    }

    private static YouTubeVideo video(String firebaseId) {
        return await(cb -> VideoDatabase.loadVideo(firebaseId, cb::accept));
    }

    private static List<VideoSummary> ownerVideos(String ownerName) {
        return await(cb -> VideoDatabase.loadOwnerVideos(ownerName, cb::accept));
    }

    private static YouTubeVideo randomVideo(String name) {
        // Asks as the named user, with false passed through unchanged.
        return await(cb -> VideoDatabase.loadRandomVideo(name, false, cb::accept));
    }

    @Test
    public void createdUserLoadsByNameWithIdAndTimestamp() {
        // Reading the clock before creation bounds the stored timestamp between that moment and
        // the check.
        long before = System.currentTimeMillis();
        Account created = user("ann", 3);
        assertEquals(3, created.pointsAvailable);

        Account again = load("ann");
        assertEquals(created.firebaseId, again.firebaseId);
        assertTrue(again.timestamp >= before && again.timestamp <= System.currentTimeMillis());
        // An unknown name answers null rather than an empty account.
        assertNull(load("nobody"));
    }

    @Test
    public void sharedVideoIsListedOnceForItsOwner() {
        Account owner = user("ann", 0);
        YouTubeVideo video = share(owner, "yt1");

        SharedVideoIndex shared = shared(owner);
        assertEquals(Collections.singletonMap(video.firebaseId, "yt1"), shared.sharedVideos);
        List<VideoSummary> listed = ownerVideos("ann");
        assertEquals(1, listed.size());
        assertEquals("Title yt1", listed.get(0).title);

        // Sharing the same YouTube id again adds nothing: the AppState index still equals the one
        // read before, and the owner's list stays at one.
        share(owner, "yt1");
        assertEquals(shared.sharedVideos, AppState.sharedVideoIndex.sharedVideos);
        assertEquals(1, ownerVideos("ann").size());
    }

    @Test
    public void watchingCreditsViewerChargesOwnerOnceAndCountsViews() {
        Account owner = user("owner", 2);
        YouTubeVideo video = share(owner, "yt1");
        Account viewer = user("viewer", 0);
        signIn(viewer);

        // A view worth 3 gives the viewer 3 points and one watched video, and takes one point from
        // the owner, 2 down to 1.
        Account credited = await(cb -> VideoDatabase.addPoints(viewer, 3, owner.firebaseId, video.firebaseId, cb::accept));
        assertEquals(3, credited.pointsAvailable);
        assertEquals(1, credited.totalVideosWatched);
        assertEquals(1, load("owner").pointsAvailable);
        assertEquals("x0000001", load("owner").videoQueryV2);
        WatchedVideoIndex watched = await(cb -> VideoDatabase.loadWatchedVideos(credited, cb::accept));
        assertEquals(Collections.singleton(video.firebaseId), watched.watchedVideos.keySet());
        assertEquals(1, ownerVideos("owner").get(0).vmvViews);

        // Claiming a video already watched pays the viewer but leaves the owner's points alone.
        AppState.watchedVideoIndex = watched;
        // Second claim of the same video: the viewer goes from 3 to 6 points and from 1 to 2
        // watched, the owner stays at 1, and the view count still rises to 2.
        Account again = await(cb -> VideoDatabase.addPoints(credited, 3, owner.firebaseId, video.firebaseId, cb::accept));
        assertEquals(6, again.pointsAvailable);
        assertEquals(2, again.totalVideosWatched);
        assertEquals(1, load("owner").pointsAvailable);
        assertEquals(2, ownerVideos("owner").get(0).vmvViews);

        // The owner's last point spent turns the query key to "o".
        Account second = user("second", 0);
        signIn(second);
        // The owner enters this step with 1 point, so a first view by a new viewer spends it.
        await(cb -> VideoDatabase.addPoints(second, 1, owner.firebaseId, video.firebaseId, cb::accept));
        assertEquals("o0000000", load("owner").videoQueryV2);
    }

    @Test
    public void randomVideoIsAnotherUsersUnwatchedVideo() {
        Account me = user("me", 5);
        share(me, "mine");
        Account other = user("other", 5);
        YouTubeVideo theirs = share(other, "theirs");
        signIn(me);

        // Both users have points and a shared video, so the only video the pick can return for me
        // is other's.
        YouTubeVideo found = randomVideo("me");
        assertEquals("theirs", found.id);
        assertEquals(theirs.firebaseId, found.firebaseId);

        // Only the in-memory watched index is changed, and that alone makes the next pick return
        // null.
        AppState.watchedVideoIndex.watchedVideos.put(theirs.firebaseId, System.currentTimeMillis());
        assertNull(randomVideo("me"));
    }

    @Test
    public void overReportedVideoIsUnsharedInsteadOfReturned() {
        Account other = user("other", 5);
        YouTubeVideo reported = share(other, "bad");
        // The loop runs max_video_report_count + 1 times, which is 4 with the XML default of 3,
        // one report past the limit.
        for (int i = 0; i <= RemoteConfigHelper.getConfigInt("max_video_report_count"); i++) {
            VideoDatabase.incrementReportCount(reported.firebaseId);
        }
        Account me = user("me", 5);
        signIn(me);

        // Drawing the over-reported video removes it from its owner's shared index and from the
        // database, and answers null.
        assertNull(randomVideo("me"));
        assertTrue(shared(other).sharedVideos.isEmpty());
        assertNull(video(reported.firebaseId));
    }

    @Test
    public void topVideosAreMostStarredFirstFromOwnersWithPoints() {
        Account rich = user("rich", 5);
        YouTubeVideo once = share(rich, "once");
        YouTubeVideo twice = share(rich, "twice");
        Account broke = user("broke", 0);
        YouTubeVideo most = share(broke, "most");
        Map<YouTubeVideo, Integer> stars = new HashMap<>();
        stars.put(once, 1);
        stars.put(twice, 2);
        stars.put(most, 3);
        // rich stars once 1 time, twice 2 times and most 3 times. The HashMap's order does not
        // matter because only the totals count.
        for (Map.Entry<YouTubeVideo, Integer> e : stars.entrySet()) {
            for (int i = 0; i < e.getValue(); i++) {
                assertTrue(await(cb -> VideoDatabase.starVideo(rich, e.getKey().firebaseId, cb::accept)));
            }
        }

        List<VideoSummary> top = await(cb -> VideoDatabase.loadTopVideos(cb::accept));
        List<String> ids = new ArrayList<>();
        for (VideoSummary video : top) ids.add(video.id);
        // most has the most stars, but its owner broke has 0 points, so it is left out. The rest
        // come in descending star count.
        assertEquals(Arrays.asList("twice", "once"), ids);
    }

    @Test
    public void starringAndUnstarringMoveCountAndList() {
        Account owner = user("owner", 1);
        YouTubeVideo video = share(owner, "yt1");
        Account fan = user("fan", 0);

        // Starring moves starredCount from 0 to 1 and adds the fan's entry, and unstarring moves
        // both back.
        assertTrue(await(cb -> VideoDatabase.starVideo(fan, video.firebaseId, cb::accept)));
        assertEquals(1, ownerVideos("owner").get(0).starredCount);
        assertTrue(starred(fan).containsKey(video.firebaseId));

        assertTrue(await(cb -> VideoDatabase.unstarVideo(fan, video.firebaseId, cb::accept)));
        assertEquals(0, ownerVideos("owner").get(0).starredCount);
        assertTrue(starred(fan).isEmpty());
    }

    @Test
    public void deletedUserLosesRecordsAndVideosOnly() {
        Account gone = user("gone", 1);
        YouTubeVideo goneVideo = share(gone, "g");
        Account stays = user("stays", 1);
        YouTubeVideo staysVideo = share(stays, "s");
        // gone stars a video owned by stays, so the deletion must clear gone's starred entry while
        // keeping stays' video.
        await(cb -> VideoDatabase.starVideo(gone, staysVideo.firebaseId, cb::accept));

        assertTrue(await(cb -> VideoDatabase.deleteUser(gone.firebaseId, cb::accept)));
        assertNull(load("gone"));
        assertNull(video(goneVideo.firebaseId));
        assertTrue(shared(gone).sharedVideos.isEmpty());
        assertTrue(starred(gone).isEmpty());
        assertNotNull(load("stays"));
        assertEquals("s", video(staysVideo.firebaseId).id);
    }

    @Test
    public void clearExpiredWatchedRemovesOnlyOldEntries() {
        Account me = user("me", 1);
        long now = System.currentTimeMillis();
        long reset = RemoteConfigHelper.getConfigInt("reset_watched_videos");
        Map<String, Object> watched = new HashMap<>();
        // The two entries sit one minute either side of the expiry age: old is 60000 ms past it
        // and recent is 60000 ms short of it.
        watched.put("old", now - reset - 60000);
        watched.put("recent", now - reset + 60000);
        // Writing the map directly lets the timestamps lie in the past, which a real watch would
        // not produce.
        FirebaseDatabase.getInstance().getReference("watchedVideos").child(me.firebaseId).setValue(watched);
        // clearExpiredWatched takes no account, so signIn sets AppState to me and loads these
        // entries first.
        signIn(me);

        VideoDatabase.clearExpiredWatched();
        // idle runs the removal's database work before the reload.
        idle();
        WatchedVideoIndex left = await(cb -> VideoDatabase.loadWatchedVideos(me, cb::accept));
        assertEquals(Collections.singleton("recent"), left.watchedVideos.keySet());
    }

    @Test
    public void grantPointsAddsToOwnerAndRefusesNoOwner() {
        Account owner = user("owner", 1);
        // 1 + 4 gives 5 points, and a null owner id answers false.
        assertTrue(await(cb -> VideoDatabase.grantPoints(owner.firebaseId, 4, cb::accept)));
        assertEquals(5, load("owner").pointsAvailable);
        assertFalse(await(cb -> VideoDatabase.grantPoints(null, 4, cb::accept)));
    }
}
