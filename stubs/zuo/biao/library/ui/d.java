// Stand-in for ZBLibrary's ItemDialog (obfuscated names kept): a list to pick one item from, on android.app.AlertDialog.
package zuo.biao.library.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class d {
    public interface a_2 {
        void a(int requestCode, int position, String item);
    }

    private final AlertDialog.Builder builder;

    public d(Context context, final String[] items, final int requestCode, final a_2 listener) {
        builder = new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.a(requestCode, which, items[which]);
            }
        });
    }

    public void show() {
        builder.show();
    }
}
