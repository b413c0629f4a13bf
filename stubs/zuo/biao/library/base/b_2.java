// Stand-in for ZBLibrary's BaseFragment (obfuscated name kept, members as the app calls them).
package zuo.biao.library.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class b_2 extends Fragment {
    protected BaseActivity activity;
    protected View rootView;
    private LayoutInflater inflater;
    private ViewGroup container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        this.inflater = inflater;
        this.container = container;
        return rootView;
    }

    public void setContentView(int layoutResID) {
        rootView = inflater.inflate(layoutResID, container, false);
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V b(int id) {
        return (V) rootView.findViewById(id);
    }

    public View a(int id, View.OnClickListener listener) {
        View v = b(id);
        v.setOnClickListener(listener);
        return v;
    }

    public void toActivity(Intent intent) {
        startActivity(intent);
    }

    public void a(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /** shows the progress dialog */
    public void a(String message) {
        activity.b(message);
    }

    /** dismisses the progress dialog */
    public void i() {
        activity.w();
    }

    public void c(int resId) {
        showShortToast(activity.getString(resId));
    }

    public void showShortToast(final String message) {
        runUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void runUiThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }
}
