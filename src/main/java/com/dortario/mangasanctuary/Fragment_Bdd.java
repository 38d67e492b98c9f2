/*
 * Shows a catalogue browser with one action-bar tab per entry of letters, kept in step with a
 * ViewPager whose adapter builds one FragmentSeriesForLetter page per tab. Each page reads a
 * cached server response for its letter and current universe, then fetches the same URL and
 * replaces the cache when the answer differs. Pages draw series as a plain list, a list without
 * images or a grid, according to the stored display mode. A search view filters the page by title
 * or type. Menu choices change the mode, save it through Settings and ask the host activity to
 * rebuild this screen.
 */
package com.dortario.mangasanctuary;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dortario.mangasanctuary.data.Parsers;
import com.dortario.mangasanctuary.data.Serie;
import com.dortario.mangasanctuary.data.Settings;
import com.dortario.mangasanctuary.data.User;
import com.dortario.mangasanctuary.interfaces.FragmentInteractionListener;
import com.dortario.utillib.MyLogs;
import com.dortario.utillib.RequestManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;

public class Fragment_Bdd extends Fragment{
	
	/**
	 * Tab titles and page labels, indexed by the same position; 27 entries, so the pager always
	 * has 27 pages and position 0 is the "#" entry.
	 */
	private static final String[] letters = 
		{"#","A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
	
    private FragmentInteractionListener mListener;
    
	SimpleDateFormat		mSimpleDateFormat				= new SimpleDateFormat ("d MMMM yyyy", Locale.FRANCE);
	SimpleDateFormat		mHourDateFormat					= new SimpleDateFormat ("HH:mm", Locale.FRANCE);
			
	/**
     * Stocke la liste des informations non filtré si le filtre est appliqué
     */
	public ArrayList<Object> mUnfilteredList = null;

    /**
     * Mode d'affichage : 0 liste, 1 liste avec image, 2 grille
     */
	public int mIsListMode = Settings.GRID_MODE;
    
    private ActionBar mActionBar;
    private ViewPager mViewPager;
    
    /**
     * Set only through newInstance or the setter, never from the saved Bundle; forwarded unchanged
     * to every page the adapter builds.
     */
    private String mCurrentUnivers;
    
    public void setCurrentUnivers(String univers) {
		this.mCurrentUnivers = univers;
	}
    
    /**
     * Factory used instead of a constructor argument, because fragments need a no-argument
     * constructor for the framework to recreate them.
     */
    public static Fragment_Bdd newInstance(String univers) {
        final Fragment_Bdd f = new Fragment_Bdd();
        f.setCurrentUnivers(univers);
        return f;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	MyLogs.i("Fragment_Bdd onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // The framework recreates the fragment without newInstance, so the univers is kept here.
        outState.putString("univers", mCurrentUnivers);
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         if (savedInstanceState != null) {
        	 mCurrentUnivers = savedInstanceState.getString("univers");
         }
         //Get the action Bar 
         if (mActionBar == null) {
        	 // The host must be an Activity_Main; any other activity makes this cast throw.
        	 mActionBar = ((Activity_Main) getActivity()).getSupportActionBar();
         }
         // Read from Settings on each creation, so a mode chosen in onOptionsItemSelected survives
         // the restart that follows it.
         mIsListMode = Settings.isListMode(getActivity().getApplicationContext());
        // on dit qu'on ne conserve pas le contenu en mémoire
        setRetainInstance(false);
        // Required for this fragment to receive onOptionsItemSelected calls for the display-mode
        // items.
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // On récupère le layout défini dans le fichier xml pour le dessiner
        final View v = inflater.inflate(R.layout.fragment_bdd, container, false);
        return v;
    }
    
    @Override
    public void onAttach(Activity activity) {
    	// on vérifie que l'activité container implemente notre interface
    	this.mListener = (FragmentInteractionListener) activity;
    	// The navigation pane is closed on every attach, including a restart triggered by a
    	// display-mode change.
    	this.mListener.closeNavigationPane();
    	super.onAttach(activity);
    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
    	if (this.mListener != null) {
    		// Clearing the listener makes the null checks in onStart and onOptionsItemSelected
    		// skip calls once the fragment has left its activity.
    		this.mListener = null;
    	}
    }
    
    
    @Override
    public void onStart() {
    	MyLogs.i("BDD : onStart");
    	super.onStart();
    	if (this.mListener != null)	this.mListener.sendGAView("BDD Liste");
    	
    }
    
    @Override
    public void onResume() {
    	MyLogs.i("BDD : onResume");
    	if (mActionBar == null) {
       	 	mActionBar = ((Activity_Main) getActivity()).getSupportActionBar();
        }

    	// The action bar belongs to the activity, so tab mode and title are applied again on each
    	// resume rather than only once when the view is built.
    	mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    	mActionBar.setTitle("Base de données");
    	mActionBar.setSubtitle(null);
    	super.onResume();
    }

    @Override
    public void onPause() {
    	MyLogs.i("BDD : onPause");
    	super.onPause();
    }
   
    @Override
    public void onStop() {
    	MyLogs.i("BDD : onStop");
        super.onStop();
    }
    
    private SeriePagerAdapter mSeriePagerAdapter;
        
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // The child fragment manager makes the page fragments belong to this fragment, so they are
        // removed with it instead of staying in the activity.
        mSeriePagerAdapter = new SeriePagerAdapter(getChildFragmentManager());
        
        if (mActionBar == null) {
       	 	mActionBar = ((Activity_Main) getActivity()).getSupportActionBar();
        }
        
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // A swipe selects the matching tab and a tab click moves the pager, so tabs and pages
        // always show the same index.
        ViewPager.SimpleOnPageChangeListener ViewPagerListener = new ViewPager.SimpleOnPageChangeListener() {
            //When swiping between different sections, select the corresponding
            //tab. We can also use ActionBar.Tab#select() to do this if we have
            //a reference to the Tab.
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Selecting the tab calls onTabSelected, which asks the pager for the page it
                // already shows.
                mActionBar.setSelectedNavigationItem(position);
            }
        };
     
        //ViewPager and its pagerAdapter. The pagerAdapter provides the pages to the view pager widget.
        mViewPager = (ViewPager) view.findViewById(R.id.bdd_pager);
        mViewPager.setOnPageChangeListener(ViewPagerListener);
        mViewPager.setAdapter(mSeriePagerAdapter);
        
    	ActionBar.TabListener tabListener = new ActionBar.TabListener() {

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            	mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };
        
    	// Existing tabs are cleared first; without this, each rebuild of the view would add
    	// another 27 tabs to the shared action bar.
    	mActionBar.removeAllTabs();
    	ActionBar.Tab tab;
    	for (int i=0;i<letters.length;i++) {
    		tab = mActionBar.newTab()
                    .setText(letters[i])
                    .setTabListener(tabListener);
    		mActionBar.addTab(tab);
    		
    	}
    	
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Each of the three items stores its mode, persists it, and asks the listener to rebuild the
	 * screen so new pages inflate the matching layout; true is returned for every item, unknown
	 * ones included.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case R.id.menu_view_list:
        		mIsListMode = Settings.LIST_MODE;
        		Settings.setModeIsList(getActivity().getApplicationContext());
        		if (mListener != null) {
        			mListener.restartBdd();
        		}
                break;
        case R.id.menu_view_list_image:
        		mIsListMode = Settings.LIST_MODE_IMAGE;
        		Settings.setModeIsListWithImage(getActivity().getApplicationContext());
        		if (mListener != null) {
        			mListener.restartBdd();
        		}
                break;
        case R.id.menu_view_grid:
        		mIsListMode = Settings.GRID_MODE;
        		Settings.setModeIsGrid(getActivity().getApplicationContext());
        		if (mListener != null) {
        			mListener.restartBdd();
        		}
        		break;
        default:
        	break;
		}
		return true;
	}
	
	
	/**
	 * One pager page listing the series of a single letter in one universe, built on
	 * AbstractFragment_GridOrListView with view type 4; the letter is kept across recreation
	 * through CURRENT_LETTER.
	 */
	public static class FragmentSeriesForLetter extends AbstractFragment_GridOrListView {
	   
		private String mCurrentLetter;
		private static String CURRENT_LETTER = "current_letter";
		
		
		public static FragmentSeriesForLetter newInstance(String currentLetter, String univers) {
			final FragmentSeriesForLetter f = new FragmentSeriesForLetter();
	        f.setCurrentLetter(currentLetter);
	        f.setCurrentUnivers(univers);
	        f.setViewType(VIEW_TYPE_BDD);
	        return f;
		}
		
		public void setCurrentLetter(String currentLetter) {
			this.mCurrentLetter = currentLetter;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// The letter is restored before super.onCreate so it is already set when the base
			// class runs its own creation steps.
			if(savedInstanceState != null) {
				this.mCurrentLetter = savedInstanceState.getString(CURRENT_LETTER);
			}
			setHasOptionsMenu(true);
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putString(CURRENT_LETTER, mCurrentLetter);	
		}
			
		/**
		 * The cache is keyed by getMainDataUrl without user or session parameters; an empty string
		 * means nothing is cached, and a parse error is only printed, leaving mObjectList as it
		 * was.
		 */
		@Override
		public void loadDataFromCache() {
			String serverDataString ="";
			if (mListener != null) {
				serverDataString = mListener.getFileFromCache(getMainDataUrl());
				MyLogs.d("key : " + getMainDataUrl());
				if (!serverDataString.equals("")) {
					try {
						mObjectList = Parsers.newParseBdd(serverDataString);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
			if (mObjectList.size() > 0) {
				MyLogs.d("Bdd loaded from cache");
			}
			
		}

		@Override
		public void onItemClicked(int position) {
			mListener.openSerieDetail((Serie)mObjectList.get(position),AbstractFragment_SerieDetail.VIEW_TYPE_DETAIL_BDD);
		}

		/**
		 * Returns whether the list changed: false when the server answer matches the cached text
		 * exactly, true after the new answer is parsed and handed to postObjectList.
		 */
		@Override
		public boolean getMainDataRequest() throws TimeoutException, RequestManager.ServerErrorException, JSONException,ParseException {
			
			boolean isListUpdated = true;
			User mUser = User.getUser(getActivity());
			
			// User and session ids are added only to the request; the cache key stays the bare
			// URL, so the comparison still finds the cached copy.
			RequestManager.Request request = new RequestManager.Request(getMainDataUrl()+
					"&user_id="+mUser.mUserId+"&id_session="+mUser.mSessId, "",false);
			String serverDataString = request.launchHTTP(true);
			MyLogs.d(serverDataString);
			String cacheDataString = "";
			if (mListener != null) {
				cacheDataString = mListener.getFileFromCache(getMainDataUrl());
			}
			MyLogs.d("Comparaison : "+ serverDataString.compareTo(cacheDataString));
			if (serverDataString == null || serverDataString.equals(cacheDataString)) {
				isListUpdated = false;
			}
			else {
				ArrayList<Object> list = Parsers.newParseBdd(serverDataString);
				postObjectList(list);
				MyLogs.d("Nb Volume : "+list.size());
				// The response is cached only when it produced at least one series and a listener
				// is attached, so an empty answer never overwrites a useful cache entry.
				if (list.size() != 0 && mListener != null) {
					mListener.addFileToCache(getMainDataUrl(), serverDataString);
					MyLogs.d("Bdd File added to cache :" + getMainDataUrl());
				}
				MyLogs.d("Bdd loaded from Request");
			}
			return isListUpdated;
		}
		
		@Override
		public void setEmptyViewText() {
			if (mEmptyView != null) {
				mEmptyView.setText("Aucun volume.");
			}
		}

		@Override
		public long getHeaderIdAt(int position) {
			// Every item has header id 0, which puts the whole page in one section; its header
			// view is hidden below.
			return 0;
		}

		@Override
		public View getHeaderViewAt(int position, View convertView, ViewGroup parent) {
			final HeaderViewHolder holder;
			if(convertView == null) {
	            holder = new HeaderViewHolder();
	            convertView = mInflater.inflate(R.layout.header_list_news, parent, false);
	            holder.text1 = (TextView) convertView.findViewById(R.id.tv_header);
	            convertView.setTag(holder);
	        } else {
	            holder = (HeaderViewHolder) convertView.getTag();
	        }
			holder.text1.setVisibility(View.GONE);
	        return convertView;
		}
		
		@Override
		public void initListSection() {
		}
		

		/**
		 * The layout is chosen only when a row is first inflated: modes 0 and 1 use the list
		 * layout and mode 2 the grid layout; recycled views keep the layout they were inflated
		 * with.
		 */
		@Override
		public View getViewAt(int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			if(convertView == null) {
	            holder = new ViewHolder();
	            if (mIsListMode < Settings.GRID_MODE) {
		            convertView = mInflater.inflate(R.layout.item_list_bdd, parent, false);
	            }
	            else {
	            	convertView = mInflater.inflate(R.layout.item_grid_bdd, parent, false);
	            }
	            holder.title = (TextView) convertView.findViewById(R.id.item_bdd_title);
	            holder.imageView = (ImageView) convertView.findViewById(R.id.item_bdd_image);
	            holder.note = (RatingBar) convertView.findViewById(R.id.item_bdd_note);
	            holder.cat = (TextView) convertView.findViewById(R.id.item_bdd_cat);
	           
	            convertView.setTag(holder);
	            
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
			Serie item = (Serie) mObjectList.get(position);
			
			// Titles arrive with HTML entities, which are turned back into characters, so "&amp;"
			// is shown as "&".
			holder.title.setText(StringEscapeUtils.unescapeHtml4(item.mTitle));
			holder.cat.setText(item.mType);
			// The cast drops any fractional part, so a note of 3.7 sets the bar to 3.
			holder.note.setProgress((int) item.mNoteMembers);
			if (mIsListMode == Settings.LIST_MODE) {
				// LIST_MODE keeps the list layout but hides its image view.
				holder.imageView.setVisibility(View.GONE);
			}
			else {
				if (item.mImageName.equals("")) {
					if (item.mIsAdult == true && mShowAdult == false) {
						holder.imageView.setImageResource(R.drawable.adulte);
					}
					else {
						mMyImageWorker.loadImage( item.getImageUrl(getUniversPrefixForImage()), holder.imageView, mImageThumbWidht, mImageThumbHeight);
					}
				}
				else {
					holder.imageView.setImageResource(R.drawable.images_defaut);
				}
			}
			return convertView;
		}


		
		@Override
		public PopupMenu getPopupMenuForItem(View v, Object object) {
		    return null;
		}

		@Override
		public String getMainDataUrl() {
			// Built once and then reused, so mCurrentLetter and mCurrentUnivers must be set before
			// the first call; page 0 sends "0" as its letter.
			if (mMainDataUrl == null) { 
				mMainDataUrl= getString(R.string.bdd_request) 
						+mCurrentUnivers+"&lettre="+mCurrentLetter+
						"&gzip=2";
			}
			return mMainDataUrl;
		}

		@Override
		public boolean isCacheLoadedOnCreate() {
			return true;
		}

		@Override
		public void restartFragment() {
		}
		
		/**
		 * Filtering runs on a background thread through Android's Filter and results are applied
		 * on the UI thread; callers have already lowercased the constraint, and the title and type
		 * are lowercased here before comparing.
		 */
		@Override
		public Filter getSearchFilter() {
			Filter filter;
			filter = new Filter() {
				 
			       @SuppressWarnings("unchecked")
				@Override
			       protected void publishResults(CharSequence constraint, FilterResults results) {
			                 
			    	   		if (results != null) {
			    	    		MyLogs.i("Filter result not null : "+((List<Serie>) results.values).size());
			    	    		// The filtered list replaces mObjectList while mUnfilteredList
			    	    		// still holds the complete one for the next search.
			    	    		mObjectList = (ArrayList<Object>) results.values;
			    	    		 
			         
			    	   		}
			    	   		else if (mUnfilteredList!=null) {
			    	   			
			    	   			// Restoring also clears mUnfilteredList, so the next search
			    	   			// captures a fresh snapshot.
			    	   			mObjectList = mUnfilteredList;
			    	   			mUnfilteredList = null;
			    	   		}
			    	   		mAdapter.notifyDataSetChanged();
			       }
			 
			       @Override
			       protected FilterResults performFiltering(CharSequence constraint) {
			                 
			         // Example: from "Berserk" (Seinen) and "Naruto" (Shonen), the constraint
			         // "sei" keeps only Berserk, matched on its type.
			         FilterResults filterResults = new FilterResults();
			         ArrayList<Object> tempList = new ArrayList<Object>();
			         
			         if (constraint != null && !constraint.equals("")) {
			                 
			             for (Object object : mUnfilteredList) {
			                
			            	 Serie serie = (Serie)object;
			            	 if (serie.mTitle.toLowerCase(Locale.FRANCE).contains(constraint))
			                 {
			                	    	tempList.add(object);
			                 }
			            	 else if (serie.mType.toLowerCase(Locale.FRANCE).contains(constraint))
			                 {
			                	    	tempList.add(object);
			                 }
			            }
			            filterResults.values = tempList;
			    	 }
			    	 else {
			    	     // A null or empty constraint yields null results, which publishResults
			    	     // treats as a request to restore the full list.
			    	     filterResults = null;
			         }
			     	return filterResults;
			     }
			};
			return filter;
		}
	}
	
	
	/**
	 * 
	 * Un adapter pour gérer les pages dans le ViewPager
	 *
	 */
	public class SeriePagerAdapter extends FragmentStatePagerAdapter {

	    public SeriePagerAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    @Override
	    public Fragment getItem(int position) {
	    	// Page 0 asks the server for letter "0" instead of the "#" shown on its tab.
	    	if (position == 0)
	    		return FragmentSeriesForLetter.newInstance("0",mCurrentUnivers);
	    	else
	    		return FragmentSeriesForLetter.newInstance(letters[position],mCurrentUnivers);
	    }

	    @Override
	    public int getCount() {
	    	return letters.length;
	    }

	    @Override
	    public CharSequence getPageTitle(int position) {
	    	return letters[position];
	    }
	    

	    @Override
	    public int getItemPosition(Object object) {
	       // POSITION_NONE makes the pager discard and rebuild every page whenever the adapter
	       // reports a data change.
	       return POSITION_NONE;
	    }
	}


}
