/*
 * Builds and immediately shows a full-width bottom sheet with a header (optional tinted icon and
 * subtitle), a list of tappable rows and an optional text input row. Builder setters only store
 * values; build() reads them all at once, inflates the layouts, wires click handlers and shows the
 * dialog. A single static reference to the showing dialog is shared by every Builder, so while one
 * sheet is visible build() hands back that sheet and ignores the new settings. Tapping a row or
 * the confirm button first calls the matching callback, then dismisses the sheet, which clears the
 * shared reference.
 */
package app.dratelor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.BottomSheetDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltero.dratelor.fragment.ThemeManager;

/**
 * Utility class for creating bottom sheet dialogs.
 */
public class BottomSheetDialogHelper {

    /**
     * Receives the zero-based index of the tapped row, called just before the sheet closes.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    /**
     * Receives the trimmed input text, which may be empty, when confirm is tapped; no number
     * parsing is done.
     */
    public interface InputCallback {
        void onInput(String value);
    }

    /**
     * Shared by all builders; set right after show() and reset to null by the dismiss listener.
     */
    private static Dialog currentDialog;

    public static class Builder {
        private final Context context;
        private String title;
        private String subtitle;
        private int icon; // icon resource id
        private CharSequence[] items;
        private int[] itemIcons; // optional per-item icons; can be partially filled
        /**
         * -1 marks no selection; any index outside the items array also selects nothing.
         */
        private int selectedIndex = -1;
        private OnItemSelectedListener itemListener;
        private boolean hasInput;
        private String inputHint;
        private String inputTitle;
        /**
         * Only values above zero are shown as initial input text.
         */
        private float defaultValue;
        private InputCallback inputListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setIcon(int iconRes) {
            this.icon = iconRes;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setItems(CharSequence[] items, int[] itemIcons, int selectedIndex, OnItemSelectedListener listener) {
            this.items = items;
            this.itemIcons = itemIcons;
            this.selectedIndex = selectedIndex;
            this.itemListener = listener;
            return this;
        }

        /**
         * Calling this enables the input row; nothing on the same builder turns it off again.
         */
        public Builder setInput(String hint, String title, float defaultValue, InputCallback listener) {
            hasInput = true;
            this.inputHint = hint;
            this.inputTitle = title;
            this.defaultValue = defaultValue;
            this.inputListener = listener;
            return this;
        }

        /**
         * Shows the dialog before returning it, so callers need not call show(). setItems must
         * have been called first, since the row loop reads items.length.
         */
        public Dialog build() {
            // reuse the dialog that is already showing
            if (currentDialog != null && currentDialog.isShowing()) {
                // The returned sheet keeps its old content; none of this builder's settings are
                // applied.
                return currentDialog;
            }
            final BottomSheetDialog dialog = new BottomSheetDialog(context, R.style.BottomSheetDialog);

            View view = LayoutInflater.from(context).inflate(R.layout.b6, null);

            // Set icon
            ImageView ivIcon = view.findViewById(R.id.na);
            TextView tvTitle = view.findViewById(R.id.a1z);
            TextView tvSubtitle = view.findViewById(R.id.a1y);

            // A zero resource id skips the icon and leaves its visibility as the layout defines
            // it.
            if (icon != 0) {
                ivIcon.setImageResource(icon);
                android.graphics.drawable.Drawable iconDrawable = ivIcon.getDrawable();
                if (iconDrawable != null) {
                    // mutate() gives this drawable its own state so the tint does not spread to
                    // other users of the same resource.
                    iconDrawable.mutate().setTint(ThemeManager.getAccentOnLightColor2(context));
                }
                ivIcon.setVisibility(View.VISIBLE);
            }

            // Set title
            tvTitle.setText(title);

            // Set subtitle
            if (subtitle != null) {
                tvSubtitle.setText(subtitle);
                tvSubtitle.setVisibility(View.VISIBLE);
            }

            // Add items
            LinearLayout itemsContainer = view.findViewById(R.id.qq);
            // Each row is inflated against the container without attaching, then added at the end
            // of the iteration, so rows keep array order.
            for (int i = 0; i < items.length; i++) {
                // Copied to a final local so the click lambda captures this row's index.
                final int position = i;
                View itemView = LayoutInflater.from(context).inflate(R.layout.bx, itemsContainer, false);

                ImageView itemIconView = itemView.findViewById(R.id.o4);
                TextView text = itemView.findViewById(R.id.a41);
                ImageView check = itemView.findViewById(R.id.o3);

                // Set per-item icon if provided; hide icon otherwise
                if (itemIcons != null && i < itemIcons.length && itemIcons[i] != 0) {
                    itemIconView.setImageResource(itemIcons[i]);
                    android.graphics.drawable.Drawable iconDrawable = itemIconView.getDrawable();
                    if (iconDrawable != null) {
                        // tint selected item icon white, others grey
                        int tint = i == selectedIndex ? Color.WHITE : 0xFF999999;
                        iconDrawable.mutate().setTint(tint);
                    }
                    itemIconView.setVisibility(View.VISIBLE);
                } else {
                    itemIconView.setVisibility(View.GONE);
                }

                text.setText(items[i]);

                // The selected row gets a check mark, white bold text and a layered background.
                if (i == selectedIndex) {
                    check.setVisibility(View.VISIBLE);
                    text.setTextColor(Color.WHITE);
                    text.setTypeface(null, Typeface.BOLD);

                    // 选中状态：带左侧竖线的背景
                    int accentColor = ThemeManager.getPrimaryColor2(context);
                    
                    // 主体背景（半透明白色）
                    GradientDrawable bg = new GradientDrawable();
                    bg.setShape(GradientDrawable.RECTANGLE);
                    // Sizes are in dp scaled by display density, e.g. 6dp at density 2.0 becomes
                    // 12px.
                    bg.setCornerRadius(6 * context.getResources().getDisplayMetrics().density);
                    int bgColor = 0x15FFFFFF | (accentColor & 0x15FFFFFF);
                    bg.setColor(bgColor);
                    
                    // 左侧竖线（主题色）
                    GradientDrawable indicator = new GradientDrawable();
                    indicator.setShape(GradientDrawable.RECTANGLE);
                    float radius = 3 * context.getResources().getDisplayMetrics().density;
                    // Eight values, one x/y radius pair per corner in the order top-left,
                    // top-right, bottom-right, bottom-left, so only the left corners are rounded.
                    indicator.setCornerRadii(new float[]{
                        radius, radius,  // 左上
                        0, 0,            // 右上
                        0, 0,            // 右下
                        radius, radius   // 左下
                    });
                    indicator.setColor(accentColor);
                    indicator.setSize((int)(3 * context.getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.MATCH_PARENT);
                    
                    // 组合两个drawable
                    android.graphics.drawable.LayerDrawable layerDrawable = new android.graphics.drawable.LayerDrawable(
                        new android.graphics.drawable.Drawable[]{bg, indicator}
                    );
                    // 设置indicator的inset，让它稍微缩短
                    layerDrawable.setLayerInset(1, 0, 
                        (int)(6 * context.getResources().getDisplayMetrics().density), 
                        0, 
                        (int)(6 * context.getResources().getDisplayMetrics().density));
                    
                    // 为r3的LinearLayout设置背景
                    LinearLayout iconTextContainer = itemView.findViewById(R.id.r3);
                    // The layered drawable puts the bar at index 1, inset 6dp top and bottom, over
                    // the rounded base; it is set on this inner container rather than on the row
                    // view.
                    iconTextContainer.setBackgroundDrawable(layerDrawable);
                }

                // The callback runs before dismiss; with a null listener the tap just closes the
                // sheet.
                itemView.setOnClickListener(clicked -> {
                    if (itemListener != null) itemListener.onItemSelected(position);
                    dialog.dismiss();
                });

                itemsContainer.addView(itemView);
            }

            // Add input section if needed
            if (hasInput) {
                // Divider
                View divider = new View(context);
                float density = context.getResources().getDisplayMetrics().density;
                // Height is half a dp rounded to the nearest pixel: density 3.0 gives (int)(1.5 +
                // 0.5) = 2px, density 1.0 gives 1px.
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, (int)(0.5f * density + 0.5f));
                dividerParams.topMargin = dividerParams.bottomMargin = (int)(6 * density);
                dividerParams.leftMargin = dividerParams.rightMargin = (int)(4 * density);
                divider.setBackgroundColor(0xFFEEEEEE);
                // The divider and input row are appended after all items, inside the same
                // container.
                itemsContainer.addView(divider, dividerParams);

                // Input row
                View inputRow = LayoutInflater.from(context)
                    .inflate(R.layout.bw, itemsContainer, false);

                EditText input = inputRow.findViewById(R.id.iw);
                TextView tvTitle2 = inputRow.findViewById(R.id.a1s);
                TextView btnConfirm = inputRow.findViewById(R.id.d9);

                if (inputHint != null) input.setHint(inputHint);
                if (inputTitle != null) tvTitle2.setText(inputTitle);

                // Zero or negative defaults leave the field empty so the hint shows. Whole values
                // print without a decimal part, so 5.0 shows as 5 and 2.5 as 2.5; values beyond
                // int range fail the equality check and use float formatting.
                if (defaultValue > 0) {
                    int intVal = (int) defaultValue;
                    if (defaultValue == intVal) input.setText(String.valueOf(intVal));
                    else input.setText(String.valueOf(defaultValue));
                }


                inputRow.setVisibility(View.VISIBLE);

                btnConfirm.setOnClickListener(clicked -> {
                    // Read at click time, so the callback gets whatever the user typed last.
                    String val = input.getText().toString().trim();
                    if (inputListener != null) inputListener.onInput(val);
                    dialog.dismiss();
                });

                itemsContainer.addView(inputRow);
            }

            dialog.setContentView(view);

            // Full width, anchored to the bottom
            Window window = dialog.getWindow();
            // getWindow() can return null, so the full-width, bottom-gravity override is applied
            // only when a window exists.
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.gravity = Gravity.BOTTOM;
                window.setAttributes(layoutParams);
            }

            dialog.show();
            currentDialog = dialog;
            // Clearing on dismiss lets the next build() create a fresh sheet with new settings.
            dialog.setOnDismissListener((DialogInterface dialog1) -> currentDialog = null);
            return dialog;
        }
    }

}
