/*
 * Shows a floating cloud of search keywords plus a text box, and routes the chosen keyword to a
 * local video search screen. onCreate loads the keyword list from the kw_list switch, builds the
 * views and posts message 258. The handler then runs a KeywordLoader thread that shuffles keywords
 * into displayKeywords and posts 515, and the handler feeds 15 of them into KeywordsView. Flings
 * of more than 100 px reshuffle and redisplay the cloud. Taps, the search button and the keyboard
 * search action all end in routeSearch, which opens LocalVideoActivity or VideoSearchActivity.
 */
package com.android.video.local;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nil.sdk.nb.utils.NbKeyBoardUtil;
import com.nil.sdk.ui.BaseAppCompatActivity;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.ui.aid.KeywordsView;
import com.nil.sdk.utils.StringUtils;
import com.nil.vvv.utils.AdSwitchUtils;
import com.daltero.dratelor.R;
import com.daltero.dratelor.activity.LocalVideoActivity;
import com.daltero.dratelor.fragment.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keyword list: entries separated by "##", fields of an entry by "@@":
 * name@@folders@@extension@@query, where folders are separated by "," and
 * an extension of "xx" means none.
 */
public class VideoSearchTipActivity extends BaseAppCompatActivity implements
        View.OnClickListener {
    protected static final String TAG = "VideoSearchTipActivity";
    /**
     * Splits the kw_list switch value into keyword entries.
     */
    private final String listSeparator = "##";
    /**
     * Splits one entry in routeSearch into name, folders, extension and query.
     */
    private final String fieldSeparator = "@@";
    private final String itemSeparator = ",";

    private final String keySeparator = ",";
    /**
     * Fallback list; in this list "所有视频" sits at index 8 of 29 entries, so shuffleKeywords keeps
     * indices 0 to 8 in order.
     */
    private String[] defaultKeywords = {"最新视频", "微信小视频", "QQ小视频","抖音小视频","淘宝小视频","MP4视频", "RMVB视频",
            "M4V视频", "所有视频", "增加水印", "模糊去水印", "裁剪去水印", "时长剪切", "视频加音乐", "视频压缩",
            "提取视频音乐", "视频拼接", "分辨率调节", "速度调节", "水平反转", "垂直反转", "旋转画面", "视频倒序",
            "作品库", "微信", "QQ", "2018", "2019", "2010",
    };
    private String[] keywords = defaultKeywords;// replaced by the kw_list switch in onCreate
    /**
     * Its length of 15 sets how many slots shuffleKeywords fills and matches the count that
     * feedKeywords pushes into the view.
     */
    private String[] displayKeywords = new String[15]; // random data

    Button searchButton;
    EditText keywordEdit;

    private KeywordsView keywordsView = null;
    private LinearLayout searchContent = null;
    private GestureDetector gestureDetector;
    private KeywordLoader keywordLoader = null;

    /**
     * Used as the title when the "title" extra is missing or empty.
     */
    private String defaultTitle = "小视频搜索";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_search_tip_ui);
        ThemeManager.applyStatusBarAndDecor(this);
        setDisplayHomeAsUpEnabled(true);

        ButterKnife.bind(this);
        // The switch value is split on "##", with defaultKeywords used as the fallback.
        keywords = AdSwitchUtils.getAry(AdSwitchUtils.Vs.kw_list.value, listSeparator, defaultKeywords, 20);

        initViews();

        // 获取标题
        String keyword = getIntent().getStringExtra("title");
        if (StringUtils.noNullStr(keyword)) {
            setTitle(keyword);
        } else {
            setTitle(defaultTitle);
        }
    }



    private void initViews() {
        searchContent = (LinearLayout) findViewById(R.id.searchContent);
        keywordsView = (KeywordsView) findViewById(R.id.word);
        keywordsView.setDuration(2000l);
        keywordsView.setOnClickListener(this);
        // Touches on the keyword cloud go through this detector, so GestureListener decides which
        // flings reshuffle.
        gestureDetector = new GestureDetector(new GestureListener());
        keywordsView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);

            }
        });
        // Starts the first keyword load; keywordsView is already looked up, so the later 515
        // refresh has a view to fill.
        handler.sendEmptyMessage(258);

        keywordEdit = (EditText) findViewById(R.id.etKeyword);
        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch();

                    // Hides the soft keyboard after a search is started from the keyboard action.
                    NbKeyBoardUtil.getInstance(VideoSearchTipActivity.this.getActivity()).hide();
                    return true;
                }
                return false;
            }
        });
        searchButton = (Button) findViewById(R.id.btnSearch);
        searchButton.setTextColor(ThemeManager.getAccentOnLightColor2((Context) this));
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });
    }

    public void startSearch() {
        // A missing edit box counts as an empty keyword and ends in the toast below.
        String keyword = keywordEdit == null ? null : keywordEdit.getText().toString();
        if (!TextUtils.isEmpty(keyword)) {
            routeSearch(keyword);
        } else {
            BaseUtils.popMyToast(getActivity(), "关键字不能为空");
        }
    }

    public class GestureListener implements
            android.view.GestureDetector.OnGestureListener {

        public boolean onDown(MotionEvent e) {

            // Returning true here is what lets the detector go on to report onFling for the
            // gesture.
            return true;

        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {

            // Horizontal checks come first, so a diagonal fling uses its horizontal direction:
            // dx=150 and dy=-200 takes this branch and passes 2 to go2Shwo. Rightward and downward
            // pass 2, leftward and upward pass 1.
            if (e2.getX() - e1.getX() > 100) {
                displayKeywords = shuffleKeywords();

                keywordsView.rubKeywords();
                feedKeywords(keywordsView, displayKeywords);
                keywordsView.go2Shwo(2);
                return true;
            } else if (e2.getX() - e1.getX() < -100) {
                displayKeywords = shuffleKeywords();

                keywordsView.rubKeywords();
                feedKeywords(keywordsView, displayKeywords);
                keywordsView.go2Shwo(1);
                return true;
            } else if (e2.getY() - e1.getY() < -100) {
                displayKeywords = shuffleKeywords();

                keywordsView.rubKeywords();
                feedKeywords(keywordsView, displayKeywords);
                keywordsView.go2Shwo(1);
                return true;
            } else if (e2.getY() - e1.getY() > 100) {
                displayKeywords = shuffleKeywords();

                keywordsView.rubKeywords();
                feedKeywords(keywordsView, displayKeywords);
                keywordsView.go2Shwo(2);
                return true;
            } else {
                // Moves of 100 px or less on both axes leave the cloud unchanged.
                return false;
            }

        }

        public void onLongPress(MotionEvent arg0) {

        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float arg2,
                                float arg3) {


            return false;

        }

        public void onShowPress(MotionEvent e) {


        }

        public boolean onSingleTapUp(MotionEvent e) {


            return false;

        }

    }

    // Keeps the keywords up to "所有视频" in order and shuffles the rest
    private String[] shuffleKeywords() {
        if (keywords != null && keywords.length > 0) {
            // The result is sized to displayKeywords, not to keywords, so it always has 15 slots.
            String[] result = new String[displayKeywords.length];
            int resultIdx = 0;
            // Copies keywords in order until "所有视频" is found, and resultIdx marks where the random
            // part starts. Without a match resultIdx stays 0 and the shuffle loop overwrites
            // everything copied here.
            for (int i = 0; i < keywords.length && i < result.length; i++) {
                result[i] = keywords[i];

                if (StringUtils.equalsIgnoreCase(allVideosKeyword, result[i])) {
                    resultIdx = i + 1;
                    break;
                }
            }

            List<String> displayContainer = new ArrayList<String>(); // 随机数据
            // Pool of the keywords after the fixed prefix; with the default list it holds indices
            // 9 to 28, which is 20 entries.
            for (int i = resultIdx; i < keywords.length; ++i) {
                displayContainer.add(keywords[i]);
            }

            for (int i = resultIdx; i < result.length; i++) {
                // Removing a random index avoids repeats, and size*random truncates to a valid
                // index. Each pick shrinks the pool, so it must hold at least result.length -
                // resultIdx entries; the default list gives 6 picks from 20.
                result[i] = displayContainer.remove((int) (displayContainer.size() * Math.random()));
                if (result[i] == null) {
                    System.out.println("nulnulnulnulnul");
                }
            }
            System.out.println("result's length = " + result.length);
            return result;
        }
        // A null or empty list is handed back unchanged.
        return keywords;
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // 258 moves the shuffle onto a worker thread.
            if (msg.what == 258) {
                keywordLoader = new KeywordLoader();
                new Thread(keywordLoader).start();

            } else if (msg.what == 515) {
                keywordsView.rubKeywords();
                feedKeywords(keywordsView, displayKeywords);
                keywordsView.go2Shwo(1);

            }
        }

    };

    class KeywordLoader implements Runnable {
        private KeywordLoader() {
        }

        public void run() {
            try {
                displayKeywords = shuffleKeywords();
                // A refresh is posted only when the shuffle produced entries.
                if (displayKeywords.length > 0) {
                    handler.sendEmptyMessage(515);
                }

            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }
    }


    private void feedKeywords(KeywordsView keywordsView, String[] arr) {
        // Feeds exactly 15 entries, so arr must have at least 15.
        for (int i = 0; i < 15; i++) {
            keywordsView.feedKeyword(arr[i]);
        }
    }

    public void onClick(View v) {
        // The clicked view is the keyword TextView; its text is mirrored into the edit box before
        // routing.
        TextView keywordCtrl = (TextView) v;
        String keyword = keywordCtrl.getText().toString();
        keywordEdit.setText(keyword);
        routeSearch(keyword);
    }
    /**
     * Also marks the end of the fixed prefix in shuffleKeywords.
     */
    private String allVideosKeyword = "所有视频";

    public void routeSearch(String selectKeyword) {
        // When hasGoodRate returns true, no search screen is opened.
        if (BaseUtils.hasGoodRate(getActivity())) {
            return;
        }

        // For example, "微信小视频@@/a/,/b/@@xx@@abc" gives keyword "微信小视频", folders "/a/,/b/", ext
        // null because of "xx", and keywordExt "abc".
        String[] arr = selectKeyword.split(fieldSeparator);
        int len = arr.length;
        // queryKey keeps the original name for both target screens, while keyword below may be
        // rewritten into a search pattern.
        String queryKey = arr[0]; //关键字0

        String keyword = arr[0]; //关键字1
        String folders = null;
        String ext = null;
        String keywordExt = null;

        if (len >= 2) {
            folders = arr[1];
        }
        if (len >= 3) {
            ext = arr[2];
            if ((StringUtils.equalsIgnoreCase("xx", ext))) {//无用的标记
                ext = null;
            }
            if (len >= 4) {
                keywordExt = arr[3];
                if ((StringUtils.equalsIgnoreCase("xx", keywordExt))) {
                    keywordExt = null;
                }
            }
        }
        AdSwitchUtils.reportError(getActivity(), "NiN搜索词：" + keyword);

        if (StringUtils.equalsIgnoreCase("最新视频", keyword)) {
            keyword = "%";
        } else if (StringUtils.equalsIgnoreCase("微信小视频", keyword)) {
            // The preset folder list applies only when the entry gave no folders; ext defaults to
            // "mp4" the same way.
            folders = StringUtils.noNullStr(folders) ? folders : "/tencent/MicroMsg/WeiXin/,/tencent/MicroMsg/,/Android/data/com.tencent.mm/MicroMsg/";
            ext = StringUtils.noNullStr(ext) ? ext : "mp4";
            LocalVideoActivity.start(getActivity(), folders, ext, queryKey, keywordExt);
            return;
        } else if (StringUtils.equalsIgnoreCase("QQ小视频", keyword)) {
            folders = StringUtils.noNullStr(folders) ? folders : "/tencent/MobileQQ/shortvideo/,/tencent/MobileQQ/,/Android/data/com.tencent.mobileqq/Tencent/MobileQQ/";
            ext = StringUtils.noNullStr(ext) ? ext : "mp4";
            LocalVideoActivity.start(getActivity(), folders, ext, queryKey, keywordExt);
            return;
        } else if (StringUtils.equalsIgnoreCase("抖音小视频", keyword)) {
            // Unlike the other preset branches, this one leaves ext as parsed, so it can stay
            // null.
            folders = StringUtils.noNullStr(folders) ? folders : "/Android/data/com.ss.android.ugc.aweme/cache/cache,/Android/data/com.ss.android.ugc.aweme/cache/cachev2,/Android/data/com.ss.android.ugc.aweme/cache/videocache,/Android/data/com.ss.android.ugc.aweme/cache/aweme_cache";
            LocalVideoActivity.start(getActivity(), folders, ext, queryKey, keywordExt);
            return;
        } else if (StringUtils.equalsIgnoreCase("淘宝小视频", keyword)) {
            folders = StringUtils.noNullStr(folders) ? folders : "/Android/data/com.taobao.taobao/cache/video-cache/,/Android/data/com.taobao.taobao/files/video/";
            ext = StringUtils.noNullStr(ext) ? ext : "mp4";
            LocalVideoActivity.start(getActivity(), folders, ext, queryKey, keywordExt);
            return;

        } else if (StringUtils.equalsIgnoreCase("微信", keyword)) {
            // Each mapped name from here on only rewrites keyword and falls through to
            // VideoSearchActivity.
            keyword = "weixin";
        } else if (StringUtils.equalsIgnoreCase("QQ", keyword)) {
            keyword = "qq";
        } else if (StringUtils.equalsIgnoreCase("作品库", keyword)) {
            keyword = "]_";
        } else if (StringUtils.equalsIgnoreCase("MP4视频", keyword)) {
            keyword = ".mp4";
        } else if (StringUtils.equalsIgnoreCase("RMVB视频", keyword)) {
            keyword = ".rmvb";
        } else if (StringUtils.equalsIgnoreCase("M4V视频", keyword)) {
            keyword = ".m4v";
        } else if (StringUtils.equalsIgnoreCase(allVideosKeyword, keyword)) {//所有视频
            keyword = "/";
        } else {
            // An unmapped keyword that carries folders goes to LocalVideoActivity; without folders
            // it is searched as typed.
            if (StringUtils.noNullStr(folders)) {
                LocalVideoActivity.start(getActivity(), folders, ext, queryKey, keywordExt);
                return;
            }
        }

        // Reached for the remapped names and for free text without folders.
        VideoSearchActivity.start(getActivity(), keyword, queryKey);

    }
}
