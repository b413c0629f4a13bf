/*
 * Part of the stand-in server (see StubServer): the books of books.json, their files and covers, and the
 * com.syteria reader's book store (port 8090). Each EPUB is kept as a source folder under books/ and zipped
 * at start, as is a TXT book with media files (a folder without a mimetype, served as a ZIP); other TXT books
 * are served as they are; the APK the update check downloads is a small zip made here.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Catalog {

    static class Book {
        final JSONObject seed;
        final int id;
        /** Served as files/{file} on the API port and app/{file} on the store port. */
        final String file;
        final String cover;
        final String categoryName;

        Book(JSONObject seed, String file, String categoryName) {
            this.seed = seed;
            this.id = seed.getIntValue("id");
            this.file = file;
            this.cover = "covers/" + seed.getString("cover");
            this.categoryName = categoryName;
        }
    }

    static final String APK = "yiyun.apk";

    final Map<Integer, Book> books = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    Catalog(Path dir) throws IOException {
        JSONObject seed = JSON.parseObject(Accounts.read(dir.resolve("books.json")));
        Map<Integer, String> categories = new LinkedHashMap<>();
        for (Object category : seed.getJSONArray("categories")) {
            categories.put(((JSONObject) category).getInteger("id"), ((JSONObject) category).getString("name"));
        }
        for (Object entry : seed.getJSONArray("books")) {
            JSONObject json = (JSONObject) entry;
            String source = json.getString("source");
            Path path = dir.resolve("books").resolve(source);
            boolean folder = Files.isDirectory(path);
            String zipped = Files.exists(path.resolve("mimetype")) ? ".epub" : ".zip";
            Book book = new Book(json, "books/" + json.getIntValue("id") + "/" + source + (folder ? zipped : ""),
                    categories.get(json.getInteger("categoryId")));
            files.put(book.file, folder ? epub(path) : Files.readAllBytes(path));
            files.put(book.cover, Files.readAllBytes(dir.resolve(book.cover)));
            books.put(book.id, book);
        }
        // The APK holds only a README text entry and no Android manifest or signature, so
        // Android's package installer cannot install it, unlike a real update package.
        files.put(APK, zip("README.txt", "Stand-in APK served by stubserver.".getBytes(StandardCharsets.UTF_8)));
    }

    Book book(String id) {
        Book book = books.get(id.matches("\\d{1,9}") ? Integer.valueOf(id) : null);
        if (book == null) {
            throw new StubServer.Refusal("没有这本书: " + id);
        }
        return book;
    }

    /** A book as the app reads it (BookInfo), with absolute URLs on the server the request reached. */
    JSONObject info(Book book, String origin) {
        JSONObject info = new JSONObject(true);
        info.put("id", book.id);
        info.put("name", book.seed.getString("name"));
        info.put("author", book.seed.getString("author"));
        info.put("introduction", book.seed.getString("introduction"));
        info.put("categoryId", book.seed.getInteger("categoryId"));
        info.put("categoryName", book.categoryName);
        info.put("cover", origin + "/files/" + book.cover);
        info.put("filePath", origin + "/files/" + book.file);
        return info;
    }

    void sendFile(HttpExchange exchange, String name) throws IOException {
        byte[] bytes = files.get(name);
        if (bytes == null) {
            StubServer.send(exchange, 404, "text/plain;charset=utf-8", ("no file " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".epub") ? "application/epub+zip" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".txt") ? "text/plain;charset=utf-8" : name.endsWith(".zip") ? "application/zip"
                : "application/vnd.android.package-archive";
        StubServer.send(exchange, 200, type, bytes);
    }

    /**
     * The reader's store: {@code shelfapp/spring/api/book/findByPage?page=&rows=} lists the EPUB books as
     * {@code {"status":"true","list":[...]}}, {@code shelfapp/spring/api/book/findById?id=} gives one as
     * {@code {"status":"true","data":{...}}} (the fields BookFetcher parses), and {@code app/<path>} serves the
     * files those name. JSON goes out in GBK, as the reader decodes it.
     */
    void answerStore(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange);
        if (call.path.startsWith("app/")) {
            sendFile(exchange, call.path.substring("app/".length()));
            return;
        }
        JSONObject reply = new JSONObject(true);
        int code = 200;
        try {
            List<Book> epubs = new ArrayList<>();
            for (Book book : books.values()) {
                if (book.file.endsWith(".epub")) epubs.add(book);
            }
            if (call.path.equals("shelfapp/spring/api/book/findByPage")) {
                long rows = call.number("rows", 10);
                long page = call.number("page", 1);
                if (rows < 1 || page < 1) {
                    throw new StubServer.Refusal("分页参数不正确");
                }
                JSONArray list = new JSONArray();
                for (long i = (page - 1) * rows; i < Math.min(epubs.size(), page * rows); i++) {
                    list.add(storeDetail(epubs.get((int) i)));
                }
                reply.put("status", "true");
                reply.put("total", epubs.size());
                reply.put("list", list);
            } else if (call.path.equals("shelfapp/spring/api/book/findById")) {
                Book book = book(call.need("id"));
                if (!epubs.contains(book)) {
                    throw new StubServer.Refusal("没有这本书: " + book.id);
                }
                reply.put("status", "true");
                reply.put("data", storeDetail(book));
            } else {
                code = 404;
                throw new StubServer.Refusal("没有这个接口: " + call.path);
            }
        } catch (StubServer.Refusal refusal) {
            reply.put("status", "false");
            reply.put("msg", refusal.getMessage());
        }
        Charset gbk = Charset.forName("GBK");
        StubServer.send(exchange, code, "application/json;charset=GBK", JSON.toJSONString(reply).getBytes(gbk));
    }

    private JSONObject storeDetail(Book book) {
        byte[] bytes = files.get(book.file);
        JSONObject detail = new JSONObject(true);
        detail.put("id", String.valueOf(book.id));
        detail.put("name", book.seed.getString("name"));
        detail.put("auther", book.seed.getString("author"));
        detail.put("buyTag", book.seed.getString("introduction"));
        detail.put("content", book.seed.getString("introduction"));
        detail.put("price", "0");
        detail.put("frontcoverandroid", "/" + book.cover);
        detail.put("publishinghouse", book.seed.getString("publisher"));
        detail.put("epub", "/" + book.file);
        detail.put("epub_size", bytes.length);
        detail.put("epub_md5", md5(bytes));
        detail.put("bookversion", "1");
        detail.put("tags", book.categoryName);
        return detail;
    }

    /** Zips a source folder: an EPUB's mimetype first and stored, then every other file deflated. */
    private static byte[] epub(Path folder) throws IOException {
        final List<Path> paths = new ArrayList<>();
        Files.walkFileTree(folder, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                paths.add(file);
                return FileVisitResult.CONTINUE;
            }
        });
        Collections.sort(paths);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (Files.exists(folder.resolve("mimetype"))) {
                byte[] mimetype = Files.readAllBytes(folder.resolve("mimetype"));
                CRC32 crc = new CRC32();
                crc.update(mimetype);
                ZipEntry first = new ZipEntry("mimetype");
                first.setMethod(ZipEntry.STORED);
                first.setSize(mimetype.length);
                first.setCrc(crc.getValue());
                zip.putNextEntry(first);
                zip.write(mimetype);
            }
            for (Path path : paths) {
                String name = folder.relativize(path).toString().replace('\\', '/');
                if (!name.equals("mimetype")) {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(Files.readAllBytes(path));
                }
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] zip(String name, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
