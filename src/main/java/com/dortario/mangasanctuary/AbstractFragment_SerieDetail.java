/*
 * Shows one series in a fragment: its cover, title, genre and a grid of its editions under sticky
 * headers grouped by editor. Outside the collection view it also shows tabs with the info page,
 * the notes and the comments. onResume draws the current mSerie through updateLayouts; in the
 * database view it also starts GetSerieInfoTask, whose parsed result replaces mSerie and draws
 * again. Comments are posted by SendCommentTask. Collection and shopping changes run on a worker
 * thread in AddRemoveVolumeRequestRunnable, which reports back through mHandler with MSG_* codes.
 * mSerie, mEditionSection and mEditionGridAdapter are shared by these paths, and the section list
 * must be rebuilt whenever the edition list changes.
 */
package com.dortario.mangasanctuary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.dortario.mangasanctuary.data.Comment;
import com.dortario.mangasanctuary.data.Parsers;
import com.dortario.mangasanctuary.data.Serie;
import com.dortario.mangasanctuary.data.Settings;
import com.dortario.mangasanctuary.data.User;
import com.dortario.mangasanctuary.data.Volume;
import com.dortario.mangasanctuary.interfaces.FragmentInteractionListener;
import com.dortario.mangasanctuary.util.MyImageWorker;
import com.dortario.mangasanctuary.widget.MyWebView;
import com.dortario.mangasanctuary.widget.MyWebViewForComments;
import com.dortario.utillib.MyLogs;
import com.dortario.utillib.RequestManager.Request;
import com.dortario.utillib.RequestManager.ServerErrorException;
import com.dortario.utillib.Utils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;

