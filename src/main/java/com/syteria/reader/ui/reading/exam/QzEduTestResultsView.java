/*
 * Builds and drives an exam results screen. It has a top bar with back and redo buttons, two tabs
 * that switch between a score report view and an answer analysis view, and a small popup of filter
 * buttons attached to the analysis tab. The constructor only measures the view to the given frame,
 * so layoutViews must be called afterwards, because most child positions are computed from that
 * measured width. One handler, onTouch, serves every button and routes by the string tag each
 * carries. Popup show and hide run as 200 ms fades, and the animating and popupVisible flags are
 * updated only when a fade ends, so tab taps during a fade are partly ignored.
 */
package com.syteria.reader.ui.reading.exam;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qanzone.readercore.R;
import com.syteria.model.ReaderSettings;
import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.FileUtils;
import com.syteria.reader.domain.exam.Exercise;
import com.syteria.reader.domain.exam.ExerciseManager;
import com.syteria.reader.ui.general.ActionDialog;

/**
 * Acts as the touch listener for itself and all its buttons, and as the scroll listener handed to
 * the analysis view so that a scroll can close the popup.
 */
public class QzEduTestResultsView extends FrameLayout implements View.OnTouchListener, QzEduTestAnswersAnalyzeView.ScrollListener
{
	/**
	 * Callback to the owner when the user leaves this screen; notifyListener decides the flag
	 * passed.
	 */
	public interface ResultsListener
	{
		/**
		 * Receives true after a successful redo clear and false when the back button is released.
		 */
		void onTabSwitched(boolean selected);
	}
	
	private Button scoreButton;
	private Button answerButton;
	private Button backButton; 
	private Button redoButton;
	private ResultsListener listener;
	/**
	 * Area given to the analysis view: full width, from below the 44 dp top bar down to the frame
	 * bottom on tablets or to the top of the bottom tab bar on phones.
	 */
	private Rect bounds;
	/**
	 * Becomes true only after a show fade has finished, and false again once a hide fade ends or a
	 * scroll hides the popup.
	 */
	private boolean popupVisible;
	/**
	 * Set while a popup fade runs so tab taps cannot start overlapping fades; only
	 * onPopupStateChanged clears it, apart from the early release in selectScoreTab.
	 */
	private boolean animating;
	
	private FrameLayout popupLayout;
	private QzEduTestAnswersAnalyzeView analyzeView;
	/**
	 * Copied into the report view's total score by refresh.
	 */
	public int mode;
	public QzEduTestReportView reportView;
	private Exercise resultData;

