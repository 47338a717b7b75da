// Stand-in for the maker's SDK base fragment (com.nil.sdk.ui.BaseFragmentV4) on the support Fragment.
package com.nil.sdk.ui;

import android.support.v4.app.Fragment;

public class BaseFragmentV4 extends Fragment {
}
