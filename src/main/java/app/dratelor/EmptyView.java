/*
 * Manages an empty-state panel with an icon, a title, a subtitle, an action button and a hint. The
 * panel is either found inside an existing parent or inflated and handed to a BaseQuickAdapter.
 * show fills the widgets, and setEmptyType picks preset texts through show. Visibility is kept
 * separate: updateVisibility shows the panel only when the item count is 0 and the hidden flag is
 * off. bindAdapter attaches an AdapterObserver that calls updateVisibility again whenever the
 * adapter's item count can change.
 */
package app.dratelor;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.daltero.dratelor.R;

public class EmptyView {

	/**
	 * Background color for the action button; 0 means the layout's own background is left
	 * untouched.
	 */
	private int buttonColor=0;
	/**
	 * Only changed by setEmptyType; the starting value is not applied on its own.
	 */
	private int emptyType=1; 
	/**
	 * While true, updateVisibility always hides the panel, whatever the item count.
	 */
	private boolean hidden = false; 

	private View rootView; 
	private ImageView imageView;    
	private TextView titleView;     
	private TextView subtitleView;   
	private TextView actionButton;  
	private TextView hintView;       
	/**
	 * Null until bindAdapter succeeds, and reset to null by unbindAdapter.
	 */
	private AdapterObserver observer; 
	/**
	 * Last listener passed to show; presets 1 and 4 reuse it for their button.
	 */
	private View.OnClickListener actionListener; 

	public EmptyView(Context context, ViewGroup parent) {
		// If the parent has no such view, rootView stays null and every display method below
		// returns without effect.
		rootView = parent.findViewById(R.id.empty_state_root);
		if (rootView != null) {
			imageView    = rootView.findViewById(R.id.nd);
			titleView    = rootView.findViewById(R.id.a2d);
			subtitleView = rootView.findViewById(R.id.a2a);
			actionButton = rootView.findViewById(R.id.a29);
			hintView     = rootView.findViewById(R.id.a2_);
			// Starts hidden until updateVisibility decides from an item count.
			rootView.setVisibility(View.GONE);
		}
	}

	public EmptyView(Context context, BaseQuickAdapter adapter, RecyclerView recyclerView) {
		// The parent is passed only for layout params; attachToRoot is false because the adapter
		// inserts the view itself.
		rootView = LayoutInflater.from(context).inflate(R.layout.d8, (ViewGroup) recyclerView.getParent(), false);

		// 获取新布局中的组件
		imageView = rootView.findViewById(R.id.nd);
		titleView = rootView.findViewById(R.id.a2d);
		subtitleView = rootView.findViewById(R.id.a2a);
		actionButton = rootView.findViewById(R.id.a29);
		hintView = rootView.findViewById(R.id.a2_);

		// In this constructor the adapter places the view, and no observer is bound.
		adapter.setEmptyView(rootView);
	}

