package com.dortario.mangasanctuary.util;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache des fichiers texte (réponses JSON) : chaque texte est gardé sous sa clé dans le dossier
 * de cache de l'application nommé par les paramètres. Les ajouts sont écrits sur le disque par
 * flush (onPause) et close.
 */
public class FileCache {

	private static FileCache sInstance;

	private final File mDiskCacheDir;
	private final Map<String, String> mPendingFiles = new HashMap<String, String>();

	private FileCache(FileCacheParams params) {
		mDiskCacheDir = params.diskCacheDir;
		mDiskCacheDir.mkdirs();
	}

	/**
	 * Une seule instance pour l'application, comme le cache d'images.
	 */
	public static synchronized FileCache getInstance(FragmentManager fragmentManager, FileCacheParams params) {
		if (sInstance == null || !sInstance.mDiskCacheDir.equals(params.diskCacheDir)) {
			sInstance = new FileCache(params);
		}
		return sInstance;
	}

	public synchronized void addFileToCache(String key, String data) {
		mPendingFiles.put(key, data);
	}

	public synchronized void removeFileFromCache(String key) {
		mPendingFiles.remove(key);
		new File(mDiskCacheDir, hashKeyForDisk(key)).delete();
	}

	/**
	 * Renvoie null si la clé n'est pas dans le cache.
	 */
	public synchronized String getFileFromDiskCache(String key) {
		String data = mPendingFiles.get(key);
		if (data == null) {
			File file = new File(mDiskCacheDir, hashKeyForDisk(key));
			if (file.exists()) {
				try {
					data = new String(readAll(new FileInputStream(file)), "UTF-8");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}

	public synchronized void flush() {
		for (Map.Entry<String, String> entry : mPendingFiles.entrySet()) {
			try {
				writeAll(new File(mDiskCacheDir, hashKeyForDisk(entry.getKey())), entry.getValue().getBytes("UTF-8"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mPendingFiles.clear();
	}

	public void close() {
		flush();
	}

	static byte[] readAll(InputStream in) throws IOException {
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	static void writeAll(File file, byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * Nom de fichier sûr pour une clé (une URL par exemple).
	 */
	static String hashKeyForDisk(String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return new BigInteger(1, digest.digest(key.getBytes("UTF-8"))).toString(16);
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		} catch (IOException e) {
			return String.valueOf(key.hashCode());
		}
	}

	public static class FileCacheParams {
		public File diskCacheDir;

		public FileCacheParams(Context context, String uniqueName) {
			diskCacheDir = new File(context.getCacheDir(), uniqueName);
		}
	}
}
