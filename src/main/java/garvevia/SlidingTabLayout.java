/*
 * Shows a horizontally scrolling row of tab labels, one per page of a ViewPager, and keeps it in
 * step with that pager. setViewPager rebuilds the labels from the adapter's titles and hooks a
 * page change listener. Scroll callbacks pass the page and its fraction to the inner TabStrip,
 * which draws the indicator sliding between two tabs in a blended colour. The same callbacks
 * scroll the row so that the indicator's tab sits in the middle. Tapping a label asks the pager to
 * switch pages, and the last scroll state reported by the pager decides whether a page selection
 * moves the indicator itself.
 */
package garvevia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs over a ViewPager, one per page title, with a line under the selected tab that
 * follows the pager's scrolling and thin dividers between tabs. Tapping a tab shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Picks the indicator and divider colours by tab position.
     */
    public interface TabColorizer {
        /**
         * Called on each draw for the tab under the indicator, and for its right neighbour while
         * the indicator slides.
         */
        int getIndicatorColor(int position);

        /**
         * Called on each draw once per divider, indexed by the tab on its left.
         */
        int getDividerColor(int position);
    }

    /**
     * Converted to pixels by screen density in createTabView.
     */
    private static final int TAB_PADDING_DP = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;

    /**
     * The only child of this scroll view; holds the tab labels in pager order.
     */
    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    /**
     * Last state reported by the pager; onPageSelected reads it.
     */
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Skips callbacks for pages that have no tab.
            if (position < mTabStrip.getChildCount()) {
                mTabStrip.onViewPagerPageChanged(position, positionOffset);
                scrollToTab(position, positionOffset);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only when the pager reports idle is the indicator moved here; while it drags or
            // settles, onPageScrolled moves it.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0f);
            }
            // Marks only the new page's tab as selected, so the labels can show a selected state.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(i == position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the full width when the tabs fit, so their equal weights share
        // that width.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        mTabStrip.mColorizer = colorizer;
        mTabStrip.invalidate();
    }

    /**
     * Shows one tab per page of the pager's adapter, titled by getPageTitle. Calling it again
     * rebuilds the tabs (e.g. after the titles changed).
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            // Detaches from the old pager so it no longer drives this row.
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        // Tabs are cleared even when the new pager is null or has no adapter, which leaves an
        // empty row.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null && viewPager.getAdapter() != null) {
            viewPager.addOnPageChangeListener(mPageChangeListener);
            PagerAdapter adapter = viewPager.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Width 0 with weight 1 gives every tab an equal share of the strip's width.
                mTabStrip.addView(createTabView(adapter.getPageTitle(i), i),
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            }
            int current = viewPager.getCurrentItem();
            // Puts the indicator under the pager's current page without waiting for a scroll.
            mTabStrip.onViewPagerPageChanged(current, 0f);
            // Guards against a current item beyond the number of tabs.
            if (current < mTabStrip.getChildCount()) {
                mTabStrip.getChildAt(current).setSelected(true);
            }
        }
    }

    private TextView createTabView(CharSequence title, final int position) {
        TextView tab = new TextView(getContext());
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setTextColor(Color.WHITE);
        tab.setAllCaps(true);
        // 16 dp in pixels; at density 2 that is 32 px on every side.
        int padding = (int) (TAB_PADDING_DP * getResources().getDisplayMetrics().density);
        tab.setPadding(padding, padding, padding, padding);
        tab.setText(title);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the pager attached when this tab was made; setViewPager rebuilds every tab.
                mViewPager.setCurrentItem(position);
            }
        });
        return tab;
    }

    private void scrollToTab(int position, float positionOffset) {
        View tab = mTabStrip.getChildAt(position);
        if (tab != null) {
            // The point the indicator has reached: the tab's left edge plus the fraction of its
            // width; e.g. left 200, width 100 and offset 0.5 give 250.
            int target = tab.getLeft() + (int) (positionOffset * tab.getWidth());
            // Centres a tab-wide window that starts at that point; e.g. a view 400 wide scrolls to
            // 250 - 150 = 100, never below 0.
            scrollTo(Math.max(0, target - (getWidth() - tab.getWidth()) / 2), 0);
        }
    }

    /**
     * The tabs' row; draws the selection line and the dividers.
     */
    private static class TabStrip extends LinearLayout {
        /**
         * Default colours, used when no colorizer is set.
         */
        private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
        private static final int DEFAULT_DIVIDER_COLOR = 0x20000000;

        private final Paint mPaint = new Paint();
        private final float mDensity;
        /**
         * Set by setCustomTabColorizer; null means the two default colours.
         */
        private TabColorizer mColorizer;
        /**
         * Page the indicator starts from.
         */
        private int mSelectedPosition;
        /**
         * Fraction of the way from that tab to the next, as the pager reports it.
         */
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this turns it on so the indicator and dividers
            // are painted.
            setWillNotDraw(false);
            mDensity = getResources().getDisplayMetrics().density;
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = getChildCount();
            int height = getHeight();
            // With no tabs, or with a selected page that has no tab, nothing is drawn, dividers
            // included.
            if (count == 0 || mSelectedPosition >= count) {
                return;
            }
            View selected = getChildAt(mSelectedPosition);
            float left = selected.getLeft();
            float right = selected.getRight();
            int color = mColorizer != null ? mColorizer.getIndicatorColor(mSelectedPosition) : DEFAULT_INDICATOR_COLOR;
            // Between two tabs the edges are interpolated; e.g. offset 0.25 from a tab spanning
            // 0..100 to one spanning 100..200 gives 25..125.
            if (mSelectionOffset > 0f && mSelectedPosition < count - 1) {
                View next = getChildAt(mSelectedPosition + 1);
                left = mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left;
                right = mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right;
                if (mColorizer != null) {
                    // With a colorizer the colour also blends from this tab's to the next's; the
                    // default colour stays fixed.
                    color = blend(mColorizer.getIndicatorColor(mSelectedPosition + 1), color, mSelectionOffset);
                }
            }
            mPaint.setColor(color);
            // A bar 3 dp high along the bottom of the strip.
            canvas.drawRect(left, height - 3 * mDensity, right, height, mPaint);

            mPaint.setStrokeWidth(mDensity);
            // Dividers go only between tabs, at each tab's right edge, and cover the middle half
            // of the height.
            for (int i = 0; i < count - 1; i++) {
                View tab = getChildAt(i);
                mPaint.setColor(mColorizer != null ? mColorizer.getDividerColor(i) : DEFAULT_DIVIDER_COLOR);
                canvas.drawLine(tab.getRight(), height / 4f, tab.getRight(), height * 3 / 4f, mPaint);
            }
        }

        private static int blend(int first, int second, float ratio) {
            float inverse = 1f - ratio;
            // Per-channel weighted average with ratio weighting first; alpha is dropped, so the
            // result is opaque.
            return Color.rgb((int) (Color.red(first) * ratio + Color.red(second) * inverse),
                    (int) (Color.green(first) * ratio + Color.green(second) * inverse),
                    (int) (Color.blue(first) * ratio + Color.blue(second) * inverse));
        }
    }
}
