/*
 * Defines the entry and key types for a cache of bitmap tiles built on BaseCache. A Tile allocates
 * a blank bitmap of its width, height and config, or takes over a large enough bitmap from another
 * tile of the same class, and draws it scaled about its top-left corner. TileKey scores other keys
 * by id, overlap and scale ratio so the base cache can rank candidate tiles.
 */
package com.syteria.reader.common.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.syteria.core.cache.BaseCache;
import com.syteria.reader.common.cache.BitmapCache;

public class TileCache extends BaseCache {
	public abstract static class Tile extends BaseCache.BaseEntry {
		private final Rect srcRect = new Rect(); 
		private final Rect dstRect = new Rect(); 
		
		private Bitmap bitmap = null;
		private final int width;
		private final int height;
		private final Bitmap.Config config;
		
		public Tile(int width, int height, Bitmap.Config config) {
			this.width = width;
			this.height = height;
			this.config = config;
		}
		
		public final boolean drawScaled(
			Canvas canvas, int left, int top, float scale, Paint paint) {
			assert isValid();
			if (!isValid()) {
				return false;
			}
			if (!isLoaded()) {
				return false;
			}
			// At scale 1 the bitmap is drawn directly, without saving and restoring the canvas.
			if (Float.compare(scale, 1.0f) == 0) {
				canvas.drawBitmap(bitmap, left, top, paint);
			} else {
				// Scale around the tile's top-left corner.
				canvas.save();
				// Translating, scaling and translating back keeps (left, top) fixed: at scale 2 a
				// pixel 10 units right of left lands 20 units right of it.
				canvas.translate(left, top);
				canvas.scale(scale, scale);
				canvas.translate(-left, -top);
				canvas.drawBitmap(bitmap, left, top, paint);
				canvas.restore();
			}
			return true;
		}
		
		@Override
		public final int estimateSize() {
			return BitmapCache.byteCount(width, height, config);
		}
		
		@Override
		public final int getSize() {
			int size = BitmapCache.byteCount(bitmap);
			return size;
		}
		
		@Override
		protected final boolean loadBitmap() {
			bitmap = BitmapCache.createBitmap(width, height, config);
			return true;			
		}
		
		@Override
		protected final boolean reuseFrom(BaseCache.BaseEntry entry) {
			// Reuse needs the exact same subclass, the same config and a bitmap at least width by
			// height; the bitmap then moves here and the donor tile is left without one.
			if (!entry.getClass().equals(getClass())) {
				return false;
			}
			Tile tile = (Tile) entry;
			if (tile.bitmap == null) {
				return false;
			}
			if (config != tile.bitmap.getConfig()) {
				return false;
			}
			if (width > tile.bitmap.getWidth() || height > tile.bitmap.getHeight()) {
				return false;
			}
			bitmap = tile.bitmap;
			tile.bitmap = null;
			return true;
		}
		
		@Override
		protected final void releaseBitmap() {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
		}
		
		@Override
		protected final void notifyReady() {
			onBitmapReady(bitmap);
		}
		
		protected abstract void onBitmapReady(Bitmap bitmap);
	}
	
	public static class TileKey extends BaseCache.BaseKey {
		private final RectF bounds;
		private final float scale;
		private final int priority;

		public TileKey(String owner, String id, Rect bounds, float scale) {
			super(owner, id);
			this.bounds = new RectF(bounds);
			this.scale = scale;
			// Priority is fixed at Integer.MAX_VALUE and is not read anywhere in this class.
			this.priority = Integer.MAX_VALUE;
		}
		
		public RectF getBounds() {
			return bounds;
		}
		
		public float getScale() {
			return scale;
		}
		
		@Override
		public int matchScore(BaseCache.BaseKey k) {
			// k must be a TileKey or the cast throws; only ids are compared, not owners.
			TileKey tk = (TileKey) k;
			final double baseScore = Integer.MAX_VALUE;
			
			// Copies are taken because intersect overwrites r0 with the overlap, leaving bounds
			// untouched.
			RectF r0 = new RectF(bounds);
			RectF r1 = new RectF(tk.bounds);
			
			if (!TextUtils.equals(getId(), k.getId())) {
				return 0;
			}
			if (Float.compare(scale, tk.scale) == 0 && r0.contains(r1)) {
				return Integer.MAX_VALUE;
			} else if (r0.intersect(r1)) {
				// Score grows with the overlapping area and with how close the scales are.
				double sr = (double) (r0.width() * r0.height()) / (r1.width() * r1.height());
				double sx = Math.min(scale, tk.scale) / Math.max(scale, tk.scale);
			 	return (int)Math.floor(sx * sr * baseScore);
			} else {
				return 0;
			}
		}
	}
}
