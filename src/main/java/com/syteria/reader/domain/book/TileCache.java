/*
 * Memory-bounded cache of tile bitmaps served by its own worker thread. requestTile appends an
 * entry, takes a hold on its LoadTask and releases one semaphore permit. The worker handles one
 * permit per pass: it picks the newest pending entry, finds memory by reusing or freeing other
 * entries' bitmaps, allocates an ARGB_8888 bitmap, calls the listener, releases the LoadTask and
 * marks the entry ready. The requestTileForOwner methods instead reuse the best-overlapping
 * existing entry. Entries handed out are marked inUse so the worker will not free their bitmaps,
 * and callers give them back through onTileFailed or markEvicted.
 */
package com.syteria.reader.domain.book;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.syteria.reader.common.cache.BitmapCache;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.Semaphore;

public class TileCache {
	/**
	 * Extra test applied by findBestTile after an entry has passed the identity checks and scored
	 * above zero.
	 */
	private interface TileFilter {
		boolean accept(CacheEntry entry, int overlapScore);
	}
	
	/**
	 * Both callbacks run on the worker thread, outside the cache lock.
	 */
	public interface TileListener {
		void onTileReady(CacheEntry entry, Bitmap bitmap, Object cookie);

		void onTileFailed(CacheEntry entry);
	}
	
	/**
	 * Lifecycle: created pending; uploaded once onTileReady has been called; ready once the worker
	 * has finished with it, on success or failure. inUse marks an entry a caller currently holds,
	 * and evicted marks one whose bitmap may be reused or freed.
	 */
	public class CacheEntry {
		private final LoadTask source;

		private final BookRange key;

		private final Rect rect;

		private final StyleConfig level;

		private final float scale;

		private final TileListener listener;

		private final Object tag;

		/**
		 * Set only by the worker, after the LoadTask hold is released; ready entries left without
		 * a bitmap are removed on the worker's next pass.
		 */
		private boolean ready = false;

		private boolean uploaded = false;

		private boolean inUse = false;

		private boolean evicted = false;

		private Bitmap bitmap = null;

		private CacheEntry(LoadTask a_load, BookRange a_key, Rect a_rect, StyleConfig a_level, float a_scale, Object a_tag,
				TileListener a_listener) {
			source = a_load;
			key = a_key;
			rect = a_rect;
			level = a_level;
			scale = a_scale;
			tag = a_tag;
			listener = a_listener;
		}

		public StyleConfig getLevel() {
			return level;
		}

		public Object getTag() {
			return tag;
		}

		public boolean isUploaded() {
			return uploaded;
		}

		/**
		 * True when the worker finished the entry but its bitmap was later given to another entry
		 * or recycled, so it can never be drawn.
		 */
		public boolean isRecyclable() {
			return (ready && bitmap == null);
		}

		/**
		 * Compares both rects in unscaled coordinates. Equal scales with full containment give
		 * Integer.MAX_VALUE, and no overlap gives 0. Otherwise intersect shrinks left to the
		 * overlap, so with scale 1, entry 0,0,100,100 and request 50,0,150,100, the overlap is
		 * 5000 of 10000, which scores floor(0.5 * MAX_VALUE) = 1073741823. An entry scale of 2
		 * against a request scale of 1 would halve that.
		 */
		public int computeOverlapScore(Rect a_rect, float a_scale) {
			final RectF left = new RectF(rect.left / scale, rect.top / scale, rect.right / scale, rect.bottom / scale);
			final RectF right = new RectF(a_rect.left / a_scale, a_rect.top / a_scale,
					a_rect.right / a_scale, a_rect.bottom / a_scale);

			if (Float.compare(scale, a_scale) == 0 && left.contains(right)) {
				return Integer.MAX_VALUE;
			} else if (!left.intersect(right)) {
				return 0;
			} else {
				// prioritize tiles with closer scale to viewport
				final double area = left.width() * left.height();
				final double requestedArea = right.width() * right.height();
				final double scaleInfluence = Math.min(scale, a_scale) / Math.max(scale, a_scale);
				return (int) Math.floor(scaleInfluence * area / requestedArea * Integer.MAX_VALUE);
			}
		}

