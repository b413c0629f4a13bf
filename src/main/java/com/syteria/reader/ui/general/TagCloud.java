/*
 * Lays out keywords as a randomly scattered tag cloud inside a FrameLayout. Once the view has a
 * nonzero size and keywords are set, rebuild() splits the height into fixed rows and drops random
 * keywords into whichever row has the most free width. It then shifts rows and tags to spread out
 * leftover space, and adds each tag as a child placed by margins. onMeasure rebuilds only when the
 * size changes, so a caller that sets keywords later must call rebuild() itself.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syteria.util.CommonUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Description: 一个标签云的控件
 */
public class TagCloud extends FrameLayout {

    /**
     * Static, so every TagCloud instance shares these values and each constructor overwrites them;
     * a row is rowHeight plus tagGap pixels tall.
     */
    public static int rowHeight;
    public static int tagGap;
    public static int tagGapSize;
    private List<String> keywords;
    private List<Row> rows;
    public TagClickListener tagClickListener;
    private int viewWidth;
    private int viewHeight;
    private int showMaxCount;
    private Random random = new Random();
    /**
     * createTagView uses one random index for both lists, so shadowColors must hold at least as
     * many entries as textColors.
     */
    private List<Integer> textColors = new ArrayList<>();
    private List<Integer> shadowColors = new ArrayList<>();
    
    private class Row {
        List<TagView> tagViews;
        int left, top, width;
        int usedWidth;

        public int getRemainingWidth() {
            return width-usedWidth;
        }
    }

    public TagCloud(Context context) {
        this(context, null);
    }
    public TagCloud(Context context, AttributeSet attrs) {
        super(context, attrs);
        rowHeight = Math.round(50);
        tagGapSize = tagGap = CommonUtils.dp2px(context, 10);
        // Tags are drawn in dark grey without a shadow.
        textColors.add(Color.DKGRAY);
        shadowColors.add(Color.TRANSPARENT);
    }
    /**
     * Fills showMaxCount only while it is still 0, so a limit set earlier by setShowMaxCount is
     * kept; this does not rebuild.
     */
    public void setKeyword(List<String> keyword) {
        this.keywords = keyword;
        if(keywords != null && !keywords.isEmpty()){
            showMaxCount = showMaxCount==0 ? keywords.size() : showMaxCount;
        }
    }
    public void setShowMaxCount(int max){
        this.showMaxCount = max;
    }
    public void setTagCloudListener (TagClickListener listener) {
        tagClickListener = listener;
    }
    /**
     * Returns without touching current children until size, keywords and colors are all present;
     * fillTags writes into the rows createRows makes, so this order is required.
     */
    public void rebuild() {
        if(!isReady()) return;
        createRows();
        fillTags();
        addTagViewsToLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w=getMeasuredWidth(),h=getMeasuredHeight();
        if(viewWidth!=w || viewHeight!=h) {
            viewWidth=w; viewHeight=h;
            rebuild();
        }
    }

