/*
 * Builds a fixed-size, transparent vertical tool strip for one exam question cell: a menu toggle
 * button on top, and below it a panel holding a collect button and a note button separated by
 * dotted line images. All children are placed by absolute x/y and measured eagerly in the
 * constructor, so sizes are known before any layout pass. Taps are handled on ACTION_UP by
 * per-button touch listeners, which report to a CellToolsCallback and a DrawToolsListener. The
 * visible and drawOpened flags change only in applyState and bind, while animating is also set by
 * the click handlers. bind must run with a non-null Page before the collect button is used.
 */
package com.syteria.reader.ui.reading.exam;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qanzone.readercore.R;
import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.domain.exam.Page;

public class QzEduTestCellToolsView extends FrameLayout {

    /**
     * animating blocks repeated taps on the menu and note buttons; visible is true while the panel
     * below the menu is shown.
     */
    private boolean animating, visible;

    public Button menu;
    public FrameLayout menuLayout;
    private Rect menuRect;

    private ImageView topMenuLine;
    private Rect topMenuLineRect;
    public Button collect;
    private Rect collectRect;

    private ImageView bottomMenuLine;
    private Rect bottomMenuLineRect;
    public Button note;
    private Rect noteRect;

    /**
     * One cell is 30dp square, converted to pixels; every child is sized in whole or half cells.
     */
    private int cellWidth;
    private int cellHeight;

    public Page question;
    private CellToolsCallback cellToolsCallback;

    /**
     * Receives panel, collect and note events from the buttons; it may be null, and each call site
     * checks for that.
     */
    public interface CellToolsCallback {
    	public void onPanelShown();
        public void onPanelHidden();
        public void onItemCollected(Page question);
        public void onItemUncollected(Page question);
        public void onNoteOpened();
        public void onNoteClosed();
    }

    public QzEduTestCellToolsView(Context context, CellToolsCallback cellToolsCallback) {
        super(context);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.cellToolsCallback = cellToolsCallback;
        cellWidth = DensityUtil.dip2px(getContext(), 30);
        cellHeight = DensityUtil.dip2px(getContext(), 30);

        // Measures this view up front, one cell wide and three tall, so getMeasuredWidth() can be
        // used below to centre the line images.
        measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
        		MeasureSpec.makeMeasureSpec(cellHeight*3, MeasureSpec.EXACTLY));

        menu = new Button(getContext());
        addView(menu);
        Rect menuButtonRect = new Rect();
        menuButtonRect.left = 0;
        menuButtonRect.top = 0;
        menuButtonRect.right = menuButtonRect.left + cellWidth;
        menuButtonRect.bottom = menuButtonRect.top + cellHeight;
        menu.setX(menuButtonRect.left);
        menu.setY(menuButtonRect.top);
        LayoutParams menuButtonLayoutParams = new FrameLayout.LayoutParams(menuButtonRect.width(), menuButtonRect.height());
        menu.setLayoutParams(menuButtonLayoutParams);
        menu.measure(MeasureSpec.makeMeasureSpec(menuButtonRect.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(menuButtonRect.height(), MeasureSpec.EXACTLY));
        // DOWN is consumed so the UP of the same gesture is delivered here; the action fires on
        // UP, and other events return false.
        menu.setOnTouchListener(new OnTouchListener(){
	        @Override
	    	public boolean onTouch(View v, MotionEvent event) {
	        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    			return true;
	    		}
	        	else if (event.getAction() == MotionEvent.ACTION_UP) {
	        		onPaletteClicked(v);
	    			return true;
	    		}
	    		return false;
	    	}
        });

