/*
 * A button that calls FontUtils.applyAppFont on itself in each constructor, after the superclass
 * constructor has read the XML attributes and style.
 */
package garvevia;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.zalrebex.teamchatsdk.utility.FontUtils;

/**
 * The app's Button: an AppCompat Button drawn in the app font (FontUtils).
 */
public class TeamchatButton extends AppCompatButton {

    public TeamchatButton(Context context) {
        super(context);
        // The same call appears in all three constructors, so a button made in code and one
        // inflated from a layout both get it.
        FontUtils.applyAppFont(this);
    }

    public TeamchatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontUtils.applyAppFont(this);
    }

    public TeamchatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FontUtils.applyAppFont(this);
    }
}
