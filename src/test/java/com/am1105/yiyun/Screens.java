package com.am1105.yiyun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import com.am1105.yiyun.api.ApiUrls;
import com.syteria.reader.ReaderApp;
import com.velrevio.OpenService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
    /** intents the app started for other apps (no component in this app) */
    public final List<Intent> external = new ArrayList<>();
    /** every intent the app started, in order */
    public final List<Intent> started = new ArrayList<>();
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
        return new Screens().start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Screens start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.add(Robolectric.buildActivity(cls, intent).setup());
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

    /** Runs the main looper and follows started and finished activities until nothing happens for a while. */
    public Screens settle() {
        return until(() -> false, 300);
    }

    public Screens until(BooleanSupplier condition) {
        return until(condition, 10000);
    }

    private Screens until(BooleanSupplier condition, long quietMillis) {
        long end = System.currentTimeMillis() + 10000, quietSince = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            // the reader's background init (ReaderApp) counts as work going on
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || !ReaderApp.getInstance3().isInitFinished();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= follow();
            if (busy) quietSince = System.currentTimeMillis();
            if (System.currentTimeMillis() - quietSince > quietMillis) return this;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out on " + top());
            sleep(10);
        }
        return this;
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
            controller.pause().stop().destroy();
        }
        return changed;
    }

    private View root() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** The n-th shown view with this id name (app or android ids) on the dialog or the top activity. */
    public <V extends View> V view(String idName, int n) {
        List<View> found = new ArrayList<>();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        int id = top().getResources().getIdentifier(idName, "id", pkg);
        if (id == 0) id = top().getResources().getIdentifier(idName, "id", "android");
        collect(root(), id, found);
        if (found.size() <= n) throw new AssertionError("no view " + idName + "#" + n + " on " + top());
        @SuppressWarnings("unchecked") V v = (V) found.get(n);
        return v;
    }

    public <V extends View> V view(String idName) {
        return view(idName, 0);
    }

    private static void collect(View v, int id, List<View> found) {
        if (!v.isShown()) return;
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
        }
    }

    /** Taps the view, or the first clickable view around it, as a finger would. */
    public Screens click(String idName, int n) {
        View v = view(idName, n);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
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
        Dialog d = dialog();
        if (d != null) {
            d.cancel();
        } else {
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        return settle();
    }

    /** A finger's tap at (x, y) dp on the top window (or the shown dialog). */
    public Screens tap(float x, float y) {
        float d = top().getResources().getDisplayMetrics().density;
        View decor = root();
        long t = android.os.SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x * d, y * d, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        decor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x * d, y * d, 0));
        return await(500);
    }

    /** Lets this much time pass on the app's clock. */
    public Screens await(long millis) {
        // in frames, each drawn as a device draws the window (the reader's pages render when drawn)
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - t)));
            View decor = top().getWindow().getDecorView();
            if (decor.getWidth() > 0) {
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            sleep(5);
        }
        return settle();
    }

    /** One step of the start program: click:id[#n], text:id=value, code:id, query:id=text, item:n, back, wait:ms. */
    public Screens step(String step) {
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.substring(verb.length() + (step.contains(":") ? 1 : 0));
        String[] idN = arg.split("#");
        switch (verb) {
            case "click": return click(idN[0], idN.length > 1 ? Integer.parseInt(idN[1]) : 0);
            case "text": return text(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            case "code": return text(arg, lastCode());
            case "query":
                this.<SearchView>view(arg.substring(0, arg.indexOf('='))).setQuery(arg.substring(arg.indexOf('=') + 1), true);
                return settle();
            case "item": return item(Integer.parseInt(arg));
            case "back": return back();
            case "wait": return await(Long.parseLong(arg));
            case "tap": return tap(Float.parseFloat(arg.split(",")[0]), Float.parseFloat(arg.split(",")[1]));
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** All shown texts of the dialog or the top activity, one "id: text" a line. */
    public String texts() {
        StringBuilder out = new StringBuilder();
        texts(top().getWindow().getDecorView(), out);
        Dialog d = dialog();
        if (d != null) {
            out.append("  [dialog]\n");
            texts(d.getWindow().getDecorView(), out);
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
        for (Intent i : external) out.append("  started outside the app: ").append(i).append('\n');
        external.clear();
        System.out.print(out);
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            if (dv.getWidth() == 0) {
                dv.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.AT_MOST));
                dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
            }
            canvas.drawColor(0x80000000);
            canvas.translate((decor.getWidth() - dv.getWidth()) / 2f, (decor.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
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
