/*
 * Fetches the "/7.html" status page from the host and port of a live stream's uri, decodes the
 * body as UTF-8 and passes it to StreamInfo.parse. A non-200 reply or any exception gives
 * StreamInfo.none() instead. The result goes to the callback on the UI thread, together with the
 * uri.
 */
package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a live stream's status page from its server (execute with the stream's uri). */
public class MetadataFetchTask extends BackgroundTask<String, StreamInfo> {
    public interface MetadataFetchCallback {
        void onMetadataFetched(String uri, StreamInfo streamInfo);
    }

    private final MetadataFetchCallback callback;
    private String uri;

    public MetadataFetchTask(MetadataFetchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        // Stored in a field because onPostExecute receives only the result.
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // Five seconds each for connect and read, so an unresponsive server ends the task
            // instead of holding it.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // SHOUTcast servers answer 7.html only to browser agents; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return StreamInfo.none();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
            }
            return StreamInfo.parse(body.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return StreamInfo.none();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        callback.onMetadataFetched(uri, info);
    }
}
