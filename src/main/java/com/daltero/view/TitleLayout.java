/*
 * Builds a title bar by inflating a fixed layout with a back icon, a placeholder click area, a
 * title, left and right texts and an optional right icon, then adding it as a child of this
 * RelativeLayout. XML attributes set the bar colour, the three texts with their bold flags, and
 * both icons at construction. The public setters later change the texts and the right icon, and
 * set the right text's click listener. A click on the placeholder view calls the host Activity's
 * onBackPressed.
 */
package com.daltero.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltero.dratelor.R;

public class TitleLayout extends RelativeLayout {

    private View rootView;
    private View placeholderView;
    private ImageView backButton;
    private ImageView moreButton;
    private TextView titleText;
    private TextView leftText;
    private TextView rightText;

    public TitleLayout(Context context) {
        this(context, null);
    }

    public TitleLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleLayout);
        initView(context, typedArray);
        typedArray.recycle();
    }

    private void initView(Context context, TypedArray typedArray) {
        // Styleable indices used here: 0 is the bar colour, 1 the back icon, 2 and 3 the left text
        // and its bold flag, 4 the more icon, 5 and 6 the right text and bold, 7 and 8 the title
        // and bold. The colour falls back to editTitleBarBG and the back icon to ic_back.
        int primaryColor = typedArray.getColor(0, getResources().getColor(R.color.editTitleBarBG));
        String title = typedArray.getString(7);
        boolean titleBold = typedArray.getBoolean(8, false);
        String titleLeft = typedArray.getString(2);
        boolean titleLeftBold = typedArray.getBoolean(3, false);
        String titleRight = typedArray.getString(5);
        boolean titleRightBold = typedArray.getBoolean(6, false);
        int backIcon = typedArray.getResourceId(1, R.drawable.ic_back);
        // A value of 0 means no icon was given, and the iv_more view then keeps whatever the
        // inflated layout sets.
        int moreIcon = typedArray.getResourceId(4, 0);

        // The layout is inflated without a parent, so its root's own size attributes are not used.
        // The params passed to addView below give it full width and content height instead.
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_title, null, false);
        placeholderView = rootView.findViewById(R.id.view_placeholder);
        backButton = (ImageView) rootView.findViewById(R.id.iv_back);
        moreButton = (ImageView) rootView.findViewById(R.id.iv_more);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        leftText = (TextView) rootView.findViewById(R.id.tv_title_left);
        rightText = (TextView) rootView.findViewById(R.id.tv_title_right);

        rootView.setBackgroundColor(primaryColor);

        // An empty or missing attribute skips setText, so the layout's own default text stays. The
        // bold flags can only add bold, never remove it.
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }

        if (titleBold) {
            titleText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

        if (!TextUtils.isEmpty(titleLeft)) {
            leftText.setText(titleLeft);
        }

        if (titleLeftBold) {
            leftText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

        if (!TextUtils.isEmpty(titleRight)) {
            rightText.setText(titleRight);
        }


        if (titleRightBold) {
            rightText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

        backButton.setImageResource(backIcon);

        if (moreIcon != 0) {
            moreButton.setImageResource(moreIcon);
        }

        // Clicks are handled on the placeholder view, not on backButton itself.
        placeholderView.setOnClickListener((View view) -> {
            goBack(context, view);
        });

        addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static void goBack(Context context, View view) {

        // When the context is not an Activity, for example a wrapper context, the click does
        // nothing.
        if (context instanceof Activity) {
            ((Activity) context).onBackPressed();
        }
    }

    public void setTitle(String title) {
        if (null != titleText) {
            // Both null and empty become an empty string and clear the text, unlike the XML path,
            // which keeps the default.
            titleText.setText(TextUtils.isEmpty(title) ? "" : title);
        }
    }

    public void setTitleLeft(String titleLeft) {
        if (null != leftText) {
            leftText.setText(TextUtils.isEmpty(titleLeft) ? "" : titleLeft);
        }
    }

    public void setTitleRight(String titleRight) {
        if (null != rightText) {
            rightText.setText(TextUtils.isEmpty(titleRight) ? "" : titleRight);
        }
    }


    public void setImageRight(int resourceId) {
        if (null != moreButton) {
            moreButton.setImageResource(resourceId);
        }
    }

    /**
     * Only the right text gets this listener. The more icon is given no click handling here.
     */
    public void setRightClick(OnClickListener onClick) {
        if (null != rightText) {
            rightText.setOnClickListener(onClick);
        }
    } 
}
