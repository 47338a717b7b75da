/*
 * Looks up the index screen's views in the given root view by id and stores each one in a field of
 * the fragment; unbind later sets those fields back to null. The constructor must run before
 * unbind, and unbind may run only once, because a second call throws.
 */
package com.daltero.dratelor.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltero.dratelor.R;

/** @noinspection deprecation*/
public class IndexFragment_ViewBinding implements Unbinder {
	/**
	 * Non-null from the constructor until unbind. unbind treats null here as its "already cleared"
	 * mark.
	 */
	private IndexFragment target;

	/**
	 * source is the root view that every lookup below searches. The view fields are assigned on
	 * the UI thread.
	 */
	@UiThread
	public IndexFragment_ViewBinding(IndexFragment target, View source) {
		this.target = target;

		// findRequiredViewAsType throws IllegalStateException naming the field if the id is absent
		// from source or the view is not the given type, so a layout change fails here rather than
		// at first use.
		target.rvFunctions = Utils.findRequiredViewAsType(source, R.id.rv_functions, "field 'rvFunctions'", RecyclerView.class);
		target.etSearch = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'etSearch'", EditText.class);
		target.ivClearSearch = Utils.findRequiredViewAsType(source, R.id.iv_clear_search, "field 'ivClearSearch'", ImageView.class);
		// Bound as a plain View with no cast, so any widget type may sit under this id. The same
		// holds for recentEmptyHint below.
		target.searchContainer = Utils.findRequiredView(source, R.id.search_container, "field 'searchContainer'");
		target.ivSearchIcon = Utils.findRequiredViewAsType(source, R.id.iv_search_icon, "field 'ivSearchIcon'", ImageView.class);
		target.recentSection = Utils.findRequiredViewAsType(source, R.id.recent_section, "field 'recentSection'", LinearLayout.class);
		target.rvRecent = Utils.findRequiredViewAsType(source, R.id.rv_recent, "field 'rvRecent'", RecyclerView.class);
		target.recentEmptyHint = Utils.findRequiredView(source, R.id.recent_empty_hint, "field 'recentEmptyHint'");
		target.rvQuickActions = Utils.findRequiredViewAsType(source, R.id.rv_quick_actions, "field 'rvQuickActions'", RecyclerView.class);
		target.tvSubtitle = Utils.findRequiredViewAsType(source, R.id.tv_subtitle, "field 'tvSubtitle'", TextView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		IndexFragment target=this.target;
		if(target == null)throw new IllegalStateException ("Bindings already cleared.");
		// The reference is cleared before the fields, so any later unbind call hits the check
		// above and throws.
		this.target = null;

		// Nulling each field stops the fragment from holding views that belong to a destroyed view
		// hierarchy.
		target.rvFunctions = null;
		target.etSearch = null;
		target.ivClearSearch = null;
		target.searchContainer = null;
		target.ivSearchIcon = null;
		target.recentSection = null;
		target.rvRecent = null;
		target.recentEmptyHint = null;
		target.rvQuickActions = null;
		target.tvSubtitle = null;
	}
}
