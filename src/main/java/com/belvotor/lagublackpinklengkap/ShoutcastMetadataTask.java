package com.belvotor.lagublackpinklengkap;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's listener info from its server's 7.html page (SHOUTcast and Icecast
 * serve it at the root of the stream's host and port). The page body is
 * "current,status,peak,max,unique,bitrate,title", the title may itself hold commas.
 * execute(streamUrl); the callback gets the stream URL back.
 */
public class ShoutcastMetadataTask extends TrackInfoTask<String> {
    public interface Callback extends MetadataTaskCallback {
    }

    private static final int TIMEOUT_MS = 15000;
    // SHOUTcast v1 servers send the stream itself instead of 7.html unless the agent says Mozilla.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public ShoutcastMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected MediaTrack load(String streamUrl) throws Exception {
        url = streamUrl;
        return fetch(streamUrl);
    }

    /**
     * Downloads and parses the 7.html page of the stream's server.
     */
    static MediaTrack fetch(String streamUrl) throws IOException {
        URL pageUrl = getPageUrl(streamUrl);
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept", "text/html,*/*");
            int code = connection.getResponseCode();
            if (code >= 400 && code < 500) {
                throw new TrackResolver.InvalidPageException("No 7.html at " + pageUrl + " (HTTP " + code + ")");
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + pageUrl);
            }
            String page = readPage(connection);
            return parse(page);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * scheme://host[:port]/7.html of the stream URL.
     */
    static URL getPageUrl(String streamUrl) throws MalformedURLException {
        URL stream = new URL(streamUrl);
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            return new String(Playlist.readAll(in), "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Parses the page into a MediaTrack; anything else than the seven fields inside the body is an
     * InvalidPageException.
     */
    static MediaTrack parse(String page) throws TrackResolver.InvalidPageException {
        Matcher matcher = BODY.matcher(page);
        if (!matcher.find()) {
            throw new TrackResolver.InvalidPageException("No body in 7.html page");
        }
        String body = matcher.group(1).trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 6) {
            throw new TrackResolver.InvalidPageException("Not a 7.html answer: " + body);
        }
        MediaTrack track = new MediaTrack();
        try {
            track.currentListeners = Integer.parseInt(fields[0].trim());
            track.online = Integer.parseInt(fields[1].trim());
            track.peakListeners = Integer.parseInt(fields[2].trim());
            track.maxListeners = Integer.parseInt(fields[3].trim());
            track.totalListeners = Integer.parseInt(fields[4].trim());
            track.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            throw new TrackResolver.InvalidPageException("Not a 7.html answer: " + body);
        }
        track.title = fields.length > 6 ? unescape(fields[6].trim()) : "";
        return track;
    }

    private static String unescape(String text) {
        if (text.indexOf('&') < 0) return text;
        return text.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
