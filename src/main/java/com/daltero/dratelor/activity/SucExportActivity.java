/*
 * Shows the result of an export: the path of an exported video or audio file arrives in the
 * intent. For audio the screen shows its size and location; for video it also shows the duration
 * and a thumbnail. handleIntent fills the views on creation and again when a running instance
 * receives a new intent, so the path fields hold the latest launch's values. Click handling reads
 * those fields to edit, share, preview or delete the file, and the video path takes precedence
 * over the audio path whenever both are checked.
 */
package com.daltero.dratelor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.lansosdk.videoeditor.MediaInfo;
import com.nil.sdk.ui.BaseAppCompatActivity;
import com.nil.sdk.ui.BaseUtils;
import com.daltero.dratelor.MainActivity;
import com.daltero.dratelor.R;
import com.daltero.dratelor.fragment.ThemeManager;

import java.io.File;

import app.dratelor.OpenFileUtil;
import app.dratelor.VideoEditMenu;
import app.dratelor.ClickThrottler;

public class SucExportActivity extends BaseAppCompatActivity {
    @BindView(R.id.btn_share)
    RelativeLayout btnEdit;
    @BindView(R.id.btn_video_list)
    RelativeLayout btnVideoList;
    @BindView(R.id.icon_edit)
    ImageView iconEdit;
    @BindView(R.id.icon_share)
    ImageView iconShare;
    @BindView(R.id.iv_video)
    ImageView ivVideo;
    private MediaInfo mediaInfo;
    @BindView(R.id.title_bar)
    TitleBar titleBar;
    @BindView(R.id.tv_video_info_1)
    TextView tvVideoInfo1;
    @BindView(R.id.tv_video_info_2)
    TextView tvVideoInfo2;
    /**
     * Null means that kind of output was not passed; every branch that checks both paths tries
     * this one first.
     */
    private String videoPath = null;
    private String audioPath = null;

