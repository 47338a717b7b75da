/*
 * The callback RefreshLayout runs on a pull or on autoRefresh, passing itself.
 */
package widget.app.ggplayer;

public interface RefreshListener {
    void onRefresh(RefreshLayout refreshLayout);
}
