// Stand-in for the com.syteria kernel's native layer (a renderer that can't be had here): the
// base of the kernel's Java classes. There is no native library; "loading" one records its name,
// and the handles the kernel hands out (TOC points, exercise cells, media objects) index plain
// Java objects of this stand-in.
package com.syteria.kernel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class QzNative {
    private static final Map<Long, Object> handles = new HashMap<>();
    private static final Set<String> libraries = new HashSet<>();
    private static long nextHandle = 1;

    /** Where the kernel would load its native library: the stand-in is that library. */
    public static synchronized void loadLibrary(String name) {
        libraries.add(name);
    }

    /** A handle for a stand-in object; 0 stands for none. */
    public static synchronized long newHandle(Object object) {
        if (object == null) {
            return 0;
        }
        long handle = nextHandle++;
        handles.put(handle, object);
        return handle;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T handle(long handle) {
        return (T) handles.get(handle);
    }

    public static synchronized void freeHandle(long handle) {
        handles.remove(handle);
    }
}
