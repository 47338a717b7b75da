/*
 * Shows the feedback conversation: a pull-to-refresh list of messages fetched through
 * XMBApi.queryFeedback, an input box that sends new messages, and a contact entry used to tag each
 * sent message. setupRefresh, called from onCreate, installs a listener that runs loadNews, which
 * clears the list, fetches, prepends a developer prompt bubble and records the highest message ID
 * under the ACache key news_max_id_key. The static helpers hasLatestNews, cacheMaxId and
 * cacheMaxIdFromBean share that key to tell whether unseen replies exist. The contact string lives
 * under news_contact_key, and a message is not sent until a contact is available.
 */
package android.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.OpenMtaSDK.R;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.cazaea.sweetalert.SweetAlertDialog;
import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.just.agentweb.AgentWebView;
import com.nil.sdk.ui.BaseAppCompatActivity;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.ui.aid.MyTipDialog;
import com.nil.sdk.ui.vo.FeedBackBean;
import com.nil.sdk.utils.ACacheUtils;
import com.nil.sdk.utils.DensityUtils;
import com.nil.sdk.utils.Gid;
import com.nil.sdk.utils.ImgUtil;
import com.nil.sdk.utils.MobileInfoUtil;
import com.nil.sdk.utils.SoftKeyBoardListener;
import com.nil.sdk.utils.Spu;
import com.nil.sdk.utils.StringUtils;
import com.valsavia.mta.util.XMBApi;
import com.valsavia.mta.util.XMBApiCallback;
import com.xvx.sdk.payment.db.UserLoginDb;
import com.xvx.sdk.payment.utils.DataCheckUtils;
import com.xvx.sdk.payment.utils.UserIDUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import widget.app.ggplayer.RefreshLayout;
import widget.app.ggplayer.RefreshListener;

/**
 * 意见反馈二版UI
 */
public class FeedbackUIV2 extends BaseAppCompatActivity implements View.OnClickListener{

    /**
     * Tag for debug logs, which are written only when Spu.isSucK returns true for it.
     */
    protected static final String LOG_TAG = "FeedbackUIV2";
    RecyclerView recyclerView;
    LayoutInflater inflater;
    NewsAdapter adapter;
    EditText contentInput;
    RefreshLayout refreshLayout;
    TextView contactText,sendButton;
    RelativeLayout contactItem;

    /**
     * Starts the screen with the fb_title string as its title, giving StringUtils.getValue the
     * literal "意见反馈" as the fallback.
     */
    public static void open(Activity _context){
        Intent intent = new Intent(_context,FeedbackUIV2.class);
        intent.putExtra("title",StringUtils.getValue(Gid.getS(_context,Integer.valueOf(R.string.fb_title)),"意见反馈"));
        BaseUtils.startActivity(_context,intent);
    }

    /**
     * Same as the other open, but the caller's title is passed as is; onCreate applies it only
     * when StringUtils.noNullStr accepts it.
     */
    public static void open(Activity _context, String _title){
        Intent intent = new Intent(_context,FeedbackUIV2.class);
        intent.putExtra("title",_title);
        BaseUtils.startActivity(_context,intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xmta_feedback_ui_v2);
        setDisplayHomeAsUpEnabled(true);
        String title = getIntent().getStringExtra("title");
        if(StringUtils.noNullStr(title)){
            setTitle(title);
        }
        inflater= getLayoutInflater();
        sendButton = (TextView) findViewById(R.id.tvSend);
        contentInput = (EditText) findViewById(R.id.etContent);
        sendButton.setOnClickListener(this);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.rv);

        // The adapter starts with null data; rows are filled later by loadNews, which edits
        // adapter.getData() in place.
        adapter = new NewsAdapter(R.layout.xmta_feedback_news_item,null);

        // A one-column grid gives a plain vertical list.
        GridLayoutManager manager = new GridLayoutManager(getActivity(),1);
        manager.setOrientation(GridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);

        // Runs after the adapter and views are set, because the listener it installs calls
        // loadNews, which touches refreshLayout, adapter and recyclerView.
        setupRefresh();

        SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                if(Spu.isSucK(LOG_TAG)){
                    LogUtils.dTag(LOG_TAG,"keyBoardShow-->"+height);
                }
                // Keeps the newest message in view when the keyboard opens.
                scrollToBottom();
            }

            @Override
            public void keyBoardHide(int height) {
                if(Spu.isSucK(LOG_TAG)){
                    LogUtils.dTag(LOG_TAG,"keyBoardHide-->"+height);
                }
            }
        });

        contactItem = (RelativeLayout)findViewById(R.id.item_contact);
        contactItem.setOnClickListener(this);

        contactText = (TextView) findViewById(R.id.tvContact);
    }

    /**
     * Marker at the start of a message's content that makes the row render it as HTML in its
     * AgentWebView instead of plain text.
     */
    final String WEB_NEWS_PREFIX="[web_news]";

    /**
     * Rows are FeedBackBean items; convert casts each raw item, so the data list must hold only
     * FeedBackBean objects.
     */
    public class NewsAdapter extends BaseItemDraggableAdapter {

        @Override
        public void convert(BaseViewHolder helper, Object item) {
            bindNews(helper,(FeedBackBean)item);
        }

        public NewsAdapter(int layoutResId, List data) {
            super(layoutResId, data);
        }

        /**
         * 长按复制
         * @param holder
         * @param bean
         */
        protected void bindNews(BaseViewHolder holder, final FeedBackBean bean){
            final ImageView imgUser = holder.getView(R.id.img_user);
            final ImageView imgKF = holder.getView(R.id.img_kf);

            final TextView tvContent = holder.getView(R.id.tvContent);
            // Caps bubble width at screen width minus 106 dp for avatars and margins; e.g. a 1080
            // px wide screen at density 3 gives 1080 - 318 = 762 px.
            tvContent.setMaxWidth(ScreenUtils.getScreenWidth() - DensityUtils.dp2px(getActivity(),106.0F));

            String type = bean.getType();
            // A type equal to the developer sender name shows the support avatar and white bubble;
            // any other type, including null, shows the user avatar and green bubble.
            if(FeedbackUI.SenderType.developer.name().equals(type)){
                imgKF.setVisibility(View.VISIBLE);
                imgUser.setVisibility(View.GONE);
                tvContent.setBackgroundResource(R.drawable.xmta_fb_news_white);
            }else {
                imgKF.setVisibility(View.GONE);
                imgUser.setVisibility(View.VISIBLE);
                tvContent.setBackgroundResource(R.drawable.xmta_fb_news_green);
            }

            final String content = bean.getContent();
            // Null or empty content skips all of the content binding and long-press setup below.
            if(StringUtils.noNullStr(content)){
                AgentWebView webView = holder.getView(R.id.agent_webview);
                String splitTag = WEB_NEWS_PREFIX;
                if(content.startsWith(splitTag)){
                    webView.setVisibility(View.VISIBLE);
                    tvContent.setVisibility(View.GONE);
                    // replace removes every occurrence of the marker, not only the leading one;
                    // e.g. "[web_news]<p>Hi</p>" becomes "<p>Hi</p>".
                    String body = content.replace(splitTag,"");
                    if(StringUtils.noNullStr(body)){
                        // Adds an inline style to each img tag so pictures scale down to the web
                        // view width.
                        body = body.replace("<img","<img style=\"max-width:100%;height:auto\"");
                        // Base URL and history URL are null; the HTML comes entirely from the
                        // string.
                        webView.loadDataWithBaseURL(null, body, "text/html", "utf-8",
                                null);
                        webView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                final WebView.HitTestResult result = ((WebView) v).getHitTestResult();
                                // Only long presses on an image are consumed; other hits return
                                // false so default handling goes on.
                                if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                                    SweetAlertDialog dialog = new SweetAlertDialog(getActivity(),0)
                                            .setTitleText("保存图片")
                                            .setContentText("亲，您确定要保存本张图片至相册目录？")
                                            .setCancelText("取消")
                                            .setConfirmText("确定保存")
                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog dialog) {
                                                    // For IMAGE_TYPE hits getExtra holds the image URL,
                                                    // which is handed to ImgUtil.donwloadImg.
                                                    String url = result.getExtra();
                                                    ImgUtil.donwloadImg(getActivity(), url);
                                                    dialog.dismiss();
                                                }
                                            });
                                    dialog.show();
                                    return true;
                                }
                                return false;
                            }
                        });
                    }else {
                        // Reached when content is only the marker, e.g. exactly "[web_news]",
                        // leaving an empty body.
                        BaseUtils.popMyToast(getActivity(),"加载失败，请检查网络后重试！");
                    }
                }else {
                    webView.setVisibility(View.GONE);
                    tvContent.setVisibility(View.VISIBLE);
                    tvContent.setText(bean.getContent());
                    // Long press opens a confirm dialog; the text is copied only when the user
                    // confirms.
                    tvContent.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            SweetAlertDialog dialog = new SweetAlertDialog(getActivity(),0)
                                    .setTitleText("复制")
                                    .setContentText("亲，您确定要复制本条消息？")
                                    .setCancelText("取消")
                                    .setConfirmText("确定")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog dialog) {
                                            BaseUtils.openCopy(getActivity(),bean.getContent(),false);
                                            BaseUtils.popMyToast(getActivity(),"消息复制成功");
                                            dialog.dismiss();
                                        }
                                    });
                            dialog.show();
                            return true;
                        }
                    });
                }

                // Long press on either avatar puts this message's text, marker removed, into the
                // input box.
                final String body = content.replace(splitTag,"");
                imgKF.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        contentInput.setText(body);
                        return true;
                    }
                });
                imgUser.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        contentInput.setText(body);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Clears the list first, so it stays empty until the response arrives; both callbacks switch
     * to the UI thread before touching any views.
     */
    protected void loadNews(){
        clearNews();
        XMBApi.queryFeedback(new XMBApiCallback() {
            @Override
            public void onResponse(Serializable serializable, Call call, Response response) {
                ArrayList<FeedBackBean> data = (ArrayList<FeedBackBean>) serializable;
                handleResponse(data,call,response);
            }

            @Override
            public void onFailure(Call call, Exception ex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // finishRefresh runs on failure as well as on success, so the refresh
                        // spinner stops in either outcome.
                        refreshLayout.finishRefresh();
                        showInitError(getActivity());
                    }
                });
            }

            public void handleResponse(final ArrayList<FeedBackBean> data, Call call, Response response){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.finishRefresh();
                        // A null list leaves the cleared adapter empty and skips caching and the
                        // service notification.
                        if(adapter!=null&&data!=null){
                            // The fb_default_prompt_message greeting is inserted at index 0 as a
                            // developer message, so it shows first, on the support side.
                            FeedBackBean defaultNew = new FeedBackBean(getResources().getString(R.string.fb_default_prompt_message));
                            defaultNew.setType(FeedbackUI.SenderType.developer.name());
                            data.add(0,defaultNew);
                            adapter.getData().clear();
                            adapter.getData().addAll(data);
                            adapter.notifyDataSetChanged();
                            scrollToBottom();
                            // Stores the highest ID of the list, greeting included, then tells
                            // FeedbackService the messages were updated.
                            cacheMaxId(data);
                            FeedbackService.notifyNewsUpdated();
                        }
                    }
                });
            }
        });
    }

    //@实现onClick方法
    @Override
    public void onClick(View v) {
        // Read before either branch, since both the send path and the contact dialog need it.
        String contactKey = getContactKey();
        if(v.getId()==R.id.tvSend){
            String content=contentInput.getText().toString();
            // Checks run in order: empty text, illegal UTF-8, then missing contact; the message is
            // sent only when all three pass.
            if(StringUtils.isNullStr(content)){
                BaseUtils.popMyToast(getActivity(),"输入的内容不能为空");
            }else if(DataCheckUtils.isIllegalUTF8(content)){
                BaseUtils.popMyToast(getActivity(),Integer.valueOf(R.string.fb_illegal_utf8_tip));
            }else {
                // Without a contact nothing is sent; the dialog only saves the contact, so the
                // user must tap send again.
                if(StringUtils.isNullStr(contactKey)){
                    BaseUtils.popEditDlg(this, "填写联系信息", "", "电话、邮箱、QQ、微信等",
                            "保存",
                            "取消", 50, new MyTipDialog.DialogMethod() {
                                @Override
                                public void sure() {

                                }

                                @Override
                                public void sure(Object obj) {
                                    if(DataCheckUtils.isIllegalUTF8(obj.toString())){
                                        BaseUtils.popMyToast(getActivity(),Integer.valueOf(R.string.fb_illegal_utf8_tip));
                                    }else {
                                        ACacheUtils.setCacheValue("news_contact_key",(String) obj);
                                    }
                                }
                            });
                }else {
                    // The input is cleared and the message appended locally without waiting on
                    // sendFeedback, so it shows without a reload.
                    contentInput.setText("");
                    // Sender id is the contact and device code joined by a slash, e.g. "abc" and
                    // "D1" give "abc/D1".
                    XMBApi.sendFeedback(String.format("%s/%s",contactKey,MobileInfoUtil.getInstance(getActivity()).getDeviceCode()),content);

                    FeedBackBean bean = new FeedBackBean(content);
                    adapter.getData().add(bean);
                    adapter.notifyDataSetChanged();
                    scrollToBottom();
                }
            }
        }else if(v.getId() == R.id.item_contact){
            // The current contact is shown in the dialog masked by UserIDUtils.getStarTel.
            final String starContact = UserIDUtils.getStarTel(contactKey);
            BaseUtils.popEditDlg(this, StringUtils.isNullStr(contactKey) ? "填写联系信息" : "修改联系信息", starContact, "电话、邮箱、QQ或微信", "保存",
                    "取消", 50, new MyTipDialog.DialogMethod() {
                        @Override
                        public void sure() {

                        }

                        @Override
                        public void sure(Object obj) {
                            if(DataCheckUtils.isIllegalUTF8(obj.toString())){
                                BaseUtils.popMyToast(getActivity(),Integer.valueOf(R.string.fb_illegal_utf8_tip));
                            }else if(!obj.toString().equals(starContact)){
                                // An unedited masked value keeps the stored contact.
                                ACacheUtils.setCacheValue("news_contact_key",(String) obj);
                            }
                        }
                    });
        }
    }

    /**
     * Uses the cached news_contact_key value, with the logged-in user name from UserLoginDb as the
     * fallback passed to StringUtils.getValue.
     */
    public String getContactKey(){
        return StringUtils.getValue(ACacheUtils.getCacheValue("news_contact_key"), UserLoginDb.getUserName(""));
    }

    public void scrollToBottom(){
        if(adapter == null||recyclerView == null){
            return;
        }
        try {
            // Index of the last row, clamped to 0 for an empty list; e.g. 5 rows give 4 and none
            // give 0.
            int position = adapter.getData().size()-1;
            if(position<0){
                position = 0;
            }
            recyclerView.smoothScrollToPosition(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Error dialog of type 1 shown when the feedback query fails; a null context shows nothing.
     */
    public void showInitError(Context _context){
        if(_context == null){
            return ;
        }
        SweetAlertDialog dialog = new SweetAlertDialog(_context, 1).setTitleText("初始化失败")
                .setContentText("请确认网络畅通后重启应用再试")
                .setConfirmText("知道啦")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                    }
                });
        dialog.show();
    }

    protected void setupRefresh(){
        refreshLayout.setRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                loadNews();
            }
        });
        // Starts a refresh at once so the list loads when the screen opens.
        refreshLayout.autoRefresh();
    }

    /**
     * Hides the keyboard and empties the list; any exception, such as a missing adapter, is
     * printed and ignored.
     */
    public void clearNews(){
        try {
            KeyboardUtils.hideSoftInput(getActivity());
            adapter.getData().clear();
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * True only when the newest ID in newList exceeds the cached news_max_id_key, a missing cache
     * counting as 0; e.g. cache "12" and max 15 give true, max 12 gives false. Null or empty lists
     * and any parse error give false.
     */
    public static boolean hasLatestNews(ArrayList<FeedBackBean> newList){
        boolean flag = false;
        if(newList!= null && !newList.isEmpty()){
            try {
                String cacheId = ACacheUtils.getCacheValue("news_max_id_key");
                int localID = Integer.parseInt(StringUtils.isNullStr(cacheId)?"0":cacheId);
                int lastestId = FeedBackBean.getMaxID(newList);
                flag = lastestId > localID;
                if(Spu.isSucK(LOG_TAG)){
                    LogUtils.dTag(LOG_TAG,"hasLatestNews...."+"(curID/cacheID:"+lastestId+"/"+localID+"-"+flag+")");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return flag;
    }
    /**
     * Overwrites the cached max ID with the list's maximum even when it is lower than the stored
     * one; null or empty lists leave it unchanged.
     */
    public static void cacheMaxId(ArrayList<FeedBackBean> newList){
        if(newList!= null&&!newList.isEmpty()){
            try {
                int max = FeedBackBean.getMaxID(newList);
                ACacheUtils.setCacheValue("news_max_id_key", "" + max);
                if(Spu.isSucK(LOG_TAG)){
                    LogUtils.dTag(LOG_TAG,"cacheLatesNews...."+max);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Raises the cached max ID to the bean's ID only when larger; e.g. cache 20 with bean 18 keeps
     * 20, bean 25 stores 25. A non-numeric cache value throws and the cache is left unchanged.
     */
    public static void cacheMaxIdFromBean(FeedBackBean bean){
        if(bean!= null){
            try {
                String cacheId = ACacheUtils.getCacheValue("news_max_id_key");
                int localMaxId = Integer.parseInt(StringUtils.isNullStr(cacheId)?"0":cacheId);

                int max = Math.max(bean.getID(),localMaxId);
                ACacheUtils.setCacheValue("news_max_id_key", "" + max);
                if(Spu.isSucK(LOG_TAG)){
                    LogUtils.dTag(LOG_TAG,"cacheLatesNews...."+max);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
