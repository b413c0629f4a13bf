/*
 * Keeps decoded bitmaps in memory under string keys through one lazily created shared instance.
 * The wrapped LruCache weighs each entry by its pixel byte count and evicts the least recently
 * used entries once the total passes one eighth of the VM's maximum heap.
 */
package com.syteria.reader.ui.reading.exam.base;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

public class BitmapCache {
	public LruCache<String, Bitmap > memoryCache;
	private static BitmapCache instance;
	public static BitmapCache getInstance(){
		if(instance == null){
			instance = new BitmapCache();
		}
		return instance;
	}
	private BitmapCache(){
		// The budget is in bytes to match sizeOf below, so a 256 MB heap limit gives a 32 MB
		// cache.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory()/8);
		memoryCache = new LruCache<String, Bitmap>(maxMemory){
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return sizeOfBitmap(key,value);	
			}
			protected int sizeOfBitmap(String key , Bitmap bitmap){
				if(bitmap != null){
					return bitmap.getRowBytes() * bitmap.getHeight();
				}else{
					return 0;
				}
			}
		};
	}
	public void clear(){
		if(memoryCache != null && memoryCache.size() > 0){
			Log.e("CacheUtils", "mMemoryCache.size() " + memoryCache.size());
			memoryCache.evictAll();
			Log.e("CacheUtils", "mMemoryCache.size()" + memoryCache.size());
		}
	}
	
	public void putBitmap(String key, Bitmap bitmap){
		// If the key is already present, its bitmap is kept and the new one is dropped with only a
		// warning.
		if(memoryCache.get(key) == null){
			if(key != null && bitmap != null){
				memoryCache.put(key, bitmap);
			}
		}else{
			Log.w("CacheUtils", "the res is aready exits");
		}
	}
	public Bitmap getBitmap(String key){
		Bitmap bitmap = memoryCache.get(key);
		if(key != null){
			return bitmap;
		}else{
			return null;
		}
	}
}
