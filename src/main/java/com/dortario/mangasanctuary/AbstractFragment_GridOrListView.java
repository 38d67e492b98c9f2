/*
 * Provides the shared base for screens that show volumes as a sticky-header grid or list, leaving
 * data fetching, caching, sections, row views and filtering to subclasses. onCreate picks the
 * adapter from the stored display mode and starts a GetMainDataRunnable. Its worker thread calls
 * getMainDataRequest or loadDataFromCache and reports back through mHandler on the thread that
 * built the fragment. AddRemoveVolumeRequestRunnable sends one collection or shopping-list request
 * per volume, after which the handler drops the volume from mObjectList and shows a message. Both
 * adapters read mObjectList directly and delegate to the abstract getViewAt, getHeaderViewAt and
 * getHeaderIdAt.
 */
package com.dortario.mangasanctuary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.dortario.mangasanctuary.data.Settings;
import com.dortario.mangasanctuary.data.User;
import com.dortario.mangasanctuary.data.Volume;
import com.dortario.mangasanctuary.interfaces.FragmentInteractionListener;
import com.dortario.mangasanctuary.util.MyImageWorker;
import com.dortario.utillib.MyLogs;
import com.dortario.utillib.RequestManager;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

/**
 * Classe générique pour afficher les listes de volumes en mode liste ou mode
 * grille Cette classe intègre également les actions d'ajout de volume à sa
 * bibliothèque ou aux achats futurs
 * 
 */
