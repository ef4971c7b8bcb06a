package com.zalrebex.teamchatsdk.dao;

import android.content.Context;
import android.os.AsyncTask;

import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

/**
 * Runs one database operation off the UI thread and hands its result to the listener. The
 * operation is one of the Constants codes; FETCH_ROOM_BY_ID delivers the ChatRoom with the id set
 * through setChatRoomId, or null.
 */
public class DatabaseAssistant extends AsyncTask<Void, Void, Object> {

    private final Context mContext;
    private final int mOperation;
    private final OnDBResponseListener mListener;
    private String mChatRoomId;

    public DatabaseAssistant(Context context, int operation, OnDBResponseListener listener) {
        mContext = context.getApplicationContext();
        mOperation = operation;
        mListener = listener;
    }

    public void setChatRoomId(String chatRoomId) {
        mChatRoomId = chatRoomId;
    }

    @Override
    protected Object doInBackground(Void... params) {
        Object result = null;
        try {
            if (mOperation == Constants.FETCH_ROOM_BY_ID) {
                result = DatabaseManager.getInstance(mContext).fetchRoomById(mChatRoomId);
            }
        } catch (Exception ex) {
            DebugUtility.printStackTrace(ex);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (mListener != null) {
            mListener.onResponse(result);
        }
    }
}
