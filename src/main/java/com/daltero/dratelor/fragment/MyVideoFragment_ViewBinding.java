/*
 * Binds the video list screen's views from a root view into the fragment's fields. It also wires
 * btn_apply_right to the fragment's onViewClicked through a debounced click listener. The button
 * is held in a field of its own because unbind must detach that listener after nulling the
 * fragment's fields. Calling unbind a second time throws IllegalStateException.
 */
package com.daltero.dratelor.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daltero.dratelor.R;

/** @noinspection deprecation*/
public class MyVideoFragment_ViewBinding implements Unbinder {
	private MyVideoFragment target;

	/**
	 * Kept only so that unbind can remove the click listener; it is null after unbind.
	 */
	private View btnApplyRight;

	@UiThread
	public MyVideoFragment_ViewBinding(final MyVideoFragment target, View source) {
		this.target = target;

		View view;
		target.rv = Utils.findRequiredViewAsType(source, R.id.rv, "field 'rv'", RecyclerView.class);
		target.mllSucView = Utils.findRequiredViewAsType(source, R.id.ll_suc_view, "field 'mllSucView'", RelativeLayout.class);
		target.mrlFailView = Utils.findRequiredViewAsType(source, R.id.rl_fail_view, "field 'mrlFailView'", RelativeLayout.class);
		target.etSearch = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'etSearch'", EditText.class);
		target.ivSort = Utils.findRequiredViewAsType(source, R.id.iv_sort, "field 'ivSort'", ImageView.class);
		target.ivViewMode = Utils.findRequiredViewAsType(source, R.id.iv_view_mode, "field 'ivViewMode'", ImageView.class);
		target.tvCount = Utils.findRequiredViewAsType(source, R.id.tv_count, "field 'tvCount'", TextView.class);
		target.ivMultiSelect = Utils.findRequiredViewAsType(source, R.id.iv_multi_select, "field 'ivMultiSelect'", ImageView.class);
		target.mSwipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'mSwipeRefresh'", SwipeRefreshLayout.class);
		target.mBtnScrollToTop = Utils.findRequiredViewAsType(source, R.id.btnScrollToTop, "field 'mBtnScrollToTop'", ImageView.class);
		// The description names the handler method, so a missing button reports which click method
		// lost its view.
		view = Utils.findRequiredView(source, R.id.btn_apply_right, "method 'onViewClicked'");
		btnApplyRight = view;
		// Butter Knife's debouncing listener ignores later debounced clicks until a runnable
		// posted to the main thread re-enables them, so a fast double tap calls onViewClicked
		// once.
		view.setOnClickListener(new DebouncingOnClickListener() {

			@Override
			public void doClick(View clickedView) {
				// Passes the clicked view on, so the fragment's handler can tell which view fired.
				target.onViewClicked(clickedView);
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		MyVideoFragment target=this.target;
		if(target == null)throw new IllegalStateException ("Bindings already cleared.");
		this.target = null;

		target.rv = null;
		target.mllSucView = null;
		target.mrlFailView = null;
		target.etSearch = null;
		target.ivSort = null;
		target.ivViewMode = null;
		target.tvCount = null;
		target.ivMultiSelect = null;
		target.mSwipeRefresh = null;
		target.mBtnScrollToTop = null;

		// The listener holds a reference to the fragment, so it is removed to keep the button from
		// keeping the fragment reachable.
		btnApplyRight.setOnClickListener(null);
		btnApplyRight = null;
	}
}
