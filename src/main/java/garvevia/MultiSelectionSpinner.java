/*
 * A spinner that keeps its options in mItems and a parallel array of ticks in mSelected, and shows
 * the picked options, joined, as its single adapter row. performClick replaces the normal
 * drop-down with a check-box dialog that writes each tick straight into mSelected through onClick.
 * OK refreshes the text and calls the listener; cancelling puts the ticks back as they were when
 * the dialog opened. setItems resets both arrays to the same length, so setSelection and the
 * joining can only mark options from the last setItems call.
 */
package garvevia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zalrebex.teamchatsdk.ComposeScreenActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner for picking several options: a tap opens a dialog of check boxes, and the spinner
 * shows the picked options as "a, b". OK tells the listener.
 */
public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

    /**
     * Empty arrays rather than null, so a tap or a call to getSelectedItemsAsString before
     * setItems works on no options.
     */
    private String[] mItems = new String[0];
    private boolean[] mSelected = new boolean[0];
    private ArrayAdapter<String> mAdapter;
    private ComposeScreenActivity.OnMultiSelectOkButtonClickListener mOkButtonClickListener;

    public MultiSelectionSpinner(Context context) {
        super(context);
        init(context);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // This adapter holds at most one row, the joined text, which refreshText replaces on each
        // change.
        mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        setAdapter(mAdapter);
    }

    @Override
    public boolean performClick() {
        // shown records the array the dialog was opened on, and before copies its ticks so that
        // cancelling can restore them.
        final boolean[] shown = mSelected;
        final boolean[] before = mSelected.clone();
        // The dialog is given mSelected itself, so each tick changes the spinner's state as soon
        // as onClick runs, before OK is pressed.
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(mItems, mSelected, this)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        refreshText();
                        if (mOkButtonClickListener != null) {
                            mOkButtonClickListener.onMultiSelectOkButtonClick();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Restores only when setItems has not swapped in a new array while the
                        // dialog was open; a new array may have a different length from the saved
                        // copy.
                        if (mSelected == shown) {
                            System.arraycopy(before, 0, mSelected, 0, before.length);
                        }
                    }
                })
                .show();
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Ignores an index outside the current array, which can happen when setItems has shortened
        // it while the dialog was still open.
        if (which >= 0 && which < mSelected.length) {
            mSelected[which] = isChecked;
        }
    }

    public void setOnMultiSelectOkButtonClickListener(ComposeScreenActivity.OnMultiSelectOkButtonClickListener listener) {
        mOkButtonClickListener = listener;
    }

    /**
     * The options to pick from; none picked.
     */
    public void setItems(List<String> items) {
        mItems = items.toArray(new String[items.size()]);
        mSelected = new boolean[mItems.length];
        refreshText();
    }

    /**
     * Picks exactly the options named in selection.
     */
    public void setSelection(List<String> selection) {
        for (int i = 0; i < mItems.length; i++) {
            // Options are matched by equals, so repeated option texts are ticked or unticked
            // together and names that are not among the options are ignored; items [a, b, c] with
            // selection [c, x] tick only c.
            mSelected[i] = selection.contains(mItems[i]);
        }
        refreshText();
    }

    /**
     * @return the picked options in list order, joined by ", "
     */
    public String getSelectedItemsAsString() {
        List<String> picked = new ArrayList<String>();
        for (int i = 0; i < mItems.length; i++) {
            if (mSelected[i]) {
                picked.add(mItems[i]);
            }
        }
        // Items [a, b, c] with a and c ticked give "a, c"; with none ticked the result is the
        // empty string.
        return TextUtils.join(", ", picked);
    }

    private void refreshText() {
        mAdapter.clear();
        mAdapter.add(getSelectedItemsAsString());
    }
}
