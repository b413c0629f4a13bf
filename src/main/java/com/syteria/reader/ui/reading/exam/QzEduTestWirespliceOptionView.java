/*
 * Shows one tappable connector dot beside an option area in a wire-matching exam question and
 * reports the dot's position when it is tapped. layoutOption must run first: it stores the
 * question, places the 20dp dot at the left edge for input-kind options and past the right edge
 * for the rest, and widens this view to make room. A click passes the dot's centre and this view
 * to the OptionCheckListener, and the boolean it returns picks the selected or normal dot image.
 */
package com.syteria.reader.ui.reading.exam;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qanzone.readercore.R;
import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.domain.exam.Question;

public class QzEduTestWirespliceOptionView extends FrameLayout implements View.OnClickListener {

    private OptionCheckListener listener;
    public  ImageView  image;
    public Question optionData;
    public QzEduTestWirespliceOptionView(Context context, OptionCheckListener listener) {
        super(context);
        this.listener = listener;
        //set img
        image = new ImageView(this.getContext());
        this.addView(image);



        image.setImageResource(R.drawable.reading_edu_line_normal);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setOnClickListener(this);
    }

    /**
     * For a 100 x 40 px frame at density 1 with input kind, the dot covers (0,10) to (20,30) and
     * the view spans frame.left - 20 to frame.right + 20, 140 px wide; other kinds keep
     * frame.left, which gives 120 px with the dot at x = 100.
     */
    public void layoutOption(Rect theFrame, Question optionData){

        this.optionData = optionData;

        Rect imgRect = new Rect();
        if(optionData.inputKind == Question.InputKind.input){
            imgRect.left = 0;
            imgRect.top = (theFrame.height()/2) - DensityUtil.dip2px(this.getContext(), 10.0F);
            imgRect.right = imgRect.left + DensityUtil.dip2px(this.getContext(), 20.0F);
            imgRect.bottom = imgRect.top + DensityUtil.dip2px(this.getContext(), 20.0F);
        }else {
            imgRect.left = theFrame.width() + DensityUtil.dip2px(this.getContext(), 0.0F);
            imgRect.top = (theFrame.height()/2) - DensityUtil.dip2px(this.getContext(), 10.0F);
            imgRect.right = imgRect.left + DensityUtil.dip2px(this.getContext(), 20.0F);
            imgRect.bottom = imgRect.top + DensityUtil.dip2px(this.getContext(), 20.0F);
        }

        image.setX(imgRect.left);
        image.setY(imgRect.top);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(imgRect.width(), imgRect.height());
        image.setLayoutParams(p);




        Rect resultRect = new Rect(
                theFrame.left,
                theFrame.top,
                theFrame.right,
                theFrame.bottom
        );
        resultRect.right += DensityUtil.dip2px(this.getContext(), 20.0F);
        if(optionData.inputKind == Question.InputKind.input){
            resultRect.left -= DensityUtil.dip2px(this.getContext(), 20.0F);
        }
        this.setX(resultRect.left);
        this.setY(resultRect.top);
        FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(resultRect.width(), resultRect.height());
        this.setLayoutParams(p2);

    }

    @Override
    public void onClick(View v) {
        if(listener == null) return;
        // The centre is taken from the dot's own X, Y and size, so it is in this view's
        // coordinates, not the parent's.
        Rect rect = new Rect((int)image.getX(),(int) image.getY(), image.getRight(), image.getBottom());

        rect.left = (int)image.getX();
        rect.top = (int)image.getY();
        rect.right = rect.left + image.getWidth();
        rect.bottom = rect.top + image.getHeight();

        Point point = new Point(rect.centerX(), rect.centerY());
        // false restores the normal image, so a rejected tap also clears an earlier selected look.
        if( !listener.check(point, this) ) {
            image.setImageResource(R.drawable.reading_edu_line_normal);
        }
        else {
            image.setImageResource(R.drawable.reading_edu_line_selected);
        }
    }

    /**
     * Receives the dot's centre and the tapped view; the returned value sets the dot image.
     */
    public static interface OptionCheckListener{
        public boolean check(Point position, QzEduTestWirespliceOptionView option);
    }
}
