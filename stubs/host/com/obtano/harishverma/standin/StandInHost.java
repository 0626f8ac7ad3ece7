/*
 * Stand-in host: takes the place of the internet hosts the app's tracks come from, which can't be
 * had here. It serves on 127.0.0.1 only.
 */
package com.obtano.harishverma.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the files in stubs/host/files under /files/ (404 for any other path), a live stream at
 * /stream (a WAV header, then silence at 8000 bytes a second until the client goes) and that
 * stream's SHOUTCAST v1 status page /7.html. The page counts the stream connections open now, the
 * most ever open and the distinct client addresses open now; the song title is the system
 * property standin.song. The port is the system property standin.port (default 8765).
 */
public final class StandInHost
{
    static final int RATE = 8000;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE_KBPS = RATE * 8 / 1000;
    static final File FILES = new File("stubs/host/files");

    private static HttpServer server;
    private static ExecutorService executor;
    private static final Map<String, Integer> openByAddress = new HashMap<>();
    private static int current;
    private static int peak;

    private StandInHost()
    {
    }

    public static void main(String[] args) throws IOException
    {
        start();
        System.out.println("Stand-in host on http://127.0.0.1:" + port() + "/");
    }

    public static int port()
    {
        return Integer.parseInt(System.getProperty("standin.port", "8765"));
    }

    /** Starts serving; does nothing when already serving. */
    public static synchronized void start() throws IOException
    {
        if (server != null)
        {
            return;
        }

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in host");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", StandInHost::handle);
        server.start();
    }

    /** Stops serving, ends the open streams and clears the listener counts. */
    public static synchronized void stop()
    {
        if (server == null)
        {
            return;
        }

        server.stop(0);
        executor.shutdownNow();
        server = null;

        synchronized (openByAddress)
        {
            openByAddress.clear();
            current = 0;
            peak = 0;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        // Only plain names straight inside the files folder are served.
        File file = path.startsWith("/files/") && path.indexOf('/', 7) < 0 ? new File(FILES, path.substring(7)) : null;

        try
        {
            if (path.equals("/stream"))
            {
                stream(exchange);
            }
            else if (path.equals("/7.html"))
            {
                send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
            }
            else if (file != null && file.isFile())
            {
                send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
            }
            else
            {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private static String contentType(String name)
    {
        if (name.endsWith(".wav"))
        {
            return "audio/wav";
        }

        return name.endsWith(".xml") ? "application/rss+xml" : "text/html";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);

        if ("HEAD".equals(exchange.getRequestMethod()))
        {
            exchange.sendResponseHeaders(code, -1);
            return;
        }

        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    static String status()
    {
        synchronized (openByAddress)
        {
            // The second field, the stream status, is fixed at 1 here, while a SHOUTCAST v1 server
            // reports 0 there when no source is connected.
            return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + openByAddress.size()
                + "," + BITRATE_KBPS + "," + System.getProperty("standin.song", "Stand-in Radio - Test Tone")
                + "</body></html>";
        }
    }

    private static void stream(HttpExchange exchange)
    {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        count(address, 1);

        try
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // A SHOUTCAST server answers a listener with an ICY status line and compressed audio;
            // this host sends a plain HTTP response carrying uncompressed WAV.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(Integer.MAX_VALUE - 44));

            byte[] silence = new byte[RATE / 10];
            Arrays.fill(silence, (byte) 0x80);

            while (true)
            {
                out.write(silence);
                out.flush();
                Thread.sleep(100);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // The client went away or the host is stopping.
        }
        finally
        {
            count(address, -1);
        }
    }

    private static void count(String address, int change)
    {
        synchronized (openByAddress)
        {
            int open = openByAddress.getOrDefault(address, 0) + change;

            if (open > 0)
            {
                openByAddress.put(address, open);
            }
            else
            {
                openByAddress.remove(address);
            }

            current += change;
            peak = Math.max(peak, current);
        }
    }

    /** A 44-byte header of 8 kHz mono 8-bit PCM with the given data length. */
    private static byte[] wavHeader(int dataLength)
    {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        b.putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return b.array();
    }
}
