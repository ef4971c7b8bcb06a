/*
 * Binds chat messages to rows built from one inflated layout, showing or hiding sections of that
 * layout by message type. Smart messages show an HTML chatlet in a WebView, a pending rich-media
 * upload, or web-archive controls; text messages show sender details unless grouped with the
 * previous one; notices, date separators and joins use the activity and date sections. getView
 * inflates a row only when none is recycled, caches its child views in a ViewHolder through
 * getHolder, then calls setHolder on every bind, so each branch must reset any visibility a
 * previous row may have left behind. Pending and failed indicators, read receipts and top padding
 * all depend on isExtendedTextMessageAtIndexPath, which caches its answer on the Message itself.
 * The filter swaps mMessages for matches taken from the room's whole message store and restores
 * mAllMessages when the query is cleared.
 */
package com.zalrebex.teamchatsdk.adapter;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrebex.teamchatsdk.ActiveMemberDetailActivity;
import com.zalrebex.teamchatsdk.BaseActivity;
import com.zalrebex.teamchatsdk.DetailActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.ViewMyProfileActivity;
import com.zalrebex.teamchatsdk.WebAcrchiveDeatilsActivity;
import com.zalrebex.teamchatsdk.app.TeamchatImageLoader;
import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.Asset;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.Message;
import com.zalrebex.teamchatsdk.dao.PendingMessageInfo;
import com.zalrebex.teamchatsdk.dao.RichMediaInfo;
import com.zalrebex.teamchatsdk.dao.User;
import com.zalrebex.teamchatsdk.helper.PostFailureHandlerHelper;
import com.zalrebex.teamchatsdk.media.utils.MediaLoader;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.NetworkUtility;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import garvevia.SmartMessageWebViewClient;
import garvevia.TeamchatTextView;

public class ChatWindowMessagesAdapter extends BaseAdapter implements Filterable {

	/**
	 * List currently shown; getCount and setHolder read it by position, and the filter replaces it
	 * with a result list or an empty list.
	 */
	private ArrayList<Message> mMessages;
	/**
	 * List handed to the constructor, kept so that clearing the filter text brings it back; at
	 * first it is the same list object as mMessages.
	 */
	private ArrayList<Message> mAllMessages;
	private LayoutInflater mLayoutInflater;

	private String mRoomId;

	private ChatRoom mChatRoom;

	private ImageLoader mImageLoader;

	private BaseActivity mContext;

	/**
	 * Spacing in units of a 720px-wide screen, multiplied by mDensity when padding is applied; on
	 * a 1080px screen LARGE_PADDING gives (int)(30 * 1.5) = 45px and SMALL_PADDING gives (int)(5 *
	 * 1.5) = 7px.
	 */
	private final int SMALL_PADDING = 5;
	private final int LARGE_PADDING = 30;

	private float mDensity;

	/**
	 * Language code read once at construction; only the branch for API levels below 17 uses it to
	 * decide which side of the text gets the grouping margin.
	 */
	private final String mLocale = Locale.getDefault().getLanguage();

	private Resources mResources;

	/**
	 * Compared with sender and from-user ids to show the "me" and "you" strings and the cached
	 * user's image instead of the sender's.
	 */
	private long mCurrentUserId;

	public ChatWindowMessagesAdapter(BaseActivity context, ArrayList<Message> messageList, String roomId, long currentUserId) {
		mMessages = messageList;
		mAllMessages = messageList;
		this.mLayoutInflater = LayoutInflater.from(context);
		this.mImageLoader = TeamchatImageLoader.getImageLoader();
		mContext = context;
		mResources = context.getResources();
		mRoomId = roomId;
		mCurrentUserId = currentUserId;
		// Room loaded once; the filter searches its full message list and the avatar click passes
		// its type to the member screen.
		mChatRoom = ChatRoom.chatRoomWithID(mContext, mRoomId);
		// Current user cached so binding does not look it up per row; resetMe reloads it so a new
		// image URL is picked up on the next bind.
		me = User.userWithIntID(mCurrentUserId, mContext);
		DebugUtility.debugLog("Messages size: " + mMessages.size());

		// Scale factor relative to a 720px wide screen
		Display display = context.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Width in pixels divided by 720, so a 720px screen gives 1.0 and a 1440px screen gives
		// 2.0.
		mDensity = ((float) size.x) / 720;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the list shows nothing rather than failing.
		return mMessages != null && mMessages.size() > 0 ? mMessages.size(): 0;
	}

	private User me;

	/**
	 * Refreshes the cached current user from storage; rows already on screen change only when they
	 * are bound again.
	 */
	public void resetMe() {
		me = User.userWithIntID(mCurrentUserId, mContext);
	}

	@Override
	public Object getItem(int position) {
		// Rows read their messages straight from mMessages by position, so no item object is
		// handed out here.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow the row order of whichever list is shown.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Only a newly inflated row gets a holder; recycled rows keep the one stored in their tag.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.chat_message_list_item, parent, false);
			ViewHolder viewHolder = getHolder(position, convertView);
			convertView.setTag(viewHolder);
		}

		// Runs for fresh and recycled rows alike, so all visible state of the row comes from
		// setHolder.
		setHolder(convertView, position);

