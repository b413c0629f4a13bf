/*
 * Part of the stand-in server (see StubServer): one request's path and parameters. The app puts POST
 * parameters in the query string, not always URL-encoded, and sometimes the same ones again in a JSON or
 * form body; the query string is read first, the body only adds what it lacks.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

class Call {
    /** The path without leading slash, repeated slashes made one ({@code //app/notice/read.json} too). */
    final String path;
    final Map<String, String> params = new LinkedHashMap<>();
    /** {@code http://host:port}, from the request's Host header, to build absolute file URLs. */
    final String origin;

    Call(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        // "//app/..." parses with "app" as authority: take the path from the raw text
        String raw = uri.getScheme() == null ? uri.getRawSchemeSpecificPart().replaceFirst("\\?.*", "") : uri.getRawPath();
        path = raw.replaceAll("/+", "/").replaceFirst("^/", "");
        String host = exchange.getRequestHeaders().getFirst("Host");
        origin = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            // raw bytes outside ASCII arrive as one char each; take them back as bytes
            readForm(query.getBytes(StandardCharsets.ISO_8859_1));
        }
        byte[] body = readAll(exchange.getRequestBody());
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            try {
                JSONObject json = JSON.parseObject(text);
                for (Map.Entry<String, Object> entry : json.entrySet()) {
                    if (entry.getValue() != null) {
                        params.putIfAbsent(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
            } catch (JSONException e) {
                // the query string carries the parameters already
            }
        } else if (!text.isEmpty()) {
            readForm(body);
        }
    }

    /** The parameter, or null when absent or empty. */
    String get(String name) {
        String value = params.get(name);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    String need(String name) {
        String value = get(name);
        if (value == null) {
            throw new StubServer.Refusal("缺少参数 " + name);
        }
        return value;
    }

    long number(String name, long absent) {
        String value = get(name);
        if (value == null) {
            return absent;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new StubServer.Refusal("参数 " + name + " 不是数字: " + value);
        }
    }

    private void readForm(byte[] form) {
        int start = 0;
        for (int i = 0; i <= form.length; i++) {
            if (i == form.length || form[i] == '&') {
                String pair = decode(form, start, i);
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.putIfAbsent(pair.substring(0, eq), pair.substring(eq + 1));
                } else if (!pair.isEmpty()) {
                    params.putIfAbsent(pair, "");
                }
                start = i + 1;
            }
        }
    }

    /** Form decoding that keeps a '%' which starts no escape, as unencoded values may hold one. */
    private static String decode(byte[] bytes, int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = from; i < to; i++) {
            int hi = i + 2 < to && bytes[i] == '%' ? Character.digit(bytes[i + 1], 16) : -1;
            int lo = hi >= 0 ? Character.digit(bytes[i + 2], 16) : -1;
            if (lo >= 0) {
                out.write(hi * 16 + lo);
                i += 2;
            } else {
                out.write(bytes[i] == '+' ? ' ' : bytes[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
