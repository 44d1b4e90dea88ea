package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for StfalconImageViewer (stubs/, see README): a full-screen black Dialog with a
 * horizontal ViewPager of ImageViews, each filled through the given ImageLoader. Back closes it.
 */
public final class StfalconImageViewer {

    private StfalconImageViewer() {
    }

    public static class Builder<T> {

        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> imageLoader;
        private boolean hiddenStatusBar = true;

        public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
            this.context = context;
            this.images = new ArrayList<>(images);
            this.imageLoader = imageLoader;
        }

        public Builder<T> withHiddenStatusBar(boolean hidden) {
            this.hiddenStatusBar = hidden;
            return this;
        }

        public void show() {
            Dialog dialog = new Dialog(context, hiddenStatusBar
                    ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                    : android.R.style.Theme_Black_NoTitleBar);
            ViewPager pager = new ViewPager(context);
            pager.setId(View.generateViewId());
            pager.setBackgroundColor(Color.BLACK);
            pager.setAdapter(new ImagesAdapter());
            dialog.setContentView(pager);
            dialog.show();
        }

        private class ImagesAdapter extends PagerAdapter {

            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                container.addView(imageView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                imageLoader.loadImage(imageView, images.get(position));
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        }
    }
}
