/*
 * Measures the rendered height of chat messages by loading each message's HTML into a hidden
 * WebView whose injected script reports document.body.scrollHeight through a JavaScript bridge,
 * then scales it by screen density and stores it on the message. A batch pass (updateMessageHeight
 * with JavaScriptInterface) walks a list one page load at a time using mCurrentItem and ends with
 * onSetupDone or onInitialSetupDone. Messages arriving later go through messageArrived,
 * startComputingHeight and JavaScriptInterfaceForQueue, which measure queued messages one per page
 * load and hand each to onNewMessage. Messages that arrive during a batch pass are queued and
 * drained once the batch finishes. Both paths use the same WebView inside the dummy view and the
 * bridge name "AndroidFunction", and the Context must be an Activity because the bridge callbacks
 * cast it.
 */
package com.zalrebex.teamchatsdk.dao;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.util.ArrayList;
import java.util.LinkedList;

public class MessageHeightCalculationManager {

    /**
     * Converts the CSS pixels reported by scrollHeight into device pixels, e.g. a reported 320 at
     * density 1.5 gives 480.
     */
    private final double mDensity;
    /**
     * The queued message whose HTML is currently loaded, read back by JavaScriptInterfaceForQueue
     * when its height arrives.
     */
    private Message mMessageFromQueue;

    public interface OnMessageHeightCalculatorListener {
        void onInitialSetupDone(ArrayList<Message> messages);

        void onSetupDone(ArrayList<Message> messages);

        void onNewMessage(Message message);
    }

    /**
     * Selects which completion callback the batch pass fires: onSetupDone when true,
     * onInitialSetupDone otherwise.
     */
    private boolean mOldMessages;

    private OnMessageHeightCalculatorListener mHeightCalculatorListener;

    private ArrayList<Message> mMessageList;
    /**
     * FIFO holding messages that arrived during a batch pass or while a queued measurement was
     * running; consumed with poll.
     */
    private LinkedList<Message> mMessageQueue;
    private Context mContext;
    /**
     * Hidden container that must hold view1 with the smart_message WebView used for every
     * measurement.
     */
    private ViewGroup mDummyView;

    /**
     * The script's calculateHeight passes scrollHeight to the bridge as a string, which is the
     * argument type both bridge classes parse.
     */
    private static final String CUSTOM_HTML_HEAD_TAG = "<html><head><script language=\"javascript\">" +
            "function calculateHeight(){AndroidFunction.onHeightComputed(\"\"+document.body.scrollHeight);}" +
            "</script>" +
            "</head>";
    /**
     * The onload handler fires after the page loads, so the height covers the rendered content;
     * the message HTML is appended after this opening tag.
     */
    private static final String CUSTOM_HTML_BODY_TAG = "<body onload=calculateHeight();>";

    /**
     * Index into mMessageList of the item being measured, shared by the batch runnable and
     * JavaScriptInterface.
     */
    private int mCurrentItem;
    /**
     * True from updateMessageHeight until the batch pass finishes; while set, messageArrived
     * queues every message.
     */
    private boolean mInitialSetUp;

    /**
     * Set while a queued measurement is in progress so messageArrived does not start a second one.
     */
    private boolean mComputingHeight = false;
    private WebView mWebView;
    private boolean mSettingUp;

    public MessageHeightCalculationManager(Context context, ViewGroup dummyView, OnMessageHeightCalculatorListener listener) {
        mHeightCalculatorListener = listener;
        mContext = context;
        mMessageQueue = new LinkedList<>();
        mDensity = mContext.getResources().getDisplayMetrics().density;
        mDummyView = dummyView;
    }

