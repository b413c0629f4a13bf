/*
 * Loads the reading preferences once in the constructor, each with a fallback default, into fields
 * that the getters and setters work on. applySettings writes every field back under its key and
 * commits in one pass. setFontSize is the only setter that also writes its value straight away.
 * The custom spacing and margin values, volume-key paging and traditional Chinese are not held in
 * fields; they are read from the preferences on every call. Theme colours and background drawables
 * are worked out from the theme and night mode each time they are asked for.
 */
package com.syteria.reader.ui.reading;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.syteria.core.app.DismissMode;
import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.ReaderEnvironment.PrefScope;
import com.syteria.util.CommonUtils;

/**
 * The reader's own preferences (font size, typesetting, theme, brightness, page animation,
 * toolbar, layout), kept in the READING preference scope. Setters change the values in memory;
 * applySettings() writes them all and commits.
 */
public class ReadingSettings {
	/**
	 * Every key here is this prefix plus a name, such as "reading_settings_font_size". That keeps
	 * these values apart from other keys in the READING scope.
	 */
	private static final String KEY = "reading_settings_";

	private final Activity activity;
	private int fontSize;
	private LineSpacing lineSpacing;
	private ThemeMode theme;
	private int customBackgroundColor;
	private boolean nightMode;
	private DismissMode dismissMode;
	private DismissMode nightDismissMode;
	private float scale;
	private float nightScale;
	private PageAnimation pageAnimation;
	private ToolbarMode toolbarMode;
	private int layoutMode;

	public ReadingSettings(Activity activity) {
		this.activity = activity;
		ReaderEnvironment env = ReaderEnvironment.getInstance();
		// The default font size comes from the environment. Every enum setting falls back through
		// valueOf when its stored name is missing or unknown.
		fontSize = env.getInt(PrefScope.READING, KEY + "font_size", env.getDefaultFontSize());
		lineSpacing = valueOf(LineSpacing.class, env.getString(PrefScope.READING, KEY + "line_spacing", null), LineSpacing.NORMAL);
		theme = valueOf(ThemeMode.class, env.getString(PrefScope.READING, KEY + "theme", null), ThemeMode.THEME0);
		customBackgroundColor = env.getInt(PrefScope.READING, KEY + "custom_background", 0xFFF0E0C0);
		nightMode = env.getBoolean(PrefScope.READING, KEY + "night_mode", false);
		dismissMode = valueOf(DismissMode.class, env.getString(PrefScope.READING, KEY + "brightness_mode", null), DismissMode.SYSTEM);
		nightDismissMode = valueOf(DismissMode.class, env.getString(PrefScope.READING, KEY + "night_brightness_mode", null), DismissMode.MANUAL);
		scale = env.getFloat(PrefScope.READING, KEY + "brightness", 0.5f);
		nightScale = env.getFloat(PrefScope.READING, KEY + "night_brightness", 0.2f);
		pageAnimation = valueOf(PageAnimation.class, env.getString(PrefScope.READING, KEY + "page_animation", null), PageAnimation.TRANSLATION);
		toolbarMode = valueOf(ToolbarMode.class, env.getString(PrefScope.READING, KEY + "toolbar_mode", null), ToolbarMode.NONE);
		layoutMode = env.getInt(PrefScope.READING, KEY + "layout_mode", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * A null name gives the default, and so does a name that matches no constant, because
	 * Enum.valueOf throws IllegalArgumentException. A stale stored name therefore never fails the
	 * load.
	 */
	private static <T extends Enum<T>> T valueOf(Class<T> type, String name, T defaultValue) {
		try {
			return name == null ? defaultValue : Enum.valueOf(type, name);
		} catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}

	/** Writes every value to the preferences and commits them. */
	public void applySettings() {
		ReaderEnvironment env = ReaderEnvironment.getInstance();
		// Enums are stored by name() so that the constructor's valueOf can read them back.
		// layoutMode is written back as it was read, since nothing here changes it.
		env.putInt2(PrefScope.READING, KEY + "font_size", fontSize);
		env.putString2(PrefScope.READING, KEY + "line_spacing", lineSpacing.name());
		env.putString2(PrefScope.READING, KEY + "theme", theme.name());
		env.putInt2(PrefScope.READING, KEY + "custom_background", customBackgroundColor);
		env.putBoolean2(PrefScope.READING, KEY + "night_mode", nightMode);
		env.putString2(PrefScope.READING, KEY + "brightness_mode", dismissMode.name());
		env.putString2(PrefScope.READING, KEY + "night_brightness_mode", nightDismissMode.name());
		env.putFloat2(PrefScope.READING, KEY + "brightness", scale);
		env.putFloat2(PrefScope.READING, KEY + "night_brightness", nightScale);
		env.putString2(PrefScope.READING, KEY + "page_animation", pageAnimation.name());
		env.putString2(PrefScope.READING, KEY + "toolbar_mode", toolbarMode.name());
		env.putInt2(PrefScope.READING, KEY + "layout_mode", layoutMode);
		env.commitPrefs();
	}

	/* font size, in pixels */

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
		// font size changes are committed by the caller (ReaderEnvironment.commitPrefs)
		ReaderEnvironment.getInstance().putInt2(PrefScope.READING, KEY + "font_size", fontSize);
	}

	/** The next size up, 2dp larger, up to 36dp; the size itself at the top. */
	public int getNextFontSize(int size) {
		int max = CommonUtils.dp2px(activity, 36);
		// Math.max guards against int overflow, since an overflowing sum is smaller than size. If
		// dp2px gives 72 for 36 and 4 for 2, a size of 70 gives min(72, 74) = 72, and 72 stays at
		// 72.
		return Math.min(max, Math.max(size, size + CommonUtils.dp2px(activity, 2)));
	}

	/** The next size down, 2dp smaller, down to 12dp; the size itself at the bottom. */
	public int getPrevFontSize(int size) {
		int min = CommonUtils.dp2px(activity, 12);
		// Math.min guards against underflow. If dp2px gives 24 for 12 and 4 for 2, a size of 26
		// gives max(24, 22) = 24, and 24 stays at 24.
		return Math.max(min, Math.min(size, size - CommonUtils.dp2px(activity, 2)));
	}

	/* typesetting */

	public LineSpacing getLineSpacing() {
		return lineSpacing;
	}

	public void setLineSpacing(LineSpacing lineSpacing) {
		this.lineSpacing = lineSpacing;
	}

	public double getCustomLineSpacing() {
		// Read from the preferences on each call with its default, and returned widened to double.
		// applySettings does not write it.
		return ReaderEnvironment.getInstance().getFloat(PrefScope.READING, KEY + "custom_line_spacing", 0.6f);
	}

	public double getCustomLetterSpacing() {
		return ReaderEnvironment.getInstance().getFloat(PrefScope.READING, KEY + "custom_letter_spacing", 1.02f);
	}

	public double getCustomParagraphSpacing() {
		return ReaderEnvironment.getInstance().getFloat(PrefScope.READING, KEY + "custom_paragraph_spacing", 2.0f);
	}

	public int getCustomMarginHorizontal() {
		return ReaderEnvironment.getInstance().getInt(PrefScope.READING, KEY + "custom_margin_horizontal", CommonUtils.dp2px(activity, 18));
	}

	public int getCustomMarginVertical() {
		return ReaderEnvironment.getInstance().getInt(PrefScope.READING, KEY + "custom_margin_vertical", CommonUtils.dp2px(activity, 8));
	}

	/* theme */

	public ThemeMode getTheme() {
		return theme;
	}

	public void setTheme(ThemeMode theme) {
		this.theme = theme;
	}

	public boolean isNightMode() {
		return nightMode;
	}

	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
	}

