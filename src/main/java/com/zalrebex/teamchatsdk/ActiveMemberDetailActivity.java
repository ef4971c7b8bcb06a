/*
 * Shows one chat-room member's profile and lets the user email, call or start a one-to-one
 * conversation with them. onCreate reads the Intent extras, starts a
 * ChatRoom.memberDetailsForRoomID lookup and binds the views. The lookup's success callback copies
 * the TeamchatUser into fields through setUserDetails, and setData then fills the views from those
 * fields. onClick sends each row tap to an email, call or room-creation action; the last two ask
 * for confirmation first. When a room is created, its id goes back to the caller through setResult
 * before the activity finishes.
 */
package com.zalrebex.teamchatsdk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalrebex.teamchatsdk.app.TeamchatImageLoader;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.OnCompletionListener;
import com.zalrebex.teamchatsdk.entity.TeamchatUser;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.NativeMessageUtil;

import garvevia.TeamChatRoundedImageView;
import garvevia.TeamchatTextView;

public class ActiveMemberDetailActivity extends PrivateBaseActivity {
	private String mMemberName;
	private String mMemberEmail;
	private String mProfileImageUrl;
	private String mBigImageUrl;
	private String mRoomType;
	private String mUserID;
	private String mCountryCode;
	private TeamChatRoundedImageView mProfileImageView;
	private TeamchatTextView mProfileNameView;
	private TeamchatTextView mProfileEmailView;
	private TeamchatTextView mPhoneNumberTextView;
	private ImageLoader mImageLoader;
	private boolean mIsPhoneNumberVerified;
	private String mPhoneNumber;
	private boolean mMemberIsAdmin;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be added before setUpActivityLayout runs its findViewById calls, or
		// every view lookup there would come back empty.
		addLayout(R.layout.group_info_one_to_one);
		mImageLoader = TeamchatImageLoader.getImageLoader();
		// This runs before setUpActivityLayout because mRoomType is read here, and
		// setUpActivityLayout uses it to decide whether the start-conversation row is shown.
		initializeIntentParameters();
		setUpActivityLayout();
		setHomeButtonEnable(false);
		setTitle(" ");
	}

	private void initializeIntentParameters() {
		Intent intent = getIntent();
		if (intent != null) {
			// The member lookup needs both extras. If either is missing, nothing is fetched and
			// the profile views keep their layout defaults.
			if (intent.hasExtra("room_id") && intent.hasExtra("userId")) {
				String chatRoomId = intent.getStringExtra("room_id");
				// The adminOnly flag is kept only to choose the result code in setResultOnSuccess.
				mMemberIsAdmin = intent.getBooleanExtra("adminOnly", false);
				mUserID = intent.getStringExtra("userId");
				if (!TextUtils.isEmpty(mUserID)) {
					// userId must be a decimal string, because the room API takes the member id as
					// a Long.
					Long userId = Long.parseLong(mUserID);
					showProgress();
					ChatRoom.memberDetailsForRoomID(context, chatRoomId, userId, new OnCompletionListener() {

						@Override
						public void onSuccess(Object dataModel) {
							hideProgress();
							if (dataModel != null) {
								setUserDetails(dataModel);
							}
						}

						@Override
						public void onError(Object errorMessage) {
							hideProgress();

							// A connection failure is dropped without an alert, so only other
							// errors tell the user that loading failed.
							if (errorMessage != null && "connection_failure".equals(errorMessage)) {
								return;
							} else {
								AppUtility.showAlert(context, getString(R.string.failed), getString(R.string.failed_to_upload_user_info));
							}
						}
					});
				}
			}

			if (intent.hasExtra("room_type")) {
				mRoomType = intent.getStringExtra("room_type");
			}
		}
	}

	private void setUserDetails(Object dataModel) {
		// The success payload is assumed to be a TeamchatUser, and the cast fails for any other
		// type.
		TeamchatUser TeamchatUser = (TeamchatUser) dataModel;
		mMemberName = TeamchatUser.getName();
		mMemberEmail = TeamchatUser.getEmail();
		if (TeamchatUser.getPhone() != null) {
			mPhoneNumber = TeamchatUser.getPhone();
			mCountryCode = TeamchatUser.getCountryCode();
		}
		// The country code is copied even when the phone is null, so it can be set while
		// mPhoneNumber stays null.
		mCountryCode = TeamchatUser.getCountryCode();
		// The image URLs are replaced only by non-null values, so a missing URL leaves the field
		// as it was.
		if (TeamchatUser.getImageUrl() != null) {
			mProfileImageUrl = TeamchatUser.getImageUrl();
		}

		if (TeamchatUser.getBigImageUrl() != null) {
			mBigImageUrl = TeamchatUser.getBigImageUrl();
		}
		boolean phoneVerified = TeamchatUser.isPhoneVerified();
		if (phoneVerified) {
			mIsPhoneNumberVerified = true;
		} else {
			mIsPhoneNumberVerified = false;
		}
		setData();
	}

	private void setData() {
		setProfileName();
		setProfileImage();
		// The alert shows only when both the email and the phone are null. INVISIBLE hides the
		// start-conversation row and divider but keeps their space in the layout.
		if (mMemberEmail == null && mPhoneNumber == null) {
			AppUtility.showAlert(context, getString(R.string.sorry), getString(R.string.contact_info_not_available));
			((RelativeLayout) findViewById(R.id.one_to_one_start_conversation)).setVisibility(View.INVISIBLE);
			findViewById(R.id.start_one_to_one_conv_divider).setVisibility(View.INVISIBLE);
		}

		// Either the phone row or the email row is shown, never both. Which one is decided from
		// the email value alone.
		if (AppUtility.isRegisteredThroughPhone(mMemberEmail)) {
			findViewById(R.id.one_to_one_email_invite).setVisibility(View.GONE);
			findViewById(R.id.one_to_one_phone_number).setVisibility(View.VISIBLE);
			setPhoneNumber();
		} else {
			findViewById(R.id.one_to_one_email_invite).setVisibility(View.VISIBLE);
			findViewById(R.id.one_to_one_phone_number).setVisibility(View.GONE);
			setProfileEmail();
		}
	}

	private void setProfileImage() {
		if (!TextUtils.isEmpty(mProfileImageUrl) && mProfileImageUrl != null) {
			// The bitmap arrives in a listener, so the view is null-checked again before use. An
			// empty or null URL falls through to the default avatar.
			mImageLoader.loadImage(mProfileImageUrl, new SimpleImageLoadingListener() {

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (loadedImage != null && mProfileImageView != null) {
						mProfileImageView.setImageBitmap(loadedImage);
					}
				}
			});
		} else {
			mProfileImageView.setImageResource(R.drawable.profile_default);
		}

	}

	private void setPhoneNumber() {
		if (!TextUtils.isEmpty(mPhoneNumber)) {
			// The number is shown as "+<code>-<number>". For example, code "44" and number "12345"
			// display as "+44-12345". An empty number leaves the view text unchanged.
			mPhoneNumberTextView.setText("+" + mCountryCode + "-" + mPhoneNumber);
		}
	}

	private void setProfileEmail() {
		if (!TextUtils.isEmpty(mMemberEmail)) {
			mProfileEmailView.setText(mMemberEmail);
		}
	}

	private void setProfileName() {
		if (!TextUtils.isEmpty(mMemberName)) {
			mProfileNameView.setText(mMemberName);
		}
	}

	private void setUpActivityLayout() {
		((RelativeLayout) findViewById(R.id.one_to_one_clear_conversation)).setVisibility(View.GONE);
		((RelativeLayout) findViewById(R.id.one_to_one_delete_conversation_and_leave)).setVisibility(View.GONE);
		// Room type "1" hides the start-conversation row, and every other value, including null,
		// shows it.
		if (mRoomType != null && mRoomType.equals("1")) {
			((RelativeLayout) findViewById(R.id.one_to_one_start_conversation)).setVisibility(View.GONE);
		} else {
			((RelativeLayout) findViewById(R.id.one_to_one_start_conversation)).setVisibility(View.VISIBLE);
		}
		mPhoneNumberTextView = (TeamchatTextView) findViewById(R.id.profile_phone_number);
		mProfileNameView = (TeamchatTextView) findViewById(R.id.one_to_one_profile_name);
		mProfileEmailView = (TeamchatTextView) findViewById(R.id.one_to_one_profile_email);
		mProfileImageView = (TeamChatRoundedImageView) findViewById(R.id.admin_one_to_one_profile_image);
	}

	public void onClick(View view) {
		super.onClick(view);
		int id = view.getId();

		if (id == R.id.one_to_one_start_conversation) {
			setOnClickStartConversationListener();
		} else if (id == R.id.one_to_one_email_invite) {
			// A row that still shows the NA text is made unclickable instead of acting, so later
			// taps on it do nothing.
			if (!mProfileEmailView.getText().equals(getString(R.string.NA))) {
				setOnInviteEmail();
			} else {
				((RelativeLayout) findViewById(R.id.one_to_one_email_invite)).setClickable(false);
			}
		} else if (id == R.id.one_to_one_phone_number) {
			if (!mPhoneNumberTextView.getText().equals(getString(R.string.NA))) {
				onPhoneCallListener();
			} else {
				((RelativeLayout) findViewById(R.id.one_to_one_phone_number)).setClickable(false);
			}
		}
	}

	private void setOnInviteEmail() {
		try {
			// The subject and body are each passed as a single space, and a failure is only
			// logged.
			NativeMessageUtil.sendEmail(mMemberEmail, " ", " ", context);
		} catch (Exception exc) {
			DebugUtility.printStackTrace(exc);
		}
	}
	private void onPhoneCallListener() {
		AppUtility.onDialogClick dialogInterface = new AppUtility.onDialogClick() {

			@Override
			public void onPositiveClick() {
				// The number is checked again at confirmation time, so an empty number never
				// starts a call.
				if (!TextUtils.isEmpty(mPhoneNumber)) {
					try {
						NativeMessageUtil.makeCall(mPhoneNumber, getApplicationContext());
					} catch (Exception e) {
						DebugUtility.printStackTrace(e);
					}
				}
			}

			@Override
			public void onNegativeClick() {
			}

		};
		AppUtility.showDialog(this, getString(R.string.confirm), getString(R.string.start_phone_call_confirmation) + " " + mPhoneNumber + "?",
				dialogInterface);
	}

	private void setOnClickStartConversationListener() {
		// The room is created with this single member id, one email and an empty phone list.
		final String memberId[] = new String[1];
		memberId[0] = mUserID;
		final String phones[] = new String[0];
		AppUtility.onDialogClick dialogInterface = new AppUtility.onDialogClick() {

			@Override
			public void onPositiveClick() {
				final String email[] = new String[1];
				email[0] = mMemberEmail;
				showProgress();
				ChatRoom.createRoomWithName(context, mMemberName, " ", mProfileImageUrl, mBigImageUrl, memberId, email, phones,
						false, false, new OnCompletionListener() {

							@Override
							public void onSuccess(Object dataModel) {
								hideProgress();
								ChatRoom chatRoom = (ChatRoom) dataModel;
								// A null room keeps the activity open with no result set. On error
								// only the progress indicator is hidden.
								if (chatRoom == null) return;
								setResultOnSuccess(chatRoom);
								finish();
							}

							@Override
							public void onError(Object errorMessage) {
								hideProgress();
							}
						});
			}

			@Override
			public void onNegativeClick() {
			}

		};
		AppUtility.showDialog(this, getString(R.string.confirm), getString(R.string.start_conversation_confirmation, AppUtility.getPhoneOrEmail(mMemberEmail)),
				dialogInterface);
	}
	private void setResultOnSuccess(ChatRoom chatRoom) {
		String roomId = chatRoom.getRoomId();
		Intent intent = new Intent();
		intent.putExtra("room_id", roomId);
		// The caller tells the two cases apart by result code alone, and both carry the new room
		// id under "room_id".
		if (mMemberIsAdmin) {
			setResult(Constants.RESULT_CODE_GROUP_INFO_MEMBER_STARTCONVERSATION_ADMIN, intent);
		} else {
			setResult(Constants.RESULT_CODE_GROUP_INFO_MEMBER_STARTCONVERSATION, intent);
		}
	}

	public void viewImage(View view) {
		// Both the small and the large URL go to the viewer, and either may still be null if the
		// lookup gave none.
		AppUtility.launchImageViewer(this, mProfileImageUrl, mBigImageUrl);
	}
}
