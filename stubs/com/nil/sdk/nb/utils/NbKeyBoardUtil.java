// Stand-in for the maker's SDK keyboard helper (com.nil.sdk.nb.utils.NbKeyBoardUtil).
package com.nil.sdk.nb.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class NbKeyBoardUtil {
    private final Activity activity;

    private NbKeyBoardUtil(Activity activity) {
        this.activity = activity;
    }

    public static NbKeyBoardUtil getInstance(Activity activity) {
        return new NbKeyBoardUtil(activity);
    }

    public void hide() {
        View v = activity.getCurrentFocus();
        if (v == null) v = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
