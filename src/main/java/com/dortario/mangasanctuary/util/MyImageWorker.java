/*
 * Loads images into views. loadImage shows a memory-cached image at once; otherwise it sets the
 * default picture and queues work on a shared two-thread pool. That work checks the disk cache,
 * else downloads and scales the image, stores the download through the activity's CacheListener,
 * and sets the result on the UI thread. List rows recycle views, so the last address requested for
 * each view is kept, and work for a view since given another address is dropped. setPauseWork
 * holds queued work while true, and setExitTasksEarly makes pending and running work stop.
 */
package com.dortario.mangasanctuary.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dortario.mangasanctuary.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Charge les images des listes et des fiches : cache mémoire, puis cache disque, puis
 * téléchargement hors du thread UI. L'image est réduite à la taille demandée et rangée dans les
 * caches par le CacheListener (l'activité).
 */
public class MyImageWorker {

	/**
	 * Les caches de l'application, tenus par l'activité.
	 */
	public interface CacheListener {
		public String addBitmapToMemoryCache(String key, Bitmap bitmap);

		public BitmapDrawable getBitmapFromMemCache(String key);

		public BitmapDrawable getBitmapFromDiskCache(String key);
	}

	/**
	 * Static, so every worker shares the same two threads and at most two images load at once.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

	private final Activity mActivity;
	private final CacheListener mCacheListener;
	private final boolean mFadeIn;
	// Dernière URL demandée pour chaque vue (les vues des listes sont recyclées)
	private final Map<ImageView, String> mRequestedUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	/**
	 * Volatile because pool threads read the flag without holding the lock.
	 */
	private volatile boolean mExitTasksEarly = false;
	private boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();

	public MyImageWorker(Activity activity) {
		this(activity, true);
	}

	public MyImageWorker(Activity activity, boolean fadeIn) {
		mActivity = activity;
		// The activity must implement CacheListener, or construction throws a ClassCastException.
		mCacheListener = (CacheListener) activity;
		mFadeIn = fadeIn;
	}

	public void loadImage(final String url, final ImageView imageView, final int width, final int height) {
		if (url == null || imageView == null) return;
		// Recorded before the cache check, so earlier pending work for this view finds a different
		// address and drops its result.
		mRequestedUrls.put(imageView, url);
		BitmapDrawable drawable = mCacheListener.getBitmapFromMemCache(url);
		if (drawable != null) {
			imageView.setImageDrawable(drawable);
			return;
		}
		imageView.setImageResource(R.drawable.images_defaut);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (mPauseWorkLock) {
					// Waits while work is paused. Exiting early also unpauses, which releases this
					// wait, and an interrupt ends the task without loading.
					while (mPauseWork && !mExitTasksEarly) {
						try {
							mPauseWorkLock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				// Checked again after the wait, because the view may have been given another
				// address while this task was queued.
				if (mExitTasksEarly || !url.equals(mRequestedUrls.get(imageView))) return;
				BitmapDrawable result = mCacheListener.getBitmapFromDiskCache(url);
				if (result == null) {
					// Only downloads are added to the memory cache here; an image found on disk is
					// shown but not put back in memory.
					Bitmap bitmap = downloadBitmap(url, width, height);
					if (bitmap != null) {
						mCacheListener.addBitmapToMemoryCache(url, bitmap);
						result = new BitmapDrawable(mActivity.getResources(), bitmap);
					}
				}
				final BitmapDrawable image = result;
				// A null image leaves the default picture in place.
				if (image != null && !mExitTasksEarly) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked once more on the UI thread, because the view may be rebound
							// between posting and running.
							if (url.equals(mRequestedUrls.get(imageView))) {
								imageView.setImageDrawable(image);
								if (mFadeIn) {
									// Fades in from fully transparent over 200 ms.
									imageView.setAlpha(0f);
									imageView.animate().alpha(1f).setDuration(200);
								}
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Télécharge l'image et la réduit à la taille demandée ; null si elle ne peut être obtenue.
	 */
	private static Bitmap downloadBitmap(String url, int width, int height) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
				byte[] data = FileCache.readAll(connection.getInputStream());
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				// The bitmap is stretched to exactly width by height, so a 300x400 image asked at
				// 100x100 becomes square. A zero or negative size keeps the decoded size.
				if (bitmap != null && width > 0 && height > 0) {
					bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
				}
				return bitmap;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Adresse injoignable : la vue garde l'image par défaut
			return null;
		}
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		// Unpausing wakes any waiting task so it sees the exit flag and returns.
		setPauseWork(false);
	}

	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				// Wakes every task waiting in run, not just one.
				mPauseWorkLock.notifyAll();
			}
		}
	}
}
