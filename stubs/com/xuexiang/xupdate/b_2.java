// Stand-in for XUpdate's UpdateManager builder (obfuscated names as called): asks the app's HTTP service for the
// version reply, parses it with the app's parser, shows the update dialog and downloads the APK through the
// service with a progress dialog, then hands the APK to the installer.
package com.xuexiang.xupdate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.proxy.IUpdateHttpService;
import com.xuexiang.xupdate.proxy.IUpdateParser;

import java.io.File;
import java.util.HashMap;

public class b_2 {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String updateUrl;
    private IUpdateParser parser;

    private b_2(Context context) {
        this.context = context;
    }

    /** newBuild */
    public static b_2 a(Context context) {
        return new b_2(context);
    }

    /** updateUrl */
    public b_2 a(String url) {
        updateUrl = url;
        return this;
    }

    /** updateParser */
    public b_2 a(IUpdateParser parser) {
        this.parser = parser;
        return this;
    }

    /** update */
    public void b() {
        XUpdate x = XUpdate.get();
        IUpdateHttpService.Callback callback = new IUpdateHttpService.Callback() {
            @Override
            public void onSuccess(String result) {
                try {
                    final UpdateEntity entity = parser.parseJson(result);
                    if (entity != null && entity.isHasUpdate()) main.post(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(entity);
                        }
                    });
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Log.w("XUpdate", "version check failed", throwable);
            }
        };
        if (x.isGet) x.httpService.a(updateUrl, new HashMap<>(), callback);
        else x.httpService.b(updateUrl, new HashMap<>(), callback);
    }

    private void showDialog(final UpdateEntity entity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("是否升级到" + entity.getVersionName() + "版本？")
                .setCancelable(!entity.isForce())
                .setPositiveButton("升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(entity);
                    }
                });
        if (!entity.isForce()) builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * This stub downloads right after the dialog's button is tapped and shows its own
     * ProgressDialog. XUpdate hands the download to its download service instead.
     */
    private void download(UpdateEntity entity) {
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setMessage("下载中");
        String url = entity.getDownloadUrl();
        File dir = new File(context.getExternalCacheDir(), "xupdate");
        dir.mkdirs();
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        XUpdate.get().httpService.download(url, dir.getAbsolutePath(), fileName, new IUpdateHttpService.DownloadCallback() {
            @Override
            public void onStart() {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.show();
                    }
                });
            }

            @Override
            public void onProgress(final float fraction, long total) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.setProgress((int) (fraction * 100));
                    }
                });
            }

            @Override
            public void onSuccess(final File file) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        install(file);
                    }
                });
            }

            @Override
            public void onError(final Throwable throwable) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        Toast.makeText(context, "下载失败: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "安装包已下载: " + apk.getAbsolutePath(), Toast.LENGTH_LONG).show();
        }
    }
}
