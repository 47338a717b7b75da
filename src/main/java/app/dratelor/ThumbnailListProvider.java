/*
 * Shows a horizontal list of Bitmaps, with each item view forced to the width and height given to
 * the constructor. The adapter starts with an empty list, and convert binds each bitmap into the
 * R.id.pg image view of the R.layout.d3 item layout.
 */
package app.dratelor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;

public class ThumbnailListProvider extends BaseListProvider{
    /**
     * Size in pixels written into each item view's layout params.
     */
    private int width;
    private int height;


    public ThumbnailListProvider(Activity activity,int width,int height) {
        super(activity);
        this.width = width;
        this.height = height;
    }

    @Override
    public BaseQuickAdapter createAdapter() {
        return new BaseQuickAdapter<Bitmap, BaseViewHolder>(R.layout.d3,new ArrayList<>()){

            @Override
            public void convert(BaseViewHolder helper, Bitmap item) {
                bindBitmap(helper,item);
            }

            protected void bindBitmap(BaseViewHolder helper,Bitmap bitmap){
                // The item view's existing layout params are changed and set back, so every row
                // gets the same size whatever the layout file declares.
                ViewGroup.LayoutParams layoutParams = helper.itemView.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                helper.itemView.setLayoutParams(layoutParams);
                helper.setImageBitmap(R.id.pg,bitmap);
            }
        };
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Horizontal and not reversed, so items run from the start edge in list order.
        return new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return null;
    }
}
