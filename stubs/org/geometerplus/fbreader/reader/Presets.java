// Stand-in for the org.geometerplus reader engine (not available): the colour presets of the page,
// "day" and "night", and the option that holds the current one.
package org.geometerplus.fbreader.reader;

import android.content.Context;
import android.content.SharedPreferences;

public class Presets {
	public static final class StringOption {
		private final SharedPreferences prefs;
		private final String key;
		private final String defaultValue;

		StringOption(SharedPreferences prefs, String key, String defaultValue) {
			this.prefs = prefs;
			this.key = key;
			this.defaultValue = defaultValue;
		}

		public String getValue() {
			return prefs.getString(key, defaultValue);
		}

		public void setValue(String value) {
			prefs.edit().putString(key, value).apply();
		}
	}

	public final StringOption currentName;

	Presets(Context context) {
		currentName = new StringOption(context.getSharedPreferences("fbreader", Context.MODE_PRIVATE), "preset", "day");
	}

	public int backgroundColor() {
		return "night".equals(currentName.getValue()) ? 0xFF1E1E1E : 0xFFF5F0E1;
	}

	public int textColor() {
		return "night".equals(currentName.getValue()) ? 0xFFA8A8A8 : 0xFF222222;
	}
}