	/**
	 * 展示带操作按钮的空态
	 *
	 * @param iconRes        图标资源，传 0 可隐藏图标
	 * @param title          标题文字
	 * @param subtitle       说明文字，传 null 可隐藏
	 * @param buttonText     操作按钮文字，传 null 可隐藏按钮
	 * @param actionListener 操作按钮点击事件，传 null 可隐藏按钮
	 * @return EmptyView（支持链式调用）
	 */
	public EmptyView show(@DrawableRes int iconRes,
						  String title,
						  String subtitle,
						  String buttonText,
						  View.OnClickListener actionListener) {
		// Showing does not change the panel's visibility; that stays with updateVisibility.
		if (rootView == null) return this;

		this.actionListener = actionListener;

		// 图标
		if (imageView != null) {
			if (iconRes != 0) {
				imageView.setImageResource(iconRes);
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.GONE);
			}
		}
		// 标题
		if (titleView != null) {
			titleView.setText(title);
		}
		// 说明文字
		if (subtitleView != null) {
			if (subtitle != null) {
				subtitleView.setText(subtitle);
				subtitleView.setVisibility(View.VISIBLE);
			} else {
				subtitleView.setVisibility(View.GONE);
			}
		}
		// 操作按钮
		if (actionButton != null) {
			// The button needs both text and a listener, so text "Retry" with a null listener
			// still hides it.
			if (buttonText != null && actionListener != null) {
				actionButton.setText(buttonText);
				// Wrapped so the icon spin starts before the caller's handler runs.
				actionButton.setOnClickListener(v -> onActionClick(actionListener,v));
				actionButton.setVisibility(View.VISIBLE);
				// Reapplied here so a color set before the button first appeared still takes
				// effect.
				applyButtonColor();
			} else {
				actionButton.setVisibility(View.GONE);
			}
		}
		return this;
	}

	private void onActionClick(View.OnClickListener listener, View view) {
		spinIcon();
		listener.onClick(view);
	}

	/**
	 * 强制隐藏空态视图；
	 * 解除隐藏时按已绑定 Adapter 的当前条目数刷新一次可见性
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		if (hidden && rootView != null) {
			rootView.setVisibility(View.GONE);
		} else if (!hidden && observer != null && observer.adapter != null) {
			// 恢复正常时刷新一次可见状态
			updateVisibility(observer.adapter.getItemCount());
		}
	}

	/**
	 * 根据当前列表条目数决定空态是否可见
	 * 由 AdapterObserver 内部回调，或手动调用
	 */
	public void updateVisibility(int itemCount) {
		if (rootView == null) return;
		if (hidden) {
			rootView.setVisibility(View.GONE);
		} else {
			// For example, 0 items makes the panel VISIBLE, and 3 items makes it GONE.
			rootView.setVisibility(itemCount == 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 绑定 Adapter，自动管理空态可见性。
	 */
	public void bindAdapter(RecyclerView.Adapter adapter) {
		if (rootView == null || adapter == null) return;
		// Rebinding drops the old observer first, so a previous adapter no longer drives
		// visibility.
		if (observer != null) {
			observer.unregister();
		}
		observer = new AdapterObserver(adapter, this);
		// Registering also syncs visibility once with the adapter's current count.
		observer.register();
	}

	/**
	 * 解绑 Adapter 数据观察
	 */
	public void unbindAdapter() {
		if (observer != null) {
			observer.unregister();
			observer = null;
		}
	}

	// ──────────────────────────────────────────────────────────────
	//  完全由内部管理 Adapter 数据变化的观察者
	// ──────────────────────────────────────────────────────────────

	static class AdapterObserver extends RecyclerView.AdapterDataObserver {
		/**
		 * Package-visible so setHidden can read the bound adapter's current count.
		 */
		final RecyclerView.Adapter adapter;
		private final EmptyView owner;
		/**
		 * Guards against registering twice or unregistering when not registered.
		 */
		private boolean registered = false;

		AdapterObserver(RecyclerView.Adapter adapter, EmptyView owner) {
			this.adapter = adapter;
			this.owner   = owner;
		}

		void register() {
			if (adapter == null || registered) return;
			adapter.registerAdapterDataObserver(this);
			registered = true;
			// 立即根据当前数据量设置一次可见性
			owner.updateVisibility(adapter.getItemCount());
		}

		void unregister() {
			if (adapter == null || !registered) return;
			// Any exception from the adapter is swallowed, and the flag is still cleared.
			try {
				adapter.unregisterAdapterDataObserver(this);
			} catch (Exception ignored) {}
			registered = false;
		}

		/**
		 * Only whole refreshes, inserts and removals are handled, since these are the callbacks
		 * here that can change the item count.
		 */
		@Override
		public void onChanged() {
			// 全局刷新
			if (!owner.hidden) owner.updateVisibility(adapter.getItemCount());
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			// 局部插入
			if (!owner.hidden) owner.updateVisibility(adapter.getItemCount());
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			// 删除操作
			if (!owner.hidden) owner.updateVisibility(adapter.getItemCount());
		}
	}
	
	/** 返回根视图 */
	public View getRootView() { return rootView; }

	// ──────────────────────────────────────────────────────────────
	//  主题色
	// ──────────────────────────────────────────────────────────────

	/**
	 * 设置空态按钮背景主题色
	 * @param color 按钮背景色，0 表示不覆盖
	 */
	public void setButtonColor(int color) {
		this.buttonColor = color;
		applyButtonColor();
	}

	private void applyButtonColor() {
		// A color of 0 is treated as "no override" and returns early.
		if (actionButton == null || buttonColor == 0) return;
		android.graphics.drawable.Drawable bg = actionButton.getBackground();
		// mutate() keeps the color change off drawable state shared with other views; other
		// non-null backgrounds are replaced by a plain color, and a null background is left alone.
		if (bg instanceof android.graphics.drawable.GradientDrawable) {
			((android.graphics.drawable.GradientDrawable) bg.mutate()).setColor(buttonColor);
		} else if (bg != null) {
			//非 GradientDrawable（如 ripple 或其他形状），改用背景色覆盖
			actionButton.setBackgroundColor(buttonColor);
		}
	}

	// ──────────────────────────────────────────────────────────────
	//  图标旋转：用户点击按钮时图标旋转一圈后还原
	// ──────────────────────────────────────────────────────────────

	/**
	 * 点击按钮时触发图标原地 360° 旋转，旋转结束后还原静止状态。
	 */
	private void spinIcon() {
		if (imageView == null) return;

		// Rotates from 0 to 360 degrees about the icon's center, half its width and height.
		RotateAnimation rotate = new RotateAnimation(
				0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		// A single 800 ms turn at constant speed.
		rotate.setDuration(800);
		rotate.setRepeatCount(0);
		rotate.setInterpolator(imageView.getContext(), android.R.interpolator.linear);

		// 不设置 fillAfter：动画结束后图标回到初始状态
		imageView.startAnimation(rotate);
	}

	/*
	 * 	emptyType: 空状态类型。
	 * 0=不显示，
	 * 1=未发现视频文件（首页空状态）,
	 * 2=搜索无结果,
	 * 3=目录为空,
	 * 4=暂无小视频,
	 * 其他值不做处理
	 */

	/**
	 * 根据 emptyType 显示对应的空状态样式。
	 */
	public void setEmptyType(int emptyType) {
		this.emptyType = emptyType;
		// Each call rebuilds the widgets from scratch through show, overwriting earlier text.
		applyEmptyType(this.emptyType);
	}

	private void applyEmptyType(int type) {
		if (rootView == null) return;
		switch (type) {
			case 1:
				// Types 1 and 4 reuse the stored actionListener, so their button appears only if
				// an earlier show call passed a listener.
				show(R.drawable.eu,
					 "未发现视频文件",
					 "设备中没有找到视频文件，可重新扫描",
					 "重新扫描",
					 actionListener);
				// The hint is visible only for type 4.
				if (hintView != null) hintView.setVisibility(View.GONE);
				break;
			case 2:
				show(R.drawable.eu,
					 "搜索无结果",
					 "尝试其他关键词",
					 null, null);
				if (hintView != null) hintView.setVisibility(View.GONE);
				break;
			case 3:
				show(R.drawable.eu,
					 "目录为空",
					 "该目录下没有视频文件",
					 null, null);
				if (hintView != null) hintView.setVisibility(View.GONE);
				break;
			case 4:
				show(R.drawable.eu,
					 "暂无小视频",
					 "点击下方按钮扫描设备中的视频文件",
					 "开始扫描",
					 actionListener);
				if (hintView != null) hintView.setVisibility(View.VISIBLE);
				break;
			case 0:
				// Type 0 hides the panel directly, but a later updateVisibility call with zero
				// items can show it again.
				rootView.setVisibility(View.GONE);
				if (hintView != null) hintView.setVisibility(View.GONE);
				break;
			// Other values are stored but leave the widgets unchanged.
			default:
				break;
		}
	}
}
