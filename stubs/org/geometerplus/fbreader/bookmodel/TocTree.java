// Stand-in for the org.geometerplus reader engine (not available): the book's table of contents, a
// tree of entries each pointing at the paragraph its chapter starts with.
package org.geometerplus.fbreader.bookmodel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.galvovik.position.PositionStore;

public class TocTree implements Iterable<TocTree> {
	public static final class Reference {
		public final int ParagraphIndex;

		Reference(int paragraphIndex) {
			ParagraphIndex = paragraphIndex;
		}
	}

	public final TocTree Parent;
	public final int Level;
	private final String text;
	private final Reference reference;
	private final List<TocTree> subtrees = new ArrayList<TocTree>();
	private boolean expanded;

	/** The root, which has no text and no reference. */
	public TocTree() {
		this(null, null, -1);
	}

	public TocTree(TocTree parent, String text, int paragraph) {
		Parent = parent;
		Level = parent == null ? 0 : parent.Level + 1;
		this.text = text;
		reference = paragraph < 0 ? null : new Reference(paragraph);
		if (parent != null) {
			parent.subtrees.add(this);
		}
	}

	public String getText() {
		return text;
	}

	public Reference getReference() {
		return reference;
	}

	public boolean hasChildren() {
		return !subtrees.isEmpty();
	}

	public List<TocTree> subtrees() {
		return subtrees;
	}

	public int getLevel() {
		return Level;
	}

	public boolean getIsExpanded() {
		return expanded;
	}

	public void setIsExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/** How far into the book the entry is, as PositionStore shows it. */
	public String getNumPercent() {
		return reference == null ? "" : PositionStore.percentText(reference.ParagraphIndex);
	}

	/** This entry and all below it, in reading order. */
	@Override
	public Iterator<TocTree> iterator() {
		final List<TocTree> all = new ArrayList<TocTree>();
		collect(all);
		return all.iterator();
	}

	private void collect(List<TocTree> all) {
		all.add(this);
		for (TocTree t : subtrees) {
			t.collect(all);
		}
	}
}
