/*
 * Shows a series from the user's collection and lets its editions be removed, one volume at a time
 * from its popup or in bulk from a section header's popup. A single removal asks for confirmation
 * and then stores a new removal request in mAddRemoveVolumeRequestRunnable. On each resume,
 * checkList drops editions whose mIsInCollection flag has gone false and rebuilds the sections and
 * grid.
 */
package com.dortario.mangasanctuary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.dortario.mangasanctuary.data.Serie;
import com.dortario.mangasanctuary.data.Volume;
import com.dortario.utillib.MyLogs;

import java.util.ArrayList;

/**
 * This fragment displays the information relative to a serie of the user's collection.
 * Editions can be removed from the collection.
 */

public class Fragment_SerieDetailForCollection extends AbstractFragment_SerieDetail{

	
	/**
	 * Builds the fragment with its series, univers and the collection-detail view type, the only
	 * setup done here.
	 */
	public static Fragment_SerieDetailForCollection newInstance(Serie serie, String currentUnivers){

		Fragment_SerieDetailForCollection fragment = new Fragment_SerieDetailForCollection();
		fragment.setSerie(serie);
		fragment.setCurrentUnivers(currentUnivers);
		fragment.setViewType(VIEW_TYPE_DETAIL_COLLECTION);
		return fragment;
	}


	@Override
	public PopupMenu getPopupMenu(View holder, final Volume volume) {

		PopupMenu popup = new PopupMenu(getActivity(), holder);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_item_volume_collection, popup.getMenu());
		// Every item of this menu leads to the same confirmation. Returning false leaves the click
		// unconsumed.
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Confirmez-vous la suppression ?");
				builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

						// The volume's own univers is used unless it is empty, in which case the
						// fragment's current univers is sent instead.
						mAddRemoveVolumeRequestRunnable = new AddRemoveVolumeRequestRunnable(AddRemoveVolumeRequestRunnable.REQUEST_TYPE_REMOVE_FROM_COLLECTION, volume.mId, volume.mUnivers.equals("") ? mCurrentUnivers : volume.mUnivers);

					}
				});
				builder.setNegativeButton("Non", null);
				builder.show();

				return false;
			}
		});

		return popup;
	}
	
	@Override
	public void onResume(){
		MyLogs.t("Collection RESUMED");
		// Pruning runs before super.onResume so the grid is rebuilt from the shortened list before
		// the resume logic of the parent class runs.
		checkList();
		super.onResume();
	}

	/**
	 * Removes every edition whose mIsInCollection is false; after a removal the loop looks at the
	 * same index again, in the shortened list.
	 */
	public synchronized void checkList() {

		if (mEditionGridAdapter != null && mSerie.mEditionList != null && mSerie.mEditionList.size() > 0) {
			int i, size;
			size = mSerie.mEditionList.size();
			Volume volume;
			for (i = 0; i < size; i++) {
				volume = mSerie.mEditionList.get(i);
				if (!volume.mIsInCollection) {
					// Sections and the adapter are refreshed after each removal, not once at the
					// end. Lowering size keeps the bound matched to the list. For example, with [A
					// in, B out, C out], i=1 removes B, returns to 1, removes C, and size ends at
					// 1.
					mSerie.mEditionList.remove(volume);
					initSection();
					mEditionGridAdapter.notifyDataSetChanged();
					i--;
					size--;
				}
			}
		}
	}
	
	@Override
	public PopupMenu getHeaderPopupMenu(View holder, final String sectionName) {

		PopupMenu popup = new PopupMenu(getActivity(), holder);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_item_volume_collection,popup.getMenu());

		// Load volume of this Section
		final ArrayList<Volume> collVolList = new ArrayList<Volume>();

		// A volume belongs to a section when its mEditor equals the section name exactly.
		for (Volume volume : mSerie.mEditionList) {
			if(volume.mEditor.equals(sectionName)){
				collVolList.add(volume);
			}
		}

		if(collVolList.size()==0){
			// With no matching volumes the second menu item is disabled, so an empty section
			// cannot open the multiple-removal dialog.
			popup.getMenu().getItem(1).setEnabled(false);
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				// Every item of this menu opens the same multiple-removal dialog, with the volumes
				// of this section.
				showDialogAddRemoveMultiple("Supprimer de la collection", AddRemoveVolumeRequestRunnable.REQUEST_TYPE_MULTI_REMOVE_FROM_COLLECTION, collVolList);

				return false;
			}
		});

		return popup;
	}

	@Override
	public void onStart(){
		super.onStart();
		// The screen name is only reported once a listener is attached.
		if(mListener != null)
			mListener.sendGAView("Collection Serie détail");
	}

}
