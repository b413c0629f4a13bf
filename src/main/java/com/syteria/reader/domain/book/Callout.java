/*
 * A data holder for one callout: start and end points with matching indices, fixed at
 * construction, plus public fields that callers fill in and read directly, namely its kinds, text,
 * link, time, tags, image bytes, stream, link info, cache and chapter index.
 */
package com.syteria.reader.domain.book;

import android.graphics.PointF;

import com.syteria.kernel.QzStream;
import com.syteria.kernel.epublib.QzeLinkInfo;

/**
 * The Class Callout.
 */
public class Callout {

    /**
     * Gets the start point.
     * 
     * @return the start point
     */
    public PointF getStart() {
        return start;
    }

    /**
     * Gets the start index.
     * 
     * @return the start index
     */
    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public PointF getEnd() {
        return end;
    }

    /**
     * Drops this object's references to stream, linkInfo and cache; text, href, tags and image
     * stay set.
     */
    public void releaseResources() {
        stream = null;
        linkInfo = null;
        cache = null;
    }

    /**
     * These cannot be reassigned, but the PointF objects are stored as passed in, so changes made
     * to them elsewhere show here.
     */
    private final PointF start, end;

    public float weight;

    private final int startIndex, endIndex;

    public int layer;

    public int startOffset;
    public int endOffset;

    public String text;

    public String href;

    public double time;

    public String[] tags;

    public byte[] image;

    public static enum CellType {
        QZMultiCalloutCellTypeChapterLink, QZMultiCalloutCellTypeVideo, QZMultiCalloutCellTypeInnerLink, QZMultiCalloutCellTypeGif, QZMultiCalloutCellTypeAudio, QZMultiCalloutCellTypeImage, QZMultiCalloutCellTypeLink
    }

    public CellType cellType;

    public static enum PointType {
        QZMultiCalloutPointTypeNormal, QZMultiCalloutPointTypeGif
    }

    public PointType pointType;

    public QzStream stream;

    public QzeLinkInfo linkInfo;

    public byte[] cache;

    public int chapterIndex;

    /**
     * Instantiates a new callout.
     */
    public Callout(PointF start, PointF end, float weight, int startIndex,
            int endIndex) {
        this.weight = weight;
        this.start = start;
        this.end = end;
        this.startIndex = startIndex;
        this.endIndex = endIndex;

    }
}
