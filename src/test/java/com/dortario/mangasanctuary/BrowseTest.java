/*
 * Robolectric tests that browse the app against the stub site. They cover the monthly planning
 * across months, years and display modes; the series database by letter with its filter; a series
 * detail with its tabs, editions and reviews; and a volume detail with its price, publisher and
 * reviews. Each test launches as a returning user through AppTestBase and seeds the cache or the
 * site where needed. It then drives the screens and waits until the expected texts appear.
 */
package com.dortario.mangasanctuary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TabHost;

import com.dortario.mangasanctuary.data.Settings;
import com.dortario.mangasanctuary.data.Volume;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A 2000dp-high screen lets the lists lay out all the stub rows, since texts and clickRow only see
 * children that are laid out.
 */
@Config(qualifiers = "h2000dp")
public class BrowseTest extends AppTestBase {

	/** The page fragment the pager shows at a position. */
	static Fragment page(ViewPager pager, int position) {
		// instantiateItem returns the fragment the adapter already holds for that position, or
		// creates it, so tests can read a page without swiping to it.
		return (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, position);
	}

	@Test
	public void planningShowsMonthsYearsAndDisplayModes() throws Exception {
		launch();
		// Calendar.MONTH counts from zero, so the page index equals it and the request uses month
		// + 1. For example, March is page 2 and is asked with mois=3.
		int month = Calendar.getInstance().get(Calendar.MONTH);
		// A list cached earlier, that the site's answer replaces
		activity.addFileToCache(activity.getString(R.string.planning_request) + "manga&mois=" + (month + 1) + "&annee="
				+ Calendar.getInstance().get(Calendar.YEAR) + "&gzip=2", "[{\"id_volume\":104,\"titre\":\"#4\",\"editeur\":\"Kaze Editions\","
				+ "\"type\":\"Shonen\",\"image\":\"v104\",\"date\":" + System.currentTimeMillis() / 1000 + ",\"titre_serie\":\"Le Sabre du Vent\"}]");
		// The seeded entry is keyed exactly like the planning request for this month. The wait
		// below passes only once the site's list, which holds Atelier des Chats #2, has replaced
		// the single cached volume.
		navigate(R.id.navigation_planning);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.bdd_pager);
		// The planning opens on the page of the current month.
		assertEquals(month, pager.getCurrentItem());
		waitFor(() -> texts(page(pager, month).getView()).contains("Atelier des Chats #2"));
		String thisMonth = texts(page(pager, month).getView());
		assertTrue(thisMonth.contains("Le Sabre du Vent #4"));
		// One row per volume, even after the cached list was shown
		assertEquals(3, ((Fragment_Planning.FragmentPlanningMonth) page(pager, month)).mObjectList.size());

		// Pages run from 0 to 11, so in December (11) there is no next month to swipe to.
		if (month < 11) {
			pager.setCurrentItem(month + 1);
			waitFor(() -> texts(page(pager, month + 1).getView()).contains("Le Sabre du Vent #5"));
		}

		Fragment_Planning planning = (Fragment_Planning) current();
		// After each year change the same month is selected again, so the wait reads that month's
		// page for the chosen year.
		planning.onOptionsItemSelected(new RoboMenuItem(R.id.menu_next_year));
		settle();
		pager.setCurrentItem(month);
		waitFor(() -> texts(page(pager, month).getView()).contains("Le Sabre du Vent #6"));
		planning.onOptionsItemSelected(new RoboMenuItem(R.id.menu_past_year));
		settle();
		pager.setCurrentItem(month);
		waitFor(() -> texts(page(pager, month).getView()).contains("Le Sabre du Vent #2"));

