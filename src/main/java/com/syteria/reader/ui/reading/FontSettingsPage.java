package com.syteria.reader.ui.reading;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.PageNode;
import com.syteria.model.ReaderSettings;
import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.domain.font.FontsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The font choice of the reader: the built-in font and the fonts found in the fonts folder. A
 * pick is kept in the reader settings and applied to the open book.
 */
class FontSettingsPage extends PageNode {
	private final List<File> fonts = new ArrayList<File>();

	/** fromPrompt: opened by the reader's font prompt rather than from the options. */
	public FontSettingsPage(ComponentHost host, boolean fromPrompt) {
		super(host);
		List<String> names = new ArrayList<String>();
		File builtIn = ReaderEnvironment.getInstance().getSecondaryFontFile();
		fonts.add(builtIn);
		names.add(builtIn.getName());
		for (FontsManager.FontFile font : FontsManager.getInstance().getFontFiles()) {
			fonts.add(font.getFile());
			names.add(font.getName());
		}
		ListView list = new ListView(getContext2());
		list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		list.setBackgroundColor(0xFFFFFFFF);
		list.setAdapter(new ArrayAdapter<String>(getContext2(), android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = fonts.get(position).getAbsolutePath();
				ReaderSettings.getInstance().setString(getContext2(), ReaderSettings.FONT_NAME_KEY, path);
				ReadingFeature feature = getContext2().getComponent(ReadingFeature.class);
				if (feature != null) {
					feature.setFontFamily(path);
				}
				canPop();
			}
		});
		setContentView(list);
	}
}
