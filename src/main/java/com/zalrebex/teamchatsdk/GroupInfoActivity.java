/*
 * Shows a group chat room's name, picture, admin and member count, and lets the current user
 * change the room's settings, clear it, leave it or delete it. onCreate reads the room id from the
 * intent and loads the ChatRoom. It fills the views from that data and then asks the server for
 * fresh room data unless the room is closed or kicked. Whether the current user is the creator
 * (mIsUserAdmin) is worked out from the member list, and that decides which controls
 * setUpAdminLayout shows. The two switches go through a confirmation dialog and then
 * updateRoomWithName, and mCanceledDialog stops the listener when the code flips a switch back.
 * Child screens are started with request codes, and onActivityResult handles their results,
 * sometimes passing a result on and finishing.
 */
package com.zalrebex.teamchatsdk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalrebex.teamchatsdk.analytics.AnalyticsTrackingHelper;
import com.zalrebex.teamchatsdk.app.TeamchatImageLoader;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.Failure;
import com.zalrebex.teamchatsdk.dao.OnCompletionListener;
import com.zalrebex.teamchatsdk.dao.RoomMember;
import com.zalrebex.teamchatsdk.dao.User;
import com.zalrebex.teamchatsdk.imagecrop.UploadProfileImageUtility;
import com.zalrebex.teamchatsdk.network.event.EventNotification;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.DialogUtility;
import com.zalrebex.teamchatsdk.utility.NetworkUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import garvevia.TeamChatRoundedImageView;
import garvevia.TeamchatTextView;

/**
 * Shows group information to the user if he is part of the room.
 */
public class GroupInfoActivity extends PrivateBaseActivity implements View.OnClickListener {

	/**
	 * false while a leave or leave-and-delete request is running;
	 * back press is ignored meanwhile
	 */
	private boolean mIsRoomDeleteConversationCalled = true;
	/**
	 * Member list of mChatRoom, read at start and again after each refresh or member edit; it
	 * drives admin detection, the members row click and the singular or plural member label.
	 */
	private List<RoomMember> mRoomMembersList;
	private TeamchatTextView mGroupNameTextView;
	private TeamchatTextView mAdminNameView;
	private TeamChatRoundedImageView mGroupProfileImageView;
	private ImageView mGroupAdminProfileImageView;
	private TeamchatTextView mGroupMembersCountView;
	private LinearLayout mAdminDeleteChatLayout;
	private RelativeLayout mMemberDeleteChatLayout;
	/**
	 * Room loaded by id in initializeIntentParameters; it stays null when the intent has no usable
	 * id, which is why several later steps check it for null.
	 */
	private ChatRoom mChatRoom;
	private ImageLoader mImageLoader;
	private String mRoomId;
	/**
	 * True only when the current user's entry in mRoomMembersList is the creator; cleared after
	 * admin is handed over, and read by the layout, onClick, image caching and analytics.
	 */
	private boolean mIsUserAdmin = false;
	private ImageView mEditGroupImageView;
	/**
	 * Last URL passed to setGroupProfileImage; handed to the edit screen as "imgUrl".
	 */
	private String mGroupImageUrl;
	/**
	 * User id of the creator when that creator is someone else; sent to the member detail screen
	 * as "userId".
	 */
	private String mAdminUserId;
	private Switch mAdminOnly;
	/**
	 * Set just before the code itself flips a switch back (dialog declined or request failed), so
	 * the switch listener skips opening another dialog for that change; each listener callback
	 * clears it again.
	 */
	private boolean mCanceledDialog;
	private RelativeLayout mAdminOnlyOptionLayout;
	private RelativeLayout mHideMemberInfoOptionLayout;

