/*
 * Stacks three full-size layers: an inflated ads action view, then two serial chapter views, each
 * added later and so drawn above the one before. The getters give out the same instances for
 * callers to fill and show.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.qanzone.readercore.R;

public class PageForegoudView extends FrameLayout {

    private final SerialChapterView firstChapterView;
    private final SerialChapterView secondChapterView;
    private final View adsView;

    public PageForegoudView(Context context) {
        super(context);
        firstChapterView = new SerialChapterView(context, null);
        secondChapterView = new SerialChapterView(context, null);
        // Inflated with no parent, so the layout root's own size attributes are not used and the
        // explicit match-parent parameters below apply instead.
        adsView = LayoutInflater.from(context).inflate(R.layout.reading__screen_ads_action_view, null);
        addView(adsView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(firstChapterView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(secondChapterView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
    
    public View getAdsActionView() {
        return adsView;
    }

    public SerialChapterView getFirstSerialChapterView() {
        return firstChapterView;
    }

    public SerialChapterView getSecondSerialChapterView() {
        return secondChapterView;
    }

}
