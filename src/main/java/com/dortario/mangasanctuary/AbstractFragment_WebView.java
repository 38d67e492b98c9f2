/*
 * Base for screens that show one web page: each subclass supplies the address to load and the
 * screen name for statistics. onCreateView builds a WebView that loads that address, and each
 * onStart reports the screen name through the host activity's listener. The listener is taken from
 * the activity in onAttach and cleared in onDetach, so the host must implement
 * FragmentInteractionListener.
 */
package com.dortario.mangasanctuary;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dortario.mangasanctuary.interfaces.FragmentInteractionListener;

/**
 * Fragment qui affiche une page web (A propos, Partenaires).
 */
public abstract class AbstractFragment_WebView extends Fragment {

	protected FragmentInteractionListener mListener;
	protected String mCurrentUnivers;

	public void setCurrentUnivers(String currentUnivers) {
		mCurrentUnivers = currentUnivers;
	}

	/**
	 * Nom de l'écran envoyé aux statistiques
	 */
	public abstract String getViewName();

	/**
	 * Adresse de la page à afficher
	 */
	public abstract String getPageToLoad();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws a ClassCastException if the host activity does not implement the
		// listener.
		mListener = (FragmentInteractionListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		// With a plain WebViewClient set, links the user follows open inside this view rather than
		// being handed to another application.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getPageToLoad());
		return webView;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mListener != null) {
			mListener.sendGAView(getViewName());
		}
	}
}
