/*
 * Blurs a bitmap by shrinking it to a fifth of its size, running the RenderScript Gaussian blur
 * intrinsic on the copy and returning that smaller blurred bitmap, or null when the image is too
 * small or any step throws.
 */
package zuo.biao.library.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

/**
 * 毛玻璃效果辅助类
 *
 */
public class BlurHelper {
  /**
   * Both sides are scaled by this, so a 1000x600 source is blurred and returned as 200x120;
   * callers get the reduced size, not the original.
   */
  private final float scaleRatio = 0.2f;

  public Bitmap blur(Context context, Bitmap originBitmap, float radius) {
    if (radius < 0) radius = 0;
    if (radius > 25) radius = 25;
    try {
      final int width = Math.round(originBitmap.getWidth() * scaleRatio);
      final int height = Math.round(originBitmap.getHeight() * scaleRatio);
      // Rounding sets the cutoff: a 7 px side gives round(1.4) = 1 and returns null, while 8 px
      // gives round(1.6) = 2.
      if (width < 2 || height < 2) return null;
      final Bitmap inputBitmap = Bitmap.createScaledBitmap(originBitmap, width, height, false);
      // Same-sized target bitmap that the blurred pixels are copied back into.
      final Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);
      final RenderScript rs = RenderScript.create(context);
      ScriptIntrinsicBlur theIntrinsic = null;
      Allocation tmpIn = null;
      Allocation tmpOut = null;
      try {
        theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        theIntrinsic.setRadius(radius);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        return outputBitmap;
      } finally {
        // Native allocations, script and context are released even on the return path.
        if (tmpOut != null) tmpOut.destroy();
        if (tmpIn != null) tmpIn.destroy();
        if (theIntrinsic != null) theIntrinsic.destroy();
        rs.destroy();
      }
    } catch (Exception e) {
      // Every failure is reported with this one message and turns into null.
      Log.e("Blur_Error", "Android版本过低");
      return null;
    }
  }
}
