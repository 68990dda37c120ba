/*
 * Stand-in for the call backend (stubs/), not the real server: a small working replacement for the
 * one endpoint that the app calls, POST /calls/{id}/acknowledge-with-token with body
 * {"token": "..."}. It holds the calls raised and their ack tokens; the right token answers 200
 * and is logged as the acknowledgement, a wrong token 403, an unknown call 404. It listens on 127.0.0.1.
 *
 * Alone: java stubs/callbackend/CallBackendStub.java PORT [CALL_ID=TOKEN ...]
 */
package callbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CallBackendStub {

    private static final Pattern PATH = Pattern.compile("/calls/([^/]+)/acknowledge-with-token");
    private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]*)\"");

    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<String> log = new ArrayList<>();
    private int port;
    private HttpServer server;

    /** Listens on 127.0.0.1 at the port, or at a free one for 0. */
    public CallBackendStub(int port) throws IOException {
        this.port = port;
        start();
    }

    /** Listens again, on the same port, after stop(); the calls are kept. */
    public synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = server.getAddress().getPort();
        server.createContext("/calls/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    public int port() {
        return port;
    }

    /** The backend's part when a call is raised: the call and the token its alert carries. */
    public void register(String callId, String token) {
        tokens.put(callId, token);
    }

    /** What it received and answered since the last call, a line each. */
    public List<String> drainLog() {
        synchronized (log) {
            List<String> out = new ArrayList<>(log);
            log.clear();
            return out;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher path = PATH.matcher(ex.getRequestURI().getPath());
        Matcher token = TOKEN.matcher(body);
        int status;
        String answer;
        if (!"POST".equals(ex.getRequestMethod()) || !path.matches()) {
            status = 404;
            answer = "no such endpoint";
        } else if (!tokens.containsKey(path.group(1))) {
            status = 404;
            answer = "unknown call";
        } else if (!token.find() || !token.group(1).equals(tokens.get(path.group(1)))) {
            status = 403;
            answer = "wrong token";
        } else {
            status = 200;
            answer = "acknowledged";
        }
        synchronized (log) {
            log.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + body
                    + " -> " + status + " " + answer);
        }
        byte[] out = ("{\"result\":\"" + answer + "\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        CallBackendStub stub = new CallBackendStub(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] call = args[i].split("=", 2);
            stub.register(call[0], call[1]);
        }
        System.out.println("Call backend stub on http://127.0.0.1:" + stub.port());
        new Thread(() -> {
            while (true) {
                stub.drainLog().forEach(System.out::println);
                try { Thread.sleep(200); } catch (InterruptedException e) { return; }
            }
        }).start();
    }
}
