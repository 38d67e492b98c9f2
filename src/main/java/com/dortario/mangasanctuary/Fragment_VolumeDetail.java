/*
 * Shows the detail screen for one volume and keeps it in step with the server and with the user's
 * actions. onViewCreated fills the cover, tabs and texts from the Volume it was given, and each
 * onResume starts GetVolumeInfoTask, which parses the fetched data into that same Volume and
 * redraws it through updateLayouts. Comments go through a rating dialog to SendCommentTask, and
 * collection or shopping-list changes run in AddRemoveVolumeRequestRunnable on its own thread,
 * which reports to mHandler on the main thread. mVolume is the state all of these read and write,
 * and the host must be an Activity_Main that implements FragmentInteractionListener.
 */
package com.dortario.mangasanctuary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ShareActionProvider;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TabHost;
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
import com.dortario.utillib.RequestManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;

public class Fragment_VolumeDetail extends Fragment
implements SharedPreferences.OnSharedPreferenceChangeListener{

	/**
	 * The displayed volume, set by newInstance or restored in onCreate; it must be non-null before
	 * onViewCreated and onResume read it, and the fetch task, SendCommentTask and mHandler all
	 * change it in place.
	 */
	private Volume mVolume;
	private ShareActionProvider mShareActionProvider;
	/**
	 * Univers name used wherever mVolume.mUnivers is empty: for the image prefix and for the
	 * univers sent in every request.
	 */
	private String mCurrentUnivers;
	private FragmentInteractionListener mListener;
	private LayoutInflater li;
	/**
	 * Keys for the saved-instance Bundle: VOLUME holds the Parcelable volume, UNIVERS the univers
	 * name.
	 */
	private static final String VOLUME = "param2";
	private static final String UNIVERS = "param3";

	public static final String DATA_VOLUME_ID = "volume_id";
	/**
	 * A new task is made on each onResume and cancelled in onPause.
	 */
	private GetVolumeInfoTask mGetVolumeInfoTask;

	/**
	 * Created in onAttach; the two sizes below are read in onCreate and passed to every cover load
	 * as the target size.
	 */
	private MyImageWorker mMyImageWorker;
	private int mImageThumbWidht;
	private int mImageThumbHeight;

	/**
	 * Message codes that the runnable sends to mHandler: 1 to 4 are successes, one per request
	 * type, 5 is a failed request, and 6 only hides the progress for a cancelled one.
	 */
	public static final int MSG_ADD_COLLECTION_REQUEST = 1;
	public static final int MSG_ADD_SHOPPING_REQUEST = 2;
	public static final int MSG_REMOVE_COLLECTION = 3;
	public static final int MSG_REMOVE_SHOPPING = 4;
	public static final int MSG_ADD_REMOVE_ERROR = 5;
	public static final int MSG_HIDE_PROGRESS = 6;

	/**
	 * Formats dates as day, full French month name and four-digit year for the date label.
	 */
	SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.FRANCE);
	/**
	 * The last request started from a collection or shopping icon, kept so onPause can stop it.
	 */
	public AddRemoveVolumeRequestRunnable mAddRemoveVolumeRequestRunnable;

	/**
	 * Crée une instance du fragment.
	 * @param volume Le volume à afficher.
	 * @param universName nom de l'univers.
	 * @return une nouvelle instance de fragment
	 */
	public static Fragment_VolumeDetail newInstance(final Volume volume, String universName) {
		// Values are set through setters rather than an arguments Bundle, so after a recreation
		// they come back only from onSaveInstanceState, read in onCreate.
		Fragment_VolumeDetail fragment = new Fragment_VolumeDetail();
		fragment.setCurrentUnivers(universName);
		fragment.setVolume(volume);
		return fragment;
	}


	public void setVolume(final Volume volume){
		mVolume = volume;
	}

	public void setCurrentUnivers(final String universName){
		mCurrentUnivers = universName;
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Saving both lets onCreate rebuild the fragment even when the system recreates it without
		// going through newInstance.
		outState.putString(UNIVERS, mCurrentUnivers);
		outState.putParcelable(VOLUME, mVolume);
	}

	/**
	 * Constructeur vide requis.
	 */
	public Fragment_VolumeDetail() {
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The next line casts the activity to Activity_Main, so any other host fails here.
		super.onCreate(savedInstanceState);

		((Activity_Main)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// Dimension resources converted to pixels; each loadImage call in this class uses these
		// two values.
		mImageThumbWidht =getResources().getDimensionPixelSize(R.dimen.image_topnews_width);
		mImageThumbHeight = getResources().getDimensionPixelSize(R.dimen.image_topnews_height);

		// Restored values replace whatever the setters put in the fields.
		if (savedInstanceState != null) {
			mVolume = savedInstanceState.getParcelable(VOLUME); 
			mCurrentUnivers = savedInstanceState.getString(UNIVERS);
		}

		// Without this, onCreateOptionsMenu is never called and the share item is not added.
		setHasOptionsMenu(true);	
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState) {

		// Inflated without attaching to the container; onViewCreated then fills it.
		return inflater.inflate(R.layout.layout_volume_detail, container,false);
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The cast fails with a ClassCastException, which is rethrown with a clearer message. The
		// image worker is made here, so it exists before onViewCreated and onResume use it.
		try {
			mListener = (FragmentInteractionListener) activity;
			mMyImageWorker = new MyImageWorker(activity, false);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}

		// Registered on the application's default preferences here and removed in onDetach, so the
		// listener lives exactly as long as the attachment.
		PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that callbacks arriving after detach, from tasks or the handler, find it null
		// and skip their UI calls.
		mListener = null;
		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume(){
		super.onResume();

		((Activity_Main)getActivity()).getSupportActionBar().setSubtitle("Détail volume");

		// Undoes the setExitTasksEarly(true) made in onPause, so cover loads can run again.
		mMyImageWorker.setExitTasksEarly(false);

		// An AsyncTask instance can run only once, so a new one is made each time; the volume is
		// fetched again on every return to the screen, with its id passed as text.
		mGetVolumeInfoTask = new GetVolumeInfoTask();
		mGetVolumeInfoTask.execute(""+mVolume.mId);
	}

	@Override
	public void onStart(){
		super.onStart();

		if(mListener != null){
			// Reports a view named "Volume detail" through the listener each time the fragment
			// starts.
			mListener.sendGAView("Volume detail");
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if(mGetVolumeInfoTask != null){
			// A cancelled task does not run onPostExecute, and that method also checks
			// isCancelled, so a late answer never touches views.
			mGetVolumeInfoTask.cancel(true);
		}
		// stopThread sets isCancelled, so a request still running sends MSG_HIDE_PROGRESS instead
		// of applying its result.
		if(mAddRemoveVolumeRequestRunnable != null && mAddRemoveVolumeRequestRunnable.isCancelled == false){
			mAddRemoveVolumeRequestRunnable.stopThread();
		}
		// The worker is unpaused but told to end its tasks early, which stops pending cover loads
		// while the screen is hidden.
		mMyImageWorker.setPauseWork(false);
		mMyImageWorker.setExitTasksEarly(true);
		super.onPause();
	}

	/**
	 * Listener pour les préférences.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// Only the "show_adult" key redraws the cover; other preference changes are ignored.
		if(key.equals("show_adult")){
			MyLogs.d("Volume detail pref changed");

			ImageView imageView = ((ImageView) getActivity().findViewById(R.id.volume_detail_image));

			String univPrefix = "";

			// The cover URL is loaded only when mImageName is empty; otherwise the default image
			// is set. The prefix comes from mCurrentUnivers when the volume has no univers of its
			// own.
			if(mVolume.mImageName.equals("")){
				if(mVolume.mUnivers.equals(""))	{
					univPrefix = getUniversPrefixForImage();  
				}
				else {
					univPrefix = getUniversPrefix(mVolume);			
				}

				// An adult volume shows the placeholder while the setting is off and the real
				// cover once it is turned on.
				if(mVolume.mIsAdult && !Settings.isShowAdult(getActivity().getApplicationContext())){
					imageView.setImageResource(R.drawable.adulte);
				}
				else{
					// The preference can change while the screen is paused, when onPause left the
					// worker exiting early, so that flag is reset before loading.
					mMyImageWorker.setExitTasksEarly(false);
					mMyImageWorker.loadImage(mVolume.getImageUrl(univPrefix), imageView, mImageThumbWidht, mImageThumbHeight);
				}			
			}

			else {
				imageView.setImageResource(R.drawable.images_defaut);
			}
		}
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState){
		// The inflater is fetched once and kept across view recreations.
		if(li == null){
			li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		}

		ImageView imageView = ((ImageView) view.findViewById(R.id.volume_detail_image));

		String univPrefix = "";
		// Prefix example: univers "bd" gives "bds", "comics" gives "cs", and any other name, empty
		// included, gives "cis".
		if(mVolume.mUnivers.equals(""))	{
			univPrefix = getUniversPrefixForImage();			
		}
		else {
			univPrefix = getUniversPrefix(mVolume);			
		}

		// The cover is set only if the image view still has no drawable, so an image already shown
		// is not loaded again.
		if(imageView.getDrawable() == null){
			if(mVolume.mImageName.equals("")){
				MyLogs.d("Volume adulte :" + mVolume.mIsAdult);

				if(mVolume.mIsAdult && !Settings.isShowAdult(getActivity().getApplicationContext())){
					imageView.setImageResource(R.drawable.adulte);
				}
				else {
					mMyImageWorker.loadImage(mVolume.getImageUrl(univPrefix), imageView, mImageThumbWidht, mImageThumbHeight);					
				}
			}
			else {
				imageView.setImageResource(R.drawable.images_defaut);
			}
		}

		final MyWebViewForComments webViewComment = ((MyWebViewForComments)view.findViewById(R.id.volumes_comments_webview));
		webViewComment.setEmptyView((TextView) view.findViewById(R.id.emptyView));

		final TabHost tabHost = (TabHost) view.findViewById(R.id.volume_detail_tabhost);
		// setup() must run before addTab on a TabHost obtained with findViewById.
		tabHost.setup();

		TextView mAddCommentTV = (TextView) view.findViewById(R.id.volume_detail_add_comment);
		// Logged-in users get the comment dialog; others get the connection dialog.
		mAddCommentTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener.isUserConnected()){
					// Tab 1 is the comments tab, added second. Child 1 of its indicator is
					// the label that SendCommentTask rewrites, so this depends on tab order and
					// indicator layout.
					showAddCommentDialog(webViewComment, ((ViewGroup)tabHost.getTabWidget().getChildTabViewAt(1)).getChildAt(1));
				}
				else {
					if(mListener != null){
						mListener.showConnectionDialog();
					}
				}
			}
		});

		TextView mAddCommentTVB = (TextView) getActivity().findViewById(R.id.tv_note_user);
		// Tapping the user's own rating opens the same comment dialog, since the rating and the
		// comment are sent together.
		mAddCommentTVB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener.isUserConnected()){
					showAddCommentDialog(webViewComment, ((ViewGroup)tabHost.getTabWidget().getChildTabViewAt(1)).getChildAt(1));
				}
				else {
					if(mListener != null){
						mListener.showConnectionDialog();
					}
				}
			}
		});

		// The texts are filled here only when the volume already has a type; otherwise they wait
		// for updateLayouts after the fetch.
		if(!mVolume.mType.equals("")){
			((TextView) view.findViewById(R.id.volume_detail_cat)).setText(mVolume.mType);
			((TextView) view.findViewById(R.id.volume_detail_date)).setText(" - " + mSimpleDateFormat.format(mVolume.mDate));
			((TextView) view.findViewById(R.id.volume_detail_title)).setText(Html.fromHtml("<i>" + mVolume.mSerieTitlre + "</i> " + mVolume.mTitle));

			((TextView)getActivity().findViewById(R.id.volume_detail_title)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the series id is set on the new Serie; the series detail screen is
					// asked to load the rest.
					Serie serie = new Serie();
					serie.mId = mVolume.mIdSerie;
					mListener.openSerieDetail(serie, AbstractFragment_SerieDetail.VIEW_TYPE_DETAIL_BDD);
				}
			});

			String editor = mVolume.mEditor;
			MyLogs.d("ALLO EDITOR");
			// A "|" cuts the editor before its first pipe, so "X|Y" shows "X"; this test wins over
			// the " - " rule below.
			if(mVolume.mEditor.contains("|")){
				editor =  editor.substring(0, editor.indexOf("|"));
			}
			else if(mVolume.mEditor.contains(" - ")){
				// Cuts at the second " - ", because the search for it starts one character after
				// the first. For example, "Kana - Dargaud - 2010" gives "Kana - Dargaud", and
				// "Kana - Dargaud" stays whole.
				int end = editor.indexOf(" - ", editor.indexOf(" - ")+1);
				if(end != -1)
					editor =  editor.substring(0, end);
			}
			((TextView)view.findViewById(R.id.volume_detail_editor)).setText(editor);

			// The info tab shows the volume's HTML, and the listener is handed to the web view
			// when present.
			MyWebView webView = (MyWebView) view.findViewById(R.id.volume_detail_webview);
			webView.setWebChromeClient(new WebChromeClient());
			webView.loadData(mVolume.mHtml);
			if(mListener != null){
				webView.setFragmentListener(mListener);
			}
		}

		// The Infos tab is added first, so it is tab 0 and the one shown at start; the comments
		// tab becomes tab 1, which other code looks up by index.
		TabHost.TabSpec spec = tabHost.newTabSpec("content").setIndicator("Infos").setContent(R.id.volume_detail_webview);
		tabHost.addTab(spec);
		// An empty list shows the no-comments state instead of loading an empty page.
		if(mVolume.mCommentsList.size() == 0){
			webViewComment.setNoComments();
		} else {
			webViewComment.loadData(mVolume.mCommentsList, true);
		}

		// The label count comes from mNbComment; SendCommentTask and updateLayouts later rewrite
		// this label with the new count.
		spec = tabHost.newTabSpec("comments").setIndicator("Avis (" + mVolume.mNbComment + ")").setContent(R.id.volume_detail_comment);
		tabHost.addTab(spec);
		// The superclass call comes last, after the tabs exist.
		super.onViewCreated(view, savedInstanceState);
	}

	public void showAddCommentDialog(final MyWebViewForComments webview, final View view){
		// The dialog is prefilled with the user's last rating and comment, and OK sends both to
		// SendCommentTask together with the tab label to update.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Votre commentaire");
		LinearLayout layout = (LinearLayout)	getActivity().getLayoutInflater().inflate(R.layout.layout_avis, null); 
		final RatingBar ratingBar = (RatingBar) layout.findViewById(R.id.ratingBar1);
		// The float rating is truncated to whole steps: a rating of 3.5 gives progress 3, and 0
		// gives 0.
		ratingBar.setProgress(mVolume.mNoteUser != 0 ? (int)mVolume.mNoteUser : 0);

		final EditText input = (EditText) layout.findViewById(R.id.editText1);
		input.setText(mVolume.mUserComment);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		builder.setView(layout);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				// The progress goes out as text, for example "4"; onPostExecute parses it back
				// into mNoteUser.
				String note = "" + ratingBar.getProgress();
				MyLogs.d("Note : " + note);
				SendCommentTask sendCommentTask = new SendCommentTask(webview, view);
				sendCommentTask.execute(new String[] {value, note});
			}
		});

		// Cancel only closes the dialog; nothing is sent.
		builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.show();		
	}

	/**
	 * Posts a comment and rating: params[0] is the text, params[1] the rating. It returns the new
	 * comment list, or null on any failure, and on success stores that list into mVolume.
	 */
	class SendCommentTask extends AsyncTask<String, Void, ArrayList<Comment>>{

		MyWebViewForComments mWebViewForComments;
		public String note;
		public String comment;
		TextView mSpec;

		public SendCommentTask(MyWebViewForComments webview, View spec){
			mWebViewForComments = webview;
			// The caller must pass the TextView label of the comments tab, since it is cast here
			// and rewritten on success.
			mSpec = (TextView)spec;
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog opens before the request and is closed either in onCancelled or
			// in onPostExecute.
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
			String url = getString(R.string.add_comment_request_serie_volume);
			comment = params[0];
			note = params[1];
			User user = User.getUser(getActivity());
			// The POST carries user and session, volume id, text, rating, type "volume" and the
			// univers, falling back to mCurrentUnivers when the volume has none.
			RequestManager.Request request = new RequestManager.Request(url, "", false);
			request.setPostContent("user_id", user.mUserId);
			request.setPostContent("id_session", user.mSessId);
			request.setPostContent("id", ""+mVolume.mId);
			request.setPostContent("commentaire", params[0]);
			request.setPostContent("note", params[1]);
			request.setPostContent("type", "volume");

			request.setPostContent("univers", mVolume.mUnivers.equals("") ? mCurrentUnivers : mVolume.mUnivers );

			try {
				String result = request.launchHTTP(false);
				MyLogs.d(result);
				ArrayList<Comment> newCommentList = Parsers.parseComment(result);
				// An answer that parses to no comments counts as a failure; otherwise the volume's
				// list and count are replaced from this background thread.
				if(newCommentList.size() == 0) return null;
				mVolume.mCommentsList = Parsers.parseComment(result);
				mVolume.mNbComment = mVolume.mCommentsList.size(); 
				return mVolume.mCommentsList; 
			} catch (TimeoutException e) {
				e.printStackTrace();
			} catch (RequestManager.ServerErrorException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Every caught exception ends here, so the user sees the error message.
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Comment> result) {
			// Nothing happens when the task was cancelled or the fragment is detached.
			if(! isCancelled() && mListener != null){
				mListener.hideProgresDialog();

				if(result == null){
					mListener.showStandardMessage("Une erreur s'est produite, votre commentaire n'a pas été ajouté");
				} else {
					mListener.showStandardMessage("Votre commentaire a bien été ajouté");

					mWebViewForComments.loadData(result, true);

					MyLogs.d("Nb Comments : " + mVolume.mNbComment);
					mSpec.setText("Avis ("+ mVolume.mNbComment + ")");
					// The rating text comes back as a number, so "4" sets mNoteUser to 4, and the
					// user's note label then reads "4,0".
					mVolume.mNoteUser = Integer.parseInt(note);
					mVolume.mUserComment = comment;
					((TextView)getActivity().findViewById(R.id.tv_note_user)).setText(getFormatedNote(mVolume.mNoteUser));
				}    		
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Maps mCurrentUnivers to an image prefix: "manga" gives "ms", "bd" gives "bds", "comics"
	 * gives "cs", and anything else gives "cis".
	 */
	public String getUniversPrefixForImage(){
		return mCurrentUnivers.equals("manga") ? "ms" : mCurrentUnivers.equals("bd") ? "bds" : mCurrentUnivers.equals("comics") ? "cs" : "cis";
	}

	/**
	 * Same mapping as getUniversPrefixForImage, applied to the volume's own univers.
	 */
	public String getUniversPrefix(final Volume volume) {
		return volume.mUnivers.equals("manga") ? "ms" : volume.mUnivers.equals("bd") ? "bds" : volume.mUnivers.equals("comics") ? "cs" : "cis";
	}

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(mListener != null){
				// The small progress indicator opened by the runnable's constructor is hidden for
				// every message, MSG_HIDE_PROGRESS included.
				mListener.hideProgress();
			}
			switch(msg.what){
			case MSG_HIDE_PROGRESS:
				break;
			default:
				String message = "";
				// Collection and shopping flags exclude each other: adding to one clears the
				// other, removing clears both, and an error leaves them unchanged.
				switch(msg.what){
				case MSG_ADD_COLLECTION_REQUEST:
					message = "Le volume a été ajouté à votre collection";
					mVolume.mIsInCollection = true;
					mVolume.mIsInShopping = false;
					break;
				case MSG_ADD_SHOPPING_REQUEST:
					message = "Le volume a été ajouté à votre liste d'achat";
					mVolume.mIsInCollection = false;
					mVolume.mIsInShopping = true;
					break;
				case MSG_REMOVE_COLLECTION:
					message = "Le volume a été supprimé de votre collection";
					mVolume.mIsInShopping = false;
					mVolume.mIsInCollection = false;
					break;
				case MSG_REMOVE_SHOPPING:
					message = "Le volume a été supprimé de votre liste d'achat";
					mVolume.mIsInShopping = false;
					mVolume.mIsInCollection = false;
					break;
				case MSG_ADD_REMOVE_ERROR:
					message = "Une erreur s'est produite, impossible d'effectuer cette action";
					break;
				}
				if(mListener != null){
					mListener.showStandardMessage(message);
				}
			}
			// Closes the progress dialog that the runnable's constructor opened, whatever the
			// outcome. A screen paused or left meanwhile is not redrawn; onResume fetches the
			// volume again.
			if(mListener != null)
				mListener.hideProgresDialog();
			if(!isResumed())
				return;

			MyLogs.d("InShop or InColl : " + mVolume.mIsInShopping + " - " + mVolume.mIsInCollection);
			
			// Redraws the icons from the new flags and binds the click listeners again.
			updateLayouts();
		}
	};

	/**
	 * Ajout ou suppression du volume dans la collection ou la liste d'achat.
	 */
	class AddRemoveVolumeRequestRunnable implements Runnable{
		/**
		 * Set once by the constructor and read by run from the request thread.
		 */
		private int mRequestType;
		private int mVolumeId;
		private String mVolumeUnivers;
		private String requestUrl;
		RequestManager.Request request;
		/**
		 * Volatile because stopThread on the main thread and run on the worker both use it.
		 */
		private volatile Thread runner;
		/**
		 * Request types map to a URL action and list: 0 add to collection, 1 add to shopping, 2
		 * delete from collection, 3 delete from shopping.
		 */
		public static final int REQUEST_TYPE_ADD_TO_COLLECTION = 0;
		public static final int REQUEST_TYPE_ADD_TO_SHOPPING = 1;
		public static final int REQUEST_TYPE_REMOVE_FROM_COLLECTION = 2;
		public static final int REQUEST_TYPE_REMOVE_FROM_SHOPPING = 3;

		/**
		 * Set only by stopThread; onPause reads it to skip stopping a request that has already
		 * finished.
		 */
		boolean isCancelled = false;

		/**
		 * Lance l'ajout ou la suppression suivant le type de requete.
		 */
		public AddRemoveVolumeRequestRunnable(final int rtype, final int volumeId, final String univers){
			// Building the object starts the request: the constructor shows progress, builds the
			// URL and launches the thread, so callers never call startThread themselves.
			if(mListener != null){
				mListener.showProgress();
			}

			mRequestType = rtype;
			mVolumeId = volumeId;
			mVolumeUnivers = univers;

			String action = "";
			String type = "";
			// For example, REQUEST_TYPE_REMOVE_FROM_SHOPPING gives action "delete" and type
			// "shopping"; any other value leaves both empty.
			switch (mRequestType) {
			case REQUEST_TYPE_ADD_TO_COLLECTION:
				action = "add";
				type = "collection";
				break;
			case REQUEST_TYPE_ADD_TO_SHOPPING:
				action = "add";
				type = "shopping";
				break;
			case REQUEST_TYPE_REMOVE_FROM_COLLECTION:
				action = "delete";
				type = "collection";
				break;
			case REQUEST_TYPE_REMOVE_FROM_SHOPPING:
				action = "delete";
				type = "shopping";
				break;
			}
			mVolumeUnivers = univers;

			User user = User.getUser(getActivity());

			// The univers is appended right after the collection_request string, then the query
			// fields; for univers "manga", adding volume 12 to the collection ends in
			// "manga&user_id=…&id_session=…&type=collection&action=add&id_volume=12".
			requestUrl = getString(R.string.collection_request) + mVolumeUnivers +"&user_id="+user.mUserId+"&id_session="+user.mSessId+"&type="+type+"&action="+action+"&id_volume="+mVolumeId;
			request = new RequestManager.Request(requestUrl, "", false);
			// No task is passed to the dialog here; mHandler closes it whatever the result.
			mListener.showProgressDialog("traitement en cours...", null);

			startThread(); 
		}

		@Override
		public void run() {
			String result;
			boolean resultOk = true;
			try {
				// Runs on the request thread; an empty answer counts as a failure, just like a
				// timeout or a server error.
				result = request.launchHTTP(false);
				MyLogs.d(result);
				if(result.equals("")){
					resultOk = false;
				}
			} catch (TimeoutException e) {
				e.printStackTrace();
				resultOk = false;
			} catch (RequestManager.ServerErrorException e) {
				e.printStackTrace();
				resultOk = false;
			}

			// A failed or empty response sends MSG_ADD_REMOVE_ERROR, which changes no flag. A
			// cancelled request goes to the else branch, which only sends MSG_HIDE_PROGRESS.
			if(!isCancelled){
				int message = 0;

				Bundle bundle = new Bundle();
				if(resultOk){
					switch (mRequestType) {
					case REQUEST_TYPE_ADD_TO_COLLECTION:
						message = MSG_ADD_COLLECTION_REQUEST;
						break;
					case REQUEST_TYPE_ADD_TO_SHOPPING:
						message = MSG_ADD_SHOPPING_REQUEST;
						break;
					case REQUEST_TYPE_REMOVE_FROM_COLLECTION:
						message = MSG_REMOVE_COLLECTION;
						break;
					case REQUEST_TYPE_REMOVE_FROM_SHOPPING:
						message = MSG_REMOVE_SHOPPING;
						break;
					}
				}
				else 
				{
					message = MSG_ADD_REMOVE_ERROR;
				}

				// The message is obtained from mHandler so it is handled on the main thread;
				// stopThread then marks this request finished, so onPause does not stop it again.
				Message msg = mHandler.obtainMessage(message);
				msg.setData(bundle);
				mHandler.sendMessage(msg);

				stopThread();
			}
			else {
				Message msg = mHandler.obtainMessage(MSG_HIDE_PROGRESS);
				mHandler.sendMessage(msg);
				stopThread();
			}

		}

		/**
		 * Starts a thread only if none is running, so each instance runs at most one.
		 */
		public void startThread(){
			if(runner == null){
				runner = new Thread(this);
				runner.start();
			}
		}

		/**
		 * The reference is cleared before the interrupt, so a second call only sets the flag
		 * again.
		 */
		public void stopThread(){
			isCancelled  = true;
			if(runner != null){
				Thread moribund = runner;
				runner = null;
				moribund.interrupt();
			}
		}
	}

	/**
	 * Récupère les infos de détails de volume et met à jour le layout.
	 */
	class GetVolumeInfoTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			User user = User.getUser(getActivity());
			// The id is added only when non-empty; for id "42" and univers "bd" the URL is
			// volume_request + "bd&id=42&user_id=…&id_session=…".
			String url = getString(R.string.volume_request) + (mVolume.mUnivers.equals("") ? mCurrentUnivers : mVolume.mUnivers ) +(!params[0].equals("") ? "&id="+params[0] : "") + "&user_id="+user.mUserId+"&id_session="+user.mSessId;
			RequestManager.Request request = new RequestManager.Request(url, "", false);
			String s = null;
			try {
				s = request.launchHTTP(false);
			} catch (RequestManager.ServerErrorException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return s;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A null or cancelled result leaves the screen as it was; otherwise parseData fills
			// mVolume in place before the redraw.
			if(result != null && !isCancelled()){
				try {
					MyLogs.d(result);
					mVolume.parseData(result);
					updateLayouts();
					// The share intent is rebuilt with the fetched titles, but only once the menu
					// has been created.
					if(mShareActionProvider != null){
						mShareActionProvider.setShareIntent(createShareIntent());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Met à jour les layouts à l'aide de mVolume.
	 */
	public void updateLayouts() {
		// Views are found through the activity, so this runs only while the fragment's view is
		// attached, which the handler checks with isResumed.
		ImageView imageView = ((ImageView) getActivity().findViewById(R.id.volume_detail_image));

		// As in onViewCreated, an image already shown is kept, so repeated calls do not reload the
		// cover.
		if(imageView.getDrawable() == null){
			String univPrefix = "";
			if(mVolume.mUnivers.equals(""))	{univPrefix = getUniversPrefixForImage();}			
			else {univPrefix = getUniversPrefix(mVolume);		}

			if(mVolume.mImageName.equals("")){	
				if(mVolume.mIsAdult && !Settings.isShowAdult(getActivity().getApplicationContext())){
					imageView.setImageResource(R.drawable.adulte);			
				}
				else {
					mMyImageWorker.loadImage(mVolume.getImageUrl(univPrefix), imageView, mImageThumbWidht, mImageThumbHeight);
				}			
			}
			else {
				imageView.setImageResource(R.drawable.images_defaut);
			}
		}

		ImageView imageViewShop = ((ImageView)getActivity().findViewById(R.id.volume_detail_image_shop));
		ImageView imageViewColl = ((ImageView)getActivity().findViewById(R.id.volume_detail_image_coll));
		// Listeners are bound again on each call and read mVolume's flags at click time; adding
		// starts at once, while removing first asks for confirmation.
		imageViewColl.setClickable(true);
		imageViewShop.setClickable(true);
		imageViewColl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener.isUserConnected()){

					if(!mVolume.mIsInCollection){
						// The new request replaces the stored one; a request started earlier keeps
						// running on its own thread.
						mAddRemoveVolumeRequestRunnable = new AddRemoveVolumeRequestRunnable(AddRemoveVolumeRequestRunnable.REQUEST_TYPE_ADD_TO_COLLECTION, mVolume.mId, (mVolume.mUnivers.equals("") ? mCurrentUnivers : mVolume.mUnivers));
					}
					else {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage("Confirmez-vous la suppression ?");
						builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								mAddRemoveVolumeRequestRunnable = new AddRemoveVolumeRequestRunnable(AddRemoveVolumeRequestRunnable.REQUEST_TYPE_REMOVE_FROM_COLLECTION, mVolume.mId, (mVolume.mUnivers.equals("") ? mCurrentUnivers : mVolume.mUnivers));
							}
						});
						builder.setNegativeButton("Non", null);
						builder.show();						
					}

				}
				else {
					mListener.showConnectionDialog();
				}
			}
		});

		imageViewShop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener.isUserConnected()){
					if(!mVolume.mIsInShopping){
						mAddRemoveVolumeRequestRunnable = new AddRemoveVolumeRequestRunnable(AddRemoveVolumeRequestRunnable.REQUEST_TYPE_ADD_TO_SHOPPING, mVolume.mId, (mVolume.mUnivers.equals("") ? mCurrentUnivers : mVolume.mUnivers));
					}
					else {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage("Confirmez-vous la suppression ?");
						builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								mAddRemoveVolumeRequestRunnable = new AddRemoveVolumeRequestRunnable(AddRemoveVolumeRequestRunnable.REQUEST_TYPE_REMOVE_FROM_SHOPPING, mVolume.mId, (mVolume.mUnivers.equals("") ? mCurrentUnivers : mVolume.mUnivers));
							}
						});
						builder.setNegativeButton("Non", null);
						builder.show();							
					}
				}
				else {
					mListener.showConnectionDialog();
				}
			}
		});


		// Current time in milliseconds, compared below with mDateShort to decide whether the
		// collection icon is shown yet.
		long time = Calendar.getInstance(Locale.FRANCE).getTimeInMillis();

		imageViewColl.setImageResource(mVolume.mIsInCollection? R.drawable.ic_yes_collection_big : R.drawable.ic_no_collection_big);
		imageViewShop.setImageResource(mVolume.mIsInShopping? R.drawable.ic_yes_shopping_big : R.drawable.ic_no_shopping_big);
		// In collection: only the collection icon shows. In shopping or in neither: the shopping
		// icon shows, and the collection icon shows only once the current time is past mDateShort;
		// INVISIBLE keeps its space.
		if(mVolume.mIsInCollection) {imageViewColl.setVisibility(View.VISIBLE); imageViewShop.setVisibility(View.GONE); }
		else if(mVolume.mIsInShopping) {
			imageViewShop.setVisibility(View.VISIBLE); 
			if(time > mVolume.mDateShort) imageViewColl.setVisibility(View.VISIBLE);
			else imageViewColl.setVisibility(View.INVISIBLE);
		}
		else {
			if(time > mVolume.mDateShort) imageViewColl.setVisibility(View.VISIBLE);
			else imageViewColl.setVisibility(View.INVISIBLE);
			imageViewShop.setVisibility(View.VISIBLE);
		}

		((TextView) getActivity().findViewById(R.id.volume_detail_cat)).setText(mVolume.mType);
		((TextView) getActivity().findViewById(R.id.volume_detail_date)).setText(" - " + mSimpleDateFormat.format(mVolume.mDate));

		MyLogs.d("TITRE VOLUME : " + mVolume.mSerieTitlre);
		((TextView) getActivity().findViewById(R.id.volume_detail_title)).setText(Html.fromHtml("<i>" + mVolume.mSerieTitlre + "</i> " + mVolume.mTitle));


		((TextView)getActivity().findViewById(R.id.volume_detail_title)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Serie serie = new Serie();
				serie.mId = mVolume.mIdSerie;
				mListener.openSerieDetail(serie, AbstractFragment_SerieDetail.VIEW_TYPE_DETAIL_BDD);
			}
		});

		String editor = mVolume.mEditor;
		// Same editor trimming as in onViewCreated: a "|" cuts at the first pipe before the " - "
		// rule is tried.
		if(mVolume.mEditor.contains("|")){
			editor = editor.substring(0, editor.indexOf("|"));
		}
		else if(mVolume.mEditor.contains(" - ")){
			// Cuts at the second " - ", as in onViewCreated: "Kana - Dargaud - 2010" gives "Kana -
			// Dargaud", and "Kana - Dargaud" stays whole.
			int end = editor.indexOf(" - ", editor.indexOf(" - ")+1);
			if(end != -1)
				editor =  editor.substring(0, end);
		}
		((TextView)getActivity().findViewById(R.id.volume_detail_editor)).setText(editor);

		((TextView) getActivity().findViewById(R.id.tv_note_staff)).setText(getFormatedNote(mVolume.mNoteStaff));
		((TextView) getActivity().findViewById(R.id.tv_note_member)).setText(getFormatedNote(mVolume.mNoteMembers));
		((TextView) getActivity().findViewById(R.id.tv_note_user)).setText(getFormatedNote(mVolume.mNoteUser));
		((TextView) getActivity().findViewById(R.id.volume_detail_supp)).setText(StringEscapeUtils.unescapeHtml4(mVolume.mDetail));
		((TextView) getActivity().findViewById(R.id.volume_detail_price)).setText(mVolume.mPrice);

		MyWebView webView = (MyWebView) getActivity().findViewById(R.id.volume_detail_webview);
		webView.loadData(mVolume.mHtml);
		if(mListener != null){
			webView.setFragmentListener(mListener);
		}
		((MyWebViewForComments)getActivity().findViewById(R.id.volumes_comments_webview)).loadData(mVolume.mCommentsList, false);
		TabHost tabHost = (TabHost) getActivity().findViewById(R.id.volume_detail_tabhost);

		// The label is looked up by the platform title id inside tab 1's indicator; the null check
		// covers an indicator without that id.
		TextView commentsTV = (TextView) tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
		if (commentsTV != null) {
			commentsTV.setText("Avis ("+ mVolume.mNbComment + ")");
		}
	}

	public String getFormatedNote(float note){
		// Zero means no rating and shows "-"; other values get one decimal with a French comma, so
		// 4.5 gives "4,5".
		return note != 0 ? String.format(Locale.FRANCE, "%.1f", note) : "-";  
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Adds the share item from the menu resource and builds its first intent from mVolume as
		// it is now; GetVolumeInfoTask replaces the intent after the fetch.
		inflater.inflate(R.menu.fragment_menu_news_detail, menu);
		MenuItem menuItem = menu.findItem(R.id.menu_share);
		mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menuItem);
		mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {		
			@Override
			public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
				// The chosen share target is started here by the handler itself.
				getActivity().startActivity(intent);
				return true;
			}
		});
		// A null history file name means the provider keeps no share history.
		mShareActionProvider.setShareHistoryFileName(null);
		mShareActionProvider.setShareIntent(createShareIntent());
		menuItem.setIcon(R.drawable.ic_menu_share);
	}

	public Intent createShareIntent(){
		// A plain-text share: the subject is a fixed string and the body is the series title, a
		// space and the volume title.
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = mVolume.mSerieTitlre + " " + mVolume.mTitle;
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sanctuary");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		return sharingIntent;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// No item is handled here; every selection goes to the superclass.
		return super.onOptionsItemSelected(item);
	}
}
