package com.mivorio.dev781143.app1014554;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's Shoutcast-style status page, /7.html beside the
 * stream, whose body is "current listeners,status,peak listeners,max listeners,unique listeners,
 * bitrate,song title". A page that cannot be read or parsed gives StreamInfo.empty() and an error.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

    private static final int TIMEOUT_MS = 10000;

    private final TrackInfoRequest.Listener listener;
    private String url;
    private int error;

    public StreamInfoTask(TrackInfoRequest.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];

        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            StreamInfo info = parse(read(page));

            if (info == StreamInfo.empty()) {
                error = TrackInfoRequest.ERROR_UNREADABLE;
            }

            return info;
        } catch (IOException e) {
            error = TrackInfoRequest.ERROR_UNREACHABLE;

            return StreamInfo.empty();
        }
    }

    /**
     * A failed request tells the listener its error, then hands over empty information.
     */
    @Override
    protected final void onPostExecute(StreamInfo info) {
        if (error != 0) {
            listener.onError(url, error);
        }

        listener.onTrackInfo(info);
    }

    private String read(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();

        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers answer the status page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + page);
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;

            while (!isCancelled() && ((count = in.read(buffer)) != -1)) {
                out.write(buffer, 0, count);
            }

            in.close();

            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static StreamInfo parse(String html) {
        // The song title may hold commas itself, so it takes the rest of the line.
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);

        if (fields.length < 6) {
            return StreamInfo.empty();
        }

        try {
            return new StreamInfo((fields.length == 7) ? fields[6].trim() : "",
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()));
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
    }
}
