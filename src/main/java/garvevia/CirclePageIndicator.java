/*
 * Draws one faint dot for each page of the attached ViewPager, centred in the view, and a darker
 * dot on top at the current page plus the scroll fraction, so that it glides between dots during a
 * swipe. setViewPager makes this view the pager's page change listener, replacing any listener set
 * on the pager before. The three callbacks keep mCurrentPage, mPageOffset and mScrollState up to
 * date, and onDraw reads them. Until a pager with an adapter is set, the page count is zero and
 * nothing is drawn.
 */
package garvevia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, one per page; a filled dot slides with the pager to the
 * current page. The screen forwards the pager's page events to it.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final float RADIUS_DP = 4f;
    private static final int PAGE_COLOR = 0x40000000;
    private static final int FILL_COLOR = 0xFF505050;

    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    private int mCurrentPage;
    private float mPageOffset;
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is 4dp in pixels, e.g. 8px at density 2, so the dots keep the same size on
        // every screen.
        mRadius = RADIUS_DP * getResources().getDisplayMetrics().density;
        mPagePaint.setColor(PAGE_COLOR);
        mFillPaint.setColor(FILL_COLOR);
    }

    /**
     * Follows the pager: becomes its page change listener and shows its current page.
     */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.setOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        invalidate();
    }

    private int pageCount() {
        return mViewPager != null && mViewPager.getAdapter() != null ? mViewPager.getAdapter().getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            // Each dot is 2 radii wide and the gap between dots is 1 radius, so centres lie 3
            // radii apart and n dots span 3n-1 radii; 5 pages at an 8px radius need 112px plus
            // padding, and the +1 makes up for the cast cutting off the fraction.
            width = (int) (getPaddingLeft() + getPaddingRight() + Math.max(0, pageCount() * 3 - 1) * mRadius) + 1;
        }
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius) + 1;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = pageCount();
        if (count == 0) {
            return;
        }
        float spacing = 3 * mRadius;
        float totalWidth = (count - 1) * spacing;
        // Centres the row: the first centre is the left padding plus half of the width left over
        // after the span between the outer centres.
        float firstX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - totalWidth) / 2f;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(firstX + i * spacing, y, mRadius, mPagePaint);
        }
        // While swiping from page 2 with offset 0.5, the filled dot is drawn halfway between the
        // third and fourth dots, at firstX + 2.5 * spacing.
        canvas.drawCircle(firstX + (mCurrentPage + mPageOffset) * spacing, y, mRadius, mFillPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // During a drag or a settle, onPageScrolled already moves the dot step by step, and
        // setting the page here would make it jump ahead of the animation; only when the pager is
        // idle is the selected page taken over directly.
        if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            mCurrentPage = position;
            mPageOffset = 0f;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        mScrollState = state;
    }
}
