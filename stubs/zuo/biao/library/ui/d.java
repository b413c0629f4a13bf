// Stand-in for ZBLibrary's ItemDialog (obfuscated names kept): a list to pick one item from, on android.app.AlertDialog.
package zuo.biao.library.ui;

import android.app.AlertDialog;
import android.content.Context;

public class d {
    public interface a_2 {
        void a(int requestCode, int position, String item);
    }

    private final AlertDialog.Builder builder;

    public d(Context context, String[] items, int requestCode, a_2 listener) {
        builder = new AlertDialog.Builder(context).setItems(items, (dlg, which) -> listener.a(requestCode, which, items[which]));
    }

    public void show() {
        builder.show();
    }
}
