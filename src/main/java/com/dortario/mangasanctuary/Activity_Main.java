/*
 * Runs the app's main screen: a navigation drawer and one fragment container, styled by one of
 * four universes (manga, BD, comics, cinema). The universe index comes from the launching intent
 * or the stored default and sets mCurrentTheme and mCurrentUnivers, which every fragment factory
 * receives. Switching universe (spinner, first-run dialog, context menu or a scanned volume from
 * another universe) always finishes this activity and starts a fresh one with the new index. A
 * worker thread builds the image and file caches, then posts addNewsListFragment so the first
 * screen appears only once they exist. Fragments reach navigation, dialogs, caches and searches
 * through the listener methods here, and SearchTask turns a barcode or text query into a volume
 * detail, a result list or a message.
 */
package com.dortario.mangasanctuary;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dortario.mangasanctuary.data.News;
import com.dortario.mangasanctuary.data.Parsers;
import com.dortario.mangasanctuary.data.Serie;
import com.dortario.mangasanctuary.data.Settings;
import com.dortario.mangasanctuary.data.User;
import com.dortario.mangasanctuary.data.Volume;
import com.dortario.mangasanctuary.interfaces.FragmentInteractionListener;
import com.dortario.mangasanctuary.util.FileCache;
import com.dortario.mangasanctuary.util.ImageCache;
import com.dortario.mangasanctuary.util.MyImageWorker;
import com.dortario.mangasanctuary.widget.MyWebViewForComments;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dortario.utillib.MyLogs;
import com.dortario.utillib.RequestManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

public class Activity_Main extends AppCompatActivity implements FragmentInteractionListener, MyImageWorker.CacheListener {
	/**
	 * Theme indexes 0 to 3 double as positions in the universe spinner and in the first-run choice
	 * list, so a picked position is passed on unchanged as the theme; -1 is accepted by
	 * setCustomTheme and stored as THEME_MANGA.
	 */
	public static final int THEME_MANGA_APP_START = -1;
	public static final int THEME_MANGA = 0;
	public static final int THEME_BD = 1;
	public static final int THEME_COMICS = 2;
	public static final int THEME_CINE = 3;

	/**
	 * Int extra read by onCreate with getIntExtra; in this class every writer ends by storing an
	 * int index under this key.
	 */
	public static final String BUNDLE_EXRA_THEME = "app_theme";
	public static final String BUNDLE_EXTRA_VOLUME = "volume_extra";
	public static final String DEFAULT_NEWS_IMAGE = "default_news_image";

	/**
	 * Universe codes passed to each fragment factory, compared with Volume.mUnivers after an ISBN
	 * search, and used as the prefix of analytics screen names.
	 */
	public static final String UNIVERS_MANGA = "manga";
	public static final String UNIVERS_BD = "bd";
	public static final String UNIVERS_COMICS = "comics";
	public static final String UNIVERS_CINE = "cine";

	/**
	 * Shared by all instances: initAppCache's worker thread posts addNewsListFragment through it,
	 * and that runnable uses it to close the drawer 1500 ms later.
	 */
	public static Handler mMainHandler = new Handler();

	/**
	 * Current universe index; the spinner, the first-run dialog and getContextWrapper compare or
	 * map against it, and a pick equal to it causes no restart.
	 */
	public int mCurrentTheme = THEME_MANGA;
	public String mCurrentUnivers = UNIVERS_MANGA;
	/**
	 * Filled lazily by getMyActionBar; read through that method rather than directly.
	 */
	public ActionBar mActionBar;

	/**
	 * True once a stored or freshly logged-in user exists; reset to false on logout.
	 */
	public boolean mIsConnected = false;

	private Tracker mTracker;

	private Context mContext = null;

	/**
	 * Lets closeNavigationPane skip its very first call, so the drawer opened for a first launch
	 * is not closed by that call.
	 */
	private boolean mAppLaunching = true;
	/**
	 * Both caches stay null until the worker thread in initAppCache assigns them, which is why
	 * every cache accessor checks for null first.
	 */
	private ImageCache mImageCache;
	private FileCache mFileCache;

	DrawerLayout mDrawerLayout;
	FragmentManager mFragmentManager;

	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Created on the first showProgressDialog call and reused afterwards.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Holds the running search, text or ISBN; cleared when the task finishes or is cancelled.
	 */
	private SearchTask mSearchIsbnTask = null;

	private TextView mNavNewsList;
	private TextView mNavPlanning;
	private TextView mNavBdd;
	private TextView mNavParam;
	private TextView mNavAbout;
	private TextView mNavMyCollection;
	private TextView mNavMyPlanning;
	private TextView mNavShopping;
	private TextView mNavMissing;
	private TextView mNavSearch;
	private TextView mNavPartenaires;

	static final String EXTRA_MESSAGE = "message";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Written as false to the default settings on every login, registration and logout.
	 */
	private static final String PROPERTY_REG_ID_SENT = "reg_id_sent";

	/**
	 * Request code given to the Play services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	String SENDER_ID = "YOUR_GCM_SENDER_ID";

	AtomicInteger msgId = new AtomicInteger();
	String regid = "";

	/**
	 * Loaded from storage in onCreate, replaced on login or registration and set to null on
	 * logout, so readers must allow null.
	 */
	public User mUser;
	
	@Override
	protected void onNewIntent(Intent intent) {
		MyLogs.t("Main - On new Intent");
		super.onNewIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set; it enables the
		// indeterminate progress used by showProgress and hideProgress.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		MyLogs.t("Main - onCreate");

		// With readAgain false, defaults from the preferences XML are written only on the first
		// run, so values the user changed are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		mContext = getApplicationContext();

		// Started before the layout exists; the news list is added later by the runnable the
		// worker posts once both caches are built.
		initAppCache();

		// Gestion du theme
		int defaultTheme = Integer.parseInt(Settings.getPref(mContext).getString("default_univers", "0"));
		// An explicit theme extra wins over the stored default; the default is a string index,
		// e.g. "2" written by the first-run dialog gives 2 (comics).
		int theme = getIntent().getIntExtra(BUNDLE_EXRA_THEME, defaultTheme);
		// Applied before the layout is set so the inflated views use the universe style.
		setCustomTheme(theme);

		// Initialisation de l'interface
		setContentView(R.layout.activity_main);

		// Must follow setContentView because it looks the drawer entries up by id.
		initNavigationItems();

		// Casts the application object, so the app must run with the Analytics application class;
		// its tracker is what sendGAView uses.
		Analytics application = (Analytics) getApplication();
    	mTracker = application.getDefaultTracker();

		// initialiser le fragment manager
		mFragmentManager = getSupportFragmentManager();

		// Récupérer le DrawerLayout
		mDrawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);

