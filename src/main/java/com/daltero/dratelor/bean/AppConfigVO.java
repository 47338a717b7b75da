/*
 * Holds the app's remote settings: contact strings, per-tier VIP prices and tips, several URLs, a
 * trial count and feature switches, all filled through plain setters. The static getAppConfigByVIP
 * builds the instance callers use, preferring the VIP module's app config, then the copy read from
 * ACacheUtils under KEY, then a fresh default object. The two switch getters do not just return
 * their fields. They also combine the stored pay flag with AdSwitchUtils flags, so a value set is
 * not always the value read back.
 */
package com.daltero.dratelor.bean;

import android.support.annotation.Keep;
import android.util.Log;

import com.nil.sdk.nb.utils.NbDataUtils;
import com.nil.sdk.utils.ACacheUtils;
import com.nil.vvv.utils.AdSwitchUtils;
import com.xvx.sdk.payment.vo.OrderBeanV2;
import com.xvx.sdk.payment.vo.ViPConfigVO;

import java.io.Serializable;

@Keep
public class AppConfigVO implements Serializable {
	private static final String TAG = "AppConfigVO";

	private String project;
	/**
	 * Field initialisers such as this one and the prices below are the values a caller sees when
	 * getAppConfigByVIP has to fall back to new AppConfigVO().
	 */
	private String qq = "123456789";
	private boolean weixinSwitch;
	/**
	 * This stored flag is read only by isDouyinSwitch, isWeixinSwitch and toString. isPaySwitch
	 * ignores it.
	 */
	private boolean paySwitch;
	private boolean douyinSwitch;
	private double vip1_price = 9.6d;
	private double vip2_price = 12.6d;
	private double vip3_price = 21.6d;

	private String guider_url;
	private String third_list_url;
	private String user_list_url;
	private String sound_head_url;
	private int trial_count = 5;

	private String vip1_tips;
	private String vip2_tips;
	private String vip3_tips;
	private String vip_ziliao_url;
	private String weixin;



	private String douyinPath;
	private String douyinPaths;


	@Override
	public String toString() {
		return "AppConfigVO{" + "project='" + project + '\'' + ", paySwitch=" + paySwitch + ", qq='" + qq + '\'' + ", weixin='" + weixin + '\'' + ", vip1_price=" + vip1_price + ", vip2_price=" + vip2_price + ", vip3_price=" + vip3_price + ", vip1_tips='" + vip1_tips + '\'' + ", vip2_tips='" + vip2_tips + '\'' + ", vip3_tips='" + vip3_tips + '\'' + ", guider_url='" + guider_url + '\'' + ", vip_ziliao_url='" + vip_ziliao_url + '\'' + ", trial_count=" + trial_count + ", weixinSwitch=" + weixinSwitch + ", douyinSwitch=" + douyinSwitch + ", douyinPath='" + douyinPath + '\'' + ", douyinPaths='" + douyinPaths + '\'' + ", sound_head_url='" + sound_head_url + '\'' + '}';
	}



	/**
	 * True only when the stored paySwitch, douyinSwitch and AdSwitchUtils.Sws.C3.flag are all
	 * true. For example, setDouyinSwitch(true) with paySwitch still false reads back false. It
	 * uses the field, not isPaySwitch().
	 */
	public boolean isDouyinSwitch() {
		return paySwitch && douyinSwitch && AdSwitchUtils.Sws.C3.flag;
	}

	public void setDouyinSwitch(boolean douyinSwitch) {
		this.douyinSwitch = douyinSwitch;
	}

	/**
	 * Same rule as isDouyinSwitch, gated on weixinSwitch and AdSwitchUtils.Sws.C2.flag instead.
	 */
	public boolean isWeixinSwitch() {
		return paySwitch && weixinSwitch && AdSwitchUtils.Sws.C2.flag;
	}

	public void setWeixinSwitch(boolean weixinSwitch) {
		this.weixinSwitch = weixinSwitch;
	}

	public String getDouyinPath() {
		return douyinPath;
	}

