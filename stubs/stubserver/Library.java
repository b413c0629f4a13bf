/*
 * Part of the stand-in server (see StubServer): the store, shelf, history, notice, reading-data and
 * app-version paths. Per user it keeps the shelf, the books read (time read, last position) and the notices
 * read; notices.json and version.json are its seed. Durations are in seconds, as posted to read.json.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Library {

    private static class Reading {
        long duration;
        long tick;
        String totalParas;
        String readCatalogs;
    }

    private final Catalog catalog;
    private final JSONArray notices;
    private final JSONObject version;
    /** Per user: the shelf's book ids, newest first. */
    private final Map<Integer, List<Integer>> shelves = new HashMap<>();
    private final Map<Integer, Map<Integer, Reading>> readings = new HashMap<>();
    private final Map<Integer, Set<Integer>> noticesRead = new HashMap<>();
    /** Orders readings by recency. */
    private long tick;

    Library(Path dir, Catalog catalog) throws IOException {
        this.catalog = catalog;
        notices = JSON.parseArray(Accounts.read(dir.resolve("notices.json")));
        Collections.sort(notices, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return ((JSONObject) b).getString("publishDatetime").compareTo(((JSONObject) a).getString("publishDatetime"));
            }
        });
        version = JSON.parseObject(Accounts.read(dir.resolve("version.json")));
    }

    /** A seed user's shelf, books read ({@code reads: [{bookId, duration}]}) and notices read. */
    void seed(int userId, JSONObject user) {
        for (Object bookId : user.getJSONArray("shelf")) {
            shelf(userId).add(catalog.book(String.valueOf(bookId)).id);
        }
        for (Object read : user.getJSONArray("reads")) {
            JSONObject json = (JSONObject) read;
            record(userId, catalog.book(json.getString("bookId")), json.getLongValue("duration"), null, null);
        }
        for (Object noticeId : user.getJSONArray("noticesRead")) {
            noticesRead(userId).add(notice(String.valueOf(noticeId)).getInteger("id"));
        }
    }

    void forget(int userId) {
        shelves.remove(userId);
        readings.remove(userId);
        noticesRead.remove(userId);
    }

    void register(Map<String, StubServer.Action> actions, Accounts accounts) {
        actions.put("app/bookstore/getBookList.json", new StubServer.Action() {
            @Override
            public Object run(Call call) {
                int userId = accounts.user(call).id;
                String keyword = call.get("keyword") == null ? "" : call.get("keyword").toLowerCase();
                List<JSONObject> rows = new ArrayList<>();
                for (Catalog.Book book : catalog.books.values()) {
                    if (book.seed.getString("name").toLowerCase().contains(keyword)
                            || book.seed.getString("author").toLowerCase().contains(keyword)) {
                        rows.add(info(userId, book, call));
                    }
                }
                return page(call, rows);
            }
        });
        actions.put("app/bookstore/addToBookShelf.json", new StubServer.Action() {
            @Override
            public Object run(Call call) {
                int userId = accounts.user(call).id;
                Catalog.Book book = catalog.book(call.need("bookId"));
                if (!shelf(userId).contains(book.id)) {
                    shelf(userId).add(0, book.id);
                }
                return null;
            }
        });
        actions.put("app/bookshelf/getMyBookShelf.json", new StubServer.Action() {
            @Override
            public Object run(Call call) {
                int userId = accounts.user(call).id;
                List<JSONObject> rows = new ArrayList<>();
                for (int bookId : shelf(userId)) {
                    rows.add(info(userId, catalog.books.get(bookId), call));
                }
                return page(call, rows);
            }
        });
        actions.put("app/bookshelf/getRecentReadHistory.json", new StubServer.Action() {
            @Override
            public Object run(Call call) {
                return page(call, readBooks(accounts.user(call).id, call));
            }
        });
        actions.put("app/bookstore/read.json", new StubServer.Action() {
            @Override
            public Object run(Call call) {
                int userId = accounts.user(call).id;
                long duration = call.number("duration", 0);
                if (duration < 0) {
                    throw new StubServer.Refusal("阅读时长不正确: " + duration);
                }
                record(userId, catalog.book(call.need("bookId")), duration, call.get("totalParas"), call.get("readCatalogs"));
                return null;
            }
        });
        actions.put("app/myread/getUserReadData.json", new StubServer.Action() {
            @Override
            public Object run(Call call) {
                List<JSONObject> books = readBooks(accounts.user(call).id, call);
                JSONObject data = new JSONObject(true);
                data.put("totalBookCount", books.size());
                long totalDuration = 0;
                for (JSONObject book : books) totalDuration += book.getLongValue("readDuration");
                data.put("totalDuration", totalDuration);
                data.put("bookList", books);
                return data;
            }
        });
        actions.put("app/notice/getList.json", new StubServer.Action() {
            @Override
            public Object run(Call call) {
                Set<Integer> read = noticesRead(accounts.user(call).id);
                List<JSONObject> rows = new ArrayList<>();
                for (Object notice : notices) {
                    JSONObject row = new JSONObject(new LinkedHashMap<>((JSONObject) notice));
                    row.put("isRead", read.contains(row.getInteger("id")));
                    rows.add(row);
                }
                return page(call, rows);
            }
        });
        actions.put("app/notice/read.json", new StubServer.Action() {
            @Override
            public Object run(Call call) {
                int userId = accounts.user(call).id;
                noticesRead(userId).add(notice(call.need("noticeId")).getInteger("id"));
                return null;
            }
        });
        actions.put("appVersion.json", new StubServer.Action() {
            @Override
            public Object run(Call call) {
                JSONObject data = new JSONObject(new LinkedHashMap<>(version));
                data.put("versionName", System.getProperty("stubserver.appVersion", version.getString("versionName")));
                data.put("downloadurl", call.origin + "/files/" + Catalog.APK);
                return data;
            }
        });
    }

    private JSONObject info(int userId, Catalog.Book book, Call call) {
        JSONObject info = catalog.info(book, call.origin);
        Reading reading = readings.getOrDefault(userId, new HashMap<>()).get(book.id);
        info.put("readDuration", reading == null ? 0 : reading.duration);
        return info;
    }

    /** The books the user read, last read first, each with its time read and last position. */
    private List<JSONObject> readBooks(int userId, Call call) {
        List<Map.Entry<Integer, Reading>> entries = new ArrayList<>(readings.getOrDefault(userId, new HashMap<>()).entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<Integer, Reading>>() {
            @Override
            public int compare(Map.Entry<Integer, Reading> a, Map.Entry<Integer, Reading> b) {
                return Long.compare(b.getValue().tick, a.getValue().tick);
            }
        });
        List<JSONObject> books = new ArrayList<>();
        for (Map.Entry<Integer, Reading> entry : entries) {
            JSONObject info = info(userId, catalog.books.get(entry.getKey()), call);
            info.put("totalParas", entry.getValue().totalParas);
            info.put("readCatalogs", entry.getValue().readCatalogs);
            books.add(info);
        }
        return books;
    }

    private void record(int userId, Catalog.Book book, long duration, String totalParas, String readCatalogs) {
        Map<Integer, Reading> userReadings = readings.get(userId);
        if (userReadings == null) {
            userReadings = new HashMap<>();
            readings.put(userId, userReadings);
        }
        Reading reading = userReadings.get(book.id);
        if (reading == null) {
            reading = new Reading();
            userReadings.put(book.id, reading);
        }
        reading.duration += duration;
        reading.tick = ++tick;
        reading.totalParas = totalParas != null ? totalParas : reading.totalParas;
        reading.readCatalogs = readCatalogs != null ? readCatalogs : reading.readCatalogs;
    }

    private List<Integer> shelf(int userId) {
        if (!shelves.containsKey(userId)) shelves.put(userId, new ArrayList<Integer>());
        return shelves.get(userId);
    }

    private Set<Integer> noticesRead(int userId) {
        if (!noticesRead.containsKey(userId)) noticesRead.put(userId, new HashSet<Integer>());
        return noticesRead.get(userId);
    }

    private JSONObject notice(String id) {
        for (Object notice : notices) {
            if (((JSONObject) notice).getString("id").equals(id)) {
                return (JSONObject) notice;
            }
        }
        throw new StubServer.Refusal("没有这条通知: " + id);
    }

    /** {@code {rows, total}}: page {@code offset} (from 1) of {@code pageSize} rows. */
    private static JSONObject page(Call call, List<JSONObject> all) {
        long size = call.number("pageSize", Integer.MAX_VALUE);
        long offset = call.number("offset", 1);
        if (size < 1 || offset < 1) {
            throw new StubServer.Refusal("分页参数不正确");
        }
        int from = offset - 1 >= all.size() ? all.size() : (int) Math.min(all.size(), (offset - 1) * size);
        JSONObject page = new JSONObject(true);
        page.put("rows", all.subList(from, (int) Math.min(all.size(), from + size)));
        page.put("total", all.size());
        return page;
    }
}
