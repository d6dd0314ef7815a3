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
 * bitrate,song title". A page that cannot be read or parsed gives StreamInfo.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MS = 10000;

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

            return parse(read(page));
        } catch (IOException e) {
            return StreamInfo.empty();
        }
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
