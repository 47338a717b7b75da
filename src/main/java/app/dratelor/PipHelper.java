/*
 * Puts an activity into picture-in-picture with a window shaped like the video and up to three
 * media buttons, then routes taps on those buttons back to the player. enterPip hides the
 * controller bars, blackens the window, builds the params from computeAspectRatio and
 * createAction, and asks the activity to enter; a 500 ms transitioning flag rejects repeat calls
 * in that time. Each button fires a broadcast carrying a control_type of 1, 2 or 3, which the
 * receiver from registerReceiver maps to the PipControl methods skipPrevious, togglePlayPause or
 * skipNext. The host must keep inPip current through setInPip, because updatePipActions does
 * nothing outside picture-in-picture, and release unregisters the receiver and drops the held
 * references.
 */
package app.dratelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.Rational;
import android.view.View;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 画中画工具类
 * 封装画中画进入、Action管理、广播接收等功能
 */
public class PipHelper {

    /**
     * Nothing in this class sets it except setInPip, so it is only as accurate as the host's
     * mode-change calls.
     */
    private boolean inPip = false;
    private boolean pipSupported = false;
    /**
     * Set by enterPip and cleared by a clearTransitioning callback posted 500 ms later on the
     * handler.
     */
    private boolean transitioning = false; // 防止快速切换画中画状态
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the helper must
     * be created on a thread that has one, normally the main thread.
     */
    private final Handler handler = new Handler();
    private java.lang.ref.WeakReference<Context> contextRef;
    private BroadcastReceiver receiver;

    /**
     * 画中画控制回调接口，用于 Action 按钮与外部组件交互
     */
    public interface PipControl {
        boolean isPlaying();
        boolean hasPrevious();
        boolean hasNext();
        void skipPrevious();
        void skipNext();
        void togglePlayPause();
        boolean isPlaylist();
    }

    /**
     * May be null; every use checks it, and with no control enterPip shows only the play/pause
     * button in its not-playing form.
     */
    private PipControl pipControl;
    /**
     * Held as Object because computeAspectRatio first looks up getInternalMediaPlayer by
     * reflection and then falls back to casting it to View.
     */
    private Object mediaView; // 用于计算宽高比
    private long lastActionTime = 0;

