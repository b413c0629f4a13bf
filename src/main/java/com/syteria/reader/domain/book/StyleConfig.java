/*
 * A mutable set of drawing options for a page view: drawables, insets, label, state flags,
 * colours, theme and status-line settings, all public, with defaults set at declaration. copy and
 * the copy constructor duplicate every field one by one, so the original and the copy share the
 * same Drawable and String objects rather than clones of them.
 */
package com.syteria.reader.domain.book;

import android.graphics.drawable.Drawable;

public class StyleConfig {

    public Drawable background = null;

    public Drawable foreground = null;

    /**
     * Insets on each side, all zero by default.
     */
    public int left = 0;
    public int top =0;
    public int right = 0;
    public int bottom = 0;

    public String label = null;

    public boolean selected = false;
    public float scale =1.0f;

    public boolean visible = false;
    public boolean clickable = false;
    public boolean focusable = false;
    public boolean enabled = true;
    public boolean pressed = false;
    /** Which half of a two-page spread the style is for. */
    public boolean leftSide = false;
    public boolean rightSide = false;
    /** The text colour, 0 for the book's own. */
    public int textColor = 0;
    public boolean traditionalChinese = false;
    /**
     * Opaque white, as an ARGB int.
     */
    public int backgroundColor = 0xFFFFFFFF;
    public boolean darkTheme = false;
    public float imageAlpha = 1.0f;
    public Drawable pageBackground = null;
    public String loadingText = null;
    /** The status line (battery, time, pages left) of the page. */
    public boolean showStatus = true;
    /**
     * Opaque, as an ARGB int.
     */
    public int statusColor = 0xFF666666;
    public int statusTextSize = 28;
    public String statusText = null;
    public boolean showStatusText = false;
    public boolean tabletLayout = false;

    public StyleConfig copy(){
        return new StyleConfig(this);
    }

    public StyleConfig(){

    }

    /**
     * Each field must be listed here; a field added to the class but not here keeps its default in
     * every copy.
     */
    public StyleConfig(StyleConfig c){
        background = c.background;
        foreground = c.foreground;
        left = c.left;
        top = c.top;
        right = c.right;
        bottom = c.bottom;
        label = c.label;
        selected = c.selected;
        scale = c.scale;
        visible = c.visible;
        clickable = c.clickable;
        focusable = c.focusable;
        enabled = c.enabled;
        pressed = c.pressed;
        leftSide = c.leftSide;
        rightSide = c.rightSide;
        textColor = c.textColor;
        traditionalChinese = c.traditionalChinese;
        backgroundColor = c.backgroundColor;
        darkTheme = c.darkTheme;
        imageAlpha = c.imageAlpha;
        pageBackground = c.pageBackground;
        loadingText = c.loadingText;
        showStatus = c.showStatus;
        statusColor = c.statusColor;
        statusTextSize = c.statusTextSize;
        statusText = c.statusText;
        showStatusText = c.showStatusText;
        tabletLayout = c.tabletLayout;
    }
}
