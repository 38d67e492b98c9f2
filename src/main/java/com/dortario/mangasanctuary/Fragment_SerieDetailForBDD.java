/*
 * Supplies the add-to-shopping and add-to-collection popup menus of a serie detail screen, either
 * for a single volume or for every volume of one editor shown under a header. Each menu disables
 * the entries that cannot apply, given the release date and the volumes' collection and shopping
 * flags. A click with no connected user only shows the connection dialog. Otherwise it creates the
 * add request for a single volume, or opens the multiple-add dialog for the volumes gathered for
 * that editor.
 */
package com.dortario.mangasanctuary;

import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.dortario.mangasanctuary.data.Serie;
import com.dortario.mangasanctuary.data.Volume;

import java.util.ArrayList;
import java.util.Calendar;

public class Fragment_SerieDetailForBDD extends AbstractFragment_SerieDetail {

    /**
     * Creates a new serie detail fragment for the given serie, univers and view type.
     */
    public static Fragment_SerieDetailForBDD newInstance(Serie serie, String univers, int bddType) {
        Fragment_SerieDetailForBDD fragment = new Fragment_SerieDetailForBDD();
        fragment.setSerie(serie);
        fragment.setCurrentUnivers(univers);
        fragment.setViewType(bddType);
        return fragment;
    }

    @Override
    public PopupMenu getPopupMenu(View selectedView, final Volume volume) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), selectedView);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_item_volume_bdd, popupMenu.getMenu());

        Calendar cal = Calendar.getInstance();
        long time = cal.getTimeInMillis();
        // Item 1 is disabled until the release date has passed; the later checks can only disable
        // more items, never re-enable one.
        if(time < volume.mDateShort) {
            popupMenu.getMenu().getItem(1).setEnabled(false);
        }
        // A volume already in the collection gets both entries disabled, whatever its date or
        // shopping flag.
        if(volume.mIsInCollection) {
            popupMenu.getMenu().getItem(0).setEnabled(false);
            popupMenu.getMenu().getItem(1).setEnabled(false);
        }
        if(volume.mIsInShopping) {
            popupMenu.getMenu().getItem(0).setEnabled(false);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(mListener.isUserConnected()) {
                    switch (item.getItemId()) {
                        case R.id.action_add_shopping:
                            // An empty univers on the volume falls back to the fragment's current
                            // univers, so the request always carries one of the two.
                            mAddRemoveVolumeRequestRunnable = new AddRemoveVolumeRequestRunnable(AddRemoveVolumeRequestRunnable.REQUEST_TYPE_ADD_TO_SHOPPING, volume.mId, volume.mUnivers.equals("") ? mCurrentUnivers : volume.mUnivers);
                            break;
                        case R.id.action_add_collection:
                            mAddRemoveVolumeRequestRunnable = new AddRemoveVolumeRequestRunnable(AddRemoveVolumeRequestRunnable.REQUEST_TYPE_ADD_TO_COLLECTION, volume.mId, volume.mUnivers.equals("") ? mCurrentUnivers : volume.mUnivers);
                            break;
                    }
                } else {
                    mListener.showConnectionDialog();
                }
                return false;
            }
        });

        return popupMenu;
    }

    @Override
    public PopupMenu getHeaderPopupMenu(View selectedView, String currentObj) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), selectedView);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_item_volume_bdd, popupMenu.getMenu());

        Calendar cal = Calendar.getInstance();
        long time = cal.getTimeInMillis();
        // Both lists are built once when the menu is created and captured by the click listener,
        // so the dialog works on the state at that moment.
        final ArrayList<Volume> shopVolList = new ArrayList<>();
        final ArrayList<Volume> collVolList = new ArrayList<>();
        // Only volumes whose editor equals the header text count. Example: an owned volume goes to
        // neither list; a released one in shopping goes only to collVolList; an unowned future one
        // goes only to shopVolList.
        for(Volume volume : mSerie.mEditionList) {
            if(volume.mEditor.equals(currentObj)) {
                if(!volume.mIsInCollection && !volume.mIsInShopping) {
                    shopVolList.add(volume);
                }
                if(!volume.mIsInCollection && time > volume.mDateShort) {
                    collVolList.add(volume);
                }
            }
        }
        // An entry is disabled when its list is empty, so the multiple-add dialog is never offered
        // with nothing to add.
        if(shopVolList.size() == 0) {
            popupMenu.getMenu().getItem(0).setEnabled(false);
        }
        if(collVolList.size() == 0) {
            popupMenu.getMenu().getItem(1).setEnabled(false);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(mListener.isUserConnected()) {
                    switch (item.getItemId()) {
                        case R.id.action_add_shopping:
                            // Passes the volumes gathered for this header with the multiple-add
                            // request type, unlike the single-volume menu, which builds its
                            // request directly.
                            showDialogAddRemoveMultiple("Ajout à la liste d'achat", AddRemoveVolumeRequestRunnable.REQUEST_TYPE_MULTI_ADD_TO_SHOPPING, shopVolList);
                            break;
                        case R.id.action_add_collection:
                            showDialogAddRemoveMultiple("Ajout à la collection", AddRemoveVolumeRequestRunnable.REQUEST_TYPE_MULTI_ADD_TO_COLLECTION, collVolList);
                            break;
                    }
                } else {
                    mListener.showConnectionDialog();
                }
                // Returning false leaves the click unconsumed, as in the single-volume menu.
                return false;
            }
        });
        return popupMenu;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(mListener != null) {
            mListener.sendGAView("BDD Serie détail");
        }
    }
}
