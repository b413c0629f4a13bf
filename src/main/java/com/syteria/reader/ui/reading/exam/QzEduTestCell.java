/*
 * A FrameLayout wrapper that creates one QzEduTestCellView on its first bind, reuses it on later
 * binds, and reports attach and detach to an optional CellCallback. bind must precede release and
 * setupTools, since both use cellView.
 */
package com.syteria.reader.ui.reading.exam;

import android.content.Context;
import android.widget.FrameLayout;

import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.domain.exam.Exercise;
import com.syteria.reader.domain.exam.Page;

public class QzEduTestCell extends FrameLayout {

    public interface CellCallback {
        void onCellAttached(QzEduTestCellView cellView);
        void onCellDetached(QzEduTestCellView cellView);
    }

    public QzEduTestCellView cellView;
    public int analyseOffset;

    private CellCallback listener;

    public QzEduTestCell(Context context, CellCallback cb) {
        super(context);
        listener = cb;
    }

    /**
     * The cell view keeps the type given on the first bind; later binds with another type change
     * only analyseOffset, which is 10dp for Analyze and 0 otherwise. The listener is notified
     * after the page is bound and before the tools are attached.
     */
    public void bind(QzEduTestCellView.CellType viewType, Page question, Exercise exercise,
                     QzEduTestCellView.BitmapListener cb) {
        this.measure(0, 0);
        if(cellView == null) {
            cellView = new QzEduTestCellView(getContext(), exercise, viewType);
            addView(cellView);
        }
        if(viewType == QzEduTestCellView.CellType.Analyze) {
            analyseOffset = DensityUtil.dpToPx(getContext(), 10);
        }else {
            analyseOffset = 0;
        }
        cellView.setGetQuestionAndAnalyseBitmapListener(cb);
        cellView.bindQuestion(question);
        if(listener!=null) {
            listener.onCellAttached(cellView);
        }
        this.setupTools();
    }

    /**
     * Only notifies the listener; the cell view stays a child and is reused by the next bind.
     */
    public void release() {
        if(listener!=null) {
            listener.onCellDetached(cellView);
        }
    }

    public void setupTools() {
        cellView.attachTools();
        cellView.layoutTools();
    }
}
