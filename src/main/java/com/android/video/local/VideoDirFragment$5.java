/*
 * Handles the confirm click of a delete dialog. It keeps the fragment and the media record to
 * delete, and on click hands a VideoDirFragment$5$1 holding the dialog to BaseUtils.doAbTask.
 */
package com.android.video.local;

import com.cazaea.sweetalert.SweetAlertDialog;
import com.nil.sdk.ui.BaseUtils;

/*内部类*/
class VideoDirFragment$5 implements SweetAlertDialog.OnSweetClickListener {

    final VideoDirFragment fragment;
    final POMediaVO media;

    VideoDirFragment$5(VideoDirFragment fragment, POMediaVO media) {
        this.fragment = fragment;
        this.media = media;
    }

    @Override
    public void onClick(SweetAlertDialog sDialog) {
        BaseUtils.doAbTask(new VideoDirFragment$5$1(this, sDialog));
    }
}
