// Stand-in for the com.syteria kernel (native renderer): one laid-out page of a chapter: its text
// lines and images in page pixels. It draws itself into the bitmap asked, and answers its
// positions, text, text rects, selections and hit tests (text, images, links).
package com.syteria.kernel.epublib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.syteria.kernel.QzAnimationCellInfo;
import com.syteria.kernel.QzAudioInfo;
import com.syteria.kernel.QzBox;
import com.syteria.kernel.QzChapterAudioInfo;
import com.syteria.kernel.QzConstants;
import com.syteria.kernel.QzFlowPosition;
import com.syteria.kernel.QzFlowRenderOption;
import com.syteria.kernel.QzNative;
import com.syteria.kernel.QzParaInfo;
import com.syteria.kernel.QzPos;
import com.syteria.kernel.QzUtils;
import com.syteria.kernel.QzVideoInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QzePage {
    private static final int LINK_COLOR = 0xFF1E5AA8;
    /** A link's colour on the night theme's dark ground. */
    private static final int NIGHT_LINK_COLOR = 0xFF6F9FD8;
    private static final float[] HEADING_SCALE = {1f, 1.6f, 1.4f, 1.25f, 1.1f, 1f, 1f};

    /** A line of text (chars [start, end) of a paragraph) or an image paragraph. */
    private static final class Line {
        int para;
        int start;
        int end;
        float left;
        float top;
        float bottom;
        float baseline;
        float size;
        boolean bold;
        /** xs[i] is the x of char start + i from left; the last is the line's width. */
        float[] xs;
        String image;
        /** A media block's line (its image is the block's picture, "" for none). */
        QzeMedia media;
    }

    QzeBook book;
    private final int chapter;
    private final QzeContent.Chapter content;
    private final List<Line> lines = new ArrayList<>();
    private final QzFlowPosition begin;
    private final QzFlowPosition end;
    private final float pageWidth;
    private final float pageHeight;
    private final Set<Integer> invisible = new HashSet<>();
    private boolean elementsBuilt;
    /** The exercise this page shows (it has a page of its own), and its handle. */
    private QzeExerciseEngine exercise;
    private long exerciseHandle;

    private QzePage(QzeBook book, int chapter, QzeContent.Chapter content, QzeParserOption option) {
        this.book = book;
        this.chapter = chapter;
        this.content = content;
        this.pageWidth = option.mPageBox.mX1 - option.mPageBox.mX0;
        this.pageHeight = option.mPageBox.mY1 - option.mPageBox.mY0;
        this.begin = new QzFlowPosition(chapter, 0, 0);
        this.end = new QzFlowPosition(chapter, content.paras.size(), 0);
    }

    static float fontSize(QzeBook book) {
        return book.fontSize > 0 ? book.fontSize : 16f * QzEpubLib.deviceDpi / 160f;
    }

    static Paint paint(float size, boolean bold) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface typeface = QzEpubLib.typeface(QzEpubLib.defaultFont);
        paint.setTypeface(bold ? Typeface.create(typeface, Typeface.BOLD) : typeface);
        paint.setTextSize(size);
        return paint;
    }

    private static final String NO_LINE_START = "\uff0c\u3002\u3001\uff1b\uff1a\uff1f\uff01\uff09\u300d\u300f\u300b\u3009\u3011\u2019\u201d\u2026,.;:?!)";

    private static boolean isCjk(char c) {
        return c >= 0x2E80 && c < 0xFF00;
    }

    /**
     * Breaks text into lines of at most width pixels (the first one indent narrower): at spaces,
     * around CJK chars (not before closing punctuation), at line breaks, or anywhere in a word
     * longer than a line. Gives {start,
     * end} pairs; xs gets the x of every char within its line.
     */
    static List<int[]> breakLines(String text, Paint paint, float width, float indent, float[] xs) {
        List<int[]> result = new ArrayList<>();
        char[] chars = text.toCharArray();
        int start = 0;
        while (start < chars.length) {
            if (!result.isEmpty()) {
                while (start < chars.length && chars[start] == ' ') {
                    start++;
                }
            }
            float x = result.isEmpty() ? indent : 0;
            int end = start;
            int lastBreak = -1;
            while (end < chars.length && chars[end] != '\n') {
                float w = paint.measureText(chars, end, 1);
                if (end > start && (chars[end - 1] == ' ' || isCjk(chars[end]) || isCjk(chars[end - 1]))
                        && NO_LINE_START.indexOf(chars[end]) < 0) {
                    lastBreak = end;
                }
                if (x + w > width && end > start && chars[end] != ' ') {
                    if (lastBreak > start) {
                        end = lastBreak;
                    }
                    break;
                }
                xs[end] = x - (result.isEmpty() ? indent : 0);
                x += w;
                end++;
            }
            result.add(new int[] {start, end});
            start = end < chars.length && chars[end] == '\n' ? end + 1 : end;
        }
        return result;
    }

    /** Lays a chapter out in pages: the option's padding box holds the text, its page box is the page. */
    static List<QzePage> layout(QzeBook book, int chapter, QzeContent.Chapter content, QzeParserOption option) {
        boolean bookStyle = QzEpubLib.useBookStyle;
        float size = fontSize(book);
        double gap = bookStyle ? 0.4 : book.lineGap + book.lineGapPlus;
        float paraSpace = (float) (size * (bookStyle ? 0.5 : book.paraSpacing));
        float indent = (float) (size * (bookStyle ? 2 : book.firstLineIndent));
        QzBox box = option.mPaddingBox;
        float width = box.mX1 - box.mX0;
        List<QzePage> pages = new ArrayList<>();
        QzePage page = new QzePage(book, chapter, content, option);
        pages.add(page);
        float y = box.mY0;
        for (int p = 0; p < content.paras.size(); p++) {
            QzeContent.Para para = content.paras.get(p);
            if (para.kind == QzeContent.EXERCISE) {
                if (!page.lines.isEmpty() || page.exercise != null) {
                    page = page.next(pages, option, p, 0);
                }
                page.exercise = para.exercise.layout(page, box, page.pageHeight, chapter, p, size);
                page.exerciseHandle = QzNative.newHandle(page.exercise);
                if (p + 1 < content.paras.size()) {
                    page = page.next(pages, option, p + 1, 0);
                }
                y = box.mY0;
                continue;
            }
            if (para.kind == QzeContent.IMAGE || para.kind == QzeContent.MEDIA) {
                int[] wh = para.media != null ? para.media.size(book, width, size) : book.imageSize(para.image);
                float w = wh[0] > 0 ? wh[0] : width;
                float h = wh[1] > 0 ? wh[1] : 3 * size;
                float scale = Math.min(1f, Math.min(width / w, (box.mY1 - box.mY0) / h));
                w *= scale;
                h *= scale;
                if (y + h > box.mY1 && !page.lines.isEmpty()) {
                    page = page.next(pages, option, p, 0);
                    y = box.mY0;
                }
                Line line = new Line();
                line.para = p;
                line.end = 1;
                line.left = box.mX0 + (width - w) / 2;
                line.top = y;
                line.bottom = y + h;
                line.xs = new float[] {0, w};
                line.image = para.media != null ? para.media.poster() : para.image;
                line.media = para.media;
                page.lines.add(line);
                y += h + paraSpace;
                continue;
            }
            boolean heading = para.kind == QzeContent.HEADING;
            float lineSize = heading ? size * HEADING_SCALE[Math.min(para.level, 6)] : size;
            Paint paint = paint(lineSize, heading);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float lineHeight = (float) (lineSize * (1 + gap));
            float[] xs = new float[para.text.length() + 1];
            float firstIndent = heading ? 0 : indent;
            List<int[]> breaks = breakLines(para.text, paint, width, firstIndent, xs);
            for (int i = 0; i < breaks.size(); i++) {
                int[] range = breaks.get(i);
                if (y + lineHeight > box.mY1 && !page.lines.isEmpty()) {
                    page = page.next(pages, option, p, range[0]);
                    y = box.mY0;
                }
                Line line = new Line();
                line.para = p;
                line.start = range[0];
                line.end = range[1];
                line.left = box.mX0 + (i == 0 ? firstIndent : 0);
                line.top = y;
                line.bottom = y + lineHeight;
                line.baseline = y + (lineHeight - (metrics.descent - metrics.ascent)) / 2 - metrics.ascent;
                line.size = lineSize;
                line.bold = heading;
                line.xs = new float[range[1] - range[0] + 1];
                for (int c = range[0]; c < range[1]; c++) {
                    line.xs[c - range[0]] = xs[c];
                }
                line.xs[range[1] - range[0]] = range[1] > range[0]
                        ? xs[range[1] - 1] + paint.measureText(para.text, range[1] - 1, range[1]) : 0;
                page.lines.add(line);
                y += lineHeight;
            }
            y += paraSpace;
        }
        return pages;
    }

    /** Ends this page before (para, atom) and starts the next one there. */
    private QzePage next(List<QzePage> pages, QzeParserOption option, int para, int atom) {
        QzePage page = new QzePage(book, chapter, content, option);
        end.mParaIndex = para;
        end.mAtomIndex = atom;
        page.begin.mParaIndex = para;
        page.begin.mAtomIndex = atom;
        pages.add(page);
        return page;
    }

    public boolean isEnable() {
        return true;
    }

    /** Draws the page over what the option's bitmap holds, scaled from the page's size to the bitmap's. */
    public void render(QzFlowRenderOption option) {
        Canvas canvas = new Canvas(option.mBitmap);
        canvas.scale(option.mWidth > 0 ? option.mWidth / pageWidth : 1, option.mHeight > 0 ? option.mHeight / pageHeight : 1);
        int color = textColor(option);
        for (Line line : lines) {
            if (line.media != null) {
                line.media.draw(book, canvas, box(line, 0, 1).toRect(), option);
                continue;
            }
            if (line.image != null) {
                if (!invisible.contains(QzConstants.QZE_PAGEOBJ_IMAGE)) {
                    book.drawImage(canvas, line.image, box(line, 0, 1).toRect(), option);
                }
                continue;
            }
            QzeContent.Para para = content.paras.get(line.para);
            Paint paint = paint(line.size, line.bold);
            paint.setColor(color);
            drawRun(canvas, paint, para.text, line, line.start, line.end);
            for (QzeContent.Link link : para.links) {
                int from = Math.max(line.start, link.start);
                int to = Math.min(line.end, link.end);
                if (from < to) {
                    paint.setColor(option.mOptimizeForNight ? NIGHT_LINK_COLOR : LINK_COLOR);
                    paint.setUnderlineText(true);
                    drawRun(canvas, paint, para.text, line, from, to);
                    paint.setUnderlineText(false);
                }
            }
        }
    }

    private static void drawRun(Canvas canvas, Paint paint, String text, Line line, int from, int to) {
        String run = text.substring(from, to);
        if (QzEpubLib.chsToCht) {
            run = QzUtils.chs2chtText(run);
        }
        canvas.drawText(run, line.left + line.xs[from - line.start], line.baseline, paint);
    }

    private int textColor(QzFlowRenderOption option) {
        if (option.mTextColor != null) {
            return option.mTextColor.toArgb();
        }
        return book.textColor != null ? book.textColor : Color.BLACK;
    }

    /** Draws text laid out in box's width from box's top into the option's bitmap. */
    static void drawText(QzeBook book, float size, String text, QzFlowRenderOption option, QzBox box) {
        if (text == null || option.mBitmap == null) {
            return;
        }
        Paint paint = paint(size, false);
        paint.setColor(option.mTextColor != null ? option.mTextColor.toArgb() : book.textColor != null ? book.textColor : Color.BLACK);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float[] xs = new float[text.length() + 1];
        Canvas canvas = new Canvas(option.mBitmap);
        float y = box.mY0 - metrics.ascent;
        for (int[] range : breakLines(text, paint, box.mX1 - box.mX0, 0, xs)) {
            canvas.drawText(QzEpubLib.chsToCht ? QzUtils.chs2chtText(text.substring(range[0], range[1])) : text.substring(range[0], range[1]),
                    box.mX0, y, paint);
            y += size * 1.4f;
        }
    }

    void renderTitle(String text, QzFlowRenderOption option) {
        drawText(book, fontSize(book), text, option, new QzBox(0, 0, option.mWidth, option.mHeight));
    }

    public void buildPageElements() {
        elementsBuilt = true;
    }

    public boolean checkPageElements() {
        return elementsBuilt;
    }

    /** The reader shows objects of this page object type itself: such pictures are left out when the page is drawn. */
    public void setInvisible(int objType) {
        invisible.add(objType);
    }

    /** Whether the page starts with an image. */
    public boolean getElementAtTopPage() {
        return !lines.isEmpty() && lines.get(0).image != null;
    }

    /** Whether the page is an exercise's page (the reader shows the exercise over the whole page). */
    public boolean judgeExercisePage() {
        return exercise != null;
    }

    public void getBeginPosition(QzFlowPosition out) {
        QzeSequentialEngine.copy(begin, out);
    }

    /** The position just after the page (excluded from it). */
    public void getEndPosition(QzFlowPosition out) {
        QzeSequentialEngine.copy(end, out);
    }

    public String getTextContent() {
        return book.getChapterTextOfRange(begin, end);
    }

    /** The text of [start, end) that lies on this page. */
    public String getTextContentOfRange(QzFlowPosition start, QzFlowPosition end) {
        QzFlowPosition from = compare(start, begin) > 0 ? start : begin;
        QzFlowPosition to = compare(end, this.end) < 0 ? end : this.end;
        return compare(from, to) >= 0 ? "" : book.getChapterTextOfRange(from, to);
    }

    private static int compare(QzFlowPosition a, QzFlowPosition b) {
        if (a.mChapterIndex != b.mChapterIndex) {
            return Long.compare(a.mChapterIndex, b.mChapterIndex);
        }
        return a.mParaIndex != b.mParaIndex ? Long.compare(a.mParaIndex, b.mParaIndex) : Long.compare(a.mAtomIndex, b.mAtomIndex);
    }

    /** The box of chars [from, to) of a line. */
    private static QzBox box(Line line, int from, int to) {
        return new QzBox(line.left + line.xs[from - line.start], line.top, line.left + line.xs[to - line.start], line.bottom);
    }

    /** The boxes of the text of [start, end) on this page, one a line. */
    public QzBox[] getTextRects(QzFlowPosition start, QzFlowPosition end) {
        List<QzBox> boxes = new ArrayList<>();
        for (Line line : lines) {
            int from = clampInto(line, start);
            int to = clampInto(line, end);
            if (from < to) {
                boxes.add(box(line, from, to));
            }
        }
        return boxes.toArray(new QzBox[0]);
    }

    /** Where position falls in a line's chars: start if before the line, end if after it. */
    private int clampInto(Line line, QzFlowPosition position) {
        if (compare(position, new QzFlowPosition(chapter, line.para, line.start)) <= 0) {
            return line.start;
        }
        if (compare(position, new QzFlowPosition(chapter, line.para, line.end)) >= 0) {
            return line.end;
        }
        return (int) position.mAtomIndex;
    }

    /** The line at pos; with nearest, the line closest to it when none is. */
    private Line lineAt(QzPos pos, boolean nearest) {
        Line best = null;
        float bestDistance = Float.MAX_VALUE;
        for (Line line : lines) {
            float right = line.left + line.xs[line.xs.length - 1];
            boolean inY = pos.mY >= line.top && pos.mY < line.bottom;
            if (inY && pos.mX >= line.left && pos.mX < right) {
                return line;
            }
            float distance = inY ? Math.min(Math.abs(pos.mX - line.left), Math.abs(pos.mX - right))
                    : Math.min(Math.abs(pos.mY - line.top), Math.abs(pos.mY - line.bottom)) + 10000;
            if (nearest && line.image == null && distance < bestDistance) {
                best = line;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** The char of a line at x, clamped into the line. */
    private static int atomAt(Line line, float x) {
        int i = 0;
        while (i + 1 < line.xs.length - 1 && line.left + line.xs[i + 1] <= x) {
            i++;
        }
        return line.start + i;
    }

    /** The text from the char at start to the char at end, both included, in reading order. */
    public QzFlowPosition[] getSelectionRange(QzPos start, QzPos end) {
        Line first = lineAt(start, true);
        Line last = lineAt(end, true);
        if (first == null || last == null) {
            return new QzFlowPosition[] {new QzFlowPosition(begin), new QzFlowPosition(begin)};
        }
        QzFlowPosition a = new QzFlowPosition(chapter, first.para, atomAt(first, start.mX));
        QzFlowPosition b = new QzFlowPosition(chapter, last.para, atomAt(last, end.mX));
        if (compare(a, b) > 0) {
            QzFlowPosition swap = a;
            a = b;
            b = swap;
        }
        b.mAtomIndex = Math.min(b.mAtomIndex + 1, content.paras.get((int) b.mParaIndex).length());
        return new QzFlowPosition[] {a, b};
    }

    /** The word at pos (a CJK char is a word by itself); none when pos is on no text. The mode is not used. */
    public QzFlowPosition[] hitTestTextRangeByMode(QzPos pos, int mode) {
        Line line = lineAt(pos, false);
        if (line == null || line.image != null || line.end == line.start) {
            return new QzFlowPosition[0];
        }
        String text = content.paras.get(line.para).text;
        int at = atomAt(line, pos.mX);
        int from = at;
        int to = at + 1;
        if (Character.isLetterOrDigit(text.charAt(at)) && !isCjk(text.charAt(at))) {
            while (from > 0 && Character.isLetterOrDigit(text.charAt(from - 1)) && !isCjk(text.charAt(from - 1))) {
                from--;
            }
            while (to < text.length() && Character.isLetterOrDigit(text.charAt(to)) && !isCjk(text.charAt(to))) {
                to++;
            }
        }
        return new QzFlowPosition[] {new QzFlowPosition(chapter, line.para, from), new QzFlowPosition(chapter, line.para, to)};
    }

    /** The link under pos, or null. */
    private QzeContent.Link linkAt(Line line, QzPos pos) {
        if (line == null || line.image != null) {
            return null;
        }
        int at = atomAt(line, pos.mX);
        for (QzeContent.Link link : content.paras.get(line.para).links) {
            if (at >= link.start && at < link.end) {
                return link;
            }
        }
        return null;
    }

    /** 16 for a URL, 17 for a place in this chapter, 18 for another file of the book. */
    private int linkType(QzeContent.Link link) {
        if (link.href.contains(":")) {
            return QzConstants.QZE_PAGEOBJ_HTTP_LINK;
        }
        String path = path(link.href);
        return path.isEmpty() || book.getChapterIndexByUri(path) == chapter
                ? QzConstants.QZE_PAGEOBJ_INNER_LINK : QzConstants.QZE_PAGEOBJ_CHAPTER_LINK;
    }

    private static String path(String href) {
        int hash = href.indexOf('#');
        return hash < 0 ? href : href.substring(0, hash);
    }

    private static String fragment(String href) {
        int hash = href.indexOf('#');
        return hash < 0 ? "" : href.substring(hash + 1);
    }

    /** What is under pos: a link, an image or text, with its box; null for nothing. */
    public QzeHitTestInfo hitTestObject(QzPos pos) {
        Line line = lineAt(pos, false);
        if (line == null) {
            return null;
        }
        QzeHitTestInfo info = new QzeHitTestInfo();
        QzeContent.Link link = linkAt(line, pos);
        if (line.media != null) {
            return line.media.hit(box(line, 0, 1), book);
        }
        if (line.image != null) {
            info.mObjType = QzConstants.QZE_PAGEOBJ_IMAGE;
            info.mSrcImagePath = line.image;
            info.mBoundingBox = box(line, 0, 1);
        } else if (link != null) {
            info.mObjType = linkType(link);
            info.mBoundingBox = box(line, Math.max(line.start, link.start), Math.min(line.end, link.end));
        } else {
            info.mObjType = QzConstants.QZE_PAGEOBJ_TEXT;
            info.mBoundingBox = box(line, line.start, line.end);
        }
        info.mClipBox = info.mBoundingBox;
        return info;
    }

    public QzeLinkInfo hitTestLink(QzPos pos) {
        Line line = lineAt(pos, false);
        QzeContent.Link link = linkAt(line, pos);
        if (link == null) {
            return null;
        }
        QzeLinkInfo info = new QzeLinkInfo();
        info.mLinkType = linkType(link);
        info.mLinkTarget = info.mLinkType == QzConstants.QZE_PAGEOBJ_HTTP_LINK ? link.href : path(link.href);
        info.mLinkAnchor = fragment(link.href);
        info.mStartPos = new QzFlowPosition(chapter, line.para, link.start);
        return info;
    }

    public QzeInnerLinkInfo hitTestInnerLink(QzPos pos) {
        QzeLinkInfo link = hitTestLink(pos);
        if (link == null || link.mLinkType != QzConstants.QZE_PAGEOBJ_INNER_LINK) {
            return null;
        }
        QzeInnerLinkInfo info = new QzeInnerLinkInfo();
        info.mtarPos = book.getFlowPosition(chapter, link.mLinkAnchor);
        return info;
    }

    public QzeChapterLinkInfo hitTestChapterLink(QzPos pos) {
        QzeLinkInfo link = hitTestLink(pos);
        if (link == null || link.mLinkType != QzConstants.QZE_PAGEOBJ_CHAPTER_LINK) {
            return null;
        }
        QzeChapterLinkInfo info = new QzeChapterLinkInfo();
        info.mTarFileName = link.mLinkTarget;
        info.mTarId = link.mLinkAnchor;
        return info;
    }

    /** The audio area at pos, or null. */
    public QzAudioInfo hitTestAudio(QzPos pos) {
        Line line = lineAt(pos, false);
        return line != null && line.media != null && line.media.kind.equals("audio") ? line.media.audio(box(line, 0, 1), book) : null;
    }

    /** The stand-in draws a page's plain images itself, so none is left to the reader. */
    public QzeHitTestInfo[] getInteractiveImages() {
        return new QzeHitTestInfo[0];
    }

    /** A book's notes are read as its own text (a note reference is a link to it), so a page has no footnote marks. */
    public QzeFootnoteInfo[] getFootnotes() {
        return new QzeFootnoteInfo[0];
    }

    public QzeGallery[] getGalleries() {
        List<QzeGallery> result = new ArrayList<>();
        for (Line line : media("gallery")) {
            result.add(line.media.gallery(box(line, 0, 1), new QzFlowPosition(chapter, line.para, 0), this, fontSize(book)));
        }
        return result.toArray(new QzeGallery[0]);
    }

    public QzeSequential[] getSequentials() {
        return sequentials("sequence");
    }

    public QzeSequential[] getPanoramas() {
        return sequentials("panorama");
    }

    private QzeSequential[] sequentials(String kind) {
        List<QzeSequential> result = new ArrayList<>();
        for (Line line : media(kind)) {
            result.add(line.media.sequential(box(line, 0, 1), new QzFlowPosition(chapter, line.para, 0), this, fontSize(book)));
        }
        return result.toArray(new QzeSequential[0]);
    }

    /** The page's 3D models (their files; the stand-in shows no 3D). */
    public Qz3DModel[] get3DModels() {
        List<Qz3DModel> result = new ArrayList<>();
        for (Line line : media("model")) {
            result.add(line.media.model(box(line, 0, 1), new QzFlowPosition(chapter, line.para, 0)));
        }
        return result.toArray(new Qz3DModel[0]);
    }

    /** The page's media blocks of a kind, in reading order. */
    private List<Line> media(String kind) {
        List<Line> result = new ArrayList<>();
        for (Line line : lines) {
            if (line.media != null && line.media.kind.equals(kind)) {
                result.add(line);
            }
        }
        return result;
    }

    public QzeMultiCallout[] getMultiCallouts() {
        List<QzeMultiCallout> result = new ArrayList<>();
        for (Line line : media("callout")) {
            result.add(line.media.callout(box(line, 0, 1), this));
        }
        return result.toArray(new QzeMultiCallout[0]);
    }

    public QzeExercise[] getExercises() {
        return exercise == null ? new QzeExercise[0] : new QzeExercise[] {new QzeExercise(exerciseHandle, 0)};
    }

    public QzVideoInfo[] getPageVideoInfo() {
        List<QzVideoInfo> result = new ArrayList<>();
        for (Line line : media("video")) {
            result.add(line.media.video(box(line, 0, 1), new QzFlowPosition(chapter, line.para, 0)));
        }
        return result.toArray(new QzVideoInfo[0]);
    }

    /** The read-aloud of the paragraphs on this page. */
    public QzChapterAudioInfo[] getPageAudioInfo() {
        List<Integer> paras = new ArrayList<>();
        for (Line line : lines) {
            if (!paras.contains(line.para)) {
                paras.add(line.para);
            }
        }
        return QzeMedia.readAloud(content.paras, paras);
    }

    /** Where paragraph paragraph lies on this page; null when it is not on it. */
    public QzParaInfo getParaInfo(int paragraph) {
        QzBox union = null;
        for (Line line : lines) {
            if (line.para == paragraph) {
                QzBox box = box(line, line.start, line.end);
                union = union == null ? box : new QzBox(Math.min(union.mX0, box.mX0), union.mY0, Math.max(union.mX1, box.mX1), box.mY1);
            }
        }
        if (union == null) {
            return null;
        }
        QzParaInfo info = new QzParaInfo();
        info.mParaBox = union;
        return info;
    }

    /** The page's layered image animations (QzeMedia's animation blocks). */
    public int getAnimationCount() {
        return media("animation").size();
    }

    /** The groups of layers of an animation of the page. */
    public QzAnimationCellInfo[] getAnimationInfo(int index) {
        Line line = media("animation").get(index);
        return line.media.animation(box(line, 0, 1), book);
    }

    public int getGifImageCount() {
        return media("gif").size();
    }

    public QzeHitTestInfo getGifImage(int index) {
        Line line = media("gif").get(index);
        return line.media.gif(box(line, 0, 1), book);
    }

    /** A reflowable chapter has no page background picture. */
    public QzeHitTestInfo getGifBackGroundImage() {
        return null;
    }

    public QzeHitTestInfo getBackGroundImage() {
        return null;
    }

    /** Code blocks are read as text paragraphs, so a page has none. */
    public int getCodeBlockCount() {
        return 0;
    }

    public QzeHitTestInfo getCodeBlockObject(int index) {
        return null;
    }

    /** An EPUB has no comic frames: the frame box is the page. */
    public QzBox getFrameBoxOnPage(int frame) {
        return new QzBox(0, 0, pageWidth, pageHeight);
    }

    public long getGlobalFrameIndex(int frame) {
        return -1;
    }
}
