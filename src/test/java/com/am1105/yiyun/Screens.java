package com.am1105.yiyun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import com.am1105.yiyun.api.ApiUrls;
import com.syteria.reader.ReaderApp;
import com.velrevio.OpenService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import stubserver.StubServer;

/**
 * Drives the app under Robolectric as a user would: starts activities as the app starts them, clicks and
 * types by view id name, waits for the stand-in server's replies, and shows each screen (its texts with view
 * id names, and a PNG). Used by StartProgram and the job tests.
 */
public class Screens {
    private static StubServer server;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> startIntents = new ArrayList<>();
    /** the activity the device has resumed: the top one (an activity below is paused, and resumed when it is on top again) */
    private ActivityController<? extends Activity> resumed;
    /** intents the app started for other apps (no component in this app) */
    public final List<Intent> external = new ArrayList<>();
    /** services the app started (the host runs them) */
    public final List<Intent> services = new ArrayList<>();
    /** every intent the app started, in order */
    public final List<Intent> started = new ArrayList<>();
    /** GL views whose surface is made */
    private final Set<View> surfaces = Collections.newSetFromMap(new WeakHashMap<>());
    /** notifications already printed, and what the driver tells of a step (a disabled menu item) */
    private final Set<Notification> notified = Collections.newSetFromMap(new WeakHashMap<>());
    private final List<String> said = new ArrayList<>();
    private int toastsSeen, shots;

    /** The one stand-in server of this JVM; ApiUrls.baseUrl and the reader's store (their system properties) point at it. */
    public static synchronized StubServer server() {
        if (server == null) {
            server = StubServer.start(0, 0);
            System.setProperty("yiyun.baseUrl", "http://127.0.0.1:" + server.apiPort() + "/");
            System.setProperty("reader.storeUrl", "http://127.0.0.1:" + server.storePort());
            // ApiUrls may have read the property already, when an earlier test of this JVM started the app
            ApiUrls.baseUrl = System.getProperty("yiyun.baseUrl");
        }
        return server;
    }

