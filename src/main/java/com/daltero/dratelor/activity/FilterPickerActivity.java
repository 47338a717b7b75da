/*
 * Shows the available video filters as a three-column grid of tiles, with a fixed "原图" entry first
 * and the library's filter names after it. The caller may pass a starting index in
 * "extra_filter_index", and an out-of-range value falls back to 0. Tapping a tile changes
 * selectedIndex, which the activity and the inner adapter share. Confirm returns the index and
 * name with RESULT_OK. The back button and system back finish without setting a result, so the
 * caller gets the default canceled result.
 */
package com.daltero.dratelor.activity;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.lansosdk.videoeditor.FilterLibrary;
import com.lansosdk.videoeditor.FilterList;
import com.nil.sdk.ui.BaseAppCompatActivity;
import com.daltero.dratelor.R;
import com.daltero.view.StateButton;

import java.util.ArrayList;
import java.util.List;

/**
 * 滤镜选择页面
 */
public class FilterPickerActivity extends BaseAppCompatActivity {

    private RecyclerView recyclerView;
    private List<String> filterNames;
    private FilterAdapter adapter;
    /**
     * Position in filterNames, so library filter i sits at position i+1.
     */
    private int selectedIndex = 0; // 0 = 原图

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_picker);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        recyclerView = findViewById(R.id.recycler_filter_picker);
        StateButton btnConfirm = findViewById(R.id.btn_filter_confirm);
        TextView tvTitle = findViewById(R.id.tv_filter_title);
        View btnBack = findViewById(R.id.btn_filter_back);

        // 获取滤镜名称列表（第一项为原图）
        FilterList filterList = FilterLibrary.getFilterList();
        filterNames = new ArrayList<>();
        filterNames.add("原图");
        if (filterList != null && filterList.names != null) {
            filterNames.addAll(filterList.names);
        }

        // With ten library names the list holds 11 entries, so an incoming 11 or -1 is reset to 0.
        selectedIndex = getIntent().getIntExtra("extra_filter_index", 0);
        if (selectedIndex < 0 || selectedIndex >= filterNames.size()) {
            selectedIndex = 0;
        }

        // The count includes the "原图" entry.
        tvTitle.setText("选择滤镜 (" + filterNames.size() + "种)");

        adapter = new FilterAdapter();
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // 滚到选中位置
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so the scroll runs once after the first layout
                // instead of on every later layout pass. Position 0 needs no scroll because the
                // grid starts at the top.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (selectedIndex > 0) {
                    recyclerView.smoothScrollToPosition(selectedIndex);
                }
            }
        });

        btnConfirm.setOnClickListener(this::confirmSelection);
        btnBack.setOnClickListener(this::onBackClick);
    }

    private void confirmSelection(View view) {
        Intent result = new Intent();
        result.putExtra("extra_filter_index", selectedIndex);
        // The index is in range here because it was either clamped in onCreate or taken from a
        // tapped tile.
        result.putExtra("extra_filter_name", filterNames.get(selectedIndex));
        setResult(RESULT_OK, result);
        finish();
    }

    private void onBackClick(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * As an inner class, the adapter reads the activity's filterNames and selectedIndex directly,
     * so one selection drives both the highlight and the returned result.
     */
    class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

        // 每个滤镜为渐变背景色对（start, end）
        private final int[][] gradientPalettes = new int[][]{
                {0xE0C3FC, 0x8EC5FC},
                {0xF093FB, 0xF5576C},
                {0x4FACFE, 0x00F2FE},
                {0x43E97B, 0x38F9D7},
                {0xFA709A, 0xFEE140},
                {0x30CFD0, 0x330867},
                {0xA8EDEA, 0xFED6E3},
                {0xFCCB90, 0xD57EEB},
                {0xFF9A9E, 0xFAD0C4},
                {0xFFECD2, 0xFCB69F}
        };

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_filter_picker, parent, false);
            return new FilterViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FilterViewHolder holder, int position) {
            String name = filterNames.get(position);
            holder.tvName.setText(name);

            // 渐变背景
            int[] colors = gradientPalettes[position % gradientPalettes.length];
            // The palette cycles by position, so position 12 of ten pairs uses the third pair. The
            // colours are stored without alpha, and OR-ing in 0xFF000000 makes them opaque.
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{colors[0] | 0xFF000000, colors[1] | 0xFF000000});
            gd.setCornerRadius(dpToPx(6));
            holder.viewPreview.setBackground(gd);

            // 选中状态
            boolean isSelected = (position == selectedIndex);
            // Both branches are set on every bind because holders are recycled, and a reused tile
            // must drop the previous highlight.
            holder.viewOverlay.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            holder.tvName.setTextColor(isSelected ? 0xFFFF9800 : 0xFFCCCCCC);

            holder.itemView.setOnClickListener(v -> {
                int old = selectedIndex;
                // The position is read at click time rather than captured at bind, because the
                // bound position can be stale. Only the old and new tiles are redrawn, and a tap
                // on the selected tile redraws nothing.
                selectedIndex = holder.getAdapterPosition();
                if (old != selectedIndex) {
                    notifyItemChanged(old);
                    notifyItemChanged(selectedIndex);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 when there is no list, so the grid stays empty instead of failing.
            return filterNames != null ? filterNames.size() : 0;
        }

        class FilterViewHolder extends RecyclerView.ViewHolder {
            View viewPreview;
            View viewOverlay;
            TextView tvName;

            /**
             * Looks the child views up once per holder so that each bind reuses them.
             */
            FilterViewHolder(View itemView) {
                super(itemView);
                viewPreview = itemView.findViewById(R.id.view_filter_preview);
                viewOverlay = itemView.findViewById(R.id.view_filter_overlay);
                tvName = itemView.findViewById(R.id.tv_filter_name);
            }
        }

        private int dpToPx(int dp) {
            // Adding 0.5 before truncating rounds to the nearest pixel. For example, at density
            // 2.75, 6 dp gives 16.5 + 0.5, which becomes 17 px.
            return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
        }
    }
}
