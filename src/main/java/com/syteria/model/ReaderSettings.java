/*
 * Keeps reader preferences in a singleton that mirrors SharedPreferences entries in an in-memory
 * string map, keyed by each key number written as decimal text. initInstance creates the instance,
 * copies stored values or defaults into the map, and then builds the zoom, display and margin
 * objects. Those objects read the map back through getInstance(), which works because the instance
 * is assigned first. Getters read only the map, while setInt and setString write to
 * SharedPreferences and then to the map.
 */
package com.syteria.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.qanzone.readercore.R;
import com.syteria.reader.ReaderEnvironment;

import java.util.HashMap;

public final class ReaderSettings {
	
	/**
	 * Inner class that reads values through getInstance(), so it can only be built after
	 * initInstance has assigned the singleton.
	 */
	public final class ZoomSettings
	{
		private double widthFactor;
		private double heightFactor;
		private double gapFactor;
		private int zoomType;
		private int colorScheme;
		
		private int paraSpacing;
		private int charSpacing;
		
		public ZoomSettings()
		{
			reload();
		}
		
		/**
		 * Re-reads spacing, zoom type and color values from the cache, then recomputes the
		 * factors. Passing a null context means nothing is written back.
		 */
		public void reload()
		{
			paraSpacing = getInstance().getIntValue(PARA_SPACING_KEY);
			charSpacing = getInstance().getIntValue(CHAR_SPACING_KEY);
			zoomType = getInstance().getIntValue(ZOOM_TYPE_KEY);
			colorScheme = getInstance().getIntValue(FONTSIZE_KEY);
			applyZoomType(null,zoomType);
		}
		
		 /**
		  * Sets the width, height and gap factors for a zoom type. Only when a context is given
		  * does it also store the type in the field and in preferences.
		  */
		 public void applyZoomType(Context context, int zoomType)
		 {

			 	switch(zoomType)
				{
				case 1:
					widthFactor = 1.;
		            heightFactor = 1.1;
		            gapFactor = 0.25f;
					break;
				case 2:
					widthFactor = 0.;
		            heightFactor = 1.35;
		            gapFactor = 0.9;
		            break;
				// Type 3 derives its factors from stored settings. With the defaults (right margin
				// 2, line spacing 125, paragraph spacing 10) it gives width 2.0, height 1.25 and
				// gap 1.0. A missing key reads as -1 and gives -1.0, -0.01 and -0.1.
				case 3:		
					widthFactor = getInstance().getIntValue(PAGE_RIGHT_MARGIN_KEY)*1.;
					heightFactor = getInstance().getIntValue(LINE_SPACING_KEY)*1./100;
					gapFactor = getInstance().getIntValue(PARA_SPACING_KEYY)*1./10.;
					break;
				case 4:
					widthFactor = -1.;
		            heightFactor = -1.;
		            gapFactor = -1.;
		            break;
				// Any other type, including the stored default 0, uses width 2, height 1.25 and
				// gap 0.5.
				default:
					 widthFactor = 2.;
		             heightFactor = 1.25;
		             gapFactor = 0.5f;
					 break;
			}
			 
			if(context != null) {
				this.zoomType = zoomType;
				getInstance().setInt(context, ZOOM_TYPE_KEY, zoomType);
			}				
		 }
	}	
		
	public final class DisplaySettings
	{
		public int orientation;
		public long timestamp;
		public int scrollMode;
		public int pageTurnMode;
		
		public DisplaySettings()
		{
			// Orientation is -1 when nothing is stored; timestamp and scroll mode are set to 1
			// regardless of stored values.
			orientation = getInstance().getIntValue(ORIENTATION_KEY);
			timestamp = 1;
			scrollMode = 1;
			pageTurnMode = PAGE_TURN_MODE_VALUE;			
		}
	}
	
	public ZoomSettings zoom;
	public DisplaySettings display;
	public final class PageMargins
	 {
		public int horizontalMargin = 0;
		public int bottomMargin = 0;
		public int topMargin = 0;
		public int fullscreenHorizontalMargin = 0;
		public int fullscreenVerticalMargin = 0;
		
		/**
		 * Reads margin sizes from dimension resources as whole pixels, so the context must be
		 * non-null.
		 */
		public PageMargins(Context context)
		{
			horizontalMargin = context.getResources().getDimensionPixelSize(R.dimen.page_horizontal_margin);
			bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.page_bottom_margin);
			topMargin = context.getResources().getDimensionPixelSize(R.dimen.page_top_margin);
			fullscreenHorizontalMargin = context.getResources().getDimensionPixelSize(R.dimen.fullscreen_page_horizontal_margin);
			fullscreenVerticalMargin = context.getResources().getDimensionPixelSize(R.dimen.fullscreen_page_vertical_margin);
		}

