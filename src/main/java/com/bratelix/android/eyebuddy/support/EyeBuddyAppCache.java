/*
 * Keeps up to 10 recent package lookups, each recording whether that package is a photo app, and
 * searches them linearly by package name.
 */
package com.bratelix.android.eyebuddy.support;

import java.util.Vector;

public class EyeBuddyAppCache {
	public static class AppCacheItem {
		private final String packageName;
		public final boolean isPhotoApp;	
		
		public AppCacheItem(String packageName, boolean isPhotoApp) {
			this.packageName = packageName;
			this.isPhotoApp = isPhotoApp;
		}
	}
	
	private static final int CACHE_SIZE = 10;
	private final Vector<AppCacheItem> cacheList = new Vector<AppCacheItem>(CACHE_SIZE);
	
	public AppCacheItem findAppCacheItem(String packageName) {
		if (packageName != null) {
			for(AppCacheItem cacheItem: cacheList) {
				if (cacheItem != null && cacheItem.packageName != null && cacheItem.packageName.equals(packageName)) {
					return cacheItem;
				}
			}
		}
		return null;
	}
	
	public void addAppCacheItem(String packageName, boolean isPhotoApp) {
		// When full, the oldest item at index 0 is dropped first, so an eleventh add keeps items 2
		// to 11; an existing entry for the same package is not checked for.
		if(cacheList.size() >= CACHE_SIZE) {
			cacheList.remove(0);
		}
		cacheList.add(new AppCacheItem(packageName, isPhotoApp));
	}
}
