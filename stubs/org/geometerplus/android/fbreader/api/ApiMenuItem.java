// Stand-in for the org.geometerplus reader engine (not available): an entry of the reader's menu,
// named by the id of the action it runs.
package org.geometerplus.android.fbreader.api;

import java.util.ArrayList;
import java.util.List;

public abstract class ApiMenuItem {
	public final String Code;

	ApiMenuItem(String code) {
		Code = code;
	}

	public static final class ApiMenuGroup extends ApiMenuItem {
		public final List<ApiMenuItem> Children = new ArrayList<ApiMenuItem>();

		public ApiMenuGroup(String code) {
			super(code);
		}
	}

	public static final class ApiMenuLeaf extends ApiMenuItem {
		public final int IconId;

		public ApiMenuLeaf(String code) {
			this(code, 0);
		}

		public ApiMenuLeaf(String code, int iconId) {
			super(code);
			IconId = iconId;
		}
	}
}
