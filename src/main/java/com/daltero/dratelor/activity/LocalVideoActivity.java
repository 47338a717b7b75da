/*
 * Lists video files found under a directory passed in the launching intent, one row each with
 * newest first, and lets the user play, share or export each one. start packs path, suffix, title
 * and tip into the intent, and onCreate reads them back to set up the list, the title and the tip
 * banner. Each onResume calls loadVideos, which refills both videoFiles and the adapter in the
 * same order and fills durationCache, which the row binder reads. Row and button clicks come back
 * by position and index videoFiles directly. Sharing and exporting are blocked by a VIP dialog
 * when the user is not VIP and the pay switch is on.
 */
package com.daltero.dratelor.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.video.VideoPlayActivity;
import com.android.video.aid.SDAdaptiveTextView;
import com.android.video.local.MyVideoApp;
import com.android.video.local.SmService;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.Utils;
import com.bumptech.glide.request.RequestOptions;
import com.cazaea.sweetalert.SweetAlertDialog;
import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lansosdk.videoeditor.LanSongFileUtil;
import com.nil.sdk.nb.utils.NbFileUtils;
import com.nil.sdk.ui.BaseAppCompatActivity;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.utils.DateUtils;
import com.nil.sdk.utils.StringUtils;
import com.thirdcodes.andbase.AbTaskListener;
import com.daltero.dratelor.R;
import com.daltero.dratelor.fragment.ThemeManager;
import com.xvx.sdk.payment.utils.PayUtils;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.dratelor.AppContextHolder;
import app.dratelor.EmptyView;
import app.dratelor.ImageLoader;
import app.dratelor.LocalVideoFinder;
import app.dratelor.MediaUtils;
import app.dratelor.OpenFileUtil;
import app.dratelor.VipManager;

