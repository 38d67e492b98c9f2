package com.dortario.mangasanctuary.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache des images : en mémoire (la part de mémoire donnée par les paramètres) et sur le disque
 * dans le dossier de cache nommé par les paramètres. Les ajouts sont écrits sur le disque par
 * flush (onPause) et close.
 */
public class ImageCache {

	private static ImageCache sInstance;

	private final File mDiskCacheDir;
	private final LruCache<String, BitmapDrawable> mMemoryCache;
	private final Map<String, Bitmap> mPendingBitmaps = new HashMap<String, Bitmap>();

	private ImageCache(ImageCacheParams params) {
		mDiskCacheDir = params.diskCacheDir;
		mDiskCacheDir.mkdirs();
		mMemoryCache = new LruCache<String, BitmapDrawable>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				return Math.max(1, value.getBitmap().getByteCount() / 1024);
			}
		};
	}

	/**
	 * Une seule instance pour l'application, ainsi le cache mémoire survit au redémarrage de
	 * l'activité lors d'un changement d'univers.
	 */
	public static synchronized ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
		if (sInstance == null || !sInstance.mDiskCacheDir.equals(params.diskCacheDir)) {
			sInstance = new ImageCache(params);
		}
		return sInstance;
	}

	public synchronized void addBitmapToCache(String key, BitmapDrawable drawable) {
		if (key == null || drawable == null) return;
		mMemoryCache.put(key, drawable);
		if (!new File(mDiskCacheDir, FileCache.hashKeyForDisk(key)).exists()) {
			mPendingBitmaps.put(key, drawable.getBitmap());
		}
	}

	public synchronized BitmapDrawable getBitmapFromMemCache(String key) {
		return key == null ? null : mMemoryCache.get(key);
	}

	public synchronized Bitmap getBitmapFromDiskCache(String key) {
		Bitmap bitmap = mPendingBitmaps.get(key);
		File file = new File(mDiskCacheDir, FileCache.hashKeyForDisk(key));
		if (bitmap == null && file.exists()) {
			bitmap = BitmapFactory.decodeFile(file.getPath());
		}
		return bitmap;
	}

	public synchronized void flush() {
		for (Map.Entry<String, Bitmap> entry : mPendingBitmaps.entrySet()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			entry.getValue().compress(Bitmap.CompressFormat.PNG, 100, out);
			try {
				FileCache.writeAll(new File(mDiskCacheDir, FileCache.hashKeyForDisk(entry.getKey())), out.toByteArray());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mPendingBitmaps.clear();
	}

	public synchronized void close() {
		flush();
		mMemoryCache.evictAll();
	}

	public static class ImageCacheParams {
		public File diskCacheDir;
		// Taille du cache mémoire en Ko
		public int memCacheSize = 5 * 1024;

		public ImageCacheParams(Context context, String uniqueName) {
			diskCacheDir = new File(context.getCacheDir(), uniqueName);
		}

		public void setMemCacheSizePercent(float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}
