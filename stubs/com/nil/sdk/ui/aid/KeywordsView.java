// Stand-in for the maker's SDK keyword cloud (com.nil.sdk.ui.aid.KeywordsView): fed words fly in at spread-out places;
// a tap on a word goes to the view's click listener with the word's TextView.
package com.nil.sdk.ui.aid;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class KeywordsView extends FrameLayout {
    private final List<String> fed = new ArrayList<>();
    private final Random random = new Random();
    private long duration = 800;
    private OnClickListener wordListener;

    public KeywordsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        wordListener = l;
    }

    public void feedKeyword(String word) {
        fed.add(word);
    }

    /** Clears the words shown and fed. */
    public void rubKeywords() {
        removeAllViews();
        fed.clear();
    }

    /** Lays the fed words out, one a row, at random offsets, fading in. */
    public void go2Shwo(int animType) {
        if (getWidth() == 0) {
            post(() -> go2Shwo(animType));
            return;
        }
        int rows = Math.max(1, fed.size());
        int rowHeight = getHeight() / rows;
        for (int i = 0; i < fed.size(); i++) {
            TextView tv = new TextView(getContext());
            tv.setText(fed.get(i));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + random.nextInt(8));
            tv.setTextColor(Color.HSVToColor(new float[]{random.nextInt(360), 0.7f, 0.6f}));
            tv.setOnClickListener(v -> { if (wordListener != null) wordListener.onClick(v); });
            tv.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = random.nextInt(Math.max(1, getWidth() - tv.getMeasuredWidth()));
            lp.topMargin = i * rowHeight;
            addView(tv, lp);
            AlphaAnimation fade = new AlphaAnimation(0f, 1f);
            fade.setDuration(duration);
            tv.startAnimation(fade);
        }
        fed.clear();
    }
}