		return convertView;
	}

	/**
	 * Holds the child views of one row so rebinding avoids repeated findViewById searches; it
	 * lives as the row's tag for as long as the row is recycled.
	 */
	private class ViewHolder {
		private TextView mMessageDate, mSenderName, mSentTime, mUserActivityMessage, mFromUserName, mUserActivityTime;
		private ImageView mSenderImage, mGreenIndicatorImage , mStaleMarker;
		private ProgressBar mProgressBar;
		private RelativeLayout mUserActivityLayout;
		private RelativeLayout mMessageLayout;
		private RelativeLayout mSenderImageLayout;
		private RelativeLayout mSenderNameLayout;
		private View mSenderImagePressedLayout;
		private TeamchatTextView mTextMessage;
		private RelativeLayout mSmartMessageLayout;
		private WebView mSmartMessage;
		private TextView mBulkUserJoinedExpandedTextView;
		private RelativeLayout mRootLayout;
		private RelativeLayout mFaiiledForExtended;
		private ImageView mInProgress;
		private RelativeLayout mInProgressForExtended;
		private TeamchatTextView mNewChatletPostedText;
		private TeamchatTextView mInProgressCount;
		private TeamchatTextView mFailedCount;
		RelativeLayout mFailedNotifiactionLayout;
		RelativeLayout mProgrssNotificationLayout;
		public LinearLayout mReadRecieptExtendedLayout, mReadRecieptLayout;
		public ImageView mReadReciept, mReadRecieptExtended;
		LinearLayout mRichMediaLayout;
		private ImageView mRichMediaThumbnail, mRichmediaProgressIcon;
		ProgressBar mRichmediaProgressBar;
		ImageView mRichmediaClose;
		public View mWebArchive;
		
		RelativeLayout mRichmediaThumbsLayout;
		private View mRichmediaThumbnailScreen;
		Button mDelete;
		Button mExtract;
		Button mCancel;
	}

	private ViewHolder getHolder(int position, View view) {
		ViewHolder holder = new ViewHolder();
		holder.mMessageDate = (TextView) view.findViewById(R.id.message_date);
		holder.mUserActivityLayout = (RelativeLayout) view.findViewById(R.id.user_activity_layout);
		holder.mUserActivityMessage = (TextView) view.findViewById(R.id.user_activity_message);
		holder.mUserActivityTime = (TextView) view.findViewById(R.id.user_activity_time);
		holder.mMessageLayout = (RelativeLayout) view.findViewById(R.id.message_layout);
		holder.mSenderImageLayout = (RelativeLayout) view.findViewById(R.id.sender_image_layout);
		holder.mSenderImagePressedLayout = (View) view.findViewById(R.id.sender_image_pressed);
		holder.mSenderImage = (ImageView) view.findViewById(R.id.sender_image);
		holder.mGreenIndicatorImage = (ImageView) view.findViewById(R.id.message_green_indicator);
		holder.mSenderNameLayout = (RelativeLayout) view.findViewById(R.id.sender_name_layout);
		holder.mSenderName = (TextView) view.findViewById(R.id.sender_name);
		holder.mSentTime = (TextView) view.findViewById(R.id.sent_time);
		holder.mTextMessage = (TeamchatTextView) view.findViewById(R.id.text_message);
		holder.mSmartMessageLayout = (RelativeLayout) view.findViewById(R.id.smart_message_layout);
		holder.mSmartMessage = (WebView) view.findViewById(R.id.smart_message);
		holder.mFromUserName = (TextView) view.findViewById(R.id.from_user_name);
		holder.mRootLayout = (RelativeLayout) view.findViewById(R.id.root_layout);
		holder.mStaleMarker = (ImageView) view.findViewById(R.id.stale_marker);
		holder.mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
		holder.mBulkUserJoinedExpandedTextView = (TextView) view.findViewById(R.id.bulk_user_joined_expanded_text_view);
		holder.mInProgress = (ImageView) view.findViewById(R.id.in_progress);
		holder.mInProgressForExtended = (RelativeLayout) view.findViewById(R.id.in_progress_for_extended);
		holder.mFaiiledForExtended = (RelativeLayout) view.findViewById(R.id.failed_for_extended);
		holder.mNewChatletPostedText = (TeamchatTextView) view.findViewById(R.id.smart_message_holder_view);
		holder.mFailedCount = (TeamchatTextView) view.findViewById(R.id.failed_count);
		holder.mInProgressCount = (TeamchatTextView) view.findViewById(R.id.in_progress_count);
		holder.mFailedNotifiactionLayout = (RelativeLayout) view.findViewById(R.id.failed_notifier_layout);
		holder.mProgrssNotificationLayout = (RelativeLayout) view.findViewById(R.id.progress_notifier_layout);
		holder.mRichMediaLayout = (LinearLayout) view.findViewById(R.id.richmedia_layout);
		holder.mRichMediaThumbnail = (ImageView) view.findViewById(R.id.richmedia_thumbnail);
		holder.mRichmediaProgressBar = (ProgressBar) view.findViewById(R.id.richmedia_progress);
		holder.mRichmediaProgressIcon = (ImageView) view.findViewById(R.id.richmedia_waiting);
		holder.mRichmediaThumbsLayout = (RelativeLayout) view.findViewById(R.id.richmedia_thumbnail_layout);
		// The thumbnail area is switched to a software layer once, when the row is created,
		// whatever type the row later shows.
		holder.mRichmediaThumbsLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		holder.mRichmediaClose = (ImageView) view.findViewById(R.id.richmedia_close);
		holder.mRichmediaThumbnailScreen = view.findViewById(R.id.richmedia_thumbnail_screen);
		
		holder.mWebArchive =  view.findViewById(R.id.web_archive_layout);
		holder.mCancel = (Button) view.findViewById(R.id.web_archive_cancel);
		holder.mExtract = (Button) view.findViewById(R.id.web_archive_extract);
		holder.mDelete = (Button) view.findViewById(R.id.web_archive_delete);
		
		holder.mReadReciept = (ImageView) view.findViewById(R.id.read_ack);
		holder.mReadRecieptExtended = (ImageView) view.findViewById(R.id.read_ack_extended);
		holder.mReadRecieptLayout = (LinearLayout) view.findViewById(R.id.read_ack_layout);
		holder.mReadRecieptExtendedLayout = (LinearLayout) view.findViewById(R.id.read_ack_extended_layout);
		

		return holder;
	}

	@SuppressWarnings("deprecation")
	private void setHolder(View view, int position) {

		try {

			boolean isExtended = false;
			ViewHolder holder = (ViewHolder) view.getTag();
			// A recycled row may have been hidden for a stale message, so the root is made visible
			// again before binding.
			holder.mRootLayout.setVisibility(View.VISIBLE);
			final Message message = mMessages.get(position);
			// The first row has no predecessor; prevMessage is used only to pick the top padding
			// near the end.
			final Message prevMessage = position <= 0 ? null : mMessages.get(position - 1);


			// Both receipt layouts start hidden; the receipt block below shows at most one of
			// them.
			holder.mReadRecieptLayout.setVisibility(View.GONE);
			holder.mReadRecieptExtendedLayout.setVisibility(View.GONE);

			// Rows with no message or no type get their main sections hidden, then still run the
			// shared code below, which checks for null.
			if (message == null || message.getType() == null) {
				hideAll(holder);
			} else {

				// A stale message hides the entire row, yet the rest of the binding still runs on
				// the hidden views.
				if(message.isStale()) {
					holder.mRootLayout.setVisibility(View.GONE);
				}
				
				// Clears bulk-join styling (expanded list, arrow, clickability) that a recycled
				// join row may have left.
				holder.mBulkUserJoinedExpandedTextView.setVisibility(View.GONE);
				holder.mUserActivityMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				holder.mUserActivityLayout.setClickable(false);

				// Decides grouping once for the status indicators; the text branch later sets it
				// true again when it applies the grouped layout.
				isExtended = isExtendedTextMessageAtIndexPath(position);

				// Failed posts are left out of this count, so a message whose pending posts have
				// all failed takes the else branch and hides the progress indicators.
				int messageCount = message.pendingMessagesExcludingFailedMessageCount();

				if(messageCount > 0){
					// Grouped rows show the compact indicator beside the text; other rows use the
					// notification layout, which can show a count.
					if(isExtended) {
						holder.mInProgressForExtended.setVisibility(View.VISIBLE);
						if(message.postingInProgress()) {
							// The animation is loaded and started on each bind while posting is
							// active; the else branch clears it so a spinner from an earlier bind
							// stops.
							Animation rotation = AnimationUtils.loadAnimation(mContext, R.anim.rotate);
							holder.mInProgressForExtended.startAnimation(rotation);
						}else {
							holder.mInProgressForExtended.clearAnimation();
							holder.mInProgressForExtended.setVisibility(View.VISIBLE);
						}

					}else {
						holder.mProgrssNotificationLayout.setVisibility(View.VISIBLE);
						// A count is shown only when the latest pending item is a chatlet reply,
						// with or without several rich-media items.
						if(message.latestPendingMessage().getType() == PendingMessageInfo.PendingMessageType.ChatletReply.ordinal()
								|| message.latestPendingMessage().getType() == PendingMessageInfo.PendingMessageType.ChatletReplyWithMultipleRichMedia.ordinal()){
							holder.mInProgressCount.setText(""+ message.pendingMessagesExcludingFailedMessageCount());
							holder.mInProgressCount.setVisibility(View.VISIBLE);
						}else {
							holder.mInProgressCount.setVisibility(View.GONE);
						}

						if(message.postingInProgress()) {
							Animation rotation = AnimationUtils.loadAnimation(mContext, R.anim.rotate);
							holder.mInProgress.startAnimation(rotation);
						}else {
							holder.mInProgress.clearAnimation();
							holder.mInProgress.setVisibility(View.VISIBLE);
						}
					}
				}else {
					holder.mInProgressForExtended.clearAnimation();
					holder.mInProgressForExtended.setVisibility(View.GONE);
					holder.mProgrssNotificationLayout.setVisibility(View.GONE);
					holder.mInProgressCount.setVisibility(View.GONE);
				}

				// Any exception while choosing the receipt is swallowed, leaving both receipt
				// layouts as they were reset above.
				try{

					ImageView ack;
					LinearLayout ackLayout;
					// Grouped rows place the receipt beside the text, so the extended pair of
					// views is used for them.
					if(isExtendedTextMessageAtIndexPath(position)) {
						ack = holder.mReadRecieptExtended;
						ackLayout = holder.mReadRecieptExtendedLayout;
					}
					else {
						ack = holder.mReadReciept;
						ackLayout = holder.mReadRecieptLayout;
					}

					// Tapping the receipt opens DetailActivity with the message's form id under
					// the READ_RECIEPT key.
					ackLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent readRecipientIntent = new Intent(mContext, DetailActivity.class);
							readRecipientIntent.putExtra(Constants.READ_RECIEPT, message.getFormId());
							mContext.startActivity(readRecipientIntent);
						}
					});

					// The status is compared with enum ordinals: Delivered and Read share one
					// icon, DeliveredToAll and ReadByAll each have their own, and any other value
					// leaves the receipt hidden.
					short status = message.getAcknowledgementStatus();

					if(status == Message.TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusDelivered.ordinal()
							|| status == Message.TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusRead.ordinal()) {
						ack.setImageResource(R.drawable.ack_delivered);
						ackLayout.setVisibility(View.VISIBLE);
					}else if(status == Message.TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusDeliveredToAll.ordinal()) {
						ack.setImageResource(R.drawable.ack_all_delivered);
						ackLayout.setVisibility(View.VISIBLE);
					}else if(status == Message.TCMessageAcknowledgementStatus.TCMessageAcknowledgementStatusReadByAll.ordinal()) {
						ack.setImageResource(R.drawable.ack_all_read);
						ackLayout.setVisibility(View.VISIBLE);
					}else {
						holder.mReadRecieptLayout.setVisibility(View.GONE);
					}
				}catch(Exception ex){}

				// The failed indicator replaces the in-progress one; the grouped branch also stops
				// and hides the compact spinner so the two never show together.
				if(message.hasFailedPendingMessage()) {
					if(isExtendedTextMessageAtIndexPath(position)){
						holder.mFaiiledForExtended.setVisibility(View.VISIBLE);
						holder.mFailedNotifiactionLayout.setVisibility(View.GONE);
						holder.mInProgressForExtended.clearAnimation();
						holder.mInProgressForExtended.setVisibility(View.GONE);
					}else{
						holder.mFaiiledForExtended.setVisibility(View.GONE);
						holder.mFailedNotifiactionLayout.setVisibility(View.VISIBLE);
						// The failed count appears only when the latest pending item is a plain
						// chatlet reply.
						if(message.latestPendingMessage().getType() == PendingMessageInfo.PendingMessageType.ChatletReply.ordinal()){
							holder.mFailedCount.setText(""+message.failedPendingMessageCount());
							holder.mFailedCount.setVisibility(View.VISIBLE);
						}else{
							holder.mFailedCount.setVisibility(View.GONE);
						}
					}
				}else {
					holder.mFaiiledForExtended.setVisibility(View.GONE);
					holder.mFailedNotifiactionLayout.setVisibility(View.GONE);
				}

				// Smart rows show avatar, name and time, then one of three bodies: a posting
				// notice, a rich-media upload card or the HTML chatlet.
				if(Message.MessageType.Smart.ordinal() == message.getType()) {
					holder.mStaleMarker.setVisibility(View.GONE);
					User senderUser = null;
					if(message.senderUser() != null) {
						senderUser = message.senderUser();
					}

					// Cancels any image load still running for this recycled ImageView and resets
					// the placeholder, so an earlier row's avatar cannot arrive here late.
					mImageLoader.cancelDisplayTask(holder.mSenderImage);
					holder.mSenderImage.setImageResource(R.drawable.profile_default);

					if(senderUser != null) {

						// For the current user, the cached user's image is shown rather than the
						// sender record's.
						if(senderUser.getUserId() == mCurrentUserId) {
							holder.mSenderName.setText(mContext.getString(R.string.me));
							if(!TextUtils.isEmpty(me.getImageUrl())) {
								mImageLoader.displayImage(me.getImageUrl(), holder.mSenderImage, TeamchatImageLoader.getDisplayRoundedImageOptions(mContext));
							}
						}else {
							if(!TextUtils.isEmpty(senderUser.getProfileName())) {
								holder.mSenderName.setText(senderUser.getProfileName());
							} else {
								holder.mSenderName.setText("");
							}

							if(!TextUtils.isEmpty(senderUser.getImageUrl())) {
								mImageLoader.displayImage(senderUser.getImageUrl(), holder.mSenderImage, TeamchatImageLoader.getDisplayRoundedImageOptions(mContext));
							}
						}
					}

					holder.mFromUserName.setVisibility(View.GONE);

					// The "replied by" line is shown only when hideRepliedByText returns false and
					// the from-user has a profile name.
					if(!hideRepliedByText(message)) {
						User fromUser = message.fromUser();
						if(fromUser != null){

							if (!TextUtils.isEmpty(fromUser.getProfileName())) {
								holder.mFromUserName.setVisibility(View.VISIBLE);
								String userName;
								if (fromUser.getUserId() == mCurrentUserId) {
									userName = mContext.getString(R.string.you);
								} else {
									// The name is HTML-encoded before it is wrapped in a font tag,
									// so characters such as < or & in a name appear as typed
									// instead of being parsed by Html.fromHtml.
									userName = TextUtils.htmlEncode(fromUser.getProfileName());
								}

								userName = "<font color=\"#404040\">" + userName + "</font>";
								// A latest action of "comment", in any letter case, picks the
								// commented string; every other action uses the replied string.
								if((message.getLatestAction() != null) && (message.getLatestAction().equalsIgnoreCase("comment"))) {
									holder.mFromUserName.setText(Html.fromHtml(mResources.getString(R.string.commented_text, userName)));

								}else {
									holder.mFromUserName.setText(Html.fromHtml(mResources.getString(R.string.replied_text, userName)));	
								}

							} else {
								holder.mFromUserName.setVisibility(View.GONE);
							}
						}else{
							DebugUtility.debugLog("Form user is null ");
						}
					}

					holder.mSentTime.setText(message.chatWindowTimeString());

					PendingMessageInfo latPendingMessageInfo = message.latestPendingMessage();

					// An unfinished chatlet post shows only the posting notice with the message's
					// display name and hides both other bodies.
					if((latPendingMessageInfo != null) && (latPendingMessageInfo.isChatletPost() && !latPendingMessageInfo.isCompletd())) {
						holder.mNewChatletPostedText.setVisibility(View.VISIBLE);
						holder.mNewChatletPostedText.setText(mResources.getString(R.string.posting, message.getDisplayName()));
						holder.mSmartMessageLayout.setVisibility(View.GONE);	
						holder.mRichMediaLayout.setVisibility(View.GONE);
					}else if(message.hasAtLeastOnePendingMessage() && message.latestPendingMessage().getType() == PendingMessageInfo.PendingMessageType.RichMedia.ordinal()){
						try{
							final RichMediaInfo richmedia = message.latestPendingMessage().firstRichMedia();

							try{
								// The uploaded media info is JSON whose "preview" field carries a
								// base64 JPEG data URI; the prefix is stripped and the rest
								// decoded with flag 0, which is Base64.DEFAULT.
								JSONObject mediaInfoJSON = new JSONObject(richmedia.getUploadedMediaInfo());
								String thumbNail = mediaInfoJSON.getString("preview"); 
								thumbNail = thumbNail.replace("data:image/jpg;base64,", "");
								byte[] bitmapBytes = Base64.decode(thumbNail, 0);

								Bitmap ThumbImage = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
								// Bytes that do not decode to an image fall back to the generic
								// file icon, so the card always has a bitmap to size itself by.
								if(ThumbImage == null) {
									ThumbImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.echat_ic_file);
								}
								ThumbImage = scaleImage(ThumbImage);

								// The thumbnail and its overlay screen are both given the scaled
								// bitmap's size so the overlay covers the image exactly.
								RelativeLayout.LayoutParams parms1 = (RelativeLayout.LayoutParams) holder.mRichMediaThumbnail.getLayoutParams();
								parms1.width = ThumbImage.getWidth();
								parms1.height = ThumbImage.getHeight();
								holder.mRichMediaThumbnail.setLayoutParams(parms1);
								holder.mRichMediaThumbnail.setImageBitmap(ThumbImage);

								RelativeLayout.LayoutParams parms2 = (RelativeLayout.LayoutParams) holder.mRichmediaThumbnailScreen.getLayoutParams();
								parms2.width = ThumbImage.getWidth();
								parms2.height = ThumbImage.getHeight();
								holder.mRichmediaThumbnailScreen.setLayoutParams(parms2);
							}catch(Exception e){
								DebugUtility.printStackTrace(e);
							}

							holder.mRichMediaLayout.setVisibility(View.VISIBLE);
							holder.mSmartMessageLayout.setVisibility(View.GONE);
							holder.mNewChatletPostedText.setVisibility(View.GONE);

							// A stopped or failed upload shows the retry icon, hides the waiting
							// and close icons and resets the bar to 0.
							if((message.latestPendingMessage().getState() == PendingMessageInfo.PendingMessageState.UserForceStopped.ordinal()
									|| message.latestPendingMessage().getState() == PendingMessageInfo.PendingMessageState.Failed.ordinal())) {

								((ImageView)holder.mRichmediaProgressIcon).clearAnimation();
								view.findViewById(R.id.richmedia_retry).setVisibility(View.VISIBLE);
								holder.mRichmediaProgressIcon.setVisibility(View.GONE);
								holder.mRichmediaClose.setVisibility(View.GONE);
								holder.mRichmediaProgressBar.setProgress(0);

							}else {
								holder.mRichmediaProgressIcon.setVisibility(View.GONE);
								holder.mRichmediaClose.setVisibility(View.VISIBLE);	
								view.findViewById(R.id.richmedia_retry).setVisibility(View.GONE);
								((ImageView)view.findViewById(R.id.richmedia_waiting)).setVisibility(View.VISIBLE);
								// Progress from 1 to 99 shows the close control and stops the
								// waiting icon, 100 hides close, and 0 or less spins the waiting
								// icon only while the network is available.
								if((richmedia.getUploadProgress() > 0 && richmedia.getUploadProgress() < 100)){
									((ImageView)view.findViewById(R.id.richmedia_close)).setVisibility(View.VISIBLE);
									holder.mRichmediaProgressIcon.clearAnimation();
									holder.mRichmediaProgressIcon.setVisibility(View.GONE);
								}else if(richmedia.getUploadProgress() == 100){
									((ImageView)view.findViewById(R.id.richmedia_close)).setVisibility(View.GONE);
								}else if(richmedia.getUploadProgress() <= 0){
									if(NetworkUtility.isNetworkAvailable(mContext)){
										holder.mRichmediaProgressIcon.clearAnimation();
										Animation rotation = AnimationUtils.loadAnimation(mContext, R.anim.rotate);
										holder.mRichmediaProgressIcon.startAnimation(rotation);
									}
									holder.mRichmediaClose.setVisibility(View.GONE);
								}
								holder.mRichmediaProgressBar.setProgress(richmedia.getUploadProgress());	
							}

							holder.mRichmediaProgressBar.setVisibility(View.VISIBLE);

							// Upload updates may arrive off the UI thread, so they are posted with
							// runOnUiThread; updates are ignored while stored progress is 0 or
							// less, or once the post is stopped or failed.
							RichMediaInfo.UploadProgressListner uploadProgressListner = new RichMediaInfo.UploadProgressListner() {

								@Override
								public void onUploadProgress(final int progress) {
									if(richmedia.getUploadProgress() > 0) {
										mContext.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												if(!(message.latestPendingMessage().getState() == PendingMessageInfo.PendingMessageState.UserForceStopped.ordinal()
														|| message.latestPendingMessage().getState() == PendingMessageInfo.PendingMessageState.Failed.ordinal())) {
													holder.mRichmediaProgressBar.setProgress(progress);
													if((richmedia.getUploadProgress() > 0 && richmedia.getUploadProgress() < 100)){
														((ImageView)view.findViewById(R.id.richmedia_close)).setVisibility(View.VISIBLE);
														holder.mRichmediaProgressIcon.clearAnimation();
														holder.mRichmediaProgressIcon.setVisibility(View.GONE);
													}
												}
											}
										});
									}
								}
							};

							// A new listener is registered on each bind of this row, and it writes
							// into the holder captured here.
							richmedia.registerForUploadProgress(uploadProgressListner);

							// Tapping the thumbnail retries a force-stopped upload; while the
							// upload state is still before CompletedUploadingToAmazon, it
							// force-stops the upload instead.
							holder.mRichmediaThumbsLayout.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if(message.latestPendingMessage().getState() == PendingMessageInfo.PendingMessageState.UserForceStopped.ordinal()){
										PostFailureHandlerHelper postFailureHandler = PostFailureHandlerHelper.sharedInstance();
										postFailureHandler.forceRetryUploadingForMessage(mContext, message);
									}else if(richmedia.getState() < RichMediaInfo.RichMediaUploadState.CompletedUploadingToAmazon.ordinal()){
										PostFailureHandlerHelper postFailureHandler = PostFailureHandlerHelper.sharedInstance();
										postFailureHandler.forceStopUploadingForMessage(mContext, message);
									}
								}
							});
						}catch(Exception e){
							DebugUtility.printStackTrace(e);
						}
					}else{
						// The HTML body is set up only when the message has HTML text; otherwise
						// none of the three bodies is made visible in this pass.
						if(!TextUtils.isEmpty(message.getHtmlText())){
							holder.mRichMediaLayout.setVisibility(View.GONE);
							holder.mNewChatletPostedText.setVisibility(View.GONE);

							// A known chatlet height fixes the WebView height; heights below the
							// screen height get a software layer and taller ones get none, while
							// an unknown height also gets a software layer.
							if (message.getChatletHeight() != null) {
								LinearLayout.LayoutParams webViewParms = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT, message.getChatletHeight());
								holder.mSmartMessage.setLayoutParams(webViewParms);
								if(message.getChatletHeight() < AppUtility.screenHeight(mContext)) {
									holder.mSmartMessage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
								} else {
									holder.mSmartMessage.setLayerType(View.LAYER_TYPE_NONE, null);
								}
							} else {
								holder.mSmartMessage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
							}

							// Each bind creates a fresh client bound to this message, room and
							// progress bar, enables JavaScript and shows the progress bar before
							// loading.
							SmartMessageWebViewClient smartMessageWebViewClient = new SmartMessageWebViewClient(mContext, message, mRoomId, holder.mProgressBar);
							holder.mSmartMessage.getSettings().setJavaScriptEnabled(true);
							holder.mSmartMessage.setWebViewClient(smartMessageWebViewClient);
							holder.mProgressBar.setVisibility(View.VISIBLE);
							// Loading about:blank first clears the content of the previous row
							// before the new HTML, or the error chatlet string when
							// checkForErrorChatlet reports one, is loaded.
							holder.mSmartMessage.loadUrl("about:blank");
							if(!message.checkForErrorChatlet(mContext)) {
								holder.mSmartMessage.loadDataWithBaseURL(null, message.getHtmlText(), "text/html", "utf-8", null);
							} else {
								holder.mSmartMessage.loadDataWithBaseURL(null, mContext.getString(R.string.error_chatlet), "text/html", "utf-8", null);
							}
							// The WebView is left INVISIBLE while its layout is shown; nothing in
							// this adapter makes it visible again.
							holder.mSmartMessage.setVisibility(View.INVISIBLE);
							holder.mSmartMessageLayout.setVisibility(View.VISIBLE);
						}
					}

					// Visibility shared by every smart row: date and activity sections are hidden,
					// sender details shown and the plain text view hidden.
					holder.mMessageDate.setVisibility(View.GONE);
					holder.mUserActivityLayout.setVisibility(View.GONE);
					holder.mSenderImageLayout.setVisibility(View.VISIBLE);
					holder.mSenderNameLayout.setVisibility(View.VISIBLE);
					holder.mMessageLayout.setVisibility(View.VISIBLE);
					holder.mSenderImage.setVisibility(View.VISIBLE);
					holder.mSenderName.setVisibility(View.VISIBLE);
					holder.mSentTime.setVisibility(View.VISIBLE);
					holder.mTextMessage.setVisibility(View.GONE);
					holder.mFaiiledForExtended.setVisibility(View.GONE);
					holder.mInProgressForExtended.setVisibility(View.GONE);


					// Web-archive messages show Download, Extract and Delete controls driven by
					// the Asset state stored for the archive URL.
					boolean webarchivetype = message.isWebArchiveType();

					if(webarchivetype){

						// When no asset exists for the URL one is created in the NotDownloaded
						// state, so the status read below normally comes from a stored asset.
						Asset asset = Asset.assetWithRemoteURL(mContext, message.webArchiveURLString());
						Asset.WebArchiveState status = null;
						if(asset != null){
							status = asset.getWebArchiveState(mContext);
						} else {
							asset = Asset.addAssetWithRemoteURL(mContext,
									message.webArchiveURLString(),
									null, message.getMessageId(), Asset.WebArchiveState.NotDownloaded);
							status = asset.getWebArchiveState(mContext);
						}

						holder.mWebArchive.setVisibility(View.VISIBLE);

						// Labels: NotDownloaded or no state shows Download, Downloading shows
						// Cancel, and every other state also shows Download.
						if(status == null || (status == Asset.WebArchiveState.NotDownloaded)){
							holder.mCancel.setText("Download");
						}else if(status != null && status == Asset.WebArchiveState.Downloading){
							holder.mCancel.setText("Cancel");
						}else{
							holder.mCancel.setText("Download");
						}

						final Asset asset1 = asset;
						holder.mCancel.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The state is read again at click time, so the button starts or
								// cancels according to the current download rather than the state
								// seen at bind.
								Asset.WebArchiveState status = asset1.getWebArchiveState(mContext);
								if(status == null || (status == Asset.WebArchiveState.NotDownloaded)){
									MediaLoader.downloadWebArchive(mContext, message.webArchiveURLString());
									holder.mCancel.setText("Cancel");
								}else if(status != null && status == Asset.WebArchiveState.Downloading){
									MediaLoader.cancelWebArchiveDownload(mContext, message.webArchiveURLString());
									holder.mCancel.setText("Download");
								}
							}
						});

						holder.mDelete.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								// Labels are reset only when deleteFolder reports success for the
								// asset looked up again by URL.
								if(MediaLoader.deleteFolder(mContext, Asset.assetWithRemoteURL(mContext, message.webArchiveURLString()))){
									holder.mExtract.setText("Extract");
									holder.mCancel.setText("Download");
								}
							}
						});

						if(status != null && status == Asset.WebArchiveState.Extracted){
							holder.mExtract.setText("Open");
						}else{
							holder.mExtract.setText("Extract");
						}

						holder.mExtract.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								// Extracted opens the archive screen with request code 4,
								// Downloaded unzips and then relabels the button Open, and any
								// other state shows a toast.
								Asset.WebArchiveState status = asset1.getWebArchiveState(mContext);

								if(status != null && status == Asset.WebArchiveState.Extracted){
									Intent intent = new Intent(mContext, WebAcrchiveDeatilsActivity.class);
									intent.putExtra("compose_chatlet_message", message.getMessageId());
									mContext.startActivityForResult(intent, 4);
								}else if(status != null && status == Asset.WebArchiveState.Downloaded){
									boolean result = MediaLoader.unZip(Asset.assetWithRemoteURL(mContext, message.webArchiveURLString()), mContext);
									if(!result)
										AppUtility.showToastMessage(mContext,"File Corrupted, download again");
									else
										holder.mExtract.setText("Open");
								}else{
									AppUtility.showToastMessage(mContext,"File not yet downloaded");
								}
							}
						});

					}else{
						holder.mWebArchive.setVisibility(View.GONE);
					}
				} else if(Message.MessageType.Text.ordinal() == message.getType()) {

					// Grouped text rows hide avatar and name and indent the text by the avatar
					// dimension, so it lines up under the first message of the group.
					if(isExtendedTextMessageAtIndexPath(position)) {
						holder.mSenderImageLayout.setVisibility(View.GONE);
						holder.mSenderNameLayout.setVisibility(View.GONE);

						RelativeLayout.LayoutParams textMessageParams = (RelativeLayout.LayoutParams) holder.mTextMessage.getLayoutParams();

						Configuration config = mContext.getResources().getConfiguration();

						// API 17 and later read the layout direction from the configuration; older
						// versions treat the "ar" language code as right-to-left.
						if (Build.VERSION.SDK_INT >= 17) {

							if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
								textMessageParams.rightMargin = (int) mResources.getDimension(R.dimen.chat_room_list_image_size);
							}else {
								textMessageParams.leftMargin = (int) mResources.getDimension(R.dimen.chat_room_list_image_size);
							}
						}else {
							if(mLocale.equals("ar")) {
								textMessageParams.rightMargin = (int) mResources.getDimension(R.dimen.chat_room_list_image_size);
							}else {
								textMessageParams.leftMargin = (int) mResources.getDimension(R.dimen.chat_room_list_image_size);
							}
						}
						// Keeps the flag true for the padding choice below even if the earlier
						// call returned a different answer.
						isExtended = true;

					}else {
						holder.mSenderImageLayout.setVisibility(View.VISIBLE);
						holder.mSenderNameLayout.setVisibility(View.VISIBLE);

						RelativeLayout.LayoutParams textMessageParams = (RelativeLayout.LayoutParams) holder.mTextMessage.getLayoutParams();

						Configuration config = mContext.getResources().getConfiguration();
						if (Build.VERSION.SDK_INT >= 17) {

							if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
								// Ungrouped rows reset the margin on the same side, undoing the
								// indent a recycled grouped row may have left.
								textMessageParams.rightMargin = 0;
							}else {
								textMessageParams.leftMargin = 0;
							}

						}else {
							if (mLocale.equals("ar")) {
								textMessageParams.rightMargin = 0;
							}else {
								textMessageParams.leftMargin = 0;
							}
						}

						// Same avatar handling as smart rows: cancel any pending load, set the
						// placeholder, then load the current user's or sender's image when a URL
						// exists.
						User user = message.senderUser();
						mImageLoader.cancelDisplayTask(holder.mSenderImage);
						holder.mSenderImage.setImageResource(R.drawable.profile_default);
						if(user != null) {

							if(user.getUserId() == mCurrentUserId) {
								holder.mSenderName.setText(mContext.getString(R.string.me));
								if(!TextUtils.isEmpty(me.getImageUrl())) {
									mImageLoader.displayImage(me.getImageUrl(), holder.mSenderImage, TeamchatImageLoader.getDisplayRoundedImageOptions(mContext));
								}
							}else {
								if(!TextUtils.isEmpty(user.getProfileName())) {
									holder.mSenderName.setText(user.getProfileName());
								} else {
									holder.mSenderName.setText("");
								}

								if(!TextUtils.isEmpty(user.getImageUrl())) {
									mImageLoader.displayImage(user.getImageUrl(), holder.mSenderImage, TeamchatImageLoader.getDisplayRoundedImageOptions(mContext));
								}
							}
						}
						holder.mSentTime.setText(message.chatWindowTimeString());
					}

					// The text itself is set for grouped and ungrouped rows; only the header parts
					// differ between them.
					holder.mTextMessage.setText(message.getText());
					holder.mMessageDate.setVisibility(View.GONE);
					holder.mUserActivityLayout.setVisibility(View.GONE);
					holder.mMessageLayout.setVisibility(View.VISIBLE);
					holder.mSenderImage.setVisibility(View.VISIBLE);
					holder.mSenderName.setVisibility(View.VISIBLE);
					holder.mSentTime.setVisibility(View.VISIBLE);
					holder.mTextMessage.setVisibility(View.VISIBLE);
					holder.mNewChatletPostedText.setVisibility(View.GONE);
					holder.mSmartMessageLayout.setVisibility(View.GONE);
					holder.mRichMediaLayout.setVisibility(View.GONE);
				} else if (Message.MessageType.Left.ordinal() == message.getType()
						|| Message.MessageType.Display.ordinal() == message.getType()
						|| Message.MessageType.UnreadMessageCount.ordinal() == message.getType()
						|| Message.MessageType.AdminChanged.ordinal() == message.getType()
						|| Message.MessageType.RoomAdminOnlyUpdate.ordinal() == message.getType()
						|| Message.MessageType.RoomUpdate.ordinal() == message.getType()
						|| Message.MessageType.Kicked.ordinal() == message.getType()
						|| Message.MessageType.None.ordinal() == message.getType()) {

					// Notice types share the activity section; the time appears only when
					// showTimeStamp allows it, and empty text leaves the view's existing text
					// unchanged.
					if(!TextUtils.isEmpty(message.getText())) {
						holder.mUserActivityMessage.setText(message.getText());
						if(message.showTimeStamp()){
							holder.mUserActivityTime.setText(message.chatWindowTimeString());
							holder.mUserActivityTime.setVisibility(View.VISIBLE);
						} else {
							holder.mUserActivityTime.setVisibility(View.GONE);
						}
					}
					holder.mMessageDate.setVisibility(View.GONE);
					holder.mUserActivityLayout.setVisibility(View.VISIBLE);
					holder.mMessageLayout.setVisibility(View.GONE);
					holder.mFromUserName.setVisibility(View.GONE);

				} else if (Message.MessageType.Date.ordinal() == message.getType()) {

					// Date separators show only the date section; the bold styling is applied in
					// the shared code further down.
					if(!TextUtils.isEmpty(message.getText())) {
						holder.mMessageDate.setText(message.getText());
					}
					holder.mMessageDate.setVisibility(View.VISIBLE);
					holder.mUserActivityLayout.setVisibility(View.GONE);
					holder.mMessageLayout.setVisibility(View.GONE);
					holder.mFromUserName.setVisibility(View.GONE);
					holder.mNewChatletPostedText.setVisibility(View.GONE);

				} else if(Message.MessageType.Join.ordinal() == message.getType()) {
					// Joins that list several users become expandable; the expanded flag lives in
					// the activity layout's tag, so it belongs to the row view rather than to the
					// message.
					if(!TextUtils.isEmpty(message.getBulkJoinedUserNames())) {

						showBulkUserJoinedLayout(holder, message);
						boolean showExpanded = false;

						if(holder.mUserActivityLayout.getTag() != null) {
							showExpanded = ((Boolean)holder.mUserActivityLayout.getTag()).booleanValue();
						}

						if(showExpanded) {
							showExpandedViewForBulkUserJoined(holder);
						}else {
							hideExpandedViewForBulkUserJoined(holder);
						}

						// Each tap toggles the list of names; on the last row the list is
						// reselected at that position so it scrolls to show the expanded text.
						holder.mUserActivityLayout.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								if(holder.mBulkUserJoinedExpandedTextView.getVisibility() == View.VISIBLE) {
									hideExpandedViewForBulkUserJoined(holder);
								}else { 
									showExpandedViewForBulkUserJoined(holder);
								}

								if(position == mMessages.size() - 1) {
									ListView list = (ListView) mContext.findViewById(R.id.chat_message_list);
									list.setSelection(position);
								}
							}
						});

					} else {

						// A join with no bulk names shows as an ordinary notice, always with its
						// time.
						if(!TextUtils.isEmpty(message.getText())) {
							holder.mUserActivityMessage.setText(message.getText());
							holder.mUserActivityTime.setText(message.chatWindowTimeString());
							holder.mUserActivityTime.setVisibility(View.VISIBLE);
						}
						holder.mMessageDate.setVisibility(View.GONE);
						holder.mUserActivityLayout.setVisibility(View.VISIBLE);
						holder.mMessageLayout.setVisibility(View.GONE);
						holder.mFromUserName.setVisibility(View.GONE);
					}
				}else {
					// Types not handled above get their main sections hidden.
					hideAll(holder);
				}
			}

			// Date rows get bold text in the settings description color.
			if (message != null && message.isDate()) {
				holder.mMessageDate.setTextColor(mContext.getResources().getColor(R.color.settings_description));
				holder.mMessageDate.setTypeface(Typeface.DEFAULT_BOLD);
			}

			// Unread messages get black text and the green indicator; every other row gets the
			// normal text color and no indicator.
			if(message != null && message.getState() != null && message.getState() == Message.MessageState.Unread.ordinal()) {
				holder.mTextMessage.setTextColor(mResources.getColor(android.R.color.black));
				holder.mGreenIndicatorImage.setVisibility(View.VISIBLE);
				holder.mUserActivityMessage.setTextColor(mResources.getColor(android.R.color.black));
			}else {
				holder.mTextMessage.setTextColor(mResources.getColor(R.color.chat_message_text_color));
				holder.mGreenIndicatorImage.setVisibility(View.GONE);
				holder.mUserActivityMessage.setTextColor(mResources.getColor(R.color.chat_message_text_color));
			}

			// Tapping the avatar opens the own-profile screen (request 12) for the sender or the
			// member screen (request 11) with room id, room type and user id; exceptions such as a
			// missing sender are logged.
			holder.mSenderImagePressedLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {

						if(message.isSenderIsMe(mContext)) {
							Intent activityIntent = new Intent(mContext, ViewMyProfileActivity.class);
							activityIntent.putExtra("from_chatwindow", true);
							mContext.startActivityForResult(activityIntent, 12);

						} else {
							User user = message.senderUser();
							Intent activityIntent = new Intent(mContext, ActiveMemberDetailActivity.class);
							activityIntent.putExtra("room_id", mRoomId);
							activityIntent.putExtra("room_type", mChatRoom.getType());
							activityIntent.putExtra("userId", user.getUserId().toString());
							mContext.startActivityForResult(activityIntent, 11);
						}

					} catch(Exception ex) {
						DebugUtility.printStackTrace(ex);
					}
				}
			});

			// Top padding: grouped rows get 0, text and smart rows get LARGE_PADDING, and other
			// rows get LARGE_PADDING only after a text or smart row; a date row after a text row
			// on a 720px screen gets 30px.
			if(isExtended){
				view.setPadding(view.getPaddingLeft(), 0, view.getPaddingRight(),0);
			}else if (message != null && (Message.MessageType.Text.ordinal() == message.getType() || Message.MessageType.Smart.ordinal() == message.getType())) {
				view.setPadding(view.getPaddingLeft(), (int) (LARGE_PADDING * mDensity), view.getPaddingRight(), 0);
			} else {
				if(prevMessage == null) {
					view.setPadding(view.getPaddingLeft(), (int) (SMALL_PADDING * mDensity), view.getPaddingRight(), 0);
				}else{
					if(prevMessage.isTextMessage() || prevMessage.isSmartMessage() ) {
						view.setPadding(view.getPaddingLeft(), (int) (LARGE_PADDING * mDensity), view.getPaddingRight(), 0);
					}else{
						view.setPadding(view.getPaddingLeft(), (int) (SMALL_PADDING * mDensity), view.getPaddingRight(), 0);
					}
				}
			}

			// Both failed indicators open the same action sheet for this message, which offers the
			// retry choices.
			View.OnClickListener retryOnClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PostFailureHandlerHelper helper = PostFailureHandlerHelper.sharedInstance();
					helper.showActionSheetInView(mContext, message);
				}
			};

			holder.mFaiiledForExtended.setOnClickListener(retryOnClickListener);
			holder.mFailedNotifiactionLayout.setOnClickListener(retryOnClickListener);

		} catch (Exception ex) {
			DebugUtility.printStackTrace(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Sets the activity section up as a collapsed toggle: down arrow with 5dp padding scaled by
	 * device density, a clickable layout and the joined names copied into the expandable view.
	 */
	private void showBulkUserJoinedLayout(ViewHolder holder, Message message) {

		holder.mMessageDate.setVisibility(View.GONE);
		holder.mUserActivityLayout.setVisibility(View.VISIBLE);
		holder.mMessageLayout.setVisibility(View.GONE);
		holder.mFromUserName.setVisibility(View.GONE);
		holder.mUserActivityMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
		holder.mUserActivityMessage.setCompoundDrawablePadding((int) (5 * AppUtility.getDeviceDensity(mContext)));
		holder.mUserActivityLayout.setClickable(true);

		holder.mUserActivityMessage.setText(message.getText());
		holder.mUserActivityTime.setText(message.chatWindowTimeString());
		holder.mUserActivityTime.setVisibility(View.VISIBLE);

		if(!TextUtils.isEmpty(message.getBulkJoinedUserNames())) {
			holder.mBulkUserJoinedExpandedTextView.setText(message.getBulkJoinedUserNames().toString());
		}
	}

	/**
	 * Shows the names, switches to the up arrow and records the expanded state in the layout's tag
	 * for the next bind of this view.
	 */
	private void showExpandedViewForBulkUserJoined(ViewHolder holder) {
		holder.mBulkUserJoinedExpandedTextView.setVisibility(View.VISIBLE);
		holder.mUserActivityMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up, 0);
		holder.mUserActivityLayout.setTag(Boolean.valueOf(true));
	}

	/**
	 * Hides the names, switches to the down arrow and records the collapsed state in the tag.
	 */
	private void hideExpandedViewForBulkUserJoined(ViewHolder holder) {
		holder.mBulkUserJoinedExpandedTextView.setVisibility(View.GONE);
		holder.mUserActivityMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
		holder.mUserActivityLayout.setTag(Boolean.valueOf(false));
	}

	/**
	 * True when the details link visibility is "none" and the latest action is a reply, or the
	 * latest action is init or expired; an exception counts as false, so the line is shown.
	 */
	public static boolean hideRepliedByText(Message message) {
		try {

			if((message.getDetailsLinkVisibility() != null && message.getDetailsLinkVisibility().equalsIgnoreCase("none") && message.latestActionIsReply()) 
					|| (message.latestActionIsInit()) || message.latestActionIsExpired()) {
				return true;
			}

		} catch (Exception ex) {
			DebugUtility.printStackTrace(ex);
		}

		return false;
	}

	/**
	 * Hides only the date, activity and message sections and clears the join arrow; other views
	 * keep their state.
	 */
	private void hideAll(ViewHolder holder) {
		holder.mMessageDate.setVisibility(View.GONE);
		holder.mUserActivityLayout.setVisibility(View.GONE);
		holder.mMessageLayout.setVisibility(View.GONE);
		holder.mBulkUserJoinedExpandedTextView.setVisibility(View.GONE);
		holder.mUserActivityMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}

	/**
	 * Created on first request and reused for every later query.
	 */
	private MessageFilter mMessageFilter;

	@Override
	public Filter getFilter() {
		if (mMessageFilter == null) {
			mMessageFilter = new MessageFilter();
		}
		return mMessageFilter;
	}

	private class MessageFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			if (constraint == null || constraint.length() == 0) {
				results.values = null;
				results.count = 0;
			} else {
				ArrayList<Message> results1 = new ArrayList<Message>();
				// Matches are taken from the room's complete stored messages, not from the list
				// the adapter was given.
				ArrayList<Message> allMessage = mChatRoom.allMessages();
				for (Message user : allMessage) {

					if (user != null
							&& user.getText() != null
							&& user.getText().toUpperCase().trim().contains(constraint.toString().toUpperCase().trim())) {
						results1.add(user);
					}
				}
				results.values = results1;
				results.count = results1.size();
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Empty search text restores the original list. When there are no matches, an empty
			// list is shown; otherwise the result list is shown.
			if (constraint == null || constraint.length() == 0) {
				// Runs on the UI thread; an empty query brings back the constructor's list,
				// matches replace the list, and no matches show an empty list.
				mMessages = mAllMessages;
			} else if (results != null && results.values != null && results.count > 0) {
				mMessages = (ArrayList<Message>) results.values;
			} else {
				mMessages = new ArrayList<Message>();
			}
			notifyDataSetChanged();
		}
	}

	public boolean isExtendedTextMessageAtIndexPath(int position)
	{
		// The configured grouping window is in minutes and is converted to milliseconds, so 5
		// gives 300000.
		long durationBetweenTextMessagesToGroup = (long)AppConfiguration.currentConfiguration(mContext).getDurationBetweenTextMessagesToGroup() * 60 * 1000;
		boolean shouldBeExtended = false;

		// The first row is never grouped because it has no previous message.
		if (position > 0)
		{
			try {
				Message currentMessage = mMessages.get(position);

				Message.TextMessageState state = currentMessage
						.textMessageState();


				// The answer is worked out only when no state is stored on the message, then saved
				// as Extended or Normal; later calls return the saved state without looking at the
				// neighbors again.
				if ((state == null)
						|| state == Message.TextMessageState.None) {

					Message previousMessage = mMessages.get(position - 1);

					// Both messages must be text, share a sender id and be less than the window
					// apart; with a 5-minute window, messages at 1000000 and 1200000 ms are 200000
					// ms apart and are grouped.
					shouldBeExtended =
							previousMessage.getType() == Message.MessageType.Text.ordinal()
							&& currentMessage.getType() == Message.MessageType.Text.ordinal()
							&& previousMessage.getSenderUserId().equals(currentMessage.getSenderUserId())
							&& (currentMessage.getDate() - previousMessage.getDate()) < durationBetweenTextMessagesToGroup;

					currentMessage
					.setTextMessageState(shouldBeExtended ? Message.TextMessageState.Extended
							: Message.TextMessageState.Normal);
				} else {
					shouldBeExtended = (state == Message.TextMessageState.Extended);
				}
			} catch (Exception ex) {
				DebugUtility.printStackTrace(ex);
			}
		}
		return shouldBeExtended;
	}

	private void setPendingNotifiactionss(ViewHolder holder) {
	}

	/**
	 * Scales the bitmap so it fits a 200dp square while keeping its aspect ratio; smaller images
	 * are enlarged too.
	 */
	private Bitmap scaleImage(Bitmap bitmap)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int finalSize = AppUtility.dpToPx(mContext, 200);
		final float initialWidth = finalSize;
		final float initialHeight = finalSize;

		float widthScale = initialWidth / width;
		float heightScale = initialHeight / height;

		float endScale = 0;

		// The smaller factor wins so both sides fit; with 200dp at 400px, a 100x50 bitmap has
		// factors 4.0 and 8.0, takes 4.0 and becomes 400x200.
		if (widthScale <= heightScale)
			endScale = widthScale;
		else
			endScale = heightScale;

		Matrix matrix = new Matrix();

		matrix.postScale(endScale, endScale);

		// The matrix is applied while copying the whole source bitmap, and the filter flag smooths
		// the resampling.
		Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

		return newBitmap;
	}

}
