/*
 * Lets the user search video files by keyword, shows the matches in a one-column list and acts on
 * a chosen file through a bottom-sheet menu. The keyword comes either from the launching intent or
 * from the text box. The search button and the keyboard's search action both store it in the
 * keyword field and call search, which onResume also calls, so the list is rebuilt each time the
 * screen comes back. Tapping a row records selectedPosition, and the menu handler reads the item
 * at that position to rename, delete, share, open or inspect the file. Deletion removes the row
 * from the list afterwards, while rename changes the item in place and in its database record.
 */
package com.android.video.local;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.video.VideoPlayActivity;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.cazaea.sweetalert.SweetAlertDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.krossovochkin.bottomsheetmenu.BottomSheetMenu;
import com.nil.sdk.ui.BaseAppCompatActivity;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.ui.aid.MyTipDialog;
import com.nil.sdk.utils.StringUtils;
import com.thirdcodes.andbase.AbTaskListener;
import com.daltero.dratelor.R;
import com.daltero.dratelor.fragment.ThemeManager;

import java.io.File;
import java.util.List;

import app.dratelor.AudioPlayHelper;
import app.dratelor.EmptyView;
import app.dratelor.InputDialog;
import app.dratelor.MediaInfoHelper;
import app.dratelor.MediaUtils;
import app.dratelor.OpenFileUtil;
import app.dratelor.VideoEditMenu;
import app.dratelor.VideoSearchResultAdapter;

/**
 * 本地视频搜索界面
 */
public class VideoSearchActivity extends BaseAppCompatActivity implements BaseQuickAdapter.OnItemClickListener,BottomSheetMenu.BottomSheetMenuListener{
    @BindView(R.id.rv)
    RecyclerView rv;
    @BindView(R.id.btnSearch)
    Button btnSearch;
    @BindView(R.id.etKeyword)
    EditText etKeyword;
    /**
     * Index of the last tapped row; the menu handler reads it after the bottom sheet is chosen
     * from, so it must be set before the sheet is shown.
     */
    int selectedPosition;
    private LayoutInflater inflater;
    /**
     * Current search term; while it is null or empty, search returns without touching the list.
     */
    private String keyword=null;
    VideoSearchResultAdapter adapter;
    private String defaultTitle="小视频搜索";

