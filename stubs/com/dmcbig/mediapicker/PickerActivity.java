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

import java.util.ArrayList;

/**
 * Extras: "select_mode" (100 images, else videos), "max_select_count", "max_select_size" (bytes,
 * all picks together; no limit when not given). "完成" returns result code 19901026 with the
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
        boolean images = getIntent().getIntExtra("select_mode", 0) == 100;
        mMaxCount = getIntent().getIntExtra("max_select_count", Integer.MAX_VALUE);
        mMaxSize = getIntent().getLongExtra("max_select_size", Long.MAX_VALUE);
        setTitle(images ? "选择图片" : "选择视频");
        // Queries the MediaStore on the main thread inside onCreate and lists only names and
        // sizes, while MediaPicker itself loads through a loader in the background and shows a
        // thumbnail grid that can be split by folder.
        load(images ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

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

    /** Newest first. */
    private void load(Uri uri) {
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE};
        try (Cursor c = getContentResolver().query(uri, columns, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (c != null && c.moveToNext()) {
                if (c.getString(0) == null) continue;
                mMedias.add(new Media(c.getString(0), c.getString(1), 0, 0, c.getLong(2), 0, ""));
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
