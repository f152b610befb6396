/*
 * Talks to the YouTube Data API: it checks whether an account has authorized the app, lists a
 * channel's public uploads, and searches videos or channels, returning pages that carry previous
 * and next tokens. Each operation runs in an AsyncTask: doInBackground makes the blocking calls,
 * and onPostExecute hands the result, or null on failure, to a callback on the UI thread. The
 * video paths stamp every YouTubeVideo with AppState.currentAccount, then make a second statistics
 * request and fill in view counts by position. The channel, video and search tasks are inner
 * classes, so they can only be created through a YouTubeClient instance.
 */
package com.dorlevia.viralmyvideo.data;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.dorlevia.viralmyvideo.models.ChannelPage;
import com.dorlevia.viralmyvideo.models.VideoPage;
import com.dorlevia.viralmyvideo.models.YouTubeVideo;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeScopes;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

// a utility class for interfacing with the YouTube API
public class YouTubeClient {

    static final String logTag = YouTubeClient.class.getSimpleName();

    // The system property vmv.youtube.rootUrl, when set, replaces the API's root URL.
    static YouTube.Builder rooted(YouTube.Builder builder) {
        // The same builder is returned whether or not the property is set, so the call can be
        // chained.
        String rootUrl = System.getProperty("vmv.youtube.rootUrl");
        return rootUrl == null ? builder : builder.setRootUrl(rootUrl);
    }

    // checks to see if the user has already authorized this app for accessing their account
    // if so, returns a null Intent
    // if not, returns an Intent with an ERROR_CODE extra: 1 means the Intent prompts the user
    // to authenticate their account, 0 and 2 mean the check failed
    private static Intent checkAuthorization(Context context, String username) {

        Intent authIntent = null;
        try {
            NetHttpTransport transport = new NetHttpTransport();
            JacksonFactory jsonFactory = new JacksonFactory();

            // Credential for the selected account with the force-SSL YouTube scope; token requests
            // retry with exponential backoff.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context,
                    Lists.newArrayList(YouTubeScopes.YOUTUBE_FORCE_SSL));
            credential.setBackOff(new ExponentialBackOff());
            credential.setSelectedAccountName(username);

            YouTube youtube = rooted(new YouTube.Builder(transport, jsonFactory, credential))
                    .setApplicationName("Viral My Video").build();

            // A minimal request for the user's own channel, limited to pageInfo. Its response is
            // thrown away: only whether it throws matters, and success leaves the Intent null.
            YouTube.Channels.List channelRequest = youtube.channels().list("contentDetails");
            channelRequest.setMine(true);
            channelRequest.setKey("YOUR_AUTH_API_KEY");
            channelRequest.setFields("pageInfo");
            channelRequest.execute();

        } catch (GoogleJsonResponseException ge) {
            ge.printStackTrace();
            authIntent = new Intent();
            Bundle extras = new Bundle();
            extras.putInt("ERROR_CODE", 0);
            authIntent.putExtras(extras);
        } catch (UserRecoverableAuthIOException authEx) {
            // The library's Intent opens the consent screen for the account. It may carry no
            // extras, so a new Bundle is made before code 1 is merged in.
            authIntent = authEx.getIntent();
            Bundle extras = authIntent.getExtras();
            if (extras == null) extras = new Bundle();
            extras.putInt("ERROR_CODE", 1);
            authIntent.putExtras(extras);
        } catch (Throwable t) {
            t.printStackTrace();
            authIntent = new Intent();
            Bundle extras = new Bundle();
            extras.putInt("ERROR_CODE", 2);
            authIntent.putExtras(extras);
        }