    /** The last SMS code the server sent. */
    public static String lastCode() {
        try {
            String code = null;
            for (String line : Files.readAllLines(server().logFile())) {
                if (line.startsWith("SMS ")) code = line.split(" ")[2];
            }
            return code;
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the launcher activity, as the home screen does. */
    public static Screens launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric connects a bound service (the org.geometerplus reader's open service) through the binder handed to it.
        Intent service = new Intent(app, OpenService.class);
        IBinder binder = Robolectric.buildService(OpenService.class).create().get().onBind(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, new ComponentName(app, OpenService.class), binder);
        // the com.syteria reader keeps its books on external storage (Robolectric's default: removed)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // the device's screen brightness setting, and its battery as its sticky broadcast tells every receiver
        android.provider.Settings.System.putInt(app.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 128);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // Robolectric's media player plays a file for the length that the device's decoder would read from it
        DataSource.setFileDescriptorTransform(Screens::media);
        ShadowMediaPlayer.setMediaInfoProvider(Screens::mediaInfo);
        return new Screens().start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** A book's media file handed to the media player, named by its length. */
    private static String media(FileDescriptor fd, long offset) {
        try {
            FileChannel file = new FileInputStream(fd).getChannel(); // not closed: the descriptor is the player's
            ByteBuffer bytes = ByteBuffer.allocate((int) file.size());
            file.read(bytes, 0);
            return "media " + length(bytes.array());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** What the device's decoder reads of a source: a book's file as media() names it, or what its address answers. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try {
            Field name = DataSource.class.getDeclaredField("dataSource");
            name.setAccessible(true);
            String s = (String) name.get(source);
            if (s.startsWith("media ")) return new ShadowMediaPlayer.MediaInfo(Integer.parseInt(s.substring(6)), 0);
            try (InputStream in = new URL(s).openStream()) {
                return new ShadowMediaPlayer.MediaInfo((int) length(in.readAllBytes()), 0);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A media file's length in ms: MP4 by its movie header, MP3 by the frame count of its Info frame, else WAV. */
    private static long length(byte[] b) throws Exception {
        String s = new String(b, StandardCharsets.ISO_8859_1);
        ByteBuffer bytes = ByteBuffer.wrap(b);
        int mvhd = s.indexOf("mvhd"), info = Math.max(s.indexOf("Info"), s.indexOf("Xing")), h = 0;
        if (mvhd >= 0) return (bytes.getInt(mvhd + 20) & 0xffffffffL) * 1000 / bytes.getInt(mvhd + 16);
        if (info < 0) {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(b));
            return (long) (format.getFrameLength() * 1000 / format.getFormat().getFrameRate());
        }
        while ((b[h] & 0xff) != 0xff || (b[h + 1] & 0xe0) != 0xe0) h++;
        int version = (b[h + 1] >> 3) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
        int rate = new int[][] {{11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000}}[version][(b[h + 2] >> 2) & 3];
        return bytes.getInt(info + 8) * (version == 3 ? 1152L : 576L) * 1000 / rate;
    }

    public Screens start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (resumed != null) resumed.pause();
            stack.add(resumed = Robolectric.buildActivity(cls, intent).setup());
            startIntents.add(intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        settle();
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /**
     * Runs the main looper and follows started and finished activities until the work a step started is done: the
     * main looper idle, the app's requests to the server answered, and nothing more for a moment.
     */
    public Screens settle() {
        return until(null);
    }

    /** Runs as settle does until the condition holds; fails once nothing more happens and it does not. */
    public Screens until(BooleanSupplier condition) {
        long quietSince = System.currentTimeMillis();
        while (condition == null || !condition.getAsBoolean()) {
            // the reader's background init (ReaderApp) counts as work going on
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || !ReaderApp.getInstance3().isInitFinished() || requesting();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= follow();
            if (busy) quietSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quietSince > (condition == null ? 300 : 10000)) {
                if (condition == null) return this;
                throw new AssertionError("nothing more happens on " + top());
            }
            sleep(10);
        }
        return this;
    }

    /** Whether a thread is in a request of the app's HTTP clients (connecting, or waiting for or reading the reply). */
    private static boolean requesting() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getState() != Thread.State.RUNNABLE) continue;
            for (StackTraceElement frame : thread.getValue()) {
                String c = frame.getClassName();
                if (c.startsWith("sun.net.www.protocol.http.") || c.startsWith("okhttp3.") || c.startsWith("org.apache.http.impl.")) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean follow() {
        boolean changed = false;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            changed = true;
            started.add(next);
            if (next.getComponent() == null) external.add(next);
            else start(next);
        }
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            changed = true;
            started.add(next);
            services.add(next);
            try {
                Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next)
                        .create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing()) continue;
            changed = true;
            ActivityController<? extends Activity> controller = stack.remove(i);
            Intent intent = startIntents.remove(i);
            if (i > 0 && i == stack.size()) {
                try {
                    shadowOf(stack.get(i - 1).get()).receiveResult(intent, shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without a request code
                }
            }
            if (controller == resumed) {
                controller.pause();
                resumed = null;
            }
            controller.stop().destroy();
        }
        if (resumed == null && !stack.isEmpty()) (resumed = stack.get(stack.size() - 1)).resume();
        return changed;
    }

    /**
     * The shown windows of the top activity, the topmost first, as the window manager holds them: its popups and
     * panels (sub-windows), then the shown dialog, or else the activity's own window.
     */
    private List<View> windows() {
        List<View> shown = new ArrayList<>();
        Dialog d = dialog();
        View base = d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
        for (View v : Shadow.<ShadowWindowManagerImpl>extract(top().getSystemService(Context.WINDOW_SERVICE)).getViews()) {
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) v.getLayoutParams();
            if (v.isShown() && p.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && p.type <= WindowManager.LayoutParams.LAST_SUB_WINDOW
                    && (p.token == base.getWindowToken() || p.token == top().getWindow().getDecorView().getWindowToken())) {
                shown.add(0, v);
            }
        }
        shown.add(base);
        return shown;
    }

    /** Where a window lies on the screen: by its gravity and offsets, moved inside the screen unless it may leave it. */
    private Rect frame(View window) {
        View screen = top().getWindow().getDecorView();
        Rect display = new Rect(0, 0, screen.getWidth(), screen.getHeight()), frame = new Rect();
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) window.getLayoutParams();
        Gravity.apply(p.gravity, window.getWidth(), window.getHeight(), display, p.x, p.y, frame);
        if ((p.flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) == 0) Gravity.applyDisplay(p.gravity, display, frame);
        return frame;
    }

    /** The window that a touch at (x, y) px reaches: the topmost under it, or a touch-modal one over it. */
    private View windowAt(float x, float y) {
        for (View v : windows()) {
            int flags = ((WindowManager.LayoutParams) v.getLayoutParams()).flags;
            if (frame(v).contains((int) x, (int) y)
                    || (flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0) {
                return v;
            }
        }
        return top().getWindow().getDecorView();
    }

    /** The n-th shown view with this id name (app or android ids; none: a field) in the shown windows, the topmost first. */
    public <V extends View> V view(String idName, int n) {
        List<View> found = new ArrayList<>();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        int id = top().getResources().getIdentifier(idName, "id", pkg);
        if (id == 0) id = top().getResources().getIdentifier(idName, "id", "android");
        for (View window : windows()) collect(window, idName.isEmpty() ? null : id, found);
        if (found.size() <= n) throw new AssertionError("no view " + idName + "#" + n + " on " + top());
        @SuppressWarnings("unchecked") V v = (V) found.get(n);
        return v;
    }

    public <V extends View> V view(String idName) {
        return view(idName, 0);
    }

    /** Shown views with this id, or shown fields for a null id. */
    private static void collect(View v, Integer id, List<View> found) {
        if (!v.isShown()) return;
        if (id == null ? v instanceof EditText : v.getId() == id) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
        }
    }

    /** Taps the view, or the first clickable view around it, as a finger would. */
    public Screens click(String idName, int n) {
        View v = view(idName, n);
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AdapterView)) {
            v = (View) v.getParent();
        }
        if (!v.isClickable() && v.getParent() instanceof android.widget.AdapterView) {
            // a row of a list: the list takes the tap as its item's
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        return settle();
    }

    public Screens click(String idName) {
        return click(idName, 0);
    }

    public Screens text(String idName, String value) {
        this.<TextView>view(idName).setText(value);
        return settle();
    }

    public Screens item(int n) {
        shadowOf((AlertDialog) dialog()).clickOnItem(n);
        return settle();
    }

    public Screens back() {
        return key(KeyEvent.KEYCODE_BACK);
    }

    /** A key pressed and let go, sent to the focused window (a focusable popup, the dialog, or the activity's) as a device does. */
    public Screens key(int code) {
        for (View v : windows()) {
            if ((((WindowManager.LayoutParams) v.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                long t = SystemClock.uptimeMillis();
                v.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
                v.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
                break;
            }
        }
        return await(500);
    }

    /** Taps the item with this title in the shown options menu, opened first as the Menu key opens it. */
    public Screens menu(String title) {
        TextView item = shownText(title);
        if (item == null) {
            top().openOptionsMenu();
            item = settle().shownText(title);
        }
        if (item == null) {
            // a panel that does not show it (opened once already, or the item below its fold): picked as from the panel
            android.view.Menu options = new android.widget.PopupMenu(top(), top().getWindow().getDecorView()).getMenu();
            top().onCreateOptionsMenu(options);
            top().onPrepareOptionsMenu(options);
            for (int i = 0; i < options.size(); i++) {
                if (title.equals(String.valueOf(options.getItem(i).getTitle()))) {
                    top().closeOptionsMenu();
                    // a disabled item does nothing on a tap
                    if (!options.getItem(i).isEnabled()) said.add("menu item disabled: " + title);
                    else top().onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, options.getItem(i));
                    return settle();
                }
            }
            throw new AssertionError("no menu item " + title + " on " + top());
        }
        int[] at = new int[2];
        item.getLocationInWindow(at);
        Rect frame = frame(item.getRootView());
        float d = top().getResources().getDisplayMetrics().density;
        return tap((frame.left + at[0] + item.getWidth() / 2f) / d, (frame.top + at[1] + item.getHeight() / 2f) / d);
    }

    /** The shown text view with this text in a popup or panel, or null. */
    private TextView shownText(String text) {
        List<View> found = new ArrayList<>();
        List<View> windows = windows();
        for (View window : windows.subList(0, windows.size() - 1)) collect(window, android.R.id.title, found);
        for (View v : found) if (text.equals(((TextView) v).getText().toString())) return (TextView) v;
        return null;
    }

    /** The shown notifications, the newest first, as the device's notification shade lists them. */
    private List<StatusBarNotification> notifications() {
        List<StatusBarNotification> shown = new ArrayList<>(List.of(
                ((NotificationManager) top().getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()));
        shown.sort((a, b) -> Long.compare(b.getNotification().when, a.getNotification().when));
        return shown;
    }

    /** Taps the n-th shown notification: sends its content intent (and takes an auto-cancel one away). */
    public Screens notification(int n) {
        StatusBarNotification tapped = notifications().get(n);
        if ((tapped.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            ((NotificationManager) top().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(tapped.getTag(), tapped.getId());
        }
        try {
            tapped.getNotification().contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        return settle();
    }

    /** Selects tab n of the shown TabHost, as a tap on its label does. */
    public Screens tab(int n) {
        this.<TabHost>view("tabhost").setCurrentTab(n);
        return settle();
    }

    /** A finger's tap at (x, y) dp on the window there. */
    public Screens tap(float x, float y) {
        return touch(50, x, y, x, y);
    }

    /** A finger held at (x0, y0) dp past the long-press time, then moved to (x1, y1) and held there again (a drag), and lifted. */
    public Screens press(float x0, float y0, float x1, float y1) {
        return touch(ViewConfiguration.getLongPressTimeout() + 100, x0, y0, x1, y1);
    }

    /** A finger put down at (x0, y0) dp, held this many ms, moved to (x1, y1) in 8 moves 16 ms apart, held again, and lifted. */
    public Screens touch(long hold, float x0, float y0, float x1, float y1) {
        float d = top().getResources().getDisplayMetrics().density;
        View window = windowAt(x0 * d, y0 * d);
        long down = SystemClock.uptimeMillis();
        finger(window, down, MotionEvent.ACTION_DOWN, x0 * d, y0 * d);
        frames(hold);
        for (int i = 1; i <= 8 && (x0 != x1 || y0 != y1); i++) {
            frames(16);
            finger(window, down, MotionEvent.ACTION_MOVE, (x0 + (x1 - x0) * i / 8) * d, (y0 + (y1 - y0) * i / 8) * d);
            if (i == 8) frames(hold);
        }
        finger(window, down, MotionEvent.ACTION_UP, x1 * d, y1 * d);
        return await(500);
    }

    /** A touch event at (x, y) px of the screen, sent to the window in its own coordinates. */
    private void finger(View window, long down, int action, float x, float y) {
        Rect frame = frame(window);
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x - frame.left, y - frame.top, 0));
    }

    /** Lets this much time pass on the app's clock. */
    public Screens await(long millis) {
        frames(millis);
        return settle();
    }

    /** Runs the clock on in frames of 50 ms, each drawn as a device draws the shown windows (the reader's pages render when drawn). */
    private void frames(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - t)));
            View decor = top().getWindow().getDecorView();
            draw(decor);
            for (View window : windows()) {
                if (window != decor) draw(window);
                glFrame(window);
            }
            sleep(5);
        }
    }