		// Configuration du ActionBarDrawerToggle
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_menu_ouvert, R.string.drawer_menu_ferme) {
			@Override
			@SuppressLint("NewApi")
			public void onDrawerClosed(View view) {
				invalidateOptionsMenu();
			}

			@Override
			@SuppressLint("NewApi")
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}
		};
		// The toggle's open and closed callbacks both invalidate the options menu so it is rebuilt
		// for the new drawer state.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Config ActionBar
		getMyActionBar().setDisplayHomeAsUpEnabled(true);
		// With home enabled, the home button arrives in onOptionsItemSelected as android.R.id.home
		// and toggles the drawer.
		getMyActionBar().setHomeButtonEnabled(true);

		if (Settings.getPref(mContext).getBoolean(Settings.PROPERTY_FIRST_LAUNCH, true)) {
			// The flag is cleared, and the drawer closed after 1500 ms, by addNewsListFragment
			// once the caches are ready.
			MyLogs.t("First Launch");
			// Ouverture du drawerLayout pour la 1ere ouverture de l'application
			mDrawerLayout.openDrawer(Gravity.LEFT);
		}
		
		// Asked until a choice is made: cancelling the dialog writes nothing, so it shows again on
		// the next creation.
		if (!Settings.getPref(mContext).getBoolean("default_univ_asked", false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Univers par défaut");
			final CharSequence[] charSequenceItems = {"Manga", "BD", "Comics", "Ciné/Série"};
			builder.setSingleChoiceItems(charSequenceItems, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor editor = Settings.getPrefEditor(mContext);
					// The chosen position is stored as text, e.g. picking "Comics" stores "2",
					// which onCreate parses back with Integer.parseInt.
					editor.putString("default_univers", "" + which);
					editor.putBoolean("default_univ_asked", true);
					// commit writes synchronously, so the restarted activity reads the new
					// default.
					editor.commit();
					dialog.dismiss();

					// Picking the univers already shown keeps this activity. Any other pick
					// restarts the activity with the chosen index as the theme.
					if (which != mCurrentTheme) {
						finish();
						Intent switchingThemeIntent = new Intent(mContext, Activity_Main.class);
						switchingThemeIntent.putExtra(BUNDLE_EXRA_THEME, which);
						startActivity(switchingThemeIntent);
					}
				}
			});
			builder.show();
		}

		// Selection de l'univers dans le spinner de la barre d'action
		initSpinnerUnivers();
		
		// Afficher le menu utilisateur si l'utilisateur est déjà connecté
		mUser = User.getUser(mContext);
		// An empty user id means no stored session; otherwise the connected menu is shown at once
		// with the stored name.
		if (!mUser.mUserId.isEmpty()){
			mIsConnected = true;
			showConnectedUserMenu();
		}
	}

	@Override
	public boolean isUserConnected(){
		return mIsConnected;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	protected void onDestroy() {
		MyLogs.t("MAIN DESTROYED");
		// Closed here after onPause has already flushed them.
		if (mImageCache != null) mImageCache.close();
		if (mFileCache != null) mFileCache.close();
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		MyLogs.t("Main - onResart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Flushed on every pause so cached data reaches storage even if the process ends
		// afterwards.
		if (mImageCache != null) mImageCache.flush();
		if (mFileCache != null)  mFileCache.flush();
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Returns true only when Play services report SUCCESS; a recoverable error shows the
	 * platform's fix-up dialog, any other error finishes the activity, and both return false.
	 */
	private boolean checkPlayServices() {
		boolean ret = true;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				MyLogs.i("This device is not supported.");
				finish();
			}
			ret = false;
		}
		return ret;
	}

	/**
	 * Returns the stored registration id, or "" when none is stored or when the version saved with
	 * it differs from the current versionCode; the Integer.MIN_VALUE default makes a missing
	 * version count as a mismatch.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			MyLogs.i("Registration not found.");
			registrationId = "";
		} else {
			// Check if app was updated; if so, it must clear the registration ID
			// since the existing regID is not guaranteed to work with the new
			// app version.
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);
			if (registeredVersion != currentVersion) {
				MyLogs.i("App version changed.");
				registrationId = "";
			}
		}
		return registrationId;
	}

	/**
	 * Uses a private preferences file named after the class, separate from the settings read
	 * through Settings.getPref.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences(Activity_Main.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Returns the installed versionCode; the lookup of the app's own package failing is turned
	 * into an unchecked exception.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Configurer le thème à chaud
	 * @param theme
	 */
	public void setCustomTheme(int theme) {
		// -1 (app start) is stored as THEME_MANGA, but the switch tests the raw value; its default
		// label shares the manga branch, so -1 gets the manga style, logo and universe.
		mCurrentTheme = theme == THEME_MANGA_APP_START ? THEME_MANGA : theme;
		switch (theme) {
		default:
		case THEME_MANGA:
			// setTheme affects only views inflated afterwards, hence the call from onCreate before
			// setContentView.
			setTheme(R.style.MangaTheme);
			getMyActionBar().setLogo(R.drawable.ic_ab_manga);
			getMyActionBar().setIcon(R.drawable.ic_ab_manga);
			mCurrentUnivers = UNIVERS_MANGA;
			break;
		case THEME_BD:
			setTheme(R.style.BdTheme);
			getMyActionBar().setLogo(R.drawable.ic_ab_bd);
			mCurrentUnivers = UNIVERS_BD;
			break;
		case THEME_COMICS:
			setTheme(R.style.ComicsTheme);
			getMyActionBar().setLogo(R.drawable.ic_ab_comics);
			getMyActionBar().setIcon(R.drawable.ic_ab_comics);
			mCurrentUnivers = UNIVERS_COMICS;
			break;
		case THEME_CINE:
			setTheme(R.style.CineTheme);
			getMyActionBar().setLogo(R.drawable.ic_ab_cine);
			getMyActionBar().setIcon(R.drawable.ic_ab_cine);
			mCurrentUnivers = UNIVERS_CINE;
			break;
		}
	}

	/**
	 * Keeps references to the drawer entries so removeNavigationSelection can clear them; news
	 * starts selected because the first screen shown is the news list.
	 */
	private void initNavigationItems() {
		mNavNewsList = (TextView) findViewById(R.id.navigation_news);
		mNavPlanning = (TextView) findViewById(R.id.navigation_planning);
		mNavBdd = (TextView) findViewById(R.id.navigation_series);
		mNavParam = (TextView) findViewById(R.id.navigation_preferences);
		mNavAbout = (TextView) findViewById(R.id.navigation_about);
		mNavMyCollection = (TextView) findViewById(R.id.navigation_my_collection);
		mNavMyPlanning = (TextView) findViewById(R.id.navigation_my_planning);
		mNavShopping = (TextView) findViewById(R.id.navigation_shopping);
		mNavMissing = (TextView) findViewById(R.id.navigation_missing);
		mNavSearch = (TextView) findViewById(R.id.navigation_search);
		mNavPartenaires = (TextView) findViewById(R.id.navigation_partenaires);

		mNavNewsList.setSelected(true);
	}

	/**
	 * Renvoi la barre d'action
	 * @return la barre d'action
	 */
	public ActionBar getMyActionBar(){
		// The first call stores getSupportActionBar's result and later calls reuse it; a null
		// result is not stored, so the lookup is retried next time.
		return mActionBar == null ? mActionBar = getSupportActionBar() : mActionBar;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

		// The home button toggles the left drawer and consumes the event; every other item goes to
		// the default handling.
		if (item.getItemId() == android.R.id.home) {
			if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
				mDrawerLayout.closeDrawer(Gravity.LEFT);
			} else {
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	/**
	 * Gere le menu contextuel
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Whatever item was chosen, the activity finishes and restarts in the BD universe.
		finish();
		Intent switchingThemeIntent = new Intent(mContext, Activity_Main.class);
		// Si on bascule sur la bd
		switchingThemeIntent.putExtra(Activity_Main.BUNDLE_EXRA_THEME, THEME_BD);

		startActivity(switchingThemeIntent);

		return true;
	}

	/**
	 * Initialisation du cache d'images et de fichiers
	 */
	public void initAppCache() {
		// Cache setup runs off the UI thread; once both caches are assigned, the news list is
		// posted back through mMainHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(Activity_Main.this, "thumbs");
				cacheParams.setMemCacheSizePercent(0.15f); // 15% de memoire disponible
				mImageCache = ImageCache.getInstance(getSupportFragmentManager(), cacheParams);

				// Initialisation du cache de fichiers JSON
				FileCache.FileCacheParams cacheParamsFiles = new FileCache.FileCacheParams(Activity_Main.this, "file");
				mFileCache = FileCache.getInstance(getSupportFragmentManager(), cacheParamsFiles);

				// Posting keeps the fragment transaction on the handler's thread instead of the
				// worker thread.
				mMainHandler.post(addNewsListFragment);
			}
		}).start();
	}

	/**
	 * Builds the universe spinner and selects the current theme; the listener restarts the
	 * activity only for a different position, e.g. position 2 while in manga (0) starts a new
	 * activity with theme 2.
	 */
	public void initSpinnerUnivers(){
		Spinner spinner = (Spinner) findViewById(R.id.main_cat_spinner);
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.categories_array, R.layout.spinner_item_category);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner.setAdapter(adapter);

		// Set before the listener, and a report of the same position is ignored by the guard
		// below, so showing the spinner causes no restart.
		spinner.setSelection(mCurrentTheme);

		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if(arg2 != mCurrentTheme){
					MyLogs.d("Spinner item selected : " + arg2);
					Intent switchingThemeIntent = new Intent(mContext, Activity_Main.class);
					switchingThemeIntent.putExtra(Activity_Main.BUNDLE_EXRA_THEME, arg2);

					// finish is requested before starting the replacement, so the old instance
					// leaves the back history.
					finish();
					startActivity(switchingThemeIntent);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	public Runnable addNewsListFragment = new Runnable() {
		@Override
		public void run() {
			// Runs once the caches exist: shows the news list, then opens a volume passed in by a
			// cross-universe ISBN search on top of it.
			getMyActionBar().setTitle("Actus");
			addFragmentNewsList();

			// Present only when SearchTask restarted the activity for a volume from another
			// universe.
			Volume mSelectedVolume = getIntent().getParcelableExtra(BUNDLE_EXTRA_VOLUME);
			if (mSelectedVolume != null){
				MyLogs.t("Recherche : open VolumeDetail");
				getMyActionBar().setTitle("Recherche");
				openVolumeDetail(mSelectedVolume);
			}

			// On first launch the drawer opened in onCreate is closed 1500 ms later and the flag
			// is cleared so this happens only once.
			if (Settings.getPref(mContext).getBoolean(Settings.PROPERTY_FIRST_LAUNCH, true)){
				MyLogs.t("First Launch set to false");
				mMainHandler.postDelayed(closeNavigationDrawer, 1500);
				SharedPreferences.Editor editor = Settings.getPrefEditor(mContext);
				editor.putBoolean(Settings.PROPERTY_FIRST_LAUNCH, false);
				editor.commit();
			}
		}
	};
	
	public Runnable closeNavigationDrawer = new Runnable() {
		@Override
		public void run() {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		}
	};

	/**
	 * Ajouter le fragment NewsList
	 */
	public void addFragmentNewsList(){
		// Emptying the back stack first means a top-level screen never sits over detail screens;
		// the other top-level add methods do the same.
		while (mFragmentManager.popBackStackImmediate()){}
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		FragmentTransaction ft = mFragmentManager.beginTransaction();

		// The list is only added when no fragment tagged "news_list" is found, so calling this
		// while the list is shown changes nothing.
		Fragment_NewsList newsListFragment = (Fragment_NewsList) mFragmentManager.findFragmentByTag("news_list");
		if(newsListFragment == null){
			newsListFragment = Fragment_NewsList.newInstance(mCurrentUnivers);
			ft.replace(R.id.main_fragment_container, newsListFragment, "news_list");
			ft.commit();
		}

	}

	/**
	 * Ajouter le fragment NewsDetail
	 * @param newsList 
	 * @param which 
	 */
	public void addFragmentNewsDetail(ArrayList<News> newsList, int which) {

		// Added to the back stack so Back returns to the list; nothing is committed when a
		// fragment tagged "news_detail" already exists.
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);

		Fragment_NewsDetail newsDetailFragment = (Fragment_NewsDetail) mFragmentManager
				.findFragmentByTag("news_detail");
		if(newsDetailFragment == null){
			newsDetailFragment = Fragment_NewsDetail.newInstance(newsList, which, mCurrentUnivers);
			ft.replace(R.id.main_fragment_container, newsDetailFragment, "news_detail");
			ft.commit();
		}
	}

	/**
	 * Ajouter le fragment Planning
	 */
	public void addFragmentPlanning(){
		// Unlike the news list, a fresh planning fragment is always created for the current
		// universe, so choosing the entry again reloads it.
		while (mFragmentManager.popBackStackImmediate()){}
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

		Fragment_Planning planningFragment = (Fragment_Planning) mFragmentManager.findFragmentByTag("planning");
		if(planningFragment != null){
			ft.remove(planningFragment);
		}

		planningFragment = Fragment_Planning.newInstance(mCurrentUnivers);
		ft.replace(R.id.main_fragment_container, planningFragment, "planning");
		ft.commit();
	}

	/**
	 * Ajouter le fragment liste BDD
	 */
	public void addFragmentBdd(){
		while (mFragmentManager.popBackStackImmediate()){}
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

		Fragment_Bdd serieFragment = (Fragment_Bdd) mFragmentManager.findFragmentByTag("bdd");
		if(serieFragment != null){
			ft.remove(serieFragment);
		}

		serieFragment = Fragment_Bdd.newInstance(mCurrentUnivers);
		ft.replace(R.id.main_fragment_container, serieFragment, "bdd");
		ft.commit();
	}

	/**
	 * Ajouter le fragment de la collection
	 */
	public void addFragmentCollection(){
		while (mFragmentManager.popBackStackImmediate()){}
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

		Fragment_Collection mCollFragment = (Fragment_Collection) mFragmentManager.findFragmentByTag("collection");
		if(mCollFragment != null){
			ft.remove(mCollFragment);
		}

		// The collection view is created with the collection view type.
		mCollFragment = Fragment_Collection.newInstance(mCurrentUnivers, AbstractFragment_GridOrListView.VIEW_TYPE_COLLECTION);
		ft.replace(R.id.main_fragment_container, mCollFragment, "collection");
		ft.commit();
	}

	/**
	 * Ajouter le fragment A propos
	 */
	public void addFragmentAbout(){
		while (mFragmentManager.popBackStackImmediate()){}
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

		Fragment_APropos mCollFragment = (Fragment_APropos) mFragmentManager.findFragmentByTag("about");
		if(mCollFragment != null){
			ft.remove(mCollFragment);
		}

		mCollFragment = Fragment_APropos.newInstance(mCurrentUnivers);
		ft.replace(R.id.main_fragment_container, mCollFragment, "about");
		ft.commit();
	}

	/**
	 * Ajouter le fragment Partenaire
	 */
	public void addFragmentPartenaire(){
		while (mFragmentManager.popBackStackImmediate()){}
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

		Fragment_Partenaires mCollFragment = (Fragment_Partenaires) mFragmentManager.findFragmentByTag("partenaires");
		if(mCollFragment != null){
			ft.remove(mCollFragment);
		}

		mCollFragment = Fragment_Partenaires.newInstance(mCurrentUnivers);
		ft.replace(R.id.main_fragment_container, mCollFragment, "partenaires");
		ft.commit();
	}

	/**
	 * Ajouter le fragment VolumeDetail
	 * @param volume 
	 */
	public void addFragmentVolumeDetail(Volume volume) {

		// Each call stacks a new untagged detail fragment, so Back returns to whatever screen
		// opened it.
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);

		Fragment_VolumeDetail volumeDetailFragment = Fragment_VolumeDetail.newInstance(volume, mCurrentUnivers);
		ft.replace(R.id.main_fragment_container, volumeDetailFragment);
		// A scan's result may come after the activity saved its state.
		ft.commitAllowingStateLoss();
	}

	/**
	 * Ajouter le fragment SerieDetail
	 * @param selectedSerie
	 * @param viewType
	 */
	public void addFragmentSerieDetail(Serie selectedSerie, int viewType) {

		// Back-stacked like the other detail screens; the view type chooses between the database
		// and the collection variant.
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);

		// Any viewType but VIEW_TYPE_DETAIL_COLLECTION opens the database view of the series.
		if(viewType != AbstractFragment_SerieDetail.VIEW_TYPE_DETAIL_COLLECTION){
			Fragment_SerieDetailForBDD serieDetailFragment = Fragment_SerieDetailForBDD.newInstance(selectedSerie, mCurrentUnivers, viewType);
			ft.replace(R.id.main_fragment_container, serieDetailFragment);
		} else {
			Fragment_SerieDetailForCollection serieDetailFragment = Fragment_SerieDetailForCollection.newInstance(selectedSerie,mCurrentUnivers);
			ft.replace(R.id.main_fragment_container, serieDetailFragment);
		}
		ft.commit();
	}

	/**
	 * Ajouter le fragment de commentaires de news
	 * @param news
	 */
	public void addFragmentMoreComment(News news) {
		// Shown over the current screen with Back to return; skipped when a fragment tagged
		// "more_comment" already exists.
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);

		Fragment_MoreComment_News fragment = (Fragment_MoreComment_News) mFragmentManager.findFragmentByTag("more_comment");
		if(fragment == null){
			fragment = Fragment_MoreComment_News.newInstance(mCurrentUnivers, news);
			ft.replace(R.id.main_fragment_container, fragment, "more_comment");
			ft.commit();
		}
	}

	/**
	 * Ajouter le fragment de la liste d'achats
	 */
	public void addFragmentShoppingList() {
		// Cleared back stack and a fresh instance, like the other top-level screens;
		// restartShopping relies on this to rebuild the list.
		while (mFragmentManager.popBackStackImmediate()){}
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

		Fragment_Shopping shoppingFragment = (Fragment_Shopping) mFragmentManager.findFragmentByTag("shopping");
		if(shoppingFragment != null){
			ft.remove(shoppingFragment);
		}

		shoppingFragment = Fragment_Shopping.newInstance(mCurrentUnivers);
		ft.replace(R.id.main_fragment_container, shoppingFragment, "shopping");

		ft.commit();
	}

	/**
	 * Ajouter le fragment des volumes manquants
	 */
	public void addFragmentMissingList() {
		while (mFragmentManager.popBackStackImmediate()){}
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

		Fragment_Missing missingFragment = (Fragment_Missing) mFragmentManager.findFragmentByTag("missing");
		if(missingFragment != null){
			ft.remove(missingFragment);
		}

		missingFragment = Fragment_Missing.newInstance(mCurrentUnivers);
		ft.replace(R.id.main_fragment_container, missingFragment, "missing");

		ft.commit();
	}

	/**
	 * Ajouter le fragment de mon planning
	 */
	public void addFragmentMyPlanning() {
		while (mFragmentManager.popBackStackImmediate()){}
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

		Fragment_MyPlanning myPlanningFragment = (Fragment_MyPlanning) mFragmentManager.findFragmentByTag("myPlanning");
		if(myPlanningFragment != null){
			ft.remove(myPlanningFragment);
		}

		myPlanningFragment = Fragment_MyPlanning.newInstance(mCurrentUnivers);
		ft.replace(R.id.main_fragment_container, myPlanningFragment, "myPlanning");

		ft.commit();
	}

	/**
	 * Ajouter le fragment des résultats de recherche texte
	 * @param result 
	 */
	public void addFragmentTextSearchResult(ArrayList<Object> result) {
		// The back stack is kept and this screen stacked on it, so Back returns to the screen the
		// search started from.
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);

		Fragment_TextSearchResult fragment = Fragment_TextSearchResult.newInstance(mCurrentUnivers, result);
		ft.replace(R.id.main_fragment_container, fragment, "textSearch");

		// A search result may come after the activity saved its state.
		ft.commitAllowingStateLoss();
	}

	/**
	 * Afficher la boite de dialog de recherche
	 */
	public void openSearchDialog() {
		// Choice 0 opens the text search dialog, choice 1 the barcode scanner.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Recherche");

		CharSequence[] choice = new String[]{"Titre, auteur...", "Code barre"};
		builder.setItems(choice, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Recherche texte ou scan d'un code barre
				if(which == 0){
					openTextSearchDialog();
				} else {
					openScan();
				}
			}
		});
		// During launch this only clears mAppLaunching; later it closes the drawer before the
		// dialog shows.
		closeNavigationPane();
		builder.show();
	}

	/**
	 * Open dialog text search
	 */
	public void openTextSearchDialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Recherche");
		alert.setMessage("Titre, auteur...");

		// Création d'un EditText pour le DialogBox
		final EditText input = new EditText(this);
		// The typed text is sent as is on Ok, an empty string included; Cancel does nothing.
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();

				// Launch text search
				mSearchIsbnTask = new SearchTask(false);
				mSearchIsbnTask.execute(value);
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
				// Canceled.
			}
		});

		alert.show();

	}

	/**
	 * Open scan layout
	 */
	public void openScan() {
		// Starts the ZXing scanner; its result comes back through onActivityResult.
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.initiateScan();
	}

	/**
	 * 
	 * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // Handles scanner results; parseActivityResult returns null when the request code is not
	    // the scanner's.
	    MyLogs.t("onActivityResult");
		// parse scan result
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

		// While the login dialog is visible a scanned code becomes its ISBN credential and
		// triggers a login attempt; otherwise it starts an ISBN search. A null content, as when
		// the scan is abandoned, does nothing in either case.
		if (fragment_Login == null || !fragment_Login.isVisible()) {
			if (scanResult != null) {
				String codeBarre = scanResult.getContents();
				if (codeBarre != null) {
					MyLogs.d("scan result not null : " + codeBarre);
					// Launch ISBN search
					mSearchIsbnTask = new SearchTask(true);
					mSearchIsbnTask.execute(codeBarre);

				}
			} else {
				showStandardMessage("Impossible d'identifier le ce code barre");
				MyLogs.d("scan result null");
			}
		} else {
			if (scanResult != null) {
				String codeBarre = scanResult.getContents();
				if (codeBarre != null) {
					fragment_Login.mIsbn = codeBarre;
					fragment_Login.attemptLogin();
				}

			}
		}
	}

	/**
	 * Search for an ISBN or keywords asynchronous task
	 */
	class SearchTask extends AsyncTask<String, Void, ArrayList<Object>>{

		/**
		 * Chooses both the request URL and the parser: true for a barcode ISBN lookup, false for a
		 * text search.
		 */
		private boolean mIsIsbn;

		/**
		 * Simple Constructor
		 * @param isbn 
		 */
		public SearchTask(boolean isbn) {
			mIsIsbn = isbn;
		}

		@Override
		protected void onPreExecute() {
			// Passing the task lets cancelling the progress dialog cancel this search.
			showProgressDialog("Recherche en cours", SearchTask.this);
			super.onPreExecute();
		}

		@Override
		protected ArrayList<Object> doInBackground(String... params) {

			// Stored user id and session id go into every request; for a user who is not logged in
			// they are whatever User.getUser holds.
			User user = User.getUser(Activity_Main.this);
			// Construct url
			String url;
			// ISBN search appends the code to the isbn_request URL followed by the user
			// parameters; text search starts the user parameters with "?" on textSearch_request.
			if(mIsIsbn){
				url = getString(R.string.isbn_request) + params[0] + "&user_id=" + user.mUserId  + "&id_session=" + user.mSessId;
			} else {
				url = getString(R.string.textSearch_request) + "?user_id=" + user.mUserId  + "&id_session=" + user.mSessId;
			}

			// Initialisation de la requete
			RequestManager.Request request = new RequestManager.Request(url, "", false);
			// Only the text search carries a body, its query in the field "texte".
			if(!mIsIsbn){
				request.setPostContent("texte", params[0]);
			}

			// Outcomes: an empty response gives an empty list, an ISBN response one parsed Volume,
			// a text response the parser's list, and any network, server, JSON or date parse
			// failure null.
			String strResult = "";
			ArrayList<Object> result = null;
			try {
				strResult = request.launchHTTP(false);
				MyLogs.d(strResult);

				result = new ArrayList<>(); 
				if (!strResult.equals("")){
					if (mIsIsbn){
						result.add(Volume.parseVolume(strResult));
					} else {
						result = Parsers.parseSearchResult(strResult);
					}
					MyLogs.d("NbResult : " + result.size());
				}	
			} catch (TimeoutException e) {
				e.printStackTrace();
				result = null;
			} catch (RequestManager.ServerErrorException e) {
				e.printStackTrace();
				result = null;
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			} catch (ParseException e) {
				e.printStackTrace();
				result = null;
			}

			return result;
		}

		/**
		 * A cancelled task gets onCancelled instead of onPostExecute, so the dialog and the task
		 * reference are cleared here too.
		 */
		@Override
		protected void onCancelled() {
			hideSearchProgressDialog();
			mSearchIsbnTask = null;
		}

		@Override
		protected void onPostExecute(ArrayList<Object> result) {
			// Null means failure and shows an error message, an empty list shows "no result", and
			// otherwise the result is shown as below.
			hideSearchProgressDialog();
			mSearchIsbnTask = null;

			// Cas d'erreur
			if(result != null){
				if(result.size() > 0){
					if (mIsIsbn){
						// An ISBN result is a single Volume; one from the current universe opens
						// in place.
						Volume volume = (Volume) result.get(0);
						// Si c'est le meme univers
						if(volume.mUnivers.equals(mCurrentUnivers)){
							MyLogs.d("Search Ok - same univers");
							openVolumeDetail(volume);
						} else {
							MyLogs.d("Search Ok - different univers");
							// For another universe the activity restarts with that theme and the
							// volume as a parcelable extra, which the new instance opens after its
							// news list; e.g. a "bd" volume scanned in manga restarts with theme
							// 1.
							Intent switchingThemeIntent = new Intent(mContext, Activity_Main.class);
							// This string value is always replaced by the int index below, and any
							// code other than bd, manga or comics maps to THEME_CINE.
							switchingThemeIntent.putExtra(Activity_Main.BUNDLE_EXRA_THEME, volume.mUnivers);

							if (volume.mUnivers.equals(UNIVERS_BD)){
								switchingThemeIntent.putExtra(Activity_Main.BUNDLE_EXRA_THEME, THEME_BD);
							} else if (volume.mUnivers.equals(UNIVERS_MANGA)){
								switchingThemeIntent.putExtra(Activity_Main.BUNDLE_EXRA_THEME, THEME_MANGA);
							} else if (volume.mUnivers.equals(UNIVERS_COMICS)){
								switchingThemeIntent.putExtra(Activity_Main.BUNDLE_EXRA_THEME, THEME_COMICS);
							} else {
								switchingThemeIntent.putExtra(Activity_Main.BUNDLE_EXRA_THEME, THEME_CINE);
							} 

							switchingThemeIntent.putExtra(Activity_Main.BUNDLE_EXTRA_VOLUME, volume);
							finish();
							startActivity(switchingThemeIntent);
						} 
					} else {
						MyLogs.d("Result type serie list");
						addFragmentTextSearchResult(result);
					}

				} else {
					showStandardMessage("Aucun résultat pour cette recherche");
				}

			} else {
				showStandardMessage("Une erreur s'est produite, recherche impossible");
			}
		}
	}

	/**
	 * Afficher un ProgressDialog avant la tentative de connexion
	 * @param message 
	 * @param cancelableTask 
	 */
	@Override
	public void showProgressDialog(String message, final AsyncTask cancelableTask){
		// The dialog is created once and reused. Each call gives it its message and the task that
		// cancelling it stops.
		if (mProgressDialog == null) {
			// Cancelable, so Back or an outside touch fires the cancel listener set below.
			mProgressDialog = new ProgressDialog(Activity_Main.this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
		}
		mProgressDialog.setMessage(message);
		// The listener is replaced on every call so cancelling stops the task of the latest call
		// only; cancel(true) also interrupts the background thread.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if(cancelableTask != null && !cancelableTask.isCancelled())
					cancelableTask.cancel(true);
			}
		});
		mProgressDialog.show();
	}

	/**
	 * Dismisses the shared dialog; before it was ever created this does nothing.
	 */
	public void hideSearchProgressDialog(){
		if(mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	/**
	 * The restart methods rebuild a screen through its add method, which clears the back stack and
	 * creates a new fragment.
	 */
	@Override
	public void restartShopping() {
		addFragmentShoppingList();
	}

	@Override
	public void restartMissing() {
		addFragmentMissingList();
	}

	@Override
	public void restartCollection() {
		addFragmentCollection();
	}

	@Override
	public void restartMyPlanning() {
		addFragmentMyPlanning();
	}

	@Override
	public void restartBdd() {
		addFragmentBdd();
	}

	@Override
	public void restartPlanning(){
		addFragmentPlanning();
	}

	/**
	 * The last login dialog shown; onActivityResult checks whether it is visible to decide where a
	 * scanned code goes.
	 */
	Fragment_Login fragment_Login;
	public void showLoginFragment(){
		fragment_Login = Fragment_Login.newInstance();
		// Create and show the dialog.
		fragment_Login.show(mFragmentManager, "");
	}
	
    /**
     * Shows the sign-in dialog with an empty tag, as the login dialog is.
     */
    @Override
    public void showSigningFragment(){
		Fragment_Signin fragment_Signin = Fragment_Signin.newInstance();
		fragment_Signin.show(mFragmentManager, "");
    }

	/**
	 * Back pops one stacked screen; only with an empty back stack is quitting offered, and Yes
	 * leads to checkSupportStatus, which ends the activity.
	 */
	@Override
	public void onBackPressed() {
		if(!mFragmentManager.popBackStackImmediate()){
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage("Quitter l'application ?");
			b.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					checkSupportStatus();
				}
			});
			b.setNegativeButton("Non", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();															
				}
			});
			b.show();
		}
	}

	/**
	 * Verifier si l'utilisateur commente l'application
	 */
	public void checkSupportStatus(){

		// PROPERTY_NBSTART counts confirmed quits: with 0 or 1 stored it is incremented and the
		// app closes, with 2 or more the rating prompt appears instead.
		SharedPreferences pref = Settings.getPref(mContext);
		final SharedPreferences.Editor editor = Settings.getPrefEditor(mContext);

		// Si application fermee au moins 2 fois et jamais encore commentee
		int nbClose = pref.getInt(Settings.PROPERTY_NBSTART, 0);
		boolean neverComment = pref.getBoolean(Settings.PROPERTY_NEVER_COMMENT, false);
		// Once the never-comment flag is set the counter is no longer incremented and every
		// confirmed quit simply closes the app.
		if (nbClose < 2 || neverComment) {
			if (!neverComment){
				editor.putInt(Settings.PROPERTY_NBSTART, nbClose + 1);
				editor.commit();
			}

			finish();
		} else {
			// Every choice in the prompt, and cancelling it, ends by closing the app.
			new AlertDialog.Builder(Activity_Main.this)
			.setTitle("Soutenez nous")
			.setMessage("Vous aimez l'application Sanctuary ?\nLaissez nous un message et une note sur le PlayStore pour soutenir l'application.")
			.setNegativeButton("Oui", new DialogInterface.OnClickListener() {
				// The "Oui" button opens the store page and sets the never-comment flag, so the
				// prompt does not return.
				public void onClick(DialogInterface dialog, int which) {
					// Envoie vers la page de commentaires du PlayStore
					try {
						// The market scheme needs an app that handles it; without one the web page
						// of the store listing is opened instead.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
					}
					editor.putBoolean(Settings.PROPERTY_NEVER_COMMENT, true);
					editor.commit();
					dialog.dismiss();
					finish();
				}
			})
			.setPositiveButton("Jamais", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					editor.putBoolean(Settings.PROPERTY_NEVER_COMMENT, true);
					editor.commit();
					dialog.dismiss();
					finish();
				}
			})
			.setNeutralButton("Pas maintenant", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// "Pas maintenant" resets the counter to 0, so two silent quits follow and the
					// prompt comes back on the third.
					editor.putInt(Settings.PROPERTY_NBSTART, 0);
					editor.commit();
					finish();
				}
			}) 
			.setCancelable(true) 
			.setOnCancelListener(new DialogInterface.OnCancelListener() { 
				// Dismissing the prompt acts like "Pas maintenant": counter reset and app closed.
				public void onCancel(DialogInterface dialog) {
					editor.putInt(Settings.PROPERTY_NBSTART, 0);
					editor.commit();
					dialog.dismiss();
					finish();
				} 
			}) 
			.show();
		}
	}

	public void onNavigationClick(View view){

		// Search, preferences and disconnect keep the back stack because they open a dialog or
		// another activity over the current screen; every other entry clears it first.
		if(view.getId() != R.id.navigation_search
				&& view.getId() != R.id.navigation_preferences
				&& view.getId() != R.id.navigation_disconnect){
			while (mFragmentManager.popBackStackImmediate()){}
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		} 

		// Each screen entry clears the highlight, marks its own entry and shows its screen; ids
		// without a case get the "coming soon" dialog.
		switch (view.getId()) {
		case R.id.navigation_news:
			removeNavigationSelection();
			mNavNewsList.setSelected(true);
			addFragmentNewsList();
			break;
		case R.id.navigation_planning:
			removeNavigationSelection();
			mNavPlanning.setSelected(true);
			addFragmentPlanning();
			break;
		case R.id.navigation_series:
			removeNavigationSelection();
			mNavBdd.setSelected(true);
			addFragmentBdd();
			break;
		case R.id.navigation_search:
			openSearchDialog();
			break;
		case R.id.navigation_connect:
			showLoginFragment();
			break;
		case R.id.navigation_my_collection:
			removeNavigationSelection();
			mNavMyCollection.setSelected(true);
			addFragmentCollection();
			break;
		case R.id.navigation_shopping:
			removeNavigationSelection();
			mNavShopping.setSelected(true);
			addFragmentShoppingList();
			break;
		case R.id.navigation_missing:
			removeNavigationSelection();
			mNavMissing.setSelected(true);
			addFragmentMissingList();
			break;
		case R.id.navigation_my_planning:
			removeNavigationSelection();
			mNavMyPlanning.setSelected(true);
			addFragmentMyPlanning();
			break;
		case R.id.navigation_disconnect:
			showDisconnectDialog();
			break;
		case R.id.navigation_preferences:
			// Preferences open as a separate activity, so the current fragment stays and only the
			// drawer closes.
			startActivity(new Intent(this, Activity_Preferences.class));
			mDrawerLayout.closeDrawer(Gravity.LEFT);
			break;
		case R.id.navigation_partenaires:
			removeNavigationSelection();
			mNavPartenaires.setSelected(true);
			mDrawerLayout.closeDrawer(Gravity.LEFT);
			addFragmentPartenaire();
			break;
		case R.id.navigation_about:
			removeNavigationSelection();
			mNavAbout.setSelected(true);
			mDrawerLayout.closeDrawer(Gravity.LEFT);
			addFragmentAbout();
			break;
		default:
			showUpcomingDialog();
			break;
		}
	}

	/**
	 * Supprime la selection de tout les elements du menu de
	 * navigation
	 */
	private void removeNavigationSelection() {
		// Clears the selected state on every cached drawer entry before one is highlighted again.
		mNavNewsList.setSelected(false);
		mNavPlanning.setSelected(false);
		mNavBdd.setSelected(false);
		mNavParam.setSelected(false);
		mNavAbout.setSelected(false);
		mNavMyCollection.setSelected(false);
		mNavMyPlanning.setSelected(false);
		mNavShopping.setSelected(false);
		mNavMissing.setSelected(false);
		mNavSearch.setSelected(false);
		mNavPartenaires.setSelected(false);
		mNavAbout.setSelected(false);
	}

	/**
	 * Reads mUser.mUserName, so mUser must be set first, as onCreate and the login callbacks do.
	 */
	public void showConnectedUserMenu(){
		((LinearLayout)findViewById(R.id.navigation_layout_connected)).setVisibility(View.VISIBLE);
		((Button)findViewById(R.id.navigation_connect)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.navigation_user_name)).setText(mUser.mUserName);
		((TextView)findViewById(R.id.navigation_user_name)).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reverses showConnectedUserMenu: the account section and name are hidden and the connect
	 * button returns.
	 */
	public void hideConnectedUserMenu(){
		((LinearLayout)findViewById(R.id.navigation_layout_connected)).setVisibility(View.GONE);
		((Button)findViewById(R.id.navigation_connect)).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.navigation_user_name)).setVisibility(View.GONE);
	}

	/**
	 * Generic notice for features not yet available, closed with a single button.
	 */
	public void showUpcomingDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Information");
		builder.setMessage("Fonctionnalité à venir");

		builder.setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}

	public void showDisconnectDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Information");
		builder.setMessage("Souhaitez-vous vraiment vous déconnecter ?");

		// Yes clears the stored user and the in-memory one, returns to the news list with its
		// entry highlighted and resets the registration-sent flag.
		builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				User.disconnectUser(mContext);
				mIsConnected = false;
				mUser = null;
				hideConnectedUserMenu();
				addFragmentNewsList();
				removeNavigationSelection();
				mNavNewsList.setSelected(true);
				mDrawerLayout.closeDrawer(Gravity.LEFT);
				Settings.getPrefEditor(mContext).putBoolean(PROPERTY_REG_ID_SENT, false).commit();
			}
		});

		builder.setNegativeButton("Non", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mDrawerLayout.closeDrawer(Gravity.LEFT);
			}
		});

		builder.show();
	}
	
	/**
	 * Shown when an action needs an account; Yes opens the login dialog.
	 */
	@Override
	public void showConnectionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Impossible");
		builder.setMessage("Vous devez être connecter à votre compte.\n\nMe connecter maintenant ?");

		builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showLoginFragment();
			}
		});

		builder.setNegativeButton("Non", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}

	@Override
	public void addFileToCache(String key, String data) {
		// Null or empty data is ignored, as is any call before the file cache exists.
		if(data != null){
			if(!data.equals("")){
				if(mFileCache != null){
					// The old entry is removed first so the key always holds the latest data.
					mFileCache.removeFileFromCache(key);
					mFileCache.addFileToCache(key, data);
				}
			}
		}
	}

	@Override
	public String getFileFromCache(String key) {
		String result = null;
		if(mFileCache != null){
			result = mFileCache.getFileFromDiskCache(key);
		}
		// A miss, or a call before the cache exists, returns "" rather than null, so callers test
		// for an empty string.
		if(result == null){
			result = "";
		}
		return result;
	}

	@Override
	public String addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// The key is returned unchanged whether or not the bitmap was stored.
		if(bitmap != null){
			if(mImageCache != null){
				// Add bitmap to cache
				BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
				mImageCache.addBitmapToCache(key, drawable);
			}
		}  
		return key;
	}
	
	/**
	 * Null on a miss or before the image cache exists.
	 */
	@Override
	public BitmapDrawable getBitmapFromMemCache(String key) {
		BitmapDrawable result = null;
		if(mImageCache != null){
			result = mImageCache.getBitmapFromMemCache(key);
		}
		return result;
	}

	@Override
	public BitmapDrawable getBitmapFromDiskCache(String key) {
		Bitmap bm = null;
		BitmapDrawable result = null;
		if(key != null){
			if(mImageCache != null){
				// Read bitmap from disk cache
				bm = mImageCache.getBitmapFromDiskCache(key);
			}
		}
		// A disk hit is copied into the memory cache so the next lookup for the key is served from
		// memory.
		if(bm != null){

			addBitmapToMemoryCache(key, bm);

			result = new BitmapDrawable(getResources(), bm);
		}

		return result;
	}

	@Override
	public void sendComment(News selectedNews, MyWebViewForComments webview) {
		// L'utilisateur n'est pas connecter
		if(mUser == null || mUser.mUserId.isEmpty()){
			// Without a user, or with an empty user id, the login offer is shown; a connected user
			// with no selected news gets the "coming soon" notice.
			showConnectionDialog();
		} else {
			if(selectedNews == null){
				showUpcomingDialog();
			}
		}		
	}

	/**
	 * Open News Detail
	 * @param newsList
	 * @param which
	 */
	@Override
	public void openDetailFragment(ArrayList<News> newsList, int which) {
		// Pushes the news detail, positioned on the given index of the list, over the current
		// screen.
		addFragmentNewsDetail(newsList, which);

	}

	/**
	 * Open Volume Detail
	 * @param volume
	 */
	@Override
	public void openVolumeDetail(Volume volume) {
		// Used both by fragments and by the cross-universe restart in addNewsListFragment.
		addFragmentVolumeDetail(volume);	
	}

	/**
	 * Open Serie Detail
	 * @param serie
	 * @param viewType
	 */
	@Override
	public void openSerieDetail(Serie serie, int viewType) {
		addFragmentSerieDetail(serie, viewType);
	}

	/**
	 * getContextWrapper
	 */
	@Override
	public ContextThemeWrapper getContextWrapper() {
		// Uses the same index-to-style mapping as setCustomTheme, any unknown index falling back
		// to the manga style, so views built with this context match the activity.
		ContextThemeWrapper ctw;
		switch (mCurrentTheme) {
		default:
		case THEME_MANGA:
			ctw = new ContextThemeWrapper(this, R.style.MangaTheme);
			break;
		case THEME_BD:
			ctw = new ContextThemeWrapper(this, R.style.BdTheme);
			break;
		case THEME_COMICS:
			ctw = new ContextThemeWrapper (this, R.style.ComicsTheme);
			break;
		case THEME_CINE:
			ctw = new ContextThemeWrapper (this, R.style.CineTheme);
			break;
		}

		return ctw;
	}

	@Override
	public void setConnectedUser(User user){
		// mUser is set before showConnectedUserMenu because that method reads the user name.
		mUser = user;
		mIsConnected = true;
		showConnectedUserMenu();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Information");
	    builder.setMessage("Vous êtes maintenant connecté à votre compte, vous pouvez accéder aux fonctionnalités qui lui sont associées.");

	    builder.setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	            // Closing the notice opens the drawer so the account entries that just appeared
	            // are in view.
	            mDrawerLayout.openDrawer(Gravity.LEFT);
	        }
	    });

	    builder.show();
		
		// The registration-sent flag is reset to false for the newly connected account.
		Settings.getPrefEditor(mContext).putBoolean(PROPERTY_REG_ID_SENT, false).commit();
	}

	@Override
	public void setRegisteredUser(User user){
		// Same steps as setConnectedUser, with a message for a newly created account.
		mUser = user;
		mIsConnected = true;
		showConnectedUserMenu();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Information");
	    builder.setMessage("Vous étes maintenant enregistré et connecté à votre compte, vous pouvez accéder aux fonctionnalités qui lui sont associées.");

	    builder.setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	            mDrawerLayout.openDrawer(Gravity.LEFT);
	        }
	    });

	    builder.show();
		
		Settings.getPrefEditor(mContext).putBoolean(PROPERTY_REG_ID_SENT, false).commit();
	}

	/**
	 * Fermer le menu de navigation
	 */
	@Override
	public void closeNavigationPane() {
		// The first call during launch only clears the flag; later calls close the drawer when it
		// exists.
		if(!mAppLaunching){
			if(mDrawerLayout != null){
				mDrawerLayout.closeDrawer(Gravity.LEFT);
			}
		} else {
			mAppLaunching = false;
		}
	}

	@Override
	public void showStandardMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Main.this);
		builder.setMessage(message);
		builder.setTitle("Information");
		// Not cancelable, so the message stays until the close button is pressed.
		builder.setCancelable(false);
		builder.setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();											
			}
		});
		builder.show();
	}

	@Override
	public void showProgress() {
		// Uses the window feature requested at the start of onCreate.
		setProgressBarIndeterminateVisibility(true);
	}

	@Override
	public void hideProgress() {
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void sendGAView(String view){
		// Screen names carry the universe prefix, e.g. "bd - " followed by the view name, so the
		// same screen is counted per universe.
		mTracker.setScreenName(mCurrentUnivers + " - " + view);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Same dismissal as hideSearchProgressDialog, exposed to fragments.
	 */
	@Override
	public void hideProgresDialog() {
		if(mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	/**
	 * Opens the comments screen for the given news item over the current one.
	 */
	@Override
	public void openMoreCommentForNews(News news) {
		addFragmentMoreComment(news);	
	}

	@Override
	public void openTextSearchResults(ArrayList<Object> results) {
	}

	/**
	 * Launch search request
	 * @see com.dortario.mangasanctuary.interfaces.FragmentInteractionListener#launchSearchRequest(java.lang.String)
	 */
	@Override
	public void launchSearchRequest(String text) {
		// Same path as the text search dialog: a non-ISBN SearchTask with the given text.
		mSearchIsbnTask = new SearchTask(false);
		mSearchIsbnTask.execute(text);		
	}

	/**
	 * Lancer le scan d'un code barre pour la connexion avec l'ISBN
	 * @see com.dortario.mangasanctuary.interfaces.FragmentInteractionListener#launchScanForLogin()
	 */
	@Override
	public void launchScanForLogin() {
		// The scan result reaches the login dialog only while it is visible; otherwise
		// onActivityResult treats the code as an ISBN search.
		openScan();		

	}

	/**
	 * Modifier le titre de la barre d'action de l'activity
	 * @see com.dortario.mangasanctuary.interfaces.FragmentInteractionListener#seTActionBarTitle(java.lang.String)
	 */
	@Override
	public void seTActionBarTitle(String title) {
		// Goes straight to the support action bar rather than through the cached field.
		getSupportActionBar().setTitle(title);		
	}
}
