/*
 * Connects the views of an inflated layout to fields of VideoEditActivityNew, and sends clicks
 * from twelve controls to that activity's onViewClicked method. The constructor looks up each view
 * by resource id under the given source view and assigns it straight into the activity's fields.
 * It also attaches a debouncing click listener to each clickable view and keeps that view in a
 * private field of this class. The intended order is to construct once, use the activity's fields,
 * then call unbind once. unbind nulls every assigned field, detaches every listener it attached
 * and clears its own references, and a second call throws.
 */
package com.daltero.dratelor.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lansosdk.videoeditor.LSOConcatCompositionView;
import com.daltero.dratelor.R;
import com.daltero.view.DragView;
import com.daltero.view.FrameSelectorView;
import com.daltero.view.ObservableHorizontalScrollView;
import com.daltero.view.StateButton;
import com.daltero.view.TitleLayout;

/**
 * Holds the activity being bound plus one reference per click-only view, so unbind can find those
 * views after the activity's own fields are cleared.
 */
public class VideoEditActivityNew_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind sets it to null, and that null is how a
   * repeated unbind is detected.
   */
  private VideoEditActivityNew target;

  /**
   * Refers to the same view as target.btnPlay, but is held here so unbind can still remove its
   * listener after target.btnPlay has been nulled.
   */
  private View viewBtnPlay;

  /**
   * This and the following click-view fields are not mirrored on the activity; these private
   * fields are the only place the bound views are remembered for listener removal.
   */
  private View viewBtnPickAudio;

  private View viewBtnPickImg;

  private View viewIvCloseHint;

  private View viewTvSetStart;

  private View viewTvSetEnd;

  /**
   * Each duration button gets its own listener instance even though all call the same handler; the
   * handler must tell them apart by the clicked view, for example by its id.
   */
  private View viewBtnCut3s;

  private View viewBtnCut5s;

  private View viewBtnCut10s;

  private View viewBtnCut15s;

  private View viewBtnCut30s;

  private View viewBtnCutAll;

  /**
   * Must run on the UI thread because it touches views and registers listeners. Every lookup below
   * is required, so the layout searched through source must contain every id listed, including ids
   * used only for clicks, or construction stops with an exception at the first missing one.
   */
  @UiThread
  public VideoEditActivityNew_ViewBinding(VideoEditActivityNew target, View source) {
    this.target = target;

    // Reused as a scratch slot for each view that needs a click listener, so every listener block
    // must run right after its own lookup.
    View view;
    // findRequiredViewAsType both locates the view and casts it to the class given. The quoted
    // text appears only in the error raised when the id is absent or the view has a different
    // type.
    target.mTitleLayout = Utils.findRequiredViewAsType(source, R.id.titleLayout, "field 'mTitleLayout'", TitleLayout.class);
    target.mTvTip = Utils.findRequiredViewAsType(source, R.id.tv_tip, "field 'mTvTip'", TextView.class);
    target.mPreview = Utils.findRequiredViewAsType(source, R.id.preview, "field 'mPreview'", LSOConcatCompositionView.class);
    target.mDragView = Utils.findRequiredViewAsType(source, R.id.dragView, "field 'mDragView'", DragView.class);
    // Bound as a plain View with no cast, so any view type under this id is accepted.
    target.mViewCenter = Utils.findRequiredView(source, R.id.view_center, "field 'mViewCenter'");
    target.mTvTimeCur = Utils.findRequiredViewAsType(source, R.id.tv_time_cur, "field 'mTvTimeCur'", TextView.class);
    target.mTvTimeEnd = Utils.findRequiredViewAsType(source, R.id.tv_time_end, "field 'mTvTimeEnd'", TextView.class);
    target.mRecyclerViewTime = Utils.findRequiredViewAsType(source, R.id.recyclerViewTime, "field 'mRecyclerViewTime'", RecyclerView.class);
    target.mFlRc = Utils.findRequiredViewAsType(source, R.id.fl_rc, "field 'mFlRc'", FrameLayout.class);
    // The field name and the resource id differ here (mRecyclerViewPic versus recyclerView), so
    // renaming either one means editing this line by hand.
    target.mRecyclerViewPic = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerViewPic'", RecyclerView.class);
    target.mFrameSelector = Utils.findRequiredViewAsType(source, R.id.frame_selector, "field 'mFrameSelector'", FrameSelectorView.class);
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'mScrollView'", ObservableHorizontalScrollView.class);
    // btnPlay is both a field and a click source, so it is looked up untyped first and cast in a
    // separate step; the message names both uses, so a failure points at either binding.
    view = Utils.findRequiredView(source, R.id.btn_play, "field 'btnPlay' and method 'onViewClicked'");
    // castView raises an error that names the field if the view under btn_play is not a
    // StateButton, instead of failing later with a class cast in activity code.
    target.btnPlay = Utils.castView(view, R.id.btn_play, "field 'btnPlay'", StateButton.class);
    viewBtnPlay = view;
    // ButterKnife's debouncing listener uses one enable flag shared by all its instances and
    // re-enables it with a post to the main thread. A second tap on any bound control before that
    // post runs is therefore dropped, even on a different button.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Passes the clicked view through unchanged. Because this anonymous class captures the
        // constructor's target parameter, not the field, it keeps the activity reachable until the
        // listener is removed in unbind.
        target.onViewClicked(v);
      }
    });
    target.mFlFunction = Utils.findRequiredViewAsType(source, R.id.fl_function, "field 'mFlFunction'", FrameLayout.class);
    target.mLlVCut = Utils.findRequiredViewAsType(source, R.id.ll_v_cut, "field 'mLlVCut'", LinearLayout.class);
    // The merge panel is kept as a plain View, so activity code can only use View methods on it
    // unless it casts.
    target.mLlVMerge = Utils.findRequiredView(source, R.id.ll_v_merge, "field 'mLlVMerge'");
    target.mMergeRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_merge_list, "field 'mMergeRecyclerView'", RecyclerView.class);
    target.mTransitionRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_transition_list, "field 'mTransitionRecyclerView'", RecyclerView.class);
    target.mTvMergeCount = Utils.findRequiredViewAsType(source, R.id.tv_merge_count, "field 'mTvMergeCount'", TextView.class);
    target.mTvMergeAdd = Utils.findRequiredViewAsType(source, R.id.tv_merge_add, "field 'mTvMergeAdd'", TextView.class);
    target.mTvCompatBanner = Utils.findRequiredViewAsType(source, R.id.tv_compatibility_banner, "field 'mTvCompatBanner'", TextView.class);
    target.mTvMergeTotalDur = Utils.findRequiredViewAsType(source, R.id.tv_merge_total_duration, "field 'mTvMergeTotalDur'", TextView.class);
    target.mTvTransitionToggle = Utils.findRequiredViewAsType(source, R.id.tv_transition_toggle, "field 'mTvTransitionToggle'", TextView.class);
    target.mLlTransitionPanel = Utils.findRequiredViewAsType(source, R.id.ll_transition_panel, "field 'mLlTransitionPanel'", LinearLayout.class);
    // The merge play button is bound as a field only and gets no listener here, unlike btnPlay, so
    // its clicks must be wired by the activity itself.
    target.mMergeBtnPlay = Utils.findRequiredViewAsType(source, R.id.merge_btn_play, "field 'mMergeBtnPlay'", StateButton.class);
    target.mMergeTvTimeCur = Utils.findRequiredViewAsType(source, R.id.merge_tv_time_cur, "field 'mMergeTvTimeCur'", TextView.class);
    target.mMergeTvTimeEnd = Utils.findRequiredViewAsType(source, R.id.merge_tv_time_end, "field 'mMergeTvTimeEnd'", TextView.class);
    target.mMergeProgressBar = Utils.findRequiredViewAsType(source, R.id.merge_progress_bar, "field 'mMergeProgressBar'", ProgressBar.class);
    // mReBottom must be a RelativeLayout in the layout, or construction fails with a type error
    // naming this field.
    target.mReBottom = Utils.findRequiredViewAsType(source, R.id.re_bottom, "field 'mReBottom'", RelativeLayout.class);
    target.mTvPickImg = Utils.findRequiredViewAsType(source, R.id.tv_pick_img, "field 'mTvPickImg'", TextView.class);
    target.mLlVAddLogo = Utils.findRequiredViewAsType(source, R.id.ll_v_add_logo, "field 'mLlVAddLogo'", LinearLayout.class);
    target.mRgSpeed = Utils.findRequiredViewAsType(source, R.id.rg_speed, "field 'mRgSpeed'", RadioGroup.class);
    target.mLlVChangeSpeed = Utils.findRequiredViewAsType(source, R.id.ll_v_change_speed, "field 'mLlVChangeSpeed'", LinearLayout.class);
    target.mTvPickAudio = Utils.findRequiredViewAsType(source, R.id.tv_pick_audio, "field 'mTvPickAudio'", TextView.class);
    // The field name spelling mLlVAddAduio must match the activity's declaration exactly, together
    // with the matching id ll_v_add_aduio.
    target.mLlVAddAduio = Utils.findRequiredViewAsType(source, R.id.ll_v_add_aduio, "field 'mLlVAddAduio'", LinearLayout.class);
    target.mRgCompress = Utils.findRequiredViewAsType(source, R.id.rg_compress, "field 'mRgCompress'", RadioGroup.class);
    target.mLlVCompress = Utils.findRequiredViewAsType(source, R.id.ll_v_compress, "field 'mLlVCompress'", LinearLayout.class);
    target.mTvScale = Utils.findRequiredViewAsType(source, R.id.tv_scale, "field 'mTvScale'", TextView.class);
    target.mEtScaleWidth = Utils.findRequiredViewAsType(source, R.id.et_scale_width, "field 'mEtScaleWidth'", EditText.class);
    target.mEtScaleHeight = Utils.findRequiredViewAsType(source, R.id.et_scale_height, "field 'mEtScaleHeight'", EditText.class);
    // Both the field and the id use the abbreviation fbl, so the two names must change together.
    target.mLlVFbl = Utils.findRequiredViewAsType(source, R.id.ll_v_fbl, "field 'mLlVFbl'", LinearLayout.class);
    target.mRgRotate = Utils.findRequiredViewAsType(source, R.id.rg_rotate, "field 'mRgRotate'", RadioGroup.class);
    target.mLlVRotate = Utils.findRequiredViewAsType(source, R.id.ll_v_rotate, "field 'mLlVRotate'", LinearLayout.class);
    // Bound untyped like the other panel containers below (text, filter, sticker), so the layout
    // may use any View subclass for these panels.
    target.mLlVGifExport = Utils.findRequiredView(source, R.id.ll_v_gif_export, "field 'mLlVGifExport'");
    target.mBtnGifWidth = Utils.findRequiredViewAsType(source, R.id.btn_gif_width, "field 'mBtnGifWidth'", StateButton.class);
    target.mBtnGifFps = Utils.findRequiredViewAsType(source, R.id.btn_gif_fps, "field 'mBtnGifFps'", StateButton.class);
    target.mBtnGifSpeed = Utils.findRequiredViewAsType(source, R.id.btn_gif_speed, "field 'mBtnGifSpeed'", StateButton.class);
    target.mTvGifRangeHint = Utils.findRequiredViewAsType(source, R.id.tv_gif_range_hint, "field 'mTvGifRangeHint'", TextView.class);
    target.mTvGifEstimatedSize = Utils.findRequiredViewAsType(source, R.id.tv_gif_estimated_size, "field 'mTvGifEstimatedSize'", TextView.class);
    // The preset buttons for the GIF, text, filter and sticker panels are bound only as fields;
    // none of them gets a listener here, so their click handling lives outside this class.
    target.mBtnGifQuick3s = Utils.findRequiredViewAsType(source, R.id.btn_gif_quick_3s, "field 'mBtnGifQuick3s'", StateButton.class);
    target.mBtnGifQuick5s = Utils.findRequiredViewAsType(source, R.id.btn_gif_quick_5s, "field 'mBtnGifQuick5s'", StateButton.class);
    target.mBtnGifQuick10s = Utils.findRequiredViewAsType(source, R.id.btn_gif_quick_10s, "field 'mBtnGifQuick10s'", StateButton.class);
    target.mBtnGifQuickAll = Utils.findRequiredViewAsType(source, R.id.btn_gif_quick_all, "field 'mBtnGifQuickAll'", StateButton.class);
    target.mBtnGifQuality = Utils.findRequiredViewAsType(source, R.id.btn_gif_quality, "field 'mBtnGifQuality'", StateButton.class);
    // The text panel container is looked up untyped; its child inputs below are typed, so each of
    // those ids must resolve to exactly the listed class.
    target.mLlVAddText = Utils.findRequiredView(source, R.id.ll_v_add_text, "field 'mLlVAddText'");
    target.mEtTextInput = Utils.findRequiredViewAsType(source, R.id.et_text_input, "field 'mEtTextInput'", EditText.class);
    target.mLlColorDots = Utils.findRequiredViewAsType(source, R.id.ll_color_dots, "field 'mLlColorDots'", LinearLayout.class);
    // SeekBars are bound only as fields; their change listeners are not set here and must be
    // attached by the activity after binding.
    target.mSbTextSize = Utils.findRequiredViewAsType(source, R.id.sb_text_size, "field 'mSbTextSize'", SeekBar.class);
    target.mTvTextSizeValue = Utils.findRequiredViewAsType(source, R.id.tv_text_size_value, "field 'mTvTextSizeValue'", TextView.class);
    target.mBtnTextPosition = Utils.findRequiredViewAsType(source, R.id.btn_text_position, "field 'mBtnTextPosition'", StateButton.class);
    target.mBtnTextBold = Utils.findRequiredViewAsType(source, R.id.btn_text_bold, "field 'mBtnTextBold'", StateButton.class);
    target.mBtnTextItalic = Utils.findRequiredViewAsType(source, R.id.btn_text_italic, "field 'mBtnTextItalic'", StateButton.class);
    target.mBtnTextStroke = Utils.findRequiredViewAsType(source, R.id.btn_text_stroke, "field 'mBtnTextStroke'", StateButton.class);
    target.mBtnTextBg = Utils.findRequiredViewAsType(source, R.id.btn_text_bg, "field 'mBtnTextBg'", StateButton.class);
    target.mTvTextRangeHint = Utils.findRequiredViewAsType(source, R.id.tv_text_range_hint, "field 'mTvTextRangeHint'", TextView.class);
    target.mBtnTextQuick3s = Utils.findRequiredViewAsType(source, R.id.btn_text_quick_3s, "field 'mBtnTextQuick3s'", StateButton.class);
    target.mBtnTextQuick5s = Utils.findRequiredViewAsType(source, R.id.btn_text_quick_5s, "field 'mBtnTextQuick5s'", StateButton.class);
    target.mBtnTextQuick10s = Utils.findRequiredViewAsType(source, R.id.btn_text_quick_10s, "field 'mBtnTextQuick10s'", StateButton.class);
    target.mBtnTextQuickAll = Utils.findRequiredViewAsType(source, R.id.btn_text_quick_all, "field 'mBtnTextQuickAll'", StateButton.class);
    // The video-filter panel is an untyped View, while the inline picker inside it must be a
    // RecyclerView.
    target.mLlVVideoFilter = Utils.findRequiredView(source, R.id.ll_v_video_filter, "field 'mLlVVideoFilter'");
    target.mBtnPickFilter = Utils.findRequiredViewAsType(source, R.id.btn_pick_filter, "field 'mBtnPickFilter'", StateButton.class);
    target.mTvFilterName = Utils.findRequiredViewAsType(source, R.id.tv_filter_name, "field 'mTvFilterName'", TextView.class);
    target.mRvFilterPickerInline = Utils.findRequiredViewAsType(source, R.id.rv_filter_picker_inline, "field 'mRvFilterPickerInline'", RecyclerView.class);
    target.mSbFilterIntensity = Utils.findRequiredViewAsType(source, R.id.sb_filter_intensity, "field 'mSbFilterIntensity'", SeekBar.class);
    target.mTvFilterIntensityValue = Utils.findRequiredViewAsType(source, R.id.tv_filter_intensity_value, "field 'mTvFilterIntensityValue'", TextView.class);
    target.mTvFilterRangeHint = Utils.findRequiredViewAsType(source, R.id.tv_filter_range_hint, "field 'mTvFilterRangeHint'", TextView.class);
    target.mBtnFilterQuick3s = Utils.findRequiredViewAsType(source, R.id.btn_filter_quick_3s, "field 'mBtnFilterQuick3s'", StateButton.class);
    target.mBtnFilterQuick5s = Utils.findRequiredViewAsType(source, R.id.btn_filter_quick_5s, "field 'mBtnFilterQuick5s'", StateButton.class);
    target.mBtnFilterQuick10s = Utils.findRequiredViewAsType(source, R.id.btn_filter_quick_10s, "field 'mBtnFilterQuick10s'", StateButton.class);
    target.mBtnFilterQuickAll = Utils.findRequiredViewAsType(source, R.id.btn_filter_quick_all, "field 'mBtnFilterQuickAll'", StateButton.class);
    // The GIF sticker panel is untyped; its many typed children that follow all have to exist
    // inside the same source view tree.
    target.mLlVGifSticker = Utils.findRequiredView(source, R.id.ll_v_gif_sticker, "field 'mLlVGifSticker'");
    target.mBtnPickGif = Utils.findRequiredViewAsType(source, R.id.btn_pick_gif, "field 'mBtnPickGif'", StateButton.class);
    target.mTvGifName = Utils.findRequiredViewAsType(source, R.id.tv_gif_name, "field 'mTvGifName'", TextView.class);
    target.mSbStickerScale = Utils.findRequiredViewAsType(source, R.id.sb_sticker_scale, "field 'mSbStickerScale'", SeekBar.class);
    target.mTvStickerScaleValue = Utils.findRequiredViewAsType(source, R.id.tv_sticker_scale_value, "field 'mTvStickerScaleValue'", TextView.class);
    target.mSbStickerRotation = Utils.findRequiredViewAsType(source, R.id.sb_sticker_rotation, "field 'mSbStickerRotation'", SeekBar.class);
    target.mTvStickerRotationValue = Utils.findRequiredViewAsType(source, R.id.tv_sticker_rotation_value, "field 'mTvStickerRotationValue'", TextView.class);
    target.mTvStickerRangeHint = Utils.findRequiredViewAsType(source, R.id.tv_sticker_range_hint, "field 'mTvStickerRangeHint'", TextView.class);
    target.mBtnStickerQuick3s = Utils.findRequiredViewAsType(source, R.id.btn_sticker_quick_3s, "field 'mBtnStickerQuick3s'", StateButton.class);
    target.mBtnStickerQuick5s = Utils.findRequiredViewAsType(source, R.id.btn_sticker_quick_5s, "field 'mBtnStickerQuick5s'", StateButton.class);
    target.mBtnStickerQuick10s = Utils.findRequiredViewAsType(source, R.id.btn_sticker_quick_10s, "field 'mBtnStickerQuick10s'", StateButton.class);
    target.mBtnStickerQuickAll = Utils.findRequiredViewAsType(source, R.id.btn_sticker_quick_all, "field 'mBtnStickerQuickAll'", StateButton.class);
    target.mSbStickerOpacity = Utils.findRequiredViewAsType(source, R.id.sb_sticker_opacity, "field 'mSbStickerOpacity'", SeekBar.class);
    target.mTvStickerOpacityValue = Utils.findRequiredViewAsType(source, R.id.tv_sticker_opacity_value, "field 'mTvStickerOpacityValue'", TextView.class);
    // The reset and remove buttons are field-only bindings with no listener attached here.
    target.mBtnStickerReset = Utils.findRequiredViewAsType(source, R.id.btn_sticker_reset, "field 'mBtnStickerReset'", StateButton.class);
    target.mBtnStickerRemove = Utils.findRequiredViewAsType(source, R.id.btn_sticker_remove, "field 'mBtnStickerRemove'", StateButton.class);
    target.mBtnStickerAngle0 = Utils.findRequiredViewAsType(source, R.id.btn_sticker_angle_0, "field 'mBtnStickerAngle0'", StateButton.class);
    target.mBtnStickerAngle45 = Utils.findRequiredViewAsType(source, R.id.btn_sticker_angle_45, "field 'mBtnStickerAngle45'", StateButton.class);
    target.mBtnStickerAngle90 = Utils.findRequiredViewAsType(source, R.id.btn_sticker_angle_90, "field 'mBtnStickerAngle90'", StateButton.class);
    target.mBtnStickerAngle180 = Utils.findRequiredViewAsType(source, R.id.btn_sticker_angle_180, "field 'mBtnStickerAngle180'", StateButton.class);
    target.mBtnStickerFlipH = Utils.findRequiredViewAsType(source, R.id.btn_sticker_flip_h, "field 'mBtnStickerFlipH'", StateButton.class);
    target.mBtnStickerFlipV = Utils.findRequiredViewAsType(source, R.id.btn_sticker_flip_v, "field 'mBtnStickerFlipV'", StateButton.class);
    // Binds a click on btn_pick_audio, a different id from tv_pick_audio used for mTvPickAudio,
    // and stores no activity field for it; the lookup message names only the method.
    view = Utils.findRequiredView(source, R.id.btn_pick_audio, "method 'onViewClicked'");
    viewBtnPickAudio = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // Same pattern for btn_pick_img, separate from the tv_pick_img text field bound earlier.
    view = Utils.findRequiredView(source, R.id.btn_pick_img, "method 'onViewClicked'");
    viewBtnPickImg = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The close-hint icon only forwards clicks; whatever it hides is decided in onViewClicked.
    view = Utils.findRequiredView(source, R.id.iv_close_hint, "method 'onViewClicked'");
    viewIvCloseHint = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The set-start and set-end controls share the single handler with every other click view, so
    // the handler must branch on the view's id to act on the right one.
    view = Utils.findRequiredView(source, R.id.tv_set_start, "method 'onViewClicked'");
    viewTvSetStart = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_set_end, "method 'onViewClicked'");
    viewTvSetEnd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The six cut-duration buttons from here on are bound identically; adding a new preset needs a
    // new field, lookup, listener and matching removal in unbind.
    view = Utils.findRequiredView(source, R.id.btn_cut_3s, "method 'onViewClicked'");
    viewBtnCut3s = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cut_5s, "method 'onViewClicked'");
    viewBtnCut5s = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cut_10s, "method 'onViewClicked'");
    viewBtnCut10s = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cut_15s, "method 'onViewClicked'");
    viewBtnCut15s = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cut_30s, "method 'onViewClicked'");
    viewBtnCut30s = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The last click binding; unbind removes listeners in the same order these were attached.
    view = Utils.findRequiredView(source, R.id.btn_cut_all, "method 'onViewClicked'");
    viewBtnCutAll = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copies the field to a local first, so the field can be cleared right away while the local is
    // used to null the activity's fields.
    VideoEditActivityNew target = this.target;
    // Guards against a second call: after the first unbind the field is null, so calling again
    // throws instead of clearing an already cleared activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing this reference drops this object's link to the activity; the listeners still hold
    // it until they are removed below.
    this.target = null;

    // Each field assigned in the constructor is nulled here, so activity code that reads a view
    // after unbind gets a NullPointerException rather than a detached view.
    target.mTitleLayout = null;
    target.mTvTip = null;
    target.mPreview = null;
    target.mDragView = null;
    target.mViewCenter = null;
    target.mTvTimeCur = null;
    target.mTvTimeEnd = null;
    target.mRecyclerViewTime = null;
    target.mFlRc = null;
    target.mRecyclerViewPic = null;
    target.mFrameSelector = null;
    target.mScrollView = null;
    // Only the field is cleared here; the listener on that view is removed through viewBtnPlay
    // further down, because this field no longer leads to the view.
    target.btnPlay = null;
    target.mFlFunction = null;
    target.mLlVCut = null;
    target.mLlVMerge = null;
    target.mMergeRecyclerView = null;
    target.mTransitionRecyclerView = null;
    target.mTvMergeCount = null;
    target.mTvMergeAdd = null;
    target.mTvCompatBanner = null;
    target.mTvMergeTotalDur = null;
    target.mTvTransitionToggle = null;
    target.mLlTransitionPanel = null;
    target.mMergeBtnPlay = null;
    target.mMergeTvTimeCur = null;
    target.mMergeTvTimeEnd = null;
    target.mMergeProgressBar = null;
    target.mReBottom = null;
    target.mTvPickImg = null;
    target.mLlVAddLogo = null;
    target.mRgSpeed = null;
    target.mLlVChangeSpeed = null;
    target.mTvPickAudio = null;
    target.mLlVAddAduio = null;
    target.mRgCompress = null;
    target.mLlVCompress = null;
    target.mTvScale = null;
    target.mEtScaleWidth = null;
    target.mEtScaleHeight = null;
    target.mLlVFbl = null;
    target.mRgRotate = null;
    target.mLlVRotate = null;
    // The untyped panel fields are cleared the same way as the typed ones; the list must stay in
    // step with the assignments in the constructor.
    target.mLlVGifExport = null;
    target.mBtnGifWidth = null;
    target.mBtnGifFps = null;
    target.mBtnGifSpeed = null;
    target.mTvGifRangeHint = null;
    target.mTvGifEstimatedSize = null;
    target.mBtnGifQuick3s = null;
    target.mBtnGifQuick5s = null;
    target.mBtnGifQuick10s = null;
    target.mBtnGifQuickAll = null;
    target.mBtnGifQuality = null;
    target.mLlVAddText = null;
    target.mEtTextInput = null;
    target.mLlColorDots = null;
    target.mSbTextSize = null;
    target.mTvTextSizeValue = null;
    target.mBtnTextPosition = null;
    target.mBtnTextBold = null;
    target.mBtnTextItalic = null;
    target.mBtnTextStroke = null;
    target.mBtnTextBg = null;
    target.mTvTextRangeHint = null;
    target.mBtnTextQuick3s = null;
    target.mBtnTextQuick5s = null;
    target.mBtnTextQuick10s = null;
    target.mBtnTextQuickAll = null;
    target.mLlVVideoFilter = null;
    target.mBtnPickFilter = null;
    target.mTvFilterName = null;
    target.mRvFilterPickerInline = null;
    target.mSbFilterIntensity = null;
    target.mTvFilterIntensityValue = null;
    target.mTvFilterRangeHint = null;
    target.mBtnFilterQuick3s = null;
    target.mBtnFilterQuick5s = null;
    target.mBtnFilterQuick10s = null;
    target.mBtnFilterQuickAll = null;
    target.mLlVGifSticker = null;
    target.mBtnPickGif = null;
    target.mTvGifName = null;
    target.mSbStickerScale = null;
    target.mTvStickerScaleValue = null;
    target.mSbStickerRotation = null;
    target.mTvStickerRotationValue = null;
    target.mTvStickerRangeHint = null;
    target.mBtnStickerQuick3s = null;
    target.mBtnStickerQuick5s = null;
    target.mBtnStickerQuick10s = null;
    target.mBtnStickerQuickAll = null;
    target.mSbStickerOpacity = null;
    target.mTvStickerOpacityValue = null;
    target.mBtnStickerReset = null;
    target.mBtnStickerRemove = null;
    target.mBtnStickerAngle0 = null;
    target.mBtnStickerAngle45 = null;
    target.mBtnStickerAngle90 = null;
    target.mBtnStickerAngle180 = null;
    target.mBtnStickerFlipH = null;
    // Last field cleared; any field added to the constructor must also be nulled in this list, or
    // the activity keeps a view reference after unbind.
    target.mBtnStickerFlipV = null;

    // Removing each listener breaks the link from the view to the anonymous listener and on to the
    // captured activity. This assumes the constructor completed, since every one of these twelve
    // fields is used without a null check.
    viewBtnPlay.setOnClickListener(null);
    viewBtnPlay = null;
    viewBtnPickAudio.setOnClickListener(null);
    viewBtnPickAudio = null;
    viewBtnPickImg.setOnClickListener(null);
    viewBtnPickImg = null;
    viewIvCloseHint.setOnClickListener(null);
    viewIvCloseHint = null;
    viewTvSetStart.setOnClickListener(null);
    viewTvSetStart = null;
    viewTvSetEnd.setOnClickListener(null);
    viewTvSetEnd = null;
    viewBtnCut3s.setOnClickListener(null);
    viewBtnCut3s = null;
    viewBtnCut5s.setOnClickListener(null);
    viewBtnCut5s = null;
    viewBtnCut10s.setOnClickListener(null);
    viewBtnCut10s = null;
    viewBtnCut15s.setOnClickListener(null);
    viewBtnCut15s = null;
    viewBtnCut30s.setOnClickListener(null);
    viewBtnCut30s = null;
    // The final removal and clear; afterwards this object holds no views and no activity, and only
    // the thrown exception remains as behaviour on reuse.
    viewBtnCutAll.setOnClickListener(null);
    viewBtnCutAll = null;
  }
}
