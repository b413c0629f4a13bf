// Stand-in for ZBLibrary's BaseActivity (member names as the app calls them): view lookup with clicks, toasts,
// a progress dialog, activity starts, and finishing on the "ACTION_EXIT_APP" broadcast.
package zuo.biao.library.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;

public class BaseActivity extends Activity implements LifecycleOwner {
    /** this activity as a context */
    protected BaseActivity j_2;
    protected FragmentManager m;
    /** the intent used for results and starts */
    protected Intent p;
    private ProgressDialog progressDialog;
    private boolean alive;

    private final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        j_2 = this;
        alive = true;
        m = new FragmentManager(getFragmentManager());
        BaseBroadcastReceiver.a(this, exitReceiver, new String[]{"ACTION_EXIT_APP"});
    }

    /** initView */
    public void n() {
    }

    /** initData */
    public void o() {
    }

    /** initEvent */
    public void p() {
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V e(int id) {
        return (V) findViewById(id);
    }

    public <V extends View> V a(int id, View.OnClickListener listener) {
        V v = e(id);
        v.setOnClickListener(listener);
        return v;
    }

    public View b(int id, View.OnClickListener listener) {
        return a(id, listener);
    }

    /** shows the progress dialog with a message */
    public void b(final String message) {
        a(new Runnable() {
            @Override
            public void run() {
                if (!x()) return;
                if (progressDialog == null) progressDialog = new ProgressDialog(BaseActivity.this);
                progressDialog.setMessage(message);
                progressDialog.show();
            }
        });
    }

    /** dismisses the progress dialog */
    public void w() {
        a(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            }
        });
    }

    public void c(final String message) {
        a(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void f(int resId) {
        c(getString(resId));
    }

    public void c(Intent intent) {
        startActivity(intent);
    }

    public void a(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    public void a(Runnable runnable) {
        runOnUiThread(runnable);
    }

    /** isAlive */
    public boolean x() {
        return alive && !isFinishing();
    }

    public BaseActivity r() {
        return this;
    }

    @Override
    protected void onDestroy() {
        alive = false;
        w();
        unregisterReceiver(exitReceiver);
        super.onDestroy();
    }
}
