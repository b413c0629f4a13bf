/*
 * Lays out one exam page as a cell: the page's question bitmap, optional analysis bitmaps stacked
 * below it, overlays for the page's question type, and a side tools strip with flag and draft
 * markers. bindQuestion is the entry point. It sizes and positions the cell and its children from
 * the Page's bounds, then builds or reuses the choice, wiresplice, cloze or completion overlays.
 * Input arrives through the listener interfaces the class implements: option taps, wiresplice
 * point checks, cloze picks and completion focus loss. These record the answer on the Question
 * model, call CellListener.onAnswerChanged and redraw selection state through updateOption.
 * Bitmaps come from BitmapListener, or from the reader's page drawable for quiz cells, and panel
 * and note events go out through ToolsListener.
 */
package com.syteria.reader.ui.reading.exam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qanzone.readercore.R;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.core.ui.DensityUtil;
import com.syteria.core.ui.HatGridView;
import com.syteria.reader.common.cache.BitmapCache;
import com.syteria.reader.domain.exam.Exercise;
import com.syteria.reader.domain.exam.Option;
import com.syteria.reader.domain.exam.Page;
import com.syteria.reader.domain.exam.Question;
import com.syteria.reader.ui.reading.ReadingFeature;

import java.util.ArrayList;

/**
 * A FrameLayout whose children are all placed absolutely with setX/setY and measured with exact
 * sizes, so their positions do not depend on a later layout pass.
 */
