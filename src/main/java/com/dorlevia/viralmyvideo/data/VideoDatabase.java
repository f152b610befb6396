/*
 * Reads and writes a Firebase Realtime Database for a video-sharing points scheme. Viewers earn
 * points for watching, owners lose a point when a viewer first watches one of their shared videos,
 * and each user's videoQueryV2 string ('x' or 'o' plus a seven-digit point count) lets range
 * queries find accounts that can still pay for views. Methods are static and asynchronous, hand
 * results to the nested callback interfaces, and often chain further calls from completion
 * handlers, many ending in loadAccountByName to return a refreshed Account. loadRandomVideo,
 * pickSharedVideo and retryCount form a retry loop that samples paying accounts, picks an
 * unwatched shared video and gives up with null after a configured number of retries. AppState's
 * current account and shared and watched indexes are read directly, so the watched index must be
 * loaded before addPoints or random-video calls run.
 */
package com.dorlevia.viralmyvideo.data;

import com.dorlevia.viralmyvideo.models.Account;
import com.dorlevia.viralmyvideo.models.Channel;
import com.dorlevia.viralmyvideo.models.ChannelIndex;
import com.dorlevia.viralmyvideo.models.SharedVideoIndex;
import com.dorlevia.viralmyvideo.models.StarredVideoIndex;
import com.dorlevia.viralmyvideo.models.VideoSummary;
import com.dorlevia.viralmyvideo.models.WatchedVideoIndex;
import com.dorlevia.viralmyvideo.models.YouTubeVideo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Has no instance state; the three static fields below are shared by all callers in the process.
 */
public final class VideoDatabase {
    /**
     * Firebase key of the last video handed to a random-video caller, set in pickSharedVideo just
     * before its callback runs; empty until then.
     */
    static String currentVideoId = "";
    /**
     * Listener on the users node; stopUserListener detaches it when it is non-null.
     */
    private static ValueEventListener userListener;
    /**
     * Counts consecutive retries of loadRandomVideo. Because it is static, overlapping
     * random-video searches share and reset the same counter.
     */
    private static int retryCount = 0;

    // Interface for the database listeners
    public interface VideoListCallback {
        /**
         * Receives the top videos in descending starredCount order, or null when an owner lookup
         * is cancelled.
         */
        void onVideoList(List<VideoSummary> videos);
    }

    public interface ChannelsCallback {
        /**
         * Receives channels keyed by channel id, or null when the read is cancelled.
         */
        void onChannels(ChannelIndex channels);
    }

    public interface StarredVideosCallback {
        /**
         * Receives starred video keys mapped to the server time of the star, or null on cancel.
         */
        void onStarredVideos(StarredVideoIndex videos);
    }

    public interface SharedVideosCallback {
        /**
         * Receives shared entries keyed by the video's push key with the YouTube video id as
         * value, or null on cancel.
         */
        void onSharedVideos(SharedVideoIndex videos);
    }

    public interface WatchedVideosCallback {
        /**
         * Receives watched entries keyed by video key with the server time of the watch, or null
         * on cancel.
         */
        void onWatchedVideos(WatchedVideoIndex videos);
    }

    public interface ServerTimeCallback {
        /**
         * Receives the estimated server time in milliseconds, possibly several times, or 0 when
         * the offset listener is cancelled.
         */
        void onServerTime(long serverTime);
    }

    public interface OwnerVideosCallback {
        void onOwnerVideos(List<VideoSummary> videos);
    }

    public interface AccountCreationCallback {
        /**
         * Receives the push key under which the new account was stored.
         */
        void onSuccess(String firebaseId);
        void onFailure();
    }

    public interface AccountCallback {
        /**
         * Receives the refreshed account, or null when no user has the requested name.
         */
        void onAccount(Account account);
    }

    public interface VideoCallback {
        /**
         * Receives a video, or null when none is found or the search gives up.
         */
        void onVideo(YouTubeVideo video);
    }

    public interface BooleanCallback {
        void onResult(boolean result);
    }

    /**
     * Only a listener registered on the users node itself is removed, and the field keeps its
     * value afterwards.
     */
    public static void stopUserListener() {
        if (userListener != null) {
            FirebaseDatabase.getInstance().getReference("users").removeEventListener(userListener);
        }
    }