    /** A device's GL thread: each shown GL view gets its surface once, then its renderer draws a frame. */
    private void glFrame(View v) {
        if (!v.isShown()) return;
        if (v instanceof GLSurfaceView) {
            try {
                Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
                field.setAccessible(true);
                GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(v);
                if (renderer != null && surfaces.add(v)) {
                    renderer.onSurfaceCreated(null, null);
                    renderer.onSurfaceChanged(null, v.getWidth(), v.getHeight());
                }
                if (renderer != null) renderer.onDrawFrame(null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) glFrame(((ViewGroup) v).getChildAt(i));
    }

    /**
     * Draws a window as a device's frame does: at the clock's time, which the view animations (menus sliding in,
     * fading) run on (the window's drawing time would stay at its last layout pass). Returns the picture.
     */
    public static Bitmap draw(View window) {
        if (window.getWidth() <= 0) return null;
        try {
            Field attach = View.class.getDeclaredField("mAttachInfo");
            attach.setAccessible(true);
            Object info = attach.get(window);
            Field time = info.getClass().getDeclaredField("mDrawingTime");
            time.setAccessible(true);
            time.setLong(info, SystemClock.uptimeMillis());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * One step of the start program: click:id[#n], text:id=value (text:#n=value: the n-th field), code:id,
     * query:id=text, item:n, back, key:NAME, menu:title, tab:n, notification:n, wait:ms, tap:x,y, press:x,y[,x2,y2],
     * swipe:x1,y1,x2,y2.
     */
    public Screens step(String step) {
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.substring(verb.length() + (step.contains(":") ? 1 : 0));
        String[] idN = arg.split("=")[0].split("#");
        String[] at = arg.split(",");
        float[] xy = new float[4]; // x0, y0, x1, y1 (tap:x,y and press:x,y: the point twice)
        for (int i = 0; i < 4 && verb.matches("tap|press|swipe"); i++) xy[i] = Float.parseFloat(at[i % at.length]);
        switch (verb) {
            case "click": return click(idN[0], idN.length > 1 ? Integer.parseInt(idN[1]) : 0);
            case "text":
                this.<TextView>view(idN[0], idN.length > 1 ? Integer.parseInt(idN[1]) : 0).setText(arg.substring(arg.indexOf('=') + 1));
                return settle();
            case "code": return text(arg, lastCode());
            case "query":
                this.<SearchView>view(arg.substring(0, arg.indexOf('='))).setQuery(arg.substring(arg.indexOf('=') + 1), true);
                return settle();
            case "item": return item(Integer.parseInt(arg));
            case "back": return back();
            case "key":
                try {
                    return key(KeyEvent.class.getField("KEYCODE_" + arg).getInt(null));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("unknown key " + arg);
                }
            case "menu": return menu(arg);
            case "tab": return tab(Integer.parseInt(arg));
            case "notification": return notification(Integer.parseInt(arg));
            case "wait": return await(Long.parseLong(arg));
            case "tap": return tap(xy[0], xy[1]);
            case "press": return press(xy[0], xy[1], xy[2], xy[3]);
            case "swipe": return touch(0, xy[0], xy[1], xy[2], xy[3]);
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** All shown texts of the top activity, then of the dialog and popups over it, one "id: text" a line. */
    public String texts() {
        StringBuilder out = new StringBuilder();
        texts(top().getWindow().getDecorView(), out);
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (windows.get(i) == top().getWindow().getDecorView()) continue;
            out.append(i == windows.size() - 1 && dialog() != null ? "  [dialog]\n" : "  [popup]\n");
            texts(windows.get(i), out);
        }
        return out.toString();
    }

    private void texts(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String id = v.getId() <= 0 ? "-" : idName(v);
            if (t.getText().length() > 0) out.append("  ").append(id).append(": ").append(t.getText()).append('\n');
            else if (v instanceof EditText && t.getHint() != null) out.append("  ").append(id).append(": (")
                    .append(t.getHint()).append(")\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return String.valueOf(v.getId());
        }
    }

    /** Prints the screen's texts and new toasts, and saves it as dir/NN-Activity.png. */
    public void show(String title, File dir) throws Exception {
        StringBuilder out = new StringBuilder("== ").append(++shots).append(" [").append(title).append("] ")
                .append(top().getClass().getSimpleName()).append('\n').append(texts());
        if (ShadowToast.shownToastCount() > toastsSeen) out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        toastsSeen = ShadowToast.shownToastCount();
        for (StatusBarNotification n : notifications()) {
            Bundle extras = n.getNotification().extras;
            if (notified.add(n.getNotification())) out.append("  [notification] ").append(extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(": ").append(extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        for (String s : said) out.append("  ").append(s).append('\n');
        said.clear();
        for (Intent i : external) out.append("  started outside the app: ").append(i).append('\n');
        for (Intent i : services) out.append("  service started: ").append(i).append(' ').append(i.getExtras()).append('\n');
        external.clear();
        services.clear();
        System.out.print(out);
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        List<View> windows = windows();
        if (!windows.contains(decor)) canvas.drawBitmap(draw(decor), 0, 0, null);
        for (int i = windows.size() - 1; i >= 0; i--) {
            View v = windows.get(i);
            if (v.getWidth() == 0) {
                v.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.AT_MOST));
                v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            }
            if ((((WindowManager.LayoutParams) v.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(0x80000000);
            }
            Bitmap picture = draw(v);
            if (picture != null) canvas.drawBitmap(picture, frame(v).left, frame(v).top, null);
        }
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", shots, top().getClass().getSimpleName()));
        try (FileOutputStream f = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("  screenshot: " + png);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
