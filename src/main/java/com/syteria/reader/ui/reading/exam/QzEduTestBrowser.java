/*
 * Hosts an exercise inside the reader as a FrameLayout. setupLayout builds a top bar holding the
 * bookmark, font, book and menu buttons and a centred timer, plus a content layer holding the
 * questions view. For the exam kind it also adds an answers card and an off-screen results view;
 * the surveys and heartTest kinds get a single button instead. populate is a separate path that
 * stacks, for each page, a quiz cell and a sliding drawer of rendered analysis pictures. Callbacks
 * from the card, results, timer and questions views switch between answering and results, pause or
 * restart the timer and enable or disable the questions view, while bitmap requests are forwarded
 * to the BrowserCallback set through setCallback. release pauses the timer and recycles the
 * exercise.
 */
package com.syteria.reader.ui.reading.exam;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;

import com.qanzone.readercore.R;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.FileUtils;
import com.syteria.reader.domain.exam.Exercise;
import com.syteria.reader.domain.exam.Page;
import com.syteria.reader.domain.exam.Question;
import com.syteria.reader.ui.general.ActionDialog;
import com.syteria.reader.ui.general.NonCancelableDialog;
import com.syteria.reader.ui.reading.ReadingFeature;

import java.util.ArrayList;
import java.util.Iterator;

public class QzEduTestBrowser extends FrameLayout implements View.OnTouchListener, QzEduTestAnswersCardView.CardListener, QzEduTestQuestionsView.BitmapProvider, QzEduTestResultsView.ResultsListener, QzEduTestTimeView.PauseListener {
    /**
     * Supplied by the host through setCallback. getBitmap backs the four-argument getBitmap below,
     * which passes exercise.totalScore as the last argument. loadBitmap and loadBitmaps back the
     * six-argument getBitmap and getBitmaps.
     */
    public interface BrowserCallback {
        Bitmap getBitmap(int variation, int deviceOrientation, Rect bounds, int index, int type);

        public Bitmap loadBitmap(int typeId, int width, String key, int height, Rect range, String rand);
        public ArrayList<Bitmap> loadBitmaps(int typeId, int width, String key, int height, Rect range, String rand);
    }

    /**
     * Set by populate or setupLayout and cleared to null by release; onPaused and the bitmap
     * methods read it, so they must not run after release.
     */
    public Exercise exercise;
    /**
     * Twice this view's measured width and height. The results view sits one width to the right
     * inside it, and onTabSwitched slides the whole layer horizontally.
     */
    private FrameLayout contentLayer;
    private FrameLayout topBar;
    private QzEduTestQuestionsView questionsView;
    private QzEduTestAnswersCardView cardView;
    private QzEduTestResultsView resultsView;
    private QzEduTestTimeView timeView;
    private ImageButton heartTestButton;
    private ImageButton surveysButton;
    /**
     * Starts one bounds width to the right of the origin, so the results view begins outside the
     * visible area. onSubmit reuses it when the results view lays itself out for the first time.
     */
    private Rect resultsBounds;
    /**
     * Reset to 0 for exams; onCardToggled lowers it when the card opens and raises it when the
     * card closes.
     */
    private int scrollCount;
    private Rect cardBounds;

    private BrowserCallback callback;

    private final ReadingFeature readingFeature;

    public QzEduTestBrowser(Context context) {
        super(context);
        // Resolved once from the host context that wraps the given context; every toolbar action,
        // populate and the mark icon depend on it.
        readingFeature = ManagedContextWrapper.findHostContext(context).getComponent(ReadingFeature.class);
    }

