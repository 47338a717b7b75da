/*
 * Bridges bus events to a rewarded video: TAG_AD_JLSP_NEW creates one, TAG_AD_JLSP_SHOW shows the
 * last one created, and each listener outcome posts TAG_AD_JLSPAD_FINISH with the same sender tag.
 * Events arrive only between onAppStart and onAppStop, which register and unregister this object.
 */
package com.android.vy;

import android.support.annotation.Keep;

import com.blankj.utilcode.util.BusUtils;
import com.blankj.utilcode.util.LogUtils;
import com.daltero.constant.BusConfig;

import java.util.Map;

public class JlspBusUtil implements BusConfig {

    @Keep
    @BusUtils.Bus(tag = "TAG_AD_JLSP_NEW")
    public void onNewAD(String from){
        LogUtils.d(">>>BUS:onNewAD from:"+from);
        // Replaces any previous video; reward, not-ready and popping-error all end with the same
        // finish event, so the sender cannot tell them apart.
        rewardVideo = new RewardVideo(null, true, new AbstractRewardVideo.XmbRewardVideoADListener(){

            @Override
            public void onReward(Map<String, Object> map) {
                LogUtils.d(">>>onReward");
                BusUtils.post("TAG_AD_JLSPAD_FINISH", from);
            }

            @Override
            public void onNotReady() {
                LogUtils.e("onNotReady");
                BusUtils.post("TAG_AD_JLSPAD_FINISH", from);
            }

            @Override
            public void onPoppingError() {
                LogUtils.e("onPoppingError");
                BusUtils.post("TAG_AD_JLSPAD_FINISH", from);
            }
        });
    }
    @Keep
    @BusUtils.Bus(tag = "TAG_AD_JLSP_SHOW")
    public void onShowAD(String from){
        LogUtils.d(">>>BUS:onShowAD, from:"+from);
        // Does nothing before the first TAG_AD_JLSP_NEW.
        if (rewardVideo!=null) rewardVideo.showAd();
    }


    /**
     * 如果是激励视频，则不需要在onAppStart中创建了
     */
    private RewardVideo rewardVideo;
    public void onAppStart(){
        BusUtils.register(this);
    }
    public void onAppStop(){
        BusUtils.unregister(this);

    }
}
