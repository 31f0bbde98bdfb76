/*
 * Shows a horizontal list of post background thumbnails and reports taps on them. The constructor
 * asks PostBackgroundHelper for the backgrounds and swaps the list in when its callback fires.
 * Each row's holder draws a thumbnail based on the background's type. When the image is tapped,
 * the holder passes its bound background to the listener given through setListener.
 */
package com.ralritec.app.ui.post;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralritec.R;
import com.ralritec.app.views.postBackground.DrawableBackground;
import com.ralritec.app.views.postBackground.ImageBackground;
import com.ralritec.app.views.postBackground.PostBackgroundHelper;
import com.ralritec.core.models.PostBackground;

import java.util.ArrayList;
import java.util.List;

public class BackgroundPickerAdapter extends RecyclerView.Adapter<BackgroundPickerAdapter.BackgroundViewHolder> {

    private OnBackgroundSelectedListener listener;

    /**
     * Starts empty, so getItemCount returns 0 until the helper's callback replaces the list.
     */
    private List<PostBackground> backgrounds = new ArrayList<>();

    public BackgroundPickerAdapter() {
        PostBackgroundHelper.getUpdatedBackgrounds(backgrounds -> {
            // The list reference is replaced, not merged, and notifyDataSetChanged redraws every
            // row because no per-item change is known.
            this.backgrounds = backgrounds;
            notifyDataSetChanged();
        });
    }

    @Override
    public void onBindViewHolder(BackgroundViewHolder holder, int position) {
        PostBackground background = backgrounds.get(position);
        holder.bind(background);
    }

    @Override
    public BackgroundViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_post_background_preview, parent, false);
        return new BackgroundViewHolder(view);
    }

    public void setListener(OnBackgroundSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return backgrounds.size();
    }

    public interface OnBackgroundSelectedListener {

        void onBackgroundSelected(PostBackground background);
    }

    public class BackgroundViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        SimpleDraweeView imageView;

        /**
         * The background last bound to this row; onClick reports this one, so a recycled holder
         * reports its current item.
         */
        PostBackground background;

        public BackgroundViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.drawee_view);
            // Taps are taken on the image view only, not on the whole row.
            imageView.setOnClickListener(this);
        }

        public void bind(PostBackground background) {
            this.background = background;
            // Drawable backgrounds show their local thumb and image backgrounds load their preview
            // URL; any other type sets no image here.
            if (background instanceof DrawableBackground) {
                Drawable thumb = ((DrawableBackground) background).getThumb();
                imageView.setImageDrawable(thumb);
            } else if (background instanceof ImageBackground) {
                imageView.setImageURI(((ImageBackground) background).getPreviewUrl());
            }
        }

        @Override
        public void onClick(View view) {
            // The listener comes from setListener, so it has to be set before rows can be tapped.
            listener.onBackgroundSelected(background);
        }
    }
}
