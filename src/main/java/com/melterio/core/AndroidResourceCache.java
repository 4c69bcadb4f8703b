/*
 * Keeps bitmaps in an LRU cache keyed by path and sized in kilobytes, so maxSize is a kilobyte
 * budget; non-bitmap objects passed to addToCache are ignored.
 */
package com.melterio.core;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.melterio.pluginsInterfaces.ResourceCache;

public class AndroidResourceCache extends LruCache<String, Bitmap> implements ResourceCache {

	public AndroidResourceCache(int maxSize) {
		super(maxSize);
	}

	@Override
	public Object getFromCache(String path) {
		return get(path);
	}

	@Override
	public void addToCache(String path, Object resourcObject) {
		if (resourcObject instanceof Bitmap) {
			put(path, (Bitmap) resourcObject);
		}
	}

	@Override
	public void clear() {
		evictAll();
	}

	protected int sizeOf(String key, Bitmap value) {
		// A 40,000-byte bitmap counts as 39 units, since integer division rounds down.
		return value.getByteCount() / 1024;
	}
}
