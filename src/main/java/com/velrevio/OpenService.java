package com.velrevio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;

import org.geometerplus.zlibrary.ui.android.IOpenBook;

/**
 * Gets a book file ready for the reader while OpenActivity waits: it checks the file and then
 * broadcasts "openlinksbooks" with the book's id and path. showMessage tells how far it got.
 */
public class OpenService extends Service {
	private volatile String message = "";

	private final IOpenBook.Stub binder = new IOpenBook.Stub() {
		@Override
		public String showMessage() {
			return message;
		}

		@Override
		public void openBookPath(String path, String title, String author, String format) {
			File file = new File(path == null ? "" : path);
			if (!file.isFile() || !file.canRead()) {
				message = "找不到书籍文件：" + path;
				return;
			}
			message = "正在打开《" + title + "》（" + (file.length() + 1023) / 1024 + " KB）";
			Intent intent = new Intent("openlinksbooks");
			intent.setPackage(getPackageName());
			intent.putExtra("bookid", file.getName());
			intent.putExtra("path", file.getPath());
			sendBroadcast(intent);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
