// Stand-in for the com.syteria kernel (native renderer): a gallery of a page: its cells (images
// or videos), thumbnails and titles, with their boxes in page pixels.
package com.syteria.kernel.epublib;

import com.syteria.kernel.QzBox;
import com.syteria.kernel.QzFlowPosition;
import com.syteria.kernel.QzFlowRenderOption;
import com.syteria.kernel.QzPos;
import com.syteria.kernel.QzVideoInfo;

public class QzeGallery {
    QzBox boundary = new QzBox();
    QzBox imageBoundary = new QzBox();
    QzBox imageListBoundary = new QzBox();
    QzBox firstTitleBoundary = new QzBox();
    QzBox secondTitleBoundary = new QzBox();
    QzeHitTestInfo[] cells = new QzeHitTestInfo[0];
    QzVideoInfo[] cellVideos = new QzVideoInfo[0];
    QzeHitTestInfo[] thumbnails = new QzeHitTestInfo[0];
    String[][] titles = new String[0][];
    int thumbnailType;
    int needShadow;
    int slideStatus;
    int activeCell;
    QzFlowPosition begin = new QzFlowPosition();
    QzFlowPosition end = new QzFlowPosition();
    QzePage page;

    public QzBox getBoundary() {
        return boundary;
    }

    public QzBox getImageBoundaryInGallery() {
        return imageBoundary;
    }

    public QzBox getImageListBoundaryInGallery() {
        return imageListBoundary;
    }

    public QzBox getFirstTitleBoundaryInGallery() {
        return firstTitleBoundary;
    }

    public QzBox getSecondTitleBoundaryInGallery() {
        return secondTitleBoundary;
    }

    public int getNeedAddShadow() {
        return needShadow;
    }

    public int getSlideStatus() {
        return slideStatus;
    }

    public int getCellCount() {
        return cells.length;
    }

    /** 2 for an image cell, anything else for a video cell. */
    public int getCellType(int index) {
        return cellVideos[index] != null ? 1 : 2;
    }

    public QzVideoInfo getCellVideoInfo(int index) {
        return cellVideos[index];
    }

    public QzeHitTestInfo[] getInteractiveImages() {
        return cells;
    }

    public int getThumbnailCount() {
        return thumbnails.length;
    }

    public QzeHitTestInfo getThumbnailImageInfo(int index) {
        return thumbnails[index];
    }

    /** 0 left, 1 right, 2 top, 3 bottom. */
    public int getThumbnailType() {
        return thumbnailType;
    }

    /** Each cell has a first and a second title; this counts the titles of the active cell. */
    public int getTitleCount() {
        return titles.length == 0 ? 0 : 2;
    }

    public int getCurActiveCell() {
        return activeCell;
    }

    public void setCurActiveCell(int index) {
        activeCell = index;
    }

    public QzFlowPosition getBeginPosition() {
        return begin;
    }

    public QzFlowPosition getEndPosition() {
        return end;
    }

    public void renderCellFirstTitle(int index, QzFlowRenderOption option) {
        page.renderTitle(titles[index][0], option);
    }

    public void renderCellSecondTitle(int index, QzFlowRenderOption option) {
        page.renderTitle(titles[index][1], option);
    }

    /** The titles are the gallery's text; they are not selectable, so a point selects nothing. */
    public QzFlowPosition[] hitTestTextRange(QzPos pos) {
        return new QzFlowPosition[] {new QzFlowPosition(begin), new QzFlowPosition(begin)};
    }

    public QzFlowPosition[] getSelectionRange(QzPos start, QzPos end) {
        return hitTestTextRange(start);
    }

    public QzBox[] getTextRects(QzFlowPosition start, QzFlowPosition end) {
        return new QzBox[0];
    }

    public void recycle() {
        cells = new QzeHitTestInfo[0];
        thumbnails = new QzeHitTestInfo[0];
    }
}