public abstract class AbstractFragment_GridOrListView extends Fragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Bundle key under which a volume id travels from AddRemoveVolumeRequestRunnable to mHandler;
	 * the value -1 means the volume must stay in the displayed list.
	 */
	public static final String DATA_VOLUME_ID = "volume_id";
	// Runnable nécéssaire pour le téléchargement des données...
	public GetMainDataRunnable mGetMainDataTask;
	/**
	 * Runnable nécéssaire pour l'ajout/suppression d'un Volume d'une Collection
	 * ou liste d'achat
	 */
	public AddRemoveVolumeRequestRunnable mAddRemoveVolumeRunnable;
	// Listener qui implémente les retours d'interface
	protected FragmentInteractionListener mListener;
	// Imageworker qui s'occupe de charger les couvertures pendant le scroll
	public MyImageWorker mMyImageWorker;

	/**
	 * Built in onCreate from the listener's context wrapper, so it exists only after onAttach has
	 * set mListener.
	 */
	public LayoutInflater mInflater;

	/**
	 * Either a StickyGridHeadersGridView or a StickyListHeadersListView, matching the layout
	 * chosen in onCreateView from mIsListMode.
	 */
	public AbsListView mListView;
	/**
	 * Created once in onCreate; mHandler and the preference listener call notifyDataSetChanged on
	 * it, so it must exist before any task is started.
	 */
	public BaseAdapter mAdapter;
	// Vue qui s'affiche quand la liste et vide
	public TextView mEmptyView;
	public ActionBar mActionBar;
	// Url qui pointe vers les données de la liste
	public String mMainDataUrl = null;

	// Constantes relatives à l'affichage des Vues à mViewType particulier
	public static final String VIEW_TYPE = "param2";
	/**
	 * Display kinds stored in mViewType and saved under VIEW_TYPE; in this class only
	 * VIEW_TYPE_MISSING changes behaviour, by skipping the download started in onCreate.
	 */
	public static final int VIEW_TYPE_PLANNING = 0;
	public static final int VIEW_TYPE_SHOPPING = 1;
	public static final int VIEW_TYPE_MISSING = 2;
	public static final int VIEW_TYPE_MY_PLANNING = 3;
	public static final int VIEW_TYPE_BDD = 4;
	public static final int VIEW_TYPE_COLLECTION = 5;
	public static final int VIEW_TYPE_TEXT_SEARCH_RESULT = 6;

	// Texte sur lequel a été effectuée la recherche
	public String mSearchText;
	// Searchview et ses actions liées
	public SearchView mSearchView;

	public int mViewType;

	// Liste mère
	public ArrayList<Object> mObjectList = new ArrayList<Object>();
	// Liste des sections (utilisé pour les listes de type chronologique)
	public ArrayList<String> mSection = new ArrayList<String>();
	// Dimension des couvertures de la liste
	public int mImageThumbHeight;
	public int mImageThumbWidht;

	public ArrayList<Object> mUnfilteredList = null;

	/**
	 * Locale.FRANCE makes weekday and month names come out in French; this pattern gives full
	 * weekday, day, full month and year.
	 */
	public SimpleDateFormat mSimpleDateFormatSection = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.FRANCE);
	public SimpleDateFormat mSimpleDatesortie = new SimpleDateFormat("d MMM yyyy", Locale.FRANCE);
	public boolean mFirstLoad = true;

	/**
	 * Must be set before getUniversPrefixForImage or an add/remove request, both of which read it;
	 * restored from the saved state under UNIVERS.
	 */
	protected String mCurrentUnivers;

	/**
	 * Display mode: 0 plain list, 1 list with covers, 2 grid, as set by the menu handlers; only 2
	 * selects the grid adapter and layout, while both other values share the list ones.
	 */
	public int mIsListMode = Settings.GRID_MODE;

	/**
	 * Refreshed in onCreate and whenever the show_adult preference changes.
	 */
	public boolean mShowAdult = false;

	// Constante pour les différentes action pouvant être réalisée
	public static final int MSG_MAIN_DATA_REQUEST = 0;
	/**
	 * Message codes the worker threads post to mHandler; each selects one branch of handleMessage.
	 */
	public static final int MSG_ADD_COLLECTION_REQUEST = 1;
	public static final int MSG_ADD_SHOPPING_REQUEST = 2;
	public static final int MSG_REMOVE_COLLECTION = 3;
	public static final int MSG_REMOVE_SHOPPING = 4;
	public static final int MSG_ADD_REMOVE_ERROR = 5;
	public static final int MSG_HIDE_PROGRESS = 6;

	public static final int MSG_MAIN_DATA_REQUEST_ERROR = 8;

	/**
	 * Outcome of getMainDataRequest inside GetMainDataRunnable.run: JSON and date parse failures
	 * both map to REQUEST_RESULT_JSON_ERROR, timeouts and server errors to
	 * REQUEST_RESULT_SERVER_ERROR.
	 */
	public static final int REQUEST_RESULT_OK = 0;
	public static final int REQUEST_RESULT_SERVER_ERROR = 1;
	public static final int REQUEST_RESULT_JSON_ERROR = 2;

	/**
	 * Bundle key for mCurrentUnivers, paired with VIEW_TYPE in onSaveInstanceState and onCreate.
	 */
	public static final String UNIVERS = "param1";

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the show_adult key is handled; the new value is read back through Settings rather
		// than from the given preferences, then every visible row is redrawn so getViewAt can
		// apply it.
		if (key.equals("show_adult")) {
			mShowAdult = Settings.isShowAdult(getActivity().getApplicationContext());
			mAdapter.notifyDataSetChanged();
			MyLogs.d("Grid/List adult changed");
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLogs.i("AbstractFragment_SerieGridView - onCreate");
		// Kept if already set, otherwise taken from the hosting Activity_Main; a host of another
		// type makes this cast fail.
		if (mActionBar == null) {
			mActionBar = ((Activity_Main) getActivity()).getSupportActionBar();
		}
		mShowAdult = Settings.isShowAdult(getActivity().getApplicationContext());
		mImageThumbWidht = getResources().getDimensionPixelSize(R.dimen.image_grid_width);
		mImageThumbHeight = getResources().getDimensionPixelSize(R.dimen.image_grid_height);
		// mListener was set in onAttach, which the framework calls before onCreate.
		mInflater = (LayoutInflater) mListener.getContextWrapper().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Restores the values that setCurrentUnivers and setViewType gave before the fragment was
		// recreated; they must be in place before the cache load and the VIEW_TYPE_MISSING test
		// below.
		if (savedInstanceState != null) {
			// On doit restaurer l'état précédent
			mCurrentUnivers = savedInstanceState.getString(UNIVERS);
			mViewType = savedInstanceState.getInt(VIEW_TYPE);
		}

		// Subclasses that fill mObjectList synchronously from the cache do so here, so the adapter
		// starts with data before the network answer.
		if (isCacheLoadedOnCreate()) {
			loadDataFromCache();
		}

		// A stored LIST_MODE, for example, picks VolumeListAdapteur with the list row layout;
		// only GRID_MODE gives the grid adapter.
		mIsListMode = Settings.isListMode(getActivity().getApplicationContext());
		if (mIsListMode == Settings.GRID_MODE) {
			mAdapter = new VolumeGridAdapteur(getActivity(), R.layout.header_list_news, R.layout.item_grid_planning,
					mObjectList);
		} else {
			mAdapter = new VolumeListAdapteur(getActivity(), R.layout.header_list_news, R.layout.item_list_shopping,
					mObjectList);
		}

		// The constructor starts its own thread at once, so this must come after mAdapter is
		// created, because the handler reply calls notifyDataSetChanged on it.
		if (mViewType != VIEW_TYPE_MISSING) {
			mGetMainDataTask = new GetMainDataRunnable();
		}
		setHasOptionsMenu(true);
		// Not retained: recreation rebuilds the fragment, which is why univers and view type go
		// through onSaveInstanceState.
		setRetainInstance(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		MyLogs.t("AbstractFragment_GridOrListView On Activity Created");
		super.onActivityCreated(savedInstanceState);
	}

	public void setCurrentUnivers(String currentUnivers) {
		mCurrentUnivers = currentUnivers;
	}

	public void setViewType(int viewType) {
		mViewType = viewType;
	}

	/**
	 * Only replaces the reference: both adapters read the mObjectList field in getCount and
	 * getItem, so they follow the new list after the next notifyDataSetChanged.
	 */
	public void setObjectList(ArrayList<Object> list) {
		mObjectList = list;
	}

	/**
	 * The section of a title's first character: its uppercase letter, or "#" for any other.
	 */
	public static String sectionOf(char c) {
		return Character.isLetter(c) ? "" + Character.toUpperCase(c) : "#";
	}

	/**
	 * Puts a list loaded on the worker thread in place on the UI thread, where the adapter reads
	 * it, with its sections; this runs before the worker's refresh message is handled.
	 */
	public void postObjectList(final ArrayList<Object> list) {
		mHandler.post(new Runnable() {
			public void run() {
				mObjectList = list;
				initListSection();
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		MyLogs.i("GridOrListView saveState");
		super.onSaveInstanceState(outState);
		outState.putString(UNIVERS, mCurrentUnivers);
		outState.putInt(VIEW_TYPE, mViewType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Grid layout only for GRID_MODE; both layouts must contain R.id.serie_volume_shgrid and
		// R.id.emptyView for onViewCreated.
		return (mIsListMode == Settings.GRID_MODE) ? inflater.inflate(R.layout.layout_shgrid, container, false) : inflater.inflate(
				R.layout.layout_shlist, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		// The hosting activity must implement FragmentInteractionListener, otherwise this cast
		// throws.
		mListener = (FragmentInteractionListener) activity;
		mListener.closeNavigationPane();
		mMyImageWorker = new MyImageWorker(activity);
		// Paired with the unregister in onDetach so the fragment stops receiving preference
		// changes once detached.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (mListener != null) {
			mListener = null;
		}
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		MyLogs.t("AbstractFragment_GridOrListView - On Resume");
		// Lets the image worker run tasks again after onPause set it to exit early.
		mMyImageWorker.setExitTasksEarly(false);
		super.onResume();

	}

	@Override
	public void onPause() {
		// Unpauses first so work held during a fling does not stay blocked, then tells queued
		// image tasks to stop.
		mMyImageWorker.setPauseWork(false);
		mMyImageWorker.setExitTasksEarly(true);
		super.onPause();
	}

	@Override
	public void onStop() {
		MyLogs.t("Fragment_NewsDetail - OnStop");
		// Stopping only marks the task cancelled and interrupts its thread; a request already
		// under way may still return, and a cancelled run then posts MSG_HIDE_PROGRESS rather than
		// refreshing the list, except on a request error.
		if (mGetMainDataTask != null && !mGetMainDataTask.isCancelled) {
			mGetMainDataTask.stopThread();
		}
		if (mAddRemoveVolumeRunnable != null && !mAddRemoveVolumeRunnable.isCancelled) {
			mAddRemoveVolumeRunnable.stopThread();
		}
		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MyLogs.t("AbstractFragment_GridOrListView - onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);

		// A screen that can filter its list (getSearchFilter not null) gets the grid-or-list menu:
		// the search view first, its text events wired to the adapter filter, then the three
		// display modes.
		if (getSearchFilter() != null) {
	    	//Our menu XML file
	        inflater.inflate(R.menu.menu_grid_or_list, menu);
	         
	        // Get the menu item.
	        final MenuItem menuItem = menu.findItem( R.id.action_search);
	         
	        mSearchView = (SearchView) MenuItemCompat.getActionView(menuItem);
	        if(mSearchView == null) {
	            // No action view provided by the menu: create the SearchView ourselves
	            MenuItemCompat.setShowAsAction(menuItem,MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	            // When the menu gives no action view, a SearchView is created here and attached to
	            // the item, so mSearchView is never null past this point.
	            MenuItemCompat.setActionView(menuItem, mSearchView= new SearchView(getContext()));
	        }
	         
	          
	        final SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) mSearchView.findViewById(R.id.search_src_text);
	        searchText.setHint("Titre, genre, auteur...");
	        
	        searchText.setBackgroundColor(0xFFFFFFFF); // White background color
	        
	         
	        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	            @Override
	            public boolean onQueryTextSubmit(String query) {
	            	
	            	// The full list is captured only on the first search, so later searches always
	            	// filter the complete data rather than an earlier result.
	            	if(mUnfilteredList == null) mUnfilteredList = mObjectList;
					mSearchText = mSearchView.getQuery().toString();
	            	((ArrayAdapter<Object>)mAdapter).getFilter().filter(query.toLowerCase(Locale.FRANCE));
	            	return true;
	            }
	          
	            @Override
				public boolean onQueryTextChange(String newText) {
	            	 
					if (mAdapter != null) {
						// Filtering starts at three characters: "nar" filters, "na" does nothing,
						// and clearing the field sends an empty constraint that restores the full
						// list.
						if (newText.length() > 2) {
							if(mUnfilteredList == null) mUnfilteredList = mObjectList;
							mSearchText = mSearchView.getQuery().toString();
							
		            		((ArrayAdapter<Object>)mAdapter).getFilter().filter(newText.toLowerCase(Locale.FRANCE));
		            		
						}
						else if (newText.length() == 0) {
							mSearchText = "";
		            		((ArrayAdapter<Object>)mAdapter).getFilter().filter("");
		            		
						}
	            	}
	            	
	                // Returning false lets the SearchView keep its own handling of text changes.
	                return false;
				}
	          
	        });
		}

		// When a search was active, reopens the first menu item, the search inflated above, and
		// refills the query.
		if (mSearchText != null && !mSearchText.equals("")) {
			// On doit restaurer le searchview a son état précédent
			// Restaurer le item actif
			MyLogs.d("Resume searchText");
			menu.getItem(0).expandActionView();
			mSearchView.setQuery(mSearchText, false);
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each mode choice is saved through Settings and the subclass rebuilds the fragment, since
		// the adapter and layout are fixed in onCreate and onCreateView; true is returned for
		// every item, handled or not.
		switch (item.getItemId()) {
		case R.id.menu_view_list:
			mIsListMode = Settings.LIST_MODE;
			Settings.setModeIsList(getActivity().getApplicationContext());
			restartFragment();
			break;
		case R.id.menu_view_list_image:
			mIsListMode = Settings.LIST_MODE_IMAGE;
			Settings.setModeIsListWithImage(getActivity().getApplicationContext());
			restartFragment();
			break;
		case R.id.menu_view_grid:
			mIsListMode = Settings.GRID_MODE;
			Settings.setModeIsGrid(getActivity().getApplicationContext());
			restartFragment();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Fast scroll and text filtering apply to both view kinds; text filtering draws on the
		// adapter's getFilter, which returns getSearchFilter.
		mListView = (AbsListView) view.findViewById(R.id.serie_volume_shgrid);
		mListView.setFastScrollEnabled(true);
		mListView.setTextFilterEnabled(true);
		// setAdapter is called on the concrete class because each sticky-header view needs its
		// matching adapter type; the cast follows the same mIsListMode test as onCreateView.
		if (mIsListMode == Settings.GRID_MODE) {
			((StickyGridHeadersGridView) mListView).setAdapter(mAdapter);
		} else {
			((StickyListHeadersListView) mListView).setAdapter(mAdapter);
		}
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Cover loading is paused only while the list flings and resumes on touch-scroll
				// or idle, keeping fast scrolling smooth.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					mMyImageWorker.setPauseWork(true);
				} else {
					mMyImageWorker.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemClicked(position);
			}
		});

		mEmptyView = (TextView) view.findViewById(R.id.emptyView);
		// The text view shows automatically when the adapter count is 0; setEmptyViewText fills it
		// after a load returns nothing.
		mListView.setEmptyView(mEmptyView);
	}

	// Conserve les vues d'un item de la liste
	class ViewHolder {
		/**
		 * Cached child views of one row or cell, so getViewAt can reuse a convertView without
		 * repeated findViewById.
		 */
		TextView title;
		TextView price;
		TextView date;
		TextView cat;
		ImageView imageView;
		ImageView actionImage;
		RatingBar note;
		TextView editor;
		// Vrai si le chargement de l'image est terminé et que l'animation a été
		// lancé
		boolean isImageViewAnimated = false;

	}

	// Conserve les vues d'un header de la liste
	class HeaderViewHolder {
		TextView text1;
		ImageView actionImage;
	}

	/**
	 * Tâche qui récupère les données pour remplir le ListView
	 * 
	 */
	class GetMainDataRunnable implements Runnable {
		/**
		 * Set by stopThread; run checks it only after the request returns, to choose between
		 * updating the list and just hiding progress.
		 */
		boolean isCancelled = false;

		// The cache is loaded on the UI thread, where the adapter reads the list.
		final Runnable mLoadDataFromCache = new Runnable() {
			public void run() {
				loadDataFromCache();
			}
		};

		/**
		 * Showing progress and starting the thread both happen in the constructor, so creating the
		 * object is enough to launch the download.
		 */
		public GetMainDataRunnable() {
			if (mListener != null) {
				mListener.showProgress();
			}
			startThread();
		}

		public void run() {
			MyLogs.i("AbstractFragment_SerieGridView - newInstance");
			boolean listUpdated = true;
			// Liste mise à jour indique si il y a eu une requête pour mettre à
			// jour la liste

			int result = REQUEST_RESULT_OK;

			try {
				// getMainDataRequest runs on this worker thread and hands its list to
				// postObjectList; true means new data, false means nothing newer than the cache.
				listUpdated = getMainDataRequest();
			} catch (RequestManager.ServerErrorException e) {
				e.printStackTrace();
				result = REQUEST_RESULT_SERVER_ERROR;
			} catch (JSONException e) {
				e.printStackTrace();
				result = REQUEST_RESULT_JSON_ERROR;
			} catch (ParseException e) {
				e.printStackTrace();
				result = REQUEST_RESULT_JSON_ERROR;
			} catch (TimeoutException e) {
				e.printStackTrace();
				result = REQUEST_RESULT_SERVER_ERROR;
			}

			// On any failure the cache serves as fallback only when nothing is shown yet; mHandler
			// then treats the error message like a success, refreshing the list or showing the
			// empty text.
			if (result != REQUEST_RESULT_OK) {
				MyLogs.e("Main data request error");
				if (mObjectList.size() == 0) {
					mHandler.post(mLoadDataFromCache);
				}
				Message msg = mHandler.obtainMessage(MSG_MAIN_DATA_REQUEST_ERROR);
				mHandler.sendMessage(msg);
				stopThread();
				return;
			}

			if (!isCancelled && listUpdated == true) {
				MyLogs.d("ListUpdated");
				Message msg = mHandler.obtainMessage(MSG_MAIN_DATA_REQUEST);
				mHandler.sendMessage(msg);
				stopThread();
			} else if (!isCancelled && listUpdated == false) {
				// La liste n'a pas été mise à jour
				// On peut éventuellement déjà avoir chargé les données du
				// cache...
				MyLogs.d("ListNotUpdated");
				Message msg;
				// If onCreate already loaded the cache there is nothing new to display, so only
				// the progress is hidden; otherwise the cache is loaded now and the list
				// refreshed, as for a subclass whose isCacheLoadedOnCreate returns false.
				if (!isCacheLoadedOnCreate()) {
					// Si la liste n'a pas été remplie lors du oncreate
					mHandler.post(mLoadDataFromCache);
					msg = mHandler.obtainMessage(MSG_MAIN_DATA_REQUEST);
				} else {
					// Rien à faire ou à actualiser
					msg = mHandler.obtainMessage(MSG_HIDE_PROGRESS);
				}
				mHandler.sendMessage(msg);
				stopThread();
			} else {
				Message msg = mHandler.obtainMessage(MSG_HIDE_PROGRESS);
				mHandler.sendMessage(msg);
				stopThread();
			}
		}

		private volatile Thread runner;

		/**
		 * Starts at most one thread per instance; the runner check stops a second start.
		 */
		public void startThread() {
			if (runner == null) {
				runner = new Thread(this);
				runner.start();
			}
		}

		/**
		 * Copies runner first so the interrupt reaches the running thread even though the field is
		 * cleared; a second call only sets the flag again.
		 */
		public void stopThread() {
			isCancelled = true;
			Thread moribund = runner;
			if (runner != null) {
				runner = null;
				moribund.interrupt();
			}
		}
	}

	/**
	 * Runnable qui ajoute ou supprime un volume
	 */
	class AddRemoveVolumeRequestRunnable implements Runnable {

		private int mVolumeId;

		private int mRequestType;
		/**
		 * Request kinds; both add-to-collection kinds send the same server request and differ only
		 * in whether the handler removes the volume from the displayed list.
		 */
		public static final int REQUEST_TYPE_ADD_TO_COLLECTION = 0;
		public static final int REQUEST_TYPE_ADD_TO_COLLECTION_FROM_PLANNING = 1;
		public static final int REQUEST_TYPE_REMOVE_FROM_COLLECTION = 2;
		public static final int REQUEST_TYPE_ADD_TO_SHOPPING = 3;
		public static final int REQUEST_TYPE_REMOVE_FROM_SHOPPING = 4;

		boolean isCancelled = false;

		/**
		 * Shows the progress indicator and a progress dialog, then starts the request thread
		 * immediately.
		 */
		public AddRemoveVolumeRequestRunnable(int type, int volumeId) {
			if (mListener != null) {
				mListener.showProgress();
				mListener.showProgressDialog("Traitement en cours", null);
			}
			mRequestType = type;
			mVolumeId = volumeId;
			startThread();
		}

		public void run() {
			String action = "";
			String type = "";
			// Maps the request kind to the action and type query values; an unknown kind leaves
			// both empty.
			switch (mRequestType) {
			case REQUEST_TYPE_ADD_TO_COLLECTION_FROM_PLANNING:
			case REQUEST_TYPE_ADD_TO_COLLECTION:
				action = "add";
				type = "collection";
				break;
			case REQUEST_TYPE_REMOVE_FROM_COLLECTION:
				action = "delete";
				type = "collection";
				break;
			case REQUEST_TYPE_ADD_TO_SHOPPING:
				action = "add";
				type = "shopping";
				break;
			case REQUEST_TYPE_REMOVE_FROM_SHOPPING:
				action = "delete";
				type = "shopping";
				break;
			default:
				break;
			}

			User user = User.getUser(getActivity());
			// Query built from the univers, the stored user's id and session, the list type,
			// action and volume id; mCurrentUnivers must be set and a user must be stored.
			String url = getString(R.string.collection_request) + mCurrentUnivers + "&user_id=" + user.mUserId
					+ "&id_session=" + user.mSessId + "&type=" + type + "&action=" + action + "&id_volume="
					+ mVolumeId;
			// L'identifiant de session n'est pas écrit dans les logs
			MyLogs.d(getString(R.string.collection_request) + mCurrentUnivers + "&user_id=" + user.mUserId + "&type="
					+ type + "&action=" + action + "&id_volume=" + mVolumeId);
			RequestManager.Request request = new RequestManager.Request(url, "", false);
			boolean resultOk = true;
			try {
				String result = request.launchHTTP(false);
				MyLogs.d(result);
				// An empty response body counts as a failure, like a timeout or server error.
				if (result.equals(""))
					resultOk = false;
			} catch (TimeoutException e) {
				e.printStackTrace();
				resultOk = false;
			} catch (RequestManager.ServerErrorException e) {
				e.printStackTrace();
				resultOk = false;
			}
			// An uncancelled request produces a result message, or MSG_ADD_REMOVE_ERROR when it
			// failed; cancellation just hides the progress through MSG_HIDE_PROGRESS.
			if (!isCancelled) {
				int message = 0;
				Message msg;
				Bundle bundle = new Bundle();
				if (resultOk) {
					switch (mRequestType) {
					case REQUEST_TYPE_ADD_TO_COLLECTION:
						message = MSG_ADD_COLLECTION_REQUEST;
						bundle.putInt(DATA_VOLUME_ID, mVolumeId);
						break;
					case REQUEST_TYPE_ADD_TO_COLLECTION_FROM_PLANNING:
						message = MSG_ADD_COLLECTION_REQUEST;
						// -1 tells mHandler to leave the volume in the displayed list; the
						// shopping-add case puts no id at all.
						bundle.putInt(DATA_VOLUME_ID, -1);
						break;
					case REQUEST_TYPE_ADD_TO_SHOPPING:
						message = MSG_ADD_SHOPPING_REQUEST;
						break;
					case REQUEST_TYPE_REMOVE_FROM_SHOPPING:
						message = MSG_REMOVE_SHOPPING;
						bundle.putInt(DATA_VOLUME_ID, mVolumeId);
						break;
					case REQUEST_TYPE_REMOVE_FROM_COLLECTION:
						message = MSG_REMOVE_COLLECTION;
						bundle.putInt(DATA_VOLUME_ID, mVolumeId);
						break;
					}
				} else {
					message = MSG_ADD_REMOVE_ERROR;
				}

				// The Handler delivers this on the thread that created it, so list and adapter
				// changes in handleMessage happen there, not on this worker thread.
				msg = mHandler.obtainMessage(message);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
				stopThread();
			} else {
				Message msg = mHandler.obtainMessage(MSG_HIDE_PROGRESS);
				mHandler.sendMessage(msg);
				stopThread();
			}

		}

		private volatile Thread runner;

		public void startThread() {
			if (runner == null) {
				runner = new Thread(this);
				runner.start();
			}
		}

		public void stopThread() {
			isCancelled = true;
			Thread moribund = runner;
			if (runner != null) {
				runner = null;
				moribund.interrupt();
			}
		}
	}

	// ////////////////
	// Adapteur
	class VolumeListAdapteur extends ArrayAdapter<Object> implements Filterable, StickyListHeadersAdapter {

		/**
		 * getCount and getItem read the fragment's mObjectList field directly, so the adapter
		 * follows a list replaced by setObjectList; getView is delegated to getViewAt, so the
		 * layout ids given to ArrayAdapter do not shape the rows.
		 */
		public VolumeListAdapteur(Context context, int resource, int textViewResourceId, List<Object> objects) {
			super(context, resource, textViewResourceId, objects);

		}

		@Override
		public int getCount() {
			return mObjectList.size();
		}

		@Override
		public Object getItem(int position) {
			return mObjectList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they shift when an item is removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getViewAt(position, convertView, parent);
		}

		// /Header

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			// Headers come from the subclass; rows sharing the same getHeaderIdAt value are
			// grouped under one header.
			return getHeaderViewAt(position, convertView, parent);
		}

		@Override
		public long getHeaderId(int position) {
			return getHeaderIdAt(position);
		}

		@Override
		public android.widget.Filter getFilter() {
			return getSearchFilter();
		}
	}

	// ////////////////
	// Adapteur
	class VolumeGridAdapteur extends ArrayAdapter<Object> implements Filterable, StickyGridHeadersSimpleAdapter {

		/**
		 * Same delegation as VolumeListAdapteur, but implementing the grid widget's
		 * StickyGridHeadersSimpleAdapter interface.
		 */
		public VolumeGridAdapteur(Context context, int resource, int textViewResourceId, List<Object> objects) {
			super(context, resource, textViewResourceId, objects);

		}

		@Override
		public int getCount() {
			return mObjectList.size();
		}

		@Override
		public Object getItem(int position) {
			return mObjectList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getViewAt(position, convertView, parent);
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			return getHeaderViewAt(position, convertView, parent);
		}

		@Override
		public long getHeaderId(int position) {
			return getHeaderIdAt(position);
		}

		@Override
		public android.widget.Filter getFilter() {
			return getSearchFilter();
		}
	}

	/**
	 * Recherche les données principales et remplit le tableau d'objet
	 * 
	 * @return Vrai si la liste de données a été actualisé, faux si elle ne l'a
	 *         pas été
	 */
	public abstract boolean getMainDataRequest() throws TimeoutException, RequestManager.ServerErrorException,
			JSONException, ParseException;

	/** Charge les données depuis le cache local */
	public abstract void loadDataFromCache();

	/**
	 * Retourne l'url qui sera utilisé pour charger les données principales
	 * 
	 * @return L'url des données principales
	 */
	public abstract String getMainDataUrl();

	/**
	 * Requis pour implémenter le filtre de recherche
	 * 
	 * @return Le filtre de recherche
	 */
	public abstract Filter getSearchFilter();

	/**
	 * Permet d'initialiser les sections si le type de liste le requiert
	 */
	public abstract void initListSection();

	/** Action à effectuer lors du clic sur un item */
	public abstract void onItemClicked(int position);

	/**
	 * Retourne l'id du Header
	 * 
	 * @return l'id du Header dans le tableau de section
	 */
	public abstract long getHeaderIdAt(int position);

	/**
	 * Renvoie la vue du Header en fonction de la position
	 * 
	 * @return La vue du Header à la position déterminé
	 */
	public abstract View getHeaderViewAt(int position, View headerView, ViewGroup parent);

	/**
	 * Renvoie la vue au bon emplacement selon la grille
	 * 
	 * @return la vue de l'item
	 */
	public abstract View getViewAt(int position, View convertView, ViewGroup parent);

	/**
	 * Retourne le préfixe servant à former le nom de l'image en fonction du type
	 * de série
	 * 
	 * @return le préfixe à utiliser
	 */
	public String getUniversPrefixForImage() {
		// Chooses the cover-name prefix from mCurrentUnivers: manga, bd and comics each have their
		// own, and any other univers falls to the last one; a null univers throws here.
		return (mCurrentUnivers.equals("manga")) ? "ms" : (mCurrentUnivers.equals("bd")) ? "bds" : (mCurrentUnivers
				.equals("comics")) ? "cs" : "cis";
	}

	/** Pour permettre l'affichage des animations propre à chaque fragment */
	public void showProgressView() {
	}

	/** Pour permettre l'affichage des animations propre à chaque fragment */
	public void hideProgressView() {

	}

	/**
	 * Tells onCreate whether to fill the list from cache at once, and tells GetMainDataRunnable
	 * whether a not-updated answer still needs a cache load.
	 */
	public abstract boolean isCacheLoadedOnCreate();

	/**
	 * Called after a display mode change so a new fragment builds the matching adapter and layout.
	 */
	public abstract void restartFragment();

	/**
	 * Called by mHandler when a load leaves mObjectList empty.
	 */
	public abstract void setEmptyViewText();

	public void showAddRemoveMultiple(ArrayList<Volume> volumeList) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// One label per volume title, in list order; no item starts checked and both buttons only
		// close the dialog.
		CharSequence[] list = new CharSequence[volumeList.size()];
		for (int i = 0; i < volumeList.size(); i++) {
			list[i] = volumeList.get(i).mTitle;
		}

		builder.setMultiChoiceItems(list, null, null);
		builder.setPositiveButton("OK", null);
		builder.setNegativeButton("Annuler", null);
		builder.show();

	}

	public abstract PopupMenu getPopupMenuForItem(View v, Object object);

	/**
	 * Utilisé pour retirer un volume de la liste
	 * 
	 * @param volumeId
	 */
	public void removeVolumeFromGrid(int volumeId) {
		// Every element is cast to Volume, so the list must hold only volumes. Only the first
		// match is removed and the loop breaks at once, since this size is stale after removal.
		// For example ids 10, 42, 7 with volumeId 42 remove index 1, leaving 10, 7, and sections
		// are rebuilt before the redraw.
		int size = mObjectList.size();
		for (int i = 0; i < size; i++) {
			Volume vol = (Volume) mObjectList.get(i);
			if (vol.mId == volumeId) {
				mObjectList.remove(i);
				initListSection();
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			String message = "";
			Bundle data;
			// Every message first hides the progress indicator and dialog that the runnables
			// opened.
			if (mListener != null) {
				mListener.hideProgress();
				mListener.hideProgresDialog();
			}
			switch (msg.what) {
			case MSG_HIDE_PROGRESS:
				return;
			case MSG_MAIN_DATA_REQUEST_ERROR:
			// Error and success share this branch: the worker has already fallen back to the cache
			// if needed, so both just redraw and show the empty text when no volume remains.
			case MSG_MAIN_DATA_REQUEST:
				MyLogs.i("mHandler VolumeList updated");
				// Les données de la liste ont été mises à jour
				mAdapter.notifyDataSetChanged();
				if (mObjectList.size() == 0) {
					setEmptyViewText();
				}
				return;
			case MSG_ADD_COLLECTION_REQUEST:
				message = "Le volume a été ajouté à votre collection";
				data = msg.getData();
				// -1 comes from the planning variant, whose list keeps the volume.
				if (data.getInt(DATA_VOLUME_ID) != -1) {
					removeVolumeFromGrid(data.getInt(DATA_VOLUME_ID));
				}
				break;
			case MSG_ADD_SHOPPING_REQUEST:
				message = "Le volume a été ajouté à votre liste d'achat";
				break;
			case MSG_REMOVE_COLLECTION:
				message = "Le volume a été supprimé de votre collection";
				data = msg.getData();
				removeVolumeFromGrid(data.getInt(DATA_VOLUME_ID));
				break;
			case MSG_REMOVE_SHOPPING:
				message = "Le volume a été supprimé de votre liste d'achat";
				data = msg.getData();
				removeVolumeFromGrid(data.getInt(DATA_VOLUME_ID));

				break;
			case MSG_ADD_REMOVE_ERROR:
				message = "Une erreur s'est produite, impossible d'effectuer cette action";
				break;
			default:
				break;
			}
			// The confirmation or error text is shown after the list change, and only while a
			// listener is attached.
			if (mListener != null) {
				mListener.showStandardMessage(message);
			}

		};
	};
}
