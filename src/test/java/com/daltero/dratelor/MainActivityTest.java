package com.daltero.dratelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

/** The main screen as the start command reaches it: past the privacy dialog, then each of the four tabs tapped. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startCommandShowsTheMainScreenAndEachTabWhenTapped() throws Exception {
        File screens = folder.newFolder("screens");
        System.setProperty("tap", "同意,编辑,作品,我的,首页");
        System.setProperty("screens", screens.getPath());
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(log, true, "UTF-8"));
        try {
            new Start().start();
        } finally {
            System.setOut(out);
            System.clearProperty("tap");
            System.clearProperty("screens");
        }
        String text = log.toString("UTF-8");
        System.out.print(text);

        // The screens printed after each tap: the main screen first, then one per tapped tab.
        String[] parts = text.split("\ntap: ");
        String main = parts[1].substring(parts[1].indexOf("== screen"));
        assertTrue(main.startsWith("== screen 4: " + MainActivity.class.getName()));
        for (String tab : new String[]{"首页", "编辑", "作品", "我的"}) assertTrue(tab, main.contains("\n  " + tab + "\n"));
        assertTrue(main.contains("\n  首页\n"));

        assertTrue(parts[2].startsWith("编辑") && parts[2].contains("\n  视频编辑\n"));
        assertTrue(parts[3].startsWith("作品") && parts[3].contains("\n  0个作品\n"));
        assertFalse(parts[3].contains("视频编辑"));
        assertTrue(parts[4].startsWith("我的") && parts[4].contains("\n  服务与设置\n"));
        assertFalse(parts[4].contains("0个作品"));
        assertTrue(parts[5].startsWith("首页") && !parts[5].contains("服务与设置"));
        for (int n = 4; n <= 8; n++) assertTrue(new File(screens, String.format("%02d-MainActivity.png", n)).length() > 0);
        assertEquals(6, parts.length);
    }
}
