/*
 * Shows an exam stopwatch as four digit cells and a colon over a background drawable, with a
 * hidden pause button, and counts elapsed seconds. start schedules a java.util.Timer whose ticks
 * are moved to the main thread, where tick increments elapsedSeconds and rewrites the digits.
 * pause cancels the timer and swaps the digits for the pause button. A click on the view toggles
 * between the two states by reading the pause button's selected flag, which start sets and pause
 * clears. setTimeFromString seeds both the digits and the counter from a four-digit string, and
 * getTime and getTimeStr read the displayed digits back.
 */
package com.syteria.reader.ui.reading.exam;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.core.async.ThreadUtils;
import com.syteria.core.ui.DensityUtil;

import java.util.Timer;
import java.util.TimerTask;

public class QzEduTestTimeView extends FrameLayout implements View.OnClickListener {

    /**
     * Stores the callback for a click-driven pause; a null listener is allowed and is skipped in
     * toggle.
     */
    public void setListener(PauseListener listener){
        this.listener = listener;
    }

    /**
     * Only toggle calls this, so a pause made through pause or setPaused(true) does not reach it.
     */
    public interface PauseListener {
        void onPaused();
    }
    /**
     * Seconds counted from zero; tick adds one per second, while setTimeFromString and resetTime
     * overwrite it, and the digit cells are derived from it.
     */
    private int elapsedSeconds = 0;
    /**
     * Five text cells, each 8dp wide, laid left to right; each holds one character, except
     * minuteTens, which tick fills with every digit but the last once minutes reach 10.
     */
    private TextView  minuteTens,minuteOnes,colon,secondTens,secondOnes;
    private ImageButton pauseButton;
    /**
     * Non-null only while ticks are scheduled; start tests it and pause cancels and nulls it.
     */
    private Timer timer;
    /**
     * Set by scheduleTicks and cleared by pause; start requires both that this is false and that
     * timer is null.
     */
    private boolean running;
    private PauseListener listener;
    public QzEduTestTimeView(Context context,Rect theFrame,String timeStr) {
        super(context);

        this.measure(
                View.MeasureSpec.makeMeasureSpec(theFrame.width(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(theFrame.height(), View.MeasureSpec.EXACTLY)
        );



        //set self background
        {
            Drawable  selfDrawable = getResources().getDrawable(R.drawable.reading_edu_top_time);
            this.setBackgroundDrawable(selfDrawable);
        }
        //set minuteTens
        {
            Rect minuteTensRect = new Rect();
            // Cells sit 10dp in from the top-left and measure 8dp by 22dp; each later cell steps
            // right by 8dp.
            minuteTensRect.left = DensityUtil.dip2px(this.getContext(), 10.0F);
            minuteTensRect.top =  DensityUtil.dip2px(this.getContext(), 10.0F);
            minuteTensRect.right = minuteTensRect.left + DensityUtil.dip2px(this.getContext(), 8.0F);
            minuteTensRect.bottom = minuteTensRect.top + DensityUtil.dip2px(this.getContext(), 22.0F);


            minuteTens = new TextView(this.getContext());
            this.addView(minuteTens);

            // Position comes from setX/setY rather than margins, so the layout params carry only
            // the size.
            minuteTens.setX(minuteTensRect.left);
            minuteTens.setY(minuteTensRect.top);
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(minuteTensRect.width(), minuteTensRect.height());
            minuteTens.setLayoutParams(p);

            minuteTens.measure(
                    View.MeasureSpec.makeMeasureSpec(minuteTensRect.width(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(minuteTensRect.height(), View.MeasureSpec.EXACTLY)
            );

            minuteTens.setBackgroundColor(Color.TRANSPARENT);
            minuteTens.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            minuteTens.setTextColor(Color.argb(255, 79, 79, 79));
            // Each digit starts at 0 and keeps it unless setTimeFromString, run at the end of the
            // constructor, replaces it.
            minuteTens.setText("0");
        }
        //set minuteOnes
        {
            Rect minuteOnesRect = new Rect();
            minuteOnesRect.left = DensityUtil.dip2px(this.getContext(), 10.0F) + DensityUtil.dip2px(this.getContext(), 8.0F);
            minuteOnesRect.top =  DensityUtil.dip2px(this.getContext(), 10.0F);
            minuteOnesRect.right = minuteOnesRect.left + DensityUtil.dip2px(this.getContext(), 8.0F);
            minuteOnesRect.bottom = minuteOnesRect.top + DensityUtil.dip2px(this.getContext(), 22.0F);
            minuteOnes = new TextView(this.getContext());
            this.addView(minuteOnes);

            minuteOnes.setX(minuteOnesRect.left);
            minuteOnes.setY(minuteOnesRect.top);
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(minuteOnesRect.width(), minuteOnesRect.height());
            minuteOnes.setLayoutParams(p);
            minuteOnes.measure(
                    View.MeasureSpec.makeMeasureSpec(minuteOnesRect.width(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(minuteOnesRect.height(), View.MeasureSpec.EXACTLY)
            );

            minuteOnes.setBackgroundColor(Color.TRANSPARENT);
            minuteOnes.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            minuteOnes.setTextColor(Color.argb(255, 79, 79, 79));
            minuteOnes.setText("0");
        }
        //set colon
        {
            Rect colonRect = new Rect();
            // The colon starts at 10 + 16 + 4 = 30dp, half a cell past the two minute digits,
            // while secondTens starts at 34dp, so the colon cell overlaps the left half of
            // secondTens.
            colonRect.left = DensityUtil.dip2px(this.getContext(), 10.0F) + DensityUtil.dip2px(this.getContext(), 8.0F) * 2 + DensityUtil.dip2px(this.getContext(), 8.0F) / 2;
            colonRect.top =  DensityUtil.dip2px(this.getContext(), 10.0F);
            colonRect.right = colonRect.left + DensityUtil.dip2px(this.getContext(), 8.0F);
            colonRect.bottom = colonRect.top + DensityUtil.dip2px(this.getContext(), 22.0F);

            colon = new TextView(this.getContext());
            this.addView(colon);

            colon.setX(colonRect.left);
            colon.setY(colonRect.top);
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(colonRect.width(), colonRect.height());
            colon.setLayoutParams(p);

            colon.measure(
                    View.MeasureSpec.makeMeasureSpec(colonRect.width(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(colonRect.height(), View.MeasureSpec.EXACTLY)
            );
            colon.setBackgroundColor(Color.TRANSPARENT);
            colon.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            colon.setTextColor(Color.argb(255, 79, 79, 79));
            colon.setText(":");
        }
        //set secondTens
        {
            Rect secondTensRect = new Rect();
            // The seconds cells follow at 34dp and 42dp, three and four cell widths past the 10dp
            // inset.
            secondTensRect.left = DensityUtil.dip2px(this.getContext(), 10.0F) + DensityUtil.dip2px(this.getContext(), 8.0F) * 3;
            secondTensRect.top =  DensityUtil.dip2px(this.getContext(), 10.0F);
            secondTensRect.right = secondTensRect.left + DensityUtil.dip2px(this.getContext(), 8.0F);
            secondTensRect.bottom = secondTensRect.top + DensityUtil.dip2px(this.getContext(), 22.0F);

            secondTens = new TextView(this.getContext());
            this.addView(secondTens);

            secondTens.setX(secondTensRect.left);
            secondTens.setY(secondTensRect.top);
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(secondTensRect.width(), secondTensRect.height());
            secondTens.setLayoutParams(p);

            secondTens.measure(
                    View.MeasureSpec.makeMeasureSpec(secondTensRect.width(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(secondTensRect.height(), View.MeasureSpec.EXACTLY)
            );
            secondTens.setBackgroundColor(Color.TRANSPARENT);
            secondTens.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            secondTens.setTextColor(Color.argb(255, 79, 79, 79));
            secondTens.setText("0");
        }
        //set secondOnes
        {
            Rect secondOnesRect = new Rect();
            secondOnesRect.left = DensityUtil.dip2px(this.getContext(), 10.0F) + DensityUtil.dip2px(this.getContext(), 8.0F) * 4;
            secondOnesRect.top =  DensityUtil.dip2px(this.getContext(), 10.0F);
            secondOnesRect.right = secondOnesRect.left + DensityUtil.dip2px(this.getContext(), 8.0F);
            secondOnesRect.bottom = secondOnesRect.top + DensityUtil.dip2px(this.getContext(), 22.0F);

            secondOnes = new TextView(this.getContext());
            this.addView(secondOnes);

            secondOnes.setX(secondOnesRect.left);
            secondOnes.setY(secondOnesRect.top);
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(secondOnesRect.width(), secondOnesRect.height());
            secondOnes.setLayoutParams(p);

            secondOnes.measure(
                    View.MeasureSpec.makeMeasureSpec(secondOnesRect.width(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(secondOnesRect.height(), View.MeasureSpec.EXACTLY)
            );
            secondOnes.setBackgroundColor(Color.TRANSPARENT);
            secondOnes.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            secondOnes.setTextColor(Color.argb(255, 79, 79, 79));
            secondOnes.setText("0");
        }
        //set pauseButton
        {
            Rect pauseButtonRect = new Rect();
            // The button spans 24 to 36dp across and 12 to 28dp down, a 12 x 16dp area placed with
            // margins instead of setX/setY.
            pauseButtonRect.left =  DensityUtil.dip2px(this.getContext(), 24.0F);
            pauseButtonRect.top = DensityUtil.dip2px(this.getContext(), 12.0F);
            pauseButtonRect.right = DensityUtil.dip2px(this.getContext(), 36.0F);
            pauseButtonRect.bottom = DensityUtil.dip2px(this.getContext(), 28.0F);
            pauseButton = new ImageButton(this.getContext());
            this.addView(pauseButton);

            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(pauseButtonRect.width(), pauseButtonRect.height());

            p.leftMargin = pauseButtonRect.left;
            p.topMargin = pauseButtonRect.top;
            pauseButton.setLayoutParams(p);

            pauseButton.measure(
                    View.MeasureSpec.makeMeasureSpec(pauseButtonRect.width(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(pauseButtonRect.height(), View.MeasureSpec.EXACTLY)
            );

            Drawable selectedDrawable = getResources().getDrawable(R.drawable.reading_edu_time_pause);

            pauseButton.setBackgroundDrawable(selectedDrawable);
            // Starts selected, disabled and gone; toggle reads only the selected flag, and start
            // and pause keep that flag matched to whether ticks run.
            pauseButton.setSelected(true);
            pauseButton.setEnabled(false);
            pauseButton.setVisibility(GONE);

        }

        // The container is the click target; onClick ignores the clicked view and always toggles
        // through the pause button.
        setOnClickListener(this);
        // Runs last because it writes into the digit cells created above.
        setTimeFromString(timeStr);

    }



    /**
     * The TimerTask runs on the Timer's own thread and hands each tick to the main thread, with
     * the first tick one second after scheduling.
     */
    private void scheduleTicks() {
        // A new Timer is made on each call because a cancelled Timer cannot schedule again.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        tick();
                    }
                });
            }
        }, 1000L, 1000L);
        // Set only after scheduling, and start checks it so it does not create a second timer.
        running = true;
    }

    /**
     * Adds one second and splits the total into minutes and seconds; for example, 75 gives second
     * 15 and minute 1, which shows as 01:15.
     */
    private void tick() {
        elapsedSeconds++;

        int theSecond = elapsedSeconds % 60;
        int theMinute = elapsedSeconds / 60;

        String s = String.valueOf(theSecond);
        // Two-digit seconds are split into tens and ones, and one-digit seconds get a leading 0 (7
        // shows as 07); the modulo keeps seconds below 60, so these two cases cover every value.
        if (s.length() == 2) {
            final String sFinal = s;
            // View updates go through the main thread.
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    secondTens.setText(sFinal.substring(0, 1));
                    secondOnes.setText(sFinal.substring(1));
                }
            });
        }
        if (s.length() == 1) {
            final String sFinal = s;
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    secondTens.setText("0");
                    secondOnes.setText(sFinal);
                }
            });

        }
        String m = String.valueOf(theMinute);
        // Minutes have no upper limit: at 123 minutes minuteTens receives "12" and minuteOnes "3",
        // so the tens cell can hold several digits.
        if (m.length() >= 2) {
            final String mFinal = m;
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    minuteTens.setText(mFinal.substring(0, mFinal.length() - 1));
                    minuteOnes.setText(mFinal.substring(mFinal.length() - 1));
                }
            });
        }
        // Under ten minutes the tens cell shows 0.
        if (m.length() == 1) {
            final String mFinal = m;
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    minuteTens.setText("0");
                    minuteOnes.setText(mFinal);
                }
            });
        }
    }

    /**
     * Does nothing if ticks are already scheduled; otherwise it starts ticking, shows the digits,
     * removes the pause button and marks it selected so the next click pauses.
     */
    public void start() {
        if (timer == null && !running) {
            scheduleTicks();
            setViewsVisible(false);
            if(!pauseButton.isSelected()) pauseButton.setSelected(true);
        }
    }

    /**
     * Without a live timer it returns before changing visibility, so pausing a clock that never
     * started leaves the display as it is. Otherwise it cancels the timer, deselects the button so
     * the next click starts, then hides the digits and shows the pause button.
     */
    public void pause() {
        if(timer == null) return;
        if (running) {
            timer.cancel();
            timer = null;
            running = false;

            if(pauseButton.isSelected()) pauseButton.setSelected(false);
        }
        setViewsVisible(true);
    }

    /**
     * Decides by the button's selected state: selected means running, so it pauses and notifies
     * the listener; unselected means paused, so it starts. start and pause then set the flag for
     * the next click.
     */
    private void toggle(View button) {
        if(button.isSelected()) {
            button.setSelected(true);
            pause();
            if(listener != null) {
                listener.onPaused();
            }
        }
        else {
            button.setSelected(false);
            start();
        }
    }

    /**
     * true makes the digits INVISIBLE, which keeps their space, and shows the pause button; false
     * shows the digits and removes the button with GONE.
     */
    private void setViewsVisible(boolean shouldHide) {
        final int visibility = shouldHide ? View.INVISIBLE : View.VISIBLE;
        final int pausedButtonVisibility = shouldHide ? View.VISIBLE : View.GONE;
        minuteTens.setVisibility(visibility);
        minuteOnes.setVisibility(visibility);
        secondTens.setVisibility(visibility);
        secondOnes.setVisibility(visibility);
        colon.setVisibility(visibility);
        pauseButton.setVisibility(pausedButtonVisibility);
    }



    /**
     * Returns whole minutes parsed from the displayed minute cells and drops the seconds; for
     * example, "1" and "2" give 12, and "12" and "3" give 123.
     */
    public int getTime(){

        return Integer.parseInt(minuteTens.getText().toString())*10 +Integer.parseInt(minuteOnes.getText().toString());
    }
    /**
     * Joins the four cells, so 05:07 gives "0507", the layout setTimeFromString reads, and the
     * value round-trips while minutes stay under 100.
     */
    public String getTimeStr(){
        return minuteTens.getText().toString()
                + minuteOnes.getText().toString()
                + secondTens.getText().toString()
                + secondOnes.getText().toString();
    }
    /**
     * Zeroes the counter and the digits but leaves the timer running, so a running clock keeps
     * counting from 00:00.
     */
    public void resetTime(){
        elapsedSeconds = 0;

        minuteTens.setText("0");
        minuteOnes.setText("0");
        secondTens.setText("0");
        secondOnes.setText("0");
    }
    // timeStr holds four digits: minutes (two) followed by seconds (two)
    private void setTimeFromString(String timeStr){
        // A null or empty string keeps 00:00 and a count of 0; any other string needs at least
        // four digit characters, or substring or parseInt throws.
        if(timeStr == null || timeStr.length() == 0){
            return;
        }

        minuteTens.setText(timeStr.substring(0,1));
        minuteOnes.setText(timeStr.substring(1,2));
        secondTens.setText(timeStr.substring(2,3));
        secondOnes.setText(timeStr.substring(3,4));
        // Minutes come from the first two digits and seconds from the rest; for example, "0325"
        // gives 3 * 60 + 25 = 205 seconds.
        elapsedSeconds = Integer.parseInt(timeStr.substring(0,2))*60+Integer.parseInt(timeStr.substring(2));
    }

    @Override
    public void onClick(View v) {
        toggle(pauseButton);
    }

    /**
     * Sets the state directly; unlike a click, pausing this way does not call the PauseListener.
     */
    public void setPaused(boolean isPaused) {
        if(isPaused) pause();
        else start();
    }
}
