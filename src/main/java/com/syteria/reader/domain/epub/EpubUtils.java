/*
 * Opens EPUB files into library books and offers small helpers over flow positions. openBook picks
 * one of three library constructors by the kind of source, and returns an empty result when
 * opening throws or the book is invalid. The other helpers build positions and pairs, attach tiles
 * to a book, read a page's bounds, and test a position against a half-open range.
 */
package com.syteria.reader.domain.epub;

import android.net.Uri;

import com.syteria.kernel.QzFlowPosition;
import com.syteria.kernel.epublib.QzeBook;
import com.syteria.kernel.epublib.QzePage;
import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.domain.book.Tile;

import java.io.File;

public final class EpubUtils {
	
	public static BookResult openBook(String uriString, BookSource source) {
		
		BookResult result = new BookResult();
		QzeBook book = null;
		String[] paths = null;
		
		// Any exception, including a URI with no path, yields the default result: empty paths and
		// a null book. A null source takes the last branch.
		try {
            Uri uri = Uri.parse(uriString);
            File file = new File(uri.getPath());
            if(source instanceof BookOptions) {
            	BookOptions options = (BookOptions) source;
            	// A limit of 100 or more selects the constructor with an extra trailing null
            	// argument.
            	if (options.limit >= 100) {
            		book = new QzeBook(file.getAbsolutePath(), 
            			ReaderEnvironment.getInstance().getTempDir().getPath(), 
            			options.pageLength, 
            			options.dictionaries, 
            			options.limit, 
            			null);           		
            	} else {
            		book = new QzeBook(file.getAbsolutePath(), 
            			ReaderEnvironment.getInstance().getTempDir().getPath(), 
            			options.pageLength, 
            			options.dictionaries, 
            			options.limit);
            	}
            } else if (source instanceof FileBookSource){
            	FileBookSource fileSource = (FileBookSource) source;
            	// Entries are passed flattened into alternating pairs.
            	paths = fileSource.settings.toStringArray();
                book = new QzeBook(file.getAbsolutePath(), 
        			paths, 
        			fileSource.bookPath,
        			fileSource.language, 
        			ReaderEnvironment.getInstance().getTempDir().getPath());        		
            } else {
        		book = new QzeBook(file.getAbsolutePath(), 
        			ReaderEnvironment.getInstance().getTempDir().getPath());        	            	
            }
        } catch (Exception e) {
        	return result;
        }
		
		if (!book.isValid())
		return result;		
		
		// paths stays null for sources other than FileBookSource, replacing the empty default.
		result.paths = paths;
		result.book = book;
		result.book.setGallerySpaceHeight(55);

		return result;
	}
	
	public static BookPosition createPosition(long chapterIndex, long paraIndex, long atomIndex) {
		return new BookPosition(chapterIndex, paraIndex, atomIndex);
	}
	
	public static PositionPair createRange(BookPosition from, BookPosition to) {
		return new PositionPair(from, to);
	}
	
	/**
	 * Only positions and pairs are attached; the result is the tile's isPending state either way.
	 */
	public static boolean resolveBoundary(QzeBook book, Tile tile) {
		if (tile instanceof BookPosition) {
			((BookPosition)tile).attachTo(book);
		} else if (tile instanceof PositionPair) {
			((PositionPair)tile).attachTo(book);
		}

		return tile.isPending();
	}
	

	/**
	 * Fills from and to in place with the begin and end of the page the library returns for that
	 * chapter and paragraph.
	 */
	public static void getPageBounds(QzeBook book, 
		long chapterIndex, long paraIndex,
		QzFlowPosition from, QzFlowPosition to) {

		assert(from != null);
		assert(to != null);

		QzePage page = book.getPageOfChapterEx(chapterIndex, paraIndex);
		assert(page != null);

		page.getBeginPosition(from);
		page.getEndPosition(to);
	}

	/**
	 * Tests a half-open range in one chapter, from included and to excluded. For from (c,2,5) and
	 * to (c,4,3), (c,3,0) is in, while (c,2,4) and (c,4,3) are out; when both share paragraph 2,
	 * only atoms from 5 up to to's atom minus one match.
	 */
	public static boolean isWithinRange(QzFlowPosition position, QzFlowPosition from, QzFlowPosition to) {
		assert(from.mChapterIndex == to.mChapterIndex);
		if (position.mChapterIndex < from.mChapterIndex ||
			position.mChapterIndex > to.mChapterIndex) {
			return false;
		} else if (from.mParaIndex == to.mParaIndex) {
			return position.mParaIndex == from.mParaIndex &&
				position.mAtomIndex >= from.mAtomIndex &&
				position.mAtomIndex < to.mAtomIndex;
		} else if (position.mParaIndex < from.mParaIndex ||
			position.mParaIndex > to.mParaIndex) {
			return false;
		} else {
			if (position.mParaIndex == from.mParaIndex &&
				position.mAtomIndex < from.mAtomIndex) { 
				return false;
			}
			if (position.mParaIndex == to.mParaIndex &&
				position.mAtomIndex >= to.mAtomIndex) {
				return false;
			}
			return true;
		}
	}
	
	
}