	/** The page colour of a theme. */
	public int getThemeColor(ThemeMode mode) {
		// THEME0 and any constant not listed share the default colour. CUSTOM returns the colour
		// loaded from the custom_background key.
		switch (mode) {
			case THEME1:
				return 0xFFDCEBD2;
			case THEME2:
				return 0xFF2A2623;
			case THEME3:
				return 0xFF1F2A3A;
			case THEME4:
				return 0xFF2E2A1E;
			case THEME5:
				return 0xFFF3E6EC;
			case THEME6:
				return 0xFF3A2A1A;
			case THEME7:
				return 0xFFFFFFFF;
			case CUSTOM:
				return customBackgroundColor;
			case THEME0:
			default:
				return 0xFFF6EDD9;
		}
	}

	/** The page background of a theme, as the options panel's theme buttons show it. */
	public Drawable resolveTheme(ThemeMode mode) {
		return new ColorDrawable(getThemeColor(mode));
	}

	public int getBackgroundColor() {
		// Night mode overrides every theme, CUSTOM included, with one fixed dark colour.
		return nightMode ? 0xFF121212 : getThemeColor(theme);
	}

	public Drawable getBackground() {
		return new ColorDrawable(getBackgroundColor());
	}

	/* brightness; the night values are kept apart under the Landscape names */

	public DismissMode getDismissMode() {
		return dismissMode;
	}

	public void setDismissMode(DismissMode mode) {
		dismissMode = mode;
	}

	public DismissMode getLandscapeDismissMode() {
		return nightDismissMode;
	}

	public void setLandscapeDismissMode(DismissMode mode) {
		nightDismissMode = mode;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getLandscapeScale() {
		return nightScale;
	}

	public void setLandscapeScale(float scale) {
		nightScale = scale;
	}

	/* page behaviour */

	public PageAnimation getPageAnimation() {
		return pageAnimation;
	}

	public void setPageAnimation(PageAnimation animation) {
		pageAnimation = animation;
	}

	public ToolbarMode getToolbarMode() {
		return toolbarMode;
	}

	public void setToolbarMode(ToolbarMode mode) {
		toolbarMode = mode;
	}

	/** The requested screen orientation (ActivityInfo.SCREEN_ORIENTATION_*). */
	public int getLayoutMode() {
		return layoutMode;
	}

	public boolean isDoublePage() {
		// Double pages are used only on a tablet held in landscape. The answer is read from the
		// current configuration on each call, so it follows rotation.
		return ReaderEnvironment.getInstance().isTabletDevice()
				&& activity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
	}

	public boolean isHeaderVisible() {
		// The header, footer and page number are always shown, whatever is stored.
		return true;
	}

	public boolean isFooterVisible() {
		return true;
	}

	public boolean isShowPageNumber() {
		return true;
	}

	/** Whether the volume keys turn pages. */
	public boolean isVolumeKeyPagingEnabled() {
		// Defaults to true, so the volume keys turn pages until the preference is stored as false.
		return ReaderEnvironment.getInstance().getBoolean(PrefScope.READING, KEY + "volume_key_paging", true);
	}

	public boolean isSmoothScroll() {
		// Any page animation other than NONE counts as smooth scrolling.
		return pageAnimation != PageAnimation.NONE;
	}

	public boolean isTraditionalChinese() {
		return ReaderEnvironment.getInstance().getBoolean(PrefScope.READING, KEY + "traditional_chinese", false);
	}
}
