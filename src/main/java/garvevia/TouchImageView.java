/*
 * Shows a picture through an image matrix that it manages itself. fitImage resets that matrix to
 * fit and centre the picture and sets the zoom back to 1; it runs at construction, for each new
 * drawable and on each size change. Touch events feed a scale detector and a double-tap detector,
 * both of which call zoomBy, while one-finger moves pan the matrix directly. Each zoom and pan
 * ends in keepInside, which shifts the matrix so that on each axis the picture is either centred
 * or fills the view. mZoom holds the scale relative to the fitted size and gates both panning and
 * the double tap.
 */
package garvevia;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An image view for full-screen pictures: the picture is fitted to the view, and can be zoomed
 * with two fingers (up to 4x) or a double tap, and moved with one finger while zoomed.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Upper bound for mZoom, relative to the fitted size.
     */
    private static final float MAX_ZOOM = 4f;

    /**
     * Shared by fitImage, zoomBy and panning; each change to it ends with setImageMatrix.
     */
    private Matrix mMatrix;
    /**
     * 1 means fitted; zoomBy keeps it between 1 and MAX_ZOOM.
     */
    private float mZoom = 1f;
    /**
     * Last pointer position, used for the pan distance of the next move.
     */
    private final PointF mLastTouch = new PointF();
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMatrix = new Matrix();
        // The MATRIX scale type makes the view draw with the matrix set here.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's factor is relative to the previous event, so zoomBy multiplies it
                // into mZoom.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles: back to the fit when zoomed, otherwise 2x about the tapped point.
                if (mZoom > 1f) {
                    fitImage();
                } else {
                    zoomBy(2f, e.getX(), e.getY());
                }
                return true;
            }
        });
        // The view has no size yet, so this only resets the matrix and zoom; onSizeChanged fits
        // again once it has one.
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // also called by the super constructor, before the matrix exists
        if (mMatrix != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size gives a new fit, and any zoom is lost.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and returning true keeps the rest of the gesture coming
        // to this view.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only with one finger, outside a pinch and while zoomed; at zoom 1 the
                // picture fits, and keepInside would undo the move.
                if (!mScaleDetector.isInProgress() && mZoom > 1f && event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - mLastTouch.x, event.getY() - mLastTouch.y);
                    keepInside();
                }
                // Updated even when not panning, so a later pan starts from the current point.
                mLastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger left on the screen goes on moving from where it is
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                mLastTouch.set(event.getX(remaining), event.getY(remaining));
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Shows the whole picture, centred, as large as the view allows.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        mMatrix.reset();
        mZoom = 1f;
        // Without a sized drawable or a sized view, the identity matrix stays.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            // The smaller ratio makes both sides fit; e.g. an 800x400 picture in a 400x400 view
            // gets 0.5, is drawn 400x200 and is moved down by 100.
            float scale = Math.min((float) viewWidth / drawable.getIntrinsicWidth(), (float) viewHeight / drawable.getIntrinsicHeight());
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate((viewWidth - drawable.getIntrinsicWidth() * scale) / 2f,
                    (viewHeight - drawable.getIntrinsicHeight() * scale) / 2f);
        }
        setImageMatrix(mMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Clamps the target zoom, then cuts the applied factor to match; e.g. at zoom 3 a factor
        // of 2 becomes 4/3, reaching 4.
        float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
        factor = zoom / mZoom;
        mZoom = zoom;
        // Scaling about the focus point keeps that point of the picture under the fingers.
        mMatrix.postScale(factor, factor, focusX, focusY);
        keepInside();
    }

    /**
     * Centres the picture on an axis where it is smaller than the view, and otherwise lets no
     * empty band show at the edges.
     */
    private void keepInside() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            setImageMatrix(mMatrix);
            return;
        }
        // Maps the picture's own rectangle through the matrix to find where it lies in the view.
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(bounds);
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        mMatrix.postTranslate(shift(bounds.left, bounds.right, viewWidth), shift(bounds.top, bounds.bottom, viewHeight));
        setImageMatrix(mMatrix);
    }

    private static float shift(float start, float end, float viewSize) {
        // A picture no larger than the view gets centred; e.g. start 10, end 110 and view 300 give
        // 100 - 10 = 90.
        if (end - start <= viewSize) {
            return (viewSize - (end - start)) / 2f - start;
        }
        // A gap on the leading side: moves the start back to 0.
        if (start > 0) {
            return -start;
        }
        // A gap on the trailing side: moves the end to the view's edge.
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