        menuLayout = new FrameLayout(getContext());
        addView(menuLayout);
        menuRect = new Rect();
        menuRect.left = 0;
        // The panel starts one cell down, just below the menu button, and is three cells tall.
        menuRect.top = menu.getMeasuredHeight();
        menuRect.right = menuRect.left + cellWidth;
        menuRect.bottom = menuRect.top + (cellHeight * 3);
        menuLayout.setX(menuRect.left);
        menuLayout.setY(menuRect.top);
        LayoutParams menuLayoutParams = new FrameLayout.LayoutParams(menuRect.width(), menuRect.height());
        menuLayout.setLayoutParams(menuLayoutParams);
        menuLayout.measure(MeasureSpec.makeMeasureSpec(menuRect.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(menuRect.height(), MeasureSpec.EXACTLY));

        // top竖线
        Drawable menuLineDrawable = getResources().getDrawable(R.drawable.reading_edu_dot_line_shu);
        // The drawable's intrinsic width is used as the line thickness, and the line is centred in
        // the cell: measured width 60px and thickness 4px give left 28.
        int menuLineHeight = menuLineDrawable.getIntrinsicWidth();

        topMenuLine = new ImageView(getContext());
        menuLayout.addView(topMenuLine);
        topMenuLineRect = new Rect();
        topMenuLineRect.left = getMeasuredWidth() / 2 - menuLineHeight / 2;
        topMenuLineRect.top = 0;
        topMenuLineRect.right = topMenuLineRect.left + menuLineHeight;
        topMenuLineRect.bottom = topMenuLineRect.top + menu.getMeasuredHeight() / 2;
        topMenuLine.setX(topMenuLineRect.left);
        topMenuLine.setY(topMenuLineRect.top);
        LayoutParams topMenuLineParams = new FrameLayout.LayoutParams(topMenuLineRect.width(), topMenuLineRect.height());
        topMenuLine.setLayoutParams(topMenuLineParams);
        topMenuLine.measure(MeasureSpec.makeMeasureSpec(topMenuLineRect.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(topMenuLineRect.height(), MeasureSpec.EXACTLY));

        // 收藏按钮
        collect = new Button(getContext());
        menuLayout.addView(collect);
        collectRect = new Rect();
        collectRect.left = 0;
        collectRect.top = topMenuLine.getMeasuredHeight();
        collectRect.right = collectRect.left + cellWidth;
        collectRect.bottom = collectRect.top + cellHeight;
        collect.setX(collectRect.left);
        collect.setY(collectRect.top);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(collectRect.width(), collectRect.height());
        collect.setLayoutParams(layoutParams);
        collect.measure(MeasureSpec.makeMeasureSpec(collectRect.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(collectRect.height(), MeasureSpec.EXACTLY));
        collect.setOnTouchListener(new OnTouchListener(){
	        @Override
	    	public boolean onTouch(View v, MotionEvent event) {
	        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    			return true;
	    		}
	        	else if (event.getAction() == MotionEvent.ACTION_UP) {
	        		onCollectClicked(v);
	    			return true;
	    		}
	    		return false;
	    	}
        });

        // bottom竖线
      	bottomMenuLine = new ImageView(getContext());
        menuLayout.addView(bottomMenuLine);
        bottomMenuLineRect = new Rect();
        bottomMenuLineRect.left = getMeasuredWidth() / 2 - menuLineHeight / 2;
        // Starts below the top line and the collect button, at one and a half cells.
        bottomMenuLineRect.top = cellHeight + topMenuLine.getMeasuredHeight();
        bottomMenuLineRect.right = bottomMenuLineRect.left + menuLineHeight;
        bottomMenuLineRect.bottom = bottomMenuLineRect.top + menu.getMeasuredHeight() / 2;
        bottomMenuLine.setX(bottomMenuLineRect.left);
        bottomMenuLine.setY(bottomMenuLineRect.top);
        LayoutParams bottomMenuLineParams = new FrameLayout.LayoutParams(bottomMenuLineRect.width(), bottomMenuLineRect.height());
        bottomMenuLine.setLayoutParams(bottomMenuLineParams);
      	bottomMenuLine.measure(MeasureSpec.makeMeasureSpec(bottomMenuLineRect.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(bottomMenuLineRect.height(), MeasureSpec.EXACTLY));

        // note 按钮
      	note = new Button(getContext());
        menuLayout.addView(note);
        noteRect = new Rect();
        noteRect.left = 0;
        // Two cells down, directly under the bottom line, filling the panel's last cell.
        noteRect.top = cellHeight * 2;
        noteRect.right = noteRect.left + cellWidth;
        noteRect.bottom = noteRect.top + cellHeight;
        note.setX(noteRect.left);
        note.setY(noteRect.top);
        LayoutParams noteLayoutParams = new FrameLayout.LayoutParams(noteRect.width(), noteRect.height());
        note.setLayoutParams(noteLayoutParams);
        note.measure(MeasureSpec.makeMeasureSpec(noteRect.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(noteRect.height(), MeasureSpec.EXACTLY));
        note.setOnTouchListener(new OnTouchListener(){
	        @Override
	    	public boolean onTouch(View v, MotionEvent event) {
	        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    			return true;
	    		}
	        	else if (event.getAction() == MotionEvent.ACTION_UP) {
	        		onNoteClicked(v);
	    			return true;
	    		}
	    		return false;
	    	}
        });

    }

    public interface DrawToolsListener{
    	public void onPenSizeSelected(int questionIndex);
    	public void onDrawStart(Page page);
    	public void onDrawEnd(Page page);
    }
    /**
     * Told when drawing starts or ends from the note button, and by dismissPalette; it may be left
     * null.
     */
    private DrawToolsListener drawToolsListener;
    public void setDrawToolsListener(DrawToolsListener drawToolsListener){
    	this.drawToolsListener = drawToolsListener;
    }

    // 切换状态
    public void bind(Page question) {
        this.question = question;
        setAlpha(0.9f);
        visible = false;
        animating = false;
        drawOpened = penOpened = false;
        menu.setBackgroundResource(R.drawable.reading_edu_pop_shu_normal);
        topMenuLine.setBackgroundResource(R.drawable.reading_edu_dot_line_shu);
        bottomMenuLine.setBackgroundResource(R.drawable.reading_edu_dot_line_shu);
        menu.setSelected(false);
        menuLayout.setVisibility(View.INVISIBLE);
        note.setBackgroundResource(R.drawable.reading_edu_note_normal);
        updateCollectIcon();

    }

    /**
     * Toggles the panel under the menu button. It first clears drawOpened through the hidePalette
     * state, then shows or hides the panel according to visible, and finally flips the menu
     * button's selected flag and icon. applyState clears animating, so the flag is false again
     * when this returns.
     */
    private void onPaletteClicked(View v) {
        if (animating) {
            return;
        }
        changeState(true, "hidePalette");

        animating = true;

        // Opening the panel calls the callback with panel shown, then note opened, then, only when
        // the parent is a QzEduTestCellView, note closed.
        if (!visible) {
            if (cellToolsCallback != null) {
            	cellToolsCallback.onPanelShown();
                cellToolsCallback.onNoteOpened();
                //关闭所有笔记
                if (getParent() instanceof QzEduTestCellView) {
                    cellToolsCallback.onNoteClosed();
                }
            }
            applyState("show");
        } else {
        	if (cellToolsCallback != null) {
            	cellToolsCallback.onPanelHidden();
            }
        	applyState("hide");
        }

        if (v.isSelected())//选中了改为未选中
        {
        	v.setBackgroundResource(R.drawable.reading_edu_pop_shu_normal);
            v.setSelected(false);
        }
        else {
        	v.setBackgroundResource(R.drawable.reading_edu_pop_shu_selected);
            v.setSelected(true);
            }
    }
    
    /**
     * Flips the collect button's selected flag, reports the question to the callback, then redraws
     * the icon.
     */
    private void onCollectClicked(View v){
    	if(v.isSelected()){//选中了改为未选中
        	v.setSelected(false);
        	if(cellToolsCallback != null)
        	cellToolsCallback.onItemCollected(question);		//移除收藏
        }else{
        	v.setSelected(true);
        	if(cellToolsCallback != null)
            cellToolsCallback.onItemUncollected(question);		//加入收藏
        }
    	// Runs after the callback, so the icon follows question.marked as the callback left it,
    	// not the button's selected flag.
    	updateCollectIcon();
    }
    
    public void updateCollectIcon(){
    	if(question.marked){
    		collect.setBackgroundResource(R.drawable.reading_edu_collect_selected);
    	}else{
    		collect.setBackgroundResource(R.drawable.reading_edu_collect_normal);
    	}
    }
    
    // 笔记
    private boolean drawOpened = false;
    /**
     * Toggles drawing mode for this question. Each branch swaps the note icon, tells the draw
     * listener to start or end, and sets drawOpened through applyState, which also clears the
     * animating flag set just above.
     */
    public void onNoteClicked(View v){
    	if (animating) {
            return;
        }
        animating = true;
    	
    	if(drawOpened == false)
    	{
    		note.setBackgroundResource(R.drawable.reading_edu_note_selected);
    		
    		if(drawToolsListener != null)
    		{
    			drawToolsListener.onDrawStart(question);
    		}
            changeStateQuietly(true, "showPalette");
    	}
    	else
    	{
            note.setBackgroundResource(R.drawable.reading_edu_note_normal);
    		
    		if(drawToolsListener != null)
	   		{
	   			drawToolsListener.onDrawEnd(question);
	   		}
            changeState(true, "hidePalette");
    	}
    }

    private boolean penOpened = false;
    /**
     * Both state methods only call applyState; the animated argument is not used.
     */
    private void changeStateQuietly(boolean animated, String state) {
        applyState(state);
    }
    
    public void changeState(boolean animated, String state) {
        applyState(state);
    }

    /**
     * Only four states have an effect: show and hide set visible and the panel visibility, while
     * showPalette and hidePalette set drawOpened. Any other string only clears animating.
     */
    public void applyState(String state) {
        animating = false;
        if ("show".equals(state)) {
        	menuLayout.setVisibility(View.VISIBLE);
        	visible = true;
        } else if ("showPalette".equals(state)) {
        	drawOpened = true;
        }
        else if ("hide".equals(state)) {
        	visible = false;  
        	menuLayout.setVisibility(View.INVISIBLE);
        } else if ("hidePalette".equals(state)) { 
        	drawOpened = false;
        }
    }

    /**
     * Hides the panel when it is open and idle, then, only when drawing mode is on, reports the
     * question's index through onPenSizeSelected. drawOpened itself is left unchanged here.
     */
    public void dismissPalette() {
        if (!visible) {
            return;
        }
        if (animating){
            return;
        }
        hidePanel();
        if (!drawOpened) { // do nothing when palette closed
            return;
        }

        if (drawToolsListener != null) {
        	drawToolsListener.onPenSizeSelected(question.index);
        }
    }

    /**
     * Hides the panel and returns the menu button to its unselected icon, without touching
     * drawOpened or calling any callback.
     */
    public void hidePanel() {
        applyState("hide");

        menu.setBackgroundResource(R.drawable.reading_edu_pop_shu_normal);
        menu.setSelected(false);
    }

}
