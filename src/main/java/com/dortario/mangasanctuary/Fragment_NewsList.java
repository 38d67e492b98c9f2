/*
 * Shows the news of one univers in a list with sticky date headers. The list is first filled from
 * the cache through the listener. A GetNewsRunnable then fetches page 0, or a later page at an
 * offset, on its own thread and posts the parsed page to newsRequestHandler. The handler replaces
 * or extends mNewsList, rebuilds mDateSection and refreshes the adapter. The adapter draws
 * position 0 as a large top item, the last position as a "more" button that starts the next page
 * request, and the rest as normal rows; mListener must be set in onAttach before onCreate builds
 * the adapter, because the adapter reads its context wrapper when it is constructed.
 */
package com.dortario.mangasanctuary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.dortario.mangasanctuary.data.News;
import com.dortario.mangasanctuary.data.Parsers;
import com.dortario.mangasanctuary.data.User;
import com.dortario.mangasanctuary.interfaces.FragmentInteractionListener;
import com.dortario.mangasanctuary.util.MyImageWorker;
import com.dortario.utillib.MyLogs;
import com.dortario.utillib.RequestManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class Fragment_NewsList extends Fragment {

	// Parsing
	private ArrayList<News> mNewsList = new ArrayList<News>(20);

	/**
	 * Holds one entry per news item, its mDateShort, in list order. getHeaderId uses the index of
	 * a date's first occurrence as the header id, so items of the same day share one header; for
	 * example, dates [A, A, B] give id 0 to both A items and id 2 to the B item.
	 */
	private ArrayList<Long> mDateSection = new ArrayList<Long>(); // Section grouped by date

	// Util
	private FragmentInteractionListener mListener;
	private NewsListAdapter mNewsListAdapter;
	private StickyListHeadersListView mStickyListHeadersListView;
	private MyImageWorker mMyImageWorker;

	/**
	 * The adapter uses three formats: the full weekday date for section headers, the plain date
	 * for the top item and the hour alone for ordinary rows.
	 */
	SimpleDateFormat mSimpleDateFormatSection = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.FRANCE);
	SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("d MMMM yyyy", Locale.FRANCE);
	SimpleDateFormat mHourDateFormat = new SimpleDateFormat("HH:mm", Locale.FRANCE);

	/**
	 * The request now in progress. The adapter starts a new page request only when this is null or
	 * already cancelled.
	 */
	private GetNewsRunnable mGetNewsTask;

	// Content
	private String mCurrentUnivers;

	/**
	 * Pixel sizes read from dimension resources in onCreate and passed to the image worker for
	 * every thumbnail, both the top item's and the rows'.
	 */
	private int mImageThumbWidht;
	private int mImageThumbHeight;

	// Messages return by the request
	public static final String MSG_REQUEST_RESULT = "requestResult";
	/**
	 * MSG_HIDE_PROGRESS marks the messages posted by stopThread, which carry no list.
	 * MSG_IS_FIRST_REQUEST tells the handler whether msg.obj replaces the list or extends it.
	 */
	public static final String MSG_HIDE_PROGRESS = "hideProgress";
	public static final String MSG_IS_FIRST_REQUEST = "isFirstRequest";

	/**
	 * Handler reception for message by anotherThread
	 */

	public Handler newsRequestHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.getData().getBoolean(MSG_HIDE_PROGRESS, false)) {
				if (mListener != null)
					mListener.hideProgress();
			} else {
				// The page parsed by the worker is put in the list here, on the thread that draws
				// it: the first page replaces the list, a later one is appended to a copy, since
				// an open detail screen shows the list it was given.
				if (msg.getData().getBoolean(MSG_IS_FIRST_REQUEST))
					mNewsList = (ArrayList<News>) msg.obj;
				else {
					mNewsList = new ArrayList<News>(mNewsList);
					mNewsList.addAll((ArrayList<News>) msg.obj);
				}
				// The sections must be rebuilt after each list change, because getHeaderId looks
				// items up by index in mDateSection.
				initDateSection();
				mNewsListAdapter.notifyDataSetChanged();

				hideProgressView();
			}
		};
	};

	/**
	 * Creates new instance of the fragment
	 * 
	 * @param currentUnivers
	 *            univers to load news from
	 * @return Fragment_NewsList instance
	 */

	public static Fragment_NewsList newInstance(String currentUnivers) {
		Fragment_NewsList fragment = new Fragment_NewsList();
		// The univers is kept in a field rather than in fragment arguments, so onSaveInstanceState
		// writes it out and onCreate reads it back when the field is null.
		fragment.setUnivers(currentUnivers);
		return fragment;
	}

	/**
	 * @param currentUnivers
	 *            set the current current univer from mainActivity
	 */
	public void setUnivers(String currentUnivers) {
		mCurrentUnivers = currentUnivers;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		MyLogs.i("NewsList onSaveInstanceState");

		outState.putString("currentUnivers", mCurrentUnivers);
		// Saves the whole current list so that a recreated fragment can show it before any request
		// returns.
		outState.putParcelableArrayList("newsList", mNewsList);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLogs.t("Fragment_NewsList onCreate");
		// Standard navigation mode
		((Activity_Main) getActivity()).getSupportActionBar().setNavigationMode(0);

		mImageThumbWidht = getResources().getDimensionPixelSize(R.dimen.image_topnews_width);
		mImageThumbHeight = getResources().getDimensionPixelSize(R.dimen.image_topnews_height);

		MyLogs.d("OnCreste - NewsList size : " + mNewsList.size());

		// Restores only when the field is null, that is when the instance was rebuilt instead of
		// retained, since a retained instance still has its fields.
		if (mCurrentUnivers == null && savedInstanceState != null) {
			mCurrentUnivers = savedInstanceState.getString("currentUnivers");
			mNewsList = savedInstanceState.getParcelableArrayList("newsList");
			hideProgressView();
		}

		// The adapter is handed the list, but getCount and getItem read the mNewsList field
		// directly, so later replacements of the field still reach the screen.
		mNewsListAdapter = new NewsListAdapter(getActivity().getApplicationContext(), R.layout.item_list_news,
				R.id.news_list_topnews_title, mNewsList);

		// The cached content is shown first; creating GetNewsRunnable(0) then starts the
		// first-page request at once, because its constructor launches the thread.
		loadDataFromCache();
		mGetNewsTask = new GetNewsRunnable(0);

		setHasOptionsMenu(true);
		// Keeps this instance across configuration changes, so the list, the adapter and a running
		// request survive them.
		setRetainInstance(true);

	}

	/**
	 * Loads the news list from the cache, if any, and refreshes the list.
	 */
	public void loadDataFromCache() {
		MyLogs.i("NewsList - loadDataFromCache");

		String stringFromCache = "";

		if (mListener != null) {
			// The key is the same string GetNewsRunnable uses for page 0 before the user
			// parameters are added, so a reply cached there is found here.
			stringFromCache = mListener.getFileFromCache(getString(R.string.news_request) + mCurrentUnivers
					+ "&gzip=2");
			MyLogs.d("key : " + getString(R.string.news_request) + mCurrentUnivers);
			// An empty string means nothing is cached. On a parse error the exception is logged
			// and the previous list stays.
			if (!stringFromCache.equals("")) {
				try {
					mNewsList = Parsers.parseNewsList(stringFromCache, true);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		if (mNewsList.size() > 0) {
			MyLogs.d("News parsed from cache nbNews: " + mNewsList.size());
			initDateSection();
			mNewsListAdapter.notifyDataSetChanged();
		}
	}

	public void initDateSection() {

		mDateSection = new ArrayList<Long>();

		for (News news : mNewsList) {
			mDateSection.add(news.mDateShort);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootview = inflater.inflate(R.layout.fragment_news_list, container, false);
		return rootview;
	}

	@Override
	public void onAttach(Activity activity) {
		MyLogs.t("Fragment_NewsList onAttach");
		if (activity == null)
			MyLogs.e("Activity is null");
		super.onAttach(activity);

		try {
			// A host activity that does not implement the listener interface fails here with a
			// message naming that activity.
			mListener = (FragmentInteractionListener) activity;
			mListener.closeNavigationPane();
			mListener.seTActionBarTitle("Actus");

			mMyImageWorker = new MyImageWorker(activity);

		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		MyLogs.t("Fragment_NewsList On Activity Created");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDetach() {
		MyLogs.t("NewsList Detached");
		super.onDetach();
		// stopThread marks the runnable cancelled, so a run that checks isCancelled after this
		// point posts no page.
		if (mGetNewsTask != null)
			mGetNewsTask.stopThread();

		if (mListener != null) {
			mListener = null;
		}

	}

	@Override
	public void onResume() {
		MyLogs.t("NewsList Resumed");
		// Image loading resumes here after onPause told the worker to end its tasks early.
		mMyImageWorker.setExitTasksEarly(false);
		mNewsListAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (null != mListener) {
			mListener.sendGAView("News liste");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		MyLogs.t("NewsList paused");
		mMyImageWorker.setPauseWork(false);
		mMyImageWorker.setExitTasksEarly(true);
		super.onPause();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		MyLogs.t("NewsList view created");
		// Invalidates the adapter before it is attached to the newly created list view.
		mNewsListAdapter.notifyDataSetInvalidated();

		mStickyListHeadersListView = (StickyListHeadersListView) view.findViewById(R.id.news_list);

		mStickyListHeadersListView.setAdapter(mNewsListAdapter);
		mStickyListHeadersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				// The position indexes mNewsList directly, which matches the rows because getItem
				// reads the same field.
				mListener.openDetailFragment(mNewsList, position);
			}
		});
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_menu_news_list, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Selecting any menu item starts a fresh request from offset 0.
		mGetNewsTask = new GetNewsRunnable(0);
		return true;
	}

	public void hideProgressView() {
	}

	class GetNewsRunnable implements Runnable {
		/**
		 * Set by stopThread, which runs on detach and at the end of every run, so a finished
		 * request counts as cancelled and the more button may start the next one.
		 */
		boolean isCancelled = false;
		int mStart = 0;

		private volatile Thread runner;

		/**
		 * Shows progress and starts the thread immediately, so constructing the object is what
		 * launches the request.
		 */
		public GetNewsRunnable(int start) {
			if (mListener != null)
				mListener.showProgress();

			mStart = start;

			startThread();
		}

		@Override
		public void run() {

			MyLogs.t("S News Request");
			// Built without user parameters so that it also serves as the cache key.
			String urlString = getString(R.string.news_request) + mCurrentUnivers + "&gzip=2";

			boolean isFirstRequest = true;
			boolean isToUpdate = true;
			ArrayList<News> page = null;

			// Later pages ask for items from an offset; with 20 items loaded, the request gets
			// start=20.
			if (mStart != 0)
				urlString += "&start=" + mStart;

			try {
				User aUser = User.getUser(getActivity());
				String replyString = new RequestManager.Request(urlString + "&user_id=" + aUser.mUserId
						+ "&id_session=" + aUser.mSessId, "", false).launchHTTP(true);

				MyLogs.d(replyString);

				// Page 0 is compared with the cached reply. If the reply is the same, isToUpdate
				// is false and no list message is posted, so the list shown from the cache stays.
				if (mStart == 0) {
					String cacheFile = "";

					if (mListener != null) {
						cacheFile = mListener.getFileFromCache(urlString);
					}

					int compare = replyString.compareTo(cacheFile);

					MyLogs.d("Comparaison : " + compare);

					if (replyString != null && !replyString.equals(cacheFile)) {
						page = Parsers.parseNewsList(replyString, true);

						// The reply is cached only once it has parsed into a list; if parsing
						// throws, nothing is cached.
						if (page != null) {
							if (mListener != null) {
								mListener.addFileToCache(urlString, replyString);
								MyLogs.d("News File added to cache :" + urlString);
							}
							MyLogs.d("News loaded from Request");
						}

					} else {
						isToUpdate = false;
					}
				} else {
					// Later pages are appended by the handler. An empty page changes nothing and
					// posts no refresh, which would redraw the footer and ask for it again.
					page = Parsers.parseNewsList(replyString, false);
					isToUpdate = page.size() > 0;
				}

			} catch (RequestManager.ServerErrorException e) {
				// Every failure clears isToUpdate, so the only message posted is the hide-progress
				// one from stopThread.
				e.printStackTrace();
				isToUpdate = false;
			} catch (JSONException e) {
				e.printStackTrace();
				isToUpdate = false;
			} catch (ParseException e) {
				e.printStackTrace();
				isToUpdate = false;
			} catch (Exception e) {
				e.printStackTrace();
				isToUpdate = false;
			}

			// A cancelled or failed runnable never posts a refresh. The hide-progress message from
			// stopThread is sent in every case.
			if (!isCancelled) {
				if (isToUpdate) {
					Message msg = newsRequestHandler.obtainMessage(0, page);
					Bundle bundle = new Bundle();
					// The flag is true exactly when mStart is 0; a request at start=20 sends
					// false, and the handler appends the page.
					bundle.putBoolean(MSG_IS_FIRST_REQUEST, mStart == 0 ? isFirstRequest : !isFirstRequest);
					msg.setData(bundle);
					newsRequestHandler.sendMessage(msg);
				}
			}
			// Every run ends here, which hides progress and sets isCancelled, freeing the more
			// button to start the next page.
			stopThread();
		}

		public void startThread() {
			// Repeated calls start only one thread. Once stopThread clears runner, a later call
			// would start a new thread.
			if (runner == null) {
				runner = new Thread(this);
				runner.start();
			}
		}

		public void stopThread() {
			Message msg = newsRequestHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putBoolean(MSG_HIDE_PROGRESS, true);
			msg.setData(bundle);
			newsRequestHandler.sendMessage(msg);
			isCancelled = true;

			if (runner != null) {
				Thread moribund = runner;
				// runner is cleared before the interrupt, so startThread sees no live thread.
				runner = null;
				moribund.interrupt();
			}
		}

	}

	// ------------------------------------------------------------ //
	// --------------------- Adapters Class ------------------------ //
	// ------------------------------------------------------------ //
	public class NewsListAdapter extends ArrayAdapter<News> implements StickyListHeadersAdapter {

		/**
		 * Read when the adapter is constructed, so the adapter can only be built after onAttach
		 * has set mListener.
		 */
		ContextThemeWrapper ctw = mListener.getContextWrapper();
		private LayoutInflater inflater = (LayoutInflater) ctw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public NewsListAdapter(Context context, int resource, int textViewResourceId, List<News> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public int getCount() {
			return mNewsList.size();
		}

		@Override
		public News getItem(int position) {
			return mNewsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Position 0 is always drawn with the top-news layout. A recycled view of the row type
			// fails the instanceof check and is inflated anew.
			if (position == 0) { // TopNews

				ViewHolderTopNews holderTopNews;

				if (convertView == null || !(convertView.getTag() instanceof ViewHolderTopNews)) {

					holderTopNews = new ViewHolderTopNews();

					convertView = inflater.inflate(R.layout.item_top_news, parent, false);

					holderTopNews.category = (TextView) convertView.findViewById(R.id.news_list_topnews_cat);
					holderTopNews.title = (TextView) convertView.findViewById(R.id.news_list_topnews_title);
					holderTopNews.subtitle = (TextView) convertView.findViewById(R.id.news_list_topnews_subtitle);
					holderTopNews.time = (TextView) convertView.findViewById(R.id.news_list_topnews_date);
					holderTopNews.imageView = (ImageView) convertView.findViewById(R.id.news_list_topnews_image);
				} else
					holderTopNews = (ViewHolderTopNews) convertView.getTag();

				News aNews = getItem(position);

				holderTopNews.category.setText(aNews.mType);
				holderTopNews.title.setText(aNews.mTitle);
				holderTopNews.subtitle.setText(Html.fromHtml(aNews.mHeader));
				holderTopNews.time.setText("le " + mSimpleDateFormat.format(aNews.mDate));

				MyLogs.d("TopNews :" + mNewsList.get(0).mId);

				mMyImageWorker.loadImage("https://img.portal.example/thumbs_news_app/" + mNewsList.get(0).mId + ".jpg",
						holderTopNews.imageView, mImageThumbWidht, mImageThumbHeight);

			} else { // other News

				final ViewHolder holder;

				if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
					holder = new ViewHolder();

					convertView = inflater.inflate(R.layout.item_list_news, parent, false);

					holder.time = (TextView) convertView.findViewById(R.id.item_news_time);
					holder.title = (TextView) convertView.findViewById(R.id.item_news_title);
					holder.subtitle = (TextView) convertView.findViewById(R.id.item_news_subtitle);
					holder.category = (TextView) convertView.findViewById(R.id.item_news_cat);
					holder.imageView = (ImageView) convertView.findViewById(R.id.item_news_image);
					holder.more = (LinearLayout) convertView.findViewById(R.id.item_news_layout_more);
					holder.infos = (LinearLayout) convertView.findViewById(R.id.item_news_layout_infos);
					convertView.setTag(holder);
				} else
					holder = (ViewHolder) convertView.getTag();

				// The last position is kept for the more button, and that item is not drawn as a
				// row; with 20 items, positions 1 to 18 are rows and 19 is the button.
				if (position < getCount() - 1) {
					News aNews = getItem(position);

					holder.more.setVisibility(View.GONE);
					holder.infos.setVisibility(View.VISIBLE);
					holder.title.setText(aNews.mTitle);
					holder.subtitle.setText(Html.fromHtml(aNews.mHeader));
					holder.time.setText(mHourDateFormat.format(aNews.mDate));
					holder.category.setText(aNews.mType);

					mMyImageWorker.loadImage("https://img.portal.example/thumbs_news_app/" + aNews.mId + ".jpg",
							holder.imageView, mImageThumbWidht, mImageThumbHeight);
				} else {
					// More News Button
					if (mNewsList.size() < 100 && mNewsList.size() > 0) {
						holder.more.setVisibility(View.VISIBLE);
						holder.infos.setVisibility(View.GONE);

						if (mGetNewsTask == null || mGetNewsTask.isCancelled) {
							mGetNewsTask = new GetNewsRunnable(mNewsList.size());
						}

					} else {
						holder.more.setVisibility(View.GONE);
						holder.infos.setVisibility(View.GONE);
					}

				}
			}

			return convertView;
		}

		class ViewHolderTopNews {
			TextView category;
			TextView title;
			TextView subtitle;
			TextView time;
			ImageView imageView;
			LinearLayout infos;
		}

		class ViewHolder {
			TextView category;
			TextView title;
			TextView subtitle;
			TextView time;
			ImageView imageView;
			boolean isImageViewAnimated = false;
			LinearLayout more;
			LinearLayout infos;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			final HeaderViewHolder holderLayout;
			if (convertView == null) {

				holderLayout = new HeaderViewHolder();

				convertView = inflater.inflate(R.layout.header_list_news, parent, false);
				holderLayout.text1 = (TextView) convertView.findViewById(R.id.tv_header);
				convertView.setTag(holderLayout);
			} else
				holderLayout = (HeaderViewHolder) convertView.getTag();

			// The header shows the item's day, with its first letter upper-cased in the French
			// locale.
			String dateString = mSimpleDateFormatSection.format(new Date(getItem(position).mDateShort));
			holderLayout.text1.setText(dateString.substring(0, 1).toUpperCase(Locale.FRANCE) + dateString.substring(1));

			// The top item's header is hidden; getHeaderId gives it its own id of -1.
			if (position == 0)
				holderLayout.text1.setVisibility(View.GONE);
			else
				holderLayout.text1.setVisibility(View.VISIBLE);

			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			if (position == 0) {
				return -1;
			} else if (position < mNewsList.size() - 1) {

				// The id is the index of the first item of the same day, so all rows of one day
				// share a header.
				return mDateSection.indexOf(getItem(position).mDateShort);
			} else
				return mDateSection.indexOf(getItem(position - 1).mDateShort); // More button
		}

		class HeaderViewHolder {
			TextView text1;
		}

	}
}
