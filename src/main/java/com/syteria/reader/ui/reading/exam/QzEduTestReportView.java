/*
 * Builds an exam report screen: a row of three ring indicators with captions (correct count,
 * accuracy, score), a separator, an answer-card headline, and below it one grid of small answer
 * cells for each run of same-type question pages. layout must be called first. It sizes every
 * child by hand with exact measure specs and absolute X/Y positions, then fills titleViews and
 * cellRows in parallel so that section N's title and its cells share list index N-1. refreshScore
 * later walks the exercise pages again using the same grouping rules, which is what lets it reach
 * each page's cells by position to count correct answers and update the rings.
 */
package com.syteria.reader.ui.reading.exam;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.core.ui.DensityUtil;
import com.syteria.model.Point2;
import com.syteria.reader.FileUtils;
import com.syteria.reader.domain.exam.Exercise;
import com.syteria.reader.domain.exam.Page;
import com.syteria.reader.domain.exam.Question;
import com.syteria.reader.domain.exam.Question.InputKind;
import com.syteria.reader.domain.exam.Question.QuestionType;
import com.syteria.reader.ui.reading.ReadingFeature;
import com.syteria.reader.ui.reading.exam.base.VerticalView;

import java.util.ArrayList;

public class QzEduTestReportView extends FrameLayout {
    /**
     * Vertical container that holds answerCardContainer; its layout params are grown at the end of
     * layoutAnswerCards when the cell grids run past the container height.
     */
    public VerticalView contentView;
    private FrameLayout answerCardContainer;
    private FrameLayout answerSheetLayout;
    private FrameLayout statisticsLayout;
    private FrameLayout separatorLayout;
    public QzEduTestReportCircularView questionCountView;
    public QzEduTestReportCircularView accuracyView;
    public QzEduTestReportCircularView scoreView;
    private TextView countLabel;
    private TextView accuracyLabel;
    private TextView timeLabel;
    /**
     * Shown as-is by refreshScore on scoreView; nothing in this class computes it, so it must be
     * set before refreshScore runs.
     */
    public int totalScore;
    /**
     * One inner list per section, at the same index as its title in titleViews; each list holds
     * that section's cells in page and question order.
     */
    private ArrayList<ArrayList<QzEduTestAnswersCardCell>> cellRows;
    private ReadingFeature readingFeature;
    /**
     * Section title views, in the order addSectionTitle creates them.
     */
    private ArrayList<RelativeLayout> titleViews;
    /**
     * Set by layout and read again by refreshScore.
     */
    public Exercise exercise;

    /**
     * Looks up the ReadingFeature component through the host context; its isWideLayout flag picks
     * between the two tablet spacings for the statistics rings.
     */
    public QzEduTestReportView(Context context) {
        super(context);
        ComponentHost bindService = ManagedContextWrapper.findHostContext(context);
        readingFeature = bindService.getComponent(ReadingFeature.class);
    }

