/*
 * Callbacks that hosted fragments use to reach their activity. They cover the action bar and
 * navigation pane, progress indicators and messages, the text cache, login and sign-up, comments,
 * opening detail and search screens, and restarting each list screen. Fragments get the listener
 * by casting the activity in onAttach, so the hosting activity must implement every method.
 */
package com.dortario.mangasanctuary.interfaces;

import android.os.AsyncTask;
import android.view.ContextThemeWrapper;

import com.dortario.mangasanctuary.data.News;
import com.dortario.mangasanctuary.data.Serie;
import com.dortario.mangasanctuary.data.User;
import com.dortario.mangasanctuary.data.Volume;
import com.dortario.mangasanctuary.widget.MyWebViewForComments;

import java.util.ArrayList;

/**
 * Retours des fragments vers l'activité qui les héberge (Activity_Main).
 */
public interface FragmentInteractionListener {

	public void closeNavigationPane();

	public ContextThemeWrapper getContextWrapper();

	public void seTActionBarTitle(String title);

	public void sendGAView(String view);

	public void showProgress();

	public void hideProgress();

	public void showProgressDialog(String message, AsyncTask cancelableTask);

	public void hideProgresDialog();

	public void showStandardMessage(String message);

	public String getFileFromCache(String key);

	public void addFileToCache(String key, String data);

	public boolean isUserConnected();

	public void showConnectionDialog();

	public void showSigningFragment();

	public void setConnectedUser(User user);

	public void setRegisteredUser(User user);

	public void launchScanForLogin();

	public void sendComment(News selectedNews, MyWebViewForComments webview);

	public void openDetailFragment(ArrayList<News> newsList, int which);

	public void openMoreCommentForNews(News news);

	public void openVolumeDetail(Volume volume);

	/**
	 * viewType takes screen constants such as AbstractFragment_SerieDetail.VIEW_TYPE_DETAIL_BDD,
	 * which the tests pass.
	 */
	public void openSerieDetail(Serie serie, int viewType);

	public void openTextSearchResults(ArrayList<Object> results);

	public void launchSearchRequest(String text);

	public void restartPlanning();

	public void restartMyPlanning();

	public void restartShopping();

	public void restartMissing();

	public void restartCollection();

	public void restartBdd();
}
