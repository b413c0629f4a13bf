// Stand-in for ZBLibrary's SettingUtil (obfuscated name kept): the release flag and the server address setting.
package zuo.biao.library.d;

public class i {
    /** true in a release build */
    public static boolean a = true;
    private static String serverAddress = "";

    /** the current server address setting; none is chosen in this app */
    public static String a() {
        return serverAddress;
    }
}
