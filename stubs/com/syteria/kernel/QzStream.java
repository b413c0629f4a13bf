// Stand-in for the com.syteria kernel (native renderer): a stream over one file of an opened
// book, read in chunks.
package com.syteria.kernel;

import java.util.Arrays;

public class QzStream {
    private final byte[] data;
    private int offset;
    private boolean open;

    public QzStream(byte[] data) {
        this.data = data != null ? data : new byte[0];
    }

    /** The mode is the kernel's file mode; the stand-in's streams are read-only. */
    public boolean open(int mode) {
        open = true;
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

    public void close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }
}