/**
 * The host activity must be Activity_Main, because onCreate casts to it, and must implement
 * FragmentInteractionListener, which onAttach checks. Subclasses supply only the two popup menus.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractFragment_SerieDetail extends Fragment  implements OnSharedPreferenceChangeListener{
	
	/**
	 * Chooses the layout and behaviour. 0 uses the collection layout, which has no tabs. 1 and 2
	 * use the tabbed layout, but only 1 refetches the series in onResume and after each add or
	 * remove message.
	 */
	public static final int VIEW_TYPE_DETAIL_COLLECTION = 0;
	public static final int VIEW_TYPE_DETAIL_BDD = 1;
	public static final int VIEW_TYPE_DETAIL_BDD_SEARCH = 2;

	/**
	 * Bundle keys that onSaveInstanceState writes and onCreate reads back.
	 */
	public static final String VIEW_TYPE = "param1";
	public static final String SERIE = "param2";
	public static final String UNIVERS = "param3";

	/**
	 * Values of Message.what that AddRemoveVolumeRequestRunnable posts to mHandler.
	 * MSG_HIDE_PROGRESS is sent only after a cancelled run and just closes the progress indicator.
	 */
	public static final int MSG_ADD_COLLECTION_REQUEST = 1;
	public static final int MSG_ADD_SHOPPING_REQUEST = 2;
	public static final int MSG_REMOVE_COLLECTION = 3;
	public static final int MSG_ADD_REMOVE_ERROR = 4;
	public static final int MSG_HIDE_PROGRESS = 5;
	public static final int MSG_MULTI_ADD_COLLECTION_REQUEST=6;
	public static final int MSG_MULTI_ADD_SHOPPING_REQUEST = 7;
	public static final int MSG_MULTI_REMOVE_COLLECTION = 8;

	public Serie mSerie;
	private int mViewType;	
	private ActionBar mActionBar;
	private MyImageWorker mMyImageWorker;
	private LayoutInflater li;
	/**
	 * Holds one editor label per entry of mSerie.mEditionList, in the same order. getHeaderId and
	 * getHeaderView index into it, so it must be rebuilt before the adapter is notified of any
	 * change to the edition list.
	 */
	private ArrayList<String> mEditionSection=new ArrayList<String>();
	/**
	 * Read from dimensions in onCreate and passed to each loadImage call in this class.
	 */
	private int mImageThumbHeight;
	private int mImageThumbWidht;
	public EditionGridAdapter mEditionGridAdapter;
	protected String mCurrentUnivers;
	/**
	 * Index of the last tab chosen. It lives only in the instance and is not saved to the bundle,
	 * so it survives a view rebuild but not the recreation of the fragment.
	 */
	private int mSelectedTab =0;
	private boolean requestDone = false;

	public FragmentInteractionListener mListener;
	/**
	 * Kept so that onPause can cancel the fetch. It is replaced by each new fetch, started in
	 * onResume or in mHandler.
	 */
	private GetSerieInfoTask mGetSerieInfoTask;
	/**
	 * The last add or remove request started. onPause stops it if it is not already cancelled.
	 */
	public AddRemoveVolumeRequestRunnable mAddRemoveVolumeRequestRunnable;

	public AbstractFragment_SerieDetail() {
	}

	public void setSerie(Serie serie) {
		mSerie = serie;
	}

	public void setCurrentUnivers(String currentUnivers) {
		this.mCurrentUnivers = currentUnivers;
	}

	public void setViewType(int viewType) {
		this.mViewType = viewType;
	}

	/**
	 * Serie must be Parcelable for this. The series, universe and view type stored here win over
	 * any values given to the setters, because onCreate overwrites them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		MyLogs.i("Serie_Detail onSaveInstanceState");
		super.onSaveInstanceState(outState);
		outState.putParcelable(SERIE, mSerie);
		outState.putString(UNIVERS, mCurrentUnivers);
		outState.putInt(VIEW_TYPE, mViewType);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MyLogs.i("Serie_Detail onCreated");
		super.onCreate(savedInstanceState);

		// The cast throws ClassCastException if the host is any other activity.
		mActionBar=((Activity_Main)getActivity()).getSupportActionBar();
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		mImageThumbWidht = getResources().getDimensionPixelSize(R.dimen.image_topnews_width);
		mImageThumbHeight = getResources().getDimensionPixelSize(R.dimen.image_topnews_height);

		// Restored values overwrite what the setters set, so a recreated fragment shows the series
		// it saved.
		if (savedInstanceState != null) {
			this.mSerie=savedInstanceState.getParcelable(SERIE);
			mCurrentUnivers=savedInstanceState.getString(UNIVERS);
			mViewType=savedInstanceState.getInt(VIEW_TYPE);
		}

		// Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Any type other than collection gets the tabbed layout, whose views initTabHost and
		// updateLayoutsForBdd later look up by id.
		if (mViewType!=VIEW_TYPE_DETAIL_COLLECTION) {
			return inflater.inflate(R.layout.layout_serie_detail_bdd, container, false);
		} else {
			return inflater.inflate(R.layout.layout_serie_detail_collection, container, false);
		}
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		MyLogs.d("AF Serie Detail attach");

		// The image worker is made here because it needs the activity. onPause, onResume and all
		// image loads use it from then on.
		try {
			mListener=(FragmentInteractionListener)activity;
			mMyImageWorker = new MyImageWorker(activity, false);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}

		// Registered on the default preferences so that onSharedPreferenceChanged can redraw the
		// cover when the adult setting changes. onDetach unregisters the same listener.
		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
		MyLogs.t("AF Serie Detail detach");
		// Once this is null, the null checks in the task and handler callbacks skip their listener
		// calls.
		mListener=null;
	}

	@Override
	public void onStop() {
		MyLogs.t("AF Serie Detail stopped");
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLogs.t("Serie_Detail onResume");

		if (mViewType==VIEW_TYPE_DETAIL_BDD) 
			mActionBar.setTitle("Base de données");
		else if (mViewType==VIEW_TYPE_DETAIL_BDD_SEARCH) 
			mActionBar.setTitle("Recherche");
		else
			mActionBar.setTitle("Collection");

		mActionBar.setSubtitle("Détail série");

		// Turns image loading back on after onPause set setExitTasksEarly(true).
		mMyImageWorker.setExitTasksEarly(false);
		//GET Informations
		if (mViewType==VIEW_TYPE_DETAIL_BDD) {
			mGetSerieInfoTask = new GetSerieInfoTask(); 
			mGetSerieInfoTask.execute(""+mSerie.mId);
		}
		updateLayouts();
		if (mEditionGridAdapter!=null) {
			initSection();
			mEditionGridAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// stopThread sets the runnable's isCancelled flag, so a request that finishes later posts
		// MSG_HIDE_PROGRESS instead of its result message.
		MyLogs.d("AF Serie Detail pause");
		if (mGetSerieInfoTask!=null)
			mGetSerieInfoTask.cancel(true);
		if (mAddRemoveVolumeRequestRunnable!=null && !mAddRemoveVolumeRequestRunnable.isCancelled)
			mAddRemoveVolumeRequestRunnable.stopThread();
		mMyImageWorker.setPauseWork(false);
		mMyImageWorker.setExitTasksEarly(true);

		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the adult setting is handled. Unlike updateLayouts, this reloads the cover even
		// when one is already shown, so a change of the setting swaps at once between the adult
		// placeholder and the fetched image.
		if (key.equals("show_adult")) {
			MyLogs.d("AF Serie detail pref changed");
			ImageView imageView = ((ImageView) getActivity().findViewById(R.id.serie_detail_image));
			if (imageView != null) {
				//load image
				if (mSerie.mImageName.equals(""))  {
					String univPrefix;
					if (mSerie.mUnivers.equals("")) {
						univPrefix = getUniversPrefixForImage();
					} else {
						univPrefix= getUniversPrefix(mSerie);
					}
					if (mSerie.mIsAdult && !Settings.isShowAdult(getActivity().getApplicationContext())) {
						imageView.setImageResource(R.drawable.adulte);
					} else {
						// onPause may have set the worker to exit early, so it is switched back on
						// before this load.
						mMyImageWorker.setExitTasksEarly(false);
						mMyImageWorker.loadImage(mSerie.getImageUrl(univPrefix), imageView,mImageThumbWidht,mImageThumbHeight);
					}
				} else {
					imageView.setImageResource(R.drawable.images_defaut);
				}
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mMyImageWorker.setExitTasksEarly(false);
		MyLogs.i("Serie_Detail onView Created");
		// Cached for EditionGridAdapter, which inflates grid cells and headers with it.
		if (li==null) li=(LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The collection layout has no tab host to set up.
		if (mViewType!=VIEW_TYPE_DETAIL_COLLECTION) {
			initTabHost(view);
		}
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * setup() is needed before adding tabs, because the TabHost is found by id and not hosted by a
	 * TabActivity. The tab order, 0 Infos, 1 Editions, 2 Avis, is what updateLayoutsForBdd and the
	 * comment click handlers rely on when they reach tabs by index.
	 */
	private void initTabHost(View view) {
		final TabHost tabHost=(TabHost)view.findViewById(R.id.serie_detail_tabhost);
		tabHost.setup();

		TabHost.TabSpec spec=tabHost.newTabSpec("content").setIndicator("Infos").setContent(R.id.serie_detail_webview);
		tabHost.addTab(spec);
		spec=tabHost.newTabSpec("editions").setIndicator("Editions").setContent(R.id.serie_detail_editions_grid);
		tabHost.addTab(spec);
		spec=tabHost.newTabSpec("comments").setIndicator("Avis").setContent(R.id.serie_detail_comment);
		tabHost.addTab(spec);

		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				mSelectedTab=tabHost.getCurrentTab();
			}

		});
		// Reopens the tab remembered in mSelectedTab, which is 0 on the first show.
		tabHost.setCurrentTab(mSelectedTab);
	}

	/**
	 * Looks views up through getActivity().findViewById, so the fragment's view must already be
	 * attached; it is called from onResume and after each successful fetch. The cover loads only
	 * while the ImageView is still empty, so a redraw after a fetch keeps the image already shown.
	 */
	public void updateLayouts() {
		ImageView imageView = ((ImageView) getActivity().findViewById(R.id.serie_detail_image));
		if (imageView.getDrawable()==null) {
			//load image
			if (mSerie.mImageName.equals(""))  {
				String univPrefix;
				if (mSerie.mUnivers.equals("")) {
					univPrefix = getUniversPrefixForImage();
				} else {
					univPrefix= getUniversPrefix(mSerie);
				}
				if (mSerie.mIsAdult && !Settings.isShowAdult(getActivity().getApplicationContext())) {
					imageView.setImageResource(R.drawable.adulte);
				} else {
					mMyImageWorker.loadImage(mSerie.getImageUrl(univPrefix), imageView,mImageThumbWidht,mImageThumbHeight);
				}
			} else {
				imageView.setImageResource(R.drawable.images_defaut);
			}
		}
		//fill texts and sections
		((TextView) getActivity().findViewById(R.id.serie_detail_cat)).setText(mSerie.mType);
		
		((TextView) getActivity().findViewById(R.id.serie_detail_title)).setText(Utils.setTextStyleItalic(StringEscapeUtils.unescapeHtml4(mSerie.mTitle)));
		((TextView) getActivity().findViewById(R.id.serie_detail_title)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.openSerieDetail(mSerie,VIEW_TYPE_DETAIL_BDD);
			}
		});
		((TextView) getActivity().findViewById(R.id.serie_detail_genre)).setText(Utils.implodeArray(mSerie.mGenre,", "));
		// The section list is rebuilt from the current editions, one label per volume.
		mEditionSection.clear();
		for (Volume volume : mSerie.mEditionList) {
			mEditionSection.add(volume.mEditor);
		}
		// A new adapter is made on each call. Its getCount and getItem read mSerie.mEditionList
		// directly, so after mSerie is replaced the adapter follows the new list.
		mEditionGridAdapter=new EditionGridAdapter(getActivity(),R.layout.item_grid_edition,R.id.item_edition_title,mSerie.mEditionList);
		StickyGridHeadersGridView gridView= (StickyGridHeadersGridView) getActivity().findViewById(R.id.serie_detail_editions_grid);
		gridView.setHorizontalSpacing(2);
		gridView.setAdapter(mEditionGridAdapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				mListener.openVolumeDetail(mSerie.mEditionList.get(position));
			}
		});
		// The grid draws its headers itself, so a touch reaches no view in them: it gives the
		// header's rank, and the popup takes the editor of that section's first volume.
		gridView.setOnHeaderClickListener(new StickyGridHeadersGridView.OnHeaderClickListener() {
			@Override
			public void onHeaderClick(AdapterView<?> parent, View view, long headerId) {
				int first = 0;
				// When headerId is 0 the loop does not run and first stays 0. Otherwise i walks
				// forward through the positions and counts each change of header id between
				// neighbours, and first ends at the position of the headerId-th change.
				for (int i = 1, section = 0; section < headerId; i++) {
					if (mEditionGridAdapter.getHeaderId(i) != mEditionGridAdapter.getHeaderId(i - 1)) {
						section++;
						first = i;
					}
				}
				getHeaderPopupMenu(parent, mSerie.mEditionList.get(first).mEditor).show();
			}
		});
		//other layouts for BDD view type only
		if (mViewType!=VIEW_TYPE_DETAIL_COLLECTION) updateLayoutsForBdd();
	}
	
	/**
	 * Zero counts as no note and shows "-". Other values get one decimal with the French comma;
	 * for example, 3.5f gives "3,5" and 4f gives "4,0".
	 */
	public String getFormatedNote(float note) {
		if (note !=0) return String.format(Locale.FRANCE, "%.1f",note);
		else return "-";
	}
	
	/**
	 * Fills the parts that only the tabbed layout has: the three notes, the detail page, the tab
	 * labels with their counts, the comment list and the main HTML page. It is called only from
	 * updateLayouts, and only when the view type is not collection.
	 */
	private void updateLayoutsForBdd() {

		//rating layout and onclicklistener
		final TabHost tabHost=(TabHost)getActivity().findViewById(R.id.serie_detail_tabhost);
		((TextView) getActivity().findViewById(R.id.tv_note_staff)).setText(getFormatedNote(mSerie.mNoteStaff));
		((TextView) getActivity().findViewById(R.id.tv_note_member)).setText(getFormatedNote(mSerie.mNoteMembers));
		// The user's own note can be tapped and opens the same comment dialog as the add-comment
		// link.
		TextView noteUser=(TextView) getActivity().findViewById(R.id.tv_note_user);
		noteUser.setText(getFormatedNote(mSerie.mNoteUser));

		//webview supp
		WebView detailWebView=(WebView) getActivity().findViewById(R.id.serie_detail_supp);
		// Scripts are off. The content is mSerie.mDetail wrapped in a small UTF-8 page with a null
		// base URL, and the cache mode prefers cached copies of any resources that page refers to.
		detailWebView.getSettings().setJavaScriptEnabled(false);
		detailWebView.getSettings().setSupportZoom(false);
		detailWebView.getSettings().setRenderPriority(RenderPriority.HIGH);
		detailWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		detailWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		detailWebView.setVerticalScrollBarEnabled(false);
		detailWebView.setHorizontalScrollBarEnabled(false);
		detailWebView.setVerticalFadingEdgeEnabled(false);
		detailWebView.loadDataWithBaseURL(null,"<!DOCTYPE HTML><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><style>body {margin-left : 0px; padding-left:0px;font-size : 12px;}</style></head><body><p>"+mSerie.mDetail+"</p></body>", "text/html", "UTF-8",null);
		MyLogs.d("Details serie : "+mSerie.mDetail);
		// With three tabs, index 1 is Editions and index 2 is Avis, and both get counts, such as
		// "Editions (3)" and "Avis (12)". If a fourth tab exists, index 2 gets the editions label
		// instead and no comment count is written.
		if (tabHost.getTabWidget().getChildAt(3)==null) {
			//update text for number editions
			((TextView) tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).setText("Editions ("+mSerie.mNbEdition+")");
			//update text for number comments
			((TextView) tabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title)).setText("Avis ("+mSerie.mNbComment+")");
		} else {
			((TextView) tabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title)).setText("Editions ("+mSerie.mNbEdition+")");
		}


		//comments
		final MyWebViewForComments webViewComment = (MyWebViewForComments) getActivity().findViewById(R.id.series_comments_webview);
		webViewComment.setEmptyView(((TextView) getActivity().findViewById(R.id.emptyView)));

		((TextView) getActivity().findViewById(R.id.serie_detail_add_comment)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener.isUserConnected()) {
					// The view passed on is child 1 of the Avis tab's indicator; SendCommentTask
					// casts it to TextView and writes the new comment count into it.
					showAddCommentDialog(webViewComment, ((ViewGroup)tabHost.getTabWidget().getChildTabViewAt(2)).getChildAt(1));
				} else {
					if (mListener!=null) mListener.showConnectionDialog();
				}
			}
		});
		noteUser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener.isUserConnected()) {
					showAddCommentDialog(webViewComment, ((ViewGroup)tabHost.getTabWidget().getChildTabViewAt(2)).getChildAt(1));
				} else {
					if (mListener!=null) mListener.showConnectionDialog();
				}
			}
		});
		// An empty list shows the no-comments state instead of loading an empty page.
		if (mSerie.mCommentsList.size()==0) {
			webViewComment.setNoComments();
		} else {
			webViewComment.loadData(mSerie.mCommentsList,true);
		}
		
		//main serie content
		MyWebView webView= (MyWebView) getActivity().findViewById(R.id.serie_detail_webview);
		webView.loadData(mSerie.mHtml);
		webView.setFragmentListener(mListener);
	}

	/**
	 * Both callers pass a volume's full mEditor string, including its "::" part. The header icon
	 * passes its own section's label, and a header tap passes the editor of the first volume it
	 * finds for that header.
	 */
	abstract public PopupMenu getHeaderPopupMenu(View v,String sectionLabel);
	/**
	 * Called from each grid cell's action icon, with that cell's volume.
	 */
	abstract public PopupMenu getPopupMenu(View v,Volume volume);

	/**
	 * Prefills the rating and the text with the user's earlier note and comment. OK passes the
	 * text, and the bar's progress as a string, to SendCommentTask; Cancel does nothing.
	 */
	public void showAddCommentDialog(final MyWebViewForComments webview,final View view) {

		Builder builder=new AlertDialog.Builder(getActivity());
		builder.setTitle("Votre commentaire");

		LinearLayout layout= (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.layout_avis, null);
		final RatingBar ratingBar = (RatingBar) layout.findViewById(R.id.ratingBar1);
		// The float note is cut to an int progress; for example, 3.7f becomes 3. A note of 0
		// leaves the bar empty. The same integer scale comes back from getProgress on OK.
		ratingBar.setProgress(mSerie.mNoteUser!=0 ? (int) mSerie.mNoteUser: 0);
		final EditText input = (EditText) layout.findViewById(R.id.editText1);
		input.setText(mSerie.mUserComment);
		builder.setView(layout);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String commentValue = input.getText().toString();
				String note = ""+ratingBar.getProgress();
				MyLogs.d("Note : "+note);

				SendCommentTask sendCommentTask=new SendCommentTask(webview,view);
				sendCommentTask.execute(commentValue,note);
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
		builder.show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (mViewType!=VIEW_TYPE_DETAIL_COLLECTION) {
		}
	}

	/**
	 * Builds a plain-text ACTION_SEND intent with a fixed subject and body; this method does not
	 * start it.
	 */
	public Intent createShareIntent() {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = "Text du partage à définir";

		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sanctuary");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		return sharingIntent;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads the full series over HTTP off the UI thread and applies it on the UI thread. Any
	 * exception in the request gives null, which leaves mSerie and the views unchanged but still
	 * hides the progress dialog.
	 */
	class GetSerieInfoTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {

			String response =null;

			// The query starts from mCurrentUnivers, not from the series' own universe. For
			// universe "manga" and id 42, the text after the base string is "manga&id=42",
			// followed by the user id and the session.
			String univers = mCurrentUnivers;
			if (!params[0].equals("")) {
				univers += "&id="+params[0];
			}
			MyLogs.d(getString(R.string.serie_request)+univers);
			User user=User.getUser(getActivity());
			Request request = new Request(getString(R.string.serie_request) + univers
					+ "&user_id=" + user.mUserId + "&id_session=" + user.mSessId,"",false);

			try {
				response=request.launchHTTP(false);
			} catch (ServerErrorException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {

			if (mListener!=null) mListener.hideProgresDialog();

			// A parse error is only logged, and the previous mSerie stays in place.
			if (result != null && !isCancelled()) {
				try { 
					MyLogs.d(result);
					Serie serie=Parsers.parseSerieDetail(result);
					// The parsed object replaces mSerie entirely, so local changes to the old one,
					// such as volumes removed from the grid, are dropped.
					mSerie=serie;
					// requestDone is only read here and never set, so every
					// result goes through updateLayouts.
					if (requestDone) {
						initSection();
						mEditionGridAdapter.notifyDataSetChanged(); 
					}
					else updateLayouts();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				} 
			}
		}
	}

	/**
	 * Reads a static int field of class c by name through reflection. For a static field, the
	 * object passed to getInt is ignored. Any failure, such as an unknown name, returns -1.
	 */
	static public int getResId(String variableName, Context context, Class<?> c) {
	    int resId = 0;
		try {
			Field idField;
			idField = c.getDeclaredField(variableName);

			resId = idField.getInt(idField);
		    
		} catch (Exception e) {
			e.printStackTrace();
			resId = -1;
		}
		return resId;
	}

	/**
	 * Maps the current universe to an image URL prefix: "manga" gives "ms", "bd" gives "bds",
	 * "comics" gives "cs", and anything else gives "cis".
	 */
	public String getUniversPrefixForImage() {
		return mCurrentUnivers.equals("manga") ? "ms" : mCurrentUnivers.equals("bd") ?"bds" : mCurrentUnivers.equals("comics") ? "cs" : "cis";
	}

	/**
	 * The same mapping applied to the series' own universe. The callers in the cover code use it
	 * only when that universe is not empty.
	 */
	public String getUniversPrefix(Serie serie) {
		return serie.mUnivers.equals("manga") ? "ms" : serie.mUnivers.equals("bd") ?"bds" : serie.mUnivers.equals("comics") ? "cs" : "cis";
	}

	/**
	 * Grid adapter over mSerie.mEditionList with sticky headers. The header of each volume comes
	 * from getHeaderId, which searches mEditionSection.
	 */
	class EditionGridAdapter extends ArrayAdapter<Volume> implements StickyGridHeadersSimpleAdapter{

		public EditionGridAdapter(Context context, int resource,
				int textViewResourceId, List<Volume> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		/**
		 * Holds a cell's child views in the cell's tag, so recycled cells skip findViewById.
		 */
		class ViewHolder {
			TextView title;
			ImageView imageView;
			ImageView state;
			ImageView actionImage;
			FrameLayout imageOverlay;
			TextView date;
			boolean isImageViewAnimated=false;
		}

		class HeaderViewHolder {
			TextView text1;
			ImageView iv1;
			ImageView iv2;
		}

		/**
		 * These overrides read mSerie on every call, not the list given to the constructor, so
		 * they follow a replaced mSerie.
		 */
		public int getCount() {
			return mSerie.mEditionList.size();
		}

		public Volume getItem(int position) {
			return mSerie.mEditionList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = li.inflate(R.layout.item_grid_edition, parent, false);
				holder.title = (TextView) convertView.findViewById(R.id.item_edition_title);
				holder.imageView = (ImageView) convertView.findViewById(R.id.item_edition_image);
				holder.state= (ImageView) convertView.findViewById(R.id.item_edition_iv_state);
				holder.actionImage= (ImageView) convertView.findViewById(R.id.item_edition_iv_action);
				holder.imageOverlay= (FrameLayout) convertView.findViewById(R.id.item_edition_image_overlay);
				holder.date=(TextView) convertView.findViewById(R.id.item_edition_date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Volume volume=mSerie.mEditionList.get(position);

			// A release time later than now marks the volume as not yet out. The overlay is shown
			// with the date written as the day and the short French month, a line break, then the
			// year. The other branch hides the overlay, so a recycled cell never keeps it from an
			// earlier volume.
			if (Calendar.getInstance(Locale.FRANCE).getTimeInMillis()<volume.mDateShort) {
				MyLogs.d("Volume non disponible : "+(Calendar.getInstance(Locale.FRANCE).getTimeInMillis()-volume.mDateShort));
				holder.imageOverlay.setVisibility(View.VISIBLE);
				holder.date.setText(mSimpleDateFormat.format(new Date(volume.mDateShort))); 
			} else {
				holder.imageOverlay.setVisibility(View.GONE);
			}
			holder.title.setText(volume.mTitle);
			holder.actionImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//popupmenu
					getPopupMenu(v,volume).show();
				}
			});
			// The state icon shows only outside the collection view, and collection wins over
			// shopping. Every other case clears the icon, so a recycled cell drops the old one.
			if (mViewType!=VIEW_TYPE_DETAIL_COLLECTION) {
				if (volume.mIsInCollection) holder.state.setImageResource(R.drawable.ic_yes_collection_small);
				else if (volume.mIsInShopping) holder.state.setImageResource(R.drawable.ic_yes_shopping_small);
				else holder.state.setImageBitmap(null);
			} else {
				holder.state.setImageBitmap(null);
			}

			// An empty image name loads from the server; any other value shows the default image.
			// The prefix uses the current universe when the volume has none and the series'
			// universe otherwise. The adult check uses the series' flag.
			if (volume.mImageName.equals(""))  {
				String univPrefix;
				if (volume.mUnivers.equals("")) {
					univPrefix = getUniversPrefixForImage();
				} else {
					univPrefix= getUniversPrefix(mSerie);
				}
				if (mSerie.mIsAdult && !Settings.isShowAdult(getActivity().getApplicationContext())) {
					holder.imageView.setImageResource(R.drawable.adulte);
				} else {
					mMyImageWorker.loadImage(volume.getImageUrl(univPrefix), holder.imageView,mImageThumbWidht,mImageThumbHeight);
				}
			} else {
				holder.imageView.setImageResource(R.drawable.images_defaut);
			}
			return convertView;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeaderViewHolder holder;
			if (convertView == null) {
				holder = new HeaderViewHolder();
				convertView = li.inflate(R.layout.header_list_editions, parent, false);
				holder.text1 = (TextView) convertView.findViewById(R.id.tv_header);
				holder.iv1=(ImageView) convertView.findViewById(R.id.iv_header_edition);
				holder.iv2=(ImageView) convertView.findViewById(R.id.iv_edition_action);
				convertView.setTag(holder);
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
			}
			final String sectionName=mEditionSection.get(position);
			holder.text1.setText(sectionName.substring(0,sectionName.indexOf("::")));
			holder.iv2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int[] coord= new int[2] ;
					v.getLocationOnScreen(coord);
					MyLogs.d(coord[0]+" - "+coord[1]);
					getHeaderPopupMenu(v,sectionName).show();
				}
			});
			// Skipped when the fragment is detached. A missing flag file is only logged.
			if (getActivity()!=null) {
				AssetManager assetManager = getActivity().getAssets();
				InputStream istr;
				try {
					istr = assetManager.open("flags/"+sectionName.substring(sectionName.lastIndexOf("::")+2)+".png");
					Bitmap bitmap = BitmapFactory.decodeStream(istr);
					holder.iv1.setImageBitmap(bitmap);
					istr.close();
					istr= null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}

		/**
		 * Returns the first position whose editor equals this volume's, so volumes with the same
		 * editor share an id. For editors [A, A, B] the ids are 0, 0, 2.
		 */
		@Override
		public long getHeaderId(int position) {
			return mEditionSection.indexOf(mSerie.mEditionList.get(position).mEditor);
		}
	}

	/**
	 * Posts the user's comment and note for the series and refreshes the comment tab from the list
	 * the server sends back. A null result reports failure; it comes from an empty parsed list or
	 * from a caught request or parse error.
	 */
	class SendCommentTask extends AsyncTask<String, Void, ArrayList<Comment> > {

		public String note;
		public String comment;
		MyWebViewForComments mWebViewForComments;
		TextView mSpec;

		public SendCommentTask(MyWebViewForComments webview,View spec) {
			this.mWebViewForComments=webview;
			// spec must be a TextView, or this cast throws.
			this.mSpec=(TextView)spec;
		}

		@Override
		protected void onPreExecute() {
			// The task is passed along with the dialog; onCancelled closes the dialog again.
			mListener.showProgressDialog("Envoi en cours...", this);
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			mListener.hideProgresDialog();
			super.onCancelled();
		}

		@Override
		protected ArrayList<Comment> doInBackground(String... params) {

			String url=getString(R.string.add_comment_request_serie_volume);
			// params holds the comment first and the note second, as the execute call in
			// showAddCommentDialog passes them. Both are kept for onPostExecute.
			note=params[1];
			comment=params[0];

			User user= User.getUser(getActivity());
			Request request = new Request(url,"",false);
			request.setPostContent("user_id",user.mUserId);
			request.setPostContent("id_session",""+user.mSessId);
			request.setPostContent("id",""+mSerie.mId);
			request.setPostContent("commentaire",params[0]);
			request.setPostContent("note",params[1]);
			request.setPostContent("type","serie");
			// The series' own universe is used when it is set; otherwise the current one is.
			request.setPostContent("univers",mSerie.mUnivers.equals("")?mCurrentUnivers:mSerie.mUnivers);
			try {
				String result = request.launchHTTP(false);
				MyLogs.d(result);

				ArrayList<Comment> newCommentList=Parsers.parseComment(result);
				// An empty parsed list counts as failure. Otherwise the server's list replaces the
				// local comments, and the count is taken from its size.
				if (newCommentList.size()==0) return null;

				mSerie.mCommentsList=Parsers.parseComment(result);
				mSerie.mNbComment=mSerie.mCommentsList.size();
				return mSerie.mCommentsList;
			} catch (TimeoutException e) {
				e.printStackTrace();
			} catch (ServerErrorException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Comment> result) {

			if (!isCancelled()) {
				if (mListener!=null) {
					mListener.hideProgresDialog();
					if (result==null) {
						mListener.showStandardMessage("Une erreur s'est produite, votre commentaire n'a pas été ajouté");
					} else {
						mListener.showStandardMessage("Votre commentaire a bien été ajouté");
						mWebViewForComments.loadData(result,true);
						MyLogs.d("Nb Comments : "+mSerie.mNbComment);
						mSpec.setText("Avis ("+mSerie.mNbComment+")");
						// note came from getProgress, so it parses as an integer. The stored note
						// and comment prefill the dialog next time.
						mSerie.mNoteUser=Integer.parseInt(note);
						mSerie.mUserComment=comment;
						((TextView)getActivity().findViewById(R.id.tv_note_user)).setText(getFormatedNote(mSerie.mNoteUser));
					}
				}
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Lists the given volumes with check boxes, all unchecked, and on OK starts an
	 * AddRemoveVolumeRequestRunnable for the checked ones, using action as its request type. The
	 * multi constructor understands only the REQUEST_TYPE_MULTI_* values. An OK with nothing
	 * checked still sends a request, with an empty volumes value.
	 */
	public void showDialogAddRemoveMultiple(String title, final int action, final ArrayList<Volume> volumeList) {
		//show dialog
		Builder builder=new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		final int size = volumeList.size();
		CharSequence[] list = new CharSequence[size];
		// state follows the check boxes by index into volumeList; passing null as the checked
		// items matches its all-false start.
		final boolean[] state = new boolean[size];
		for (int i = 0; i < size; i++) {
			list[i]="Volume "+volumeList.get(i).mTitle;
			state[i]=false;
		}
		builder.setMultiChoiceItems(list,null, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				state[which]=isChecked;
			}
		});

		// Set up the buttons
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//build list of checked volumes for request
				ArrayList<Volume> checkedVolume=new ArrayList<Volume>();
				for (int i = 0; i < state.length; i++) {
					if (state[i]) {
						checkedVolume.add(volumeList.get(i));
					}
				}
				// Making the runnable starts its thread at once. Keeping it in the field lets
				// onPause stop it.
				mAddRemoveVolumeRequestRunnable = new AddRemoveVolumeRequestRunnable(action,checkedVolume,mSerie.mUnivers.equals("")?mCurrentUnivers:mSerie.mUnivers);
			}
		});
		builder.setNegativeButton("Annuler", null);
		builder.show();
	}

	/**
	 * Runs one collection or shopping request on its own thread. Each constructor shows progress,
	 * builds the URL from the request type and starts the thread, so creating an instance sends
	 * the request. run() posts a single MSG_* code to mHandler.
	 */
	class AddRemoveVolumeRequestRunnable implements Runnable {

		public AddRemoveVolumeRequestRunnable(int rtype,int volumeId,String univers) {
			if (mListener!=null) mListener.showProgress();
			mRequestType=rtype;
			mVolumeId=volumeId;
			mVolumeUnivers=univers;

			String action = "", type = "";		
			// Request types other than the three single ones leave action and type empty in the
			// URL.
			switch (mRequestType) {
			case REQUEST_TYPE_ADD_TO_COLLECTION:
				action="add";
				type="collection";
				break;
			case REQUEST_TYPE_REMOVE_FROM_COLLECTION:
				action="delete";
				type="collection";
				break;
			case REQUEST_TYPE_ADD_TO_SHOPPING:
				action="add";
				type="shopping";
				break;
			default:
				break;
			}
			mVolumeUnivers=univers;
			User user=User.getUser(getActivity());
			// The single request puts the volume id in the query; adding volume 42 to the
			// collection ends with "&type=collection&action=add&id_volume=42".
			requestUrl=getString(R.string.collection_request)+mVolumeUnivers+"&user_id="+user.mUserId+"&id_session="+user.mSessId+"&type="+type+"&action="+action+"&id_volume="+mVolumeId;
			request = new Request(requestUrl,"",false);
			mListener.showProgressDialog("traitement en cours...", null);
			startThread();
		}

		public AddRemoveVolumeRequestRunnable(int rtype, ArrayList<Volume> volumeList,String univers) {
			if (mListener!=null) mListener.showProgress();
			mRequestType=rtype;
			mVolumeList = volumeList;

			String action = "", type = "";		
			switch (mRequestType) {
			case REQUEST_TYPE_MULTI_ADD_TO_COLLECTION:
				action="multi_add";
				type="collection";
				break;
			case REQUEST_TYPE_MULTI_REMOVE_FROM_COLLECTION:
				action="multi_del";
				type="collection";
				break;
			case REQUEST_TYPE_MULTI_ADD_TO_SHOPPING:
				action="multi_add";
				type="shopping";
				break;
			default:
				break;
			}
			mVolumeUnivers=univers;
			User user=User.getUser(getActivity());
			requestUrl=getString(R.string.collection_request)+mVolumeUnivers+"&user_id="+user.mUserId+"&id_session="+user.mSessId+"&type="+type+"&action="+action;
			request = new Request(requestUrl,"",false);
			boolean first=true; String volIds="";
			// The ids are joined with ";" and posted; for example, ids 12 and 15 give "12;15". An
			// empty list posts an empty string.
			for (Volume volume : volumeList) {
				if (first) { volIds+=volume.mId; first=false;}
				else { volIds+=";"+volume.mId; }
			}
			request.setPostContent("volumes", volIds);
			mListener.showProgressDialog("traitement en cours...", null);
			startThread();
		}

		public static final int REQUEST_TYPE_ADD_TO_COLLECTION = 0;
		public static final int REQUEST_TYPE_REMOVE_FROM_COLLECTION = 1;
		public static final int REQUEST_TYPE_ADD_TO_SHOPPING = 2;
		public static final int REQUEST_TYPE_MULTI_ADD_TO_COLLECTION = 3;
		public static final int REQUEST_TYPE_MULTI_REMOVE_FROM_COLLECTION = 4;
		public static final int REQUEST_TYPE_MULTI_ADD_TO_SHOPPING = 5;

		private int mRequestType;

		private String mVolumeUnivers; 			
		private int mVolumeId;					
		private ArrayList<Volume> mVolumeList;
		// thread var
		private volatile Thread runner;

		private String requestUrl;
		Request request;
		/**
		 * Set by stopThread. run checks it once, after the request, to choose between the result
		 * message and MSG_HIDE_PROGRESS.
		 */
		boolean isCancelled=false;

		@Override
		public void run() {
			String result = "";
			boolean resultOk=true;

			try {
				result=request.launchHTTP(false);
				MyLogs.d(result);
				// A response equal to the empty string counts as a failure.
				if (result.equals("")) resultOk=false;
			} catch (TimeoutException e) {
				e.printStackTrace();
				resultOk=false;
			} catch (ServerErrorException e) {
				e.printStackTrace();
				resultOk=false;
			}   

			// A failed request or an empty response body sends MSG_ADD_REMOVE_ERROR, as in the
			// other add/remove runnables; a cancelled run only hides the progress indicator.
			if (!isCancelled) {
				int message=0;
				Bundle bundle= new Bundle();
				if (resultOk) {
					// An unknown request type leaves message at 0, which mHandler's default case
					// handles.
					switch (mRequestType) {
					case REQUEST_TYPE_ADD_TO_COLLECTION:
						message=MSG_ADD_COLLECTION_REQUEST;
						break;
					case REQUEST_TYPE_REMOVE_FROM_COLLECTION:						
						message=MSG_REMOVE_COLLECTION;
						// Removals carry the ids of the volumes to drop, so the handler can update
						// the grid itself.
						bundle.putInt(DATA_VOLUME_ID, mVolumeId);
						break;
					case REQUEST_TYPE_ADD_TO_SHOPPING:
						message=MSG_ADD_SHOPPING_REQUEST;
						break;
					case REQUEST_TYPE_MULTI_ADD_TO_COLLECTION:
						message=MSG_MULTI_ADD_COLLECTION_REQUEST;
						break;
					case REQUEST_TYPE_MULTI_REMOVE_FROM_COLLECTION:						
						message=MSG_MULTI_REMOVE_COLLECTION;
						bundle.putParcelableArrayList(DATA_VOLUME_LIST, mVolumeList);
						break;
					case REQUEST_TYPE_MULTI_ADD_TO_SHOPPING:
						message=MSG_MULTI_ADD_SHOPPING_REQUEST;
						break;
					default:
						break;
					}
				} else {
					message=MSG_ADD_REMOVE_ERROR;
				}
				//send message
				Message msg=mHandler.obtainMessage(message);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
				stopThread();
			} else {
				Message msg=mHandler.obtainMessage(MSG_HIDE_PROGRESS);
				mHandler.sendMessage(msg);
				stopThread();
			}
		}

		/**
		 * Starts a thread only while runner is null; after stopThread has cleared runner, another
		 * thread could be started.
		 */
		public void startThread() {
			if( runner == null ) {
				runner = new Thread(this);
				runner.start();
			}
		}

		/**
		 * Clears runner before the interrupt. run also calls this when it finishes, after posting
		 * its message.
		 */
		public void stopThread() 
		{
			isCancelled=true;
			if (runner != null) {
				Thread moribund=runner;
				runner = null;
				moribund.interrupt();
			}

		}
	};
	/**
	 * Keys of the message bundle that run fills and mHandler reads for removals.
	 */
	public static final String DATA_VOLUME_LIST= "volume_list";
	public static final String DATA_VOLUME_ID = "volume_id";
	/**
	 * Used only in getView, on the UI thread.
	 */
	SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd MMM\nyyyy",Locale.FRANCE);

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mListener!=null) mListener.hideProgress(); 
			switch(msg.what) {
			case MSG_ADD_COLLECTION_REQUEST: {
				if (mListener!=null) mListener.showStandardMessage("Le volume a été ajouté à votre collection"); 
				break; 
			}
			case MSG_ADD_SHOPPING_REQUEST: {
				if (mListener!=null) mListener.showStandardMessage("Le volume a été ajouté à votre liste d'achat"); 
				break; 
			}
			case MSG_REMOVE_COLLECTION: {
				if (mListener!=null) mListener.showStandardMessage("Le volume a été supprimé de votre collection"); 
				// Drops the removed volume from the local list, so the grid changes even when no
				// reload follows.
				removeVolumeFromGrid(msg.getData().getInt(DATA_VOLUME_ID));
				break; 
			}
			case MSG_MULTI_ADD_COLLECTION_REQUEST: {
				if (mListener!=null) mListener.showStandardMessage("Les volumes ont été ajoutés à votre collection"); 
				break; 
			} 
			case MSG_MULTI_ADD_SHOPPING_REQUEST: { 
				if (mListener!=null) mListener.showStandardMessage("Les volumes ont été ajoutés à votre liste d'achat"); 
				break; 
			} 
			case MSG_MULTI_REMOVE_COLLECTION: {
				if (mListener!=null) mListener.showStandardMessage("Les volumes ont été supprimés de votre collection"); 
				ArrayList<Volume> volToRemove=msg.getData().getParcelableArrayList(DATA_VOLUME_LIST);
				removeVolumesFromGrid(volToRemove);
				break; 
			} 
			case MSG_ADD_REMOVE_ERROR: {
				if (mListener!=null) mListener.showStandardMessage("Une erreur s'est produite, impossible d'effectuer cette action"); 
				break; 
			}  
			case MSG_HIDE_PROGRESS : {
				break; 
			}
			default : {
				// Reached by message 0 from an unknown request type; it shows an empty message.
				if (mListener!=null) mListener.showStandardMessage(""); 
				break; 
			}
			}

			// Every handled message, including errors, reloads the series in the database view so
			// the collection and shopping flags come from the server; a paused fragment leaves that
			// to onResume. Otherwise the progress dialog is only closed.
			if (mViewType==VIEW_TYPE_DETAIL_BDD && isResumed()) {
				mGetSerieInfoTask= new GetSerieInfoTask();
				mGetSerieInfoTask.execute(""+mSerie.mId);
			} else if (mListener!=null) {
				mListener.hideProgresDialog();
			}
		}
	};

	/**
	 * Removes the first volume with this id, then rebuilds the sections before notifying so header
	 * ids match the list. With no match, nothing changes.
	 */
	public void removeVolumeFromGrid(int volumeId) {
		if (mSerie != null && mSerie.mEditionList != null) {
			final int size= mSerie.mEditionList.size();
			for (int i = 0; i < size; i++) {
				Volume vol = mSerie.mEditionList.get(i);
				if (vol.mId == volumeId) {
					mSerie.mEditionList.remove(i);
					initSection();
					mEditionGridAdapter.notifyDataSetChanged();
					return;
				}
			}
		} else return;
	}

	/**
	 * For each requested volume, scans the edition list by id and removes matches. The sections
	 * are rebuilt once at the end, and then the grid is refreshed.
	 */
	public void removeVolumesFromGrid(ArrayList<Volume> volumeList) {
		for (Volume volume : volumeList) {
			for (int i = 0; i < mSerie.mEditionList.size(); i++) {
				Volume vol = mSerie.mEditionList.get(i);
				if (vol.mId == volume.mId) {
					mSerie.mEditionList.remove(i);
				}
			}
		}
		initSection();
		mEditionGridAdapter.notifyDataSetChanged();
	}

	/**
	 * Replaces the section list with a new one built from the current edition list; it must run
	 * after any change to mEditionList and before the adapter is notified.
	 */
	public void initSection() {
		mEditionSection=new ArrayList<String>();
		for (Volume volume : mSerie.mEditionList) {
			mEditionSection.add(volume.mEditor);
		}
	}
}
