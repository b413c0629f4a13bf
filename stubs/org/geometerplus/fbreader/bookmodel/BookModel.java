// Stand-in for the org.geometerplus reader engine (not available): a book read into paragraphs and
// a table of contents. A text file's lines are its paragraphs; lines such as "第三章 ..." or
// "Chapter 3 ..." start chapters. Without any, the book is one chapter under its title.
package org.geometerplus.fbreader.bookmodel;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.geometerplus.fbreader.book.Book;
import org.geometerplus.zlibrary.text.model.TextModel;

public class BookModel {
	private static final Pattern HEADING = Pattern.compile(
			"(第[0-9０-９零〇一二三四五六七八九十百千两]+[章节回卷部篇]|(?i:chapter)\\s+\\w+).{0,40}");

	public final TocTree TOCTree = new TocTree();
	private final TextModel textModel;

	private BookModel(List<String> paragraphs) {
		textModel = new TextModel(paragraphs);
	}

	public TextModel getTextModel() {
		return textModel;
	}

	public static BookModel load(Book book) throws IOException {
		final String text = decode(Files.readAllBytes(new File(book.getPath()).toPath()), book.getEncoding());
		final List<String> paragraphs = new ArrayList<String>();
		final BookModel model = new BookModel(paragraphs);
		for (String line : text.split("\\r?\\n|\\r")) {
			line = line.trim();
			if (line.length() == 0) {
				continue;
			}
			if (HEADING.matcher(line).matches()) {
				new TocTree(model.TOCTree, line, paragraphs.size());
			}
			paragraphs.add(line);
		}
		if (paragraphs.isEmpty()) {
			paragraphs.add("");
		}
		if (!model.TOCTree.hasChildren()) {
			new TocTree(model.TOCTree, book.getTitle(), 0);
		}
		return model;
	}

	/** The text in the book's encoding (UTF-8 if none), or in GBK when it is not valid there. */
	private static String decode(byte[] bytes, String encoding) throws IOException {
		final Charset charset = Charset.forName(encoding == null || encoding.length() == 0 ? "UTF-8" : encoding);
		try {
			final String text = charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bytes)).toString();
			return text.startsWith("\uFEFF") ? text.substring(1) : text;
		} catch (CharacterCodingException e) {
			return new String(bytes, "GBK");
		}
	}
}
