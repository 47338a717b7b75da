package com.daltero.dratelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start command (not a test): does the host's part under Robolectric. It starts the launcher named in the
 * manifest, follows each screen the app starts, taps a view or dialog button whose text is one of -Dtap
 * (comma-separated, each used once) when it shows, and for each screen prints its class, title and visible texts
 * and writes a PNG under -Dscreens (default target/screens), drawn after a second of its animations. With
 * -Drenderer=true it first starts the stand-in DLNA renderer (stubs/dlna) for the player's cast button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("renderer")) {
            System.out.println("stand-in DLNA renderer on SSDP port " + dlna.StandInRenderer.startHere().getSsdpPort());
        }
        List<String> taps = new ArrayList<>();
        for (String t : System.getProperty("tap", "").split(",")) if (!t.trim().isEmpty()) taps.add(t.trim());
        File dir = new File(System.getProperty("screens", "target/screens"));
        dir.mkdirs();

        // As on a device, the data partition reports its size: here, the size of this machine's disk.
        File disk = new File(".").getAbsoluteFile();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks(disk.getTotalSpace()),
                blocks(disk.getFreeSpace()), blocks(disk.getUsableSpace()));
        android.app.Application app = RuntimeEnvironment.getApplication();
        // As on a device, binding one of the app's own services hands over that service's binder.
        for (android.content.pm.ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_SERVICES).services) {
            Class<? extends android.app.Service> cls = Class.forName(info.name).asSubclass(android.app.Service.class);
            shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, cls),
                    Robolectric.buildService(cls).create().get().onBind(null));
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> current = null;
        int n = 0;
        while (intent != null) {
            Class<? extends Activity> cls = screenClass(intent);
            if (cls == null) {
                System.out.println("started " + intent.getComponent().getClassName() + ", which is not in the build: stop");
                return;
            }
            if (current != null) current.pause();
            ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent).setup();
            if (current != null) {
                current.stop();
                if (current.get().isFinishing()) current.destroy();
            }
            current = next;
            Activity activity = current.get();
            settle();
            intent = null;
            while (intent == null) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && !dialog.isShowing()) dialog = null;
                show(++n, activity, dialog, dir);
                intent = shadowOf(activity).getNextStartedActivity();
                if (intent != null) break;
                View tapped = tap(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), taps);
                if (tapped == null) {
                    System.out.println("stopped at " + activity.getClass().getName()
                            + (activity.isFinishing() ? " (finishing)" : ""));
                    return;
                }
                settle();
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Lets posted and delayed work on the main thread, and short background work, finish. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Taps a shown view whose text is the first of the taps that shows, and uses that tap up. */
    private static View tap(View root, List<String> taps) {
        List<TextView> views = new ArrayList<>();
        texts(root, views);
        for (String t : taps) {
            for (TextView v : views) {
                if (v.getText().toString().trim().equals(t)) {
                    taps.remove(t);
                    System.out.println("tap: " + t);
                    // A tap on a text lands on the first view around it that takes clicks (a bar's tab, a row).
                    View target = v;
                    while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
                    target.performClick();
                    return v;
                }
            }
        }
        return null;
    }

    private static void texts(View v, List<TextView> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }

    /** Prints the screen and writes it, with its dialog over it, as a PNG. */
    private static void show(int n, Activity activity, Dialog dialog, File dir) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The first frame starts the screen's animations (a list's fade-in); a second later the next shows their end.
        draw(decor, dialog, bitmap, canvas);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        draw(decor, dialog, bitmap, canvas);

        System.out.println("== screen " + n + ": " + activity.getClass().getName());
        System.out.println("title: " + activity.getTitle());
        List<TextView> views = new ArrayList<>();
        texts(decor, views);
        if (dialog != null) {
            views.add(null);
            texts(dialog.getWindow().getDecorView(), views);
        }
        for (TextView v : views) System.out.println(v == null ? "dialog:" : "  " + v.getText());
        File png = new File(dir, String.format("%02d-%s%s.png", n, activity.getClass().getSimpleName(),
                dialog != null ? "-dialog" : ""));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getPath() + " " + Arrays.toString(new int[]{bitmap.getWidth(), bitmap.getHeight()}));
    }

    /** Draws a frame of the screen with its dialog over it, at the clock's time, as the system sets it for view animations. */
    private static void draw(View decor, Dialog dialog, Bitmap bitmap, Canvas canvas) {
        bitmap.eraseColor(Color.TRANSPARENT);
        frame(decor, canvas);
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.save();
            canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
            frame(d, canvas);
            canvas.restore();
        }
    }

    private static void frame(View window, Canvas canvas) {
        ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        window.draw(canvas);
    }
}