    /**
     * Adds children directly to this view, not to contentLayer: for each page, first a quiz cell
     * and then a sliding drawer, so each drawer is drawn above its cell. Every page's drawer gets
     * a picture strip rendered for that page index.
     */
    public void populate(Rect bounds, Exercise exercise) {
        /* populate for grading */
        this.exercise = exercise;
        for (int index = 0; index < exercise.pages.size(); ++index) {
            Page page = exercise.pages.get(index);
            Rect range = page.bounds;
            QzEduTestCellView child = new QzEduTestCellView(getContext(), exercise, QzEduTestCellView.CellType.quiz);
            child.bindQuestion(page);
            child.updateOption(null, true);
            // The cell is shifted 30dp right of the page bounds; for example, a page left of 100
            // px at density 2 gives x = 160.
            child.setX(range.left + DensityUtil.dpToPx(getContext(), 30));
            child.setY(range.top);
            child.setLayoutParams(new FrameLayout.LayoutParams(range.width(), range.height()));
            addView(child);
            SlidingDrawer drawerView = (SlidingDrawer)View.inflate(getContext(), R.layout.exam_quiz_slidingdrawer, null);
            final ImageButton handle = (ImageButton) drawerView.findViewById(R.id.handle);
            SlidingDrawer.OnDrawerCloseListener closeListener = new SlidingDrawer.OnDrawerCloseListener() {
                // 抽屉关闭时调用方法
                @Override
                public void onDrawerClosed() {
                    handle.setBackgroundResource(R.drawable.reading_edu_simple_drag_normal);
                }
            };
            SlidingDrawer.OnDrawerOpenListener openListener = new SlidingDrawer.OnDrawerOpenListener() {
                // 抽屉打开时调用方法
                @Override
                public void onDrawerOpened() {
                    handle.setBackgroundResource(R.drawable.reading_edu_simple_drag_selected);
                }
            };

            drawerView.setOnDrawerCloseListener(closeListener);
            drawerView.setOnDrawerOpenListener(openListener);

            // Reader scrolling is switched off while the drawer is being dragged and switched back
            // on when the drag ends, so the reader does not also scroll under the drawer gesture.
            drawerView.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {
                @Override
                public void onScrollStarted() {
                    readingFeature.disableScroll();
                }

                @Override
                public void onScrollEnded() {
                    readingFeature.enableScroll();
                }
            });

            //add pic
            LinearLayout picLayout = (LinearLayout)drawerView.findViewById(R.id.quiz_analyse_pic);
            // Renders with the page index, the exercise total score, this view's hash code as a
            // string, the page count, null, the exercise source, and the book id and title. A null
            // or empty result leaves the drawer with no pictures.
            ArrayList<Bitmap> bitmapArray = readingFeature.getPageDrawable().renderAll(page.index, exercise.totalScore, hashCode() + "", readingFeature.getPageCount(), null, exercise.source, readingFeature.getBook().getBookId() + "", readingFeature.getBook().getTitle());
            if (bitmapArray != null && bitmapArray.size() > 0) {
                for (int arrayIndex = 0; arrayIndex < bitmapArray.size(); ++arrayIndex) {
                    Bitmap bitmap = bitmapArray.get(arrayIndex);
                    ImageView picView = new ImageView(getContext());
                    picView.setImageBitmap(bitmap);
                    // Each ImageView takes the bitmap's own pixel size, and it is inserted at
                    // arrayIndex so the strip keeps the render order.
                    picView.setLayoutParams(new ViewGroup.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
                    picLayout.addView(picView, arrayIndex);
                }
            }

            addView(drawerView);
        }
    }

