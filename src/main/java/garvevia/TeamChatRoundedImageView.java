/*
 * Draws its image clipped to the largest circle that fits inside the padding, centred in the
 * content area; the path is rebuilt on every draw so it follows changes in size and padding.
 */
package garvevia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An image view that shows its picture cut to a circle (profile and group pictures).
 */
public class TeamChatRoundedImageView extends AppCompatImageView {

    private final Path mCircle = new Path();

    public TeamChatRoundedImageView(Context context) {
        super(context);
    }

    public TeamChatRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TeamChatRoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        mCircle.reset();
        // The radius comes from the shorter side; e.g. a 100 by 60 content area gets radius 30.
        mCircle.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
        int saved = canvas.save();
        canvas.clipPath(mCircle);
        super.onDraw(canvas);
        // Restoring removes the clip so later drawing is not cut.
        canvas.restoreToCount(saved);
    }
}
