/*
 * Supplies one page per photo to a ViewPager2, loading each image from a fixed storage prefix
 * followed by the photo's path. The list is held by reference with no setter, so the page count
 * follows the list the caller passed in. Taps go to one optional listener, which receives the
 * stored path rather than the full address.
 */
package com.sollatix.checkinbeauty.screens.clients.appointments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.recyclerview.widget.RecyclerView;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.models.Photo;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Pages of the photo pager (ViewPager2): one photo of an appointment each. A tap reports the
 * photo's path, which the caller opens full size.
 */
public class PhotoViewPagerAdapter extends RecyclerView.Adapter<PhotoViewPagerAdapter.PhotoViewHolder> {

    private final List<Photo> photos;
    private OnPhotoViewPagerClickListener onPhotoViewPagerClickListener;

    public PhotoViewPagerAdapter(List<Photo> photos) {
        this.photos = photos;
    }

    public void setOnPhotoViewPagerClickListener(OnPhotoViewPagerClickListener onPhotoViewPagerClickListener) {
        this.onPhotoViewPagerClickListener = onPhotoViewPagerClickListener;
    }

    @NonNull
    @Override
    public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_photo_view_pager, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
        final Photo photo = photos.get(position);
        // An empty path skips loading; cancelling and clearing stops a recycled page from showing
        // the previous photo or receiving its late load.
        if (photo.getPhotoPath().length() > 0) {
            Picasso.get().load("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/note-photo%2F" + photo.getPhotoPath()).into(holder.imageFilterViewPhoto);
        } else {
            Picasso.get().cancelRequest(holder.imageFilterViewPhoto);
            holder.imageFilterViewPhoto.setImageDrawable(null);
        }
        // The handler is set on every bind and captures this page's photo, so a reused holder
        // reports the photo it currently shows.
        holder.imageFilterViewPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPhotoViewPagerClickListener != null) {
                    // Passes only the stored path, so the listener has to build the full address
                    // itself.
                    onPhotoViewPagerClickListener.onPhotoViewPagerClick(photo.getPhotoPath());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list must not be null, as its size is read directly.
        return photos.size();
    }

    public interface OnPhotoViewPagerClickListener {
        void onPhotoViewPagerClick(String photoPath);
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        private final ImageFilterView imageFilterViewPhoto;

        PhotoViewHolder(@NonNull View itemView) {
            super(itemView);
            imageFilterViewPhoto = itemView.findViewById(R.id.imageFilterViewPhoto);
        }
    }
}
