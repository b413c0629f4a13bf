/*
 * Keeps decoded bitmaps in a size-limited in-memory cache and, when given a CacheStorage, mirrors
 * each entry as a compressed file on disk. Callers use put and get with a CacheKey. A memory miss
 * in load falls back to readFromDisk, which decodes the stored file, may redraw it into the
 * requested config, and inserts it with the format and quality found on disk. The base class calls
 * writeEntry and removeEntry to write or evict the disk copy for the key's source. Without a disk
 * storage, every disk step returns at once.
 */
package com.syteria.reader.common.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import com.syteria.core.app.ManagedApplication;
import com.syteria.reader.common.MemoryUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class BitmapFileCache extends AbstractCache<Bitmap> {
	/**
	 * Disk-side key holding the source plus compression format and quality, which default to PNG
	 * at 100; readFromDisk overwrites both with the values stored on disk.
	 */
	public static class CompressOptions extends CacheStorage.StorageKey {
		private static final long serialVersionUID = 1L;
		
		public Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.PNG;
		public int mCompressQuality = 100;
		
		public CompressOptions(Object source) {
			super(source);
		}
		
		public CompressOptions(Object source, Bitmap.CompressFormat fmt, int quality) {
			super(source);
			mCompressFormat = fmt;
			mCompressQuality = quality;
		}
	}
	
	/**
	 * Memory-side key whose equality and hash use only source, so keys that differ in format,
	 * quality, config or paint address the same entry.
	 */
	public static class CacheKey extends AbstractCache.CacheKey {
		public final Object source;
		/**
		 * Optional paint; readFromDisk converts a decoded bitmap to config only when this paint
		 * and config are both set.
		 */
		private Paint paint;
		private final Bitmap.CompressFormat format;
		private final int quality;
		private final Bitmap.Config config;
		
		public CacheKey(Object source) {
			this(source, Bitmap.Config.ARGB_8888);
		}
		
		public CacheKey(Object source, Bitmap.Config config) {
			this(source, Bitmap.CompressFormat.PNG, 100, config);
		}
		
		public CacheKey(Object source, Bitmap.CompressFormat format, int quality, Bitmap.Config config) {
			this.source = source;
			this.format = format;
			this.quality = quality;
			this.config = config;
		}
		
		@Override
		public int hashCode() {
			return source.hashCode();
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof CacheKey) {
				CacheKey k = (CacheKey) o;
				return source.equals(k.source);
			}
			return false;
		}
		
		public void setPaint(Paint paint) {
			this.paint = paint;
		}
	}
	
	private final CacheStorage diskCache;
	/**
	 * Builds values for insert by passing the args to decode; matches reports no match for any
	 * bitmap.
	 */
	private final AbstractCache.CacheOperations<Bitmap> decodeCallback
		= new AbstractCache.CacheOperations<Bitmap>() {
		@Override
		public Bitmap create(Object[] args) {
			Bitmap bitmap = decode(args);
			assert bitmap != null;
			return bitmap;
		}
		@Override
		public boolean matches(Bitmap bitmap, Object[] args) {
			return false;
		}
	};
	
	public BitmapFileCache(String name, int maxMemorySize, CacheStorage diskCache) {
		super(name, maxMemorySize, null);
		this.diskCache = diskCache;
	}
	
	public BitmapFileCache(String name, int maxMemorySize) {
		this(name, maxMemorySize, null);
	}
	
	/**
	 * The bitmap goes through decode's one-argument path, which takes a Bitmap as is.
	 */
	public AbstractCache.CacheEntry<Bitmap> put(CacheKey key, Bitmap bitmap) {
		return super.insert(key, decodeCallback, bitmap);
	}
	
	public AbstractCache.CacheEntry<Bitmap> get(CacheKey key) {
		return super.get(key);
	}
	
	@Override
	protected AbstractCache.CacheEntry<Bitmap> load(AbstractCache.CacheKey key, boolean notify) {
		CacheKey bk = (CacheKey)key;
		// The base is always asked with notify true; a pending hit is hidden only when the caller
		// passed notify false.
		AbstractCache.CacheEntry<Bitmap> e = super.load(key, true);
		if (e != null) {
			return (!notify && e.pending) ? null : e;
		}
		if (e == null) {
			CompressOptions options = new CompressOptions(bk.source);
			Bitmap bitmap = readFromDisk(options, bk.paint, bk.config); 
			if (bitmap != null) {
				// The new key keeps the caller's config but takes format and quality from the disk
				// entry, so a later writeEntry reproduces the stored encoding.
				e = insert(new CacheKey(bk.source, options.mCompressFormat, options.mCompressQuality, bk.config),
						decodeCallback, bitmap);
			}
		}
		return e;
	}
	
	@Override
	protected void writeEntry(AbstractCache.CacheEntry<Bitmap> e) {
		CacheKey key = (CacheKey) e.key;
		// Writes with the key's own format and quality; writeToDisk skips the write when
		// diskCache.contains reports these options as present.
		CompressOptions options = new CompressOptions(key.source,
				key.format,
				key.quality);
		writeToDisk(options, e.value);
	}
	
	@Override
	protected void removeEntry(AbstractCache.CacheEntry<Bitmap> e) {
		CacheKey key = (CacheKey) e.key;
		CompressOptions options = new CompressOptions(key.source);
		deleteFromDisk(options);
	}
	
	@Override
	protected boolean isCacheable(Bitmap bitmap, boolean evaluating) {
		return true;
	}
	
	@Override
	protected int sizeOf(Bitmap value) {
		assert value != null;
		// Counts the pixel buffer, e.g. a bitmap with 400 row bytes and height 50 counts 20000
		// bytes.
		return value.getRowBytes() * value.getHeight();
	}
	
	/**
	 * Accepts one Bitmap used as is, one String parsed as a URI whose path is decoded from file,
	 * or width, height and config for a new blank bitmap; null args or any other shape give null.
	 */
	private Bitmap decode(Object[] args) {
		if (args == null) {
			return null;
		}
		Bitmap bitmap = null;
		if (args.length == 1) {
			if (args[0] instanceof Bitmap) {
				bitmap = (Bitmap) args[0];
			} else if (args[0] instanceof String) {
				bitmap = BitmapFactory.decodeFile(Uri.parse((String) args[0]).getPath());
			}
		} else if (args.length == 3) {
			bitmap = MemoryUtils.createBitmapSafely((Integer) args[0], (Integer) args[1], (Bitmap.Config) args[2]);
		}
		return bitmap;
	}	
	
	private Bitmap readFromDisk(CompressOptions options, Paint paint, Bitmap.Config config) {
		if (diskCache == null) {
			return null;
		}
		
		AbstractCache.CacheEntry e = diskCache.openForRead(options);
		if (e == null) {
			return null;
		}
		BufferedInputStream bis = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream((File) e.value);
			bis = new BufferedInputStream(fis);
			Bitmap bitmap = MemoryUtils.decodeStreamSafely(ManagedApplication.getInstance(), fis);
			if (bitmap == null) {
				return null;
			}
			if (paint != null && config != null && bitmap.getConfig() != config) {
				// Redraw into a bitmap of the requested config.
				Bitmap bitmap2 = MemoryUtils.createBitmapSafely(
						bitmap.getWidth(), bitmap.getHeight(), config);
				Canvas canvas2 = new Canvas(bitmap2);
				Rect r = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				canvas2.drawBitmap(bitmap, r, r, paint);
				// The decoded bitmap is recycled once copied, so only the converted one is
				// returned.
				bitmap.recycle();
				bitmap = bitmap2;
			}
			// Reports the stored encoding back through options, which load uses to build the
			// inserted key.
			options.mCompressQuality = ((CompressOptions) e.key).mCompressQuality;
			options.mCompressFormat = ((CompressOptions) e.key).mCompressFormat;
			return bitmap;
		} catch (Exception e2) {
			e2.printStackTrace();
		} finally {
			try {
				if(null != bis)
					bis.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			try {
				if(null != fis)
					fis.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			// The storage entry is released on every path, including decode failure and
			// exceptions, which are only logged.
			diskCache.release(e);
		}
		return null;
	}
	
	private void writeToDisk(CompressOptions options, Bitmap bitmap) {
		assert options != null;
		assert bitmap != null;
		if (diskCache == null) {
			return;
		}
		// An existing disk copy is kept rather than rewritten.
		if (diskCache.contains(options)) {
			return;
		}
		
		AbstractCache.CacheEntry e = diskCache.openForWrite(options);
		if (e == null) {
			return;
		}
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			fos = new FileOutputStream((File) e.value);
			bos = new BufferedOutputStream(fos);
			// Compression errors are only logged; the finally block still closes the streams and
			// releases the entry.
			bitmap.compress(options.mCompressFormat, options.mCompressQuality, bos);
		} catch (Exception e2) {
			e2.printStackTrace();
		} finally {
			try {
				if(null != bos)
					bos.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			try {
				if(null != fos)
					fos.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			diskCache.release(e);
		}
	}
	
	private void deleteFromDisk(CompressOptions options) {
		if (diskCache == null) {
			return;
		}
		diskCache.evict(options);
	}
}
