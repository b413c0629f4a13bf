/*
 * Static helpers used across the app: recursive file deletion, path, name and extension parsing,
 * byte-size formatting, dp-to-pixel and screen metrics, screen rectangles of views, simple
 * animations, network queries and toasts. Most methods stand alone. The String showToast keeps
 * static state, the last message and the time it was shown, which is shared by every caller and
 * used to filter and throttle toasts; the resource-id overload resolves its string and passes it
 * on.
 */
package com.syteria.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.syteria.reader.FileUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.DecimalFormat;

public class CommonUtils
{
    /**
     * Returns "" for null or empty input; otherwise the URL-encoded string goes through
     * FileUtils.md5.
     */
    public static String encodeUrl(String url)
    {
        if (null == url || 0 == url.length())
        {
            return "";
        }
        String encodeUrl = FileUtils.md5(URLEncoder.encode(url));
        return encodeUrl;
    }

    /**
     * Deletes a file, or a directory depth-first by recursing into each child before removing the
     * directory itself. It returns false only for a null or empty path, and true otherwise,
     * whatever the delete calls did.
     */
    public static boolean deleteFile(String filePath)
    {
        if (TextUtils.isEmpty(filePath))
        {
            return false;
        }
        File file = new File(filePath);
        if (file.exists())
        {
            if (file.isFile())
            {
                file.delete();
            }
            else if (file.isDirectory())
            {
                File[] childs = file.listFiles();
                // The null check covers listFiles returning null when a directory can't be listed.
                for (int i = 0; childs != null && i < childs.length; i++)
                {
                    deleteFile(childs[i].getAbsolutePath());
                }
                file.delete();
            }
        }
        return true;
    }

    public static boolean fileExists(String filePath)
    {
        return null == filePath ? false : new File(filePath).exists();
    }

    public static String formatSize(long size)
    {
        return formatSize(size, "0.00K");
    }

    /**
     * Picks the largest unit whose value is above 1 and formats it with at most two decimals. For
     * example, 1536 bytes gives 1.5 KB, so "1.5K". Because the test is strictly greater than 1,
     * exactly 1048576 bytes stays at "1024K". A size of 0 returns szNoSize instead.
     */
    public static String formatSize(long size, String szNoSize)
    {
        if (0 == size)
        {
            return szNoSize;
        }
        DecimalFormat df = new DecimalFormat("0.##");
        float kbs = ((float) size) / 1024.0f;
        float mbs = kbs / 1024.0f;
        float gbs = mbs / 1024.0f;

        return gbs > 1 ? df.format(gbs).toString() + "G" : mbs > 1 ? df.format(mbs).toString() + "M" : df.format(kbs).toString() + "K";
    }

    /**
     * Returns default_ for a null path or one that doesn't exist, and otherwise returns the
     * absolute path. For an existing "/sdcard/a.txt", the absolute path equals the input, so
     * "/mnt/sdcard/a.txt" is returned; a relative input yields a different abstract path and keeps
     * the plain absolute form.
     */
    public static String getRealPath(String path, String default_)
    {
        if (null == path)
        {
            return default_;
        }
        else
        {
            File file = new File(path);
            if (!file.exists())
            {
                return default_;
            }
            String absPath = file.getAbsolutePath();
            if (absPath.startsWith("/sdcard"))
            {
                String secondPath = "/mnt" + absPath;
                if (isSameFile(absPath, path))
                {
                    return secondPath;
                }
            }
            return absPath;
        }
    }

    /**
     * File.equals compares abstract pathnames, not the file system, so two differently spelled
     * paths to the same file compare unequal.
     */
    public static boolean isSameFile(String filePath1, String filePath2)
    {
        File file1 = new File(filePath1);
        File file2 = new File(filePath2);
        return file1.equals(file2);
    }

    /**
     * Takes the text after the last dot, lowercased, so "a.TXT" gives "txt". A missing dot or a
     * trailing dot, as in "a.", gives "".
     */
    public static String getFileExtension(String filePath)
    {
        String suffix = "";
        int lastSuffixRegion = filePath.lastIndexOf(".");
        if (lastSuffixRegion != -1 && lastSuffixRegion < filePath.length() - 1)
        {
            suffix = filePath.substring(lastSuffixRegion + 1).toLowerCase();
        }
        return suffix;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel: 3dp at density 1.5 is 4.5, which
     * gives 5.
     */
    public static int dp2px(Context context, float factor)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (factor * scale + 0.5f);
    }
    
    /**
     * Returns the text after the last '/', so "/a/b.txt" gives "b.txt"; a path with no slash is
     * returned whole.
     */
    public static String getFileName(String path)
    {
        String fileName = path;
        int slashIndex = path.lastIndexOf("/");
        if(slashIndex != -1)
        {
            fileName = path.substring(slashIndex + 1);
        }
        return fileName;
    }
    /**
     * Returns false at once unless TYPE_WIFI is a valid network type. Otherwise a connected Wi-Fi
     * network counts, and failing that, any connected active network.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        if (!ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI))
            return false;

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isWifiConnected = isWifiConnected(manager);
        if (isWifiConnected)
            return true;
        boolean isNetConnected = isNetworkConnected(manager);
        if (isNetConnected)
            return true;
        return false;
    }

    public static boolean isWifiConnected(ConnectivityManager manager)
    {
        NetworkInfo wifiNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo != null && wifiNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    public static boolean
    isNetworkConnected(ConnectivityManager mgr)
    {
        NetworkInfo netinfo = mgr.getActiveNetworkInfo();
        if (netinfo == null)
        {
            return false;
        }
        NetworkInfo.State state = netinfo.getState();
        return state == NetworkInfo.State.CONNECTED;
    }

    /**
     * The "window" service name is the value of Context.WINDOW_SERVICE; the width comes from the
     * default display's metrics.
     */
    public static int getScreenWidth(Context context)
    {
        WindowManager windowManager = (WindowManager) context.getSystemService("window");
        DisplayMetrics dm = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(dm);
        int screenWidth = dm.widthPixels;
        return screenWidth;
    }