		/**
		 * Draws only an entry the caller holds and that has been uploaded, and returns false
		 * otherwise. For a zoom other than 1 the canvas is scaled about the offset point, so with
		 * zoom 2 the bitmap's top-left stays at (offsetX, offsetY) while it covers twice the size.
		 */
		public boolean drawTo(Canvas canvas, float offsetX, float offsetY, float zoomX) {
			assert inUse;

			if (!inUse || !uploaded) {
				return false;
			} else {
				assert bitmap != null;
				if (bitmap == null) {
					return false;
				} else {
					canvas.save();
					if (Float.compare(zoomX, 1.0F) == 0) {
						canvas.drawBitmap(bitmap, offsetX, offsetY, null);
					} else {
						canvas.translate(offsetX, offsetY);
						canvas.scale(zoomX, zoomX);
						canvas.translate(-offsetX, -offsetY); // compensate x and y translation
						canvas.drawBitmap(bitmap, offsetX, offsetY, null);
					}
					canvas.restore();
					return true;
				}
			}
		}

		public int getWidth() {
			return rect.width();
		}

		public int getHeight() {
			return rect.height();
		}

		public int getArea() {
			return rect.width() * rect.height();
		}

		/**
		 * Counts four bytes per pixel, so a 100x50 tile counts as 20000.
		 */
		public int getByteSize() {
			return getArea() * 4;
		}
	}

	/**
	 * Entries ordered oldest first; reuse moves an entry to the end. The worker picks pending work
	 * from the end and frees bitmaps from the front, so the oldest go first. Guarded by this
	 * cache's monitor.
	 */
	private final LinkedList<CacheEntry> tiles = new LinkedList<CacheEntry>();

	/**
	 * One permit is released per created entry, and shutdown adds one more; isBusy returns true
	 * when no permit is waiting.
	 */
	private final Semaphore loadSignal = new Semaphore(0);

	/**
	 * Checked by the worker at the top of each pass; set by shutdown.
	 */
	private boolean stopped = false;

	/**
	 * Sum of the byte counts of bitmaps the worker allocated, minus the ones it recycled. Passing
	 * a bitmap from an evicted entry to another entry does not change it.
	 */
	private int usedBytes = 0;

	/**
	 * Default budget of 3 MiB, that is 3145728 bytes.
	 */
	private int maxBytes = 3 * 1024 * 1024;

	private final Thread workerThread = new Thread(new Runnable() {
		@Override
		public void run() {
			runWorkerLoop();
		}
	});

	public TileCache() {
		// The worker starts at once and runs until shutdown is called.
		workerThread.start();
	}

	public void setMaxBytes(int a_maxBytes) {
		maxBytes = a_maxBytes;
	}

	/**
	 * Always appends a new entry without looking for an existing one. The LoadTask hold taken here
	 * is released by the worker once it has handled the entry, and the entry is returned already
	 * held.
	 */
	public final CacheEntry requestTile(LoadTask a_source, BookRange a_key, Rect a_rect, StyleConfig a_level, float a_scale,
			Object a_tag, TileListener a_listener) {
		synchronized (this) {
			a_source.acquire();
			
			final CacheEntry result = createTile(a_source, a_key, a_rect, a_level, a_scale, a_tag, a_listener);
			
			// set inUse before unlocking to avoid recycling.
			result.inUse = true;
			
			return result;
		}
	}

	/**
	 * Reuses the highest-scoring entry that nobody holds, that is not evicted and not recyclable,
	 * and whose tag is the same object, then moves it to the end as most recent. The result may
	 * still be pending, in which case drawTo returns false until upload; null means no match.
	 */
	public final CacheEntry requestTileForOwner(LoadTask source, BookRange key, Rect rect, StyleConfig level, float scale, final Object tag) {
		CacheEntry result;
		synchronized (this) {
			result = findBestTile(source, key, rect, level, scale, new TileFilter() {
				@Override
				public boolean accept(CacheEntry entry, int overlapScore) {
					return !entry.inUse && !entry.evicted && !entry.isRecyclable() && entry.getTag() == tag; 
				}
			});

			if (result != null) {
				moveToEnd(result);
			}
			
			if (result != null) {
				// set inUse before unlocking to avoid recycling.
				result.inUse = true;
			}
		}
		return result;
	}

