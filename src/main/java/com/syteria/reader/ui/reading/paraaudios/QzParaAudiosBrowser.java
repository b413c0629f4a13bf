/*
 * A FrameLayout with one full-size ImageView that shows a rendered image of a paragraph audio item
 * and moves itself over that item's bounds. setData supplies the item list and must run before
 * showItem or containsItem, since both walk that list and match entries by getId. showItem asks
 * the BitmapProvider for a bitmap of the matched item's page and highlight rect, then repositions
 * and resizes the view. containsItem shrinks the view to zero size when the item is absent, and
 * onPlayStateChanged hides or shows the view to follow playback.
 */
package com.syteria.reader.ui.reading.paraaudios;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syteria.reader.domain.audio.ParaAudioPlayer;

import java.util.List;

public class QzParaAudiosBrowser extends FrameLayout
{
    private int currentIndex;

    private ImageView imageView;
    private List<ParaAudioItem> paraAudios;

    public QzParaAudiosBrowser(Context context, BitmapProvider bp)
    {
        super(context);
        this.bitmapProvider = bp;

        imageView = new ImageView(getContext());
        imageView.setX(0);
        imageView.setY(0);
        imageView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        this.addView(imageView);
    }

    public void setData(int currentIndex, ParaAudiosInfo info)
    {
        this.currentIndex = currentIndex;
        this.paraAudios = info.items;
    }

    /**
     * Matching is by id, not by reference, so a different object with the same id still resolves
     * to the stored entry; with no match, neither the image nor the position changes.
     */
    public void showItem(ParaAudioItem item)
    {
        ParaAudioItem found = null;
        for (int i = 0; i < paraAudios.size(); ++i)
        {
            if (paraAudios.get(i).getId() == item.getId())
            {
                found = paraAudios.get(i);
                break;
            }
        }

        Rect bounds = null;
        if (found != null)
        {
            Bitmap bitmap = this.bitmapProvider.createBitmap(found.pageIndex, found.getHighlightRect());
            imageView.setImageBitmap(bitmap);
            bounds = new Rect(found.bounds);
        }

        if (bounds == null)
            return;

        applyBounds(bounds);
    }


    /**
     * Moves the view's top-left corner to the rect's left and top with setX/setY, and gives it the
     * rect's width and height; this view must already have layout params, which it gets once added
     * to a parent.
     */
    private void applyBounds(Rect bounds)
    {
        ViewGroup.LayoutParams lps = this.getLayoutParams();

        this.setX(bounds.left);
        this.setY(bounds.top);

        lps.width = bounds.width();
        lps.height = bounds.height();
        this.setLayoutParams(lps);
    }

    private BitmapProvider bitmapProvider;

    public interface BitmapProvider
    {
        Bitmap createBitmap(int pageIndex, Rect rect);
    }

    public void onPlayStateChanged(ParaAudioPlayer.ParaPlaybackState state)
    {
        // PAUSE and IDLE hide the view and PLAYING shows it; any other state leaves visibility
        // unchanged.
        if (state == ParaAudioPlayer.ParaPlaybackState.PAUSE || state == ParaAudioPlayer.ParaPlaybackState.IDLE)
        {
            this.setVisibility(View.GONE);
        }
        else if (state == ParaAudioPlayer.ParaPlaybackState.PLAYING)
        {
            this.setVisibility(View.VISIBLE);
        }
    }

    public boolean containsItem(ParaAudioItem item)
    {
        boolean contains = false;

        for (int i = 0; i < paraAudios.size(); ++i)
        {
            if (paraAudios.get(i).getId() == item.getId())
            {
                contains = true;
                break;
            }
        }

        // An absent item collapses the view to a zero-size rect at the origin, so the last image
        // no longer covers any area.
        if (!contains)
        {
            this.applyBounds(new Rect(0, 0, 0, 0));
        }

        return contains;
    }

    public void reset()
    {
    }
}
