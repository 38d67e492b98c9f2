/*
 * Shows the user's series collection for one univers as a sectioned list or grid.
 * getMainDataRequest fetches the collection over HTTP and compares the raw response with the
 * cached copy. Only when they differ does it parse the response, post the new list and replace the
 * cache. loadDataFromCache parses the cached text straight into mObjectList. initListSection
 * builds mSection from the first letters of the titles, and getHeaderIdAt and getHeaderViewAt use
 * it to group rows. Search runs over mUnfilteredList through the filter from getSearchFilter, and
 * a null result puts the unfiltered list back.
 */
package com.dortario.mangasanctuary;

import android.os.Bundle;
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
import com.dortario.utillib.MyLogs;
import com.dortario.utillib.RequestManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;

/**
 * Affiche les collections de l'utilisateur
 * 
 **/
public class Fragment_Collection extends AbstractFragment_GridOrListView {


	/**
	 * Builds the collection screen for one univers; the view type is passed straight to
	 * setViewType.
	 */
	public static Fragment_Collection newInstance(String universType, int viewType) {
		MyLogs.i("AbstractFragment_SerieGridView - newInstance");
		Fragment_Collection fragment = new Fragment_Collection();
		// The univers set here is appended to the request URL the first time getMainDataUrl builds
		// it.
		fragment.setCurrentUnivers(universType);
		fragment.setViewType(viewType);
		return fragment;
	}


	@Override
	public void onItemClicked(int position) {
		// The position indexes mObjectList, which holds the filtered matches while a search is
		// active, so the opened serie is the one the row shows.
		mListener.openSerieDetail((Serie)mObjectList.get(position), AbstractFragment_SerieDetail.VIEW_TYPE_DETAIL_COLLECTION);
	}

