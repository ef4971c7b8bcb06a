/*
 * Lets the user edit their display name and profile picture, either as the last step of signing in
 * or later from settings. onCreate reads intent extras, binds the views and fills in the name and
 * image. Camera, gallery and crop results arrive in onActivityResult, and the crop ends in
 * onMetaDataAvailable with the cropped image and its upload metadata. On save, the trimmed name is
 * validated; a new picture is uploaded twice, as a thumbnail and a large image, and fileUploaded
 * waits for both before updateProfile runs. updateProfile sends every profile field in one API
 * call and, on success, either completes the pending login or returns a result and finishes.
 */
package com.zalrebex.teamchatsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrebex.teamchatsdk.analytics.AnalyticsTrackingHelper;
import com.zalrebex.teamchatsdk.app.TeamchatImageLoader;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.User;
import com.zalrebex.teamchatsdk.entity.UploadMetadata;
import com.zalrebex.teamchatsdk.imagecrop.UploadProfileImageUtility;
import com.zalrebex.teamchatsdk.listener.GenerateUploadMetadataListener;
import com.zalrebex.teamchatsdk.listener.RemoveProfileListener;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.network.aws.AWSMultipartUploader;
import com.zalrebex.teamchatsdk.network.registration.UpdateProfileAPI;
import com.zalrebex.teamchatsdk.sdk.Teamchat;
import com.zalrebex.teamchatsdk.sdk.TeamchatStateManager;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DialogUtility;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import garvevia.TeamChatRoundedImageView;
import garvevia.TeamchatTextView;