    /**
     * Must run before any of the listener callbacks, because they dereference the views created
     * here. This view and the top bar are measured exactly first, because their measured sizes
     * then place the timer, the content layer and the questions view.
     */
    public void setupLayout(Rect bounds, Exercise exercise) {
        setX(bounds.left);
        setY(bounds.top);
        setLayoutParams(new FrameLayout.LayoutParams(bounds.width(), bounds.height()));
        measure(View.MeasureSpec.makeMeasureSpec(bounds.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(bounds.height(), View.MeasureSpec.EXACTLY));
        this.exercise = exercise;
        /* toolbar */
        int topbar = R.layout.layout_edu_exam_paper_top_view;
        this.topBar = (FrameLayout)View.inflate(getContext(), topbar, null);
        // Added at full width and 50dp high; the explicit pixel width set just after replaces
        // MATCH_PARENT.
        addView(topBar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(getContext(), 50)));
        Rect topRect = new Rect(0, 0, bounds.width(), DensityUtil.dpToPx(getContext(), 50));
        topBar.setX(topRect.left);
        topBar.setY(topRect.top);
        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(topRect.width(), topRect.height());
        topBar.setLayoutParams(topParams);
        topBar.measure(View.MeasureSpec.makeMeasureSpec(topRect.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(topRect.height(), View.MeasureSpec.EXACTLY));
        // Every tag set here is a key that onTouch compares against to choose an action.
        topBar.setTag("topview");
        topBar.setOnTouchListener(this);

        markButton = (ImageView)topBar.findViewById(R.id.iv_reading_edu_top_mark);
        markButton.setTag("markbtn");
        markButton.setOnTouchListener(this);

        // Must follow the markButton lookup, because it sets that button's icon according to
        // whether the reader has any page marks.
        getFontState();

        fontButton = (ImageView)topBar.findViewById(R.id.iv_reading_edu_top_font);
        fontButton.setTag("fontbtn");
        fontButton.setOnTouchListener(this);

        bookButton = (ImageView)topBar.findViewById(R.id.iv_reading_edu_top_book);
        bookButton.setTag("bookbtn");
        bookButton.setOnTouchListener(this);

        menuButton = (ImageView)topBar.findViewById(R.id.iv_reading_edu_top_menu);
        menuButton.setTag("menubtn");
        menuButton.setOnTouchListener(this);

        /* timer view */
        Rect timeBounds = new Rect();
        // The timer is 60dp wide, 40dp high and 2dp down, centred in the top bar. At density 3
        // with a 1080 px bar: left = (1080 - 180) / 2 = 450, right = 630, top = 6, bottom = 126.
        timeBounds.left = (topBar.getMeasuredWidth() - DensityUtil.dpToPx(getContext(), 60)) / 2;
        timeBounds.top = DensityUtil.dpToPx(getContext(), 2);
        timeBounds.right = timeBounds.left + DensityUtil.dpToPx(getContext(), 60);
        timeBounds.bottom = timeBounds.top + DensityUtil.dpToPx(getContext(), 40);
        timeView = new QzEduTestTimeView(getContext(), timeBounds, exercise.subtitle);
        timeView.setX(timeBounds.left);
        timeView.setY(timeBounds.top);
        timeView.setLayoutParams(new FrameLayout.LayoutParams(timeBounds.width(), timeBounds.height()));
        timeView.measure(View.MeasureSpec.makeMeasureSpec(timeBounds.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(timeBounds.height(), View.MeasureSpec.EXACTLY));
        // Placed inside the top bar, so it is hidden and shown together with it.
        topBar.addView(timeView);
        timeView.setListener(this);

        /* content layer */
        Rect r1 = new Rect();
        r1.left = 0;
        r1.top = 0;
        // Doubled in both directions so the results view, placed one width to the right, still
        // lies inside the layer.
        r1.right = r1.left + getMeasuredWidth() * 2;
        r1.bottom = r1.top + getMeasuredHeight() * 2;
        contentLayer = new FrameLayout(getContext());
        addView(contentLayer);
        contentLayer.setX(r1.left);
        contentLayer.setY(r1.top);
        contentLayer.setLayoutParams(new FrameLayout.LayoutParams(r1.width(), r1.height()));
        contentLayer.measure(View.MeasureSpec.makeMeasureSpec(r1.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(r1.height(), View.MeasureSpec.EXACTLY));

        /* questions view */
        Rect qr = new Rect();
        qr.left = 0;
        // The questions start 5dp below the top bar, and the bottom is the height minus that same
        // offset. At density 3 with a 1920 px height: top = 150 + 15 = 165, bottom = 1755, height
        // = 1590.
        qr.top = topBar.getMeasuredHeight() + DensityUtil.dpToPx(getContext(), 5);
        qr.right = getMeasuredWidth();
        qr.bottom = getMeasuredHeight() - qr.top;

        questionsView = new QzEduTestQuestionsView(getContext(), qr, exercise, this);
        contentLayer.addView(questionsView);
        questionsView.setX(qr.left);
        questionsView.setY(qr.top);
        questionsView.setLayoutParams(new FrameLayout.LayoutParams(qr.width(), qr.height()));
        questionsView.measure(View.MeasureSpec.makeMeasureSpec(qr.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(qr.height(), View.MeasureSpec.EXACTLY));

        // Only the exam kind creates cardView and resultsView, which onSubmit, onCardToggled and
        // onTabSwitched use. surveys and heartTest each add one centred button, and any other kind
        // adds nothing.
        switch (exercise.kind) {
            case exam:
                /* answers card */
                cardBounds = new Rect();
                cardBounds.left = 0;
                // Only a strip about as tall as the card drawable, plus 2dp, is inside the view at
                // first. For example, with height 1920, a 120 px drawable and 2dp = 6: top = 1806.
                // The card is 90% of the height on phones and 85% on tablets, so most of it
                // extends below the visible area.
                cardBounds.top = getMeasuredHeight() - (int) getResources().getDrawable(R.drawable.reading_edu_card_normal).getIntrinsicHeight() + DensityUtil.dpToPx(getContext(), 2);
                cardBounds.right = cardBounds.left + this.getMeasuredWidth();

                if (!FileUtils.isTabletDevice(getContext())) {
                    cardBounds.bottom = cardBounds.top + (int) (this.getMeasuredHeight() * 0.9);
                } else {
                    cardBounds.bottom = cardBounds.top + (int) (this.getMeasuredHeight() * 0.85);
                }
                cardView = new QzEduTestAnswersCardView(getContext(), cardBounds, exercise);
                contentLayer.addView(cardView);
                cardView.setListener(this);
                cardView.setX(cardBounds.left);
                cardView.setY(cardBounds.top);
                cardView.setLayoutParams(new FrameLayout.LayoutParams(cardBounds.width(), cardBounds.height()));
                cardView.measure(View.MeasureSpec.makeMeasureSpec(cardBounds.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(cardBounds.height(), View.MeasureSpec.EXACTLY));

                /* result view */
                resultsBounds = new Rect();
                // One full width to the right, i.e. just past the visible area within the doubled
                // content layer. It stays invisible until onSubmit.
                resultsBounds.left = bounds.width();
                resultsBounds.top = 0;
                resultsBounds.right = resultsBounds.left + bounds.width();
                resultsBounds.bottom = resultsBounds.top + bounds.height();
                resultsView = new QzEduTestResultsView(getContext(), resultsBounds, exercise, this);
                contentLayer.addView(resultsView);
                resultsView.setX(resultsBounds.left);
                resultsView.setY(resultsBounds.top);
                resultsView.setLayoutParams(new FrameLayout.LayoutParams(resultsBounds.width(), resultsBounds.height()));
                resultsView.measure(View.MeasureSpec.makeMeasureSpec(resultsBounds.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(resultsBounds.height(), View.MeasureSpec.EXACTLY));
                resultsView.setVisibility(View.INVISIBLE);
                scrollCount = 0;
                break;
            case surveys:
                surveysButton = new ImageButton(getContext());
                Rect surveysBt = new Rect();
                // The button is 150dp by 46dp, centred horizontally, with its top 56dp above the
                // bottom, leaving a 10dp gap. At density 2 and width 720: left = 360 - 150 = 210,
                // right = 510.
                surveysBt.left = getMeasuredWidth() / 2 - DensityUtil.dpToPx(getContext(), 75);
                surveysBt.top = getMeasuredHeight() + DensityUtil.dpToPx(getContext(), -56);
                surveysBt.right = surveysBt.left + DensityUtil.dpToPx(getContext(), 150);
                surveysBt.bottom = surveysBt.top + DensityUtil.dpToPx(getContext(), 46);
                surveysButton.setX(surveysBt.left);
                surveysButton.setY(surveysBt.top);
                surveysButton.setLayoutParams(new FrameLayout.LayoutParams(surveysBt.width(), surveysBt.height()));
                surveysButton.measure(View.MeasureSpec.makeMeasureSpec(surveysBt.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(surveysBt.height(), View.MeasureSpec.EXACTLY));
                surveysButton.setImageResource(R.drawable.reading_edu_result_surveys);
                surveysButton.setOnTouchListener(this);
                // Added to this view rather than the content layer. Neither result button gets a
                // tag, so onTouch returns false for them.
                this.addView(surveysButton);
                break;
            case heartTest:
                heartTestButton = new ImageButton(getContext());
                addView(heartTestButton);
                Rect heartBounds = new Rect();
                heartBounds.left = getMeasuredWidth() / 2 - DensityUtil.dpToPx(getContext(), 75);
                heartBounds.top = getMeasuredHeight() + DensityUtil.dpToPx(getContext(), -56);
                heartBounds.right = heartBounds.left + DensityUtil.dpToPx(getContext(), 150);
                heartBounds.bottom = heartBounds.top + DensityUtil.dpToPx(getContext(), 46);
                heartTestButton.setX(heartBounds.left);
                heartTestButton.setY(heartBounds.top);
                heartTestButton.setLayoutParams(new FrameLayout.LayoutParams(heartBounds.width(), heartBounds.height()));
                heartTestButton.measure(View.MeasureSpec.makeMeasureSpec(heartBounds.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(heartBounds.height(), View.MeasureSpec.EXACTLY));
                heartTestButton.setImageResource(R.drawable.reading_edu_result_hearttest);
                heartTestButton.setOnTouchListener(this);
                break;
            default:
                break;
        }
    }

    public void setCallback(BrowserCallback callback) {
        this.callback = callback;
    }

    public void openBook() {
        readingFeature.getReaderView().runOnReady((Runnable)null);
    }

    public void openMenu() {
        readingFeature.activate();
    }

    /**
     * The bookmark is toggled first, because the icon choice that follows reads the page marks
     * after the change.
     */
    public void toggleMark() {
        readingFeature.toggleBookmark();
        setMarkImage(R.drawable.reading_edu_top_mark, R.drawable.general__shared__share_mark);
    }

    private ImageView markButton;
    private ImageView fontButton;
    private ImageView bookButton;
    private ImageView menuButton;

    /**
     * Shows the general share mark drawable when at least one page mark exists and the reading edu
     * top mark otherwise. This is the same mapping toggleMark applies through setMarkImage.
     */
    private void getFontState() {
        int greenId = R.drawable.general__shared__share_mark;
        int blueId = R.drawable.reading_edu_top_mark;
        if (readingFeature.getPageMarks().size() > 0) {
            markButton.setImageResource(greenId);
        } else {
            markButton.setImageResource(blueId);
        }
    }

    /**
     * Shows the second resource when any page mark exists and the first when there are none.
     */
    private void setMarkImage(int resIdRed, int resIdWhite) {
        if (readingFeature.getPageMarks().size() > 0) {
            markButton.setImageResource(resIdWhite);
        } else {
            markButton.setImageResource(resIdRed);
        }
    }

    public void openFontSettings() {
        readingFeature.onReadingStart();
    }

    /**
     * Counts every question except those that are both Wiresplice and of input kind, together with
     * how many of them are answered, and shows a dialog that cannot be cancelled. For example,
     * pages of 3 and 2 questions with one Wiresplice input and 2 answered report 2 of 4.
     */
    @Override
    public void onPaused() {
        int count = 0;
        int left = 0;
        for (Page page : exercise.pages) {
            Iterator<Question> it = page.questions.iterator();
            while (it.hasNext()) {
                Question question = it.next();
                if (question.type == Question.QuestionType.Wiresplice
                        && question.inputKind == Question.InputKind.input) {
                    continue;
                }
                ++count;
                if (question.isAnswered()) {
                    // Despite its name, left counts answered questions.
                    ++left;
                }
            }
        }
        int answered = left;

        NonCancelableDialog dialog = new NonCancelableDialog(getContext());
        dialog.setMessage("休息一下\n"+ String.format("已做%d道题,共有%d道题", answered, count));
        dialog.setPositiveButton("继续答题");
        dialog.setListener(new ActionDialog.ButtonListener() {
            @Override
            public void onConfirm() {
                // Confirming restarts the timer; cancel does nothing.
                timeView.start();
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
    }

    /**
     * Switches to results. layoutViews runs only on the first submit, while reportView is still
     * null, and it precedes refresh. The elapsed timer time is stored in the results view's mode
     * before refresh. The answering views are then hidden and the results view is shown, with its
     * translationX animated to 0 over 200 ms from whatever value it holds.
     */
    @Override
    public void onSubmit() {
        cardView.collapseCard();
        if (resultsView.reportView == null) {
            resultsView.layoutViews(resultsBounds, exercise, this);
        }

        timeView.pause();
        resultsView.mode = timeView.getTime();
        resultsView.refresh();

        questionsView.enable();

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(resultsView, "translationX", 0);
        objectAnimator.setDuration(200);
        objectAnimator.start();

        topBar.setVisibility(View.INVISIBLE);
        questionsView.setVisibility(View.INVISIBLE);

        resultsView.setVisibility(View.VISIBLE);
        cardView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCardToggled(boolean open) {
        if (open) {
            questionsView.enable();
            --scrollCount;
        } else {
            questionsView.disable();
            ++scrollCount;
        }
    }

    @Override
    public void onCellSelected(String key) {
        // A null key is ignored; any other key scrolls the questions view to that question and
        // enables it.
        if (key == null)
            return;
        questionsView.scrollToQuestion(key);
        questionsView.enable();
    }

    @Override
    public void onTabSwitched(boolean results) {
        if (results) {
            questionsView.reload();
            timeView.resetTime();
        } else {
            questionsView.redrawCells();
        }
        timeView.start();
        int width = getMeasuredWidth();

        // The layer slides in from one full width to the left over 200 ms; for example, with a
        // 1080 px width it starts at -1080.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(contentLayer, "translationX", -width, 0);
        objectAnimator.setDuration(200);
        objectAnimator.start();

        topBar.setVisibility(View.VISIBLE);
        questionsView.setVisibility(View.VISIBLE);

        resultsView.setVisibility(View.INVISIBLE);
        cardView.setVisibility(View.VISIBLE);

    }

    @Override
    public Bitmap getBitmap(int w, int h, Rect r, int ix) {
        return callback == null ? null :
                callback.getBitmap(w, h, r, ix, exercise.totalScore);
    }

    @Override
    public void requestRefresh() {
        timeView.start();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if ("bookbtn".equals(v.getTag())) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                bookButton.setBackgroundColor(Color.GRAY);
                return true;
            } else if (MotionEvent.ACTION_UP == event.getAction()) {
                bookButton.setBackgroundColor(Color.WHITE);
                this.openBook();
                return true;
            } else if (MotionEvent.ACTION_CANCEL == event.getAction()) {
                bookButton.setBackgroundColor(Color.WHITE);
            }
        } else if ("commitbtn".equals(v.getTag())) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                return true;
            } else if (MotionEvent.ACTION_UP == event.getAction()) {

                return true;
            }
        } else if ("fontbtn".equals(v.getTag())) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                fontButton.setBackgroundColor(Color.GRAY);
                return true;
            } else if (MotionEvent.ACTION_UP == event.getAction()) {

                fontButton.setBackgroundColor(Color.WHITE);
                this.openFontSettings();
                return true;
            } else if (MotionEvent.ACTION_CANCEL == event.getAction()) {
                fontButton.setBackgroundColor(Color.WHITE);
            }
        } else if ("markbtn".equals(v.getTag())) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                markButton.setBackgroundColor(Color.GRAY);
                return true;
            } else if (MotionEvent.ACTION_UP == event.getAction()) {

                markButton.setBackgroundColor(Color.WHITE);
                this.toggleMark();
                return true;
            } else if (MotionEvent.ACTION_CANCEL == event.getAction()) {
                markButton.setBackgroundColor(Color.WHITE);
            }
        } else if ("menubtn".equals(v.getTag())) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                menuButton.setBackgroundColor(Color.GRAY);
                return true;
            } else if (MotionEvent.ACTION_UP == event.getAction()) {

                menuButton.setBackgroundColor(Color.WHITE);
                this.openMenu();
                return true;
            } else if (MotionEvent.ACTION_CANCEL == event.getAction()) {
                menuButton.setBackgroundColor(Color.WHITE);
            }
        } else if ("resultbtn".equals(v.getTag())) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                return true;
            } else if (MotionEvent.ACTION_UP == event.getAction()) {

                return true;
            }
        } else if ("topview".equals(v.getTag())) {

            // Every event that reaches the top bar itself is consumed, so it is not passed to
            // views beneath it.
            return true;
        }
        return false;
    }

    /**
     * Each step checks for null, so release may run before setupLayout or twice. The exercise is
     * recycled and cleared before garbage collection is requested.
     */
    public void release() {
        if(questionsView!=null) {
            questionsView.release();
        }
        if(timeView!=null) {
            timeView.pause();
        }
        if(exercise!=null) {
            exercise.recycle();
            exercise = null;
            System.gc();
        }
    }

    /**
     * Does nothing until setupLayout has created the timer; the flag is passed to the timer as its
     * paused state.
     */
    public void setTimerPaused(boolean visible) {
        if(timeView!=null) {
            timeView.setPaused(visible);
        }
    }

    @Override
    public Bitmap getBitmap(int typeId, int width, String key, int height,
                             Rect range, String rand) {
        return callback.loadBitmap(typeId, width, key, height, range, rand);
    }

    @Override
    public ArrayList<Bitmap> getBitmaps(int typeId, int width, String key,
                                         int height, Rect range, String rand) {
        return callback.loadBitmaps(typeId, width, key, height, range, rand);
    }
}
