/*
 * Builds the app's single environment object. On construction it records installed version codes,
 * picks the internal, external and user-chosen storage roots, unpacks the bundled rtm asset tree
 * into internal storage and loads the reader typefaces. Directory getters join fixed relative
 * paths onto one of those roots and create the folder on every call. Preference setters share one
 * lazily made editor, so their writes stay pending until commitPrefs runs; the constructor,
 * recordOpenBook and a move to the background all trigger it. Keys are scoped by PrefScope, while
 * version and flag keys use a fixed global__ prefix.
 */
package com.syteria.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.syteria.core.app.ManagedApplication;
import com.syteria.core.app.ManagedApplication.ActivityStateListener;
import com.syteria.core.app.ManagedApplication.RunningState;
import com.syteria.core.storage.StorageUtils;
import com.syteria.kernel.QzNative;
import com.syteria.util.CommonUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ReaderEnvironment implements ActivityStateListener {
    public interface DownloadStoragePathListener {
    }

    public static enum PrefScope {
        // 阅读相关选项
        READING,
        // 书架相关选项
        BOOKSHELF,
        // 与登录用户相关的选项
        PERSONAL,
        // 商城相关选项
        STORE,
        // 新用户引导提示
        USER_GUIDE,
    }

    public interface WifiOnlyDownloadListener {
    }

    public static boolean enabled = true;

    protected static ReaderEnvironment instance = null;

    /**
     * Relative paths are joined onto a root directory; the rtm tree mirrors the asset folder that
     * copyKernelAssets copies, so FONT_DIR resolves to rtm/QzKernel/Resource/Font.
     */
    private static final String RTM_DIR = File.separator + "rtm";
    private static final String LIB_DIR = RTM_DIR + File.separator + "lib";
    private static final String WWW_DIR = RTM_DIR + File.separator + "www";
    private static final String KERNEL_DIR = RTM_DIR + File.separator + "QzKernel";
    private static final String RESOURCE_DIR = KERNEL_DIR + File.separator + "Resource";
    private static final String WORD_SEG_DIR = RESOURCE_DIR + File.separator + "WordSeg";
    private static final String FONT_DIR = RESOURCE_DIR + File.separator + "Font";

    /**
     * The cache, temp, model and Books folders sit under externalFilesDir, while COVERS_DIR is
     * joined onto storageDir, which may be a user-chosen location.
     */
    private static final String CACHE_DIR = File.separator + "cache";
    private static final String TEMP_DIR = CACHE_DIR + File.separator + "temp";
    private static final String DOWNLOADS_DIR = File.separator + "Downloads";
    private static final String COVERS_DIR = DOWNLOADS_DIR + File.separator + "Covers";
    private static final String BOOKS_DIR = DOWNLOADS_DIR + File.separator + "Books";
    private static final String PLUGINS_DIR = File.separator + "Plugins";

    private static final String MODEL_DIR = CACHE_DIR + File.separator + "model";

    protected final ReaderAppBase host;
    private final SharedPreferences prefs;
    private final File filesDir;
    private final File externalFilesDir;
    /**
     * The app name, used both as the external files subfolder and as the folder created under a
     * user-chosen storage path.
     */
    private final String storageSubdir;
    private final boolean largeScreen;

    /**
     * Root for backups and covers; resolveStorageDir sets it to the user path from the personal
     * storage preference when that path is usable, and to externalFilesDir otherwise.
     */
    private File storageDir = null;
    /**
     * Pending batch of preference writes; it is created on the first put and dropped by
     * commitPrefs, so all puts between two commits land in one write.
     */
    private SharedPreferences.Editor prefsEditor = null;

    private File primaryFontFile;
    private File secondaryFontFile;
    private File tertiaryFontFile;
    /**
     * getSecondaryFontFile and getTertiaryFontFile return these two fields, not secondaryFontFile
     * and tertiaryFontFile.
     */
    private File activeFontFile;
    private File activeFontFileCopy;

    private Typeface primaryTypeface = null;
    private Typeface secondaryTypeface = null;
    private Typeface tertiaryTypeface = null;
    /**
     * System font used for all three typefaces when any of them could not be built.
     */
    private final File fallbackFontFile = new File("/system/fonts/", "DroidSansFallback.ttf");
    private Set<WifiOnlyDownloadListener> wifiOnlyListeners = new HashSet<WifiOnlyDownloadListener>();
    private Set<DownloadStoragePathListener> storagePathListeners = new HashSet<DownloadStoragePathListener>();

    public ReaderEnvironment(ReaderAppBase host) {
        this.host = host;
        storageSubdir = host.getAppName();
        prefs = host.getSharedPreferences("env", Context.MODE_PRIVATE);

        largeScreen = isLargeScreen();

        // With no stored version code, an install whose default preferences hold readerVersion is
        // treated as version 83; any other install is treated as 0, a new install.
        int oldVer = prefs.getInt("global__version_code",
                PreferenceManager.getDefaultSharedPreferences(host).contains("readerVersion") ? 83 : 0);
        // Written only once. On a new install oldVer is 0, so the current code is stored: a fresh
        // install of version 250000000 stores first=250000000, while an install carrying
        // readerVersion stores first=83, which getUpgradeStage maps to stage 1.
        if (!prefs.contains("global__first_version_code")) {
            getPrefsEditor().putInt("global__first_version_code", oldVer == 0 ? getVersionCode() : oldVer);
        }
        // On an upgrade from 83 to 250000000, last becomes 83 and version becomes 250000000; when
        // the version is unchanged, nothing is written.
        if (oldVer != getVersionCode()) {
            getPrefsEditor().putInt("global__last_version_code", oldVer);
            getPrefsEditor().putInt("global__version_code", getVersionCode());
        }
        filesDir = new File(host.getFilesDir().getAbsolutePath());
        externalFilesDir = host.getExternalFilesDir(storageSubdir);
        // Must come after prefs is set, since the user path is read from the personal storage
        // preference.
        storageDir = resolveStorageDir(externalFilesDir);

        ensureDirectory(filesDir);
        ensureDirectory(externalFilesDir);
        ensureDirectory(storageDir);

        loadFonts();
        // Writes the queued version-code edits above in one commit.
        commitPrefs();

        // Registration waits until the host finishes initialising; from then on, a move to the
        // background commits pending preference edits.
        host.runAfterInit(new Runnable() {
            public void run() {
                ReaderEnvironment.this.host.addOnRunningStateChangedListener(ReaderEnvironment.this);
            }
        });
    }

    public final boolean isHostEnabled() {
        return host.isTestBuild();
    }


    public synchronized File getDatabaseDir() {
        // Any database path has the database folder as its parent; "name" only supplies a path to
        // take that parent from.
        return host.getDatabasePath("name").getParentFile();
    }

    public synchronized File getKernelDir() {
        // Kernel and font folders live in internal storage, where copyKernelAssets places the rtm
        // tree.
        File dir = new File(filesDir, KERNEL_DIR);
        ensureDirectory(dir);
        return dir;
    }

    public synchronized File getFontDir() {
        File dir = new File(filesDir, FONT_DIR);
        ensureDirectory(dir);
        return dir;
    }

    /** Where the shelf database's backup copy is kept. */
    public synchronized File getBackupDirectory() {
        File dir = new File(storageDir, "Backup");
        ensureDirectory(dir);
        return dir;
    }

    /** The empty uri: a book shown with it gets the default cover drawn. */
    public String getDefaultCoverUri() {
        return "";
    }

    public synchronized File getBooksDir() {
        // Books go under the external files dir even when a user storage path is set, unlike
        // covers and backups.
        File dir = new File(externalFilesDir, BOOKS_DIR);
        ensureDirectory(dir);
        return dir;
    }

    public synchronized File getWebCacheDir() {
        File dir = new File(externalFilesDir, CACHE_DIR);
        ensureDirectory(dir);
        return dir;
    }

    public synchronized File getReadingDir() {
        // Sits under the app's internal cache dir, which the system may clear.
        File dir = new File(getAppCacheDir(), "Reading");
        ensureDirectory(dir);
        return dir;
    }

    public synchronized File getAppCacheDir() {
        return host.getCacheDir();
    }

    public synchronized File getTempDir() {
        File dir = new File(externalFilesDir, TEMP_DIR);
        ensureDirectory(dir);
        return dir;
    }

    public synchronized File getOnlineVideoDir() {
        File dir = new File(host.getExternalCacheDir(), "onlinevideo");
        ensureDirectory(dir);
        return dir;
    }

    public synchronized File getPrimaryFontFile() {
        return primaryFontFile;
    }

    public synchronized File getSecondaryFontFile() {
        return activeFontFile;
    }

    public synchronized File getTertiaryFontFile() {
        return activeFontFileCopy;
    }

    public synchronized Typeface getPrimaryTypeface() {
        return primaryTypeface;
    }

    public synchronized Typeface getTertiaryTypeface() {
        return tertiaryTypeface;
    }

    public final File getExternalStorageDir() {
        return externalFilesDir;
    }

    public synchronized File getCoversDir() {
        File dir = new File(storageDir, COVERS_DIR);
        ensureDirectory(dir);
        return dir;
    }

    /**
     * Returns 0 when the package info lookup fails, the same value the constructor treats as no
     * recorded version.
     */
    public synchronized int getVersionCode() {
        PackageManager pm = host.getPackageManager();
        try {
            return pm.getPackageInfo(host.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public synchronized int getFirstVersionCode() {
        return prefs.getInt("global__first_version_code", 0);
    }

    public synchronized int getLastVersionCode() {
        return prefs.getInt("global__last_version_code", 0);
    }

    /**
     * The stage comes from the first installed version: 83, or a missing value read as 0, gives 1;
     * 84 up to 239999999 gives 2; 240000000 and above gives 3.
     */
    public synchronized int getUpgradeStage() {
        if (getFirstVersionCode() < 84) {
            return 1;
        } else if (getFirstVersionCode() < 240000000) {
            return 2;
        } else {
            return 3;
        }
    }

    public synchronized int getDefaultFontSize() {
        // 18dp converted to pixels for the current display density.
        return CommonUtils.dp2px(host, 18.0F);
    }

    public synchronized boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public synchronized boolean isTabletDevice() {
        return FileUtils.isTabletDevice(host);
    }

    /**
     * Reads committed preferences only, so a value put with a put*2 method is not seen here until
     * commitPrefs runs.
     */
    public synchronized String getString(PrefScope prefScope, String key, String defaultValue) {
        return prefs.getString(buildPrefKey(prefScope, key), defaultValue);
    }

    /**
     * Queues the write on the shared editor; nothing is saved until commitPrefs.
     */
    public synchronized void putString2(PrefScope prefScope, String key, String value) {
        getPrefsEditor().putString(buildPrefKey(prefScope, key), value);
    }

    public synchronized int getInt(PrefScope prefScope, String key, int defaultValue) {
        return prefs.getInt(buildPrefKey(prefScope, key), defaultValue);
    }

    public synchronized void putInt2(PrefScope prefScope, String key, int value) {
        getPrefsEditor().putInt(buildPrefKey(prefScope, key), value);
    }

    public synchronized float getFloat(PrefScope prefScope, String key, float defaultValue) {
        return prefs.getFloat(buildPrefKey(prefScope, key), defaultValue);
    }

    public synchronized void putFloat2(PrefScope prefScope, String key, float value) {
        getPrefsEditor().putFloat(buildPrefKey(prefScope, key), value);
    }

    public synchronized boolean getBoolean(PrefScope prefScope, String key, boolean defaultValue) {
        return prefs.getBoolean(buildPrefKey(prefScope, key), defaultValue);
    }

    public synchronized void putBoolean2(PrefScope prefScope, String key, boolean value) {
        getPrefsEditor().putBoolean(buildPrefKey(prefScope, key), value);
    }

    public synchronized boolean hasKey(PrefScope prefScope, String key) {
        return prefs.contains(buildPrefKey(prefScope, key));
    }

    /**
     * commit writes synchronously. Clearing the editor makes the next put start a fresh batch, and
     * a call with nothing pending does nothing.
     */
    public synchronized void commitPrefs() {
        if (prefsEditor != null) {
            prefsEditor.commit();
            prefsEditor = null;
        }
    }

    /**
     * Builds the instance on the first call only; later calls keep the existing instance, whatever
     * host they pass.
     */
    public static synchronized void init(ReaderAppBase host) {
        if (instance == null) {
            instance = new ReaderEnvironment(host);
        }
    }

    public static synchronized ReaderEnvironment getInstance() {
        // Assumes init has already run; with assertions off, this returns null before then.
        assert instance != null;
        return instance;
    }

    public synchronized boolean isBookshelfSyncEnabled() {
        return prefs.getBoolean("global__sync_bookshelf_enabled", true);
    }

    /**
     * The sets ignore duplicate registrations, and each remove method skips a null listener.
     */
    public synchronized void addOnWifiOnlyUploadDownloadChangedListener(WifiOnlyDownloadListener listener) {
        wifiOnlyListeners.add(listener);
    }

    public synchronized void removeOnWifiOnlyUploadDownloadChangedListener(WifiOnlyDownloadListener listener) {
        if (listener != null) {
            wifiOnlyListeners.remove(listener);
        }
    }

    public synchronized void addOnDownloadStoragePathChangedListener(DownloadStoragePathListener listener) {
        storagePathListeners.add(listener);
    }

    public synchronized void removeOnDownloadStoragePathChangedListener(DownloadStoragePathListener listener) {
        if (listener != null) {
            storagePathListeners.remove(listener);
        }
    }

    public synchronized boolean isWifiAutoDownloadFont() {
        return prefs.getBoolean("global__wifi_auto_download_font", false);
    }


    /**
     * True once recordOpenBook has run at least twice.
     */
    public synchronized boolean isSecondOpenBook() {
        return prefs.getInt("global__is_second_open_book", 0) >= 2;
    }

    public synchronized void recordOpenBook() {
        int value = prefs.getInt("global__is_second_open_book", 0);
        // The counter caps at 2, going 0, 1, 2, 2, so it never grows past what isSecondOpenBook
        // checks; each change is committed at once.
        getPrefsEditor().putInt("global__is_second_open_book", (value < 2 ? value + 1 : 2));
        commitPrefs();
    }

    @Override
    public void onRunningStateChanged(ManagedApplication app, RunningState oldState, RunningState newState) {
        // A move to the background flushes any queued preference writes.
        if (newState == RunningState.BACKGROUND) {
            commitPrefs();
        }
    }

    /**
     * Mirrors an asset path into filesDir recursively: a non-empty listing is treated as a
     * directory and each child is copied, while an empty listing is treated as a single file.
     */
    private void copyKernelAssets(Context context, String oldPath) {
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            String[] add = context.getAssets().list(oldPath);//所有文件列表
            if (add.length > 0) {//如果是目录
                File f = new File(filesDir + File.separator + oldPath);
                f.mkdirs();
                String path = oldPath;
                for (String filePath : add) {
                    // Appends the child, recurses, then cuts back at the last separator to restore
                    // the parent path, so rtm becomes rtm/lib and then rtm again.
                    path = path + File.separator + filePath;

                    copyKernelAssets(context, path);
                    path = path.substring(0, path.lastIndexOf(File.separator));

                    Log.i("copyKernelAssets dir", path);
                }
            } else {//如果是文件
                in = context.getAssets().open(oldPath);
                File f = new File(filesDir + File.separator + oldPath);
                Log.i("copyKernelAssets", "file:" + f);
                // An existing non-empty file is kept, so later runs skip files already copied; a
                // zero-length file is written again.
                if (!f.exists() || f.length() == 0) {
                    // Some asset managers list nested paths at once, so the folder may not exist yet.
                    f.getParentFile().mkdirs();
                    fos = new FileOutputStream(f);
                    byte[] buffer = new byte[1024];
                    int byteCount = 0;
                    while ((byteCount = in.read(buffer)) != -1) {//循环从输入流读取 buffer字节
                        fos.write(buffer, 0, byteCount);//将读取的输入流写入到输出流
                    }
                    fos.flush();//刷新缓冲区
                    in.close();
                    fos.close();
                    Log.i("copyKernelAssets", "复制完毕");
                } else {
                    in.close();
                    Log.i("copyKernelAssets", "文件已存在，无需复制");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Covers streams left open when a read or write throws inside the try.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Loads the native kernel library, unpacks the rtm assets, then builds all three typefaces
     * from the first font found, falling back to the system font if any of them fails.
     */
    private void loadFonts() {
        Context context = host.getApplicationContext();
        // 加载native库
        QzNative.loadLibrary("qzkernel");
        copyKernelAssets(context, "rtm");
        File fontDir = getFontDir();
        ArrayList<File> arrFontFile = listFontFiles(getFontDir());
        primaryFontFile = arrFontFile.isEmpty() ? null : arrFontFile.get(0);
        try {
            // On an empty list, get(0) throws; the catch absorbs it, and the finally block then
            // switches to the fallback font.
            primaryFontFile = arrFontFile.get(0);
            secondaryFontFile = primaryFontFile;
            tertiaryFontFile = primaryFontFile;

            primaryTypeface = Typeface.createFromFile(primaryFontFile);
            secondaryTypeface = Typeface.createFromFile(secondaryFontFile);
            tertiaryTypeface = Typeface.createFromFile(tertiaryFontFile);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // If the fallback file is missing as well, the typefaces stay null and the font files
            // keep whatever value they already had.
            if (primaryTypeface == null || secondaryTypeface == null || tertiaryTypeface == null) {
                if (fallbackFontFile.exists()) {
                    primaryFontFile = tertiaryFontFile = secondaryFontFile = fallbackFontFile;
                    primaryTypeface = secondaryTypeface = tertiaryTypeface = Typeface.createFromFile(primaryFontFile);
                } else {
                    Log.e("fonterror", "DroidSansChinese该字体文件不存在");
                }
            }
        }

        // The active font follows the primary file, which is null when no font was found and the
        // fallback is missing.
        activeFontFile = primaryFontFile;
        activeFontFileCopy = activeFontFile;

    }

    /**
     * Collects ttf, otf and ttc files, in any letter case, from the direct subfolders of dir;
     * files placed directly in dir and deeper levels are skipped. The order follows listFiles,
     * which is not sorted, so which font comes first is not fixed.
     */
    public static ArrayList<File> listFontFiles(File dir) {
        ArrayList<File> fontFiles = new ArrayList<File>();
        File[] dirFiles = dir.listFiles();
        if (dirFiles != null) {
            for (File file : dirFiles) {
                if (file.isDirectory()) {
                    File[] files = file.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            String ext = CommonUtils.getFileExtension(pathname.getName());
                            if (TextUtils.isEmpty(ext)) {
                                return false;
                            }
                            return ext.equalsIgnoreCase("ttf") ||
                                    ext.equalsIgnoreCase("otf") ||
                                    ext.equalsIgnoreCase("ttc");
                        }
                    });
                    if (files.length > 0) {
                        for (File f : files) {
                            fontFiles.add(f);
                        }
                    }
                }
            }
        }
        return fontFiles;
    }

    /**
     * mkdirs leaves an existing folder as it is, and its result is not checked.
     */
    private void ensureDirectory(File dir) {
        assert dir != null;
        dir.mkdirs();
    }

    private SharedPreferences.Editor getPrefsEditor() {
        if (prefsEditor == null) {
            prefsEditor = prefs.edit();
        }
        return prefsEditor;
    }

    /**
     * Joins the scope name and key with __ and lowercases the result: READING and FontSize give
     * reading__fontsize, so keys that differ only in case share one entry.
     */
    private String buildPrefKey(PrefScope prefScope, String key) {
        return (prefScope.toString() + "__" + key).toLowerCase();
    }

    private boolean isLargeScreen() {
        Context context = host.getApplicationContext();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float x = dm.widthPixels;
        float y = dm.heightPixels;
        // Diagonal pixels divided by dpi gives inches: 1080x1920 at 480 dpi is about 4.59, and
        // 1600x2560 at 320 dpi about 9.43; 6.5 or more counts as large.
        double screenSize = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)) / dm.densityDpi;
        return Double.compare(screenSize, 6.5) >= 0 ? true : false;
    }

    private File resolveStorageDir(File externalFilesDir) {
        // Reads the personal__storage key; an empty value means no user path has been set.
        String path = getString(PrefScope.PERSONAL, "storage", "");
        if (TextUtils.isEmpty(path)) {
            return externalFilesDir;
        } else {
            File dir = new File(path);
            // A user path is used only if it is readable, writable and reports free space; the
            // app-name subfolder is then placed under it.
            if (dir.canRead() && dir.canWrite() && StorageUtils.getAvailableSize(dir) > 0) {
                return new File(dir, storageSubdir);
            } else {
                return externalFilesDir;
            }
        }
    }

    /**
     * Model files sit inside the external cache folder, at cache/model.
     */
    public synchronized File getModelDir() {
        File dir = new File(externalFilesDir, MODEL_DIR);
        ensureDirectory(dir);
        return dir;
    }
}
