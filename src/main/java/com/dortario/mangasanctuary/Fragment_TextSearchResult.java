/*
 * Shows series found by a text search, handed in through newInstance or setNewSearchResult,
 * grouped under first-letter headers. Nothing is fetched from the network or cache:
 * getMainDataRequest reports no new data and getMainDataUrl yields an empty string. Tapping a
 * series opens its detail in search mode. Each cover is loaded with an image prefix taken from the
 * series' own univers, or from the fragment's when that is empty. The search filter narrows the
 * list from mUnfilteredList by title or type and restores it when the query is cleared.
 */
package com.dortario.mangasanctuary;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dortario.mangasanctuary.data.Serie;
import com.dortario.mangasanctuary.data.Settings;
import com.dortario.utillib.MyLogs;
import com.dortario.utillib.RequestManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;

public class Fragment_TextSearchResult extends AbstractFragment_GridOrListView{

	/**
	 * Formats a full month name and year in French.
	 */
	SimpleDateFormat mSimpleDateFormat;


	public Fragment_TextSearchResult() {
		mSimpleDateFormat = new SimpleDateFormat("MMMM yyyy",Locale.FRANCE);
	}

	public static Fragment_TextSearchResult newInstance(String currentUnivers, ArrayList<Object> objectList) {
		MyLogs.i("AbstractFragment_SerieGridView - newInstance");
		Fragment_TextSearchResult fragment = new Fragment_TextSearchResult();
		fragment.setCurrentUnivers(currentUnivers);
		// The list must be set before initListSection, which iterates it to build the sections.
		fragment.setObjectList(objectList);
		fragment.initListSection();
		fragment.setViewType(VIEW_TYPE_TEXT_SEARCH_RESULT);
		return fragment;

	}

	/**
	 * Replaces the shown results in place. mAdapter must already exist, since it is notified
	 * directly after the sections are rebuilt.
	 */
	public void setNewSearchResult(ArrayList<Object> objectList){
		mObjectList = objectList;
		initListSection();
		mAdapter.notifyDataSetChanged();
	}


	@Override
	public void onItemClicked(int position) {
		// Opens the series detail with the search view type rather than the collection one.
		mListener.openSerieDetail((Serie) mObjectList.get(position), AbstractFragment_SerieDetail.VIEW_TYPE_DETAIL_BDD_SEARCH);
	}

	@Override
	public void onResume(){
		mActionBar.setTitle("Recherche");
		mActionBar.setSubtitle("Résultats");
		super.onResume();
	}
	@Override
	public void onStart(){
		super.onStart();
		if(mListener != null)
			mListener.sendGAView("Résultat recherche texte");
	}

	@Override
	public boolean getMainDataRequest() throws TimeoutException,
	RequestManager.ServerErrorException, JSONException, ParseException {
		// Always false: results only arrive through newInstance or setNewSearchResult.
		return false;
	}

	@Override
	public void loadDataFromCache() {

	}

	@Override
	public void initListSection() {
		mSection = new ArrayList<String>();
		Iterator<Object> iter = mObjectList.iterator();
		Serie serie;
		while(iter.hasNext()){
			serie = (Serie) iter.next();
			// Distinct uppercased first letters in list order, "#" for any other first
			// character: "Naruto", "nana", "One Piece" give ["N", "O"].
			if(!mSection.contains(sectionOf(serie.mTitle.charAt(0))))
				mSection.add(sectionOf(serie.mTitle.charAt(0)));
		}
		MyLogs.d("Nb Section : "+mSection.size());
	}

	@Override
	public long getHeaderIdAt(int position){
		char c = ((Serie) mAdapter.getItem(position)).mTitle.charAt(0);
		// Non-letter first characters share the "#" section.
		return mSection.indexOf(sectionOf(c));
	}

