package com.dortario.mangasanctuary;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import android.webkit.WebView;

import com.dortario.mangasanctuary.data.Settings;
import com.dortario.utillib.RequestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import java.util.concurrent.Callable;

import stubsite.StubSite;

/**
 * Starts the stub site for each test and drives Activity_Main as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected StubSite site;
	protected ActivityController<Activity_Main> controller;
	protected Activity_Main activity;

	@Before
	public void startSite() throws Exception {
		site = StubSite.start();
	}

	@After
	public void stopSite() {
		site.stop();
	}

	/** A returning user: the default univers was already asked. */
	protected Activity_Main launch() throws Exception {
		Settings.getPrefEditor(RuntimeEnvironment.getApplication()).putBoolean("default_univ_asked", true)
				.putBoolean(Settings.PROPERTY_FIRST_LAUNCH, false).commit();
		return launch(new Intent(RuntimeEnvironment.getApplication(), Activity_Main.class));
	}

	protected Activity_Main launch(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(Activity_Main.class, intent).setup();
		activity = controller.get();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("news_list") != null);
		return activity;
	}

	/** Sends a request to the stub site, as the app does. */
	protected static String post(String url, String... fields) throws Exception {
		RequestManager.Request request = new RequestManager.Request(url, "", false);
		for (int i = 0; i < fields.length; i += 2) request.setPostContent(fields[i], fields[i + 1]);
		return request.launchHTTP(false);
	}

	/** Taps the row of a list or grid that shows the text. */
	protected static void clickRow(AbsListView list, String text) throws Exception {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (texts(row).contains(text)) {
				list.performItemClick(row, list.getPositionForView(row), 0);
				settle();
				return;
			}
		}
		fail("no row shows " + text + " in " + texts(list));
	}

	/** The HTML last loaded into a web view. */
	protected static String html(View webView) {
		ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) webView).getLastLoadDataWithBaseURL();
		return data == null ? "" : data.data;
	}

	/** Runs the main looper and lets background work finish until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) return;
			Thread.sleep(50);
		}
		fail("condition not reached");
	}

	/** Lets the screens settle: background requests answered and the main looper idle. */
	protected static void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	protected Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
	}

	protected void navigate(int id) throws Exception {
		activity.onNavigationClick(activity.findViewById(id));
		settle();
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The first view of the type under a view. */
	protected static View find(View view, Class<?> type) {
		if (type.isInstance(view)) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** All visible texts under a view, joined by " | ". */
	protected static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view == null || view.getVisibility() == View.GONE) return;
		if (view instanceof TextView) {
			sb.append(((TextView) view).getText()).append(" | ");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
		}
	}
}
