package com.mivorio.dev781143.app1014554;

/**
 * What a stream's server or a file's tags tell about a track: the song's title and, for a live
 * stream, whether it is on the air, its listeners and its bitrate in kbps.
 */
public final class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo("", 0, 0, 0, 0, 0, 0);

    /**
     * Non-zero while the stream is on the air.
     */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String title;

    public StreamInfo(String title, int online, int currentListeners, int uniqueListeners,
                      int peakListeners, int maxListeners, int bitrate) {
        this.title = (title != null) ? title : "";
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /**
     * The one instance that stands for no information.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * The song's title, "" when there is none.
     */
    public String title() {
        return title;
    }
}
