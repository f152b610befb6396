// Stands in for the YouTube Data API v3 server: search, channels, playlistItems and videos, answered from youtube-data.json.
package com.google.api.services.youtube.stub;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonErrorContainer;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Key;
import com.google.api.services.youtube.model.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * An HTTP server on 127.0.0.1 under /youtube/v3/, with thumbnails under /thumbnails/ID.png.
 * Page tokens are "P" and the offset of the page's first item.
 */
public final class YouTubeServer {

    public static class Data { @Key public List<Ch> channels; }
    public static class Ch { @Key public String id, title, owner; @Key public List<Vid> videos; }
    public static class Vid { @Key public String id, title, privacy = "public", live = "none"; @Key public long views; }

    static final class Fail extends RuntimeException {
        final int code; final String reason;
        Fail(int code, String reason, String message) { super(message); this.code = code; this.reason = reason; }
    }

    static final JacksonFactory JSON = new JacksonFactory();
    static Data data;
    static String rootUrl;

    /** Starts the server once, on a free port, and returns its root URL: "http://127.0.0.1:PORT/". */
    public static synchronized String start() throws IOException {
        if (rootUrl == null) {
            data = JSON.createJsonParser(YouTubeServer.class.getResourceAsStream("youtube-data.json")).parseAndClose(Data.class);
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", YouTubeServer::handle);
            server.start();
            rootUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        return rootUrl;
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        byte[] body;
        String type = "application/json; charset=UTF-8";
        try {
            if (path.startsWith("/thumbnails/") && path.endsWith(".png")) {
                body = png(path.substring(12, path.length() - 4));
                type = "image/png";
            } else {
                body = JSON.toByteArray(answer(path, params(exchange.getRequestURI().getRawQuery()),
                        exchange.getRequestHeaders().getFirst("Authorization")));
            }
        } catch (Fail f) {
            GoogleJsonError.ErrorInfo info = new GoogleJsonError.ErrorInfo()
                    .set("domain", "youtube.api").set("reason", f.reason).set("message", f.getMessage());
            GoogleJsonError error = new GoogleJsonError().set("errors", Collections.singletonList(info))
                    .set("code", f.code).set("message", f.getMessage());
            body = JSON.toByteArray(new GoogleJsonErrorContainer().set("error", error));
            code = f.code;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> params(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query != null) for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    /**
     * The real API rejects a request that has no API key or OAuth token and requires the part
     * parameter; this stub checks neither, and reads a token only for mine=true.
     */
    static GenericJson answer(String path, Map<String, String> p, String auth) {
        switch (path) {
            case "/youtube/v3/search": return search(p);
            case "/youtube/v3/channels": return channels(p, auth);
            case "/youtube/v3/playlistItems": return playlistItems(p);
            case "/youtube/v3/videos": return videos(p);
            default: throw new Fail(404, "notFound", "Not Found");
        }
    }

    static SearchListResponse search(Map<String, String> p) {
        // Titles match by case-insensitive substring, and hits come in data-file order, each
        // channel ahead of its videos; the real search ranks by relevance and looks beyond titles.
        String q = p.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        String types = p.getOrDefault("type", "video,channel");
        List<SearchResult> hits = new ArrayList<>();
        for (Ch c : data.channels) {
            if (types.contains("channel") && c.title.toLowerCase(Locale.ROOT).contains(q))
                hits.add(new SearchResult().setKind("youtube#searchResult")
                        .setId(new ResourceId().setKind("youtube#channel").setChannelId(c.id))
                        .setSnippet(new SearchResultSnippet().setTitle(c.title).setChannelTitle(c.title)
                                .setChannelId(c.id).setThumbnails(thumbnails(c.id)).setLiveBroadcastContent("none")));
            if (types.contains("video")) for (Vid v : c.videos) {
                if (v.privacy.equals("public") && v.title.toLowerCase(Locale.ROOT).contains(q))
                    hits.add(new SearchResult().setKind("youtube#searchResult")
                            .setId(new ResourceId().setKind("youtube#video").setVideoId(v.id))
                            .setSnippet(new SearchResultSnippet().setTitle(v.title).setChannelTitle(c.title)
                                    .setChannelId(c.id).setThumbnails(thumbnails(v.id)).setLiveBroadcastContent(v.live)));
            }
        }
        return page(new SearchListResponse().setKind("youtube#searchListResponse"), hits, p);
    }

    /** By id (comma-separated), or with mine=true the channels owned by the account that the bearer token was issued to. */
    static ChannelListResponse channels(Map<String, String> p, String auth) {
        List<Channel> items = new ArrayList<>();
        if ("true".equals(p.get("mine"))) {
            if (auth == null || !auth.startsWith("Bearer ")) throw new Fail(401, "required", "Login Required.");
            // The account is the token's text before the first colon, the form that the stub
            // GoogleAuthUtil issues; real tokens are opaque and checked by the service.
            String account = auth.substring(7).split(":")[0];
            for (Ch c : data.channels) if (account.equals(c.owner)) items.add(channel(c));
        } else if (p.containsKey("id")) {
            for (String id : p.get("id").split(",")) for (Ch c : data.channels) if (c.id.equals(id)) items.add(channel(c));
        } else {
            throw new Fail(400, "missingRequiredParameter", "No filter selected. Expected one of: id, mine.");
        }
        return new ChannelListResponse().setKind("youtube#channelListResponse").setItems(items)
                .setPageInfo(new PageInfo().setTotalResults(items.size()).setResultsPerPage(items.size()));
    }

    static Channel channel(Ch c) {
        return new Channel().setKind("youtube#channel").setId(c.id)
                .setSnippet(new ChannelSnippet().setTitle(c.title).setThumbnails(thumbnails(c.id)))
                .setContentDetails(new ChannelContentDetails().setRelatedPlaylists(
                        new ChannelContentDetails.RelatedPlaylists().setUploads(uploads(c))));
    }

    static String uploads(Ch c) {
        return "UU" + c.id.substring(2);
    }

    /** The uploads playlist of a channel, private and unlisted items included. */
    static PlaylistItemListResponse playlistItems(Map<String, String> p) {
        String playlistId = p.get("playlistId");
        if (playlistId == null) throw new Fail(400, "missingRequiredParameter", "No filter selected. Expected one of: playlistId, id.");
        for (Ch c : data.channels) {
            if (!uploads(c).equals(playlistId)) continue;
            List<PlaylistItem> items = new ArrayList<>();
            for (Vid v : c.videos)
                items.add(new PlaylistItem().setKind("youtube#playlistItem").setId(playlistId + "." + v.id)
                        .setContentDetails(new PlaylistItemContentDetails().setVideoId(v.id))
                        .setSnippet(new PlaylistItemSnippet().setTitle(v.title).setChannelTitle(c.title).setChannelId(c.id)
                                .setPlaylistId(playlistId).setPosition((long) items.size()).setThumbnails(thumbnails(v.id))
                                .setResourceId(new ResourceId().setKind("youtube#video").setVideoId(v.id)))
                        .setStatus(new PlaylistItemStatus().setPrivacyStatus(v.privacy)));
            return page(new PlaylistItemListResponse().setKind("youtube#playlistItemListResponse"), items, p);
        }
        throw new Fail(404, "playlistNotFound", "The playlist identified with the request's playlistId parameter cannot be found.");
    }

    /** Videos in the order asked; unknown and private ids are left out. */
    static VideoListResponse videos(Map<String, String> p) {
        if (p.get("id") == null) throw new Fail(400, "missingRequiredParameter", "No filter selected. Expected one of: id.");
        List<Video> items = new ArrayList<>();
        // The part parameter is ignored and each video carries only its view count, whereas the
        // real API returns the parts asked for.
        for (String id : p.get("id").split(","))
            for (Ch c : data.channels) for (Vid v : c.videos)
                if (v.id.equals(id) && !v.privacy.equals("private"))
                    items.add(new Video().setKind("youtube#video").setId(v.id)
                            .setStatistics(new VideoStatistics().setViewCount(BigInteger.valueOf(v.views))));
        return new VideoListResponse().setKind("youtube#videoListResponse").setItems(items)
                .setPageInfo(new PageInfo().setTotalResults(items.size()).setResultsPerPage(items.size()));
    }

    /** Puts the page that pageToken and maxResults (default 5, at most 50) select into the response. */
    static <T extends GenericJson> T page(T response, List<?> all, Map<String, String> p) {
        String maxResults = p.getOrDefault("maxResults", "5"), token = p.getOrDefault("pageToken", "P0");
        if (!maxResults.matches("\\d{1,2}") || Integer.parseInt(maxResults) > 50)
            throw new Fail(400, "invalidParameter", "Invalid value for parameter maxResults.");
        if (!token.matches("P\\d{1,9}") || Integer.parseInt(token.substring(1)) > all.size())
            throw new Fail(400, "invalidPageToken", "The request specifies an invalid page token.");
        int max = Integer.parseInt(maxResults), from = Integer.parseInt(token.substring(1));
        int to = Math.min(all.size(), from + max);
        response.set("items", new ArrayList<>(all.subList(from, to)));
        response.set("pageInfo", new PageInfo().setTotalResults(all.size()).setResultsPerPage(max));
        if (to < all.size()) response.set("nextPageToken", "P" + to);
        if (from > 0) response.set("prevPageToken", "P" + Math.max(0, from - max));
        return response;
    }

    static ThumbnailDetails thumbnails(String id) {
        // Real default thumbnails are 120x90 images on YouTube's image host; these are 16x9 PNGs
        // served by this same server, so start() must have set rootUrl first.
        return new ThumbnailDetails().setDefault(new Thumbnail().setUrl(rootUrl + "thumbnails/" + id + ".png").setWidth(16L).setHeight(9L));
    }

    /** A 16x9 PNG in one colour taken from the id, for the ids of the data file only. */
    static byte[] png(String id) throws IOException {
        boolean known = false;
        for (Ch c : data.channels) {
            known |= c.id.equals(id);
            for (Vid v : c.videos) known |= v.id.equals(id);
        }
        if (!known) throw new Fail(404, "notFound", "Not Found");
        BufferedImage image = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 9; y++) image.setRGB(x, y, id.hashCode() & 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
