// Stand-in for the maker's care-mode patch base screen (com.patch.oldmanmodel.XBaseAppCompatActivity): in care mode
// its screens show text larger.
package com.patch.oldmanmodel;

import android.content.Context;
import android.content.res.Configuration;

import com.nil.sdk.ui.BaseAppCompatActivity;

public class XBaseAppCompatActivity extends BaseAppCompatActivity {
    @Override
    protected void attachBaseContext(Context base) {
        if (APPMode.isOldManMode()) {
            Configuration c = new Configuration(base.getResources().getConfiguration());
            c.fontScale = 1.3f;
            base = base.createConfigurationContext(c);
        }
        super.attachBaseContext(base);
    }
}