public class EditMyProfileActivity extends PrivateBaseActivity implements
        View.OnClickListener, RemoveProfileListener, GenerateUploadMetadataListener {
    private EditText mFirstNameEditText = null;
    private EditText mPhoneNumberEditText = null;
    private TeamChatRoundedImageView mProfileImageView = null;
    private TeamchatTextView mAddImageTextView = null;
    /**
     * Local URI of the cropped image, which is uploaded as the thumbnail; null when no picture has
     * been picked or after removal.
     */
    private Uri mCaptureURI = null;
    /**
     * Local file that holds the picked picture; onProfileRemove deletes it.
     */
    private File mTemporaryImageStorageFile = null;
    /**
     * Set when the camera result arrives so that onMetaDataAvailable also uses the cropped image
     * as the large image; it is reset there after each crop.
     */
    private boolean launchedCamera = false;
    /**
     * True while a picked picture is waiting to be uploaded; on save it decides between the upload
     * path and a direct profile update.
     */
    private boolean mIsImageUpload = false;
    private boolean mIsPhRemoved = false;
    private boolean mIsSignIn = false;
    private String mPhoneNumber = null;
    private String mProfileName = null;
    private String mProfileImageURL = null;
    private String mCountryCode = null;
    private boolean mPhoneUpdated = false;
    /**
     * Static, so its value is shared by all instances of the activity in the process rather than
     * held per screen.
     */
    private static boolean mIsPhoneRegistered = false;
    /**
     * Points at this activity, so the crop utility's metadata callback lands in
     * onMetaDataAvailable.
     */
    private GenerateUploadMetadataListener mGenerateUploadMetadataListener = this;
    private UploadMetadata mUploadMetadata;
    /**
     * Source of the large image: the uncropped gallery file, or the cropped image itself after a
     * camera capture.
     */
    private Uri mBigImageCaptureURI = null;
    private UploadMetadata mBigImageUploadMetadata = null;
    private String mBigImageURL = null;
    private boolean mIsProfileRemoved = false;

    private boolean mNewProfilePictureUploaded = false;
    private boolean mHasPicture = false;
    private PopupMenu mPopupMenu;
    private boolean mIsDataValid = false;

    private AWSMultipartUploader mAwsMultipartUploader;
    /**
     * Counts finished uploads in one save; fileUploaded calls updateProfile when it reaches 2.
     */
    private int mNumberOfFilesUploaded = 0;

    private ImageLoader mImageLoader = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupActivityView and setUpData must run after the layout is added, because setName and
        // the image loading write into views found in it.
        addLayout(R.layout.edit_my_profile_layout);
        mImageLoader = TeamchatImageLoader.getImageLoader();
        Intent intent = getIntent();
        getDataFromIntent(intent);
        setupActivityView();
        setUpData();

        // In sign-in mode an empty name is blocked on the keyboard's Done key, and the add-picture
        // hint shows until a valid remote image replaces it.
        if (mIsSignIn) {
            setDoneKeyEvent();
            displayAddProfilePictureHint();
            mProfileImageURL = CurrentUserInfo.currentUserProfileImageUrl(this);
            mBigImageURL = CurrentUserInfo.currentUserBigImageUrl(this);

            if (mImageLoader != null && !TextUtils.isEmpty(mProfileImageURL))
                if (UploadProfileImageUtility.isValidTinyURL(mProfileImageURL))
                    mImageLoader.displayImage(mProfileImageURL, mProfileImageView);

        }
        setHomeButtonEnable(false);
        setTitle(getString(R.string.edit_profile_title));
        // Prepares the folder and file that picked images are written to; the file is kept so
        // onProfileRemove can delete it.
        UploadProfileImageUtility.createFolderToStoreProfile();
        UploadProfileImageUtility.createFileToStoreProfile("profile.jpg");
        mTemporaryImageStorageFile = UploadProfileImageUtility.getProfileImageFile();
        UploadProfileImageUtility.captureImageInitialization(mProfileImageURL, this, this, null);
        // Created here but used only when the user saves with a new picture.
        mAwsMultipartUploader = new AWSMultipartUploader(this);
    }

    /**
     * Each extra is read only when present, so missing extras leave the field at its default. A
     * non-null phone extra also marks the phone as registered. The image URLs always come from the
     * stored current user, not from the intent.
     */
    private void getDataFromIntent(Intent intent) {
        if (intent != null && intent.hasExtra("intent_sign_in")) {
            mIsSignIn = intent.getBooleanExtra("intent_sign_in", false);
        }
        if (intent != null && intent.hasExtra(TeamChatConstants.ProfileConstants.PROFILE_NAME)) {
            mProfileName = intent
                    .getStringExtra(TeamChatConstants.ProfileConstants.PROFILE_NAME);
        }
        if (intent != null && intent.hasExtra(TeamChatConstants.ProfileConstants.PHONE_NUMBER)) {
            mPhoneNumber = intent.getStringExtra(TeamChatConstants.ProfileConstants.PHONE_NUMBER);
            if (mPhoneNumber != null) {
                mIsPhoneRegistered = true;
            }
        }
        mProfileImageURL = CurrentUserInfo.currentUserProfileImageUrl(this);
        mBigImageURL = CurrentUserInfo.currentUserBigImageUrl(this);
        if (intent != null && intent.hasExtra(TeamChatConstants.ProfileConstants.COUNTRY_CODE)) {
            mCountryCode = intent
                    .getStringExtra(TeamChatConstants.ProfileConstants.COUNTRY_CODE);
        }
    }

    private void setDoneKeyEvent() {
        if (mFirstNameEditText != null) {
            mFirstNameEditText
                    .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId,
                                                      KeyEvent event) {
                            // Returning true consumes the editor action, so the keyboard does not
                            // carry out its default action; false lets the default happen.
                            boolean isSoftKeyBoardActionBusy = false;
                            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                                    actionId == EditorInfo.IME_ACTION_DONE ||
                                    (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                            event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                // Example: empty field plus Done shows the alert, hides the
                                // keyboard and returns true; any text, even spaces only, returns
                                // false.
                                if (!TextUtils.isEmpty(mFirstNameEditText.getText().toString())) {
                                    isSoftKeyBoardActionBusy = false;
                                } else {
                                    AppUtility.showAlert(context, context.getResources()
                                            .getString(R.string.empty_name_new_user_dialog_title), context.getResources()
                                            .getString(R.string.empty_name_New_user_dialog_done_msg));
                                    InputMethodManager imm = (InputMethodManager) context
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(mFirstNameEditText.getWindowToken(), 0);
                                    isSoftKeyBoardActionBusy = true;
                                }
                            }

                            return isSoftKeyBoardActionBusy;
                        }
                    });
        }

    }

    private void setUpData() {
        setName();
        loadProfileImageFromStorage();
    }

    /**
     * Shows the add-picture hint unless the stored URL passes isValidTinyURL. With a valid URL a
     * locally stored copy is preferred, and the image loader downloads the URL only when no local
     * copy is found.
     */
    private void loadProfileImageFromStorage() {
        if (!UploadProfileImageUtility.isValidTinyURL(mProfileImageURL)) {
            displayAddProfilePictureHint();
        } else {
            Uri profileUri = UploadProfileImageUtility.loadImageFromStorage(this, null);
            if (profileUri != null) {
                mProfileImageView.setImageBitmap(UploadProfileImageUtility.getBitMapFromUri(profileUri));
            } else {
                if (mImageLoader != null && !TextUtils.isEmpty(mProfileImageURL))
                    if (UploadProfileImageUtility.isValidTinyURL(mProfileImageURL))
                        mImageLoader.displayImage(mProfileImageURL, mProfileImageView);
            }
        }
    }

    private void setName() {
        mFirstNameEditText.setText(mProfileName);
        // Keeps the keyboard hidden on entry; the cursor stays hidden until the user taps the name
        // field in onClick.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mFirstNameEditText.setCursorVisible(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save_profile_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int action = item.getItemId();
        // Home leaves without saving outside sign-in, but during sign-in it acts as save, because
        // the name must be set before login can finish.
        if (action == android.R.id.home) { //  Go Back
            String prifileName = CurrentUserInfo.currentUserProfileName(this);
            if (!mIsSignIn) {
                // Compares the untrimmed field text with the stored name: with "Ana" stored, a
                // field holding "Ana " counts as a change and opens the discard dialog.
                if (!mFirstNameEditText.getText().toString().equals(prifileName) || mPhoneUpdated ||
                        mIsPhRemoved || mIsImageUpload || mIsProfileRemoved) {
                    setUnsavedChangesListener();
                } else {
                    finish();
                }
            } else {
                // Checks mProfileName, which holds the intent value or the trimmed name from the
                // last checkDataValidity, rather than the current field text.
                if (TextUtils.isEmpty(mProfileName)) {
                    AppUtility.showAlert(this, getString(R.string.empty_name_new_user_dialog_title), getString(R.string.empty_name_New_user_dialog_msg));
                } else {
                    hideSoftKeyboard();
                    checkDataValidity();
                    if (mIsDataValid) {
                        showProgress();
                        if (mIsImageUpload) {
                            // Without a separate large image, both uploads use the cropped image
                            // and its metadata, so the same file is stored under two IDs.
                            if (mBigImageUploadMetadata == null) {
                                mBigImageCaptureURI = mCaptureURI;
                                mBigImageUploadMetadata = mUploadMetadata;
                            }
                            if (mCaptureURI != null && mBigImageCaptureURI != null) {

                                String uniqueIDString = CurrentUserInfo.currentUserInfo(this).uniqueProfileImagePrefixIDForCurrentUser();
                                // Both file IDs share the user's prefix: a prefix "u42" gives
                                // "u42_thumbnailImage" and "u42_largeImage".
                                String thumbnailProfileImageUniqueIDString = uniqueIDString.concat("_thumbnailImage");
                                String largeProfileImageUniqueIDString = uniqueIDString.concat("_largeImage");

                                if (mUploadMetadata != null)
                                    mUploadMetadata.setFileId(thumbnailProfileImageUniqueIDString);

                                if (mBigImageUploadMetadata != null)
                                    mBigImageUploadMetadata.setFileId(largeProfileImageUniqueIDString);

                                // Reset before both uploads start so the counter in fileUploaded
                                // reaches 2 exactly once for this save.
                                mNumberOfFilesUploaded = 0;
                                mAwsMultipartUploader.startUpload(getApplicationContext(), mCaptureURI, mUploadMetadata,
                                        new AWSMultipartUploader.OnFileUploadListner() {
                                            @Override
                                            public void onFileUploaded(String url) {
                                                // Each callback stores its URL before counting, so
                                                // by the second completion updateProfile sends both
                                                // new URLs.
                                                mProfileImageURL = url;
                                                fileUploaded();
                                            }

                                            @Override
                                            public void onFileUploadError() {
                                                fileUploadError();
                                            }
                                        });

                                mAwsMultipartUploader.startUpload(getApplicationContext(), mBigImageCaptureURI, mBigImageUploadMetadata,
                                        new AWSMultipartUploader.OnFileUploadListner() {
                                            @Override
                                            public void onFileUploaded(String url) {
                                                mBigImageURL = url;
                                                fileUploaded();
                                            }

                                            @Override
                                            public void onFileUploadError() {
                                                fileUploadError();
                                            }
                                        });
                            }
                        } else {
                            mIsPhoneRegistered = true;
                            // Without a new picture, the API is called only when something
                            // changed; otherwise the screen just closes.
                            if (mIsPhRemoved || mIsProfileRemoved
                                    || checkNameChanged()) {
                                updateProfile();
                            } else {
                                hideProgress();
                                finish();
                            }
                        }
                    }
                }
            }
        } else if (action == R.id.action_done) {
            //  Save Profile
            hideSoftKeyboard();
            checkDataValidity();
            if (mIsDataValid) {
                showProgress();
                if (mIsImageUpload) {
                    // As in the home branch, a missing large image falls back to the cropped image
                    // and metadata.
                    if (mBigImageUploadMetadata == null) {
                        mBigImageCaptureURI = mCaptureURI;
                        mBigImageUploadMetadata = mUploadMetadata;
                    }
                    if (mCaptureURI != null && mBigImageCaptureURI != null) {

                        String uniqueIDString = CurrentUserInfo.currentUserInfo(this).uniqueProfileImagePrefixIDForCurrentUser();
                        String thumbnailProfileImageUniqueIDString = uniqueIDString.concat("_thumbnailImage");
                        String largeProfileImageUniqueIDString = uniqueIDString.concat("_largeImage");

                        if (mUploadMetadata != null)
                            mUploadMetadata.setFileId(thumbnailProfileImageUniqueIDString);

                        if (mBigImageUploadMetadata != null)
                            mBigImageUploadMetadata.setFileId(largeProfileImageUniqueIDString);

                        // Reset so the two upload callbacks below bring the count from 0 to 2.
                        mNumberOfFilesUploaded = 0;
                        mAwsMultipartUploader.startUpload(getApplicationContext(), mCaptureURI, mUploadMetadata,
                                new AWSMultipartUploader.OnFileUploadListner() {
                                    @Override
                                    public void onFileUploaded(String url) {
                                        mProfileImageURL = url;
                                        fileUploaded();
                                    }

                                    @Override
                                    public void onFileUploadError() {
                                        fileUploadError();
                                    }
                                });

                        mAwsMultipartUploader.startUpload(getApplicationContext(), mBigImageCaptureURI, mBigImageUploadMetadata,
                                new AWSMultipartUploader.OnFileUploadListner() {
                            @Override
                            public void onFileUploaded(String url) {
                                mBigImageURL = url;
                                fileUploaded();
                            }
                            @Override
                            public void onFileUploadError() {
                                fileUploadError();
                            }
                        });
                    }
                } else {
                    mIsPhoneRegistered = true;
                    // Calls the API only for a removal or a changed trimmed name; otherwise it
                    // hides progress and closes.
                    if (mIsPhRemoved || mIsProfileRemoved
                            || checkNameChanged()) {
                        updateProfile();
                    } else {
                        hideProgress();
                        finish();
                    }
                }
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Returns true when the name set by checkDataValidity() differs from the stored profile name.
     * mProfileName must not be null here.
     */
    private boolean checkNameChanged() {
        return !mProfileName.equals(CurrentUserInfo.currentUserProfileName(this));
    }

    private void setUnsavedChangesListener() {
        // Skips the dialog when the activity is already finishing, since a dialog cannot be shown
        // on a window that is going away.
        if (!((EditMyProfileActivity) context).isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    context);
            builder.setTitle(
                    getResources().getString(R.string.name_changed_dialog_title))
                    .setMessage(
                            getResources().getString(R.string.name_changed_dialog_msg))
                    .setCancelable(false);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            EditMyProfileActivity.this.finish();
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Trims the field text into mProfileName, which is the name updateProfile sends: "  Ana "
     * becomes "Ana", and spaces only become empty, making the data invalid with a sign-in specific
     * or general alert.
     */
    private void checkDataValidity() {
        if (mFirstNameEditText.getText() != null) {
            mProfileName = mFirstNameEditText.getText().toString().trim();
        }
        if (TextUtils.isEmpty(mProfileName)) {
            mIsDataValid = false;
            if (mIsSignIn) {
                AppUtility.showAlert(this, getString(R.string.empty_name_new_user_dialog_title), getString(R.string.empty_name_New_user_dialog_save_msg));
            } else {
                mIsDataValid = false;
                showNameEmptyDialog();
            }
        } else {
            mIsDataValid = true;
        }
    }

    private void showNameEmptyDialog() {
        AppUtility.showAlert(this, getString(R.string.empty_name_dialog_title), getString(R.string.empty_name_dialog_msg));

    }

    private void setupActivityView() {
        mFirstNameEditText = (EditText) findViewById(R.id.screen_your_profile_first_name);
        mProfileImageView = (TeamChatRoundedImageView) findViewById(R.id.profile_pic);
        mAddImageTextView = (TeamchatTextView) findViewById(R.id.add_image_text);
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; then a tap on the name field shows the cursor
        // and a tap on the picture area opens the upload options.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.screen_your_profile_first_name) {
            mFirstNameEditText.setCursorVisible(true);
        } else if (id == R.id.profile_background) {
            UploadProfileImageUtility.showUploadDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every result, cancelled ones included, before the result code is checked.
        BaseActivity.launchingOtherApplication();
        if (resultCode != RESULT_OK) {
            return;
        }
        // Request codes: 1 is the camera, 3 the gallery and 2 the crop. Camera and gallery both
        // lead to a crop, and the crop result reaches onMetaDataAvailable through the metadata
        // listener.
        switch (requestCode) {
            case 1: // camera
                launchedCamera = true;
                UploadProfileImageUtility.cropProfileImage(this);
                break;
            case 3: // gallery
                // The uncropped gallery file becomes the large image, with its own metadata, while
                // the crop below produces the thumbnail.
                mBigImageCaptureURI = Uri.parse("file://" + AppUtility.getRealPathFromURI(context, data.getData()));
                mBigImageUploadMetadata = AppUtility.getUploadMetadata(this, mBigImageCaptureURI);
                UploadProfileImageUtility.getImageFromGalleryIntent(data, this, null);
                UploadProfileImageUtility.cropProfileImage(this);
                break;

            case 2: // crop
                UploadProfileImageUtility.uploadCroppedImage(data, this, null, mGenerateUploadMetadataListener);
        }
    }

    /**
     * Called from the success callback of each of the two uploads. Only the second call marks the
     * new picture, resets the counter and sends the profile update.
     */
    public void fileUploaded() {
        mNumberOfFilesUploaded++;
        if (mNumberOfFilesUploaded == 2) {
            mNewProfilePictureUploaded = true;
            mNumberOfFilesUploaded = 0;
            updateProfile();
        }
    }

    /**
     * Sends the trimmed name, country code, phone number and both image URLs with the stored user
     * token. A URL may be the removal marker set by onProfileRemove.
     */
    private void updateProfile() {
        String gupshupToken = CurrentUserInfo.currentUserGupshupToken(this);
        UpdateProfileAPI updateProfileAPI = new UpdateProfileAPI(getApplicationContext(), gupshupToken,
                mProfileName, mCountryCode, mPhoneNumber, mProfileImageURL, mBigImageURL, new OnAPIResponseListener() {

            @Override
            public void onLoadingStart() {

            }

            @Override
            public void onSuccess(Object dataModel) {
                // Saves the phone number locally only after the server has accepted it.
                CurrentUserInfo.currentUserInfo(EditMyProfileActivity.this).setPhoneNumber(mPhoneNumber);
                CurrentUserInfo.currentUserInfo(EditMyProfileActivity.this).update();
                // Clears the pending upload so later checks do not see an unsaved picture.
                mIsImageUpload = false;
                hideProgress();
                // The picture-change analytics event is sent only when this update followed a new
                // upload, with the outcome as its status.
                if (mNewProfilePictureUploaded) {
                    sendProfilePictureChangeEvent(true);
                    mNewProfilePictureUploaded = false;
                }
                if (mIsSignIn) {
                    finishLogin();
                    mIsSignIn = false;
                } else {
                    setIntent();
                    finish();
                }
            }

            @Override
            public void onFailure(Object dataModel) {
                hideProgress();
                // Shows the text of the failure data as a toast, then closes the screen like the
                // error and cancel paths.
                DialogUtility.showToast(EditMyProfileActivity.this, dataModel.toString());
                if (mNewProfilePictureUploaded) {
                    sendProfilePictureChangeEvent(false);
                }
                finish();
            }

            @Override
            public void onError(Object dataModel) {
                hideProgress();
                if (mNewProfilePictureUploaded) {
                    sendProfilePictureChangeEvent(false);
                }
                finish();
            }

            @Override
            public void onCancel() {
                hideProgress();
                finish();
            }

            // Unlike the other failure paths this one does not finish, so the screen stays open
            // with the user's edits.
            @Override
            public void onConnectionFailure() {
                hideProgress();
                if (mNewProfilePictureUploaded) {
                    sendProfilePictureChangeEvent(false);
                }
            }
        });
        updateProfileAPI.start();
    }

    /**
     * Reports success to the pending login handler only when one is set, and clears it so it is
     * notified once. The activity finishes in either case.
     */
    private void finishLogin() {
        if (Teamchat.mTempLoginHandler != null) {
            TeamchatStateManager.updateCredentials(this);
            Teamchat.mTempLoginHandler.onLoginCompletion(true, "Success");
            Teamchat.mTempLoginHandler = null;
        }
        finish();
    }

    /**
     * Overloads the framework's setIntent with no argument. It saves the untrimmed field text as
     * the user's profile name and builds the result for the caller: PHONE_NUMBER carries the
     * boolean mPhoneUpdated, and PROFILE_IMAGE carries the cropped image URI as text only when one
     * was picked.
     */
    private void setIntent() {
        Intent intent = new Intent();
        if (mFirstNameEditText.getText().toString() != null) {
            CurrentUserInfo currentUserInfo = CurrentUserInfo.currentUserInfo(this);
            User user = currentUserInfo.getUser();
            if (user != null) {
                user.setProfileName(mFirstNameEditText.getText().toString());
                user.update();
            }
        }
        intent.putExtra(TeamChatConstants.ProfileConstants.PHONE_NUMBER, mPhoneUpdated);
        if (mCaptureURI != null)
            intent.putExtra(TeamChatConstants.ProfileConstants.PROFILE_IMAGE, mCaptureURI.toString());
        setResult(RESULT_OK, intent);
    }

    /**
     * Switches to the UI thread, as it shows a toast and hides progress. The counter is left as it
     * is, and the next save resets it.
     */
    public void fileUploadError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtility.showToastMessage(EditMyProfileActivity.this, getString(R.string.could_not_load_profile));
                hideProgress();
            }
        });
    }


    @Override
    public void onProfileRemove() {
        displayAddProfilePictureHint();
        mCaptureURI = null;
        mBigImageCaptureURI = null;
        mProfileImageURL = "USE_DEFAULT_IMAGE";
        mBigImageURL = "USE_DEFAULT_IMAGE";

        if (mTemporaryImageStorageFile != null)
            mTemporaryImageStorageFile.delete();
        mIsImageUpload = false;
        mIsProfileRemoved = true;
    }

    @Override
    public void onProfileRemoveCancel() {

    }

    @Override
    public void onMetaDataAvailable(Bitmap bitmapMap, Uri captureUri, UploadMetadata uploadMetadata) {
        mProfileImageView.setImageBitmap(bitmapMap);
        mAddImageTextView.setVisibility(View.INVISIBLE);
        mCaptureURI = captureUri;
        mUploadMetadata = uploadMetadata;
        mIsImageUpload = true;

        // After a camera capture there is no separate original, so the cropped image also serves
        // as the large image; after a gallery pick the large image set in onActivityResult is
        // kept.
        if (launchedCamera) {
            mBigImageCaptureURI = captureUri;
            mBigImageUploadMetadata = uploadMetadata;
        }
        launchedCamera = false;
    }

    /**
     * Builds the event properties from the current user's email and organization and reports the
     * add-phone click as a success. A JSONException only prints the stack trace, and the event is
     * not tracked.
     */
    private void sendAddPhoneClickEvent() {
        JSONObject propertiesData = new JSONObject();
        try {
            propertiesData.put("email", CurrentUserInfo.currentUserEmailAddress(this));
            propertiesData.put("Org", CurrentUserInfo.currentUserOrganization(context));
            propertiesData.put("Success status", "Success");
            AnalyticsTrackingHelper.TrackEvent(this, "Clicked Add phone #", propertiesData, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the picture change with a Success or Failure status and a HasPicture value taken
     * from mHasPicture. A JSONException skips tracking.
     */
    private void sendProfilePictureChangeEvent(boolean flag) {
        JSONObject propertiesData = new JSONObject();
        try {
            propertiesData.put("email", CurrentUserInfo.currentUserEmailAddress(this));
            propertiesData.put("Org", CurrentUserInfo.currentUserOrganization(context));
            propertiesData.put("Success status", (flag) ? "Success" : "Failure");
            propertiesData.put("HasPicture", (mHasPicture) ? "Yes" : "No");
            AnalyticsTrackingHelper.TrackEvent(this, "My Profile- Add/Change pic", propertiesData, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the placeholder image and its text; onMetaDataAvailable hides the text again once a
     * picture is chosen.
     */
    private void displayAddProfilePictureHint() {
        mProfileImageView.setImageDrawable(getResources().getDrawable(R.drawable.add_image));
        mAddImageTextView.setVisibility(View.VISIBLE);
    }
}
