/*
 * A view that draws a drawable fitted to its width, darkens everything outside a crop rectangle,
 * and lets one finger drag the rectangle's corners or move it whole. setImage stores the drawable
 * and a requested crop size in dp and sets needsLayout, so the next onDraw runs layoutImage once
 * to center both the picture and cropRect. onTouchEvent edits cropRect from pointer deltas, using
 * the handle findHandle picked on ACTION_DOWN from the overlay's bounds, which layoutImage
 * refreshes on every draw. ACTION_UP shifts the rectangle back inside the view. Two downs within a
 * second cut cropRect out of the rendered drawable, write it as a PNG and hide the view.
 */
package com.velrevio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class CropImageView extends View {

    // Fields
    // //////////////////////////////////////////////////////////////////////////////////////////////////

    // The Image
    protected Drawable drawable;
    /**
     * Requested crop size in dp from setImage, not the drawable's size; layoutImage converts it
     * with dpToPx and keeps its ratio when shrinking it to fit.
     */
    private int imageWidth, imageHeight;

    /**
     * Previous pointer position; each drag step takes its delta from these and then overwrites
     * them.
     */
    private float lastX = 0, lastY = 0;//触摸点X、Y

    private final int STATE_IDLE = 1;
    private final int STATE_ONE_POINTER = 2;
    private final int STATE_MULTI_POINTER = 3;//多个手指
    /**
     * Only STATE_IDLE, meaning a single pointer on the latest event, lets a move edit cropRect.
     * Successive multi-pointer events step the state IDLE to ONE_POINTER to MULTI_POINTER, and any
     * single-pointer event resets it.
     */
    private int touchState = STATE_IDLE;


    // Touch handles
    protected BorderDrawable cropOverlay;

    private final int HANDLE_TOP_LEFT = 1; //左上
    private final int HANDLE_TOP_RIGHT = 2;//右上
    private final int HANDLE_BOTTOM_LEFT = 3;//左下
    private final int HANDLE_BOTTOM_RIGHT = 4;//右下
    private final int HANDLE_INSIDE = 5;//裁剪区域
    private final int HANDLE_OUTSIDE = 6;//裁剪区域外
    private final int HANDLE_NONE = 7; // None of the handles are selected
    /**
     * Picked by findHandle on ACTION_DOWN and reset on ACTION_POINTER_UP; HANDLE_OUTSIDE and
     * HANDLE_NONE leave cropRect unchanged during moves.
     */
    public int touchHandle = HANDLE_NONE;

    // The aspect ratio handling fields
    protected float aspectRatio = 0f;

    // needed for border calculations
    protected Context context;
    protected final float minSize = 5;
    protected final float cornerRatio = 0.333333f;

    // rects
    protected Rect fitRect = new Rect();
    protected Rect drawableRect = new Rect();
    /**
     * Crop window in view pixels; touch moves change it, and keepCropInView pulls it back inside
     * the view.
     */
    protected Rect cropRect = new Rect();


    // state variable
    protected boolean needsLayout = true;


    /**
     * Whether the last down landed inside cropRect; a HANDLE_INSIDE drag moves the rectangle only
     * when this is true.
     */
    private boolean touchInside = true;

    // 裁剪相关
    private int clickCount = 0;//第几次单击
    private long firstClickTime = 0L;//首次单击时间
    private long secondClickTime = 0L;//二次单击时间
    /**
     * Milliseconds within which a second down counts as a double tap and saves the crop.
     */
    private final int doubleClickInterval = 1000;//双击间隔时间

    // Constructors
    // //////////////////////////////////////////////////////////////////////////////////////////////////

    public CropImageView(Context context) {
        super(context);
        init(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * 保存裁剪的图片
     */
    private void saveCropImage() {

        // Writes to the same screenshot.png at the external storage root each time, replacing the
        // previous file. Any exception, such as a refused write, is only printed, and then no
        // toast is shown and the view stays visible.
        try {
            String path = Environment.getExternalStorageDirectory().getPath();
            String filePath = path + File.separator + "screenshot" + ".png";
            File file = new File(filePath);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                getCropImage().compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } finally {
                // Closing in finally releases the file even when compress or flush throws.
                fos.close();
            }

            Toast.makeText(getContext(), "存储成功，截图路径为" + filePath, Toast.LENGTH_LONG).show();
            setVisibility(GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void init(Context context) {
        this.context = context;
        // Exceptions from switching to a software layer are printed and ignored; the overlay is
        // created either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cropOverlay = new BorderDrawable(context);
    }

    public void setImage(Drawable drawable, int imageWidth, int imageHeight) {
        this.drawable = drawable;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        // Forces layoutImage to recompute both rects on the next draw, discarding any position the
        // user dragged.
        needsLayout = true;
        invalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // 多指操作，则不移动
        int pointerCount = event.getPointerCount();
        // When a second finger lands, the first multi-pointer event gives ONE_POINTER and the next
        // gives MULTI_POINTER. On returning to one pointer, lastX and lastY are reset to that
        // pointer so the next move does not jump by the distance between fingers.
        if (pointerCount > 1) {
            if (touchState == STATE_IDLE) {
                touchState = STATE_ONE_POINTER;
            } else if (touchState == STATE_ONE_POINTER) {
                touchState = STATE_MULTI_POINTER;
            }
        } else {
            if (touchState == STATE_ONE_POINTER || touchState == STATE_MULTI_POINTER) {
                lastX = event.getX();
                lastY = event.getY();
            }
            touchState = STATE_IDLE;
        }

        // Masking the action lets the ACTION_POINTER_UP case match whatever pointer index the
        // event carries.
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_UP:
                keepCropInView();
                break;

            case MotionEvent.ACTION_MOVE: {

                // 单指操作，则移动
                if (touchState == STATE_MULTI_POINTER) {

                } else if (touchState == STATE_IDLE) {
                    // Deltas are truncated to int while lastX keeps the float, so fractions are
                    // lost: a move from 10.0 to 10.7 gives 0 and lastX becomes 10.7.
                    int movedX = (int) (event.getX() - lastX);//移动X
                    int movedY = (int) (event.getY() - lastY);//移动Y
                    lastX = event.getX();//上一次X
                    lastY = event.getY();//上一次Y
                    // A corner handle moves only the two edges meeting at that corner: dragging
                    // top-left by (+5, -3) turns (100,100,300,300) into (105,97,300,300).
                    if (movedX != 0 || movedY != 0) {
                        switch (touchHandle) {
                            case HANDLE_TOP_LEFT://左上
                                cropRect.set(cropRect.left + movedX, cropRect.top + movedY, cropRect.right, cropRect.bottom);
                                break;

                            case HANDLE_TOP_RIGHT://右上
                                cropRect.set(cropRect.left, cropRect.top + movedY, cropRect.right + movedX, cropRect.bottom);
                                break;

                            case HANDLE_BOTTOM_LEFT://左下
                                cropRect.set(cropRect.left + movedX, cropRect.top, cropRect.right, cropRect.bottom + movedY);
                                break;

                            case HANDLE_BOTTOM_RIGHT://右下
                                cropRect.set(cropRect.left, cropRect.top, cropRect.right + movedX, cropRect.bottom + movedY);
                                break;

                            case HANDLE_INSIDE://中间
                                if (touchInside)
                                    cropRect.offset(movedX, movedY);
                                break;
                        }
                        // Swaps edges that crossed, so dragging left to 320 past right 300 gives
                        // left 300 and right 320, while touchHandle is unchanged.
                        cropRect.sort();
                        invalidate();
                    }
                }

            }
            break;

            case MotionEvent.ACTION_DOWN:
                //保存初始按下时的坐标，方便捕获滑动事件
                lastX = event.getX();
                lastY = event.getY();
                touchHandle = findHandle((int) lastX, (int) lastY);
                touchInside = cropRect.contains((int) event.getX(), (int) event.getY());

                // 双击事件
                clickCount = clickCount + 1;
                if (1 == clickCount) {
                    firstClickTime = System.currentTimeMillis();
                } else if (2 == clickCount) {
                    secondClickTime = System.currentTimeMillis();
                    if (secondClickTime - firstClickTime < doubleClickInterval) {
                        saveCropImage();
                        clickCount = 0;
                        firstClickTime = 0;
                    } else {
                        firstClickTime = secondClickTime;
                        clickCount = 1;
                    }
                    secondClickTime = 0L;
                }

                break;

            case MotionEvent.ACTION_POINTER_UP:
                // With the handle cleared, the remaining finger edits nothing until a new
                // ACTION_DOWN.
                touchHandle = HANDLE_NONE;
                break;
        }
        // Consuming every event keeps the following move and up events coming to this view.
        return true;
    }

    /**
     * 获取事件处理区域：四个角点，裁剪区域内（移动），裁剪区域外（无）
     */
    public int findHandle(int x, int y) {
        int handle = HANDLE_NONE;
        // Corner zones are getInset wide and getPadding tall, with half-open ranges, tested in the
        // order top-left, top-right, bottom-left, bottom-right, so on a small rectangle
        // overlapping zones go to the earlier corner. With bounds (100,100,300,300) and inset and
        // padding 40, (110,120) is top-left, (200,200) is inside and (50,50) is outside.
        if (cropOverlay.getBounds().left <= x && x < cropOverlay.getBounds().left + cropOverlay.getInset()
                && cropOverlay.getBounds().top <= y && y < cropOverlay.getBounds().top + cropOverlay.getPadding()) {
            handle = HANDLE_TOP_LEFT;
        } else if (cropOverlay.getBounds().right - cropOverlay.getInset() <= x && x < cropOverlay.getBounds().right
                && cropOverlay.getBounds().top <= y && y < cropOverlay.getBounds().top + cropOverlay.getPadding()) {
            handle = HANDLE_TOP_RIGHT;
        } else if (cropOverlay.getBounds().left <= x && x < cropOverlay.getBounds().left + cropOverlay.getInset()
                && cropOverlay.getBounds().bottom - cropOverlay.getPadding() <= y && y < cropOverlay.getBounds().bottom) {
            handle = HANDLE_BOTTOM_LEFT;
        } else if (cropOverlay.getBounds().right - cropOverlay.getInset() <= x && x < cropOverlay.getBounds().right
                && cropOverlay.getBounds().bottom - cropOverlay.getPadding() <= y && y < cropOverlay.getBounds().bottom) {
            handle = HANDLE_BOTTOM_RIGHT;
        } else if (cropOverlay.getBounds().contains(x, y)) {
            handle = HANDLE_INSIDE;
        } else {
            handle = HANDLE_OUTSIDE;
        }
        return handle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawable == null)
            return;

        // Skipping zero intrinsic sizes also keeps layoutImage from dividing by a zero height.
        if (drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)
            return;

        // Perform the basic layout of bounds
        layoutImage();

        // Draw the main image
        drawable.draw(canvas);

        // 设置背景灰色
        canvas.save();
        // The DIFFERENCE clip limits the translucent black fill to the area outside cropRect; save
        // and restore let the overlay draw unclipped.
        canvas.clipRect(cropRect, Region.Op.DIFFERENCE);
        canvas.drawColor(Color.parseColor("#a0000000"));
        canvas.restore();

        // 绘制裁剪框
        cropOverlay.draw(canvas);
    }

    // Logic
    // ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 计算图片与裁剪框的位置
     */
    protected void layoutImage() {
        // Example with a 1080x1920 view, a 500x250 drawable and density 3: width is min(1080,
        // 1500) = 1080, aspectRatio is 2, height is 540, and the picture sits at
        // (0,690,1080,1230).
        if (needsLayout) {
            aspectRatio = (float) drawable.getIntrinsicWidth()
                    / (float) drawable.getIntrinsicHeight();

            // density
            float density = context.getResources().getDisplayMetrics().density;
            int width = Math.min(getWidth(), (int) ((drawable.getIntrinsicWidth() * density) + 0.5f));
            int height = (int) ((float) width / aspectRatio);
            int x = (getWidth() - width) / 2;
            int y = (getHeight() - height) / 2;
            fitRect.set(x, y, width + x, height + y);
            drawableRect.set(fitRect);

            // 默认裁剪的图片尺寸
            int cropWidth = dpToPx(context, imageWidth);
            int cropHeight = dpToPx(context, imageHeight);
            // The crop is shrunk to the view width, then to the view height, keeping
            // imageWidth:imageHeight. For 400x300 dp at density 3, 1200 > 1080 gives width 1080
            // and height 300*1080/400 = 810, centered at (0,555).
            if (cropWidth > getWidth()) {
                cropWidth = getWidth();
                cropHeight = imageHeight * cropWidth / imageWidth;
            }
            if (cropHeight > getHeight()) {
                cropHeight = getHeight();
                cropWidth = imageWidth * cropHeight / imageHeight;
            }

            int offsetW = (getWidth() - cropWidth) / 2;
            int offsetH = (getHeight() - cropHeight) / 2;
            cropRect.set(offsetW, offsetH, cropWidth + offsetW, cropHeight + offsetH);
            needsLayout = false;
        }

        // Applied on every draw so that touch edits to cropRect reach the overlay and findHandle.
        drawable.setBounds(drawableRect);
        cropOverlay.setBounds(cropRect);
    }

    /**
     * 保持裁剪框是在视图内
     */
    protected void keepCropInView() {
        // Moves the rectangle without resizing it. The right and bottom checks run after left and
        // top, so a rectangle wider than the view ends up flush right with a negative left. With a
        // view width of 1080, left -20 and right 500 becomes 0 to 520.
        int newX = cropRect.left;
        int newY = cropRect.top;
        boolean needsReInvalidate = false;

        // Make sure the crop window is entirely within the View
        if (cropRect.left < 0) {
            newX = 0;
            needsReInvalidate = true;
        }
        if (cropRect.top < 0) {
            newY = 0;
            needsReInvalidate = true;
        }
        if (cropRect.right > getWidth()) {
            newX = getWidth() - cropRect.width();
            needsReInvalidate = true;
        }
        if (cropRect.bottom > getHeight()) {
            newY = getHeight() - cropRect.height();
            needsReInvalidate = true;
        }

        cropRect.offsetTo(newX, newY);

        if (needsReInvalidate)
            invalidate();
    }

    /**
     * 获取裁剪下来的图片
     */
    public Bitmap getCropImage() {
        // Only the drawable is rendered, so the dimming and overlay stay out of the image, and
        // RGB_565 has no alpha channel. layoutImage sets drawableRect from fitRect, so the scale
        // is 1 unless one of them changes elsewhere. createBitmap throws if cropRect reaches
        // outside the view-sized bitmap.
        Bitmap croppedImage = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);

        Canvas croppedCanvas = new Canvas(croppedImage);
        drawable.draw(croppedCanvas);

        Matrix rmap = new Matrix();
        float SX = (float) fitRect.width() / (float) drawableRect.width();
        float SY = (float) fitRect.width() / (float) drawableRect.width();
        rmap.postScale(SX, SY);
        Bitmap rcroppedImage = Bitmap.createBitmap(croppedImage, cropRect.left, cropRect.top, cropRect.width(), cropRect.height(), rmap, true);
        croppedImage.recycle();

        return rcroppedImage;
    }

    /**
     * dp 转换成px
     */
    public int dpToPx(Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel for non-negative values: 10 dp at density 2.625
        // is 26.25, which gives 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

}
