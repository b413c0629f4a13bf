// Stand-in for the com.syteria kernel (native renderer): reads a book's XHTML chapters as plain
// paragraphs (text, headings, images as placeholders with their paths, links with their targets,
// element ids as anchors) and its table of contents (EPUB 2 NCX or EPUB 3 nav).
package com.syteria.kernel.epublib;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class QzeContent {
    static final int TEXT = 0;
    static final int HEADING = 1;
    static final int IMAGE = 2;
    /** An exercise (QzeExerciseContent): one atom, laid out on a page of its own. */
    static final int EXERCISE = 3;
    /** A media block (QzeMedia): one atom. */
    static final int MEDIA = 4;

    /** A paragraph: text (atoms are its chars), or one image (one atom). */
    static final class Para {
        int kind = TEXT;
        int level;
        String text = "";
        String image;
        QzeExerciseContent exercise;
        QzeMedia media;
        /** The paragraph's read-aloud clip {audio file, begin, end}, or null. */
        String[] clip;
        final List<Link> links = new ArrayList<>();

        int length() {
            return kind == IMAGE || kind == EXERCISE || kind == MEDIA ? 1 : text.length();
        }
    }

    /** A link over the chars [start, end) of a paragraph, its href resolved against the chapter. */
    static final class Link {
        int start;
        int end;
        String href;
    }

    static final class Chapter {
        final List<Para> paras = new ArrayList<>();
        /** Element id to {paragraph, atom}. */
        final Map<String, long[]> anchors = new HashMap<>();
    }

    private static final Set<String> BLOCKS = new HashSet<>(Arrays.asList("p", "div", "h1", "h2", "h3", "h4",
            "h5", "h6", "li", "blockquote", "pre", "td", "th", "dt", "dd", "figcaption", "caption", "section",
            "article", "header", "footer", "aside", "nav", "figure", "ul", "ol", "dl", "table", "tr", "body", "hr",
            "address", "center"));
    private static final Set<String> SKIPPED = new HashSet<>(Arrays.asList("head", "script", "style"));
    private static final String[][] ENTITIES = {{"nbsp", "\u00a0"}, {"mdash", "\u2014"}, {"ndash", "\u2013"},
            {"hellip", "\u2026"}, {"lsquo", "\u2018"}, {"rsquo", "\u2019"}, {"ldquo", "\u201c"},
            {"rdquo", "\u201d"}, {"copy", "\u00a9"}, {"middot", "\u00b7"}, {"emsp", "\u2003"}, {"ensp", "\u2002"}};

    private static XmlPullParser parser(byte[] data) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
        parser.setFeature(Xml.FEATURE_RELAXED, true);
        parser.setInput(new ByteArrayInputStream(data), null);
        for (String[] entity : ENTITIES) {
            parser.defineEntityReplacementText(entity[0], entity[1]);
        }
        return parser;
    }

    /** Reads one XHTML chapter at path (a name in the book's zip) into paragraphs. */
    static Chapter parseChapter(byte[] data, String path) throws Exception {
        ChapterReader reader = new ChapterReader(path);
        XmlPullParser parser = parser(data);
        int skipping = 0;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = event == XmlPullParser.START_TAG || event == XmlPullParser.END_TAG
                    ? parser.getName().toLowerCase() : "";
            if (event == XmlPullParser.START_TAG) {
                if (skipping > 0 || SKIPPED.contains(name)) {
                    skipping++;
                    continue;
                }
                reader.start(name, parser);
            } else if (event == XmlPullParser.END_TAG) {
                if (skipping > 0) {
                    skipping--;
                    continue;
                }
                reader.end(name);
            } else if (event == XmlPullParser.TEXT && skipping == 0) {
                reader.text(parser.getText());
            }
        }
        reader.flush();
        if (reader.chapter.paras.isEmpty()) {
            reader.chapter.paras.add(new Para());
        }
        return reader.chapter;
    }

    private static final class ChapterReader {
        final Chapter chapter = new Chapter();
        final String dir;
        final StringBuilder text = new StringBuilder();
        final Deque<Link> openLinks = new ArrayDeque<>();
        final List<Link> links = new ArrayList<>();
        int kind = TEXT;
        int level;
        int pre;
        QzeExerciseContent exercise;
        int exerciseDepth;
        QzeMedia media;
        int mediaDepth;
        String[] clip;

        ChapterReader(String path) {
            dir = directory(path);
        }

        void start(String name, XmlPullParser parser) {
            if (exercise != null || QzeExerciseContent.isExercise(parser)) {
                startExercise(name, parser);
                return;
            }
            if (media != null || QzeMedia.isMedia(name, parser)) {
                startMedia(name, parser);
                return;
            }
            if (BLOCKS.contains(name)) {
                flush();
                clip = QzeMedia.clip(parser, dir);
            }
            String id = parser.getAttributeValue(null, "id");
            if (id == null && name.equals("a")) {
                id = parser.getAttributeValue(null, "name");
            }
            if (id != null) {
                chapter.anchors.put(id, new long[] {chapter.paras.size(), text.length()});
            }
            if (name.length() == 2 && name.charAt(0) == 'h' && name.charAt(1) >= '1' && name.charAt(1) <= '6') {
                kind = HEADING;
                level = name.charAt(1) - '0';
            } else if (name.equals("pre")) {
                pre++;
            } else if (name.equals("br")) {
                text.append('\n');
            } else if (name.equals("a")) {
                String href = parser.getAttributeValue(null, "href");
                Link link = new Link();
                link.start = text.length();
                link.href = href == null ? null : href.contains(":") ? href : resolve(dir, href);
                openLinks.push(link);
            } else if (name.equals("img") || name.equals("image") || name.endsWith(":image")) {
                String src = parser.getAttributeValue(null, name.equals("img") ? "src" : "xlink:href");
                if (src == null) {
                    src = parser.getAttributeValue(null, "href");
                }
                if (src != null) {
                    int saved = kind;
                    flush();
                    Para image = new Para();
                    image.kind = IMAGE;
                    image.image = resolve(dir, src);
                    chapter.paras.add(image);
                    kind = saved;
                }
            }
        }

        /** An exercise's elements go to its reader; the exercise is a paragraph of its own. */
        void startExercise(String name, XmlPullParser parser) {
            if (exerciseDepth++ > 0) {
                exercise.start(name, parser);
                return;
            }
            flush();
            exercise = new QzeExerciseContent(parser);
            String id = parser.getAttributeValue(null, "id");
            if (id != null) {
                chapter.anchors.put(id, new long[] {chapter.paras.size(), 0});
            }
        }

        /** A media block's elements go to it; the block is a paragraph of its own. */
        void startMedia(String name, XmlPullParser parser) {
            if (mediaDepth++ > 0) {
                media.start(name, parser, dir);
                return;
            }
            flush();
            media = QzeMedia.read(name, parser, dir);
            String id = parser.getAttributeValue(null, "id");
            if (id != null) {
                chapter.anchors.put(id, new long[] {chapter.paras.size(), 0});
            }
        }

        void end(String name) {
            if (media != null) {
                if (--mediaDepth == 0) {
                    Para para = new Para();
                    para.kind = MEDIA;
                    para.media = media;
                    chapter.paras.add(para);
                    media = null;
                }
                return;
            }
            if (exercise != null) {
                if (--exerciseDepth > 0) {
                    exercise.end(name);
                    return;
                }
                Para para = new Para();
                para.kind = EXERCISE;
                para.exercise = exercise;
                chapter.paras.add(para);
                exercise = null;
                return;
            }
            if (name.equals("pre")) {
                pre = Math.max(0, pre - 1);
            } else if (name.equals("a") && !openLinks.isEmpty()) {
                Link link = openLinks.pop();
                link.end = text.length();
                if (link.href != null && link.end > link.start) {
                    links.add(link);
                }
            }
            if (BLOCKS.contains(name)) {
                flush();
            }
        }

        void text(String chars) {
            if (media != null) {
                return;
            }
            if (exercise != null) {
                exercise.text(chars);
                return;
            }
            if (pre > 0) {
                text.append(chars);
                return;
            }
            for (int i = 0; i < chars.length(); i++) {
                char c = chars.charAt(i);
                if (Character.isWhitespace(c) && c != '\u00a0' && c != '\u3000') {
                    int n = text.length();
                    if (n > 0 && text.charAt(n - 1) != ' ' && text.charAt(n - 1) != '\n') {
                        text.append(' ');
                    }
                } else {
                    text.append(c);
                }
            }
        }

        /** Ends the paragraph being read; links still open go on in the next one. */
        void flush() {
            int end = text.length();
            while (end > 0 && text.charAt(end - 1) == ' ') {
                end--;
            }
            text.setLength(end);
            if (end > 0) {
                Para para = new Para();
                para.kind = kind;
                para.level = level;
                para.text = text.toString();
                para.clip = clip;
                for (Link link : links) {
                    link.end = Math.min(link.end, end);
                    para.links.add(link);
                }
                for (Link open : openLinks) {
                    Link part = new Link();
                    part.start = open.start;
                    part.end = end;
                    part.href = open.href;
                    if (part.href != null && part.end > part.start) {
                        para.links.add(part);
                    }
                }
                chapter.paras.add(para);
            }
            for (Link open : openLinks) {
                open.start = 0;
            }
            links.clear();
            clip = null;
            text.setLength(0);
            kind = TEXT;
            level = 0;
        }
    }

    /** Reads an NCX navMap into TOC points under root. */
    static void parseNcx(byte[] data, String path, QzeTocPointWrapper.Point root) throws Exception {
        String dir = directory(path);
        XmlPullParser parser = parser(data);
        Deque<QzeTocPointWrapper.Point> points = new ArrayDeque<>();
        points.push(root);
        boolean inLabel = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = event == XmlPullParser.START_TAG || event == XmlPullParser.END_TAG ? localName(parser.getName()) : "";
            if (event == XmlPullParser.START_TAG && name.equals("navPoint")) {
                QzeTocPointWrapper.Point point = new QzeTocPointWrapper.Point(points.size());
                points.peek().children.add(point);
                points.push(point);
            } else if (event == XmlPullParser.END_TAG && name.equals("navPoint") && points.size() > 1) {
                points.pop();
            } else if (name.equals("navLabel")) {
                inLabel = event == XmlPullParser.START_TAG;
            } else if (event == XmlPullParser.START_TAG && name.equals("content") && points.size() > 1) {
                String src = parser.getAttributeValue(null, "src");
                points.peek().dest = src == null ? "" : resolve(dir, src);
            } else if (event == XmlPullParser.TEXT && inLabel && points.size() > 1) {
                points.peek().title += parser.getText().trim();
            }
        }
    }

    /** Reads the toc nav of an EPUB 3 navigation document into TOC points under root. */
    static void parseNav(byte[] data, String path, QzeTocPointWrapper.Point root) throws Exception {
        String dir = directory(path);
        XmlPullParser parser = parser(data);
        Deque<QzeTocPointWrapper.Point> points = new ArrayDeque<>();
        int navDepth = 0;
        boolean done = false;
        int label = 0;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !done; event = parser.next()) {
            String name = event == XmlPullParser.START_TAG || event == XmlPullParser.END_TAG ? parser.getName().toLowerCase() : "";
            if (event == XmlPullParser.START_TAG && name.equals("nav") && navDepth == 0) {
                String type = parser.getAttributeValue(null, "epub:type");
                if (type == null || type.contains("toc")) {
                    navDepth = 1;
                    points.push(root);
                }
                continue;
            }
            if (navDepth == 0) {
                continue;
            }
            if (event == XmlPullParser.START_TAG && name.equals("li")) {
                QzeTocPointWrapper.Point point = new QzeTocPointWrapper.Point(points.size());
                points.peek().children.add(point);
                points.push(point);
            } else if (event == XmlPullParser.END_TAG && name.equals("li")) {
                points.pop();
            } else if (event == XmlPullParser.START_TAG && (name.equals("a") || name.equals("span")) && points.size() > 1) {
                label++;
                String href = parser.getAttributeValue(null, "href");
                if (href != null) {
                    points.peek().dest = resolve(dir, href);
                }
            } else if (event == XmlPullParser.END_TAG && (name.equals("a") || name.equals("span"))) {
                label = Math.max(0, label - 1);
            } else if (event == XmlPullParser.TEXT && label > 0) {
                QzeTocPointWrapper.Point point = points.peek();
                point.title = (point.title + " " + parser.getText().trim()).trim();
            } else if (event == XmlPullParser.END_TAG && name.equals("nav")) {
                done = true;
            }
        }
    }

    static String localName(String name) {
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    static String directory(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash + 1);
    }

    /** Resolves href (relative, maybe with a #fragment) against dir to a name in the zip. */
    static String resolve(String dir, String href) {
        String fragment = "";
        int hash = href.indexOf('#');
        if (hash >= 0) {
            fragment = href.substring(hash);
            href = href.substring(0, hash);
        }
        if (href.isEmpty()) {
            return fragment;
        }
        try {
            href = URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            // kept as written
        }
        Deque<String> parts = new ArrayDeque<>();
        for (String part : (href.startsWith("/") ? href.substring(1) : dir + href).split("/")) {
            if (part.equals("..")) {
                parts.pollLast();
            } else if (!part.isEmpty() && !part.equals(".")) {
                parts.addLast(part);
            }
        }
        return String.join("/", parts) + fragment;
    }
}