	/**
	 * As requestTileForOwner, but also rejects weak overlaps: a minimum of MAX_VALUE / 2 =
	 * 1073741823 still accepts the half-overlap example in computeOverlapScore.
	 */
	public final CacheEntry requestTileForOwnerLevel(LoadTask source, BookRange key, Rect rect, StyleConfig level, float scale, final Object tag, final int minimumOverlapScore) {
		CacheEntry result;
		synchronized (this) {
			result = findBestTile(source, key, rect, level, scale, new TileFilter() {
				@Override
				public boolean accept(CacheEntry entry, int overlapScore) {
					return !entry.inUse && !entry.evicted && !entry.isRecyclable() && entry.getTag() == tag && overlapScore >= minimumOverlapScore;
				}
			});
			
			if (result != null) {
				moveToEnd(result);
			}
			
			if (result != null) {
				// set inUse before unlocking to avoid recycling.
				result.inUse = true;
			}
		}
		
		return result;
	}

	/**
	 * Only releases the caller's hold; the entry and its bitmap stay in the list, available to
	 * later lookups or to be freed by the worker.
	 */
	public final void onTileFailed(CacheEntry entry) {
		synchronized (this) {
			entry.inUse = false;
		}
	}

	/**
	 * Releases the hold and excludes the entry from lookups. Its bitmap becomes the first
	 * candidate for reuse by a same-sized tile or for freeing, and an entry evicted before the
	 * worker reached it is failed.
	 */
	public final void markEvicted(CacheEntry entry) {
		// Note: does not perform forward recycle or removal from queue.
		synchronized (this) {
			entry.inUse = false;
			entry.evicted = true;
		}
	}
	
	public final boolean isBusy() {
		return loadSignal.availablePermits() == 0;
	}
	
	public final void shutdown() {
		stopped = true;
		try {
			// The extra permit wakes a worker blocked in acquireUninterruptibly so it can see
			// stopped; join then waits for the final cleanup below.
			loadSignal.release(); // to avoid deadlock
			workerThread.join();
		} catch (Exception e) {
			// do nothing
		}
	}
	
	/**
	 * Runs on the worker thread. Choosing the target and freeing memory happen under the lock,
	 * while allocation and listener callbacks happen after it is dropped.
	 */
	private void runWorkerLoop() {
		while (!stopped) {
			loadSignal.acquireUninterruptibly();

			CacheEntry targetEntry = null;
			synchronized (this) {
				{
					// Drop finished tiles without a bitmap and pick the newest tile not uploaded yet.
					final ListIterator<CacheEntry> i = tiles.listIterator(tiles.size());
					while (i.hasPrevious()) {
						final CacheEntry t = i.previous();
						// Ready entries that still hold a bitmap stay in the list as cached tiles.
						if (t.ready) {
							if (t.bitmap == null) {
								i.remove();
							}
						} else {
							if (targetEntry == null && !t.uploaded) {
								targetEntry = t;
							}
						}
					}
				}

				// An evicted target skips memory work and is failed further down.
				if (targetEntry != null && !targetEntry.evicted) {
					// Try recycling from evicted tiles.
					for (CacheEntry t : tiles) {
						// Only a bitmap of identical width and height is taken over, so usedBytes
						// stays unchanged by the move.
						if (t.evicted && t.bitmap != null && 
							t.getWidth() == targetEntry.getWidth() && t.getHeight() == targetEntry.getHeight())
						{
							assert !t.inUse;
							targetEntry.bitmap = t.bitmap;
							t.bitmap = null;
							break;
						}
					}

					// Free evicted tiles until usage drops to 60% of the limit.
					if (targetEntry.bitmap == null) {
						for (CacheEntry t : tiles) {
							// With the default budget this stops once usage is at most 0.6 *
							// 3145728 = 1887436.8 bytes.
							if (usedBytes <= 0.6 * maxBytes) {
								break;
							}
							if (t.evicted && t.bitmap != null) {
								assert !t.inUse;
								usedBytes -= BitmapCache.byteCount(t.bitmap);
								t.bitmap.recycle();
								t.bitmap = null;
							}
						}
					}
					
					// Free unused tiles until the target fits.
					if (targetEntry.bitmap == null) {
						for (CacheEntry t : tiles) {
							// For a 256x256 target (262144 bytes) under the default budget,
							// bitmaps of unheld entries are freed, oldest first, until usage is at
							// most 2883584. Ready entries freed here become recyclable and are
							// dropped on the next pass.
							if (usedBytes + targetEntry.getByteSize() <= maxBytes) {
								break;
							}
							if (!t.inUse && t.bitmap != null) {
								usedBytes -= BitmapCache.byteCount(t.bitmap);
								t.bitmap.recycle();
								t.bitmap = null;
							}
						}
					}
				}
			}

			if (targetEntry != null) {
				if (!targetEntry.evicted) {
					// Allocates only if the target still fits the budget; a thrown allocation
					// failure leaves the bitmap null, so the entry is failed below.
					if (targetEntry.bitmap == null && usedBytes + targetEntry.getByteSize() <= maxBytes) {
						try {
							targetEntry.bitmap = BitmapCache.createBitmap(targetEntry.getWidth(), targetEntry.getHeight(), Bitmap.Config.ARGB_8888);
							usedBytes += BitmapCache.byteCount(targetEntry.bitmap);
						} catch (Throwable e) {
							// eat it
						}
					}

					if (targetEntry.bitmap != null) {
						targetEntry.listener.onTileReady(targetEntry, targetEntry.bitmap, targetEntry.tag);
						targetEntry.uploaded = true;
					} else {
						targetEntry.listener.onTileFailed(targetEntry);
					}
				} else {
					// fail the entry
					targetEntry.listener.onTileFailed(targetEntry);
				}
				
				// Balances the acquire in requestTile on every outcome for the entry.
				targetEntry.source.release();
				targetEntry.ready = true; // set after source.release
			}
		}
		
		// After stopping, entries never processed are failed, the remaining bitmaps are recycled
		// and the list is emptied.
		synchronized (this) {
			while (! tiles.isEmpty()) {
				final CacheEntry entry = tiles.getFirst();
				assert ! entry.inUse;
				if (entry.ready == false) {
					entry.listener.onTileFailed(entry);
				} else if (entry.bitmap != null) {
					entry.bitmap.recycle();
				}
				tiles.remove(entry);
			}
		}
	}

