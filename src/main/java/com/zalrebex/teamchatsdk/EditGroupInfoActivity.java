/*
 * Lets the user edit a chat group's name and picture and saves both to the room. onCreate reads
 * the room ID from the intent and fills in the name, the member count and the current image. A new
 * picture arrives through onActivityResult: a camera result (code 1) or a gallery result (code 3)
 * is sent to cropping, and the crop result (code 2) ends in onMetaDataAvailable, which stores the
 * URI and upload metadata. When the user taps done, the name is checked; if a picture was chosen,
 * two files (the cropped image and a big image) are uploaded, and fileUploaded waits for both
 * before calling updateRoomWithName. mIsAPICalled blocks the back key while a request is pending,
 * and a successful save returns result 2001 with the new name and image.
 */
package com.zalrebex.teamchatsdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrebex.teamchatsdk.analytics.AnalyticsTrackingHelper;
import com.zalrebex.teamchatsdk.app.TeamchatImageLoader;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.OnCompletionListener;
import com.zalrebex.teamchatsdk.dao.RoomMember;
import com.zalrebex.teamchatsdk.entity.UploadMetadata;
import com.zalrebex.teamchatsdk.imagecrop.UploadProfileImageUtility;
import com.zalrebex.teamchatsdk.listener.GenerateUploadMetadataListener;
import com.zalrebex.teamchatsdk.listener.RemoveProfileListener;
import com.zalrebex.teamchatsdk.network.aws.AWSMultipartUploader;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.DialogUtility;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to UploadProfileImageUtility as both the remove-profile listener and the
 * upload-metadata listener, so picture removal and crop results come back through onProfileRemove
 * and onMetaDataAvailable.
 */