    /**
     * 创建 PipHelper
     * @param context 上下文（用于检查系统支持）
     */
    public PipHelper(Context context) {
        this.contextRef = new java.lang.ref.WeakReference<>(context);
        // Computed once: both API 26 or higher and the system picture-in-picture feature are
        // required, otherwise enterPip fails at once.
        this.pipSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /**
     * 设置画中画控制回调
     */
    public void setPipControl(PipControl pipControl) {
        this.pipControl = pipControl;
    }

    /** The player view whose video size gives the window's aspect ratio. */
    public void setMediaView(Object mediaView) {
        this.mediaView = mediaView;
    }

    /**
     * 检查当前是否在画中画模式
     */
    public boolean getInPip() {
        return inPip;
    }

    /** Set from the activity's picture-in-picture mode changes. */
    public void setInPip(boolean inPip) {
        this.inPip = inPip;
    }

    /**
     * 检查设备是否支持画中画
     */
    public boolean isPipSupported() {
        return pipSupported;
    }

    /**
     * 进入画中画模式
     *
     * @param activity 当前 Activity
     * @param showToast 是否显示提示
     * @param topBar 顶部栏视图（可能为 null）
     * @param bottomBar 底部栏视图（可能为 null）
     * @return 是否成功进入画中画
     */
    public boolean enterPip(Activity activity, boolean showToast,
                            View topBar, View bottomBar) {
        if (!pipSupported) {
            if (showToast) Toast.makeText(activity, "当前设备不支持画中画", Toast.LENGTH_SHORT).show();
            return false;
        }
        // 防止快速切换画中画状态
        if (transitioning) return false;
        // Example: a second enterPip 200 ms after the first returns false without touching the
        // bars or the window, and calls work again after 500 ms.
        transitioning = true;
        handler.postDelayed(this::clearTransitioning, 500);

        // 先隐藏控制器
        if (topBar != null) {
            try {
                // If the bar's class has no public setTopBottomVisible(boolean), the exception
                // skips the setVisibility call too and the top bar stays visible.
                Method setTopBottomVisible = topBar.getClass().getMethod("setTopBottomVisible", boolean.class);
                setTopBottomVisible.invoke(topBar, false);
                topBar.setVisibility(View.GONE);
            } catch (Exception e) {
                // ignore
            }
        }
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Passing null as overlay limits the change to the window, decor view and content
                // root.
                blackenBackground(activity, null);

                PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                // 计算原始宽高比并裁剪到画中画允许范围
                Rational ratio = computeAspectRatio();
                if (ratio != null) {
                    builder.setAspectRatio(ratio);
                }
                // 在画中画窗口内添加媒体控制按钮
                ArrayList<RemoteAction> actions = new ArrayList<>();
                // Buttons are added in the order previous, play/pause, next; the previous and next
                // buttons appear only for a playlist with a neighbour in that direction.
                if (pipControl != null && pipControl.isPlaylist() && pipControl.hasPrevious()) {
                    actions.add(createAction(activity, R.drawable.g4, "上一视频", "播放上一个视频", 1));
                }

                // 播放/暂停
                boolean playing = pipControl != null && pipControl.isPlaying();
                // The button shows the action a tap would take, so while playing it offers pause,
                // and the receiver's case 2 toggles whichever state is current.
                RemoteAction playPauseAction = createAction(activity,
                        playing ? R.drawable.g2 : R.drawable.g3,
                        playing ? "暂停" : "播放",
                        playing ? "暂停播放" : "继续播放",
                        2);
                actions.add(playPauseAction);

                if (pipControl != null && pipControl.isPlaylist() && pipControl.hasNext()) {
                    actions.add(createAction(activity, R.drawable.g1, "下一视频", "播放下一个视频", 3));
                }
                builder.setActions(actions);

                // A false result is treated like a disabled setting: the settings dialog is shown
                // only when showToast is set.
                boolean ok = activity.enterPictureInPictureMode(builder.build());
                if (!ok) {
                    if (showToast) showPipDialog(activity);
                    return false;
                }
                return true;
            } catch (IllegalStateException e) {
                // An IllegalStateException here is taken to mean the user switched
                // picture-in-picture off for this app, hence the dialog instead of a plain failure
                // toast.
                Log.w("PipHelper", "PiP disabled, prompting user to enable", e);
                if (showToast) showPipDialog(activity);
                return false;
            } catch (Exception e) {
                Log.e("PipHelper", "enterPipMode failed", e);
                if (showToast) Toast.makeText(activity, "进入画中画失败", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            if (showToast) Toast.makeText(activity, "当前系统版本不支持画中画", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void clearTransitioning() {
        transitioning = false;
    }

    /**
     * 创建画中画 Action（小窗口模式下的媒体控制按钮）
     */
    public RemoteAction createAction(Context context, int iconResourceId, String title, String contentDescription, int controlType) {
        Icon icon = Icon.createWithResource(context, iconResourceId);
        // This action string must match the IntentFilter and the check in registerReceiver, or
        // taps reach no handler.
        Intent intent = new Intent("com.android.video.PIP_ACTION");
        // Sent to this app only, so its PipActionReceiver gets it on every API level.
        intent.setPackage(context.getPackageName());
        intent.putExtra("control_type", controlType);
        // Using controlType as the request code keeps the three PendingIntents distinct; intents
        // equal except for extras would otherwise share one PendingIntent, and FLAG_UPDATE_CURRENT
        // would overwrite its control_type.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, controlType, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new RemoteAction(icon, title, contentDescription, pendingIntent);
    }

    /**
     * 根据视频原始宽高比计算画中画窗口宽高比，并裁剪到系统允许范围
     */
    public Rational computeAspectRatio() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mediaView != null) {
            Rational ratio = null;
            try {
                // 尝试通过反射获取 IMediaPlayer 的实际宽高
                Method m = mediaView.getClass().getMethod("getInternalMediaPlayer");
                // The player's decoded video size is preferred over the view size because the view
                // may be letterboxed or not yet laid out.
                IMediaPlayer mp = (IMediaPlayer) m.invoke(mediaView);
                if (mp != null) {
                    int w = mp.getVideoWidth();
                    int h = mp.getVideoHeight();
                    if (w > 0 && h > 0) {
                        ratio = new Rational(w, h);
                    }
                }
            } catch (Exception ignore) {}

            if (ratio == null) {
                try {
                    // A mediaView that is not a View throws ClassCastException here, which is
                    // swallowed and leads to the 16:9 default.
                    int w = ((View) mediaView).getWidth();
                    int h = ((View) mediaView).getHeight();
                    if (w > 0 && h > 0) {
                        ratio = new Rational(w, h);
                    }
                } catch (Exception ignore) {}
            }
            if (ratio == null) {
                ratio = new Rational(16, 9);
            }
            // The ratio is clamped to the range the code accepts: 100/239 is about 0.41841,
            // matching min. Example: 1080x2400 gives 0.45, kept; 720x1920 gives 0.375, below min,
            // so 100/239; 3840x1080 gives 3.56, above max, so 239/100.
            float r = (float) ratio.getNumerator() / ratio.getDenominator();
            float min = 0.41841f;
            float max = 2.39f;
            if (r < min) {
                ratio = new Rational(100, 239);
            } else if (r > max) {
                ratio = new Rational(239, 100);
            }
            return ratio;
        }
        return null;
    }

    /**
     * 将进入画中画时的背景及圆角装饰去除，确保画中画区域为纯黑且无圆角
     */
    public void blackenBackground(Activity activity, View overlay) {
        if (activity == null) return;
        // Window background, decor and content root are all painted black and lose their outlines,
        // so no rounded-corner clipping or lighter colour shows around the video.
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        View decor = activity.getWindow().getDecorView();
        decor.setBackgroundColor(Color.BLACK);
        decor.setOutlineProvider(null);
        decor.setClipToOutline(false);
        decor.setElevation(0f);
        View root = decor.findViewById(android.R.id.content);
        if (root != null) {
            root.setBackgroundColor(Color.BLACK);
            root.setOutlineProvider(null);
            root.setClipToOutline(false);
        }
        if (overlay != null) {
            overlay.setOutlineProvider(null);
            overlay.setClipToOutline(false);
            overlay.setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * 获取广播接收器
     */
    public BroadcastReceiver getReceiver() {
        return receiver;
    }

    /**
     * 注册画中画广播接收器
     * @param context 上下文
     */
    public void registerReceiver(Context context) {
        // Repeat calls while a receiver exists do nothing, so it is registered at most once until
        // unregisterReceiver clears it.
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!"com.android.video.PIP_ACTION".equals(intent.getAction())) return;
                // A missing extra reads as 0, which matches no case and is ignored.
                int type = intent.getIntExtra("control_type", 0);
                switch (type) {
                    case 1:
                        if (pipControl != null) pipControl.skipPrevious();
                        break;
                    case 2:
                        if (pipControl != null) pipControl.togglePlayPause();
                        break;
                    case 3:
                        if (pipControl != null) pipControl.skipNext();
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.android.video.PIP_ACTION");
        // On API 33 and up the three-argument form with RECEIVER_EXPORTED is tried first, with the
        // two-argument form as a fallback if that throws.
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } catch (Exception e) {
                context.registerReceiver(receiver, filter);
            }
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * 注销画中画广播接收器
     */
    public void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                // Errors such as the receiver not being registered on this context are swallowed,
                // and the field is still cleared so a later registerReceiver builds a new one.
                context.unregisterReceiver(receiver);
            } catch (Exception ignore) {
            }
            receiver = null;
        }
    }

    /**
     * 刷新画中画 Actions（当播放状态改变时调用）
     */
    public void refreshPipActions(Activity activity) {
        // Reads the playing state from pipControl; callers that already know it can call
        // updatePipActions directly.
        boolean playing = pipControl != null && pipControl.isPlaying();
        updatePipActions(activity, playing);
    }

    public void updatePipActions(Activity activity, boolean playing) {
        // Returns before any work unless setInPip(true) has been called, so actions are only
        // rebuilt while the window is showing.
        if (!inPip) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            PictureInPictureParams.Builder b = new PictureInPictureParams.Builder();
            ArrayList<RemoteAction> actions = new ArrayList<>();
            if (pipControl != null && pipControl.isPlaylist() && pipControl.hasPrevious()) {
                actions.add(createAction(activity, R.drawable.g4, "上一视频", "播放上一个视频", 1));
            }
            // The same previous, play/pause, next order as enterPip, so the buttons keep their
            // positions when refreshed.
            actions.add(createAction(activity,
                    playing ? R.drawable.g2 : R.drawable.g3,
                    playing ? "暂停" : "播放",
                    playing ? "暂停播放" : "继续播放",
                    2));
            if (pipControl != null && pipControl.isPlaylist() && pipControl.hasNext()) {
                actions.add(createAction(activity, R.drawable.g1, "下一视频", "播放下一个视频", 3));
            }
            b.setActions(actions);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    // On API 31 and up seamless resize and auto-enter are switched off through
                    // reflection; if either lookup or call fails, the rest of the params are still
                    // applied.
                    b.getClass().getMethod("setSeamlessResizeEnabled", boolean.class).invoke(b, false);
                    b.getClass().getMethod("setAutoEnterEnabled", boolean.class).invoke(b, false);
                } catch (Exception ignore) {
                }
            }
            activity.setPictureInPictureParams(b.build());
        } catch (Exception e) {
            Log.e("PipHelper", "updatePipActions failed", e);
        }
    }

    /**
     * 显示画中画设置提示对话框
     */
    public void showPipDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("画中画未开启")
                .setMessage("请在系统设置中为本应用开启画中画权限")
                .setPositiveButton("去设置", (d, w) -> openPipSettings(activity, d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The picture-in-picture settings page is tried first; if starting it throws, the app's
     * details page in system settings is opened instead.
     */
    private static void openPipSettings(Activity activity, DialogInterface d, int w) {
        try {
            Intent intent = new Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS");
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        }
    }

    /**
     * 清理资源
     */
    public void release(Context context) {
        // Unregisters before clearing references, and removing all handler callbacks cancels a
        // pending clearTransitioning.
        unregisterReceiver(context);
        handler.removeCallbacksAndMessages(null);
        contextRef = null;
        pipControl = null;
        mediaView = null;
    }
}
