/*
 * Robolectric tests of theme switching. The first test picks a theme from the settings tab and
 * checks that the row and a hidden tab's tint change at once. It then destroys that activity and
 * builds a fresh one to check the theme was kept and applied to the bottom bar and the status bar.
 * The second test draws a recolored selector drawable into a small bitmap to check the state it
 * doesn't tint.
 */
package com.daltero.dratelor.fragment;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.daltero.dratelor.MainActivity;
import com.daltero.dratelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The theme picked on the "me" tab: the tabs told at once, the theme kept and applied when the main screen starts again. */
@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {

    /**
     * Reads the theme row's tv_value text; if the row is not in the view tree, the chained lookup
     * fails with a NullPointerException.
     */
    private static String themeRow(MainActivity main) {
        return ((TextView) main.findViewById(R.id.item_theme_setting).findViewById(R.id.tv_value)).getText().toString();
    }

    @Test
    public void chosenThemeIsKeptAndAppliedAfterARestart() {
        // Must come before setup, since setup opens tab 0, which binds the scan service.
        Ui.bindScanService();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // Tab 2 is shown first so that its views, including iv_multi_select checked below, exist
        // while hidden when the theme changes.
        first.get().selectTab(2);
        Ui.settle();
        first.get().selectTab(3);
        Ui.settle();
        first.get().findViewById(R.id.item_theme_setting).performClick();
        Ui.tapInDialog("宝石蓝");
        assertEquals("宝石蓝", themeRow(first.get()));
        // the works tab, hidden, is told too (a ThemeChangeListener)
        ImageView multiSelect = first.get().findViewById(R.id.iv_multi_select);
        assertEquals(0xFF1677FF, multiSelect.getImageTintList().getDefaultColor());
        // Takes the first activity through to destroy, so the second one can learn the theme only
        // from what was kept.
        first.pause().stop().destroy();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.selectTab(3);
        Ui.settle();
        assertEquals("宝石蓝", themeRow(again));
        BottomNavigationBar bar = again.findViewById(R.id.bottom_navigation_bar);
        assertEquals(0xFF1677FF, bar.getActiveColor());
        // The cast needs the decor view's TAG_STATUS_BAR child to have a plain ColorDrawable
        // background.
        ColorDrawable statusBar = (ColorDrawable) again.getWindow().getDecorView().findViewWithTag("TAG_STATUS_BAR").getBackground();
        assertEquals(0xFF1677FF, statusBar.getColor());
    }

    /**
     * Native graphics mode makes draw write real pixels into the bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRecoloredSelectorKeepsItsOwnColorInTheStateItDoesNotTint() {
        Drawable row = RuntimeEnvironment.getApplication().getDrawable(R.drawable.bg_cast_device);
        ThemeManager.recolorDrawable(row, 0xFF1677FF);
        Bitmap pixels = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        row.setBounds(0, 0, 4, 4);
        row.draw(new Canvas(pixels));
        // Pixel (1,1) lies inside the 4x4 bounds; in the drawable's default state it must stay
        // 0xFFFFFFFF, not the tint 0xFF1677FF.
        assertEquals(0xFFFFFFFF, pixels.getPixel(1, 1));
    }
}
