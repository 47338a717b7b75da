// Stand-in for the maker's care-mode page (com.patch.oldmanmodel.OldManModeActivity): one switch; the main screen
// takes it up when it opens again.
package com.patch.oldmanmodel;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.nil.sdk.ui.BaseAppCompatActivity;

public class OldManModeActivity extends BaseAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("关怀模式");
        setDisplayHomeAsUpEnabled(true);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        Switch sw = new Switch(this);
        sw.setText("开启关怀模式");
        sw.setTextSize(18);
        sw.setChecked(APPMode.isOldManMode());
        sw.setOnCheckedChangeListener((b, on) -> APPMode.setOldManMode(on));
        TextView tip = new TextView(this);
        tip.setText("关怀模式下字体更大，底部导航只显示文字。重新打开主界面后生效。");
        root.addView(sw);
        root.addView(tip);
        setContentView(root);
    }
}
