/*
 * Binds note photos to rows. Each row loads its thumbnail with Picasso from a base URL plus the
 * stored path, or shows the layout's own placeholder when there is no path. Four tap targets
 * report to separate listeners: the full photo's path, the photo to change or delete with its
 * position, or the row's note. Binding the last row calls the end listener, which lets the caller
 * append the next page to the same list. changePhoto edits one row in place.
 */
package com.sollatix.checkinbeauty.screens.settings.storage;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.recyclerview.widget.RecyclerView;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.models.StorageNotePhoto;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Note photos of the storage settings: the thumbnail with its note's client and date, and buttons
 * to change or delete the photo. Keeps the caller's list itself, so the caller's removals and
 * appended pages show after its notify calls. Binding the last row reports the end of the list.
 */
public class StorageNotePhotoAdapter extends RecyclerView.Adapter<StorageNotePhotoAdapter.StorageNotePhotoViewHolder> {

    /**
     * The caller's list object; setPhotos replaces it, and changePhoto writes into its items.
     */
    private List<StorageNotePhoto> photos;
    private OnStorageNotePhotoClickListener onStorageNotePhotoClickListener;
    private OnChangeStorageNotePhotoClickListener onChangeStorageNotePhotoClickListener;
    private OnDeleteStorageNotePhotoClickListener onDeleteStorageNotePhotoClickListener;
    private OnStorageNoteClickListener onStorageNoteClickListener;
    private OnReachEndListener onReachEndListener;

    public StorageNotePhotoAdapter(List<StorageNotePhoto> photos) {
        this.photos = photos;
    }

    public void setPhotos(List<StorageNotePhoto> photos) {
        this.photos = photos;
        // Redraws every row, because the new list may differ anywhere.
        notifyDataSetChanged();
    }

    /** Points the row at position to the replacing photo and thumbnail. */
    public void changePhoto(String photoPath, String thumbnailPath, int position) {
        // No bounds check is made, so position must lie within the list; the item itself is
        // changed, so the caller sees the new paths too.
        photos.get(position).setPhotoPath(photoPath);
        photos.get(position).setThumbnailPath(thumbnailPath);
        // Rebinds only this row, which starts a Picasso load for the new thumbnail.
        notifyItemChanged(position);
    }

    public void setOnStorageNotePhotoClickListener(OnStorageNotePhotoClickListener listener) {
        this.onStorageNotePhotoClickListener = listener;
    }

    public void setOnChangeStorageNotePhotoClickListener(OnChangeStorageNotePhotoClickListener listener) {
        this.onChangeStorageNotePhotoClickListener = listener;
    }

    public void setOnDeleteStorageNotePhotoClickListener(OnDeleteStorageNotePhotoClickListener listener) {
        this.onDeleteStorageNotePhotoClickListener = listener;
    }

    public void setOnStorageNoteClickListener(OnStorageNoteClickListener listener) {
        this.onStorageNoteClickListener = listener;
    }

    public void setOnReachEndListener(OnReachEndListener listener) {
        this.onReachEndListener = listener;
    }

