/*
 * Carries out a confirmed media deletion as a listener passed to BaseUtils.doAbTask. get() deletes
 * the file and its thumbnail, then the database row, and keeps the outcome in isok. update() reads
 * isok afterwards, so it must run after get(). It dismisses the dialog, removes the list item on
 * success and shows a toast either way.
 */
package com.android.video.local;

import com.cazaea.sweetalert.SweetAlertDialog;
import com.nil.sdk.ui.BaseUtils;
import com.thirdcodes.andbase.AbTaskListener;

import java.io.File;

import app.dratelor.MediaUtils;

/*内部类*/
class VideoDirFragment$5$1 extends AbTaskListener {

    /**
     * Written by get() and read by update(); it stays false unless a deletion step reports
     * success.
     */
    boolean isok = false;
    final VideoDirFragment$5 this$1;
    final SweetAlertDialog val$sDialog;

    VideoDirFragment$5$1(VideoDirFragment$5 outer, SweetAlertDialog dialog) {
        super();
        this$1 = outer;
        val$sDialog = dialog;
    }

    @Override
    public void get() {
        isok = MediaUtils.deleteMediaFile(new File(this$1.media.path), this$1.media.thumb_path, this$1.fragment.getActivity());
        // 文件删除成功或本地文件已不存在时，删除数据库记录
        if (isok || !new File(this$1.media.path).exists()) {
            // delete2's result counts as success only when greater than zero, so a row that is
            // already missing ends as a failure.
            isok = new PODbHelper<POMediaVO>().delete2(this$1.media) > 0;
        }
    }

    @Override
    public void update() {
        val$sDialog.dismiss();
        if (isok) {
            // Removal goes by the fragment's selectedPosition, not by the media object, so that
            // position must still point at this media when update runs.
            this$1.fragment.adapter.removeItem(this$1.fragment.selectedPosition);
            BaseUtils.popMyToast(this$1.fragment.getActivity(), "文件删除成功!");
        } else {
            BaseUtils.popMyToast(this$1.fragment.getActivity(), "文件删除失败!");
        }
    }
}
