/*
 * Shows the profile of the other participant in a one-to-one chat room and offers actions on that
 * conversation. onCreate binds the views first, then reads the room id from the intent and loads
 * the room from the local database. It fills name, email, image and phone from every member other
 * than the current user, then asks the server for phone details and for pending invitees, whose
 * data can overwrite the shown fields. Clicks pass through onClick to confirmation dialogs that
 * clear or leave the conversation, call, email or text-invite the contact. Clear and leave set a
 * result code, finish, then post a local notification carrying the room id.
 */
package com.zalrebex.teamchatsdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrebex.teamchatsdk.app.TeamchatImageLoader;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.DatabaseManager;
import com.zalrebex.teamchatsdk.dao.OnCompletionListener;
import com.zalrebex.teamchatsdk.dao.RoomMember;
import com.zalrebex.teamchatsdk.dao.User;
import com.zalrebex.teamchatsdk.entity.TeamchatUser;
import com.zalrebex.teamchatsdk.network.event.EventNotification;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.DialogUtility;
import com.zalrebex.teamchatsdk.utility.NativeMessageUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import garvevia.TeamChatRoundedImageView;

public class ChatInfoActivityOneToOne extends PrivateBaseActivity {
	private TextView mProfileNameView, mProfileEmailIdView, mProfileMobileNumberView;
	private RelativeLayout mInviteEmailLayout, mInviteTextLayout;

	private TeamChatRoundedImageView mProfileImageView;
	private ImageLoader mImageLoader;
	/**
	 * mPendingType and mPendingUserInfo come from the pending-members reply. mPhoneNumber and
	 * mCountryCode are filled either from the server's member details or parsed from the member's
	 * email string, and both setPhoneNumber and the call dialog read them.
	 */
	private String mCountryCode,mPendingType,mPendingUserInfo,mPhoneNumber,mProfileEmail,mProfileImageUrl,mRoomId,mBigImageUrl;
	private boolean mIsPhoneType;
	private ChatRoom mChatRoom;

