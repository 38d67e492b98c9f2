/*
 * Shows a swipeable set of news articles, one page per entry of mNewsList, each built by the inner
 * NewsDetailPagerAdapter as a tab host holding the article HTML and its comments. The list,
 * selected index and universe string come from newInstance setters or from the saved Bundle, and
 * onSaveInstanceState writes them back. HTML5 fullscreen video from an article web view is moved
 * into mCustomViewContainer over the pager, and hideCustomView undoes this on back press, end of
 * playback, error or when the web view asks. Posting a comment goes from a dialog to
 * SendCommentTask, which posts to the server, replaces the article's comment list with the parsed
 * reply and refreshes the comments view and tab label. The host activity must implement
 * FragmentInteractionListener, which supplies dialogs, login state, navigation and screen
 * tracking.
 */
package com.dortario.mangasanctuary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.VideoView;

import com.dortario.mangasanctuary.data.Comment;
import com.dortario.mangasanctuary.data.News;
import com.dortario.mangasanctuary.data.Parsers;
import com.dortario.mangasanctuary.data.User;
import com.dortario.mangasanctuary.interfaces.FragmentInteractionListener;
import com.dortario.mangasanctuary.util.MyImageWorker;
import com.dortario.mangasanctuary.widget.MyWebView;
import com.dortario.mangasanctuary.widget.MyWebViewForComments;
import com.dortario.utillib.MyLogs;
import com.dortario.utillib.RequestManager;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class Fragment_NewsDetail extends Fragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private FragmentInteractionListener mListener;
	private NewsDetailPagerAdapter mNewsDetailPagerAdapter;
	private MyImageWorker mMyImageWorker;

	// News details
	private ArrayList<News> mNewsList = new ArrayList<News>();
	private String mCurrentUnivers;
	private int mCurrentNews;
	private int mImageThumbWidht;
	private int mImageThumbHeight;
	/**
	 * Formats article dates as day number, full French month name, year, then 24-hour time after
	 * "à"; the result is shown after "Le " on each page.
	 */
	SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd MMMM yyyy à HH:mm", Locale.FRANCE);

	private ViewPager mViewPager;
	private ShareActionProvider mShareActionProvider;

	/**
	 * Values are set straight into fields rather than an arguments Bundle, so they survive
	 * recreation only through onSaveInstanceState and the restore in onCreate.
	 */
	public static Fragment_NewsDetail newInstance(ArrayList<News> newsList, int selectedNews, String currentUnivers) {
		MyLogs.t("Fragment_NewsDetail - newInstance");
		Fragment_NewsDetail frag = new Fragment_NewsDetail();
		frag.setNewsList(newsList);
		frag.setCurrentNews(selectedNews);
		frag.setCurrentUnivers(currentUnivers);

		return frag;
	}

	public void setNewsList(ArrayList<News> newsList) {
		this.mNewsList = newsList;
	}

	public void setCurrentNews(int currentNews) {
		this.mCurrentNews = currentNews;
	}

	public void setCurrentUnivers(String currentUnivers) {
		this.mCurrentUnivers = currentUnivers;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MyLogs.t("Fragment_NewsDetail - onCreate");
		super.onCreate(savedInstanceState);

		// Pixel size requested for every page's header image in instantiateItem.
		mImageThumbWidht = getResources().getDimensionPixelSize(R.dimen.image_topnews_width);
		mImageThumbHeight = getResources().getDimensionPixelSize(R.dimen.image_topnews_height);

		// On recreation the saved values replace whatever the setters gave; the keys must match
		// those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			mCurrentUnivers = savedInstanceState.getString("currentUnivers");
			mCurrentNews = savedInstanceState.getInt("currentNews");
			mNewsList = savedInstanceState.getParcelableArrayList("newsList");
		}

		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		MyLogs.i("NewsDetail onSaveInstanceState");
		outState.putString("currentUnivers", mCurrentUnivers);
		outState.putParcelableArrayList("newsList", mNewsList);
		outState.putInt("currentNews", mCurrentNews);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_news_detail, container, false);

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		MyLogs.t("Fragment_NewsDetail - onAttach");
		super.onAttach(activity);

		try {
			// The cast fails fast when the host does not implement the listener; the image worker
			// is built here because it needs the activity, and onResume and onPause use it.
			mListener = (FragmentInteractionListener) activity;
			mMyImageWorker = new MyImageWorker(activity);
		} catch (ClassCastException e) {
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
		MyLogs.t("Fragment_NewsDetail - onDetach");
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onResume() {
		MyLogs.t("Fragment_NewsDetail - onResume");
		super.onResume();
		// Undoes the early-exit flag that onPause sets on the image worker.
		mMyImageWorker.setExitTasksEarly(false);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Send a screen view.
		if (mListener != null) {
			mListener.sendGAView("News detail");
		}
	}

	@Override
	public void onDestroy() {
		MyLogs.t("Fragment_NewsDetail - OnDestroy");
		// Emptying the list makes getCount return 0, and because getItemPosition always answers
		// POSITION_NONE the pager destroys every page, which pauses each article web view in
		// destroyItem.
		mNewsList = new ArrayList<News>();
		mNewsDetailPagerAdapter.notifyDataSetChanged();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		MyLogs.t("Fragment_NewsDetail - OnPause");
		// Clears the pause flag and asks the worker to end pending image tasks early while the
		// fragment is not in front.
		mMyImageWorker.setPauseWork(false);
		mMyImageWorker.setExitTasksEarly(true);
		super.onPause();
	}

	@Override
	public void onStop() {
		MyLogs.t("Fragment_NewsDetail - OnStop");
		super.onStop();
	}

	// For video view ******************
	public boolean onBackPressed() {
		if (mCustomView != null) { // we are playing an HTML5 video
			hideCustomView();
			return true;
		}

		return false;
	}

	/**
	 * mCustomView being non-null is the flag for "a fullscreen video is showing";
	 * onShowCustomView, hideCustomView and onBackPressed all test it.
	 */
	public View mCustomView;
	public WebChromeClient.CustomViewCallback mCustomViewCallback;
	public FrameLayout mCustomViewContainer;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		MyLogs.t("Fragment_NewsDetail - onViewCreated");

		// The container lies over the pager in the fragment layout and stays hidden until a web
		// view asks for fullscreen.
		mCustomViewContainer = (FrameLayout) view.findViewById(R.id.fullscreen_custom_content);
		mViewPager = (ViewPager) view.findViewById(R.id.detail_pager);
		mNewsDetailPagerAdapter = new NewsDetailPagerAdapter();
		mViewPager.setAdapter(mNewsDetailPagerAdapter);
		// Set after setAdapter so the index resolves against mNewsList; the page listener then
		// keeps mCurrentNews equal to the visible page so saved state reopens the article last
		// viewed.
		mViewPager.setCurrentItem(mCurrentNews);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				mCurrentNews = position;
				if (mShareActionProvider != null) {
					mShareActionProvider.setShareIntent(createShareIntent());
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_menu_news_detail, menu);

		MenuItem shareMenuItem = menu.findItem(R.id.menu_share);
		// The share item's icon is set in code after the menu resource is inflated.
		shareMenuItem.setIcon(R.drawable.ic_menu_share);
		mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareMenuItem);
		mShareActionProvider.setShareIntent(createShareIntent());
	}

	public Intent createShareIntent() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = mNewsList.get(mCurrentNews).mTitle;
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Sanctuary");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

		return sharingIntent;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Steps run in reverse of onShowCustomView: detach the video view, clear the flag, hide the
	 * container, tell the web view through its callback, then show the pager; the null check makes
	 * a second call, such as completion followed by onHideCustomView, do nothing.
	 */
	public void hideCustomView() {
		if (mCustomView != null) {
			mCustomView.setVisibility(View.GONE);
			mCustomViewContainer.removeView(mCustomView);
			mCustomView = null;
			mCustomViewContainer.setVisibility(View.GONE);
			mCustomViewCallback.onCustomViewHidden();
			mViewPager.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Playback is stopped before the fullscreen view is removed.
		mp.stop();
		hideCustomView();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		hideCustomView();
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion as well.
		return true;
	}

	// News detail page adapter****
	public class NewsDetailPagerAdapter extends PagerAdapter {
		News mNews;
		LayoutInflater li;

		@Override
		public Object instantiateItem(View collection, int position) {

			// Created lazily on the first page from the activity, so pages can only be built while
			// the fragment is attached.
			if (li == null) {
				li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			// position indexes mNewsList directly and stays below getCount.
			final News news = mNewsList.get(position);
			// AppendData
			LinearLayout container = (LinearLayout) li.inflate(R.layout.layout_news_detail, null);
			ImageView newsPic = (ImageView) container.findViewById(R.id.news_detail_image);
			// The header image is looked up by the article id and scaled to the thumbnail size
			// read in onCreate.
			mMyImageWorker.loadImage("https://img.news-site.example/thumbs_news_app/" + news.mId + ".jpg", newsPic,
					mImageThumbWidht, mImageThumbHeight);

			((TextView) container.findViewById(R.id.news_detail_cat)).setText(news.mType);
			((TextView) container.findViewById(R.id.news_detail_date)).setText("Le " + mSimpleDateFormat.format(news.mDate));
			((TextView) container.findViewById(R.id.news_detail_title)).setText(news.mTitle);
			((TextView) container.findViewById(R.id.news_detail_author)).setText("Rédigé par " + news.mAuthor);

			// The same button is fetched again further down to set its visibility from the comment
			// count.
			Button moreCommBtn = (Button) container.findViewById(R.id.bt_more_comments);
			moreCommBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mListener.openMoreCommentForNews(news);
				}
			});

			// Set up tabHost *************************
			final TabHost tabHost = (TabHost) container.findViewById(R.id.news_detail_tabhost);
			// setup() must come before addTab when the TabHost is not inside a TabActivity.
			tabHost.setup();

			// News ***********************************
			MyWebView newsWebView = (MyWebView) container.findViewById(R.id.news_detail_webview);
			newsWebView.setFragmentListener(mListener);
			initWebViewForVideo(newsWebView);
			// The header string is put before the article HTML and both are loaded as one
			// document.
			newsWebView.loadData(news.mHeader + news.mHtml);

			TabHost.TabSpec specNew = tabHost.newTabSpec("content");
			specNew.setIndicator("News");
			specNew.setContent(R.id.news_detail_webview);
			tabHost.addTab(specNew);

			// Comment ********************************

			final MyWebViewForComments webViewComment = (MyWebViewForComments) container
					.findViewById(R.id.news_comments_webview);
			TextView emptyViewComment = (TextView) container.findViewById(R.id.emptyView);
			webViewComment.setEmptyView(emptyViewComment);

			// If no comments
			if (news.mCommentsList.size() == 0) {
				webViewComment.setNoComments();
			} else {
				webViewComment.loadData(news.mCommentsList, false);
			}

			Button moreComments = (Button) container.findViewById(R.id.bt_more_comments);
			// The button appears only above 20 comments: a count of 20 hides it, 21 shows it.
			if (news.mNbComment > 20) {
				moreComments.setVisibility(View.VISIBLE);
			} else {
				moreComments.setVisibility(View.GONE);
			}

			TabHost.TabSpec specComment = tabHost.newTabSpec("comments");
			// SendCommentTask rewrites this same label after a post, so the text format there must
			// match.
			specComment.setIndicator("Commentaires (" + news.mNbComment + ")");
			specComment.setContent(R.id.news_detail_comment);
			tabHost.addTab(specComment);

			// Add Comments event*************
			((TextView) container.findViewById(R.id.news_detail_add_comment)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mListener.isUserConnected()) {
						// Tab 1 is the comments tab because it was added second, and child 1 of
						// its indicator is taken as the label that SendCommentTask casts to
						// TextView; changing the tab order or indicator layout breaks that cast.
						showAddCommentDialog(news, webViewComment, ((ViewGroup) tabHost.getTabWidget().getChildTabViewAt(1)).getChildAt(1));
					} else {
						if (mListener != null) {
							mListener.showConnectionDialog();
						}
					}
				}
			});

			((ViewPager) collection).addView(container);
			return container;
		}

		/**
		 * Each article web view gets its own chrome client, but all of them share the fragment's
		 * single fullscreen container and state fields.
		 */
		public void initWebViewForVideo(WebView webView) {
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onShowCustomView(View view, CustomViewCallback callback) {
					// Only one fullscreen view at a time: a second request is refused by telling
					// its callback at once that it is hidden.
					if (mCustomView != null) {
						callback.onCustomViewHidden();
						return;
					}

					mCustomViewContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));

					mCustomView = view;
					mCustomViewCallback = callback;

					// INVISIBLE rather than GONE keeps the pager's layout in place while the video
					// covers it.
					mViewPager.setVisibility(View.INVISIBLE);
					mCustomViewContainer.setVisibility(View.VISIBLE);
					mCustomViewContainer.bringToFront();

					// Completion and error listeners are attached only when the focused child is a
					// VideoView; otherwise fullscreen ends only through back press or
					// onHideCustomView.
					if (mCustomViewContainer.getFocusedChild() instanceof VideoView) {
						MyLogs.t("Video VIew found");
						VideoView mVideoView = (VideoView) mCustomViewContainer.getFocusedChild();
						mVideoView.setOnCompletionListener(Fragment_NewsDetail.this);
						mVideoView.setOnErrorListener(Fragment_NewsDetail.this);
					}

				}

				@Override
				public void onHideCustomView() {
					hideCustomView();
				}
			});
		}

		@Override
		public int getCount() {
			return mNewsList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity check, since instantiateItem returns the inflated LinearLayout itself as
			// the key.
			return view == ((LinearLayout) object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			MyLogs.t("OnRemove View Pager View");
			try {
				// Calls WebView.onPause by reflection on the article view of the page being
				// removed; any reflection failure is swallowed and the view is still removed
				// below.
				WebView webview = (WebView) ((View) object).findViewById(R.id.news_detail_webview);
				Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webview, (Object[]) null);
			} catch (ClassNotFoundException cnfe) {

			} catch (NoSuchMethodException nsme) {

			} catch (InvocationTargetException ite) {

			} catch (IllegalAccessException iae) {

			}
			container.removeView((LinearLayout) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, which
			// onDestroy relies on to clear them.
			return PagerAdapter.POSITION_NONE;
		}

		/**
		 * The view argument is the comments tab label, passed through to SendCommentTask for its
		 * count update.
		 */
		public void showAddCommentDialog(final News news, final MyWebViewForComments webview, final View view) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			alert.setTitle("Votre commentaire");

			final EditText input = new EditText(getActivity());
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			input.setLines(5);
			input.setGravity(Gravity.TOP);

			alert.setView(input);

			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The text is sent as typed with no length check, so an empty string is posted
					// too.
					String value = input.getText().toString();

					SendCommentTask sendCommentTask = new SendCommentTask(webview, news, view);
					sendCommentTask.execute(value);
				}
			});

			alert.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
				}
			});

			alert.show();
		}

		/**
		 * Input is the comment text; the result is the refreshed comment list, or null when any
		 * step fails.
		 */
		class SendCommentTask extends AsyncTask<String, Void, ArrayList<Comment>> {

			MyWebViewForComments mWebViewForComments;
			News mNews;
			TextView mSpec;

			public SendCommentTask(MyWebViewForComments webview, News news, View spec) {
				mWebViewForComments = webview;
				mNews = news;
				mSpec = (TextView) spec;
			}

			@Override
			protected void onPreExecute() {
				// The progress dialog opened here is closed in onCancelled or onPostExecute.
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

				// The user id and session id go in the query string, while the user id, news id
				// and comment text go in the POST body.
				String URL_ADD_COMMENTS = getString(R.string.add_comment_request_news);

				User user = User.getUser(getActivity());
				String URL = URL_ADD_COMMENTS + "&user_id=" + user.mUserId + "&id_session=" + user.mSessId;

				RequestManager.Request addCommentsRequest = new RequestManager.Request(URL, "", false);
				addCommentsRequest.setPostContent("user_id", User.getUserId(getActivity()));
				addCommentsRequest.setPostContent("news_id", "" + mNews.mId);
				addCommentsRequest.setPostContent("commentaire", params[0]);

				try {
					String result = addCommentsRequest.launchHTTP(false);
					MyLogs.d(result);
					// The server reply is parsed as the whole comment list and replaces the
					// article's list; mNbComment then becomes the size of that list, so if the
					// reply holds 20 comments the count shown becomes 20.
					mNews.mCommentsList = Parsers.parseComment(result);
					mNews.mNbComment = mNews.mCommentsList.size();
					return mNews.mCommentsList;
				} catch (TimeoutException e) {
					e.printStackTrace();
				} catch (RequestManager.ServerErrorException e) {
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
				// When the task was cancelled or the fragment is detached (mListener cleared in
				// onDetach), no message or view update happens.
				if (!isCancelled() && mListener != null) {
					mListener.hideProgresDialog();
					if (result == null) {
						mListener.showStandardMessage("Une erreur s'est produite, votre commentaire n'a pas été ajouté");
					} else {
						mListener.showStandardMessage("Votre commentaire a bien été ajouté");
						mWebViewForComments.loadData(result, false);
						MyLogs.d("Nb Comments : " + mNews.mNbComment);
						// The tab label is rebuilt in the same format used when the page was
						// created.
						mSpec.setText("Commentaires (" + mNews.mNbComment + ")");
					}
				}
				super.onPostExecute(result);
			}
		}
	}

}
