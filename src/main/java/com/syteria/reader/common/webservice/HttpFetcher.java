/*
 * Sends requests through the given HttpLoader and turns the responses into bitmaps, strings, JSON
 * objects or raw bytes. Every fetch passes through execute. When the response entity declares gzip
 * encoding, execute decompresses the whole body at once and puts in an entity holding the decoded
 * bytes, so the reader methods always see plain content. parseJson calls readString, which calls
 * readBytes. Each reader drains the body, closes the stream and consumes the entity.
 */
package com.syteria.reader.common.webservice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syteria.reader.common.cache.BitmapCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class HttpFetcher {

    protected static final String TAG = HttpFetcher.class.getName();

    protected final HttpLoader loader;

    public HttpFetcher(HttpLoader loader) {
        assert loader != null;
        this.loader = loader;
    }

    /**
     * Scaling is turned off, so the bitmap keeps the pixel size stored in the image data instead
     * of being resized for screen density.
     */
    public Bitmap fetchBitmap(String uri) throws Exception {
        HttpResponse response = execute(new HttpGet(uri));
        HttpEntity entity = response.getEntity();
        InputStream stream = entity.getContent();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bitmap = BitmapCache.decodeStream(stream, options);
        stream.close();
        entity.consumeContent();
        return bitmap;
    }

    public HttpResponse execute(HttpUriRequest request) throws Exception {
        HttpResponse response = loader.execute(request);
        HttpEntity entity = response.getEntity();
        // Gzip-encoded bodies are replaced by their decoded content
        if (entity != null && entity.getContentEncoding() != null
                && entity.getContentEncoding().getValue().equalsIgnoreCase("gzip")) {
            response.setEntity(new GzipDecodingEntity(entity));
            // Dropping the header stops the response from claiming gzip encoding for a body that
            // is now plain.
            response.removeHeader(entity.getContentEncoding());
        }
        return response;
    }

    public JSONObject parseJson(HttpResponse response, String charset)
            throws Exception {
        String s = readString(response, charset);
        return new JSONObject(s);
    }

    public String readString(HttpResponse response, String charset)
            throws Exception {
        byte[] bytes = readBytes(response);
        // The charset name must be one the platform supports, or the String constructor throws
        // UnsupportedEncodingException.
        String s = new String(bytes, charset);
        return s;
    }

    public byte[] readBytes(HttpResponse response) throws Exception {
        HttpEntity reponseEntity = response.getEntity();
        InputStream responseStream = reponseEntity.getContent();
        byte[] bytes = readStream(responseStream);
        responseStream.close();
        reponseEntity.consumeContent();
        return bytes;
    }

    /**
     * Copies the stream in 1024-byte chunks into a growing buffer until read returns zero or less.
     * For example, a 2500-byte body is read as 1024, 1024 and 452 bytes, and then -1 ends the
     * loop.
     */
    private static byte[] readStream(InputStream responseStream)
            throws IOException {
        byte[] bytes = new byte[1024];
        ByteArrayBuffer bab = new ByteArrayBuffer(1024);
        for (;;) {
            int readBytes = responseStream.read(bytes, 0, bytes.length);
            if (readBytes <= 0) {
                break;
            }
            bab.append(bytes, 0, readBytes);
        }
        return bab.toByteArray();
    }

    /**
     * The constructor reads and decompresses the whole body into memory. Because of this,
     * getContent can hand out a fresh stream on every call, and writeTo writes the same bytes.
     */
    private static class GzipDecodingEntity extends HttpEntityWrapper {

        private final byte[] data;

        public GzipDecodingEntity(HttpEntity wrapped) throws IllegalStateException, IOException {
            super(wrapped);
            data = readStream(new GZIPInputStream(wrapped.getContent()));
        }

        @Override
        public InputStream getContent() {
            return new ByteArrayInputStream(data);
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            out.write(data);
        }

        /**
         * Null reports the wrapped content as having no encoding.
         */
        @Override
        public Header getContentEncoding() {
            return null;
        }
    }

}
