// Stand-in for ZBLibrary's StringUtil (obfuscated name kept).
package zuo.biao.library.d;

public class j {
    /** isNotEmpty: true when s holds text (trimmed first when trim is set) */
    public static boolean c(String s, boolean trim) {
        if (s == null) return false;
        return (trim ? s.trim() : s).length() > 0;
    }
}
