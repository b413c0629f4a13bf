// Stand-in for ZBLibrary's OnHttpResponseListener (obfuscated name kept): the callback of the HTTP manager b.b_2.
package zuo.biao.library.a;

public interface c {
    /** Called on the main thread; isSuccess is never null. */
    void a(int requestCode, String result, Boolean isSuccess);
}
