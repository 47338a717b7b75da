/*
 * Reports app-bar scroll offsets to a reporter, but only for pages hosted in a CoordinatorLayout.
 * attach turns off the page config's scroll flag, then attachListeners adds an offset listener to
 * each AppBarLayout child. On every offset change, the listener reports whether the bar is at the
 * top, and whether it is fully collapsed while the page is scrollable.
 */
package app.dratelor;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewGroup;

public class AppBarOffsetUtil {
    public static void attach(View container, RefreshController refreshController, final Reporter reporter){
        try {
            if(container instanceof CoordinatorLayout){
                refreshController.getPageConfig().setScrollEnabled(false);
                attachListeners((ViewGroup)container, refreshController.getPageConfig(), reporter);
            }

        }catch (Throwable t){
            // failures while attaching are ignored
        }
    }


    private static void attachListeners(ViewGroup container, final PageConfig pageConfig, final Reporter reporter){
        for(int index = container.getChildCount() - 1; index >= 0; index--){
            View view = container.getChildAt(index);
            if(view instanceof AppBarLayout){
                AppBarLayout appBarLayout = (AppBarLayout)view;
                appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                        boolean top = i >= 0;
                        // The offset is 0 when the bar is fully expanded and negative while it
                        // collapses. With a scroll range of 200, an offset of -200 gives 200 +
                        // -200 = 0, so canScroll can only be true once the bar is fully collapsed.
                        boolean canScroll = pageConfig.isScrollable() && appBarLayout.getTotalScrollRange() + i <= 0;
                        reporter.report(top, canScroll);
                    }
                });
            }
        }
    }
}
