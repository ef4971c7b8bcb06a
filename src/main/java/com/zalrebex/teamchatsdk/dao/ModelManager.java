package com.zalrebex.teamchatsdk.dao;

import android.content.Context;

import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Keeps the local model in step with the server.
 * <ul>
 * <li>The data processing queue applies server events one after another on its own thread.
 * suspendDataProcessingQueue/resumeDataProcessingQueue hold it while other code changes rooms and
 * messages; the calls nest, never block, and a resume without a suspend is ignored. Events wait
 * while the queue is held.</li>
 * <li>The pending work: posts waiting to be sent, media waiting to be uploaded and read receipts
 * not yet sent.</li>
 * <li>The first set-up of a signed-in user: the rooms fetch.</li>
 * </ul>
 */
public class ModelManager {

    public enum AppConfigurationState {
        AppConfigurationStateUserNotFound,
        AppConfigurationStateFetchingRooms,
        AppConfigurationStateCompleted
    }

    private static ModelManager sInstance;

    private Context mContext;

    private final Object mQueueLock = new Object();
    private final ArrayDeque<Runnable> mOperations = new ArrayDeque<>();
    private final ExecutorService mQueueExecutor = Executors.newSingleThreadExecutor();
    private int mSuspendCount;
    private boolean mQueueRunning;

    public static synchronized ModelManager sharedModelManager() {
        if (sInstance == null) {
            sInstance = new ModelManager();
        }
        return sInstance;
    }

    public void initialize(Context context) {
        mContext = context.getApplicationContext();
    }

    public void suspendDataProcessingQueue() {
        synchronized (mQueueLock) {
            mSuspendCount++;
        }
    }

    public void resumeDataProcessingQueue() {
        synchronized (mQueueLock) {
            if (mSuspendCount > 0) {
                mSuspendCount--;
            }
        }
        runQueue();
    }

    /**
     * Queues a server event: read and delivered receipts update their message, every other event
     * goes to its room (ChatRoom.updateWithEventsDict).
     */
    public void processEvent(Context context, final JSONObject eventDict) {
        final Context appContext = context.getApplicationContext();
        addOperation(new Runnable() {
            @Override
            public void run() {
                String type = eventDict.optString("type");
                if (type.equalsIgnoreCase("msgRead") || type.equalsIgnoreCase("msgDelivered")) {
                    Message.updateAcknowledgementStatusWithInfo(eventDict, appContext);
                } else {
                    ChatRoom.updateWithEventsDict(appContext, eventDict);
                }
            }
        });
    }

    private void addOperation(Runnable operation) {
        synchronized (mQueueLock) {
            mOperations.add(operation);
        }
        runQueue();
    }

