package com.mivorio.dev781143.app1014554;

/**
 * A request for a live stream's information, answered on the main thread.
 */
public final class TrackInfoRequest {

    /**
     * The status page could not be read.
     */
    public static final int ERROR_UNREACHABLE = -1;
    /**
     * The status page was not in the expected format.
     */
    public static final int ERROR_UNREADABLE = -3;

    public interface Listener {
        void onTrackInfo(StreamInfo info);

        /**
         * Told before onTrackInfo when the request failed: the stream's URL and the error code.
         */
        void onError(String text, int code);
    }

    private TrackInfoRequest() {
    }
}