	@Override
	public void onResume() {
		mActionBar.setTitle("Ma collection");
		mActionBar.setSubtitle(null);
		// Series whose edition list is empty are pruned on every resume, before the base class
		// resumes.
		checkEmptySeries();
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Vérifie que toutes les séries de la collection ont au moins un volume dedans
	 */
	@SuppressWarnings("unchecked")
	public synchronized void checkEmptySeries() {
		int size = mObjectList.size();
		if(mObjectList!=null && size>0) {
			//Prend tous les items un par un et vérifie que la liste d'article n'est pas vide
			for(int i = 0 ; i< size; i++) {
				Serie serie = (Serie) mObjectList.get(i);
				// When a serie is removed, size and i are both decremented so the element that
				// shifted into index i is still checked. For example, removing index 2 of 5 leaves
				// size 4 and rechecks index 2.
				if(serie.mEditionList.size()==0) {
					mObjectList.remove(serie);
					size--;
					i--;
					// The adapter is notified once for each removal.
					mAdapter.notifyDataSetChanged();
				} 
			}
		}

		// The empty text is set whether the list was empty on entry or was emptied by the loop.
		if(mObjectList.size()==0) {
			setEmptyViewText();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if(mListener!=null) {
			mListener.sendGAView("Collection");
		}
	}

	@Override
	public void onStop() {
		MyLogs.t("Fragment_Collection - OnStop");
		super.onStop();
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean getMainDataRequest() throws TimeoutException, RequestManager.ServerErrorException, JSONException, ParseException {
		MyLogs.i("FragmentCollention - getMainDataRequest");
		MyLogs.d(getMainDataUrl());
		RequestManager.Request request = new RequestManager.Request(getMainDataUrl(), "", false);
		String result = request.launchHTTP(false);
		MyLogs.d(result);
		// With no listener the cache stays empty, so any response then counts as new.
		String cache = "";
		if(mListener!=null)
			cache = mListener.getFileFromCache(getMainDataUrl());
		MyLogs.d("Comparaison : "+result.trim().compareTo(cache.trim()));
		boolean listUpdated = true;
		// Parsing and posting happen only when the raw response differs from the cached text. An
		// identical response returns false and leaves the list untouched.
		if(result!=null && !result.equals(cache)) {
			// mFirstLoad is cleared only when new data is actually posted.
			mFirstLoad=false;
			postObjectList(Parsers.parseCollection(result));
			// The cache is written only after parseCollection returns. A response that throws
			// while parsing never replaces the cached copy.
			if(mListener!=null)
				mListener.addFileToCache(getMainDataUrl(), result);
		} else {
			listUpdated=false;
		} 
		return listUpdated;
	}

	@Override
	public void loadDataFromCache() {
		if(mListener!=null) {
			String cache = mListener.getFileFromCache(getMainDataUrl());
			if(!cache.equals("")) {
				try {
					// The cached list replaces mObjectList directly rather than through
					// postObjectList. Sections are rebuilt at once so header ids match the new
					// items. On a parse error the stack trace is printed and the previous list and
					// sections stay.
					mObjectList = Parsers.parseCollection(cache);
					initListSection();
					MyLogs.d("Collection loaded from cache");
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

	}	

	@Override
	public long getHeaderIdAt(int position) {
		long result = 0;
		// Header ids come from the position of the upper-cased first letter, or "#" for a title
		// starting with a non-letter, in mSection; charAt(0) fails on an empty title.
		char firstLetter = ((Serie)mAdapter.getItem(position)).mTitle.charAt(0);
		// indexOf gives -1 when the section is not in mSection.
		result = mSection.indexOf(sectionOf(firstLetter));
		return result;
	}

	@Override
	public View getHeaderViewAt(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
        // Header views are recycled through the HeaderViewHolder kept in the view's tag.
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.header_list_news, parent, false);
            holder.text1 = (TextView) convertView.findViewById(R.id.tv_header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

		char firstLetter = ((Serie)mAdapter.getItem(position)).mTitle.charAt(0);
		// A title starting with a letter shows that letter upper-cased, e.g. "naruto" gives "N".
		// Any other first character, such as a digit, shows "#".
		if(Character.isLetter(firstLetter)) {
			holder.text1.setText(""+Character.toUpperCase(firstLetter));
		} else {
			holder.text1.setText("#");
		}
		return convertView;
	}

	@Override
	public void setEmptyViewText() {
		if(mEmptyView!=null)
			mEmptyView.setText("Aucune série dans votre collection.");
	}


	@Override
	public void initListSection() {
		// Each section key is added once, in the order its first serie appears in mObjectList.
		mSection = new ArrayList<String>();
		for(Object serie : mObjectList) {
			if(!mSection.contains(sectionOf(((Serie) serie).mTitle.charAt(0))))
				mSection.add(sectionOf(((Serie) serie).mTitle.charAt(0)));
		}
	}

	@Override
	public View getViewAt(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Values of mIsListMode below GRID_MODE use the list layout and others use the grid
            // layout. The layout is chosen only when a view is inflated; a recycled view keeps the
            // one it had.
            if(mIsListMode<Settings.GRID_MODE)
            	convertView = mInflater.inflate(R.layout.item_list_collection, parent, false);
            else
            	convertView = mInflater.inflate(R.layout.item_grid_collection, parent, false);
            
			holder.title = (TextView)convertView.findViewById(R.id.item_bdd_title);
			holder.imageView = (ImageView)convertView.findViewById(R.id.item_bdd_image);
			holder.note = (RatingBar)convertView.findViewById(R.id.item_bdd_note);
			holder.cat = (TextView)convertView.findViewById(R.id.item_bdd_cat);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

		Serie serie = (Serie)mObjectList.get(position);
		holder.title.setText(StringEscapeUtils.unescapeHtml4(serie.mTitle));
		// The member note is truncated to an int for the rating bar's progress.
		holder.note.setProgress((int) serie.mNoteMembers);
		holder.cat.setText(serie.mType);
		// LIST_MODE is the list without images; other modes show a thumbnail.
		if(mIsListMode == Settings.LIST_MODE) 
			holder.imageView.setVisibility(View.GONE);
		else {
			if(serie.mImageName.equals("")) {
				// Adult series show the adult placeholder instead of their image unless mShowAdult
				// is set.
				if(serie.mIsAdult && !mShowAdult) {
					holder.imageView.setImageResource(R.drawable.adulte);
				} else {
					mMyImageWorker.loadImage(serie.getImageUrl(getUniversPrefixForImage()), holder.imageView, mImageThumbWidht, mImageThumbHeight);
				}
			} else {
					holder.imageView.setImageResource(R.drawable.images_defaut);
			}
		}

		return convertView;
	}


	@Override
	public PopupMenu getPopupMenuForItem(View holder, Object object) {
		//Pour l'instant pas de menu contextuel sur un item
		return null;
	}


	@Override
	public String getMainDataUrl() {
		User user = User.getUser(getActivity());
		// The URL is built once and kept in mMainDataUrl, so the user id and session read on the
		// first call stay in it for the life of the fragment.
		if(mMainDataUrl==null)
			mMainDataUrl = getString(R.string.collection_request)+
			mCurrentUnivers+"&user_id="+user.mUserId+
			"&id_session="+user.mSessId+
			"&type=collection";
		return mMainDataUrl;
	}



	@Override
	public boolean isCacheLoadedOnCreate() {
		return false;
	}


	@Override
	public void restartFragment() {
		if(mListener!=null)
			mListener.restartCollection();
	}


	@Override
	public Filter getSearchFilter() {
		return new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// A non-null result replaces mObjectList with the matches. A null result, returned
				// for a null or empty query, restores mUnfilteredList and then clears it, so a
				// second null result changes nothing.
				if(results!=null) {
					MyLogs.i("Filter result not null : "+((List<Serie>)results.values).size());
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

				// Titles are lower-cased with the French locale; the constraint is not, as the search
				// view lowercases the query before filtering.
				if(constraint!=null && !constraint.equals("")) {

					for(Object s : mUnfilteredList) {
						// The genres are joined with a trailing space each, e.g.
						// ["action","drame"] becomes "action drame ", so the query can also match
						// across two genres.
						String genres = "";
						for(String genre : ((Serie)s).mGenre)
							genres += genre+" ";

						// The else-if chain adds a serie at most once, even when the title, the
						// type and the genres all match.
						if(((Serie)s).mTitle.toLowerCase(Locale.FRANCE).contains(constraint) ) 
							searchObjectList.add(s);
						else if(((Serie)s).mType.toLowerCase(Locale.FRANCE).contains(constraint) ) 
							searchObjectList.add(s);
						//Permet de chercher dans les genres de la série et non pas dans les catégories
						else if(genres.toLowerCase(Locale.FRANCE).contains(constraint) ) 
							searchObjectList.add(s);
					}

					// For a null or empty query no FilterResults is returned at all, which
					// publishResults reads as a request to restore the full list.
					filterResults.values = searchObjectList;
				} else filterResults=null;

				return filterResults;
			}
		};
	}


}
