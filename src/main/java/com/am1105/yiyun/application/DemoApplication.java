/*
 * Application subclass that runs one-time setup only in the main process and keeps a static
 * reference to itself, which singletons such as PrefManager and BookFileManager read through
 * getInstance. onCreate must run before anything calls getInstance, because those singletons
 * capture whatever it returns on their first use. initGlide and initUpdate are public setup steps
 * that do nothing once markExiting has set the exiting flag. restartApp broadcasts an exit action,
 * opens SplashActivity in a new task and kills the current process.
 */
package com.am1105.yiyun.application;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.am1105.yiyun.activity.newui.SplashActivity;
import com.am1105.yiyun.api.ApiUrls;
import com.am1105.yiyun.model.User;
import com.am1105.yiyun.storage.PrefManager;
import com.am1105.yiyun.util.FileDownloader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.xuexiang.xupdate.XUpdate;
import com.xuexiang.xupdate.proxy.IUpdateHttpService;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import zuo.biao.library.d.i;

public class DemoApplication extends zuo.biao.library.base.a_2 {
   /**
    * Set only in onCreate and only in the main process, so it stays null in any other process and
    * getInstance returns null there.
    */
   private static DemoApplication instance;   // 全局实例
   private static User currentUser; // 当前登录用户信息
   // 标记应用是否正在退出（退出中不执行初始化操作）
   private boolean exiting = false;

