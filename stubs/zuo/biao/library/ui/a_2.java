// Stand-in for ZBLibrary's AlertDialog (obfuscated names kept), on android.app.AlertDialog.
package zuo.biao.library.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class a_2 {
    public interface a_3 {
        void a(int requestCode, boolean isPositive);
    }

    private final AlertDialog.Builder builder;

    public a_2(Context context, String title, String message, boolean showNegativeButton, int requestCode,
               a_3 listener) {
        this(context, title, message, "确定", showNegativeButton ? "取消" : null, requestCode, listener);
    }

    public a_2(Context context, String title, String message, String positive, String negative,
               final int requestCode, final a_3 listener) {
        builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.a(requestCode, true);
                    }
                });
        if (negative != null) builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.a(requestCode, false);
            }
        });
    }

    public void show() {
        builder.show();
    }
}
