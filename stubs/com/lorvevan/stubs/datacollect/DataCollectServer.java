// Stand-in for the maker's data-collection server (a server that cannot be had here).
package com.lorvevan.stubs.datacollect;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's data-collection server, which the result screen sends each measurement
 * to (msp.dataCollect.data.DataCollectRepositoryImp). A tiny HTTP server on 127.0.0.1 that answers
 * every POST with 200 and keeps the bodies it received, in order. Point the app at it with the
 * system property gmate.datacollect.url set to {@link #url()}. Run alone:
 * java -cp target/classes com.lorvevan.stubs.datacollect.DataCollectServer [port]
 */
public class DataCollectServer {
    private final HttpServer server;
    private final List<String> received = new ArrayList<>();

    public DataCollectServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                boolean post = "POST".equals(exchange.getRequestMethod());
                if (post) {
                    synchronized (received) {
                        received.add(body.toString("UTF-8"));
                        received.notifyAll();
                    }
                }
                byte[] answer = (post ? "{\"result\":\"ok\"}" : "{\"result\":\"POST only\"}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(post ? 200 : 405, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        server.start();
    }

    /** The address to set as gmate.datacollect.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/datacollect";
    }

    /** The bodies received so far, oldest first. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits up to timeoutMs until at least count bodies have arrived; returns what has. */
    public List<String> awaitReceived(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (received.size() < count && System.currentTimeMillis() < end) {
                received.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        DataCollectServer s = new DataCollectServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("data-collection stand-in listening: " + s.url());
        System.out.println("received bodies are printed as they arrive");
        int shown = 0;
        while (true) {
            try {
                List<String> got = s.awaitReceived(shown + 1, 60000);
                for (; shown < got.size(); shown++) System.out.println(got.get(shown));
            } catch (InterruptedException e) {
                s.stop();
                return;
            }
        }
    }
}