    public static int getScreenHeight(Context context)
    {
        WindowManager windowManager = (WindowManager) context.getSystemService("window");
        DisplayMetrics dm = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(dm);
        int screenHeight = dm.heightPixels;
        return screenHeight;
    }

    /**
     * On API levels above GINGERBREAD_MR1 it calls View.setLayerType through reflection, using a
     * software layer type and a null paint. Any reflection failure is printed and then ignored.
     */
    public static void enableHardwareLayer(View v)
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            try
            {
                Method m = View.class.getMethod("setLayerType", new Class[]
                { int.class, Paint.class });
                m.invoke(v, View.LAYER_TYPE_SOFTWARE, null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a copy of rect shifted by the view's position on screen. With a null view, the copy
     * is returned unshifted.
     */
    public static Rect toScreenRect(View view, Rect rect)
    {
        Rect targetRect = new Rect(rect);
        if(view != null)
        {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            targetRect.offset(location[0],location[1]);
        }
        return targetRect;
    }
    
    /**
     * The view's own bounds in screen coordinates, from its on-screen location plus its current
     * width and height.
     */
    public static Rect getViewScreenRect(View view)
    {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * fillAfter is unboxed when passed to setFillAfter, so it must not be null.
     */
    public static void startTranslateAnimation(View view, float fromX, float toX, float fromY, float toY, long duration, Boolean fillAfter,
            Animation.AnimationListener listener)
    {
        TranslateAnimation animation = new TranslateAnimation(fromX, toX, fromY, toY);
        animation.setDuration(duration);
        animation.setFillAfter(fillAfter);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /**
     * Reads the status_bar_height resource id from the platform's internal R$dimen class by
     * reflection and converts it to pixels. It returns 0 if any step throws.
     */
    public static int getStatusBarHeight(Context ctx)
    {
        int statusHeight = 0;
        try
        {
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            int status_bar_height = Integer.parseInt(clazz.getField("status_bar_height").get(object).toString());
            statusHeight = ctx.getResources().getDimensionPixelSize(status_bar_height);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return statusHeight;
    }

    /**
     * A 500 ms fade from fully opaque to transparent that runs onFinished when it ends; onFinished
     * must be non-null.
     */
    public static Animation createFadeOutAnimation(final Runnable onFinished)
    {
        Animation anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(500);

        anim.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationEnd(Animation animation)
            {
                onFinished.run();
            }
            
            public void onAnimationRepeat(Animation animation) {
            }
            
            public void onAnimationStart(Animation animation) {
            }
        });
        return anim;
    }

    /**
     * Time, in currentTimeMillis, at which a toast was last actually shown.
     */
    private static long lastToastTime = 0;
    /**
     * Text of the last message passed through the filter, whether or not it was shown.
     */
    private static String lastToastMessage;
    
    
    public static void showToast(Context context, int stringId)
    {
        Resources resources = context.getResources();
        String txt = resources.getString(stringId);
        showToast(context, txt);
    }
    
    public static void showToast(Context context, String txt)
    {
        if(TextUtils.isEmpty(txt))
            return;
        
        // The checks run in order, so SocketException, ConnectException and TimeoutException texts
        // are replaced by fixed messages before the broader "Exception" test. Any remaining text
        // with "Server", "subscribe" or "Exception" is dropped without a toast.
        if(txt.contains("SocketException") || txt.contains("ConnectException"))
        {
            txt = "网络连接错误";
        }
        else if(txt.contains("TimeoutException"))
        {
            txt = "连接超时";
        }
        else if(txt.contains("!DOCTYPE"))
        {
            txt = "服务器错误";
        }
        else if(txt.contains("Server") || txt.contains("subscribe")|| txt.contains("Exception"))
        {
            return;
        }
        
        // the same message is shown again only after two seconds
        if(!txt.equals(lastToastMessage))
        {
            Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();
            lastToastTime = System.currentTimeMillis();
        }
        else
        {
            // lastToastTime moves only when a toast is shown. If the same text is shown at 0 ms, a
            // repeat at 1500 ms is skipped and one at 2100 ms is shown.
            if(System.currentTimeMillis() - lastToastTime > 2000)
            {
                Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();
                lastToastTime = System.currentTimeMillis();
            }
        }
        
        lastToastMessage = txt;
        
    }

    /**
     * Returns ConnectivityManager.TYPE_WIFI or TYPE_MOBILE for a connected active network of that
     * type, and -1 when there is no connection or the type is any other.
     */
    public static int getNetworkType(Context context)
    {
        ConnectivityManager connect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo info = connect.getActiveNetworkInfo();
        if(info != null && info.isConnected())
        {
            if(info.getType() == ConnectivityManager.TYPE_WIFI)
            {
                return ConnectivityManager.TYPE_WIFI;
            }
            else if(info.getType() == ConnectivityManager.TYPE_MOBILE)
            {
                return ConnectivityManager.TYPE_MOBILE;
            }
        }
        
        return -1;
    }

}
