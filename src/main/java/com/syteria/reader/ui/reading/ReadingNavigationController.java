/*
 * Slides a navigation panel in from the left beside the reading pages, moving the pages view and
 * the panel frame together with translate animations. Each move follows the same three steps:
 * enter() records the start offsets, onScroll() shifts both views by the accumulated drag, and
 * exit() animates them fully open or closed by the sign of the last movement. isOpen changes only
 * when that animation ends. Drags come from a gesture detector that is enabled only while the
 * panel is open; the back button and back key close the panel through activate().
 */
package com.syteria.reader.ui.reading;

import android.content.res.Configuration;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qanzone.readercore.R;
import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.PageNode;
import com.syteria.core.ui.DensityUtil;
import com.syteria.core.ui.MediaController;
import com.syteria.reader.ReaderView;
import com.syteria.reader.domain.book.TocNode;
import com.syteria.reader.domain.bookshelf.Annotation;
import com.syteria.reader.domain.bookshelf.Bookmark;
import com.syteria.reader.domain.bookshelf.HighlightComment;
import com.syteria.reader.ui.reading.gesture.LongPressDragGesture;
import com.syteria.reader.ui.reading.gesture.MultiTouchGestureHandler;

import java.util.List;

public class ReadingNavigationController extends PageNode implements MultiTouchGestureHandler.MultiTouchListener {

    /**
     * Milliseconds for a full-width slide; shorter remaining distances get proportionally shorter
     * animations.
     */
    private static final int ANIMATION_SPEED = 500;

    private final ReadingFeature settings;
    private final ReaderView bookshelfState;

    private final FrameLayout navigationFrame;
    private final ReadingView readingView;
    private final NavigationView navigationView;
    private final ImageView backButton;
    private boolean isOpen = false;
    private TextSelectionListener noteListener = null;
    private int offsetX;
    private float velocity;
    private int openedOffset;
    private int closedOffset;
    /**
     * Feeds both multi-touch and long-press drags into enter()/onScroll()/exit(); it watches the
     * frame and stays disabled until the panel has finished opening.
     */
    private MediaController gestureDetector = new MediaController();

    public ReadingNavigationController(final ComponentHost host, ReadingView readingView) {
        super(host);

        this.settings = getContext2().getComponent(ReadingFeature.class);
        this.bookshelfState = getContext2().getComponent(ReaderView.class);

        this.navigationFrame = (FrameLayout) readingView.findViewById(R.id.reading__reading_view__navigation_frame);
        this.readingView = readingView;

        gestureDetector.addHandler(new MultiTouchGestureHandler(this));
        gestureDetector.addHandler(new LongPressDragGesture(new LongPressDragGesture.DragListener() {

            @Override
            public void onDragStart() {
                enter();
            }

            @Override
            public void onDragMove(float distanceX, float distanceY) {
                onScroll(distanceX, distanceY);
            }

            @Override
            public void onDragEnd() {
                exit();
            }
        }));
        gestureDetector.setTarget(navigationFrame);
        gestureDetector.setEnabled(false);

        this.navigationView = new NavigationView(getActivity(), null, this.settings,
                new NavigationView.NavigationListener() {
            @Override
            public void onBookmarkLongPress(List<? extends Annotation> notes, Bookmark bm) {
            }

            @Override
            public void onExportNotes(List<? extends Annotation> notes, List<TocNode> tocNodes) {
            }

            @Override
            public void onNoteLongPress(List<? extends Annotation> notes, final HighlightComment hc) {
                // A note of the list is edited or deleted from a small menu.
                if (noteListener == null) {
                    return;
                }
                new android.app.AlertDialog.Builder(getActivity())
                        .setItems(new String[] {
                                getString2(R.string.reading__navigation_view__edit_note),
                                getString2(R.string.reading__navigation_view__delete_note) },
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(android.content.DialogInterface dialog, int which) {
                                        // Item 0 edits the note and any other choice deletes it;
                                        // the list is refreshed afterwards either way.
                                        if (which == 0) {
                                            noteListener.editComment(hc);
                                        } else {
                                            noteListener.removeAnnotation(hc);
                                        }
                                        navigationView.refresh();
                                    }
                                })
                        .show();
            }
        });
        navigationView.setViewGestureDetector(gestureDetector);
        // Index 0 places the list beneath the frame's existing children, and -1 is MATCH_PARENT
        // for both dimensions.
        this.navigationFrame.addView(navigationView, 0, new FrameLayout.LayoutParams(-1, -1));
        this.setContentView(this.navigationFrame);

