/*
 * Part of the stand-in server (see StubServer): the account paths. Users (seeded from users.json) are kept
 * in memory; a random 6-digit SMS code per phone and purpose is written to the log and used once; login
 * issues a token that every call sending one must match and that lives stubserver.tokenSeconds seconds.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

class Accounts {

    static class User {
        final int id;
        final String phone;
        String password;
        String name;
        int schoolId;

        User(int id, String phone) {
            this.id = id;
            this.phone = phone;
        }
    }

    private static class Session {
        final User user;
        final long issued = System.currentTimeMillis();

        Session(User user) {
            this.user = user;
        }
    }

    static final String EXPIRED = "token失效,请重新登录";

    private final StubServer server;
    private final Library library;
    private final JSONArray schools;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** "purpose phone" to the code last sent. */
    private final Map<String, String> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastId;

    Accounts(Path dir, StubServer server, Library library) throws IOException {
        this.server = server;
        this.library = library;
        schools = JSON.parseArray(read(dir.resolve("schools.json")));
        for (Object seed : JSON.parseArray(read(dir.resolve("users.json")))) {
            JSONObject json = (JSONObject) seed;
            User user = create(json.getString("telphone"), json.getString("password"), json.getString("name"),
                    school(json.getString("schoolId")));
            library.seed(user.id, json);
        }
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    void register(Map<String, StubServer.Action> actions) {
        actions.put("app/account/sms4login.json", new StubServer.Action() {
            @Override
            public Object run(Call call) {
                return sendCode("login", existing(phone(call)).phone);
            }
        });
        actions.put("app/account/sms4resetpassword.json", new StubServer.Action() {
            @Override
            public Object run(Call call) {
                return sendCode("reset", existing(phone(call)).phone);
            }
        });
        actions.put("app/account/sms4regist.json", new StubServer.Action() {
            @Override
            public Object run(Call call) {
                return sendCode("regist", absent(phone(call)));
            }
        });
        actions.put("app/account/login.json", new StubServer.Action() {
            @Override
            public Object run(Call call) {
                User user = existing(phone(call));
                useCode("login", user.phone, call);
                return issue(user);
            }
        });
        actions.put("app/account/passwordLogin.json", new StubServer.Action() {
            @Override
            public Object run(Call call) {
                User user = users.get(phone(call));
                if (user == null || !user.password.equals(call.params.get("password"))) {
                    throw new StubServer.Refusal("手机号或密码错误");
                }
                return issue(user);
            }
        });
        actions.put("app/account/regist.json", new StubServer.Action() {
            @Override
            public Object run(Call call) {
                String phone = absent(phone(call));
                String name = call.need("name");
                JSONObject school = school(call.need("schoolId"));
                String password = password(call);
                useCode("regist", phone, call);
                return issue(create(phone, password, name, school));
            }
        });
        actions.put("app/account/forget.json", new StubServer.Action() {
            @Override
            public Object run(Call call) {
                User user = existing(phone(call));
                String password = password(call);
                useCode("reset", user.phone, call);
                user.password = password;
                server.log("password reset for " + user.phone);
                return null;
            }
        });
        actions.put("app/account/getSchoolList.json", new StubServer.Action() {
            @Override
            public Object run(Call call) {
                return schools;
            }
        });
        actions.put("app/account/logoff.json", new StubServer.Action() {
            @Override
            public Object run(Call call) {
                User user = user(call);
                users.remove(user.phone);
                for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
                    if (it.next().user == user) it.remove();
                }
                library.forget(user.id);
                server.log("account deleted: " + user.phone);
                return null;
            }
        });
        actions.put("app/myinfo/getUserInfo.json", new StubServer.Action() {
            @Override
            public Object run(Call call) {
                User user = user(call);
                JSONObject info = new JSONObject(true);
                info.put("id", user.id);
                info.put("name", user.name);
                info.put("schoolId", user.schoolId);
                info.put("schoolName", school(String.valueOf(user.schoolId)).getString("name"));
                info.put("telphone", user.phone);
                return info;
            }
        });
        actions.put("app/myinfo/updateUserInfo.json", new StubServer.Action() {
            @Override
            public Object run(Call call) {
                User user = user(call);
                String name = call.need("name");
                user.schoolId = call.get("schoolId") == null ? user.schoolId : school(call.get("schoolId")).getIntValue("id");
                user.name = name;
                return null;
            }
        });
    }

    /** The user whose valid token the call sends, else the refusal the app takes for an expired token. */
    User user(Call call) {
        String token = call.get("token");
        Session session = token == null ? null : sessions.get(token);
        long lifetime = Long.getLong("stubserver.tokenSeconds", 7 * 24 * 3600L) * 1000;
        if (session != null && System.currentTimeMillis() - session.issued >= lifetime) {
            sessions.remove(token);
            session = null;
        }
        if (session == null) {
            throw new StubServer.Refusal(EXPIRED);
        }
        return session.user;
    }

    private User create(String phone, String password, String name, JSONObject school) {
        User user = new User(++lastId, phone);
        user.password = password;
        user.name = name;
        user.schoolId = school.getIntValue("id");
        users.put(phone, user);
        return user;
    }

    private String issue(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new Session(user));
        return token;
    }

    private Object sendCode(String purpose, String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(purpose + " " + phone, code);
        server.log("SMS " + phone + " " + code + " " + purpose);
        return null;
    }

    private void useCode(String purpose, String phone, Call call) {
        String sent = codes.get(purpose + " " + phone);
        if (sent == null) {
            throw new StubServer.Refusal("请先获取验证码");
        }
        if (!sent.equals(call.need("yzmCode"))) {
            throw new StubServer.Refusal("验证码错误");
        }
        codes.remove(purpose + " " + phone);
    }

    private static String phone(Call call) {
        String phone = call.need("telphone");
        if (!phone.matches("\\d{11}")) {
            throw new StubServer.Refusal("手机号格式不正确");
        }
        return phone;
    }

    private User existing(String phone) {
        User user = users.get(phone);
        if (user == null) {
            throw new StubServer.Refusal("该手机号尚未注册");
        }
        return user;
    }

    private String absent(String phone) {
        if (users.containsKey(phone)) {
            throw new StubServer.Refusal("该手机用户已经存在");
        }
        return phone;
    }

    private static String password(Call call) {
        String password = call.params.getOrDefault("password", "");
        if (password.length() < 6) {
            throw new StubServer.Refusal("密码不能少于6位");
        }
        return password;
    }

    private JSONObject school(String id) {
        for (Object school : schools) {
            if (((JSONObject) school).getString("id").equals(id)) {
                return (JSONObject) school;
            }
        }
        throw new StubServer.Refusal("没有这个学校: " + id);
    }
}
