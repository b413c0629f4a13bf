/*
 * Callbacks a ReadingFeature reports through: page size as width and height, visible range from
 * begin to end, a time value, and brightness.
 */
package com.syteria.reader.ui.reading;

import com.syteria.reader.domain.book.BookRange;

public interface ReadingEventListener
{
    void onPageSizeChanged(ReadingFeature feature, int width, int height);

    void onRangeChanged(ReadingFeature feature, BookRange begin, BookRange end);

    void onTimeChanged(ReadingFeature feature, long time);

    void onBrightnessChanged(ReadingFeature feature, float brightness);
}
