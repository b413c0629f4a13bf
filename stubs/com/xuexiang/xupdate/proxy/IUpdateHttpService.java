// Stand-in for XUpdate's IUpdateHttpService (asyncGet/asyncPost under their obfuscated names a/b).
package com.xuexiang.xupdate.proxy;

import java.io.File;
import java.util.Map;

/**
 * Declares the request, download and cancel calls with their callbacks.
 */
public interface IUpdateHttpService {
    interface Callback {
        void onSuccess(String result);

        void onError(Throwable throwable);
    }

    interface DownloadCallback {
        void onStart();

        void onProgress(float progress, long total);

        void onSuccess(File file);

        void onError(Throwable throwable);
    }

    /** asyncGet */
    void a(String url, Map<String, Object> params, Callback callback);

    /** asyncPost */
    void b(String url, Map<String, Object> params, Callback callback);

    void download(String url, String path, String fileName, DownloadCallback callback);

    void cancelDownload(String url);
}