    /**
     * Starts the queue's thread when operations wait and nothing holds the queue.
     */
    private void runQueue() {
        synchronized (mQueueLock) {
            if (mQueueRunning || mSuspendCount > 0 || mOperations.isEmpty()) {
                return;
            }
            mQueueRunning = true;
        }
        mQueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    Runnable operation;
                    synchronized (mQueueLock) {
                        if (mSuspendCount > 0 || mOperations.isEmpty()) {
                            mQueueRunning = false;
                            return;
                        }
                        operation = mOperations.poll();
                    }
                    try {
                        operation.run();
                    } catch (Exception ex) {
                        DebugUtility.printStackTrace(ex);
                    }
                }
            }
        });
    }

    /**
     * Completed when the signed-in user's rooms were fetched once. Otherwise the fetch is started
     * and ChatRoom.ChatRoomsFetchedNotification tells when it ends.
     */
    public AppConfigurationState checkAppSatusAndProceed() {
        final CurrentUserInfo currentUserInfo = CurrentUserInfo.currentUserInfo(mContext);
        if (currentUserInfo == null) {
            return AppConfigurationState.AppConfigurationStateUserNotFound;
        }
        if (currentUserInfo.getRoomsFetched() != null && currentUserInfo.getRoomsFetched()) {
            return AppConfigurationState.AppConfigurationStateCompleted;
        }
        final Context context = mContext;
        ChatRoom.getPrivateRoomsWithCompletionHandler(context, new OnCompletionListener() {
            @Override
            public void onSuccess(Object dataModel) {
                DatabaseManager.getInstance(context).updateCurrentUserInfo(context, "roomsFetched");
            }

            @Override
            public void onError(Object errorMessage) {
                DebugUtility.debugLog("rooms fetch failed " + errorMessage);
            }
        });
        return AppConfigurationState.AppConfigurationStateFetchingRooms;
    }

    /**
     * At the app's start: completed posts are removed, interrupted ones go back to Init, then
     * posting and uploading start.
     */
    public void prepareAndStartPostingPendingMessages(Context context) {
        mContext = context.getApplicationContext();
        if (CurrentUserInfo.currentUserInfo(mContext) == null) {
            return;
        }
        try {
            PendingMessageInfo.removeAllPendingMessagesInCompletedState(mContext);
            PendingMessageInfo.resetAllPendingMessageInProgressToInitState(mContext);
            PendingMessageInfo.resetAllPendingMessagesToInitFromSentResponseNotReceivedState(mContext);
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
        postPendingMessages(mContext);
        uploadRichMediaFilesToCloud(mContext);
    }

    /**
     * Sends the first waiting post of every room that has one.
     */
    public void postPendingMessages(Context context) {
        if (CurrentUserInfo.currentUserInfo(context) == null) {
            return;
        }
        // With the network up, posts that got no answer are sent again, or fail once they are
        // out of tries. Offline they wait for the network to return.
        if (AppUtility.isNetworkAvailable(context)) {
            PendingMessageInfo.resetAllPendingMessagesToInitFromSentResponseNotReceivedState(context);
        }
        for (ChatRoom chatRoom : ChatRoom.allRoomsWithPendingMessage(context)) {
            try {
                chatRoom.postPendingMessages(context);
            } catch (Exception ex) {
                DebugUtility.printStackTrace(ex);
            }
        }
    }

    /**
     * Uploads every media file that is ready (past None, which it has while its post is still
     * being put together) and neither uploaded nor failed.
     */
    public void uploadRichMediaFilesToCloud(Context context) {
        if (CurrentUserInfo.currentUserInfo(context) == null) {
            return;
        }
        ArrayList<RichMediaInfo> richMedias = DatabaseManager.getInstance(context).findAllRichMedias(new short[]{
                (short) RichMediaInfo.RichMediaUploadState.CompletedUploadingToAmazon.ordinal(),
                (short) RichMediaInfo.RichMediaUploadState.UploadFailed.ordinal()});
        for (RichMediaInfo richMediaInfo : richMedias) {
            if (richMediaInfo.getState() == null || richMediaInfo.getState() == RichMediaInfo.RichMediaUploadState.None.ordinal()) {
                continue;
            }
            PendingRichMediaUploadsManager.sharedInstance().uploadRichMedia(context, richMediaInfo);
        }
    }

    /**
     * Sends the read receipts of the messages that were shown but not yet acknowledged.
     */
    public void postPendingAcklowledgements(Context context) {
        if (CurrentUserInfo.currentUserInfo(context) == null) {
            return;
        }
        for (Message message : DatabaseManager.getInstance(context).findAllMessageWithPendingAcklowledgement()) {
            message.markMessageWithAcknowledgementStatus(Message.TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusRead, context);
        }
    }

    /**
     * Drops the waiting events and uploads of a session that was reset.
     */
    public void clear() {
        synchronized (mQueueLock) {
            mOperations.clear();
            mSuspendCount = 0;
        }
        PendingRichMediaUploadsManager.sharedInstance().clear();
        ChatRoom.clearInstance();
    }
}
