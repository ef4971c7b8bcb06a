/*
 * Shows the signed-in user's own profile: name, email, phone with its verification state, and
 * photo. On create it first fills the screen from the locally cached user info, then asks the
 * server for the profile. A successful reply replaces the in-memory fields, writes them back to
 * CurrentUserInfo and the User record, and redraws the screen. Taps on the edit image, the Verify
 * button or the Add Phone button open other screens for a result, and onActivityResult reacts to
 * each request code, mostly by fetching the profile again. When the screen was opened from a chat
 * window, leaving through Home or Back hands the current image URL back to the caller.
 */
package com.zalrebex.teamchatsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalrebex.teamchatsdk.analytics.AnalyticsTrackingHelper;
import com.zalrebex.teamchatsdk.app.TeamchatImageLoader;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.User;
import com.zalrebex.teamchatsdk.entity.TeamchatUser;
import com.zalrebex.teamchatsdk.imagecrop.UploadProfileImageUtility;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.network.registration.ProfileInfoAPI;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.DialogUtility;

import org.json.JSONException;
import org.json.JSONObject;

import garvevia.TeamChatRoundedImageView;
import garvevia.TeamchatTextView;

/**
 * ViewMyProfileActivity class is the responsible for the user profile view controller events
 */

public class ViewMyProfileActivity extends PrivateBaseActivity {
    public static final String TAG = ViewMyProfileActivity.class.getSimpleName();
    /**
     * Request code for the edit-profile screen, also sent to it as the caller extra. The other
     * requests use the literal codes 12 (phone verification) and 13 (adding a phone), which
     * onActivityResult matches.
     */
    private static final int EDIT_MY_PROFILE = 1;
    private Intent mIntent;
    private TeamChatRoundedImageView mProfileImageView;
    /**
     * Holds the image URI returned by the edit screen; it is only written in onActivityResult.
     */
    private Uri mImageCaptureUri;
    /**
     * Last profile returned by the server. It stays null until the first successful fetch, and
     * setData reads it, so setData may only run after it is set.
     */
    private TeamchatUser mDataModel;
    private LinearLayout mPhoneStatusLayout;
    private String mCountryCode;
    private TeamchatTextView mPhoneStatusTextView;
    private Button mVerifyButton;
    private Button mAddPhoneButton;
    private TeamchatTextView mPhoneNumberTextView;
    private TeamchatTextView mEmailTextView;
    private RelativeLayout mPhoneVerifyLayout;
    private TeamchatTextView mNameTextView;
    private LinearLayout mPhoneAddLayout;
    private TeamchatTextView mVerifiedTextView;
    private ImageLoader mImageLoader;
    private ImageView mEditImageView;
    private ImageView mPhoneVerifiedImageView;

    /**
     * Working copies of the profile. They are first read from the cache, then replaced by the
     * server reply, and later taps and results read them.
     */
    private String mProfileName;
    private String mEmail;
    private String mPhoneNumber;
    private String mProfileImageUrl;
    private String mBigImageUrl;

