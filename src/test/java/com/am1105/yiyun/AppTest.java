package com.am1105.yiyun;

import com.alibaba.fastjson.JSON;
import com.am1105.yiyun.api.ApiClient;
import com.am1105.yiyun.storage.BookFileManager;
import com.am1105.yiyun.storage.PrefManager;

import org.junit.Before;
import org.junit.BeforeClass;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the job tests: the stand-in server of this JVM, the app's singletons made anew for each test's
 * application, and accounts made straight on the server.
 */
public abstract class AppTest {
    private static final AtomicInteger phones = new AtomicInteger((int) (System.currentTimeMillis() % 10000000));

    @BeforeClass
    public static void startServer() {
        Screens.server();
    }

    @Before
    public void freshApp() throws Exception {
        for (Class<?> c : new Class<?>[]{PrefManager.class, BookFileManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        ApiClient.token = "";
    }

    /** a phone number no test has used */
    protected static String newPhone() {
        return String.format("139%08d", phones.incrementAndGet() % 100000000);
    }

    /** A POST to the server as the app sends it (parameters in the query); returns the reply's data. */
    protected static Object api(String path, String... keyValues) throws Exception {
        StringBuilder url = new StringBuilder("http://127.0.0.1:" + Screens.server().apiPort() + "/" + path + "?");
        for (int i = 0; i < keyValues.length; i += 2) {
            url.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8")).append('&');
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
        c.setRequestMethod("POST");
        try (InputStream in = c.getInputStream()) {
            com.alibaba.fastjson.JSONObject reply = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!"true".equals(reply.getString("status"))) throw new AssertionError(path + ": " + reply);
            return reply.get("data");
        }
    }

    /** Registers a user on the server; returns its token. */
    protected static String register(String phone, String password) throws Exception {
        api("app/account/sms4regist.json", "telphone", phone);
        return (String) api("app/account/regist.json", "name", "王小明", "schoolId", "1", "telphone", phone,
                "yzmCode", Screens.lastCode(), "password", password);
    }

    /** The app started after consent with a registered user's token saved: the home screen. */
    protected Screens home() throws Exception {
        PrefManager.getInstance().markStartProtocolShown();
        PrefManager.getInstance().saveToken(register(newPhone(), "secret1"));
        return Screens.launch();
    }
}
