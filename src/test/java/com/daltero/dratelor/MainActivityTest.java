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

        // What each tap led to: the main screen with its four tabs after "同意", then each tab with its own page.
        String[] after = text.split("\ntap: ");
        assertEquals(6, after.length);
        assertTrue(after[1].contains("== screen 3: " + MainActivity.class.getName() + "\ntitle: 首页\n"));
        for (String tab : new String[]{"首页", "编辑", "作品", "我的"}) assertTrue(tab, after[1].contains("\n  " + tab + "\n"));
        assertTrue(after[2].startsWith("编辑\n== screen 4") && after[2].contains("title: 编辑\n  选择一个功能，开始编辑你的视频\n"));
        // no storage permission yet: the works tab asks for it
        assertTrue(after[3].startsWith("作品\n== screen 5") && after[3].contains("title: 作品\n  浏览和管理作品需要存储权限\n"));
        assertFalse(after[3].contains("选择一个功能，开始编辑你的视频"));
        assertTrue(after[4].startsWith("我的\n== screen 6") && after[4].contains("\n  服务与设置\n"));
        assertFalse(after[4].contains("浏览和管理作品需要存储权限"));
        assertTrue(after[5].startsWith("首页\n== screen 7") && after[5].contains("title: 首页\n"));
        assertFalse(after[5].contains("服务与设置"));
        for (int n = 3; n <= 7; n++) assertTrue(new File(screens, String.format("%02d-MainActivity.png", n)).length() > 0);
    }
}
