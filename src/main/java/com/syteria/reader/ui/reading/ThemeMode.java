package com.syteria.reader.ui.reading;

/**
 * Reading themes: THEME0, THEME1, THEME5, THEME7 and CUSTOM are light, the others dark.
 */
public enum ThemeMode {
	THEME0, THEME1, THEME2, THEME3, THEME4, THEME5, THEME6, THEME7, CUSTOM
}
