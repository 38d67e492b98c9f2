/*
 * Shows the volumes missing from the user's collection for one univers, grouped under headers by
 * edition title. getMainDataRequest parses and posts the HTTP response only when it differs from
 * the cached text, and only then replaces the cache file. loadDataFromCache parses the cached text
 * straight into mObjectList and rebuilds the sections. Each row has an action icon that opens a
 * popup menu. Its items store a request runnable that adds the volume to the shopping list or to
 * the collection. Search filters mUnfilteredList by title, type, edition title and editor, and a
 * null result restores the full list.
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

import com.dortario.mangasanctuary.data.Settings;
import com.dortario.mangasanctuary.data.User;
import com.dortario.mangasanctuary.data.Volume;
import com.dortario.utillib.MyLogs;
import com.dortario.utillib.RequestManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class Fragment_Missing extends AbstractFragment_GridOrListView {


	public static Fragment_Missing newInstance(String universType) {
		MyLogs.i("AbstractFragment_SerieGridView - newInstance");
		Fragment_Missing fragment = new Fragment_Missing();
		fragment.setCurrentUnivers(universType);
		// The view type is fixed to VIEW_TYPE_MISSING rather than taken from the caller.
		fragment.setViewType(VIEW_TYPE_MISSING); 
		return fragment;
	}



	@Override
	public void onResume() {
		mActionBar.setTitle("Volumes manquants");
		mActionBar.setSubtitle(null);
		// A new GetMainDataRunnable is assigned on every resume, before the base class resumes.
		mGetMainDataTask = new GetMainDataRunnable();
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		if(mListener!=null) {
			mListener.sendGAView("Manquants");
		}
	}


	@Override
	public String getMainDataUrl() {
		User user = User.getUser(getActivity());
		// The URL is built once with the user and session read on the first call. It differs from
		// the collection request only by "&type=manquants".
		if(mMainDataUrl==null)
			mMainDataUrl = getString(R.string.collection_request)+
			mCurrentUnivers+"&user_id="+user.mUserId+
			"&id_session="+user.mSessId+
			"&type=manquants";
		return mMainDataUrl;
	}


	@Override
	public boolean getMainDataRequest() throws TimeoutException, RequestManager.ServerErrorException, JSONException, ParseException {
		MyLogs.i("FragmentManquants - getMainDataRequest");
		MyLogs.d(getMainDataUrl());
		RequestManager.Request request = new RequestManager.Request(getMainDataUrl(), "", false);
		String result = request.launchHTTP(false);
		MyLogs.d(result);
		// With no listener the cache stays empty, so any response then counts as new.
		String cache = "";
		if(mListener!=null)
			cache = mListener.getFileFromCache(getMainDataUrl());
		MyLogs.d("Comparaison : "+result.compareTo(cache));
		boolean listUpdated = true;
		// An identical response returns false and leaves the current list as it is.
		if(result!=null && !result.equals(cache)) {
			mFirstLoad=false;
			postObjectList(Volume.parseVolumeFromShoppingOrMissing(result));
			// The cache is written only after parseVolumeFromShoppingOrMissing returns, so a
			// response that fails to parse never reaches the cache.
			if(mListener!=null)
				mListener.addFileToCache(getMainDataUrl(), result);
		} else {
			listUpdated=false;
		} 
		return listUpdated;
	}

	/** Init la liste des sections du listview */
	@Override
	public void initListSection() {
		// Each edition title becomes one section, added in the order it first appears in
		// mObjectList.
		mSection = new ArrayList<String>();
		for(Object volume : mObjectList) {
			if(!mSection.contains(((Volume)volume).mEditionTitle))
				mSection.add(((Volume)volume).mEditionTitle);
		}
	}


	@Override
	public void loadDataFromCache() {
		if(mListener!=null) {
			MyLogs.d("Loading from cache : "+getMainDataUrl());
			String cache = mListener.getFileFromCache(getMainDataUrl());
			if(!cache.equals("")) {
				try {
					// The cached list replaces mObjectList directly rather than through
					// postObjectList. On a parse error the stack trace is printed and the previous
					// list is kept.
					mObjectList = Volume.parseVolumeFromShoppingOrMissing(cache);
					initListSection();

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} 
		} 
		// This check runs even when nothing was parsed, so it can also report on a list left from
		// before.
		if(mObjectList.size()>0) {
			MyLogs.d("Missing loaded from cache");
		}
	}

	@Override
	public long getHeaderIdAt(int position) {
		// Volumes of the same edition share a header id. An edition title not in mSection gives
		// -1.
		return mSection.indexOf(((Volume)mAdapter.getItem(position)).mEditionTitle);
	}


	@Override
	public View getHeaderViewAt(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.header_list_missing, parent, false);
            holder.text1 = (TextView) convertView.findViewById(R.id.tv_header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

		// The header text is the edition title of the volume at this position.
		holder.text1.setText(((Volume)mAdapter.getItem(position)).mEditionTitle);
		return convertView;
	}

	
	@Override
	public PopupMenu getPopupMenuForItem(View holder, final Object object) {
		// The popup is anchored to the view passed in, which getViewAt gives as the row's action
		// icon.
		PopupMenu popupMenu = new PopupMenu(getActivity(), holder);
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.menu_item_volume_missing, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch(item.getItemId()) {
				case R.id.action_add_shopping :
					// The menu returns false so the click is not marked consumed.
					mAddRemoveVolumeRunnable = new AddRemoveVolumeRequestRunnable(AddRemoveVolumeRequestRunnable.REQUEST_TYPE_ADD_TO_SHOPPING, ((Volume)object).mId);
					break;
				case R.id.action_add_collection :
					// Each action stores in mAddRemoveVolumeRunnable a runnable built from the
					// request type and the volume id. Any other menu id leaves the field
					// unchanged.
					mAddRemoveVolumeRunnable = new AddRemoveVolumeRequestRunnable(AddRemoveVolumeRequestRunnable.REQUEST_TYPE_ADD_TO_COLLECTION, ((Volume)object).mId);
					break;
				}
				return false;
			}
		});
		return popupMenu;
	}

	
	@Override
	public void setEmptyViewText() {
		if(mEmptyView!=null)
			mEmptyView.setText("Aucun volume dans votre liste de manquants.");
	}


	/** 
	 * Envoi l'utilisateur vers le détail du volume
	 * 
	 * @param position Position de l'item sur lequel l'utilisateur à cliqué
	 */
	@Override
	public void onItemClicked(int position) {
		mListener.openVolumeDetail((Volume)mObjectList.get(position));
	}	
	
	@Override
	public View getViewAt(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Values of mIsListMode below GRID_MODE use the list layout and others the grid
            // layout. The choice is made only when a view is inflated.
            if(mIsListMode<Settings.GRID_MODE)
            	convertView = mInflater.inflate(R.layout.item_list_shopping, parent, false);
            else
            	convertView = mInflater.inflate(R.layout.item_grid_missing, parent, false);
            
            holder.title = (TextView)convertView.findViewById(R.id.item_planning_title);
            holder.date = (TextView)convertView.findViewById(R.id.item_shopping_date);
            holder.price = (TextView)convertView.findViewById(R.id.item_shopping_price);
			holder.imageView = (ImageView)convertView.findViewById(R.id.item_planning_image);
			holder.actionImage = (ImageView)convertView.findViewById(R.id.item_planning_iv_action);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

		final Volume volume = (Volume)mObjectList.get(position);
		holder.title.setText("Vol. "+volume.mTitle);
		// mDateShort is passed to Date as epoch milliseconds and formatted with mSimpleDatesortie.
		holder.date.setText(mSimpleDatesortie.format(new Date(volume.mDateShort)));
		holder.price.setText(volume.mPrice);
		// The listener is attached again on every bind, so a recycled row opens the menu for the
		// volume it now shows.
		final ViewHolder finalHolder = holder;
		holder.actionImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getPopupMenuForItem(finalHolder.actionImage, volume).show();
			}
		});
		if(mIsListMode == Settings.LIST_MODE) 
			holder.imageView.setVisibility(View.GONE);
		else {
			if(volume.mImageName.equals("")) {
				// Adult volumes show the adult placeholder unless mShowAdult is set.
				if(volume.mIsAdult && !mShowAdult) {
					holder.imageView.setImageResource(R.drawable.adulte);
				} else {
					mMyImageWorker.loadImage(volume.getImageUrl(getUniversPrefixForImage()), holder.imageView, mImageThumbWidht, mImageThumbHeight);
				}
			} else {
					holder.imageView.setImageResource(R.drawable.images_defaut);
			}
		}

		return convertView;
	}

	@Override
	public boolean isCacheLoadedOnCreate() {
		return false;
	}


	@Override
	public void restartFragment() {
		if(mListener!=null)
			mListener.restartMissing();
	}


	@Override
	public Filter getSearchFilter() {
		return new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// A non-null result replaces mObjectList with the matches. A null result restores
				// mUnfilteredList once and clears it.
				if(results!=null) {
					MyLogs.i("Filter result not null : "+((List<Volume>)results.values).size());
					mObjectList = (ArrayList<Object>) results.values;

				} else {
					if(mUnfilteredList!=null) {
						mObjectList = mUnfilteredList;
						mUnfilteredList = null;
					}
				}

				mAdapter.notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();

				ArrayList<Object> searchObjectList = new ArrayList<Object>();

				// The constraint is not lower-cased here: the search view lowercases the query before
				// filtering.
				if(constraint!=null && !constraint.equals("")) {

					// A volume matches when the query is found in its title, type, edition title
					// or editor, each lower-cased with the French locale. The else-if chain adds
					// it at most once.
					for(Object volume : mUnfilteredList) {
						if(((Volume)volume).mTitle.toLowerCase(Locale.FRANCE).contains(constraint) ) 
							searchObjectList.add(volume);
						else if(((Volume)volume).mType.toLowerCase(Locale.FRANCE).contains(constraint) ) 
							searchObjectList.add(volume);
						else if(((Volume)volume).mEditionTitle.toLowerCase(Locale.FRANCE).contains(constraint) ) 
							searchObjectList.add(volume);
						else if(((Volume)volume).mEditor.toLowerCase(Locale.FRANCE).contains(constraint) ) 
							searchObjectList.add(volume);
					}

					// A null or empty query returns null instead of results, and publishResults
					// treats that as restoring the full list.
					filterResults.values = searchObjectList;
				} else filterResults=null;

				return filterResults;
			}
		};
	}


}
