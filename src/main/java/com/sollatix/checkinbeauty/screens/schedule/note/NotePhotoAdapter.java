/*
 * Shows a note's photos as a list of rows, each with a thumbnail and delete and change buttons,
 * and passes taps on to listeners the screen registers. setPhotos hands the adapter a list, and
 * the adapter keeps that same list object, so clearPhotos and changePhoto edit it in place before
 * telling RecyclerView what changed. Each bound row keeps the Photo it was bound to and reads its
 * adapter position only when tapped, so callbacks report where the row is now, even after later
 * inserts or removals.
 */
package com.sollatix.checkinbeauty.screens.schedule.note;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.recyclerview.widget.RecyclerView;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.models.Photo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class NotePhotoAdapter extends RecyclerView.Adapter<NotePhotoAdapter.NotePhotoViewHolder> {

    /**
     * Set from the parent view in onCreateViewHolder, and null until the first row is created.
     */
    private Context context;
    private List<Photo> photos = new ArrayList<>();
    private OnNotePhotoClickListener onNotePhotoClickListener;
    private OnDeleteNotePhotoClickListener onDeleteNotePhotoClickListener;
    private OnChangeNotePhotoClickListener onChangeNotePhotoClickListener;

    /**
     * Keeps the caller's list itself, not a copy, and reports every item as inserted starting at
     * index 0.
     */
    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
        notifyItemRangeInserted(0, photos.size());
    }

    /**
     * Empties the shared list, so the list the caller gave to setPhotos is emptied too, then
     * redraws every row.
     */
    public void clearPhotos() {
        photos.clear();
        notifyDataSetChanged();
    }

    /**
     * Changes both paths on the Photo already in the list and redraws only that row; position must
     * be a valid index or List.get throws.
     */
    public void changePhoto(String photoPath, String thumbnailPath, int position) {
        photos.get(position).setPhotoPath(photoPath);
        photos.get(position).setThumbnailPath(thumbnailPath);

        notifyItemChanged(position);
    }

    /**
     * Looks up the three image views of the row layout once, so binding does not search for them
     * again.
     */
    class NotePhotoViewHolder extends RecyclerView.ViewHolder {

        private ImageFilterView imageFilterViewPhoto;
        private ImageFilterView imageFilterViewDeletePhoto;
        private ImageFilterView imageFilterViewChangePhoto;

        public NotePhotoViewHolder(@NonNull View itemView) {
            super(itemView);

            imageFilterViewPhoto = itemView.findViewById(R.id.imageFilterViewPhoto);
            imageFilterViewDeletePhoto = itemView.findViewById(R.id.imageFilterViewDeletePhoto);
            imageFilterViewChangePhoto = itemView.findViewById(R.id.imageFilterViewChangePhoto);
        }
    }

    public interface OnNotePhotoClickListener {
        void onNotePhotoClick(String photoPath, int position);
    }

    public void setOnNotePhotoClickListener(OnNotePhotoClickListener onNotePhotoClickListener) {
        this.onNotePhotoClickListener = onNotePhotoClickListener;
    }

    public interface OnDeleteNotePhotoClickListener {
        void onDeleteNotePhotoClick(int id, String photoPath, String thumbnailPath, int position);
    }

    public void setOnDeleteNotePhotoClickListener(OnDeleteNotePhotoClickListener onDeleteNotePhotoClickListener) {
        this.onDeleteNotePhotoClickListener = onDeleteNotePhotoClickListener;
    }

    public interface OnChangeNotePhotoClickListener {
        void onChangeNotePhotoClickListener(int id, String photoPath, String thumbNailPath, int position);
    }

    public void setOnChangeNotePhotoClickListener(OnChangeNotePhotoClickListener onChangeNotePhotoClickListener) {
        this.onChangeNotePhotoClickListener = onChangeNotePhotoClickListener;
    }

    /**
     * Saves the parent's context in the field, then inflates the row without attaching it, because
     * RecyclerView attaches the row itself.
     */
    @NonNull
    @Override
    public NotePhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item_note_photo, parent, false);

        return new NotePhotoViewHolder(view);
    }

    /**
     * Sets all three click listeners again on every bind, replacing the ones left from the Photo
     * the recycled view showed before.
     */
    @Override
    public void onBindViewHolder(@NonNull NotePhotoViewHolder holder, int position) {
        ImageFilterView imageFilterViewPhoto = holder.imageFilterViewPhoto;
        ImageFilterView imageFilterViewDeletePhoto = holder.imageFilterViewDeletePhoto;
        ImageFilterView imageFilterViewChangePhoto = holder.imageFilterViewChangePhoto;

        // A null entry takes the else branch, which resets the recycled view.
        Photo photo = photos.get(position);
        if (photo != null) {
            // Thumbnail photos
            String photoThumbnailPath = photo.getThumbnailPath();
            // Only a non-empty thumbnail path is loaded, and it is added to the end of a fixed
            // storage URL prefix.
            if (photoThumbnailPath.length() > 0) {
                Picasso.get()
                        .load("https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/note-thumbnail%2F"
                                + photoThumbnailPath)
                        .into(imageFilterViewPhoto);
            }

            // Full photos
            imageFilterViewPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onNotePhotoClickListener != null) {
                        // The position is read at tap time, not bind time, so it matches where the
                        // row is now; it can be RecyclerView.NO_POSITION if the row is no longer
                        // bound to the adapter.
                        onNotePhotoClickListener.onNotePhotoClick(photo.getPhotoPath(), holder.getAbsoluteAdapterPosition());
                    }
                }
            });

            // Option delete
            imageFilterViewDeletePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onDeleteNotePhotoClickListener != null) {
                        // Passes the id and both paths of the Photo kept at bind time, together
                        // with the row's current position.
                        onDeleteNotePhotoClickListener.onDeleteNotePhotoClick(
                                photo.getId(),
                                photo.getPhotoPath(),
                                photo.getThumbnailPath(),
                                holder.getAbsoluteAdapterPosition()
                        );
                    }
                }
            });

            // Option change
            imageFilterViewChangePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onChangeNotePhotoClickListener != null) {
                            // Passes the same arguments as the delete callback; changePhoto takes
                            // new paths and a position, and updates the row at that position.
                            onChangeNotePhotoClickListener.onChangeNotePhotoClickListener(
                                photo.getId(),
                                photo.getPhotoPath(),
                                photo.getThumbnailPath(),
                                holder.getAbsoluteAdapterPosition()
                        );
                    }
                }
            });
        } else {
            // Cancels any load still running, then clears the image and the click listeners, so a
            // recycled view shows nothing from its earlier photo and its buttons do nothing.
            Picasso.get().cancelRequest(imageFilterViewPhoto);
            imageFilterViewPhoto.setImageDrawable(null);
            imageFilterViewPhoto.setOnClickListener(null);
            imageFilterViewDeletePhoto.setOnClickListener(null);
            imageFilterViewChangePhoto.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // Reads the size of the list passed to setPhotos, or of the empty list the field starts
        // with.
        return photos.size();
    }
}
