package app.dratelor;

import android.content.Context;

public class OaidHelper2 implements OaidProvider {  // 实现OaidProvider接口
    // Oaid SDK是否已初始化
    public boolean initialized = false;
    @Override
    public String getOaid(Context context) {
        if (context == null) {
            return null;
        }

        // Oaid SDK获取OAID，首次调用时先初始化
        if (!initialized) {
            OaidSdk.init(context);
            initialized = true;
        }
        boolean supported = OaidSdk.isSupported();
        DebugLog.log("getOAID", "isSupported", supported);
        if (!supported) {
            return null;
        }
        String oaid = OaidSdk.getOaid(context);
        return oaid;
    }


}
