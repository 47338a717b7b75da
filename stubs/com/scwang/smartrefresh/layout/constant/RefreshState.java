// Stand-in for SmartRefreshLayout's RefreshState (not served), used here as a type only.
package com.scwang.smartrefresh.layout.constant;

public enum RefreshState {
}
