/*
 * Draws a copy of the nearest section header above the first visible row over the top of the list.
 * Every scroll callback runs updatePinnedSection, which walks back from the first visible position
 * to find that header. When the header changes, it builds and measures a separate view for it from
 * the adapter. It also works out how far the next visible header pushes it up, and dispatchDraw
 * then paints it after the rows. A data change, a new adapter or a size change drops the cached
 * header, and the next scroll rebuilds it. This class keeps the list's real scroll listener slot
 * for itself, and a listener set from outside is called from inside it.
 */
package garvevia;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose section headers stay pinned at the top while their rows scroll under them; the
 * next header pushes the pinned one out. The adapter says which view type is a header.
 */
public class PinnedSectionListView extends ListView {

    /**
     * An adapter whose rows of the pinned view type are section headers.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        /**
         * Called with a value from getItemViewType; true marks every row of that type as a header
         * to pin.
         */
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * Built by the adapter but never added as a child of the list; null when nothing is pinned.
     */
    private View mPinnedView;
    /**
     * Adapter position of the header held in mPinnedView, or -1; a different position forces a
     * rebuild.
     */
    private int mPinnedPosition = -1;
    /**
     * Vertical shift of the drawn header, zero or negative; e.g. padding 0, a header 48 high and
     * the next header's top at 30 give 30 - 48 = -18.
     */
    private int mPinnedOffset;
    /**
     * Listener given through setOnScrollListener; mScrollListener forwards events to it.
     */
    private OnScrollListener mDelegateScrollListener;
    /**
     * Kept so the data observer can be unregistered from it when the adapter is replaced.
     */
    private ListAdapter mObservedAdapter;

    /**
     * Installed as the list's actual scroll listener by every constructor.
     */
    private final OnScrollListener mScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mDelegateScrollListener != null) {
                mDelegateScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mDelegateScrollListener != null) {
                mDelegateScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            // Runs after the outside listener has seen the event.
            updatePinnedSection(firstVisibleItem, visibleItemCount);
        }
    };

    /**
     * Any data change may move or remove headers, so the cached one is dropped rather than
     * patched, and the next onScroll rebuilds it.
     */
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            clearPinnedSection();
        }

        @Override
        public void onInvalidated() {
            clearPinnedSection();
        }
    };

    public PinnedSectionListView(Context context) {
        super(context);
        // Calls super because the override below only stores a delegate and would leave the
        // internal listener uninstalled.
        super.setOnScrollListener(mScrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(mScrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnScrollListener(mScrollListener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Does not call super, so the internal listener stays installed and passes events on; null
        // stops the forwarding.
        mDelegateScrollListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregisters from the old adapter first, so its later changes no longer clear this list's
        // header.
        if (mObservedAdapter != null) {
            mObservedAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mObservedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataObserver);
        }
        // The old header came from the old adapter, so it is cleared before super.setAdapter.
        clearPinnedSection();
        super.setAdapter(adapter);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The header was measured to the old width, so it has to be rebuilt at the new one.
        clearPinnedSection();
    }

    private void clearPinnedSection() {
        mPinnedView = null;
        mPinnedPosition = -1;
        // Redraws so that a removed header disappears at once.
        invalidate();
    }

    private boolean isSection(PinnedSectionListAdapter adapter, int position) {
        return adapter.isItemViewTypePinned(adapter.getItemViewType(position));
    }

    private void updatePinnedSection(int firstVisibleItem, int visibleItemCount) {
        ListAdapter listAdapter = mObservedAdapter;
        // Nothing is pinned without a pinning adapter, with no visible rows, or when the first
        // visible position lies past the data.
        if (!(listAdapter instanceof PinnedSectionListAdapter) || visibleItemCount == 0
                || firstVisibleItem >= listAdapter.getCount()) {
            clearPinnedSection();
            return;
        }
        PinnedSectionListAdapter adapter = (PinnedSectionListAdapter) listAdapter;
        // Walks back to the closest header at or above the first visible row; e.g. headers at 0
        // and 5 with first visible row 7 pin 5.
        int section = firstVisibleItem;
        while (section >= 0 && !isSection(adapter, section)) {
            section--;
        }
        // Rows above the first header belong to no section.
        if (section < 0) {
            clearPinnedSection();
            return;
        }
        // Rebuilds only when the section changed; passing null as convertView asks the adapter for
        // a new view.
        if (section != mPinnedPosition || mPinnedView == null) {
            mPinnedView = adapter.getView(section, null, this);
            measurePinnedView();
            mPinnedPosition = section;
        }
        // the next header, once it reaches the pinned one, pushes it up
        mPinnedOffset = 0;
        // Looks only at visible rows, and never past the adapter's count.
        int last = Math.min(firstVisibleItem + visibleItemCount, adapter.getCount());
        for (int position = firstVisibleItem + 1; position < last; position++) {
            if (isSection(adapter, position)) {
                // Children cover only the visible rows, so the child index is the position minus
                // the first visible position.
                View next = getChildAt(position - firstVisibleItem);
                int limit = getPaddingTop() + mPinnedView.getHeight();
                if (next != null && next.getTop() < limit) {
                    // E.g. padding 0, a header 48 high and the next header's top at 20 give -28,
                    // moving the pinned header up by 28.
                    mPinnedOffset = next.getTop() - limit;
                }
                // Only the first header below the top matters.
                break;
            }
        }
        invalidate();
    }

    private void measurePinnedView() {
        ViewGroup.LayoutParams params = mPinnedView.getLayoutParams();
        // A fixed layout height is kept exactly; otherwise the header takes its natural height.
        int heightSpec = params != null && params.height > 0
                ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Width matches the list's content area between the left and right padding.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        mPinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        // Laid out at the origin; dispatchDraw moves the canvas to its place on screen.
        mPinnedView.layout(0, 0, mPinnedView.getMeasuredWidth(), mPinnedView.getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the rows so it covers the row underneath.
        super.dispatchDraw(canvas);
        if (mPinnedView != null) {
            int saved = canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + mPinnedOffset);
            // Keeps the header's drawing inside its own bounds after the translation.
            canvas.clipRect(0, 0, mPinnedView.getWidth(), mPinnedView.getHeight());
            drawChild(canvas, mPinnedView, getDrawingTime());
            canvas.restoreToCount(saved);
        }
    }
}