   // 崩溃时重启应用
   private Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread t, Throwable e) {
         // 重启到启动页
         restartApp();
      }
   };

   public static DemoApplication getInstance() {
      return instance;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Looks up this process's name by pid; a null result (process list unavailable or pid not
      // found) skips all of the setup below.
      String processName = getProcessName(this, android.os.Process.myPid());
      //避免多个进程多次初始化
      if (processName != null && processName.equals("com.am1105.yiyun")) {
         // Assigned first so that anything reached through getInstance during the later steps
         // already sees this application.
         instance = this;
         i.a = !ApiUrls.debugEnabled;
         c_6 = new zuo.biao.library.observer.ObserverManager();
         logBuildConfig();
         disableHiddenApiWarning();
      }
   }

   //标记应用正在退出
   public void markExiting() {
      exiting = true; // 标记退出中
   }

   public void initGlide() {
      if (exiting) return; // 退出中时不执行初始化
      // Any failure while building the TLS setup or registering is only printed, which leaves
      // Glide's existing loader in place.
      try {
         c_2Register();
      }catch (Exception e){
         e.printStackTrace();
      }
   }

   // 使用OkHttp加载Glide的网络图片
   private void c_2Register() throws Exception {
      // Builds a fresh OkHttpClient through createOkHttpClient on every call and wraps it in an
      // OkHttpUrlLoader.Factory keyed by GlideUrl and InputStream; an exception from client
      // creation propagates to initGlide.
      Glide.get(this).getRegistry().b(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(createOkHttpClient()));
   }

   public void initUpdate() {
      if (exiting) return; // 退出中时不执行初始化
      // Configures the update library with a custom HTTP service whose download path goes through
      // FileDownloader, then initialises it with the static instance, which is null if onCreate
      // ran outside the main process.
      XUpdate.get()
              .d(true)
              .b(false)
              .a(true)
              .c(false)
              .setIUpdateHttpService(new IUpdateHttpService() {
                 @Override
                 public void cancelDownload(String s) {
                 }

                 @Override
                 public void a(String updateUrl, Map<String, Object> params, IUpdateHttpService.Callback updatePromptCallback) {
                    updatePromptCallback.onSuccess("ss");
                 }
                 // Logs the URL and file name, then passes http and https URLs to FileDownloader,
                 // forwarding start, progress, success and error to the update library's listener.
                 @Override public void download(final String url, final String fileName,
                                               String path, final IUpdateHttpService.DownloadCallback listener) {
                    zuo.biao.library.d.e.a(url+"--"+fileName);
                    // A null, empty or non-http URL never reaches listener.onStart; only a toast
                    // is shown and no callback fires.
                    if (!TextUtils.isEmpty(url)&&url.startsWith("http")) {
                       listener.onStart();
                       FileDownloader.getInstance().downloadFile(url, fileName, path, new FileDownloader.DownloadListener() {
                          @Override
                          public void onSuccess(File result) {
                             listener.onSuccess(result);
                          }

                          @Override
                          public void onProgress(float progress, long total, String fileUrl) {
                             // The file URL from FileDownloader is dropped, so the listener
                             // receives only progress and total.
                             listener.onProgress(progress, total);
                          }

                          @Override
                          public void onError(Exception e) {
                             listener.onError(e);
                          }
                       });
                    }
                    else {
                       Toast.makeText(DemoApplication.instance, "没有找到下载地址", Toast.LENGTH_SHORT).show();
                    }
                 }

                 @Override public void b(String updateUrl, Map<String, Object> params,
                                               IUpdateHttpService.Callback updatePromptCallback) {
                 }
              })
              .init(DemoApplication.instance);
   }
   /**
    * 创建OkHttpClient并使用系统默认SSL证书验证
    */
   private OkHttpClient createOkHttpClient() throws Exception {
      // 1. 创建信任管理器（使用系统默认证书验证）
      final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory use the platform's default trusted CA store.
      tmf.init((KeyStore) null);
      // Takes the first manager and casts it to X509TrustManager; a failed cast throws and
      // propagates to initGlide.
      final X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
      // Wrapper that passes server checks to the system manager; OkHttp's builder takes this
      // X509TrustManager alongside the socket factory built from it.
      final X509TrustManager trustManager = new X509TrustManager() {
         @Override
         public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // 不验证客户端证书
         }

         @Override
         public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // 使用系统默认信任库验证服务器证书
            defaultTrustManager.checkServerTrusted(chain, authType);
         }

         @Override
         public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[]{};
         }
      };

      // 2. 创建SSLSocketFactory
      final SSLContext sslContext = SSLContext.getInstance("SSL");
      // Null key managers mean no client certificate is offered, and the wrapper is the only trust
      // manager.
      sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
      final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

      // 3. 构建OkHttpClient（使用默认主机名验证）
      return new OkHttpClient.Builder()
              .sslSocketFactory(sslSocketFactory, trustManager) // 设置SSL工厂和信任管理器
              .hostnameVerifier(new HostnameVerifier() {
                 @Override
                 public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session); // 使用默认主机名验证
                 }
              })
              .build();
   }

   private void logBuildConfig() {
      zuo.biao.library.d.e.a(ApiUrls.debugEnabled);
   }

   /**
    * Delegates to PrefManager, which writes with commit, so the token is on disk when this
    * returns.
    */
   public void saveToken(String token) {
      PrefManager.getInstance().saveToken(token);
   }

   /**
    * 重启应用到启动页：发送退出广播 + 启动启动页 + 杀死进程
    */
   public void restartApp(){
      //通知Activity退出
      Intent intent = new Intent();
      intent.setAction("ACTION_EXIT_APP");
      // Uses the static instance, so it needs onCreate to have run in the main process; otherwise
      // this throws NullPointerException.
      instance.sendBroadcast(intent);
      //从启动页重新开始
      Intent i = new Intent(instance, SplashActivity.class);
      // 从非Activity的Context启动Activity需要新任务栈
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      instance.startActivity(i);
      // Kills the process right after the launch is requested, so the splash screen comes up in a
      // fresh process and onCreate runs again.
      android.os.Process.killProcess(android.os.Process.myPid());
   }

   /**
    * Scans the running app processes for a matching pid and returns its name, or null when the
    * list is null or no entry matches.
    */
   public String getProcessName(Context context, int pid) {
      ActivityManager mActivityManager = (ActivityManager) context
              .getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = mActivityManager
              .getRunningAppProcesses();
      if (runningAppProcesses == null){
         return null;
      }
      for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
         if (appProcess.pid == pid) {
            return appProcess.processName;
         }
      }
      return null;
   }


   /**
    * Uses reflection on framework internals to stop the hidden-API warning; each step has its own
    * try, so the second still runs if the first fails.
    */
   public void disableHiddenApiWarning(){
      try {//关闭Android 9隐藏API提示
         Class.forName("android.content.pm.PackageParser$Package").getDeclaredConstructor(String.class)
                 .setAccessible(true);
      }catch (Exception e){
         e.printStackTrace();
      }
      try {
         Class<?> clazz = Class.forName("android.app.ActivityThread");
         Method currentActivityThread = clazz.getDeclaredMethod("currentActivityThread");
         currentActivityThread.setAccessible(true);
         // currentActivityThread is static, so it is invoked with a null receiver and returns the
         // current ActivityThread.
         Object activityThread = currentActivityThread.invoke(null);
         Field mHiddenApiWarningShown = clazz.getDeclaredField("mHiddenApiWarningShown");
         mHiddenApiWarningShown.setAccessible(true);
         // Sets the flag to true, so the framework treats the warning as already shown.
         mHiddenApiWarningShown.setBoolean(activityThread, true);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

}
