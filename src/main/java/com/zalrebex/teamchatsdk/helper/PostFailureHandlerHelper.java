package com.zalrebex.teamchatsdk.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zalrebex.teamchatsdk.BaseActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.dao.Message;
import com.zalrebex.teamchatsdk.dao.ModelManager;
import com.zalrebex.teamchatsdk.dao.PendingMessageInfo;
import com.zalrebex.teamchatsdk.dao.RichMediaInfo;
import com.zalrebex.teamchatsdk.network.event.EventNotification;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Handles posts that failed or that the user stopped: the Retry/Delete sheet of a failed message,
 * and stopping or restarting a rich media upload from its thumbnail.
 */
public class PostFailureHandlerHelper {

    private static PostFailureHandlerHelper sInstance;

    public static synchronized PostFailureHandlerHelper sharedInstance() {
        if (sInstance == null) {
            sInstance = new PostFailureHandlerHelper();
        }
        return sInstance;
    }

    /**
     * Stops the upload of the message's latest rich media post. The post becomes UserForceStopped,
     * which the row shows with its retry icon.
     */
    public void forceStopUploadingForMessage(Context context, Message message) {
        PendingMessageInfo pendingMessageInfo = message.latestPendingMessage();
        if (pendingMessageInfo != null) {
            pendingMessageInfo.cancelPostingRichMedia(context);
        }
    }

    /**
     * Puts a force-stopped post and its media back to Init, then restarts the uploads and the
     * posting queue.
     */
    public void forceRetryUploadingForMessage(Context context, Message message) {
        PendingMessageInfo pendingMessageInfo = message.latestPendingMessage();
        if (pendingMessageInfo != null && pendingMessageInfo.isForceStopped()) {
            resetToInit(context, pendingMessageInfo);
            restartQueues(context);
        }
    }

    /**
     * Offers Retry and Delete for the message's failed posts. Retry sends them again and
     * broadcasts RetryPendingMessageNotification; Delete broadcasts
     * DiscardPendingMessageNotification, on which the chat window removes them.
     */
    public void showActionSheetInView(final BaseActivity activity, final Message message) {
        final ArrayList<PendingMessageInfo> failedMessages = failedPendingMessages(message);
        if (failedMessages.isEmpty()) {
            return;
        }
        String[] actions = new String[]{activity.getString(R.string.post_failed_retry),
                activity.getString(R.string.post_failed_delete)};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.post_failed));
        builder.setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    retry(activity, failedMessages);
                } else {
                    discard(activity, failedMessages.get(failedMessages.size() - 1));
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void retry(Context context, ArrayList<PendingMessageInfo> failedMessages) {
        for (PendingMessageInfo pendingMessageInfo : failedMessages) {
            resetToInit(context, pendingMessageInfo);
            EventNotification.sendLocalNotification(context, "RetryPendingMessageNotification", pendingMessageInfo, null);
        }
        restartQueues(context);
    }

    /**
     * The chat window's receiver removes the message, or only its failed replies, from the list
     * and the store.
     */
    private void discard(Context context, PendingMessageInfo pendingMessageInfo) {
        EventNotification.sendLocalNotification(context, "DiscardPendingMessageNotification", pendingMessageInfo, null);
    }

    /**
     * The try count starts again from 0. The state change is stored and announced by
     * postChatRoomPostingMessageStateChangedNotification.
     */
    private void resetToInit(Context context, PendingMessageInfo pendingMessageInfo) {
        RichMediaInfo richMediaInfo = pendingMessageInfo.firstRichMedia();
        if (richMediaInfo != null && !richMediaInfo.isCompleted()) {
            richMediaInfo.changeToState(RichMediaInfo.RichMediaUploadState.Init);
        }
        pendingMessageInfo.setTryCount((short) 0);
        pendingMessageInfo.setState((short) PendingMessageInfo.PendingMessageState.Init.ordinal());
        pendingMessageInfo.postChatRoomPostingMessageStateChangedNotification(context);
    }

    private void restartQueues(Context context) {
        ModelManager.sharedModelManager().uploadRichMediaFilesToCloud(context);
        ModelManager.sharedModelManager().postPendingMessages(context);
    }

    private ArrayList<PendingMessageInfo> failedPendingMessages(Message message) {
        ArrayList<PendingMessageInfo> failedMessages = new ArrayList<>();
        try {
            for (PendingMessageInfo pendingMessageInfo : message.getPendingMessages()) {
                if (pendingMessageInfo.isFailed()) {
                    failedMessages.add(pendingMessageInfo);
                }
            }
            // Oldest first, so the last entry is the latest failed post.
            Collections.sort(failedMessages);
        } catch (Exception e) {
            DebugUtility.printStackTrace(e);
        }
        return failedMessages;
    }
}