    @NonNull
    @Override
    public StorageNotePhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_storage_note_photo, parent, false);
        return new StorageNotePhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StorageNotePhotoViewHolder holder, int position) {
        StorageNotePhoto photo = photos.get(position);

        // An empty thumbnail path loads nothing and shows the layout's placeholder.
        if (photo.getThumbnailPath() != null && photo.getThumbnailPath().length() > 0) {
            // The stored path is relative; the full URL is
            // Utils.GOOGLE_STORAGE_NOTE_THUMBNAIL_BASE_URL followed by the path.
            Picasso.get().load(Utils.GOOGLE_STORAGE_NOTE_THUMBNAIL_BASE_URL + photo.getThumbnailPath()).into(holder.imageFilterViewPhoto);
        } else {
            // Cancels any load still running for this recycled view, so an earlier row's thumbnail
            // cannot land on top of the placeholder.
            Picasso.get().cancelRequest(holder.imageFilterViewPhoto);
            holder.imageFilterViewPhoto.setImageDrawable(holder.placeholderPhoto);
        }
        holder.textViewClientName.setText(photo.getClientName() == null ? "" : photo.getClientName());
        // The note's date and time; a photo whose note is gone has neither.
        holder.textViewNoteDate.setText(photo.getTime() == null ? ""
                : Utils.getDateFromTimestamp(photo.getTimestamp()) + "  " + photo.getTime());

        // A tap on the thumbnail passes the full photo path, not the thumbnail path.
        holder.imageFilterViewPhoto.setOnClickListener(v -> {
            if (onStorageNotePhotoClickListener != null) {
                onStorageNotePhotoClickListener.onStorageNotePhotoClick(photo.getPhotoPath());
            }
        });
        holder.imageFilterViewChangePhoto.setOnClickListener(v -> {
            if (onChangeStorageNotePhotoClickListener != null) {
                // Id, both paths and the tap-time position are passed so the caller can replace
                // the files and then call changePhoto with that position.
                onChangeStorageNotePhotoClickListener.onChangeStorageNotePhotoClick(photo.getId(), photo.getPhotoPath(),
                        photo.getThumbnailPath(), holder.getAbsoluteAdapterPosition());
            }
        });
        holder.imageFilterViewDeletePhoto.setOnClickListener(v -> {
            if (onDeleteStorageNotePhotoClickListener != null) {
                onDeleteStorageNotePhotoClickListener.onDeleteStorageNotePhotoClickListener(photo.getId(), photo.getPhotoPath(),
                        photo.getThumbnailPath(), holder.getAbsoluteAdapterPosition());
            }
        });
        holder.linearLayoutCompatNote.setOnClickListener(v -> {
            if (onStorageNoteClickListener != null) {
                // The note area passes only the position; the caller looks the note up in its own
                // list.
                onStorageNoteClickListener.onStoragePhotoClick(holder.getAbsoluteAdapterPosition());
            }
        });

        // This fires each time the last row is bound, including rebinds and scrolls back to the
        // end, so the listener can receive it more than once for the same list.
        if (position == photos.size() - 1 && onReachEndListener != null) {
            onReachEndListener.onReachEnd();
        }
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    class StorageNotePhotoViewHolder extends RecyclerView.ViewHolder {
        private final ImageFilterView imageFilterViewPhoto, imageFilterViewChangePhoto, imageFilterViewDeletePhoto;
        private final TextView textViewClientName, textViewNoteDate;
        private final View linearLayoutCompatNote;
        private final Drawable placeholderPhoto;

        public StorageNotePhotoViewHolder(@NonNull View itemView) {
            super(itemView);
            imageFilterViewPhoto = itemView.findViewById(R.id.imageFilterViewPhoto);
            imageFilterViewChangePhoto = itemView.findViewById(R.id.imageFilterViewChangePhoto);
            imageFilterViewDeletePhoto = itemView.findViewById(R.id.imageFilterViewDeletePhoto);
            textViewClientName = itemView.findViewById(R.id.textViewClientName);
            textViewNoteDate = itemView.findViewById(R.id.textViewNoteDate);
            linearLayoutCompatNote = itemView.findViewById(R.id.linearLayoutCompatNote);
            // Read before any Picasso load, so it holds the drawable set in the layout and serves
            // as the row's placeholder.
            placeholderPhoto = imageFilterViewPhoto.getDrawable();
        }
    }

    //LISTENERS
    public interface OnStorageNotePhotoClickListener {
        void onStorageNotePhotoClick(String photoPath);
    }

    public interface OnChangeStorageNotePhotoClickListener {
        void onChangeStorageNotePhotoClick(int photoId, String photoPath, String thumbnailPath, int position);
    }

    public interface OnDeleteStorageNotePhotoClickListener {
        void onDeleteStorageNotePhotoClickListener(int photoId, String photoPath, String thumbnailPath, int position);
    }

    public interface OnStorageNoteClickListener {
        void onStoragePhotoClick(int position);
    }

    public interface OnReachEndListener {
        void onReachEnd();
    }
}
