/*
 * A transparent FrameLayout overlay that stacks a magnifier and a selection menu bar for text
 * selection. The four menu actions are forwarded to the given listener: search to
 * onOrientationChange, copy to onShowControls, excerpt to onPause and note to onResume.
 * showMagnifier shows the magnifier over a source view, while showSelection hides it and places
 * the menu over the selection rects along with the selected text. The ReadingFeature is looked up
 * from the host context on every showSelection call, so the view must sit under a host context
 * that provides that component.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.reader.domain.book.PageDrawable;
import com.syteria.reader.domain.book.Segment;

public class TextSelectionView extends FrameLayout {

    private final SimpleSelectionBarView selectionMenu;
    private final MagnifierView magnifier;
    /**
     * Passed to the menu on each showSelection, so setSelecting must be called before that to take
     * effect.
     */
    private boolean selecting = false;

    public TextSelectionView(Context context, final VideoViewCallbacks.Listener listener) {
        super(context);
        this.magnifier = new MagnifierView(context);
        this.selectionMenu = new SimpleSelectionBarView(ManagedContextWrapper.findHostContext(context),
                                                        new SelectionBarView.SelectionBarListener() {

            @Override
            public void onSearch() {
                listener.onOrientationChange();
            }

            @Override
            public void onCopy() {
                listener.onShowControls();
            }

            @Override
            public void onExcerpt() {
                listener.onPause();
            }

            @Override
            public void onNote() {
                listener.onResume();
            }
        });
        addView(magnifier);
        addView(selectionMenu.getContentView());
        // The magnifier starts hidden and only showMagnifier makes it visible.
        magnifier.setVisibility(View.INVISIBLE);
        setBackgroundColor(0x00000000);
    }

    public void showMagnifier(View source, Point trigger, Point base) {
        magnifier.setVisibility(View.VISIBLE);
        magnifier.setSourceView(source);
        magnifier.setPoints(trigger, base);
        magnifier.invalidate();
        selectionMenu.getActiveChild();
    }

    public void showSelection(Rect[] rects) {
        magnifier.setVisibility(View.INVISIBLE);
        final ReadingFeature context = getReadingFeature();
        final PageDrawable pageDrawable = context.getPageDrawable();
        Segment s = getReadingFeature().getSelection();
        // If the page renderer contains the selected segment, the text comes from the page
        // drawable; otherwise it is read from the whole document.
        String content = pageDrawable.getRenderer().containsBox(s) ? pageDrawable.getContentOf(s) : context
                .getDocument().getText(s);
        selectionMenu.resetContent(content, selecting);
        selectionMenu.showAt(rects);
    }

    public void setSelecting(boolean selecting) {
        this.selecting = selecting;
    }

    public void hide() {
        magnifier.setVisibility(View.INVISIBLE);
        selectionMenu.getActiveChild();
    }

    /**
     * True whenever the view has a parent, whatever its visibility.
     */
    public boolean isAttached() {
        return getParent() != null;
    }
    
    private ReadingFeature getReadingFeature() {
        return ManagedContextWrapper.findHostContext(getContext())
                .getComponent(ReadingFeature.class);
    }
}
