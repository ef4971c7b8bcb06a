package com.zalrebex.teamchatsdk.utility;

import android.content.Intent;

/**
 * Intent helpers.
 */
public class IntentUtils {

    /**
     * Copies a picker's result into a new intent that can be re-targeted with setClass: the data
     * URI and type, the extras, and the URI read/write grants that let the next screen open it.
     */
    public static Intent copyIntentData(Intent source) {
        Intent intent = new Intent();
        intent.setDataAndType(source.getData(), source.getType());
        if (source.getExtras() != null) {
            intent.putExtras(source.getExtras());
        }
        intent.addFlags(source.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        return intent;
    }
}
