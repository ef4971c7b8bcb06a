/*
 * Builds each tour page on demand from the array of drawable ids. instantiateItem creates an
 * ImageView for the position, adds it to the container and returns it as the page key. destroyItem
 * removes that same view, and isViewFromObject matches pages by identity.
 */
package com.zalrebex.teamchatsdk.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Tour pages: one full-page image per drawable id, in the given order.
 */
public class TourPagerAdapter extends PagerAdapter {

    private final Context mContext;
    private final Integer[] mDrawableIds;

    public TourPagerAdapter(Context context, Integer[] drawableIds) {
        mContext = context;
        mDrawableIds = drawableIds;
    }

    @Override
    public int getCount() {
        return mDrawableIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is keyed by its own view, so identity is the whole test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(mDrawableIds[position]);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
