// Stand-in for the com.syteria kernel (native renderer): a stream over one file of an opened
// book, read in chunks.
package com.syteria.kernel;

import java.util.Arrays;

public class QzStream {
    private final byte[] data;
    private int offset;

    public QzStream(byte[] data) {
        this.data = data != null ? data : new byte[0];
    }

    /** The mode is the kernel's file mode; the stand-in's streams are read-only. */
    public boolean open(int mode) {
        offset = 0;
        return true;
    }

    public void reset() {
        offset = 0;
    }

    public byte[] read(long length) {
        int end = (int) Math.min(data.length, offset + Math.max(0L, length));
        byte[] chunk = Arrays.copyOfRange(data, offset, end);
        offset = end;
        return chunk;
    }

    public long getLength() {
        return data.length;
    }

    /** The bytes are held in memory, so there is nothing to release. */
    public void close() {
        offset = data.length;
    }
}
