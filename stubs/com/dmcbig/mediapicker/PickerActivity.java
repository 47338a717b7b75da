// Stand-in for dmcBig MediaPicker (not served by any registry): lists the MediaStore's videos or images and returns the checked ones.
package com.dmcbig.mediapicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dmcbig.mediapicker.entity.Media;

import java.io.File;
import java.util.ArrayList;

/**
 * Extras: "select_mode" (100 images, 102 videos, anything else both), "max_select_count",
 * "max_select_size" (bytes, all picks together). "完成" returns result code 19901026 with the
 * ArrayList&lt;Media&gt; extra "select_result"; back returns RESULT_CANCELED.
 */
public class PickerActivity extends Activity {

    private static final int RESULT_CODE = 19901026;

    private final ArrayList<Media> mMedias = new ArrayList<>();
    private ListView mList;
    private Button mDone;
    private int mMaxCount;
    private long mMaxSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int mode = getIntent().getIntExtra("select_mode", 101);
        mMaxCount = getIntent().getIntExtra("max_select_count", 40);
        mMaxSize = getIntent().getLongExtra("max_select_size", 188743680L);
        setTitle(mode == 100 ? "选择图片" : mode == 102 ? "选择视频" : "选择图片或视频");
        if (mode != 102) load(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        if (mode != 100) load(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);

        ArrayList<String> rows = new ArrayList<>();
        for (Media m : mMedias) rows.add(m.name + "  (" + m.size / 1024 + " KB)");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mList = new ListView(this);
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, rows));
        mList.setOnItemClickListener((parent, view, position, id) -> onPick(position));
        root.addView(mList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        mDone = new Button(this);
        mDone.setOnClickListener(v -> done());
        root.addView(mDone);
        setContentView(root);
        updateDone();
    }

    private void load(Uri uri, int mediaType) {
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.SIZE};
        try (Cursor c = getContentResolver().query(uri, columns, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (c != null && c.moveToNext()) {
                String path = c.getString(1);
                if (path == null) continue;
                File parent = new File(path).getParentFile();
                mMedias.add(new Media(path, c.getString(2), c.getLong(3), mediaType, c.getLong(4), c.getInt(0),
                        parent == null ? "" : parent.getName()));
            }
        } catch (SecurityException e) {
            Toast.makeText(this, "没有读取媒体库的权限", Toast.LENGTH_SHORT).show();
        }
    }

    private ArrayList<Media> checked() {
        ArrayList<Media> list = new ArrayList<>();
        SparseBooleanArray states = mList.getCheckedItemPositions();
        for (int i = 0; i < mMedias.size(); i++) {
            if (states.get(i)) list.add(mMedias.get(i));
        }
        return list;
    }

    /** A pick over the count or size limit is undone. */
    private void onPick(int position) {
        ArrayList<Media> picked = checked();
        long size = 0;
        for (Media m : picked) size += m.size;
        if (mList.isItemChecked(position) && (picked.size() > mMaxCount || size > mMaxSize)) {
            mList.setItemChecked(position, false);
            Toast.makeText(this, picked.size() > mMaxCount ? "最多选择" + mMaxCount + "个" : "所选文件太大", Toast.LENGTH_SHORT).show();
        }
        updateDone();
    }

    private void updateDone() {
        mDone.setText("完成(" + checked().size() + "/" + mMaxCount + ")");
    }

    private void done() {
        Intent data = new Intent();
        data.putParcelableArrayListExtra("select_result", checked());
        setResult(RESULT_CODE, data);
        finish();
    }
}