	public void setDouyinPath(String douyinPath) {
		this.douyinPath = douyinPath;
	}

	public String getVip_ziliao_url() {
		return vip_ziliao_url;
	}

	public void setVip_ziliao_url(String vip_ziliao_url) {
		this.vip_ziliao_url = vip_ziliao_url;
	}


	public String getWeixin() {
		return weixin;
	}

	public void setWeixin(String weixin) {
		this.weixin = weixin;
	}

	public int getTrial_count() {
		return trial_count;
	}

	public void setTrial_count(int trial_count) {
		this.trial_count = trial_count;
	}

	public String getGuider_url() {
		return guider_url;
	}

	public void setGuider_url(String guider_url) {
		this.guider_url = guider_url;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getVip1_tips() {
		return vip1_tips;
	}

	public void setVip1_tips(String vip1_tips) {
		this.vip1_tips = vip1_tips;
	}

	public String getVip2_tips() {
		return vip2_tips;
	}

	public void setVip2_tips(String vip2_tips) {
		this.vip2_tips = vip2_tips;
	}

	public String getVip3_tips() {
		return vip3_tips;
	}

	public void setVip3_tips(String vip3_tips) {
		this.vip3_tips = vip3_tips;
	}


	/** Reports the payment state from the order module rather than the stored field. */
	public boolean isPaySwitch() {
		return OrderBeanV2.hasPay();
	}

	/**
	 * The value set here changes the two switch getters and toString, but never what isPaySwitch
	 * returns.
	 */
	public void setPaySwitch(boolean paySwitch) {
		this.paySwitch = paySwitch;
	}

	public double getVip1_price() {
		return vip1_price;
	}

	public void setVip1_price(double vip1_price) {
		this.vip1_price = vip1_price;
	}

	public double getVip2_price() {
		return vip2_price;
	}

	public void setVip2_price(double vip2_price) {
		this.vip2_price = vip2_price;
	}

	public double getVip3_price() {
		return vip3_price;
	}

	public void setVip3_price(double vip3_price) {
		this.vip3_price = vip3_price;
	}


	public String getDouyinPaths() {
		return douyinPaths;
	}

	public void setDouyinPaths(String douyinPaths) {
		this.douyinPaths = douyinPaths;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getSound_head_url() {
		return sound_head_url;
	}

	public void setSound_head_url(String sound_head_url) {
		this.sound_head_url = sound_head_url;
	}

	public String getUser_list_url() {
		return user_list_url;
	}

	public void setUser_list_url(String user_list_url) {
		this.user_list_url = user_list_url;
	}

	public String getThird_list_url() {
		return third_list_url;
	}

	public void setThird_list_url(String third_list_url) {
		this.third_list_url = third_list_url;
	}


	/**
	 * Cache key used to read the stored copy in getAppConfigByVIP.
	 */
	private static final String KEY = "AppConfigVO";


	/** Prefers the config from the VIP settings, falls back to the cached copy, then to defaults. */
	public static AppConfigVO getAppConfigByVIP() {
		// Read the cache first, so there is still a usable value if the VIP lookup returns nothing
		// or throws.
		AppConfigVO appConfigVO = (AppConfigVO) ACacheUtils.getCacheObject(KEY);
		try {
			 ViPConfigVO vo = ViPConfigVO.getAllViPConfig();
			 if (vo != null) {
				 // The VIP config replaces the cached copy only when it converts to a non-null
				 // object.
				 AppConfigVO appConfigVO1 = NbDataUtils.getMyType(vo.getAppConfig(), AppConfigVO.class);
				 if (appConfigVO1 != null) {
					 appConfigVO = appConfigVO1;
				 }
			 }
		} catch (Exception e) {
			// Any exception is logged and swallowed. The result then stays whatever the cache
			// gave.
			Log.e(TAG, "Exception", e);
		}
		// Ensures the method never returns null. With no cache and no VIP config, callers get the
		// field defaults.
		if (appConfigVO == null) {
			appConfigVO = new AppConfigVO();
		}
		return appConfigVO;
	}

}
