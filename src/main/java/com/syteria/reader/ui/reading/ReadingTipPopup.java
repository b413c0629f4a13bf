/*
 * Shows a short text in a NoteBubbleDialog anchored on a screen rectangle, either an annotation's
 * note or a region item's text. The text view is built, styled and sized once in the constructor
 * and handed to the dialog; later calls only replace the text and the highlighted rectangle. A tap
 * on the text dismisses the bubble and, when an annotation and a listener were given, opens that
 * annotation for editing.
 */
package com.syteria.reader.ui.reading;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.qanzone.readercore.R;
import com.syteria.reader.domain.book.RegionModel;
import com.syteria.reader.domain.bookshelf.Annotation;
import com.syteria.reader.domain.bookshelf.HighlightComment;
import com.syteria.reader.ui.general.QzTextView;
import com.syteria.util.CommonUtils;

public class ReadingTipPopup {
    private NoteBubbleDialog popup = null;
    private QzTextView textView;
    private Activity activity = null;
    private final ReadingFeature settings;

    /**
     * Shared by the dialog and the text view, so taps on either go through the same
     * dismiss-and-edit logic.
     */
    private DismissClickListener dismissListener;
    private TextSelectionListener itemListener;
    private Annotation annotation;

    public ReadingTipPopup(Activity activity, ReadingFeature settings, Runnable dismissCallback) {
        this.activity = activity;
        this.settings = settings;
        this.dismissListener = new DismissClickListener();
        this.popup = new NoteBubbleDialog(this.activity, dismissListener, settings);
        this.popup.setCanceledOnTouchOutside(true);
        this.popup.setDismissCallback(dismissCallback);
        setupView();
    }

    /**
     * The annotation must be a HighlightComment; any other type throws ClassCastException on the
     * cast.
     */
    public void show(Annotation annotation, Rect r, TextSelectionListener list) {
        this.annotation = annotation;
        this.itemListener = list;
        showText(r, ((HighlightComment) annotation).getNoteText(), true);
    }

    public void showForItem(Rect r, RegionModel item) {
        // Clearing both fields means a tap only dismisses. Null or empty text shows nothing and
        // leaves the previous rectangle in place.
        this.annotation = null;
        this.itemListener = null;
        if (!TextUtils.isEmpty(item.getText())) {
            showText(r, item.getText(), false);
        }
    }

    public void showText(Rect r, String text, boolean islongpress) {
        textView.setText(text);
        Rect[] rects = new Rect[] { r };
        this.popup.highlightRects(rects);
    }

    private void setupView() {
        textView = new QzTextView(activity);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        textView.setGravity(Gravity.FILL);
        if (settings.isNightMode()) {
            textView.setTextColor(activity.getResources().getColor(R.color.general__floatingWindow__nightly_text_color));
        } else {
            textView.setTextColor(activity.getResources().getColor(R.color.general__floatingWindow__text_color));
        }
        textView.setOnClickListener(dismissListener);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The width is the screen width minus 60dp, capped at 320dp: on a 1080 px screen where
        // 60dp is 180 px and 320dp is 960 px, this gives min(900, 960) = 900.
        int maxWidth = dm.widthPixels - CommonUtils.dp2px(activity, 60);
        maxWidth = Math.min(maxWidth, CommonUtils.dp2px(activity, 320));
        textView.setMaxWidth(maxWidth);
        // Measured before any text is set, so the width and height handed to the dialog are those
        // of the empty view at maxWidth.
        textView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = textView.getMeasuredWidth();
        int height = textView.getMeasuredHeight();
        popup.showNoteContent(textView, width, height, true);
    }

    private class DismissClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            popup.dismiss();
            if (annotation != null && itemListener != null) {
                itemListener.editComment(annotation);
            }
        }
    }

    public boolean isShowing() {
        return popup.isShowing();

    }

}
