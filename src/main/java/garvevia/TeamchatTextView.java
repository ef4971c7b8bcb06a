/*
 * A text view that calls FontUtils.applyAppFont on itself in each constructor, after the
 * superclass constructor has read the XML attributes and style.
 */
package garvevia;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.zalrebex.teamchatsdk.utility.FontUtils;

/**
 * The app's TextView: an AppCompat TextView drawn in the app font (FontUtils).
 */
public class TeamchatTextView extends AppCompatTextView {

    public TeamchatTextView(Context context) {
        super(context);
        // The same call appears in all three constructors, so a view made in code and one inflated
        // from a layout both get it.
        FontUtils.applyAppFont(this);
    }

    public TeamchatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontUtils.applyAppFont(this);
    }

    public TeamchatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FontUtils.applyAppFont(this);
    }
}