	/**
	 * Measures itself exactly to the frame size so getMeasuredWidth has a value in layoutViews
	 * before any real layout pass; no children are created here.
	 */
	public QzEduTestResultsView(Context context, Rect frame, Exercise exercise, ResultsListener listener)
	{
		super(context);
		this.measure(MeasureSpec.makeMeasureSpec(frame.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(frame.height(), MeasureSpec.EXACTLY));
		this.listener = listener;
		this.popupVisible = false;
		this.animating = false;
		this.resultData = exercise;
	}

	/**
	 * Must follow the constructor. The frame Rect is widened in place, so the caller's object
	 * changes too.
	 */
	public void layoutViews(Rect frame, Exercise exercise, QzEduTestQuestionsView.BitmapProvider bitmapProvider)
	{
		// Height of the top bar and, on phones, of the bottom tab bar; at density 2 this is 88 px.
		int screenHeight = DensityUtil.dipToPx(getContext(), 44.0f);
		// Inset used only for the tablet report view, on its left, right and bottom.
		int screenWidth= DensityUtil.dipToPx(getContext(), 30.0f);
		// Gives the container a tag that matches none of the button tags, so onTouch, which calls
		// toString on every tag, reaches its final return true for touches on the background.
		setTag("");
		// Widens the frame on both sides by the flag drawable's width, capped at the reader's
		// horizontal margin; a 20 px flag with a 16 px margin widens it by 16 px per side, 32 px
		// in all.
		int margin = getResources().getDrawable(R.drawable.reading_edu_flag_normal).getIntrinsicWidth();
		if(margin>=ReaderSettings.getInstance().margins.horizontalMargin)
		{
			margin = ReaderSettings.getInstance().margins.horizontalMargin;
		}
		frame.left -= margin;
		frame.right += margin;
		// Tab size is 120 x 40 dp on tablets; on phones it is replaced by the tab drawable's own
		// size.
		int nWidth=DensityUtil.dipToPx(getContext(), 120.0f);
		int mHeight= DensityUtil.dipToPx(getContext(), 40.0f);
		if (!FileUtils.isTabletDevice(getContext())) 
		{	
			Drawable dra = getResources().getDrawable(R.drawable.reading_edu_score_normal_iphone);
			nWidth=dra.getIntrinsicWidth();
			mHeight=dra.getIntrinsicHeight();
		}
		//成绩报告按钮
		Rect frameSwitcher=new Rect();
		if(FileUtils.isTabletDevice(getContext()))
		{	
			// On tablets the two tabs sit side by side, meeting at the middle of the widened
			// frame: the score tab ends where the answer tab begins.
			frameSwitcher.left = frame.width()/2-nWidth;
			frameSwitcher.top = 0;
			frameSwitcher.right = frameSwitcher.left+nWidth;
			frameSwitcher.bottom = frameSwitcher.top+mHeight;	
		} else 
		{
			// On phones the score tab fills the left half of the bottom bar; with measured width
			// 720, frame height 1200 and a bar of 88 px it spans (0,1112) to (360,1200).
			frameSwitcher.left = 0;
			frameSwitcher.top = frame.height()-screenHeight;
			frameSwitcher.right = frameSwitcher.left+getMeasuredWidth()/2;
			frameSwitcher.bottom = frame.height();				
		}	
		//顶部背景
		Rect frameSlideTab =new Rect(0, 0, getMeasuredWidth(),screenHeight);
		ImageView bg=new ImageView(getContext());
		bg.setBackground(new ColorDrawable(Color.parseColor("#FFFBF7")));
		addView(bg);	
		
		bg.setX(frameSlideTab.left);
		bg.setY(frameSlideTab.top);				
		bg.setLayoutParams(new LayoutParams(frameSlideTab.width(),frameSlideTab.height()));
		// Each child is measured explicitly as well as given layout params, because later geometry
		// reads siblings' measured width and height before any layout pass.
		bg.measure(MeasureSpec.makeMeasureSpec(frameSlideTab.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(frameSlideTab.height(), MeasureSpec.EXACTLY));
		//成绩报告按钮
		scoreButton = new Button(getContext());
		addView(scoreButton);			
		scoreButton.setX(frameSwitcher.left);
		scoreButton.setY(frameSwitcher.top);				
		scoreButton.setLayoutParams(new LayoutParams(frameSwitcher.width(),frameSwitcher.height()));
		scoreButton.measure(MeasureSpec.makeMeasureSpec(frameSwitcher.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(frameSwitcher.height(), MeasureSpec.EXACTLY));		
		scoreButton.setText("成绩报告");
		scoreButton.setTextColor(Color.rgb(127, 210, 254));
		scoreButton.setBackground(getResources().getDrawable(R.drawable.reading_edu_score_selected_iphone));		
		// Tags route touches in onTouch: 1001 score tab, 1002 answer tab, 1003 and 1004 popup
		// filter buttons, 1005 back, 1006 redo.
		scoreButton.setTag("1001");
		scoreButton.setOnTouchListener(this);
		// The score tab starts selected, so refreshButtonStyle replaces the background just set
		// with the selected look: white text on the normal drawable.
		scoreButton.setSelected(true);	
		this.refreshButtonStyle(scoreButton);
		//答案解析按钮
		answerButton= new Button(getContext());
		addView(answerButton);
		Rect frameNav=new Rect();
		if(FileUtils.isTabletDevice(getContext()))
		{	
			frameNav.left = frame.width()/2;
			frameNav.top = 0;
			frameNav.right = frameNav.left+nWidth;
			frameNav.bottom = frameNav.top+mHeight;
		} else 
		{				
			// Phone answer tab takes the right half of the bottom bar, (360,1112) to (720,1200)
			// for the numbers above.
			frameNav.left = getMeasuredWidth()/2;
			frameNav.top = frame.height()-screenHeight;
			frameNav.right = frameNav.left+getMeasuredWidth()/2;
			frameNav.bottom = frame.height();				
		}
		
		answerButton.setX(frameNav.left);
		answerButton.setY(frameNav.top);				
		answerButton.setLayoutParams(new LayoutParams(frameNav.width(),frameNav.height()));
		answerButton.measure(MeasureSpec.makeMeasureSpec(frameNav.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(frameNav.height(), MeasureSpec.EXACTLY));		
		answerButton.setText("答案解析");
		answerButton.setTextColor(Color.rgb(127, 210, 254));
		answerButton.setBackground(getResources().getDrawable(R.drawable.reading_edu_score_selected_iphone));
		answerButton.setTag("1002");
		answerButton.setOnTouchListener(this);
		FileUtils.isTabletDevice(getContext());
		
		backButton = new Button(getContext());
		backButton.setClickable(true);
		backButton.setFocusable(true);
		addView(backButton);	
		backButton.setText("返回");			
		backButton.setTextColor(Color.DKGRAY);		
		backButton.setTag("1005");
		// Back sits 15 dp from the left of the top bar and redo 95 dp in from the right edge, each
		// laid out 80 dp wide.
		backButton.setX(DensityUtil.dipToPx(getContext(), 15.0f));
	    backButton.setY(0);
	    backButton.setLayoutParams(new LayoutParams(DensityUtil.dipToPx(getContext(), 80.0f),DensityUtil.dipToPx(getContext(), 40.0f)));
	    backButton.measure(MeasureSpec.makeMeasureSpec(DensityUtil.dipToPx(getContext(), 80.0f), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(DensityUtil.dipToPx(getContext(), 30.0f), MeasureSpec.EXACTLY));			
		backButton.setOnTouchListener(this);	
		backButton.setBackgroundColor(Color.TRANSPARENT);
		
		redoButton = new Button(getContext());
		redoButton.setClickable(true);
		redoButton.setFocusable(true);
		addView(redoButton);	
		redoButton.setText("重做");			
		redoButton.setTextColor(Color.DKGRAY);		
		redoButton.setTag("1006");		
		redoButton.setOnTouchListener(this);		
	    redoButton.setBackgroundColor(Color.TRANSPARENT);
	    redoButton.setX(getMeasuredWidth()-DensityUtil.dipToPx(getContext(), 95.0f));
	    redoButton.setY(0);
		redoButton.setLayoutParams(new LayoutParams(DensityUtil.dipToPx(getContext(), 80.0f),DensityUtil.dipToPx(getContext(), 40.0f)));
		redoButton.measure(MeasureSpec.makeMeasureSpec(DensityUtil.dipToPx(getContext(), 80.0f), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(DensityUtil.dipToPx(getContext(), 30.0f), MeasureSpec.EXACTLY));
		//弹出框
		popupLayout = new FrameLayout(getContext());
		addView(popupLayout);
		Rect framePopband = new Rect();
		if(FileUtils.isTabletDevice(getContext()))
		{	
			// The tablet popup drops below the answer tab at the same width and two tab heights
			// tall, less one pixel, so the two filter buttons fit stacked inside it.
			framePopband.left = (int)answerButton.getX();
			framePopband.top = (int)answerButton.getY()+answerButton.getMeasuredHeight();
			framePopband.right = framePopband.left+answerButton.getMeasuredWidth();
			framePopband.bottom = framePopband.top+answerButton.getMeasuredHeight()*2-1;
            popupLayout.setX(framePopband.left);
            popupLayout.setY(framePopband.top);
            popupLayout.setLayoutParams(new LayoutParams(framePopband.width(),framePopband.height()));
            popupLayout.measure(MeasureSpec.makeMeasureSpec(framePopband.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(framePopband.height(), MeasureSpec.EXACTLY));	            
		} else 
		{			
			// The phone popup opens upward from the bottom tab and ends exactly at the answer
			// tab's top edge.
			framePopband.left = (int)answerButton.getX();
			framePopband.top = (int)answerButton.getY()-(answerButton.getMeasuredHeight()*2);
			framePopband.right = framePopband.left+answerButton.getMeasuredWidth();
			framePopband.bottom = framePopband.top+answerButton.getMeasuredHeight()*2;
            popupLayout.setX(framePopband.left);
            popupLayout.setY(framePopband.top);
            popupLayout.setLayoutParams(new LayoutParams(framePopband.width(),framePopband.height()));
            popupLayout.measure(MeasureSpec.makeMeasureSpec(framePopband.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(framePopband.height(), MeasureSpec.EXACTLY));						
		}	
		popupLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.reading_edu_analyze_pop_bg));
		// Stays hidden until the answer tab is tapped; showPopup makes it visible when its fade
		// starts.
		popupLayout.setVisibility(View.INVISIBLE);
		this.setOnTouchListener(this);
		//错题解析按钮
		Button errorButton = new Button(getContext());
		Rect frameErroFlagr = new Rect();
		if(FileUtils.isTabletDevice(getContext()))
		{	
			frameErroFlagr.left = 0;
			frameErroFlagr.top =  0;
			frameErroFlagr.right = frameErroFlagr.left+nWidth-1;
			frameErroFlagr.bottom = frameErroFlagr.top+mHeight-2;
	        errorButton.setX(frameErroFlagr.left);
	        errorButton.setY(frameErroFlagr.top);
	        errorButton.setLayoutParams(new LayoutParams(frameErroFlagr.width(),frameErroFlagr.height()));
	        errorButton.measure(MeasureSpec.makeMeasureSpec(frameErroFlagr.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(frameErroFlagr.height(), MeasureSpec.EXACTLY));	        
		} else 
		{			 
			// On phones the error button takes the lower slot, next to the tab, and the mark
			// button the upper one; on tablets the order is reversed.
			frameErroFlagr.left = 0;
			frameErroFlagr.top = answerButton.getMeasuredHeight();
			frameErroFlagr.right = frameErroFlagr.left+answerButton.getMeasuredWidth();
			frameErroFlagr.bottom = frameErroFlagr.top+answerButton.getMeasuredHeight();
	        errorButton.setX(frameErroFlagr.left);
	        errorButton.setY(frameErroFlagr.top);
	        errorButton.setLayoutParams(new LayoutParams(frameErroFlagr.width(),frameErroFlagr.height()));
	        errorButton.measure(MeasureSpec.makeMeasureSpec(frameErroFlagr.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(frameErroFlagr.height(), MeasureSpec.EXACTLY));			
		}
		errorButton.setText("错题解析");
		errorButton.setTextColor(Color.rgb(99, 139, 182));
		errorButton.setTag("1003");		
		errorButton.setBackground(getResources().getDrawable(R.drawable.reading_edu_analyze_normal));
		popupLayout.addView(errorButton);
		errorButton.setOnTouchListener(this);

		Button colorButton = new Button(getContext());
		Rect frameMarkr = new Rect();
		if(FileUtils.isTabletDevice(getContext()))
		{	
			frameMarkr.left = 0;
			frameMarkr.top = errorButton.getMeasuredHeight();
			frameMarkr.right = frameMarkr.left+nWidth-1;
			frameMarkr.bottom = frameMarkr.top+mHeight-2;           
		} else 
		{			
			frameMarkr.left = 0;
			frameMarkr.top = 0;
			frameMarkr.right = frameMarkr.left+answerButton.getMeasuredWidth();
			frameMarkr.bottom = frameMarkr.top+answerButton.getMeasuredHeight();            
		}		 
        colorButton.setX(frameMarkr.left);
        colorButton.setY(frameMarkr.top);
        colorButton.setLayoutParams(new LayoutParams(frameMarkr.width(),frameMarkr.height()));
        colorButton.measure(MeasureSpec.makeMeasureSpec(frameMarkr.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(frameMarkr.height(), MeasureSpec.EXACTLY));                 				
        colorButton.setText("标记解析");		  
        colorButton.setTextColor(Color.rgb(99, 139, 182));	    
        colorButton.setTag("1004");
        colorButton.setBackground(getResources().getDrawable(R.drawable.reading_edu_analyze_normal));
        popupLayout.addView(colorButton);
        colorButton.setOnTouchListener(this);

        //成绩报告视图
        reportView = new QzEduTestReportView(getContext());
        this.addView(reportView);		
        Rect frameReportView = new Rect();
        if(FileUtils.isTabletDevice(getContext()))
        {	
        	frameReportView = new Rect(screenWidth, screenHeight, getMeasuredWidth()-screenWidth,frame.height()-screenWidth);
        } else 
        {				
        	frameReportView = new Rect(0,screenHeight, getMeasuredWidth(),frame.height()-screenHeight);
        }		
        reportView.setX(frameReportView.left);
        reportView.setY(frameReportView.top);				
        reportView.setLayoutParams(new LayoutParams(frameReportView.width(),frameReportView.height()));
        reportView.measure(MeasureSpec.makeMeasureSpec(frameReportView.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(frameReportView.height(), MeasureSpec.EXACTLY));        
        
        // Uses the exercise stored by the constructor, not this method's exercise argument.
        reportView.layout(frameReportView, resultData);
        
        this.bounds =  new Rect();
        if(FileUtils.isTabletDevice(getContext()))
        {	
        	this.bounds.left = 0;				    	
			this.bounds.top = screenHeight;
			this.bounds.right = this.bounds.left+getMeasuredWidth();
			this.bounds.bottom = frame.height();
        } else 
        {				
        	this.bounds.left = 0;				    	
			this.bounds.top = screenHeight;
			this.bounds.right = this.bounds.left+getMeasuredWidth();
			this.bounds.bottom = frame.height()-screenHeight;	
        }
        
		// Starts with the all-answers filter, matching the answer tab's first caption, and gets
		// this view as scroll listener so onUserScroll can close the popup.
		this.analyzeView = new QzEduTestAnswersAnalyzeView(getContext());
		//获取全部的筛选模式
		this.analyzeView.filter=QzEduTestAnswersAnalyzeView.FilterType.All;	
		this.addView(this.analyzeView);
		this.analyzeView.setX(this.bounds.left);
		this.analyzeView.setY(this.bounds.top);				
		this.analyzeView.setLayoutParams(new LayoutParams(this.bounds.width(),this.bounds.height()));
		this.analyzeView.measure(MeasureSpec.makeMeasureSpec(this.bounds.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(this.bounds.height(), MeasureSpec.EXACTLY));
		this.analyzeView.bindData(this.bounds, exercise, this, bitmapProvider);
		//默认不显示分析界面
		this.analyzeView.setVisibility(View.INVISIBLE);

		// Views added later would cover the tabs and popup; after these calls the popup is
		// topmost, with the two tabs just below it.
		bringChildToFront(this.scoreButton);
		bringChildToFront(this.answerButton);
		bringChildToFront(this.popupLayout);
	}
		
	/**
	 * Asks for confirmation, then clears stored exercise data through ExerciseManager. On success
	 * a second dialog reports it, and either of its buttons calls notifyListener with an Integer,
	 * which yields true; on failure only a message is shown and the screen stays.
	 */
	private void confirmRedo()
	{
		ActionDialog dialog= new ActionDialog(getContext());
		dialog.setPositiveButton("确定");
		dialog.setNegativeButton("取消");
		dialog.setMessage("您确定要清空数据，重新做题吗？");
		dialog.setListener(new ActionDialog.ButtonListener()
		{
			@Override			
			public void onConfirm()
			{
				boolean ret = ExerciseManager.getInstance().clear(); 
				if(ret)
				{
					ActionDialog dialog1 = new ActionDialog(getContext());				
					dialog1.setMessage("清除成功");
					dialog1.setListener(new ActionDialog.ButtonListener() 
					{
						@Override							
						public void onConfirm() 
						{
							notifyListener(1);
						}
						@Override
						public void onCancel() 
						{
							notifyListener(1);							
						}
					});
					dialog1.show();		
				} 
				else
				{
					ActionDialog dialog1 = new ActionDialog(getContext());				
					dialog1.setMessage("清除失败，请重试");
					dialog1.show();										
				}
			}
			// Cancelling leaves data and screen unchanged.
			@Override
			public void onCancel()
			{
			}
		});
		dialog.show();
	}
	
	/**
	 * Ignored while a fade runs. If the popup is open it fades out and animating stays set until
	 * the fade ends; otherwise the flag is released at once. The panels switch only when the tab
	 * is not already selected, so tapping the active score tab just closes the popup.
	 */
	private void selectScoreTab(Button button)
	{
		if(this.animating) 
			return;
		this.animating = true;
		if(this.popupVisible)
		{
			this.hidePopup();	
		} 
		else
		{
			this.animating = false;
		} 
		if(!button.isSelected())
		{ 			
			this.answerButton.setSelected(false);
			button.setSelected(true);
			this.reportView.setVisibility(View.VISIBLE);
			// The analysis view is removed from layout with GONE, then refreshCells is called on
			// it while hidden.
			this.analyzeView.setVisibility(View.GONE);		
			this.analyzeView.refreshCells();
			this.refreshButtonStyle(button);
			this.refreshButtonStyle(this.answerButton);
		}		
	}
	
	/**
	 * Selected tabs get white text on the normal drawable, unselected ones light blue text on the
	 * selected drawable. Both tabs are restyled after a switch, since the look depends only on
	 * isSelected.
	 */
	private void refreshButtonStyle(Button button)
	{
		if(button.isSelected())
		{ 			
			button.setTextColor(Color.WHITE);
			button.setBackground(getResources().getDrawable(R.drawable.reading_edu_score_normal_iphone));								
		} else 
		{			
			button.setTextColor(Color.rgb(127, 210, 254));
			button.setBackground(getResources().getDrawable(R.drawable.reading_edu_score_selected_iphone));		
		}
	}
	
	/**
	 * Unlike selectScoreTab, the panel switch runs before the animating check, so the tab switches
	 * even during a fade. The popup then toggles: a tap while it is closed opens it, a tap while
	 * it is open closes it.
	 */
	private void selectAnalyzeTab(Button button)
	{
		if(!button.isSelected())
		{ 			
			this.scoreButton.setSelected(false);
			button.setSelected(true);
			this.reportView.setVisibility(View.GONE);
			this.analyzeView.setVisibility(View.VISIBLE);
			this.refreshButtonStyle(button);
			this.refreshButtonStyle(this.scoreButton);
		}
		if(this.animating) 
			return;
		
		this.animating = true;
		if(!this.popupVisible)
		{
			this.showPopup();			
		} 
		else
		{
			this.hidePopup();
		}  			
	}
	
	/**
	 * The popup becomes visible as the fade starts, but popupVisible turns true only when the 200
	 * ms fade ends.
	 */
	private void showPopup()
	{
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(200);
		animation.setAnimationListener(new Animation.AnimationListener() 
		{
			@Override
			public void onAnimationStart(Animation animation) 
			{
				QzEduTestResultsView.this.popupLayout.setVisibility(View.VISIBLE);					
			}
			@Override
			public void onAnimationRepeat(Animation animation) 
			{
			}
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				QzEduTestResultsView.this.onPopupStateChanged("show");						
			}
		});
		this.popupLayout.startAnimation(animation);
	}
	
	/**
	 * The popup stays visible through the fade and is hidden only at its end, after which the
	 * flags are reset.
	 */
	private void hidePopup()
	{
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(200);
		animation.setAnimationListener(new Animation.AnimationListener() 
		{
			@Override
			public void onAnimationStart(Animation animation) 
			{
			}
			@Override
			public void onAnimationRepeat(Animation animation) 
			{
			}
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				QzEduTestResultsView.this.popupLayout.setVisibility(View.INVISIBLE);
				QzEduTestResultsView.this.onPopupStateChanged("hide");						
			}
		});
		this.popupLayout.startAnimation(animation);
	}
	
	/**
	 * Swaps captions between the tapped popup button and the answer tab, so the tab names the
	 * active filter and the popup lists the other two. Example: the tab reads 答案解析 and 错题解析 is
	 * tapped; the button now reads 答案解析, the tab 错题解析, and the filter becomes Error.
	 */
	private void switchAnalyzeMode(Button button)
	{
		if(popupVisible)
		{
			this.hidePopup();
		}
		String title = button.getText().toString();
		button.setText(this.answerButton.getText().toString());
		this.answerButton.setText(title);
		// The filter follows the tab's new caption, matched against the three fixed captions from
		// layoutViews; a caption matching none leaves the filter unchanged.
		if("答案解析".equals(this.answerButton.getText().toString()))
		{
			this.analyzeView.filter=QzEduTestAnswersAnalyzeView.FilterType.All;			
		}
		if("错题解析".equals(this.answerButton.getText().toString()))
		{
			this.analyzeView.filter=QzEduTestAnswersAnalyzeView.FilterType.Error;			
		}
		if("标记解析".equals(this.answerButton.getText().toString()))
		{
			this.analyzeView.filter=QzEduTestAnswersAnalyzeView.FilterType.Favorite;			
		}
		this.analyzeView.refresh();		
	}
	
	/**
	 * Called at the end of each fade; it is the one place that sets animating back to false after
	 * a fade.
	 */
	private void onPopupStateChanged(String state)
	{
		this.animating = false;
		if("show".equals(state))
		{
			this.popupVisible = true;
		} 
		else
		{
			this.popupVisible = false;
		}
	}
	
	/**
	 * The flag comes from the argument's exact runtime class: the back button, created as a plain
	 * Button, gives false, and the Integer from the redo flow gives true. A Button subclass would
	 * also give true.
	 */
	private void notifyListener(Object obj)
	{		
		boolean selected = !obj.getClass().equals(Button.class); // 用于区分不同场景退出
		if(listener!=null) 
		{
			listener.onTabSwitched(selected);				
		}
	}
    
	/**
	 * Pushes mode into the report as its total score, refreshes both panels and returns to the
	 * score tab, closing the popup if it is open.
	 */
	public void refresh()
	{
		this.reportView.totalScore=mode;
		this.reportView.refreshScore();
		this.analyzeView.refresh();
		this.selectScoreTab(scoreButton);
	}
	
	/**
	 * For each tab and popup button, ACTION_DOWN paints a pressed look and returns false, so the
	 * button's own touch handling still claims the gesture and the ACTION_UP comes back here to
	 * act and return true. A view whose tag matches none, such as the container, has its touch
	 * consumed by the final return true.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) 
	{
		if("1001".equals(view.getTag().toString()))	
		{			
			if(FileUtils.isTabletDevice(getContext()))
			{
				Button button = (Button)view;
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
					button.setTextColor(Color.WHITE);
					button.setBackground(getResources().getDrawable(R.drawable.reading_edu_score_selected));
				}
				else if(event.getAction()==MotionEvent.ACTION_UP)
				{
					this.selectScoreTab(button);
					return true;
				}				
			} else 
			{							
				// Phone score tab: pressing shows the unselected look, and release restores the
				// selected look before switching.
				Button button = (Button)view;
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{			
					button.setTextColor(Color.rgb(127, 210, 254));
					button.setBackground(getResources().getDrawable(R.drawable.reading_edu_score_selected_iphone));
				}
				else if(event.getAction()==MotionEvent.ACTION_UP)
				{			
					button.setTextColor(Color.WHITE);
					button.setBackground(getResources().getDrawable(R.drawable.reading_edu_score_normal_iphone));
					this.selectScoreTab(button);
					return true;
				}					
			}
			return false;
		} 	
		else if("1002".equals(view.getTag().toString())) 	
		{			
			if(FileUtils.isTabletDevice(getContext()))
			{			
				Button button = (Button)view;
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
					button.setTextColor(Color.WHITE);
					button.setBackground(getResources().getDrawable(R.drawable.reading_edu_analyze_selected));
				}
				else if(event.getAction()==MotionEvent.ACTION_UP)
				{
					this.selectAnalyzeTab(button);
					return true;
				}				
			} else 
			{							
				Button button = (Button)view;
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{			
					button.setTextColor(Color.rgb(127, 210, 254));
					button.setBackground(getResources().getDrawable(R.drawable.reading_edu_score_selected_iphone));
				}
				else if(event.getAction()==MotionEvent.ACTION_UP)
				{			
					button.setTextColor(Color.WHITE);
					button.setBackground(getResources().getDrawable(R.drawable.reading_edu_score_normal_iphone));
					this.selectAnalyzeTab(button);
					return true;
				}				
			}			
			return false;
		} 
		else if("1003".equals(view.getTag().toString()))
		{			
			// Filter buttons restore their normal look on release, before switchAnalyzeMode swaps
			// their caption.
			if(FileUtils.isTabletDevice(getContext()))
			{			
				Button button = (Button)view;
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
					button.setTextColor(Color.WHITE);
					button.setBackground(getResources().getDrawable(R.drawable.reading_edu_analyze_selected));
				}
				else if(event.getAction()==MotionEvent.ACTION_UP)
				{
					button.setTextColor(Color.rgb(127, 210, 254));
					button.setBackground(getResources().getDrawable(R.drawable.reading_edu_analyze_normal));
					this.switchAnalyzeMode(button);
					return true;
				}				
			} else 
			{							
				Button button = (Button)view;
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{			
					button.setTextColor(Color.WHITE);
					button.setBackground(getResources().getDrawable(R.drawable.reading_edu_analyze_pop_highlighted));
				}
				else if(event.getAction()==MotionEvent.ACTION_UP)
				{			
					button.setTextColor(Color.rgb(99, 139, 182));
					button.setBackground(getResources().getDrawable(R.drawable.reading_edu_analyze_normal));
					this.switchAnalyzeMode(button);
					return true;
				}				
			}	
			return false;
		} 
		else if("1004".equals(view.getTag().toString()))
		{			
			if(FileUtils.isTabletDevice(getContext()))
			{			
				Button button = (Button)view;
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
					button.setTextColor(Color.WHITE);
					button.setBackground(getResources().getDrawable(R.drawable.reading_edu_analyze_selected));
				}
				else if(event.getAction()==MotionEvent.ACTION_UP)
				{
					button.setTextColor(Color.rgb(127, 210, 254));
					button.setBackground(getResources().getDrawable(R.drawable.reading_edu_analyze_normal));
					this.switchAnalyzeMode(button);
					return true;
				}				
			} else 
			{					
				Button button = (Button)view;
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{			
					button.setTextColor(Color.WHITE);
					button.setBackground(getResources().getDrawable(R.drawable.reading_edu_analyze_pop_highlighted));
				}
				else if(event.getAction()==MotionEvent.ACTION_UP)
				{			
					button.setTextColor(Color.rgb(99, 139, 182));
					button.setBackground(getResources().getDrawable(R.drawable.reading_edu_analyze_normal));
					this.switchAnalyzeMode(button);
					return true;
				}				
			}	
			return false;
		} 
		else if ("1006".equals(view.getTag().toString()))
		{		
			// Redo acts only on release; ACTION_DOWN is left to the button itself.
			Button button = (Button)view;
			if(event.getAction()==MotionEvent.ACTION_DOWN)
			{
			} 
			else if(event.getAction()==MotionEvent.ACTION_UP)
			{	
				this.confirmRedo();
				return true;
			}
			return false;
		}	
		else if ("1005".equals(view.getTag().toString()))
		{		
			Button button = (Button)view;
			if(event.getAction()==MotionEvent.ACTION_DOWN)
			{
			} 
			else if(event.getAction()==MotionEvent.ACTION_UP)
			{
				// Passes the Button itself, so notifyListener reports false.
				notifyListener(view);	
				return true;
			}
			return false;
		}	
		return true;
	}
	/**
	 * Called by the analysis view on scroll; hides the popup at once without a fade and clears
	 * popupVisible, leaving animating as it is.
	 */
	@Override
	public void onUserScroll() 
	{
		if(popupVisible)
		{
			this.popupLayout.setVisibility(View.INVISIBLE);
			popupVisible = false;
		}		
	}
}
