/*
 * RecyclerView adapter that shows a list of bitmaps, one image per row. The framework's create and
 * bind callbacks hand off to the typed createHolder and bindHolder methods, so the holder cast
 * happens in one place. Each holder binds its image view through Butter Knife as soon as it is
 * built.
 */
package com.daltero.adapter;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daltero.dratelor.R;

import java.util.ArrayList;
import java.util.List;

public class VideoBitmapAdapter extends RecyclerView.Adapter {

    /**
     * Starts empty, and getItemCount returns its size, so the position bindHolder receives is
     * always a valid index into this list.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();
    private LayoutInflater inflater;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @NonNull
    public ViewHolder createHolder(@NonNull ViewGroup viewGroup, int i) {
        // Passing false for attachToRoot lets the RecyclerView attach the row itself, while the
        // parent still supplies the layout params.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_video_pic, viewGroup, false);
        return new ViewHolder(view);
    }

    public void bindHolder(@NonNull ViewHolder viewHolder, int i) {
        viewHolder.ivVideoPic.setImageBitmap(bitmaps.get(i));
    }

    @Override
    public int getItemCount() {
        return bitmaps.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder(((ViewHolder) viewHolder), i);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.iv_video_pic)
        ImageView ivVideoPic;

        ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
