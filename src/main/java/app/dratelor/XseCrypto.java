/*
 * Static front end to the XSE agent. Every encode and decode variant reads the jsk_sign and
 * pkg_sign string resources through getS on each call, then passes them with a Context and the
 * input value to the matching XSE method and returns its result as is. Overloads without a Context
 * use the application from Utils.getApp(). init starts the agent, either with given signatures or
 * with the resource ones, and free calls FAgent; both return the agent's boolean.
 */
package app.dratelor;

import android.content.Context;
import android.content.res.Resources;

import com.android.core.XSE;
import com.blankj.utilcode.util.Utils;

public class XseCrypto {
    public static boolean init(Context ctx, String jsk_sign, String pkg_sign) {
        return XSE.IAgent(ctx, jsk_sign, pkg_sign);
    }

    // Initializes the agent with the signature strings from resources.
    public static boolean init(Context ctx) {
        // Either value is null when the resource lookup fails, and that null is passed on to the
        // agent.
        String jsk_sign = getS(ctx, com.android.OpenMtaSDK.R.string.jsk_sign);
        String pkg_sign = getS(ctx, com.android.OpenMtaSDK.R.string.pkg_sign);
        return XseCrypto.init(ctx, jsk_sign, pkg_sign);
    }

    public static boolean free() {
        // Returns FAgent's result directly; nothing in this class tracks whether init was called
        // first.
        return XSE.FAgent();
    }

    public static String decode(Context ctx, String val) {
        // Signatures are looked up on every call rather than cached, so each call costs two
        // resource reads.
        String jsk_sign = getS(ctx, com.android.OpenMtaSDK.R.string.jsk_sign);
        String pkg_sign = getS(ctx, com.android.OpenMtaSDK.R.string.pkg_sign);
        String retVal = XSE.DAgent(ctx, jsk_sign, pkg_sign, val);
        return retVal;
    }

    public static String encode(Context ctx, String val) {
        String jsk_sign = getS(ctx, com.android.OpenMtaSDK.R.string.jsk_sign);
        String pkg_sign = getS(ctx, com.android.OpenMtaSDK.R.string.pkg_sign);
        String retVal = XSE.EAgent(ctx, jsk_sign, pkg_sign, val);
        return retVal;
    }

    public static String encode(String val) {
        // Utils.getApp() supplies the application Context, so this overload needs no Context from
        // the caller.
        return encode(Utils.getApp(), val);
    }

    public static String mtaDecode(Context ctx, String val) {
        String jsk_sign = getS(ctx, com.android.OpenMtaSDK.R.string.jsk_sign);
        String pkg_sign = getS(ctx, com.android.OpenMtaSDK.R.string.pkg_sign);
        // The mta, data and mix variants differ from decode and encode only in which XSE entry
        // point receives the same three inputs.
        String retVal = XSE.MtaDAgent(ctx, jsk_sign, pkg_sign, val);
        return retVal;
    }

    public static String mtaEncode(Context ctx, String val) {
        String jsk_sign = getS(ctx, com.android.OpenMtaSDK.R.string.jsk_sign);
        String pkg_sign = getS(ctx, com.android.OpenMtaSDK.R.string.pkg_sign);
        String retVal = XSE.MtaEAgent(ctx, jsk_sign, pkg_sign, val);
        return retVal;
    }

    public static String dataDecode(Context ctx, String val) {
        String jsk_sign = getS(ctx, com.android.OpenMtaSDK.R.string.jsk_sign);
        String pkg_sign = getS(ctx, com.android.OpenMtaSDK.R.string.pkg_sign);
        String retVal = XSE.DataDAgent(ctx, jsk_sign, pkg_sign, val);
        return retVal;
    }

    public static String dataEncode(Context ctx, String val) {
        String jsk_sign = getS(ctx, com.android.OpenMtaSDK.R.string.jsk_sign);
        String pkg_sign = getS(ctx, com.android.OpenMtaSDK.R.string.pkg_sign);
        String retVal = XSE.DataEAgent(ctx, jsk_sign, pkg_sign,val);
        return retVal;
    }

    public static String mixDecode(Context ctx, String val) {
        String jsk_sign = getS(ctx, com.android.OpenMtaSDK.R.string.jsk_sign);
        String pkg_sign = getS(ctx, com.android.OpenMtaSDK.R.string.pkg_sign);
        String retVal = XSE.MixDAgent(ctx, jsk_sign, pkg_sign, val);
        return retVal;
    }

    public static String mixEncode(Context ctx, String val) {
        String jsk_sign = getS(ctx, com.android.OpenMtaSDK.R.string.jsk_sign);
        String pkg_sign = getS(ctx, com.android.OpenMtaSDK.R.string.pkg_sign);
        String retVal = XSE.MixEAgent(ctx, jsk_sign, pkg_sign, val);
        return retVal;
    }

    public static String decode(String val) {
        return decode(Utils.getApp(), val);
    }

    public static String mtaDecode(String val) {
        return mtaDecode(Utils.getApp(), val);
    }

    public static String mtaEncode(String val) {
        return mtaEncode(Utils.getApp(), val);
    }

    public static String dataDecode(String val) {
        return dataDecode(Utils.getApp(), val);
    }

    public static String dataEncode(String val) {
        return dataEncode(Utils.getApp(), val);
    }

    public static String mixDecode(String val) {
        return mixDecode(Utils.getApp(), val);
    }

    public static String mixEncode(String val) {
        return mixEncode(Utils.getApp(), val);
    }

    /*
     * Resolves a String, or a string resource id, to its text.
     */
    private static String getS(Context context, Object object) {
        // Starts as null, so unsupported argument types and failed lookups both fall through to
        // returning null.
        String str = null;
        try {
            if (object instanceof String) {
                // A String is taken as the value itself, with no resource lookup.
                return (String) object;
            } else if (object instanceof Integer) {
                Resources resource = context.getResources();
                // An Integer is treated as a string resource id; an unknown id throws
                // Resources.NotFoundException, which the catch below absorbs.
                str = resource.getString((int) object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }
}
