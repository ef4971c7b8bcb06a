package com.zalrebex.teamchatsdk.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * The app font. A font file shipped in assets/fonts/ becomes the typeface of the garvevia text
 * widgets; without one they keep the system font.
 */
public class FontUtils {

    private static final String FONT_DIR = "fonts";
    private static Typeface sAppTypeface;

    /**
     * Start-up hook of the utilities, called once from the Application: loads the app font and
     * hands the application context to LocationUtil.
     */
    public static void init(Context context) {
        LocationUtil.init(context);
        try {
            String[] fonts = context.getAssets().list(FONT_DIR);
            if (fonts != null && fonts.length > 0) {
                sAppTypeface = Typeface.createFromAsset(context.getAssets(), FONT_DIR + "/" + fonts[0]);
            }
        } catch (Exception e) {
            DebugUtility.printStackTrace(e);
        }
    }

    /**
     * Gives the view the app font, keeping the style (bold, italic) its layout asked for.
     */
    public static void applyAppFont(TextView view) {
        if (sAppTypeface != null && !view.isInEditMode()) {
            Typeface current = view.getTypeface();
            view.setTypeface(sAppTypeface, current != null ? current.getStyle() : Typeface.NORMAL);
        }
    }
}
