/*
 * Starts translate, scale and alpha animations on a view with one shared setup: each sets the
 * duration and fill-after flag, attaches the listener from createEndListener and starts the
 * animation. When the animation ends, the listener posts the optional runnable to the view's
 * message queue, so the callback runs on a later pass of the UI loop rather than inside the end
 * callback. The scale and alpha variants also return the started animation.
 */
package com.syteria.reader.common;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationUtils2 {

    public static void translateAnimate(final View view, float fromXDelta, float toXDelta, float fromYDelta, float toYDelta,
            long duration, Boolean fillAfter, final Runnable runnable) {
        TranslateAnimation animation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
        animation.setDuration(duration);
        // fillAfter is a Boolean that is unboxed here, so callers must not pass null.
        animation.setFillAfter(fillAfter);
        animation.setAnimationListener(createEndListener(view, runnable));

        view.startAnimation(animation);
    }

    public static Animation scaleAnimate(final View view, float fromX, float toX, float fromY, float toY, long duration,
            Boolean fillAfter, final Runnable runnable) {
        // The pivot is the view's centre (0.5 of its own width and height), so scaling from 1 to
        // 0.5 shrinks it toward its middle.
        ScaleAnimation animation = new ScaleAnimation(fromX, toX, fromY, toY, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(duration);
        animation.setFillAfter(fillAfter);
        animation.setAnimationListener(createEndListener(view, runnable));

        view.startAnimation(animation);

        return animation;
    }

    public static Animation alphaAnimate(final View view, float fromAlpha, float toAlpha,
            long duration, Boolean fillAfter, final Runnable runnable) {
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(duration);
        animation.setFillAfter(fillAfter);
        animation.setAnimationListener(createEndListener(view, runnable));
        view.startAnimation(animation);

        return animation;
    }

    public static Animation.AnimationListener createEndListener(final View view, final Runnable runnable) {
        return new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // With a null runnable the listener does nothing.
                if (runnable != null) {
                    view.post(runnable);
                }
            }
        };
    }

}
