/*
 * STUB: a small stand-in, on loopback, for the remote hosts the app talks to: a web server with audio files
 * and a Shoutcast server with a live stream. Written on the JDK's com.sun.net.httpserver.
 *
 *   GET|HEAD /audio/<file>[?chunkDelay=ms]  a file of the audio folder, with its audio/* type and length;
 *                                           chunkDelay sends it slowly, 1 KiB per delay
 *   GET      /page.html                     an HTML page
 *   GET      /live                          a live stream: audio/mpeg until the listener hangs up
 *   GET      /7.html                        the live stream's figures in Shoutcast's comma-separated form:
 *                                           current listeners, stream status, peak listeners, max listeners,
 *                                           unique listeners, bitrate, song title; like Shoutcast, only to a
 *                                           browser's User-Agent (Mozilla), else 403
 *
 * Start: java -cp target/test-classes audiohost.AudioHostServer <port> [audio folder]
 */
package audiohost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class AudioHostServer {

    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 128;
    public static final String SONG_TITLE = "Silent placeholder, live";

    private final HttpServer server;
    private final File audioFolder;
    private final Set<String> listenerAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    public AudioHostServer(int port, File audioFolder) throws IOException {
        this.audioFolder = audioFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/audio/", this::serveAudio);
        server.createContext("/page.html", exchange -> send(exchange, "text/html",
                "<html><body><p>Not audio.</p></body></html>".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/live", this::serveLive);
        server.createContext("/7.html", exchange -> {
            final String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            if(agent == null || !agent.contains("Mozilla")) {
                exchange.sendResponseHeaders(403, -1);
                exchange.close();
                return;
            }
            send(exchange, "text/html", liveStatus().getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address of a path on this server. */
    public String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void serveAudio(HttpExchange exchange) throws IOException {
        final String name = exchange.getRequestURI().getPath().substring("/audio/".length());
        final File file = new File(audioFolder, name);
        if(name.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        final String query = exchange.getRequestURI().getQuery();
        final long chunkDelay = (query != null && query.startsWith("chunkDelay=")) ? Long.parseLong(query.substring(11)) : 0;
        final byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", audioType(name));
        if("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try(OutputStream out = exchange.getResponseBody()) {
            for(int offset = 0; offset < bytes.length; offset += 1024) {
                out.write(bytes, offset, Math.min(1024, bytes.length - offset));
                out.flush();
                pause(chunkDelay);
            }
        } catch(IOException e) {
            // the client hung up
        }
    }

    private static String audioType(String name) {
        if(name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if(name.endsWith(".ogg")) {
            return "audio/ogg";
        }
        return "audio/wav";
    }

    private void serveLive(HttpExchange exchange) throws IOException {
        synchronized(this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        exchange.sendResponseHeaders(200, 0);
        try(OutputStream out = exchange.getResponseBody()) {
            final byte[] silence = new byte[BITRATE * 1000 / 8 / 10];
            while(true) {
                out.write(silence);
                out.flush();
                pause(100);
            }
        } catch(IOException e) {
            // the listener hung up
        } finally {
            synchronized(this) {
                currentListeners--;
            }
        }
    }

    /** The 7.html body, from the live stream's state now. */
    synchronized String liveStatus() {
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + listenerAddresses.size() + "," + BITRATE + "," + SONG_TITLE + "</body></html>";
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try(OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void pause(long millis) {
        if(millis > 0) {
            try {
                Thread.sleep(millis);
            } catch(InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        final int port = Integer.parseInt(args[0]);
        final File folder = new File(args.length > 1 ? args[1] : "src/main/assets/Audioplayer_1581370079_4c52105340/playlist_0");
        final AudioHostServer server = new AudioHostServer(port, folder);
        System.out.println("audio host on " + server.url("/") + ", serving " + folder);
    }
}
