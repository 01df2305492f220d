package com.belvotor.lagublackpinklengkap;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;

/**
 * Outcome codes of a live stream's 7.html lookup (ShoutcastMetadataTask) and the listener that
 * takes them (LiveTrackInfoListener records the stream URL on ERROR_BAD_URL and ERROR_BAD_FORMAT, so the
 * lookup is skipped next time).
 */
public final class TrackResolver {
    /** The 7.html address can't be built from the stream URL, or its host is unknown/unreachable. */
    public static final int ERROR_BAD_URL = -1;
    /** Any other I/O failure (timeout, refused connection, server error); worth a retry later. */
    public static final int ERROR_IO = -2;
    /** The server answered, but not with a 7.html page. */
    public static final int ERROR_BAD_FORMAT = -3;

    public interface Listener {
        void onTrackResolved(MediaTrack metadata);

        void onTrackError(String url, int code);
    }

    /**
     * Thrown when the server's answer is not a 7.html page.
     */
    public static class InvalidPageException extends IOException {
        public InvalidPageException(String message) {
            super(message);
        }
    }

    private TrackResolver() {
    }

    /**
     * Maps an error of ShoutcastMetadataTask to ERROR_BAD_URL, ERROR_BAD_FORMAT or ERROR_IO.
     */
    public static int getErrorCode(Exception ex) {
        if (ex instanceof InvalidPageException) {
            return ERROR_BAD_FORMAT;
        }
        if (ex instanceof MalformedURLException || ex instanceof UnknownHostException
                || ex instanceof NoRouteToHostException || ex instanceof IllegalArgumentException) {
            return ERROR_BAD_URL;
        }
        return ERROR_IO;
    }
}
