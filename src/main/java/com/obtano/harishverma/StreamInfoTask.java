/*
 * A background task. doInBackground builds the status-page URL from the stream's own protocol,
 * host and port, reads the whole page and hands its text to parse; onPostExecute gives the result
 * to the Listener on the UI thread. Every failure (a status other than 200, an I/O error or a body
 * that won't parse) ends in the shared empty() instance, so listeners test for it by identity.
 */
package com.obtano.harishverma;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTCAST status page, "7.html" at the root of the stream's server, whose
 * body is "CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE" (the song title may hold
 * commas). Delivers StreamMetadata.empty() when the page can't be read or parsed.
 */
class StreamInfoTask extends TrackInfoTask<String, StreamMetadata>
{
    /**
     * Receives the stream's status on the UI thread.
     */
    interface Listener
    {
        void onStreamInfo(StreamMetadata metadata);
    }

    private static final int TIMEOUT_MS = 15000;

    private final Listener listener;

    StreamInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris)
    {
        HttpURLConnection connection = null;

        try
        {
            URL stream = new URL(uris[0]);
            connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(),
                stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A SHOUTCAST v1 server answers the page only to a browser; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return StreamMetadata.empty();
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;

            // Checks for cancellation before every read, so a cancelled task stops pulling the
            // page.
            while (!isCancelled() && (count = in.read(buffer)) != -1)
            {
                page.write(buffer, 0, count);
            }

            in.close();
            // ISO-8859-1 maps every byte to a character, so no byte sequence makes the decoding
            // fail.
            return parse(page.toString("ISO-8859-1"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return StreamMetadata.empty();
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata)
    {
        listener.onStreamInfo(metadata);
    }

    /**
     * Parses the status page's body: six numbers, then the song title (the rest, commas and all,
     * with its HTML entities decoded). Anything else gives StreamMetadata.empty().
     */
    static StreamMetadata parse(String page)
    {
        // The greedy patterns drop everything up to the last <body ...> tag and everything from
        // the first </body> on; a page without those tags passes through unchanged. For example,
        // "<html><body>12,1,40,100,9,128,Song</body></html>" leaves "12,1,40,100,9,128,Song".
        String body = page.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "");
        // The limit of 7 keeps later commas in the title: "12,1,40,100,9,128,A, B" gives the title
        // "A, B". A body with fewer than six commas fails the length check below.
        String[] fields = body.split(",", 7);

        if (fields.length != 7)
        {
            return StreamMetadata.empty();
        }

        try
        {
            // Fields go in page order, which is also the constructor's parameter order: current
            // listeners first, then status.
            return new StreamMetadata(number(fields[0]), number(fields[1]), number(fields[2]),
                number(fields[3]), number(fields[4]), number(fields[5]),
                Html.fromHtml(fields[6]).toString().trim());
        }
        catch (NumberFormatException e)
        {
            return StreamMetadata.empty();
        }
    }

    private static int number(String field)
    {
        // Trimming means whitespace or a newline around a number doesn't make parseInt throw; a
        // non-number still throws NumberFormatException, which parse catches.
        return Integer.parseInt(field.trim());
    }
}
