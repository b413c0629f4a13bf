/*
 * Guesses the character set of a file in two stages. A leading byte order mark decides it outright
 * (UTF-16LE, UTF-16BE or UTF-8). Otherwise the first block of up to 4096 bytes is handed to a
 * CharsetProbe, and its result is turned into a charset name. detect opens the RandomAccessFile
 * that both helpers read from and closes it once a result is found. The last answer is kept in the
 * encoding field, while probe and buffer are created once and reused by later calls on the same
 * instance.
 */
package com.syteria.reader.charset;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileEncodingDetector {
    private RandomAccessFile raf = null;
    private int bomLength = 0;
    private CharsetProbe probe = null;
    private int bufferSize = 4096;
    private byte[] buffer = null;
    private byte[] data = null;
    private String encoding = null;

    public String detect(File file) throws IOException {
        raf = new RandomAccessFile(file, "r");

        String result;
        try {
            result = detectBom();
        } catch (IOException e) {
            raf.close();
            throw e;
        }
        // An empty string from detectBom means no mark was recognized, so detection falls through
        // to content sampling.
        if (result.length() != 0) {
            raf.close();
            encoding = result;
            return result;
        }

        // Content sampling starts again from the beginning of the file, including the bytes already
        // checked for a mark.
        raf.seek(0);
        bomLength = 0;
        result = detectFromContent();
        raf.close();
        encoding = result;
        return result;
    }

    /**
     * Reads a byte order mark; returns an empty string when none is recognized.
     */
    private String detectBom() throws IOException {
        byte[] bom2 = new byte[2];
        int len = raf.read(bom2, 0, 2);
        if (len == 0) {
            bomLength = 0;
            return "GBK";
        }

        // With fewer than two bytes read, as for a one-byte file or an empty one (where read
        // returns -1), the decision is left to content sampling. An empty file then ends as GBK
        // there.
        if (len != 2) {
            return "";
        }

        byte u16le0 = (byte) 0xfF;
        byte u16le1 = (byte) 0xfe;
        byte u16be0 = (byte) 0xfe;
        byte u16be1 = (byte) 0xfF;
        byte u8_0 = (byte) 0xef;
        byte u8_1 = (byte) 0xbb;
        byte u8_2 = (byte) 0xbf;
        if (bom2[0] == u16le0 && bom2[1] == u16le1) {
            bomLength = 2;
            return "UTF-16LE";
        }

        if (bom2[0] == u16be0 && bom2[1] == u16be1) {
            bomLength = 2;
            return "UTF-16BE";
        }

        // EF BB only counts as UTF-8 when the third byte is BF; otherwise the result is empty and
        // sampling restarts from offset 0.
        if (bom2[0] == u8_0 && bom2[1] == u8_1) {
            byte[] bom3 = new byte[1];
            len = raf.read(bom3, 0, 1);
            if (len != 1) {
                return "";
            }

            if (bom3[0] == u8_2) {
                bomLength = 3;
                return "UTF-8";
            }
        }

        return "";
    }

    /**
     * Guesses the charset from a sample of the file content.
     */
    private String detectFromContent() {
        if (probe == null) {
            probe = new CharsetProbe();
        }

        if (buffer == null) {
            buffer = new byte[bufferSize];
        }

        try {
            int length = raf.read(buffer);
            if (length <= 0) {
                // nothing left to read
                return "GBK";
            }

            // A short read, e.g. 100 bytes, is copied into a 100-byte array so the probe sees only
            // bytes from this file, not leftovers in the shared buffer. A full 4096-byte read
            // passes the buffer itself.
            if (length < buffer.length) {
                data = new byte[length];
                System.arraycopy(buffer, 0, data, 0, length);
            } else {
                data = buffer;
            }

            return probe.toCharsetName(probe.detect(data));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

}