        return authIntent;
    }

    /**
     * Receives the outcome after AuthResultDispatcher decodes it. onRecoverable gets the Intent to
     * start so the user can grant access, and onFailure covers the other error codes.
     */
    public interface AuthResultListener {
        void onFailure();
        void onRecoverable(Intent intent);
    }

    /**
     * Static, unlike the other tasks, so it can run without a client instance. The raw AsyncTask
     * type means the result travels as Object and is cast back in onPostExecute.
     */
    public static final class AuthCheckTask extends AsyncTask {

        private Context context;
        private String accountName;
        private IntentCallback callback;

        public AuthCheckTask(Context context, String accountName, IntentCallback callback) {
            this.context = context;
            this.accountName = accountName;
            this.callback = callback;
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            return checkAuthorization(context, accountName);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Intent intent = (Intent)result;
            // A null result, meaning the account is authorized, is passed on as null.
            callback.onResult(intent);
        }
    }

    /**
     * Called on the UI thread with null when authorized, or with an Intent whose ERROR_CODE extra
     * says why not.
     */
    public interface IntentCallback {
        void onResult(Intent intent);
    }

    /**
     * Fetches one page of a channel's public uploads. The callback gets null when the channel
     * lookup or any request fails.
     */
    public final class ChannelVideosTask extends AsyncTask {

        private String channelId;
        private String pageToken;
        private VideoListCallback callback;

        public ChannelVideosTask(String channelId, String pageToken, VideoListCallback callback) {
            this.channelId = channelId;
            this.pageToken = pageToken;
            this.callback = callback;
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            return fetchChannelVideos(channelId, pageToken);
        }

        @Override
        protected final void onPostExecute(Object result) {
            VideoPage videoPage = (VideoPage)result;
            callback.onVideoList(videoPage);
        }
    }

    /**
     * Looks up the channel's uploads playlist and reads one page of up to 50 playlist items for
     * it. Public items become YouTubeVideo objects, and one statistics request for their ids then
     * fills in view counts. It returns null when the channel request yields no item list or when
     * any call throws.
     */
    private VideoPage fetchChannelVideos(String channelId, String pageToken) {

        try {
            // The empty initializer adds no credentials, so these requests are identified only by
            // the API key.
            YouTube youtube = rooted(new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest httpRequest) {
                }}))
                    .setApplicationName("Viral My Video").build();

            YouTube.Channels.List channelRequest = youtube.channels().list("contentDetails");
            channelRequest.setKey("YOUR_API_KEY");
            channelRequest.setId(channelId);
            channelRequest.setFields("items/contentDetails,nextPageToken,pageInfo");

            ChannelListResponse channelListResponse = channelRequest.execute();

            // the channels matching the requested id
            List<Channel> channelList = channelListResponse.getItems();

            // if the request succeeds and channels are obtained...
            if (channelList != null) {

                // create videopage to return after updating it after each fetch
                VideoPage videoPage = new VideoPage();

                List<YouTubeVideo> videoList = new ArrayList<>();
                List<String> videoIdList = new ArrayList<>();

                // Runs once per returned channel, and all kept videos from every channel go into
                // one list.
                for (int i = 0; i < channelList.size(); i++) {
                    Channel channel = channelList.get(i);
                    String uploadPlaylistId = channel.getContentDetails().getRelatedPlaylists().getUploads();

                    List<PlaylistItem> playlistItemList = new ArrayList<>();

                    YouTube.PlaylistItems.List playlistItemRequest = youtube.playlistItems().list("id,contentDetails,snippet,status");
                    playlistItemRequest.setKey("YOUR_API_KEY");
                    playlistItemRequest.setPlaylistId(uploadPlaylistId);

                    // A null or empty token fetches the first page.
                    if (pageToken != null && !pageToken.isEmpty())
                        playlistItemRequest.setPageToken(pageToken);

                    playlistItemRequest.setMaxResults(50L);
                    playlistItemRequest.setFields("items(contentDetails/videoId,id,snippet/title,snippet/publishedAt,snippet/thumbnails,snippet/channelTitle,status/privacyStatus),prevPageToken,nextPageToken,pageInfo");

                    PlaylistItemListResponse playlistItemResult = playlistItemRequest.execute();
                    playlistItemList.addAll(playlistItemResult.getItems());

                    // The tokens are overwritten for each channel, so with several channels the
                    // page keeps the last channel's tokens.
                    videoPage.prevPageToken = playlistItemResult.getPrevPageToken();
                    videoPage.nextPageToken = playlistItemResult.getNextPageToken();

                    for (PlaylistItem playlistItem : playlistItemList) {
                        String videoId = playlistItem.getContentDetails().getVideoId();
                        String title = playlistItem.getSnippet().getTitle();
                        String channelTitle = playlistItem.getSnippet().getChannelTitle();
                        String privacy = playlistItem.getStatus().getPrivacyStatus();

                        // Only public items are kept. The id list and the video list grow
                        // together, so index i refers to the same video in both.
                        if (privacy.equals("public")) {
                            videoIdList.add(videoId);
                            String thumbnailUrl = playlistItem.getSnippet().getThumbnails().getDefault().getUrl();

                            YouTubeVideo video = new YouTubeVideo();
                            video.id = videoId;
                            video.title = title;
                            video.channelTitle = channelTitle;
                            video.thumbnailUrl = thumbnailUrl;
                            // Needs AppState.currentAccount to be set; each kept video records
                            // that account as its owner.
                            video.owner = AppState.currentAccount.getName();
                            video.ownerFirebaseId = AppState.currentAccount.firebaseId;
                            videoList.add(video);
                        }
                    }
                }

                // With no public videos the statistics request is skipped, and the page goes back
                // with an empty list.
                if (videoList.size() > 0) {
                    StringBuilder ids = new StringBuilder();
                    // A comma is added only between ids, so a, b and c join as "a,b,c".
                    for (int i = 0; i < videoIdList.size(); i++) {
                        ids.append(videoIdList.get(i));
                        if (i < videoIdList.size() - 1)
                            ids.append(",");
                    }

                    YouTube.Videos.List videoRequest = youtube.videos().list("statistics");
                    videoRequest.setKey("YOUR_API_KEY");
                    videoRequest.setId(ids.toString());

                    VideoListResponse videoResponse = videoRequest.execute();
                    List<Video> videos = videoResponse.getItems();

                    // The i-th statistics item is written to the i-th kept video. The pairing
                    // holds only if the response lists the videos in the requested order and
                    // leaves none out.
                    for (int i = 0; i < videos.size(); i++) {
                        Video currentVideo = videos.get(i);
                        // The long count is cast to int, so counts above 2,147,483,647 wrap.
                        int viewCount = (int)currentVideo.getStatistics().getViewCount().longValue();
                        videoList.get(i).setYouTubeViews(viewCount);
                    }
                }

                videoPage.youTubeVideoList = videoList;

                return videoPage;
            }

        } catch (GoogleJsonResponseException e) {
            e.printStackTrace();
            System.err.println("There was a service error: " + e.getStatusCode() + " : " + e.getStatusMessage());

        } catch (UserRecoverableAuthIOException authEx) {
            // ignored; the caller receives null
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Runs one page of a video search. The callback gets null when the search fails.
     */
    public final class SearchVideosTask extends AsyncTask {

        private String query;
        private String pageToken;
        private VideoListCallback callback;

        public SearchVideosTask(String query, String pageToken, VideoListCallback callback) {
            this.query = query;
            this.pageToken = pageToken;
            this.callback = callback;
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            return searchVideos(query, pageToken);
        }

        @Override
        protected final void onPostExecute(Object result) {
            VideoPage videoPage = (VideoPage)result;
            callback.onVideoList(videoPage);
        }
    }

    /**
     * Makes blocking network calls, so it has to run off the main thread, as the task does. Page
     * tokens are copied from the search response before any filtering.
     */
    public final VideoPage searchVideos(String query, String pageToken) {
        try {
            YouTube youtube = rooted(new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest httpRequest) {
                }}))
                    .setApplicationName("Viral My Video").build();

            YouTube.Search.List search = youtube.search().list("id,snippet");
            search.setKey("YOUR_API_KEY");
            search.setQ(query);
            search.setType("video");

            if (pageToken != null && !pageToken.isEmpty())
                search.setPageToken(pageToken);

            // liveBroadcastContent is requested because the loop below filters on it.
            search.setFields("items(id/kind,id/videoId,snippet/title,snippet/channelTitle,snippet/channelId,snippet/thumbnails/default/url,snippet/liveBroadcastContent),nextPageToken,prevPageToken");
            search.setMaxResults(50L);

            SearchListResponse searchListResponse = search.execute();
            List<SearchResult> searchResultList = searchListResponse.getItems();

            // create videopage to return after updating it after each fetch
            VideoPage videoPage = new VideoPage();
            videoPage.prevPageToken = searchListResponse.getPrevPageToken();
            videoPage.nextPageToken = searchListResponse.getNextPageToken();

            StringBuilder ids = new StringBuilder();
            List<YouTubeVideo> videoList = new ArrayList<>();

            for (SearchResult searchResult : searchResultList) {
                String broadcastType = searchResult.getSnippet().getLiveBroadcastContent();

                // Only results whose liveBroadcastContent is "none" are kept, which drops live and
                // upcoming broadcasts. Kept results get a trailing comma each, and the last comma
                // is cut off below.
                if (broadcastType.equals("none")) {
                    String videoId = searchResult.getId().getVideoId();
                    ids.append(videoId).append(",");
                    YouTubeVideo video = new YouTubeVideo();
                    video.setTitle(searchResult.getSnippet().getTitle());
                    video.setChannelTitle(searchResult.getSnippet().getChannelTitle());
                    video.setChannelId(searchResult.getSnippet().getChannelId());
                    video.setOwner(AppState.currentAccount.getName());
                    video.setThumbnailUrl(searchResult.getSnippet().getThumbnails().getDefault().getUrl());
                    video.ownerFirebaseId = AppState.currentAccount.firebaseId;
                    video.setId(videoId);
                    videoList.add(video);
                }
            }

            YouTube.Videos.List videoRequest = youtube.videos().list("statistics");
            videoRequest.setKey("YOUR_API_KEY");
            String idString = ids.toString();
            // With no kept results there is nothing to count: the page is returned empty, with its
            // tokens.
            if (idString.isEmpty()) {
                videoPage.youTubeVideoList = videoList;
                return videoPage;
            }
            // Drops the last comma: "a,b," becomes "a,b".
            videoRequest.setId(idString.substring(0, idString.length()-1));

            VideoListResponse videoResponse = videoRequest.execute();
            List<com.google.api.services.youtube.model.Video> videos = videoResponse.getItems();

            // The same pairing by position as the channel path: the i-th statistics item updates
            // the i-th kept video.
            for (int i = 0; i < videos.size(); i++) {
                com.google.api.services.youtube.model.Video currentVideo = videos.get(i);
                // The count is narrowed from long to int, so values above the int range wrap.
                int viewCount = (int)currentVideo.getStatistics().getViewCount().longValue();
                videoList.get(i).setYouTubeViews(viewCount);
            }

            videoPage.youTubeVideoList = videoList;
            return videoPage;

        } catch (GoogleJsonResponseException e) {
            e.printStackTrace();
            System.err.println("There was a service error: " + e.getStatusCode() + " : " + e.getStatusMessage());
        } catch (UserRecoverableAuthIOException authEx) {
            // ignored; the caller receives null
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Runs one page of a channel search. The callback gets null when the search fails.
     */
    public final class SearchChannelsTask extends AsyncTask {

        private String query;
        private ChannelListCallback callback;
        private String pageToken;

        public SearchChannelsTask(String query, String pageToken, ChannelListCallback callback) {
            this.query = query;
            this.callback = callback;
            this.pageToken = pageToken;
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            return searchChannels(query, pageToken);
        }

        @Override
        protected final void onPostExecute(Object result) {
            ChannelPage channelPage = (ChannelPage)result;
            callback.onChannelList(channelPage);
        }
    }

    /**
     * Makes a single search request of type channel, so each result carries a channel id. Each
     * result becomes a Channel model with its id, title and default thumbnail. No statistics
     * request is made, and on any exception it returns null.
     */
    private ChannelPage searchChannels(String query, String pageToken) {
        try {
            YouTube youtube = rooted(new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest httpRequest) {
                }}))
                    .setApplicationName("Viral My Video").build();

            YouTube.Search.List search = youtube.search().list("id,snippet");
            search.setKey("YOUR_API_KEY");
            search.setQ(query);
            search.setType("channel");

            if (pageToken != null && !pageToken.isEmpty())
                search.setPageToken(pageToken);

            search.setFields("items(id,snippet/channelTitle,snippet/thumbnails/default/url),nextPageToken,prevPageToken");
            search.setMaxResults(50L);

            SearchListResponse searchListResponse = search.execute();
            List<SearchResult> searchResultList = searchListResponse.getItems();

            // create the channel page to return
            ChannelPage channelPage = new ChannelPage();
            channelPage.prevPageToken = searchListResponse.getPrevPageToken();
            channelPage.nextPageToken = searchListResponse.getNextPageToken();

            List<com.dorlevia.viralmyvideo.models.Channel> channelList = new ArrayList<>();

            for (SearchResult searchResult : searchResultList) {
                com.dorlevia.viralmyvideo.models.Channel channel = new com.dorlevia.viralmyvideo.models.Channel();
                channel.setId(searchResult.getId().getChannelId());
                channel.setChannelTitle(searchResult.getSnippet().getChannelTitle());
                channel.setThumbnailUrl(searchResult.getSnippet().getThumbnails().getDefault().getUrl());
                channelList.add(channel);
            }

            channelPage.channelList = channelList;
            return channelPage;

        } catch (GoogleJsonResponseException e) {
            e.printStackTrace();
            System.err.println("There was a service error: " + e.getStatusCode() + " : " + e.getStatusMessage());
        } catch (UserRecoverableAuthIOException authEx) {
            // ignored; the caller receives null
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Called on the UI thread with a page, or with null when the request failed.
     */
    public interface VideoListCallback {
        void onVideoList(VideoPage videoPage);
    }

    /**
     * Called on the UI thread with a channel page, or with null when the search failed.
     */
    public interface ChannelListCallback {
        void onChannelList(ChannelPage channelPage);
    }
}
