/*
 * Stand-in for the book server the app talks to (ApiUrls.baseUrl, port 7881) and for the com.syteria
 * reader's book store (port 8090), neither of which can be had. A small working HTTP server on 127.0.0.1:
 * accounts with SMS codes (written to its log), tokens, schools, books and their files, shelves, reading
 * history, notices with read flags, reading data and the app version. Its data lies in stubs/stubserver/.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class StubServer {

    /** One server path: returns the {@code data} of a success, or throws {@link Refusal}. */
    interface Action {
        Object run(Call call);
    }

    /** A failure answered as {@code {"status":"false","msg":message}}. */
    static class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    private final HttpServer api;
    private final HttpServer store;
    private final Path logFile;
    private final Map<String, Action> actions = new HashMap<>();
    private final Catalog catalog;

    private StubServer(int apiPort, int storePort) throws IOException {
        Path dir = Paths.get(System.getProperty("stubserver.dir", "stubs/stubserver"));
        if (!Files.isDirectory(dir)) {
            throw new IOException("no server data in " + dir.toAbsolutePath() + " (set -Dstubserver.dir)");
        }
        logFile = Files.createTempFile("stubserver", ".log");
        catalog = new Catalog(dir);
        Library library = new Library(dir, catalog);
        Accounts accounts = new Accounts(dir, this, library);
        accounts.register(actions);
        library.register(actions, accounts);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        api = HttpServer.create(new InetSocketAddress(loopback, apiPort), 0);
        api.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answerApi(exchange);
            }
        });
        store = HttpServer.create(new InetSocketAddress(loopback, storePort), 0);
        store.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                catalog.answerStore(exchange);
            }
        });
        api.start();
        store.start();
        log("started: api http://127.0.0.1:" + apiPort() + "/ store http://127.0.0.1:" + storePort() + " log " + logFile);
    }

    /** Starts both servers on 127.0.0.1; a port of 0 takes a free one. */
    public static StubServer start(int apiPort, int storePort) {
        try {
            return new StubServer(apiPort, storePort);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int apiPort() {
        return api.getAddress().getPort();
    }

    public int storePort() {
        return store.getAddress().getPort();
    }

    public void stop() {
        api.stop(0);
        store.stop(0);
        log("stopped");
    }

    public Path logFile() {
        return logFile;
    }

    synchronized void log(String line) {
        System.out.println("[stubserver] " + line);
        try {
            Files.write(logFile, (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void answerApi(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange);
            if (call.path.startsWith("files/")) {
                catalog.sendFile(exchange, call.path.substring("files/".length()));
                return;
            }
            Action action = actions.get(call.path);
            JSONObject reply = new JSONObject(true);
            int code = 200;
            if (action == null) {
                code = 404;
                reply.put("status", "false");
                reply.put("msg", "没有这个接口: " + call.path);
            } else {
                try {
                    Object data = action.run(call);
                    reply.put("status", "true");
                    reply.put("msg", "成功");
                    reply.put("data", data);
                } catch (Refusal refusal) {
                    reply.put("status", "false");
                    reply.put("msg", refusal.getMessage());
                }
            }
            log(exchange.getRequestMethod() + " " + call.path + " " + call.params + " -> " + reply.getString("status")
                    + (reply.getString("status").equals("true") ? "" : " " + reply.getString("msg")));
            send(exchange, code, "application/json;charset=utf-8",
                    JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            log("error " + exchange.getRequestURI() + ": " + e);
            send(exchange, 500, "text/plain;charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the server alone: {@code java stubserver.StubServer [apiPort [storePort]]}, defaults 7881 and 8090. */
    public static void main(String[] args) {
        int apiPort = args.length > 0 ? Integer.parseInt(args[0]) : 7881;
        int storePort = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        start(apiPort, storePort);
    }
}
