package widget.app.ggplayer;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull-to-refresh around a list: a pull, or autoRefresh, shows the spinner and calls the listener;
 * finishRefresh hides it.
 */
public class RefreshLayout extends SwipeRefreshLayout {
    private RefreshListener refreshListener;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRefreshListener(RefreshListener listener) {
        refreshListener = listener;
        setOnRefreshListener(() -> listener.onRefresh(this));
    }

    public void autoRefresh() {
        setRefreshing(true);
        if (refreshListener != null) refreshListener.onRefresh(this);
    }

    public void finishRefresh() {
        setRefreshing(false);
    }
}
