/*
 * Runs a small HTTP server from onCreate until onDestroy closes its socket. One background thread
 * runs serve, which takes one connection at a time and hands its streams to handle. For a
 * multipart POST, handle reads the body and saveUpload writes the file into the book directory.
 * Every request gets the same page: an upload form and the names in the book directory. saveUpload
 * posts each saved file to the UI thread, where received and receivedAdapter grow together.
 */
package com.am1105.yiyun.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.am1105.yiyun.R;
import com.am1105.yiyun.bean.BookListBean;
import com.am1105.yiyun.storage.BookFileManager;
import com.am1105.yiyun.util.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zuo.biao.library.base.BaseActivity;

/**
 * WiFi传书: 本页打开时在本机开一个网页服务, 同一WiFi下的电脑用浏览器打开显示的地址, 上传的书保存到书籍目录,
 * 列在本页, 点击即打开阅读
 */
public class WIFITransferActivity extends BaseActivity {
    private ServerSocket serverSocket;
    private TextView stateText;
    /**
     * Kept in the same order as the adapter's rows, so a clicked position indexes this list; it is
     * changed only on the UI thread.
     */
    private final List<File> received = new ArrayList<>();
    private ArrayAdapter<String> receivedAdapter;

    public static Intent createIntent(Context context) {
        return new Intent(context, WIFITransferActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_transfer);
        ((TextView) e(R.id.text_home)).setText(getString(R.string.wifi_transfer));
        a(R.id.backBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        stateText = e(R.id.state);
        receivedAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView books = e(R.id.books);
        books.setAdapter(receivedAdapter);
        books.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The BookInfo has no id, so openReader sets no reading-time listener for these
                // files.
                BookListBean.DataAll.BookInfo book = new BookListBean.DataAll.BookInfo();
                book.setName(received.get(position).getName());
                CommonUtils.openReader(WIFITransferActivity.this, received.get(position).getPath(), book);
            }
        });
        try {
            try {
                // If the fixed port cannot be bound, port 0 lets the system pick a free one; the
                // address shown uses whichever port was bound.
                serverSocket = new ServerSocket(8899);
            } catch (IOException busy) {
                serverSocket = new ServerSocket(0);
            }
            ((TextView) e(R.id.address)).setText("http://" + localAddress() + ":" + serverSocket.getLocalPort() + "/");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    serve();
                }
            }, "WIFITransfer").start();
        } catch (IOException ex) {
            // Reached when both binds fail or the address lookup throws; no server thread is
            // started then.
            stateText.setText(ex.getMessage());
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in the order the system lists interfaces and
     * addresses, else 127.0.0.1.
     */
    private static String localAddress() throws IOException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) return address.getHostAddress();
            }
        }
        return "127.0.0.1";
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            // Errors from one request are dropped so the loop goes on. Closing the socket in
            // onDestroy makes accept throw, and the loop condition then ends the thread.
            try (Socket socket = serverSocket.accept()) {
                handle(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
            }
        }
    }

    private void handle(InputStream in, OutputStream out) throws IOException {
        String head = readHead(in), contentType = header(head, "content-type");
        String saved = null;
        if (head.startsWith("POST") && contentType != null && contentType.contains("boundary=")) {
            // A missing or non-numeric Content-Length throws here, and serve closes the connection
            // without a reply.
            byte[] body = new byte[Integer.parseInt(header(head, "content-length").trim())];
            // Reads until the buffer is full or the stream ends; 10000 bytes arriving in chunks of
            // 4096, 4096 and 1808 leave n at 4096, 8192, then 10000.
            for (int n = 0, r; n < body.length && (r = in.read(body, n, body.length - n)) > 0; ) n += r;
            // Takes the text after the 9 characters of boundary=, so a type ending in boundary=XYZ
            // gives XYZ.
            saved = saveUpload(body, contentType.substring(contentType.indexOf("boundary=") + 9).trim());
        }
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h3>")
                .append(getString(R.string.wifi_transfer)).append("</h3>");
        if (saved != null) page.append("<p>").append(TextUtils.htmlEncode(saved)).append(" OK</p>");
        page.append("<form method=\"post\" enctype=\"multipart/form-data\"><input type=\"file\" name=\"file\">")
                .append("<input type=\"submit\"></form><ul>");
        File[] books = BookFileManager.getInstance().getBookDir().listFiles();
        for (File f : books == null ? new File[0] : books) page.append("<li>").append(TextUtils.htmlEncode(f.getName())).append("</li>");
        byte[] html = page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
        // Content-Length counts the UTF-8 bytes of the page, not its characters.
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + html.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(html);
        out.flush();
    }

    /**
     * Reads one byte at a time so it stops right after the blank line that ends the head, leaving
     * the body in the stream for handle.
     */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            head.write(c);
            if (head.toString("UTF-8").endsWith("\r\n\r\n")) break;
        }
        return head.toString("UTF-8");
    }

    /**
     * Matches the name case-insensitively against the text before the first colon. The returned
     * value keeps its leading space, so callers trim it; null when no line matches.
     */
    private static String header(String head, String name) {
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1);
        }
        return null;
    }

    /** 取出 multipart 中的文件, 保存到书籍目录, 返回文件名 */
    private String saveUpload(byte[] body, String boundary) throws IOException {
        // ISO-8859-1 maps each byte to one char, so offsets found in text are also byte offsets
        // into body, which the write below relies on.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int nameAt = text.indexOf("filename=\"");
        if (nameAt < 0) return null;
        String name = text.substring(nameAt + 10, text.indexOf('"', nameAt + 10));
        name = new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        // Keeps only the last path segment, so dir/book.epub is saved as book.epub in the book
        // directory.
        name = new File(name).getName();
        // start is just past the blank line after the part headers, and end is the CRLF before the
        // next boundary; a blank line found at 196 gives start 200.
        int start = text.indexOf("\r\n\r\n", nameAt) + 4, end = text.indexOf("\r\n--" + boundary, start);
        // Nothing is saved for an empty name, as when the form is sent without a file, or when no
        // closing boundary follows the content.
        if (name.isEmpty() || end < start) return null;
        File dir = BookFileManager.getInstance().getBookDir();
        dir.mkdirs();
        final File saved = new File(dir, name);
        try (OutputStream file = new FileOutputStream(saved)) {
            file.write(body, start, end - start);
        }
        // received and the adapter belong to the UI thread, and this method runs on the server
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                received.add(saved);
                receivedAdapter.add(getString(R.string.wifi_received, saved.getName()));
            }
        });
        return name;
    }

    @Override
    protected void onDestroy() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        super.onDestroy();
    }
}
