// Stand-in for the com.syteria kernel (native renderer): an opened EPUB book.
package com.syteria.kernel.epublib;

import com.syteria.kernel.QzArgbColor;
import com.syteria.kernel.QzBox;
import com.syteria.kernel.QzFlowPosition;
import com.syteria.kernel.QzFlowRenderOption;
import com.syteria.kernel.QzStream;

public class QzeBook {
    private final String path;

    public QzeBook(String path, String tempDir) {
        this.path = path;
    }

    public QzeBook(String path, String tempDir, int pageLength, byte[][] dictionaries, int limit) {
        this(path, tempDir);
    }

    public QzeBook(String path, String tempDir, int pageLength, byte[][] dictionaries, int limit, Object reserved) {
        this(path, tempDir);
    }

    public QzeBook(String path, String[] chapterPairs, String bookPath, String language, String tempDir) {
        this(path, tempDir);
    }

    public boolean isValid() { return false; } // TODO(phase2): open the EPUB

    public void close() {}

    public void prepareParseContent2(long flags) {}

    public void parseContent(QzeParserOption option) {} // TODO(phase2): lay the chapter out

    public void clearAllParsedPages() {}

    public void clearChapterData(long chapter) {}

    public void redirectChapter(String uri, String target) {}

    public long getChapterCount() { return 0; }

    public long getChapterSize(long chapter) { return 0; }

    public long getPageCountOfChapter(long chapter) { return 0; }

    public QzePage getPageOfChapterEx(long chapter, long page) { return null; }

    public long getChapterIndexByUri(String uri) { return -1; }

    public String getChapterId(long chapter) { return ""; }

    public int getChapterType(long chapter) { return 0; }

    public String getChapterTextOfRange(QzFlowPosition start, QzFlowPosition end) { return ""; }

    public long[] getByteOffsetRange(QzFlowPosition start, QzFlowPosition end) { return new long[2]; }

    public QzFlowPosition getFlowPosition(long chapter, String anchor) { return new QzFlowPosition(chapter, 0, 0); }

    public QzFlowPosition[] findTextInBook(QzFlowPosition from, String text, int count) { return new QzFlowPosition[0]; }

    public long getTocRoot() { return 0; }

    public String getBookRevision() { return ""; }

    public int getWritingMode() { return 0; }

    public boolean hasAudioText() { return false; }

    public int getComicsFrameCount() { return 0; }

    public long getChapterIndexOfFrame(int frame) { return 0; }

    public byte[] getFileContent(String name) { return null; }

    public QzStream getBookFileStream(String name) { return null; }

    public void setBodyFontSize(double size) {}

    public void setLineGap(double gap) {}

    public void setLineGapPlus(double gap) {}

    public void setParaSpacing(double spacing) {}

    public void setFirstLineIndent(double indent) {}

    public void setGallerySpaceHeight(int height) {}

    public void setTextColor(QzArgbColor color) {}

    public void resetAllTextColor() {}

    public void renderText(int chapter, int paragraph, QzFlowRenderOption option, QzBox box) {}

    public void renderImage(String name, QzFlowRenderOption option, QzBox box, QzBox clip) {}
}
