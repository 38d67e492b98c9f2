/*
 * Application subclass that creates one statistics tracker on the first request and returns that
 * same instance to every later caller.
 */
package com.dortario.mangasanctuary;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * Application : tient le tracker des statistiques.
 */
public class Analytics extends Application {

	private Tracker mTracker;

	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = new Tracker();
		}
		return mTracker;
	}
}
