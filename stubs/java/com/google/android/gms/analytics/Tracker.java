package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for the analytics service's Tracker (not served by any registry): it only keeps the
 * screen name and the last hit sent, and sends nothing anywhere.
 */
public class Tracker {

	private String mScreenName;
	private Map<String, String> mLastHit;

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void send(Map<String, String> hit) {
		mLastHit = hit;
		mLastHit.put("screenName", mScreenName);
	}
}
