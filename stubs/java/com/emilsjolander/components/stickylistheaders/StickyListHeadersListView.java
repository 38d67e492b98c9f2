package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Small working replacement for the old StickyListHeaders library (its ListView-based 1.x, in this
 * package, is not served by any registry): a ListView that shows the adapter's header view above
 * each row whose header id differs from the row before it. Headers do not stick.
 */
public class StickyListHeadersListView extends ListView {

	public StickyListHeadersListView(Context context) {
		super(context);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * An adapter that is a StickyListHeadersAdapter gets its headers whatever type it is passed as.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter instanceof StickyListHeadersAdapter
				? new HeaderAdapter((StickyListHeadersAdapter) adapter) : adapter);
	}

	/**
	 * Row view with its header above it.
	 */
	static class RowWithHeader extends LinearLayout {
		View mHeader;
		View mItem;

		RowWithHeader(Context context) {
			super(context);
			setOrientation(VERTICAL);
		}
	}

	static class HeaderAdapter extends BaseAdapter {
		final StickyListHeadersAdapter mDelegate;

		HeaderAdapter(StickyListHeadersAdapter delegate) {
			mDelegate = delegate;
		}

		@Override
		public int getCount() {
			return mDelegate.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mDelegate.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mDelegate.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mDelegate.hasStableIds();
		}

		@Override
		public boolean isEnabled(int position) {
			return mDelegate.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mDelegate.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mDelegate.unregisterDataSetObserver(observer);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowWithHeader row = convertView instanceof RowWithHeader ? (RowWithHeader) convertView
					: new RowWithHeader(parent.getContext());
			row.removeAllViews();
			row.mItem = mDelegate.getView(position, row.mItem, row);
			boolean newSection = position == 0 || mDelegate.getHeaderId(position) != mDelegate.getHeaderId(position - 1);
			if (newSection) {
				row.mHeader = mDelegate.getHeaderView(position, row.mHeader, row);
				row.addView(row.mHeader);
			}
			row.addView(row.mItem);
			return row;
		}
	}
}
