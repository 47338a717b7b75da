/*
 * Shows an explanation screen before asking for runtime permissions, then reports the grant to a
 * callback the caller supplies. start() calls that callback at once when all permissions are
 * already held; otherwise it stores it in the static grantCallback and launches the activity with
 * a serialized PtVO and the permission array. onCreate applies PtVO's optional layout, text and
 * styling, where -1 or DEF_COLOR means keep the default, and builds the instance callback. Tapping
 * OK opens AskPermissionUtil's dialog, and onResume checks again, so either path can complete the
 * flow.
 */
package android.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.OpenMtaSDK.R;
import com.blankj.utilcode.util.LogUtils;
import com.nil.sdk.ui.BaseAppCompatActivity;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.utils.AppUtils;
import com.nil.sdk.utils.AskPermissionUtil;
import com.nil.sdk.utils.PropertiesUtil;
import com.nil.sdk.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionTransferUI extends BaseAppCompatActivity implements View.OnClickListener {
    private static final String TAG = PermissionTransferUI.class.getSimpleName();
    /**
     * Read from the intent in onCreate; used by onResume, onClick and describePermissions.
     */
    private String[] permissions;
    /**
     * Built at the end of onCreate and cleared in onDestroy; both the permission dialog and
     * onResume report through it.
     */
    private AskPermissionUtil.DefFullCallback callback;
    /**
     * Static so the caller's callback reaches the activity without going through the intent; each
     * start() that launches the screen overwrites it.
     */
    public static AskPermissionUtil.DefFullCallback grantCallback;
    /**
     * Holds whatever grantCallback contained when this instance was constructed, so onDestroy can
     * tell whether a later start() has replaced it.
     */
    private final AskPermissionUtil.DefFullCallback startCallback = grantCallback;

    private PtVO vo;

    public static void start(Activity activity, PtVO vo, String[] permissions, AskPermissionUtil.DefFullCallback grantCallback) {

        try {
            // When the permissions are held but no callback is given, the screen still opens;
            // onResume then finds them granted and takes the granted path at once.
            if (AppUtils.hasPermission(permissions) && grantCallback != null) {
                grantCallback.onGranted(Arrays.asList(permissions));
            } else {
                Intent intent = new Intent(activity, PermissionTransferUI.class);
                intent.putExtra(PtVO.TAG, vo);
                intent.putExtra("permissions", permissions);
                PermissionTransferUI.grantCallback = grantCallback;
                BaseUtils.startActivity(activity, intent);
            }
        } catch (Exception e) {
            // Exceptions from the check or the launch are printed and swallowed, and the caller
            // gets no notice.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissions = getIntent().getStringArrayExtra("permissions");
        vo = (PtVO) getIntent().getSerializableExtra(PtVO.TAG);
        // A missing extra falls back to an all-default PtVO, which uses the built-in layout and
        // leaves each view as inflated.
        if (vo == null) {
            LogUtils.wTag(TAG, "PtVO is null...");
            vo = new PtVO();
        }

        int resId = vo.getLayoutResID();
        // layoutResID defaults to 0, so an unset PtVO gets the built-in layout. A custom layout
        // must still contain tv_ok and tv_cancel, because click listeners are set on them without
        // null checks.
        if (resId <= 0) {
            resId = R.layout.xmta_permission_transfer_ui;
        }
        setContentView(resId);

        setDisplayHomeAsUpEnabled(true);
        setElevation();

        logoView = findViewById(R.id.img_logo);
        contentView = findViewById(R.id.tv_content);
        okView = findViewById(R.id.tv_ok);
        cancelView = findViewById(R.id.tv_cancel);


        okView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        String str = vo.getTitle();
        if (StringUtils.noNullStr(str)) {
            setTitle(str);
        }

        str = vo.getContent();
        // Unlike title and the buttons, content only needs to be non-null, so an empty string
        // replaces the layout's text.
        if (str != null) {
            contentView.setText(str);
        }

        str = vo.getOk();
        if (StringUtils.noNullStr(str)) {
            okView.setText(str);
        }

        str = vo.getCancel();
        if (StringUtils.noNullStr(str)) {
            cancelView.setText(str);
        }

        resId = vo.getImgLogoID();
        if (resId != -1) {
            logoView.setImageResource(resId);
        }

        resId = vo.getiImageTintColor();
        // iImageTintColor is a color resource id resolved to a ColorStateList; setImageTintList
        // exists only from Lollipop, so older devices skip the tint.
        if (resId != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            logoView.setImageTintList(ContextCompat.getColorStateList(this, resId));
        }

        resId = vo.getiBgResID();
        if (resId != -1) {
            logoView.setBackgroundResource(resId);
        }

        // Colors are compared against DEF_COLOR instead of -1 because -1 is a valid color int,
        // opaque white. When both a background drawable and a background color are set, this call
        // runs second and replaces the drawable.
        resId = vo.getiBgColor();
        if (resId != PtVO.DEF_COLOR) {
            logoView.setBackgroundColor(resId);
        }

        ImageView.ScaleType scaleType = vo.getiScaleType();
        if (scaleType != null) {
            logoView.setScaleType(scaleType);
        }

        resId = vo.getiVisibility();
        if (resId != -1) {
            logoView.setVisibility(resId);
        }

        float size = vo.getcTextSize();
        // The size is applied in sp, and any value above -1, including 0, takes effect.
        if (size > -1) {
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }

        resId = vo.getcTypeface();
        if (resId > -1) {
            // The value goes in as a Typeface style with a null family.
            contentView.setTypeface(null, resId);
        }

        resId = vo.getcTextColor();
        if (resId != PtVO.DEF_COLOR) {
            contentView.setTextColor(resId);
        }

        resId = vo.getcBgColor();
        if (resId != PtVO.DEF_COLOR) {
            contentView.setBackgroundColor(resId);
        }

        resId = vo.getcGravity();
        if (resId != -1) {
            contentView.setGravity(resId);
        }

        resId = vo.getcVisibility();
        if (resId != -1) {
            contentView.setVisibility(resId);
        }

        // Both the permission dialog and onResume call this, so it can run more than once: with
        // isFinish false, each resume while the permissions are held shows the toast again and
        // calls grantCallback again.
        callback = new AskPermissionUtil.DefFullCallback() {
            @Override
            public void onGranted(List<String> grantedList) {
                if (vo != null) {
                    if (vo.isGrantedSucTip()) {
                        BaseUtils.popMyToast(R.string.ask_permission_granted_sucess_tip);
                    }
                    if (vo.isFinish()) {
                        PermissionTransferUI.this.finish();
                    }
                }
                // grantCallback is the static field and is read at call time, so a later start()
                // redirects the result from this screen.
                if (grantCallback != null)
                    grantCallback.onGranted(grantedList);
            }
        };
    }

    private ImageView logoView;
    private TextView contentView;
    private TextView okView;
    private TextView cancelView;

    @Override
    public void onResume() {
        super.onResume();
        // Covers coming back to this screen, for example from the system permission dialog, with
        // the permissions now held.
        if (AppUtils.hasPermission(permissions)) {
            if (callback != null) {
                callback.onGranted(Arrays.asList(permissions));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the static reference keeps the caller's callback from outliving this screen; a
        // screen recreated on rotation, or a later start(), still needs it.
        if (isFinishing() && grantCallback == startCallback) grantCallback = null;
        callback = null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_ok) {
            // The ${per_list} placeholder is replaced with the permission titles joined by "、";
            // vo's own template, when set, is passed ahead of the default resource string.
            String msgTemplate = StringUtils.getValue(vo.getAskMsgTemplate(),
                    getResources().getString(R.string.xmat_permission_ask_msg_template_default));
            String askMsg = msgTemplate.replace("${per_list}", describePermissions(permissions, "、"));

            // An explicit askMsg is passed ahead of the built text, and the dialog reports a grant
            // through callback.
            AskPermissionUtil.popPermissionTipDlg(this, vo.getAskTitle(), StringUtils.getValue(vo.getAskMsg(), askMsg), vo.getAskOk(), vo.getAskCancel(),
                    permissions, callback
            );
        } else if (v.getId() == R.id.tv_cancel) {
            // Cancel only finishes, with no callback notified; onDestroy then clears the static
            // callback if it is still the one from start().
            this.finish();
        }
    }

    /**
     * Titles come from the raw properties resource, keyed by permission code. Null or empty input
     * gives "". The map is keyed by title, so codes sharing a title collapse into one entry, and
     * output follows HashMap iteration order, not input order.
     */
    public String describePermissions(String[] permissions, String tab) {
        if (permissions == null || permissions.length < 1) {
            return "";
        }

        Map<String, String> titleMap = new HashMap<>();
        for (String per : permissions) {
            titleMap.put(PropertiesUtil.getInstance().getValue(R.raw.xmta_permission_code, per), per);
        }

        // The input is non-empty here, so the map holds at least one value and get(0) below always
        // has an entry.
        ArrayList<String> pList = new ArrayList<>(titleMap.values());
        // A single entry gives its title with the 权限 suffix and no status marker. With several
        // entries, each gets a granted or not-granted marker and the separator: for two titles T1
        // (granted) and T2 (not granted) with tab "、", the buffer reads "T1权限[已授权]、T2权限[未授权]、##",
        // and replacing "、##" removes the trailing separator.
        if (pList.size() <= 1) {
            return PropertiesUtil.getInstance().getValue(R.raw.xmta_permission_code, pList.get(0)) + "权限";
        } else {
            StringBuffer stringBuffer = new StringBuffer();
            for (String p : pList) {
                stringBuffer.append(PropertiesUtil.getInstance().getValue(R.raw.xmta_permission_code, p) + "权限");
                stringBuffer.append(AppUtils.hasPermission(p) ? "[已授权]" : "[未授权]");
                stringBuffer.append(tab);
            }

            return stringBuffer.append("##").toString().replace(tab + "##", "");
        }
    }

    /**
     * Serializable so it can travel as an intent extra, and its setters return this so calls can
     * be chained. Unset markers are -1 for ids, tint, visibility, gravity, typeface and text size,
     * DEF_COLOR for color ints, null for strings and scale type, and 0 for the layout.
     */
    public static class PtVO implements Serializable {
        private static final long serialVersionUID = -7249788985638238765L;
        /**
         * Used as the intent extra key in both start and onCreate; it equals the outer class's
         * simple name.
         */
        private static final String TAG = PermissionTransferUI.class.getSimpleName();

        /**
         * Marks a color as not set, so passing exactly this value leaves the view's color
         * unchanged.
         */
        public static final int DEF_COLOR = 0x123456;

        @Override
        public String toString() {
            return "PtVO{" +
                    "title='" + title + '\'' +
                    ", imgLogoID=" + imgLogoID +
                    ", iImageTintColor=" + iImageTintColor +
                    ", iBgID=" + iBgResID +
                    ", iBgColor=" + iBgColor +
                    ", iVisibility=" + iVisibility +
                    ", iScaleType=" + iScaleType +
                    ", content='" + content + '\'' +
                    ", ok='" + ok + '\'' +
                    ", cancel='" + cancel + '\'' +
                    ", cTextSize=" + cTextSize +
                    ", cTypeface=" + cTypeface +
                    ", cTextColor=" + cTextColor +
                    ", cBgColor=" + cBgColor +
                    ", cGravity=" + cGravity +
                    ", cVisibility=" + cVisibility +
                    ", askMsgTemplate='" + askMsgTemplate + '\'' +
                    ", askTitle='" + askTitle + '\'' +
                    ", askMsg='" + askMsg + '\'' +
                    ", askOk='" + askOk + '\'' +
                    ", askCancel='" + askCancel + '\'' +
                    ", isFinish=" + isFinish +
                    ", layoutResID=" + layoutResID +
                    ", isGrantedSucTip=" + isGrantedSucTip +
                    '}';
        }

        private String title;

        private int imgLogoID = -1;
        /**
         * A color resource id, not a color int; onCreate resolves it through ContextCompat.
         */
        private int iImageTintColor = -1;
        private int iBgResID = -1;
        private int iBgColor = DEF_COLOR;
        private int iVisibility = -1;
        private ImageView.ScaleType iScaleType;

        private String content;
        private String ok;
        private String cancel;

        /**
         * Stored as a float, but the setter takes an int, so only whole sp sizes can be set.
         */
        private float cTextSize = -1;
        private int cTypeface = -1;
        private int cTextColor = DEF_COLOR;
        private int cBgColor= DEF_COLOR;
        private int cGravity= -1;
        private int cVisibility= -1;

        public String getTitle() {
            return title;
        }

        /**
         * Every text setter accepts any Object and stores the result of BaseUtils.getS.
         */
        public PtVO setTitle(Object title) {
            this.title = BaseUtils.getS(title);
            return this;
        }

        public String getContent() {
            return content;
        }

        public PtVO setContent(Object content) {
            this.content = BaseUtils.getS(content);
            return this;
        }

        public String getOk() {
            return ok;
        }

        public PtVO setOk(Object ok) {
            this.ok = BaseUtils.getS(ok);
            return this;
        }

        public String getCancel() {
            return cancel;
        }

        public PtVO setCancel(Object cancel) {
            this.cancel = BaseUtils.getS(cancel);
            return this;
        }

        public int getImgLogoID() {
            return imgLogoID;
        }

        public PtVO setImgLogoID(@DrawableRes int imgLogoID) {
            this.imgLogoID = imgLogoID;
            return this;
        }

        /**
         * ${per_list}表示默认的权限列表
         */
        private String askMsgTemplate;
        private String askTitle;
        private String askMsg;
        private String askOk;
        private String askCancel;

        /**
         * This flag and isGrantedSucTip both default to true, so after a grant the screen shows
         * the success toast and finishes unless the caller turns them off.
         */
        private boolean isFinish = true;
        /**
         * 0, the default, or any value below it selects the built-in layout in onCreate.
         */
        @LayoutRes
        private int layoutResID;
        private boolean isGrantedSucTip = true;

        public String getAskMsgTemplate() {
            return askMsgTemplate;
        }

        public PtVO setAskMsgTemplate(Object askMsgTemplate) {
            this.askMsgTemplate = BaseUtils.getS(askMsgTemplate);
            return this;
        }

        public String getAskTitle() {
            return askTitle;
        }

        public PtVO setAskTitle(Object askTitle) {
            this.askTitle = BaseUtils.getS(askTitle);
            return this;
        }

        public String getAskMsg() {
            return askMsg;
        }

        public PtVO setAskMsg(Object askMsg) {
            this.askMsg = BaseUtils.getS(askMsg);
            return this;
        }

        public String getAskOk() {
            return askOk;
        }

        public PtVO setAskOk(Object askOk) {
            this.askOk = BaseUtils.getS(askOk);
            return this;
        }

        public String getAskCancel() {
            return askCancel;
        }

        /**
         * Unlike the other text setters, this one takes only a String.
         */
        public PtVO setAskCancel(String askCancel) {
            this.askCancel = BaseUtils.getS(askCancel);
            return this;
        }

        public float getcTextSize() {
            return cTextSize;
        }

        public PtVO setcTextSize(int cTextSize) {
            this.cTextSize = cTextSize;
            return this;
        }

        public int getcTypeface() {
            return cTypeface;
        }

        public PtVO setcTypeface(int cTypeface) {
            this.cTypeface = cTypeface;
            return this;
        }

        public int getcTextColor() {
            return cTextColor;
        }

        public PtVO setcTextColor(@ColorInt int cTextColor) {
            this.cTextColor = cTextColor;
            return this;
        }

        public int getcBgColor() {
            return cBgColor;
        }

        public PtVO setcBgColor(@ColorInt int cBgColor) {
            this.cBgColor = cBgColor;
            return this;
        }

        public int getcGravity() {
            return cGravity;
        }

        public PtVO setcGravity(int cGravity) {
            this.cGravity = cGravity;
            return this;
        }

        public boolean isFinish() {
            return isFinish;
        }

        public PtVO setFinish(boolean finish) {
            isFinish = finish;
            return this;
        }

        public int getLayoutResID() {
            return layoutResID;
        }

        public PtVO setLayoutResID(@LayoutRes int layoutResID) {
            this.layoutResID = layoutResID;
            return this;
        }

        public boolean isGrantedSucTip() {
            return isGrantedSucTip;
        }

        public PtVO setGrantedSucTip(boolean grantedSucTip) {
            isGrantedSucTip = grantedSucTip;
            return this;
        }

        public int getiImageTintColor() {
            return iImageTintColor;
        }

        public PtVO setiImageTintColor(@ColorRes int iImageTintColor) {
            this.iImageTintColor = iImageTintColor;
            return this;
        }

        public int getiBgResID() {
            return iBgResID;
        }

        public PtVO setiBgResID(@DrawableRes int iBgResID) {
            this.iBgResID = iBgResID;
            return this;
        }

        public int getiVisibility() {
            return iVisibility;
        }

        public PtVO setiVisibility(int iVisibility) {
            this.iVisibility = iVisibility;
            return this;
        }

        public ImageView.ScaleType getiScaleType() {
            return iScaleType;
        }

        public PtVO setiScaleType(ImageView.ScaleType iScaleType) {
            this.iScaleType = iScaleType;
            return this;
        }

        public int getcVisibility() {
            return cVisibility;
        }

        public PtVO setcVisibility(int cVisibility) {
            this.cVisibility = cVisibility;
            return this;
        }

        public int getiBgColor() {
            return iBgColor;
        }

        public PtVO setiBgColor(@ColorInt int iBgColor) {
            // Compared against DEF_COLOR in onCreate, so this value is never applied.
            this.iBgColor = iBgColor;
            return this;
        }
    }
}
