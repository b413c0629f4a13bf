/*
 * Flows a list of strings into left-aligned rows of tappable labels inside a FrameLayout. Work
 * happens in onMeasure only when the width is exact: tags are placed first-fit into rows, every
 * row but the last is stretched to fill its width, and the tag views are added as children.
 * onLayout then places each child at the position stored on it, and the height comes from the rows
 * up to maxLines. Results are reused until the tags or the width change.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.LinkedList;
import java.util.List;

public class TagsView extends FrameLayout {
    public final int rowGap;
    public final int tagGap;
    public final int verticalPadding;
    public final int horizontalPadding;
    private List<String> tags;

    private class Row {
        List<TagView> tagViews;
        int maxWidth;
        int height;
        int top;
        int usedWidth;
    }
    private List<Row> rows;
    private Drawable[] tagBackgrounds;
    private TagClickListener tagClickListener;
    private int maxLines = Integer.MAX_VALUE;
    /**
     * False makes the next exact-width measure rebuild rows and children; setTags and a width
     * change reset it.
     */
    private boolean measured = false;
    private float textSize = 20;
    private int textColor = Color.BLACK;
    private int lastWidth = 0;
    private int textSizeUnit = TypedValue.COMPLEX_UNIT_SP;
    
    public TagsView(Context context) {
        this(context, null);
    }
    
    public TagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rowGap = UiUtils.dp2px(context, 10);
        tagGap = UiUtils.dp2px(context, 10);
        verticalPadding = UiUtils.dp2px(context, 15);
        horizontalPadding = UiUtils.dp2px(context, 30);
    }
    
    public void setTags(List<String> tags) {
        this.tags = tags;
        measured = false;
        removeAllViews();
    }
    
    /**
     * Text color and backgrounds are read only while rows are built, so they reach tags at the
     * next rebuild.
     */
    public void setTagViewTextColor(int color) {
        textColor = color;
    }
    
    public void setTagViewBackground(Drawable... backgrounds) {
        this.tagBackgrounds = backgrounds;
    }
    
    public void setShowMaxLine(int maxLine) {
        this.maxLines = maxLine;
    }
    
    public void setOnTagClickLinster(TagClickListener tagClickListener) {
        this.tagClickListener = tagClickListener;
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children keep their measured size; positions come from reckonLeft and reckonTop set
        // while rows were built.
        for (int i = 0, len = getChildCount(); i < len; i++) {
            TagView tagView = (TagView) getChildAt(i);
            final int l = tagView.getReckonLeft();
            final int t = tagView.getReckonTop();
            final int r = l + tagView.getMeasuredWidth();
            final int b = t + tagView.getMeasuredHeight();
            tagView.layout(l, t, r, b);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int specMode = MeasureSpec.getMode(widthMeasureSpec);
        // Without an exact width no rows are built and the plain FrameLayout measure runs.
        if (specMode != MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        if (lastWidth != width) {
            lastWidth = width;
            measured = false;
        }
        if (!measured) {
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            prepareLayout(width, height);
            measured = true;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(computeHeight(), MeasureSpec.EXACTLY);
            // Measures again with the height pinned to the rows' total, so the children just added
            // are measured under that exact height.
            super.measure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        
        if (measured) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(computeHeight(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    protected Drawable getTagBackground(int index) {
        if (tagBackgrounds == null || tagBackgrounds.length == 0) {
            // With no backgrounds set, each tag gets its own transparent drawable.
            return new ColorDrawable(Color.TRANSPARENT);
        }
        // Backgrounds cycle by tag index. Each tag gets its own copy, and mutate() keeps state
        // changes from spreading to other drawables that share the same constant state.
        Drawable drawable = tagBackgrounds[index % tagBackgrounds.length];
        Drawable.ConstantState state = drawable.getConstantState();
        if (state != null) {
            drawable = state.newDrawable(getResources());
        }
        return drawable.mutate();
    }
    
    private boolean prepareLayout(int width, int height) {
        // Without tags or a positive width, the existing rows are left unchanged.
        if (tags == null || tags.isEmpty() || width <= 0) {
            return false;
        }
        this.rows = new LinkedList<Row>();
        layoutTags(width, height);
        return true;
    }
    
    /**
     * Sums padding, the heights of the first maxLines rows and one rowGap per counted row, at
     * least one. Example: three 40 px rows, rowGap 30 and maxLines 2 give padding + 80 + 60.
     */
    private int computeHeight() {
        int h = getPaddingTop() + getPaddingBottom();
        if (this.rows != null && this.rows.size() > 0) {
            for (int i = 0; i < this.rows.size() && i < maxLines; i++) {
                h += this.rows.get(i).height;
            }
            h += Math.max(1, Math.min(this.rows.size(), maxLines)) * rowGap;
        }
        return h;
    }
    
    /**
     * Rows at or past maxLines are never added, so their tags never become children.
     */
    private void refreshChildren() {
        removeAllViews();
        for (int r = 0; r < rows.size(); r++) {
            if (r >= maxLines) {
                break;
            }
            List<TagView> rowViews = rows.get(r).tagViews;
            for (TagView tagView : rowViews) {
                LayoutParams params =
                        new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                addView(tagView, params);
            }
        }
    }
    
    private void layoutTags(int width, int height) {
        // One scratch label measures every tag; measuring it once with a single space gives the
        // height used for all rows, since all tags share text size, padding and one line.
        TagView temp = new TagView(getContext());
        temp.setTextSize(textSizeUnit, textSize);
        temp.setTextColor(textColor);
        temp.setSingleLine(true);
        temp.setPadding(horizontalPadding >> 1, verticalPadding >> 1, horizontalPadding >> 1,
                verticalPadding >> 1);
        temp.setText(" ");
        removeAllViews();
        addView(temp);
        temp.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
        
        for (int i = 0; i < tags.size(); i++) {
            temp.setText(tags.get(i));
            int tagWidth = temp.getReckonWidth();
            Row row = findOrCreateRow(tagWidth, width, temp.getMeasuredHeight());
            if (row != null) {
                TagView tagView = new TagView(getContext());
                tagView.setTextSize(textSizeUnit, textSize);
                tagView.setTextColor(textColor);
                tagView.setText(tags.get(i));
                tagView.setGravity(Gravity.CENTER);
                tagView.setSingleLine(true);
                tagView.setBackgroundDrawable(getTagBackground(i));
                tagView.setReckonTop(row.top);
                // The first tag in a row starts at the left padding; later ones follow the row's
                // used width plus tagGap.
                int left = row.tagViews.size() == 0 ? getPaddingLeft() : row.usedWidth + tagGap;
                tagView.setReckonLeft(left);
                tagView.setPadding(horizontalPadding >> 1, verticalPadding >> 1,
                        horizontalPadding >> 1, verticalPadding >> 1);
                tagView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tagClickListener != null) {
                            String tag = ((TagView) v).getText().toString();
                            tagClickListener.onTagClick(tag);
                        }
                    }
                });
                row.height = temp.getMeasuredHeight();
                // usedWidth counts from the view's left edge, because it includes the last tag's
                // left position.
                row.usedWidth = tagView.getReckonLeft() + temp.getReckonWidth();
                row.tagViews.add(row.tagViews.size(), tagView);
            }
        }
        adjustTagPadding();
        refreshChildren();
    }
    
    /**
     * First fit: the first row with room is returned, so a short later tag can land in an earlier
     * row and order can differ from the list. A tag wider than the padded width returns null and
     * is skipped. A new row's top is paddingTop + index × (height + rowGap), e.g. 10 + 2 × (40 +
     * 30) = 150 for the third row.
     */
    private Row findOrCreateRow(int tagWidth, int maxWidth, int height) {
        int windowWidth = maxWidth - getPaddingLeft() - getPaddingRight();
        if (tagWidth > windowWidth) {
            return null;
        }
        
        for (Row row : rows) {
            if (row.usedWidth + tagGap + tagWidth <= windowWidth) {
                return row;
            }
        }
        Row row = new Row();
        row.maxWidth = windowWidth;
        row.usedWidth = 0;
        row.tagViews = new LinkedList<TagView>();
        row.top = getPaddingTop() + Math.round(rows.size() * (height + rowGap));
        rows.add(rows.size(), row);
        return row;
    }
    
    /**
     * Shares each row's leftover width evenly among its tags, skipping the last row: each tag's
     * side padding grows by half its share and the i-th tag shifts right by i shares, so widened
     * tags do not overlap. Example: 90 px left and 3 tags give 30 each, 15 more per side, shifts
     * 0, 30 and 60.
     */
    private void adjustTagPadding() {
        for (int r = 0; r < rows.size() - 1; r++) {
            Row row = rows.get(r);
            int tagCount = row.tagViews.size();
            int remaining = row.maxWidth - row.usedWidth;
            if (tagCount <= 0 || remaining < 0) {
                continue;
            }
            float addition = remaining * 1.0f / tagCount;
            for (int i = 0; i < tagCount; i++) {
                TagView t = row.tagViews.get(i);
                t.setPadding(Math.round(horizontalPadding / 2 + addition / 2), verticalPadding / 2,
                        Math.round(horizontalPadding / 2 + addition / 2), verticalPadding / 2);
                int offsetX = Math.round(i * addition);
                t.setReckonLeft(t.getReckonLeft() + offsetX);
            }
        }
    }
 
    /**
     * Receives only the tapped text, not its position in the list.
     */
    public interface TagClickListener {
        void onTagClick(String tag);
    }
}
