package com.emilsjolander.components.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Small working replacement for the old StickyListHeaders library (its ListView-based 1.x, in this
 * package, is not served by any registry): an adapter that also gives a header per row.
 */
public interface StickyListHeadersAdapter extends ListAdapter {

	View getHeaderView(int position, View convertView, ViewGroup parent);

	/**
	 * Rows that follow each other with the same id share one header.
	 */
	long getHeaderId(int position);
}