        backButton = (ImageView) this.findView(R.id.reading__reading_view__navigation_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activate();
            }
        });
    }

    /** What edits and deletes the notes of the list (the reading page's selection actions). */
    public void setNoteListener(TextSelectionListener listener) {
        noteListener = listener;
    }

    /**
     * Reports whether the panel is open, not a child page.
     */
    public boolean getActiveChild() {
        return isOpen;
    }

    /**
     * Closes the panel: velocity is set to -1 after enter(), because enter() zeroes it, so exit()
     * picks the closed target. It is ignored while the frame still has an animation attached; that
     * animation is cleared only at the end of exit().
     */
    public void activate() {
        if (navigationFrame.getAnimation() != null) {
            return;
        }
        enter();
        velocity = -1f;
        exit();
    }

    /**
     * Same sequence as activate() but with velocity 1, so it opens the panel.
     */
    public void deactivate() {
        if (navigationFrame.getAnimation() != null) {
            return;
        }
        enter();
        velocity = 1f;
        exit();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Waits for layout so the new width is known, then re-pins the hidden pages view at the
        // open offset; when the panel is open velocity is positive, so x equals the panel width.
        DensityUtil.runAfterLayout(navigationFrame, new Runnable() {

            @Override
            public void run() {
                if (isOpen) {
                    int x = Float.compare(velocity, 0) <= 0 ? 0 : navigationView.getWidth();
                    animateTranslation(readingView.getShowingPagesView(), x, x, 0, 0, 0, null);
                }
            }
        });
    }

    @Override
    protected boolean handleFallbackBack() {
        // Back is consumed only while the panel is open, and it closes the panel.
        if (getActiveChild()) {
            activate();
            return true;
        }
        return false;
    }

    @Override
    public void enter() {
        if (!settings.hasFlag(1) && !settings.hasFlag(2)) {
            settings.updateFlags(1, 0);
        }
        offsetX = 0;
        velocity = 0;
        // When closed, the pages start at 0 and the panel just off-screen at -width; when open,
        // the pages sit at width and the panel at 0.
        if (!isOpen) {
            navigationFrame.setVisibility(View.VISIBLE);
            navigationView.refresh();
            openedOffset = 0;
            closedOffset = -navigationView.getWidth();
            if (settings.isNightMode()) {
                backButton.setImageResource(R.drawable.reading__reading_view__navigation_back_night);
            } else {
                backButton.setImageResource(R.drawable.reading__reading_view__navigation_back);
            }
        } else {
            openedOffset = navigationView.getWidth();
            closedOffset = 0;
            settings.rememberReturnPosition();
        }
        // Zero-duration, fill-after animations pin both views at their start offsets immediately,
        // so the following scroll frames continue from there.
        animateTranslation(readingView.getShowingPagesView(), openedOffset, openedOffset, 0, 0, 0, null);
        animateTranslation(navigationFrame, closedOffset, closedOffset, 0, 0, 0, null);
    }

    @Override
    public void onScroll(float distanceX, float distanceY) {
        offsetX += distanceX;
        // A zero-distance move keeps the previous direction, so the last real movement decides
        // open or close in exit().
        velocity = Float.compare(distanceX, 0) == 0 ? velocity : distanceX;
        // Clamps so a drag can only move toward the other state: from open the range is -width..0,
        // from closed it is 0..width.
        if (isOpen) {
            offsetX = offsetX > 0 ? 0 : offsetX;
            offsetX = offsetX < -navigationView.getWidth() ? -navigationView.getWidth() : offsetX;
        } else {
            offsetX = offsetX < 0 ? 0 : offsetX;
            offsetX = offsetX > navigationView.getWidth() ? navigationView.getWidth() : offsetX;
        }

        animateTranslation(readingView.getShowingPagesView(), openedOffset + offsetX, openedOffset + offsetX, 0, 0, 0,
                null);
        animateTranslation(navigationFrame, closedOffset + offsetX, closedOffset + offsetX, 0, 0, 0, null);
    }

    @Override
    public void exit() {
        // A positive velocity targets open (pages at width, panel at 0); zero or negative targets
        // closed.
        final float finalOpenedHorizontalOffset = Float.compare(velocity, 0) <= 0 ? 0 : navigationView.getWidth();
        final float finalClosedHorizontalOffset = Float.compare(velocity, 0) <= 0 ? -navigationView.getWidth() : 0;
        // Duration scales with the distance left. With width 600 and the panel closed, a drag to
        // offsetX 200 that ends moving right gives (600 - 200) / 600 * 500 ≈ 333 ms; closing from
        // fully open via activate() gives 600 / 600 * 500 = 500 ms.
        float fraction = ((Float.compare(velocity, 0) <= 0 ? openedOffset + offsetX : navigationView.getWidth()
                - (openedOffset + offsetX)) * 1.0f / navigationView.getWidth()) * ANIMATION_SPEED;
        animateTranslation(readingView.getShowingPagesView(), openedOffset + offsetX, finalOpenedHorizontalOffset, 0,
                0, (long) fraction, null);
        animateTranslation(navigationFrame, closedOffset + offsetX, finalClosedHorizontalOffset, 0, 0, (long) fraction,
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        // Clearing the frame's animation lets activate()/deactivate() run again.
                        // When the panel is closed, the pages' animation is cleared as well,
                        // returning them to their layout position.
                        navigationFrame.clearAnimation();
                        isOpen = Float.compare(velocity, 0) > 0;
                        if (isOpen) {
                            gestureDetector.setEnabled(true);
                            readingView.getShowingPagesView().setVisibility(View.INVISIBLE);
                            navigationFrame.setVisibility(View.VISIBLE);
                        } else {
                            gestureDetector.setEnabled(false);
                            navigationFrame.setVisibility(View.INVISIBLE);
                            readingView.getShowingPagesView().setVisibility(View.VISIBLE);
                            readingView.getShowingPagesView().clearAnimation();
                        }
                    }
                });
    }

    /**
     * fillAfter keeps the view at toX after the animation, and a zero duration jumps straight
     * there. Starting a new animation replaces whatever was running on that view.
     */
    private void animateTranslation(View target, float fromX, float toX, float fromY, float toY, long duration,
            Animation.AnimationListener listener) {
        TranslateAnimation anim = new TranslateAnimation(fromX, toX, fromY, toY);
        anim.setDuration(duration);
        anim.setFillAfter(true);
        anim.setFillEnabled(true);
        anim.setAnimationListener(listener);
        target.startAnimation(anim);
    }
}
