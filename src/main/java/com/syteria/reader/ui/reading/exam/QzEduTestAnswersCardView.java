/*
 * Shows a pull-up answer sheet for an exam: a tab button sits at the top of the view, and touching
 * it raises the view by the height of a scrolling grid of numbered answer cells, with a submit
 * button at the bottom. The grid has one heading per run of same-type question pages. The
 * constructor creates only the tab, and buildLayout builds the rest the first time the card is
 * raised. Children are sized through explicit layout params, measured at once so later steps can
 * read their sizes, and placed with setX/setY. Picking a cell collapses the card and reports its
 * number. Each raise refreshes the cells and enables submit only when some counted question is
 * answered, and every touch runs through onTouch, keyed by view tags.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.core.ui.DensityUtil;
import com.syteria.model.Point2;
import com.syteria.reader.FileUtils;
import com.syteria.reader.domain.exam.Exercise;
import com.syteria.reader.domain.exam.Page;
import com.syteria.reader.domain.exam.Question;
import com.syteria.reader.domain.exam.Question.InputKind;
import com.syteria.reader.domain.exam.Question.QuestionType;

import java.util.ArrayList;

public class QzEduTestAnswersCardView extends FrameLayout implements View.OnTouchListener {
	/**
	 * The exercise the card was built for; buildLayout reads it on first raise and
	 * refreshSubmitState walks its pages again on every raise.
	 */
	public Exercise answerSheet = null;
	/**
	 * Holds the heading labels and cells inside the scroll view; it stays null until buildLayout
	 * runs, and toggleCard uses that null to know the content still has to be built.
	 */
	public FrameLayout answerContainer = null;
	public ScrollView scrollView;
	public ImageButton cardButton;
	public Button submitButton;
	/**
	 * Frame given at construction: its width and height size the card and its children, and its
	 * top becomes the resting Y.
	 */
	public Rect bounds;
	/**
	 * Y values the whole card is moved to with setY; both are set at the end of buildLayout,
	 * raisedY being restY minus the scroll view's height.
	 */
	public float raisedY;
	public float restY;
	/**
	 * One list of cells per heading, parallel by index with titleLayouts: addTitleLabel appends to
	 * both together, and setAllAnswersCardCell and refreshSubmitState look groups up by the same
	 * run counter.
	 */
	public ArrayList<ArrayList<QzEduTestAnswersCardCell>> cellGroups ;
	public ArrayList<RelativeLayout> titleLayouts;
	/**
	 * Set by refreshSubmitState when it finds a counted question answered; it decides whether
	 * submit is enabled.
	 */
	public boolean hasAnswered ;
	private CardListener listener;
	
	public void setListener(CardListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * The card measures itself to the rect first so buildLayout can read getMeasuredWidth before
	 * any layout pass.
	 */
	public QzEduTestAnswersCardView(Context context, Rect rect, Exercise sheet) {
		super(context);
		answerSheet = sheet;
		this.bounds = rect;
		measure(MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY));
		hasAnswered = false;
		cardButton = new ImageButton(getContext());
		this.addView(cardButton);
		Drawable dr = getResources().getDrawable(R.drawable.reading_edu_card_normal);
		cardButton.setBackgroundDrawable(dr);
		Rect frame = new Rect();
		// Centres the tab horizontally at its drawable's intrinsic size; for a 1080 px wide rect
		// and a 200 px drawable, left = 540 - 100 = 440.
		frame.left = (rect.width() / 2) - (dr.getIntrinsicWidth()/ 2) ;
		frame.top = 0;
		frame.right = frame.left + dr.getIntrinsicWidth();
		frame.bottom = frame.top + dr.getIntrinsicHeight();
		cardButton.setX(frame.left);
		cardButton.setY(frame.top);
		cardButton.setLayoutParams(new FrameLayout.LayoutParams(frame.width(), frame.height()));
		cardButton.setTag("cardbtn");
		cardButton.setOnTouchListener(this);
		cardButton.setVisibility(View.VISIBLE);
		// Measuring exactly here lets buildLayout read the tab's measured width and height
		// straight away.
		cardButton.measure(MeasureSpec.makeMeasureSpec(frame.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(frame.height(), MeasureSpec.EXACTLY));
	}
	
	/**
	 * The calls at the end must keep their order: addTitles creates the heading labels and their
	 * empty cell groups, setAllAnswersCardCell fills those groups, and layoutCells positions each
	 * label with its group, so reordering them would index empty lists.
	 */
	public void buildLayout(Rect bounds, Exercise exercise) {
		scrollView = new ScrollView(getContext());
		this.addView(scrollView);
		scrollView.setBackgroundColor(Color.rgb(233, 233, 233));
		scrollView.setFillViewport(true);
		Rect frame = new Rect();
		frame.left = 0;
		// The scroll view starts 2 dp above the tab's bottom so the two overlap, and its height
		// adds those 2 dp back so it ends at the bounds' bottom: for a 1000 px bounds, a 100 px
		// tab and 2 dp of 6 px, top is 94 and height 906.
		frame.top =  (cardButton.getMeasuredHeight() - DensityUtil.dp(getContext(), 2.0f));
		frame.right = frame.left + getMeasuredWidth();
		frame.bottom = frame.top + (bounds.height() - cardButton.getMeasuredHeight() + DensityUtil.dp(getContext(), 2.0f));
		scrollView.setX(frame.left);
		scrollView.setY(frame.top);
		scrollView.setLayoutParams(new FrameLayout.LayoutParams(frame.width(), frame.height()));
		scrollView.measure(MeasureSpec.makeMeasureSpec(frame.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(frame.height(), MeasureSpec.EXACTLY));
		
		ImageView cutLeftView = new ImageView(getContext());
		Rect cutFrame = new Rect();
		cutFrame.left = 0;
		cutFrame.top =  (cardButton.getMeasuredHeight() - DensityUtil.dp(getContext(), 2.0f));
		cutFrame.right = cutFrame.left + ((bounds.width() - cardButton.getMeasuredWidth()) / 2) + (int)DensityUtil.dp(getContext(),4.0f);
		cutFrame.bottom = cutFrame.top + (int)DensityUtil.dp(getContext(),8.0f);
		cutLeftView.setX(cutFrame.left);
		cutLeftView.setY(cutFrame.top);
		cutLeftView.setLayoutParams(new FrameLayout.LayoutParams(cutFrame.width(), cutFrame.height()));
		cutLeftView.measure(MeasureSpec.makeMeasureSpec(cutFrame.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cutFrame.height(), MeasureSpec.EXACTLY));
		cutLeftView.setVisibility(View.GONE);
		
		ImageView cutRightView = new ImageView(getContext());
		Rect cutFrame2 = new Rect();
		cutFrame2.left = ((bounds.width() + cardButton.getMeasuredWidth() ) / 2) - (int)DensityUtil.dp(getContext(),4.0f);
		cutFrame2.top =  (cardButton.getMeasuredHeight() - 2);
		cutFrame2.right = cutFrame2.left + ((bounds.width() - cardButton.getMeasuredWidth()) / 2) + (int)DensityUtil.dp(getContext(),4.0f);
		cutFrame2.bottom = cutFrame2.top + (int)DensityUtil.dp(getContext(),8.0f);
		cutRightView.setX(cutFrame2.left);
		cutRightView.setY(cutFrame2.top);
		cutRightView.setLayoutParams(new FrameLayout.LayoutParams(cutFrame2.width(), cutFrame2.height()));
		cutRightView.measure(MeasureSpec.makeMeasureSpec(cutFrame2.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cutFrame2.height(), MeasureSpec.EXACTLY));
		cutRightView.setVisibility(View.VISIBLE);
		
		ImageView cutmiddleView = new ImageView(getContext());
		cutmiddleView.setBackgroundColor(Color.rgb(233, 233, 233));
		Rect cutFrame3 = new Rect();
		cutFrame3.left = cutLeftView.getMeasuredWidth();
		cutFrame3.top =  (cardButton.getMeasuredHeight() - DensityUtil.dp(getContext(), 2.0f));
		cutFrame3.right = cutFrame3.left + (bounds.width() - cutLeftView.getMeasuredWidth() - cutRightView.getMeasuredWidth());
		cutFrame3.bottom = cutFrame3.top + (int)DensityUtil.dp(getContext(),8.0f);
		cutmiddleView.setLayoutParams(new FrameLayout.LayoutParams(cutFrame3.width(), cutFrame3.height()));
		cutmiddleView.measure(MeasureSpec.makeMeasureSpec(cutFrame3.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cutFrame3.height(), MeasureSpec.EXACTLY));
		cutmiddleView.setVisibility(View.VISIBLE);
		
		submitButton = new Button(getContext());
		this.addView(submitButton);
		// On tablets the submit button is a 110 dp by 36 dp image centred on the bottom edge (left
		// is half the width minus 55 dp); on phones it is a full-width 46 dp bar with a white
		// caption.
		if(FileUtils.isTabletDevice(getContext()))
		{
			submitButton.setBackgroundResource(R.drawable.reading_edu_result);
			Rect resultFrame = new Rect();
			resultFrame.left = (bounds.width() / 2) -  (int)DensityUtil.dp(getContext(),55.0f) ;
			resultFrame.top = (bounds.height() + (int)DensityUtil.dp(getContext(),-36.0f)) ;
			resultFrame.right = resultFrame.left +  (int)DensityUtil.dp(getContext(),110.0f);
			resultFrame.bottom = resultFrame.top + (int)DensityUtil.dp(getContext(),36.0f);
			submitButton.setLayoutParams(new FrameLayout.LayoutParams(resultFrame.width(), resultFrame.height()));
			submitButton.setX(resultFrame.left);
			submitButton.setY(resultFrame.top);
			submitButton.measure(MeasureSpec.makeMeasureSpec(resultFrame.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(resultFrame.height(), MeasureSpec.EXACTLY));
		}else{
			submitButton.setBackgroundResource(R.drawable.reading_edu_result_bg);
			submitButton.setText("提交试卷");
			submitButton.setTextColor(0xFFFFFFFF);
			Rect resultFrame = new Rect();
			resultFrame.left = 0 ;
			resultFrame.top = bounds.height() - (int)DensityUtil.dp(getContext(),46.0f);
			resultFrame.right = resultFrame.left + bounds.width() ;
			resultFrame.bottom = resultFrame.top + (int)DensityUtil.dp(getContext(),46.0f);
			submitButton.setX(resultFrame.left);
			submitButton.setY(resultFrame.top);
			submitButton.setLayoutParams(new FrameLayout.LayoutParams(resultFrame.width(), resultFrame.height()));
			submitButton.measure(MeasureSpec.makeMeasureSpec(resultFrame.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(resultFrame.height(), MeasureSpec.EXACTLY));
		}
		// The tag routes this button's touches to the resultbtn branch of onTouch.
		submitButton.setTag("resultbtn");
		submitButton.setEnabled(true);
		
		submitButton.setOnTouchListener(this);
		answerContainer = new FrameLayout(getContext());
		
		scrollView.addView(answerContainer);
		Rect cFrame = new Rect();
		// The container is inset from the sides (19 dp each side on tablets, 10 dp on phones), and
		// its height leaves 60 dp plus the submit button's height free at the bottom; layoutCells
		// may make it taller.
		if(FileUtils.isTabletDevice(getContext()))
		{
			cFrame.left = (int)DensityUtil.dp(getContext(),19.0f);
			cFrame.top = (int)DensityUtil.dp(getContext(),20.0f);
			cFrame.right = cFrame.left + (scrollView.getMeasuredWidth() - (int)DensityUtil.dp(getContext(),38.0f));
			cFrame.bottom = cFrame.top + (scrollView.getMeasuredHeight() - (int)DensityUtil.dp(getContext(),60.0f) - submitButton.getMeasuredHeight());
		}else{
			cFrame.left = (int)DensityUtil.dp(getContext(),10.0f);
			cFrame.top = (int)DensityUtil.dp(getContext(),20.0f);
			cFrame.right = cFrame.left + scrollView.getMeasuredWidth() - (int)DensityUtil.dp(getContext(),20.0f);
			cFrame.bottom = cFrame.top + (scrollView.getMeasuredHeight() - (int)DensityUtil.dp(getContext(),60.0f) - submitButton.getMeasuredHeight());
		}
		answerContainer.setX(cFrame.left);
		answerContainer.setY(cFrame.top);
		answerContainer.setLayoutParams(new FrameLayout.LayoutParams(cFrame.width(), cFrame.height()));
		answerContainer.measure(MeasureSpec.makeMeasureSpec(cFrame.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cFrame.height(), MeasureSpec.EXACTLY));
		cellGroups = new ArrayList<ArrayList<QzEduTestAnswersCardCell>>();
		titleLayouts = new ArrayList<RelativeLayout>();
		addTitles(exercise);
		setAllAnswersCardCell(exercise);
		layoutCells(exercise);
		// The card rests at the bounds' top and is raised by exactly the scroll view's height.
		restY = bounds.top;
		raisedY = restY - scrollView.getMeasuredHeight();
		this.setTag("this");
		this.setOnTouchListener(this);
		// The submit button sits over the lower part of the scroll view, so it is kept last in the
		// child order and draws above it.
		bringChildToFront(submitButton);
	}
	
	/**
	 * Receives taps from every cell: a null number is ignored; otherwise the card collapses before
	 * the listener hears of the choice.
	 */
	private QzEduTestAnswersCardCell.ItemNumberListener cellListener = new QzEduTestAnswersCardCell.ItemNumberListener() {
		@Override
		public void onNumberSelected(String number) {
			if ( number == null) {
				return;
			}
			collapseCard();
			if ( listener != null ) {
				listener.onCellSelected(number);
			}
		}
	};
	
	/**
	 * Adds one heading per run of consecutive non-title pages of the same type, numbering from 1;
	 * title pages are skipped without ending a run, and a returning type starts a new heading, so
	 * pages Single, Title, Single, Multi, Single give headings 1, 2, 3.
	 */
	private void addTitles(Exercise exercise)
	{
		Question.QuestionType lastType = QuestionType.Title;
		int titlenumber = 0; 
		for(int i = 0 ; i < exercise.pages.size(); i++){
			Page page = exercise.pages.get(i);
			if( page.type !=QuestionType.Title)
			{
				if(lastType != page.type)
				{
					lastType = page.type;
					titlenumber ++;
					
					addTitleLabel(titlenumber,page.type);
				}
			}
		}
		
	}
	
	/**
	 * Creates one 30 dp cell per counted question, using the same run detection as addTitles so
	 * numbergroup matches the heading index; number is the label shown on the cell and restarts at
	 * 1 for each heading.
	 */
	private void setAllAnswersCardCell(Exercise exercise)
	{
		Question.QuestionType lastType = QuestionType.Title;
		int numbergroup = -1;
		int number = 0;
		for(int i = 0 ; i < exercise.pages.size(); i++){
			Page page = exercise.pages.get(i);
			if( page.type !=QuestionType.Title)
			{
				if(lastType != page.type)
				{
					lastType = page.type;
					numbergroup ++;
					number = 0;
				}
				// Wiresplice and Cloze pages also restart the label on every page, so two cloze
				// pages in a row are labelled 1, 2, 3 and then 1, 2.
				if( lastType == QuestionType.Wiresplice || lastType == QuestionType.Cloze )
				{
					number = 0;
				}
				for( int j = 0; j < page.questions.size(); j++)
				{
					Question question = page.questions.get(j);
					// Input-kind Wiresplice questions get no cell, and once a Completion question
					// follows another the rest of the page is skipped, so the run of Completion
					// questions has a single cell; refreshSubmitState repeats these rules to find
					// the same cells.
					if( question.type == QuestionType.Wiresplice && question.inputKind == InputKind.input )
					{
						continue;
					}
					// 多空考点显示一个
					if (j > 0 && question.type == QuestionType.Completion && page.questions.get(j - 1).type == QuestionType.Completion)
					{
						break;
					}
					number++;
					QzEduTestAnswersCardCell cardcell = new QzEduTestAnswersCardCell(getContext());
					answerContainer.addView(cardcell);
					cardcell.setX(0);
					cardcell.setY(0);
					cardcell.setLayoutParams(new FrameLayout.LayoutParams((int)DensityUtil.dp(getContext(), 30.0f), (int)DensityUtil.dp(getContext(), 30.0f)));
					cardcell.measure(MeasureSpec.makeMeasureSpec((int)DensityUtil.dp(getContext(), 30.0f), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)DensityUtil.dp(getContext(), 30.0f), MeasureSpec.EXACTLY));
					cardcell.bindItem(new Rect(0, 0, (int)DensityUtil.dp(getContext(), 30.0f), (int)DensityUtil.dp(getContext(), 30.0f)), page, question);
					cardcell.setListener(cellListener);
					
					cardcell.setTitleNumber(number);
					cardcell.updateDraft();
					cardcell.updateDoneState();
					cardcell.updateFlag();
					// numbergroup is at least 0 here, because the first counted page always
					// differs from the initial Title type and opens group 0.
					cellGroups.get(numbergroup).add(cardcell);
				}
			}
		}
	}
	
	// 单元格布局
	private void layoutCells(Exercise exercise) {
		// Each cell step is a gap plus the 30 dp cell (50 dp on tablets, 40 dp on phones), and one
		// gap is added to the width since the last column needs none: a 300 dp phone container
		// gives w = 310 dp and 7 columns, the last ending at 6 × 40 + 30 = 270 dp.
		int w = answerContainer.getMeasuredWidth() + (int)DensityUtil.dp(getContext(), 20.0f);
		int offset = (int)DensityUtil.dp(getContext(), 50.0f);
		if(!FileUtils.isTabletDevice(getContext()))
		{
			w = answerContainer.getMeasuredWidth() + (int)DensityUtil.dp(getContext(), 10.0f);
			offset = (int)DensityUtil.dp(getContext(), 40.0f);
		}
		int t_xcount = w / offset ;
		int defy = 0;
		for(int i = 0 ; i < titleLayouts.size(); i++)
		{
			RelativeLayout layout = titleLayouts.get(i);
			// defy is the running Y inside the container; each heading goes at defy plus 9 px, 15
			// px from the left, replacing the Y addTitleLabel gave it, and its cells start one
			// label height plus a gap below.
			layout.setX(15);
			layout.setY(defy + 9);
			if(!FileUtils.isTabletDevice(getContext()))
			{
				defy = defy + layout.getMeasuredHeight() + (int)DensityUtil.dp(getContext(),10);
			}else{
				defy = defy + layout.getMeasuredHeight() + (int)DensityUtil.dp(getContext(),20);
			}
			
			ArrayList<QzEduTestAnswersCardCell> cellGroup = cellGroups.get(i);
			int column = 0;
			for(int j = 0 ; j < cellGroup.size(); j++)
			{
				QzEduTestAnswersCardCell cell = cellGroup.get(j);
				int x = 0;
				if(FileUtils.isTabletDevice(getContext()))
				{
					x =  ((int)DensityUtil.dp(getContext(),20) + cell.getMeasuredWidth()) * (column % t_xcount);
				}else{
					x =  ((int)DensityUtil.dp(getContext(),10) + cell.getMeasuredWidth()) * (column % t_xcount);
				}
				if(j != 0)
				{
					// A cell after the first that reports title number 1 belongs to a new
					// Wiresplice or Cloze page whose labels restarted, so it begins a fresh row at
					// column 0.
					if(cell.getTitleNumber() == 1)
					{
						if(!FileUtils.isTabletDevice(getContext()))
						{
							defy = defy + cell.getMeasuredHeight() + (int)DensityUtil.dp(getContext(),10);
						}else{
							defy = defy + cell.getMeasuredHeight() + (int)DensityUtil.dp(getContext(),20);
						}
						column = 0  ;
						x = 0;
					}
				}
				cell.setX(x);
				cell.setY(defy);
				column++;
				// After every t_xcount cells the row is full and defy moves down one cell height
				// plus the gap; with 7 columns, cells 0 to 6 share a row and cell 7 starts the
				// next.
				if((column) % t_xcount == 0)
				{
					// 纵间隔
					if(!FileUtils.isTabletDevice(getContext()))
					{
						defy += cell.getMeasuredHeight() + (int)DensityUtil.dp(getContext(),10);
					}else{
						defy += cell.getMeasuredHeight() + (int)DensityUtil.dp(getContext(),20);
					}
				}
			}
			// Space after each group before the next heading: 40 dp on phones, 50 dp on tablets.
			if(!FileUtils.isTabletDevice(getContext()))
			{
				defy += (int)DensityUtil.dp(getContext(),40);
			}else{
				defy += (int)DensityUtil.dp(getContext(),50);
			}
		}
		// When the rows run past the container, the container grows by the overflow so the scroll
		// view can scroll to every row.
		if (defy > answerContainer.getMeasuredHeight()) {
			Point2 sz = new Point2(scrollView.getMeasuredWidth(), scrollView.getMeasuredHeight());
			// For a 580 px scroll view, a 500 px container and rows reaching defy = 700, the
			// container becomes 580 + 200 = 780 px tall, while the scroll view keeps its measured
			// height.
			sz.y += defy - answerContainer.getMeasuredHeight();

			scrollView.setLayoutParams(new FrameLayout.LayoutParams(sz.x, scrollView.getMeasuredHeight()));

			Rect cFrame = new Rect();
			cFrame.left = (int)answerContainer.getX();
			cFrame.top = (int)answerContainer.getY();
			cFrame.right = cFrame.left + answerContainer.getMeasuredWidth();
			cFrame.bottom = cFrame.top + sz.y;
			answerContainer.setX(cFrame.left);
			answerContainer.setY(cFrame.top);
			answerContainer.setLayoutParams(new FrameLayout.LayoutParams(cFrame.width(), cFrame.height()));
		}
	}
	
	/**
	 * Inflates the heading for group index (counted from 1), picks a background by question type
	 * and a Chinese ordinal prefix for indexes 1 to 6; other indexes pass null to setText, and
	 * other types keep the layout's own background.
	 */
	private void addTitleLabel(int index,Question.QuestionType type)
	{
		RelativeLayout item = (RelativeLayout) inflate(getContext(), R.layout.layout_reading_exam_answercard_question_lables,null);
		TextView lbs = (TextView)item.findViewById(R.id.tv_reading_exam_answercard_question_lable);
		
		if(QuestionType.SingleChoice == type)
		{
			item.setBackgroundResource(R.drawable.reading_edu_title_singlechoice);
		}else if(QuestionType.MultiChoice == type)
		{
			item.setBackgroundResource(R.drawable.reading_edu_title_multichoice);
		}else if(QuestionType.Judgment== type)
		{
			item.setBackgroundResource(R.drawable.reading_edu_title_judgment);
		}else if(QuestionType.Cloze == type)
		{
			item.setBackgroundResource(R.drawable.reading_edu_title_cloze);
		}else if(QuestionType.Wiresplice == type)
		{
			item.setBackgroundResource(R.drawable.reading_edu_title_wiresplice);
		}else if(QuestionType.Completion == type)
		{
			item.setBackgroundResource(R.drawable.reading_edu_title_completion);
		}
		String txt = null;
		switch (index) {
		case 1:
			txt = "一、";
			break;
		case 2:
			txt = "二、";
			break;
		case 3:
			txt = "三、";
			break;
		case 4:
			txt = "四、";
			break;
		case 5:
			txt = "五、";
			break;
		case 6:
			txt = "六、";
			break;
		}
		lbs.setText(txt);
		if(!FileUtils.isTabletDevice(getContext()))
		{
			lbs.setTextSize(DensityUtil.sp(getContext(), 5.0f));
			lbs.setPadding(DensityUtil.dp(getContext(), 13), 0, 0, 0);
		}else{
			lbs.setTextSize(DensityUtil.sp(getContext(), 9.0f));
			lbs.setPadding(DensityUtil.dp(getContext(), 17), 0, 0, 0);
		}
		
		// Label and a new empty cell group are appended together, keeping titleLayouts and
		// cellGroups the same length and order.
		titleLayouts.add(item);
		answerContainer.addView(item);
		item.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		item.setX(0);
		// This Y is replaced by layoutCells; measure(0, 0) passes unspecified specs so the label
		// takes its wrap-content size, which layoutCells reads through getMeasuredHeight.
		item.setY(DensityUtil.dp(getContext(), (float)(60 * index  + 9)));
		item.measure(0, 0);
		ArrayList<QzEduTestAnswersCardCell> cellGroup = new ArrayList<QzEduTestAnswersCardCell>();
		cellGroups.add(cellGroup);
	}
	
	/**
	 * Flips the card between resting and raised, using the tab's selected state as the flag; the
	 * listener hears the state before the flip, so true means the card is about to collapse.
	 */
	private void toggleCard(ImageButton btn) {
		
		if ( listener != null ) {
			listener.onCardToggled(btn.isSelected());
		}
		
		if (btn.isSelected()) {
			this.setY(restY);
			btn.setSelected(false);
			cardButton.setBackgroundResource(R.drawable.reading_edu_card_normal);
		} else {
			// The first raise builds the content; every raise then refreshes the cells and the
			// submit state from the exercise.
			if (answerContainer == null) {
				buildLayout(bounds, answerSheet);
			}
			this.setY(raisedY);
			btn.setSelected(true);
			cardButton.setBackgroundResource(R.drawable.reading_edu_card_selected);
			refreshSubmitState();
		}
	}
	
	/**
	 * Unlike toggleCard this does not call onCardToggled; the cell listener calls it just before
	 * reporting a chosen cell.
	 */
	public void collapseCard() {
		this.setY(restY);
		cardButton.setSelected(false);
		cardButton.setBackgroundResource(R.drawable.reading_edu_card_normal);
	}
	
	private void handleSubmit(Button btn) {
		if ( listener != null ) {
			listener.onSubmit();
		}
	}
	
	/**
	 * Repeats setAllAnswersCardCell's walk so cells come up in creation order; here number is a
	 * position in the group's list, not the shown label, so it never restarts per page: cloze
	 * pages with three and two cells map to indexes 0 to 4.
	 */
	private void refreshSubmitState() {
		Question.QuestionType lastType = QuestionType.Title;
		hasAnswered = false;
		int numbergroup = -1;
		int number = 0;
		for(int i = 0 ; i < answerSheet.pages.size(); i++){
			Page page = answerSheet.pages.get(i);
			if( page.type !=QuestionType.Title)
			{
				if(lastType != page.type)
				{
					lastType = page.type;
					numbergroup ++;
					number = 0;
				}
				for( int j = 0; j < page.questions.size(); j++)
				{
					Question question = page.questions.get(j);
					if( question.type == QuestionType.Wiresplice  && question.inputKind == InputKind.input )
					{
						continue;
					}
					// 多空考点显示一个
					if (j > 0 && question.type == QuestionType.Completion && page.questions.get(j - 1).type == QuestionType.Completion)
					{
						break;
					}
					if(hasAnswered == false)
					{
						if ( question.isAnswered()) {
							hasAnswered = true;
						}
					}

					QzEduTestAnswersCardCell cardcell = cellGroups.get(numbergroup).get(number);
					cardcell.updateDoneState();
					cardcell.updateDraft();
					cardcell.updateFlag();
					number++;
					
				}	
			}
		}
		
		// While disabled, Android does not pass the button's touches to its OnTouchListener, so
		// handleSubmit cannot run until a counted question is answered.
		if (!hasAnswered) {
			submitButton.setEnabled(false);
		} else {
			submitButton.setEnabled(true);
		}
	}
	
	
	/**
	 * Dispatches on the tag of the touched view, as set in the constructor and buildLayout.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		Object ot = view.getTag();
		String tag = ot.toString();
		if ("this".equals(tag)) {
			if (MotionEvent.ACTION_UP == event.getAction()) {
				toggleCard(cardButton);
			}
			// Every touch on the card's own area is consumed so that the ACTION_UP which toggles
			// the card reaches it.
			return true;
		} else if ("cardbtn".equals(tag)) {
			// Action 0 is ACTION_DOWN: the tab shows its selected image as press feedback, and
			// returning true keeps the rest of the gesture coming here.
			if (event.getAction() == 0) {
				cardButton.setBackgroundResource(R.drawable.reading_edu_card_selected);
				return true;
			} else if(MotionEvent.ACTION_UP==event.getAction()){
				toggleCard((ImageButton)view);
				return true;
			}
			else {
				return false;
			}
		} else if ("cardimageview".equals(tag)) {
			if (MotionEvent.ACTION_UP == event.getAction()) {
				toggleCard(cardButton);
			}
		} else if ("resultbtn".equals(tag)) {
			// Returning false lets the Button's own touch handling run too, which keeps the
			// gesture coming through to ACTION_UP.
			if (MotionEvent.ACTION_UP == event.getAction()) {
				handleSubmit((Button)view);
			}
		}
		return false;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	/**
	 * Callbacks to the host for submit taps, a chosen cell's number and card toggles.
	 */
	public static interface CardListener {
		public void onSubmit();
		public void onCellSelected(String number);
		/**
		 * condense is the tab's selected state before the toggle: true when a raised card is
		 * collapsing.
		 */
		public void onCardToggled(boolean condense);
	}
}