    /**
     * Adds a persistent listener on the special .info/serverTimeOffset node, so the callback fires
     * on subscription and again whenever the client's estimate of clock skew changes; the listener
     * is not removed here. Example: a local clock of 1,000,000 ms and an offset of -2,500 give
     * 997,500.
     */
    public static void syncServerTime(final ServerTimeCallback callback) {
        DatabaseReference myConnectionsRef = FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset");
        myConnectionsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The offset is server clock minus local clock in milliseconds, so adding it to
                // local time estimates server time.
                long offset = snapshot.getValue(Long.class);
                long estimatedServerTimeMs = System.currentTimeMillis() + offset;
                callback.onServerTime(estimatedServerTimeMs);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Cancelled
                callback.onServerTime(0);
            }
        });
    }

    /**
     * limitToLast on starredCount returns the N most-starred videos in ascending order, N coming
     * from remote config top_videos_count. The list is filtered down to videos whose owners still
     * have points, then reversed so the most starred comes first. Example: counts 1, 3, 4, 8, 9
     * where the owners of 3 and 8 have no points become 1, 4, 9 and are delivered as 9, 4, 1.
     */
    public static void loadTopVideos(final VideoListCallback callback) {
        FirebaseDatabase.getInstance().getReference("videos")
                .orderByChild("starredCount")
                .limitToLast(RemoteConfigHelper.getConfigInt("top_videos_count"))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        final List<VideoSummary> videos = new ArrayList<>();
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            // Children arrive in starredCount order, so this list is ascending.
                            videos.add(snapshot.getValue(VideoSummary.class));
                        }
                        // Before notifying, make sure there are videos owned by people with points.
                        collectOwnersWithPoints(videos, new ArrayList<>(), 0, new VideoListCallback() {
                            @Override
                            public void onVideoList(List<VideoSummary> videos) {
                                if (videos != null && videos.size() > 0) {
                                    // A null list from a cancelled owner lookup, or an empty list,
                                    // is passed on unreversed.
                                    Collections.reverse(videos);
                                }
                                callback.onVideoList(videos);
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                });
    }

    /**
     * Writes the user's videoQueryV2 search key, which loadRandomVideo range-queries. The prefix
     * is 'x' only when the account has points and the app-wide AppState.sharedVideoIndex holds at
     * least one share; the share check reads that global index, not anything on the account
     * argument.
     */
    public static void updateVideoQuery(final Account account) {
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        // Update the firebase database with the current information. Account has been updated.
        // Put two slashes for absolute location
        Map<String, Object> childUpdates = new HashMap<>();
        // If points available is zero, add first character of "o", else "x"
        boolean hasShared = false;
        if (AppState.sharedVideoIndex != null &&  AppState.sharedVideoIndex.sharedVideos != null &&
                AppState.sharedVideoIndex.sharedVideos.size() > 0) {
            hasShared = true;
        }
        int points = account.pointsAvailable;
        // Zero-padding to seven digits makes string order match numeric order, so 42 points
        // becomes 0000042 and sorts after 0000009. Counts above 9,999,999 widen the string, and
        // negative counts carry a minus sign.
        String pointString = String.format("%07d", points);

        String queryString;
        // If the user has points and has shared videos...
        if (points > 0 && hasShared) {
            // Example: 12 points with one share gives x0000012. Because 'o' sorts before 'x', the
            // 'x' range queries in loadRandomVideo never return 'o' accounts.
            queryString = "x" + pointString;
        } else {
            // Example: 12 points with no shares gives o0000012, and 0 points gives o0000000.
            queryString = "o" + pointString;
        }
        childUpdates.put("/users/" + account.firebaseId + "/videoQueryV2", queryString);
        // The multi-path update touches only this one field and leaves the rest of the user node
        // intact; no completion is awaited.
        mDatabase.updateChildren(childUpdates);
    }

    /**
     * Credits a viewer for watching one video and, on a first watch, charges the owner one point.
     * Each step starts from the previous completion handler: viewer points, viewer
     * totalVideosWatched, then either only the view count for a repeat watch, or owner points,
     * owner search key, watched record and view count. The final incrementViews reloads the viewer
     * account and hands it to callback.
     */
    public static void addPoints(final Account account, final int points, final String ownerId,
                                 final String videoId, final AccountCallback callback) {
        DatabaseReference queryRef = FirebaseDatabase.getInstance()
                .getReference().child("users").child(account.firebaseId).child("pointsAvailable");
        // A transaction is used because the balance can change at the same time from other viewers
        // watching this user's videos.
        queryRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // Firebase may first run a transaction against a locally cached null and retry it
                // with the server value; a missing field is left missing rather than created.
                Integer currentValue = mutableData.getValue(Integer.class);
                if (currentValue != null) {
                    mutableData.setValue(currentValue + points);
                }

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed,
                                   DataSnapshot dataSnapshot) {
                // The snapshot holds the committed pointsAvailable value, which is also copied
                // into the caller's in-memory Account.
                int newPoints = dataSnapshot.getValue(Integer.class);
                account.pointsAvailable = newPoints;
                // Need to update the viewer's totalVideosWatched, video's vmvViews,
                // and owner's pointsAvailable
                DatabaseReference queryRef2 = FirebaseDatabase.getInstance()
                        .getReference().child("users").child(account.firebaseId)
                        .child("totalVideosWatched");
                // Started only after the points transaction completes, whatever its outcome.
                queryRef2.runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        Integer currentValue = mutableData.getValue(Integer.class);
                        // A missing counter starts at 1 so the first watch is counted.
                        if (currentValue == null) {
                            mutableData.setValue(1);
                        } else {
                            mutableData.setValue(currentValue + 1);
                        }
                        return Transaction.success(mutableData);
                    }
                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed,
                                           DataSnapshot dataSnapshot) {
                        // If the video was watched before, don't credit the owner with more points.
                        // Leave their points unchanged.
                        if (AppState.watchedVideoIndex.watchedVideos.containsKey(videoId)) {
                            incrementViews(account, videoId, callback);
                        } else {
                            DatabaseReference queryOwner = FirebaseDatabase.getInstance()
                                    .getReference().child("users")
                                    .child(ownerId).child("pointsAvailable");
                            // Decrement owner's points available when their videos are being watched.
                            // Transaction is necessary because it is a shared resource.
                            queryOwner.runTransaction(new Transaction.Handler() {
                                @Override
                                public Transaction.Result doTransaction(MutableData mutableData) {
                                    Integer currentValue = mutableData.getValue(Integer.class);
                                    // There is no lower bound, so an owner at 0 points goes to -1;
                                    // a missing field stays missing.
                                    if (currentValue != null) {
                                        mutableData.setValue(currentValue - 1);
                                    }
                                    return Transaction.success(mutableData);
                                }

                                @Override
                                public void onComplete(DatabaseError databaseError, boolean committed,
                                                       DataSnapshot dataSnapshot) {
                                    // A missing owner or points field counts as no points.
                                    final int ownerPoints = dataSnapshot.exists() ? dataSnapshot.getValue(Integer.class) : 0;
                                    //Update starting value on database query separate from field
                                    DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();

                                    // Update the firebase database with the current info. Account has been updated.
                                    // Put two slashes for absolute location
                                    Map<String, Object> childUpdates = new HashMap<>();
                                    // If points available is zero, add first character of "o", else "x"
                                    String queryString;
                                    // Example: an owner left with 5 points gets x0000005, with 0
                                    // gets o0000000, and with -1 gets o-000001. Unlike
                                    // updateVideoQuery, the prefix here depends only on the
                                    // owner's points, not on whether the owner has shares.
                                    String pointString = String.format("%07d", ownerPoints);

                                    if (ownerPoints > 0) {
                                        queryString = "x" + pointString;
                                    } else {
                                        queryString = "o" + pointString;
                                    }
                                    childUpdates.put("/users/" + ownerId + "/videoQueryV2", queryString);
                                    mDatabase.updateChildren(childUpdates);

                                    // Record the video as watched. Only executed when
                                    // the video has not been seen before and points were decremented
                                    // on the owner's account.
                                    Map<String, Object> childUpdates2 = new HashMap<>();
                                    // Keyed by the same video key that pickSharedVideo checks
                                    // against the watched index; ServerValue.TIMESTAMP is filled
                                    // in by the server, and clearExpiredWatched later compares
                                    // that time with the expiry window.
                                    childUpdates2.put("/watchedVideos/" + account.firebaseId + "/" + videoId,
                                            ServerValue.TIMESTAMP);
                                    FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates2, new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                            // Runs whether or not the watched write succeeded.
                                            incrementViews(account, videoId, callback);
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * push() makes a unique, time-ordered key on the client, so the id is known before any network
     * write and can be returned once the account node is stored.
     */
    public static void createUser(final Account account, final AccountCreationCallback callback) {
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        // Generate a reference to the new user account with a unique ID
        // Let Firebase create that ID, and use it for storing the Account instance
        DatabaseReference writeRef = mDatabase.child("users").push();
        // Get the unique ID generated by push() so we know our user's UID
        final String firebaseId = writeRef.getKey();
        // Put two slashes for absolute location
        Map<String, Object> childUpdates = new HashMap<>();
        // The whole Account is serialised under the new key; loadAccountByName later writes that
        // key into the node's firebaseId field.
        childUpdates.put("/users/" + firebaseId, account);
        mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    // On success only the key is returned; the caller does not get an Account
                    // here.
                    callback.onSuccess(firebaseId);
                } else {
                    // On error the generated key is simply dropped, and onFailure carries no
                    // detail.
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Reads all channels under channels/<user key> once; an empty or absent node gives an empty
     * index rather than null.
     */
    public static void loadChannels(final Account account, final ChannelsCallback callback) {
        DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference("channels").child(account.firebaseId);
        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ChannelIndex channelIndex = new ChannelIndex();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    String channelId = snapshot.getKey();
                    Channel channel = snapshot.getValue(Channel.class);
                    // Node keys become the channel ids used as map keys.
                    channelIndex.channels.put(channelId, channel);
                }
                callback.onChannels(channelIndex);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Error
                callback.onChannels(null);
            }
        });
    }

    /**
     * Each child is keyed by the video's push key under videos and holds the YouTube video id, the
     * same shape shareVideo writes.
     */
    public static void loadSharedVideos(final Account account, final SharedVideosCallback callback) {
        DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference("sharedVideos").child(account.firebaseId);
        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                SharedVideoIndex sharedVideoIndex = new SharedVideoIndex();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    String firebaseId = snapshot.getKey();
                    String videoId = snapshot.getValue(String.class);
                    sharedVideoIndex.sharedVideos.put(firebaseId, videoId);
                }
                callback.onSharedVideos(sharedVideoIndex);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onSharedVideos(null);
            }
        });
    }

    /**
     * Values are the server timestamps that starVideo stored; an absent node yields an empty
     * index.
     */
    public static void loadStarredVideos(final Account account, final StarredVideosCallback callback) {
        DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference("starredVideos").child(account.firebaseId);
        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                StarredVideoIndex starredVideoIndex = new StarredVideoIndex();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    String firebaseId = snapshot.getKey();
                    long date = snapshot.getValue(Long.class);
                    starredVideoIndex.starredVideos.put(firebaseId, date);
                }
                callback.onStarredVideos(starredVideoIndex);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onStarredVideos(null);
            }
        });
    }

    /**
     * Builds the watched index and, before delivering it, refreshes the user's search key through
     * updateVideoQuery. That refresh reads AppState.sharedVideoIndex, so shared videos must
     * already be loaded for a sharing user to get the 'x' prefix.
     */
    public static void loadWatchedVideos(final Account account, final WatchedVideosCallback callback) {
        DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference("watchedVideos").child(account.firebaseId);
        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                WatchedVideoIndex watchedVideoIndex = new WatchedVideoIndex();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    String firebaseId = snapshot.getKey();
                    // Unboxing to long requires each watched entry to hold a number, as the server
                    // timestamps written by addPoints do.
                    long date = snapshot.getValue(Long.class);
                    watchedVideoIndex.watchedVideos.put(firebaseId, date);
                }
                updateVideoQuery(account);

                callback.onWatchedVideos(watchedVideoIndex);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onWatchedVideos(null);
            }
        });
    }

    /**
     * Stores the channel under its own id, so saving the same channel id again overwrites the
     * earlier record; the account is reloaded whether or not the write failed.
     */
    public static void saveChannel(final Account account, final Channel channel,
                                   final AccountCallback callback) {
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/channels/" + account.firebaseId + "/" + channel.getId(), channel);
        FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError,
                                   DatabaseReference databaseReference) {
                // Done updating. Load the user information again
                loadAccountByName(account.name, callback);
            }
        });
    }

    /**
     * Adds one to the video's vmvViews when the field exists, leaving a missing counter missing,
     * then reloads the viewer account by name regardless of the transaction outcome. It is the
     * last step of addPoints.
     */
    public static void incrementViews(final Account account, final String videoId,
                                      final AccountCallback callback) {
        DatabaseReference queryRef = FirebaseDatabase.getInstance()
                .getReference().child("videos").child(videoId)
                .child("vmvViews");
        queryRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer currentValue = mutableData.getValue(Integer.class);
                if (currentValue != null) {
                    mutableData.setValue(currentValue + 1);
                }
                return Transaction.success(mutableData);
            }
            @Override
            public void onComplete(DatabaseError databaseError, boolean committed,
                                   final DataSnapshot dataSnapshot) {
                // Done updating. Load the user information again
                loadAccountByName(account.name, callback);
            }
        });
    }

    /**
     * Raises starredCount, starting a missing count at 1, and then records the star time under
     * starredVideos/<user key>/<video key>. The two writes are separate, and only the second
     * write's error decides the reported result.
     */
    public static void starVideo(final Account account, final String videoId,
                                 final BooleanCallback callback) {
        DatabaseReference queryRef = FirebaseDatabase.getInstance()
                .getReference().child("videos").child(videoId).child("starredCount");
        queryRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer currentValue = mutableData.getValue(Integer.class);
                if (currentValue == null) {
                    mutableData.setValue(1);
                } else {
                    mutableData.setValue(currentValue + 1);
                }
                return Transaction.success(mutableData);
            }
            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {

                // Runs after the count transaction whatever its outcome.
                Map<String, Object> childUpdates = new HashMap<>();
                childUpdates.put("/starredVideos/" + account.firebaseId + "/" + videoId, ServerValue.TIMESTAMP);

                FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError,
                                           DatabaseReference databaseReference) {
                        // Done updating. Send the response
                        boolean isSuccessful;
                        isSuccessful = databaseError == null;
                        callback.onResult(isSuccessful);
                    }
                });
            }
        });
    }

    /**
     * Publishes a video to the owner's collection, skipping the write when the app-wide shared
     * index already maps any key to this YouTube id. The new video node and the sharedVideos entry
     * go in one multi-path update, so both appear or neither does.
     */
    public static void shareVideo(final Account account, final String ownerFirebaseId,
                                  final YouTubeVideo video, final AccountCallback callback) {
        SharedVideoIndex sharedVideos = AppState.sharedVideoIndex;
        if (sharedVideos != null && sharedVideos.sharedVideos != null) {
            // Don't share videos more than once to one's collection
            if (sharedVideos.sharedVideos.containsValue(video.getId())) {
                // A duplicate still returns the refreshed account, so callers get the same
                // callback either way.
                loadAccountByName(account.name, callback);
                return;
            }
        }

        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        // Generate a reference to the new video with a unique ID
        // Let Firebase create that ID, and use it for storing the video
        DatabaseReference writeRef = mDatabase.child("videos").push();
        // Get the unique ID generated by push() so we know our video's UID
        String firebaseId = writeRef.getKey();
        // Set the firebase ID on the video for tracking
        video.firebaseId = firebaseId;
        // Put two slashes for absolute location
        Map<String, Object> childUpdates = new HashMap<>();
        // Maps push key to YouTube id, the value the duplicate check above searches for.
        childUpdates.put("/sharedVideos/" + ownerFirebaseId + "/" + firebaseId, video.getId());
        childUpdates.put("/videos/" + firebaseId, video);
        // The account is reloaded even if the update failed.
        mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // Done updating. Load the user's account information
                loadAccountByName(account.name, callback);
            }
        });
    }

    /**
     * Appends a new entry under reportedVideos with its own push key, so reporting the same id
     * twice leaves two entries; nothing waits for the write.
     */
    public static void reportVideo(String videoId) {
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        DatabaseReference postRef = mDatabase.child("reportedVideos").push();
        postRef.setValue(videoId);
    }

    /**
     * Adds points to an existing pointsAvailable counter and leaves a missing counter unset. The
     * result is true whenever no database error occurred, including when the counter was missing.
     */
    public static void grantPoints(String ownerFirebaseId, final int points,
                                   final BooleanCallback callback) {
        // A null key ends the call with false before any database access.
        if (ownerFirebaseId == null) {
            callback.onResult(false);
            return;
        }
        DatabaseReference queryRef = FirebaseDatabase.getInstance()
                .getReference().child("users").child(ownerFirebaseId).child("pointsAvailable");
        queryRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer currentValue = mutableData.getValue(Integer.class);
                if (currentValue != null) {
                    mutableData.setValue(currentValue + points);
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed,
                                   DataSnapshot dataSnapshot) {
                callback.onResult(databaseError == null);
            }
        });
    }

    /**
     * Finds the first user whose name equals the given one (limitToFirst(1) caps the result at one
     * account), stamps its timestamp with server time, writes its node key into the firebaseId
     * field, then returns the account. Most write methods here end by calling this to hand back a
     * fresh Account.
     */
    public static void loadAccountByName(final String name, final AccountCallback callback) {

        DatabaseReference database = FirebaseDatabase.getInstance().getReference("users");
        Query query = database.orderByChild("name").equalTo(name).limitToFirst(1);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // With no match the loop below sees no children, so the callback runs just this
                // once with null.
                if (!dataSnapshot.exists()) {
                    callback.onAccount(null);
                }
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    Account account = snapshot.getValue(Account.class);
                    String firebaseId = snapshot.getKey();
                    // Takes the key from the snapshot so the object holds it even before the
                    // firebaseId field below is written.
                    account.setFirebaseId(firebaseId);

                    // Update timestamp
                    DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
                    // Update the firebase database with the current information. Account has been updated.
                    // Put two slashes for absolute location
                    Map<String, Object> childUpdates = new HashMap<>();
                    childUpdates.put("/users/" + account.firebaseId + "/timestamp", ServerValue.TIMESTAMP);
                    // Also, update the firebaseId field
                    childUpdates.put("/users/" + account.firebaseId + "/firebaseId", account.firebaseId);
                    // The update is not awaited; the callback gets the account straight away.
                    mDatabase.updateChildren(childUpdates);
                    callback.onAccount(account);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Cancelled
            }
        });
    }

    /**
     * Setting a path to null in a multi-path update deletes it, so the user node and its four
     * per-user lists go in one atomic step. deleteVideosByOwner then removes the user's video
     * nodes and delivers the final result to callback.
     */
    public static void deleteUser(final String firebaseId, final BooleanCallback callback) {
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/users/" + firebaseId, null);
        childUpdates.put("/watchedVideos/" + firebaseId, null);
        childUpdates.put("/sharedVideos/" + firebaseId, null);
        childUpdates.put("/starredVideos/" + firebaseId, null);
        childUpdates.put("/likedVideos/" + firebaseId, null);
        mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // Done updating. Delete the user's videos.
                deleteVideosByOwner(firebaseId, callback);
            }
        });
    }

    /**
     * Delivers null when no node exists at videos/<key>; unlike pickSharedVideo, it does not copy
     * the node key into the returned video.
     */
    public static void loadVideo(String firebaseId, final VideoCallback callback) {
        DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference("videos").child(firebaseId);
        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                YouTubeVideo video;
                video = dataSnapshot.getValue(YouTubeVideo.class);
                callback.onVideo(video);
            }
            @Override
            public void onCancelled(DatabaseError error) {}
        });
    }

    /**
     * Matches the stored owner name, not the owner key, and returns every video whose owner equals
     * ownerName; no match gives an empty list.
     */
    public static void loadOwnerVideos(String ownerName, final OwnerVideosCallback callback) {
        DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference("videos");
        Query query = dbRef.orderByChild("owner").equalTo(ownerName);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<VideoSummary> list = new ArrayList<>();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    list.add(snapshot.getValue(VideoSummary.class));
                }
                callback.onOwnerVideos(list);
            }
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /**
     * Removes the share entry and the video node with two separate deletes. A null callback skips
     * the account reload, which is how pickSharedVideo drops an over-reported video.
     */
    public static void unshareVideo(String ownerFirebaseId,
                                    String ownerName, String firebaseId, AccountCallback callback) {
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        DatabaseReference queryRef = mDatabase.child("sharedVideos");
        // Neither delete is awaited, so the account reload below can start before they reach the
        // server.
        queryRef.child(ownerFirebaseId).child(firebaseId).removeValue();
        queryRef = mDatabase.child("videos");
        queryRef.child(firebaseId).removeValue();
        if (callback != null) {
            loadAccountByName(ownerName, callback);
        }
    }

    /**
     * Picks a video for the viewer named ownerName from accounts that can still pay. A random
     * number from 0 to 51 chooses one of several videoQueryV2 ranges, matching accounts with
     * points other than the viewer are shuffled, and pickSharedVideo looks for an unwatched share.
     * Any empty step calls this again with isRetry true until the retry limit is reached.
     */
    public static void loadRandomVideo(final String ownerName, boolean isRetry, final VideoCallback callback) {
        DatabaseReference database = FirebaseDatabase.getInstance().getReference("users");

        Query query;
        // Despite the name, this count also feeds limitToLast in the branches that take the top of
        // a range.
        int limitToFirst = RemoteConfigHelper.getConfigInt("number_of_results");
        Random rand = new Random();
        int start;
        int end;
        // Values 0-10 (11 of 52) use the first configured random range, 43-48 (6 of 52) the
        // second, and 49-51 (3 of 52) the catch-all; 11-42 spread over fixed bands, with the 6-12
        // and 13-25 point bands getting eight values each.
        int lastRand = rand.nextInt(52); // Selects which query range to use.
        // Always reset the retry counter when the user loads a new random video.
        if (!isRetry) {
            retryCount = 0;
        } else {
            // If this is a retry, increment the retry count. If it reaches the configured
            // retry count, set lastRand to 99, so the catch-all default query is used.
            retryCount++;
            // Example with video_retry_count 3: retries 1 and 2 use random ranges, retry 3 forces
            // the catch-all query, and retry 4 resets the counter and returns null.
            if (retryCount == RemoteConfigHelper.getConfigInt("video_retry_count")) {
                // 99 matches none of the ranges below, so the final else branch runs.
                lastRand = 99;
            }
            // If retry count equals max permitted, return a null video to signal there are
            // no more videos to return.
            if (retryCount == RemoteConfigHelper.getConfigInt("video_retry_count") + 1) {
                retryCount = 0;  //reset retryCount
                callback.onVideo(null);
                return;
            }
        }

        if (lastRand >= 0 && lastRand <= 10) {
            // lastRand determines how the query will sort. User's who have paid
            // first character of videoQuery key is 'x', otherwise an 'o'
            // Specific ranges are defined for the random search
            // as well as the maximum to retrieve.
            // Get the starting point as a random number from 1 to the configured maximum,
            // then add the configured range to get an end point. Finally, randomly
            // choose the sort direction.
            int randomStartingNumber = RemoteConfigHelper.getConfigInt("random_starting_number");
            int resultsRange = RemoteConfigHelper.getConfigInt("results_range");
            // nextInt needs a positive bound, and adding 1 makes startingPoint run from 1 to the
            // configured maximum. Example: maximum 50, range 20 and a draw of 36 give
            // startingPoint 37 and the keys x0000037 to x0000057.
            int startingPoint = rand.nextInt(randomStartingNumber);
            startingPoint++;
            int endingPoint = startingPoint + resultsRange;
            if (startingPoint == 0) {
                startingPoint = 1;
            }
            String startingPointString = String.format("%07d", startingPoint);
            String endingPointString = String.format("%07d", endingPoint);
            // A coin flip picks limitToFirst for the lowest point counts in the range or
            // limitToLast for the highest.
            if (rand.nextInt(2) == 0) {
                query = database
                        .orderByChild("videoQueryV2")
                        .startAt("x" + startingPointString)
                        .endAt("x" + endingPointString)
                        .limitToFirst(limitToFirst);
            } else {
                query = database
                        .orderByChild("videoQueryV2")
                        .startAt("x" + startingPointString)
                        .endAt("x" + endingPointString)
                        .limitToLast(limitToFirst);
            }
        } else if (lastRand == 11 || lastRand == 40) {
            // Open-ended from one point upward, returning the lowest-point paying accounts first.
            query = database
                    .orderByChild("videoQueryV2")
                    .startAt("x0000001")
                    .limitToFirst(limitToFirst);
        } else if (lastRand == 12) {
            // Only keys x0000001 through x0000002, taken from the top end.
            query = database
                    .orderByChild("videoQueryV2")
                    .startAt("x0000001")
                    .endAt("x0000002")
                    .limitToLast(limitToFirst);
        } else if (lastRand == 13 || lastRand == 28 || lastRand == 38) {
            query = database
                    .orderByChild("videoQueryV2")
                    .startAt("x0000002")
                    .endAt("x0000005")
                    .limitToFirst(limitToFirst);
        } else if (lastRand == 14 || lastRand == 29 || lastRand == 39) {
            query = database
                    .orderByChild("videoQueryV2")
                    .startAt("x0000002")
                    .endAt("x0000005")
                    .limitToLast(limitToFirst);
        } else if (lastRand == 15 || lastRand == 24 || lastRand == 30 || lastRand == 36) {
            query = database
                    .orderByChild("videoQueryV2")
                    .startAt("x0000006")
                    .endAt("x0000012")
                    .limitToFirst(limitToFirst);
        } else if (lastRand == 16 || lastRand == 25 || lastRand == 31 || lastRand == 37) {
            query = database
                    .orderByChild("videoQueryV2")
                    .startAt("x0000006")
                    .endAt("x0000012")
                    .limitToLast(limitToFirst);
        } else if (lastRand == 17 || lastRand == 26 || lastRand == 32 || lastRand == 41) {
            query = database
                    .orderByChild("videoQueryV2")
                    .startAt("x0000013")
                    .endAt("x0000025")
                    .limitToFirst(limitToFirst);
        } else if (lastRand == 18 || lastRand == 27 || lastRand == 33 || lastRand == 42) {
            query = database
                    .orderByChild("videoQueryV2")
                    .startAt("x0000013")
                    .endAt("x0000025")
                    .limitToLast(limitToFirst);
        } else if (lastRand == 19 || lastRand == 34) {
            // startAt and endAt are inclusive, so keys such as x0000025 and x0000050 fall in two
            // neighbouring bands.
            query = database
                    .orderByChild("videoQueryV2")
                    .startAt("x0000025")
                    .endAt("x0000050")
                    .limitToFirst(limitToFirst);
        } else if (lastRand == 20 || lastRand == 35) {
            query = database
                    .orderByChild("videoQueryV2")
                    .startAt("x0000025")
                    .endAt("x0000050")
                    .limitToLast(limitToFirst);
        } else if (lastRand == 21) {
            query = database
                    .orderByChild("videoQueryV2")
                    .startAt("x0000050")
                    .endAt("x0000100")
                    .limitToFirst(limitToFirst);
        } else if (lastRand == 22) {
            query = database
                    .orderByChild("videoQueryV2")
                    .startAt("x0000050")
                    .endAt("x0000100")
                    .limitToLast(limitToFirst);
        } else if (lastRand == 23) {
            // Open-ended from 100 points upward, lowest first.
            query = database
                    .orderByChild("videoQueryV2")
                    .startAt("x0000100")
                    .limitToFirst(limitToFirst);
        } else if (lastRand >= 43 && lastRand <= 48) {
            // Second random range query with its own configured start and range
            int randomStartingNumber = RemoteConfigHelper.getConfigInt("random_starting_number_2");
            // Same arithmetic as the first random range but with its own remote-config keys, so
            // the two random ranges can cover different point spans.
            int resultsRange = RemoteConfigHelper.getConfigInt("results_range_2");
            int startingPoint = rand.nextInt(randomStartingNumber);
            startingPoint++;
            int endingPoint = startingPoint + resultsRange;
            if (startingPoint == 0) {
                startingPoint = 1;
            }
            String startingPointString = String.format("%07d", startingPoint);
            String endingPointString = String.format("%07d", endingPoint);
            if (rand.nextInt(2) == 0) {
                query = database
                        .orderByChild("videoQueryV2")
                        .startAt("x" + startingPointString)
                        .endAt("x" + endingPointString)
                        .limitToFirst(limitToFirst);
            } else {
                query = database
                        .orderByChild("videoQueryV2")
                        .startAt("x" + startingPointString)
                        .endAt("x" + endingPointString)
                        .limitToLast(limitToFirst);
            }
        } else {
            // Catch-all default: accounts whose query value starts at "x".
            query = database
                    .orderByChild("videoQueryV2")
                    .startAt("x")
                    .limitToLast(limitToFirst);
        }

        // The query only bounds the key, so each account is rechecked here for positive points,
        // and the viewer's own account is dropped by name.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<Account> accountList = new ArrayList<>();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    Account account = snapshot.getValue(Account.class);
                    // Make sure the account has points above zero
                    if (account.getPointsAvailable() > 0 && !account.name.equals(ownerName)) {
                        accountList.add(account);
                    }
                }

                //  If there are no accounts that have available points,
                //  try again. There's no one to watch the videos!
                if (accountList.size() == 0) {
                    // Try again with a new lastRand for an updated search
                    loadRandomVideo(ownerName, true, callback);
                } else {
                    // pickSharedVideo uses this current app account, not the ownerName argument,
                    // for its own retries.
                    final Account currentAccount = AppState.currentAccount;
                    if (accountList.size() == 0) {
                        loadRandomVideo(ownerName, true, callback);
                    } else {
                        // Sort the list into a random order
                        long seed = System.nanoTime();
                        // Shuffling spreads views across the matching accounts instead of always
                        // favouring the first in key order.
                        Collections.shuffle(accountList, new Random(seed));
                        // Starts at index 0; pickSharedVideo walks the shuffled list itself.
                        pickSharedVideo(accountList, currentAccount, 0, new VideoCallback() {
                            @Override
                            public void onVideo(YouTubeVideo video) {
                                // If no video was found, try again
                                if (video != null) {
                                    callback.onVideo(video);
                                } else {
                                    // A null from pickSharedVideo counts as one retry toward the
                                    // limit.
                                    loadRandomVideo(ownerName, true, callback);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled query ends the search with null instead of retrying.
                callback.onVideo(null);
            }
        });
    }

    /**
     * Issues one removeValue per path from the root, without batching or waiting, so deletions can
     * land in any order; an empty list does nothing.
     */
    public static void deleteKeys(List<String> keys) {
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        for (String key : keys) {
            mDatabase.child(key).removeValue();
        }
    }

    /**
     * Searches the shares of the account at index, in random order, for one the viewer has not
     * watched, loads that video and delivers it when its report count is within remote config
     * max_video_report_count. An account whose shares are all watched moves on to the next index.
     * An account with no shares ends in null, and a missing or over-reported video starts a fresh
     * loadRandomVideo retry.
     */
    private static void pickSharedVideo(final List<Account> accountList, final Account account,
                                        final int index, final VideoCallback callback) {
        DatabaseReference database = FirebaseDatabase.getInstance().getReference("sharedVideos");
        Query query = database.child(accountList.get(index).firebaseId);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Return null if there are no videos shared by this user
                if (!dataSnapshot.exists()) {
                    callback.onVideo(null);
                } else {
                    // Used to save shared videos in an ArrayList
                    final List<String> sharedVideoIds = new ArrayList<>();
                    // Iterate through each of the shared videos for the user
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        // Keys are video push keys, matching the keys of the watched index and of
                        // the videos node.
                        sharedVideoIds.add(snapshot.getKey());
                    }
                    // Get and return an unwatched video ID
                    String videoId = null;
                    if (sharedVideoIds.size() > 0) {
                        // Shuffle the list
                        long seed = System.nanoTime();
                        // A fresh nanosecond seed gives a different order on each call.
                        Collections.shuffle(sharedVideoIds, new Random(seed));

                        for (String shareVideoId : sharedVideoIds) {
                            // Requires AppState.watchedVideoIndex to be non-null.
                            if (AppState.watchedVideoIndex.watchedVideos.
                                    containsKey(shareVideoId)) {
                                // do nothing. We've already watched this
                            } else {
                                videoId = shareVideoId;
                                break;
                            }
                        }
                    }
                    // videoId will be null if there is no unwatched video to return...
                    if (videoId != null) {
                        // Now, load the right random video
                        final String finalVideoId = videoId;
                        final String accountName = account.name;
                        // Wraps the outer callback so an over-reported video is unshared and the
                        // search restarts instead of the video being returned.
                        final VideoCallback videoCallback = new VideoCallback() {
                            @Override
                            public void onVideo(YouTubeVideo video) {
                                // If video is null, try again
                                if (video != null) {
                                    // If video has more than the max report count, unshare it
                                    // from the user's collection and resume the random video search.
                                    if (video.reportedCount <= RemoteConfigHelper.getConfigInt("max_video_report_count")) {
                                        // Records the delivered video's key in the static field
                                        // before the caller sees the video.
                                        currentVideoId = video.firebaseId;
                                        callback.onVideo(video);
                                    } else {
                                        // Unshare the video
                                        unshareVideo(video.ownerFirebaseId, video.owner,
                                                video.firebaseId, null);
                                        // Retries use the current account's name, so the viewer
                                        // stays excluded from the account search.
                                        loadRandomVideo(account.name, true, callback);
                                    }
                                } else {
                                    // Try again
                                    loadRandomVideo(account.name, true, callback);
                                }
                            }
                        };

                        DatabaseReference database = FirebaseDatabase.getInstance().getReference("videos");
                        final DatabaseReference dbQuery = database.child(finalVideoId);
                        dbQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                YouTubeVideo video;
                                video = dataSnapshot.getValue(YouTubeVideo.class);
                                if (video != null) {
                                    // The node key is copied into the video so later calls such as
                                    // unshareVideo get the right id.
                                    video.setFirebaseId(dataSnapshot.getKey());
                                    videoCallback.onVideo(video);
                                } else {
                                    // Report the video
                                    reportVideo(finalVideoId);
                                    // A share pointing at a missing video is reported by key, and
                                    // the search restarts through videoCallback, whose result then
                                    // passes the same report-count check.
                                    loadRandomVideo(accountName, true, videoCallback);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {
                                // The wrapper treats a cancelled read like a missing video and
                                // retries.
                                videoCallback.onVideo(null);
                            }
                        });
                    } else if (index < (accountList.size() - 1)) {
                        // Try again with the next account
                        pickSharedVideo(accountList, account, index + 1, callback);
                    } else {
                        // Reaching here means every account in the list had shares, all already
                        // watched; the null makes loadRandomVideo retry with a new range.
                        callback.onVideo(null);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled shares read ends this walk with null, and loadRandomVideo then
                // retries.
                callback.onVideo(null);
            }
        });
    }

    /**
     * Checks one video per call: it looks up the owner by name, keeps the video when a matching
     * account has points, and recurses with index + 1 from the listener. Lookups therefore run one
     * at a time and keep the input order, and the callback receives the kept list after the last
     * video.
     */
    private static void collectOwnersWithPoints(final List<VideoSummary> videoList,
                                                final List<VideoSummary> selectedList,
                                                final int index, final VideoListCallback callback) {
        // Returns null if the query is cancelled, otherwise the videos whose owners have points.
        if (index >= videoList.size()) {
            // Reached directly only for an empty input list; otherwise the listener below ends the
            // recursion.
            callback.onVideoList(selectedList);
            return;
        }
        VideoSummary videoSummary = videoList.get(index);
        if (videoSummary != null) {
            DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference("users");
            Query query = dbRef.orderByChild("name").equalTo(videoSummary.owner);
            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        Account account = snapshot.getValue(Account.class);
                        if (account != null && account.getPointsAvailable() > 0) {
                            selectedList.add(videoList.get(index));
                        }
                    }
                    // Advances whether or not the owner qualified.
                    int newIndex = index + 1;
                    int listSize = videoList.size();
                    if (newIndex < listSize) {
                        //check next video for owner's points
                        collectOwnersWithPoints(videoList, selectedList, newIndex, callback);
                    } else {
                        // otherwise return selected list
                        callback.onVideoList(selectedList);
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    callback.onVideoList(null);
                }
            });
        }
    }

    /**
     * Estimates server time once, then deletes from the database each watched entry older than the
     * remote config reset_watched_videos window in milliseconds. pickSharedVideo can offer those
     * videos again once the watched index is reloaded. Example: with a window of 86,400,000, an
     * entry stamped 90,000,000 ms before the estimate is deleted, while one stamped 1,000 ms
     * before stays.
     */
    public static void clearExpiredWatched() {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset");
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                long offset = snapshot.getValue(Long.class);
                long estimatedServerTimeMs = System.currentTimeMillis() + offset;

                Account account = AppState.currentAccount;

                // Check the watched videos, and if they should be deleted, create array of paths
                // to perform the deletions
                WatchedVideoIndex prefWatched = AppState.watchedVideoIndex;
                // Only the database is cleaned; the in-memory AppState.watchedVideoIndex keeps the
                // expired entries.
                if (prefWatched != null) {
                    Map<String, Long> watchedMap = prefWatched.watchedVideos;
                    List<String> keysToDelete = new ArrayList<>();
                    for (Map.Entry<String, Long> entry : watchedMap.entrySet()) {
                        String videoId = entry.getKey();
                        long databaseWatchedTime = entry.getValue();

                        // Remote config defaults are loaded lazily, just before an expiry
                        // comparison needs them.
                        if (RemoteConfigHelper.remoteConfig == null) {
                            RemoteConfigHelper.loadDefaults();
                        }
                        if (estimatedServerTimeMs - databaseWatchedTime >
                                RemoteConfigHelper.remoteConfig.getLong("reset_watched_videos", "configns:firebase")) {
                            // Requires AppState.currentAccount to be set whenever any entry has
                            // expired.
                            keysToDelete.add("/watchedVideos/" + account.firebaseId + "/" + videoId);
                        }
                    }
                    // Clean up expired keys
                    deleteKeys(keysToDelete);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Cancellation is only logged, and nothing is deleted.
                System.err.println("Listener was cancelled");
            }
        });
    }

    /**
     * Starts the delete and the account reload together without waiting for the delete to finish;
     * callback receives the reloaded account.
     */
    public static void removeChannel(final Account account, String channelId,
                                     final AccountCallback callback) {
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        DatabaseReference myRef = mDatabase.child("channels")
                .child(account.firebaseId).child(channelId);
        myRef.removeValue();

        // Load the user account and return it
        loadAccountByName(account.name, callback);
    }

    /**
     * Lowers starredCount by one in a transaction, then deletes the user's starred entry without
     * waiting, and reports true on every completion.
     */
    public static void unstarVideo(final Account account, final String videoId,
                                   final BooleanCallback callback) {

        DatabaseReference queryRef = FirebaseDatabase.getInstance()
                .getReference().child("videos").child(videoId).child("starredCount");
        queryRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer currentValue = mutableData.getValue(Integer.class);
                if (currentValue == null) {
                    mutableData.setValue(1);
                } else {
                    mutableData.setValue(currentValue - 1);
                }

                return Transaction.success(mutableData);
            }
            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
                DatabaseReference myRef = mDatabase.child("/starredVideos/" + account.
                        firebaseId + "/" + videoId);
                myRef.removeValue();
                callback.onResult(true);
            }
        });
    }

    /**
     * Counts one report on the video node, starting a missing counter at 1; pickSharedVideo
     * compares this count with max_video_report_count. The completion result is ignored.
     */
    public static void incrementReportCount(final String videoId) {
        DatabaseReference queryRef = FirebaseDatabase.getInstance()
                .getReference().child("videos").child(videoId).child("reportedCount");
        queryRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer currentValue = mutableData.getValue(Integer.class);
                if (currentValue == null) {
                    mutableData.setValue(1);
                } else {
                    mutableData.setValue(currentValue + 1);
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
            }
        });
    }

    /**
     * Finds videos by ownerFirebaseId and deletes them, together with the owner's watched, shared
     * and starred lists, in one atomic multi-path update. The per-user paths are put once per
     * video but, being map keys, collapse to single entries; with no videos the map is empty and
     * the owner's lists are left as they are.
     */
    public static void deleteVideosByOwner(final String ownerFirebaseId, final BooleanCallback callback) {

        DatabaseReference database = FirebaseDatabase.getInstance().getReference("videos");
        // An equality query on the owner's key, unlike loadOwnerVideos, which matches the owner's
        // name.
        Query query = database.orderByChild("ownerFirebaseId").equalTo(ownerFirebaseId);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Delete each video owned by the user along with the user's video lists.
                List<YouTubeVideo> list = new ArrayList<>();
                Map<String, Object> childUpdates = new HashMap<>();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    YouTubeVideo video = snapshot.getValue(YouTubeVideo.class);
                    list.add(video);
                    // Delete the videos entry for the youtube video
                    childUpdates.put(
                            "/videos/" + video.firebaseId, null);
                    // Delete watched videos
                    childUpdates.put(
                            "/watchedVideos/" + ownerFirebaseId, null);
                    // Delete shared videos
                    childUpdates.put(
                            "/sharedVideos/" + ownerFirebaseId, null);
                    // Delete starred videos
                    childUpdates.put(
                            "/starredVideos/" + ownerFirebaseId, null);
                }
                // Delete all of the videos at once
                FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates,
                        new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError,
                                                   DatabaseReference databaseReference) {
                                // callback may be null for callers that do not need the result.
                                if (callback != null) {
                                    callback.onResult(databaseError == null);
                                }
                            }
                        });
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled search reports false and deletes nothing.
                if (callback != null) callback.onResult(false);
            }
        });
    }

    /**
     * Overwrites reportedCount with 0 whatever it held, creating the field if absent; the
     * completion result is ignored.
     */
    public static void resetReportCount(String firebaseId) {
        DatabaseReference queryRef = FirebaseDatabase.getInstance()
                .getReference().child("videos").child(firebaseId).child("reportedCount");
        queryRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                mutableData.setValue(0);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
            }
        });
    }

}
