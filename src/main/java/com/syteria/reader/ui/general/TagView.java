/*
 * Text label that carries a left and top position computed by its container, plus a width estimate
 * from the text paint and horizontal padding, so a tag's width is known before any measure pass.
 */
package com.syteria.reader.ui.general;

import android.content.Context;

public class TagView extends QzLabelView {
    private int reckonLeft;
    private int reckonTop;
    public TagView(Context context) {
        super(context, null);
    }
	
    public void setReckonLeft(int reckonLeft) {
        this.reckonLeft = reckonLeft;
    }
    
    public void setReckonTop(int reckonTop) {
        this.reckonTop = reckonTop;
    }
    
    public int getReckonLeft() {
        return reckonLeft;
    }
    
    public int getReckonTop() {
        return reckonTop;
    }
    public int getReckonWidth() {
        float textWidth = getPaint().measureText(getText().toString());
        return getPaddingLeft() + getPaddingRight() + Math.round(textWidth);
    }

 
}
