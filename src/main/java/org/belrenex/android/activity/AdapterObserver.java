package org.belrenex.android.activity;

import android.database.DataSetObserver;

/**
 * Refreshes the adapter when the observed data changes.
 */
class AdapterObserver extends DataSetObserver {
	final MoreActivity.SectionAdapter adapter;

	/**
	 * Ctor.
	 */
	AdapterObserver(MoreActivity.SectionAdapter adapter) {
		this.adapter = adapter;
	}
	
	/**
	 * Any change in the observed data redraws the MoreActivity section list.
	 */
	public void onChanged() {
		adapter.notifyDataSetChanged();  // Redraw the list
	}
}
