package com.syteria.reader.common.bitmap;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A memory cache of values by key, least recently used first out once maxSize (in sizeOf units)
 * is passed. A miss asks the next (slower) cache level, when there is one. Subclasses keep a copy
 * elsewhere through the writeEntry/removeEntry hooks.
 */
public abstract class AbstractCache<T> {

	public abstract static class CacheKey implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	public static class CacheEntry<T> {
		public final CacheKey key;
		public T value;
		/** The value is still being made. */
		public boolean pending;
		/** The value is out of date. */
		public boolean stale;

		public CacheEntry(CacheKey key, T value) {
			this.key = key;
			this.value = value;
		}
	}

	/** Makes a value from arguments, and tells whether a cached value still fits them. */
	public interface CacheOperations<T> {
		T create(Object[] args);

		boolean matches(T value, Object[] args);
	}

	private final String name;
	private final int maxSize;
	private final AbstractCache<T> next;
	private final LinkedHashMap<CacheKey, CacheEntry<T>> entries = new LinkedHashMap<CacheKey, CacheEntry<T>>(16, 0.75f, true);
	private int size;

	protected AbstractCache(String name, int maxSize, AbstractCache<T> next) {
		this.name = name;
		this.maxSize = maxSize;
		this.next = next;
	}

	public String getName() {
		return name;
	}

	public CacheEntry<T> get(CacheKey key) {
		return load(key, false);
	}

	/** The cached entry, or one made with the operations when none fits the arguments. */
	public CacheEntry<T> load(CacheKey key, CacheOperations<T> operations, Object... args) {
		CacheEntry<T> entry = load(key, false);
		if (entry != null && operations.matches(entry.value, args))
			return entry;
		return insert(key, operations, args);
	}

	/** The entry in memory, else what the next level has; the flag is for subclasses. */
	protected synchronized CacheEntry<T> load(CacheKey key, boolean flag) {
		CacheEntry<T> entry = entries.get(key);
		if (entry == null && next != null)
			entry = next.load(key, flag);
		return entry;
	}

	/** Makes the value with the operations and keeps it. */
	protected synchronized CacheEntry<T> insert(CacheKey key, CacheOperations<T> operations, Object... args) {
		T value = operations.create(args);
		CacheEntry<T> entry = new CacheEntry<T>(key, value);
		if (value == null || !isCacheable(value, false))
			return entry;
		CacheEntry<T> old = entries.put(key, entry);
		if (old != null)
			size -= sizeOf(old.value);
		size += sizeOf(value);
		writeEntry(entry);
		for (Iterator<Map.Entry<CacheKey, CacheEntry<T>>> it = entries.entrySet().iterator(); size > maxSize && it.hasNext();) {
			CacheEntry<T> eldest = it.next().getValue();
			if (eldest == entry)
				break;
			it.remove();
			size -= sizeOf(eldest.value);
		}
		return entry;
	}

	/** Drops the entry here and wherever the subclass keeps it. */
	public synchronized void evict(CacheKey key) {
		CacheEntry<T> entry = entries.remove(key);
		if (entry != null)
			size -= sizeOf(entry.value);
		removeEntry(entry != null ? entry : new CacheEntry<T>(key, null));
	}

	protected void writeEntry(CacheEntry<T> entry) {
	}

	protected void removeEntry(CacheEntry<T> entry) {
	}

	protected boolean isCacheable(T value, boolean evaluating) {
		return true;
	}

	protected abstract int sizeOf(T value);
}
