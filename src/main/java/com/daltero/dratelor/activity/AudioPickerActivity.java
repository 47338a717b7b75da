/*
 * Lets the user pick one audio file from the device. onCreate loads all music, keeps only known
 * audio extensions and shows the results in a one-column list. Tapping a row plays it through
 * MediaPlayerWrapper and highlights it. The title bar's right button returns the chosen Music
 * under "audio" with RESULT_OK, while the left button closes without a result.
 */
package com.daltero.dratelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.nil.sdk.ui.BaseAppCompatActivity;
import com.nil.sdk.utils.FileUtils;
import com.daltero.file.util.bean.Music;
import com.daltero.dratelor.R;
import com.daltero.dratelor.fragment.ThemeManager;

import java.util.ArrayList;
import java.util.List;

import app.dratelor.AudioLoader;
import app.dratelor.MediaPlayerWrapper;

public class AudioPickerActivity extends BaseAppCompatActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, BaseQuickAdapter.OnItemClickListener {


    @BindView(R.id.title_bar)
    TitleBar titleBar;
    @BindView(R.id.rv)
    RecyclerView rv;

    private List<Music> musicList;
    private AudioAdapter adapter;
    /**
     * Position of the chosen row in musicList, and -1 while nothing is chosen; the adapter reads
     * it to draw the highlight.
     */
    private int selectedIndex = -1;
    private MediaPlayerWrapper audioPlayer;

    public static void start(Activity context, String title) {
        Intent it = new Intent(context, AudioPickerActivity.class);
        it.putExtra("title", title);
        // Request code 909 is the value the calling activity receives back in onActivityResult
        // alongside the "audio" extra.
        context.startActivityForResult(it, 909);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_audio);
        ThemeManager.applyFullTheme(this);
        ButterKnife.bind(this);
        getSupportActionBar().hide();
        String title = getIntent().getStringExtra("title");
        titleBar.setTitle(title);
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }

            @Override
            public void onTitleClick(View v) {

            }

            @Override
            public void onRightClick(View v) {
                confirmSelection();
            }
        });

        musicList = AudioLoader.getInstance(getApplicationContext()).loadMusic();
        musicList = filterAudioFiles(musicList);
        // The adapter gets the same filtered list object as musicList, so a row position is also
        // the right index into musicList.
        adapter = new AudioAdapter(R.layout.item_audio_in_pick, musicList);
        // A span count of 1 makes the grid a single vertical column.
        GridLayoutManager manager = new GridLayoutManager(this, 1);
        manager.setOrientation(RecyclerView.VERTICAL);
        rv.setLayoutManager(manager);
        rv.setAdapter(adapter);
        adapter.setOnItemClickListener(this);

        audioPlayer = new MediaPlayerWrapper(this, this);
    }

    public class AudioAdapter extends BaseItemDraggableAdapter<Music, BaseViewHolder> {

        public AudioAdapter(int layoutResId, @Nullable List<Music> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, Music item) {
            bindItem(helper, item);
        }

        protected void bindItem(BaseViewHolder holder, Music item) {
            holder.setText(R.id.tv_1, item.getName());
            holder.setText(R.id.tv_2, FileUtils.getFileSize(item.getSize()));
            // Both the icon and the background depend on the row's position matching
            // selectedIndex, so only one row looks selected at a time.
            holder.setBackgroundRes(R.id.btn_play, holder.getAdapterPosition() == selectedIndex ? R.drawable.icon_pause : R.drawable.icon_play);
            // 0xFFFFFF has a zero alpha byte, so rows that aren't selected get a transparent
            // background.
            holder.setBackgroundColor(R.id.vg, holder.getAdapterPosition() == selectedIndex ? getResources().getColor(R.color.colorLightGray) : 0xFFFFFF);
        }
    }

    private List<Music> filterAudioFiles(List<Music> musicList) {
        List<Music> list = new ArrayList<>();
        for (Music m : musicList) {
            // Lower-casing first makes the check case-insensitive: "Song.MP3" is kept, while
            // "clip.ogg" is dropped.
            String name = m.getName().toLowerCase();
            if (name.endsWith(".mp3")
                    || name.endsWith(".wav")
                    || name.endsWith(".m4a")
                    || name.endsWith(".aac")
            ) {
                list.add(m);
            }
        }
        return list;
    }

    private void confirmSelection() {
        // Without a selection the toast is shown and the activity stays open.
        if (selectedIndex == -1) {
            ToastUtils.showShort("请先选择音频！");
            return;
        }
        Intent it = new Intent();
        it.putExtra("audio", musicList.get(selectedIndex));
        setResult(RESULT_OK, it);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any exception from rewinding is logged and dropped, so pausing the activity never fails
        // because of the player.
        try {
            if (audioPlayer != null) {
                audioPlayer.rewind();
            }
        } catch (Exception e) {
            Log.e("AudioPickerActivity", "Exception", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (audioPlayer != null) {
            // Releases the player when the activity is destroyed; after this it must not be used.
            audioPlayer.release();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        return false;
    }


    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        selectedIndex = position;
        Music music = (Music) adapter.getItem(position);
        // Each tap starts playing the chosen file through the wrapper, which belongs to this
        // activity.
        audioPlayer.play(music.getPath());
        // A full refresh is needed because the old row must lose its highlight as well as the new
        // row gaining one.
        adapter.notifyDataSetChanged();
    }
}