public class EditGroupInfoActivity extends PrivateBaseActivity implements
        RemoveProfileListener, GenerateUploadMetadataListener {

    private EditText mEditGroupNameView;
    private TextView mGroupNameView;
    private TextView mGroupMembersCountView;
    private ImageView mGroupProfileImageView;

    /**
     * Set by checkEnteredDataValidity and read immediately afterwards in onOptionsItemSelected.
     */
    private boolean mIsEnteredDataValid;
    private ImageLoader mImageLoader;

    private List<RoomMember> mRoomMembersList;
    private ChatRoom mChatRoom;

    /**
     * Both image URLs go to updateRoomWithName as they are: null unless an upload finished, or
     * "USE_DEFAULT_IMAGE" after the picture is removed.
     */
    private String mProfileImageTinyURL = null;
    private String mBigImageTinyURL = null;
    private String mGroupName = null;
    private String mRoomID;
    /**
     * Set when a crop result arrives (request code 2) and cleared on removal or a successful save;
     * it decides whether done uploads files first.
     */
    private boolean mIsImageUpload = false;
    /**
     * True while no save is in progress; onBackPressed only finishes when this is true, so back is
     * ignored during uploads and the update call.
     */
    private boolean mIsAPICalled = true;
    /**
     * Counts finished uploads toward the two that are started on done.
     */
    private int mNumberOfFilesUploaded;
    /**
     * Set when the members screen is opened, so the home button then returns result 777.
     */
    private boolean onEditClick = false;

    /**
     * The cropped image and its metadata, filled by onMetaDataAvailable.
     */
    private Uri mCaptureURI;
    private UploadMetadata mUpLoadMetadata;
    /**
     * The full-size image and its metadata; filled from a gallery pick, from a camera crop, or
     * copied from the cropped image on done.
     */
    private Uri mBigImageCaptureURI;
    private UploadMetadata mBigImageUploadMetadata;

    /**
     * Set on the first tap of the name field.
     */
    private boolean mIsNameChanged = false;

    private AWSMultipartUploader mAWSMultipartUploader;
    private Bitmap bitmap;
    private File mTemporaryImageStorageFile;
    private boolean mIsProfileRemoved;
    private RemoveProfileListener mRemoveProfileListener;
    private GenerateUploadMetadataListener mGenerateUploadMetadataListener = this;

    private TextView mEditNameCountView;
    /**
     * Set on a camera result so the next crop result also becomes the big image.
     */
    private boolean launchedCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addLayout(R.layout.edit_group_info);
        setHomeButtonEnable(false);
        setTitle(getString(R.string.gp_info));

        setupActivityLayout();
        initializeIntentParameters();

        // Must be assigned before captureImageInitialization receives it below.
        mRemoveProfileListener = this;

        UploadProfileImageUtility.createFolderToStoreProfile();
        // The file name is built from the room ID; room "abc" gives "profile_abc.jpg".
        UploadProfileImageUtility.createFileToStoreProfile("profile_" + mRoomID + ".jpg");

        // Kept so onProfileRemove can delete the locally stored group image.
        mTemporaryImageStorageFile = UploadProfileImageUtility.getGroupProfileImageFile(mChatRoom);

        String imageURL = null;

        if (mChatRoom != null) {
            imageURL = mChatRoom.getImageUrl();
        }

        UploadProfileImageUtility.captureImageInitialization(imageURL, this, mRemoveProfileListener, mChatRoom);

        mAWSMultipartUploader = new AWSMultipartUploader(this);

        // The keyboard and cursor stay hidden until the user taps the name, where setEditGroupName
        // shows the cursor.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mEditGroupNameView.setCursorVisible(false);
    }


    /**
     * To initialize the room ID and room details from the intent
     */
    private void initializeIntentParameters() {
        // Writes into the views, so it must run after setupActivityLayout; a missing or empty room
        // ID shows a toast and finishes the screen.
        Intent intent = getIntent();

        if (intent != null && intent.hasExtra("intent_room_id")) {
            mRoomID = intent.getStringExtra("intent_room_id");

            if (!TextUtils.isEmpty(mRoomID)) {
                mChatRoom = ChatRoom.chatRoomWithID(this, mRoomID);
                loadImageFromStorage();
                setGroupProfileImage(mChatRoom.getImageUrl());

                mRoomMembersList = mChatRoom.getMembers();
                if (mChatRoom.getName() != null) {
                    mEditGroupNameView.setText(mChatRoom.getName());
                    // Shows the length against the 20-character limit; the name "Design" gives
                    // "6/20".
                    mEditNameCountView.setText(String.valueOf(mEditGroupNameView.getText().length() + "/20"));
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

    /**
     * To set group name
     *
     * @param groupName
     */
    private void setGroupName(String groupName) {
        mGroupNameView.setText(groupName);
    }

    /**
     * To set group members count
     */
    private void setGroupMembersCount() {
        // A room with 5 members shows "5 " followed by the members label.
        mGroupMembersCountView.setText(mRoomMembersList.size() + " " + getString(R.string.gp_members));
    }

    /**
     * To set group profile image
     *
     * @param imgUrl
     */
    private void setGroupProfileImage(String imgUrl) {
        mImageLoader.displayImage(imgUrl, mGroupProfileImageView);
    }

    /**
     * To initialize layout views
     */
    private void setupActivityLayout() {

        mEditGroupNameView = (EditText) findViewById(R.id.etEditName);
        mGroupNameView = (TextView) findViewById(R.id.group_name);
        mGroupProfileImageView = (ImageView) findViewById(R.id.edit_profile_pic);
        mGroupMembersCountView = (TextView) findViewById(R.id.tvMemberCountEdit);
        mEditNameCountView = (TextView) findViewById(R.id.maxnumtext);
        // loadImageFromStorage checks this loader for null before falling back to the room's image
        // URL.
        mImageLoader = TeamchatImageLoader.getImageLoader();
    }

    /**
     * Hide keyboard on ime-search, ime-done or enter key
     */
    private void editorTextActionListener() {
        // Called from setEditGroupName on every tap; setOnEditorActionListener replaces any
        // earlier listener.
        if (mEditGroupNameView != null) {
            mEditGroupNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView arg0, int actionId,
                                              KeyEvent event) {
                    // Returning true consumes search, done and Enter, so they only close the
                    // keyboard.
                    if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                            || (actionId == EditorInfo.IME_ACTION_DONE)
                            || (event != null
                            && event.getAction() == KeyEvent.ACTION_DOWN
                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mEditGroupNameView.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_group_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean isHandled = true;

        // Done flow: hide the keyboard, require a network, validate the name, then upload images
        // or update the room directly.
        if (id == R.id.action_edit_done) {
            hideSoftKeyboard();
            if (AppUtility.isNetworkAvailable(this)) {
                checkEnteredDataValidity();
                if (mIsEnteredDataValid) {
                    setGroupName();
                    showProgress();
                    if (mIsImageUpload) {
                        // With no separate big image, the cropped image is uploaded a second time
                        // as the big image so that two uploads still finish and fileUploaded
                        // reaches its count.
                        if (mBigImageUploadMetadata == null) {
                            mBigImageCaptureURI = mCaptureURI;
                            mBigImageUploadMetadata = mUpLoadMetadata;
                        }
                        // Blocks back and resets the counter before the two uploads start.
                        mIsAPICalled = false;
                        mNumberOfFilesUploaded = 0;
                        // Each callback stores its own URL, so the order in which the two uploads
                        // finish does not matter.
                        mAWSMultipartUploader.startUpload(getApplicationContext(), mCaptureURI, mUpLoadMetadata, new AWSMultipartUploader.OnFileUploadListner() {
                            @Override
                            public void onFileUploaded(String url) {
                                mProfileImageTinyURL = url;
                                fileUploaded();
                            }

                            @Override
                            public void onFileUploadError() {
                                fileUploadError();
                            }
                        });

                        mAWSMultipartUploader.startUpload(getApplicationContext(), mBigImageCaptureURI, mBigImageUploadMetadata, new AWSMultipartUploader.OnFileUploadListner() {
                            @Override
                            public void onFileUploaded(String url) {
                                mBigImageTinyURL = url;
                                fileUploaded();
                            }

                            @Override
                            public void onFileUploadError() {
                                fileUploadError();
                            }
                        });
                    } else {
                        // With no new image, the room is updated with the name and whatever URLs
                        // are currently set.
                        if (mIsNameChanged || !mIsImageUpload) {
                            mIsAPICalled = false;
                            //No image to upload
                            onUpdateRoomAPICall();
                        } else {
                            hideProgress();
                            finish();
                        }
                    }
                }
            } else {
                AppUtility.noNetworkAlertDialog(this);
            }
        } else if (id == android.R.id.home) {
            // Result 777 tells the caller that the members screen was opened from here.
            if (onEditClick) {
                setResult(777);
                finish();
            } else {
                finish();
            }
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    /**
     * Checks that the entered group name is not blank
     */
    private void checkEnteredDataValidity() {
        // A null, empty or whitespace-only name is rejected with an alert.
        String name = null;
        if (mEditGroupNameView.getText() != null) {
            name = mEditGroupNameView.getText().toString().trim();
        }

        if (TextUtils.isEmpty(name)) {
            mIsEnteredDataValid = false;
            showNameEmptyDialog();
        } else {
            mIsEnteredDataValid = true;
        }
    }

    /**
     * show invalid name dialog
     */
    private void showNameEmptyDialog() {
        AppUtility.showAlert(this, getString(R.string.failed), getString(R.string.gp_edit_name_msg_blank));
    }


    /**
     * get group name
     */
    private void setGroupName() {
        // Trimmed the same way as the check; "  Ops " is saved as "Ops".
        mGroupName = mEditGroupNameView.getText().toString().trim();

    }

    @Override
    public void onBackPressed() {
        if (mIsAPICalled) {
            finish();
        }
    }

    /**
     * To edit room api call
     */
    private void onUpdateRoomAPICall() {
        // The admin-only and hide-member-profile settings are passed back unchanged, so only the
        // name and images change.
        mChatRoom.updateRoomWithName(this, mGroupName, mProfileImageTinyURL, mBigImageTinyURL, mChatRoom.getAdminOnly(), mChatRoom.hideMemberProfile(),
                new OnCompletionListener() {

                    @Override
                    public void onSuccess(Object dataModel) {
                        // Clears the pending state before finishing, so a later back press is not
                        // blocked.
                        sendAddGroupPicEvent(mGroupName, true, true);
                        mIsImageUpload = false;
                        mIsAPICalled = true;

                        hideProgress();

                        Intent intent = new Intent();
                        intent.putExtra("name", mGroupName);
                        // The result carries the local capture URI when a new image was picked,
                        // and otherwise the image URL, which may be null or "USE_DEFAULT_IMAGE".
                        if (mCaptureURI != null) {
                            intent.putExtra("capture_image", mCaptureURI.toString());
                        } else {
                            intent.putExtra("imgUrl", mProfileImageTinyURL);
                        }

                        setResult(2001, intent);
                        finish();
                    }

                    @Override
                    public void onError(Object errorMessage) {
                        // On failure the screen finishes without setting a result.
                        sendAddGroupPicEvent(mGroupName, true, false);
                        hideProgress();

                        finish();
                    }


                });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The name field, the picture area and the edit-members label are handled here; any other
        // view goes to the base class.
        if (id == R.id.etEditName) {
            setEditGroupName();
        } else if (id == R.id.relative_capture_image_layout) {
            UploadProfileImageUtility.showUploadDialog();
        } else if (id == R.id.tv_gp_EditMembers) {
            onEditClick = true;
            DebugUtility.debugLog("clicked");

            Intent intent = new Intent(this, GroupInfoMembersActivity.class);
            intent.putExtra("intent_room_id", mRoomID);
            startActivity(intent);
        } else {
            super.onClick(v);
        }

    }

    /**
     * Set the group name to make it editable when clicked.
     */
    private void setEditGroupName() {
        // Read before mIsNameChanged is set, so only the first tap moves the cursor to the end.
        boolean isFirstTap = !mIsNameChanged;
        mIsNameChanged = true;
        mEditGroupNameView.setCursorVisible(true);
        // Focus is requested only when the room already has a non-empty name. The first tap puts
        // the cursor at the name's end; later taps keep the tapped position.
        if (mChatRoom.getName() != null && mChatRoom.getName().length() > 0) {
            mEditGroupNameView.requestFocus();
            if (isFirstTap)
                mEditGroupNameView.setSelection(mEditGroupNameView.getText().length());
        }
        setEditCountCharacters();
        editorTextActionListener();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called for every result, whatever its code or status.
        BaseActivity.launchingOtherApplication();
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Camera result: mark it so that the crop's output also becomes the big image,
                // then start cropping.
                case 1:
                    launchedCamera = true;
                    UploadProfileImageUtility.cropProfileImage(this);
                    break;
                // Crop result: the metadata comes back later through onMetaDataAvailable.
                case 2:
                    mIsImageUpload = true;
                    UploadProfileImageUtility.uploadCroppedImage(data, this, mChatRoom, mGenerateUploadMetadataListener);
                    break;

                case 3:
                    // Gallery result: the full-size pick is recorded as the big image before
                    // cropping, so done does not replace it with the cropped image.
                    mBigImageCaptureURI = Uri.parse("file://" + AppUtility.getRealPathFromURI(context, data.getData()));
                    mBigImageUploadMetadata = AppUtility.getUploadMetadata(this, mBigImageCaptureURI);

                    UploadProfileImageUtility.getImageFromGalleryIntent(data, this, mChatRoom);
                    UploadProfileImageUtility.cropProfileImage(this);
                    break;
            }
        }
    }

    /*for viewing the characters within the limit*/
    protected void setEditCountCharacters() {

        mEditGroupNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Refreshes the counter on every edit, as in "12/20".
                mEditNameCountView.setText(String.valueOf(s.length() + "/20"));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    //  method to call when each file is uploaded
    public void fileUploaded() {
        // Each of the two upload callbacks calls this; the second resets the counter and starts
        // the room update.
        mNumberOfFilesUploaded++;
        if (mNumberOfFilesUploaded == 2) {
            mNumberOfFilesUploaded = 0;
            onUpdateRoomAPICall();
        }
    }

    /**
     * Shows the upload failure and tracks the failed event
     */
    public void fileUploadError() {
        // The toast, progress and state changes run on the UI thread; the counter is reset when
        // the next upload starts.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtility.showToastMessage(EditGroupInfoActivity.this, getString(R.string.edit_gp_icon_file_upload_failed));
                hideProgress();
                mIsAPICalled = true;
                sendAddGroupPicEvent(mGroupName, true, false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the room so the member count reflects changes made in the members screen.
        mChatRoom = ChatRoom.chatRoomWithID(this, mRoomID);
        mRoomMembersList = mChatRoom.getMembers();
        setGroupMembersCount();
    }

    /**
     * A stored local image takes precedence; otherwise the room's URL is loaded if it is
     * non-empty.
     */
    private void loadImageFromStorage() {
        Uri uri = UploadProfileImageUtility.loadImageFromStorage(this, mChatRoom);
        if (uri != null) {
            mGroupProfileImageView.setImageBitmap(UploadProfileImageUtility.getBitMapFromUri(uri));

        } else {
            if (mImageLoader != null && !TextUtils.isEmpty(mChatRoom.getImageUrl())) {
                mImageLoader.displayImage(mChatRoom.getImageUrl(), mGroupProfileImageView);

            }
        }
    }

    /**
     * Callback on remove profile click
     */

    @Override
    public void onProfileRemove() {
        // Shows the default picture and drops any pending image, so the next save sends the
        // default marker instead of uploading.
        mGroupProfileImageView.setImageResource(R.drawable.profile_default);

        mCaptureURI = null;
        mBigImageCaptureURI = null;

        // The same marker is sent as both image URLs to updateRoomWithName.
        mProfileImageTinyURL = "USE_DEFAULT_IMAGE";
        mBigImageTinyURL = "USE_DEFAULT_IMAGE";
        if (mTemporaryImageStorageFile != null)
            mTemporaryImageStorageFile.delete();

        mIsImageUpload = false;
        mIsProfileRemoved = true;
    }

    @Override
    public void onProfileRemoveCancel() {

    }


    /**
     * Records the save outcome as an analytics event; callers always pass isAdmin as true.
     */
    private void sendAddGroupPicEvent(String groupName, boolean isAdmin, boolean isSuccess) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("email", CurrentUserInfo.currentUserEmailAddress(this));
            properties.put("Org", CurrentUserInfo.currentUserOrganization(context));
            properties.put("Group Name", groupName);
            properties.put("Success status", (isSuccess ? "Success" : "Failure"));
            properties.put("isAdmin", (isAdmin ? "Yes" : "No"));
            // The member count is read from the current room, which onResume refreshes.
            properties.put("NumberOfMembers", mChatRoom.getMembers().size());
            properties.put("HasPicture", AnalyticsTrackingHelper.isProfilePicPresent(this));
            AnalyticsTrackingHelper.TrackEvent(EditGroupInfoActivity.this, "Group-Profile pic added", properties, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the crop result: shows the bitmap and keeps the URI and metadata for the upload on
     * done.
     */
    @Override
    public void onMetaDataAvailable(Bitmap bitmapMap, Uri captureUri, UploadMetadata uploadMetadata) {
        mGroupProfileImageView.setImageBitmap(bitmapMap);
        mCaptureURI = captureUri;
        mUpLoadMetadata = uploadMetadata;
        // After a camera capture the cropped image also serves as the big image; a gallery pick
        // has already set its own.
        if (launchedCamera) {
            mBigImageCaptureURI = captureUri;
            mBigImageUploadMetadata = uploadMetadata;
        }
        // Reset so a later gallery crop does not overwrite the big image.
        launchedCamera = false;
    }
}
