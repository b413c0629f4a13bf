/*
 * Builds one QzAnimationImageView for each AnimationFrame layer of each PageLayout group. Each
 * view is placed at its first-frame rectangle, and each group stores its frame count and whether
 * any layer has flip, slide or fade frames. play starts every group at once, while advanceFrame
 * moves one step per call using groupIndex and frameIndex and sets mFinish at the end. playin
 * tracks whether an animation started by playFromStart or advanceFrame is still running. When any
 * layer has flip frames, a centred pan-mark image is added and drag handling works on
 * currentImageView.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qanzone.readercore.R;
import com.syteria.reader.domain.book.AnimationFrame;
import com.syteria.reader.domain.book.PageLayout;

import java.util.ArrayList;

public class QzAnimationFramelayout extends FrameLayout {
    /**
     * The last layer view created in initImageViews. The flip and drag methods act only on this
     * view.
     */
    private QzAnimationImageView currentImageView;
    private PageLayout[] groups;
    /**
     * Parallel to groups: a null group still gets an empty list so the indexes match.
     */
    private ArrayList<ArrayList<QzAnimationImageView>> imageGroups = new ArrayList<>();
    private Rect mBounds;
    private boolean mHasFlip = false;
    /**
     * Frame count of each group. advanceFrame treats 0 as play every group together and 1 as one
     * layer per call. Null groups keep 0.
     */
    private int[] mFrameCount;
    private ImageView panMarkView;
    private OrderChangeListener orderChangeListener;
    private boolean panMarkOnLeft = false;
    private boolean mFinish = false;
    private boolean hasAnimation = false;
    private boolean playin = false;
    /**
     * Boxed so that null groups leave null entries. This is why reads use Boolean.TRUE.equals.
     */
    private Boolean[] hasAnimationInGrounp = null;


    private class OrderChangeListener implements QzAnimationImageView.OnOrderChangeListener {

        @Override
        public void hidePanMark() {
            // INVISIBLE keeps the mark's layout space, unlike the outer hidePanMark, which uses
            // GONE.
            panMarkView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onOrderChanged(boolean panMarkOnLeft) {
            QzAnimationFramelayout.this.panMarkOnLeft = panMarkOnLeft;
            if (panMarkOnLeft) {
                panMarkView.setImageResource(R.drawable.image_reading_pan_mark_gif_left);
                panMarkView.setVisibility(VISIBLE);
            } else {
                panMarkView.setImageResource(R.drawable.image_reading_pan_mark_gif_right);
                panMarkView.setVisibility(VISIBLE);
            }
        }
    }

    public QzAnimationFramelayout(Context context, PageLayout[] layouts, Rect boundRect) {
        super(context);
        this.groups = layouts;
        mBounds = boundRect;
        initImageViews();
    }

    private void initImageViews() {
        // With no groups, no views or per-group arrays are created.
        if (groups == null) return;
        mFrameCount = new int[groups.length];
        hasAnimationInGrounp = new Boolean[groups.length];
        for (int i = 0; i < groups.length; i++) {
            Log.e("animation warning", "(后面这个数值如果大于一就要出问题了) ：：：   " + groups.length);

            PageLayout group = groups[i];
            ArrayList<QzAnimationImageView> imageViews = new ArrayList<>();
            if (group != null) {
                boolean hasAnimation = false;
                for (int j = 0; j < group.getLayerCount(); j++) {
                    AnimationFrame layer = group.getLayer(j);
                    QzAnimationImageView imageView = new QzAnimationImageView(getContext(), layer, mBounds);
                    RectF initialRect = imageView.getFristFrameRect();
                    imageView.setX(initialRect.left);
                    imageView.setY(initialRect.top);
                    imageViews.add(imageView);
                    // Width and height come from the right and bottom edges rounded to the nearest
                    // integer. Example: right 99.6 gives 100.
                    addView(imageView, new FrameLayout.LayoutParams((int) (initialRect.right + 0.5), (int) (initialRect.bottom + 0.5)));

                    // Flip frames set mHasFlip as well as both animation flags. Slide and fade
                    // frames set only the animation flags.
                    if (imageView.flipFrames.size() > 0) {
                        mHasFlip = true;
                        this.hasAnimation = true;
                        hasAnimation = true;
                    }
                    if (imageView.slideFrames.size() > 0 || imageView.fadeFrames.size() > 0) {
                        this.hasAnimation = true;
                        hasAnimation = true;
                    }
                    // After the loops this holds the last layer of the last non-null group that
                    // has layers. It is non-null whenever mHasFlip is true.
                    currentImageView = imageView;
                }
                mFrameCount[i] = group.getFrameCount();
                hasAnimationInGrounp[i] = hasAnimation;

            }
            imageGroups.add(imageViews);

        }
        // Added after all layers so it draws on top. Gravity 17 centres it, and it is disabled.
        if (hasFlipFrames()) {
            FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(-2, -2);
            l.gravity = 17;
            Context context = getContext();
            panMarkView = new ImageView(context);
            orderChangeListener = new OrderChangeListener();
            panMarkView.setImageResource(R.drawable.image_reading_pan_mark_gif_left);
            addView(panMarkView, l);
            panMarkView.setEnabled(false);
        }
    }

    /**
     * Layers with slide frames are skipped and keep their current state.
     */
    public void resetFrames() {
        for (int i = 0; i < imageGroups.size(); i++) {
            ArrayList<QzAnimationImageView> group = imageGroups.get(i);
            for (int j = 0; j < group.size(); j++) {
                QzAnimationImageView imageView = group.get(j);
                if (imageView.slideFrames.size() <= 0) {
                    imageView.reset();
                }
            }
        }
    }

    public void play() {
        for (int i = 0; i < imageGroups.size(); i++) {
            final ArrayList<QzAnimationImageView> imageView = imageGroups.get(i);
            // Null groups are skipped. A group with a frame count of 1 plays its layers one after
            // another; any other count plays every layer at once with a no-op callback.
            if (groups[i] != null) {
                if (groups[i].getFrameCount() == 1) {
                    playSequence(imageView, 0);
                } else {
                   for (int j = 0; j < imageView.size(); j++) {
                       imageView.get(j).playOnce(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                   }
                }

            }
        }
        // Finished at once only when no layer in any group has an animation.
        mFinish = !hasAnimation;
    }

    /**
     * Uses only group 0 and only when it has more than one layer. Each layer's callback clears
     * playin, so it goes false when the first layer completes. With no groups, get(0) throws
     * IndexOutOfBoundsException.
     */
    public boolean playFromStart(boolean positive) {
        ArrayList<QzAnimationImageView> list = imageGroups.get(0);
        if (list.size() > 1) {
            for (int i = 0; i < list.size(); i++) {
                playin = true;
                list.get(i).playFromStart(positive, new Runnable() {
                    @Override
                    public void run() {
                        playin = false;
                    }
                });
            }
            return true;
        }
        return false;
    }

    private int frameIndex = 0;
    private int groupIndex = 0;

    public boolean advanceFrame() {
        // With flip frames, every call restarts at the first animated group and clears mFinish,
        // so a flipping layout never reports finished.
        if (mHasFlip) {
            groupIndex = 0;
            mFinish = false;
            // Stops at the first group with animation, or at the last group even if that group has
            // none.
            while (groupIndex < mFrameCount.length - 1 && !Boolean.TRUE.equals(hasAnimationInGrounp[groupIndex])) {
                groupIndex++;
            }
        }
        if (mFinish || groupIndex >= mFrameCount.length) {
            return false;
        }
        int playType = mFrameCount[groupIndex];
        // A group with nothing animated is skipped by recursing into the next group when there are
        // two or more groups. The call then returns true whatever the recursion returns.
        if (!Boolean.TRUE.equals(hasAnimationInGrounp[groupIndex])) {
            if (mFrameCount.length >= 2) {
                groupIndex++;
                advanceFrame();
            } else {
                mFinish = true;
            }
            return true;
        }
        if (playType == 0) {//用FrameCount判断是顺序播放还是同时播放
            // Every group plays together. Only the last layer of the last group gets the callback
            // that clears playin, and a null group clears it straight away.
            for (int i = 0; i < imageGroups.size(); i++) {
                final ArrayList<QzAnimationImageView> imageView = imageGroups.get(i);
                playin = true;
                if (groups[i] != null) {
                    for (int j = 0; j < imageView.size(); j++) {
                        QzAnimationImageView image = imageView.get(j);
                        if (hasFlipFrames()) {
                            image.setOnOrderChangeListener(orderChangeListener);
                        }
                        if (j == imageView.size() - 1 && i == imageGroups.size() - 1) {
                            image.play(new Runnable() {
                                @Override
                                public void run() {
                                    playin = false;
                                }
                            });
                        } else {
                            image.play(null);
                        }
                    }
                } else {
                    playin = false;
                }
            }
        } else if (playType == 1) {
            // Plays one layer of the current group per call. Example: with 3 layers, three calls
            // play layers 0, 1 and 2.
            ArrayList<QzAnimationImageView> imageView = imageGroups.get(groupIndex);
            if (imageView.size() <= frameIndex) return false;
            playin = true;
            QzAnimationImageView image = imageView.get(frameIndex);
            if (hasFlipFrames()) {
                image.setOnOrderChangeListener(orderChangeListener);
            }
            image.play(new Runnable() {
                @Override
                public void run() {
                    playin = false;
                }
            });
            frameIndex++;
        }
        if (playType == 1) {
            // Once every layer has played, frameIndex returns to 0 and the next group becomes
            // current, or the layout finishes after the last group.
            if (imageGroups.get(groupIndex).size() <= frameIndex) {
                frameIndex = 0;
                if (groupIndex >= mFrameCount.length - 1) {
                    mFinish = true;
                } else {
                    groupIndex++;
                }
            }
        } else {
            // Frame counts other than 0 and 1 play nothing but still move to the next group. A
            // single group without flip frames is then marked finished.
            if (mFrameCount.length >= 2) {
                groupIndex++;
            } else {
                if (!hasFlipFrames()) {
                    mFinish = true;
                }
            }
        }
        return true;
    }

    /**
     * Each layer's completion starts the next one, and the chain ends once index passes the last
     * layer.
     */
    private void playSequence(final ArrayList<QzAnimationImageView> imageViews, final int index) {
        if (index >= imageViews.size()) return;
        QzAnimationImageView imageView = imageViews.get(index);
        imageView.playOnce(new Runnable() {
            @Override
            public void run() {
                playSequence(imageViews, index + 1);
            }
        });
    }

    public Rect getAnimationBounds() {
        return mBounds;
    }

    public boolean hasFlipFrames() {
        return mHasFlip;
    }

    public boolean isFinished() {
        return mFinish;
    }

    public boolean isPlaying() {
        return playin;
    }


    /**
     * Returns null when there are no flip frames.
     */
    public QzAnimationImageView getImageView() {
        if (mHasFlip) {
            return currentImageView;
        }
        return null;
    }

    public boolean canFlipForward() {
        // Short-circuits on mHasFlip, so currentImageView is read only when it is set.
        return mHasFlip&&currentImageView.getCurX()>=0;
    }

    public boolean isPastHalfway() {
        if (mHasFlip) {
            // Example: a width of 800 gives hw = 400, so curX = -450 counts as past halfway.
            int hw = currentImageView.getMeasuredWidth()/2;
            if (Math.abs(currentImageView.getCurX())>=hw)
                return true;
        }
        return false;
    }

    /**
     * Snaps the current layer to x = 0 or -width based on the drag direction and a threshold of a
     * quarter of the width. Example: width 800 gives div 200, next_max -600 and before_max -200. A
     * forward drag snaps back to 0 while curX is above -600, and a backward drag does so while
     * curX is above -200.
     */
    public void onDrag(float x) {
        if (mHasFlip) {
            // x equal to 0 counts as a backward drag.
            boolean next = (x>0 ? true : false);
            int div = mBounds.width()/4;
            int w = mBounds.width();
            int next_max = -w+div;
            int before_max = -div;
            if (next) {
                if (currentImageView.getCurX()>next_max) {
                    currentImageView.moveTo(0,currentImageView.getCurY());
                    currentImageView.setCurX(0);
                } else {
                    currentImageView.moveTo(w,currentImageView.getCurY());
                    currentImageView.setCurX(-w);
                }
            } else {
                if (currentImageView.getCurX()>before_max) {
                    currentImageView.moveTo(0,currentImageView.getCurY());
                    currentImageView.setCurX(0);
                } else {
                    currentImageView.moveTo(w,currentImageView.getCurY());
                    currentImageView.setCurX(-w);
                }
            }
        }
    }

    public void hidePanMark() {
        // panMarkView exists only when flip frames were found.
        if (panMarkView!=null){
            panMarkView.setVisibility(View.GONE);
        }

    }

}
