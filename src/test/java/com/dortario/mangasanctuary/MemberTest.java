/*
 * Robolectric tests drive the member features of the app against the stub site: password, card and
 * sign-up login, logout, and adding and removing volumes from the collection and shopping list on
 * every screen that offers it. They also cover list filtering, the list/grid switch and posting
 * comments. Helpers log in by posting straight to the site and storing the session in User, so the
 * next launch starts connected. siteList reads the member's lists back from the site, so each test
 * checks that the app's requests reached it. The popup and dialog helpers (choose, answer, check,
 * writeComment) each end with settle, so the work they start has run before the next assert.
 */
package com.dortario.mangasanctuary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ActionMenuView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dortario.mangasanctuary.data.Settings;
import com.dortario.mangasanctuary.data.User;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Calendar;

/**
 * A very tall screen, so lists lay out more rows as child views; choose, check and stateIcons only
 * search rows that exist as children.
 */
@Config(qualifiers = "h2000dp")
public class MemberTest extends AppTestBase {

	/**
	 * Session id from the last loggedIn call; siteList and the direct posts send it, so it stays
	 * null until a test logs in.
	 */
	private String mSession;

	/** A member who logged in on an earlier start. */
	private void loggedIn(String pseudo, String password) throws Exception {
		// Logs in through the site's own login request; org.json's getString throws if the answer
		// lacks id_session, so a refused login fails the test here.
		JSONObject answer = new JSONObject(post(RuntimeEnvironment.getApplication().getString(R.string.login_request), "pseudo", pseudo,
				"password", password));
		mSession = answer.getString("id_session");
		// Saving the member through User means only a later launch sees them connected, which is
		// why tests call this before launch or destroy and relaunch after it.
		User.setUser(RuntimeEnvironment.getApplication(), answer.getString("id_user"), pseudo, mSession);
	}

	/** The member's list on the site, as the app asks for it. */
	private String siteList(String univers, String userId, String type) throws Exception {
		// The universe is appended right after collection_request, e.g. siteList("manga", "2",
		// "collection") adds manga&user_id=2&id_session=<session>&type=collection; it needs both
		// loggedIn (for mSession) and a launched activity.
		return post(activity.getString(R.string.collection_request) + univers + "&user_id=" + userId + "&id_session=" + mSession + "&type=" + type);
	}

	private static String message() {
		// String.valueOf turns a missing message into "null", so callers compare against text
		// instead of failing on a null.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static void answer(int button) throws Exception {
		// Clicks a button of the most recently shown dialog, then settles so the work behind that
		// button runs before the caller checks results.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle();
	}

