package com.syteria.reader.common.bitmap;

import com.syteria.reader.FileUtils;

import java.io.File;

/**
 * Files kept in one folder, one per key (named by the MD5 of the key's source), at most maxFiles
 * of them in memory's accounting.
 */
public class CacheStorage extends AbstractCache<File> {

	public static class StorageKey extends AbstractCache.CacheKey {
		private static final long serialVersionUID = 1L;
		public final Object source;

		public StorageKey(Object source) {
			this.source = source;
		}

		@Override
		public int hashCode() {
			return source.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof StorageKey && source.equals(((StorageKey) o).source);
		}
	}

	private final File dir;

	public CacheStorage(String name, int maxFiles, File dir) {
		super(name, maxFiles, null);
		this.dir = dir;
		dir.mkdirs();
	}

	private File fileOf(StorageKey key) {
		return new File(dir, FileUtils.md5(String.valueOf(key.source)));
	}

	public boolean contains(StorageKey key) {
		return fileOf(key).isFile();
	}

	/** The stored file of the key, or null when there is none. */
	public CacheEntry<File> openForRead(StorageKey key) {
		File file = fileOf(key);
		return file.isFile() ? new CacheEntry<File>(key, file) : null;
	}

	/** The file to write the key's content to. */
	public CacheEntry<File> openForWrite(final StorageKey key) {
		final File file = fileOf(key);
		return insert(key, new CacheOperations<File>() {
			@Override
			public File create(Object[] args) {
				return file;
			}

			@Override
			public boolean matches(File value, Object[] args) {
				return true;
			}
		});
	}

	/** The caller is done with the entry's file. */
	public void release(CacheEntry<File> entry) {
		entry.pending = false;
	}

	@Override
	protected void removeEntry(CacheEntry<File> entry) {
		fileOf((StorageKey) entry.key).delete();
	}

	@Override
	protected int sizeOf(File value) {
		return 1;
	}
}