	/**
	 * mIsPendingMember turns true once any pending entry arrives. mIsEmailInvitee makes the email
	 * action target mPendingUserInfo instead of mProfileEmail.
	 */
	private boolean mIsPendingMember = false, mIsEmailInvitee = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addLayout(R.layout.group_info_one_to_one);
		setTitle(" ");
		// Order matters: the views and mImageLoader must exist before initializeIntentParameters
		// fills them, and fetchPendingMembers needs mRoomId set by it.
		setUpActivityLayout();
		initializeIntentParameters();
		fetchPendingMembers();
	}

	/**
	 * Acts only for a pending member: the name comes from the room, and the type decides whether
	 * the phone field plus text-invite row, or the email field, shows the invitee.
	 */
	private void textInvitee() {

		if (mIsPendingMember) {
			mProfileNameView.setText(mChatRoom.getName());
			// Substring match, so any type string containing "phone" takes this branch, and
			// "phone" is checked before "email".
			if (mPendingType.contains("phone")) {
				mProfileMobileNumberView.setText(mPendingUserInfo);
				setTextInviteLayoutField();
				mProfileMobileNumberView.setText(mPendingUserInfo);
			} else if (mPendingType.contains("email")) {
				mIsEmailInvitee = true;
				mProfileEmailIdView.setText(mPendingUserInfo);
			}
		}
	}

	private void fetchPendingMembers() {
		showProgress();
		ChatRoom.pendingMembersForRoom(context, mRoomId, new OnCompletionListener() {

			@Override
			public void onSuccess(Object dataModel) {
				hideProgress();
				JSONArray jsonArray = (JSONArray) dataModel;

				// An empty reply keeps the flag false, so the fields filled from the room member
				// stay as they are.
				if (jsonArray.length() == 0) {
					mIsPendingMember = false;
				}
				// Each entry overwrites mPendingUserInfo and mPendingType, so the last parseable
				// entry is the one later clicks use.
				for (int i = 0; i < jsonArray.length(); i++) {

					mIsPendingMember = true;

					try {

						// Each element is read as a string and parsed again; a malformed entry is
						// logged and skipped while the loop goes on to the next one.
						JSONObject jsonObject = new JSONObject(jsonArray.getString(i));

						mPendingUserInfo = (String) jsonObject.get("name");
						mPendingType = ((String) jsonObject.get("type"));

						// An identifier that counts as phone-registered is turned into its phone
						// form and the type forced to "phone", so textInvitee takes the phone
						// branch.
						if (AppUtility.isRegisteredThroughPhone(mPendingUserInfo)) {

							mPendingUserInfo = AppUtility.getPhoneOrEmail(mPendingUserInfo);
							mPendingType = "phone";

						}
						textInvitee();

					} catch (Exception e) {
						DebugUtility.printStackTrace(e);
					}
				}
			}

			@Override
			public void onError(Object errorMessage) {
				hideProgress();
				// A connection failure closes the progress indicator without an alert; any other
				// error shows a failure dialog.
				if (errorMessage != null && "connection_failure".equals(errorMessage)) {
					return;
				}
				AppUtility.showAlert(context, getString(R.string.failed), getString(R.string.failed_to_upload_user_info));
			}

		});
	}



	private void initializeIntentParameters() {
		Intent intent = getIntent();
		// A missing extra or an empty id shows a toast and finishes the activity.
		if (intent != null && intent.hasExtra("intent_room_id")) {
			mRoomId = intent.getStringExtra("intent_room_id");
			if (!TextUtils.isEmpty(mRoomId)) {
				DatabaseManager databaseManager = DatabaseManager.getInstance(context);
				mChatRoom = databaseManager.fetchRoomById(mRoomId);

				// Every member that is not the current user is written into the same views, so the
				// last such member processed is what stays shown.
				List<RoomMember> roomMembersList = mChatRoom.getMembers();

				for (RoomMember roomMember : roomMembersList) {
					User user = roomMember.getRoomUser();
					long userId = CurrentUserInfo.currentUserID(this);
					if(userId !=user.getUserId()){
						setMemberProfileDetails(user);
					}
				}
			} else {
				DialogUtility.showToast(this, getString(R.string.Could_not_load_Group_Information));
				finish();
			}
		} else {
			DialogUtility.showToast(this, getString(R.string.Could_not_load_Group_Information));
			finish();
		}
	}


	/**
	 * Stores the email and both image URLs for the email action and viewImage, and loads the
	 * thumbnail only when a URL exists. The name falls back to the NA string, and the email
	 * decides whether the phone or email row shows. Phone details are then requested from the
	 * server only when the user id is known.
	 */
	private void setMemberProfileDetails(User user) {
		String profileName = user.getProfileName();

		mProfileEmail = user.getEmail();
		mProfileImageUrl = user.getImageUrl();
		mBigImageUrl=user.getBigImageUrl();
		if (user.getImageUrl() != null) {
			mImageLoader.displayImage(user.getImageUrl(), mProfileImageView);
		}
		if (profileName != null) {
			setProfileName(user.getProfileName());
		} else {
			setProfileName(getString(R.string.NA));
		}
		setProfileEmailId(mProfileEmail);

		if (user.getUserId() != null) {
			fetchPhoneDetails(user.getUserId());
		}

	}

	private void fetchPhoneDetails(Long id) {
		showProgress();
		
		ChatRoom.memberDetailsForRoomID(context, mRoomId, id, new OnCompletionListener() {
			@Override
			public void onSuccess(Object dataModel) {

				// A null reply leaves any phone already derived from the email string on screen.
				if (dataModel != null) {
					setUserDetails(dataModel);
				}
				hideProgress();
			}

			@Override
			public void onError(Object errorMessage) {
				hideProgress();
				if (errorMessage != null && "connection_failure".equals(errorMessage)) {
					return;
				}
				AppUtility.showAlert(context, getString(R.string.failed), getString(R.string.failed_to_upload_user_info));
			}

		});
	}

	/**
	 * Server values replace phone and country code only when the phone is non-null. setPhoneNumber
	 * runs either way, so a number parsed earlier still shows.
	 */
	private void setUserDetails(Object dataModel) {
		TeamchatUser mUser = (TeamchatUser) dataModel;

		if (mUser.getPhone() != null) {
			mPhoneNumber = mUser.getPhone();
			mCountryCode = mUser.getCountryCode();

		}
		setPhoneNumber();
	}

	private void setPhoneNumber() {
		if (!TextUtils.isEmpty(mPhoneNumber)) {
			// For example, country code "44" and number "12345" display as "+44-12345"; an empty
			// number leaves the view unchanged.
			mProfileMobileNumberView.setText("+" + mCountryCode + "-" + mPhoneNumber);
		}
	}

	private void setProfileEmailId(String email) {

		// A non-phone identifier shows the email row and hides the phone row. A phone-registered
		// one does the reverse and fills the number.
		if (!AppUtility.isRegisteredThroughPhone(email)) {
			mInviteEmailLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.one_to_one_phone_number).setVisibility(View.GONE);
			mProfileEmailIdView.setText(email);
		}

		else {
			mInviteEmailLayout.setVisibility(View.GONE);
			findViewById(R.id.one_to_one_phone_number).setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(mPhoneNumber)) {
				String phoneString = AppUtility.getPhoneOrEmail(email);
				// Expects "+<code>-<number>": "+44-12345" gives number "12345" (after the first
				// "-") and code "44" (between "+" and the first "-"). This runs only while no
				// number is known yet.
				mPhoneNumber = phoneString.substring(phoneString.indexOf("-") + 1, phoneString.length());
				mCountryCode = phoneString.substring(phoneString.indexOf("+") + 1, phoneString.indexOf("-"));

			}
			setPhoneNumber();
		}
	}

	private void setProfileName(String profileName) {
		mProfileNameView.setText(profileName);

	}


	private void setUpActivityLayout() {
		mProfileNameView = (TextView) findViewById(R.id.one_to_one_profile_name);
		mProfileEmailIdView = (TextView) findViewById(R.id.one_to_one_profile_email);
		mProfileMobileNumberView = (TextView) findViewById(R.id.profile_phone_number);
		mInviteTextLayout = (RelativeLayout) findViewById(R.id.one_to_one_pending_invite);
		mInviteEmailLayout = (RelativeLayout) findViewById(R.id.one_to_one_email_invite);
		mProfileImageView = (TeamChatRoundedImageView) findViewById(R.id.admin_one_to_one_profile_image);

		mImageLoader = TeamchatImageLoader.getImageLoader();
	}

	private void setTextInviteLayoutField() {
		// mIsPhoneType lets the call dialog fall back to the pending invitee's number when
		// mPhoneNumber is empty.
		mIsPhoneType = true;
		mInviteEmailLayout.setVisibility(View.GONE);
		mInviteTextLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * On confirm, leaves the room. Success sets RESULT_GROUP_ADMIN_DELETED, finishes and posts a
	 * leave-and-delete notification; an error shows a toast with the room name.
	 */
	private void setOnClickDeleteConversationListener() {
		 AppUtility.onDialogClick dialogInterface = new AppUtility.onDialogClick() {
			@Override
			public void onPositiveClick() {
				showProgress();
				mChatRoom.leaveGroupWithCompletionHandler(ChatInfoActivityOneToOne.this, new OnCompletionListener() {

					@Override
					public void onSuccess(Object dataModel) {
						
						hideProgress();
						setResult(Constants.RESULT_GROUP_ADMIN_DELETED);
						finish();
						EventNotification.sendLocalNotification(context,"Leave_And_Delete_Conversation",mRoomId,null);
					}

					@Override
					public void onError(Object errorMessage) {
						hideProgress();
						DialogUtility.showToast(context, getString(R.string.gp_failed_to_delete) + mChatRoom.getName());
					}

				});
			}

			@Override
			public void onNegativeClick() {

			}
		};

		AppUtility.showDialog(this, getString(R.string.leave_and_delete_oneto_one), getString(R.string.private_leave_group_confirmation_one_to_one), dialogInterface);
	}

	private void setOnClickClearConversationListener() {


		 AppUtility.onDialogClick dialogInterface = new AppUtility.onDialogClick() {


			@Override
			public void onPositiveClick() {
				
				// Messages are cleared without waiting for a completion callback, then the toast,
				// result code, finish and local notification follow at once.
				mChatRoom.clearMessages(ChatInfoActivityOneToOne.this, true);
				DialogUtility.showToast(context, getString(R.string.conver_clear_msg));
				setResult(Constants.RESULT_CODE_GROUP_INFO_CLEAR_MSGS);
				finish();
				EventNotification.sendLocalNotification(context,"Clear_Conversation",mRoomId,null);
			}

			@Override
			public void onNegativeClick() {
				
			}
		};
		AppUtility.showDialog(this, getString(R.string.clear_conversation), getString(R.string.clear_conversation_confirmation), dialogInterface);
	}

	@Override
	public void onClick(View view) {
		// Clear and leave need a network connection, otherwise a no-network dialog shows. The
		// email and phone rows act only when their text is not NA, and otherwise become
		// unclickable. Unknown ids go to the base class.
		int i = view.getId();
		if (i == R.id.one_to_one_clear_conversation) {
			if (AppUtility.isNetworkAvailable(this)) {
				setOnClickClearConversationListener();
			} else {
				AppUtility.noNetworkAlertDialog(this);
			}

		} else if (i == R.id.one_to_one_delete_conversation_and_leave) {
			if (AppUtility.isNetworkAvailable(this)) {
				setOnClickDeleteConversationListener();
			} else {
				AppUtility.noNetworkAlertDialog(this);
			}

		} else if (i == R.id.one_to_one_pending_invite) {
			setOnClickPendingInviteListener();
		} else if (i == R.id.one_to_one_email_invite) {
			if (!mProfileEmailIdView.getText().equals(getString(R.string.NA))) {
				setOnInviteEmail();
			} else {
				((RelativeLayout) (findViewById(R.id.one_to_one_email_invite))).setClickable(false);
			}

		} else if (i == R.id.one_to_one_phone_number) {
			if (!mProfileMobileNumberView.getText().equals(getString(R.string.NA))) {
				onPhoneCallListener();
			} else {
				((RelativeLayout) (findViewById(R.id.one_to_one_phone_number))).setClickable(false);
			}

		} else {
			super.onClick(view);
		}
	}

	/**
	 * On confirm, calls mPhoneNumber when present, otherwise the pending invitee's number if it
	 * was a phone invite; call failures are only logged. The prompt shows the number text
	 * currently displayed.
	 */
	private void onPhoneCallListener() {
		 AppUtility.onDialogClick dialogInterface = new AppUtility.onDialogClick() {


			@Override
			public void onPositiveClick() {
				if (!TextUtils.isEmpty(mPhoneNumber)) {
					try {
						NativeMessageUtil.makeCall(mPhoneNumber, getApplicationContext());
						} catch (Exception e) {
									DebugUtility.printStackTrace(e);

					}
				} else if (mIsPhoneType && !TextUtils.isEmpty(mPendingUserInfo)) {
					try {
						NativeMessageUtil.makeCall(mPendingUserInfo, getApplicationContext());
					} catch (Exception e) {
						DebugUtility.printStackTrace(e);
					}

				}
			}

			@Override
			public void onNegativeClick() {
				
			}
		};
		AppUtility.showDialog(this, getString(R.string.confirm), getString(R.string.start_phone_call_confirmation)+" "+mProfileMobileNumberView.getText()+"?", dialogInterface);
	}

	private void setOnInviteEmail() {
		try {
			// Emails the pending invitee when the invite was by email, otherwise the member's own
			// address; any failure shows a short toast.
			if (!mIsEmailInvitee) {
				NativeMessageUtil.sendEmail(mProfileEmail, " ", " ", context);
			} else {
				NativeMessageUtil.sendEmail(mPendingUserInfo, " ", " ", context);
			}
		} catch (Exception e) {

			Toast.makeText(getApplicationContext(),getString(R.string.about_email_exception), Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * On confirm, sends the template SMS invite to the pending invitee's number, logging any
	 * failure.
	 */
	private void setOnClickPendingInviteListener() {

		 AppUtility.onDialogClick dialogInterface = new AppUtility.onDialogClick() {
			@Override
			public void onPositiveClick() {
				try {
					NativeMessageUtil.sendSMS(mPendingUserInfo, context.getString(R.string.sms_invite_message), context);
				} catch (Exception e) {
					DebugUtility.printStackTrace(e);
				}
			}

			@Override
			public void onNegativeClick() {
				
			}
		};

		AppUtility.showDialog(this, getString(R.string.pending_text_invite), getString(R.string.pending_text_invite_msg), dialogInterface);
	}

	public void viewImage(View view) {
		// Passes both the thumbnail and the large image URL, as set by setMemberProfileDetails.
		AppUtility.launchImageViewer(this,mProfileImageUrl,mBigImageUrl);
	}

}
