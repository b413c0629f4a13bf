// Stand-in for the com.syteria kernel (native renderer): text helpers. Simplified to traditional
// Chinese hands on to the platform's ICU transliterator.
package com.syteria.kernel;

import android.icu.text.Transliterator;

public class QzUtils {
    private static Transliterator chs2cht;

    public static synchronized String chs2chtText(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        if (chs2cht == null) {
            chs2cht = Transliterator.getInstance("Hans-Hant");
        }
        return chs2cht.transliterate(text);
    }
}
