// Stand-in for the com.syteria kernel (native renderer): reads an exercise from a chapter's XHTML
// and lays it out for a page. The markup it reads:
//   <section class="exercise" id="ID" data-model="quiz|exam|surveys|heartTest"> holding items
//   <div class="explain|single|multiple|judgment|cloze|wiresplice|fillin">: the item's text in <p>,
//   choices as <li data-weight="W"> (judgment: 对 then 错), a fill-in blank as
//   <input data-answer="A" data-weight="W"/>, a cloze blank as <select><option data-weight="W">,
//   wire-splice ends as two lists, <li data-match="ID"> on the left and <li id="ID"> on the right,
//   and the analysis in <p class="comment">. A weight left out is 0 (a left wire end: 1).
package com.syteria.kernel.epublib;

import android.graphics.Paint;

import com.syteria.kernel.QzBox;
import com.syteria.kernel.QzExerciseClozeInfo;
import com.syteria.kernel.QzExerciseFillinInfo;
import com.syteria.kernel.QzExerciseInfo;
import com.syteria.kernel.QzExerciseValueInfo;
import com.syteria.kernel.QzExerciseWirespliceInfo;
import com.syteria.kernel.QzFlowPosition;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class QzeExerciseContent {
    private static final List<String> MODELS = Arrays.asList("quiz", "exam", "", "surveys", "heartTest");
    private static final List<String> TYPES = Arrays.asList("single", "multiple", "judgment", "cloze", "explain",
            "wiresplice", "fillin");
    /** The blank's place in the text: no-break spaces, so a line never breaks inside it. */
    private static final String BLANK = "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0";

    /** A choice, a wire end or a blank: its text, its id (a wire end's own or matched id) and weight. */
    private static final class Entry {
        String id;
        final StringBuilder text = new StringBuilder();
        double weight;
        int start;
        final List<Entry> values = new ArrayList<>();
    }

    private static final class Item {
        int type;
        final StringBuilder text = new StringBuilder();
        final StringBuilder comment = new StringBuilder();
        final List<Entry> choices = new ArrayList<>();
        final List<Entry> blanks = new ArrayList<>();
        final List<Entry> left = new ArrayList<>();
        final List<Entry> right = new ArrayList<>();
    }

    private final String id;
    private final int model;
    private final List<Item> items = new ArrayList<>();
    private Item item;
    private StringBuilder target;
    private Entry blank;
    private int lists;

    QzeExerciseContent(XmlPullParser section) {
        String name = section.getAttributeValue(null, "id");
        id = name == null ? "exercise" : name;
        int kind = MODELS.indexOf(String.valueOf(section.getAttributeValue(null, "data-model")));
        model = kind < 0 ? 1 : kind;
    }

    static boolean isExercise(XmlPullParser parser) {
        String type = parser.getAttributeValue(null, "class");
        return type != null && Arrays.asList(type.split(" ")).contains("exercise");
    }

    private static double weight(XmlPullParser parser, double otherwise) {
        String weight = parser.getAttributeValue(null, "data-weight");
        return weight == null ? otherwise : Double.parseDouble(weight);
    }

    void start(String name, XmlPullParser parser) {
        String type = parser.getAttributeValue(null, "class");
        if (name.equals("div") && TYPES.contains(type)) {
            item = new Item();
            item.type = TYPES.indexOf(type);
            items.add(item);
            target = item.text;
            lists = 0;
        } else if (item == null) {
            return;
        } else if (name.equals("p")) {
            target = "comment".equals(type) ? item.comment : item.text;
            if (target.length() > 0) {
                target.append('\n');
            }
        } else if (name.equals("ul") || name.equals("ol")) {
            lists++;
        } else if (name.equals("li")) {
            Entry entry = new Entry();
            if (item.type == QzeExerciseCell.QZE_EXERCISE_WIRESPLICE && lists == 1) {
                entry.id = parser.getAttributeValue(null, "data-match");
                entry.weight = weight(parser, 1);
                item.left.add(entry);
            } else if (item.type == QzeExerciseCell.QZE_EXERCISE_WIRESPLICE) {
                entry.id = parser.getAttributeValue(null, "id");
                item.right.add(entry);
            } else {
                entry.id = String.valueOf((char) ('A' + item.choices.size()));
                entry.weight = weight(parser, 0);
                item.choices.add(entry);
            }
            target = entry.text;
        } else if (name.equals("input") || name.equals("select")) {
            blank = new Entry();
            blank.start = item.text.length();
            item.blanks.add(blank);
            if (name.equals("input")) {
                Entry answer = new Entry();
                answer.text.append(parser.getAttributeValue(null, "data-answer"));
                answer.weight = weight(parser, 0);
                blank.values.add(answer);
            }
        } else if (name.equals("option") && blank != null) {
            Entry option = new Entry();
            option.weight = weight(parser, 0);
            blank.values.add(option);
            target = option.text;
        } else if (name.equals("br")) {
            target.append('\n');
        }
    }

    void end(String name) {
        if (item == null) {
            return;
        }
        if (name.equals("div")) {
            item = null;
        } else if (name.equals("input") || name.equals("select")) {
            item.text.append(BLANK);
            blank = null;
            target = item.text;
        } else if (name.equals("li") || name.equals("option") || name.equals("p")) {
            target = item.text;
        }
    }

    void text(String chars) {
        if (item == null || target == null || blank != null && target == item.text) {
            return;
        }
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            int n = target.length();
            if (!Character.isWhitespace(c) || c == '\u00a0' || c == '\u3000') {
                target.append(c);
            } else if (n > 0 && target.charAt(n - 1) != ' ' && target.charAt(n - 1) != '\n') {
                target.append(' ');
            }
        }
    }

    private static String trim(CharSequence text) {
        return text.toString().replaceAll("[ ]*\n[ ]*", "\n").trim();
    }

    private static QzExerciseValueInfo value(String id, String value, double weight) {
        QzExerciseValueInfo info = new QzExerciseValueInfo();
        info.mId = id;
        info.mValue = value;
        info.dWeight = weight;
        return info;
    }

    /** Lays text out from top in width: its height; boxes (may be null) get the box of each blank. */
    private static float measure(String text, Paint paint, float size, float left, float top, float width, List<Entry> blanks, List<QzBox> boxes) {
        if (text.isEmpty()) {
            return 0;
        }
        float[] xs = new float[text.length() + 1];
        List<int[]> lines = QzePage.breakLines(text, paint, width, 0, xs);
        for (Entry blank : blanks) {
            int end = blank.start + BLANK.length();
            for (int i = 0; i < lines.size(); i++) {
                if (blank.start >= lines.get(i)[0] && blank.start < lines.get(i)[1]) {
                    float x1 = xs[end - 1] + paint.measureText(text, end - 1, end);
                    boxes.add(new QzBox(left + xs[blank.start], top + i * size * 1.4f, left + x1, top + (i + 1) * size * 1.4f));
                }
            }
        }
        return lines.size() * size * 1.4f;
    }

    /**
     * The exercise laid out for a page in font size size: its box is the page's text width (less
     * the reader's 30dp column of tools at the right) over the page's height, its items stacked
     * from the top; each item's choices, blanks and wire ends are in the item's own pixels.
     */
    QzeExerciseEngine layout(QzePage page, QzBox textBox, float pageHeight, int chapter, int para, float size) {
        QzeExerciseEngine engine = new QzeExerciseEngine();
        engine.id = id;
        engine.model = model;
        float width = textBox.mX1 - textBox.mX0 - 30f * QzEpubLib.deviceDpi / 160f;
        engine.boundary = new QzBox(textBox.mX0, 0, textBox.mX0 + width, pageHeight);
        engine.begin = new QzFlowPosition(chapter, para, 0);
        engine.end = new QzFlowPosition(chapter, para, 1);
        float line = size * 1.4f;
        float inner = width - 5f * QzEpubLib.deviceDpi / 160f;
        Paint paint = QzePage.paint(size, false);
        engine.cells = new QzeExerciseCellEngine[items.size()];
        float y = 0;
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            QzeExerciseCellEngine cell = new QzeExerciseCellEngine();
            engine.cells[i] = cell;
            cell.page = page;
            cell.size = size;
            cell.type = item.type;
            cell.id = id + "-" + (i + 1);
            cell.begin = engine.begin;
            cell.end = engine.end;
            cell.text = item.text.toString().replaceAll("[ \n]+$", "");
            cell.textBox = new QzBox(0, size / 2, inner, size / 2);
            List<QzBox> blankBoxes = new ArrayList<>();
            cell.textBox.mY1 += measure(cell.text, paint, size, 0, size / 2, inner, item.blanks, blankBoxes);
            float h = cell.textBox.mY1 + size / 2;
            List<String> comments = new ArrayList<>();
            String comment = trim(item.comment);
            List<String> pieces = new ArrayList<>();
            List<QzBox> pieceBoxes = new ArrayList<>();
            if (!item.choices.isEmpty()) {
                cell.results = new QzExerciseInfo[item.choices.size()];
                cell.resultTexts = new String[item.choices.size()];
                StringBuilder answer = new StringBuilder();
                for (int c = 0; c < item.choices.size(); c++) {
                    Entry choice = item.choices.get(c);
                    String text = trim(choice.text);
                    float inputSize = size * 1.4f;
                    float textLeft = inputSize + size / 2;
                    float rowHeight = Math.max(inputSize, measure(text, paint, size, textLeft, 0, inner - textLeft, new ArrayList<Entry>(), null)) + size / 2;
                    QzExerciseInfo info = new QzExerciseInfo();
                    info.mBoundingBox = new QzBox(0, h, width, h + rowHeight);
                    info.mInputBox = new QzBox(0, h + (rowHeight - inputSize) / 2, inputSize, h + (rowHeight + inputSize) / 2);
                    info.mExerciseValueInfo = value(choice.id, text, choice.weight);
                    cell.results[c] = info;
                    cell.resultTexts[c] = text;
                    pieces.add(text);
                    pieceBoxes.add(new QzBox(textLeft, h + size / 4, inner, h + rowHeight));
                    if (choice.weight > 0) {
                        answer.append(answer.length() > 0 ? "、" : "").append(choice.id);
                    }
                    h += rowHeight;
                }
                comments.add("答案：" + answer + "。" + comment);
                h += size / 2;
            }
            if (item.type == QzeExerciseCell.QZE_EXERCISE_CLOZE || item.type == QzeExerciseCell.QZE_PIECE_EXERCTSE_FILL_IN_QUESTIONS) {
                cell.clozes = new QzExerciseClozeInfo[item.type == QzeExerciseCell.QZE_EXERCISE_CLOZE ? item.blanks.size() : 0];
                cell.fillins = new QzExerciseFillinInfo[item.type == QzeExerciseCell.QZE_EXERCISE_CLOZE ? 0 : item.blanks.size()];
                for (int b = 0; b < item.blanks.size(); b++) {
                    List<Entry> options = item.blanks.get(b).values;
                    QzExerciseValueInfo[] values = new QzExerciseValueInfo[options.size()];
                    String right = "";
                    for (int o = 0; o < options.size(); o++) {
                        values[o] = value("b" + (b + 1), trim(options.get(o).text), options.get(o).weight);
                        right = options.get(o).weight > 0 ? values[o].mValue : right;
                    }
                    comments.add("第" + (b + 1) + "空：" + right + (b == item.blanks.size() - 1 && !comment.isEmpty() ? "。" + comment : ""));
                    if (cell.clozes.length > 0) {
                        // room below the blank for its list of choices (and the empty one) to drop down
                        h = Math.max(h, blankBoxes.get(b).mY1 + (values.length + 1) * line + size / 2);
                        cell.clozes[b] = new QzExerciseClozeInfo();
                        cell.clozes[b].mBoundingBox = blankBoxes.get(b);
                        cell.clozes[b].mValues = values;
                    } else {
                        cell.fillins[b] = new QzExerciseFillinInfo();
                        cell.fillins[b].mBoundingBox = blankBoxes.get(b);
                        cell.fillins[b].mValues = values;
                    }
                }
                cell.underlines = blankBoxes.toArray(new QzBox[0]);
            }
            if (item.type == QzeExerciseCell.QZE_EXERCISE_WIRESPLICE) {
                int rows = Math.max(item.left.size(), item.right.size());
                cell.wires = new QzExerciseWirespliceInfo[item.left.size() + item.right.size()];
                for (int r = 0; r < rows; r++) {
                    float rowHeight = line * 2;
                    if (r < item.left.size()) {
                        Entry end = item.left.get(r);
                        QzExerciseValueInfo[] values = new QzExerciseValueInfo[item.right.size()];
                        String matched = "";
                        for (int t = 0; t < values.length; t++) {
                            Entry other = item.right.get(t);
                            values[t] = value("L" + (r + 1), other.id, other.id.equals(end.id) ? end.weight : 0);
                            matched = other.id.equals(end.id) ? trim(other.text) : matched;
                        }
                        comments.add(trim(end.text) + " — " + matched);
                        cell.wires[r] = wire(0, new QzBox(0, h, inner * 0.4f, h + rowHeight), values);
                        pieces.add(trim(end.text));
                        pieceBoxes.add(new QzBox(0, h + line / 2, inner * 0.4f, h + rowHeight));
                    }
                    if (r < item.right.size()) {
                        Entry end = item.right.get(r);
                        QzBox box = new QzBox(inner * 0.6f, h, inner, h + rowHeight);
                        cell.wires[item.left.size() + r] = wire(1, box, new QzExerciseValueInfo[] {value(end.id, trim(end.text), 0)});
                        pieces.add(trim(end.text));
                        pieceBoxes.add(new QzBox(box.mX0, h + line / 2, inner, h + rowHeight));
                    }
                    h += rowHeight;
                }
                for (int r = comments.size(); r < cell.wires.length; r++) {
                    comments.add(r == cell.wires.length - 1 ? comment : "");
                }
                h += size / 2;
            }
            if (comments.isEmpty()) {
                comments.add(comment);
            }
            cell.itemTexts = pieces.toArray(new String[0]);
            cell.itemBoxes = pieceBoxes.toArray(new QzBox[0]);
            cell.comments = comments.toArray(new String[0]);
            cell.commentBoxes = new QzBox[comments.size()];
            for (int c = 0; c < comments.size(); c++) {
                float height = measure(comments.get(c), paint, size, 0, 0, inner, new ArrayList<Entry>(), null);
                cell.commentBoxes[c] = new QzBox(0, 0, inner, Math.max(1, height + (height > 0 ? size / 2 : 0)));
            }
            cell.comment = comment;
            cell.boundary = new QzBox(textBox.mX0, y, textBox.mX0 + width, y + h);
            y += h;
        }
        // the exam page shows the items between its 55dp bar at the top and as much at the foot
        // (its answer card): items taller than that are laid out again in a font that fits
        float room = pageHeight - 110f * QzEpubLib.deviceDpi / 160f;
        return y > room ? layout(page, textBox, pageHeight, chapter, para, size * room / y) : engine;
    }

    private static QzExerciseWirespliceInfo wire(int kind, QzBox box, QzExerciseValueInfo[] values) {
        QzExerciseWirespliceInfo info = new QzExerciseWirespliceInfo();
        info.mItemType = kind;
        info.mBoundingBox = box;
        info.mValues = values;
        return info;
    }
}