	/**
	 * Puts the entry at the end of the list so the freeing loops, which walk from the front, reach
	 * it last.
	 */
	private void moveToEnd(CacheEntry entry) {
		assert Thread.holdsLock(this);
		tiles.remove(entry);
		tiles.addLast(entry);
	}

	/**
	 * Each entry gets exactly one permit, so the worker makes one pass per request.
	 */
	private CacheEntry createTile(LoadTask a_source, BookRange a_key, Rect a_rect, StyleConfig a_level, float a_scale,
			Object a_tag, TileListener a_listener) {
		assert Thread.holdsLock(this);

		final CacheEntry entry = new CacheEntry(a_source, a_key, a_rect, a_level, a_scale, a_tag, a_listener);
		tiles.addLast(entry);
		loadSignal.release();
		return entry;
	}
	
	/**
	 * Scans newest first and considers only entries with the same LoadTask and StyleConfig objects
	 * and an equal key. The highest score wins, an equal score keeps the newer entry already
	 * chosen, and a perfect score ends the scan early; returns null when nothing qualifies.
	 */
	private CacheEntry findBestTile(LoadTask a_source, BookRange a_key, Rect a_rect, StyleConfig a_level, float a_scale,
			TileFilter a_filter) {
		assert Thread.holdsLock(this);
		
		CacheEntry result = null;
		int resultScore = 0;
		
		final LinkedList<CacheEntry> entryList = tiles;
		final ListIterator<CacheEntry> i = entryList.listIterator(entryList.size()); // go backwards to give preference to newest tiles 
		
		while (i.hasPrevious()) {
			final CacheEntry entry = i.previous();
			
			if (entry.source != a_source) {
				continue;
			}

			if (entry.level != a_level) {
				continue;
			}

			if (! entry.key.equals(a_key)) {
				continue;
			}
		
			final int score = entry.computeOverlapScore(a_rect, a_scale);
			// Zero-overlap entries are dropped before the filter runs, so filters never see them.
			if (score == 0) {
				continue;
			}

			if (a_filter != null && ! a_filter.accept(entry, score)) {
				continue;
			}
			
			if (result == null || resultScore < score) {
				result = entry;
				resultScore = score;
			}
			
			if (score == Integer.MAX_VALUE) {
				break;
			}
		}
		
		return result;
	}
}
