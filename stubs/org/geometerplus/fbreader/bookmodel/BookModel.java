// Stand-in for the org.geometerplus reader engine (not available): a book read into paragraphs and
// a table of contents. A text file's lines are its paragraphs (a ZIP book's is its first .txt entry);
// lines such as "第三章 ..." or "Chapter 3 ..." start chapters. Without any, the book is one chapter
// under its title. A line <audio src="a.mp3"/> or <video src="v.mp4"/> is a media element naming a
// file beside the book's file (in a ZIP book, an entry of it), shown as a labelled box.
package org.geometerplus.fbreader.bookmodel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.geometerplus.fbreader.book.Book;
import org.geometerplus.zlibrary.core.util.MimeType;
import org.geometerplus.zlibrary.text.model.TextModel;
import org.geometerplus.zlibrary.text.view.MediaElement;

public class BookModel {
	private static final Pattern HEADING = Pattern.compile(
			"(第[0-9０-９零〇一二三四五六七八九十百千两]+[章节回卷部篇]|(?i:chapter)\\s+\\w+).{0,40}");
	private static final Pattern MEDIA = Pattern.compile("<(audio|video)\\s+src=\"([^\"]+)\"\\s*/>");

	public final TocTree TOCTree = new TocTree();
	private final File file;
	private final Map<Integer, MediaElement> media = new HashMap<Integer, MediaElement>();
	private final TextModel textModel;

	private BookModel(File file, List<String> paragraphs) {
		this.file = file;
		textModel = new TextModel(paragraphs, media);
	}

	public TextModel getTextModel() {
		return textModel;
	}

	public static BookModel load(Book book) throws IOException {
		final File file = new File(book.getPath());
		final String text = decode(file.getName().endsWith(".zip") ? readEntry(file, null)
				: Files.readAllBytes(file.toPath()), book.getEncoding());
		final List<String> paragraphs = new ArrayList<String>();
		final BookModel model = new BookModel(file, paragraphs);
		for (String line : text.split("\\r?\\n|\\r")) {
			line = line.trim();
			if (line.length() == 0) {
				continue;
			}
			final Matcher media = MEDIA.matcher(line);
			if (media.matches()) {
				final boolean audio = media.group(1).equals("audio");
				final MediaElement element = new MediaElement();
				element.paths.put((audio ? MimeType.AUDIO_MP3 : MimeType.VIDEO_MP4).toString(), media.group(2));
				model.media.put(paragraphs.size(), element);
				line = (audio ? "音频：" : "视频：") + media.group(2);
			} else if (HEADING.matcher(line).matches()) {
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

	/** The bytes of a media file the book names, or null for a path it does not name. */
	public byte[] mediaFile(String path) throws IOException {
		for (MediaElement element : media.values()) {
			if (element.paths.containsValue(path)) {
				return file.getName().endsWith(".zip") ? readEntry(file, path)
						: Files.readAllBytes(new File(file.getParentFile(), path).toPath());
			}
		}
		return null;
	}

	/** An entry of a ZIP file, or (name null) its first .txt entry. */
	private static byte[] readEntry(File file, String name) throws IOException {
		try (ZipFile zip = new ZipFile(file)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				if (name == null ? entry.getName().endsWith(".txt") : entry.getName().equals(name)) {
					try (InputStream in = zip.getInputStream(entry)) {
						return in.readAllBytes();
					}
				}
			}
		}
		throw new FileNotFoundException(file + ": " + (name == null ? "*.txt" : name));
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
