/*
 * Shows a release planning as a pager of twelve month pages for one univers and one selectable
 * year, each page listing that month's volumes grouped under date headers. The outer fragment
 * holds the univers and year and builds a PlanningPagerAdapter whose pages are
 * FragmentPlanningMonth instances. Choosing a different year in the options menu rebuilds that
 * adapter, while the view-mode items store the mode in Settings and ask the host to restart the
 * planning. Each month page builds its request URL from month, year and univers, reads the cached
 * response for that URL, and replaces its list with the server response when that text differs
 * from the cache.
 */
package com.dortario.mangasanctuary;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dortario.mangasanctuary.data.Settings;
import com.dortario.mangasanctuary.data.User;
import com.dortario.mangasanctuary.data.Volume;
import com.dortario.mangasanctuary.interfaces.FragmentInteractionListener;
import com.dortario.utillib.MyLogs;
import com.dortario.utillib.RequestManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class Fragment_Planning extends Fragment {

    /**
     * Bundle key under which newInstance stores the univers and onCreate reads it back.
     */
    private static final String UNIVERS = "param1";

    /**
     * Holds one of the Settings view-mode constants; onCreate overwrites the default with the
     * stored setting.
     */
    public int mIsListMode = Settings.GRID_MODE;
    private ActionBar mActionBar;

    private PlanningPagerAdapter mPlanningPagerAdapter;
    private ViewPager mViewPager;

    private String mCurrentUnivers;
    /**
     * Zero means no year chosen yet, so onCreate sets it to the current year only once; a year
     * picked from the menu is then kept.
     */
    private int mCurrentYear = 0;

    private FragmentInteractionListener mListener;

    SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("d MMMM yyyy", Locale.FRANCE);
    SimpleDateFormat mHourDateFormat = new SimpleDateFormat("HH:mm", Locale.FRANCE);

    /**
     * Creates a new planning fragment for the given univers.
     */
    public static Fragment_Planning newInstance(String param1) {
        Fragment_Planning fragment = new Fragment_Planning();
        Bundle args = new Bundle();
        args.putString(UNIVERS, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host to be Activity_Main; the action bar is fetched only if none
        // is held yet.
        if(mActionBar == null) {
            mActionBar = ((Activity_Main) getActivity()).getSupportActionBar();
        }
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        if (getArguments() != null) {
            mCurrentUnivers = getArguments().getString(UNIVERS);

        }

        Calendar cal = Calendar.getInstance(Locale.FRANCE);
        if(mCurrentYear == 0) {
            mCurrentYear = cal.get(Calendar.YEAR);
        }

        // Reads the stored view mode so the menus and the month pages start in the mode last
        // chosen.
        this.mIsListMode = Settings.isListMode(getActivity().getApplicationContext());

        setHasOptionsMenu(true);
        // The instance is kept across configuration changes, so mCurrentYear and mCurrentUnivers
        // survive a rotation without being saved to a Bundle.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_planning, container, false);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement FragmentInteractionListener, or this cast throws
        // ClassCastException; the navigation pane is then closed on each attach.
        mListener = (FragmentInteractionListener) activity;
        mListener.closeNavigationPane();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(mListener != null) {
            mListener = null;
        }

    }

    @Override
    public void onResume() {
        // Title and subtitle are reset on every resume because the shared action bar may still
        // show another screen's text.
        mActionBar.setTitle("Planning");
        mActionBar.setSubtitle(null);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if(mListener != null) {
            mListener.sendGAView("Planning");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Child fragment manager is used because the month pages are fragments nested inside this
        // one.
        mPlanningPagerAdapter = new PlanningPagerAdapter(getChildFragmentManager());

        mViewPager = (ViewPager) view.findViewById(R.id.bdd_pager);
        mViewPager.setAdapter(mPlanningPagerAdapter);

        Calendar cal = Calendar.getInstance(Locale.FRANCE);
        // Calendar.MONTH is zero-based, which matches the page index: in March it returns 2, so
        // page 2 is shown, and getItem turns that into month 3.
        mViewPager.setCurrentItem(cal.get(Calendar.MONTH));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_planning, menu);

        Calendar cal = Calendar.getInstance(Locale.FRANCE);
        int year = cal.get(Calendar.YEAR);

        // The first menu item must hold a submenu of at least three entries; they are titled
        // previous, current and next year, matching the three year cases in onOptionsItemSelected.
        SubMenu mi = menu.getItem(0).getSubMenu();
        mi.getItem(0).setTitle("" + (year-1));
        mi.getItem(1).setTitle("" + year);
        mi.getItem(2).setTitle("" + (year+1));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Calendar cal = Calendar.getInstance(Locale.FRANCE);
        int year = cal.get(Calendar.YEAR);
        MyLogs.d("Current year : " + year);

        // View-mode items keep the current year, so the pager is not rebuilt before the restart.
        int selectedYear = mCurrentYear;
        switch (item.getItemId()) {
            case R.id.menu_view_list:
                mIsListMode = Settings.LIST_MODE;
                Settings.setModeIsList(getActivity().getApplicationContext());
                if(mListener != null) {
                    mListener.restartPlanning();
                }
                break;
            case R.id.menu_view_list_image:
                mIsListMode = Settings.LIST_MODE_IMAGE;
                Settings.setModeIsListWithImage(getActivity().getApplicationContext());
                if(mListener != null) {
                    mListener.restartPlanning();
                }
                break;
            case R.id.menu_view_grid:
                mIsListMode = Settings.GRID_MODE;
                Settings.setModeIsGrid(getActivity().getApplicationContext());
                if(mListener != null) {
                    mListener.restartPlanning();
                }
                break;
            case R.id.menu_past_year:
                selectedYear = year - 1;
                break;
            case R.id.menu_current_year:
                selectedYear = year;
                break;
            case R.id.menu_next_year:
                selectedYear = year + 1;
                break;
            default:
                selectedYear = mCurrentYear;
                break;
        }
        // The pager is rebuilt only when the year really changes, so picking the year already
        // shown, or any view-mode item, leaves the pages alone.
        if(mCurrentYear != selectedYear) {
            MyLogs.d("Selected year : " + selectedYear);
            mCurrentYear = selectedYear;
            // A new adapter is built because the month pages read mCurrentYear only when getItem
            // creates them; assigning it to the pager drops the pages of the old year.
            mPlanningPagerAdapter = new PlanningPagerAdapter(getChildFragmentManager());
            mPlanningPagerAdapter.notifyDataSetChanged();
            mViewPager.setAdapter(mPlanningPagerAdapter);
        }

        // Every item, handled or not, is reported as consumed, so no other fragment or the
        // activity receives it.
        return true;
    }

    public void showProgressView() {

    }

    public void hideProgressView() {

    }

    /**
     * Feeds the pager one month page per position and reads the outer fragment's current year and
     * univers each time a page is built.
     */
    public class PlanningPagerAdapter extends FragmentStatePagerAdapter {

        public PlanningPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position is zero-based and months are 1 to 12, so position 0 asks for January (month
            // 1) and position 11 for December (month 12).
            return FragmentPlanningMonth.newInstance(position+1, mCurrentYear, mCurrentUnivers);
        }

        @Override
        public int getCount() {
            // Fixed at twelve so positions 0 to 11 line up with the month names in getPageTitle.
            return 12;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String[] mois = new String[]{"JANVIER", "FEVRIER", "MARS", "AVRIL", "MAI", "JUIN", "JUILLET", "AOUT", "SEPTEMBRE", "OCTOBRE", "NOVEMBRE", "DECEMBRE"};
            return mois[position];
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every existing page as removed whenever the data
            // set changes, so all pages are rebuilt.
            return POSITION_NONE;
        }
    }

    /**
     * Static nested class, so mIsListMode, mListener and the other fields it uses cannot be the
     * outer fragment's and come from AbstractFragment_GridOrListView.
     */
    public static class FragmentPlanningMonth extends AbstractFragment_GridOrListView {

        private int mCurrentMonth;
        private int mCurrentYear;

        private static String CURRENT_MONTH = "current_month";
        private static String CURRENT_YEAR = "current_year";

        /**
         * Distinct release timestamps of the loaded volumes; volumes released on the same
         * mDateShort add one entry, since the set drops duplicates.
         */
        private HashSet<Long> mDateSection = new HashSet<>();

        /**
         * Creates a new fragment showing the planning of the given month and year.
         */
        public static FragmentPlanningMonth newInstance(int month, int year, String universe) {
            FragmentPlanningMonth fragment = new FragmentPlanningMonth();
            // Month and year are passed through setters rather than arguments, so
            // onSaveInstanceState and onCreate must carry them across a recreation.
            fragment.setCurrentMonth(month);
            fragment.setCurrentYear(year);
            fragment.setCurrentUnivers(universe);
            fragment.setViewType(VIEW_TYPE_PLANNING);
            return fragment;
        }

        public void setCurrentMonth(int currentMonth) {
            this.mCurrentMonth = currentMonth;
        }

        public void setCurrentYear(int currentYear) {
            this.mCurrentYear = currentYear;
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            super.onSaveInstanceState(savedInstanceState);
            savedInstanceState.putInt(CURRENT_MONTH, this.mCurrentMonth);
            savedInstanceState.putInt(CURRENT_YEAR, this.mCurrentYear);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {

            // A recreated page restores its month and year here; a new page keeps the values set
            // by newInstance.
            if (savedInstanceState != null) {
                this.mCurrentMonth = savedInstanceState.getInt(CURRENT_MONTH);
                this.mCurrentYear = savedInstanceState.getInt(CURRENT_YEAR);
            }
            // super.onCreate runs after the restore, so month and year are already in place when
            // the base class's creation code runs.
            super.onCreate(savedInstanceState);
        }

        @Override
        public boolean isCacheLoadedOnCreate() {
            return true;
        }

        @Override
        public void loadDataFromCache() {
            if (mListener != null) {
                String cache = mListener.getFileFromCache(getMainDataUrl());

                // An empty string means no cached response for this URL; the getFileFromCache
                // result must not be null, since equals is called on it.
                if (!cache.equals("")) {
                    try {
                        // On a JSON or date parse error the stack trace is printed and mObjectList
                        // keeps its previous content.
                        this.mObjectList = Volume.parsePlanning(cache);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            // mObjectList must not be null here; the date sections are rebuilt only when the list
            // has at least one volume.
            if (this.mObjectList.size() > 0) {
                this.mDateSection = new HashSet<>();
                for (Object obj : this.mObjectList) {
                    Volume tmpVol = (Volume) obj;
                    this.mDateSection.add(tmpVol.mDateShort);
                }
                MyLogs.d("Planning loaded from cache");
            }
        }

        @Override
        public Filter getSearchFilter() {
            return null;
        }

        @Override
        public void onItemClicked(int position) {
            mListener.openVolumeDetail((Volume) mObjectList.get(position));
        }

        @Override
        public void restartFragment() {

        }

        @Override
        public void initListSection() {
            // Rebuilds the set from scratch so dates of volumes no longer in the list do not stay
            // behind.
            this.mDateSection = new HashSet<>();
            for (Object obj : this.mObjectList) {
                Volume tmpVol = (Volume) obj;
                this.mDateSection.add(tmpVol.mDateShort);
            }
        }

        @Override
        public boolean getMainDataRequest() throws TimeoutException, RequestManager.ServerErrorException, JSONException, ParseException {

            boolean isListUpdated = false;

            User user = User.getUser(getActivity());

            // Appends the user id and session id to the page URL; this fails for a user without
            // those values, since they come straight from User.getUser.
            String request = new RequestManager.Request(getMainDataUrl() + "&user_id=" + user.mUserId + "&id_session=" + user.mSessId, "",false).launchHTTP(true);

            MyLogs.d(request);
            String cache = "";
            if (mListener != null) {
                cache = mListener.getFileFromCache(getMainDataUrl());
            }
            // The logged comparison trims both texts, while the decision below compares them
            // untrimmed, so responses differing only in surrounding whitespace still count as new.
            MyLogs.d("Comparaison : " + request.trim().compareTo(cache.trim()));
            // A response equal to the cached text means the list already shown from the cache is
            // current, so nothing is parsed or posted and false is returned.
            if (request != null && !request.equals(cache)) {
                this.mFirstLoad = false;

                // The site's list replaces the one loaded from the cache.
                ArrayList<Object> list = Volume.parsePlanning(request);
                MyLogs.d("Nb Volume : " + list.size());

                // The parsed list is posted even when empty, so a month with no volumes replaces
                // any cached list on screen.
                this.postObjectList(list);

                // Only a non-empty response is written to the cache, so an empty answer never
                // overwrites a stored planning.
                if (list.size() != 0) {
                    if (mListener != null) {
                        mListener.addFileToCache(getMainDataUrl(), request);
                    }
                }
                // True tells the caller the displayed list changed, including when it became
                // empty.
                isListUpdated = true;
                MyLogs.d("Planning loaded from Request");
            }
            return isListUpdated;
        }

        @Override
        public long getHeaderIdAt(int i) {
            // Header id is the release timestamp, so adjacent volumes with the same mDateShort
            // share one date header.
            return ((Volume) mAdapter.getItem(i)).mDateShort;
        }

        @Override
        public View getHeaderViewAt(int i, View convertView, ViewGroup viewGroup) {
            HeaderViewHolder holder;
            // Header views follow the holder pattern: a new view is inflated only when none is
            // recycled, and its TextView is cached in the tag.
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = mInflater.inflate(R.layout.header_list_news, viewGroup, false);
                holder.text1 = (TextView) convertView.findViewById(R.id.tv_header);

                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            // Header shows the release date with its first letter capitalized
            String headerText = mSimpleDateFormatSection.format(new Date(((Volume) mAdapter.getItem(i)).mDateShort));
            holder.text1.setText(headerText.substring(0, 1).toUpperCase(Locale.FRANCE) + headerText.substring(1));
            return convertView;
        }

        @Override
        public PopupMenu getPopupMenuForItem(View selectedView, Object currentObj) {
            final Volume volume = (Volume) currentObj;
            PopupMenu popupMenu = new PopupMenu(getActivity(), selectedView);
            MenuInflater inflater = popupMenu.getMenuInflater();
            inflater.inflate(R.menu.menu_item_volume_planning, popupMenu.getMenu());

            long time = Calendar.getInstance().getTimeInMillis();
            // Item 1 is disabled while the release date is still in the future; item 0 stays
            // enabled for any date.
            if(time < volume.mDateShort) {
                popupMenu.getMenu().getItem(1).setEnabled(false);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Without a connected user no request is prepared and the connection dialog is
                    // shown instead.
                    if(mListener.isUserConnected()) {
                        switch (item.getItemId()) {
                            case R.id.action_add_shopping:
                                // Both cases only assign a new request runnable to the inherited
                                // field; an item id matching neither case leaves it unchanged.
                                mAddRemoveVolumeRunnable = new AddRemoveVolumeRequestRunnable(AddRemoveVolumeRequestRunnable.REQUEST_TYPE_ADD_TO_SHOPPING, volume.mId);
                                break;
                            case R.id.action_add_collection:
                                mAddRemoveVolumeRunnable = new AddRemoveVolumeRequestRunnable(AddRemoveVolumeRequestRunnable.REQUEST_TYPE_ADD_TO_COLLECTION_FROM_PLANNING, volume.mId);
                                break;
                        }
                    } else {
                        mListener.showConnectionDialog();
                    }

                    // Returning false reports the click as not consumed.
                    return false;
                }
            });

            return popupMenu;
        }

        @Override
        public void setEmptyViewText() {
            if (mEmptyView != null) {
                this.mEmptyView.setText("Aucun volume pour ce mois.");
            }
        }

        @Override
        public View getViewAt(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();

                // Both list modes use the list layout, and GRID_MODE uses the grid layout. Recycled
                // views keep the layout they were inflated with.
                if(mIsListMode < Settings.GRID_MODE) {
                    convertView = this.mInflater.inflate(R.layout.item_list_planning, parent, false);
                } else {
                    convertView = this.mInflater.inflate(R.layout.item_grid_planning, parent, false);
                }
                holder.title = (TextView) convertView.findViewById(R.id.item_planning_title);
                holder.editor = (TextView) convertView.findViewById(R.id.item_planning_editor);
                holder.cat = (TextView) convertView.findViewById(R.id.item_planning_cat);
                holder.imageView = (ImageView) convertView.findViewById(R.id.item_planning_image);
                holder.actionImage = (ImageView) convertView.findViewById(R.id.item_planning_iv_action);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Set text in the views
            final Volume tSerie = (Volume) this.mObjectList.get(position);
            holder.title.setText(tSerie.mSerieTitlre + " " + tSerie.mTitle);
            holder.cat.setText(tSerie.mType);
            holder.editor.setText(tSerie.mEditor);

            final ViewHolder actionHolder = holder;
            // The listener is set again on each bind so a recycled row opens the menu of the
            // volume it now shows, not the one it was first built for.
            actionHolder.actionImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPopupMenuForItem(actionHolder.actionImage, tSerie).show();
                }
            });


            // Get the images
            if(mIsListMode == Settings.LIST_MODE) {
                // In LIST_MODE the image view is hidden here but never made visible again for a
                // recycled view.
                holder.imageView.setVisibility(View.GONE);
            } else {
                // An empty image name leads either to the adult placeholder, when the volume is
                // adult and mShowAdult is off, or to an image load through the image worker at
                // thumbnail size; a non-empty name shows the default drawable.
                if (tSerie.mImageName.equals("")) {
                    if (tSerie.mIsAdult && !mShowAdult) {
                        holder.imageView.setImageResource(R.drawable.adulte);
                    } else {
                        mMyImageWorker.loadImage(tSerie.getImageUrl(getUniversPrefixForImage()), holder.imageView, mImageThumbWidht, mImageThumbHeight);
                    }
                } else {
                    holder.imageView.setImageResource(R.drawable.images_defaut);
                }
            }
            return convertView;
        }

        @Override
        public String getMainDataUrl() {
            // The URL is built once and cached, so month, year or univers set after the first call
            // do not change it.
            if (this.mMainDataUrl == null) {
                // Month is 1 to 12 and the year is the outer fragment's selected one, so page
                // index 2 of the selected year yields mois=3 with that year as annee.
                this.mMainDataUrl = getString(R.string.planning_request) + this.mCurrentUnivers + "&mois=" + mCurrentMonth + "&annee=" + mCurrentYear + "&gzip=2";
            }
            return this.mMainDataUrl;
        }
    }
}
