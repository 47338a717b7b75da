package app.dratelor;

import android.content.Context;

import com.daltero.dratelor.bean.AppConfigVO;
import com.nil.sdk.utils.StringUtils;

/**
 * The folders (relative to external storage, comma-separated) where the short-video app keeps its
 * videos, as the app config gives them: douyinPaths, else the single douyinPath.
 */
public class DouyinPathConfig {
    private final Context context;

    private DouyinPathConfig(Context context) {
        this.context = context;
    }

    public static DouyinPathConfig getInstance(Context context) {
        return new DouyinPathConfig(context);
    }

    public String getDouyinPaths() {
        AppConfigVO config = VipManager.getConfig(context);
        return StringUtils.noNullStr(config.getDouyinPaths()) ? config.getDouyinPaths() : config.getDouyinPath();
    }
}