    private boolean mIsPhoneVerified;
    /**
     * True only when the launching intent carried from_chatwindow set to true. It decides whether
     * Home and Back hand the image URL back as a result.
     */
    private boolean mIsFromChatWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.view_my_profile_layout);
        setTitle(getString(R.string.edit_profile_title));
        // Views must be bound before the cache fill touches them. The cached values appear at
        // once, while the server request started last refreshes them when it returns.
        setView();
        setDataFromCurrentDataCache();
        updateProfileFromServer();

        setHomeButtonEnable(false);

        //Allow the message list screen to show unread message count
        Intent intent = getIntent();
        // The count is applied only when the extra is present, so a missing extra leaves the
        // inherited default.
        if (intent != null && intent.hasExtra("unread_count")) {
            int unreadMessageCount = intent.getIntExtra("unread_count", 0);
            setUnreadMessageCount(unreadMessageCount);
        }

        // The Home button is enabled only when the extra is absent. If the extra is present, even
        // with the value false, the button stays disabled.
        if (intent != null && intent.hasExtra("from_chatwindow")) {
            mIsFromChatWindow = intent.getBooleanExtra("from_chatwindow", false);
            //allow message list only display if not coming from chatwindow
            setHomeButtonEnable(false);
        } else
            setHomeButtonEnable(true);
    }

    /**
     * Fills the screen from the cache alone, with no network. An empty name leaves the layout's
     * default text in place.
     */
    private void setDataFromCurrentDataCache() {
        getDataFromCache();
        if (!TextUtils.isEmpty(mProfileName))
            mNameTextView.setText(mProfileName);
        // The email row is shown only for a non-empty address that AppUtility does not treat as a
        // phone registration; otherwise the whole row is hidden.
        if (!TextUtils.isEmpty(mEmail) && !AppUtility.isRegisteredThroughPhone(mEmail)) {
            findViewById(R.id.email_layout).setVisibility(View.VISIBLE);
            mEmailTextView.setText(mEmail);
        } else
            findViewById(R.id.email_layout).setVisibility(View.GONE);
        setUpPhoneField();

        //Load Profile Image from its URL, or from Storage if there is no URL
        if (mProfileImageUrl != null) {
            // Each downloaded bitmap is also saved through UploadProfileImageUtility so that
            // loadProfileImageFromStorage can find it later. Saving runs even when the view has
            // gone.
            mImageLoader.loadImage(mProfileImageUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null && mProfileImageView != null)
                        mProfileImageView.setImageBitmap(loadedImage);
                    UploadProfileImageUtility.saveImage(loadedImage, ViewMyProfileActivity.this, null);
                }
            });
        } else
            loadProfileImageFromStorage();
    }

    /**
     * Copies each profile value from CurrentUserInfo into the fields. Any of them can be null or
     * empty, which the callers check.
     */
    private void getDataFromCache() {
        mProfileName = CurrentUserInfo.currentUserProfileName(this);
        mProfileImageUrl = CurrentUserInfo.currentUserProfileImageUrl(this);
        mBigImageUrl = CurrentUserInfo.currentUserBigImageUrl(this);
        mPhoneNumber = CurrentUserInfo.currentUserPhoneNumber(this);
        mCountryCode = CurrentUserInfo.currentUserCountryCode(this);
        mEmail = CurrentUserInfo.currentUserEmailAddress(this);
        mIsPhoneVerified = CurrentUserInfo.currentUserIsPhoneVerified(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns the possibly updated image URL to the chat window before finishing;
                // without this the caller gets no result data.
                if (mIsFromChatWindow) {
                    Intent intent = new Intent();
                    intent.putExtra("imgUrl", mProfileImageUrl);
                    setResult(Constants.RESULT_CODE_EDIT_PROFILE_FROM_CHATWINDOW, intent);
                }
                finish();
                break;
        }
        // Every item is reported as handled, including ids other than Home, which do nothing.
        return true;
    }


    /**
     * Asks the user to confirm mPhoneNumber. OK opens PhoneVerificationActivity for request 12
     * with the phone number and country code, and a successful result there makes onActivityResult
     * fetch the profile again. Because the dialog is not cancelable, back presses and outside taps
     * don't dismiss it, only its buttons do.
     */
    private void setVerifyPhoneDialogListener() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.Verify_phone_title))
                .setMessage(getString(R.string.Verify_phone_msg, mPhoneNumber))
                .setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mIntent = new Intent(getApplicationContext(), PhoneVerificationActivity.class);
                mIntent.putExtra(TeamChatConstants.ProfileConstants.PHONE_NUMBER, mPhoneNumber);
                mIntent.putExtra(TeamChatConstants.ProfileConstants.COUNTRY_CODE, mCountryCode);
                startActivityForResult(mIntent, 12);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();

    }

    private void setView() {
        mPhoneVerifiedImageView = (ImageView) findViewById(R.id.phone_verify_image);
        mEmailTextView = (TeamchatTextView) findViewById(R.id.tvEmail);
        mPhoneNumberTextView = (TeamchatTextView) findViewById(R.id.tvPhone);
        mNameTextView = (TeamchatTextView) findViewById(R.id.tvName);
        mPhoneStatusTextView = (TeamchatTextView) findViewById(R.id.tvPhoneStatus);
        mVerifyButton = (Button) findViewById(R.id.buttonVerify);
        // This activity is the click listener for both buttons, and onClick tells them apart by
        // view id.
        mVerifyButton.setOnClickListener(this);
        mAddPhoneButton = (Button) findViewById(R.id.buttonAddPhone); //add phone
        mAddPhoneButton.setOnClickListener(this);
        mVerifiedTextView = (TeamchatTextView) findViewById(R.id.tvVerified);
        mVerifiedTextView.setVisibility(View.INVISIBLE);
        mPhoneStatusLayout = (LinearLayout) findViewById(R.id.llPhoneStatus);
        mPhoneAddLayout = (LinearLayout) findViewById(R.id.llPhoneAdd);
        mProfileImageView = (TeamChatRoundedImageView) findViewById(R.id.imageViewProfileImage);
        mPhoneVerifyLayout = (RelativeLayout) findViewById(R.id.verify_phone_layout);
        mImageLoader = TeamchatImageLoader.getImageLoader();
        mEditImageView = (ImageView) findViewById(R.id.edit_profile_info_image);
        SetOnTouchListnerForEditImage();
    }

    /**
     * Lets the edit image take clicks only where its bitmap is mostly opaque. For example, a touch
     * on a pixel with alpha 200 makes it clickable, while alpha 100 makes it not. Returning false
     * lets normal click handling still receive the event. The image's drawable must be a
     * BitmapDrawable, because it is cast directly.
     */
    private void SetOnTouchListnerForEditImage() {
        mEditImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Bitmap bmp = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
                int x = (int) event.getX();
                int y = (int) event.getY();
                // The bounds are strict: x or y equal to 0, or equal to the bitmap's width or
                // height, counts as outside and disables the click.
                if (x > 0 && y > 0 && x < bmp.getWidth() && y < bmp.getHeight())
                    if (Color.alpha(bmp.getPixel(x, y)) > 180) {
                        mEditImageView.setClickable(true);
                    } else
                        mEditImageView.setClickable(false);

                else
                    mEditImageView.setClickable(false);
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Same hand-back as the Home button, so both ways of leaving give the chat window the
        // image URL.
        if (mIsFromChatWindow) {
            Intent intent = new Intent();
            intent.putExtra("imgUrl", mProfileImageUrl);
            setResult(Constants.RESULT_CODE_EDIT_PROFILE_FROM_CHATWINDOW, intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // On each resume a stored image takes priority, so a photo saved while another screen was
        // open shows on return.
        super.onResume();
        //Load Profile Image if already there in Storage
        loadProfileImageFromStorage();
    }

    /**
     * Shows progress and fetches the profile for the current user id. Failure, error, cancel and
     * connection-failure callbacks all hide the progress, and only failure shows a toast. A
     * TeamchatUser reply hides it later, in setData.
     */
    private void updateProfileFromServer() {
        showProgress();
        long userId = CurrentUserInfo.currentUserID(this);
        ProfileInfoAPI profileInfo = new ProfileInfoAPI(context, userId, new OnAPIResponseListener() {
            @Override
            public void onLoadingStart() {

            }

            @Override
            public void onFailure(Object response) {
                hideProgress();
                DialogUtility.showToast(ViewMyProfileActivity.this, getString(R.string.update_profile_failed_message));
            }

            @Override
            public void onError(Object response) {
                hideProgress();
            }

            @Override
            public void onSuccess(Object response) {
                if (response instanceof TeamchatUser)
                    setupmeUserDetials(response);
            }

            @Override
            public void onCancel() {
                hideProgress();
            }

            @Override
            public void onConnectionFailure() {
                hideProgress();
            }

        });
        // The request is only sent once start() is called.
        profileInfo.start();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int v_id = v.getId();
        if (v_id == R.id.edit_profile_info_image) {
            // Editing needs the network. When offline, an alert shows and nothing opens.
            if (!AppUtility.isNetworkAvailable(this)) {
                AppUtility.showAlert(this, getString(R.string.network_failed_title), getString(R.string.network_connectivity_error_msg));
                return;
            }
            try {
                Intent intent = new Intent(getApplicationContext(), EditMyProfileActivity.class);
                // Passes the current in-memory values, so the editor gets the server data if the
                // fetch has already finished, and the cached values otherwise.
                intent.putExtra(TeamChatConstants.ProfileConstants.CALLER, EDIT_MY_PROFILE);
                intent.putExtra(TeamChatConstants.ProfileConstants.PROFILE_NAME, mProfileName);
                intent.putExtra(TeamChatConstants.ProfileConstants.PROFILE_IMAGE, mProfileImageUrl);
                intent.putExtra(TeamChatConstants.ProfileConstants.PHONE_NUMBER, mPhoneNumber);
                intent.putExtra(TeamChatConstants.ProfileConstants.COUNTRY_CODE, mCountryCode);
                startActivityForResult(intent, EDIT_MY_PROFILE);
            } catch (Exception ex) {
                DebugUtility.printStackTrace(ex);
            }
        } else if (v_id == R.id.buttonVerify) {
            sendVerifyClickEvent();
            setVerifyPhoneDialogListener();
        } else if (v_id == R.id.buttonAddPhone) {
            // Request 13: its result supplies a new phone number and country code, and then asks
            // the user to verify them straight away.
            startActivityForResult(new Intent(this, RegisterPhoneActivity.class), 13);
        }
    }

    /**
     * Treats the server user as the new source of truth. It copies every field, writes them to the
     * cache, then redraws email, phone, name and image.
     */
    private void setupmeUserDetials(Object response) {

        mDataModel = (TeamchatUser) response;
        mProfileName = mDataModel.getName();
        mEmail = mDataModel.getEmail();
        mPhoneNumber = mDataModel.getPhone();
        mCountryCode = mDataModel.getCountryCode();
        mProfileImageUrl = mDataModel.getImageUrl();
        mBigImageUrl = mDataModel.getBigImageUrl();
        mIsPhoneVerified = mDataModel.isPhoneVerified();
        // The cache is written before the views, so a later cache-based fill shows the same values
        // as the server reply.
        setCurrentUserDataCache();
        if (!TextUtils.isEmpty(mEmail) && !AppUtility.isRegisteredThroughPhone(mEmail)) {
            findViewById(R.id.email_layout).setVisibility(View.VISIBLE);
            mEmailTextView.setText(mEmail);
        } else
            findViewById(R.id.email_layout).setVisibility(View.GONE);
        setUpPhoneField();
        setData();
    }

    /**
     * A non-null number shows the verify row. A non-empty one is written as country code, a dash
     * and number, for example 44 and 12345 give 44-12345, and the plus sign is shown. An empty
     * string keeps the row visible but leaves its text unchanged. A null number hides the row and
     * sets the not-added text.
     */
    private void setPhoneNumber() {
        if (mPhoneNumber != null) {
            mPhoneVerifyLayout.setVisibility(View.VISIBLE);
            if (checkIfAvailable(mPhoneNumber) != "Not Available") {
                mPhoneNumberTextView.setText(mCountryCode + "-" + checkIfAvailable(mPhoneNumber));
                mPhoneVerifyLayout.setClickable(true);
                findViewById(R.id.plus).setVisibility(View.VISIBLE);
            }
        } else {
            mPhoneVerifyLayout.setVisibility(View.GONE);
            mPhoneNumberTextView.setText(R.string.phone_not_added);
            mPhoneVerifyLayout.setClickable(false);
        }
    }

    private void setCurrentUserDataCache() {
        // Phone fields go to CurrentUserInfo, while name and image URLs go to the User record for
        // the current id. Each object's update() is called after its setters.
        CurrentUserInfo currentUserInfo = CurrentUserInfo.currentUserInfo(this);
        currentUserInfo.setPhoneNumber(mPhoneNumber);
        currentUserInfo.setCountryCode(mCountryCode);
        currentUserInfo.setIsPhoneVerified(mIsPhoneVerified);
        currentUserInfo.update();

        User user = User.userWithIntID(CurrentUserInfo.currentUserID(this), this);
        user.setProfileName(mProfileName);
        user.setImageUrl(mProfileImageUrl);
        user.setBigImageUrl(mBigImageUrl);
        user.update();
    }

    /**
     * Requires mDataModel to be set. For phone-registered accounts that have a phone, the number
     * line is written again here. With no image URL the default picture is shown. Either way,
     * progress is hidden right after the load is requested, not when the download ends.
     */
    private void setData() {

        if (AppUtility.isRegisteredThroughPhone(mEmail) && !TextUtils.isEmpty(mPhoneNumber)) {
            mPhoneNumberTextView.setText(mCountryCode + "-" + mPhoneNumber);
            findViewById(R.id.plus).setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(mDataModel.getName())) {
            mProfileName = mDataModel.getName();
            mNameTextView.setText(mDataModel.getName());
        }
        if (!TextUtils.isEmpty(mDataModel.getImageUrl())) {
            mImageLoader.loadImage(mDataModel.getImageUrl(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null && mProfileImageView != null)
                        mProfileImageView.setImageBitmap(loadedImage);
                    UploadProfileImageUtility.saveImage(loadedImage, ViewMyProfileActivity.this, null);
                }
            });
            hideProgress();
        } else {
            mProfileImageView.setImageResource(R.drawable.profile_default);
            hideProgress();
        }
    }

    /**
     * Single entry point for the phone row, called by both the cache fill and the server reply.
     */
    private void setUpPhoneField() {
        setPhoneNumber();
    }

    /**
     * @param text
     * @return the text if it is not empty, otherwise "Not Available".
     */
    public static String checkIfAvailable(String text) {
        if (text != null && text.length() > 0) {
            return text;
        } else {
            return "Not Available";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled screen leaves the profile as it is.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case EDIT_MY_PROFILE:
                    // When offline, the result is dropped after an alert: the edited image is not
                    // shown and no fetch happens.
                    if (!AppUtility.isNetworkAvailable(context)) {
                        AppUtility.showAlert(this, getString(R.string.network_failed_title), getString(R.string.network_connectivity_error_msg));
                        return;
                    }
                    // The returned image extra is parsed as a URI and shown at once. Without it,
                    // the default picture is shown until the refetch completes.
                    if (data.hasExtra(TeamChatConstants.ProfileConstants.PROFILE_IMAGE)) {
                        mImageCaptureUri = Uri.parse(data.getStringExtra(TeamChatConstants.ProfileConstants.PROFILE_IMAGE));
                        mProfileImageView.setImageURI(mImageCaptureUri);
                    } else
                        mProfileImageView.setImageResource(R.drawable.profile_default);
                    mIsPhoneVerified = data.getBooleanExtra(TeamChatConstants.ProfileConstants.PHONE_NUMBER, false);
                    updateProfileFromServer();
                    break;

                case 12:
                    updateProfileFromServer();
                    break;

                case 13:
                    // The new phone number only replaces the in-memory values here. The cache is
                    // rewritten only by a later successful server fetch.
                    mPhoneNumber = data.getStringExtra(TeamChatConstants.ProfileConstants.PHONE_NUMBER);
                    mCountryCode = data.getStringExtra(TeamChatConstants.ProfileConstants.COUNTRY_CODE);
                    setVerifyPhoneDialogListener();
                    break;
            }
        }
    }

    /**
     * Prefers the copy saved by UploadProfileImageUtility. Otherwise it displays mProfileImageUrl
     * through the image loader, and it does nothing when neither exists.
     */
    private void loadProfileImageFromStorage() {
        Uri profileUri = UploadProfileImageUtility.loadImageFromStorage(this, null);
        if (profileUri != null) {
            mProfileImageView.setImageBitmap(UploadProfileImageUtility.getBitMapFromUri(profileUri));
        } else if (mImageLoader != null && !TextUtils.isEmpty(mProfileImageUrl))
            mImageLoader.displayImage(mProfileImageUrl, mProfileImageView);
    }


    /**
     * Sends an analytics event with the user's email and organization. If building the JSON
     * throws, the stack trace is printed and the event is not sent.
     */
    private void sendVerifyClickEvent() {
        JSONObject properties = new JSONObject();
        try {
            properties.put("email", CurrentUserInfo.currentUserEmailAddress(this));
            properties.put("Org", CurrentUserInfo.currentUserOrganization(context));
            AnalyticsTrackingHelper.TrackEvent(this, "Clicked Verify Phone #", properties, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Has the public, single-View signature Android needs for a layout onClick attribute. It opens
     * the viewer with both the small and the big image URLs.
     */
    public void viewImage(View view) {
        AppUtility.launchImageViewer(this, mProfileImageUrl, mBigImageUrl);
    }
}
