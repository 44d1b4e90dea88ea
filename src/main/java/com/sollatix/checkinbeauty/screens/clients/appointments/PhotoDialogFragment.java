/*
 * Shows an appointment's photos as a dialog with a horizontal pager. The photo list and start
 * position are read once from the activity-scoped SharedReload view model when the view is
 * created. If that data is missing, the dialog shows an empty pager at position 0. The pager
 * adapter reports a tapped photo's path, and the dialog turns it into a full address and opens a
 * one-image full-screen viewer. The window background is made transparent during view creation,
 * and the window is resized to full width on each resume.
 */
package com.sollatix.checkinbeauty.screens.clients.appointments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.shared.ReloadModel;
import com.sollatix.checkinbeauty.shared.SharedReload;
import com.squareup.picasso.Picasso;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The photos of an appointment, paged, from the photos and the selected position that the opener
 * puts into SharedReload's ReloadModel. A tap on a photo opens it full size.
 */
public class PhotoDialogFragment extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A transparent window background lets only the layout's own shape show; requireNonNull
        // throws if the fragment has no dialog or window at this point.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        Context context = inflater.getContext();
        View view = inflater.inflate(R.layout.dialog_photo, container, false);

        // Reads the current value once instead of observing it, so the opener must set the photos
        // and position before the dialog is created.
        ReloadModel reloadModel = new ViewModelProvider(requireActivity()).get(SharedReload.class).getReloadModel().getValue();
        List<Photo> photos = reloadModel != null && reloadModel.getPhotos() != null ? reloadModel.getPhotos() : new ArrayList<>();
        int position = reloadModel != null ? reloadModel.getSelectedPhotoPosition() : 0;

        ViewPager2 viewPagerPhoto = view.findViewById(R.id.viewPagerPhoto);
        PhotoViewPagerAdapter viewPagerAdapter = new PhotoViewPagerAdapter(photos);
        viewPagerPhoto.setAdapter(viewPagerAdapter);
        // Keeps two pages on each side laid out, so neighbouring photos are ready when they appear
        // beside the current page.
        viewPagerPhoto.setOffscreenPageLimit(2);
        viewPagerPhoto.setClipToPadding(false);
        // With clipping off, neighbouring pages can draw outside the pager's padding.
        viewPagerPhoto.setClipChildren(false);
        // Child 0 of a ViewPager2 is its internal RecyclerView; this removes the overscroll effect
        // at the first and last page.
        viewPagerPhoto.getChildAt(0).setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        // Adds 30 pixels of space between pages.
        compositePageTransformer.addTransformer(new MarginPageTransformer(30));
        compositePageTransformer.addTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float pagePosition) {
                // Scales the page height by its distance from the centre: position 0 gives 1.0,
                // ±0.5 gives 0.9 and ±1 gives 0.8.
                page.setScaleY(0.8f + (1 - Math.abs(pagePosition)) * 0.2f);
            }
        });
        viewPagerPhoto.setPageTransformer(compositePageTransformer);
        // Called after setAdapter, so the position exists; false jumps straight to the selected
        // photo without a scroll animation.
        viewPagerPhoto.setCurrentItem(position, false);

        viewPagerAdapter.setOnPhotoViewPagerClickListener(new PhotoViewPagerAdapter.OnPhotoViewPagerClickListener() {
            @Override
            public void onPhotoViewPagerClick(String photoPath) {
                // The viewer gets a single address, so it shows only the tapped photo and can't
                // swipe to the others.
                List<String> photoPathList = Collections.singletonList("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/note-photo%2F" + photoPath);
                new StfalconImageViewer.Builder<>(context, photoPathList, new ImageLoader<String>() {
                    @Override
                    public void loadImage(ImageView imageView, String image) {
                        Picasso.get().load(image).into(imageView);
                    }
                }).withHiddenStatusBar(false).show();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the size in onResume, while the dialog's window is showing, so the dialog spans the
        // screen width and wraps the pager's height.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
