// Stand-in for the com.syteria kernel (native renderer): an opened EPUB book. It reads the zip
// (container.xml, the OPF's manifest and spine, NCX or nav TOC), reads chapters as plain
// paragraphs (QzeContent), lays a chapter out in pages of the size asked (QzePage), and answers
// positions, text and search on that text. A position is chapter / paragraph / atom, where an
// atom is a char of a text paragraph or the one image of an image paragraph.
package com.syteria.kernel.epublib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.Xml;

import com.syteria.kernel.QzArgbColor;
import com.syteria.kernel.QzBox;
import com.syteria.kernel.QzFlowPosition;
import com.syteria.kernel.QzFlowRenderOption;
import com.syteria.kernel.QzNative;
import com.syteria.kernel.QzStream;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class QzeBook {
    private static final String TAG = "QzeBook";
    /** Characters of a search hit past its word (see findTextInBook). */
    private static final int CONTEXT = 16;

    private ZipFile zip;
    private final List<String> chapterUris = new ArrayList<>();
    private final List<String> chapterSources = new ArrayList<>();
    private final List<String> chapterIds = new ArrayList<>();
    private QzeContent.Chapter[] chapters = new QzeContent.Chapter[0];
    private List<QzePage>[] pages;
    private String revision = "";
    private int writingMode;
    private boolean mediaOverlays;
    private String ncxPath;
    private String navPath;
    private long tocRoot;

    float fontSize;
    double lineGap = 0.4;
    double lineGapPlus;
    double paraSpacing = 0.5;
    double firstLineIndent = 2;
    int gallerySpaceHeight;
    Integer textColor;

    public QzeBook(String path, String tempDir) {
        try {
            zip = new ZipFile(path);
            readPackage();
        } catch (Exception e) {
            Log.w(TAG, "cannot open " + path + ": " + e);
            close();
        }
        chapters = new QzeContent.Chapter[chapterUris.size()];
        pages = newPages(chapterUris.size());
    }

    /** The page length, dictionaries and limit are for books of the kernel's own formats; an EPUB has none. */
    public QzeBook(String path, String tempDir, int pageLength, byte[][] dictionaries, int limit) {
        this(path, tempDir);
    }

    public QzeBook(String path, String tempDir, int pageLength, byte[][] dictionaries, int limit, Object reserved) {
        this(path, tempDir);
    }

    /** A book whose chapters are given as (uri, source) pairs; a source is a name in the zip or a file. */
    public QzeBook(String path, String[] chapterPairs, String bookPath, String language, String tempDir) {
        this(path, tempDir);
        chapterUris.clear();
        chapterSources.clear();
        chapterIds.clear();
        for (int i = 0; i + 1 < chapterPairs.length; i += 2) {
            chapterUris.add(chapterPairs[i]);
            chapterSources.add(chapterPairs[i + 1]);
            chapterIds.add(chapterPairs[i]);
        }
        chapters = new QzeContent.Chapter[chapterUris.size()];
        pages = newPages(chapterUris.size());
    }

    @SuppressWarnings("unchecked")
    private static List<QzePage>[] newPages(int count) {
        return new List[count];
    }

    private void readPackage() throws Exception {
        String opfPath = null;
        XmlPullParser parser = xml(read("META-INF/container.xml"));
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && opfPath == null; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && QzeContent.localName(parser.getName()).equals("rootfile")) {
                opfPath = parser.getAttributeValue(null, "full-path");
            }
        }
        String dir = QzeContent.directory(opfPath);
        Map<String, String> hrefs = new HashMap<>();
        Map<String, String> identifiers = new HashMap<>();
        String tocId = null;
        String text = null;
        parser = xml(read(opfPath));
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = event == XmlPullParser.START_TAG ? QzeContent.localName(parser.getName()) : "";
            if (name.equals("item")) {
                String href = QzeContent.resolve(dir, parser.getAttributeValue(null, "href"));
                String properties = parser.getAttributeValue(null, "properties");
                hrefs.put(parser.getAttributeValue(null, "id"), href);
                if (properties != null && properties.contains("nav")) {
                    navPath = href;
                }
                mediaOverlays |= parser.getAttributeValue(null, "media-overlay") != null;
            } else if (name.equals("spine")) {
                tocId = parser.getAttributeValue(null, "toc");
                writingMode = "rtl".equals(parser.getAttributeValue(null, "page-progression-direction")) ? 1 : 0;
            } else if (name.equals("itemref")) {
                String id = parser.getAttributeValue(null, "idref");
                if (hrefs.containsKey(id)) {
                    chapterIds.add(id);
                    chapterUris.add(hrefs.get(id));
                    chapterSources.add(hrefs.get(id));
                }
            } else if (name.equals("meta") && "dcterms:modified".equals(parser.getAttributeValue(null, "property"))) {
                text = "modified";
            } else if (event == XmlPullParser.TEXT && text != null) {
                identifiers.put(text, parser.getText().trim());
                text = null;
            } else if (event == XmlPullParser.END_TAG) {
                text = null;
            }
        }
        revision = identifiers.containsKey("modified") ? identifiers.get("modified") : "";
        ncxPath = tocId != null ? hrefs.get(tocId) : null;
    }

    private static XmlPullParser xml(byte[] data) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new ByteArrayInputStream(data), null);
        return parser;
    }

    /** The bytes of a name in the zip, or of a file; null when neither exists. */
    private synchronized byte[] read(String name) throws IOException {
        if (zip == null || name == null) {
            return null;
        }
        ZipEntry entry = zip.getEntry(name.startsWith("/") ? name.substring(1) : name);
        File file = new File(name);
        if (entry == null && !file.isFile()) {
            return null;
        }
        try (InputStream in = entry != null ? zip.getInputStream(entry) : new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    public boolean isValid() {
        return zip != null && !chapterUris.isEmpty();
    }

    public synchronized void close() {
        try {
            if (zip != null) {
                zip.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "close: " + e);
        }
        zip = null;
    }

    /** Chapters are read when first needed, so there is nothing to prepare. */
    public void prepareParseContent2(long flags) {
    }

    /** The paragraphs of a chapter, read on first use. */
    synchronized QzeContent.Chapter chapter(long index) {
        int i = (int) index;
        if (chapters[i] == null) {
            try {
                chapters[i] = QzeContent.parseChapter(read(chapterSources.get(i)), chapterUris.get(i));
            } catch (Exception e) {
                Log.w(TAG, "chapter " + chapterUris.get(i) + " unreadable: " + e);
                chapters[i] = new QzeContent.Chapter();
                chapters[i].paras.add(new QzeContent.Para());
            }
        }
        return chapters[i];
    }

    /** Lays the option's chapter out in pages of its page box, text inside its padding box. */
    public void parseContent(QzeParserOption option) {
        int index = (int) option.mChapterIndex;
        List<QzePage> laidOut = QzePage.layout(this, index, chapter(index), option);
        synchronized (this) {
            pages[index] = laidOut;
        }
    }

    public synchronized void clearAllParsedPages() {
        pages = newPages(chapterUris.size());
    }

    public synchronized void clearChapterData(long chapter) {
        chapters[(int) chapter] = null;
        pages[(int) chapter] = null;
    }

    /** The chapter at uri reads its content from target from now on. */
    public synchronized void redirectChapter(String uri, String target) {
        int index = chapterUris.indexOf(uri);
        if (index >= 0) {
            chapterSources.set(index, target);
        }
    }

    public long getChapterCount() {
        return chapterUris.size();
    }

    /** The size in bytes of the chapter's file. */
    public synchronized long getChapterSize(long chapter) {
        String source = chapterSources.get((int) chapter);
        ZipEntry entry = zip != null ? zip.getEntry(source) : null;
        return entry != null ? entry.getSize() : new File(source).length();
    }

    /** The pages laid out so far; 0 before parseContent. */
    public synchronized long getPageCountOfChapter(long chapter) {
        List<QzePage> list = pages[(int) chapter];
        return list == null ? 0 : list.size();
    }

    public synchronized QzePage getPageOfChapterEx(long chapter, long page) {
        if (chapter < 0 || chapter >= pages.length) {
            return null;
        }
        List<QzePage> list = pages[(int) chapter];
        return list == null || page < 0 || page >= list.size() ? null : list.get((int) page);
    }

    /** The chapter of a file of the book (a name in the zip, maybe relative, with a #fragment), or -1. */
    public long getChapterIndexByUri(String uri) {
        if (uri == null) {
            return -1;
        }
        String path = QzeContent.resolve("", uri);
        int hash = path.indexOf('#');
        path = hash >= 0 ? path.substring(0, hash) : path;
        for (int i = 0; i < chapterUris.size(); i++) {
            String chapter = chapterUris.get(i);
            if (chapter.equals(path) || chapter.endsWith("/" + path) || (!path.isEmpty() && path.endsWith("/" + chapter))) {
                return i;
            }
        }
        return -1;
    }

    public String getChapterId(long chapter) {
        return chapterIds.get((int) chapter);
    }

    /** The kernel's special chapter kinds (fixed layout, comics...) don't occur: every chapter is reflowable text. */
    public int getChapterType(long chapter) {
        return 0;
    }

    /** The position of element id anchor in a chapter; the chapter's start for no or an unknown id. */
    public QzFlowPosition getFlowPosition(long chapter, String anchor) {
        long[] at = anchor == null ? null : chapter(chapter).anchors.get(anchor);
        QzFlowPosition position = new QzFlowPosition(chapter, 0, 0);
        if (at != null) {
            List<QzeContent.Para> paras = chapter(chapter).paras;
            position.mParaIndex = Math.min(at[0], paras.size() - 1);
            position.mAtomIndex = at[0] < paras.size() ? Math.min(at[1], paras.get((int) at[0]).length()) : 0;
        }
        return position;
    }

    /** The text from start to end (end excluded), paragraphs joined with line breaks. */
    public String getChapterTextOfRange(QzFlowPosition start, QzFlowPosition end) {
        StringBuilder text = new StringBuilder();
        for (long c = Math.max(0, start.mChapterIndex); c <= end.mChapterIndex && c < getChapterCount(); c++) {
            List<QzeContent.Para> paras = chapter(c).paras;
            long firstPara = c == start.mChapterIndex ? Math.max(0, start.mParaIndex) : 0;
            long lastPara = c == end.mChapterIndex ? Math.min(end.mParaIndex, paras.size() - 1) : paras.size() - 1;
            for (long p = firstPara; p <= lastPara; p++) {
                QzeContent.Para para = paras.get((int) p);
                if (para.kind == QzeContent.IMAGE) {
                    continue;
                }
                int from = c == start.mChapterIndex && p == start.mParaIndex ? (int) Math.min(start.mAtomIndex, para.text.length()) : 0;
                int to = c == end.mChapterIndex && p == end.mParaIndex ? (int) Math.min(end.mAtomIndex, para.text.length()) : para.text.length();
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(para.text, from, Math.max(from, to));
            }
        }
        return text.toString();
    }

    /** Offsets of the two positions in their chapters' text, counting every atom before them. */
    public long[] getByteOffsetRange(QzFlowPosition start, QzFlowPosition end) {
        return new long[] {offsetOf(start), offsetOf(end)};
    }

    private long offsetOf(QzFlowPosition position) {
        if (position.mChapterIndex < 0 || position.mChapterIndex >= getChapterCount()) {
            return 0;
        }
        List<QzeContent.Para> paras = chapter(position.mChapterIndex).paras;
        long offset = 0;
        for (int p = 0; p < paras.size() && p < position.mParaIndex; p++) {
            offset += paras.get(p).length();
        }
        return offset + Math.max(0, position.mAtomIndex);
    }

    /**
     * Finds text (ignoring case, within a paragraph) from position from on, through the later
     * chapters: the start and end (excluded) of up to count hits, two positions a hit. A hit
     * starts at the word and reaches up to CONTEXT characters past it, within its paragraph and
     * short of the word's next place, so that its text reads as a snippet.
     */
    public QzFlowPosition[] findTextInBook(QzFlowPosition from, String text, int count) {
        List<QzFlowPosition> hits = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return new QzFlowPosition[0];
        }
        String needle = text.toLowerCase(Locale.ROOT);
        for (long c = Math.max(0, from.mChapterIndex); c < getChapterCount() && hits.size() < 2 * count; c++) {
            List<QzeContent.Para> paras = chapter(c).paras;
            for (int p = c == from.mChapterIndex ? (int) Math.max(0, from.mParaIndex) : 0; p < paras.size() && hits.size() < 2 * count; p++) {
                String haystack = paras.get(p).text.toLowerCase(Locale.ROOT);
                int at = c == from.mChapterIndex && p == from.mParaIndex ? (int) Math.max(0, from.mAtomIndex) : 0;
                while (hits.size() < 2 * count && (at = haystack.indexOf(needle, at)) >= 0) {
                    int next = haystack.indexOf(needle, at + needle.length());
                    hits.add(new QzFlowPosition(c, p, at));
                    hits.add(new QzFlowPosition(c, p, Math.min(at + needle.length() + CONTEXT, next < 0 ? haystack.length() : next)));
                    at += needle.length();
                }
            }
        }
        return hits.toArray(new QzFlowPosition[0]);
    }

    /** The handle of the TOC's root point, read from the nav document or the NCX; 0 when the book has none. */
    public synchronized long getTocRoot() {
        if (tocRoot == 0) {
            QzeTocPointWrapper.Point root = new QzeTocPointWrapper.Point(0);
            try {
                if (navPath != null) {
                    QzeContent.parseNav(read(navPath), navPath, root);
                }
                if (root.children.isEmpty() && ncxPath != null) {
                    QzeContent.parseNcx(read(ncxPath), ncxPath, root);
                }
            } catch (Exception e) {
                Log.w(TAG, "toc unreadable: " + e);
            }
            tocRoot = root.children.isEmpty() ? 0 : QzNative.newHandle(root);
        }
        return tocRoot;
    }

    /** The book's dcterms:modified, which tells one release of a book from another. */
    public String getBookRevision() {
        return revision;
    }

    /** 1 when the spine runs right to left, else 0. */
    public int getWritingMode() {
        return writingMode;
    }

    /** Whether the book has media overlays (text synchronised with audio). */
    public boolean hasAudioText() {
        return mediaOverlays;
    }

    /** An EPUB has no comic frames. */
    public int getComicsFrameCount() {
        return 0;
    }

    public long getChapterIndexOfFrame(int frame) {
        return -1;
    }

    /** The bytes of a file of the book, or null. */
    public byte[] getFileContent(String name) {
        try {
            return read(name);
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + name + ": " + e);
            return null;
        }
    }

    public QzStream getBookFileStream(String name) {
        byte[] data = getFileContent(name);
        return data == null ? null : new QzStream(data);
    }

    /** In pixels. */
    public void setBodyFontSize(double size) {
        fontSize = (float) size;
    }

    /** Space between lines, in font sizes. */
    public void setLineGap(double gap) {
        lineGap = gap;
    }

    /** Space added between lines by the reader's setting, in font sizes. */
    public void setLineGapPlus(double gap) {
        lineGapPlus = gap;
    }

    /** Space after a paragraph, in font sizes. */
    public void setParaSpacing(double spacing) {
        paraSpacing = spacing;
    }

    /** Indent of a paragraph's first line, in font sizes. */
    public void setFirstLineIndent(double indent) {
        firstLineIndent = indent;
    }

    /** Space kept around a gallery, in pixels. */
    public void setGallerySpaceHeight(int height) {
        gallerySpaceHeight = height;
    }

    public void setTextColor(QzArgbColor color) {
        textColor = color == null ? null : color.toArgb();
    }

    public void resetAllTextColor() {
        textColor = null;
    }

    /** Draws paragraph paragraph of chapter chapter into the option's bitmap, laid out in the box's width. */
    public void renderText(int chapter, int paragraph, QzFlowRenderOption option, QzBox box) {
        QzeContent.Para para = chapter(chapter).paras.get(paragraph);
        QzePage.drawText(this, QzePage.fontSize(this), para.text, option, new QzBox(0, 0, box.mX1 - box.mX0, box.mY1 - box.mY0));
    }

    /** Draws image name of the book into box of the option's bitmap, within clip if given. */
    public void renderImage(String name, QzFlowRenderOption option, QzBox box, QzBox clip) {
        Canvas canvas = new Canvas(option.mBitmap);
        if (clip != null) {
            canvas.clipRect(clip.toRect());
        }
        drawImage(canvas, name, box.toRect(), option);
    }

    /** Draws an image of the book scaled into rect, or a placeholder naming it when it can't be decoded. */
    void drawImage(Canvas canvas, String name, Rect rect, QzFlowRenderOption option) {
        byte[] data = getFileContent(name);
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (option.mOptimizeForNight) {
            paint.setAlpha(Math.round(255 * option.mNightAlpha));
        }
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, rect, paint);
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawRect(new RectF(rect), paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(Math.max(10, Math.min(rect.height() / 4f, fontSize > 0 ? fontSize : 16)));
        String label = name == null ? "" : name.substring(name.lastIndexOf('/') + 1);
        canvas.drawText(label, rect.left + 4, rect.centerY(), paint);
    }

    /** The size of an image of the book, {0, 0} when it can't be decoded. */
    int[] imageSize(String name) {
        byte[] data = getFileContent(name);
        if (data == null) {
            return new int[2];
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return new int[] {Math.max(0, options.outWidth), Math.max(0, options.outHeight)};
    }
}
