package com.syteria.core.cache;

/**
 * A cache of bitmap entries by key. An entry gets its bitmap when it is loaded, reusing the bitmap
 * of a released entry when it fits, and gives it back when released.
 */
public abstract class BaseCache {

	/** Names an entry: its owner and id; matchScore ranks how well another key's entry serves. */
	public abstract static class BaseKey {
		private final String owner;
		private final String id;

		public BaseKey(String owner, String id) {
			this.owner = owner;
			this.id = id;
		}

		public String getOwner() {
			return owner;
		}

		public CharSequence getId() {
			return id;
		}

		/** Integer.MAX_VALUE for a perfect match, 0 for none. */
		public int matchScore(BaseKey other) {
			return id.equals(other.id) ? Integer.MAX_VALUE : 0;
		}
	}

	public abstract static class BaseEntry {
		private boolean loaded;
		private boolean released;

		public final boolean isValid() {
			return !released;
		}

		public final boolean isLoaded() {
			return loaded;
		}

		public abstract int estimateSize();

		public abstract int getSize();

		protected abstract boolean loadBitmap();

		protected abstract boolean reuseFrom(BaseEntry entry);

		protected abstract void releaseBitmap();

		protected abstract void notifyReady();
	}

	/** Gives the entry a bitmap (the released one's when it fits) and tells it it is ready. */
	protected final void load(BaseEntry entry, BaseEntry released) {
		entry.loaded = (released != null && entry.reuseFrom(released)) || entry.loadBitmap();
		if (entry.loaded)
			entry.notifyReady();
	}

	protected final void release(BaseEntry entry) {
		entry.released = true;
		entry.loaded = false;
		entry.releaseBitmap();
	}
}
