/*
 * Hosts IndexFragment in a bare AppCompatActivity and reads its function list row by row after a
 * manual measure and layout. The shown helper turns the rows into strings, with group headers
 * prefixed by #. The tests compare those strings for the catalogue and for search, and tap uses
 * them to find the row to click. A free feature must start VideoEditActivityNew with its
 * parameters and update the recent row and use count. A VIP feature must show the guide dialog and
 * start nothing.
 */
package com.daltero.dratelor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daltero.dratelor.R;
import com.daltero.dratelor.activity.VideoEditActivityNew;
import com.daltero.vedit.bean.VideoEditParameterBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The edit tab's catalogue: groups, search, and a tap that opens the editor or meets the VIP lock. */
@RunWith(RobolectricTestRunner.class)
public class IndexFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppCompatActivity host;
    private RecyclerView functions;

    /**
     * Each call makes a new host and fragment, and commitNow attaches the fragment at once so its
     * view can be read on the next line.
     */
    private void open() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        IndexFragment fragment = new IndexFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        functions = fragment.getView().findViewById(R.id.rv_functions);
    }

    /** Group titles and feature titles as the list shows them, in order. */
    private List<String> shown() {
        // The looper runs first so work queued there reaches the list. The list is then laid out
        // 1080 pixels wide with unspecified height so its rows are not cut off at a screen height.
        shadowOf(Looper.getMainLooper()).idle();
        functions.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        functions.layout(0, 0, 1080, functions.getMeasuredHeight());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < functions.getChildCount(); i++) {
            View row = functions.getChildAt(i);
            TextView title = row.findViewById(R.id.a33);
            // A row with an a33 view is a feature and shows that view's text. A row without one is
            // a group header, read from a4m and prefixed with #.
            texts.add((title != null ? "" : "# ")
                    + (title != null ? title : (TextView) row.findViewById(R.id.a4m)).getText());
        }
        return texts;
    }

    private void tap(String title) {
        List<String> texts = shown();
        // indexOf gives -1 for a title that is not shown, and getChildAt(-1) returns null, so the
        // click fails with a NullPointerException rather than tapping a wrong row.
        functions.getChildAt(texts.indexOf(title)).performClick();
        // the card's press animation runs before the click is handed on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void listsThreeGroupsAndSearchNarrowsThem() {
        open();
        List<String> all = shown();
        // The 21 rows are the common header at 0 with five features, the advanced header at 6 with
        // nine, and the creative header at 16 with four: 1+5+1+9+1+4.
        assertEquals(21, all.size());
        assertEquals(List.of("# 常用工具", "视频剪切", "视频合并", "添加背景音乐", "视频压缩", "提取背景音乐", "# 进阶工具"),
                all.subList(0, 7));
        assertEquals("# 创意工坊", all.get(16));

        EditText search = host.findViewById(R.id.et_search);
        search.setText("gif");
        // titles match without regard to case; a description match counts too
        assertEquals(List.of("# 创意工坊", "视频转GIF", "GIF贴纸"), shown());
        search.setText("镜像");
        assertEquals(List.of("# 进阶工具", "水平翻转", "垂直翻转"), shown());
        search.setText("");
        assertEquals(all, shown());
    }

    @Test
    public void freeFeatureOpensTheEditorWithItsParameters() {
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_VIDEO", "android.permission.WRITE_EXTERNAL_STORAGE");
        open();
        tap("视频剪切");

        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoEditActivityNew.class.getName(), editor.getComponent().getClassName());
        VideoEditParameterBean bean = (VideoEditParameterBean) editor.getSerializableExtra("data");
        // Type 23 and the cut_duration title are the parameters expected for 视频剪切.
        assertEquals(23, bean.getType());
        assertEquals(R.string.cut_duration, bean.getTitle());
        assertEquals(true, bean.isOpenCutDuration());
        assertEquals(false, bean.isVIPFunction());
        // the use is counted: the recent row shows and the subtitle counts it
        assertEquals(View.VISIBLE, host.findViewById(R.id.recent_section).getVisibility());
        assertEquals("已使用编辑功能 1 次", ((TextView) host.findViewById(R.id.tv_subtitle)).getText().toString());
    }

    @Test
    public void vipFeatureMeetsTheVipGuideForAnUnpaidUser() {
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_VIDEO", "android.permission.WRITE_EXTERNAL_STORAGE");
        open();
        tap("模糊水印");

        Dialog guide = ShadowDialog.getLatestDialog();
        assertEquals("「模糊水印」是VIP功能",
                ((TextView) guide.findViewById(R.id.tv_vip_guide_title)).getText().toString());
        // Nothing is started: the VIP guide dialog is shown in place of the editor.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