    /**
     * Builds the whole report in one pass, so it should be called once on a fresh view; calling it
     * again would add a second content tree. Each child is given exact measured sizes before the
     * next one is positioned, because later rectangles are derived from earlier measured widths
     * and heights rather than from a layout pass.
     */
    public void layout(Rect bounds, Exercise exercise) {
        // 1073741824 is MeasureSpec.EXACTLY, used throughout, so this view and its children report
        // exactly the sizes given here.
        measure(MeasureSpec.makeMeasureSpec(bounds.width(), 1073741824), MeasureSpec.makeMeasureSpec(bounds.height(), 1073741824));
        this.exercise = exercise;

        contentView = new VerticalView(getContext(), null);
        addView(contentView);
        contentView.setBackgroundColor(Color.TRANSPARENT);

        contentView.setX(0);
        contentView.setY(0);
        contentView.setLayoutParams(new LayoutParams(-1, -2));
        contentView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), 1073741824), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), 1073741824));
        answerCardContainer = new FrameLayout(getContext());
        contentView.addView(answerCardContainer);
        Rect anchor = new Rect();
        if (FileUtils.isTabletDevice(getContext())) {
            anchor.left = DensityUtil.dpToPx(getContext(), 19.0f);
            anchor.top = DensityUtil.dpToPx(getContext(), 4.0f);
            anchor.right = anchor.left + contentView.getMeasuredWidth() - DensityUtil.dpToPx(getContext(), 38.0f);
            anchor.bottom = (anchor.top + contentView.getMeasuredHeight()) - DensityUtil.dpToPx(getContext(), 15.0f);
            anchor.bottom -= DensityUtil.dpToPx(getContext(), 4.0f);
        } else {
            anchor.left = DensityUtil.dpToPx(getContext(), 15.0f);
            anchor.top = DensityUtil.dpToPx(getContext(), 4.0f);
            anchor.right = anchor.left + contentView.getMeasuredWidth() - DensityUtil.dpToPx(getContext(), 30.0f);
            anchor.bottom = (anchor.top + contentView.getMeasuredHeight()) - DensityUtil.dpToPx(getContext(), 15.0f);
            anchor.bottom -= DensityUtil.dpToPx(getContext(), 4.0f);
        }
        answerCardContainer.setX(0);
        answerCardContainer.setY(0);
        answerCardContainer.setLayoutParams(new LayoutParams(-1, -2));
        answerCardContainer.measure(MeasureSpec.makeMeasureSpec(contentView.getMeasuredWidth(), 1073741824), MeasureSpec.makeMeasureSpec(contentView.getMeasuredHeight(), 1073741824));
        statisticsLayout = new FrameLayout(getContext());
        // Gap that splits the spare width evenly around three 120dp rings: at density 1 with an
        // 800px container, (800 - 360) / 4 = 110, so the rings start at 110, 340 and 570 and leave
        // 110px after the last one.
        int intervalWidth = (answerCardContainer.getMeasuredWidth() - (DensityUtil.dpToPx(getContext(), 120.0f) * 3)) / 4;

        Rect leftRect = new Rect();
        // On tablets the ring is 120dp square; in wide layouts it follows the equal-gap spacing,
        // otherwise it is anchored 60dp from the left edge.
        if (FileUtils.isTabletDevice(getContext())) {
            if (readingFeature.isWideLayout()) {
                leftRect.left = intervalWidth;
                leftRect.top = DensityUtil.dpToPx(getContext(), 18.0f);
                leftRect.right = leftRect.left + DensityUtil.dpToPx(getContext(), 120.0f);
                leftRect.bottom = leftRect.top + DensityUtil.dpToPx(getContext(), 120.0f);
            } else {
                leftRect.left = DensityUtil.dpToPx(getContext(), 60.0f);
                leftRect.top = DensityUtil.dpToPx(getContext(), 18.0f);
                leftRect.right = leftRect.left + DensityUtil.dpToPx(getContext(), 120.0f);
                leftRect.bottom = leftRect.top + DensityUtil.dpToPx(getContext(), 120.0f);
            }
        } else {
            // On phones the left offset is 60 pixels, not dp, and the ring is 80dp square; the
            // middle and right offsets below use the same raw 60 and 120.
            leftRect.left = 60;
            leftRect.top = DensityUtil.dpToPx(getContext(), 18.0f);
            leftRect.right = leftRect.left + DensityUtil.dpToPx(getContext(), 80.0f);
            leftRect.bottom = leftRect.top + DensityUtil.dpToPx(getContext(), 80.0f);
        }

        questionCountView = new QzEduTestReportCircularView(getContext());
        statisticsLayout.addView(questionCountView);
        questionCountView.setX(leftRect.left);
        questionCountView.setY(leftRect.top);
        questionCountView.setLayoutParams(new LayoutParams(leftRect.width(), leftRect.height()));
        questionCountView.measure(MeasureSpec.makeMeasureSpec(leftRect.width(), 1073741824), MeasureSpec.makeMeasureSpec(leftRect.height(), 1073741824));
        // The ring is handed its own rectangle, its two colors and a 15dp value that setup
        // receives along with them.
        questionCountView.setup(leftRect, Color.argb(1, 236, 236, 236), Color.argb(1, 127, 210, 254), DensityUtil.dpToPx(getContext(), 15.0f));
        questionCountView.percentText.setText("0");
        questionCountView.unitText.setText("题");
        Rect middleRect = new Rect();
        if (FileUtils.isTabletDevice(getContext())) {
            if (readingFeature.isWideLayout()) {
                middleRect.left = questionCountView.getMeasuredWidth() + (intervalWidth * 2);
                middleRect.top = DensityUtil.dpToPx(getContext(), 18.0f);
                middleRect.right = middleRect.left + DensityUtil.dpToPx(getContext(), 120.0f);
                middleRect.bottom = middleRect.top + DensityUtil.dpToPx(getContext(), 120.0f);
            } else {
                // Reduces to (W - w) / 2, which centers the middle ring, where W is the container
                // width and w is the first ring's measured width. With W = 800 and w = 120 that is
                // 120 + 60 + (800 - 360 - 120) / 2 = 340.
                middleRect.left = ((int) (((double) (questionCountView.getMeasuredWidth() + DensityUtil.dpToPx(getContext(), 60.0f))) + ((((double) ((answerCardContainer.getMeasuredWidth() - (questionCountView.getMeasuredWidth() * 3)) - (DensityUtil.dpToPx(getContext(), 60.0f) * 2))) / 2.0d))));
                middleRect.top = DensityUtil.dpToPx(getContext(), 18.0f);
                middleRect.right = middleRect.left + DensityUtil.dpToPx(getContext(), 120.0f);
                middleRect.bottom = middleRect.top + DensityUtil.dpToPx(getContext(), 120.0f);
            }
        } else {
            middleRect.left = ((int) (((double) (questionCountView.getMeasuredWidth() + 60)) + ((((double) ((answerCardContainer.getMeasuredWidth() - (questionCountView.getMeasuredWidth() * 3)) - 120)) / 2.0d))));
            middleRect.top = DensityUtil.dpToPx(getContext(), 18.0f);
            middleRect.right = middleRect.left + DensityUtil.dpToPx(getContext(), 80.0f);
            middleRect.bottom = middleRect.top + DensityUtil.dpToPx(getContext(), 80.0f);
        }

        accuracyView = new QzEduTestReportCircularView(getContext());
        accuracyView.setX(middleRect.left);
        accuracyView.setY(middleRect.top);
        accuracyView.setLayoutParams(new LayoutParams(middleRect.width(), middleRect.height()));
        accuracyView.measure(MeasureSpec.makeMeasureSpec(middleRect.width(), 1073741824), MeasureSpec.makeMeasureSpec(middleRect.height(), 1073741824));

        statisticsLayout.addView(accuracyView);
        accuracyView.setup(middleRect, Color.argb(1, 236, 236, 236), Color.argb(1, 127, 210, 254), DensityUtil.dpToPx(getContext(), 15.0f));
        accuracyView.percentText.setText("0");
        accuracyView.unitText.setText("%");
        Rect rightRect = new Rect();
        if (FileUtils.isTabletDevice(getContext())) {
            if (readingFeature.isWideLayout()) {
                rightRect.left = (questionCountView.getMeasuredWidth() * 2) + (intervalWidth * 3);
                rightRect.top = DensityUtil.dpToPx(getContext(), 18.0f);
                rightRect.right = rightRect.left + DensityUtil.dpToPx(getContext(), 120.0f);
                rightRect.bottom = rightRect.top + DensityUtil.dpToPx(getContext(), 120.0f);
            } else {
                // The *2 and /2.0 cancel, leaving W - w - 60dp, so the right ring ends 60dp from
                // the right edge and mirrors the left one. With W = 800, w = 120 at density 1 this
                // gives 620.
                rightRect.left = (questionCountView.getMeasuredWidth() * 2) + ((int) (((((double) (((answerCardContainer.getMeasuredWidth() - (questionCountView.getMeasuredWidth() * 3)) - (DensityUtil.dpToPx(getContext(), 60.0f) * 2)) * 2)) / 2.0d) + ((double) DensityUtil.dpToPx(getContext(), 60.0f)))));
                rightRect.top = DensityUtil.dpToPx(getContext(), 18.0f);
                rightRect.right = rightRect.left + DensityUtil.dpToPx(getContext(), 120.0f);
                rightRect.bottom = rightRect.top + DensityUtil.dpToPx(getContext(), 120.0f);
            }
        } else {
            // Same mirror formula as on tablets but with raw pixels, giving W - w - 60.
            rightRect.left = (questionCountView.getMeasuredWidth() * 2) + ((int) (((((double) (((answerCardContainer.getMeasuredWidth() - (questionCountView.getMeasuredWidth() * 3)) - 120) * 2)) / 2.0d) + ((double) 60))));
            rightRect.top = DensityUtil.dpToPx(getContext(), 18.0f);
            rightRect.right = rightRect.left + DensityUtil.dpToPx(getContext(), 80.0f);
            rightRect.bottom = rightRect.top + DensityUtil.dpToPx(getContext(), 80.0f);
        }

        scoreView = new QzEduTestReportCircularView(getContext());
        scoreView.setX(rightRect.left);
        scoreView.setY(rightRect.top);
        scoreView.setLayoutParams(new LayoutParams(rightRect.width(), rightRect.height()));
        scoreView.measure(MeasureSpec.makeMeasureSpec(rightRect.width(), 1073741824), MeasureSpec.makeMeasureSpec(rightRect.height(), 1073741824));
        statisticsLayout.addView(scoreView);
        scoreView.setup(rightRect, Color.argb(1, 236, 236, 236), Color.argb(1, 82, 135, 137), DensityUtil.dpToPx(getContext(), 15.0f));

        scoreView.percentText.setText("0");
        scoreView.unitText.setText("分");
        // Each caption takes its circle's measured width and a fixed 60dp height, and its top is
        // offset by the circle's measured height.
        Rect leftOffsetRect = new Rect();
        leftOffsetRect.left = questionCountView.getLeft();
        leftOffsetRect.top = questionCountView.getTop();
        leftOffsetRect.top += questionCountView.getMeasuredHeight();
        leftOffsetRect.right = leftOffsetRect.left + questionCountView.getMeasuredWidth();
        leftOffsetRect.bottom = leftOffsetRect.top + DensityUtil.dpToPx(getContext(), 60.0f);
        countLabel = new TextView(getContext());
        countLabel.setX(leftOffsetRect.left);
        countLabel.setY(leftOffsetRect.top);
        countLabel.setLayoutParams(new LayoutParams(leftOffsetRect.width(), leftOffsetRect.height()));
        countLabel.measure(MeasureSpec.makeMeasureSpec(leftOffsetRect.width(), 1073741824), MeasureSpec.makeMeasureSpec(leftOffsetRect.height(), 1073741824));
        statisticsLayout.addView(countLabel);
        countLabel.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        // 17 is Gravity.CENTER, which centers the caption both ways inside its 60dp box.
        countLabel.setGravity(17);
        countLabel.setText("答对总数");
        countLabel.setTextColor(Color.DKGRAY);
        countLabel.setBackgroundColor(Color.TRANSPARENT);
        Rect middleOffsetRect = new Rect();
        middleOffsetRect.left = accuracyView.getLeft();
        middleOffsetRect.top = accuracyView.getTop();
        middleOffsetRect.top += accuracyView.getMeasuredHeight();
        middleOffsetRect.right = middleOffsetRect.left + accuracyView.getMeasuredWidth();
        middleOffsetRect.bottom = middleOffsetRect.top + DensityUtil.dpToPx(getContext(), 60.0f);
        accuracyLabel = new TextView(getContext());
        accuracyLabel.setX(middleOffsetRect.left);
        accuracyLabel.setY(middleOffsetRect.top);
        accuracyLabel.setLayoutParams(new LayoutParams(middleOffsetRect.width(), middleOffsetRect.height()));
        accuracyLabel.measure(MeasureSpec.makeMeasureSpec(middleOffsetRect.width(), 1073741824), MeasureSpec.makeMeasureSpec(middleOffsetRect.height(), 1073741824));
        accuracyLabel.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        accuracyLabel.setGravity(17);
        accuracyLabel.setText("正确率");
        accuracyLabel.setTextColor(Color.DKGRAY);
        accuracyLabel.setBackgroundColor(Color.TRANSPARENT);
        statisticsLayout.addView(accuracyLabel);
        Rect rightOffsetRect = new Rect();
        rightOffsetRect.left = scoreView.getLeft();
        rightOffsetRect.top = scoreView.getTop();
        rightOffsetRect.top += scoreView.getMeasuredHeight();
        rightOffsetRect.right = rightOffsetRect.left + scoreView.getMeasuredWidth();
        rightOffsetRect.bottom = rightOffsetRect.top + DensityUtil.dpToPx(getContext(), 60.0f);
        timeLabel = new TextView(getContext());
        statisticsLayout.addView(timeLabel);
        timeLabel.setX(rightOffsetRect.left);
        timeLabel.setY(rightOffsetRect.top);
        timeLabel.setLayoutParams(new LayoutParams(rightOffsetRect.width(), rightOffsetRect.height()));
        timeLabel.measure(MeasureSpec.makeMeasureSpec(rightOffsetRect.width(), 1073741824), MeasureSpec.makeMeasureSpec(rightOffsetRect.height(), 1073741824));
        timeLabel.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        timeLabel.setGravity(17);
        timeLabel.setText("答题时间");
        timeLabel.setTextColor(Color.DKGRAY);
        timeLabel.setBackgroundColor(Color.TRANSPARENT);

        // The statistics panel spans the full container width and reaches down to the bottom of
        // timeLabel; every later vertical position (separator, headline, first section) is
        // measured from that same edge.
        Rect rect2 = new Rect(0, 0, answerCardContainer.getMeasuredWidth(), ((int) timeLabel.getY()) + timeLabel.getMeasuredHeight());
        statisticsLayout.setBackgroundResource(R.drawable.iv_exam_report_answercard_background_statistics);
        statisticsLayout.setX(rect2.left);
        statisticsLayout.setY(rect2.top);
        Log.i("View", "showImageView1:width:" + rect2.width() + "-----height:" + rect2.height());
        statisticsLayout.setLayoutParams(new LayoutParams(rect2.width(), rect2.height()));
        statisticsLayout.measure(MeasureSpec.makeMeasureSpec(rect2.width(), 1073741824), MeasureSpec.makeMeasureSpec(rect2.height(), 1073741824));
        // A 10dp band directly under the statistics panel.
        Rect rect3 = new Rect();
        rect3.left = 0;
        rect3.top = ((int) timeLabel.getY()) + timeLabel.getMeasuredHeight();
        rect3.right = answerCardContainer.getMeasuredWidth();
        rect3.bottom = rect3.top + DensityUtil.dpToPx(getContext(), 10.0f);
        separatorLayout = new FrameLayout(getContext());
        separatorLayout.setX(rect3.left);
        separatorLayout.setY(rect3.top);
        separatorLayout.setLayoutParams(new LayoutParams(rect3.width(), rect3.height()));
        separatorLayout.measure(MeasureSpec.makeMeasureSpec(rect3.width(), 1073741824), MeasureSpec.makeMeasureSpec(rect3.height(), 1073741824));
        separatorLayout.setBackgroundColor(Color.parseColor("#FFFBF7"));

        answerSheetLayout = new FrameLayout(getContext());
        // The answer sheet background starts under the separator and runs to the container's
        // measured bottom; layoutAnswerCards resizes it if the cells need more height.
        Rect rect4 = new Rect(0, rect3.bottom, answerCardContainer.getMeasuredWidth(), answerCardContainer.getMeasuredHeight());
        answerSheetLayout.setBackgroundResource(R.drawable.iv_exam_report_answercard_background_answer_sheet);
        answerSheetLayout.setX(rect4.left);
        answerSheetLayout.setY(rect4.top);
        answerSheetLayout.setLayoutParams(new LayoutParams(rect4.width(), rect4.height()));
        answerSheetLayout.measure(MeasureSpec.makeMeasureSpec(rect4.width(), 1073741824), MeasureSpec.makeMeasureSpec(rect2.height(), 1073741824));
        // Index 0 puts the statistics panel behind every other child of the container, including
        // the cells and section titles added later.
        answerCardContainer.addView(statisticsLayout, 0);
        answerCardContainer.addView(separatorLayout);
        answerCardContainer.addView(answerSheetLayout);

        Rect headlineRect = new Rect();
        headlineRect.left = 0;
        // Starts at the same height as the separator's bottom (timeLabel bottom plus 10dp) and is
        // 40dp tall.
        headlineRect.top = ((int) timeLabel.getY()) + timeLabel.getMeasuredHeight() + DensityUtil.dpToPx(getContext(), 10.0f);
        headlineRect.right = headlineRect.left + answerCardContainer.getMeasuredWidth();
        headlineRect.bottom = headlineRect.top + DensityUtil.dpToPx(getContext(), 40.0f);
        FrameLayout headlineLayout = new FrameLayout(getContext());
        answerCardContainer.addView(headlineLayout);
        headlineLayout.setX(headlineRect.left);
        headlineLayout.setY(headlineRect.top);
        headlineLayout.setLayoutParams(new LayoutParams(headlineRect.width(), headlineRect.height()));
        headlineLayout.measure(MeasureSpec.makeMeasureSpec(headlineRect.width(), 1073741824), MeasureSpec.makeMeasureSpec(headlineRect.height(), 1073741824));
        headlineLayout.setBackgroundResource(R.drawable.iv_exam_report_answercard_background_headline);
        Rect rect5 = new Rect();
        rect5.left = DensityUtil.dpToPx(getContext(), 10.0f) * 2;
        rect5.top = 0;
        rect5.right = headlineLayout.getMeasuredWidth();
        rect5.bottom = rect5.top + headlineLayout.getMeasuredHeight();
        TextView titleView = new TextView(getContext());
        headlineLayout.addView(titleView);
        titleView.setX(rect5.left);
        titleView.setY(rect5.top);
        // -2 is WRAP_CONTENT and 16 is Gravity.CENTER_VERTICAL.
        titleView.setLayoutParams(new LayoutParams(-2, -2, 16));
        titleView.measure(MeasureSpec.makeMeasureSpec(rect5.width(), 1073741824), MeasureSpec.makeMeasureSpec(rect5.height(), 1073741824));
        titleView.setText("答题卡");
        titleView.setTextSize(20.0f);
        titleView.setTextColor(Color.WHITE);
        // Both lists must exist before the three calls below. addSectionTitles appends one title
        // and one empty cell row per section, setAllAnswersCardCell fills those rows by section
        // index, and layoutAnswerCards reads both, so they must run in this order.
        cellRows = new ArrayList<ArrayList<QzEduTestAnswersCardCell>>();
        titleViews = new ArrayList<RelativeLayout>();
        addSectionTitles(exercise);
        setAllAnswersCardCell(exercise);
        layoutAnswerCards(exercise);
    }

    /**
     * Opens a new section each time a non-Title page has a type different from the last section's
     * type; Title pages are skipped and do not reset the tracked type. Example: pages Single,
     * Single, Title, Multi, Single give sections 1 Single, 2 Multi, 3 Single, and Single, Title,
     * Single gives just one section.
     */
    private void addSectionTitles(Exercise exercise) {
        Question.QuestionType tempType = QuestionType.Title;
        int tempQuestionIndex = 0;
        for (int i = 0; i < exercise.pages.size(); i++) {
            Page page = exercise.pages.get(i);
            if (!(page.type == QuestionType.Title || tempType == page.type)) {
                tempType = page.type;
                tempQuestionIndex++;
                addSectionTitle(tempQuestionIndex, tempType);
            }
        }
    }

    /**
     * Creates the 30dp answer cells and files each one into the cellRows entry of its section.
     * Section boundaries follow exactly the rule in addSectionTitles, which is why index, starting
     * at -1, reaches the row that was created for the same section. subIndex is the number shown
     * on the cell, not a list position.
     */
    private void setAllAnswersCardCell(Exercise exercise) {
        Question.QuestionType type = QuestionType.Title;
        int index = -1;
        int subIndex = 0;
        for (Page page : exercise.pages) {
            if (page.type != QuestionType.Title) {
                if (type != page.type) {
                    type = page.type;
                    index++;
                    subIndex = 0;
                }
                // Wiresplice and Cloze pages number their cells from 1 on every page, while other
                // types keep counting across the pages of their section. Example: two Cloze pages
                // with 3 and 2 questions show 1,2,3 then 1,2.
                if (page.type == QuestionType.Wiresplice || page.type == QuestionType.Cloze) {
                    subIndex = 0;
                }
                for (int i = 0; i < page.questions.size(); i++) {
                    Question question = page.questions.get(i);
                    // wiresplice input entries get no cell of their own
                    if (!(question.type == QuestionType.Wiresplice && question.inputKind == InputKind.input)) {
                        // a run of completion blanks ends the page's cells
                        if (!(i <= 0 || question.type != QuestionType.Completion || page.questions.get(i - 1).type != QuestionType.Completion)) {
                            break;
                        }
                        subIndex++;
                        // Cells are placed at 0,0 for now; layoutAnswerCards sets their real
                        // positions.
                        QzEduTestAnswersCardCell cell = new QzEduTestAnswersCardCell(getContext());
                        answerCardContainer.addView(cell);
                        cell.setX(0);
                        cell.setY(0);
                        cell.setLayoutParams(new LayoutParams(DensityUtil.dpToPx(getContext(), 30.0f), DensityUtil.dpToPx(getContext(), 30.0f)));
                        cell.measure(MeasureSpec.makeMeasureSpec(DensityUtil.dpToPx(getContext(), 30.0f), 1073741824), MeasureSpec.makeMeasureSpec(DensityUtil.dpToPx(getContext(), 30.0f), 1073741824));
                        cell.bindItem(new Rect(0, 0, DensityUtil.dpToPx(getContext(), 30.0f), DensityUtil.dpToPx(getContext(), 30.0f)), page, question);
                        cell.setTitleNumber(subIndex);
                        // The three update calls refresh the cell's state from the bound page and
                        // question as soon as it is created.
                        cell.updateDoneOkState();
                        cell.updateDraft();
                        cell.updateFlag();
                        (cellRows.get(index)).add(cell);
                    }
                }
            }
        }
    }

    /**
     * Stacks the sections downward. Each section places its title, then fills rows of cells left
     * to right, starting a new row when the column count is reached or when a cell's number
     * restarts at 1. Afterwards it stretches the containers if the result is taller than the card
     * area.
     */
    private void layoutAnswerCards(Exercise exercise) {
        TextView labelView = timeLabel;
        // The first section begins 60dp below timeLabel's bottom edge, which is 10dp below the
        // 40dp headline that starts 10dp under the statistics panel.
        int y = ((DensityUtil.dpToPx(getContext(), 20.0f) + ((int) labelView.getY())) + labelView.getMeasuredHeight()) + DensityUtil.dpToPx(getContext(), 40.0f);
        int layoutWidth = answerCardContainer.getMeasuredWidth() - DensityUtil.dpToPx(getContext(), 20.0f);
        int iconWidth = DensityUtil.dpToPx(getContext(), 50.0f);

        // On phones the usable width loses 20dp on both sides, and each column is 40dp (a 30dp
        // cell plus a 10dp gap). Tablets lose 20dp once and use 50dp columns (cell plus a 20dp
        // gap).
        if (!FileUtils.isTabletDevice(getContext())) {
            layoutWidth = answerCardContainer.getMeasuredWidth() - (DensityUtil.dpToPx(getContext(), 20.0f) * 2);
            iconWidth = DensityUtil.dpToPx(getContext(), 40.0f);
        }

        // Cells per row. At density 1, a 360px phone container gives (360 - 40) / 40 = 8 columns,
        // and an 800px tablet one gives (800 - 20) / 50 = 15. A container narrower than one icon
        // width makes this 0, and column % columns then throws ArithmeticException.
        int columns = layoutWidth / iconWidth;
        // Relies on titleViews and cellRows having the same length, since section i reads
        // cellRows.get(i).
        for (int index = 0; index < titleViews.size(); index++) {
            RelativeLayout layout = titleViews.get(index);
            layout.setX(DensityUtil.dpToPx(getContext(), 20.0f) + 15);
            layout.setY(y + 9);
            int titleOffset;
            if (!FileUtils.isTabletDevice(getContext())) {
                titleOffset = layout.getMeasuredHeight() + DensityUtil.dpToPx(getContext(), 10.0f);
            } else {
                titleOffset = layout.getMeasuredHeight() + DensityUtil.dpToPx(getContext(), 20.0f);
            }

            // The first row of cells starts below the title's measured height plus a 10dp gap on
            // phones or a 20dp gap on tablets.
            int rowY = y + titleOffset;
            ArrayList<QzEduTestAnswersCardCell> row = cellRows.get(index);
            int column = 0;
            for (int subIndex = 0; subIndex < row.size(); subIndex++) {
                QzEduTestAnswersCardCell cell = row.get(subIndex);
                int cellX;
                if (!FileUtils.isTabletDevice(getContext())) {
                    // Example on a phone at density 1: the cell in column 3 sits at 20 + (30 + 10)
                    // * 3 = 140.
                    cellX = DensityUtil.dpToPx(getContext(), 20.0f) + ((cell.getMeasuredWidth() + DensityUtil.dpToPx(getContext(), 10.0f)) * (column % columns));
                } else {
                    cellX = DensityUtil.dpToPx(getContext(), 20.0f) + ((cell.getMeasuredWidth() + DensityUtil.dpToPx(getContext(), 20.0f)) * (column % columns));
                }

                // numbering restarts at 1: start a new row
                if (!(subIndex == 0 || cell.getTitleNumber() != 1)) {
                    if (!FileUtils.isTabletDevice(getContext())) {
                        rowY += cell.getMeasuredHeight() + DensityUtil.dpToPx(getContext(), 10.0f);
                    } else {
                        rowY += cell.getMeasuredHeight() + DensityUtil.dpToPx(getContext(), 20.0f);
                    }
                    column = 0;
                }
                cell.setX(cellX);
                cell.setY(rowY);
                column++;
                // After the last column is filled, rowY moves down one cell height plus the gap;
                // column itself keeps counting, and the modulo wraps it. Example with 8 columns:
                // cells 1 to 8 share a row and cell 9 starts the next.
                if (column % columns == 0) {
                    if (!FileUtils.isTabletDevice(getContext())) {
                        rowY += cell.getMeasuredHeight() + DensityUtil.dpToPx(getContext(), 10.0f);
                    } else {
                        rowY += cell.getMeasuredHeight() + DensityUtil.dpToPx(getContext(), 20.0f);
                    }
                }
            }
            // rowY is still the top of the last row here, so the next section starts that row's
            // top plus 40dp on phones or 50dp on tablets, which covers the 30dp cells and leaves a
            // gap.
            if (!FileUtils.isTabletDevice(getContext())) {
                y = rowY + DensityUtil.dpToPx(getContext(), 40.0f);
            } else {
                y = rowY + DensityUtil.dpToPx(getContext(), 50.0f);
            }
        }

        // Runs only when the stacked content ends below the container's measured height. Example:
        // with a 1000px container and y = 1300, contentView's height grows by 300, and the card
        // and sheet heights are set to 1300.
        if (y > answerCardContainer.getMeasuredHeight()) {
            Point2 scroll = new Point2(contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
            scroll.y += y - answerCardContainer.getMeasuredHeight();

            contentView.setLayoutParams(new LayoutParams(scroll.x, scroll.y));
            Rect cardSize = new Rect();
            cardSize.left = (int) answerCardContainer.getX();
            cardSize.top = (int) answerCardContainer.getY();
            cardSize.right = cardSize.left + answerCardContainer.getMeasuredWidth();
            cardSize.bottom = cardSize.top + y;
            answerCardContainer.setX(cardSize.left);
            answerCardContainer.setY(cardSize.top);
            answerCardContainer.setLayoutParams(new LayoutParams(cardSize.width(), cardSize.height()));
            answerCardContainer.measure(MeasureSpec.makeMeasureSpec(contentView.getMeasuredWidth(), 1073741824), MeasureSpec.makeMeasureSpec(contentView.getMeasuredHeight(), 1073741824));
            Rect sheetSize = new Rect();
            sheetSize.left = (int) answerSheetLayout.getX();
            sheetSize.top = (int) answerSheetLayout.getY();
            sheetSize.right = sheetSize.left + answerSheetLayout.getMeasuredWidth();
            sheetSize.bottom = sheetSize.top + y;
            answerSheetLayout.setX(sheetSize.left);
            answerSheetLayout.setY(sheetSize.top);
            answerSheetLayout.setLayoutParams(new LayoutParams(sheetSize.width(), sheetSize.height()));
            answerSheetLayout.measure(MeasureSpec.makeMeasureSpec(contentView.getMeasuredWidth(), 1073741824), MeasureSpec.makeMeasureSpec(sheetSize.height(), 1073741824));
        }
    }

    /**
     * Inflates one section title, chooses its background by question type, and adds a matching
     * empty cell row so that titles and rows stay paired by index. Types without a listed drawable
     * keep the inflated layout's background.
     */
    private void addSectionTitle(int index, QuestionType type) {
        RelativeLayout layout = (RelativeLayout) inflate(getContext(), R.layout.layout_reading_exam_answercard_question_lables, null);
        TextView view = (TextView) layout.findViewById(R.id.tv_reading_exam_answercard_question_lable);
        if (QuestionType.SingleChoice == type) {
            layout.setBackgroundResource(R.drawable.reading_edu_title_singlechoice);
        } else if (QuestionType.MultiChoice == type) {
            layout.setBackgroundResource(R.drawable.reading_edu_title_multichoice);
        } else if (QuestionType.Judgment == type) {
            layout.setBackgroundResource(R.drawable.reading_edu_title_judgment);
        } else if (QuestionType.Cloze == type) {
            layout.setBackgroundResource(R.drawable.reading_edu_title_cloze);
        } else if (QuestionType.Wiresplice == type) {
            layout.setBackgroundResource(R.drawable.reading_edu_title_wiresplice);
        } else if (QuestionType.Completion == type) {
            layout.setBackgroundResource(R.drawable.reading_edu_title_completion);
        }

        String labelText = null;
        // Only sections 1 to 6 get a numeral; a seventh or later section is given null, which
        // TextView shows as empty text.
        switch (index) {
            case 1:
                labelText = "一、";
                break;
            case 2:
                labelText = "二、";
                break;
            case 3:
                labelText = "三、";
                break;
            case 4:
                labelText = "四、";
                break;
            case 5:
                labelText = "五、";
                break;
            case 6:
                labelText = "六、";
                break;
        }
        view.setText(labelText);
        if (!FileUtils.isTabletDevice(getContext())) {
            view.setTextSize(DensityUtil.spToPx(getContext(), 5.0f));
            view.setPadding(DensityUtil.dpToPx(getContext(), 13.0f), 0, 0, 0);
        } else {
            view.setTextSize(DensityUtil.spToPx(getContext(), 9.0f));
            view.setPadding(DensityUtil.dpToPx(getContext(), 17.0f), 0, 0, 0);
        }
        titleViews.add(layout);
        answerCardContainer.addView(layout);
        layout.setLayoutParams(new LayoutParams(-2, -2));
        layout.setX(0.0f);
        // A provisional position; layoutAnswerCards sets the final X and Y.
        layout.setY(DensityUtil.dpToPx(getContext(), (float) ((index * 60) + 9)));
        // Measuring with 0,0 (UNSPECIFIED) gives the title its wrap-content size, which
        // layoutAnswerCards needs in order to read getMeasuredHeight.
        layout.measure(0, 0);
        // Created here, not in setAllAnswersCardCell, so every section has a row even when all of
        // its questions are skipped.
        ArrayList<QzEduTestAnswersCardCell> row = new ArrayList<QzEduTestAnswersCardCell>();
        cellRows.add(row);
    }

    /**
     * Requires layout to have run, because it reads exercise and cellRows and the three rings. It
     * repeats setAllAnswersCardCell's page and question filters so that each counted question
     * lines up with the cell created for it.
     */
    public void refreshScore() {
        int justified = 0;
        QuestionType type = QuestionType.Title;
        int correctCnt = 0;
        float v = 0.0f;
        int index = -1;
        // Unlike the numbering in setAllAnswersCardCell, this is a list position, so it resets
        // only at a section change and never per Wiresplice or Cloze page.
        int subIndex = 0;
        for (Page page : exercise.pages) {
            if (page.type == QuestionType.Title) {
                continue;
            } else {
                if (type != page.type) {
                    type = page.type;
                    index++;
                    subIndex = 0;
                }

                // Each page's score is recomputed as part of the pass, before its cells are
                // checked.
                page.computeScore();
                v += (float) page.computeHeight();
                for (int i = 0; i < page.questions.size(); i++) {
                    Question question = page.questions.get(i);
                    // Same skips as cell creation: wiresplice inputs have no cell, and a second
                    // consecutive Completion question ends the page, so justified counts exactly
                    // the cells.
                    if (!(question.type == QuestionType.Wiresplice && question.inputKind == InputKind.input)) {
                        if (!(i <= 0 || question.type != QuestionType.Completion || page.questions.get(i - 1).type != QuestionType.Completion)) {
                            break;
                        }
                        justified++;
                        // updateDoneOkState both refreshes the cell and reports whether its answer
                        // is correct.
                        if ((cellRows.get(index)).get(subIndex++).updateDoneOkState()) {
                            correctCnt++;
                        }
                    }
                }
            }
        }

        int v1 = v > 0.0f ? 1 : v == 0.0f ? 0 : -1;

        questionCountView.percentText.setText(String.valueOf(correctCnt));
        // The score ring shows totalScore as text, but its arc is not changed here.
        scoreView.percentText.setText(String.valueOf(totalScore));

        // With no cells, 0f / 0f is NaN, and casting NaN to int gives 0 percent. Example: 7
        // correct out of 9 gives 0.777…, and the cast truncates it to 77.
        accuracyView.angle = ((float) correctCnt) / ((float) justified);
        accuracyView.setPercent((int) (accuracyView.angle * 100.0f));
        accuracyView.refresh();
        accuracyView.percentText.setText("" + accuracyView.getPercent());
        // The count ring shows correctCnt as its number but draws the same correct ratio as the
        // accuracy ring for its arc.
        questionCountView.angle = ((float) correctCnt) / ((float) justified);
        questionCountView.setPercent((int) (questionCountView.angle * 100.0f));
        questionCountView.refresh();
    }
}
