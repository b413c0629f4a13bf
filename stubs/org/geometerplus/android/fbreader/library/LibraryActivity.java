// Stand-in for the org.geometerplus reader engine (not available): the book files beside the book
// handed in the intent (or in the app's files); choosing one opens it in the reader (one deleted
// meanwhile is handed to the reader, which tells of it).
package org.geometerplus.android.fbreader.library;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velrevio.ReaderLauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.book.Book;
import org.telvirix.android.intent.ReaderIntents;

public class LibraryActivity extends ListActivity {
	private final List<File> files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Book book = ReaderIntents.getBook(getIntent(), Book::new);
		final File folder = book != null ? new File(book.getPath()).getParentFile() : getFilesDir();
		final List<String> names = new ArrayList<String>();
		final File[] list = folder.listFiles();
		for (File f : list != null ? list : new File[0]) {
			if (f.isFile()) {
				files.add(f);
				names.add(f.getName());
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final File file = files.get(position);
		if (file.exists()) {
			ReaderLauncher.openBookFile(this, file.getPath(), "", file.getName());
		} else {
			// A file deleted since it was listed: the reader tells of the missing book.
			final Intent intent = FBReader.defaultIntent(this);
			ReaderIntents.putBook(intent, new Book(file.getName().hashCode(), file.getPath(), "", "utf-8", "zh_cn"));
			startActivity(intent);
		}
	}
}
