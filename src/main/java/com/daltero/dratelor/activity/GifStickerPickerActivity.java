/*
 * Lets the user pick a sticker image and returns its path to the caller as the "gif_path" extra
 * with RESULT_OK. Once storage read permission is held, saved recent picks appear at once while a
 * background thread queries MediaStore for GIF, PNG and JPEG files. Those results, with asset
 * stickers placed first, go back to the main thread, which owns all list state. The grid shows
 * filteredGifs, filled page by page from allGifs by the current folder label and search text;
 * scrolling near the end, typing and choosing a folder all restart or extend that paging. Tapping
 * a cell opens a preview, and confirming records the path among the recents before finishing.
 */
package com.daltero.dratelor.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;
import com.nil.sdk.ui.BaseAppCompatActivity;
import com.daltero.dratelor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.dratelor.ImageLoader;

/**
 * GIF 贴纸选择器。
 *
 * 后台线程查询 MediaStore 获取 GIF + 图片文件，
 * 主线程只做数据更新 + UI 渲染，列表按页加载。
 */
public class GifStickerPickerActivity extends BaseAppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult to tell this permission request apart
     * from others.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 1001;
    /**
     * Upper bound on matching items one loadNextPage call appends; its scan stops as soon as this
     * many are added.
     */
    private static final int PAGE_SIZE = 60;

    /**
     * SharedPreferences file and key holding recent picks as one "|"-joined string, newest first,
     * trimmed to MAX_RECENTS entries by saveRecentGif.
     */
    private static final String PREFS_NAME = "sticker_recents";
    private static final String KEY_RECENTS = "recent_paths";
    private static final int MAX_RECENTS = 10;
    /**
     * One grid entry. folder is the bare parent directory name or the built-in folder name, and is
     * what folder filtering compares against. animated is true for GIFs and drives both the grid
     * tag and the GIF path in showPreview. size is in bytes and is 0 for built-in and recent
     * items.
     */
    static class GifItem {
        /**
         * path is a filesystem path for scanned items and an asset URI for built-in ones; recent
         * items may be either.
         */
        String path; String name; long size; String folder; boolean animated;
        GifItem(String p, String n, long s, String f, boolean a) {
            path = p; name = n; size = s; folder = f; animated = a;
        }
    }

    private RecyclerView gifList;
    private GifAdapter gifAdapter;
    private View emptyView;
    private ProgressBar loadingBar;
    private TextView folderTab;
    private RecyclerView folderList;
    private FolderAdapter folderAdapter;
    private EditText searchInput;

    private View previewPanel;
    private ImageView previewImage;
    private TextView previewName;

    /**
     * Full result of the last scan, with built-in stickers first; replaced only on the main thread
     * in onGifsLoaded.
     */
    private final List<GifItem> allGifs = new ArrayList<>();
    /**
     * Items the grid adapter displays: a filtered, paged prefix of allGifs, or the recents before
     * the first scan finishes.
     */
    private final List<GifItem> filteredGifs = new ArrayList<>();
    private int page = 0;
    // 下一页在 allGifs 中开始扫描的位置
    private int nextScanIndex = 0;
    /**
     * hasMore turns false once a scan reaches the end of allGifs; loading guards loadNextPage
     * against being entered again while a scan runs.
     */
    private boolean hasMore = true;
    private boolean loading = false;
    /**
     * Adapter position of the highlighted cell, or -1 for none; positions only make sense for the
     * current contents of filteredGifs.
     */
    private int selectedIndex = -1;
    /**
     * Full folder label as shown in the panel, count suffix included, such as "Camera (12)"; "全部"
     * means no folder filter.
     */
    private String currentFolder = "全部";
    /**
     * Panel labels: "全部" first, then the built-in label if there are any built-ins, then one label
     * per scanned directory.
     */
    private final List<String> folderNames = new ArrayList<>();
    private List<GifItem> recentGifs = new ArrayList<>();
    private boolean filterPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_picker);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        gifList = findViewById(R.id.rv_gif_list);
        emptyView = findViewById(R.id.empty_view);
        loadingBar = findViewById(R.id.progress_loading);
        folderTab = findViewById(R.id.tv_folder_tab);
        folderList = findViewById(R.id.folder_panel);
        searchInput = findViewById(R.id.et_sticker_search);
        previewPanel = findViewById(R.id.preview_panel);
        previewImage = findViewById(R.id.iv_preview_large);
        previewName = findViewById(R.id.tv_preview_name);
        View btnBack = findViewById(R.id.btn_gif_back);
        View btnPreviewConfirm = findViewById(R.id.btn_preview_confirm);
        View btnPreviewCancel = findViewById(R.id.btn_preview_cancel);

        btnBack.setOnClickListener(v -> onBackClicked(v));
        // Three columns; the scroll threshold below counts item positions, not rows.
        gifList.setLayoutManager(new GridLayoutManager(this, 3));

        gifAdapter = new GifAdapter();
        gifList.setAdapter(gifAdapter);

        // Smooth item animations
        DefaultItemAnimator anim = new DefaultItemAnimator();
        anim.setAddDuration(200); anim.setChangeDuration(200); anim.setMoveDuration(200); anim.setRemoveDuration(200);
        gifList.setItemAnimator(anim);

        gifList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Only downward scrolls trigger paging, and only when no page is loading and
                // unscanned items remain.
                if (dy > 0 && !loading && hasMore) {
                    GridLayoutManager lm = (GridLayoutManager) rv.getLayoutManager();
                    if (lm == null) return;
                    int last = lm.findLastVisibleItemPosition(), total = lm.getItemCount();
                    // Six or fewer positions past the last visible one triggers the next page:
                    // with 60 items and position 54 visible, 60 - 54 = 6 loads more.
                    if (total - last <= 6) loadNextPage();
                }
            }
        });

        folderAdapter = new FolderAdapter();
        folderList.setLayoutManager(new GridLayoutManager(this, 2));
        folderList.setAdapter(folderAdapter);

        folderTab.setOnClickListener(v -> toggleFolderPanel(v));

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Every edit restarts paging from the first page, so the search covers the whole list
            // rather than only the cells already shown.
            @Override public void afterTextChanged(Editable s) { resetPaging(); }
        });

        btnPreviewCancel.setOnClickListener(v -> hidePreview(v));
        btnPreviewConfirm.setOnClickListener(v -> confirmSelection(v));

        // Without permission nothing loads here; the scan starts from onRequestPermissionsResult
        // once the grant arrives.
        if (hasStoragePermission()) {
            // Load recents first (instant), then load full folder structure
            loadRecentGifs();
            // Recents fill the grid straight away; onGifsLoaded later replaces them with the first
            // page of the full list.
            if (!recentGifs.isEmpty()) {
                showRecentGifs();
            }
            loadGifsAsync();
        } else requestStoragePermission();
    }

    private void onBackClicked(View v) { finish(); }

    private void toggleFolderPanel(View v) {
        // Any visibility other than VISIBLE counts as hidden, so a GONE or INVISIBLE panel is
        // shown.
        boolean show = folderList.getVisibility() != View.VISIBLE;
        folderList.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void hidePreview(View v) { previewPanel.setVisibility(View.GONE); }

    private void confirmSelection(View v) {
        // Does nothing until a cell has been tapped, since selectedGifPath is set only in
        // showPreview.
        if (selectedGifPath != null) {
            // The pick is stored before the result is set, so the next opening lists it first
            // among the recents.
            saveRecentGif(selectedGifPath);
            Intent data = new Intent(); data.putExtra("gif_path", selectedGifPath);
            setResult(RESULT_OK, data); finish();
        }
    }

    /**
     * Path of the item last shown in the preview, or null before any tap; this is the value
     * returned on confirm.
     */
    private String selectedGifPath;

    // ================== 权限 ==================

    private boolean hasStoragePermission() {
        // From API 33 image reads are governed by READ_MEDIA_IMAGES instead of
        // READ_EXTERNAL_STORAGE; requestStoragePermission uses the same split, so the check and
        // the request match.
        if (Build.VERSION.SDK_INT >= 33)
            return ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_IMAGES") == PackageManager.PERMISSION_GRANTED;
        else
            return ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= 33)
            ActivityCompat.requestPermissions(this, new String[]{ "android.permission.READ_MEDIA_IMAGES" }, REQUEST_STORAGE_PERMISSION);
        else
            ActivityCompat.requestPermissions(this, new String[]{ "android.permission.READ_EXTERNAL_STORAGE" }, REQUEST_STORAGE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // Only one permission is requested, so only the first result is inspected; a denial
            // leaves the empty view showing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadGifsAsync();
            } else {
                Toast.makeText(this, "需要存储权限才能扫描贴纸图片", Toast.LENGTH_SHORT).show();
                updateEmptyState(true);
            }
        }
    }

    // ================== 最近使用 ==================

    private void loadRecentGifs() {
        recentGifs.clear();
        android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String joined = prefs.getString(KEY_RECENTS, "");
        if (TextUtils.isEmpty(joined)) return;
        // The separator is a regex metacharacter and needs the escape; stored "a|b" splits into
        // "a" and "b".
        String[] paths = joined.split("\\|");
        for (String p : paths) {
            // File entries whose file no longer exists are dropped and asset entries are kept; size
            // is not stored, so recents show 0.
            if (!TextUtils.isEmpty(p) && (p.startsWith("file:///android_asset/") || new File(p).exists())) {
                // For an asset entry the parent directory is "stickers", so a recent built-in
                // sticker carries that folder name rather than the built-in one.
                String name = new File(p).getName();
                boolean animated = name.toLowerCase().endsWith(".gif");
                String folder = new File(p).getParentFile() != null ?
                        new File(p).getParentFile().getName() : "其他";
                recentGifs.add(new GifItem(p, name, 0, folder, animated));
            }
        }
    }

    private void saveRecentGif(String path) {
        android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String joined = prefs.getString(KEY_RECENTS, "");
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(joined)) Collections.addAll(list, joined.split("\\|"));
        // Removing an earlier copy first keeps each path once: with stored "a|b|c", picking b
        // gives "b|a|c". The loop then drops entries from the tail until at most MAX_RECENTS
        // remain.
        list.remove(path); list.add(0, path);
        while (list.size() > MAX_RECENTS) list.remove(list.size() - 1);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // finish() can follow immediately.
        prefs.edit().putString(KEY_RECENTS, TextUtils.join("|", list)).apply();
    }

    /**
     * Shows recents without touching allGifs or the paging counters; selection is cleared because
     * positions now refer to a different list.
     */
    private void showRecentGifs() {
        filterPending = true;
        filteredGifs.clear();
        filteredGifs.addAll(recentGifs);
        selectedIndex = -1;
        gifAdapter.notifyDataSetChanged();
        updateEmptyState(filteredGifs.isEmpty());
    }

    // ================== 异步加载 ==================

    private void loadGifsAsync() {
        loadingBar.setVisibility(View.VISIBLE);
        // If recents are on screen the grid stays visible under the progress bar; otherwise it is
        // hidden until results arrive.
        if (filteredGifs.isEmpty()) gifList.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        // The query runs on a plain background thread that touches no view or shared list; its
        // results come back through runOnUiThread.
        new Thread(() -> queryMediaStoreGifs()).start();
    }

    private void queryMediaStoreGifs() {
        List<GifItem> newItems = new ArrayList<>();
        java.util.Map<String, Integer> fc = new java.util.HashMap<>();
        android.content.ContentResolver cr = getContentResolver();
        String[] projection = {
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DISPLAY_NAME
        };
        // 只查询常见的贴纸格式
        String selection = MediaStore.Images.Media.MIME_TYPE + " IN (?, ?, ?)";
        String[] selReq = { "image/gif", "image/png", "image/jpeg" };
        // Newest modified files first; that order carries into allGifs after the built-in
        // stickers.
        String sort = MediaStore.Images.Media.DATE_MODIFIED + " DESC";

        try (Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, selReq, sort)) {
            if (cursor != null) {
                int pathCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
                int mimeCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
                int nameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(pathCol);
                    // Rows with no DATA path, or whose file is no longer on disk, are skipped.
                    if (path == null || !new File(path).exists()) continue;
                    long size = cursor.getLong(sizeCol);
                    String mime = cursor.getString(mimeCol);
                    String displayName = cursor.getString(nameCol);
                    // Only GIFs count as animated; PNG and JPEG rows are shown as stills.
                    boolean isAnimated = "image/gif".equals(mime);
                    File file = new File(path);
                    String folderName = file.getParentFile() != null ?
                            file.getParentFile().getName() : "其他";
                    newItems.add(new GifItem(path,
                            displayName != null ? displayName : file.getName(), size, folderName, isAnimated));
                    // 统计文件夹
                    String fk = file.getParentFile() != null ? file.getParentFile().getAbsolutePath() : "其他";
                    // Three files in one directory bring its count to 3, which becomes the label
                    // "name (3)" below.
                    fc.put(fk, fc.getOrDefault(fk, 0) + 1);
                }
            }
        } catch (Exception e) { Log.e("GifStickerPickerActivity", "Exception", e); }

        List<String> nfn = new ArrayList<>();
        nfn.add("全部");
        // Labels follow HashMap iteration order, which is unspecified, so the folders are not
        // sorted by name or by count.
        for (java.util.Map.Entry<String, Integer> e : fc.entrySet()) {
            nfn.add(new File(e.getKey()).getName() + " (" + e.getValue() + ")");
        }

        // 切换到主线程更新 UI
        runOnUiThread(() -> onGifsLoaded(newItems, nfn));
    }

    /**
     * Runs on the main thread and replaces the whole data set, so a repeated scan never duplicates
     * items.
     */
    private void onGifsLoaded(List<GifItem> newItems, List<String> nfn) {
        loadingBar.setVisibility(View.GONE);

        // 更新主列表
        allGifs.clear();
        allGifs.addAll(newItems);

        // 内置贴纸合并到第一个
        List<GifItem> builtIn = loadBuiltInStickers();
        // Built-ins go in front so they lead the "全部" view.
        if (!builtIn.isEmpty()) {
            allGifs.addAll(0, builtIn);
        }

        // 文件夹
        folderNames.clear();
        folderNames.addAll(nfn);
        if (!builtIn.isEmpty()) {
            // Inserted right after "全部" so the built-in label sits second in the panel.
            folderNames.add(1, "内置贴纸 (" + builtIn.size() + ")");
        }
        folderAdapter.notifyDataSetChanged();

        // Restarts paging over the new list with the current folder and search text, which also
        // replaces any recents on screen.
        resetPaging();
        updateEmptyState(filteredGifs.isEmpty());
    }

    // ================== 过滤 + 分页 ==================

    private void resetPaging() {
        filterPending = false;
        // All counters restart together; a leftover nextScanIndex would skip the start of the
        // list.
        filteredGifs.clear(); page = 0; nextScanIndex = 0; hasMore = true;
        loadNextPage();
    }

    private void loadNextPage() {
        // Scans allGifs from nextScanIndex and appends matches until PAGE_SIZE are added or the
        // list ends. With 200 items where only even indices match the folder, the first call adds
        // indices 0 to 118 (60 items), skips 59 and leaves nextScanIndex at 119 with hasMore true.
        if (loading || !hasMore) return;
        loading = true;

        // Search is a trimmed, lower-cased substring test on item.name, so "Cat" matches
        // "funny_cat.gif".
        String searchQuery = (searchInput != null) ?
                searchInput.getText().toString().trim().toLowerCase() : "";
        int start = nextScanIndex;
        int added = 0, skipped = 0;

        for (int i = start; i < allGifs.size() && added < PAGE_SIZE; i++) {
            GifItem item = allGifs.get(i);
            if (!"全部".equals(currentFolder)) {
                String folderKey = currentFolder;
                // Folder labels carry a count suffix such as "name (12)"; cutting at the last " (" leaves
                // the bare directory name that item.folder holds. The built-in label "内置贴纸 (n)"
                // reduces to the folder name given to asset stickers.
                int idx = folderKey.lastIndexOf(" (");
                // idx > 0 keeps a label that begins with " (" whole.
                if (idx > 0) folderKey = folderKey.substring(0, idx);
                if (!item.folder.equals(folderKey)) { skipped++; continue; }
            }
            if (!TextUtils.isEmpty(searchQuery)) {
                if (!item.name.toLowerCase().contains(searchQuery)) { skipped++; continue; }
            }
            filteredGifs.add(item); added++;
        }

        // Each examined index is either skipped or added, so this is the index just past the last
        // one looked at. hasMore can stay true even when nothing later matches; the next call then
        // adds nothing and sets it false.
        nextScanIndex = start + skipped + added;
        hasMore = (start + skipped + added) < allGifs.size();
        page++; loading = false;
        // After a reset the old positions point into a different list, so the first page clears
        // the selection.
        if (page == 1) selectedIndex = -1;
        gifAdapter.notifyDataSetChanged();
        updateEmptyState(filteredGifs.isEmpty());
    }

    // ================== 内置贴纸 ==================

    private List<GifItem> loadBuiltInStickers() {
        List<GifItem> items = new ArrayList<>();
        try {
            // Lists the "stickers" asset directory; a null result or an exception leaves the list
            // empty.
            String[] fileNames = getAssets().list("stickers");
            if (fileNames != null) {
                for (String fn : fileNames) {
                    if (fn.equals("README.md")) continue;
                    String lower = fn.toLowerCase();
                    // Extensions are compared in lower case, so "A.GIF" is accepted as a GIF.
                    if (!lower.endsWith(".gif") && !lower.endsWith(".png") && !lower.endsWith(".jpg")) continue;
                    // The asset URI prefix is what loadRecentGifs recognises to keep a recent
                    // built-in without a file-existence check.
                    String path = "file:///android_asset/stickers/" + fn;
                    boolean animated = lower.endsWith(".gif");
                    items.add(new GifItem(path, fn, 0, "内置贴纸", animated));
                }
            }
        } catch (Exception e) { Log.w("GifStickerPickerActivity", "loadBuiltInStickers: " + e.getMessage()); }
        return items;
    }

    // ================== UI 辅助 ==================

    private void updateEmptyState(boolean empty) {
        if (gifList != null) gifList.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (emptyView != null) emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    private void showPreview(GifItem item) {
        // Kept for confirmSelection; hiding the preview leaves it set.
        selectedGifPath = item.path;
        previewPanel.setVisibility(View.VISIBLE);
        previewName.setText(item.name);
        // GIFs go through asGif so the preview animates; other formats load as stills.
        if (item.animated) {
            ImageLoader.with(this).asGif().load(item.path).into(previewImage);
        } else {
            ImageLoader.with(this).load(item.path).into(previewImage);
        }
    }

    // ================== GifAdapter ==================

    class GifAdapter extends RecyclerView.Adapter<GifAdapter.GifViewHolder> {
        // 缩略图：居中裁剪，加载中和失败时显示占位图
        private final RequestOptions PLACEHOLDER_OPTS = new RequestOptions().centerCrop()
                .placeholder(R.drawable.bg_gif_placeholder).error(R.drawable.bg_gif_placeholder);
        /**
         * "0.#" prints a decimal only when it is nonzero: 1536 bytes shows "1.5 KB" and 2048 shows
         * "2 KB".
         */
        private final java.text.DecimalFormat fmt = new java.text.DecimalFormat("0.# KB");

        @NonNull @Override
        public GifViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gif_picker, parent, false);
            return new GifViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull GifViewHolder holder, int position) {
            GifItem item = filteredGifs.get(position);
            holder.nameView.setText(item.name);
            // Only sizes strictly above 1 MB switch to MB, so exactly 1048576 bytes shows "1024
            // KB" and 2621440 shows "2.5 MB"; size 0 shows "0 KB".
            if (item.size > 1024 * 1024)
                holder.sizeView.setText(new java.text.DecimalFormat("0.# MB").format(item.size / 1024.0 / 1024.0));
            else
                holder.sizeView.setText(fmt.format(item.size / 1024.0));
            holder.tagView.setVisibility(item.animated ? View.VISIBLE : View.GONE);
            // 加载缩略图，带占位图
            ImageLoader.with(GifStickerPickerActivity.this)
                    .load(item.path)
                    .options(PLACEHOLDER_OPTS)
                    .into(holder.thumbView);
            // The highlight follows selectedIndex, a position in filteredGifs.
            boolean selected = position == selectedIndex;
            holder.overlayView.setVisibility(selected ? View.VISIBLE : View.GONE);
            // The holder is captured instead of the bound position, so the click reads the
            // position current at tap time.
            holder.itemView.setOnClickListener(v -> onGifClicked(holder, v));
        }

        private void onGifClicked(GifViewHolder holder, View v) {
            // getAdapterPosition returns -1 while a change is pending; the bounds check drops such
            // clicks and any index past the list.
            int pos = holder.getAdapterPosition();
            if (pos < 0 || pos >= filteredGifs.size()) return;
            selectedIndex = pos;
            // Rebinds every cell so the old highlight clears and the new one is drawn.
            notifyDataSetChanged();
            showPreview(filteredGifs.get(pos));
        }

        @Override public int getItemCount() { return filteredGifs.size(); }

        class GifViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbView; TextView nameView, sizeView, tagView; View overlayView;
            GifViewHolder(@NonNull View item) {
                super(item);
                thumbView = item.findViewById(R.id.iv_gif_thumb);
                nameView = item.findViewById(R.id.tv_gif_name);
                sizeView = item.findViewById(R.id.tv_gif_size);
                tagView = item.findViewById(R.id.tv_gif_tag);
                overlayView = item.findViewById(R.id.view_gif_overlay);
            }
        }
    }

    // ================== FolderAdapter ==================

    class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
        @NonNull @Override
        public FolderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView tv = new TextView(parent.getContext());
            int dp4 = 4, dp8 = 8;
            // setPadding and setMargins take pixels, so this gives 32 px by 24 px padding and,
            // below, 8 px by 4 px margins at every screen density.
            tv.setPadding(dp8 * 4, dp8 * 3, dp8 * 4, dp8 * 3);
            tv.setTextSize(13); tv.setTextColor(0xFFCCCCCC);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            lp.setMargins(dp8, dp4, dp8, dp4); tv.setLayoutParams(lp);
            return new FolderViewHolder(tv);
        }

        @Override
        public void onBindViewHolder(@NonNull FolderViewHolder holder, int position) {
            String folder = folderNames.get(position);
            TextView tv = (TextView) holder.itemView; tv.setText(folder);
            // currentFolder holds the full label, so the highlight compares labels including their
            // count suffix.
            boolean isCurrent = folder.equals(currentFolder);
            // ARGB colours: translucent orange for the current folder, translucent dark grey for
            // the others.
            holder.itemView.setBackgroundColor(isCurrent ? 0x33FF8C42 : 0x222A2A36);
            holder.itemView.setOnClickListener(v -> selectFolder(folder, v));
        }

        private void selectFolder(String folder, View v) {
            // Stores the full label; loadNextPage strips the count suffix when filtering. The
            // panel closes and paging restarts from the first page, keeping the search text.
            currentFolder = folder;
            folderTab.setText(folder);
            folderList.setVisibility(View.GONE);
            resetPaging();
            // Rebinds the folder cells so the highlight moves to the new choice.
            notifyDataSetChanged();
        }

        @Override public int getItemCount() { return folderNames.size(); }
        class FolderViewHolder extends RecyclerView.ViewHolder {
            FolderViewHolder(@NonNull View item) { super(item); }
        }
    }
}
