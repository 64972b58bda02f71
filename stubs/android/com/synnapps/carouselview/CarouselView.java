// Stand-in for CarouselView (com.synnapps.carouselview): a ViewPager of image pages that its
// ImageListener fills, turned to the next page every few seconds once playCarousel is called,
// written from the app's calls.
package com.synnapps.carouselview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class CarouselView extends FrameLayout {
    private static final long SLIDE_INTERVAL = 3500;

    private final ViewPager pager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageListener imageListener;
    private int pageCount;
    private boolean autoPlay;

    private final Runnable slide = new Runnable() {
        @Override
        public void run() {
            if (pageCount > 1) pager.setCurrentItem((pager.getCurrentItem() + 1) % pageCount, true);
            handler.postDelayed(this, SLIDE_INTERVAL);
        }
    };

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pageCount;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(getContext());
                if (imageListener != null) imageListener.setImageForPosition(position, imageView);
                container.addView(imageView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                // pages are rebuilt when the page count is set again
                return POSITION_NONE;
            }
        });
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setImageListener(ImageListener listener) {
        imageListener = listener;
    }

    /** Builds the pages 0..count-1, each filled by the ImageListener. */
    public void setPageCount(int count) {
        pageCount = count;
        pager.getAdapter().notifyDataSetChanged();
    }

    /** Whether playCarousel has started turning the pages. */
    public boolean isAutoPlay() {
        return autoPlay;
    }

    /** Turns to the next page every SLIDE_INTERVAL ms, back to the first after the last. */
    public void playCarousel() {
        autoPlay = true;
        handler.removeCallbacks(slide);
        handler.postDelayed(slide, SLIDE_INTERVAL);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoPlay) {
            handler.removeCallbacks(slide);
            handler.postDelayed(slide, SLIDE_INTERVAL);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(slide);
        super.onDetachedFromWindow();
    }
}
