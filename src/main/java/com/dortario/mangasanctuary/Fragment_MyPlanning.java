/*
 * Shows the user's personal release planning as a list or grid of volumes grouped under month
 * headers. getMainDataRequest fetches the planning over HTTP, compares it with the cached copy,
 * and reparses and posts the list only when the two differ; loadDataFromCache parses the cached
 * copy directly. initListSection builds the ordered month labels that getHeaderIdAt and
 * getHeaderViewAt use to place each item under its header. Each row's action icon opens a popup
 * that can queue an add-to-shopping request. The search filter matches the query against title,
 * type, edition title and editor.
 */
package com.dortario.mangasanctuary;

import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dortario.mangasanctuary.data.Parsers;
import com.dortario.mangasanctuary.data.Settings;
import com.dortario.mangasanctuary.data.User;
import com.dortario.mangasanctuary.data.Volume;
import com.dortario.utillib.MyLogs;
import com.dortario.utillib.RequestManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class Fragment_MyPlanning extends AbstractFragment_GridOrListView{
	
	/**
	 * Formats a volume date as month name plus four-digit year in French. The resulting string is
	 * both the section key in mSection and, once capitalized, the header text.
	 */
	SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("MMMM yyyy", Locale.FRANCE);
	
	
	/**
	 * Creates a new instance of Fragment_MyPlanning
	 * @param univers Id of the universe used to compose the url to request for the items list.
	 */
	public static Fragment_MyPlanning newInstance(String univers) {
		MyLogs.i("AbstractFragment_SerieGridView - newInstance");
		// Universe and view type are set before the instance is returned, because getMainDataUrl
		// later builds its request URL from mCurrentUnivers.
		Fragment_MyPlanning f = new Fragment_MyPlanning();
		f.setCurrentUnivers(univers);
		f.setViewType(VIEW_TYPE_MY_PLANNING);
		return f;
	}

	@Override
	public void onItemClicked(int intArgument) {
		// The position indexes mObjectList directly, so while a search filter is active it refers
		// to the filtered list.
		mListener.openVolumeDetail((Volume)mObjectList.get(intArgument));
	}
	
	
	@Override
	public void onResume() {
		// The title and subtitle are set before super.onResume runs.
		mActionBar.setTitle("Mon planning");
		mActionBar.setSubtitle(null);
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		if(mListener != null)
		{
			mListener.sendGAView("Planning perso");
		}
	}
	
	@Override
	public boolean getMainDataRequest() throws  TimeoutException, RequestManager.ServerErrorException, JSONException, ParseException
	{
		MyLogs.i("FragmentManquants - getMainDataRequest");
		MyLogs.d(getMainDataUrl());

		RequestManager.Request request = new RequestManager.Request(getMainDataUrl(), "", false);
		String response;
		String mBuffer ="";
		response = request.launchHTTP(false);

		MyLogs.d(response);
		boolean isDataUpdated = false;

		// With no listener the buffer stays empty, so any non-empty response counts as new data.
		if(mListener !=null)
			mBuffer = mListener.getFileFromCache(getMainDataUrl());
		
		MyLogs.d("Comparaison : "+response.compareTo(mBuffer));
				
		// The list is parsed and posted, and the cache overwritten, only when the response differs
		// from the cached copy. An identical response returns false and leaves the displayed list
		// untouched.
		if(response != null && !response.equals(mBuffer))
		{
			// The first load is marked as done only once fresh data has actually been parsed.
			mFirstLoad = false;
			postObjectList(Parsers.parsePlanningPerso(response));
			isDataUpdated = true;

			if(mListener !=null)
				mListener.addFileToCache(getMainDataUrl(), response);

		}

		return isDataUpdated;
	}
	
	
	@Override
	public void loadDataFromCache()
	{
		String mBuffer = "";
		
		if(mListener !=null)
		{
			mBuffer = mListener.getFileFromCache(getMainDataUrl());
			// An empty string means nothing is cached, so parsing is skipped.
			if(! mBuffer.equals(""))
			{
				try {
					mObjectList = Parsers.parsePlanningPerso(mBuffer);
					// Sections are rebuilt right after the list is replaced, because the header
					// methods look up each item's month label in mSection.
					initListSection();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		if(mObjectList.size()>0)
		{
			MyLogs.d("Missing loaded from cache");
		}
	}
	
	@Override
	public void initListSection()
	{
		// Labels are appended in first-seen order and duplicates are skipped. For example, volumes
		// from months A, A, B yield two sections, A at index 0 and B at index 1.
		mSection = new ArrayList<String>();
		for(Object viewData : mObjectList)
		{
			String date = mSimpleDateFormat.format(new Date(((Volume)viewData).mDateShort));
			if(!mSection.contains(date))
				mSection.add(date);
		}
		
		MyLogs.d("Nb section : "+mSection.size());
	}
	
	@Override
	public long getHeaderIdAt(int position)
	{
		Volume viewData = (Volume) mAdapter.getItem(position);
		String date = mSimpleDateFormat.format(new Date(viewData.mDateShort));
		// The header id is the label's index in mSection, so all items of the same month share an
		// id. If the label is absent because sections were not rebuilt, indexOf gives -1.
		return mSection.indexOf(date);
	}
	

	@Override
	public View getHeaderViewAt(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
	     if (convertView == null) {
	         holder = new HeaderViewHolder();
	         convertView = mInflater.inflate(R.layout.header_list_news, parent, false);
	         holder.text1 = (TextView) convertView.findViewById(R.id.tv_header);
	         convertView.setTag(holder);
	     } else {
	         holder = (HeaderViewHolder) convertView.getTag();
	     }

	     Volume viewData = (Volume) mAdapter.getItem(position);
	     String date = mSimpleDateFormat.format(new Date(viewData.mDateShort));
	     // French month names format in lowercase, so only the first character is uppercased for
	     // display.
	     holder.text1.setText(date.substring(0,1).toUpperCase(Locale.FRANCE)+date.substring(1));
	     return convertView;
	}
	
	@Override
	public PopupMenu getPopupMenuForItem(View mView, final Object volume)
	{
		PopupMenu popup = new PopupMenu(getActivity(), mView);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_item_volume_myplanning, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.action_add_shopping:
					// The selection only assigns the request runnable to the shared field.
					// Returning false leaves the click unconsumed.
					mAddRemoveVolumeRunnable = new AddRemoveVolumeRequestRunnable(AddRemoveVolumeRequestRunnable.REQUEST_TYPE_ADD_TO_SHOPPING, ((Volume)volume).mId);
					break;
				default:
					break;
				}
				return false;
			}
		});
		
		return popup;
	}
	
	@Override
	public void setEmptyViewText()
	{
		if(mEmptyView!= null)
		{
			mEmptyView.setText("Aucun volume dans votre planning perso.");
		}
	}
	
	
	@Override
	public View getViewAt(final int position, View convertView, ViewGroup parent)
	{
    	ViewHolder holder;
        
        if (convertView == null) {
            // This a new view we inflate the new layout
            holder = new ViewHolder();
            
            // Both list modes use the list layout, GRID_MODE the grid layout; LIST_MODE
            // additionally hides the thumbnail below.
            if(mIsListMode < Settings.GRID_MODE)
            	convertView = mInflater.inflate(R.layout.item_list_shopping, parent, false);
            else
            	convertView = mInflater.inflate(R.layout.item_grid_shopping, parent, false);
            
            // The same view ids are looked up in both the list and the grid layout.
            holder.title = (TextView) convertView.findViewById(R.id.item_planning_title);
            holder.date = (TextView) convertView.findViewById(R.id.item_shopping_date);
            holder.price = (TextView) convertView.findViewById(R.id.item_shopping_price);
            holder.imageView = (ImageView) convertView.findViewById(R.id.item_planning_image);
            holder.actionImage = (ImageView) convertView.findViewById(R.id.item_planning_iv_action);
            convertView.setTag(holder);
           
        } else {
            // Not a first use of this view
            holder = (ViewHolder) convertView.getTag();
        }
        
        final Volume volume = (Volume) mObjectList.get(position);
        
        
        holder.title.setText(volume.mTitle);
        holder.date.setText(mSimpleDatesortie.format(new Date(volume.mDateShort)));
        holder.price.setText(volume.mPrice);
        // A final copy lets the anonymous click listener reach the holder.
        final ViewHolder actionHolder = holder;
        // The listener is reattached on every bind, so a recycled view opens the menu for its
        // current volume.
        holder.actionImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getPopupMenuForItem(actionHolder.actionImage, volume).show();
			}
		});
        
        // In LIST_MODE the thumbnail is hidden entirely and no image is loaded.
        if(mIsListMode == Settings.LIST_MODE)
        {
        	holder.imageView.setVisibility(View.GONE);
        }
        else
        {
        	if(volume.mImageName.equals(""))
	        {
	        	if(volume.mIsAdult && !mShowAdult)
	        		holder.imageView.setImageResource(R.drawable.adulte);
	        	else
		        	mMyImageWorker.loadImage(volume.getImageUrl(getUniversPrefixForImage()), holder.imageView, mImageThumbWidht, mImageThumbHeight);
	        }
	        else
	        	holder.imageView.setImageResource(R.drawable.images_defaut);
        }
        
        
        
		
		return convertView;
	}
	
	@Override
	public String getMainDataUrl()
	{
		 User mUser = User.getUser(getActivity());
		 // The URL is built once and then reused. Later changes to the user or session id do not
		 // change it until mMainDataUrl is reset.
		 if(mMainDataUrl ==null)
		 {
			 mMainDataUrl = getString(R.string.collection_request)+mCurrentUnivers+"&user_id="+mUser.mUserId+"&id_session="+mUser.mSessId+"&type=planning";
		 }
		 
		 return mMainDataUrl; 
	}
	
	@Override
	public boolean isCacheLoadedOnCreate()
	{
		// Reports that the cached planning is not loaded when the fragment is created.
		return false;
	}
	
	/**
	 * Asks the listener to restart the planning fragment.
	 */
	@Override
	public void restartFragment()
	{
		// Without a listener, the restart request is silently dropped.
		if(mListener != null)
		{
			mListener.restartMyPlanning();
		}
	}
	
	@Override
	public Filter getSearchFilter()
	{
		return new Filter() {
			
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				
				// Null results mean an empty query. The unfiltered list is restored and
				// mUnfilteredList is cleared, so the next search must capture it again.
				if(results !=null) {
					MyLogs.i("Filter result not null : "+((List) results.values).size());
					mObjectList = (ArrayList<Object>) results.values;
				}
				else if(mUnfilteredList != null)
				{
					mObjectList = mUnfilteredList;
					mUnfilteredList = null;
				}	

				mAdapter.notifyDataSetChanged();
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				ArrayList<Object> FilteredObjetList = new ArrayList<Object>();
				
				// Returning null here is what signals publishResults to restore the full list.
				if(constraint == null || constraint.equals(""))
					return null;
				
				// Filtering always works from mUnfilteredList, so it must be set before any
				// non-empty query runs.
				for(Object volume: mUnfilteredList)
				{
					// Only the volume fields are lowercased here, so matching depends on the query
					// arriving in lowercase. The else-if chain adds each volume at most once, even
					// if several fields match.
					if(((Volume)volume).mTitle.toLowerCase(Locale.FRANCE).contains(constraint))
					{
						FilteredObjetList.add(volume);
					}else if(((Volume)volume).mType.toLowerCase(Locale.FRANCE).contains(constraint))
					{
						FilteredObjetList.add(volume);
					}else if(((Volume)volume).mEditionTitle.toLowerCase(Locale.FRANCE).contains(constraint))
					{
						FilteredObjetList.add(volume);
					}else if(((Volume)volume).mEditor.toLowerCase(Locale.FRANCE).contains(constraint))
					{
						FilteredObjetList.add(volume);
					}
				}
				
				// The filtered list replaces mObjectList in publishResults, while the full list
				// stays in mUnfilteredList.
				results.values = FilteredObjetList;
				return results;
			}
		};
	}

	
}
