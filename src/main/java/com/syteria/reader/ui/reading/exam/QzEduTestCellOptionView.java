/*
 * A clickable option tile with two images: a selection overlay, hidden at first, and the content
 * image, placed at the option's imageBounds relative to its bounds. Clicks report select or
 * deselect to the OptionListener. The selection bitmap is rendered on demand in one fixed blue and
 * cached on the Option, so later binds reuse it.
 */
package com.syteria.reader.ui.reading.exam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syteria.reader.domain.exam.Option;

public class QzEduTestCellOptionView extends FrameLayout implements View.OnClickListener {
    public ImageView selectedImage;
    public ImageView contentImage;

    public Option option;
    public int index = 0;
    private OptionListener listener;

    public void setListener(OptionListener listener) {
        this.listener = listener;
    }

    public QzEduTestCellOptionView(Context context){
        super(context);
        selectedImage = new ImageView(getContext());
        addView(selectedImage);
        selectedImage.setLayoutParams(new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        selectedImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        selectedImage.setVisibility(View.GONE);

        contentImage = new ImageView(getContext());
        addView(contentImage);
        contentImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        setOnClickListener(this);
    }

    /**
     * option must not be null. The tile is measured exactly to option.bounds, and the content
     * image is offset by the gap between imageBounds and bounds. For example, bounds at (40, 100)
     * and imageBounds at (52, 108) give margins of 12 and 8.
     */
    public void bindOption(Option option) {
        this.measure(
                View.MeasureSpec.makeMeasureSpec(option.bounds.width(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(option.bounds.height(), View.MeasureSpec.EXACTLY)
        );

        selectedImage.setImageBitmap(option.selectedBitmap);

        contentImage.setImageBitmap(option.bitmap);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(option.imageBounds.width(),
                option.imageBounds.height());
        lp.leftMargin = option.imageBounds.left - option.bounds.left;
        lp.topMargin = option.imageBounds.top - option.bounds.top;
        contentImage.setLayoutParams(lp);

        this.option = option;
    }

    /**
     * INVISIBLE keeps the overlay's layout space, unlike the GONE state set in the constructor.
     */
    public void hideSelected() {
        selectedImage.setVisibility(View.INVISIBLE);
        selectedImage.requestLayout();
    }

    /**
     * Renders only when the overlay has no drawable, no bitmap is cached and a listener exists,
     * and it sizes the bitmap from the measured size that bindOption set.
     */
    public void showSelected() {
        selectedImage.setVisibility(View.VISIBLE);
        if(selectedImage.getDrawable()==null) {
            if (option.selectedBitmap == null && listener != null) {
                option.selectedBitmap = listener.renderBitmap(index,
                        new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight()),
                        Color.rgb(0, 104, 183));
            }
            selectedImage.setImageBitmap(option.selectedBitmap);
        }
    }

    /**
     * Replaces the content image, not the selection overlay, with the given resource.
     */
    public void setSelectedImageBitmap(int resid) {
        contentImage.setImageResource(resid);
    }

    @Override
    public void onClick(View v) {
        if(option.selected) {	// cancel
            if(listener!=null) {
                listener.onOptionDeselected(option.key);
            }
        }
        else {	// select
            if(listener!=null) {
                listener.onOptionSelected(option.key);
            }
            if(option.selectedBitmap==null && listener!=null) {
                option.selectedBitmap = listener.renderBitmap(index,
                        new Rect(0, 0, getWidth(), getHeight()),
                        Color.rgb(0, 104, 183));
            }
            selectedImage.setImageBitmap(option.selectedBitmap);
        }
    }

    public interface OptionListener {
        void onOptionSelected(String key);
        void onOptionDeselected(String key);
        Bitmap renderBitmap(int indexMark, Rect range, int color);
    }
}
