// Stand-in for SmartRefreshLayout's SpinnerStyle (not served), used here as a type only.
package com.scwang.smartrefresh.layout.constant;

public enum SpinnerStyle {
}
