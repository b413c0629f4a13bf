/*
 * Turns a vertical pull on the reading page into adding or removing a bookmark on the current
 * page. onDragStart checks the page can take a bookmark, shows the pull-down background and puts
 * the header above view. onDrag moves page and header by a third of each step and arms or disarms
 * at 4 dp. onDragEnd animates everything back, and when that finishes hideRunnable toggles the
 * bookmark if the gesture was armed. gestureActive, thresholdReached and both offsets are shared
 * across these calls and reset at each drag start.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.reader.EventTracker;
import com.syteria.reader.domain.bookshelf.Annotation;
import com.syteria.reader.domain.bookshelf.Bookmark;
import com.syteria.reader.ui.general.PagesView;
import com.syteria.reader.ui.reading.gesture.DragGestureHandler;
import com.syteria.util.CommonUtils;

import java.util.LinkedList;

public class BookmarkGestureHandler implements DragGestureHandler.DragListener {
    private final ReadingFeature host;
    private final ReadingView readingView;
    /**
     * Page offset: the sum of one third of each drag step, never below 0.
     */
    private float dragDistance;
    /**
     * Armed state: when set at release, the page's bookmark is toggled.
     */
    private boolean thresholdReached = false;
    private boolean gestureActive = false;
    /**
     * Header offset; starts at minus the header height and is clamped there, so it reaches the 4
     * dp threshold only after the header has been pulled fully into view.
     */
    private float dragOffset;

    private View pullDownBackground;
    private View logoView;
    private ImageView bookmarkIcon;
    private View headerView;
    private ImageView arrowIcon;
    private TextView bookmarkHint;

    /**
     * Main-thread handler; hideRunnable is posted through it from the animation-end callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    
    private Animation showAnimation;
    private Animation hideAnimation;
    private Context context;

    public BookmarkGestureHandler(Context context, ReadingFeature host, ReadingView readingView) {
        
        this.host = host;
        this.readingView = readingView;

        this.context = context;
        showAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_up);
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_down);
        showAnimation.setDuration(200);
        showAnimation.setFillAfter(true);
        showAnimation.setFillEnabled(true);
        hideAnimation.setDuration(200);
        hideAnimation.setFillAfter(true);
        hideAnimation.setFillEnabled(true);

        pullDownBackground = this.readingView.findViewById(R.id.reading__reading_view__pull_down_background);
        logoView = this.readingView.findViewById(R.id.reading__reading_background_view__logo);
        bookmarkIcon = (ImageView) this.readingView.findViewById(R.id.reading__reading_view__bookmark);
        headerView = this.readingView.findViewById(R.id.reading__reading_background_view__header);
        bookmarkHint = (TextView) headerView.findViewById(R.id.reading__reading_background_view__bookmark_hint);
        arrowIcon = (ImageView) headerView.findViewById(R.id.reading__reading_background_view__arrow);

        // A zero-duration fill-after animation hides the bookmark icon at once.
        animateAlpha(bookmarkIcon, 0, 0, 0, null);
    }

    @Override
    public void onDragStart(MotionEvent e1, MotionEvent e2) {
        host.updateFlags(1, 0);

        // All later drag calls of this gesture are ignored when the page can't be bookmarked.
        gestureActive = canStartGesture();
        if (!gestureActive)
            return;

        pullDownBackground.setVisibility(View.VISIBLE);

        dragDistance = 0;
        thresholdReached = false;

        dragOffset = -headerView.getHeight();
        // Zero duration makes the arrow snap to its unarmed orientation; onDrag sets 200 ms back
        // after a later disarm.
        hideAnimation.setDuration(0);
        arrowIcon.startAnimation(hideAnimation);

        updateHint();

        // Header is placed one header height above its spot, the logo one header height below its
        // own.
        animateTranslate(headerView, 0, 0, 0, dragOffset, 0, null);
        animateTranslate(logoView, 0, 0, headerView.getHeight(), headerView.getHeight(), 0, null);

        // hide the page's mark icon while dragging
        getPageView(). setIsHideMarkIcon(true);



        // The icon starts visible only on a page that already has a bookmark.
        if(!hasBookmark()){
            animateAlpha(bookmarkIcon, 0, 0, 0, null);
        }else {
            animateAlpha(bookmarkIcon, 0, 1, 0, null);
        }

    }


    @Override
    public void onDrag(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The threshold checks use the offset from the previous event, before this step is added.
        // With a 60 px header the offset starts at -60; where 4 dp is 12 px it must climb 72 px,
        // which takes 216 px of summed distanceY.
        if (!gestureActive)
            return;

        // show animation
        if (thresholdReached == false && dragOffset >= CommonUtils.dp2px(context, 4)){
            thresholdReached = true;
            arrowIcon.startAnimation(showAnimation);
            updateHint();
        }

        // hide animation
        if(thresholdReached && dragOffset < CommonUtils.dp2px(context, 4)){
            thresholdReached = false;
            arrowIcon.startAnimation(hideAnimation);
            hideAnimation.setDuration(200);
            updateHint();
        }


        // Only a third of each step moves the views; page offset stays at least 0, header offset
        // at least minus the header height.
        dragDistance += (distanceY / 3);
        dragOffset += (distanceY / 3);
        dragDistance = (dragDistance < 0 ? 0 : dragDistance);
        dragOffset = (dragOffset < -headerView.getHeight() ? -headerView.getHeight() : dragOffset);

        // Once armed the header is no longer moved; below the threshold it follows the offset but
        // never past its resting spot, because of the min with 0.
        if (!thresholdReached) {

            animateTranslate(headerView, 0, 0, Math.min(0, dragOffset), Math.min(0, dragOffset), 0, null);

        }

        PagesView showingPagesView = readingView.getShowingPagesView();
        // From and to are the same value, so the page jumps to the pulled distance without
        // animating.
        animateTranslate(showingPagesView, 0, 0, dragDistance, dragDistance, 0, null);
    }

    @Override
    public void onDragEnd(MotionEvent e1, MotionEvent e2) {
        if (!gestureActive)
            return;

        // Return time scales with the pull: 300 px on a 1200 px tall page gives 250 ms, and no
        // pull gives 0.
        int duration = (int) (dragDistance / readingView.getShowingPagesView().getHeight() * 1000);

        animateTranslate(logoView, 0, 0, headerView.getHeight(), headerView.getHeight() / 4, duration, null);
        animateTranslate(headerView, 0, 0, 0, -headerView.getHeight(), duration, null);
        animateTranslate(readingView.getShowingPagesView(), 0, 0, dragDistance, 0, duration, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posting defers the bookmark change until after this animation callback returns.
                handler.post(hideRunnable);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Runs after the return animation: restores the page's mark icon, hides the gesture icon and,
     * if armed, removes all marks on the page when there are any or else adds a new bookmark.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
        getPageView(). setIsHideMarkIcon(false);


        animateAlpha(bookmarkIcon, 0, 0, 0, null);

        if (thresholdReached) {

            LinkedList<Annotation> marks = getPageView().getPageMarks();
            if (marks.size() > 0) {
                // remove bookmark
                EventTracker.getInstance().logEventWithValue("V2_READING_GESTURE_BOOKMARK", "Delete");
                host.getBook().removeAnnotations(marks, true);
            } else {
                // add bookmark
                EventTracker.getInstance().logEventWithValue("V2_READING_GESTURE_BOOKMARK", "Add");
                host.getBook().addAnnotation(createBookmark());
            }
        }
        pullDownBackground.setVisibility(View.INVISIBLE);
        }
    };


    /**
     * The four floats go straight into TranslateAnimation as from-x, to-x, from-y and to-y pixel
     * deltas; fill-after keeps the view at the end position, which is how the views hold their
     * place between drag events.
     */
    private void animateTranslate(View view, float xType, float xValue, float yType, float yValue, long duration, Animation.AnimationListener animationListener) {
        TranslateAnimation animation = new TranslateAnimation(xType, xValue, yType, yValue);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(animationListener);
        view.startAnimation(animation);
    }

    private void animateAlpha(View view, float fromAlpha, float toAlpha, long duration, Animation.AnimationListener animationListener) {
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(animationListener);
        view.startAnimation(animation);
    }

    private String getHintText() {
        String hintPre = thresholdReached ? context.getString(R.string.lift_finger) : context.getString(R.string.down_drag);
        return hasBookmark() ? hintPre + context.getString(R.string.remove_bookmark) : hintPre + context.getString(R.string.add_bookmark);
    }

    private int getIconResource() {
        // Highlighted when exactly one of "has bookmark" and "armed" holds, so the icon previews
        // the page after release: an existing bookmark shows until armed, a new one shows once
        // armed.
        return hasBookmark() ^ thresholdReached ? R.drawable.reading__shared__bookmark_highlight : R.drawable.reading__shared__bookmark;
    }

    private void updateHint() {
        bookmarkHint.setText(getHintText());

        // The highlight fades in over 200 ms; otherwise the icon is hidden at once.
        if(getIconResource() == R.drawable.reading__shared__bookmark_highlight){
            animateAlpha(bookmarkIcon, 0, 1, 200, null);
        }else {
            animateAlpha(bookmarkIcon, 0 , 0 , 0, null);
        }
    }

    private boolean hasBookmark() {
        LinkedList<Annotation> marks = getPageView().getPageMarks();
        return marks.size() > 0;
    }
    
    /**
     * All three checks must pass: a reading host, a page drawable on the current page and a
     * non-empty current page.
     */
    private boolean canStartGesture() {
        if (host.getReadingHost() == null)
            return false;

        if (getPageView().getPageDrawable() == null)
            return false;

        if (host.getCurrentPage().isEmpty())
            return false;

        return true;
    }
    
    /**
     * Bookmark at the current page index, spanning the current position's start and end, titled
     * with the page title or an empty string.
     */
    private Bookmark createBookmark() {
        String title = getPageTitle();
        if (TextUtils.isEmpty(title))
            title = "";

        Bookmark bookmark = (Bookmark) Annotation.createBookmark(null);
        bookmark.setOffset(host.getPageIndex());
        bookmark.setContent(title);
        bookmark.setStart(host.getCurrentPosition().getStart());
        bookmark.setEnd(host.getCurrentPosition().getEnd());
        return bookmark;
    }
    
    /**
     * Titles longer than 100 characters keep their first 100.
     */
    private String getPageTitle() {
        String title = host.getPageDrawable().getTitle();
        if (title == null) {
            return null;
        } else if (title.length() > 100) {
            return title.substring(0, 100);
        } else {
            return title;
        }
    }

    /**
     * Casts the reading host's current page to DocPageView.
     */
    private DocPageView getPageView() {
        return (DocPageView) host.getReadingHost().getCurrentPage();
    }
}
