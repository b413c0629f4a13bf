// Stand-in for the com.syteria kernel (native renderer): one laid-out page of a chapter.
package com.syteria.kernel.epublib;

import com.syteria.kernel.QzAnimationCellInfo;
import com.syteria.kernel.QzAudioInfo;
import com.syteria.kernel.QzBox;
import com.syteria.kernel.QzChapterAudioInfo;
import com.syteria.kernel.QzFlowPosition;
import com.syteria.kernel.QzFlowRenderOption;
import com.syteria.kernel.QzParaInfo;
import com.syteria.kernel.QzPos;
import com.syteria.kernel.QzVideoInfo;

public class QzePage {
    QzeBook book;

    public boolean isEnable() { return true; }

    public void render(QzFlowRenderOption option) {}

    void renderTitle(String text, QzFlowRenderOption option) {}

    public void buildPageElements() {}

    public boolean checkPageElements() { return true; }

    public void setInvisible(int objType) {}

    public boolean getElementAtTopPage() { return false; }

    public boolean judgeExercisePage() { return false; }

    public void getBeginPosition(QzFlowPosition out) {}

    public void getEndPosition(QzFlowPosition out) {}

    public String getTextContent() { return ""; }

    public String getTextContentOfRange(QzFlowPosition start, QzFlowPosition end) { return ""; }

    public QzBox[] getTextRects(QzFlowPosition start, QzFlowPosition end) { return new QzBox[0]; }

    public QzFlowPosition[] getSelectionRange(QzPos start, QzPos end) { return new QzFlowPosition[0]; }

    public QzFlowPosition[] hitTestTextRangeByMode(QzPos pos, int mode) { return new QzFlowPosition[0]; }

    public QzeHitTestInfo hitTestObject(QzPos pos) { return null; }

    public QzeLinkInfo hitTestLink(QzPos pos) { return null; }

    public QzeInnerLinkInfo hitTestInnerLink(QzPos pos) { return null; }

    public QzeChapterLinkInfo hitTestChapterLink(QzPos pos) { return null; }

    public QzAudioInfo hitTestAudio(QzPos pos) { return null; }

    public QzeHitTestInfo[] getInteractiveImages() { return new QzeHitTestInfo[0]; }

    public QzeFootnoteInfo[] getFootnotes() { return new QzeFootnoteInfo[0]; }

    public QzeGallery[] getGalleries() { return new QzeGallery[0]; }

    public QzeSequential[] getSequentials() { return new QzeSequential[0]; }

    public QzeSequential[] getPanoramas() { return new QzeSequential[0]; }

    public QzeMultiCallout[] getMultiCallouts() { return new QzeMultiCallout[0]; }

    public QzeExercise[] getExercises() { return new QzeExercise[0]; }

    public QzVideoInfo[] getPageVideoInfo() { return new QzVideoInfo[0]; }

    public QzChapterAudioInfo[] getPageAudioInfo() { return new QzChapterAudioInfo[0]; }

    public QzParaInfo getParaInfo(int paragraph) { return null; }

    public int getAnimationCount() { return 0; }

    public QzAnimationCellInfo[] getAnimationInfo(int index) { return new QzAnimationCellInfo[0]; }

    public int getGifImageCount() { return 0; }

    public QzeHitTestInfo getGifImage(int index) { return null; }

    public QzeHitTestInfo getGifBackGroundImage() { return null; }

    public QzeHitTestInfo getBackGroundImage() { return null; }

    public int getCodeBlockCount() { return 0; }

    public QzeHitTestInfo getCodeBlockObject(int index) { return null; }

    public QzBox getFrameBoxOnPage(int frame) { return new QzBox(); }

    public long getGlobalFrameIndex() { return 0; }
}
