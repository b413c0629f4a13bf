/*
 * Shows a short toast as given, without CommonUtils' message filtering or repeat throttling.
 */
package com.syteria.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil
{
    public static void showToast(Context context, String txt)
    {
        Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();
    }
}
