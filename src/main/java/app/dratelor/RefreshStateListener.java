package app.dratelor;

import com.scwang.smartrefresh.layout.constant.RefreshState;

/**
 * 刷新状态监听器
 */
public interface RefreshStateListener {
    /**
     * 刷新状态变化
     */
    void onStateChanged(PageConfig config,
                        RefreshState oldState,
                        RefreshState newState);
}