    public void updateMessageHeight(ArrayList<Message> inMessageList, boolean oldMessages) {

        mOldMessages = oldMessages;
        View layout = mDummyView.findViewById(R.id.view1);
        mWebView = (WebView) layout.findViewById(R.id.smart_message);
        // Full width makes text wrap as it would in the container, so the measured height matches
        // that width.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 10);

        mWebView.setLayoutParams(layoutParams);

        mInitialSetUp = true;
        mMessageList = inMessageList;
        mCurrentItem = 0;
        // Posted with zero delay so the scan runs after this call returns and after the new layout
        // params are applied.
        mWebView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips messages that need no height and those for which checkForErrorChatlet
                // returns true, stopping at the first one to measure; for a list [plain, smart] it
                // stops at index 1.
                while (mCurrentItem <= (mMessageList.size() - 1)) {
                    Message message = mMessageList.get(mCurrentItem);

                    if (message.shouldCalculateHeight()) {
                        if (!message.checkForErrorChatlet(mContext)) {
                            break;
                        } else {
                            mCurrentItem++;
                            continue;
                        }
                    }

                    mCurrentItem++;
                }

                // No measurable message is left, so the setup ends, the listener is told, and any
                // messages queued meanwhile are processed.
                if (mCurrentItem > (mMessageList.size() - 1)) {
                    mInitialSetUp = false;
                    if (mOldMessages) {
                        mHeightCalculatorListener.onSetupDone(mMessageList);
                    } else {
                        mHeightCalculatorListener.onInitialSetupDone(mMessageList);
                    }

                    if (mMessageQueue.size() != 0) {
                        startComputingHeight();
                    }

                } else {

                    mWebView.getSettings().setJavaScriptEnabled(true);
                    mWebView.addJavascriptInterface(new JavaScriptInterface(mWebView), "AndroidFunction");
                    // The tag carries the list index so the bridge callback knows which message
                    // the reported height belongs to.
                    mWebView.setTag(mCurrentItem);
                    // Loading about:blank first replaces the previous message's page before the
                    // new HTML is loaded.
                    mWebView.loadUrl("about:blank");
                    mSettingUp = true;


                    String htmlDataString = mMessageList.get(mCurrentItem).getHtmlText();
                    htmlDataString = CUSTOM_HTML_HEAD_TAG + CUSTOM_HTML_BODY_TAG + htmlDataString;
                    mWebView.loadDataWithBaseURL(null, htmlDataString, "text/html", "utf-8", null);
                }
            }
        }, 0);
    }

    /**
     * A non-smart message goes straight to the listener only when nothing is queued; otherwise it
     * is queued behind earlier messages, unless it has a pending message whose latest action is
     * not expired.
     */
    public void messageArrived(Message inMessage) {
        if (mInitialSetUp) {
            mMessageQueue.add(inMessage);
        } else {
            if (!inMessage.isSmartMessage() && mMessageQueue.size() == 0) {
                mHeightCalculatorListener.onNewMessage(inMessage);
            } else {
                if (inMessage.hasAtLeastOnePendingMessage() && !inMessage.latestActionIsExpired()) {
                    mHeightCalculatorListener.onNewMessage(inMessage);
                } else{
                    Log.d("UI", "added to q");
                    mMessageQueue.add(inMessage);
                    if (!mComputingHeight) {
                        mComputingHeight = true;
                        // The Handler binds to the calling thread's looper, so this path must run
                        // on a looper thread.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startComputingHeight();
                            }
                        }, 0);
                    }
                }
            }
        }
    }

    /**
     * Takes the next measurable message from the queue and loads it; when none remains,
     * mComputingHeight is cleared and nothing is loaded.
     */
    private void startComputingHeight() {
        mComputingHeight = true;

        mMessageFromQueue = getMessageFromQueue();

        if (mMessageFromQueue == null) {
            mComputingHeight = false;
        } else {
            View layout = mDummyView.findViewById(R.id.view1);
            WebView webView = (WebView) layout.findViewById(R.id.smart_message);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new JavaScriptInterfaceForQueue(webView), "AndroidFunction");
            webView.loadUrl("about:blank");

            String htmlText = mMessageFromQueue.getHtmlText();
            htmlText = CUSTOM_HTML_HEAD_TAG + CUSTOM_HTML_BODY_TAG + htmlText;
            webView.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
        }

    }

    /**
     * Polls until a message needs measuring: ones that need no height are forwarded, null HTML is
     * dropped silently, and the placeholder text is forwarded unmeasured; returns null once the
     * queue is empty.
     */
    Message getMessageFromQueue() {
        Message message = mMessageQueue.poll();
        while (message != null) {
            if (!message.shouldCalculateHeight()) {
                mHeightCalculatorListener.onNewMessage(message);
                message = mMessageQueue.poll();
            } else {
                if (message.getHtmlText() == null || message.getHtmlText().equalsIgnoreCase("Please go to settings and download the latest chatlets.")) {
                    if (message.getHtmlText() != null) {
                        mHeightCalculatorListener.onNewMessage(message);
                    }
                    message = mMessageQueue.poll();
                } else {
                    break;
                }
            }
        }
        return message;
    }

    /**
     * Bridge for the batch pass: stores the reported height on the tagged list item and loads the
     * next measurable one.
     */
    public class JavaScriptInterface {
        WebView webView;

        public JavaScriptInterface(WebView inWebView) {
            webView = inWebView;
        }

        @JavascriptInterface
        public synchronized void onHeightComputed(final String webMessage) {
            Activity a = (Activity) mContext;

            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int height = (int) (Integer.parseInt(webMessage) * mDensity);

                    try {
                        // Any failure while storing the height is logged and the pass still
                        // continues to the next item.
                        mMessageList.get((int) webView.getTag()).setDisplayCellHeight((short) height);
                        mMessageList.get((int) webView.getTag()).update();
                    } catch (Exception e) {
                        DebugUtility.printStackTrace(e);
                    }

                    // Repeats the scan from updateMessageHeight, resuming at the current
                    // mCurrentItem.
                    while (mCurrentItem <= (mMessageList.size() - 1)) {
                        Message message = mMessageList.get(mCurrentItem);

                        if (message.shouldCalculateHeight()) {
                            if (!message.checkForErrorChatlet(mContext)) {
                                break;
                            } else {
                                mCurrentItem++;
                                continue;
                            }
                        }

                        mCurrentItem++;
                    }

                    if (mCurrentItem > (mMessageList.size() - 1)) {
                        mInitialSetUp = false;
                        if (mOldMessages) {
                            mHeightCalculatorListener.onSetupDone(mMessageList);
                        } else {
                            mHeightCalculatorListener.onInitialSetupDone(mMessageList);
                        }

                        if (mMessageQueue.size() != 0) {
                            startComputingHeight();
                        }

                    } else {
                        mSettingUp = true;
                        webView.setTag(mCurrentItem);
                        webView.loadUrl("about:blank");
                        String htmlDataString = mMessageList.get(mCurrentItem).getHtmlText();
                        htmlDataString = CUSTOM_HTML_HEAD_TAG + CUSTOM_HTML_BODY_TAG + htmlDataString;
                        webView.loadDataWithBaseURL(null, htmlDataString, "text/html", "utf-8", null);
                    }
                }
            });
        }
    }

    /**
     * Bridge for the queue path: stores the height on mMessageFromQueue, forwards it, and
     * schedules the next queued message.
     */
    public class JavaScriptInterfaceForQueue {

        WebView webView;

        public JavaScriptInterfaceForQueue(WebView inWebView) {
            webView = inWebView;
        }

        @JavascriptInterface
        public void onHeightComputed(final String webMessage) {
            Activity a = (Activity) mContext;
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int height = (int) (Integer.parseInt(webMessage) * mDensity);
                        mMessageFromQueue.setDisplayCellHeight((short) height);
                        mMessageFromQueue.update();
                        mHeightCalculatorListener.onNewMessage(mMessageFromQueue);
                        // The flag is cleared before posting the next step; startComputingHeight
                        // sets it again or leaves it cleared if the queue is empty.
                        mComputingHeight = false;

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startComputingHeight();
                            }
                        }, 0);
                    } catch (Exception e) {
                        DebugUtility.printStackTrace(e);
                    }
                }
            });
        }
    }
}
