package com.syteria.reader.ui.account;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.PageNode;
import com.syteria.reader.domain.bookshelf.Book;

/**
 * Shares a passage of a book through the system's share sheet: the text with the book's title,
 * and the image of the passage when there is one. It hands the share on when it starts.
 */
public class SharePageController extends PageNode {
	private final Book book;
	private final String text;
	private final Bitmap image;
	private final Runnable onShared;
	private boolean shared = false;

	public SharePageController(ComponentHost host, Book book, String text, Bitmap image, Runnable onShared) {
		super(host);
		this.book = book;
		this.text = text;
		this.image = image;
		this.onShared = onShared;
	}

	@Override
	protected void onStart(boolean firstStart) {
		super.onStart(firstStart);
		if (shared) {
			return;
		}
		shared = true;
		Intent send = new Intent(Intent.ACTION_SEND);
		String title = book == null ? null : book.getTitle();
		String body = TextUtils.isEmpty(title) ? text : "《" + title + "》\n" + text;
		send.putExtra(Intent.EXTRA_TEXT, body);
		send.setType("text/plain");
		if (image != null) {
			String uri = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), image, title, text);
			if (uri != null) {
				send.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
				send.setType("image/*");
			}
		}
		try {
			getActivity().startActivity(Intent.createChooser(send, title));
		} catch (ActivityNotFoundException e) {
			// nothing on the device can share
		}
		if (onShared != null) {
			onShared.run();
		}
	}
}
