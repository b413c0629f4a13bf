/*
 * Shelf helpers: one checks that two book lists hold the same ids in the same order, the other
 * counts how many grid columns fit the screen width.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;

import com.qanzone.readercore.R;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.util.CommonUtils;

import java.util.List;

public class BookshelfUtils {

	/**
	 * Null equals only null. Otherwise the lists match when they have the same size and the same
	 * book ids position by position, so order matters and [1,2] differs from [2,1].
	 */
	public static boolean isSameBookList(List<Book> oldBooks, List<Book> newBooks) {
		if (oldBooks == null && newBooks == null)
			return true;

		if (oldBooks != null && newBooks == null)
			return false;

		if (oldBooks == null && newBooks != null)
			return false;

		if (oldBooks.size() != newBooks.size())
			return false;
		
		int count = oldBooks.size();
		for (int i = 0; i < count; i++) {
			Book oldBook = oldBooks.get(i);
			Book newBook = newBooks.get(i);
			if (oldBook.getBookId() != newBook.getBookId())
				return false;
		}
		return true;
	}
	
	public static int getColumnCount(Context context) {
		int spacing = CommonUtils.dp2px(context, 15.0f);
		int coverWidth = (int) context.getResources().getDimension(R.dimen.general__shared__cover_grid_width);
		int itemWidth = coverWidth + spacing;
		int contentWidth = CommonUtils.getScreenWidth(context) - spacing * 2;
		int columnCount = 0;
		
		// Each step adds itemWidth plus another spacing. Example: spacing 30, itemWidth 230 and
		// contentWidth 1020 count columns at offsets 0, 260, 520 and 780, giving 4; offset 1040
		// fails.
		for (int offset = 0; offset + itemWidth < contentWidth; offset += itemWidth + spacing){
    		columnCount++;
    	}		
		
		// At least 3 columns, even on screens where fewer fit.
		return columnCount >= 3 ? columnCount : 3;
	}

}
