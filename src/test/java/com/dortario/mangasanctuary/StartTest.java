/*
 * Checks that on a normal start the drawer shows all eight entries and the news list fills with
 * its first rows under the Actus title.
 */
package com.dortario.mangasanctuary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void startShowsDrawerEntriesAndNews() throws Exception {
		launch();
		String drawer = texts(activity.findViewById(R.id.navigation_news).getRootView());
		for (String entry : new String[] { "Actus", "Planning", "Séries", "Recherche", "Connexion", "Préférences", "Partenaires", "A propos" }) {
			assertTrue(entry, drawer.contains(entry));
		}
		AbsListView list = (AbsListView) activity.findViewById(R.id.news_list);
		// 11 is the site's first page: the newest news plus 10 more.
		waitFor(() -> list.getCount() == 11);
		assertEquals("Actus", activity.getSupportActionBar().getTitle());
		assertTrue(texts(list).contains("Le Sabre du Vent tome 4"));
	}
}