    /**
     * Pass null for the output that wasn't produced; the screen then falls back to the other path.
     */
    public static void start(Activity activity, String title, String dstVideo, String dstAudio) {
        Intent intent = new Intent(activity, SucExportActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("dstVideo", dstVideo);
        intent.putExtra("dstAudio", dstAudio);
        BaseUtils.startActivity(intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-reads the extras from the new intent; without this, a reused instance would keep
        // showing the previous file.
        handleIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suc_export);
        ThemeManager.applyFullTheme(this);
        // setContentView must run before binding so the views exist, and binding before
        // handleIntent, which writes to titleBar and the text views.
        ButterKnife.bind(this);
        // The layout's TitleBar takes the action bar's place; its left button finishes the screen.
        getSupportActionBar().hide();
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        this.videoPath = intent.getStringExtra("dstVideo");
        this.audioPath = intent.getStringExtra("dstAudio");
        LogUtils.i("dstVideo:" + this.videoPath);
        LogUtils.i("dstAudio:" + this.audioPath);
        this.titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v) {
                SucExportActivity.this.finish();
            }

            @Override
            public void onTitleClick(View v) {
            }

            @Override
            public void onRightClick(View v) {
            }
        });
        String str = this.videoPath;
        if (str != null) {
            MediaInfo mediaInfo = new MediaInfo(str);
            this.mediaInfo = mediaInfo;
            // If the file can't be probed, the text views and image keep whatever the layout set.
            if (mediaInfo.prepare()) {
                // The duration is rounded to one decimal: a vDuration of 12.34 becomes
                // round(123.4) = 123, then 123 / 10.0 = 12.3, shown as "12.3秒".
                String itemFormat = (Math.round(this.mediaInfo.vDuration * 10.0f) / 10.0d) + "秒";
                String mediaStr = (itemFormat + "  ") + FileUtils.getSize(this.videoPath);
                String pathStr = "视频位置：" + this.videoPath;
                this.tvVideoInfo1.setText(mediaStr);
                this.tvVideoInfo2.setText(pathStr);
                Bitmap videoThumbnail = createThumbnail(this.videoPath);
                // createVideoThumbnail returns null when no frame can be extracted; the image view
                // is then left unchanged.
                if (videoThumbnail != null) {
                    this.ivVideo.setImageBitmap(videoThumbnail);
                }
            }
        } else {
            String str2 = this.audioPath;
            if (str2 != null) {
                // No media probe runs for audio, so only the file size is shown, after two spaces.
                String mediaStr2 = "  " + FileUtils.getSize(str2);
                String pathStr2 = "音频位置：" + this.audioPath;
                this.tvVideoInfo1.setText(mediaStr2);
                this.tvVideoInfo2.setText(pathStr2);
            }
        }
    }

    public Bitmap createThumbnail(String filePath) {
        return ThumbnailUtils.createVideoThumbnail(filePath, 1);
    }

    @OnClick({R.id.iv_video, R.id.btn_share, R.id.btn_video_delete, R.id.btn_edit, R.id.btn_video_list})
    public void onViewClicked(View view) {
        // 防止短时间内重复点击
        if (ClickThrottler.isThrottled("save_action")) {
            return;
        }
        switch (view.getId()) {
            case R.id.btn_edit:
                String str = this.videoPath;
                // The edit menu only works on video; an audio-only export gets a toast instead.
                if (str == null) {
                    ToastUtils.showLong("刚才导出的不是视频文件哟");
                    return;
                } else {
                    VideoEditMenu.show(this, str);
                    return;
                }
            case R.id.btn_share:
                String str2 = this.videoPath;
                if (str2 != null) {
                    OpenFileUtil.share(new File(str2));
                    return;
                }
                // Falls back to the audio file; if neither path is set, the click does nothing.
                String str3 = this.audioPath;
                if (str3 != null) {
                    OpenFileUtil.share(new File(str3));
                    return;
                }
                return;
            case R.id.btn_video_delete:
                // Used as the display name when neither path is set.
                String fileName = "当前作品";
                String str4 = this.videoPath;
                if (str4 != null) {
                    fileName = new File(str4).getName();
                } else {
                    String str5 = this.audioPath;
                    if (str5 != null) {
                        fileName = new File(str5).getName();
                    }
                }
                final String finalName = fileName;
                new AlertDialog.Builder(this).setTitle("提示").setMessage("确定删除文件\"" + finalName + "\"吗？删除后无法恢复。").setPositiveButton("确定删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The path is chosen again when the user confirms, and here an empty video
                        // path counts as missing, unlike the null checks used elsewhere. The
                        // activity finishes whether or not the delete succeeded.
                        String targetPath = TextUtils.isEmpty(SucExportActivity.this.videoPath) ? SucExportActivity.this.audioPath : SucExportActivity.this.videoPath;
                        if (FileUtils.delete(targetPath)) {
                            ToastUtils.showShort("文件已删除");
                        } else {
                            ToastUtils.showShort("删除失败，文件可能被占用");
                        }
                        SucExportActivity.this.finish();
                    }
                }).setNegativeButton("取消", null).show();
                return;
            case R.id.btn_video_list:
                Intent intent = new Intent(this, MainActivity.class);
                // Tab 2 is the works list (作品), where the exported video is.
                intent.putExtra("select_tab", 2);
                BaseUtils.startActivity(intent);
                // Finishing means Back from the works tab doesn't return to this screen.
                finish();
                return;
            case R.id.iv_video:
                openPreview();
                return;
            default:
                return;
        }
    }

    /**
     * Uses the same order as sharing: the video if present, else the audio, else nothing.
     */
    private void openPreview() {
        String str = this.videoPath;
        if (str != null) {
            OpenFileUtil.open(new File(str));
            return;
        }
        String str2 = this.audioPath;
        if (str2 != null) {
            OpenFileUtil.open(new File(str2));
        }
    }
}