public class LocalVideoActivity extends BaseAppCompatActivity implements
		BaseQuickAdapter.OnItemChildClickListener, BaseQuickAdapter.OnItemClickListener {

	@BindView(R.id.rv)
	RecyclerView rv;
	@BindView(R.id.tv_tip)
	TextView tv_tip;
	@BindView(R.id.vg_tip)
	RelativeLayout vg_tip;

	private VideoFileAdapter adapter;
	/**
	 * Kept in the same order as the adapter's data, so click positions index it directly; null
	 * before the first load and whenever the finder returns null.
	 */
	private List<File> videoFiles;
	private EmptyView emptyHelper;

	/**
	 * Keyed by absolute path; only non-negative durations are stored, and it is cleared on each
	 * full reload.
	 */
	private final Map<String, Integer> durationCache = new HashMap<>();
	
	String path;
	String suffix;
	String title;
	String tipText;
	private String defaultTitle = "抖音小视频";
	
	/**
	 * Any extra may be null, and onCreate handles a missing title or tip; exceptions from building
	 * or starting the intent are logged, not rethrown.
	 */
	public static void start(Context context, String path, String suffix, String title, String tip) {
		try {
			Intent intent = new Intent(context, LocalVideoActivity.class);
			intent.putExtra("path", path);
			intent.putExtra("suffix", suffix);
			intent.putExtra("title", title);
			intent.putExtra("tip", tip);
			BaseUtils.startActivity(intent);
		} catch (Exception e) {
			Log.e("LocalVideoActivity", "Exception", e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_video);
		ThemeManager.applyFullTheme(this);
		setDisplayHomeAsUpEnabled(true);
		ButterKnife.bind(this);

		// Created without data; loadVideos later clears and refills getData() in place instead of
		// replacing the list.
		adapter = new VideoFileAdapter(R.layout.item_local_video, null);
		adapter.setOnItemClickListener(this);
		adapter.setOnItemChildClickListener(this);

		// 单列纵向列表
		GridLayoutManager manager = new GridLayoutManager(getActivity(), 1);
		manager.setOrientation(GridLayoutManager.VERTICAL);
		rv.setLayoutManager(manager);

		// 初始化空页面辅助类
		emptyHelper = new EmptyView(this, adapter, rv);
		// Sets the empty state before the adapter is attached, so an empty result shows this page
		// instead of a blank list.
		emptyHelper.show(R.drawable.ic_empty_video, "暂无视频文件", "当前路径下没有找到视频", null, null);

		rv.setAdapter(adapter);

		title = getIntent().getStringExtra("title");
		path = getIntent().getStringExtra("path");
		suffix = getIntent().getStringExtra("suffix");
		tipText = getIntent().getStringExtra("tip");
		
		// When the title extra fails noNullStr, the default title is stored and shown, so the
		// keyword check below always has a title to test.
		if (StringUtils.noNullStr(title)) {
			setTitle(title);
		} else {
			title = defaultTitle;
			setTitle(title);
		}
		
		// A title containing the keyword shows the banner with its layout text and ignores
		// tipText; any other title shows the banner only when a tip was passed.
		if (StringUtils.containsIgnoreCase(title, "抖音")) {
			vg_tip.setVisibility(View.VISIBLE);
		} else {
			if (StringUtils.noNullStr(tipText)) {
				tv_tip.setText(tipText);
				vg_tip.setVisibility(View.VISIBLE);
			} else {
				vg_tip.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Time in milliseconds of the last real reload; starting at zero means the first loadVideos
	 * call always reloads.
	 */
	private long lastLoadTime = 0;

	@Override
	public void onResume() {
		super.onResume();
		loadVideos();
	}

	private void loadVideos() {
		// 3秒内已有数据时不重复刷新
		long currentTime = System.currentTimeMillis();
		// Example: a load at 8000 ms and a resume at 10000 ms give a gap of 2000, which is under
		// 3000, so a non-empty list is kept as is; an empty or null list is reloaded even inside
		// the window.
		if (currentTime - lastLoadTime < 3000) {
			if (videoFiles != null && !videoFiles.isEmpty()) {
				return;
			}
		}
		lastLoadTime = currentTime;
		
		// A null result leaves the adapter cleared, so the empty page shows.
		videoFiles = LocalVideoFinder.findDouYinVideo(path, suffix);
		adapter.getData().clear();
		
		if (videoFiles != null)  {
			// Durations are computed for every file up front so binding a row is normally a cache
			// read; a negative value means no duration and is not stored.
			durationCache.clear();
			for (File f : videoFiles) {
				int d = MediaUtils.getDuration(f.getAbsolutePath());
				if (d >= 0) {
					durationCache.put(f.getAbsolutePath(), d);
				}
			}
			// 按最后修改时间降序排列（新的在前，旧的在后）
			Collections.sort(videoFiles, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					// Compares the sign of the long difference instead of casting it to int, which
					// could overflow. Example: f1 at 1000 and f2 at 5000 give 4000, so 1 is
					// returned and f2, the newer file, sorts first.
					long diff = f2.lastModified() - f1.lastModified();
					return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
				}
			});
			
			// Added after sorting, so adapter positions and videoFiles indexes match.
			adapter.getData().addAll(videoFiles);
		}
		adapter.notifyDataSetChanged();
	}

	// 视频文件列表适配器
	public class VideoFileAdapter extends BaseItemDraggableAdapter {
		
		public VideoFileAdapter(int layoutResId, List data) {
			super(layoutResId, data);
		}

		@Override
		public void convert(BaseViewHolder holder, Object item) {
			File file = (File) item;
			bindItem(holder, file);
		}

		protected void bindItem(BaseViewHolder holder, final File file) {
			TextView tvTitle = (TextView) holder.getView(R.id.tv_file_name);
			// The row label is the last-modified time with ".mp4" appended, not the file's real
			// name; playVideo builds the same string for the player title.
			String name = DateUtils.getStringByFormat(new Date(file.lastModified()), "yyyy/MM/dd HH:mm:ss") + ".mp4";
			((SDAdaptiveTextView) tvTitle).setAdaptiveText(name);
			holder.setText(R.id.tv_file_size, NbFileUtils.getFileSize(file.length()));

			// These ids are the ones onItemChildClick dispatches on.
			holder.addOnClickListener(R.id.iv_export);
			holder.addOnClickListener(R.id.iv_play);
			holder.addOnClickListener(R.id.iv_share);

			String filePath = file.getAbsolutePath();
			Integer cached = durationCache.get(filePath);
			// On a cache miss the duration is read now; a negative result is not cached, so it is
			// read again on every bind and the label stays hidden.
			int duration = cached != null ? cached : MediaUtils.getDuration(filePath);
			if (duration < 0) {
				holder.setVisible(R.id.tv_file_duration, false);
			} else {
				if (cached == null) {
					durationCache.put(filePath, duration);
				}
				holder.setVisible(R.id.tv_file_duration, true);
				holder.setText(R.id.tv_file_duration, String.format(" %s ", MediaUtils.formatDuration(duration)));
			}

			try {
				// Thumbnail creation is handed to BaseUtils.doAbTask; the existence check below
				// sees only what is already on disk, so if that work finishes later, the
				// placeholder stays until the row is bound again.
				BaseUtils.doAbTask(new AbTaskListener() {
					@Override
					public void get() {
						SmService.createThumbnail((Object) file);
					}
				});
				ImageView iv_avatar = (ImageView) holder.getView(R.id.iv_avatar);
				// The thumbnail is looked up in MyVideoApp.thumbsDir under SmService.md5Hex of the
				// absolute path.
				File thumbFile = new File(MyVideoApp.thumbsDir, SmService.md5Hex(file.getAbsolutePath()));
				if (!thumbFile.exists()) {
					ImageLoader.with(mContext).load(R.drawable.vd_video).into(iv_avatar);
				} else {
					ImageLoader.with(mContext).load(thumbFile).options(new RequestOptions().format(AppContextHolder.DEFAULT)).into(iv_avatar);
				}
				// Tapping the thumbnail opens the player through start2 with the path only, unlike
				// a row tap, which passes a title.
				iv_avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						VideoPlayActivity.start2(mContext, file.getAbsolutePath());
					}
				});
			} catch (Exception e) {
				// Failures here are only logged, so the name, size and duration already set stay
				// in the row.
				Log.e(TAG, "Exception", e);
			}
		}

	}
	
	/**
	 * 分享视频
	 */
	private void shareVideo(int position) {
		File file;
		file = videoFiles.get(position);
		if (file != null) {
			// When blocked, the dialog's confirm button opens the purchase screen, and the early
			// return means nothing is shared in either case.
			if (!VipManager.isVip(this) && VipManager.getConfig(getActivity()).isPaySwitch()) {
				new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
						.setTitleText("分享无水印视频")
						.setContentText("开通VIP可以使用所有高级功能，尊享全部ViP特权~")
						.setCancelText("取消")
						.setConfirmText("立即开通")
						.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {
								sweetAlertDialog.dismiss();
								PayUtils.gotoBuyViPUI(getActivity());
							}
						})
						.show();
				return;
			}

			OpenFileUtil.share(file, 1);
		} else {
			ToastUtils.showLong("当前文件无法分享");
		}
	}
	
	private void playVideo(int position) {
		File file;
		file = videoFiles.get(position);
		if(file != null){
			String name = DateUtils.getStringByFormat(new Date(file.lastModified()), "yyyy/MM/dd HH:mm:ss") + ".mp4";
			VideoPlayActivity.startWithTitle(Utils.getApp(), file.getAbsolutePath(), name);
		} else {
			ToastUtils.showLong("当前文件无法播放");
		}
	}
	
	private String exportVideo(int position) {
		// Same VIP check as sharing; returning null tells onItemChildClick not to show the success
		// dialog.
		if (!VipManager.isVip(this) && VipManager.getConfig(getActivity()).isPaySwitch()) {
			new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
					.setTitleText("导出无水印视频")
					.setContentText("开通VIP可以使用所有高级功能，尊享全部ViP特权~")
					.setCancelText("取消")
					.setConfirmText("立即开通")
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							sweetAlertDialog.dismiss();
							PayUtils.gotoBuyViPUI(getActivity());
						}
					})
					.show();
			return null;
		}
		return doExport(position);
	}
	
	private String doExport(int position) {
		File file = videoFiles.get(position);
		String savePath;
		// The millisecond timestamp makes each export a new file, so repeated exports do not
		// overwrite each other; the source file is only copied.
		String mName = "抖音导出_" + System.currentTimeMillis() + ".mp4";
		savePath = LanSongFileUtil.getCreateFileDir() + File.separator + mName;
		if (!FileUtils.copy(file.getAbsolutePath(), savePath, null)) {
			ToastUtils.showLong("导出失败");
			return null;
		}
		// 添加到相册
		MediaUtils.addToGallery(this.getApplication(), savePath);
		return savePath;
	}

	@Override
	public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
		playVideo(position);
	}

	@Override
	public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
		int viewId = view.getId();
		// View ids come from the addOnClickListener calls in bindItem; other ids are ignored.
		if (viewId == R.id.iv_export) {
			String str = exportVideo(position);
			// Null means nothing was exported: the VIP dialog was shown or the copy failed.
			if(str == null){
				return;
			}
			String msg = "你可以在作品库里查看导出的视频，路径：" + str;
			
			new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
			.setTitleText("导出成功")
			.setContentText(msg)
			.setCancelText("取消")
			.setConfirmText("复制路径")
			.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					// The confirm button copies the full export path so the user can find the
					// file.
					ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					clipboardManager.setText(str);
					ToastUtils.showShort("复制成功");
				}
			})
			.show();
			
		} else if (viewId == R.id.iv_play) {
			playVideo(position);
		} else if(viewId == R.id.iv_share){
			shareVideo(position);
		}
	}

}
