/*
 * Binds each media record to a search result row. It shows the title, path, formatted size,
 * duration and a thumbnail. A thumbnail file that exists on disk is loaded; otherwise the default
 * video icon is shown. One stored position marks the selected row, whose title takes the theme's
 * accent colour; every other title is dark grey.
 */
package app.dratelor;

import android.content.Context;
import android.widget.ImageView;

import com.android.video.local.POMediaVO;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.daltero.dratelor.fragment.ThemeManager;

import java.io.File;
import java.util.List;

/**
 * Rows of media records: thumbnail, title, path, size and duration. The selected row (the one
 * whose menu was opened) shows its title in the accent colour.
 */
public class VideoSearchResultAdapter extends BaseQuickAdapter<POMediaVO, BaseViewHolder> {
    private final Context context;
    /**
     * -1 marks no row as selected.
     */
    private int selectedPosition = -1;

    public VideoSearchResultAdapter(Context context, int layoutResId, List<POMediaVO> data) {
        super(layoutResId, data);
        this.context = context;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // Rebinds every row, so the old selection loses its colour and the new one gains it.
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, POMediaVO item) {
        helper.setText(R.id.tv_file_name, item.title);
        helper.setText(R.id.tv_file_path, item.path);
        helper.setText(R.id.tv_file_size, MediaUtils.formatSize(item.file_size));
        helper.setText(R.id.tv_file_duration, MediaUtils.formatDuration(item.duration));
        // The row's layout position is compared with the stored position, so the caller must pass
        // a position in the same terms.
        helper.setTextColor(R.id.tv_file_name, helper.getLayoutPosition() == selectedPosition
                ? ThemeManager.getAccentOnLightColor2(context) : 0xFF333333);

        ImageView thumb = helper.getView(R.id.iv_thumb);
        // A recorded thumbnail path that no longer exists on disk falls back to the bundled video
        // icon.
        if (item.thumb_path != null && new File(item.thumb_path).exists()) {
            ImageLoader.with(context).load(new File(item.thumb_path)).into(thumb);
        } else {
            ImageLoader.with(context).load(R.drawable.vd_video).into(thumb);
        }
    }
}
