/*
 * Runs the app once against the stub site to see its first screen. After setup it alternates a 100
 * ms sleep with draining the main looper thirty times, about three seconds, so background requests
 * can answer. It then prints the action bar title, any open dialog, the menu and the news rows,
 * and draws the window into a PNG. The stub site is stopped in finally, even when a step fails.
 */
package com.dortario.mangasanctuary;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import stubsite.StubSite;

/**
 * The start command (see README): starts the stub site, launches Activity_Main in Robolectric,
 * lets its first screen load, prints what it shows and saves a picture to target/first-screen.png.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StubSite site = StubSite.start();
		try {
			ActivityController<Activity_Main> controller = Robolectric.buildActivity(Activity_Main.class).setup();
			Activity_Main activity = controller.get();
			// Sleeping lets background threads receive the site's answers; idling then runs what
			// they posted to the main thread.
			for (int i = 0; i < 30; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("Barre d'action : " + activity.getSupportActionBar().getTitle());
			// A dialog showing at this point is taken to be the default univers choice.
			if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
				System.out.println("Dialogue : univers par défaut (Manga, BD, Comics, Ciné/Série)");
			}
			System.out.println("Menu :");
			// The menu is printed from the parent of the news entry, so every entry beside it is
			// listed.
			printTexts((View) activity.findViewById(R.id.navigation_news).getParent(), "  ");
			AbsListView list = (AbsListView) activity.findViewById(R.id.news_list);
			// A missing list counts as 0 rows. Only rows currently laid out are printed, which can
			// be fewer than getCount.
			System.out.println("Liste des news (" + (list == null ? 0 : list.getCount()) + " lignes) :");
			for (int i = 0; list != null && i < list.getChildCount(); i++) {
				printTexts(list.getChildAt(i), "  ");
			}
			View root = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size; native graphics mode makes draw
			// produce real pixels.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Image : target/first-screen.png");
		} finally {
			site.stop();
		}
	}

	private static void printTexts(View view, String indent) {
		// A hidden or gone view is skipped together with all of its children.
		if (view == null || view.getVisibility() != View.VISIBLE) return;
		// A text view with empty text prints nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i), indent);
		}
	}
}
