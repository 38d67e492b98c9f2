/*
 * Shows the user's shopping list of volumes under first-letter headers, with per-volume actions to
 * add a volume to the collection or remove it from the list. getMainDataRequest downloads the list
 * and only parses, posts and caches it when the response differs from the cached text, which
 * loadDataFromCache also reads. Header ids are positions in mSection, so mSection must be rebuilt
 * by initListSection whenever the volume list changes. The search filter narrows mObjectList from
 * mUnfilteredList and restores the full list when the query is cleared.
 */
package com.dortario.mangasanctuary;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class Fragment_Shopping extends AbstractFragment_GridOrListView{

	public static Fragment_Shopping newInstance(String currentUnivers) {
		MyLogs.i("AbstractFragment_SerieGridView - newInstance");
		Fragment_Shopping fragment = new Fragment_Shopping();
		fragment.setCurrentUnivers(currentUnivers);
		fragment.setViewType(VIEW_TYPE_SHOPPING);
		return fragment;
	}


	@Override
	public void onItemClicked(int position) {
		// The position indexes mObjectList directly, so after filtering it refers to the filtered
		// list.
		mListener.openVolumeDetail((Volume) mObjectList.get(position)); 
	}

	@Override
	public void onResume(){
		MyLogs.t("Fragment_Shopping - On Resume");
		mActionBar.setTitle("Liste d'achat");
		mActionBar.setSubtitle(null);
		// Removing volumes unmarked while the fragment was away happens before super.onResume.
		checkList();
		super.onResume();
	}

	/**
	 * Drops every volume no longer marked mIsInShopping; after a removal the loop looks at the same
	 * index again, in the shrunken list. When the last volume goes, the empty-list text is shown.
	 */
	public synchronized void checkList() {

		if (mAdapter != null && mObjectList != null && mObjectList.size() > 0) {
			int i, size;
			size = mObjectList.size();
			Volume volume;
			for (i = 0; i < size; i++) {
				volume = (Volume) mObjectList.get(i);
				MyLogs.d("InShopping : " + volume.mIsInShopping);
				if (!volume.mIsInShopping) {
					mObjectList.remove(volume);
					initListSection();
					mAdapter.notifyDataSetChanged();
					if(mObjectList.size()==0){
						// The empty-list text is set only when the removal empties the list, not
						// on every pass.
						setEmptyViewText();
					}
					i--;
					size--;
				}
			}
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();
		if(mListener != null)
			mListener.sendGAView("Shopping");
	}

	@Override
	public boolean getMainDataRequest() throws TimeoutException, RequestManager.ServerErrorException, JSONException, ParseException {
		MyLogs.i("FragmentManquants - getMainDataRequest");
		MyLogs.d(getMainDataUrl());
		// The request carries the URL from getMainDataUrl and is sent over HTTP. A timeout or
		// server error propagates to the caller as a declared exception.
		RequestManager.Request request = new RequestManager.Request(getMainDataUrl(), "", false);
		String result = request.launchHTTP(false);
		boolean newData = true;
		MyLogs.d(result);
		// With no listener there is no cache, so lastRes stays empty and any non-empty response
		// counts as new.
		String lastRes = "";
		if(mListener != null){
			lastRes = mListener.getFileFromCache(getMainDataUrl());
		}

		MyLogs.d("Comparaison : "+result.compareTo(lastRes));

		// An identical response skips parsing and posting, and the method reports false so the
		// caller knows nothing changed.
		if(result != null && !result.equals(lastRes)){
			mFirstLoad = false;
			// The parsed list is handed to postObjectList and the raw text is cached afterwards,
			// so a parse exception leaves the old cache in place.
			postObjectList(Volume.parseVolumeForShopping(result));
			if(mListener != null){
				mListener.addFileToCache(getMainDataUrl(), result);
			}
		}
		else
			newData = false;

		if(mListener != null){
			// The empty-view text is set on the UI thread because this request method is expected
			// to run off it.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setEmptyViewText();
				}
			});
		}

		return newData;
	}
	
	@Override
	public void loadDataFromCache(){
		if(mListener != null){
			String res = mListener.getFileFromCache(getMainDataUrl());
			// An empty cache string means nothing was cached, and parsing is skipped.
			if(!res.equals("")){
				try {
					mObjectList = Volume.parseVolumeForShopping(res);
					initListSection();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		if(mObjectList.size() >0)
			MyLogs.d("Missing loaded from cache");
	}

	@Override
	public void initListSection() {
		// Sections are the distinct uppercased first letters of titles, "#" for any other first
		// character, in list order. For example, "Akira", "ajin", "Berserk" give ["A", "B"].
		mSection = new ArrayList<String>();

		Volume volume;
		Iterator<Object> iter = mObjectList.iterator();
		while(iter.hasNext()){
			volume = (Volume) iter.next();
			if(!mSection.contains(sectionOf(volume.mTitle.charAt(0))))
				mSection.add(sectionOf(volume.mTitle.charAt(0)));
		}
		MyLogs.d("Nb section : "+mSection.size());
	}

	@Override
	public long getHeaderIdAt(int position){
		char c = ((Volume) mAdapter.getItem(position)).mTitle.charAt(0);
		// A title starting with a non-letter is in the "#" section.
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
		char c = ((Volume) mAdapter.getItem(position)).mTitle.charAt(0);
		if(Character.isLetter(c))
			holder.text1.setText(""+Character.toUpperCase(c));
		else
			holder.text1.setText("#");
		return convertView;
	}

	@Override
	public PopupMenu getPopupMenuForItem(View holder, final Object volume){
		PopupMenu popup = new PopupMenu(getActivity(), holder);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_item_volume_shopping, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				switch(item.getItemId()){
				case R.id.action_add_collection :
					// Adding to the collection is sent at once, removal from the list only after
					// confirmation.
					mAddRemoveVolumeRunnable = new AddRemoveVolumeRequestRunnable(AddRemoveVolumeRequestRunnable.REQUEST_TYPE_ADD_TO_COLLECTION, ((Volume) volume).mId);
					break;

				case R.id.action_remove_shopping :
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("Confirmez-vous la suppression ?");
					builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();

							mAddRemoveVolumeRunnable = new AddRemoveVolumeRequestRunnable(AddRemoveVolumeRequestRunnable.REQUEST_TYPE_REMOVE_FROM_SHOPPING, ((Volume) volume).mId);

						}
					});
					builder.setNegativeButton("Non", null);
					builder.show();
					break;
				}

				return false;
			}
		});

		return popup;
	}
	
	@Override
	public boolean isCacheLoadedOnCreate(){
		return false;
	}
	
	@Override
	public void restartFragment(){
		if(mListener != null)
			mListener.restartShopping();
	}
	
	@Override
	public void setEmptyViewText(){
		if(mEmptyView != null)
			mEmptyView.setText("Aucun volume dans votre liste d'achat.");
	}
	
	@Override
	public View getViewAt(int position, View convertView, ViewGroup parent){

		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			// Both list modes use the list layout and GRID_MODE uses the grid. LIST_MODE also
			// hides the cover image.
			if(mIsListMode < Settings.GRID_MODE){
				convertView = mInflater.inflate(R.layout.item_list_shopping, parent, false);
			}
			else
				convertView = mInflater.inflate(R.layout.item_grid_shopping, parent, false);

			holder.title = (TextView) convertView.findViewById(R.id.item_planning_title);
			holder.date = (TextView) convertView.findViewById(R.id.item_shopping_date);
			holder.price = (TextView) convertView.findViewById(R.id.item_shopping_price);
			holder.imageView = (ImageView) convertView.findViewById(R.id.item_planning_image);
			holder.actionImage = (ImageView) convertView.findViewById(R.id.item_planning_iv_action);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();

		final Volume volume = (Volume) mObjectList.get(position);
		holder.title.setText(volume.mTitle);
		// mDateShort is taken as milliseconds since the epoch and printed with mSimpleDatesortie.
		holder.date.setText(mSimpleDatesortie.format(new Date(volume.mDateShort)));
		holder.price.setText(volume.mPrice);
		// The holder is copied into a final local so the click listener can reach the action image
		// of this row.
		final ViewHolder actionHolder = holder;
		holder.actionImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				getPopupMenuForItem(actionHolder.actionImage, volume).show();

			}
		});

		if(mIsListMode == Settings.LIST_MODE){
			holder.imageView.setVisibility(View.GONE);
		}
		else{
			if(volume.mImageName.equals("")){
				// When adult content is hidden, an adult volume shows a placeholder drawable
				// instead of its loaded cover.
				if(volume.mIsAdult && !mShowAdult)
					holder.imageView.setImageResource(R.drawable.adulte);
				else
					mMyImageWorker.loadImage(volume.getImageUrl(getUniversPrefixForImage()), holder.imageView, mImageThumbWidht, mImageThumbHeight);
			}
			else{
				holder.imageView.setImageResource(R.drawable.images_defaut);
			}
		}

		return convertView;
	}
	
	@Override
	public String getMainDataUrl(){
		User user = User.getUser(getActivity());
		// The URL is built once and reused. A later change of univers or session does not reach it
		// until mMainDataUrl is cleared.
		if(mMainDataUrl == null)
			mMainDataUrl = getString(R.string.collection_request)+mCurrentUnivers+"&user_id="+user.mUserId+
					"&id_session="+user.mSessId+"&type=shopping";

		return mMainDataUrl;
	}


	@Override
	public Filter getSearchFilter() {
		return new Filter(){

			@Override
			protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
				// Null results mean the query was cleared, so the saved full list comes back and
				// mUnfilteredList is reset to null.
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

				// A non-empty constraint needs mUnfilteredList to be set. Fields are lowercased in
				// the French locale and compared to the constraint as given. The else-if chain
				// adds each volume at most once, for example "one" matches a title "One Piece" and
				// stops there.
				if(constraint != null && !constraint.equals("")){
					for(Object obj : mUnfilteredList){
						if(((Volume) obj).mTitle.toLowerCase(Locale.FRANCE).contains(constraint))
							results.add(obj);
						else if(((Volume) obj).mType.toLowerCase(Locale.FRANCE).contains(constraint))
							results.add(obj);
						else if(((Volume) obj).mEditionTitle.toLowerCase(Locale.FRANCE).contains(constraint))
							results.add(obj);
						else if(((Volume) obj).mEditor.toLowerCase(Locale.FRANCE).contains(constraint))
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
