package com.zalrebex.teamchatsdk.listener;

/**
 * The answer to "remove the picture?" in the picture source dialog.
 */
public interface RemoveProfileListener {
    void onProfileRemove();

    void onProfileRemoveCancel();
}