	/** Taps the action icon of the row that shows the text and picks a popup entry. */
	private static void choose(AbsListView list, String text, int actionView, int menuItem) throws Exception {
		// Only rows laid out as children are searched; a row scrolled out of view is reported by
		// fail with the texts that were found.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				list.getChildAt(i).findViewById(actionView).performClick();
				// The tap on the action icon opens a popup; performIdentifierAction with flags 0
				// runs the chosen item's handler as if the user had picked it.
				PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
				popup.getMenu().performIdentifierAction(menuItem, 0);
				settle();
				return;
			}
		}
		fail("no row shows " + text + " in " + texts(list));
	}

	/**
	 * The list and grid modes both use this id, so the same lookup works whichever mode the screen
	 * is in.
	 */
	private AbsListView list() {
		return (AbsListView) current().getView().findViewById(R.id.serie_volume_shgrid);
	}

	private void waitForMessage(String text) throws Exception {
		// Dialogs stay "latest" until a newer one appears, so waiting for the exact text tells the
		// new message apart from one left over from an earlier step.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message().equals(text));
	}

	@Test
	public void loginWithPasswordOrCardAndLogout() throws Exception {
		launch();
		navigate(R.id.navigation_connect);
		View login = activity.fragment_Login.getView();
		((EditText) login.findViewById(R.id.login_pseudo)).setText("Akira");
		((EditText) login.findViewById(R.id.login_password)).setText("faux");
		// A wrong password must first show the error text while the member stays disconnected.
		login.findViewById(R.id.login_button).performClick();
		waitFor(() -> login.findViewById(R.id.login_error).getVisibility() == View.VISIBLE);
		assertEquals("Pseudo ou mot de passe incorrect", ((TextView) login.findViewById(R.id.login_error)).getText().toString());
		((EditText) login.findViewById(R.id.login_password)).setText("sabre");
		login.findViewById(R.id.login_button).performClick();
		waitFor(() -> activity.isUserConnected());
		assertEquals("Akira", ((TextView) activity.findViewById(R.id.navigation_user_name)).getText().toString());
		String drawer = texts(activity.findViewById(R.id.navigation_news).getRootView());
		// After login the drawer offers member entries and no longer offers the login entry.
		assertTrue(drawer, drawer.contains("Ma collection") && drawer.contains("Volumes manquants") && !drawer.contains("Connexion"));

		navigate(R.id.navigation_disconnect);
		assertEquals("Souhaitez-vous vraiment vous déconnecter ?", message());
		// Confirming the logout clears the stored user, leaving an empty user id.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(activity.isUserConnected());
		assertEquals("", User.getUser(activity).mUserId);
		assertFalse(texts(activity.findViewById(R.id.navigation_news).getRootView()).contains("Ma collection"));

		// With the member card
		Intent card = SearchAndScreensTest.scan(activity, "MEMBRE0001");
		navigate(R.id.navigation_connect);
		activity.fragment_Login.getView().findViewById(R.id.login_scan).performClick();
		// The scan button starts an activity for a result; the card intent is fed back as its OK
		// result, as if the scanner had read the card.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, card);
		waitFor(() -> activity.isUserConnected());
		assertEquals("Akira", User.getUser(activity).mUserName);
	}

	@Test
	public void signUpCreatesMemberAndRefusesTakenPseudo() throws Exception {
		launch();
		navigate(R.id.navigation_connect);
		activity.fragment_Login.getView().findViewById(R.id.login_signin).performClick();
		settle();
		Fragment_Signin signin = null;
		// Looks up the sign-up screen by type among the manager's fragments; if none is found,
		// signin stays null and the next line throws.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof Fragment_Signin) signin = (Fragment_Signin) f;
		}
		View form = signin.getView();
		((EditText) form.findViewById(R.id.signin_pseudo)).setText("akira");
		((EditText) form.findViewById(R.id.signin_email)).setText("autre@site.test");
		((EditText) form.findViewById(R.id.signin_password)).setText("mdp");
		// The lower-case form of an existing member's pseudo is refused, so the test then retries
		// with a new pseudo.
		form.findViewById(R.id.signin_button).performClick();
		waitFor(() -> form.findViewById(R.id.signin_error).getVisibility() == View.VISIBLE);
		assertEquals("Ce pseudo est déjà pris", ((TextView) form.findViewById(R.id.signin_error)).getText().toString());
		((EditText) form.findViewById(R.id.signin_pseudo)).setText("Kenta");
		form.findViewById(R.id.signin_button).performClick();
		waitFor(() -> activity.isUserConnected());
		assertEquals("Kenta", ((TextView) activity.findViewById(R.id.navigation_user_name)).getText().toString());
		assertTrue(message().startsWith("Vous étes maintenant enregistré"));
	}

	@Test
	public void planningAddsToCollectionAndShoppingAndAsksToLogIn() throws Exception {
		launch();
		navigate(R.id.navigation_planning);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.bdd_pager);
		// The planning pager is indexed by month (0 to 11), so the current month's page holds this
		// month's releases.
		int month = Calendar.getInstance().get(Calendar.MONTH);
		waitFor(() -> texts(BrowseTest.page(pager, month).getView()).contains("Le Sabre du Vent #4"));
		AbsListView grid = (AbsListView) BrowseTest.page(pager, month).getView().findViewById(R.id.serie_volume_shgrid);
		// Nobody is logged in yet, so adding only produces the request to log in.
		choose(grid, "Le Sabre du Vent #4", R.id.item_planning_iv_action, R.id.action_add_collection);
		assertTrue(message().startsWith("Vous devez être connecter"));

		loggedIn("Hana", "chats");
		// The activity is rebuilt so that the new launch reads the member stored by loggedIn.
		controller.pause().stop().destroy();
		launch();
		navigate(R.id.navigation_planning);
		ViewPager memberPager = (ViewPager) activity.findViewById(R.id.bdd_pager);
		waitFor(() -> texts(BrowseTest.page(memberPager, month).getView()).contains("Le Sabre du Vent #4"));
		AbsListView memberGrid = (AbsListView) BrowseTest.page(memberPager, month).getView().findViewById(R.id.serie_volume_shgrid);
		choose(memberGrid, "Le Sabre du Vent #4", R.id.item_planning_iv_action, R.id.action_add_collection);
		waitForMessage("Le volume a été ajouté à votre collection");
		// Hana is member 2 on the site; volume 104 must now be in her collection there.
		assertTrue(siteList("manga", "2", "collection").contains("\"id_volume\":104"));

		// Moves to the next month, or to the previous one in December (11), where no later page
		// exists; e.g. month 3 opens page 4 and expects #5, month 11 opens page 10 and expects #3.
		memberPager.setCurrentItem(month == 11 ? month - 1 : month + 1);
		// The page actually shown is read back from the pager rather than recomputed.
		int other = memberPager.getCurrentItem();
		String coming = month == 11 ? "Le Sabre du Vent #3" : "Le Sabre du Vent #5";
		waitFor(() -> texts(BrowseTest.page(memberPager, other).getView()).contains(coming));
		choose((AbsListView) BrowseTest.page(memberPager, other).getView().findViewById(R.id.serie_volume_shgrid), coming,
				R.id.item_planning_iv_action, R.id.action_add_shopping);
		waitForMessage("Le volume a été ajouté à votre liste d'achat");
		assertTrue(siteList("manga", "2", "shopping").contains("Le Sabre du Vent #" + (month == 11 ? 3 : 5)));
	}

	/**
	 * Finds a volume by id in the edition list of the open series, with a linear search; an absent
	 * id fails the test with an AssertionError.
	 */
	private static com.dortario.mangasanctuary.data.Volume volume(AbstractFragment_SerieDetail detail, int id) {
		for (com.dortario.mangasanctuary.data.Volume v : detail.mSerie.mEditionList) {
			if (v.mId == id) return v;
		}
		throw new AssertionError("no volume " + id);
	}

	/** Picks the volumes at these positions in the checklist dialog, then OK. */
	private static void check(int... positions) throws Exception {
		// Each click on a row toggles that entry of the checklist; the position also serves as the
		// item id, and only laid-out rows can be clicked.
		AlertDialog checklist = ShadowAlertDialog.getLatestAlertDialog();
		for (int position : positions) {
			checklist.getListView().performItemClick(checklist.getListView().getChildAt(position), position, position);
		}
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Counts the laid-out edition rows whose state icon is a bitmap made from the given drawable;
	 * rows with no icon, no bitmap or another resource are not counted.
	 */
	private int stateIcons(int drawable) {
		AbsListView grid = (AbsListView) current().getView().findViewById(R.id.serie_detail_editions_grid);
		int count = 0;
		for (int i = 0; i < grid.getChildCount(); i++) {
			ImageView state = (ImageView) grid.getChildAt(i).findViewById(R.id.item_edition_iv_state);
			if (state != null && state.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
					&& ((android.graphics.drawable.BitmapDrawable) state.getDrawable()).getBitmap() != null
					&& shadowOf(state.getDrawable()).getCreatedFromResId() == drawable) count++;
		}
		return count;
	}

	@Test
	public void seriesDetailAddsOneOrSeveralVolumes() throws Exception {
		loggedIn("Hana", "chats");
		launch();
		com.dortario.mangasanctuary.data.Serie serie = new com.dortario.mangasanctuary.data.Serie();
		serie.mId = 1;
		// Opens series 1 in its database view; the series is loaded from the site by id.
		activity.openSerieDetail(serie, AbstractFragment_SerieDetail.VIEW_TYPE_DETAIL_BDD);
		waitFor(() -> texts(current().getView()).contains("Editions (2)"));
		((android.widget.TabHost) current().getView().findViewById(R.id.serie_detail_tabhost)).setCurrentTab(1);
		settle();
		AbstractFragment_SerieDetail detail = (AbstractFragment_SerieDetail) current();
		// Before any change, none of this member's editions show as owned.
		assertEquals(0, stateIcons(R.drawable.ic_yes_collection_small));

		detail.getPopupMenu(detail.getView(), volume(detail, 101)).getMenu().performIdentifierAction(R.id.action_add_collection, 0);
		waitForMessage("Le volume a été ajouté à votre collection");
		// The icon changes only once the detail is refreshed, hence the wait and not a direct
		// check.
		waitFor(() -> stateIcons(R.drawable.ic_yes_collection_small) == 1);
		detail = (AbstractFragment_SerieDetail) current();
		detail.getPopupMenu(detail.getView(), volume(detail, 105)).getMenu().performIdentifierAction(R.id.action_add_shopping, 0);
		waitForMessage("Le volume a été ajouté à votre liste d'achat");
		waitFor(() -> stateIcons(R.drawable.ic_yes_shopping_small) == 1);

		// Released volumes of the edition not yet owned: 102, 103, 104; a touch on its header opens the popup
		View grid = current().getView().findViewById(R.id.serie_detail_editions_grid);
		// The touch goes to the horizontal centre of the grid, 10 pixels below its top, where the
		// edition header lies.
		int[] at = new int[2];
		grid.getLocationInWindow(at);
		// The activity gets window focus before the synthetic touches are dispatched.
		controller.windowFocusChanged(true);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// A down followed by an up at the same point, both with zero times and no meta state,
			// makes one tap.
			activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + grid.getWidth() / 2, at[1] + 10, 0));
		}
		settle();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_add_collection, 0);
		// Positions 0 and 2 of the offered 102, 103 and 104 select 102 and 104; with 101 from
		// before, three volumes then show as owned and 103 does not.
		check(0, 2);
		waitForMessage("Les volumes ont été ajoutés à votre collection");
		waitFor(() -> stateIcons(R.drawable.ic_yes_collection_small) == 3);
		String owned = siteList("manga", "2", "collection");
		assertTrue(owned, owned.contains("\"id_volume\":102") && owned.contains("\"id_volume\":104") && !owned.contains("\"id_volume\":103"));

		// Site down: no success is reported
		site.stop();
		// Dialogs shown before this point are skipped, so only those caused by the attempt made
		// while the site is down are checked.
		int shown = ShadowDialog.getShownDialogs().size();
		detail = (AbstractFragment_SerieDetail) current();
		detail.getPopupMenu(detail.getView(), volume(detail, 103)).getMenu().performIdentifierAction(R.id.action_add_collection, 0);
		// Several settle rounds let the failed request finish before the dialogs are checked.
		for (int i = 0; i < 5; i++) settle();
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
			assertFalse(dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains("ajouté"));
		}
		// A new stub site is started for the rest of the test, and the field keeps it.
		site = stubsite.StubSite.start();

		// Left while an addition runs: the closed screen loads nothing more
		detail = (AbstractFragment_SerieDetail) current();
		detail.getPopupMenu(detail.getView(), volume(detail, 103)).getMenu().performIdentifierAction(R.id.action_add_collection, 0);
		// Leaving the screen right after starting an addition; the later rounds must end back on
		// the news list.
		activity.getSupportFragmentManager().popBackStackImmediate();
		for (int i = 0; i < 3; i++) settle();
		assertTrue(current() instanceof Fragment_NewsList);
	}

	@Test
	public void volumeDetailIconsAddAndRemoveAfterConfirmation() throws Exception {
		// Akira is member 1 on the site.
		loggedIn("Akira", "sabre");
		launch();
		com.dortario.mangasanctuary.data.Volume volume = new com.dortario.mangasanctuary.data.Volume();
		volume.mId = 103;
		activity.openVolumeDetail(volume);
		// The price appears only after the volume has loaded.
		waitFor(() -> texts(current().getView()).contains("6,90 €"));
		ImageView coll = (ImageView) current().getView().findViewById(R.id.volume_detail_image_coll);
		ImageView shop = (ImageView) current().getView().findViewById(R.id.volume_detail_image_shop);
		assertEquals(R.drawable.ic_no_shopping_big, shadowOf(shop.getDrawable()).getCreatedFromResId());
		shop.performClick();
		waitForMessage("Le volume a été ajouté à votre liste d'achat");
		assertEquals(R.drawable.ic_yes_shopping_big, shadowOf(shop.getDrawable()).getCreatedFromResId());
		// A second tap on a filled icon asks for confirmation instead of removing at once.
		shop.performClick();
		assertEquals("Confirmez-vous la suppression ?", message());
		answer(DialogInterface.BUTTON_POSITIVE);
		waitForMessage("Le volume a été supprimé de votre liste d'achat");
		assertEquals(R.drawable.ic_no_shopping_big, shadowOf(shop.getDrawable()).getCreatedFromResId());

		coll.performClick();
		waitForMessage("Le volume a été ajouté à votre collection");
		assertEquals(R.drawable.ic_yes_collection_big, shadowOf(coll.getDrawable()).getCreatedFromResId());
		// Once the volume is in the collection, the shopping icon is hidden.
		assertEquals(View.GONE, shop.getVisibility());
		assertTrue(siteList("manga", "1", "collection").contains("\"id_volume\":103"));
		coll.performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitForMessage("Le volume a été supprimé de votre collection");
		assertFalse(siteList("manga", "1", "collection").contains("\"id_volume\":103"));

		// Left while an addition runs: the closed screen is left alone
		coll.performClick();
		activity.getSupportFragmentManager().popBackStackImmediate();
		for (int i = 0; i < 3; i++) settle();
		assertTrue(current() instanceof Fragment_NewsList);
	}

	@Test
	public void collectionOpensSeriesAndRemovesVolumes() throws Exception {
		post(RuntimeEnvironment.getApplication().getString(R.string.login_request), "pseudo", "Akira", "password", "sabre");
		loggedIn("Akira", "sabre");
		// Fills the collection directly through the site with a multi-add, passing the ids
		// separated by semicolons.
		post(RuntimeEnvironment.getApplication().getString(R.string.collection_request) + "manga&user_id=1&id_session=" + mSession
				+ "&type=collection&action=multi_add", "volumes", "103;104");
		launch();
		navigate(R.id.navigation_my_collection);
		waitFor(() -> texts(list()).contains("Le Sabre du Vent"));
		clickRow(list(), "Le Sabre du Vent");
		assertTrue(current() instanceof Fragment_SerieDetailForCollection);
		AbstractFragment_SerieDetail detail = (AbstractFragment_SerieDetail) current();
		// The collection's series view opens with four volumes in this edition list.
		assertEquals(4, detail.mSerie.mEditionList.size());

		detail.getPopupMenu(detail.getView(), volume(detail, 101)).getMenu().performIdentifierAction(R.id.action_remove_collection, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		waitForMessage("Le volume a été supprimé de votre collection");
		// The removal takes the volume out of the open list right away, going from 4 to 3.
		assertEquals(3, detail.mSerie.mEditionList.size());

		// The header popup works on the whole edition of volume 104; checking positions 0 and 1
		// removes two volumes, and the site keeps 104 but loses 102, leaving one on screen.
		detail.getHeaderPopupMenu(detail.getView(), volume(detail, 104).mEditor).getMenu().performIdentifierAction(R.id.action_remove_collection, 0);
		check(0, 1);
		waitForMessage("Les volumes ont été supprimés de votre collection");
		assertEquals(1, detail.mSerie.mEditionList.size());
		String owned = siteList("manga", "1", "collection");
		assertTrue(owned, owned.contains("\"id_volume\":104") && !owned.contains("\"id_volume\":102"));
	}

	@Test
	public void shoppingListMovesToCollectionAndRemovesAfterYes() throws Exception {
		loggedIn("Akira", "sabre");
		// Puts volume 103 on the shopping list through the site, so the screen starts with #3 and
		// #5.
		post(RuntimeEnvironment.getApplication().getString(R.string.collection_request) + "manga&user_id=1&id_session=" + mSession
				+ "&type=shopping&action=add&id_volume=103");
		launch();
		navigate(R.id.navigation_shopping);
		waitFor(() -> texts(list()).contains("Le Sabre du Vent #3") && texts(list()).contains("Le Sabre du Vent #5"));
		choose(list(), "Le Sabre du Vent #3", R.id.item_planning_iv_action, R.id.action_add_collection);
		waitForMessage("Le volume a été ajouté à votre collection");
		// A volume moved into the collection leaves the shopping list.
		assertFalse(texts(list()).contains("Le Sabre du Vent #3"));
		choose(list(), "Le Sabre du Vent #5", R.id.item_planning_iv_action, R.id.action_remove_shopping);
		assertEquals("Confirmez-vous la suppression ?", message());
		answer(DialogInterface.BUTTON_POSITIVE);
		waitForMessage("Le volume a été supprimé de votre liste d'achat");
		assertFalse(texts(list()).contains("Le Sabre du Vent #5"));
		// After both changes the site answers an empty JSON array for the shopping list.
		assertEquals("[]", siteList("manga", "1", "shopping"));
	}

	@Test
	public void missingVolumesGoToShoppingOrCollection() throws Exception {
		loggedIn("Akira", "sabre");
		launch();
		navigate(R.id.navigation_missing);
		waitFor(() -> texts(list()).contains("Vol. 3") && texts(list()).contains("Vol. 4"));
		// The missing list does not offer Vol. 5.
		assertFalse(texts(list()).contains("Vol. 5"));
		choose(list(), "Vol. 3", R.id.item_planning_iv_action, R.id.action_add_shopping);
		waitForMessage("Le volume a été ajouté à votre liste d'achat");
		choose(list(), "Vol. 4", R.id.item_planning_iv_action, R.id.action_add_collection);
		waitForMessage("Le volume a été ajouté à votre collection");
		// A missing volume added to the collection drops out of the missing list.
		assertFalse(texts(list()).contains("Vol. 4"));
		assertTrue(siteList("manga", "1", "shopping").contains("Le Sabre du Vent #3"));
	}

	@Test
	public void memberListsFilterFromThreeLetters() throws Exception {
		loggedIn("Akira", "sabre");
		String lists = RuntimeEnvironment.getApplication().getString(R.string.collection_request) + "manga&user_id=1&id_session=" + mSession;
		// Adds one entry to the collection and one to the shopping list, so those screens also
		// have more than one row to filter.
		post(lists + "&type=collection&action=add&id_volume=302");
		post(lists + "&type=shopping&action=add&id_volume=303");
		launch();
		for (int screen : new int[] { R.id.navigation_my_collection, R.id.navigation_shopping, R.id.navigation_missing, R.id.navigation_my_planning }) {
			navigate(screen);
			AbstractFragment_GridOrListView page = (AbstractFragment_GridOrListView) current();
			// Waits until both the rows and the search view exist before typing.
			waitFor(() -> page.mObjectList.size() > 1 && page.mSearchView != null);
			int all = page.mObjectList.size();
			// Typing three letters without submitting must already narrow the list, still keep
			// some rows and hide the Sabre rows.
			page.mSearchView.setQuery("cha", false);
			waitFor(() -> page.mObjectList.size() < all);
			settle();
			assertTrue(page.mObjectList.size() > 0);
			assertFalse(texts(list()), texts(list()).contains("Sabre"));
			// Clearing the query brings back every row seen before.
			page.mSearchView.setQuery("", false);
			waitFor(() -> page.mObjectList.size() == all);
		}
	}

	@Test
	public void memberListPicksGridFromItsMenu() throws Exception {
		loggedIn("Akira", "sabre");
		// List mode is stored before launch, so the shopping screen first opens as a sticky-header
		// list.
		Settings.setModeIsList(RuntimeEnvironment.getApplication());
		launch();
		navigate(R.id.navigation_shopping);
		assertTrue(list() instanceof StickyListHeadersListView);
		ActionMenuView bar = (ActionMenuView) find(activity.getWindow().getDecorView(), ActionMenuView.class);
		// Picking the grid entry in the action bar must store grid mode and rebuild the same
		// screen as a sticky-header grid.
		bar.getMenu().performIdentifierAction(R.id.menu_view_grid, 0);
		settle();
		assertEquals(Settings.GRID_MODE, Settings.isListMode(activity));
		assertTrue(current() instanceof Fragment_Shopping);
		assertTrue(list() instanceof StickyGridHeadersGridView);
	}

	@Test
	public void myPlanningListsComingVolumesAndAddsToShopping() throws Exception {
		loggedIn("Hana", "chats");
		launch();
		navigate(R.id.navigation_my_planning);
		waitFor(() -> texts(list()).contains("Atelier des Chats #3"));
		// Only coming volumes are listed, so #1 is absent.
		assertFalse(texts(list()).contains("Atelier des Chats #1"));
		choose(list(), "Atelier des Chats #3", R.id.item_planning_iv_action, R.id.action_add_shopping);
		waitForMessage("Le volume a été ajouté à votre liste d'achat");
		assertTrue(siteList("manga", "2", "shopping").contains("Atelier des Chats #3"));
	}

	/** Types a comment (and a rating) in the dialog that the app opened, then OK. */
	private static void writeComment(String text, int rating) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View form = shadowOf(dialog).getView();
		// The dialog view is either a bare EditText or a form holding editText1 and ratingBar1; a
		// negative rating leaves the rating bar untouched.
		EditText input = form instanceof EditText ? (EditText) form : (EditText) form.findViewById(R.id.editText1);
		input.setText(text);
		if (rating >= 0) ((android.widget.RatingBar) form.findViewById(R.id.ratingBar1)).setProgress(rating);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void commentsOnNewsSeriesAndVolumes() throws Exception {
		launch();
		AbsListView news = (AbsListView) activity.findViewById(R.id.news_list);
		waitFor(() -> news.getCount() > 1);
		// Opens the first news item; its detail is page 0 of the detail pager.
		news.performItemClick(null, 0, 0);
		settle();
		View page = ((ViewPager) activity.findViewById(R.id.detail_pager)).getChildAt(0);
		page.findViewById(R.id.news_detail_add_comment).performClick();
		assertTrue(message().startsWith("Vous devez être connecter"));
		// Without a member, adding a comment asks to log in, and the test declines.
		answer(DialogInterface.BUTTON_NEGATIVE);

		loggedIn("Hana", "chats");
		// Twenty comments by member 2 on news 1 are posted straight to the site, so the count and
		// the paging of comments can be checked.
		for (int i = 0; i < 20; i++) {
			post(activity.getString(R.string.add_comment_request_news), "user_id", "2", "news_id", "1", "commentaire", "Avis " + i);
		}
		controller.pause().stop().destroy();
		launch();
		AbsListView memberNews = (AbsListView) activity.findViewById(R.id.news_list);
		waitFor(() -> memberNews.getCount() > 1);
		memberNews.performItemClick(null, 0, 0);
		settle();
		View memberPage = ((ViewPager) activity.findViewById(R.id.detail_pager)).getChildAt(0);
		memberPage.findViewById(R.id.news_detail_add_comment).performClick();
		writeComment("Bravo pour la news", -1);
		waitForMessage("Votre commentaire a bien été ajouté");
		// 23 counts the twenty posted, the one just written and two already on the news.
		assertTrue(texts(memberPage).contains("Commentaires (23)"));
		assertTrue(html(memberPage.findViewById(R.id.news_comments_webview)).contains("Bravo pour la news"));

		// From the comments screen
		memberPage.findViewById(R.id.bt_more_comments).performClick();
		settle();
		waitFor(() -> html(current().getView().findViewById(R.id.news_comments_webview)).contains("Bravo pour la news"));
		current().getView().findViewById(R.id.news_detail_add_comment).performClick();
		writeComment("Encore un avis", -1);
		waitFor(() -> html(current().getView().findViewById(R.id.news_comments_webview)).contains("Encore un avis"));
		// All 24 stay on the screen, down to the oldest
		assertEquals(24, ((Fragment_MoreComment_News) current()).getCommentList().size());
		assertTrue(html(current().getView().findViewById(R.id.news_comments_webview)).contains("Vivement."));

		// A review with a rating on a series, then on a volume
		com.dortario.mangasanctuary.data.Serie serie = new com.dortario.mangasanctuary.data.Serie();
		serie.mId = 1;
		activity.openSerieDetail(serie, AbstractFragment_SerieDetail.VIEW_TYPE_DETAIL_BDD);
		waitFor(() -> texts(current().getView()).contains("Avis (1)"));
		current().getView().findViewById(R.id.serie_detail_add_comment).performClick();
		// A rating of 8 on the bar is shown back as the member's mark "8,0".
		writeComment("Ma série préférée", 8);
		waitForMessage("Votre commentaire a bien été ajouté");
		assertTrue(texts(current().getView()).contains("Avis (2)"));
		assertEquals("8,0", ((TextView) current().getView().findViewById(R.id.tv_note_user)).getText().toString());

		com.dortario.mangasanctuary.data.Volume volume = new com.dortario.mangasanctuary.data.Volume();
		// Volume 104 starts with no reviews, so a single one is counted as "Avis (1)".
		volume.mId = 104;
		activity.openVolumeDetail(volume);
		waitFor(() -> texts(current().getView()).contains("Avis (0)"));
		current().getView().findViewById(R.id.volume_detail_add_comment).performClick();
		writeComment("Tome réussi", 6);
		waitForMessage("Votre commentaire a bien été ajouté");
		assertTrue(texts(current().getView()).contains("Avis (1)"));
		assertTrue(html(current().getView().findViewById(R.id.volumes_comments_webview)).contains("Tome réussi"));
	}
}
