// Stand-in for the maker's payment SDK (no package; sign-in is not rebuilt): the account deletion page, with no account to delete.
package com.xvx.sdk.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UserDestroyActivity extends Activity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, UserDestroyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("注销账号");
        int dp = Math.round(getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(24 * dp, 24 * dp, 24 * dp, 24 * dp);
        TextView text = new TextView(this);
        text.setText("当前没有登录的账号，无需注销。");
        text.setGravity(Gravity.CENTER);
        root.addView(text);
        Button back = new Button(this);
        back.setText("返回");
        back.setOnClickListener(v -> finish());
        root.addView(back);
        setContentView(root);
    }
}
