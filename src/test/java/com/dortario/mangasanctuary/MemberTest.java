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
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dortario.mangasanctuary.data.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Calendar;

@Config(qualifiers = "h2000dp")
public class MemberTest extends AppTestBase {

	private String mSession;

	/** A member who logged in on an earlier start. */
	private void loggedIn(String pseudo, String password) throws Exception {
		JSONObject answer = new JSONObject(post(RuntimeEnvironment.getApplication().getString(R.string.login_request), "pseudo", pseudo,
				"password", password));
		mSession = answer.getString("id_session");
		User.setUser(RuntimeEnvironment.getApplication(), answer.getString("id_user"), pseudo, mSession);
	}

	/** The member's list on the site, as the app asks for it. */
	private String siteList(String univers, String userId, String type) throws Exception {
		return post(activity.getString(R.string.collection_request) + univers + "&user_id=" + userId + "&id_session=" + mSession + "&type=" + type);
	}

	private static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static void answer(int button) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle();
	}

	/** Taps the action icon of the row that shows the text and picks a popup entry. */
	private static void choose(AbsListView list, String text, int actionView, int menuItem) throws Exception {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				list.getChildAt(i).findViewById(actionView).performClick();
				PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
				popup.getMenu().performIdentifierAction(menuItem, 0);
				settle();
				return;
			}
		}
		fail("no row shows " + text + " in " + texts(list));
	}

	private AbsListView list() {
		return (AbsListView) current().getView().findViewById(R.id.serie_volume_shgrid);
	}

	private void waitForMessage(String text) throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message().equals(text));
	}

	@Test
	public void loginWithPasswordOrCardAndLogout() throws Exception {
		launch();
		navigate(R.id.navigation_connect);
		View login = activity.fragment_Login.getView();
		((EditText) login.findViewById(R.id.login_pseudo)).setText("Akira");
		((EditText) login.findViewById(R.id.login_password)).setText("faux");
		login.findViewById(R.id.login_button).performClick();
		waitFor(() -> login.findViewById(R.id.login_error).getVisibility() == View.VISIBLE);
		assertEquals("Pseudo ou mot de passe incorrect", ((TextView) login.findViewById(R.id.login_error)).getText().toString());
		((EditText) login.findViewById(R.id.login_password)).setText("sabre");
		login.findViewById(R.id.login_button).performClick();
		waitFor(() -> activity.isUserConnected());
		assertEquals("Akira", ((TextView) activity.findViewById(R.id.navigation_user_name)).getText().toString());
		String drawer = texts(activity.findViewById(R.id.navigation_news).getRootView());
		assertTrue(drawer, drawer.contains("Ma collection") && drawer.contains("Volumes manquants") && !drawer.contains("Connexion"));

		navigate(R.id.navigation_disconnect);
		assertEquals("Souhaitez-vous vraiment vous déconnecter ?", message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(activity.isUserConnected());
		assertEquals("", User.getUser(activity).mUserId);
		assertFalse(texts(activity.findViewById(R.id.navigation_news).getRootView()).contains("Ma collection"));

		// With the member card
		Intent card = SearchAndScreensTest.scan(activity, "MEMBRE0001");
		navigate(R.id.navigation_connect);
		activity.fragment_Login.getView().findViewById(R.id.login_scan).performClick();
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
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof Fragment_Signin) signin = (Fragment_Signin) f;
		}
		View form = signin.getView();
		((EditText) form.findViewById(R.id.signin_pseudo)).setText("akira");
		((EditText) form.findViewById(R.id.signin_email)).setText("autre@site.test");
		((EditText) form.findViewById(R.id.signin_password)).setText("mdp");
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
		int month = Calendar.getInstance().get(Calendar.MONTH);
		waitFor(() -> texts(BrowseTest.page(pager, month).getView()).contains("Le Sabre du Vent #4"));
		AbsListView grid = (AbsListView) BrowseTest.page(pager, month).getView().findViewById(R.id.serie_volume_shgrid);
		choose(grid, "Le Sabre du Vent #4", R.id.item_planning_iv_action, R.id.action_add_collection);
		assertTrue(message().startsWith("Vous devez être connecter"));

		loggedIn("Hana", "chats");
		controller.pause().stop().destroy();
		launch();
		navigate(R.id.navigation_planning);
		ViewPager memberPager = (ViewPager) activity.findViewById(R.id.bdd_pager);
		waitFor(() -> texts(BrowseTest.page(memberPager, month).getView()).contains("Le Sabre du Vent #4"));
		AbsListView memberGrid = (AbsListView) BrowseTest.page(memberPager, month).getView().findViewById(R.id.serie_volume_shgrid);
		choose(memberGrid, "Le Sabre du Vent #4", R.id.item_planning_iv_action, R.id.action_add_collection);
		waitForMessage("Le volume a été ajouté à votre collection");
		assertTrue(siteList("manga", "2", "collection").contains("\"id_volume\":104"));

		memberPager.setCurrentItem(month == 11 ? month - 1 : month + 1);
		int other = memberPager.getCurrentItem();
		String coming = month == 11 ? "Le Sabre du Vent #3" : "Le Sabre du Vent #5";
		waitFor(() -> texts(BrowseTest.page(memberPager, other).getView()).contains(coming));
		choose((AbsListView) BrowseTest.page(memberPager, other).getView().findViewById(R.id.serie_volume_shgrid), coming,
				R.id.item_planning_iv_action, R.id.action_add_shopping);
		waitForMessage("Le volume a été ajouté à votre liste d'achat");
		assertTrue(siteList("manga", "2", "shopping").contains("Le Sabre du Vent #" + (month == 11 ? 3 : 5)));
	}
}
