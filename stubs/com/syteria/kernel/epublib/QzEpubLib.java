// Stand-in for the com.syteria kernel (native renderer): the library's process-wide settings:
// the device, the fonts registered by file, the default font, whether a book's own style is used,
// and simplified-to-traditional conversion when text is drawn.
package com.syteria.kernel.epublib;

import android.graphics.Typeface;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class QzEpubLib {
    static final Map<String, File> fonts = new HashMap<>();
    static String kernelDir = "";
    static int deviceWidth;
    static int deviceHeight;
    static int deviceDpi = 160;
    static String defaultFont = "";
    static boolean useBookStyle;
    static boolean chsToCht;
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public boolean initialize(String kernelPath) {
        kernelDir = kernelPath;
        return true;
    }

    public void setDeviceParams(int width, int height, int colors, int dpi) {
        deviceWidth = width;
        deviceHeight = height;
        deviceDpi = dpi;
    }

    /** Registers the font file dir/fileName under its file name. */
    public boolean registerFont(String fileName, String dir) {
        File file = new File(dir, fileName);
        if (!file.isFile()) {
            return false;
        }
        synchronized (fonts) {
            fonts.put(fileName, file);
        }
        return true;
    }

    /** Loads the typefaces of the registered fonts at once, instead of when first drawn. */
    public void createFontCache() {
        synchronized (fonts) {
            for (String name : fonts.keySet()) {
                typeface(name);
            }
        }
    }

    /** The charset is the kernel's code for the text the font serves (QzConstants.DK_CHARSET_*). */
    public void setDefaultFont(String name, int charset) {
        defaultFont = name != null ? name : "";
    }

    public void setUseBookStyle(boolean use) {
        useBookStyle = use;
    }

    public void setChsToCht(boolean convert) {
        chsToCht = convert;
    }

    /** The typeface of a registered font, by file name or by name without extension; else the default. */
    static Typeface typeface(String name) {
        synchronized (fonts) {
            if (name == null || name.isEmpty()) {
                return Typeface.DEFAULT;
            }
            Typeface typeface = typefaces.get(name);
            if (typeface != null) {
                return typeface;
            }
            File file = fonts.get(name);
            if (file == null) {
                for (Map.Entry<String, File> entry : fonts.entrySet()) {
                    String key = entry.getKey();
                    int dot = key.lastIndexOf('.');
                    if ((dot > 0 ? key.substring(0, dot) : key).equalsIgnoreCase(name)) {
                        file = entry.getValue();
                    }
                }
            }
            try {
                typeface = file != null ? Typeface.createFromFile(file) : Typeface.create(name, Typeface.NORMAL);
            } catch (RuntimeException e) {
                Log.w("QzEpubLib", "font " + name + " unusable: " + e);
                typeface = Typeface.DEFAULT;
            }
            typefaces.put(name, typeface);
            return typeface;
        }
    }
}
