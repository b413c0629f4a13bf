// Stand-in for the com.syteria kernel (native renderer): the media blocks of a chapter, read from
// the book's own XHTML in plain markup, and what a page tells the reader about them:
//   <audio src controls data-poster data-active/>        an audio area (14 with controls, else 15)
//   <video src poster width height controls/>             a video (10 with controls, else 11)
//   <div class="gallery"><img src alt title/>...</div>    a gallery; alt and title are a cell's titles
//   <div class="sequence" data-speed data-play><img/>...  an image sequence
//   <img class="panorama" src/> or <div class="panorama"> of 6 <img>: a panorama (sphere or cube)
//   <div class="callout" data-single><img src/> then <img class="point" src data-x data-y
//        data-target alt/>...</div>                      an image with callout points (x, y: 0..1)
//   <object type="model/obj" data data-poster/>           a 3D model (its files; no 3D is drawn)
//   <img src="x.gif"/>                                    a GIF
//   <div class="animation" data-sequential><img src/> then <img src data-x data-y data-slide="x y"
//        data-fade="alpha" data-duration/>...</div>      a picture with layers over it; a layer
//        starts with its top-left at (data-x, data-y) of the block (0..1), slides its top-left to
//        data-slide, fades to data-fade (in data-duration ms each); data-sequential="true": the
//        layers play one by one, else together
// and, on any paragraph, data-audio data-begin data-end (hh:mm:ss.fff): its read-aloud clip.
package com.syteria.kernel.epublib;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.syteria.kernel.Qz3DModelInfo;
import com.syteria.kernel.QzAnimationCellInfo;
import com.syteria.kernel.QzAnimationImage;
import com.syteria.kernel.QzAnimationinInfo;
import com.syteria.kernel.QzAudioInfo;
import com.syteria.kernel.QzAudioParaInfo;
import com.syteria.kernel.QzBox;
import com.syteria.kernel.QzChapterAudioInfo;
import com.syteria.kernel.QzConstants;
import com.syteria.kernel.QzFlowPosition;
import com.syteria.kernel.QzFlowRenderOption;
import com.syteria.kernel.QzMultiCalloutInfo;
import com.syteria.kernel.QzNative;
import com.syteria.kernel.QzVideoInfo;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class QzeMedia {
    private static final List<String> CONTAINERS = Arrays.asList("gallery", "sequence", "panorama", "callout", "animation");
    private static final List<String> PATHS = Arrays.asList("src", "data", "poster", "data-poster", "data-active", "data-target", "data-audio");

    /** audio, video, gallery, sequence, panorama, callout, animation, model or gif. */
    final String kind;
    final Map<String, String> attrs;
    /** The images of a container, in order (a callout's or an animation's first one is its picture). */
    final List<Map<String, String>> items = new ArrayList<>();

    private QzeMedia(String kind, Map<String, String> attrs) {
        this.kind = kind;
        this.attrs = attrs;
    }

    static boolean isMedia(String name, XmlPullParser parser) {
        return kind(name, parser) != null;
    }

    private static String kind(String name, XmlPullParser parser) {
        String type = parser.getAttributeValue(null, "type");
        String src = parser.getAttributeValue(null, "src");
        String classes = " " + parser.getAttributeValue(null, "class") + " ";
        if (name.equals("audio") || name.equals("video")) {
            return name;
        }
        if (name.equals("object") && type != null && type.startsWith("model/")) {
            return "model";
        }
        if (name.equals("div")) {
            for (String container : CONTAINERS) {
                if (classes.contains(" " + container + " ")) {
                    return container;
                }
            }
        }
        if (name.equals("img") && classes.contains(" panorama ")) {
            return "panorama";
        }
        return name.equals("img") && src != null && src.toLowerCase().endsWith(".gif") ? "gif" : null;
    }

    /** Starts the block at its element (dir resolves the book paths it names). */
    static QzeMedia read(String name, XmlPullParser parser, String dir) {
        QzeMedia media = new QzeMedia(kind(name, parser), attributes(parser, dir));
        if (name.equals("img")) {
            media.items.add(media.attrs);
        }
        return media;
    }

    /** An element inside the block: its images are the block's items. */
    void start(String name, XmlPullParser parser, String dir) {
        if (name.equals("img")) {
            items.add(attributes(parser, dir));
        }
    }

    private static Map<String, String> attributes(XmlPullParser parser, String dir) {
        Map<String, String> attrs = new LinkedHashMap<>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            attrs.put(name, PATHS.contains(name) ? QzeContent.resolve(dir, value) : value);
        }
        return attrs;
    }

    /** The clip of a paragraph with data-audio: {file, begin, end}, or null. */
    static String[] clip(XmlPullParser parser, String dir) {
        String audio = parser.getAttributeValue(null, "data-audio");
        if (audio == null) {
            return null;
        }
        String begin = parser.getAttributeValue(null, "data-begin");
        String end = parser.getAttributeValue(null, "data-end");
        return new String[] {QzeContent.resolve(dir, audio), begin == null ? "00:00:00.000" : begin, end == null ? begin : end};
    }

    private String attr(String name) {
        String value = attrs.get(name);
        return value == null ? "" : value;
    }

    private static int number(Map<String, String> attrs, String name, int otherwise) {
        try {
            return Integer.parseInt(attrs.get(name).replace("px", "").trim());
        } catch (Exception e) {
            return otherwise;
        }
    }

    private static float fraction(Map<String, String> attrs, String name) {
        try {
            return Math.max(0f, Math.min(1f, Float.parseFloat(attrs.get(name))));
        } catch (Exception e) {
            return 0.5f;
        }
    }

    /** The picture the block shows on the page before the reader takes over ("" for none). */
    String poster() {
        if (kind.equals("audio") || kind.equals("model")) {
            return attr("data-poster");
        }
        if (kind.equals("video")) {
            return attr("poster");
        }
        return items.isEmpty() ? "" : items.get(0).get("src");
    }

    /** The page object type the reader knows the block by. */
    int objType() {
        switch (kind) {
            case "audio":
                return attrs.containsKey("controls") ? QzConstants.QZE_PAGEOBJ_AUDIO_CTRL : QzConstants.QZE_PAGEOBJ_AUDIO_NOCTRL;
            case "video":
                return attrs.containsKey("controls") ? QzConstants.QZE_PAGEOBJ_VIDEO_CTRL : QzConstants.QZE_PAGEOBJ_VIDEO_NOCTRL;
            case "gallery":
                return QzConstants.QZE_PAGEOBJ_GALLERY;
            case "sequence":
                return QzConstants.QZE_PAGEOBJ_IMAGE_SEQUENTIAL;
            case "panorama":
                return QzConstants.QZE_PAGEOBJ_PANORAMAL_IMAGE;
            case "callout":
                return QzConstants.QZE_PAGEOBJ_IMAGE_MULTICALLOUT;
            case "gif":
                return QzConstants.QZE_PAGEOBJ_GIF_IMAGE;
            default:
                return QzConstants.QZE_PAGEOBJ_UNKNOWN;
        }
    }

    /** The block's size in page pixels: width/height attributes, else its picture's, else 16:9 of the text width. */
    int[] size(QzeBook book, float width, float fontSize) {
        int[] wh = poster().isEmpty() ? new int[2] : book.imageSize(poster());
        int w = number(attrs, "width", wh[0] > 0 ? wh[0] : Math.round(width));
        int h = number(attrs, "height", wh[1] > 0 ? wh[1] : w * 9 / 16);
        if (kind.equals("gallery") || kind.equals("sequence")) {
            h += Math.round(titleHeight(fontSize) * 3);
        }
        return new int[] {w, h};
    }

    private static float titleHeight(float fontSize) {
        return fontSize * 1.4f;
    }

    /**
     * Draws the block's picture into rect unless the reader shows the block itself (galleries,
     * sequences, videos). An audio area keeps its poster when the reader takes its type over (14,
     * with controls): the reader shows the controls, its player's controller, and the poster stays
     * what a reader sees to tap.
     */
    void draw(QzeBook book, Canvas canvas, Rect rect, QzFlowRenderOption option) {
        if (poster().isEmpty() || kind.equals("gallery") || kind.equals("sequence") || kind.equals("video")) {
            return;
        }
        book.drawImage(canvas, poster(), rect, option);
    }

    private static QzeHitTestInfo image(int type, String src, QzBox box, QzeBook book) {
        QzeHitTestInfo info = new QzeHitTestInfo();
        info.mObjType = type;
        info.mSrcImagePath = src;
        info.mBoundingBox = box;
        int[] wh = book.imageSize(src);
        info.mClipBox = new QzBox(0, 0, wh[0] > 0 ? wh[0] : box.mX1 - box.mX0, wh[1] > 0 ? wh[1] : box.mY1 - box.mY0);
        return info;
    }

    /** What is under a point of the block. */
    QzeHitTestInfo hit(QzBox box, QzeBook book) {
        QzeHitTestInfo info = image(objType(), poster(), box, book);
        info.mClipBox = box;
        return info;
    }

    QzAudioInfo audio(QzBox box, QzeBook book) {
        byte[] place = book.getFileContent(attr("data-poster"));
        byte[] active = book.getFileContent(attr("data-active"));
        return new QzAudioInfo(place, place == null ? 0 : place.length, active, active == null ? 0 : active.length,
                attr("src"), box, book.getBookFileStream(attr("src")));
    }

    QzVideoInfo video(QzBox box, QzFlowPosition at) {
        QzVideoInfo info = new QzVideoInfo(objType(), attr("poster"), attr("src"), box, 0);
        info.mFlowPos = at;
        info.mMainTitle = attr("title");
        return info;
    }

    /** The image of a GIF block; model 0: it plays by itself. */
    QzeHitTestInfo gif(QzBox box, QzeBook book) {
        QzeHitTestInfo info = image(QzConstants.QZE_PAGEOBJ_GIF_IMAGE, poster(), box, book);
        info.mGifModel = 0;
        return info;
    }

    /** The cells are the images stacked in one place, titles under them, then room for the dots. */
    QzeGallery gallery(QzBox box, QzFlowPosition at, QzePage page, float fontSize) {
        QzeGallery gallery = new QzeGallery();
        float w = box.mX1 - box.mX0;
        float titles = titleHeight(fontSize);
        float imageHeight = box.mY1 - box.mY0 - titles * 3;
        gallery.boundary = box;
        gallery.imageBoundary = new QzBox(0, 0, w, imageHeight);
        gallery.imageListBoundary = gallery.imageBoundary;
        gallery.firstTitleBoundary = new QzBox(0, imageHeight, w, imageHeight + titles);
        gallery.secondTitleBoundary = new QzBox(0, imageHeight + titles, w, imageHeight + titles * 2);
        int n = items.size();
        gallery.cells = new QzeHitTestInfo[n];
        gallery.cellVideos = new QzVideoInfo[n];
        gallery.titles = new String[n][];
        for (int i = 0; i < n; i++) {
            Map<String, String> item = items.get(i);
            gallery.cells[i] = image(QzConstants.QZE_PAGEOBJ_IMAGE, item.get("src"), gallery.imageBoundary, page.book);
            // 3: shown as a still image (a GIF cell would play).
            gallery.cells[i].mGifModel = 3;
            gallery.cells[i].mMainTitle = item.get("alt");
            gallery.cells[i].mSubTitle = item.get("title");
            gallery.titles[i] = new String[] {string(item.get("alt")), string(item.get("title"))};
        }
        gallery.thumbnailType = 3;
        gallery.slideStatus = 1;
        gallery.begin = at;
        gallery.end = new QzFlowPosition(at.mChapterIndex, at.mParaIndex, 1);
        gallery.page = page;
        return gallery;
    }

    private static String string(String value) {
        return value == null ? "" : value;
    }

    /** A sequence or a panorama: its images fill the block. */
    QzeSequential sequential(QzBox box, QzFlowPosition at, QzePage page, float fontSize) {
        QzeSequentialEngine engine = new QzeSequentialEngine();
        boolean sequence = kind.equals("sequence");
        float titles = sequence ? titleHeight(fontSize) : 0;
        float imageHeight = box.mY1 - box.mY0 - titles * 3;
        engine.boundary = box;
        engine.imageBoundary = new QzBox(box.mX0, box.mY0, box.mX1, box.mY0 + imageHeight);
        engine.firstTitleBoundary = new QzBox(box.mX0, box.mY0 + imageHeight, box.mX1, box.mY0 + imageHeight + titles);
        engine.secondTitleBoundary = new QzBox(box.mX0, box.mY0 + imageHeight + titles, box.mX1, box.mY0 + imageHeight + titles * 2);
        engine.cells = new QzeHitTestInfo[items.size()];
        engine.titles = new String[sequence ? items.size() : 0][];
        for (int i = 0; i < items.size(); i++) {
            engine.cells[i] = image(objType(), items.get(i).get("src"), engine.imageBoundary, page.book);
            if (sequence) {
                engine.titles[i] = new String[] {string(items.get(i).get("alt")), string(items.get(i).get("title"))};
            }
        }
        engine.playCount = number(attrs, "data-play", 0);
        engine.speedTime = number(attrs, "data-speed", 200);
        engine.begin = at;
        engine.end = new QzFlowPosition(at.mChapterIndex, at.mParaIndex, 1);
        engine.page = page;
        return new QzeSequential(QzNative.newHandle(engine), 0);
    }

    /**
     * The picture, and each point as big as its image at (data-x, data-y) of the block; a point's
     * panel opens beside it, as big as its target image, kept inside the block.
     */
    QzeMultiCallout callout(QzBox box, QzePage page) {
        QzeMultiCallout callout = new QzeMultiCallout();
        callout.baseImage = image(QzConstants.QZE_PAGEOBJ_IMAGE_MULTICALLOUT, poster(), box, page.book);
        callout.singleModel = "true".equals(attrs.get("data-single"));
        callout.page = page;
        float w = box.mX1 - box.mX0;
        float h = box.mY1 - box.mY0;
        int n = Math.max(0, items.size() - 1);
        callout.callouts = new QzMultiCalloutInfo[n];
        callout.calloutTexts = new String[n];
        for (int i = 0; i < n; i++) {
            Map<String, String> item = items.get(i + 1);
            QzMultiCalloutInfo info = new QzMultiCalloutInfo();
            String target = string(item.get("data-target"));
            info.iPageObj = target.toLowerCase().endsWith(".gif") ? QzConstants.QZE_PAGEOBJ_GIF_IMAGE : QzConstants.QZE_PAGEOBJ_IMAGE;
            info.iIndex = i;
            info.mElementPath = item.get("src");
            info.iImageType = string(item.get("src")).toLowerCase().endsWith(".gif") ? QzConstants.QZE_IMAGE_GIF : 0;
            info.TargetImagePaths = target.isEmpty() ? new String[0] : new String[] {target};
            int[] point = page.book.imageSize(info.mElementPath);
            info.iTargetWidth = point[0] > 0 ? point[0] : 24;
            info.iTargetHeight = point[1] > 0 ? point[1] : 24;
            info.dTargetPositionX = fraction(item, "data-x") * w - info.iTargetWidth / 2f;
            info.dTargetPositionY = fraction(item, "data-y") * h - info.iTargetHeight / 2f;
            int[] panel = target.isEmpty() ? new int[] {Math.round(w / 2), Math.round(h / 2)} : page.book.imageSize(target);
            info.iWidth = Math.min(Math.round(w), panel[0]);
            info.iMaxHeight = Math.min(Math.round(h), panel[1]);
            info.iNeedHeight = info.iMaxHeight;
            info.dPositionX = Math.max(0, Math.min(w - info.iWidth, info.dTargetPositionX + info.iTargetWidth));
            info.dPositionY = Math.max(0, Math.min(h - info.iMaxHeight, info.dTargetPositionY));
            callout.callouts[i] = info;
            callout.calloutTexts[i] = string(item.get("alt"));
        }
        return callout;
    }

    /**
     * An animation is one group of layers over the block's picture; a layer keeps its image's size
     * scaled as the block is, and its place on the page is its clip box (where the reader puts it).
     */
    QzAnimationCellInfo[] animation(QzBox box, QzeBook book) {
        float w = box.mX1 - box.mX0;
        float h = box.mY1 - box.mY0;
        int[] picture = book.imageSize(poster());
        float scale = picture[0] > 0 ? w / picture[0] : 1f;
        QzAnimationCellInfo cell = new QzAnimationCellInfo();
        cell.iAniType = "true".equals(attrs.get("data-sequential")) ? 1 : 0;
        cell.mCellBox = box;
        cell.AnimationInfoArry = new QzAnimationImage[Math.max(0, items.size() - 1)];
        for (int i = 0; i < cell.AnimationInfoArry.length; i++) {
            Map<String, String> item = items.get(i + 1);
            int[] wh = book.imageSize(item.get("src"));
            float lw = wh[0] * scale;
            float lh = wh[1] * scale;
            float left = box.mX0 + fraction(item, "data-x") * w;
            float top = box.mY0 + fraction(item, "data-y") * h;
            QzAnimationImage layer = new QzAnimationImage();
            layer.imageInfo = image(QzConstants.QZE_PAGEOBJ_IMAGE, item.get("src"), new QzBox(left, top, left + lw, top + lh), book);
            layer.imageInfo.mClipBox = layer.imageInfo.mBoundingBox;
            List<QzAnimationinInfo> steps = new ArrayList<>();
            String[] slide = string(item.get("data-slide")).trim().split("\\s+");
            if (slide.length == 2) {
                QzAnimationinInfo step = new QzAnimationinInfo();
                step.mType = 0;
                float x = Float.parseFloat(slide[0]) * w;
                float y = Float.parseFloat(slide[1]) * h;
                step.mFrameRect = new RectF(x, y, x + lw, y + lh);
                steps.add(step);
            }
            if (item.containsKey("data-fade")) {
                QzAnimationinInfo step = new QzAnimationinInfo();
                step.mType = 2;
                step.mAlpha = fraction(item, "data-fade");
                steps.add(step);
            }
            for (QzAnimationinInfo step : steps) {
                step.mDuration = number(item, "data-duration", step.mDuration);
            }
            layer.vImageAnimationInfo = steps.toArray(new QzAnimationinInfo[0]);
            cell.AnimationInfoArry[i] = layer;
        }
        return new QzAnimationCellInfo[] {cell};
    }

    Qz3DModel model(QzBox box, QzFlowPosition at) {
        Qz3DModelEngine engine = new Qz3DModelEngine();
        engine.boundary = box;
        Qz3DModelInfo file = new Qz3DModelInfo();
        file.filePath = attr("data");
        engine.files = new Qz3DModelInfo[] {file};
        engine.image = attr("data-poster");
        engine.begin = at;
        engine.end = new QzFlowPosition(at.mChapterIndex, at.mParaIndex, 1);
        return new Qz3DModel(QzNative.newHandle(engine));
    }

    /** The read-aloud of the given paragraphs: one entry per audio file, its paragraphs in order. */
    static QzChapterAudioInfo[] readAloud(List<QzeContent.Para> paras, List<Integer> indexes) {
        Map<String, List<QzAudioParaInfo>> files = new LinkedHashMap<>();
        for (int index : indexes) {
            String[] clip = paras.get(index).clip;
            if (clip == null) {
                continue;
            }
            QzAudioParaInfo info = new QzAudioParaInfo();
            info.iParaIndex = index;
            info.bControl = 1;
            info.mAudioBegin = clip[1];
            info.mAudioEnd = clip[2];
            if (!files.containsKey(clip[0])) {
                files.put(clip[0], new ArrayList<QzAudioParaInfo>());
            }
            files.get(clip[0]).add(info);
        }
        List<QzChapterAudioInfo> result = new ArrayList<>();
        for (Map.Entry<String, List<QzAudioParaInfo>> file : files.entrySet()) {
            QzChapterAudioInfo info = new QzChapterAudioInfo();
            info.mAudioPath = file.getKey();
            info.paraInfo = file.getValue().toArray(new QzAudioParaInfo[0]);
            result.add(info);
        }
        return result.toArray(new QzChapterAudioInfo[0]);
    }
}