	private Switch mHideMemberInfo;
	private TeamchatTextView mChangeAdminTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: views are found before the intent is read, because that step writes into
		// them. Stored switch states are applied before the listeners are attached, so loading
		// them opens no dialogs. setUpAdminLayout runs last because mIsUserAdmin is only known
		// after the member scan. If the intent has no room id, finish() is called but onCreate
		// still runs to the end with mChatRoom null.
		super.onCreate(savedInstanceState);
		addLayout(R.layout.echat_layout_group_info);
		setHomeButtonEnable(false);
		setTitle(getString(R.string.gp_info));
		setUpActivityLayoutView();
		initializeIntentParameters();
		checkClosedOrKickedStatus();
		setSwitchButtons();
		setSwitchButtonChangedListener();
		setUpAdminLayout();
	}

	/**
	 * Calls refreshApi only when the room has a status, that status is neither Closed nor Kicked,
	 * and the network is up; with no network it shows the no-network alert. A null room or null
	 * status does nothing.
	 */
	private void checkClosedOrKickedStatus() {
		if (mChatRoom != null) {
			if (mChatRoom.getStatus() != null) {
				Short statusArchive = mChatRoom.getStatus();
				if ((statusArchive != null && statusArchive == ChatRoom.ChatRoomState.Closed
						.ordinal()) || (statusArchive == ChatRoom.ChatRoomState.Kicked
						.ordinal())) {
					// closed or kicked rooms are not refreshed
				} else if (NetworkUtility.isNetworkAvailable(GroupInfoActivity.this)) {
					refreshApi();
				} else {
					AppUtility
							.noNetworkAlertDialog(GroupInfoActivity.this);
				}
			}
		}
	}
	
	private void refreshApi() {
		// On success the member list, group picture and member count are read again from
		// mChatRoom; the group name and admin row keep their current values. Errors go to
		// removeOptions.
		showProgress();
		mChatRoom.refreshRoomInfoWithCompletionHandler(context,
				new OnCompletionListener() {

					@Override
					public void onSuccess(Object dataModel) {
						hideProgress();
						mRoomMembersList = mChatRoom.getMembers();
						if (mChatRoom.getImageUrl() != null) {
							setGroupProfileImage(mChatRoom.getImageUrl());
						}

						setGroupMembersCount();

					}

					@Override
					public void onError(Object errorMessage) {
						hideProgress();
						removeOptions(errorMessage);

					}
				});
	}

	/**
	 * A 403 Failure hides the admin, members and clear-conversation rows with their dividers,
	 * marks the room Closed and saves it with update(). Other status codes do nothing. A null
	 * error does nothing. An object that is not a Failure makes the cast throw, and the exception
	 * is only logged.
	 */
	private void removeOptions(Object errorMessage) {
		try{
		Failure failure=(Failure)errorMessage;
		if (failure!=null) {
			if (failure.getStatusCode() == 403) {
				findViewById(R.id.relative_admin).setVisibility(View.GONE);
				findViewById(R.id.relative_admin_divider).setVisibility(View.GONE);
				findViewById(R.id.relative_members).setVisibility(View.GONE);
				findViewById(R.id.relative_members_divider).setVisibility(View.GONE);
				findViewById(R.id.relative_clear_conversation).setVisibility(View.GONE);

				if (mChatRoom!=null) {
					mChatRoom.setStatus((short) ChatRoom.ChatRoomState.Closed
							.ordinal());
					mChatRoom.update();
				}
			}
		}
		
		}catch(Exception e){
			DebugUtility.printStackTrace(e);
		}
	}

	private void setSwitchButtonChangedListener() {
		// Both listeners work the same way: a change by the user opens the matching confirm flow,
		// while a change made by the code with mCanceledDialog set is ignored. The flag is reset
		// after every callback, so it covers exactly one programmatic flip.
		mAdminOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (mCanceledDialog) {

				} else {
					if (isChecked) {
						activateAdminOnly();
					} else {
						deActivateAdminOnly();
					}
				}
				mCanceledDialog = false;
			}
		});

		mHideMemberInfo
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (mCanceledDialog) {

						} else {

							if (isChecked) {
								activateHideMemberInfo();
							} else {
								deActivateHideMemberInfo();
							}
						}
						mCanceledDialog = false;
					}
				});
	}

	private void setSwitchButtons() {
		// Copies the room's stored admin-only and hide-member-profile flags into the switches; the
		// listeners are not attached yet, so this triggers no dialogs.
		if (mChatRoom != null) {
			if (mChatRoom.getAdminOnly()) {
				mAdminOnly.setChecked(true);
			} else {
				mAdminOnly.setChecked(false);
			}
			if (mChatRoom.hideMemberProfile()) {
				mHideMemberInfo.setChecked(true);
			} else {
				mHideMemberInfo.setChecked(false);
			}

		}

	}

	private void initializeIntentParameters() {
		// Needs a non-empty "intent_room_id" extra, otherwise shows a load-failure toast and
		// finishes. With an id, the stored picture and the closed or kicked view come first, then
		// the member scan for admin details, then the server image URL, the name and the count.
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("intent_room_id")) {
			mRoomId = intent.getStringExtra("intent_room_id");

			if (!TextUtils.isEmpty(mRoomId)) {
				mChatRoom = ChatRoom.chatRoomWithID(GroupInfoActivity.this, mRoomId);
				
				loadGroupProfileImage();
				setViewForClosedOrKickedGroup();
				mRoomMembersList = mChatRoom.getMembers();
				setChatRoomAdminInformation();

				if (mChatRoom.getImageUrl() != null) {
					setGroupProfileImage(mChatRoom.getImageUrl());

				}
				setGroupName(mChatRoom.getName());
				setGroupMembersCount();
			} else {
				DialogUtility.showToast(this, getString(R.string.Could_not_load_Group_Information));
				finish();
			}

		} else {
			DialogUtility.showToast(this, getString(R.string.Could_not_load_Group_Information));
			finish();
		}
	}
	
	// method to get admin information 
	private synchronized void setChatRoomAdminInformation() {
		// Scans every member. The current user's entry sets mIsUserAdmin when it is the creator
		// and shows their picture only if both their URL and the stored current-user profile URL
		// are non-null. Another member who is creator gets their picture, name and id shown, or
		// the NA text when the profile name is null. Any exception, including a null member list,
		// is only logged.
		try {
			User user;
			long userId;
			for (RoomMember roomMember : mRoomMembersList) {
				userId = CurrentUserInfo.currentUserID(GroupInfoActivity.this);
				if (userId == roomMember.getUserId()) {
					user = roomMember.getRoomUser();
					if (roomMember.getIsCreator()) {
						if (user.getImageUrl() != null) {
							String currentUserPrfileImageUrl = CurrentUserInfo
									.currentUserProfileImageUrl(GroupInfoActivity.this);
							if (currentUserPrfileImageUrl != null) {
								mImageLoader.displayImage(
										user.getImageUrl(),
										mGroupAdminProfileImageView,
										TeamchatImageLoader
												.getDisplayRoundedImageOptions(GroupInfoActivity.this));
							}
						}
						mIsUserAdmin = true;
					}
				} else {
					if (roomMember.getIsCreator()) {
						user = roomMember.getRoomUser();
						if (user.getImageUrl() != null) {
							mImageLoader.displayImage(
									user.getImageUrl(),
									mGroupAdminProfileImageView,
									TeamchatImageLoader
											.getDisplayRoundedImageOptions(GroupInfoActivity.this));
						}
						if (user.getProfileName() != null) {
							setAdminName(user.getProfileName());
							setAdminUserId(user.getUserId().toString());
						} else {
							setAdminName(getString(R.string.NA));
						}
					}
				}
			}
		} catch (Exception e) {
			DebugUtility.printStackTrace(e);
		}

	}

	private void setViewForClosedOrKickedGroup() {
		// A Closed room shows the closed alert and a Kicked room the removed-member alert; both
		// then strip the screen with setView. Any other status changes nothing here.
		DebugUtility.debugLog("get status ..." + mChatRoom.getStatus());
		
		if (mChatRoom.getStatus() != null) {
			Short status = mChatRoom.getStatus();
			if (status != null
					&& status == ChatRoom.ChatRoomState.Closed
							.ordinal()) {
				closedGroupAlertDialog();
				
				setView();
				
			} else if (status != null
					&& status == ChatRoom.ChatRoomState.Kicked
							.ordinal()) {
				kickedGroupAlertDialog();
				setView();
			}
		}
	}

	private void setAdminUserId(String userId) {
		mAdminUserId = userId;

	}

	private void setUpActivityLayoutView() {
		// Must run before initializeIntentParameters, which writes into these views; it also
		// fetches the shared image loader used for every picture.
		mMemberDeleteChatLayout = (RelativeLayout) findViewById(R.id.member_delete_chat);
		mAdminOnlyOptionLayout = (RelativeLayout) findViewById(R.id.admin_only_option);
		mHideMemberInfoOptionLayout = (RelativeLayout) findViewById(R.id.hide_member_info_option);
		mAdminDeleteChatLayout = (LinearLayout) findViewById(R.id.admin_delete_chat);
		mEditGroupImageView = (ImageView) findViewById(R.id.edit_gp_info_image);
		mChangeAdminTextView = (TeamchatTextView) findViewById(R.id.tv_Admin_change);
		mGroupNameTextView = (TeamchatTextView) findViewById(R.id.tvgpName);
		mGroupMembersCountView = (TeamchatTextView) findViewById(R.id.tv_member_count);
		mAdminNameView = (TeamchatTextView) findViewById(R.id.tv_admin_name);
		mGroupProfileImageView = (TeamChatRoundedImageView) findViewById(R.id.group_profile_image);
		mGroupAdminProfileImageView = (ImageView) findViewById(R.id.gp_admin_profile_image);
		mImageLoader = TeamchatImageLoader.getImageLoader();
		mAdminOnly = (Switch) findViewById(R.id.switch_button_admin_only);
		mHideMemberInfo = (Switch) findViewById(R.id.switch_button_hide_member_info);
		setOnEditImageTouchListener();

		// let the edit icon hang below the group image by half its height
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mEditGroupImageView
				.getLayoutParams();
		Drawable editImage = getResources().getDrawable(
				R.drawable.floating_edit_icon);
		// Example: an icon 96 pixels high gives a bottom margin of -48.
		params.bottomMargin = -(editImage.getIntrinsicHeight() / 2);
		mEditGroupImageView.setLayoutParams(params);
	}

	private void setOnEditImageTouchListener() {
		// Runs before the view's own touch handling and returns false, so that handling still runs
		// and sees the clickable flag set here. The drawable must be a BitmapDrawable. Touch
		// coordinates are used directly as bitmap pixel positions, and an alpha above 180 out of
		// 255 counts as opaque.
		mEditGroupImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Bitmap bmp = ((BitmapDrawable) ((ImageView) v).getDrawable())
						.getBitmap();
				int x = (int) event.getX();
				int y = (int) event.getY();

				// only touches on the opaque part of the icon make it clickable
				if (x >= 0 && y >= 0 && x < bmp.getWidth()
						&& y < bmp.getHeight()) {
					if (Color.alpha(bmp.getPixel(x, y)) > 180)
						mEditGroupImageView.setClickable(true);
					else
						mEditGroupImageView.setClickable(false);
				} else {
					mEditGroupImageView.setClickable(false);
				}
				return false;
			}
		});
	}

	private void closedGroupAlertDialog() {

		AppUtility.showAlert(this, getString(R.string.failed),
				getString(R.string.group_info_closed_msg));
	}

	private void kickedGroupAlertDialog() {

		AppUtility.showAlert(this, getString(R.string.failed),
				getString(R.string.group_removed_member_msg));
	}

	private void setView() {
		// Scales the name margins against a 1080-pixel reference width: on a 720-pixel screen the
		// top margin is 20*720/1080 = 13 and the bottom is 26, with integer division truncating.
		// It then hides the setting rows, the edit icon, the count, the admin details and the
		// clear, members and admin rows, leaving a read-only screen.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		LinearLayout.LayoutParams tv1 = (LinearLayout.LayoutParams) mGroupNameTextView
				.getLayoutParams();
		tv1.setMargins(0, (20*width)/1080, 0, (40*width)/1080);
		mGroupNameTextView.setLayoutParams(tv1);
	
		mAdminOnlyOptionLayout.setVisibility(View.GONE);
		mHideMemberInfoOptionLayout.setVisibility(View.GONE);
		mAdminDeleteChatLayout.setVisibility(View.GONE);
		mEditGroupImageView.setVisibility(View.GONE);
		mGroupMembersCountView.setVisibility(View.GONE);
		mAdminNameView.setVisibility(View.GONE);
		mGroupAdminProfileImageView.setVisibility(View.GONE);
		findViewById(R.id.relative_clear_conversation).setVisibility(View.GONE);

		findViewById(R.id.relative_members).setVisibility(View.GONE);

		findViewById(R.id.relative_members_divider).setVisibility(View.GONE);
		findViewById(R.id.relative_admin).setVisibility(View.GONE);
		findViewById(R.id.relative_admin_divider).setVisibility(View.GONE);

	}

	private void deActivateAdminOnly() {
		// Runs when the user turns admin-only off. On confirm it sends admin-only false together
		// with the current hide-member-info state, so that setting is kept. On success it shows
		// the deactivated alert. On failure it re-checks the switch under mCanceledDialog and
		// toasts, unless the error equals "connection_failure". Declining also re-checks the
		// switch.
		AppUtility.onDialogClick dialogInterface = new AppUtility.onDialogClick() {

			@Override
			public void onPositiveClick() {
				showProgress();
				mChatRoom.updateRoomWithName(context, null, null, null, false,
						mHideMemberInfo.isChecked(), new OnCompletionListener() {

							@Override
							public void onSuccess(Object dataModel) {
								hideProgress();
								mAdminOnly.setChecked(false);
								setAlertForAdminOnlySuccess("false");
							}

							@Override
							public void onError(Object errorMessage) {
								hideProgress();
								mCanceledDialog = true;
								mAdminOnly.setChecked(true);
								if (errorMessage == null
										|| !"connection_failure".equals(errorMessage)) {
									AppUtility.showToastMessage(
											context,
											getString(R.string.deactivate_admin_only_error_msg));
								}
							}
						});
			}

			@Override
			public void onNegativeClick() {
				mCanceledDialog = true;
				mAdminOnly.setChecked(true);
			}
		};
		AppUtility.showDialog(this,
				getString(R.string.confirm),
				getString(R.string.deactivate_admin_only_msg),
				dialogInterface);

	}

	private void deActivateHideMemberInfo() {
		// Same flow as deActivateAdminOnly for the hide-member-info switch, sending the current
		// admin-only state and hide false.
		AppUtility.onDialogClick dialogInterface = new AppUtility.onDialogClick() {

			@Override
			public void onPositiveClick() {
				showProgress();
				mChatRoom.updateRoomWithName(context, null, null, null,
						mAdminOnly.isChecked(), false,
						new OnCompletionListener() {

							@Override
							public void onSuccess(Object dataModel) {
								hideProgress();
								mHideMemberInfo.setChecked(false);
								setAlertForHideMemberInfoSuccess("false");
							}

							@Override
							public void onError(Object errorMessage) {
								hideProgress();
								mCanceledDialog = true;
								mHideMemberInfo.setChecked(true);
								if (errorMessage == null
										|| !"connection_failure".equals(errorMessage)) {
									AppUtility.showToastMessage(
											context,
											getString(R.string.deactivate_hide_member_info_error_msg));
								}
							}
						});
			}

			@Override
			public void onNegativeClick() {
				mCanceledDialog = true;
				mHideMemberInfo.setChecked(true);
			}
		};
		AppUtility.showDialog(this,
				getString(R.string.confirm),
				getString(R.string.deactivate_hide_member_info_msg),
				dialogInterface);

	}

	private void setAlertForAdminOnlySuccess(String flag) {
		// Callers here pass the literal "true" or "false"; "true" picks the activated message and
		// anything else the deactivated one.
		String msg;
		if (flag == "true") {
			msg = context.getString(R.string.admin_activited_success_msg);
		} else {
			msg = context.getString(R.string.admin_deactivated_success_msg);
		}
		AppUtility.showAlert(context,
				getString(R.string.success), msg);
	}

	private void setAlertForHideMemberInfoSuccess(String flag) {
		// Same message choice as setAlertForAdminOnlySuccess, for hide member info.
		String msg;
		if (flag == "true") {
			msg = context.getString(R.string.hide_member_info_activited_success_msg);
		} else {
			msg = context.getString(R.string.hide_member_info_deactivated_success_msg);
		}
		AppUtility.showAlert(context,
				getString(R.string.success), msg);
	}

	private void activateAdminOnly() {
		// Mirror of deActivateAdminOnly: confirming sends admin-only true, and failure or
		// declining unchecks the switch without reopening the dialog.
		AppUtility.onDialogClick dialogInterface = new AppUtility.onDialogClick() {

			@Override
			public void onPositiveClick() {
				showProgress();
				mChatRoom.updateRoomWithName(context, null, null, null, true,
						mHideMemberInfo.isChecked(), new OnCompletionListener() {

							@Override
							public void onSuccess(Object dataModel) {
								hideProgress();
								mAdminOnly.setChecked(true);
								setAlertForAdminOnlySuccess("true");
							}

							@Override
							public void onError(Object errorMessage) {
								hideProgress();
								mCanceledDialog = true;
								mAdminOnly.setChecked(false);
								if (errorMessage == null
										|| !"connection_failure".equals(errorMessage)) {

									AppUtility.showToastMessage(
											context,
											getString(R.string.activate_admin_only_error_msg));

								}

							}
						});
			}

			@Override
			public void onNegativeClick() {
				mCanceledDialog = true;
				mAdminOnly.setChecked(false);
			}
		};

		AppUtility.showDialog(this,
				getString(R.string.confirm),
				getString(R.string.activate_admin_only_msg),
				dialogInterface);

	}

	private void activateHideMemberInfo() {
		// Mirror of activateAdminOnly for hide member info, keeping the current admin-only state
		// in the request.
		AppUtility.onDialogClick dialogInterface = new AppUtility.onDialogClick() {

			@Override
			public void onPositiveClick() {
				showProgress();
				mChatRoom.updateRoomWithName(context, null, null, null,
						mAdminOnly.isChecked(), true,
						new OnCompletionListener() {

							@Override
							public void onSuccess(Object dataModel) {
								hideProgress();
								mHideMemberInfo.setChecked(true);
								setAlertForHideMemberInfoSuccess("true");
							}

							@Override
							public void onError(Object errorMessage) {
								hideProgress();
								mCanceledDialog = true;
								mHideMemberInfo.setChecked(false);
								if (errorMessage == null
										|| !"connection_failure".equals(errorMessage)) {

									AppUtility.showToastMessage(
											context,
											getString(R.string.activate_hide_member_info_error_msg));

								}

							}
						});
			}

			@Override
			public void onNegativeClick() {
				mCanceledDialog = true;
				mHideMemberInfo.setChecked(false);
			}
		};

		AppUtility.showDialog(this,
				getString(R.string.confirm),
				getString(R.string.activate_hide_member_info_msg),
				dialogInterface);

	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id and passes unknown ids to the base class. Request codes 11, 7,
		// 2000 and 4001 are matched again in onActivityResult.
		int id = v.getId();
		if (id == R.id.relative_admin) {
			// For an admin the row does nothing, since the admin is the user; others open the
			// creator's detail screen.
			if (!mIsUserAdmin) {
				Intent intent = new Intent(this,
						ActiveMemberDetailActivity.class);
				intent.putExtra("room_id", mRoomId);
				intent.putExtra("adminOnly", true);
				intent.putExtra("userId", mAdminUserId);
				startActivityForResult(intent, 11);
			}
		} else if (id == R.id.relative_members) {
			// The members screen opens only when the list is loaded and non-empty. With an empty
			// list and no network, the no-network alert shows; with a network, the tap is ignored.
			if (mRoomMembersList != null && mRoomMembersList.size() > 0) {
				Intent intent = new Intent(this,
						GroupInfoMembersActivity.class);
				intent.putExtra("intent_room_id", mRoomId);
				startActivityForResult(intent, 7);
			} else if (!NetworkUtility.isNetworkAvailable(GroupInfoActivity.this)) {
				AppUtility
						.noNetworkAlertDialog(GroupInfoActivity.this);
			}
		} else if (id == R.id.relative_clear_conversation) {
			if (AppUtility.isNetworkAvailable(this)) {
				setOnClickClearConversationListener();
			} else {
				AppUtility.noNetworkAlertDialog(GroupInfoActivity.this);
			}
		} else if (id == R.id.member_delete_chat) {
			if (AppUtility.isNetworkAvailable(this)) {
				setOnclickDeleteConversationListener();
			} else {
				AppUtility.noNetworkAlertDialog(GroupInfoActivity.this);
			}
		} else if (id == R.id.edit_gp_info_image) {
			if (NetworkUtility.isNetworkAvailable(this)) {
				Intent intent = new Intent(this, EditGroupInfoActivity.class);
				intent.putExtra("intent_room_id", mRoomId);
				intent.putExtra("imgUrl", mGroupImageUrl);
				startActivityForResult(intent, 2000);
			} else {
				AppUtility.noNetworkAlertDialog(GroupInfoActivity.this);
			}
		} else if (id == R.id.admin_delete_chat) {
			if (AppUtility.isNetworkAvailable(this)) {
				setOnClickAdminDeleteGroupListener();
			} else {
				AppUtility.noNetworkAlertDialog(GroupInfoActivity.this);
			}
		} else if (id == R.id.tv_Admin_change) {
			Intent intent = new Intent(this,
					GroupInfoChangeAdminActivity.class);
			intent.putExtra("intent_room_id", mRoomId);
			startActivityForResult(intent, 4001);
		} else {
			super.onClick(v);
		}
	}

	private void setOnClickAdminDeleteGroupListener() {
		// The confirmation text joins the leave message, a line-break string and the warning;
		// confirming blocks back press before calling closeGroup.
		String leaveConversationMsg = getString(R.string.admin_leave_and_delete_msg);
		String alertmsg = getString(R.string.about_line_break)+getString(R.string.admin_leave_and_delete_warning_msg);

		AppUtility.onDialogClick dialogInterface = new AppUtility.onDialogClick() {

			@Override
			public void onPositiveClick() {
				showProgress();
				mIsRoomDeleteConversationCalled = false;
				closeGroup();
			}

			@Override
			public void onNegativeClick() {
			}
		};
		AppUtility.showDialog(this,
				getString(R.string.leave_and_delete),
				(leaveConversationMsg + alertmsg),
				dialogInterface);

	}

	private void closeGroup() {
		// A Boolean true result means deleted: toast, admin-deleted result, success analytics,
		// finish and a local leave notification. An Integer 404 logs failure and toasts, and any
		// other success value only hides progress. onError logs failure and toasts. Every path
		// turns back press on again.
		mChatRoom.closeGroupWithCompletionHandler(
				GroupInfoActivity.this, new OnCompletionListener() {

					@Override
					public void onSuccess(Object dataModel) {
						hideProgress();
						mIsRoomDeleteConversationCalled = true;
						if (dataModel instanceof Boolean && (Boolean) dataModel) {
							DialogUtility.showToast(
									context,
									getString(R.string.group)+" "+mChatRoom.getName()+" "+getString(R.string.deleted));
							setResult(Constants.RESULT_GROUP_ADMIN_DELETED);
							DebugUtility.debugLog("group deleted");
							sendDeleteConversationAndLeaveEvent(true);
							finish();
							// finish() does not end this method, so the notification is still
							// posted.
							EventNotification.sendLocalNotification(context, "Leave_And_Delete_Conversation", mRoomId, null);
						} else{
							if(dataModel instanceof Integer && (Integer) dataModel==404){
								sendDeleteConversationAndLeaveEvent(false);
								DialogUtility.showToast(context, getString(R.string.gp_failed_to_delete)+" "+mChatRoom.getName());
							}
						}
					}

					@Override
					public void onError(Object errorMessage) {
						hideProgress();
						mIsRoomDeleteConversationCalled = true;
						sendDeleteConversationAndLeaveEvent(false);
						DialogUtility.showToast(context, getString(R.string.gp_failed_to_delete)+" "+mChatRoom.getName());
					}
				});
	}

	@Override
	public void onBackPressed() {
		// While a leave or delete request is running, back does nothing, so the screen cannot
		// close before its completion handler runs.
		if (mIsRoomDeleteConversationCalled) {
			finish();
		}
	}

	/**
	 * Confirms, then disables back and leaves the group; back is turned on again when the leave
	 * request replies.
	 */
	private void setOnclickDeleteConversationListener() {

		AppUtility.onDialogClick dialogInterface = new AppUtility.onDialogClick() {
			@Override
			public void onPositiveClick() {
				showProgress();
				mIsRoomDeleteConversationCalled = false;
				memberLeaveConversationApiCall();
			}

			@Override
			public void onNegativeClick() {
			}
		};

		String message = getString(
				R.string.private_leave_group_confirmation,
				mChatRoom.getName());
		AppUtility.showDialog(this,
				getString(R.string.leave_conversation),
				message, dialogInterface);
	}

	private void memberLeaveConversationApiCall() {
		// On success it re-enables back, toasts, sets the same result code as closeGroup, finishes
		// and posts the local leave notification. On error it re-enables back and toasts with the
		// error object appended.
		mChatRoom.leaveGroupWithCompletionHandler(
				GroupInfoActivity.this, new OnCompletionListener() {

					@Override
					public void onSuccess(Object dataModel) {
						hideProgress();
						mIsRoomDeleteConversationCalled = true;
						DialogUtility.showToast(
								context,
								getString(R.string.group_info_left_public_group,
										mChatRoom.getName()));
						setResult(Constants.RESULT_GROUP_ADMIN_DELETED);
						finish();
						EventNotification.sendLocalNotification(context, "Leave_And_Delete_Conversation", mRoomId, null);
					}

					@Override
					public void onError(Object errorMessage) {
						hideProgress();
						mIsRoomDeleteConversationCalled = true;
						DialogUtility.showToast(
								context, getString(R.string.gp_failed_to_delete)+mChatRoom.getName()+" "+errorMessage);
					}
				});
	}

	private void setOnClickClearConversationListener() {
		// Confirming clears the room's messages, returns RESULT_CODE_GROUP_INFO_CLEAR_MSGS, logs
		// analytics, finishes and posts a "Clear_Conversation" local notification; declining does
		// nothing.
		AppUtility.onDialogClick dialogInterface = new AppUtility.onDialogClick() {
			@Override
			public void onPositiveClick() {
				mChatRoom.clearMessages(
						GroupInfoActivity.this, true);
				setResult(Constants.RESULT_CODE_GROUP_INFO_CLEAR_MSGS);
				AppUtility.showToastMessage(context,
						getString(R.string.conversion_success_string));
				sendClearConversationEvent();
				finish();
				EventNotification.sendLocalNotification(context, "Clear_Conversation", mRoomId, null);
			}

			@Override
			public void onNegativeClick() {
			}
		};

		String message = getString(R.string.clear_conversation_confirmation);
		AppUtility.showDialog(this,
				getString(R.string.clear_conversation),
				message, dialogInterface);

	}

	/**
	 * Admins get the admin-only, hide-info, delete, edit and change-admin controls, hidden again
	 * for a closed room, and see "you" as admin; members get only the leave row.
	 */
	private void setUpAdminLayout() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		if (mIsUserAdmin) {
			mMemberDeleteChatLayout.setVisibility(View.GONE);
			mAdminOnlyOptionLayout.setVisibility(View.VISIBLE);
			mHideMemberInfoOptionLayout.setVisibility(View.VISIBLE);
			mAdminDeleteChatLayout.setVisibility(View.VISIBLE);
			mEditGroupImageView.setVisibility(View.VISIBLE);
			mChangeAdminTextView.setVisibility(View.VISIBLE);
			
			RelativeLayout relative = (RelativeLayout) findViewById(R.id.relative_admin);
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) relative.getLayoutParams();
			
			// Example: on a 720-pixel screen the admin row's top margin is 80*720/1080 = 53; for
			// members the margin is 0 and the top padding is 40*720/1080 = 26.
			rl.topMargin = (80*width)/1080;
			relative.setLayoutParams(rl);
			setAdminName(getString(R.string.you));
			// An admin of a closed room still gets setView, which hides the controls just shown;
			// Kicked is not checked here.
			if (mChatRoom != null && mChatRoom.getStatus() != null
					&& mChatRoom.getStatus() == ChatRoom.ChatRoomState.Closed.ordinal()) {
				setView();
			}
		} else {
			mMemberDeleteChatLayout.setVisibility(View.VISIBLE);
			mAdminOnlyOptionLayout.setVisibility(View.GONE);
			mHideMemberInfoOptionLayout.setVisibility(View.GONE);
			mAdminDeleteChatLayout.setVisibility(View.GONE);
			mEditGroupImageView.setVisibility(View.GONE);
			mChangeAdminTextView.setVisibility(View.GONE);
			
			RelativeLayout relative = (RelativeLayout) findViewById(R.id.relative_admin);
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) relative.getLayoutParams();
			
			rl.topMargin = 0;
			relative.setLayoutParams(rl);
			relative.setPadding(0, (40*width)/1080, 0, 0);
		}

	}

	private void setGroupName(String groupName) {
		mGroupNameTextView.setText(groupName);
	}

	private void setGroupMembersCount() {
		// The singular or plural word comes from the loaded list size, while the number comes from
		// getTotalMembers; with one loaded member gp_member is used.
		if (mRoomMembersList.size() > 1) {
			mGroupMembersCountView.setText(mChatRoom.getTotalMembers()
					+ " "
					+ context.getString(R.string.gp_members));
		} else {
			mGroupMembersCountView.setText(mChatRoom.getTotalMembers()
					+ " "
					+ context.getString(R.string.gp_member));
		}
	}

	private void setAdminName(String adminName) {
		mAdminNameView.setText(adminName);
	}

	private void setGroupProfileImage(String imageUrl) {

		// Keeps the URL for the edit screen, then loads the bitmap asynchronously. When it
		// arrives, an admin's copy is saved through UploadProfileImageUtility and a non-admin's
		// local profile_<roomId>.jpg is deleted. mIsUserAdmin is read when loading finishes, not
		// when it starts.
		mGroupImageUrl = imageUrl;
		
		mImageLoader.loadImage(imageUrl,  new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if(loadedImage != null && mGroupProfileImageView!=null){
					mGroupProfileImageView.setImageBitmap(loadedImage);
					if (mIsUserAdmin) {
						UploadProfileImageUtility.saveImage(loadedImage, GroupInfoActivity.this, mChatRoom);
					}else{
						deleteImage();
					}
				}
			}
		});
	}

	private void setGroupAdminProfileImage(String imageUrl) {
		// Uses the same rounded display options as the admin picture in
		// setChatRoomAdminInformation.
		mImageLoader.displayImage(imageUrl,
				mGroupAdminProfileImageView,
				TeamchatImageLoader.getDisplayRoundedImageOptions(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 2000 is the edit screen: 2001 with data refreshes and applies the new name and
		// picture, and 777 recounts members. Request 7 is the members screen: 777 recounts, and
		// start-conversation is passed on and this screen finishes. Request 11 forwards likewise.
		// Request 4001 with result 4000 means admin was handed over.
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == 2001
				&& requestCode == 2000) {
			if (data != null) {
				refreshApi();
				setGroupInformationAfterEdit(data);
			}

		}
		if (resultCode == Constants.RESULT_CODE_GROUP_MEMBER_START_CONVERSATION
				&& requestCode == 7) {
			setResult(Constants.RESULT_CODE_NEW_CONVERSATION, data);
			finish();
		}

		if (resultCode == 777
				&& requestCode == 7) {
			setGroupMembersCountAfterEdit();
		}
		if (resultCode == Constants.RESULT_CODE_GROUP_INFO_MEMBER_STARTCONVERSATION_ADMIN
				&& requestCode == 11) {
			setResult(Constants.RESULT_CODE_NEW_CONVERSATION, data);
			finish();
		}

		if (resultCode == 777
				&& requestCode == 2000) {
			setGroupMembersCountAfterEdit();
		}
		if (requestCode == 4001 && resultCode == 4000 && data != null) {
			refreshApi();
			setGroupInformationAfterAdminChanged(data);
		}
	}

	private void setGroupInformationAfterAdminChanged(Intent data) {
		// Shows the new admin's name, picture and id when present, then rebuilds the layout as a
		// member's, since the current user is no longer admin.
		String profileName = data.getStringExtra("name");
		String imgUrl = data.getStringExtra("imgUrl");
		if (profileName != null) {
			setAdminName(profileName);
		}
		if (imgUrl != null) {
			setGroupAdminProfileImage(imgUrl);
		}
		String userId = data.getStringExtra("userId");
		if (userId != null) {
			setAdminUserId(userId);
		}
		mIsUserAdmin = false;
		setUpAdminLayout();
	}

	private void setGroupInformationAfterEdit(Intent data) {
		// An "imgUrl" extra takes precedence; otherwise a "capture_image" extra is parsed as a URI
		// and shown directly. The name is applied in either case.
		String groupName = data.getStringExtra("name");
		if (data.hasExtra("imgUrl")) {
			String imgUrl = data.getStringExtra("imgUrl");
			if (imgUrl != null) {
				setGroupProfileImage(imgUrl);
			}

		} else if (data.hasExtra("capture_image")) {
			String captureImage = data.getStringExtra("capture_image");
			Uri imageUri = Uri.parse(captureImage);
			mGroupProfileImageView.setImageURI(imageUri);
		}
		setGroupName(groupName);

	}

	private void setGroupMembersCountAfterEdit() {
		// Calls resetMembers before getMembers, then counts the list itself, unlike
		// setGroupMembersCount: 3 members gives "3" with gp_members, while 1 or 0 uses gp_member.
		mChatRoom.resetMembers();
		mRoomMembersList = mChatRoom.getMembers();
		if (mRoomMembersList.size() > 1) {
			mGroupMembersCountView.setText(String.valueOf(mRoomMembersList.size()) + " " + context.getString(R.string.gp_members));
		} else {
			mGroupMembersCountView.setText(String.valueOf(mRoomMembersList.size()) + " " + context.getString(R.string.gp_member));
		}

	}
    
    private void loadGroupProfileImage(){
    	// Prefers the room's stored local image; if there is none, shows mGroupImageUrl through
    	// the image loader when that URL is non-empty.
    	Uri imageUri = UploadProfileImageUtility.loadImageFromStorage(this, mChatRoom);
        if (imageUri != null) {
        	mGroupProfileImageView.setImageBitmap(UploadProfileImageUtility.getBitMapFromUri(imageUri));
        }else{
        	if (mImageLoader != null
        			&& !TextUtils.isEmpty(mGroupImageUrl)) {
        		mImageLoader
        				.displayImage(mGroupImageUrl, mGroupProfileImageView);
        	}
        }
    }
    
    private String imageSaving(Bitmap finalBitmap) {

		String path = "";
		File folder = new File(Environment.getExternalStorageDirectory()+"/Teamchat2/Teamchat_Images/");
        if (!folder.exists())
            folder.mkdirs();
		
		File filename = new File(Environment.getExternalStorageDirectory()+"/Teamchat2/Teamchat_Images/", "profile_"+mChatRoom.getRoomId()+".jpg");
		    if(filename.exists()){
		         filename.delete();
		    }

		FileOutputStream out = null;

		try {
			out = new FileOutputStream(filename);
			finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			path = filename.getPath();
		} catch (Exception e) {
			DebugUtility.printStackTrace(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					DebugUtility.printStackTrace(e);
				}
			}
		}
		return path;
	}
    
    private void deleteImage(){
    	// Deletes the same external-storage file that imageSaving writes, if it exists.
    	File filename = new File(Environment.getExternalStorageDirectory()+"/Teamchat2/Teamchat_Images/", "profile_"+mChatRoom.getRoomId()+".jpg");
	    if(filename.exists()){
	         filename.delete();
	    }
    }
    
    private void sendClearConversationEvent() {
		// Tracks "Clear conversation" with email, organisation, group name, admin flag, loaded
		// member count and a picture flag; a JSONException skips the event.
		JSONObject properties = new JSONObject();
		try {
			properties.put("email", CurrentUserInfo.currentUserEmailAddress(this));
			properties.put("Org", CurrentUserInfo.currentUserOrganization(context));
			properties.put("Success status","Success");
			properties.put("Group Name", mChatRoom.getName());
			properties.put("isAdmin", mIsUserAdmin?"Yes":"No");
			properties.put("NumberOfMembers",mChatRoom.getMembers().size());
			properties.put("HasPicture", AnalyticsTrackingHelper.isProfilePicPresent(this));
			AnalyticsTrackingHelper.TrackEvent(this,
					"Clear conversation", properties,
					false);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
    
    private void sendDeleteConversationAndLeaveEvent(boolean status) {
		// Same properties for "Delete conv & leave", with Success status taken from the argument.
		JSONObject properties = new JSONObject();
		try {
			properties.put("email", CurrentUserInfo.currentUserEmailAddress(this));
			properties.put("Org", CurrentUserInfo.currentUserOrganization(context));
			properties.put("Group Name", mChatRoom.getName());
			properties.put("Success status", status?"Success":"Failure");
			properties.put("isAdmin", mIsUserAdmin?"Yes":"No");
			properties.put("NumberOfMembers",mChatRoom.getMembers().size());
			properties.put("HasPicture", AnalyticsTrackingHelper.isProfilePicPresent(this));
			AnalyticsTrackingHelper.TrackEvent(this,
					"Delete conv & leave", properties,
					false);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
    
    public void viewImage(View view) {
    	// Passes both the normal and the large room image URLs to the viewer.
    	AppUtility.launchImageViewer(this, mChatRoom.getImageUrl(), mChatRoom.getBigImageUrl());
	}
	
}