public class QzEduTestCellView extends FrameLayout implements QzEduTestCellOptionView.OptionListener, QzEduTestCellToolsView.CellToolsCallback,
        QzEduTestClozeOptionView.OptionListener,QzEduTestWirespliceOptionView.OptionCheckListener {
    /**
     * Width in dp of the tools column added to the right of the page, and a quarter of the tools
     * strip height; at density 2 it gives a 60px column and a 240px strip.
     */
    private final int itemSizeDp = 30;

    public ImageView questionImage;

    /**
     * Fixed pool of four choice overlays created in the constructor; bindQuestion indexes it by
     * option position, so a choice question can show at most four options.
     */
    private ArrayList<QzEduTestCellOptionView> optionViewList;
    /**
     * Inputs of the current completion page; every bind removes them from the cell and builds them
     * again.
     */
    private ArrayList<FrameLayout> completionLayouts;

    private BitmapListener bitmapListener;
    private CellListener cellListener;
    private ToolsListener ToolsListener;

    private ImageView draftImage;
    private ImageView flagImage;

    /**
     * Page currently shown; it stays null until bindQuestion runs, and the tools, note and option
     * callbacks all read it.
     */
    public Page question;
    /**
     * Supplies the cell's horizontal offset, the totalScore passed to bitmap requests and the
     * source used when rendering quiz cells.
     */
    public Exercise cellData;
    public QzEduTestCellToolsView toolsView;
    /**
     * Set by layoutTools and handed to ToolsListener.onNoteClosed; it is null until layoutTools
     * has run.
     */
    private Rect toolsBounds;
    /**
     * True only when the cell content is shorter than the tools strip; panel-hidden and note
     * events are dropped while it is false.
     */
    public boolean answerReady;
    /**
     * Position of the cloze blank whose dropdown is current, or -1 when none; bindQuestion resets
     * it.
     */
    private int selectedIndex = -1;

    private ReadingFeature readerContext;
    private String userId;
    /**
     * Overlays of the current question type in display order; markCorrect casts each entry to the
     * view type implied by question.type, so the list is rebuilt whenever a bind picks a type.
     */
    public ArrayList<View> optionViews;

    public CellType cellType;
    /**
     * Holds the analysis images and divider; it is never created for quiz cells.
     */
    public FrameLayout analysisContainer;
    private ArrayList<ImageView> analysisImages;
    private LinearLayout analyseLine;
    private ArrayList<QzEduTestClozeOptionView> clozeOptions;

    /**
     * Start point of a pending wiresplice line in cell coordinates; (0,0) means no start point is
     * chosen.
     */
    public Point lastPoint;
    /**
     * Wiresplice option holding the pending start point, whose marker image is reset when the
     * selection moves or a line completes.
     */
    public QzEduTestWirespliceOptionView selectedOption;

    public QzEduTestWirespliseDrawView drawView;
    /**
     * Created on the first wiresplice bind and only shown and hidden afterwards.
     */
    private ArrayList<QzEduTestWirespliceOptionView> wirespliceOptions;
    /**
     * Question on which a completed wiresplice line is recorded through answer or checkAnswer.
     */
    public Question lineItem;

    /**
     * Builds no children and looks up no ReadingFeature, so bindQuestion and the callbacks cannot
     * work on a cell made this way.
     */
    public QzEduTestCellView(Context context) {
        super(context);
    }


    /**
     * Builds every child once, and the order of the addView calls sets the z-order: question
     * image, four option overlays, analysis container, flag, then draft. Quiz cells get no
     * analysis container, tools view, flag or draft, so paths that run for quiz cells must not
     * touch them. The tools view is created but not added here; attachTools adds it.
     */
    public QzEduTestCellView(Context context, Exercise exercise, CellType type) {
        super(context);

        // The host context must provide ReadingFeature. The user id is sent with every page bitmap
        // request, where it only starts the pictures' cache key; the reader keeps no signed-in user.
        readerContext = ManagedContextWrapper.findHostContext(getContext()).getComponent(ReadingFeature.class);
        userId = "";

        cellData = exercise;
        cellType = type;

        questionImage = new ImageView(context);
        this.addView(questionImage);
        questionImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        questionImage.setX(0);
        questionImage.setY(0);

        optionViewList = new ArrayList<QzEduTestCellOptionView>();
        // The overlays start hidden, and only Question and quiz cells register for taps, so
        // Analyze and Title cells show options without reacting to them.
        for (int i = 0; i < 4; i++) {
            QzEduTestCellOptionView optionView = new QzEduTestCellOptionView(context);
            this.addView(optionView);
            optionViewList.add(optionView);
            optionView.setVisibility(GONE);

            if (type == CellType.Question || type == CellType.quiz){
                optionView.setListener(this);
            }
        }

        if (this.cellType != CellType.quiz) {

            analysisContainer = new FrameLayout(getContext());
            this.addView(analysisContainer);
            // Analyze cells show the container from the start; the other non-quiz types keep it
            // hidden.
            if (this.cellType == CellType.Analyze) {
                analysisContainer.setVisibility(VISIBLE);
            } else {
                analysisContainer.setVisibility(GONE);
            }

            analysisImages = new ArrayList<ImageView>();

            // Divider drawn under the analysis images; it is inflated once and re-added to the
            // container on every Analyze bind after bindQuestion removes it.
            analyseLine = (LinearLayout) View.inflate(getContext(), R.layout.general_analyse_line, null);//切线 inflate布局

            // Created with this cell as its callback; it stays outside the view tree until
            // attachTools adds it.
            toolsView = new QzEduTestCellToolsView(context, this);

            // The flag is sized as a square from the normal drawable's intrinsic width while it
            // displays the selected drawable.
            Drawable drawable = getResources().getDrawable(R.drawable.reading_edu_flag_normal);
            int flagWH = drawable.getIntrinsicWidth();
            flagImage = new ImageView(getContext());
            this.addView(flagImage);
            flagImage.setImageResource(R.drawable.reading_edu_flag_selected);
            flagImage.setX(0);
            flagImage.setY(0);
            FrameLayout.LayoutParams flagLayoutParams = new FrameLayout.LayoutParams(
                    flagWH,
                    flagWH);
            flagImage.setLayoutParams(flagLayoutParams);

            // The draft marker takes both dimensions from its own drawable, unlike the square
            // flag.
            draftImage = new ImageView(getContext());
            Drawable draftDrawable = getResources().getDrawable(R.drawable.reading_edu_draft_selected);
            draftImage.setImageDrawable(draftDrawable);
            draftImage.setX(0);
            draftImage.setY(0);
            FrameLayout.LayoutParams draftLayoutParams = new FrameLayout.LayoutParams(
                    draftDrawable.getIntrinsicWidth(),
                    draftDrawable.getIntrinsicHeight());
            draftImage.setLayoutParams(draftLayoutParams);
            this.addView(draftImage);
        }

        // Only the interactive types enable the question image.
        if (type == CellType.Question || type == CellType.quiz)
            questionImage.setEnabled(true);
    }

    /**
     * Source of page and analysis bitmaps; without it a non-quiz cell shows no question image and
     * no analysis.
     */
    public void setGetQuestionAndAnalyseBitmapListener(BitmapListener listener) {
        this.bitmapListener = listener;
    }

    public void setToolsListener(ToolsListener listener) {
        this.ToolsListener = listener;
    }

    public void setListener(CellListener listener) {
        this.cellListener = listener;
    }


    /**
     * Binds a page and recomputes the whole cell: size, children, overlays and tools state. It
     * returns at once, changing nothing, while the reader has no open document. Title pages stop
     * after sizing, and quiz cells stop before the tools are shown, so those pages keep the tools,
     * flag and draft hidden.
     */
    public void bindQuestion(Page question) {
        if (readerContext.getDocument() == null) {
            return;
        }

        selectedIndex = -1;
        // Tools and markers are hidden at the start and shown again only at the end, so a bind
        // that returns early leaves them hidden.
        if (this.cellType != CellType.quiz) {
            toolsView.setVisibility(GONE);
            flagImage.setVisibility(GONE);
            draftImage.setVisibility(GONE);
        }
        this.question = question;

        // Detaches the previous page's analysis images and divider and drops their bitmaps from
        // the views before new ones are added.
        if (analysisImages != null && analysisImages.size() > 0) {
            analysisContainer.removeView(analyseLine);
            for (ImageView imageView : analysisImages) {
                analysisContainer.removeView(imageView);
                imageView.setImageBitmap(null);
            }
        }


        // Cell rectangle: left comes from the exercise, top is always 0, width is the page width
        // plus the tools column, and height starts at the page height and grows with the analysis.
        // Example: a 600x800 page at density 2 gives a 660 by 800 rectangle.
        Rect bounds = new Rect();
        bounds.left = cellData.bounds.left;
        bounds.top = 0;
        bounds.right = bounds.left + question.bounds.width() + DensityUtil.dipToPx(getContext(), itemSizeDp);
        bounds.bottom = question.bounds.height();

        //加载题目image bitmap
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
                question.bounds.width(),
                question.bounds.height());
        questionImage.setLayoutParams(fp);
        // Measured exactly here so getMeasuredHeight is already valid for the cloze dropdown
        // placement and the answerReady checks later in this method.
        questionImage.measure(MeasureSpec.makeMeasureSpec(question.bounds.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(question.bounds.height(), MeasureSpec.EXACTLY));

        // The listener is asked for the whole page bitmap, passing a null region.
        Bitmap questionImageBM = null;
        if (bitmapListener != null)
            questionImageBM = bitmapListener.getPageBitmap(question.index,
                    cellData.totalScore,userId,
                    readerContext.getPageCount(),
                    null,""+readerContext.getBook().getBookId());
        // A quiz cell replaces any listener result with a region rendered from the reader's page
        // drawable for the exercise source.
        if(cellType == CellType.quiz){
            questionImageBM =  readerContext.getPageDrawable().renderRegion(question.index, -1, null,cellData.source);
        }
        if (questionImageBM != null)
            questionImage.setImageBitmap(questionImageBM);

        //加载解析 分段bitmap
        if (cellType == CellType.Analyze) {
            // Analysis arrives as a list of segment bitmaps that are stacked top to bottom.
            ArrayList<Bitmap> analyseBitmaps = null;

            if (bitmapListener != null) {
                analyseBitmaps = bitmapListener.getAnalysisBitmaps(question.index,
                        cellData.totalScore,userId,readerContext.getPageCount(),
                        new Rect(0,0,question.bounds.width(),question.bounds.height()),""+readerContext.getBook().getBookId()
                        );
            }

            if (analyseBitmaps != null) {
                // Content bounds span the page width and the summed height of the non-null
                // analysis bitmaps plus 10px; heights 200 and 150 give bottom 360. The result is
                // stored on the page.
                Rect analyzeContentBounds = new Rect();
                analyzeContentBounds.left=0;
                analyzeContentBounds.top = 0;
                analyzeContentBounds.right = question.bounds.width();
                analyzeContentBounds.bottom = 0;
                if (analyseBitmaps != null) {
                    for (Bitmap bitmap : analyseBitmaps) {
                        if (bitmap != null)
                            analyzeContentBounds.bottom += bitmap.getHeight();
                    }
                }

                analyzeContentBounds.bottom += 10;
                question.contentBounds = analyzeContentBounds;

                analysisContainer.setVisibility(VISIBLE);

                FrameLayout.LayoutParams analyseLp = null;
                // 此处应该使用container的bounds位置
                Rect analyseContainerBounds = new Rect();
                analyseContainerBounds.left = 0;
                analyseContainerBounds.top = bounds.bottom;
                analyseContainerBounds.right = analyseContainerBounds.left + question.bounds.width();

                // Each image is placed at the running bottom: heights 200 and 150 land at y 0 and
                // 200, leaving lastContainerBottom at 350. Null bitmaps are skipped and leave no
                // gap.
                int lastContainerBottom = 0;
                for (Bitmap bitmap : analyseBitmaps) {
                    if (bitmap != null) {
                        ImageView imageView = new ImageView(getContext());
                        analysisContainer.addView(imageView);
                        imageView.setX(0);
                        imageView.setY(lastContainerBottom);
                        lastContainerBottom += bitmap.getHeight();
                        bounds.bottom += bitmap.getHeight();

                        analyseLp = new FrameLayout.LayoutParams(
                                bitmap.getWidth(),
                                bitmap.getHeight());
                        imageView.setLayoutParams(analyseLp);
                        imageView.measure(MeasureSpec.makeMeasureSpec(bitmap.getWidth(), MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(bitmap.getHeight(), MeasureSpec.EXACTLY));
                        imageView.setImageBitmap(bitmap);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        analysisImages.add(imageView);
                    }
                }


                // The divider goes after the last image, and measure(0,0) uses unspecified specs
                // so it takes its natural height.
                analysisContainer.addView(analyseLine); // inflate 切线到containerView中
                analyseLine.setX(0);
                analyseLine.setY(lastContainerBottom);
                analyseLine.measure(0, 0);
                bounds.bottom += analyseLine.getMeasuredHeight();
                // Container height is the images plus the divider; the cell's bounds grew by the
                // same amounts in the loop above.
                analyseContainerBounds.bottom = analyseContainerBounds.top + lastContainerBottom +analyseLine.getMeasuredHeight();

                analysisContainer.setX(analyseContainerBounds.left);
                analysisContainer.setY(analyseContainerBounds.top);
                analyseLp = new FrameLayout.LayoutParams(
                        analyseContainerBounds.width(),
                        analyseContainerBounds.height());
                analysisContainer.setLayoutParams(analyseLp);
                analysisContainer.measure(
                        MeasureSpec.makeMeasureSpec(analyseContainerBounds.width(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(analyseContainerBounds.height(), MeasureSpec.EXACTLY));
            }
        }
        // Example: a 600x800 page with 350px of analysis and a 20px divider gives a cell 1170px
        // tall.
        this.setX(bounds.left);
        this.setY(bounds.top);
        this.setLayoutParams(new FrameLayout.LayoutParams(bounds.width(),bounds.height()));
        this.measure(MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY));

        // Title pages get no overlays, tools, flag or draft.
        if (cellType == CellType.Title || question.type == Question.QuestionType.Title)
            return;


        // Choice, multi-choice and judgment pages hide the overlays of the other kinds and show
        // the first sub-question's options over the pool.
        if (question.type==Question.QuestionType.SingleChoice||question.type==Question.QuestionType.MultiChoice||question.type==Question.QuestionType.Judgment){
            if (optionViews!=null) {
                optionViews.clear();
                optionViews = null;
            }
            optionViews = new ArrayList<View>();

            //处理 wirespliceOptions
            if (wirespliceOptions != null) {
                // drawView is hidden inside this loop; it exists whenever wirespliceOptions does,
                // because both are created in the same bind.
                for ( int i=0;i<wirespliceOptions.size();i++){
                    wirespliceOptions.get(i).setVisibility(GONE);
                    drawView.setVisibility(GONE);
                }
            }
            //处理 cloze
            if(clozeOptions!=null){
                for(QzEduTestClozeOptionView clozeOptionView:clozeOptions){
                    clozeOptionView.setVisibility(GONE);
                }
            }

            //处理 option
            for (QzEduTestCellOptionView optionView : optionViewList) {
                optionView.setVisibility(GONE);
            }

            // Only the first sub-question's options are used, each placed at its own bounds in
            // cell coordinates.
            if (question.questions!=null&&question.questions.size()>0){  //有问题
                int optionIndex = 0;
                Question p = question.questions.get(0); // choice questions
                for (int i = 0; i < p.options.size(); i++) {
                    Option option = p.options.get(i); // choice options
                    QzEduTestCellOptionView optionView = optionViewList.get(i);
                    optionView.setVisibility(VISIBLE);
                    optionView.bindOption(option);
                    optionView.setX(option.bounds.left);
                    optionView.setY(option.bounds.top);
                    optionView.setLayoutParams(new FrameLayout.LayoutParams(option.bounds.width(),option.bounds.height()));
                    optionView.measure(MeasureSpec.makeMeasureSpec(option.bounds.width(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(option.bounds.height(), MeasureSpec.EXACTLY));

                    // Index is the overlay's position in optionViews.
                    optionView.index = optionIndex;// 传输位置信息
                    optionViews.add(optionView);
                    optionIndex++;
                }
            }
        }

        // Runs for every type because completion inputs are rebuilt on each completion bind and
        // must not linger on other page types.
        if (completionLayouts != null) {
            for (FrameLayout completionLayout : completionLayouts) {
                this.removeView(completionLayout);
            }

            completionLayouts.clear();
            completionLayouts = null;
        }
        /*连线*/
        if(question.type==Question.QuestionType.Wiresplice){

            //处理 option
            if (optionViews!=null) {
                optionViews.clear();
                optionViews = null;
            }
            optionViews = new ArrayList<View>();
            for (QzEduTestCellOptionView optionView : optionViewList) {
                optionView.setVisibility(GONE);
            }

            //处理 cloze
            if(clozeOptions!=null){
                for(QzEduTestClozeOptionView clozeOptionView:clozeOptions){
                    clozeOptionView.setVisibility(GONE);
                }
            }

            //处理 Wiresplice
            if(wirespliceOptions!=null){
                for (QzEduTestWirespliceOptionView wirespliceOptionView:wirespliceOptions){
                    wirespliceOptionView.setVisibility(VISIBLE);
                    drawView.setVisibility(VISIBLE);
                    optionViews.add(wirespliceOptionView);
                }
            }else {
                // Starts with no line start point selected.
                this.lastPoint = new Point(0, 0);

                wirespliceOptions = new ArrayList<QzEduTestWirespliceOptionView>();
                // One option view per sub-question, placed at that sub-question's bounds.
                for (Question p : question.questions) {
                    QzEduTestWirespliceOptionView optionView = new QzEduTestWirespliceOptionView(getContext(),this);
                    this.addView(optionView);
                    optionView.layoutOption(p.bounds, p);

                    wirespliceOptions.add(optionView);
                    optionViews.add(optionView);
                }
                //init drawview
                Rect contentRect = new Rect(question.bounds.left, question.bounds.top, question.bounds.right, question.bounds.bottom);
                drawView = new QzEduTestWirespliseDrawView(getContext(), contentRect, false);
                this.addView(drawView);
                bringChildToFront(drawView);
            }

        }
        /*完形填空*/
        if(question.type==Question.QuestionType.Cloze){
            if (optionViews!=null) {
                optionViews.clear();
                optionViews = null;
            }
            optionViews = new ArrayList<View>();

            //处理 WirespliceOptions
            if (wirespliceOptions != null) {
                for ( int i=0;i<wirespliceOptions.size();i++){
                    wirespliceOptions.get(i).setVisibility(GONE);
                    drawView.setVisibility(GONE);
                }
            }
            //cloze 为空时创建，否则使用原视图
            // option
            for (QzEduTestCellOptionView optionView : optionViewList) {
                optionView.setVisibility(GONE);
            }

            if (clozeOptions!=null){
                for(QzEduTestClozeOptionView clozeOptionView:clozeOptions){
                    clozeOptionView.setVisibility(VISIBLE);
                    optionViews.add(clozeOptionView);
                }
            }else {

                // Each blank receives its position i, which the blank reports back through
                // onPositionChanged.
                clozeOptions = new ArrayList<QzEduTestClozeOptionView>();
                for (int i = 0; i < question.questions.size(); i++) {
                    Question p = question.questions.get(i);
                    QzEduTestClozeOptionView clozeOptionView = new QzEduTestClozeOptionView(getContext(), this);
                    clozeOptionView.layoutToBelow =false;
                    this.addView(clozeOptionView);
                    clozeOptionView.bind(p.bounds, p, i);

                    //判断option显示位置
                    int haveH = p.bounds.height()*p.options.size(); //这个按钮既定高度

                    int isBottom = questionImage.getMeasuredHeight() - p.bounds.bottom;//相对于questionImage的拐角位置
                    if(isBottom<haveH){//弹出面板对齐
                        clozeOptionView.layoutToBelow = true;
                    }
                    clozeOptions.add(clozeOptionView);
                    optionViews.add(clozeOptionView);
                }
            }

        }

        /*填空*/
        if(question.type==Question.QuestionType.Completion){
            //处理 option
            if (optionViews!=null) {
                optionViews.clear();
                optionViews = null;
            }
            optionViews = new ArrayList<View>();

            //处理 WirespliceOptions
            if (wirespliceOptions != null) {
                for ( int i=0;i<wirespliceOptions.size();i++){
                    wirespliceOptions.get(i).setVisibility(GONE);
                    drawView.setVisibility(GONE);
                }
            }
            // option
            for (QzEduTestCellOptionView optionView : optionViewList) {
                optionView.setVisibility(GONE);
            }
            //处理 cloze
            if(clozeOptions!=null){
                for(QzEduTestClozeOptionView clozeOptionView:clozeOptions){
                    clozeOptionView.setVisibility(GONE);
                }
            }

            completionLayouts = new ArrayList<FrameLayout>();
            for (int i = 0; i < question.questions.size(); i++) {
                Question q = question.questions.get(i);

                FrameLayout completionLayout = (FrameLayout)View.inflate(getContext(), R.layout.edu_test_cloze_option_view_layout,null);
                final EditText editText = (EditText)completionLayout.findViewById(R.id.edt_edu_test_cloze_option_view);

                // Analyze cells show the inputs read-only.
                if(this.cellType == CellType.Analyze){
                    editText.setEnabled(false);
                    editText.setFocusable(false);
                }

                // The answer is committed when the input loses focus. Empty text calls checkAnswer
                // with the first option key, without notifying or redrawing. Non-empty text
                // notifies, then stores the text through answerInput and redraws only when
                // answerInput returns true.
                editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // 失去焦点时提交输入

                            if(!hasFocus){
                                Editable text = editText.getText();
                                if(text==null)
                                    return;

                                if(text.toString().isEmpty()||"".equals(text.toString())){

                                    q.checkAnswer(q.options.get(0).key);
                                }else{

                                    notifyAnswerChanged();
                                    if (q.answerInput(q.options.get(0).key, text.toString())){
                                        updateOption(q.options.get(0).key,true);
                                    }
                                }
                            }
                    }
                });
                // The input is positioned and sized from the sub-question bounds but not measured
                // here, unlike the other overlays.
                completionLayout.setX(q.bounds.left);
                completionLayout.setY(q.bounds.top);
                completionLayout.setLayoutParams(new FrameLayout.LayoutParams(q.bounds.width(),q.bounds.height()));

                this.addView(completionLayout);

                completionLayouts.add(completionLayout);
                optionViews.add(completionLayout);
            }

        }

        //quiz don't show tools
        if(this.cellType == CellType.quiz)
            return;

        if (question.type != Question.QuestionType.Title) {
            toolsView.setVisibility(VISIBLE);

            // answerReady is set only when the cell content is shorter than the four-item tools
            // strip. At density 2 the strip is 240px, so a Question cell whose image is 200px tall
            // qualifies. Analyze cells also count the analysis container and 10dp.
            answerReady = false;
            toolsView.bind(question);
            if (cellType == CellType.Question
                    && questionImage.getMeasuredHeight() < DensityUtil.dipToPx(getContext(), itemSizeDp) * 4) {
                answerReady = true;
            }

            if (cellType == CellType.Analyze
                    && questionImage.getMeasuredHeight() + analysisContainer.getMeasuredHeight() + DensityUtil.dipToPx(getContext(), 10)
                    < DensityUtil.dipToPx(getContext(), itemSizeDp) * 4) {
                answerReady = true;
            }
        }
        // Syncs the flag and draft markers with the page state after every non-title, non-quiz
        // bind.
        updateFlags(question);
    }

    /**
     * Shows the flag and selects the collect button when the page is marked, and shows the draft
     * marker when loaded is set; it needs a non-quiz cell, where these views exist.
     */
    public void updateFlags(Page question) {
        if (question.marked) {
            flagImage.setVisibility(View.VISIBLE);
            toolsView.collect.setSelected(true);
        } else {
            flagImage.setVisibility(View.GONE);
            toolsView.collect.setSelected(false);
        }
        // draft mark
        if (question.loaded) {
            draftImage.setVisibility(View.VISIBLE);
        } else {
            draftImage.setVisibility(View.GONE);
        }
    }

    /**
     * The strip starts 5dp left of the page's right edge, is one item wide and four items tall.
     * Example at density 2 with a 600px page: left 590, top 0, right 650, bottom 240. It needs a
     * bound question.
     */
    public void layoutTools() {

        toolsBounds = new Rect(
                question.bounds.width() - DensityUtil.dipToPx(getContext(), 5),//内容外侧向右偏移
                DensityUtil.dipToPx(getContext(), 0),
                question.bounds.width() + DensityUtil.dipToPx(getContext(), itemSizeDp) - DensityUtil.dipToPx(getContext(), 5),
                DensityUtil.dipToPx(getContext(), itemSizeDp) * 4);
        toolsView.setX(toolsBounds.left);
        toolsView.setY(toolsBounds.top);
        toolsView.setLayoutParams(new FrameLayout.LayoutParams(toolsBounds.width(),toolsBounds.height()));
        toolsView.measure(toolsBounds.width(), toolsBounds.height());

    }

    /**
     * Adds the tools view when it has no parent. When it sits in a HatGridView, it is removed from
     * the cell's fourth ancestor and re-added here, so the cell must be nested at least four
     * levels deep. Any other parent leaves it where it is.
     */
    public void attachTools() {
        if (toolsView.getParent() == null) {
            this.addView(toolsView);
        } else if (toolsView.getParent() != null) {
            if (toolsView.getParent() instanceof HatGridView) {
                ((ViewGroup)getParent().getParent().getParent().getParent()).removeView(toolsView);
                this.addView(toolsView);
            }
        }
    }

    /**
     * All answer changes are reported through here; with no cell listener set they are dropped.
     */
    private void notifyAnswerChanged() {
        if (this.cellListener == null)
            return;

        this.cellListener.onAnswerChanged();
    }

    /**
     * The animated path fades over 200ms and sets GONE only when the fade ends, so the view stays
     * clickable during the fade.
     */
    public void hideTools(boolean animed) {
        if (animed) {
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(200);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    toolsView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            toolsView.startAnimation(animation);
        } else {
            toolsView.setVisibility(View.GONE);
        }
    }

    /**
     * The animated path fades in over 200ms and sets VISIBLE only when the animation ends.
     */
    public void showTools(boolean animed) {
        if (animed) {
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(200);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    toolsView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            toolsView.startAnimation(animation);
        } else {
            toolsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * true redraws the whole question from the model; false clears only the overlay whose key
     * matches.
     */
    public void updateOption(String optionKey, boolean selected) {
        if (selected) {
            markCorrect(optionKey);
        } else {
            refreshOption(optionKey);
        }
    }

    /**
     * Redraws every overlay of the current type from the model's selection state; the key argument
     * is not read. The branch is chosen by question.type, and optionViews must hold that type's
     * views.
     */
    private void markCorrect(String optionKey) {

        if (question.type == Question.QuestionType.SingleChoice || question.type == Question.QuestionType.MultiChoice||question.type==Question.QuestionType.Judgment){

            // Selected choices are highlighted; Analyze cells tint them translucent green when the
            // option scored and red otherwise. Each overlay's icon is then chosen from its
            // position j, the type and the analyze flag.
            boolean analyze = false;
            if(cellType == CellType.Analyze){
                analyze = true;
            }
            int j=0;
            for (View optionView : optionViews) {
                QzEduTestCellOptionView o = (QzEduTestCellOptionView)optionView;
                if (o.option.selected) {
                    if(analyze){
                        if(o.option.score>0){
                            o.setBackgroundColor(Color.argb(127,0,255,0));
                        }else{
                            o.setBackgroundColor(Color.argb(127,255,0,0));
                        }
                    }else{
                        o.showSelected();
                    }
                } else {
                    o.hideSelected();
                }
                int Sres = o.option.getImageResource(getContext(),question.type,j,analyze);
                o.setSelectedImageBitmap(Sres);
                j++;
            }
        } else if (question.type == Question.QuestionType.Cloze){

            // Answered blanks show the selected option's answer, colored by score in Analyze
            // cells. Unanswered blanks show the last option's answer in dark gray, or red in
            // Analyze cells.
            for (View view : optionViews) {
                QzEduTestClozeOptionView clozeOptionView = (QzEduTestClozeOptionView)view;
                if (clozeOptionView.question.state == Question.AnswerState.did) {
                    for (Option o : clozeOptionView.question.options) {
                        if (o.selected) {

                            clozeOptionView.valueText.setText(o.answer);
                            // Blank answers of only whitespace are drawn dark gray instead of the
                            // answer color.
                            if (o.answer.trim().length() > 0)
                                clozeOptionView.valueText.setTextColor(Color.argb(0xff, 16 * 1 + 6, 16 * 4 + 11, 16 * 8 + 11));
                            else {
                                clozeOptionView.valueText.setTextColor(Color.DKGRAY);
                            }

                            if(cellType == CellType.Analyze){
                                if(o.score>0){
                                    clozeOptionView.valueText.setTextColor(Color.argb(0xff, 0x0, 0xff, 0x0));
                                }else{
                                    clozeOptionView.valueText.setTextColor(Color.argb(0xff, 0xff, 0x0, 0x0));
                                }
                            }

                            break;
                        }
                    }
                } else {
                    int cnt = clozeOptionView.question.options.size();
                    Option o = clozeOptionView.question.options.get(cnt - 1);

                    clozeOptionView.valueText.setText(o.answer);
                    clozeOptionView.valueText.setTextColor(Color.DKGRAY);
                    if(cellType == CellType.Analyze)
                        clozeOptionView.valueText.setTextColor(Color.argb(0xff, 0xff, 0x0, 0x0));
                }
            }
        }else if (question.type == Question.QuestionType.Completion){


            // optionViews index i matches question.questions index i because both were filled in
            // the same loop during bind.
            for(int index=0;index<optionViews.size();index++){
                View view=optionViews.get(index);
                FrameLayout layout = (FrameLayout)view;
                EditText text = (EditText)layout.findViewById(R.id.edt_edu_test_cloze_option_view);

                Question q = question.questions.get(index);

                // Answered inputs show the selected option's typed text; unanswered inputs are
                // cleared, and Analyze cells color them red.
                if (q.state == Question.AnswerState.did) {
                    for (Option o : q.options) {
                        if (o.selected) {

                            text.setText(o.input);

                            if (o.input.trim().length() > 0)
                                text.setTextColor(Color.argb(0xff, 16 * 1 + 6, 16 * 4 + 11, 16 * 8 + 11));
                            else
                                text.setTextColor(Color.DKGRAY);

                            if(cellType == CellType.Analyze){
                                if (o.inputScore>0){
                                    text.setTextColor(Color.argb(0xff, 16 * 1 + 6, 16 * 4 + 11, 16 * 8 + 11));
                                }else {
                                    text.setTextColor(Color.argb(0xff, 0xff, 0x0, 0x0));
                                }
                            }

                            break;
                        }
                    }
                } else {
                    text.setText("");
                    text.setTextColor(Color.DKGRAY);
                    if(cellType == CellType.Analyze)
                        text.setTextColor(Color.argb(0xff, 0xff, 0x0, 0x0));
                }
            }
        }else if (question.type == Question.QuestionType.Wiresplice){
            // For each view whose kind is not input, every selected option is matched by key
            // against the first option of each view whose kind is not Item, and a line is drawn
            // between their marker centres. Analyze cells color the line green when it scored and
            // red otherwise.
            for (View view : optionViews) {
                QzEduTestWirespliceOptionView optionView = (QzEduTestWirespliceOptionView)view;

                if(optionView.optionData.inputKind == Question.InputKind.input){
                    continue;
                }

                for (Option option : optionView.optionData.options) {
                    if (!option.selected) {
                        continue;
                    }

                    for (View hisView : optionViews) {

                        QzEduTestWirespliceOptionView HisOptionView = (QzEduTestWirespliceOptionView)hisView;

                        if(HisOptionView.optionData.inputKind == Question.InputKind.Item){
                            continue;
                        }

                        String key = HisOptionView.optionData.options.get(0).key;
                        if (option.key.equals(key)) {
                            Point points[] = new Point[2];

                            if(cellType == CellType.Analyze){
                                if(option.score>0){
                                    drawView.setLineColor(Color.argb(0xff, 0x0, 0xff, 0x0));
                                }
                                else {
                                    drawView.setLineColor(Color.argb(0xff, 0xff, 0x0, 0x0));
                                }
                            }

                            // Marker centre in cell coordinates is the view's left plus the
                            // image's left plus half the image width; the same holds vertically.
                            points[0] = new Point(optionView.getLeft() + optionView.image.getLeft() + optionView.image.getWidth() / 2,
                                    optionView.getTop() + optionView.image.getTop() + optionView.image.getHeight() / 2);

                            points[1] = new Point(HisOptionView.getLeft() + HisOptionView.image.getLeft() + HisOptionView.image.getWidth() / 2,
                                    HisOptionView.getTop() + HisOptionView.image.getTop() + HisOptionView.image.getHeight() / 2);

                            drawView.drawSegment(points[0], points[1]);
                        }
                    }
                }
            }


        }
    }

    /**
     * Clears selection on every choice overlay whose key matches and restores its icon by
     * position; every entry is cast to the choice overlay, so optionViews must hold choice views.
     */
    private void refreshOption(String optionKey) {

        /* remove selection UI */
        boolean analyze = false;
        if(this.cellType == CellType.Analyze){
            analyze = true;
        }
        int j=0;
        for (View optionView : optionViews) {
            QzEduTestCellOptionView o = (QzEduTestCellOptionView)optionView;
            if (o.option.key.equals(optionKey)) {
                o.hideSelected();
                int rid = o.option.getImageResource(getContext(), question.type,j,analyze);
                o.setSelectedImageBitmap(rid);
            }
            j++;
        }
    }

    // 连线点击：同列切换起点，否则连接或断开两点
    @Override
    public boolean check(Point point, QzEduTestWirespliceOptionView opt){
        notifyAnswerChanged();

        // Example: an option at x 40, y 120 tapped at 10,15 gives the cell point 50,135.
        int nowX = (int) (opt.getX()+point.x);//换算相对于QzEduTestCellView的坐标
        int nowY = (int) (opt.getY()+point.y);
        Point nowPoint = new Point(nowX,nowY);//置当前点

        //同一个点
        if(lastPoint.x==nowPoint.x&&lastPoint.y==nowPoint.y){
            return true;
        }

        // A point with the same x lies in the same column, so it replaces the start point and the
        // previous start marker is reset.
        if(lastPoint.x==nowPoint.x){  //相同列
            lastPoint = nowPoint;

            //记录当前Item
            lineItem = opt.optionData;

            //取消上次的点击状态
            selectedOption.image.setImageBitmap(BitmapCache.decodeResource(this.getContext(), R.drawable.reading_edu_line_normal));

            selectedOption = opt;//记录这个点

            return true;
        }

        // No pending start point, so this tap becomes the start and its option the lineItem.
        if(lastPoint.equals(0,0)){//选择Item
            lastPoint = nowPoint;

            //记录当前Item
            lineItem = opt.optionData;

            selectedOption = opt;
            return true;
        }else{
            // After toggling, the key always comes from the input-side view and is recorded on the
            // Item-side question. Tapping an input second uses its key on the Item chosen first;
            // tapping an Item second takes the first input's key and makes the tapped Item the
            // lineItem.
            boolean bool = toggleLine(lastPoint,nowPoint);
            lastPoint = new Point(0,0);

            String key="";
            if(opt.optionData.inputKind == Question.InputKind.input){
                Option li= opt.optionData.options.get(0);
                key=li.key;
            }else{
                Option li = lineItem.options.get(0);
                key=li.key;

                //以新选中的作为lineItem
                lineItem = opt.optionData;
            }
            if(bool){
                onOptionSelected(key);
            }else{
                onOptionDeselected(key);
            }

            // Resets the start option's marker once the line is toggled.
            selectedOption.image.setImageResource(R.drawable.reading_edu_line_normal);

            return false;
        }
    }

    /**
     * Matches an existing segment in either direction by exact point equality. It removes the
     * segment and returns false when found, otherwise draws it and returns true, so the result
     * tells whether the pair is now connected.
     */
    private boolean toggleLine(Point startP,Point nowP){
        boolean b=false;
        if(drawView.segments!=null){
            for (QzEduTestWirespliseDrawView.LineSegment l :drawView.segments ){
                Point point1 = l.startPoint;
                Point point2 = l.endPoint;

                if(startP.equals(point1)&&nowP.equals(point2) || startP.equals(point2)&&nowP.equals(point1)){
                    b=true;
                    break;
                }
            }
        }

        if(b){
            drawView.removeSegment(startP, nowP);

            return false;
        }else {
            drawView.drawSegment(startP,nowP);
            return true;
        }
    }

    /**
     * Fades the tools back in and closes any open palette.
     */
    public void resetTools() {
        showTools(true);
        this.toolsView.dismissPalette();
    }


    /**
     * Callbacks from the cell to its host: bitmaps for the tools view, answer changes and panel
     * closes.
     */
    public interface CellListener {
        Bitmap createCellBitmap(int questionIndex, int analysisIndex, Rect dst, int screenWidth);

        void onAnswerChanged();
        void onPanelHidden(int index);
    }

    /**
     * Panel, draft and note events for the host; toggleDraft returns whether the page has a draft
     * afterwards.
     */
    public interface ToolsListener {
        void onPanelShown(int index);
        void onPanelHidden(int pageIndex);
        boolean toggleDraft(Page page);
        void onNoteOpened(int index);

        void onNoteClosed(int pageIndex, Rect d);
    }

    /**
     * Supplies page and analysis bitmaps; a null result leaves the image empty or skips the
     * analysis.
     */
    public interface BitmapListener {
        Bitmap getPageBitmap(int pageIndex, int totalScore,String userId, int pageCount, Rect r,String sourceId);

        ArrayList<Bitmap> getAnalysisBitmaps(int pageIndex, int totalScore, String userId,int pageCount, Rect r,String sourceId);
    }

    /**
     * Title shows no overlays; Question takes input; Analyze shows analysis and read-only,
     * score-colored answers; quiz has no analysis, tools or markers.
     */
    public enum CellType {
        Title, Question, Analyze,quiz
    }

    /**
     * Wiresplice selections are recorded on lineItem without a further notify, since check already
     * notified. Other types answer the first sub-question and redraw only when answer returns
     * true.
     */
    @Override
    public void onOptionSelected(String key) {
        if (question.type == Question.QuestionType.Wiresplice){
            this.lineItem.answer(key);
        }else {

            notifyAnswerChanged();
            if (question.questions.get(0).answer(key)) {
                updateOption(key, true);
            }
        }
    }

    /**
     * Mirrors onOptionSelected with checkAnswer, redrawing only the cleared choice when
     * checkAnswer returns true.
     */
    @Override
    public void onOptionDeselected(String key) {
        if (question.type == Question.QuestionType.Wiresplice){
            this.lineItem.checkAnswer(key);
        }else{
            notifyAnswerChanged();
            if (question.questions.get(0).checkAnswer(key)) {
                updateOption(key, false);
            }
        }
    }

    /**
     * Passes the bound page index as the question index and the tools view's index as the analysis
     * index; with no cell listener it returns null.
     */
    @Override
    public Bitmap renderBitmap(int pageIndex, Rect dst, int size) {
        if (cellListener == null)
            return null;

        return cellListener.createCellBitmap(question.index, pageIndex, dst, size);
    }

    /**
     * Unlike the hide and note callbacks, this one is forwarded regardless of answerReady.
     */
    @Override
    public void onPanelShown() {
        if(ToolsListener==null){
            return;
        }
        ToolsListener.onPanelShown(this.question.index);
    }

    /**
     * Forwarded to both listeners, and only when answerReady is set.
     */
    @Override
    public void onPanelHidden() {

        if (!answerReady) return;

        if(cellListener!=null)
            cellListener.onPanelHidden(question.index);

        if(ToolsListener!=null)
            ToolsListener.onPanelHidden(question.index);
    }

    /**
     * Clears the page's marked flag and hides the flag image; null pages are ignored.
     */
    @Override
    public void onItemCollected(Page page) {
        if (page == null)
            return;

        page.marked = false;
        flagImage.setVisibility(View.GONE);
    }

    /**
     * Sets the page's marked flag and shows the flag image; null pages are ignored.
     */
    @Override
    public void onItemUncollected(Page page) {
        if (page == null)
            return;

        page.marked = true;
        flagImage.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the tools view's panel.
     */
    public void refreshTools() {
        this.toolsView.hidePanel();
    }

    /**
     * The click goes to the tools view first; the draft marker and loaded flag then follow the
     * listener's answer. Without a listener the draft state is left as it was.
     */
    public void toggleDraft(View v) {
        toolsView.onNoteClicked(v);
        if (ToolsListener != null) {
            if (ToolsListener.toggleDraft(question)) {
                draftImage.setVisibility(View.VISIBLE);
                question.loaded=true;
            } else {
                draftImage.setVisibility(View.GONE);
                question.loaded=false;
            }
        }
    }

    /**
     * Dropped unless answerReady is set.
     */
    @Override
    public void onNoteOpened() {

        if (!answerReady) return;

        if (ToolsListener != null) {
            ToolsListener.onNoteOpened(question.index);
        }
    }

    /**
     * Passes toolsBounds, so layoutTools must have run first for the host to receive a rectangle.
     */
    @Override
    public void onNoteClosed() {

        if (!answerReady) return;

        if (ToolsListener != null) {
            ToolsListener.onNoteClosed(question.index, toolsBounds);
        }
    }

    /**
     * Order matters: the view is attached before it is laid out, and layoutTools reads question,
     * so this runs only after bindQuestion.
     */
    public void refreshCell() {
        attachTools();
        layoutTools();
        toolsView.bind(question);
    }

    /**
     * With alignBelow the dropdown ends at the anchor's top; otherwise it starts at the anchor's
     * bottom, each overlapping by 1px. Example: anchor 300..340 with height 160 gives 141..300 or
     * 339..499. The view is added to this cell and removed in onDropdownClose.
     */
    @Override
    public void onDropdownOpen(Rect anchorBounds, int height, View view, boolean alignBelow) {

        Rect viewDisplayBounds = new Rect();


        if (alignBelow) {
            viewDisplayBounds.left = anchorBounds.left;
            viewDisplayBounds.top = anchorBounds.top - height +1;
            viewDisplayBounds.right = anchorBounds.right;
            viewDisplayBounds.bottom = anchorBounds.top;
        } else {
            viewDisplayBounds.left = anchorBounds.left;
            viewDisplayBounds.top = anchorBounds.bottom -1;
            viewDisplayBounds.right = anchorBounds.right;
            viewDisplayBounds.bottom = viewDisplayBounds.top + height;
        }

        this.addView(view);
        view.setX(viewDisplayBounds.left);
        view.setY(viewDisplayBounds.top);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(viewDisplayBounds.width(), viewDisplayBounds.height());
        view.setLayoutParams(lp);
        view.measure(MeasureSpec.makeMeasureSpec(viewDisplayBounds.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(viewDisplayBounds.height(), MeasureSpec.EXACTLY));
    }

    /**
     * Moving to another blank dismisses the dropdown of the previous one. The loop only finds
     * index selectedIndex, which needs clozeOptions to exist whenever selectedIndex is not -1.
     */
    @Override
    public void onPositionChanged(int currentPos) {
        if (selectedIndex == currentPos)
            return;

        if (selectedIndex != -1) {
            for (int i=0; i<clozeOptions.size(); i++) { //对话框显示和关闭
                if (i == selectedIndex) {
                    clozeOptions.get(i).dismiss();
                    break;
                }
            }
        }

        selectedIndex = currentPos;
    }

    /**
     * Removes a dropdown that onDropdownOpen added.
     */
    @Override
    public void onDropdownClose(FrameLayout dropdown) {
        removeView(dropdown);
    }

    /**
     * Dismisses every cloze dropdown; it does nothing before the first cloze bind.
     */
    public void resetClozeOptions() {
        if (clozeOptions != null) {
            for (int i=0; i<clozeOptions.size(); i++) {
                clozeOptions.get(i).dismiss();
            }
        }
    }

    /**
     * The question parameter is the blank's own sub-question and shadows the page field; the blank
     * is redrawn only when answer returns true.
     */
    @Override
    public void onOptionPicked(String optionKey, Question question) {
        notifyAnswerChanged();
        if (question.answer(optionKey)) {
            updateOption(optionKey, true);
        }
    }

    /**
     * Recycles the draw view's bitmap and drops the reference; the view itself is not removed from
     * the cell.
     */
    public void releaseDrawView(){
        if (drawView!=null) {
            drawView.recycleBitmap();
            drawView = null;
        }
    }

}