    /**
     * Picks keywords at random without replacement, so each appears at most once. A tag wider than
     * the widest remaining row space is dropped, not retried. It still uses up one loop turn, so
     * fewer than showMaxCount tags can end up shown. A view too short for one row shows none.
     */
    private void fillTags() {
        List<String> copyTags = new LinkedList<>(keywords);
        Random rand = new Random(System.currentTimeMillis());
        int added = 0;
        for (int i = 0; i < keywords.size(); i++) {
            if(added >= keywords.size() || rows.isEmpty()) { break; }
            if(added >= showMaxCount) {
                break;
            }
            // Removing from the copy leaves keywords intact and keeps a keyword from being drawn
            // twice; the copy never runs empty, since at most keywords.size() turns remove from
            // it.
            String tagText = copyTags.remove(rand.nextInt(copyTags.size()));
            TagView tagView = createTagView(tagText);
            int tagWidth = tagView.getReckonWidth();
            int maxlsi = getMaxUnUsedWithLineSlotIndex();
            Row row = rows.get(maxlsi);
            if(row.getRemainingWidth() >= tagWidth){//这一行还有足够的位置 放下label
                tagView.setReckonLeft(row.usedWidth);
                row.usedWidth+=tagWidth+tagGap; //每个标签之后留一个间隔
                row.tagViews.add(tagView);
                tagView.setOnClickListener(new ItemClickListener());
                added++;
            }
        }
        balanceRows();
        distributeSpacing();
    }
    /**
     * Takes the last empty row found, if any, and lifts every row that holds tags by half of that
     * row's top.
     */
    private void balanceRows() {
        Row zeroRow= null;
        for (Row row : rows) {
            if(row.tagViews.size()==0) zeroRow=row;
        }
        if(zeroRow !=null){
            int d = zeroRow.top/2;

            for (Row row : rows) {
                if(row.tagViews.size()!=0){
                    row.top-=d;
                }
            }
        }
    }
    /**
     * Spends each row's free width by shifting tags right, after holding back up to half of it on
     * a coin flip. Each step moves a random tag and every tag after it by w, so tag order is kept.
     * Because w is at least 1 and never above what is left, the loop ends and the total shift
     * never exceeds the starting free width.
     */
    private void distributeSpacing() {
        for (Row row : rows) {
            int count = row.tagViews.size();
            int totalToWeight = row.getRemainingWidth();
            if(count > 0 && totalToWeight > 2){
                if(random.nextBoolean()){ //挪动位置的开关
                    totalToWeight-=random.nextInt(totalToWeight>>1);
                }
                while (totalToWeight > 0) {
                    int tagIndex = random.nextInt(count);
                    int w = Math.max(1, random.nextInt(totalToWeight));//递减挪动
                    totalToWeight-=w;
                    for (int i = tagIndex; i < count; i++) {
                        TagView t = row.tagViews.get(i);
                        t.setReckonLeft(t.getReckonLeft() + w);
                    }
                    // A lone tag may stop after any step, so it is not always pushed to the far
                    // right.
                    if(random.nextBoolean() && row.tagViews.size()==1){ break; }
                }
            }
        }
    }
    /**
     * The >= comparison gives ties to the later row: remaining widths 120, 120, 90 return index 1.
     */
    private int getMaxUnUsedWithLineSlotIndex() {
        int index=0,unused=0;
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            if(row.getRemainingWidth()>=unused){
                unused = row.getRemainingWidth();
                index=i;
            }
        }
        return index;
    }

    private void addTagViewsToLayout() {
        removeAllViews();
        for (Row row : rows) {
            for (TagView tagView : row.tagViews) {
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, rowHeight + tagGap);
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                lp.leftMargin = row.left + tagView.getReckonLeft();
                lp.topMargin = row.top;
                addView(tagView, lp);
            }
        }
    }
    private TagView createTagView(String tagText) {
        TagView tagView = new TagView(getContext());
        int ci = random.nextInt(textColors.size());
        tagView.setTextColor(textColors.get(ci));
        // Font size is 15 to 25 sp, since nextInt(11) yields 0 to 10; the same number, in pixels,
        // pads each side.
        int tagfontsize = (random.nextInt(11) + 15);
        tagView.setTextSize(tagfontsize);
        tagView.setText(tagText);
        tagView.setGravity(Gravity.TOP);
        tagView.setSingleLine(true);
        tagView.setPadding(tagfontsize, 0, tagfontsize, 0);
        // The shadow radius is the font size capped at 40% of rowHeight, 20 for a row height of
        // 50, offset downward by half the radius.
        if (shadowColors.get(ci) > 0) {
            float shadowRadius = Math.min(tagfontsize, rowHeight * 0.4f);
            tagView.setShadowLayer(shadowRadius, 0, shadowRadius / 2, shadowColors.get(ci));
        }
        return tagView;
    }
    /**
     * Stacks rows a step of rowHeight + tagGap apart while a whole step fits, then moves all rows
     * down by half the leftover. Example: 430 px, rowHeight 50 and tagGap 30 give rows at 0, 80,
     * 160, 240 and 320, leftover 30, so each moves down 15.
     */
    private void createRows() {
        rows = new ArrayList<>();
        int top = 0;
        int h = viewHeight - getPaddingTop() - getPaddingBottom();
        while (top+rowHeight+tagGap <= h) { //按行高和间隔填充行, 剩余的高度平分到上下
            Row row = new Row();
            row.left = 0;
            row.top = top;
            row.width = viewWidth-getPaddingLeft()-getPaddingRight();
            row.usedWidth = 0;
            row.tagViews = new ArrayList<>();
            rows.add(row);
            top+=rowHeight+tagGap;
        }
        int vfree = h - top;
        int vfillExtra = vfree >> 1;
        if(vfillExtra > 0){
            for (Row row : rows) {
                row.top+=vfillExtra;
            }
        }
    }
    private boolean isReady() {
        if(viewHeight==0 || viewWidth==0 || keywords==null || keywords.isEmpty() || textColors==null || textColors.isEmpty() || shadowColors==null || shadowColors.isEmpty())
            return false;
        return true;
    }
    /**
     * Returns the first keyword equal to k ignoring case, or -1 for an empty k or no match;
     * duplicates resolve to the earliest index.
     */
    private int indexOfKeyword(String k) {
        if(!TextUtils.isEmpty(k) && keywords!=null && keywords.size()>0) {
            for (int i = 0, len=keywords.size(); i < len; i++) {
                if(keywords.get(i).equalsIgnoreCase(k)) {
                    return i;
                }
            }
        }
        return -1;
    }
    public interface TagClickListener {
        void onTagClick(int index, String tag);
    }
    private class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(tagClickListener !=null){
                String tag = ((TextView) v).getText().toString();
                tagClickListener.onTagClick(indexOfKeyword(tag), tag);
            }
        }
    }
 
}
