// Stand-in for ZBLibrary's HttpManager (obfuscated name kept): real GET/POST over HttpURLConnection on a
// background thread, results delivered on the main thread. A reply {"status":"true",...} is a success and the
// whole reply is handed on; any other reply hands on its "msg" (or the raw text) with isSuccess false.
package zuo.biao.library.b;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import zuo.biao.library.a.c;

public class b_2 {
    private static final b_2 instance = new b_2();
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HttpManager");
            t.setDaemon(true);
            return t;
        }
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static b_2 a() {
        return instance;
    }

    /** GET with the params as query string */
    public void a(Map<String, Object> params, Map<String, String> headers, String url, int requestCode, c listener) {
        request("GET", params, headers, url, requestCode, listener);
    }

    /** GET; useCache is not kept here, every call goes to the server */
    public void a(Map<String, Object> params, Map<String, String> headers, String url, boolean useCache,
                  int requestCode, c listener) {
        request("GET", params, headers, url, requestCode, listener);
    }

    /** POST with the params as a JSON body */
    public void b(Map<String, Object> params, Map<String, String> headers, String url, boolean isJson,
                  int requestCode, c listener) {
        // isJson is not read, so the params always go as a JSON body, even when it is false.
        request("POST", params, headers, url, requestCode, listener);
    }

    private void request(final String method, final Map<String, Object> params, final Map<String, String> headers,
                         final String url, final int requestCode, final c listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String result;
                boolean success = false;
                try {
                    String body = send(method, params, headers, url);
                    result = body;
                    JSONObject json = body.trim().startsWith("{") ? JSON.parseObject(body) : null;
                    if (json != null && "true".equals(json.getString("status"))) {
                        success = true;
                    } else if (json != null && json.getString("msg") != null) {
                        result = json.getString("msg");
                    }
                } catch (Exception e) {
                    result = "网络请求失败: " + e.getMessage();
                }
                final String r = result;
                final boolean s = success;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.a(requestCode, r, s);
                    }
                });
            }
        });
    }

    private static String send(String method, Map<String, Object> params, Map<String, String> headers, String url)
            throws Exception {
        if ("GET".equals(method) && params != null && !params.isEmpty()) {
            StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
            for (Map.Entry<String, Object> p : params.entrySet()) {
                sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(p.getValue()), "UTF-8")).append('&');
            }
            url = sb.substring(0, sb.length() - 1);
        }
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < url.length(); i = url.offsetByCodePoints(i, 1)) {
            int cp = url.codePointAt(i);
            // characters a URL cannot carry go as UTF-8 escapes, as Android's HTTP stack sends them
            if (cp > 127 || cp == ' ') {
                for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8))
                    encoded.append(String.format("%%%02X", b & 0xff));
            } else encoded.appendCodePoint(cp);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(encoded.toString()).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
        }
        if ("POST".equals(method)) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(JSON.toJSONString(params == null ? new JSONObject() : params).getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = conn.getResponseCode();
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            in.close();
        }
        String body = buf.toString("UTF-8");
        if (body.isEmpty()) throw new java.io.IOException("HTTP " + code);
        return body;
    }
}
