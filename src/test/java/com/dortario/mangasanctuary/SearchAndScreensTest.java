/*
 * Robolectric tests of text and barcode search, news links, sharing, the side screens, quitting
 * and image loading in Activity_Main, run against the stub site in the inherited site field. The
 * h2000dp qualifier gives a very tall screen, so lists and grids create child views for their
 * rows, which coverOf reads. Scanner answers are faked through Robolectric shadows. Restarts are
 * replayed by relaunching with the intent the activity left behind.
 */
package com.dortario.mangasanctuary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ActivityChooserView;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dortario.mangasanctuary.data.Settings;
import com.dortario.mangasanctuary.util.MyImageWorker;
import com.dortario.mangasanctuary.widget.MyWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.Calendar;

import stubsite.StubSite;

@Config(qualifiers = "h2000dp")
public class SearchAndScreensTest extends AppTestBase {

	/**
	 * Runs one text search through the search dialog, where item 0 picks text input. The wait ends
	 * once a dialog other than the input one is the latest, such as the no-result message.
	 */
	private void textSearch(String text) throws Exception {
		navigate(R.id.navigation_search);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(input).getView()).setText(text);
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().equals(input));
		settle();
	}

	/**
	 * String.valueOf turns a null message into the text null instead of throwing, so a missing
	 * message simply fails the equality checks.
	 */
	private static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void textSearchListsOpensAndReportsNoResult() throws Exception {
		launch();
		textSearch("aventure");
		waitFor(() -> current() instanceof Fragment_TextSearchResult);
		AbsListView results = (AbsListView) current().getView().findViewById(R.id.serie_volume_shgrid);
		String shown = texts(results);
		// The site matches the accent-stripped, lower-cased text against titles, authors and
		// genres, so one word can find several series; the shown list is the failure message.
		assertTrue(shown, shown.contains("Le Sabre du Vent") && shown.contains("Les Phares du Nord"));
		clickRow(results, "Les Phares du Nord");
		waitFor(() -> current() instanceof Fragment_SerieDetailForBDD && texts(current().getView()).contains("Editions (1)"));

		// A result that comes once the app was left shows on return
		navigate(R.id.navigation_search);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(input).getView()).setText("phares");
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The search is sent, then the activity is stopped and its state saved before the answer
		// is handled. Settling while stopped lets the answer arrive, and the restarted activity
		// must still show it.
		controller.pause().stop().saveInstanceState(new android.os.Bundle());
		settle();
		controller.restart().resume();
		waitFor(() -> current() instanceof Fragment_TextSearchResult && texts(current().getView()).contains("Les Phares du Nord"));

		textSearch("introuvable");
		assertEquals("Aucun résultat pour cette recherche", message());
		// The site answers blank text with an empty list, so a blank search reports no result just
		// as an unknown word does.
		textSearch("");
		assertEquals("Aucun résultat pour cette recherche", message());
	}

	/** The scanner app, stood in for: it answers the scan with a code. */
	static Intent scan(Activity activity, String code) {
		Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.google.zxing.client.android";
		info.activityInfo.name = "CaptureActivity";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(scanIntent, info);
		Intent result = new Intent();
		result.putExtra("SCAN_RESULT", code);
		result.putExtra("SCAN_RESULT_FORMAT", "EAN_13");
		return result;
	}

	@Test
	public void barcodeSearchOpensVolumeInItsUnivers() throws Exception {
		launch();
		Intent answer = scan(activity, "9782000001042");
		navigate(R.id.navigation_search);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", started.getAction());
		// The recorded request intent is passed back with the result, so the answer reaches the
		// request the app made.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, answer);
		waitFor(() -> current() instanceof Fragment_VolumeDetail && texts(current().getView()).contains("7,20 €"));

		// A BD volume: the app restarts in BD and opens it there
		Intent bdAnswer = scan(activity, "9782800004028");
		// openScan is called directly, skipping the search dialog used above.
		activity.openScan();
		started = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, bdAnswer);
		waitFor(() -> activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(Activity_Main.THEME_BD, restart.getIntExtra(Activity_Main.BUNDLE_EXRA_THEME, -1));
		// The intent is marshalled, as the system does; with the site down the volume shows what it carries
		android.os.Parcel parcel = android.os.Parcel.obtain();
		// Writing the restart intent to a parcel and reading it back checks that everything it
		// carries survives marshalling.
		restart.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// The site is stopped before the relaunch, so the series, genre and publisher checked
		// below can come only from the intent.
		site.stop();
		launch(Intent.CREATOR.createFromParcel(parcel));
		assertEquals("bd", activity.mCurrentUnivers);
		waitFor(() -> current() instanceof Fragment_VolumeDetail && texts(current().getView()).contains("Les Phares du Nord #2"));
		String detail = texts(current().getView());
		assertTrue(detail, detail.contains("Aventure") && detail.contains("Editions du Port"));
		// The fixed PORT is free again only after stop, so the new site can bind it, and the field
		// points at a running one again.
		site = StubSite.start();
	}

	@Test
	public void newsLinksOpenSeriesVolumeAndSearch() throws Exception {
		launch();
		ListView list = (ListView) activity.findViewById(R.id.news_list);
		waitFor(() -> list.getCount() > 1);
		list.performItemClick(null, 0, 0);
		settle();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.detail_pager);
		MyWebView news = (MyWebView) pager.getChildAt(0).findViewById(R.id.news_detail_webview);
		String html = html(news);
		// The news HTML links the three kinds of target that the web view client handles: a
		// series, a volume and a text search.
		for (String link : new String[] { "serie://fiche/manga;1", "lien://volume:fiche/manga;104", "recherche://fiche/sabre" }) {
			assertTrue(link, html.contains(link));
		}
		// Calling the client's shouldOverrideUrlLoading directly replays a tap on the link.
		shadowOf(news).getWebViewClient().shouldOverrideUrlLoading(news, "serie://fiche/manga;1");
		waitFor(() -> current() instanceof Fragment_SerieDetailForBDD && texts(current().getView()).contains("Le Sabre du Vent"));
		activity.onBackPressed();
		settle();
		// The web view is looked up again after going back, since the pager's page view may have
		// been rebuilt.
		news = (MyWebView) ((ViewPager) activity.findViewById(R.id.detail_pager)).getChildAt(0).findViewById(R.id.news_detail_webview);
		shadowOf(news).getWebViewClient().shouldOverrideUrlLoading(news, "lien://volume:fiche/manga;104");
		waitFor(() -> current() instanceof Fragment_VolumeDetail && texts(current().getView()).contains("7,20 €"));
		activity.onBackPressed();
		settle();
		news = (MyWebView) ((ViewPager) activity.findViewById(R.id.detail_pager)).getChildAt(0).findViewById(R.id.news_detail_webview);
		shadowOf(news).getWebViewClient().shouldOverrideUrlLoading(news, "recherche://fiche/sabre");
		waitFor(() -> current() instanceof Fragment_TextSearchResult);
		assertTrue(texts(current().getView()).contains("Le Sabre du Vent"));
	}

	/** The text that the action bar's share item hands on. */
	private String shared() throws Exception {
		View chooser = find(activity.getWindow().getDecorView(), ActivityChooserView.class);
		Object model = ActivityChooserView.class.getMethod("getDataModel").invoke(chooser);
		Method intent = model.getClass().getMethod("getIntent");
		intent.setAccessible(true);
		return ((Intent) intent.invoke(model)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareItemsShareTheNewsOrVolumeShown() throws Exception {
		launch();
		ListView list = (ListView) activity.findViewById(R.id.news_list);
		waitFor(() -> list.getCount() > 1);
		list.performItemClick(null, 0, 0);
		settle();
		assertEquals("Le Sabre du Vent tome 4", shared());
		ViewPager pager = (ViewPager) activity.findViewById(R.id.detail_pager);
		pager.setCurrentItem(1);
		settle();
		// Swiping the pager changes the shared text to the news now shown, and opening a volume
		// changes it again, to the volume's title.
		assertEquals("Atelier des Chats adapté en anime", shared());
		MyWebView news = (MyWebView) pager.getChildAt(1).findViewById(R.id.news_detail_webview);
		shadowOf(news).getWebViewClient().shouldOverrideUrlLoading(news, "lien://volume:fiche/manga;104");
		waitFor(() -> current() instanceof Fragment_VolumeDetail && texts(current().getView()).contains("7,20 €"));
		assertEquals("Le Sabre du Vent #4", shared());
	}

	@Test
	public void aboutPartnersAndPreferences() throws Exception {
		launch();
		navigate(R.id.navigation_about);
		assertEquals("https://www.app-site.example/app/apropos.php", shadowOf((WebView) current().getView()).getLastLoadedUrl());
		navigate(R.id.navigation_partenaires);
		assertEquals("http://www.portal.example/app/partenaires.php", shadowOf((WebView) current().getView()).getLastLoadedUrl());

		// Adult covers follow the setting at once
		navigate(R.id.navigation_planning);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.bdd_pager);
		// The site dates volumes relative to today, so the page for the current Calendar month
		// holds rows.
		int month = Calendar.getInstance().get(Calendar.MONTH);
		waitFor(() -> texts(BrowseTest.page(pager, month).getView()).contains("Nuit Ecarlate #2"));
		AbsListView grid = (AbsListView) BrowseTest.page(pager, month).getView().findViewById(R.id.serie_volume_shgrid);
		// The stub site gives adult series an empty image name; with the setting off, the row's
		// cover is the adulte drawable.
		assertEquals(R.drawable.adulte, coverOf(grid, "Nuit Ecarlate #2"));

		navigate(R.id.navigation_preferences);
		Intent prefs = shadowOf(activity).getNextStartedActivity();
		assertEquals(Activity_Preferences.class.getName(), prefs.getComponent().getClassName());
		// Robolectric only records the started activity, so the preferences screen is built from
		// that intent by hand.
		PreferenceActivity preferences = Robolectric.buildActivity(Activity_Preferences.class, prefs).setup().get();
		((android.preference.CheckBoxPreference) preferences.findPreference("show_adult")).setChecked(true);
		settle();
		// The same grid is read again without a reload: once the looper settles, the checked
		// setting has reached the rows already shown, which now use the default image.
		assertEquals(R.drawable.images_defaut, coverOf(grid, "Nuit Ecarlate #2"));
		ListPreference univers = (ListPreference) preferences.findPreference("default_univers");
		assertEquals("Manga", univers.getEntries()[0]);
		// Value 2 selects the comics univers, as the relaunch with a plain intent shows.
		univers.setValue("2");

		controller.pause().stop().destroy();
		launch(new Intent(RuntimeEnvironment.getApplication(), Activity_Main.class));
		assertEquals("comics", activity.mCurrentUnivers);
	}

	/**
	 * Returns the resource id the matching row's cover drawable was made from, or 0 when no child
	 * row shows the title.
	 */
	private static int coverOf(AbsListView grid, String title) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (texts(grid.getChildAt(i)).contains(title)) {
				ImageView cover = (ImageView) grid.getChildAt(i).findViewById(R.id.item_planning_image);
				return shadowOf(cover.getDrawable()).getCreatedFromResId();
			}
		}
		return 0;
	}

	@Test
	public void backAsksToQuitThenForARatingUntilNever() throws Exception {
		// Four starts in turn, each asking to quit on back. Only the third start follows the
		// confirmed quit with a rating dialog, which is answered yes. The never-comment flag is
		// checked once all four starts are done.
		for (int start = 1; start <= 4; start++) {
			launch();
			activity.onBackPressed();
			AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Quitter l'application ?", String.valueOf(shadowOf(quit).getMessage()));
			quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			if (start == 3) {
				assertEquals("Soutenez nous", String.valueOf(shadowOf(latest).getTitle()));
				latest.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				settle();
			} else {
				// No further dialog appeared: the quit dialog is still the latest.
				assertEquals(quit, latest);
			}
			assertTrue(activity.isFinishing());
			controller.pause().stop().destroy();
		}
		assertTrue(Settings.getPref(activity).getBoolean(Settings.PROPERTY_NEVER_COMMENT, false));
	}

	@Test
	public void imageWorkerAndFileCache() throws Exception {
		launch();
		MyImageWorker worker = new MyImageWorker(activity, false);
		ImageView served = new ImageView(activity);
		// The site draws every cover at 60x80, so a 30x40 bitmap shows that the worker reduced it
		// to the size asked for.
		worker.loadImage("http://127.0.0.1:" + stubsite.StubSite.PORT + "/couvertures/1.png", served, 30, 40);
		// getCreatedFromResId is -1 for a drawable not made from a resource, which tells the
		// loaded bitmap apart from a placeholder.
		waitFor(() -> served.getDrawable() instanceof BitmapDrawable && shadowOf(served.getDrawable()).getCreatedFromResId() == -1);
		Bitmap cover = ((BitmapDrawable) served.getDrawable()).getBitmap();
		assertEquals(30, cover.getWidth());
		assertEquals(40, cover.getHeight());

		ImageView unreachable = new ImageView(activity);
		// Port 1 has no server, so the load fails and the images_defaut placeholder is set.
		worker.loadImage("http://127.0.0.1:1/couvertures/2.png", unreachable, 30, 40);
		settle();
		assertEquals(R.drawable.images_defaut, shadowOf(unreachable.getDrawable()).getCreatedFromResId());

		// The cached text must survive destroying the activity and launching again; a key never
		// added gives an empty string.
		activity.addFileToCache("clé", "texte gardé");
		controller.pause().stop().destroy();
		launch();
		assertEquals("texte gardé", activity.getFileFromCache("clé"));
		assertEquals("", activity.getFileFromCache("absente"));
	}
}
