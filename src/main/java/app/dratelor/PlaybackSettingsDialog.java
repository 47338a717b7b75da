/*
 * Shows a bottom-sheet panel of playback settings under four collapsible section headers, with
 * switch rows, tap-to-act rows and rows that open an inline list of choices directly beneath them.
 * The host pushes current values through the setters and then calls showSettingsDialog, which
 * builds every row from those fields, from PlayerSettings and from the cache directory on disk.
 * Each choice writes back into a field or into PlayerSettings, updates its row's value text and
 * reports to PlaybackListener. Only one inline list is open at a time, tracked by expandedPos and
 * expandedLayout, and collapsed sections are remembered by group number in expandedGroups. A sleep
 * timer built on CountDownTimer outlives the sheet, while a main-thread Handler refreshes its
 * label once a second only while the sheet is showing.
 */
package app.dratelor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.video.PlayerSettings;
import com.android.video.VideoPlayActivity;
import com.daltero.dratelor.fragment.ThemeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PlaybackSettingsDialog {

    // ====== 列表配置数据 ======
    public static final String[] PLAYER_NAMES = {"智能", "IjkPlayer", "MediaPlayer"};
    /**
     * The listener receives the index into this array through onAspectChanged, not the name, so
     * reordering entries changes what the host applies.
     */
    public static final String[] ASPECT_NAMES = {"默认", "16:9", "4:3", "填满", "拉伸"};
    /**
     * Parallel to TIMEOUT_LABELS and indexed by timerIndex. An entry of 0 turns the timer off, and
     * -1 plays to the end of the current item with no countdown; for example index 3 gives 30 * 60
     * * 1000 = 1,800,000 ms.
     */
    public static final long[] TIMEOUT_MS = {0, 10 * 60 * 1000L, 20 * 60 * 1000L, 30 * 60 * 1000L,
            45 * 60 * 1000L, 60 * 60 * 1000L, -1L}; // -1 = 播完当前
    /**
     * Must keep the same length and order as TIMEOUT_MS, because populateTimerOptions loops over
     * these labels and reads TIMEOUT_MS at the same index.
     */
    public static final String[] TIMEOUT_LABELS = {"关闭", "10分钟", "20分钟", "30分钟",
            "45分钟", "60分钟", "播完当前"};
    /**
     * Shown as the second line under the decode row and under each player option; both lookups
     * check the index against this array's length first.
     */
    private static final String[] DECODE_HINTS = {"自动匹配IjkPlayer或MediaPlayer", "兼容格式多", "系统原生解码"};
    /**
     * Offsets in seconds; populateSeekOffsets multiplies by 1000 and casts to long, so -1.5f
     * becomes -1500 ms.
     */
    private static final float[] SEEK_OFFSETS =
            {-5f, -4f, -3f, -2f, -1.5f, -1f, -0.5f, 0f, 0.5f, 1f, 1.5f, 2f, 3f, 4f, 5f};
    /**
     * Index 2 is 1.0x, which is both the default of speedIndex and the fallback of indexOfSpeed.
     */
    public static final float[] SPEEDS = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f, 3.0f};

    // 外部传入状态
    private int playerIndex = 0;
    /**
     * These selections are read only while rows are built and are rewritten by option handlers, so
     * the host must set them before showSettingsDialog; changing them later does not redraw an
     * open sheet.
     */
    private int aspectIndex = 0;
    private boolean audioOnly = false;
    /**
     * Index into SPEEDS; an out-of-range value makes addAdjustSection throw when it builds the
     * speed row.
     */
    private int speedIndex = 2;
    private boolean autoPlay = true;
    private boolean backgroundPlay = false;
    private boolean keepScreenOn = true;
    private boolean jpegFormat = true;

    // 定时关闭
    private int timerIndex = 0;
    /**
     * The running countdown, or null when the timer is off, set to play-to-end, or finished. It is
     * not cancelled on dismissal, so it keeps running after the sheet closes.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * Milliseconds left as of the last tick: -1 for play-to-end, and 0 when off or finished.
     */
    private long remainingMs = 0;
    /**
     * Created fresh by each startCountdownUpdates and set back to null by stopCountdownUpdates.
     */
    private Handler handler;
    private Runnable updateRunnable;
    /**
     * Makes the 30-second warning toast appear at most once per countdown; startTimer and onFinish
     * reset it.
     */
    private boolean warnShown = false;

    // 字幕偏移（毫秒）
    private long seekOffsetMs = 0; // 0 表示 0s

    private final Context context;
    /**
     * Display scale factor used for every dp-to-pixel conversion; for example 44 dp of padding at
     * density 3.0 is 132 px.
     */
    private final float density;

    // 展开状态
    private int expandedPos = -1;
    /**
     * The single open inline list. Child 0 is always its divider and the rest are option items;
     * null when no list is open.
     */
    private LinearLayout expandedLayout = null;
    private View expandedAnchor = null;
    /**
     * Group number of the most recently added section header. It starts at -1, so the first header
     * gets 0, and each row is tagged with the value current when it is added.
     */
    private int itemCounter = -1;
    /**
     * Holds the group numbers of sections that are currently collapsed: toggleSection adds a
     * number when it collapses a section and removes it when it reopens one.
     */
    private final Set<Integer> expandedGroups = new HashSet<>();
    /**
     * Container that holds all headers, rows and the inline list; toggleSection scans its direct
     * children for a group's rows.
     */
    private LinearLayout rootLayout = null;

    // 定时关闭行的 label（用于刷新倒计时文本）
    private TextView timerLabel = null;

    /**
     * Callbacks to the host. Most option and switch handlers report their specific change and then
     * call onSettingsChanged. Values kept in PlayerSettings, such as cache limits and back-key
     * mode, get only onSettingsChanged, and onTimerChanged receives 0, -1 or a duration in ms.
     */
    public interface PlaybackListener {
        void onSpeedChanged(float speed);
        void onAspectChanged(int index);
        void onSeekChanged(long offsetMs);
        void onAutoPlayChanged(boolean enabled);
        void onBackgroundPlayChanged(boolean enabled);
        void onKeepScreenOnChanged(boolean enabled);
        void onPlayerChanged(int index);
        void onTimerChanged(long timer);
        void onEqualizerChanged(String preset);
        void onJpegChanged(boolean enabled);
        void onAudioOnlyChanged(boolean enabled);
        void onCastClicked();
        void onPictureInPictureClicked();
        void onCloseRequested();
        void onSettingsChanged();
    }

    /**
     * The sheet currently shown. It is cleared on dismissal, which is what ends the per-second
     * label refresh chain.
     */
    private BottomSheetDialog dialog = null;

    /**
     * Supplies the current play mode on demand; it is read when the row is built and again after
     * the play-mode row is tapped.
     */
    public interface PlayModeProvider {
        VideoPlayActivity.PlayMode getCurrentPlayMode();
    }

    private PlayModeProvider playModeProvider;
    private final PlaybackListener listener;
    private final PlayerSettings settings;
    /**
     * Chooses the cast row's text and colour at build time only.
     */
    private boolean castConnected = false;
    private boolean showPlayMode = false;
    /**
     * Kept so refreshPlayModeIcon can reach the row; it stays null when showPlayMode is false, and
     * is cleared on dismissal.
     */
    private View playModeItemView = null;
    private View timerItemView = null;

    /**
     * The density is read once here, so all dp sizes use the display metrics at construction time.
     */
    public PlaybackSettingsDialog(Context context,
                                  PlaybackListener listener, PlayerSettings settings) {
        this.context = context;
        this.listener = listener;
        this.settings = settings;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public void setPlayerIndex(int i) { this.playerIndex = i; }
    public void setAspectIndex(int i) { this.aspectIndex = i; }
    public void setAudioOnly(boolean v) { this.audioOnly = v; }
    public void setSpeedIndex(int i) { this.speedIndex = i; }
    public void setAutoPlay(boolean v) { this.autoPlay = v; }
    public void setBackgroundPlay(boolean v) { this.backgroundPlay = v; }
    public void setKeepScreenOn(boolean v) { this.keepScreenOn = v; }
    public void setJpegFormat(boolean v) { this.jpegFormat = v; }
    public void setShowPlayMode(boolean v) { this.showPlayMode = v; }
    public void setCastConnected(boolean v) { this.castConnected = v; }
    public void setSeekOffset(long ms) { this.seekOffsetMs = ms; }

    /**
     * Hands in a countdown and its remaining time so the timer row can show them, and so
     * startCountdownUpdates has a running timer to refresh.
     */
    public void setTimer(CountDownTimer timer, long remaining) {
        this.countDownTimer = timer;
        this.remainingMs = remaining;
    }

    /**
     * Together with getRemainingMs, lets the host carry a running timer over to a later sheet
     * through setTimer.
     */
    public CountDownTimer getTimer() { return countDownTimer; }
    public long getRemainingMs() { return remainingMs; }

    /** 显示播放设置 BottomSheet */
    public BottomSheetDialog showSettingsDialog() {
        // 重置状态
        expandedPos = -1;
        // Per-build state is reset because the same instance can be shown again. Restarting
        // itemCounter at -1 gives the four headers group numbers 0 to 3 again, which matches the
        // cleared expandedGroups.
        expandedLayout = null;
        expandedAnchor = null;
        itemCounter = -1;
        expandedGroups.clear();
        timerLabel = null;

        // Stored in the field so the refresh runnable can test isShowing and stop when the sheet
        // is gone.
        BottomSheetDialog sheet = new BottomSheetDialog(context, R.style.PlaylistBottomSheetDialog);
        dialog = sheet;
        View view = View.inflate(context, R.layout.az, null);
        sheet.setContentView(view);
        sheet.setCancelable(true);

        // 行入场动画序号（四组共用）
        int[] rowCounters = {0};
        // A one-element array shared by all four section builders, so each new row's entrance
        // delay continues from the previous section instead of restarting at 0. The order of these
        // four calls also fixes the group numbers 0 to 3.
        rootLayout = view.findViewById(R.id.r_);
        addPlaybackSection(rootLayout, rowCounters);
        addFunctionSection(rootLayout, rowCounters);
        addAdjustSection(rootLayout, rowCounters);
        addOtherSection(rootLayout, rowCounters);

        // 点击关闭
        view.findViewById(R.id.ov).setOnClickListener(v -> sheet.dismiss());

        // Dismissal clears view references and stops label updates but leaves countDownTimer
        // running.
        sheet.setOnDismissListener(d -> onDialogDismissed());

        // 开始定时器 UI 更新
        startCountdownUpdates();

        // Despite its name, this call shows the sheet and then sizes it, so it has to come after
        // the content view is set and every row is added.
        dismissDialog(sheet);

        return sheet;
    }

    /**
     * Setting dialog to null also makes an already-queued refresh runnable return without
     * rescheduling.
     */
    private void onDialogDismissed() {
        // 清理展开视图引用
        expandedPos = -1;
        expandedLayout = null;
        expandedAnchor = null;
        timerLabel = null;
        dialog = null;
        playModeItemView = null;
        timerItemView = null;
        stopCountdownUpdates();
    }

    /**
     * Returns early when no countdown is running, which covers off and play-to-end. Calling stop
     * first keeps a second call from leaving two runnables posting. The runnable only reads
     * remainingMs, which onTick updates, so the label can lag by up to one second; 125,000 ms left
     * shows "2分5秒".
     */
    private void startCountdownUpdates() {
        if (countDownTimer == null || remainingMs <= 0) return;
        stopCountdownUpdates();
        handler = new Handler(Looper.getMainLooper());
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                // 检查对话框是否仍在显示，防止泄漏
                if (dialog == null || !dialog.isShowing()) {
                    return;
                }
                if (timerLabel != null && remainingMs > 0) {
                    timerLabel.setText(formatRemaining(remainingMs));
                }
                // Rescheduling stops once onFinish clears countDownTimer or remainingMs reaches 0,
                // which ends the chain.
                if (countDownTimer != null && remainingMs > 0) {
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.postDelayed(updateRunnable, 1000);
    }

    /**
     * Safe to call when nothing was started; removing pending callbacks stops a runnable that has
     * been posted but has not yet run.
     */
    private void stopCountdownUpdates() {
        if (handler != null && updateRunnable != null) {
            handler.removeCallbacks(updateRunnable);
        }
        handler = null;
        updateRunnable = null;
    }

    /**
     * Built first, so its header gets group number 0.
     */
    private void addPlaybackSection(LinearLayout parentRoot, final int[] rowCounters) {
        addSectionHeader(parentRoot, "播放控制");

        // 播放模式
        if (showPlayMode) {
            // Tapping asks the host to close through onCloseRequested, then reloads the icon and
            // text from the provider, so a mode the host changed shows up immediately.
            playModeItemView = addItemRow(parentRoot, getPlayModeIconRes(),
                    "播放模式", getPlayModeText(), true, null, rowCounters,
                    v -> {
                        if (listener != null) {
                            listener.onCloseRequested();
                        }
                        refreshPlayModeIcon();
                    });
        }

        // 定时关闭
        timerItemView = addItemRow(parentRoot, R.drawable.hb,
                "定时关闭", getTimerLabelText(), true, null, rowCounters,
                null);
        // Captured so the countdown runnable and refreshTimerLabel can rewrite this row's value.
        // The click listener is attached afterwards because it refers to timerItemView, and 5 is
        // this row's position key for expandRow.
        timerLabel = timerItemView.findViewById(R.id.a4u);
        timerItemView.setOnClickListener(v ->
                expandRow(parentRoot, 5, timerItemView, () -> {
                    // 定时器的展开填充逻辑：填充预设时间选项
                    expandTimerOptions();
                }));

        // 连续播放
        addSwitchRow(parentRoot, R.drawable.ek, "连续播放", autoPlay, (cb, checked) -> {
            // Switch handlers run on every change, including one made by tapping anywhere on the
            // row, since addSwitchRow forwards row clicks to toggle.
            autoPlay = checked;
            if (listener != null) listener.onAutoPlayChanged(autoPlay);
            listener.onSettingsChanged();
        }, rowCounters);
    }

    /**
     * Reads the row from the timerItemView field rather than from a parameter, so it works only
     * after addPlaybackSection has set that field.
     */
    private void expandTimerOptions() {
        populateTimerOptions(timerItemView);
    }


    /**
     * Built second, so its header gets group number 1.
     */
    private void addFunctionSection(LinearLayout parentRoot, final int[] rowCounters) {
        addSectionHeader(parentRoot, "功能设置");

        addSwitchRow(parentRoot, R.drawable.ga, "仅音频", audioOnly, (cb, checked) -> {
            audioOnly = checked;
            if (listener != null) listener.onAudioOnlyChanged(audioOnly);
            listener.onSettingsChanged();
        }, rowCounters);

        addSwitchRow(parentRoot, R.drawable.gw, "后台播放", backgroundPlay, (cb, checked) -> {
            backgroundPlay = checked;
            if (listener != null) listener.onBackgroundPlayChanged(backgroundPlay);
            listener.onSettingsChanged();
        }, rowCounters);

        // 视频缓存开关
        boolean cacheOn = settings != null && settings.isCacheEnabled();
        // The cache switch writes straight into PlayerSettings; there is no dedicated listener
        // method for it, only onSettingsChanged.
        addSwitchRow(parentRoot, R.drawable.gf, "视频缓存", cacheOn,
                (cb, checked) -> {
                    if (settings != null) settings.setCacheEnabled(checked);
                    listener.onSettingsChanged();
                }, rowCounters);

        // 缓存大小（显示为可展开，子项 100/300/500/1000）
        int cacheSizeMb = settings != null ? settings.getCacheMaxSizeMb() : 300;
        // Builds "used / limit" text. The limit uses GB from 1000 MB up, with integer division, so
        // 1000 shows "1GB" and a limit of 300, the fallback when settings is null, shows "300MB".
        String usedStr = getCacheSizeText();
        long usedBytes = getCacheSizeBytes();
        String label = cacheSizeMb >= 1000
                ? (cacheSizeMb / 1000) + "GB" : cacheSizeMb + "MB";
        String cacheDisplay = usedStr != null ? usedStr + " / " + label : label;
        View cacheRow = addItemRow(parentRoot, R.drawable.gf,
                "缓存大小",
                cacheDisplay, true, null, rowCounters, null);
        // 在设置项下面追加迷你容量条
        updateCacheBar(cacheRow, usedBytes, cacheSizeMb);
        // Position key 9 identifies the cache list for expandRow's toggle check.
        cacheRow.setOnClickListener(v ->
                expandRow(parentRoot, 9, cacheRow, () -> {
                    expandCacheOptions(cacheRow);
                }));

        // 画中画
        addPictureInPictureRow(parentRoot, rowCounters);

        // 投屏
        addItemRow(parentRoot, R.drawable.gh, "投屏",
                castConnected ? "已连接" : "未连接", false, null, rowCounters,
                v -> {
                    // This row has no arrow and opens no list; it only reports the tap.
                    if (listener != null) listener.onCastClicked();
                });
    }

    private void expandCacheOptions(View cacheRow) {
        populateCacheOptions(cacheRow);
    }

    /**
     * Built third, so its header gets group number 2. speedIndex, playerIndex and aspectIndex must
     * be valid indices here, or the array lookups throw.
     */
    private void addAdjustSection(LinearLayout parentRoot, final int[] rowCounters) {
        addSectionHeader(parentRoot, "调节");

        View speedRow = addItemRow(parentRoot, R.drawable.h8,
                "播放倍速", SPEEDS[speedIndex] + "x", true, null, rowCounters, null);
        speedRow.setOnClickListener(v -> onSpeedRowClick(parentRoot, speedRow, v));

        String decodeName = PLAYER_NAMES[playerIndex];
        // Protects against a playerIndex that is valid for PLAYER_NAMES but beyond the hints
        // array; in that case no second line is shown.
        String decodeHint = playerIndex < DECODE_HINTS.length ? DECODE_HINTS[playerIndex] : null;
        View decodeRow = addItemRow(parentRoot, R.drawable.gl, "解码方式", decodeName, true,
                decodeHint, rowCounters, null);
        decodeRow.setOnClickListener(v -> onPlayerRowClick(parentRoot, decodeRow, v));

        View aspectRow = addItemRow(parentRoot, R.drawable.gz, "画面比例",
                ASPECT_NAMES[aspectIndex], true, null, rowCounters, null);
        aspectRow.setOnClickListener(v -> onAspectRowClick(parentRoot, aspectRow, v));

        View seekRow = addItemRow(parentRoot, R.drawable.ha, "字幕偏移",
                formatSeekOffset(seekOffsetMs), true, null, rowCounters, null);
        seekRow.setOnClickListener(v -> onSubtitleRowClick(parentRoot, seekRow, v));

        // 均衡器
        String eqPreset = settings != null ? settings.getEqualizerPreset() : "关闭";
        // The preset string is shown exactly as stored; with no settings the row shows "关闭".
        View eqRow = addItemRow(parentRoot, R.drawable.gm, "均衡器", eqPreset, true, null, rowCounters, null);
        eqRow.setOnClickListener(v -> onEqRowClick(parentRoot, eqRow, v));
    }

    /**
     * Position numbers only tell rows apart inside expandRow, so each row needs its own value;
     * tapping the same row twice opens and then closes its list.
     */
    private void onSpeedRowClick(LinearLayout parentRoot, View speedRow, View v) {
        expandRow(parentRoot, 3, speedRow, () -> expandSpeedOptions(speedRow));
    }

    private void expandSpeedOptions(View speedRow) {
        populateSpeedOptions(speedRow);
    }

    private void onPlayerRowClick(LinearLayout parentRoot, View decodeRow, View v) {
        expandRow(parentRoot, 1, decodeRow, () -> expandPlayerOptions(decodeRow));
    }

    private void expandPlayerOptions(View decodeRow) {
        populatePlayerOptions(decodeRow);
    }

    private void onAspectRowClick(LinearLayout parentRoot, View aspectRow, View v) {
        expandRow(parentRoot, 2, aspectRow, () -> expandAspectOptions(aspectRow));
    }

    private void expandAspectOptions(View aspectRow) {
        populateAspectOptions(aspectRow);
    }

    private void onSubtitleRowClick(LinearLayout parentRoot, View seekRow, View v) {
        expandRow(parentRoot, 11, seekRow, () -> expandSeekOptions(seekRow));
    }

    private void expandSeekOptions(View seekRow) {
        populateSeekOffsets(seekRow);
    }

    private void onEqRowClick(LinearLayout parentRoot, View eqRow, View v) {
        expandRow(parentRoot, 13, eqRow, () -> expandEqOptions(eqRow));
    }

    private void expandEqOptions(View eqRow) {
        populateEqOptions(eqRow);
    }

    /**
     * Built last, so its header gets group number 3.
     */
    private void addOtherSection(LinearLayout parentRoot, final int[] rowCounters) {
        addSectionHeader(parentRoot, "其他");

        // 返回键行为
        int backKeyMode = settings != null ? settings.getBackKeyBehavior() : -1;
        // With no settings the mode falls back to -1, which getBackKeyLabel shows as "默认".
        View backKeyRow = addItemRow(parentRoot, R.drawable.gc, "返回键行为",
                getBackKeyLabel(backKeyMode), true, null, rowCounters, null);
        backKeyRow.setOnClickListener(v -> onBackKeyRowClick(parentRoot, backKeyRow, v));

        addSwitchRow(parentRoot, R.drawable.h1, "屏幕常亮", keepScreenOn, (cb, checked) -> {
            keepScreenOn = checked;
            if (listener != null) listener.onKeepScreenOnChanged(keepScreenOn);
            listener.onSettingsChanged();
        }, rowCounters);

        // Shows the stored format as its value; the list beneath offers the two formats.
        View jpegRow = addItemRow(parentRoot, R.drawable.gg, "截图格式",
                jpegFormat ? "JPEG" : "PNG", true, null, rowCounters, null);
        jpegRow.setOnClickListener(v -> onJpegRowClick(parentRoot, jpegRow, v));
    }

    private void onBackKeyRowClick(LinearLayout parentRoot, View backKeyRow, View v) {
        expandRow(parentRoot, 12, backKeyRow, () -> expandBackKeyOptions(backKeyRow));
    }

    private void expandBackKeyOptions(View backKeyRow) {
        populateBackKeyOptions(backKeyRow);
    }

    private void onJpegRowClick(LinearLayout parentRoot, View jpegRow, View v) {
        expandRow(parentRoot, 14, jpegRow, () -> expandJpegOptions(jpegRow));
    }

    private void expandJpegOptions(View jpegRow) {
        populateJpegOptions(jpegRow);
    }

    // ====== 展开逻辑 ======

    private void expandRow(LinearLayout parentRoot, int pos, View row, Runnable populate) {
        // Tapping the row whose list is already open closes that list with an animation and opens
        // nothing.
        if (expandedPos == pos && expandedLayout != null) {
            collapseExpanded(parentRoot);
            return;
        }

        // Another row's open list is removed at once, without animation, so only one inline list
        // ever exists.
        if (expandedLayout != null) {
            removeExpandedView(parentRoot);
        }

        expandedPos = pos;
        expandedAnchor = row;

        // 创建展开容器
        expandedLayout = new LinearLayout(context);
        expandedLayout.setOrientation(LinearLayout.VERTICAL);
        // Fixed dark colour with small dp padding; the 4 dp left inset is what indents option
        // items away from the edge.
        expandedLayout.setBackgroundColor(0xFF222222);
        expandedLayout.setPadding((int) (4 * density), (int) (density * 1), 0, (int) (density * 2));

        // 顶部细分隔线
        View divider = new View(context);
        // Child 0 of every inline list; clearAndRepopulate keeps it and rebuilds only the children
        // after it.
        divider.setBackgroundColor(0x1AFFFFFF);
        expandedLayout.addView(divider, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1));

        // 继承同级行的 groupRow，保证折叠时子项跟随隐藏
        Object groupRow = row.getTag(R.id.yu);
        // Copies the row's group number onto the list so toggleSection hides or shows it with its
        // section. If that section is collapsed, the list starts out GONE.
        if (groupRow instanceof Integer) {
            expandedLayout.setTag(R.id.yu, groupRow);
            if (expandedGroups.contains((int) groupRow)) {
                expandedLayout.setVisibility(View.GONE);
            }
        }

        // 填充内容
        populate.run();

        // 在对应行后插入
        int rowIndex = parentRoot.indexOfChild(row);
        // Inserted directly after the anchor row. populate has already filled expandedLayout,
        // which by now refers to this new container.
        parentRoot.addView(expandedLayout, rowIndex + 1);

        // 展开动画：高度从 0 到 wrap_content
        final LinearLayout expanding = expandedLayout;
        // Measured with no constraints to find its natural height; the height is then set to 0
        // before the first frame, so the list never appears at full size before growing.
        expanding.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int targetHeight = expanding.getMeasuredHeight();
        expanding.getLayoutParams().height = 0;
        expanding.requestLayout();

        // Grows the height from 0 to the measured value over 250 ms while a separate 200 ms fade
        // brings the alpha from 0 to 1.
        ValueAnimator va = ValueAnimator.ofInt(0, targetHeight);
        va.setDuration(250);
        va.addUpdateListener(anim -> {
            ViewGroup.LayoutParams lp = expanding.getLayoutParams();
            lp.height = (int) anim.getAnimatedValue();
            expanding.setLayoutParams(lp);
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup.LayoutParams lp = expanding.getLayoutParams();
                // Restores WRAP_CONTENT afterwards so that repopulating with a different number of
                // items resizes the list normally.
                lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                expanding.setLayoutParams(lp);
            }
        });
        expanding.setAlpha(0f);
        expanding.animate().alpha(1f).setDuration(200).start();
        va.start();
    }

    // 折叠动画：高度缩回 0，完成后移除
    private void collapseExpanded(LinearLayout parentRoot) {
        // The fields are cleared at the end of this method rather than when the animation ends, so
        // a new list can be opened during the 200 ms shrink while the old view is still detached
        // in the end callback.
        if (expandedLayout == null) return;
        final LinearLayout layout = expandedLayout;

        // Starts from the current on-screen height; exceptions in the per-frame update are ignored
        // so a view already detached does not break the animation.
        ValueAnimator va = ValueAnimator.ofInt(layout.getHeight(), 0);
        va.setDuration(200);
        va.addUpdateListener(anim -> {
            try {
                ViewGroup.LayoutParams lp = layout.getLayoutParams();
                lp.height = (int) anim.getAnimatedValue();
                layout.setLayoutParams(lp);
            } catch (Exception ignored) {}
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                try { parentRoot.removeView(layout); } catch (Exception ignored) {}
            }
        });
        layout.animate().alpha(0f).setDuration(150).start();
        va.start();

        expandedPos = -1;
        expandedLayout = null;
        expandedAnchor = null;
    }

    /**
     * Immediate removal with no animation. It is used when switching to another row's list and
     * when that list's section collapses.
     */
    private void removeExpandedView(LinearLayout parentRoot) {
        if (expandedLayout != null) {
            try { parentRoot.removeView(expandedLayout); } catch (Exception ignored) {}
        }
        expandedPos = -1;
        expandedLayout = null;
        expandedAnchor = null;
    }


    /**
     * The parameter is the decode row. A tap stores the index, updates the row's value and second
     * line, reports the change, then rebuilds the list so the checkmark moves to the new choice.
     */
    private void populatePlayerOptions(View speedRow) {
        if (expandedLayout == null) return;
        for (int i = 0; i < PLAYER_NAMES.length; i++) {
            final int idx = i;
            String hint = i < DECODE_HINTS.length ? DECODE_HINTS[i] : null;
            View item = createOptionItem(PLAYER_NAMES[i], hint, i == playerIndex);
            item.setOnClickListener(v -> {
                playerIndex = idx;
                if (listener != null) listener.onPlayerChanged(playerIndex);
                TextView label = speedRow.findViewById(R.id.a4u);
                if (label != null) label.setText(PLAYER_NAMES[playerIndex]);
                // 更新第二行显示
                TextView secondLine = speedRow.findViewById(R.id.a4s);
                if (secondLine != null && idx < DECODE_HINTS.length) {
                    secondLine.setText(DECODE_HINTS[idx]);
                    secondLine.setVisibility(View.VISIBLE);
                }
                // Rebuilding through the refresh method keeps the same anchor row, so later taps
                // still update the same row text.
                clearAndRepopulate(() -> refreshPlayerOptions(speedRow));
                listener.onSettingsChanged();
            });
            expandedLayout.addView(item);
        }
    }

    private void refreshPlayerOptions(View speedRow) {
        populatePlayerOptions(speedRow);
    }


    /**
     * Same flow as the player list, reporting the aspect index rather than its name.
     */
    private void populateAspectOptions(View aspectRow) {
        if (expandedLayout == null) return;
        for (int i = 0; i < ASPECT_NAMES.length; i++) {
            final int idx = i;
            View item = createOptionItem(ASPECT_NAMES[i], null, i == aspectIndex);
            item.setOnClickListener(v -> {
                aspectIndex = idx;
                if (listener != null) listener.onAspectChanged(aspectIndex);
                TextView label = aspectRow.findViewById(R.id.a4u);
                if (label != null) label.setText(ASPECT_NAMES[aspectIndex]);
                clearAndRepopulate(() -> refreshAspectOptions(aspectRow));
                listener.onSettingsChanged();
            });
            expandedLayout.addView(item);
        }
    }

    private void refreshAspectOptions(View aspectRow) {
        populateAspectOptions(aspectRow);
    }


    /**
     * An out-of-range timerIndex is treated as 0, "关闭". The remaining-time line appears only under
     * the selected entry while a countdown is running with a positive duration, so it never
     * appears under off or play-to-end.
     */
    private void populateTimerOptions(View timerRow) {
        if (expandedLayout == null) return;
        int selectedIdx = timerIndex >= 0 && timerIndex < TIMEOUT_MS.length ? timerIndex : 0;
        for (int i = 0; i < TIMEOUT_LABELS.length; i++) {
            final int idx = i;
            String subText = null;
            if (idx == selectedIdx && countDownTimer != null
                    && remainingMs > 0 && TIMEOUT_MS[idx] > 0) {
                subText = "剩余 " + formatRemaining(remainingMs);
            }
            View item = createOptionItem(TIMEOUT_LABELS[i], subText, i == selectedIdx);
            item.setOnClickListener(v -> {
                // startTimer then sets timerIndex again for the 0 and -1 entries, to the same
                // indices. startCountdownUpdates starts a refresh chain for a new countdown; for
                // off or play-to-end it returns early, and the old chain ends on its next run
                // because countDownTimer is null.
                timerIndex = idx;
                startTimer(TIMEOUT_MS[idx]);
                startCountdownUpdates();
                TextView label = timerRow.findViewById(R.id.a4u);
                if (label != null) {
                    label.setText(getTimerLabelText());
                }
                // Points timerLabel at this row's value view, so the refresh runnable writes to
                // the visible row.
                timerLabel = label;
                clearAndRepopulate(() -> refreshTimerOptions(timerRow));
                listener.onSettingsChanged();
            });
            expandedLayout.addView(item);
        }
    }

    private void refreshTimerOptions(View timerRow) {
        populateTimerOptions(timerRow);
    }


    /**
     * An item counts as selected when it is within 100 ms of the stored offset, so a stored 1450
     * ms marks the "+1.5s" entry and no other.
     */
    private void populateSeekOffsets(View seekRow) {
        if (expandedLayout == null) return;
        for (int i = 0; i < SEEK_OFFSETS.length; i++) {
            final int idx = i;
            long ms = (long) (SEEK_OFFSETS[i] * 1000);
            View item = createOptionItem(formatSeekOffset(ms), null, Math.abs(ms - seekOffsetMs) < 100);
            item.setOnClickListener(v -> {
                seekOffsetMs = (long) (SEEK_OFFSETS[idx] * 1000);
                if (listener != null) listener.onSeekChanged(seekOffsetMs);
                TextView label = seekRow.findViewById(R.id.a4u);
                if (label != null) label.setText(formatSeekOffset(seekOffsetMs));
                clearAndRepopulate(() -> refreshSeekOptions(seekRow));
                listener.onSettingsChanged();
            });
            expandedLayout.addView(item);
        }
    }

    private void refreshSeekOptions(View seekRow) {
        populateSeekOffsets(seekRow);
    }

    /**
     * Labels and values are parallel arrays. Selection needs an exact match, so a stored limit
     * such as 200 marks no item.
     */
    private void populateCacheOptions(View cacheRow) {
        if (expandedLayout == null) return;
        String[] labels = {"100MB", "300MB", "500MB", "1GB"};
        int[] values = {100, 300, 500, 1000};
        int current = settings != null ? settings.getCacheMaxSizeMb() : 300;
        for (int i = 0; i < labels.length; i++) {
            final int idx = i;
            View item = createOptionItem(labels[i], null, values[i] == current);
            item.setOnClickListener(v -> {
                if (settings != null) settings.setCacheMaxSizeMb(values[idx]);
                // 更新视图：显示 "已用 / 总量"
                TextView cacheLabel = cacheRow.findViewById(R.id.a4u);
                if (cacheLabel != null) {
                    // The label is built with the same GB/MB rule as addFunctionSection, and the
                    // bar is redrawn against the new limit.
                    int maxMb = values[idx];
                    String usedStr = getCacheSizeText();
                    String limitStr = maxMb >= 1000 ? (maxMb / 1000) + "GB" : maxMb + "MB";
                    cacheLabel.setText(usedStr != null ? usedStr + " / " + limitStr : limitStr);
                }
                // 刷新进度条
                updateCacheBar(cacheRow, getCacheSizeBytes(), values[idx]);
                clearAndRepopulate(() -> refreshCacheOptions(cacheRow));
                listener.onSettingsChanged();
            });
            expandedLayout.addView(item);
        }
    }

    private void refreshCacheOptions(View cacheRow) {
        populateCacheOptions(cacheRow);
    }


    /**
     * The sub-text comes from comparing each speed with 1.0, so 0.5 and 0.75 are slow, 1.0 is
     * normal and every value from 1.25 up is fast.
     */
    private void populateSpeedOptions(View speedRow) {
        if (expandedLayout == null) return;
        for (int i = 0; i < SPEEDS.length; i++) {
            final int idx = i;
            String subText = SPEEDS[i] == 1.0f ? "正常速度" : SPEEDS[i] < 1.0f ? "慢放" : "快进";
            View item = createOptionItem(SPEEDS[i] + "x", subText, i == speedIndex);
            item.setOnClickListener(v -> {
                speedIndex = idx;
                if (listener != null) {
                    listener.onSpeedChanged(SPEEDS[speedIndex]);
                }
                TextView label = speedRow.findViewById(R.id.a4u);
                if (label != null) label.setText(SPEEDS[speedIndex] + "x");
                // 清除旧子项并重新填充
                clearAndRepopulate(() -> refreshSpeedOptions(speedRow));
                listener.onSettingsChanged();
            });
            expandedLayout.addView(item);
        }
    }

    private void refreshSpeedOptions(View speedRow) {
        populateSpeedOptions(speedRow);
    }


    /**
     * The current preset is matched by string equality, and the listener receives the preset name
     * itself.
     */
    private void populateEqOptions(View eqRow) {
        if (expandedLayout == null) return;
        String current = settings != null ? settings.getEqualizerPreset() : "关闭";
        String[] presets = {"关闭", "流行", "摇滚", "爵士", "古典", "人声增强"};
        for (String preset : presets) {
            View item = createOptionItem(preset, null, preset.equals(current));
            item.setOnClickListener(v -> {
                if (settings != null) settings.setEqualizerPreset(preset);
                // 更新右侧值
                TextView label = eqRow.findViewById(R.id.a4u);
                if (label != null) label.setText(preset);
                // 应用
                if (listener != null) listener.onEqualizerChanged(preset);
                clearAndRepopulate(() -> refreshEqOptions(eqRow));
                listener.onSettingsChanged();
            });
            expandedLayout.addView(item);
        }
    }

    private void refreshEqOptions(View eqRow) {
        populateEqOptions(eqRow);
    }


    /**
     * Values -1 to 2 line up with the labels; the row itself shows getBackKeyLabel's text, which
     * for -1 is the shorter "默认".
     */
    private void populateBackKeyOptions(View backKeyRow) {
        if (expandedLayout == null) return;
        int current = settings != null ? settings.getBackKeyBehavior() : -1;
        String[] labels = {"默认（双击退出）", "直接退出", "后台播放", "画中画"};
        int[] values = {-1, 0, 1, 2};
        for (int i = 0; i < labels.length; i++) {
            final int idx = i;
            View item = createOptionItem(labels[i], null, values[i] == current);
            item.setOnClickListener(v -> {
                if (settings != null) settings.setBackKeyBehavior(values[idx]);
                TextView label = backKeyRow.findViewById(R.id.a4u);
                if (label != null) label.setText(getBackKeyLabel(values[idx]));
                clearAndRepopulate(() -> refreshBackKeyOptions(backKeyRow));
                listener.onSettingsChanged();
            });
            expandedLayout.addView(item);
        }
    }

    private void refreshBackKeyOptions(View backKeyRow) {
        populateBackKeyOptions(backKeyRow);
    }


    /**
     * Parallel arrays map each option to its jpegFormat flag, with a size and quality note as the
     * sub-line.
     */
    private void populateJpegOptions(View jpegRow) {
        if (expandedLayout == null) return;
        String[] options = {"JPEG", "PNG"};
        String[] subs = {"体积小，有损压缩", "无损，体积较大"};
        boolean[] values = {true, false};
        for (int i = 0; i < options.length; i++) {
            final int idx = i;
            View item = createOptionItem(options[i], subs[i], values[i] == jpegFormat);
            item.setOnClickListener(v -> {
                jpegFormat = values[idx];
                if (listener != null) listener.onJpegChanged(jpegFormat);
                TextView label = jpegRow.findViewById(R.id.a4u);
                if (label != null) label.setText(options[idx]);
                clearAndRepopulate(() -> refreshJpegOptions(jpegRow));
                listener.onSettingsChanged();
            });
            expandedLayout.addView(item);
        }
    }

    private void refreshJpegOptions(View jpegRow) {
        populateJpegOptions(jpegRow);
    }

    // ====== 辅助方法 ======

    private View createOptionItem(String mainText, String subText, boolean selected) {
        // The 44 dp left padding lines option text up under the row content. The selected item
        // gets the theme colour and a checkmark that scales in over 200 ms each time the list is
        // rebuilt, so every pick animates the new check.
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setBackgroundResource(R.drawable.bc);
        item.setPadding((int) (44 * density), (int) (density * 10), (int) (16 * density), (int) (density * 10));

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);

        TextView label = new TextView(context);
        label.setText(mainText);
        label.setTextSize(14);
        label.setTextColor(selected ? ThemeManager.getPrimaryColor2(context) : 0xCCFFFFFF);
        label.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        top.addView(label);

        ImageView check = new ImageView(context);
        check.setImageResource(R.drawable.fw);
        check.setLayoutParams(new LinearLayout.LayoutParams((int) (density * 18), (int) (density * 18)));
        check.setVisibility(selected ? View.VISIBLE : View.GONE);
        check.setImageTintList(android.content.res.ColorStateList.valueOf(
                ThemeManager.getPrimaryColor2(context)));
        if (selected) {
            check.setScaleX(0f);
            check.setScaleY(0f);
            check.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
        }
        top.addView(check);

        item.addView(top);

        if (subText != null && !subText.isEmpty()) {
            TextView hint = new TextView(context);
            hint.setText(subText);
            hint.setTextSize(11);
            hint.setTextColor(0x60FFFFFF);
            LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            hlp.topMargin = (int) (density * 2);
            hint.setLayoutParams(hlp);
            item.addView(hint);
        }

        // -1 matches no section group number, which all start at 0.
        item.setTag(R.id.yu, -1);
        return item;
    }

    // ====== 缓存进度条更新 ======

    private void updateCacheBar(View row, long usedBytes, int totalMb) {
        // Rows without the bar container are left unchanged; the bar is shown only when that
        // container and both of its views exist.
        LinearLayout bar = row.findViewById(R.id.qg);
        if (bar == null) return;
        bar.setVisibility(View.VISIBLE);

        android.widget.ProgressBar pb = row.findViewById(R.id.tq);
        android.widget.TextView sizeTv = row.findViewById(R.id.a16);
        if (pb == null || sizeTv == null) return;

        pb.setProgressDrawable(context.getResources().getDrawable(R.drawable.d1));

        // 计算进度 0~100
        long totalBytes = (long) totalMb * 1024 * 1024;
        // Percent uses binary megabytes: 250 MB used out of 300 MB is 262,144,000 * 100 /
        // 314,572,800 = 83. It is capped at 100, and a limit of 0 gives 0 rather than a division
        // by zero.
        int percent = totalBytes > 0 ? (int) (usedBytes * 100 / totalBytes) : 0;
        percent = Math.min(percent, 100);
        pb.setMax(100);
        pb.setProgress(percent);

        // 超过 80% 变色提示
        if (percent > 80) {
            // Above 80 percent the fill layer is replaced by an orange rounded drawable, but only
            // when the progress layer is a ClipDrawable; any failure leaves the default fill in
            // place.
            try {
                android.graphics.drawable.Drawable d = pb.getProgressDrawable();
                if (d instanceof android.graphics.drawable.LayerDrawable) {
                    android.graphics.drawable.LayerDrawable ld = (android.graphics.drawable.LayerDrawable) d;
                    android.graphics.drawable.Drawable prog = ld.findDrawableByLayerId(android.R.id.progress);
                    if (prog != null) {
                        android.graphics.drawable.GradientDrawable grad = new android.graphics.drawable.GradientDrawable();
                        grad.setCornerRadius(dp(1.5f));
                        grad.setColor(0xFFFF6D00);
                        if (prog instanceof android.graphics.drawable.ClipDrawable) {
                            ((android.graphics.drawable.ClipDrawable) prog).setDrawable(grad);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // Shows only the used size; "0MB" covers the null returned when measuring fails.
        String usedText = getCacheSizeText();
        sizeTv.setText(usedText != null ? usedText : "0MB");
    }

    /**
     * Any exception, a null path or a missing directory all give 0. Each call walks the whole
     * cache tree again.
     */
    private long getCacheSizeBytes() {
        try {
            String dirPath = com.android.video.MyNiceVideoPlayer.getCacheDirPath(context);
            if (dirPath == null) return 0;
            File dir = new File(dirPath);
            if (!dir.exists()) return 0;
            return dirSize(dir);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Removes every child after index 0, keeping the divider, then runs the populate step. It does
     * nothing when no list is open.
     */
    private void clearAndRepopulate(Runnable r) {
        if (expandedLayout != null) {
            if (expandedLayout.getChildCount() > 1) {
                expandedLayout.removeViews(1, expandedLayout.getChildCount() - 1);
            }
            r.run();
        }
    }

    /**
     * Public, so the host can also start a timer directly. Any previous countdown is cancelled
     * first, so at most one timer instance created here keeps running.
     */
    public void startTimer(long timeoutMs) {
        // 停止旧计时器
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
            remainingMs = 0;
        }
        // 重置警告状态
        if (warnShown) {
            warnShown = false;
        }

        // 0 means off: the timer has already been cancelled above, and the host is told 0.
        if (timeoutMs == 0) {
            // 关闭
            timerIndex = 0;
            if (listener != null) listener.onTimerChanged(0);
            return;
        }

        remainingMs = timeoutMs;
        // Play-to-end leaves remainingMs at -1, which getTimerLabelText turns into its label; no
        // countdown runs, and the host receives -1 to act on when playback ends.
        if (timeoutMs == -1) {
            // 播完当前视频
            timerIndex = TIMEOUT_MS.length - 1;
            // 不启动倒计时
            if (listener != null) listener.onTimerChanged(-1);
            return;
        }

        // Ticks once per second, and onTick receives the time remaining, which becomes
        // remainingMs.
        countDownTimer = new CountDownTimer(timeoutMs, 1000) {
            @Override
            public void onTick(long ms) {
                remainingMs = ms;
                // With one-second ticks, roughly one tick falls in the window above 29,000 and up
                // to 30,000 ms; warnShown keeps a second tick in that window from repeating the
                // toast.
                if (ms <= 30000 && ms > 29000 && !warnShown) {
                    warnShown = true;
                    android.widget.Toast.makeText(context, "即将关闭播放（剩余30秒）",
                            android.widget.Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinish() {
                // Clears the timer state before notifying the host with 0, so the host sees the
                // timer as off during the callback.
                remainingMs = 0;
                countDownTimer = null;
                warnShown = false;
                if (listener != null) listener.onTimerChanged(0);
                android.widget.Toast.makeText(context, "定时关闭已执行",
                        android.widget.Toast.LENGTH_SHORT).show();
            }
        }.start();

        if (listener != null) listener.onTimerChanged(timeoutMs);
    }
    /**
     * Returns null when the timer is off, which leaves the row's value text empty.
     */
    private String getTimerLabelText() {
        if (remainingMs == -1) {
            return "播完当前";
        }
        if (countDownTimer == null && remainingMs <= 0) {
            return null;
        }
        return formatRemaining(remainingMs);
    }

    /**
     * Whole seconds split into minutes and seconds: 125,000 ms gives "2分5秒", 120,000 gives "2分"
     * with the zero seconds dropped, and 45,000 gives "45秒".
     */
    private String formatRemaining(long ms) {
        long totalSec = ms / 1000;
        long min = totalSec / 60;
        long sec = totalSec % 60;
        if (min > 0) {
            return min + "分" + (sec > 0 ? sec + "秒" : "");
        }
        return sec + "秒";
    }

    /**
     * 1500 gives "+1.5s", -2000 gives "-2s" with the minus sign from the number, and 0 gives "0s";
     * whole values drop the decimal.
     */
    private String formatSeekOffset(long ms) {
        if (ms == 0) return "0s";
        float sec = ms / 1000.0f;
        String sign = sec > 0 ? "+" : "";
        if (sec == (int) sec) {
            return sign + (int) sec + "s";
        }
        return sign + sec + "s";
    }

    public void setPlayModeProvider(PlayModeProvider provider) {
        this.playModeProvider = provider;
    }

    /**
     * Indexes the label array by the enum's ordinal, so the enum order must match the three
     * labels; a null provider gives the first label.
     */
    private String getPlayModeText() {
        if (playModeProvider == null) return "顺序播放";
        return new String[]{"顺序播放", "单曲循环", "随机播放"}[playModeProvider.getCurrentPlayMode().ordinal()];
    }

    /**
     * Modes other than LOOP_ONE and SHUFFLE share the same icon as a missing provider.
     */
    private int getPlayModeIconRes() {
        if (playModeProvider == null) return R.drawable.gr;
        switch (playModeProvider.getCurrentPlayMode()) {
            case LOOP_ONE:
                return R.drawable.gq;
            case SHUFFLE:
                return R.drawable.gs;
            default:
                return R.drawable.gr;
        }
    }

    /**
     * Marks the row unavailable below API 26 or when the device lacks the picture-in-picture
     * feature, with a different toast and detail text for each reason; otherwise it offers entry
     * into the small window.
     */
    private void addPictureInPictureRow(LinearLayout parentRoot, final int[] rowCounters) {
        boolean inDisabled = false;
        String subText = null;
        String toastText = null;
        String detailText = null;

        // 检查 API 版本 (需要 API 26 = Android 8.0)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            inDisabled = true;
            subText = "不支持";
            toastText = "当前系统版本不支持画中画";
            detailText = "需要 Android 8.0+";
        } else {
            // 在 API 26+ 上动态检查设备是否支持画中画功能
            boolean hasPipFeature = context.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);

            if (!hasPipFeature) {
                inDisabled = true;
                subText = "不支持";
                toastText = "当前设备不支持画中画";
                detailText = "设备不支持";
            }
        }

        // 如果可用，设置默认文本
        if (!inDisabled) {
            subText = "点击进入";
            detailText = "小窗播放";
        }

        // Copies into finals so the click lambda can capture them; when disabled the handler
        // returns before reaching the listener.
        final boolean disabled = inDisabled;
        final String disabledToast = toastText;
        View pipRow = addItemRow(parentRoot, R.drawable.gw, "画中画",
                subText, false, detailText, rowCounters,
                v -> {
                    if (disabled && disabledToast != null) {
                        android.widget.Toast.makeText(context, disabledToast,
                                android.widget.Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (listener != null) {
                        listener.onPictureInPictureClicked();
                    }
                });

        // An unavailable row is dimmed to 40 percent alpha and disabled.
        if (inDisabled) {
            pipRow.setAlpha(0.4f);
            pipRow.setEnabled(false);
        }
    }


    /**
     * Each header takes the next group number and tags itself with it. Because a header contains
     * the arrow view, toggleSection can tell it apart from that group's rows; tapping either the
     * header or the arrow toggles the section.
     */
    private void addSectionHeader(LinearLayout parentRoot, String title) {
        int groupId = ++itemCounter;
        View header = LayoutInflater.from(context).inflate(R.layout.cx, parentRoot, false);
        TextView headerTitle = header.findViewById(R.id.a3b);
        ImageView arrow = header.findViewById(R.id.nm);
        headerTitle.setText(title);
        header.setTag(R.id.yu, groupId);
        header.setOnClickListener(v -> toggleSection(groupId, arrow));
        arrow.setOnClickListener(v -> toggleSection(groupId, arrow));
        parentRoot.addView(header);
    }

    /**
     * Tags the row with the group number of the last header added, so rows must be added right
     * after their own header. A null value leaves the value view as the layout defines it, and
     * four specific value strings get their own colours.
     */
    private View addItemRow(LinearLayout parentRoot, int iconRes, String title,
                                   String value, boolean showArrow, String subText,
                                   int[] rowCounters, View.OnClickListener clickListener) {
        View row = LayoutInflater.from(context).inflate(R.layout.cj, parentRoot, false);
        row.setTag(R.id.yu, itemCounter);

        ImageView itemIcon = row.findViewById(R.id.ot);
        TextView itemTitle = row.findViewById(R.id.a4t);
        TextView itemSecondLine = row.findViewById(R.id.a4s);
        TextView itemValue = row.findViewById(R.id.a4u);
        ImageView itemArrow = row.findViewById(R.id.os);

        itemIcon.setImageResource(iconRes);
        itemTitle.setText(title);
        if (subText != null && !subText.isEmpty()) {
            itemSecondLine.setText(subText);
            itemSecondLine.setVisibility(View.VISIBLE);
        }
        if (value != null) {
            itemValue.setText(value);
            itemValue.setVisibility(View.VISIBLE);
            // 根据值改变文字颜色
            if ("已连接".equals(value)) {
                itemValue.setTextColor(ThemeManager.getAccentColor2(context));
            } else if ("不支持".equals(value)) {
                itemValue.setTextColor(0x60FFFFFF);
            } else if ("未连接".equals(value)) {
                itemValue.setTextColor(0x60FFFFFF);
            } else if ("点击进入".equals(value)) {
                itemValue.setTextColor(ThemeManager.getAccentColor2(context));
            }
        }

        itemArrow.setVisibility(showArrow ? View.VISIBLE : View.GONE);

        if (clickListener != null) {
            row.setOnClickListener(clickListener);
        }

        parentRoot.addView(row);
        // The shared counter gives each row the next stagger index across all sections.
        animateRowIn(row, rowCounters[0]++);
        return row;
    }

    /**
     * Reuses the item row layout but puts a Switch at the arrow's position; this relies on the
     * row's root being a LinearLayout that holds the arrow as a direct child. Tapping the row
     * toggles the switch, which fires the same change handler.
     */
    private void addSwitchRow(LinearLayout parentRoot, int iconRes, String title,
                                     boolean checked, CompoundButton.OnCheckedChangeListener listener,
                                     int[] rowCounters) {
        View row = LayoutInflater.from(context).inflate(R.layout.cj, parentRoot, false);
        row.setTag(R.id.yu, itemCounter);

        ImageView itemIcon = row.findViewById(R.id.ot);
        TextView itemTitle = row.findViewById(R.id.a4t);
        TextView itemValue = row.findViewById(R.id.a4u);
        ImageView itemArrow = row.findViewById(R.id.os);
        // 隐藏缓存进度条（switch 行不需要）
        LinearLayout dynArea = row.findViewById(R.id.qg);
        if (dynArea != null) dynArea.setVisibility(View.GONE);

        itemIcon.setImageResource(iconRes);
        itemTitle.setText(title);

        itemValue.setVisibility(View.GONE);
        itemArrow.setVisibility(View.GONE);

        Switch sw = new Switch(context);
        sw.setChecked(checked);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            sw.setThumbDrawable(context.getResources().getDrawable(R.drawable.m_));
            sw.setTrackDrawable(context.getResources().getDrawable(checked ? R.drawable.mb : R.drawable.ma));
        } else {
            sw.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
            sw.setTrackTintList(ColorStateList.valueOf(checked ? ThemeManager.getPrimaryColor2(context) : 0x33FFFFFF));
        }
        // The track drawable is swapped on every change before the caller's handler runs, so the
        // switch look follows the state whether it was toggled on the switch or on the row.
        sw.setOnCheckedChangeListener((cb, isChecked) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                sw.setTrackDrawable(context.getResources().getDrawable(isChecked ? R.drawable.mb : R.drawable.ma));
            } else {
                sw.setTrackTintList(ColorStateList.valueOf(isChecked ? ThemeManager.getPrimaryColor2(context) : 0x33FFFFFF));
            }
            listener.onCheckedChanged(cb, isChecked);
        });

        LinearLayout vcon = (LinearLayout) row;
        int idx = vcon.indexOfChild(itemArrow);
        vcon.removeView(itemArrow);
        vcon.addView(sw, idx);

        row.setOnClickListener(v -> sw.toggle());

        parentRoot.addView(row);
        animateRowIn(row, rowCounters[0]++);
    }


    /**
     * Membership in expandedGroups means collapsed, so the first tap on any header collapses it
     * and turns the arrow to 180 degrees.
     */
    private void toggleSection(int groupId, ImageView arrow) {
        if (rootLayout == null) return;

        boolean wasExpanded = expandedGroups.contains(groupId);
        boolean shouldCollapse = !wasExpanded;

        if (shouldCollapse) {
            expandedGroups.add(groupId);
        } else {
            expandedGroups.remove(groupId);
        }

        float toRotation = shouldCollapse ? 180f : 0f;
        arrow.animate().rotation(toRotation).setDuration(200).start();

        // 收集同组的子项
        final List<View> toAnimate = new ArrayList<>();
        for (int i = 0; i < rootLayout.getChildCount(); i++) {
            View child = rootLayout.getChildAt(i);
            Object tag = child.getTag(R.id.yu);
            // Picks this group's non-header children, which includes an open inline list because
            // it copies the group number of its anchor row.
            if (tag instanceof Integer && (int) tag == groupId && child.findViewById(R.id.nm) == null) {
                toAnimate.add(child);
            }
        }
        // A group with no rows only rotates its arrow.
        if (toAnimate.isEmpty()) return;

        // Collapsing fades and flattens the rows over 250 ms, then marks them GONE and resets
        // alpha and scale, so reopening starts from a clean state.
        if (shouldCollapse) {
            for (View child : toAnimate) {
                child.getHeight();
            }
            final List<View> items = new ArrayList<>(toAnimate);
            ValueAnimator va = ValueAnimator.ofFloat(1f, 0f);
            va.setDuration(250);
            va.addUpdateListener(anim -> {
                float prog = (float) anim.getAnimatedValue();
                for (View item : items) {
                    item.setAlpha(prog);
                    item.setScaleY(prog);
                }
            });
            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) {
                    for (View item : items) {
                        item.setVisibility(View.GONE);
                        item.setAlpha(1f);
                        item.setScaleY(1f);
                    }
                }
            });
            va.start();
        } else {
            // Reopening makes the rows visible at alpha 0 and 80 percent height scale, then grows
            // them to full size.
            for (View item : toAnimate) {
                item.setVisibility(View.VISIBLE);
                item.setAlpha(0f);
                item.setScaleY(0.8f);
            }
            final List<View> items = new ArrayList<>(toAnimate);
            ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
            va.setDuration(250);
            va.addUpdateListener(anim -> {
                float prog = (float) anim.getAnimatedValue();
                for (View item : items) {
                    item.setAlpha(prog);
                    item.setScaleY(0.8f + 0.2f * prog);
                }
            });
            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) {
                    for (View item : items) {
                        item.setAlpha(1f);
                        item.setScaleY(1f);
                    }
                }
            });
            va.start();
        }

        // An open list inside the collapsing section is removed immediately and the expansion
        // fields are cleared, so the next tap on its row opens a fresh list.
        if (shouldCollapse && expandedLayout != null) {
            Object elTag = expandedLayout.getTag(R.id.yu);
            if (elTag instanceof Integer && (int) elTag == groupId) {
                removeExpandedView(rootLayout);
            }
        }
    }

    /**
     * Each row slides up from 8 percent of its own height while fading in over 200 ms, delayed 25
     * ms per index; the tenth row (index 9) starts after 225 ms.
     */
    private void animateRowIn(View row, int index) {
        AnimationSet set = new AnimationSet(true);
        TranslateAnimation slide = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.08f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        set.addAnimation(slide);
        set.addAnimation(fade);
        set.setDuration(200);
        set.setStartOffset(index * 25);
        row.startAnimation(set);
    }

    /** 显示对话框并调整 BottomSheet 高度，peek 设为屏幕的 85% */
    public void dismissDialog(BottomSheetDialog dialog) {
        // Shows the sheet, then forces it fully expanded with the collapsed state skipped; the
        // peek height is 85 percent of the screen, so 2000 px gives 1700. Any failure is ignored
        // and the sheet stays shown with its default behaviour.
        dialog.show();
        try {
            int peekHeight = 0;
            View bottomSheet = dialog.findViewById(R.id.hw);
            if (bottomSheet != null) {
                int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
                peekHeight = (int) (screenHeight * 0.85);
                bottomSheet.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                CoordinatorLayout.LayoutParams clp = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                BottomSheetBehavior<?> behavior = (BottomSheetBehavior<?>) clp.getBehavior();
                if (behavior != null) {
                    behavior.setPeekHeight(peekHeight);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    behavior.setSkipCollapsed(true); // 直接展开，不先折叠
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Matches within 0.01, so 1.249f maps to index 3 (1.25x); a speed not in the table, such as
     * 2.5, falls back to index 2 (1.0x).
     */
    public static int indexOfSpeed(float speed) {
        for (int i = 0; i < SPEEDS.length; i++) {
            if (Math.abs(SPEEDS[i] - speed) < 0.01f) return i;
        }
        return 2;
    }

    /**
     * Uses binary units and a decimal point, so 1536 bytes gives "1.5KB" and 5,767,168 bytes gives
     * "5.5MB". An empty or missing cache gives "0MB", and null comes back only when an exception
     * is thrown.
     */
    private String getCacheSizeText() {
        try {
            long sizeBytes = getCacheSizeBytes();
            if (sizeBytes <= 0) return "0MB";
            if (sizeBytes < 1024 * 1024) {
                return String.format(Locale.CHINA, "%.1fKB", sizeBytes / 1024.0);
            } else if (sizeBytes < 1024 * 1024 * 1024L) {
                return String.format(Locale.CHINA, "%.1fMB", sizeBytes / (1024.0 * 1024));
            } else {
                return String.format(Locale.CHINA, "%.2fGB", sizeBytes / (1024.0 * 1024 * 1024));
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Sums file lengths recursively; a directory whose listing returns null adds 0.
     */
    private long dirSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    size += dirSize(f);
                } else {
                    size += f.length();
                }
            }
        }
        return size;
    }

    /**
     * Adds 0.5 before truncating, which rounds positive values to the nearest pixel; 1.5 dp at
     * density 2.0 gives 3.
     */
    private int dp(float v) {
        return (int) (v * density + 0.5f);
    }

    /** 刷新播放模式图标和文本（在播放模式变更后调用） */
    public void refreshPlayModeIcon() {
        // Does nothing when the play-mode row was not built or the sheet has been dismissed.
        if (playModeItemView == null) return;
        ImageView icon = playModeItemView.findViewById(R.id.ot);
        TextView value = playModeItemView.findViewById(R.id.a4u);
        if (icon != null) icon.setImageResource(getPlayModeIconRes());
        if (value != null) value.setText(getPlayModeText());
    }

    /**
     * Lets the host push a timer change into an open sheet; after the timer finishes it writes
     * null, which leaves the value text empty.
     */
    public void refreshTimerLabel() {
        if (timerLabel != null) {
            timerLabel.setText(getTimerLabelText());
        }
    }

    /**
     * Modes 0 to 2 get their own labels; -1 and any other value show "默认".
     */
    private String getBackKeyLabel(int mode) {
        switch (mode) {
            case 0: return "直接退出";
            case 1: return "后台播放";
            case 2: return "画中画";
            default: return "默认";
        }
    }
}
