// Stand-in for the org.geometerplus reader engine (not available): the engine's tree of UI texts,
// looked up by key path. A key it does not hold gives the key itself as its value.
package org.geometerplus.zlibrary.core.resources;

import java.util.HashMap;
import java.util.Map;

public class ZLResource {
	private static final Map<String, String> VALUES = new HashMap<String, String>();

	static {
		VALUES.put("dialog/button/ok", "确定");
		VALUES.put("dialog/button/cancel", "取消");
		VALUES.put("selection/quoteFrom", "摘自《%s》");
		VALUES.put("bookmarksView/open", "打开");
		VALUES.put("bookmarksView/delete", "删除");
		VALUES.put("bookmarksView/new", "新建书签");
		VALUES.put("tocView/collapseTree", "收起");
		VALUES.put("tocView/expandTree", "展开");
		VALUES.put("tocView/readText", "阅读");
		VALUES.put("menu/library", "书库");
		VALUES.put("menu/toc", "目录");
		VALUES.put("menu/bookmarks", "书签");
		VALUES.put("menu/night", "夜间");
		VALUES.put("menu/day", "日间");
		VALUES.put("menu/search", "搜索");
		VALUES.put("menu/preferences", "设置");
		VALUES.put("menu/navigate", "跳转");
	}

	private final String path;

	private ZLResource(String path) {
		this.path = path;
	}

	public static ZLResource resource(String key) {
		return new ZLResource(key);
	}

	public ZLResource getResource(String key) {
		return new ZLResource(path + "/" + key);
	}

	public String getValue() {
		final String value = VALUES.get(path);
		return value != null ? value : path.substring(path.lastIndexOf('/') + 1);
	}
}