	@Override
	public View getHeaderViewAt(int position, View convertView, ViewGroup parent){
		HeaderViewHolder holder;
		if(convertView == null){
			holder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.header_list_news, parent, false);
			holder.text1 = (TextView) convertView.findViewById(R.id.tv_header);
			convertView.setTag(holder);
		}
		else
			holder = (HeaderViewHolder) convertView.getTag();
		char c = ((Serie) mAdapter.getItem(position)).mTitle.charAt(0);
		if(Character.isLetter(c))
			holder.text1.setText(""+Character.toUpperCase(c));
		else
			holder.text1.setText("#");
		return convertView;
	}

	/**
	 * Left empty and without a call to super, so this fragment adds no options-menu items.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}

	@Override
	public PopupMenu getPopupMenuForItem(View holder, Object item) {
		// Search results have no per-item popup menu.
		return null;
	}

	@Override
	public void setEmptyViewText() {
		if(mEmptyView != null)
			mEmptyView.setText("Aucun résultat");

	}

	@Override
	public View getViewAt(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			if(mIsListMode < Settings.GRID_MODE){
				convertView = mInflater.inflate(R.layout.item_list_bdd, parent, false);
			}
			else
				convertView = mInflater.inflate(R.layout.item_grid_bdd, parent, false);
			holder.title = (TextView) convertView.findViewById(R.id.item_bdd_title);
			holder.imageView = (ImageView) convertView.findViewById(R.id.item_bdd_image);
			holder.note = (RatingBar) convertView.findViewById(R.id.item_bdd_note);
			holder.cat = (TextView) convertView.findViewById(R.id.item_bdd_cat);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();

		Serie serie = (Serie) mObjectList.get(position);

		// Titles may hold HTML entities, for example "&amp;" shown as "&".
		holder.title.setText(StringEscapeUtils.unescapeHtml4(serie.mTitle));
		holder.cat.setText(serie.mType);
		// The (int) cast drops any fraction, so a note of 7.8 sets progress 7.
		holder.note.setProgress((int) serie.mNoteMembers);

		if(mIsListMode == Settings.LIST_MODE){
			holder.imageView.setVisibility(View.GONE);
		}
		else{
			if(serie.mImageName.equals("")){
				String univPrefix;
				// An empty univers on the series falls back to the fragment's current prefix.
				if(serie.mUnivers.equals(""))
					univPrefix = getUniversPrefixForImage();
				else
					univPrefix = getUniversPrefix(serie);

				mMyImageWorker.loadImage(serie.getImageUrl(univPrefix), holder.imageView, mImageThumbWidht, mImageThumbHeight);
			}
			else{
				holder.imageView.setImageResource(R.drawable.images_defaut);
			}

		}
		return convertView;
	}

	public String getUniversPrefix(Serie serie){
		// Maps "manga" to "ms", "bd" to "bds" and "comics" to "cs". Any other univers, including
		// an empty one, gives "cis".
		return serie.mUnivers.equals("manga") ? "ms" : serie.mUnivers.equals("bd") ? "bds" : serie.mUnivers.equals("comics") ? "cs" : "cis";
	}

	@Override
	public String getMainDataUrl(){
		if(mMainDataUrl == null)
			mMainDataUrl = "";
		return mMainDataUrl;
	}

	@Override
	public boolean isCacheLoadedOnCreate() {
		return false;
	}

	@Override
	public void restartFragment() {
	}


	@Override
	public Filter getSearchFilter() {
		return new Filter(){

			@Override
			protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
				// Null results come from a cleared query and bring back the saved full list.
				if(results != null){
					MyLogs.i("Filter result not null : "+((List<Object>) results.values).size());
					mObjectList = (ArrayList<Object>) results.values;
				}
				else if(mUnfilteredList != null){
					mObjectList = mUnfilteredList; 
					mUnfilteredList = null;
				}
				mAdapter.notifyDataSetChanged();

			}

			@Override
			protected Filter.FilterResults performFiltering(CharSequence constraint) {
				Filter.FilterResults filterResults = new Filter.FilterResults();
				ArrayList<Object> results = new ArrayList<Object>();

				// The list holds series, matched on title or type as in the series database.
				if(constraint != null && !constraint.equals("")){
					for(Object obj : mUnfilteredList){
						if(((Serie) obj).mTitle.toLowerCase(Locale.FRANCE).contains(constraint))
							results.add(obj);
						else if(((Serie) obj).mType.toLowerCase(Locale.FRANCE).contains(constraint))
							results.add(obj);
					}

					filterResults.values = results;
				}
				else
					filterResults = null;
				return filterResults;
			}

		};
	}



}
