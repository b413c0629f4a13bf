/*
 * Shares the selected text and clears the selection first. When a share handler is registered, it
 * captures the window as a PNG screenshot and passes the file path and text to that handler.
 * Otherwise it opens a system chooser with a plain-text send intent whose subject names the book.
 */
package org.geometerplus.android.fbreader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;

import com.velrevio.LinksContext;

import java.io.File;
import java.io.FileOutputStream;

import org.geometerplus.fbreader.reader.ReaderApp;
import org.geometerplus.fbreader.reader.ReaderView;
import org.geometerplus.fbreader.selection.TextSelection;
import org.geometerplus.zlibrary.core.resources.ZLResource;

public class ShareAction extends ReaderAction {
	protected FBReader reader;

	ShareAction(FBReader baseActivity, ReaderApp fbreader) {
		super(baseActivity, fbreader);
		this.reader = baseActivity;
	}

	@Override
	protected void run(Object... params) {
		final ReaderView textView =
                model.getTextView();
		final TextSelection selection = textView.getSelection();
		if (selection == null) {
			return;
		}
		
		String selectedText = selection.getText();
		String title = model.getCurrentBook().getTitle();
		textView.clearSelection();
        if (LinksContext.shareHandler != null) {
			String path = "";
			View dView = reader.getWindow().getDecorView();
	        dView.setDrawingCacheEnabled(true);
	        dView.buildDrawingCache();
	        Bitmap cBitmap = dView.getDrawingCache();
	        // The cache bitmap is copied because destroyDrawingCache, called right after, releases
	        // it. When no cache is produced, neither the handler nor the chooser runs.
	        Bitmap bitmap = cBitmap != null ? Bitmap.createBitmap(cBitmap) : null;
	        dView.destroyDrawingCache();
	        dView.setDrawingCacheEnabled(false);
	        if (bitmap != null) {
	            try{
	                // 获取内置SD卡路径
	                String sdCardPath = Environment.getExternalStorageDirectory().getPath();
	                // 图片文件路径
	                path = sdCardPath + File.separator + "screenshot.png";
	                File file = new File(path);
	                FileOutputStream os = new FileOutputStream(file);
	                try {
	                    // The path is blanked when compression reports failure, and also when
	                    // opening or writing the file throws.
	                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
	                        path = "";
	                    }
	                    os.flush();
	                } finally {
	                    os.close();
	                }
	            } catch (Exception e){
	                path = "";
	            }
	            // The handler is called even if writing failed, then with path "" and the text alone.
	            LinksContext.shareHandler.share(reader,path,selectedText);
	        }
			// Returning here keeps the chooser from opening whenever a share handler exists.
			return;
		}
        Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		final String subject = ZLResource.resource("selection").getResource("quoteFrom").getValue();
		// The localized subject's %s placeholder is replaced with the book title.
		intent.putExtra(Intent.EXTRA_SUBJECT, subject.replace("%s", title));

		
		intent.putExtra(Intent.EXTRA_TEXT, selectedText);
		
		reader.startActivity(Intent.createChooser(intent, null));
	}
}
