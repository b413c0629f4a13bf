/*
 * Serves audio resources over HTTP on a loopback socket so that MediaPlayer can stream them by
 * URL. start spawns a thread running run, which accepts connections until running is cleared and
 * hands each socket to a ConnectionThread. That thread builds an HttpComponents HttpService and
 * answers one request with RangeRequestHandler. The handler looks up the decoded request path in
 * resources, clones the entry, skips to the requested byte offset and returns it. stop clears the
 * flag, closes the listening socket to unblock accept, and waits briefly for the thread to end.
 */
package com.syteria.reader.domain.audio;

import android.text.TextUtils;

import com.syteria.reader.domain.book.AudioResource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class LocalAudioServer implements Runnable {

    private static LocalAudioServer instance;
    private long resumeOffset;
    /**
     * Written by start and stop on the caller's thread and read by the accept loop on the server
     * thread; volatile makes each side see the other's writes.
     */
    private volatile boolean running;
    /**
     * Keyed by request path without its leading slash; cleared whenever the server stops.
     */
    private Map<String, AudioResource> resources;
    private Thread serverThread;
    /**
     * Published by the server thread once the socket is bound, so that stop, on another thread,
     * can close it.
     */
    private volatile ServerSocket serverSocket;

    public LocalAudioServer() {
        this.resumeOffset = -1;
        this.running = false;
        this.resources = new HashMap<String, AudioResource>();
    }

    /**
     * Calls while the flag is set do nothing. The flag is set before the thread starts, so a
     * second call cannot spawn another listener.
     */
    public void start() {
        if (this.running) {
            return;
        }
        this.running = true;
        this.serverThread = new Thread(this);
        this.serverThread.start();
    }

    /**
     * When the server is not running, this only resets its state. Otherwise the order matters:
     * clearing the flag ends the loop, and closing the socket makes a blocked accept fail at once
     * instead of waiting out its timeout. join then waits up to one second before the resources
     * are cleared.
     */
    public void stop() {
        if (!this.running) {
            this.resumeOffset = -1;
            this.resources.clear();
            return;
        }
        this.running = false;
        this.serverThread.interrupt();
        ServerSocket listening = this.serverSocket;
        if (listening != null) {
            try {
                listening.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            serverThread.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            this.resources.clear();
        }
    }

    @Override
    public void run() {
        try {
            // A backlog of 0 makes the platform use its default queue length. Binding to loopback
            // means only this device can connect.
            ServerSocket serverSocket = new ServerSocket(9090, 0,
                    InetAddress.getByName("127.0.0.1"));
            this.serverSocket = serverSocket;
            // accept gives up every five seconds, so the loop rechecks running even when no
            // requests arrive.
            serverSocket.setSoTimeout(5000);
            while (this.running) {
                try {
                    Socket socket = serverSocket.accept();
                    // Each connection is handled on its own thread
                    Thread thread = new ConnectionThread(socket);
                    thread.start();
                } catch (SocketTimeoutException e) {
                    // no connection yet, keep waiting
                } catch (Exception e) {
                    // Any other accept failure ends the loop, including the one caused when stop
                    // closes the socket.
                    this.running = false;
                }

            }

            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles one request for each connection: handleRequest runs once and the connection is then
     * closed, which matches the Connection: close header the handler sets.
     */
    private class ConnectionThread extends Thread {
        Socket socket;

        public ConnectionThread(Socket socket) {

            this.socket = socket;
        }

        @Override
        public void run() {

            DefaultHttpServerConnection localDefaultHttpServerConnection = new DefaultHttpServerConnection();
            try {
                // The interceptors add Date, Server, content-length or transfer-encoding, and
                // connection headers to each response.
                BasicHttpProcessor localBasicHttpProcessor = new BasicHttpProcessor();
                BasicHttpContext localBasicHttpContext = new BasicHttpContext();
                localBasicHttpProcessor.addInterceptor(new ResponseDate());
                localBasicHttpProcessor.addInterceptor(new ResponseServer());
                localBasicHttpProcessor.addInterceptor(new ResponseContent());
                localBasicHttpProcessor
                        .addInterceptor(new ResponseConnControl());
                HttpService localHttpService = new HttpService(
                        localBasicHttpProcessor,
                        new DefaultConnectionReuseStrategy(),
                        new DefaultHttpResponseFactory());
                HttpRequestHandlerRegistry localHttpRequestHandlerRegistry = new HttpRequestHandlerRegistry();
                // The wildcard pattern sends every path to the range handler.
                localHttpRequestHandlerRegistry.register("*",
                        new RangeRequestHandler());
                localHttpService.setHandlerResolver(localHttpRequestHandlerRegistry);
                localDefaultHttpServerConnection.bind(this.socket,
                        new BasicHttpParams());
                localHttpService.handleRequest(localDefaultHttpServerConnection,
                        localBasicHttpContext);
            } catch (Exception localException) {
                localException.printStackTrace();
            } finally {
                try {
                    // Runs in finally, so the socket is closed even when handling throws.
                    localDefaultHttpServerConnection.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class RangeRequestHandler implements HttpRequestHandler {
        public void handle(HttpRequest request, HttpResponse response,
                           HttpContext context) {
            serveRange(request, response);
        }

        private void serveRange(HttpRequest request, HttpResponse response) {
            long offset = 0L;
            Header range_string = request.getFirstHeader("Range");
            if (range_string != null) {
                // Only the start of a "bytes=start-end" range is honoured
                String start = range_string.getValue()
                        .replaceAll("bytes=", "").split("-")[0];
                // For bytes=1000-1999 the start is 1000. For a suffix range such as bytes=-500 it
                // is empty, so the offset stays 0.
                if (!TextUtils.isEmpty(start)) {
                    offset = Long.parseLong(start);
                }
            }
            // Each request works on a clone of the stored resource, which is then reset and
            // skipped to the offset.
            AudioResource resource = (AudioResource) findResource(
                            URLDecoder.decode(request.getRequestLine().getUri()))
                    .clone();
            try {
                resource.reset();
                resource.skip(offset);
                BasicHttpEntity entity = new BasicHttpEntity();
                entity.setContent(resource);
                entity.setContentLength(resource.getLength());
                response.setEntity(entity);
                // Status 206 is set for every successful request, with or without a Range header.
                response.setStatusCode(206);
            } catch (Exception e) {
                e.printStackTrace();
                response.setStatusCode(500);
            } finally {
                // Set in finally so both the 206 and the 500 responses carry these headers.
                response.setHeader("Connection", "close");
                response.setHeader("Accept-Ranges", "bytes");
            }
        }

        /**
         * Strips one leading slash, so "/name" and "name" find the same key; returns null when the
         * path is not registered.
         */
        private AudioResource findResource(String uri) {
            if (uri.startsWith("/")) {
                uri = uri.substring(1);
            }
            if (LocalAudioServer.this.resources.containsKey(uri)) {
                return LocalAudioServer.this.resources.get(uri);
            }
            return null;
        }
    }

    /**
     * Creates the shared server on the first call and returns that same object afterwards.
     */
    public static LocalAudioServer getInstance() {
        if (instance == null) {
            instance = new LocalAudioServer();
        }
        return instance;
    }

}
