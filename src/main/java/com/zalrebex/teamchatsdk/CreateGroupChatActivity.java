/*
 * Collects a group name, an optional picture and two switches, then creates a group chat room with
 * the contacts passed in the "participants" extra and opens it. Picture selection runs through
 * onActivityResult and onMetaDataAvailable, which store a cropped image and a big image with their
 * upload metadata. Tapping done validates the name and member count, uploads both images in
 * parallel when a picture was chosen, and fileUploaded calls createNewRoomApi once both uploads
 * succeed. Members can be edited in EditContactMemberListActivity (request 678), and leaving via
 * home or back returns the current list to the caller.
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrebex.teamchatsdk.analytics.AnalyticsTrackingHelper;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.OnCompletionListener;
import com.zalrebex.teamchatsdk.entity.Contact;
import com.zalrebex.teamchatsdk.entity.UploadMetadata;
import com.zalrebex.teamchatsdk.imagecrop.UploadProfileImageUtility;
import com.zalrebex.teamchatsdk.listener.GenerateUploadMetadataListener;
import com.zalrebex.teamchatsdk.network.aws.AWSMultipartUploader;
import com.zalrebex.teamchatsdk.utility.AppConstants;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.ContactUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import garvevia.TeamChatRoundedImageView;
import garvevia.TeamchatTextView;

public class CreateGroupChatActivity extends PrivateBaseActivity implements View.OnClickListener,GenerateUploadMetadataListener {

    private TeamChatRoundedImageView mProfilePicImageView;
    private EditText mGroupNameEditText;
    private RelativeLayout mMorememberlayout;
    private TeamchatTextView mCharacterCountTextView;
    /**
     * Contacts for the new group; replaced wholesale by the list returned from the member editor.
     */
    private ArrayList<Contact> mSelectedContactList;
    /**
     * Set by checkDataValidity and checkNotEmptyMember just before onOptionsItemSelected reads
     * them, so their values are only meaningful right after those calls.
     */
    private boolean mIsGroupNameEntered = false;
    private boolean mIsNotEmptyMember = false;
    /**
     * Mirror the two switches and are passed to createRoomWithName and to the analytics event.
     */
    private Boolean mAdminOnly = false;
    private Boolean mHideMemberInfo = false;
    /**
     * True between a request-1 result and the next onMetaDataAvailable, telling it to reuse the
     * cropped image as the big image.
     */
    private boolean launchedCamera;
    /**
     * Empty until the matching upload succeeds; with no picture both reach createRoomWithName
     * empty.
     */
    private String mProfileImgUrl = "", mBigImageUrl = "";
    /**
     * Counts finished uploads for the current done tap; the room is created when it reaches 2.
     */
    private int mNumberOfFilesUploaded;
    /**
     * Set when a cropped image comes back and cleared after a room is created; it chooses between
     * the upload path and direct creation.
     */
    private boolean mIsImageUpload;
    private Uri mCaptureUri, mBigImageCaptureUri;
    private UploadMetadata mUploadMetadata, mBigImageUploadMetadata;
    private File mTempFile;
    private GenerateUploadMetadataListener mGenerateUploadMetadataListener = this;
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence groupName, int start,
                                  int before, int count) {
            // The counter updates only while the name is at most 20 characters, e.g. "Design team"
            // gives "11/20"; longer text leaves the last shown count in place.
            if (groupName.length() <= 20) {
                mCharacterCountTextView.setText(String.valueOf(groupName.length() + "/20"));
            }
        }

        public void afterTextChanged(Editable string) {
        }
    };

    private AWSMultipartUploader mAwsMultipartUploader;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.echat_screen_create_group_chat);
        setHomeButtonEnable(false);
        setTitle(R.string.creatgroup_screen_name);
        Intent intent = getIntent();
        if (intent != null)
            mSelectedContactList = intent.getParcelableArrayListExtra("participants");
        // Views must be found before setEditTextAction, which attaches listeners to
        // mGroupNameEditText.
        intializeview();

        //Creating a Folder to store the Image and Cropped Image
        UploadProfileImageUtility.createFolderToStoreProfile();

        //Creating a file where the Cropped Image will be stored. The current time is appended to the file name
        UploadProfileImageUtility.createFileToStoreProfile(getString(R.string.temp_filename) + String.valueOf(System.currentTimeMillis()) + getString(R.string.jpg_extention));
        mTempFile = new File(UploadProfileImageUtility.getGroupImagePath());

        // This method will create Instance of the UploadProfileImageUtility Class
        UploadProfileImageUtility.captureImageInitialization(null, CreateGroupChatActivity.this, null, null);

        setEditTextAction();
        mAwsMultipartUploader = new AWSMultipartUploader(CreateGroupChatActivity.this);
    }

    private void intializeview() {
        mGroupNameEditText = (EditText) findViewById(R.id.screen_create_group_chat_grouplayout_name_editText);
        mCharacterCountTextView = (TeamchatTextView)findViewById(R.id.maxnumtext);
        mProfilePicImageView = (TeamChatRoundedImageView) findViewById(R.id.profile_pic);
        TeamchatTextView editMemberTextView = (TeamchatTextView) findViewById(R.id.tvEditMembers);
        Switch adminOnly = (Switch) findViewById(R.id.create_switch_btn_admin_only);
        Switch hideMemberInfo = (Switch) findViewById(R.id.create_switch_btn_hide_member_info);
        mMorememberlayout=(RelativeLayout) findViewById(R.id.editmembers);
        editMemberTextView.setOnClickListener(this);
        adminOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mAdminOnly = isChecked;
            }
        });
        hideMemberInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mHideMemberInfo = isChecked;
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.create_profile_background) {
            UploadProfileImageUtility.showUploadDialog();
        } else if (id == R.id.tvEditMembers) {
            seteditmember();
        } else {
            super.onClick(view);
        }
    }
    private void editorActionListner() {
        mGroupNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                // Search or done from the keyboard, or an Enter key-down, hides the keyboard and
                // returns true to consume the event; anything else returns false. The event can be
                // null for keyboard actions, hence the check before reading it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager in = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(mGroupNameEditText.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Logs the analytics event first, then opens the member editor in create mode with the current
     * list; its result comes back as request 678.
     */
    private void seteditmember() {
        sendEditMemberEvent();
        Intent changeMember = new Intent(CreateGroupChatActivity.this,
                EditContactMemberListActivity.class);
        changeMember.putExtra("create_group", true);
        changeMember.putExtra("moreparticipent", 1);
        changeMember.putParcelableArrayListExtra("participants", mSelectedContactList);
        startActivityForResult(changeMember, 678);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_group_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        boolean result = true;
        // Home returns the current member list to the caller as RESULT_OK and finishes, without
        // creating a room.
        if (id == android.R.id.home) {
            sendparticipentList();
        } else if (id == R.id.action_edit_done) {
            hideSoftKeyboard();
            if(AppUtility.isNetworkAvailable(CreateGroupChatActivity.this)) {
                // Each check shows its own alert and clears its flag on failure, so a missing name
                // stops here before the member check runs.
                checkDataValidity();

                if (mIsGroupNameEntered) {
                    checkNotEmptyMember();
                    if (mIsNotEmptyMember) {
                        if(mIsImageUpload) {
                            // When no separate big image was recorded, the cropped image is reused
                            // so two uploads still run and the count in fileUploaded can reach 2.
                            if(mBigImageUploadMetadata == null) {
                                mBigImageCaptureUri = mCaptureUri;
                                mBigImageUploadMetadata = mUploadMetadata;
                            }
                            // Reset before starting so a count left over from an earlier attempt
                            // that hit an upload error cannot trigger creation after a single
                            // upload.
                            mNumberOfFilesUploaded = 0;
                            showProgress();
                            // Both uploads start at once; whichever finishes second triggers room
                            // creation through fileUploaded, and the URLs land in separate fields
                            // regardless of order.
                            mAwsMultipartUploader.startUpload(getApplicationContext(), mCaptureUri, mUploadMetadata, new AWSMultipartUploader.OnFileUploadListner() {
                                @Override
                                public void onFileUploaded(String imageurl) {
                                    mProfileImgUrl = imageurl;
                                    fileUploaded();
                                }

                                @Override
                                public void onFileUploadError() {
                                    fileUploadError();
                                }
                            });
                            mAwsMultipartUploader.startUpload(getApplicationContext(), mBigImageCaptureUri, mBigImageUploadMetadata, new AWSMultipartUploader.OnFileUploadListner() {
                                @Override
                                public void onFileUploaded(String imageurl) {
                                    mBigImageUrl = imageurl;
                                    fileUploaded();
                                }

                                @Override
                                public void onFileUploadError() {
                                    fileUploadError();
                                }
                            });
                        } else {
                            // Without a picture the room is created at once with empty image URLs.
                            showProgress();
                            createNewRoomApi();
                        }
                    }

                }
            } else {
                AppUtility.noNetworkAlertDialog(CreateGroupChatActivity.this);
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    public void onBackPressed() {
        // The member-editing row is made visible again, then the member list is returned as
        // RESULT_OK before the default back handling runs.
        mMorememberlayout.setVisibility(View.VISIBLE);
        sendparticipentList();
        super.onBackPressed();

    }


    private void checkNotEmptyMember() {
        // Fewer than two member ids, e.g. an empty list or a single contact, blocks creation with
        // a warning.
        String[] memberId = ContactUtils.prepareMemberId(mSelectedContactList);
        if ((memberId.length) <= 1) {
            AppUtility.showAlert(context, getString(R.string.warning), getString(R.string.add_twomembers));
            mIsNotEmptyMember = false;
        } else {
            mIsNotEmptyMember = true;
        }
    }

    private void sendparticipentList() {
        Intent returnIntent = new Intent();
        returnIntent.putParcelableArrayListExtra("removed_participants", mSelectedContactList);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void createNewRoomApi() {
        // Members are sent only by phone and email; the id array passed to createRoomWithName is
        // always empty.
        String[] memberId = {};
        final String[] memberPhone = ContactUtils.prepareMemberPhone(mSelectedContactList);
        final String[] memberEmail = ContactUtils.prepareMemberEmail(mSelectedContactList);
        final String roomName = mGroupNameEditText.getText().toString().trim();
        com.zalrebex.teamchatsdk.dao.ChatRoom.createRoomWithName(CreateGroupChatActivity.this, roomName, "",
                mProfileImgUrl, mBigImageUrl, memberId, memberEmail, memberPhone, mAdminOnly, mHideMemberInfo, new OnCompletionListener() {
                    @Override
                    public void onSuccess(Object dataModel) {
                        // Success reports the event, clears mIsImageUpload, hides progress and
                        // hands the returned room to CloseActvity; an error only reports and hides
                        // progress, leaving the form as it was for another try.
                        sendNewRoomEvent(roomName, mAdminOnly, mHideMemberInfo, mProfileImgUrl.equalsIgnoreCase(""), true);
                        mIsImageUpload = false;
                        hideProgress();
                        CloseActvity(dataModel);
                    }

                    @Override
                    public void onError(Object errorMessage) {
                        sendNewRoomEvent(roomName, mAdminOnly, mHideMemberInfo, mProfileImgUrl.equalsIgnoreCase(""), false);
                        hideProgress();
                    }
                });

    }

    private void CloseActvity(Object chatRoom) {
        // A null room returns without navigating, leaving this screen open.
        if (chatRoom == null) return;
        ChatRoom room = (ChatRoom)chatRoom;
        final String roomid = room.getRoomId();
        // The saved active room id and the cached ChatRoom instance are cleared before the new
        // room's chat window is opened with its id.
        AppConstants.saveAppConstant(CreateGroupChatActivity.this, "active_room_id", "");
        com.zalrebex.teamchatsdk.dao.ChatRoom.clearInstance();
        Intent mChatRoom = new Intent(getApplicationContext(),
                ChatWindowActivity.class);
        mChatRoom.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mChatRoom.putExtra("intent_room_id", roomid);
        startActivity(mChatRoom);
        // Result 101 distinguishes a created room from the RESULT_OK that home and back return.
        setResult(101);

        finish();
    }

    private void checkDataValidity() {
        String roomName = mGroupNameEditText.getText().toString().trim();
        // The name is trimmed first, so a name of only spaces counts as empty.
        if (TextUtils.isEmpty(roomName)) {
            AppUtility.showAlert(this, getString(R.string.failed),
                    getApplicationContext().getString(R.string.enter_group_name));
            mIsGroupNameEntered = false;
        } else {
            mIsGroupNameEntered = true;
        }
    }

    /**
     * set Profile Edit Character Count.
     */
    private void setEditCountCharacters() {
        mGroupNameEditText.addTextChangedListener(mTextEditorWatcher);
    }

    /**
     * Set listner on Edittext of name.
     */
    private void setEditTextAction() {
        setEditCountCharacters();
        editorActionListner();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        launchingOtherApplication();

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request 1 sets launchedCamera so the cropped result will also serve as the big
                // image, then starts cropping.
                case 1:
                    //This method will return crop  Picture Intent
                    launchedCamera = true;
                    UploadProfileImageUtility.cropProfileImage(CreateGroupChatActivity.this);
                    break;

                // The cropped result marks an image for upload; its bitmap, URI and metadata
                // arrive later through onMetaDataAvailable.
                case 2:
                    //It's get the intent from Cropped Picture Screen and Convert intent to Bitmap
                    mIsImageUpload = true;
                    UploadProfileImageUtility.uploadCroppedImage(data, CreateGroupChatActivity.this, null,mGenerateUploadMetadataListener);
                    break;
                // For a gallery pick the full-size image's file URI and metadata are stored as the
                // big image before cropping, and launchedCamera stays false so onMetaDataAvailable
                // keeps them.
                case 3:
                    //Keep the full-size gallery image, then crop it
                    mBigImageCaptureUri = Uri.parse("file://" + AppUtility.getRealPathFromURI(context, data.getData()));
                    mBigImageUploadMetadata = AppUtility.getUploadMetadata(CreateGroupChatActivity.this, mBigImageCaptureUri);
                    UploadProfileImageUtility.getImageFromGalleryIntent(data, CreateGroupChatActivity.this, null);
                    UploadProfileImageUtility.cropProfileImage(CreateGroupChatActivity.this);
                    break;
                // The member editor's list replaces the current one; a result without data keeps
                // the old list.
                case 678:
                    if (data != null) {
                        mSelectedContactList = data.getParcelableArrayListExtra("removed_participants");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void fileUploaded() {
        mNumberOfFilesUploaded++;
        // Each successful upload increments the count; the second one, taking it from 1 to 2,
        // resets it to 0 and creates the room.
        if (mNumberOfFilesUploaded== 2) {
            mNumberOfFilesUploaded= 0;
            createNewRoomApi();
        }
    }

    public void fileUploadError() {
        // runOnUiThread keeps the toast and progress change on the UI thread whichever thread the
        // upload callback uses; no room is created and the user can tap done again.
        runOnUiThread(new Runnable() {
            public void run() {
                AppUtility.showToastMessage(CreateGroupChatActivity.this, getString(R.string.edit_gp_icon_file_upload_failed));
                hideProgress();
            }
        });
    }

    @Override
    public void onMetaDataAvailable(Bitmap bitmapMap, Uri captureUri, UploadMetadata imageUri) {
        mProfilePicImageView.setImageBitmap(bitmapMap);
        mCaptureUri = captureUri;
        mUploadMetadata = imageUri;
        if(launchedCamera) {
            mBigImageCaptureUri = captureUri;
            mBigImageUploadMetadata = imageUri;
        }
        launchedCamera = false;
    }

    private void sendEditMemberEvent() {
        // Members are joined with a leading ", " that replaceFirst removes, e.g. contacts A and B
        // give ", A, B" and then "A, B"; an empty list gives "".
        String members = "";
        for (Contact c : mSelectedContactList) {
            members = members + ", " + c.getContactMemberData();
        }
        members = members.replaceFirst(", ", "");
        JSONObject properties = new JSONObject();
        try {
            properties.put("email", CurrentUserInfo.currentUserEmailAddress(CreateGroupChatActivity.this));
            properties.put("Org", CurrentUserInfo.currentUserOrganization(context));
            properties.put("Success status", "Success");
            properties.put("Details of otherUsers", members);
            properties.put("Number of Items",mSelectedContactList.size());
            AnalyticsTrackingHelper.TrackEvent(this, "Edit members", properties, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the "Create group" event: the success flag picks "Success" or "Failure", the two
     * switches become "Yes" or "No", and HasPicture is read from AnalyticsTrackingHelper rather
     * than from the hasPicture argument.
     */
    private void sendNewRoomEvent(String roomName, boolean adminOnly, boolean hideMemberInfo,boolean hasPicture, boolean success) {
        String members = "";
        for (Contact c : mSelectedContactList) {
            members = members + ", " + c.getContactMemberData();
        }
        members = members.replaceFirst(", ", "");
        JSONObject properties = new JSONObject();
        try {
            properties.put("email", CurrentUserInfo.currentUserEmailAddress(CreateGroupChatActivity.this));
            properties.put("Org", CurrentUserInfo.currentUserOrganization(context));
            properties.put("Group Name", roomName);
            properties.put("Success status", (success ? "Success" : "Failure"));
            properties.put("Adminonly group", (adminOnly ? "Yes" : "No"));
            properties.put("Hide Member Info", (hideMemberInfo ? "Yes" : "No"));
            properties.put("Number of Items",mSelectedContactList.size());
            properties.put("NumberOfMembers",members);
            properties.put("HasPicture",AnalyticsTrackingHelper.isProfilePicPresent(this));
            AnalyticsTrackingHelper.TrackEvent(this, "Create group", properties, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
