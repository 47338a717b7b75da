package com.android.video.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltero.dratelor.R;
import com.daltero.dratelor.activity.LocalVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The keyword cloud and search box: a keyword goes to the search screen or to the finder of other apps' videos. */
@RunWith(RobolectricTestRunner.class)
public class VideoSearchTipActivityTest {
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    static VideoSearchTipActivity open() {
        VideoSearchTipActivity activity = Robolectric.buildActivity(VideoSearchTipActivity.class).setup().get();
        return activity;
    }

    static Intent typed(VideoSearchTipActivity activity, String text) {
        ((TextView) activity.findViewById(R.id.etKeyword)).setText(text);
        activity.findViewById(R.id.btnSearch).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The word of the cloud with this text, once the loader has fed and shown the words. */
    static TextView word(VideoSearchTipActivity activity, String text) throws Exception {
        ViewGroup cloud = activity.findViewById(R.id.word);
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < cloud.getChildCount(); i++) {
                View child = cloud.getChildAt(i);
                if (text.equals(((TextView) child).getText().toString())) return (TextView) child;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no word " + text + " in the cloud");
    }

    @Test
    public void typedAndTappedKeywordsReachTheirScreens() throws Exception {
        VideoSearchTipActivity activity = open();
        assertEquals("小视频搜索", activity.getTitle().toString());

        // A known word becomes its path pattern; other text is searched as typed.
        Intent search = typed(activity, "微信");
        assertEquals(VideoSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("weixin", search.getStringExtra("keyword"));
        assertEquals("微信", search.getStringExtra("title"));
        assertEquals("旅行", typed(activity, "旅行").getStringExtra("keyword"));

        // An app's short videos open the finder on that app's folders.
        word(activity, "抖音小视频").performClick();
        Intent finder = app.getNextStartedActivity();
        assertEquals(LocalVideoActivity.class.getName(), finder.getComponent().getClassName());
        assertTrue(finder.getStringExtra("path").startsWith("/Android/data/com.ss.android.ugc.aweme/cache/cache,"));
        assertNull(finder.getStringExtra("suffix"));
        assertEquals("抖音小视频", finder.getStringExtra("title"));
        word(activity, "QQ小视频").performClick();
        assertEquals("mp4", app.getNextStartedActivity().getStringExtra("suffix"));

        // No text: a toast, no search.
        assertNull(typed(activity, ""));
        assertEquals("关键字不能为空", ShadowToast.getTextOfLatestToast());
    }
}
