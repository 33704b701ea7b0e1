/*
 * Loops one audio file to every HTTP client in paced chunks and answers /7.html with a statistics
 * line, with an accept thread handing each socket to its own worker and a shared listener set
 * driving both the full check and the counts.
 */
package shoutcast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a SHOUTcast radio server, for the app's live streams on this machine (the real
 * server software is not part of the app). It streams one audio file in a loop over HTTP with ICY
 * headers, at its bit rate, and serves its listener statistics at /7.html, counted from its open
 * stream connections. It listens on loopback only.
 *
 * java stubs/shoutcast/ShoutcastServer.java [--port 8000] --file sound.wav [--title T] [--max 32] [--bitrate 128]
 */
public final class ShoutcastServer {
    private final ServerSocket server;
    private final byte[] audio;
    private final String contentType;
    private final String title;
    private final int maxListeners;
    private final int bitrate;
    private final Set<Socket> listeners = ConcurrentHashMap.newKeySet();
    private volatile int peakListeners;

    public ShoutcastServer(int port, byte[] audio, String contentType, String title, int maxListeners, int bitrate) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.audio = audio;
        this.contentType = contentType;
        this.title = title;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public ShoutcastServer start() {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Thread worker = new Thread(() -> serve(client), "shoutcast-client");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "shoutcast-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
        for (Socket listener : listeners) {
            listener.close();
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            // Request headers are read and dropped, so a client asking with Icy-MetaData gets no
            // icy-metaint header or inline title blocks, unlike a real SHOUTcast server, which
            // interleaves metadata when asked.
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                // the headers tell nothing this server needs
            }
            String path = request == null ? "" : request.split(" ")[Math.min(1, request.split(" ").length - 1)];
            OutputStream out = socket.getOutputStream();
            if (path.startsWith("/7.html")) {
                byte[] page = statistics().getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + page.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(page);
            } else if (listeners.size() >= maxListeners) {
                out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                stream(socket, out);
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private void stream(Socket socket, OutputStream out) throws IOException {
        listeners.add(socket);
        peakListeners = Math.max(peakListeners, listeners.size());
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "\r\nicy-name: " + title + "\r\nicy-br: " + bitrate
                    + "\r\nicy-pub: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
            for (int offset = 0; ; offset = (offset + chunk) % audio.length) {
                out.write(audio, offset, Math.min(chunk, audio.length - offset));
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            listeners.remove(socket);
        }
    }

    /** The SHOUTcast 7.html body: current,status,peak,max,unique,bitrate,title. */
    String statistics() {
        Set<InetAddress> unique = new HashSet<>();
        for (Socket listener : listeners) {
            unique.add(listener.getInetAddress());
        }
        // The status field is always 1 here, while a real SHOUTcast server reports 0 when no
        // source is connected.
        return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + listeners.size() + ",1," + peakListeners + ","
                + maxListeners + "," + unique.size() + "," + bitrate + "," + title + "</body></html>";
    }

    public static void main(String[] args) throws Exception {
        int port = 8000;
        String file = null;
        String title = "Yope Live";
        int max = 32;
        int bitrate = 128;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--file": file = args[i + 1]; break;
                case "--title": title = args[i + 1]; break;
                case "--max": max = Integer.parseInt(args[i + 1]); break;
                case "--bitrate": bitrate = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (file == null) {
            throw new IllegalArgumentException("--file names the audio file to stream");
        }
        String type = file.endsWith(".mp3") ? "audio/mpeg" : file.endsWith(".ogg") ? "audio/ogg" : "audio/wav";
        ShoutcastServer server = new ShoutcastServer(port, Files.readAllBytes(Paths.get(file)), type, title, max, bitrate).start();
        System.out.println("Streaming " + file + " at http://127.0.0.1:" + server.getPort() + "/stream; statistics at /7.html");
        Thread.currentThread().join();
    }
}