		public int getHorizontalMargin()
		{
			return horizontalMargin;
		}
	}
	public PageMargins margins;	
	public int pageMode;
	
	/**
	 * Name of the SharedPreferences file. Each key constant below is stored there as its decimal
	 * string; for example, ZOOM_TYPE_KEY becomes "10".
	 */
	static String PREFS_NAME = "ReaderSetting";
	public static final int PAGE_TURN_ON_TAP_KEY = 0;
	public static final int VOLUME_BUTTONS_FOR_FLIP_KEY = 1;
	public static final int USE_BACK_BUTTON_AS_UP_BUTTON_KEY = 2;
	public static final int DOUBLE_TAP_ZOOMING_KEY = 3;
	public static final int CONTINUES_PAGE_FLIPPING = 4;
	
	public static final int PAGE_LEFT_MARGIN_KEY = 5;
	public static final int PAGE_RIGHT_MARGIN_KEY = 6;
	public static final int LINE_SPACING_KEY = 7;
	public static final int PARA_SPACING_KEYY = 8;
	public static final int UNDEFIND_KEY_9 = 9;
	
	public static final int ZOOM_TYPE_KEY = 10;
	public static final int SHOW_GOTO_PAGE_KEY = 11;
	public static final int PARA_SPACING_KEY = 12;
	public static final int CHAR_SPACING_KEY = 13;
	public static final int FONT_NAME_KEY = 14;
	
	public static final int STATUS_FONT_NAME_KEY = 15;
	public static final int FONTSIZE_KEY = 20;
	public static final int LAST_SCROLL_POSITION_KEY = 22;
	public static final int BATERY_LEVEL_KEY = 23;
	
	public static final int GRAID_VALUE_KEY = 26;
	public static final int SHOW_CONTACT_KEY = 27;
	public static final int SHOW_SETTING_KEY = 28;		
	
	public static final int FIT_TO_PAGE_KEY = 30;
	public static final int FIT_WOULD_KEY = 31;
	public static final int CONTINUE_READING_KEY = 32;

	// The orientation settings key.
	public static final int ORIENTATION_KEY = 41;
	
	public static final int PAGE_TURN_MODE_VALUE = 1;

	/**
	 * Caches every loaded or set value as text. Booleans are stored as "true" or "false", so
	 * getIntValue on a boolean key fails to parse and returns -1.
	 */
	private HashMap<String, String> values = new HashMap<String, String>();
	
	private ReaderSettings()
	{
		
	}
	
	public void initialize(Context context)
	{		
		this.pageMode = PAGE_TURN_MODE_VALUE;
		zoom = new ZoomSettings();
		display = new DisplaySettings();		
		margins = new PageMargins(context);		
	}
	
	
	private static ReaderSettings instance;
	
	/**
	 * Only the first call uses its context; later calls return the existing instance.
	 * getInstance() returns null until this has run.
	 */
	public static ReaderSettings initInstance(Context context)
	{
		if(instance == null)
		{
			instance = new ReaderSettings();
			instance.loadDefaults(context);
			instance.initialize(context);
		}		
		return instance;
	}
	
	public static ReaderSettings getInstance()
	{
		return instance;
	}
	
	public String getFontName()
	{
		return this.getStringValue(FONT_NAME_KEY);
	}
	
	/**
	 * All reads share one try block. An exception, such as a ClassCastException for a key stored
	 * under another type, stops loading and leaves later keys out of the map. The getters then
	 * report those keys as -1 or empty.
	 */
	public void loadDefaults(Context context)
	{	
		try
		{	
			values.put(Integer.toString(PAGE_TURN_ON_TAP_KEY), Boolean.toString(readBoolean(context, PAGE_TURN_ON_TAP_KEY, false)));
			values.put(Integer.toString(VOLUME_BUTTONS_FOR_FLIP_KEY), Boolean.toString(readBoolean(context, VOLUME_BUTTONS_FOR_FLIP_KEY, false)));
			values.put(Integer.toString(USE_BACK_BUTTON_AS_UP_BUTTON_KEY), Boolean.toString(readBoolean(context, USE_BACK_BUTTON_AS_UP_BUTTON_KEY, true)));
			values.put(Integer.toString(DOUBLE_TAP_ZOOMING_KEY),Boolean.toString(readBoolean(context, DOUBLE_TAP_ZOOMING_KEY, true)));
			values.put(Integer.toString(CONTINUES_PAGE_FLIPPING), Boolean.toString(readBoolean(context, CONTINUES_PAGE_FLIPPING, false)));
			
			values.put(Integer.toString(PAGE_LEFT_MARGIN_KEY), Integer.toString(readInt(context, PAGE_LEFT_MARGIN_KEY, 5)));
			values.put(Integer.toString(PAGE_RIGHT_MARGIN_KEY), Integer.toString(readInt(context, PAGE_RIGHT_MARGIN_KEY, 2)));
			values.put(Integer.toString(LINE_SPACING_KEY), Integer.toString(readInt(context, LINE_SPACING_KEY, 125)));
			values.put(Integer.toString(PARA_SPACING_KEYY), Integer.toString(readInt(context, PARA_SPACING_KEYY, 10)));			
			values.put(Integer.toString(UNDEFIND_KEY_9), Integer.toString(readInt(context, UNDEFIND_KEY_9, 0)));
			
			values.put(Integer.toString(FIT_TO_PAGE_KEY), Boolean.toString(readBoolean(context, FIT_TO_PAGE_KEY, false)));
			values.put(Integer.toString(FIT_WOULD_KEY), Boolean.toString(readBoolean(context, FIT_WOULD_KEY, true)));
			values.put(Integer.toString(CONTINUE_READING_KEY), Boolean.toString(readBoolean(context, CONTINUE_READING_KEY, true)));
			
			values.put(Integer.toString(ZOOM_TYPE_KEY), Integer.toString(readInt(context, ZOOM_TYPE_KEY, 0)));
            values.put(Integer.toString(SHOW_GOTO_PAGE_KEY), Boolean.toString(readBoolean(context, SHOW_GOTO_PAGE_KEY, false)));
            values.put(Integer.toString(PARA_SPACING_KEY), Integer.toString(readInt(context, PARA_SPACING_KEY, 3)));
            values.put(Integer.toString(CHAR_SPACING_KEY), Integer.toString(readInt(context, CHAR_SPACING_KEY, 3)));
            // Font defaults come from ReaderEnvironment, which must be ready before this runs.
            values.put(Integer.toString(FONT_NAME_KEY), readString(context, FONT_NAME_KEY, ReaderEnvironment.getInstance().getSecondaryFontFile().getName()));
            values.put(Integer.toString(STATUS_FONT_NAME_KEY), readString(context, STATUS_FONT_NAME_KEY, ReaderEnvironment.getInstance().getTertiaryFontFile().getName()));
            values.put(Integer.toString(FONTSIZE_KEY), Integer.toString(readInt(context, FONTSIZE_KEY, ReaderEnvironment.getInstance().getDefaultFontSize())));
            values.put(Integer.toString(LAST_SCROLL_POSITION_KEY), Integer.toString(readInt(context, LAST_SCROLL_POSITION_KEY, 0)));
            values.put(Integer.toString(BATERY_LEVEL_KEY), Integer.toString(readInt(context, BATERY_LEVEL_KEY, -1)));
            values.put(Integer.toString(GRAID_VALUE_KEY), Integer.toString(readInt(context, GRAID_VALUE_KEY, 1)));
            values.put(Integer.toString(SHOW_CONTACT_KEY), Boolean.toString(readBoolean(context, SHOW_CONTACT_KEY, false)));
            values.put(Integer.toString(SHOW_SETTING_KEY), Boolean.toString(readBoolean(context, SHOW_SETTING_KEY, true)));
            values.put(Integer.toString(ORIENTATION_KEY), Integer.toString(readInt(context, ORIENTATION_KEY, -1)));
		}
		catch(Exception ex)
		{
			Log.w("","" + ex.getMessage());
		}  	
	}	
		
	public int getIntValue(int key)
	{	
		try
		{
			// A missing key, an unparsable value and a stored -1 all return -1, and the
			// orientation default is also -1.
			String value_str = values.get(Integer.toString(key));
 			if (value_str == null)
 				return -1;
 			else 				
 				return Integer.parseInt(value_str);
		}
		catch(Exception ex)
		{
			Log.w("",ex.getMessage());
		}
		
		return -1;
	}
	
	public String getStringValue(int key)
	{
		try
		{	
		    // A missing key yields an empty string, not null.
		    String ret = values.get(Integer.toString(key));
		    if (ret == null)
		    	return "";
		    else
		    	return ret;
		}
		catch(Exception e)
		{
			System.out.println("error\n" + e.getMessage());
		}
		
		return "";
	}
	
	/**
	 * commit() writes synchronously; its result is ignored and the cache is updated either way.
	 */
	public void setString(Context context, int key, String value)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Integer.toString(key),value);
		editor.commit();
		values.put(Integer.toString(key), value);
	}
	
	private String readString(Context context, int key, String defaultValue)
	{
		// Mode 0 is the private mode, so only this app can read the preferences file.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);    	
    	String value = settings.getString(Integer.toString(key), defaultValue);    	
    	return value;
	}
	
	/**
	 * Stores an int preference and caches its decimal text, so getIntValue returns the same
	 * number.
	 */
	public void setInt(Context context, int key, int value)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(Integer.toString(key),value);
		editor.commit();
		values.put(Integer.toString(key), Integer.toString(value));
	}
	
	private int readInt(Context context, int key, int defaultValue)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);    	
    	int value = settings.getInt(Integer.toString(key), defaultValue);    	
    	return value;
	}
	
	private boolean readBoolean(Context context, int key, boolean defaultValue)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);    	
    	boolean value = settings.getBoolean(Integer.toString(key), defaultValue);    	
    	return value; 	
	}
}
