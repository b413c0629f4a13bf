/*
 * Wraps a FrameLayout with a fade state: animateRate runs from 0 (hidden) to 1 (shown), and fadeIn
 * or fadeOut start an AlphaAnimation from the current rate to the target, while hide and show jump
 * there at once and drop any running animation. The rate only moves when a caller polls
 * updateAnimation, which samples the animation at the current animation clock and reports whether
 * more frames are needed.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

public class AnimateFrameView extends FrameLayout {

    private float          animateRate = 1f;

    private boolean        visible     = true;
    private AlphaAnimation animation;
    private Transformation transformation = new Transformation();

    public AnimateFrameView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void fadeIn() {
        if (visible)return;
        visible = true;
        animation = new AlphaAnimation(animateRate, 1f);
        // Duration scales with the distance left, with 200 ms for a full fade: from a rate of
        // 0.25, a fade-in takes round(200 * 0.75) = 150 ms.
        animation.setDuration(Math.round(200 * (1f - animateRate)));
        invalidate();
    }

    public void fadeOut() {
        if (!visible)return;
        visible = false;
        animation = new AlphaAnimation(animateRate, 0f);
        animation.setDuration(Math.round(200 * animateRate));
        invalidate();
    }

    public void hide() {
        animateRate = 0f;
        visible = false;
        animation = null;
        invalidate();
    }

    public void show() {
        animateRate = 1f;
        visible = true;
        animation = null;
        invalidate();
    }

    public float getAnimateRate() {
        return animateRate;
    }

    public boolean updateAnimation() {
        long time = AnimationUtils.currentAnimationTimeMillis();
        if (animation != null && !animation.hasEnded()) {
            if (!animation.hasStarted()) animation.setStartTime(time);
            animation.getTransformation(time, transformation);
            animateRate = transformation.getAlpha();
            return true;
        }
        return false;
    }
}
