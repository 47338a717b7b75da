package com.daltero.dratelor.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import com.blankj.utilcode.util.ToastUtils;
import com.lansosdk.videoeditor.LSOConcatCompositionView;
import com.daltero.base.BaseActivity;
import com.daltero.dratelor.R;
import com.daltero.dratelor.fragment.ThemeManager;
import com.daltero.vedit.bean.ExportParameterBean;
import com.daltero.view.ObservableHorizontalScrollView;
import java.util.List;
import app.dratelor.DurationFormatter;
import app.dratelor.VideoFunctions;

public class VideoEditActivityNew extends BaseActivity {

    @BindView(R.id.preview)
    LSOConcatCompositionView mPreview;
    @BindView(R.id.scroll_view)
    ObservableHorizontalScrollView mScrollView;
    @BindView(R.id.tv_time_cur)
    TextView mTvTimeCur;
    @BindView(R.id.tv_filter_name)
    TextView mTvFilterName;

    private VideoFunctions.ConcatPlan playbackController;

    // ── 状态 ──────────────────────────────────────────────────────────────────────
    private int displayedBodyWidth;
    // 滚动位置的上限
    private int durationMs;
    private int pixelsPerSecond;  // 每秒对应的像素宽度
    private ExportParameterBean exportParams;
    private boolean filterChanged = false;

    /**
     * Maps the horizontal scroll offset to a preview time and seeks there.
     */
    class ScrollListener implements ObservableHorizontalScrollView.OnScrollChangedListener {
        private ScrollListener() {}

        @Override
        public void onScrollChanged(ObservableHorizontalScrollView scrollView,
                                    int x, int y, int oldX, int oldY,
                                    boolean isUserScrolling) {
            // Only user drags seek the preview; scrolls not made by the user are ignored.
            if (!isUserScrolling) {
                return;
            }
            runOnUiThread(() -> seekToScroll(x));
        }

        private void seekToScroll(int x) {
            // Scrolling past the upper bound snaps back to it and returns without seeking or
            // updating the time label.
            if (x > durationMs) {
                mScrollView.scrollTo(durationMs, 0);
                return;
            }
            if ((mPreview != null) && mPreview.isPlaying()) {
                prepareExport();
            }
            // A negative offset is treated as 0.
            displayedBodyWidth = Math.max(x, 0);
            // Pixels become seconds, then microseconds, in double so fractions survive: at 100
            // pixels per second, x = 250 gives 2,500,000 µs.
            long timeUs = (long) ((double) displayedBodyWidth / pixelsPerSecond * 1000 * 1000);
            if (mPreview != null) {
                mPreview.seekToTimeUs(timeUs);
            }
            if (mTvTimeCur != null) {
                mTvTimeCur.setText(DurationFormatter.formatDuration(timeUs));
            }
        }
    }

    /**
     * Single-selection filter list. Position 0 is selected at start and each bind styles its row
     * from the selection.
     */
    class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

        private final List<String> filterNames;
        private int selectedPosition = 0;

        FilterAdapter(List<String> names) {
            this.filterNames = names;
        }


        @NonNull
        @Override
        public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_inline_filter, parent, false);
            return new FilterViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
            String name = filterNames.get(position);
            holder.nameText.setText(name);

            boolean isSelected = (position == selectedPosition);
            int accent = ThemeManager.getPrimaryColor2((Context) VideoEditActivityNew.this);

            if (isSelected) {
                GradientDrawable bg = new GradientDrawable();
                bg.setShape(GradientDrawable.RECTANGLE);
                bg.setColor(accent);
                bg.setCornerRadius(6f);
                holder.nameText.setBackground(bg);
                holder.nameText.setTextColor(Color.WHITE);
            } else {
                // Holders are recycled, so an unselected row must clear the highlight it may have
                // had.
                holder.nameText.setBackground(null);
                holder.nameText.setTextColor(0xFF999999);
            }

            // The listener captures the holder rather than the position, so a recycled row still
            // reports its current position.
            holder.nameText.setOnClickListener(v -> onFilterClicked(holder, name, v));
        }

        private void onFilterClicked(FilterViewHolder holder, String name, View v) {
            int prev = selectedPosition;
            // Read the position at click time, not bind time, because rows may have moved since
            // binding. NO_POSITION leaves the selection unchanged.
            int newPos = holder.getAdapterPosition();
            if (newPos == RecyclerView.NO_POSITION) return;
            selectedPosition = newPos;

            // 通知 RecyclerView 刷新选中状态
            if (prev >= 0) notifyItemChanged(prev);
            notifyItemChanged(selectedPosition);

            // 更新导出参数
            if (VideoEditActivityNew.this.exportParams == null) {
                VideoEditActivityNew.this.exportParams = new ExportParameterBean();
            }
            VideoEditActivityNew.this.exportParams.setFilterIndex(newPos);
            VideoEditActivityNew.this.exportParams.setFilterName(name);
            VideoEditActivityNew.this.mTvFilterName.setText(name);
            VideoEditActivityNew.this.filterChanged = true;

            // Position 0 is picked without a toast.
            if (newPos > 0) {
                ToastUtils.showShort("已选择「" + name + "」滤镜，导出后生效");
            }
        }



        @Override
        public int getItemCount() {
            // A null list shows no rows.
            return filterNames != null ? filterNames.size() : 0;
        }

        class FilterViewHolder extends RecyclerView.ViewHolder {

            TextView nameText;

            FilterViewHolder(@NonNull View itemView) {
                super(itemView);

                nameText = itemView.findViewById(R.id.tv_inline_filter_name);

            }
        }
    }

}