		// A display mode is kept, and the month still asks for this year
		planning.onOptionsItemSelected(new RoboMenuItem(R.id.menu_view_list));
		settle();
		// isListMode returns the stored mode constant, which is compared here with LIST_MODE.
		assertEquals(Settings.LIST_MODE, Settings.isListMode(activity));
		// Looked up again after the mode change, so the checks read whichever pager is on screen
		// now.
		ViewPager listPager = (ViewPager) activity.findViewById(R.id.bdd_pager);
		waitFor(() -> texts(page(listPager, month).getView()).contains("Atelier des Chats #2"));
		// Both modes put their view under the same id: StickyListHeadersListView in list mode,
		// StickyGridHeadersGridView in grid mode.
		assertTrue(page(listPager, month).getView().findViewById(R.id.serie_volume_shgrid) instanceof StickyListHeadersListView);
		// In list mode each release date shows as a header above its first row
		Fragment_Planning.FragmentPlanningMonth listMonth = (Fragment_Planning.FragmentPlanningMonth) page(listPager, month);
		Volume first = (Volume) listMonth.mObjectList.get(0);
		// The header is formatted with the fragment's own section format and then capitalised in
		// French, so a formatted "lundi" is looked for as "Lundi".
		String date = listMonth.mSimpleDateFormatSection.format(new Date(first.mDateShort));
		String listed = texts(listMonth.getView());
		int header = listed.indexOf(date.substring(0, 1).toUpperCase(Locale.FRANCE) + date.substring(1));
		// In the joined texts, the header must come before the first row's series title, which
		// means it is drawn above that row.
		assertTrue(listed, header >= 0 && header < listed.indexOf(first.mSerieTitlre));
		// The series database opened now must also be in list mode, showing that the mode applies
		// beyond the planning. The planning is then reopened to switch to grid.
		navigate(R.id.navigation_series);
		ViewPager bddPager = (ViewPager) activity.findViewById(R.id.bdd_pager);
		assertTrue(page(bddPager, 0).getView().findViewById(R.id.serie_volume_shgrid) instanceof StickyListHeadersListView);
		navigate(R.id.navigation_planning);
		((Fragment_Planning) current()).onOptionsItemSelected(new RoboMenuItem(R.id.menu_view_grid));
		settle();
		assertEquals(Settings.GRID_MODE, Settings.isListMode(activity));
		ViewPager gridPager = (ViewPager) activity.findViewById(R.id.bdd_pager);
		// In grid mode the test only waits for the page view to exist before checking its type.
		waitFor(() -> page(gridPager, month).getView() != null);
		assertTrue(page(gridPager, month).getView().findViewById(R.id.serie_volume_shgrid) instanceof StickyGridHeadersGridView);
	}

	@Test
	public void seriesDatabaseFiltersAndOpensSeries() throws Exception {
		launch();
		// A cached letter-A list with an old title, seeded before the screen opens.
		activity.addFileToCache(activity.getString(R.string.bdd_request) + "manga&lettre=A&gzip=2", "[[9,\"Ancien titre\",\"Shonen\",5,\"s9\",0]]");
		navigate(R.id.navigation_series);
		// Twenty-seven tabs, where index 1 is the letter A page, so index 0 is the extra tab
		// before the letters.
		assertEquals(27, activity.getSupportActionBar().getTabCount());
		ViewPager pager = (ViewPager) activity.findViewById(R.id.bdd_pager);
		// Moving the pager selects the matching action bar tab, and selecting a tab at 1096 moves
		// the pager, so both directions are kept in step.
		pager.setCurrentItem(12);
		settle();
		assertEquals(12, activity.getSupportActionBar().getSelectedNavigationIndex());
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		settle();
		assertEquals(1, pager.getCurrentItem());
		Fragment_Bdd.FragmentSeriesForLetter letterA = (Fragment_Bdd.FragmentSeriesForLetter) page(pager, 1);
		waitFor(() -> texts(letterA.getView()).contains("Atelier des Chats"));

		// The filter starts at three letters, on title or type
		waitFor(() -> letterA.mSearchView != null);
		// "xy" is only two letters, so no filter applies and the single series stays.
		letterA.mSearchView.setQuery("xy", false);
		settle();
		assertEquals(1, letterA.mObjectList.size());
		// "kodo" is long enough to filter and matches the one series, so it stays listed.
		letterA.mSearchView.setQuery("kodo", false);
		waitFor(() -> letterA.mObjectList.size() == 1 && texts(letterA.getView()).contains("Atelier des Chats"));
		// "zzz" matches nothing, so the list empties.
		letterA.mSearchView.setQuery("zzz", false);
		waitFor(() -> letterA.mObjectList.isEmpty());
		// A rebuild of the options menu (opening the drawer) keeps the search
		activity.supportInvalidateOptionsMenu();
		settle();
		assertEquals("zzz", letterA.mSearchView.getQuery().toString());
		// Clearing the query brings back the full list of one series.
		letterA.mSearchView.setQuery("", false);
		waitFor(() -> letterA.mObjectList.size() == 1);

		// Tapping the series row opens the database series detail.
		clickRow((AbsListView) letterA.getView().findViewById(R.id.serie_volume_shgrid), "Atelier des Chats");
		assertTrue(current() instanceof Fragment_SerieDetailForBDD);
	}

	@Test
	public void seriesDetailShowsInfosEditionsWithFlagsAndReviews() throws Exception {
		launch();
		// Only the id is set; the detail screen fetches everything else from the site.
		com.dortario.mangasanctuary.data.Serie serie = new com.dortario.mangasanctuary.data.Serie();
		serie.mId = 1;
		activity.openSerieDetail(serie, AbstractFragment_SerieDetail.VIEW_TYPE_DETAIL_BDD);
		waitFor(() -> texts(current().getView()).contains("Le Sabre du Vent"));
		TabHost tabs = (TabHost) current().getView().findViewById(R.id.serie_detail_tabhost);
		String labels = texts(tabs.getTabWidget());
		// The editions and reviews tabs show their counts in parentheses.
		assertTrue(labels, labels.contains("Infos") && labels.contains("Editions (2)") && labels.contains("Avis (1)"));
		assertTrue(html(current().getView().findViewById(R.id.serie_detail_webview)).contains("Un jeune sabreur"));
		assertTrue(html(current().getView().findViewById(R.id.series_comments_webview)).contains("Superbe dessin."));
		// Tab 1 is the editions grid.
		tabs.setCurrentTab(1);
		settle();
		StickyGridHeadersGridView grid = (StickyGridHeadersGridView) current().getView().findViewById(R.id.serie_detail_editions_grid);
		// Volume 5 comes out on the 12th of next month: its cell shows the date
		Calendar next = Calendar.getInstance();
		next.add(Calendar.MONTH, 1);
		next.set(Calendar.DAY_OF_MONTH, 12);
		// The expected text uses the same French "dd MMM" pattern: the 12th of next month followed
		// by its short month name.
		assertTrue(texts(grid).contains(new java.text.SimpleDateFormat("dd MMM", java.util.Locale.FRANCE).format(next.getTime())));
		StickyGridHeadersBaseAdapter headers = ((StickyGridHeadersBaseAdapterWrapper) grid.getAdapter()).getWrappedAdapter();
		// Two headers, one per edition, matching the "Editions (2)" label.
		assertEquals(2, headers.getNumHeaders());
		View header = headers.getHeaderView(1, null, grid);
		// Named as the site names it: publisher, name, year of its first volume
		Calendar first = Calendar.getInstance();
		// The expected year is that of the date fourteen months back. For example, in February
		// that date falls in December, two calendar years earlier.
		first.add(Calendar.MONTH, -14);
		assertTrue(texts(header), texts(header).contains("Tokyo Shobo - Edition originale - " + first.get(Calendar.YEAR)));
		// The edition header also carries a flag image.
		assertNotNull(((ImageView) header.findViewById(R.id.iv_header_edition)).getDrawable());
		// Tapping the dated cell opens that volume's detail, which shows its price once loaded.
		clickRow(grid, new java.text.SimpleDateFormat("dd MMM", java.util.Locale.FRANCE).format(next.getTime()));
		waitFor(() -> current() instanceof Fragment_VolumeDetail && texts(current().getView()).contains("7,20 €"));
		String editor = ((android.widget.TextView) current().getView().findViewById(R.id.volume_detail_editor)).getText().toString();
		// The editor line joins the publisher and the edition name with " - ".
		assertEquals("Kaze Editions - Edition simple", editor);
	}

	@Test
	public void volumeDetailShowsPriceEditorDateAndReviewsOnce() throws Exception {
		launch();
		// Logs a stub user in straight through the site to get a session id for posting a review.
		String session = new org.json.JSONObject(post(activity.getString(R.string.login_request), "pseudo", "Hana", "password", "chats"))
				.getString("id_session");
		// Posts one review for volume 104 before the detail is opened.
		post(activity.getString(R.string.add_comment_request_serie_volume), "user_id", "2", "id_session", session, "id", "104",
				"commentaire", "Très bon tome", "note", "8", "type", "volume", "univers", "manga");
		com.dortario.mangasanctuary.data.Volume volume = new com.dortario.mangasanctuary.data.Volume();
		volume.mId = 104;
		activity.openVolumeDetail(volume);
		waitFor(() -> texts(current().getView()).contains("7,20 €"));
		String detail = texts(current().getView());
		assertTrue(detail, detail.contains("Kaze Editions") && detail.contains("Le Sabre du Vent #4") && detail.contains("Shonen"));
		// The release date shown includes the current year.
		assertTrue(detail, detail.contains(new java.text.SimpleDateFormat("yyyy").format(new java.util.Date())));
		assertTrue(html(current().getView().findViewById(R.id.volume_detail_webview)).contains("200 pages"));
		// Exactly one review, the one just posted.
		assertTrue(detail, detail.contains("Avis (1)"));

		// Back on the screen: fetched again, the review is not doubled
		controller.pause().resume();
		// Lets the refetch after resume finish before counting the reviews again.
		settle();
		waitFor(() -> texts(current().getView()).contains("Avis (1)"));

		// A publisher whose name holds one " - " shows whole
		volume = new com.dortario.mangasanctuary.data.Volume();
		// The stub publisher of volume 301 contains one " - ".
		volume.mId = 301;
		activity.openVolumeDetail(volume);
		waitFor(() -> texts(current().getView()).contains("5,95 €"));
		// The name is kept whole rather than split at " - " the way the publisher and edition are
		// joined.
		assertTrue(texts(current().getView()).contains("Pika - Nobi Nobi"));
	}
}
