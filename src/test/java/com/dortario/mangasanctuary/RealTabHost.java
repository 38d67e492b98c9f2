package com.dortario.mangasanctuary;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list and builds no tab indicator views, which
 * the app's screens read (tab labels, "Commentaires (n)"). These empty shadows, named in
 * robolectric.properties, let the real TabHost run instead.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
