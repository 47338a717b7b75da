/*
 * String tags, each equal to its own constant name, that label ad-related events passed between
 * components.
 */
package com.daltero.constant;

import android.support.annotation.Keep;

@Keep
public interface BusConfig {

    String TAG_AD_JLSP_SHOW = "TAG_AD_JLSP_SHOW";//展示激励视频广告
    String TAG_AD_JLSPAD_FINISH = "TAG_AD_JLSPAD_FINISH";//激励视频广告播放完毕
    String TAG_AD_JLSP_NEW= "TAG_AD_JLSP_NEW";//有新的激励视频广告下载完毕


}
