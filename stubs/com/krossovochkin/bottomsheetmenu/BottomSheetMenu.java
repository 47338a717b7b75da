// Stand-in for krossovochkin BottomSheetMenu (not served by any registry): a bottom sheet listing a menu resource's items.
package com.krossovochkin.bottomsheetmenu;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomSheetMenu {

    public interface BottomSheetMenuListener {
        void onCreateBottomSheetMenu(MenuInflater inflater, Menu menu);

        void onBottomSheetMenuItemSelected(MenuItem item);
    }

    public static class Builder {
        private final Context context;
        private final BottomSheetMenuListener listener;

        public Builder(Context context, BottomSheetMenuListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /** Lets the listener fill the menu, shows its visible items and hands the tapped one back. */
        public void show() {
            Menu menu = new MenuBuilder(context);
            listener.onCreateBottomSheetMenu(new MenuInflater(context), menu);
            BottomSheetDialog dialog = new BottomSheetDialog(context);
            int dp = Math.round(context.getResources().getDisplayMetrics().density);
            LinearLayout list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);
            list.setPadding(0, 8 * dp, 0, 8 * dp);
            for (int i = 0; i < menu.size(); i++) {
                final MenuItem item = menu.getItem(i);
                if (!item.isVisible()) continue;
                TextView row = new TextView(context);
                row.setText(item.getTitle());
                row.setTextSize(16);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinHeight(48 * dp);
                row.setPadding(16 * dp, 0, 16 * dp, 0);
                row.setCompoundDrawablePadding(24 * dp);
                row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
                row.setEnabled(item.isEnabled());
                row.setOnClickListener(v -> {
                    dialog.dismiss();
                    listener.onBottomSheetMenuItemSelected(item);
                });
                list.addView(row);
            }
            dialog.setContentView(list);
            dialog.show();
        }
    }
}