    /**
     * Packs keyword and title as intent extras that onCreate reads back; any failure while
     * starting is only logged, so the caller gets no error.
     */
    public static void start(Context context, String keyword,String title){
        try{
            Intent it=new Intent(context,VideoSearchActivity.class);
            it.putExtra("keyword",keyword);
            it.putExtra("title",title);
            BaseUtils.startActivity(it);
        }catch (Exception e){
            Log.e("VideoSearchActivity","Exception",e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_search_ui);

        ThemeManager.applyStatusBarAndDecor(this);

        setDisplayHomeAsUpEnabled(true);
        inflater=getLayoutInflater();
        // Binding has to happen before any use of rv, btnSearch or etKeyword below, or those
        // fields are still null.
        ButterKnife.bind(this);



        btnSearch.setTextColor(ThemeManager.getAccentOnLightColor2((Context) this));

        String title = getIntent().getStringExtra("title");

        // A missing or empty title extra falls back to defaultTitle.
        if (StringUtils.noNullStr(title)){
            this.setTitle(title);
        } else {
            this.setTitle(defaultTitle);
        }
        keyword = getIntent().getStringExtra("keyword");

        // setupList creates the adapter, so it must run before any call to search; onResume, which
        // searches, only runs after onCreate.
        setupList();
        etKeyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        etKeyword.setInputType(InputType.TYPE_CLASS_TEXT);
        etKeyword.setOnEditorActionListener((v,actionId,event)-> onSearchAction(v,actionId,event));
        etKeyword.requestFocus();

        // Delayed by 300 ms so the edit text already has focus and is attached when the soft
        // keyboard is requested.
        new Handler().postDelayed(()-> showKeyboard(), 300);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed input; blank text keeps the previous keyword and only shows a toast, so
                // "  " counts as empty.
                String _keyword=etKeyword.getText().toString().trim();
                if (StringUtils.isNullStr(_keyword)){
                    ToastUtils.showLong("关键字不能为空");
                }else{
                    keyword=_keyword;
                    search();
                }
            }
        });
    }

    /**
     * Handles only the IME search action; returning true consumes it, and the keyboard is hidden
     * whether or not the text was blank. Any other action returns false so default handling goes
     * on.
     */
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String _keyword=etKeyword.getText().toString().trim();
            if (StringUtils.isNullStr(_keyword)){

            }else{
                keyword=_keyword;
                search();
            }
            KeyboardUtils.hideSoftInput(etKeyword);
            return true;
        }
        return false;
    }

    private void showKeyboard(){
        InputMethodManager manager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if (manager!=null){
            manager.showSoftInput(etKeyword, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs right after onCreate, so a keyword passed in the intent is searched at once;
        // returning from another screen refreshes the results too.
        search();
    }

    /**
     * Clears and refills the adapter's backing list directly, then notifies once; a null or empty
     * result leaves the list empty and shows a toast.
     */
    private void search(){
        if (StringUtils.isNullStr(keyword)){
            return;
        }
        adapter.getData().clear();
        List<POMediaVO> list= POMediaVO.getSearchFiles(keyword);
        if (list==null || list.size()<1){
            ToastUtils.showLong("未搜索到任何视频，请修改关键字后再试");
        }else{
            adapter.getData().addAll(list);
        }
        adapter.notifyDataSetChanged();
    }

    public void setupList(){
        // Starts with null data, so the list is empty until the first search fills it.
        adapter=new VideoSearchResultAdapter(getActivity(),R.layout.smlist_file_item,null);
        adapter.setOnItemClickListener(this);
        GridLayoutManager llm = new GridLayoutManager(getActivity(), 1);
        llm.setOrientation(GridLayoutManager.VERTICAL);
        rv.setLayoutManager(llm);

        // EmptyView gets both the adapter and the recycler view so it can show the placeholder
        // image and texts while there are no rows.
        emptyHelper=new EmptyView(getActivity(),adapter,rv);
        emptyHelper.show(R.drawable.ic_empty_search,"没有找到相关视频","试试其他关键词",null,null);
        rv.setAdapter(adapter);
    }

    private EmptyView emptyHelper;

    @Override
    public void onItemClick(BaseQuickAdapter baseAdapter, View view, int position) {
        // The adapter is told the selected row as well; the sheet is then built with this activity
        // as listener, which inflates the menu and receives the chosen item.
        selectedPosition=position;
        adapter.setSelectedPosition(selectedPosition);
        new BottomSheetMenu.Builder(getActivity(), this).show();
    }

    @Override
    public void onCreateBottomSheetMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.menu_local_video_click_video, menu);
    }

    @Override
    public void onBottomSheetMenuItemSelected(MenuItem menuItem) {
        // Returns quietly if the item or its path is null; a file no longer on disk gets a toast
        // and nothing else, so every branch below works on an existing file.
        if (selectedPosition>=0){
            if(adapter!=null) {



                POMediaVO vo=(POMediaVO)adapter.getItem(selectedPosition);

                if (vo==null){
                    return;
                }
                if (vo.path==null){
                    return;
                }

                File file=new File(vo.path);
                if (!file.exists()){
                    BaseUtils.popMyToast(getActivity(),file.getName()+"文件已删除");
                    return;
                }
                // Each menu id maps to one action; an id not listed here does nothing.
                int itemId=menuItem.getItemId();
                if (itemId==R.id.action_rename){
                    rename(vo);
                }else if (itemId==R.id.action_edit){
                    VideoEditMenu.show(getActivity(),file.getAbsolutePath());
                }else if (itemId==R.id.action_open){
                    VideoPlayActivity.start2(getActivity(),file.getAbsolutePath());
                }else if (itemId==R.id.action_del){
                    confirmDelete(vo);
                }else if (itemId==R.id.action_share){
                    share(file);
                }else if (itemId==R.id.action_info){
                    showFileInfo(file);
                }else if (itemId==R.id.action_file_info){
                    MyTipDialog.popDialog(getActivity(),"文件属性信息",MediaInfoHelper.getMediaInfo(file.getAbsolutePath()),"关闭查看");
                }else if (itemId==R.id.action_file_dir){
                    VideoDirActivity.start3(getActivity(),file.getParent());
                }else if (itemId==R.id.action_third_play){
                    AudioPlayHelper.openInExternalPlayer(getActivity(),file);
                }
            }
        }

    }

    private void showFileInfo(File file) {
        // Only the absolute path is shown; the confirm button copies that same path to the
        // clipboard and closes the dialog.
        String filePath="路径："+file.getAbsolutePath();
        new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                .setTitleText("文件信息")
                .setContentText(filePath)
                .setCancelText("关闭")
                .setConfirmText("复制路径")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        // 将文本内容放到系统剪贴板里。
                        cm.setText(file.getAbsolutePath());
                        ToastUtils.showShort("复制成功");
                        sweetAlertDialog.dismiss();
                    }
                })
                .show();
    }

    private void share(File file) {

        OpenFileUtil.share(file);

    }
    private void confirmDelete(POMediaVO vo) {
        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText("确定删除")
                .setContentText("确定删除文件“"+vo.title+"”吗？")
                .setCancelText("取消")
                .setConfirmText("确定")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // get does the file and database work, update closes the dialog and
                        // reports; the deleted field is set in the first and read in the second.
                        BaseUtils.doAbTask(new AbTaskListener() {

                            boolean deleted=false;
                            @Override
                            public void get() {

                                // deleteMediaFile receives the video file, its thumbnail path and
                                // this activity.
                                deleted=MediaUtils.deleteMediaFile(new File(vo.path),vo.thumb_path,VideoSearchActivity.this);

                                // 文件已删除或已不存在时，同时删除数据库记录
                                if (deleted || !new File(vo.path).exists()){
                                    // After this line deleted is true only if a database row was
                                    // removed, so a file gone from disk whose record removal fails
                                    // is still reported as a failure.
                                    deleted=new PODbHelper<POMediaVO>().delete2(vo)>0;
                                }


                            }

                            @Override
                            public void update() {
                                sweetAlertDialog.dismiss();
                                if (deleted){
                                    // Removes the row that holds the deleted item, wherever it
                                    // now sits in the list.
                                    int pos=adapter.getData().indexOf(vo);
                                    if (pos>=0){
                                        adapter.remove(pos);
                                    }
                                    BaseUtils.popMyToast(getActivity(),"文件删除成功！");
                                }else{
                                    BaseUtils.popMyToast(getActivity(),"文件删除失败！");
                                }

                            }
                        });
                    }
                })
                .show();
    }


    private void rename(POMediaVO media) {
        if (media==null || adapter==null) return;
        File file=new File(media.path);
        // The dialog edits the name without its extension, which is added back afterwards:
        // changing "clip.mp4" to "trip" renames the file to "trip.mp4". A file with no extension
        // takes the input as it is.
        final String extension = FileUtils.getFileExtension(file);
        String nameNoExt = FileUtils.getFileNameNoExtension(file);
        new InputDialog(getActivity(), "重命名",  "",nameNoExt, "确定", "取消", new InputDialog.InputListener() {
            @Override
            public void onInput(InputDialog dialog, String input) {
                // Empty input shows a toast and leaves the dialog open for another try.
                if (com.blankj.utilcode.util.StringUtils.isEmpty(input)) {
                    ToastUtils.showShort("请输入文件名!");
                } else {
                    dialog.dismiss();
                    String name = com.blankj.utilcode.util.StringUtils.isEmpty(extension) ? input : input + "." + extension;
                    boolean b = FileUtils.rename(file, name);
                    if (b) {
                        BaseUtils.popMyToast(getActivity(), "文件重命名成功！");
                        //重命名成功
                        media.title=name;
                        // The new path is built from the old parent directory because file still
                        // points at the old name; the new title and path are then written to the
                        // database and the list redrawn.
                        media.path=file.getParent()+ File.separator+name;
                        new PODbHelper<POMediaVO>().update2(media);


                        adapter.notifyDataSetChanged();
                    }else{
                        BaseUtils.popMyToast(getActivity(), "文件重命名失败！");
                    }



                }
            }
        }).show();
    }

}
