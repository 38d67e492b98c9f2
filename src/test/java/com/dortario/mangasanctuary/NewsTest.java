/*
 * Robolectric tests of the news screens of Activity_Main, run against the stub site held in the
 * inherited site field. A change of univers, from the first-start dialog or from the spinner,
 * finishes the activity and leaves a restart intent, which each test relaunches with. The list
 * test pages through the news, reloads after a comment is posted to the site, and shows the cached
 * list once the site is stopped. The detail test walks the pager and the more-comments screen.
 */
package com.dortario.mangasanctuary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.Spinner;

import com.dortario.mangasanctuary.data.News;

import org.junit.Test;

import java.util.regex.Pattern;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import stubsite.StubSite;

public class NewsTest extends AppTestBase {

	@Test
	public void firstStartAsksUniversAndRestartsInBd() throws Exception {
		controller = Robolectric.buildActivity(Activity_Main.class).setup();
		activity = controller.get();
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.main_drawer_layout);
		// Only the very first start opens the drawer and asks for the default univers; the
		// relaunch below checks that the drawer stays closed.
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Univers par défaut", shadowOf(dialog).getTitle());
		// computeScroll advances the drawer's settling on each poll, so the wait ends once the
		// drawer has closed by itself, before the univers is picked.
		waitFor(() -> {
			drawer.computeScroll();
			return !drawer.isDrawerOpen(Gravity.LEFT);
		});
		shadowOf(dialog).clickOnItem(1);
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertTrue(activity.isFinishing());
		assertEquals(Activity_Main.THEME_BD, restart.getIntExtra(Activity_Main.BUNDLE_EXRA_THEME, -1));

		// Relaunching with the captured intent replays the restart: the univers, the theme
		// resource and a BD news title must all follow from its theme extra.
		launch(restart);
		assertEquals(Activity_Main.UNIVERS_BD, activity.mCurrentUnivers);
		assertEquals(R.style.BdTheme, (int) shadowOf(activity).callGetThemeResId());
		waitFor(() -> texts(activity.findViewById(R.id.news_list)).contains("Les Phares du Nord tome 2"));
		assertFalse(((DrawerLayout) activity.findViewById(R.id.main_drawer_layout)).isDrawerOpen(Gravity.LEFT));
	}

	@Test
	public void spinnerSwitchesUnivers() throws Exception {
		launch();
		((Spinner) activity.findViewById(R.id.main_cat_spinner)).setSelection(Activity_Main.THEME_COMICS);
		settle();
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertTrue(activity.isFinishing());
		launch(restart);
		assertEquals(Activity_Main.UNIVERS_COMICS, activity.mCurrentUnivers);
		waitFor(() -> texts(activity.findViewById(R.id.news_list)).contains("Capitaine Orage en français"));
	}

	@Test
	public void newsListPagesReloadsAndKeepsCacheWhenSiteIsDown() throws Exception {
		launch();
		ListView list = (ListView) activity.findViewById(R.id.news_list);
		// 11 rows is the site's first answer: the newest news plus up to 10 more (its PAGE).
		// StickyListHeadersListView draws headers inside rows, so they add nothing to getCount.
		waitFor(() -> list.getCount() == 11);
		String firstPage = texts(list);
		assertTrue(firstPage.contains("Le Sabre du Vent tome 4"));
		// Section headers carry the day
		assertTrue(Pattern.compile("[A-Z][a-z]+ \\d+ [a-zéû]+ \\d{4}").matcher(firstPage).find());

		// Drawing the last row asks for the next page
		list.setSelection(list.getCount() - 1);
		waitFor(() -> list.getCount() == 14);
		// The empty page after the last one asks for nothing more
		Fragment_NewsList fragment = (Fragment_NewsList) activity.getSupportFragmentManager().findFragmentByTag("news_list");
		// mGetNewsTask is private, so it is read by reflection to tell whether a new page request
		// was started.
		java.lang.reflect.Field task = Fragment_NewsList.class.getDeclaredField("mGetNewsTask");
		task.setAccessible(true);
		list.setSelection(list.getCount() - 1);
		settle();
		// Read after one settle, when the request for the empty page has had its chance to run;
		// the same object after a second settle shows that no further request followed.
		Object lastTask = task.get(fragment);
		settle();
		assertSame(lastTask, task.get(fragment));

		// A change on the site shows after a reload from the menu
		post(activity.getString(R.string.add_comment_request_news), "user_id", "1", "news_id", "1", "commentaire", "Troisième");
		fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitFor(() -> ((News) list.getItemAtPosition(0)).mNbComment == 3);
		list.performItemClick(null, 0, 0);
		settle();
		assertTrue(texts(current().getView()).contains("Commentaires (3)"));

		// Site down: the cached list shows on the next start
		controller.pause().stop().destroy();
		site.stop();
		launch();
		ListView cached = (ListView) activity.findViewById(R.id.news_list);
		// No server is running, so the 11 rows and the known title can come only from what the app
		// kept from the earlier load.
		waitFor(() -> cached.getCount() == 11);
		assertTrue(texts(cached).contains("Le Sabre du Vent tome 4"));
		// StubSite binds the fixed PORT, so a new one can start only after the old one is stopped;
		// storing it back in site keeps the field on a running server.
		site = StubSite.start();
	}

	@Test
	public void newsDetailSwipesAndOpensAllComments() throws Exception {
		// The site embeds only the first 20 comments in a news item but counts them all, and it
		// puts each new comment at the front. After 21 posts, Avis 20 is embedded and Avis 0 is
		// left for the more-comments screen.
		for (int i = 0; i < 21; i++) {
			post(RuntimeEnvironment.getApplication().getString(R.string.add_comment_request_news), "user_id", "2", "news_id", "2",
					"commentaire", "Avis " + i);
		}
		launch();
		ListView list = (ListView) activity.findViewById(R.id.news_list);
		waitFor(() -> list.getCount() == 11);
		list.performItemClick(null, 0, 0);
		settle();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.detail_pager);
		assertNotNull(pager);
		assertTrue(texts(pager.getChildAt(0)).contains("Commentaires (2)"));
		assertTrue(html(pager.getChildAt(0).findViewById(R.id.news_detail_webview)).contains("Le tome 4 sort ce mois-ci."));
		assertTrue(html(pager.getChildAt(0).findViewById(R.id.news_comments_webview)).contains("Enfin !"));

		pager.setCurrentItem(1);
		settle();
		String second = texts(pager.getChildAt(1));
		assertTrue(second.contains("Atelier des Chats adapté en anime"));
		assertTrue(second.contains("Commentaires (21)"));
		pager.getChildAt(1).findViewById(R.id.bt_more_comments).performClick();
		// Paused while they load, they are fetched again on return
		activity.getSupportFragmentManager().executePendingTransactions();
		controller.pause().resume();
		settle();
		assertTrue(current() instanceof Fragment_MoreComment_News);
		// Avis 0 is the oldest comment and is not among the 20 embedded ones, so seeing it proves
		// that the full list was fetched after the resume.
		waitFor(() -> html(current().getView().findViewById(R.id.news_comments_webview)).contains("Avis 0"));
		assertTrue(html(current().getView().findViewById(R.id.news_comments_webview)).contains("Avis 20"));
	}
}
