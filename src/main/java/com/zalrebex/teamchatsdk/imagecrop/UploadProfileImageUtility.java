/*
 * Lets the profile, group and compose screens capture or pick an image, crop it, store it in an
 * app image folder and build upload metadata for it. captureImageInitialization builds a chooser
 * dialog, and its options start camera or gallery intents through setRequestCodeAndStartActivity
 * with request codes 1 (camera) and 3 (gallery), while the crop methods use code 2. The calling
 * activity handles each result and calls back into getImageFromGalleryIntent, cropProfileImage and
 * finally uploadCroppedImage, which hands bitmap, URI and metadata to a listener. All state is
 * static and shared: the current context, the target file mProfileFile, the pending intent, the
 * captured URI, the bitmap and the last metadata, so a flow started from one screen is overwritten
 * if another screen starts one before it ends. At almost every step the concrete activity class of
 * the stored context picks the file name used.
 */
package com.zalrebex.teamchatsdk.imagecrop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;

import com.zalrebex.teamchatsdk.ComposeScreenActivity;
import com.zalrebex.teamchatsdk.CreateGroupChatActivity;
import com.zalrebex.teamchatsdk.EditGroupInfoActivity;
import com.zalrebex.teamchatsdk.EditMyProfileActivity;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.ViewMyProfileActivity;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.entity.ImageSize;
import com.zalrebex.teamchatsdk.entity.UploadMetadata;
import com.zalrebex.teamchatsdk.listener.GenerateUploadMetadataListener;
import com.zalrebex.teamchatsdk.listener.RemoveProfileListener;
import com.zalrebex.teamchatsdk.network.aws.Common;
import com.zalrebex.teamchatsdk.utility.AppConstants;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class UploadProfileImageUtility {

    /**
     * Default folder under the external storage root; createFolderToStoreProfile replaces it with
     * the data directory path when mkdirs fails, and that replacement stays for the rest of the
     * process.
     */
    private static String mImageFolderPath = Environment.getExternalStorageDirectory()
            + "/Teamchat2/Teamchat_Images/";
    /**
     * Folder last resolved by createFolderToStoreProfile; createFileToStoreProfile calls exists()
     * on it, so the folder method has to run before the first file is named.
     */
    private static File mTeamchatImageFolder = null;
    /**
     * Current target file shared by capture, gallery copy and crop; cropProfileImage refuses to
     * crop while it is null, and both uploadCroppedImage and a failed gallery copy set it back to
     * null.
     */
    private static File mProfileFile = null;
    /**
     * Receives confirm or cancel from the remove dialog; captureImageInitialization overwrites it
     * only with a non-null listener, so an earlier screen's listener can remain.
     */
    private static RemoveProfileListener mRemoveProfileListener = null;
    private final static String IMAGE_TYPE = "image/*";
    /**
     * Intent waiting to be launched; every option and crop method replaces it just before
     * setRequestCodeAndStartActivity starts it.
     */
    private static Intent mProfilePhotoIntent;
    /**
     * URI reported to the listener and read by generateUploadMetadata; set from the saved file
     * path or from the path returned by the crop activity.
     */
    private static Uri mCaptureURI;
    /**
     * Held statically; most public methods reassign it from their own context argument and then
     * branch on its activity class.
     */
    private static Context mContext;
    private static AlertDialog mChooseImageDialog;
    /**
     * Output location the camera is asked to write to via EXTRA_OUTPUT.
     */
    private static Uri mImageCaptureURI;
    private static UploadMetadata mUploadMetadata;

    /**
     * Bitmap handed to the listener in uploadCroppedImage, filled by whichever crop result reader
     * ran.
     */
    private static Bitmap mImageBitmap;

    /**
     * To create a folder to store the profile image
     */
    public static File createFolderToStoreProfile() {
        mTeamchatImageFolder = new File(mImageFolderPath);
        if (!mTeamchatImageFolder.exists()) {
            boolean result = mTeamchatImageFolder.mkdirs();

            // exists() was checked first, so a false result here means creation itself failed, not
            // that the folder was already there.
            if (!result) {
                mImageFolderPath = Environment.getDataDirectory().getPath();
                mTeamchatImageFolder = new File(mImageFolderPath);

                if (!mTeamchatImageFolder.exists()) {
                    mTeamchatImageFolder.mkdirs();
                }
            }
        }
        return mTeamchatImageFolder;
    }

    public static File createFileToStoreProfile(String fileName) {
        // Only a path is recorded in mProfileFile; no file is created on disk. If the folder
        // vanished since it was resolved, it is recreated (possibly at the fallback path) first.
        if (mTeamchatImageFolder.exists()) {
            mProfileFile = new File(mTeamchatImageFolder.getPath(), fileName);
        } else {
            createFolderToStoreProfile();
            mProfileFile = new File(mTeamchatImageFolder.getPath(), fileName);
        }
        return mProfileFile != null ? mProfileFile : null;
    }

    public static String getGroupImagePath(){
        String groupImagePath = null;
        // Reuses whatever target is current, even one named by another flow; only when none is set
        // is a fresh name built, e.g. tempprofile12345.jpg for a clock value of 12345.
        if( mProfileFile != null){
            groupImagePath = mProfileFile.getPath();
        }else{
            createFolderToStoreProfile();
            createFileToStoreProfile("tempprofile" + String.valueOf((System.currentTimeMillis())) + ".jpg");
            groupImagePath = mProfileFile != null ? mProfileFile.getPath() : null;
        }
        return groupImagePath;
    }

    /**
     * To get the created profile image file
     */
    public static File getProfileImageFile() {
        File groupImageFile;
        // Returns the current target when one is set, otherwise names profile.jpg in the image
        // folder, so after a group flow sets mProfileFile this returns that group file until
        // uploadCroppedImage clears it.
        if (mProfileFile != null) {
            groupImageFile = mProfileFile;
        } else {
            createFolderToStoreProfile();
            groupImageFile = createFileToStoreProfile("profile.jpg");
        }
        return groupImageFile;
    }

    /**
     * To get the created profile image file path
     */
    public static String getProfileImagePath() {
        return getProfileImageFile().getPath();
    }

    /**
     * To get the created group image file for attached media
     */
    public static File getGroupAttachImageFile(ChatRoom selectedGroupRoom) {
        File groupAttachImageFile = null;
        if (selectedGroupRoom != null) {
            // The bare relative name is tested first; when it is not found, a name inside the
            // image folder is built and recorded as mProfileFile. A null room gives null.
            groupAttachImageFile = new File("attach_" + selectedGroupRoom.getRoomId() + Common.getNewFileId() + ".jpg");
            if (!groupAttachImageFile.exists()) {
                createFolderToStoreProfile();
                groupAttachImageFile = createFileToStoreProfile("attach_" + selectedGroupRoom.getRoomId() + Common.getNewFileId() + ".jpg");
            }
        }
        return groupAttachImageFile;
    }


    /**
     * To get the created group image file for profile
     */
    public static File getGroupProfileImageFile(ChatRoom selectedGroupRoom) {
        File groupProfileImageFile = null;
        if (selectedGroupRoom != null) {
            // Same pattern with a fixed name, e.g. room id 42 gives profile_42.jpg inside the
            // image folder, which then becomes mProfileFile.
            groupProfileImageFile = new File("profile_" + selectedGroupRoom.getRoomId() + ".jpg");
            if (!groupProfileImageFile.exists()) {
                createFolderToStoreProfile();
                groupProfileImageFile = createFileToStoreProfile("profile_" + selectedGroupRoom.getRoomId() + ".jpg");
            }
        }
        return groupProfileImageFile;
    }

    /**
     * To get the created group image file path for profile photo
     */
    public static String getGroupProfileImagePath(ChatRoom selectedGroupRoom) {
        // Needs a non-null room, because the file lookup returns null for a null room.
        return getGroupProfileImageFile(selectedGroupRoom).getPath();
    }

    /**
     * To build the dialog with options
     */
    public static void captureImageInitialization(final String upLoadProfileImage, final Context context, RemoveProfileListener removeProfileListener, final ChatRoom selectedGroupRoom) {
        if (removeProfileListener != null) {
            mRemoveProfileListener = removeProfileListener;
        }

        mContext = context;

        String[] uploadProfileImage = null;

        // The remove option is offered only when the current image URL passes isValidTinyURL,
        // giving three items; otherwise the list has the two capture options.
        if (upLoadProfileImage != null) {

            if (isValidTinyURL(upLoadProfileImage)) {
                uploadProfileImage = new String[]{context.getString(R.string.take_from_camera),
                        context.getString(R.string.select_from_gallery), context.getString(R.string.remove_profile_image)};
            } else {
                uploadProfileImage = new String[]{context.getString(R.string.take_from_camera),
                        context.getString(R.string.select_from_gallery)};
            }
        } else {
            uploadProfileImage = new String[]{context.getString(R.string.take_from_camera),
                    context.getString(R.string.select_from_gallery)};
        }

        // Item positions drive onClick: 0 starts the camera, 1 the gallery, any other index the
        // remove dialog, so the array order must stay in step with those checks.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, uploadProfileImage);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.select_image));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    initialiseCameraIntent(selectedGroupRoom);
                    // The calling activity's onActivityResult has to recognise these codes: 1 for
                    // a camera capture, 3 for a gallery pick, 2 for a crop.
                    setRequestCodeAndStartActivity(1);
                } else if (item == 1) {
                    mProfilePhotoIntent = new Intent(Intent.ACTION_PICK);
                    mProfilePhotoIntent.setType(IMAGE_TYPE);
                    setRequestCodeAndStartActivity(3);
                } else {
                    showRemoveProfileDialog(context);
                }

            }
        });
        // The dialog is only built here; showUploadDialog displays it later, so this method has to
        // run first.
        mChooseImageDialog = builder.create();

    }

    /**
     * To initialize the camera intent
     */
    private static void initialiseCameraIntent(ChatRoom selectedGroupRoom) {
        mProfilePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera output file depends on the screen; for a context outside these four classes
        // mImageCaptureURI keeps its previous value.
        if (mContext instanceof EditMyProfileActivity) {
            mImageCaptureURI = Uri.fromFile(getProfileImageFile());
            if (checkForFrontCameraAvailability()) {
                // Asks camera apps to open the front camera (value 1) on the own-profile screen
                // only; camera apps are free to ignore this extra.
                mProfilePhotoIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            }
        } else if (mContext instanceof CreateGroupChatActivity) {
            // getGroupImagePath may return the path of a target already set by an earlier step
            // rather than a new temp file.
            mImageCaptureURI = Uri.fromFile(new File(getGroupImagePath()));
        } else if (mContext instanceof EditGroupInfoActivity) {
            mImageCaptureURI = Uri.fromFile(getGroupProfileImageFile(selectedGroupRoom));
        } else if (mContext instanceof ComposeScreenActivity) {
            mImageCaptureURI = Uri.fromFile(getGroupAttachImageFile(selectedGroupRoom));
        }
        mProfilePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureURI);
        // Asks the camera to return a bitmap in the result in addition to writing the output file.
        mProfilePhotoIntent.putExtra("return-data", true);
    }

    /**
     * To set the request code based on selected option and call the respective
     * intent
     */
    private static void setRequestCodeAndStartActivity(int intentCode) {
        try {
            // Only these four activity classes can launch an intent; for any other context nothing
            // starts and no message is shown.
            if (mContext instanceof EditMyProfileActivity) {
                ((EditMyProfileActivity) mContext).startActivityForResult(mProfilePhotoIntent, intentCode);
            } else if (mContext instanceof EditGroupInfoActivity) {
                ((EditGroupInfoActivity) mContext).startActivityForResult(mProfilePhotoIntent, intentCode);
            } else if (mContext instanceof CreateGroupChatActivity) {
                ((CreateGroupChatActivity) mContext).startActivityForResult(mProfilePhotoIntent, intentCode);
            } else if (mContext instanceof ComposeScreenActivity && mProfilePhotoIntent != null) {
                ((ComposeScreenActivity) mContext).startActivityForResult(mProfilePhotoIntent, intentCode);
            }
        } catch (Exception e) {
            // Failures such as no installed app handling the intent are logged and reported with
            // an activity_not_found toast instead of propagating.
            DebugUtility.printStackTrace(e);
            AppUtility.showToastMessage(mContext, mContext.getString(R.string.activity_not_found));
        }
    }

    /**
     * To check front camera is available
     */
    private static boolean checkForFrontCameraAvailability() {
        // True when the device declares a front-facing camera feature.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    /**
     * Shows the Profile upload Dialog
     */
    public static void showUploadDialog() {
        // Casts the stored context to Activity and relies on captureImageInitialization having
        // built the dialog; a finishing activity can no longer host a new dialog window, so the
        // show is skipped then.
        if (!((Activity) mContext).isFinishing()) {
            mChooseImageDialog.show();
        }
    }

    /**
     * To show the alert dialog to remove profile image.
     */
    protected static void showRemoveProfileDialog(final Context context) {
        mContext = context;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                context);

        // set title
        alertDialogBuilder.setTitle(context.getResources().getString(
                R.string.confirm));

        // Not cancelable, so only the two buttons close it and the listener always gets exactly
        // one of onProfileRemove or onProfileRemoveCancel.
        alertDialogBuilder
                .setMessage(context.getResources().getString(
                        R.string.remove_profile_msg)).setCancelable(false);

        alertDialogBuilder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Uses the static listener last stored by captureImageInitialization, not
                        // one tied to the context argument.
                        mRemoveProfileListener.onProfileRemove();
                        dialog.cancel();
                    }
                });

        alertDialogBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        mRemoveProfileListener.onProfileRemoveCancel();
                        dialog.cancel();
                    }
                });

        // create and show alert dialog
        alertDialogBuilder.show();

    }

    /**
     * Validates the given URL.
     */

    public static boolean isValidTinyURL(String url) {
        boolean vaildUrl = true;
        // A null URL or one containing either placeholder path is rejected, e.g. a URL containing
        // /profiles/dummy/profile; any other string counts as valid.
        if (url == null || url.contains("/profiles/dummy/profile") || url.contains("/images/pattern")) {
            vaildUrl = false;
        }
        return vaildUrl;
    }

    /**
     * To crop the profile image.
     */
    public static void cropProfileImage(Context mContext) {
        // The parameter shadows the static field, so the field is set by its qualified name.
        UploadProfileImageUtility.mContext = mContext;
        if (mProfileFile != null) {
            // API 18 and below use the system crop action; newer versions use the bundled
            // CropImage activity. Both read the image from mProfileFile and use request code 2.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                defaultCameraCrop(mContext);
            } else {
                startCropImage(mContext);
            }
        } else {
            AppUtility.showToastMessage(mContext, UploadProfileImageUtility.mContext.
                    getString(R.string.could_not_load_profile));
        }
    }

    /**
     * To Crop the profile image using default crop utility
     */
    private static void defaultCameraCrop(Context mContext) {
        UploadProfileImageUtility.mContext = mContext;
        // The system crop action is asked for a square 1:1 crop scaled to 256 by 256 and returned
        // as a bitmap under the "data" extra, which getImageFromDefaultCropIntent reads.
        mProfilePhotoIntent = new Intent("com.android.camera.action.CROP");
        mProfilePhotoIntent.putExtra("crop", "true");
        mProfilePhotoIntent.putExtra("aspectX", 1);
        mProfilePhotoIntent.putExtra("aspectY", 1);
        mProfilePhotoIntent.putExtra("outputX", 256);
        mProfilePhotoIntent.putExtra("outputY", 256);
        mProfilePhotoIntent.putExtra("return-data", true);
        mProfilePhotoIntent.setDataAndType(Uri.fromFile(mProfileFile), IMAGE_TYPE);
        setRequestCodeAndStartActivity(2);
    }

    private static void startCropImage(Context mContext) {
        UploadProfileImageUtility.mContext = mContext;
        // CropImage gets the source path under "image-path" and a square 2:2 aspect; its result is
        // read back by getImageFromCustomCropIntent from the same key.
        mProfilePhotoIntent = new Intent(mContext, CropImage.class);
        mProfilePhotoIntent.putExtra("scale", true);
        mProfilePhotoIntent.putExtra("aspectX", 2);
        mProfilePhotoIntent.putExtra("aspectY", 2);
        mProfilePhotoIntent.putExtra("image-path", mProfileFile.getPath());
        setRequestCodeAndStartActivity(2);
    }

    /**
     * To get image from Intent and store it in the image folder
     */
    public static void getImageFromDefaultCropIntent(Intent data, Context context, ChatRoom selectedGroupRoom) {
        UploadProfileImageUtility.mContext = context;
        // With no extras nothing is updated and the previous bitmap and URI remain; otherwise the
        // bitmap is written by saveImage and the returned path becomes mCaptureURI.
        Bundle extras = data.getExtras();
        if (extras != null) {
            mImageBitmap = extras.getParcelable("data");
            String storeImage = saveImage(mImageBitmap, context, selectedGroupRoom);
            mCaptureURI = Uri.parse(storeImage);
        }
    }

    public static void getImageFromGalleryIntent(Intent data, Context context, ChatRoom selectedGroupRoom) {
        String imagePath = null;
        UploadProfileImageUtility.mContext = context;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            // The picked content is streamed into the screen's target file, replacing any older
            // file of that name; cropProfileImage then crops this file.
            inputStream = mContext.getContentResolver().openInputStream(data.getData());
            if (UploadProfileImageUtility.mContext instanceof EditMyProfileActivity) {
                imagePath = getProfileImagePath();
            } else if (UploadProfileImageUtility.mContext instanceof EditGroupInfoActivity) {
                imagePath = getGroupProfileImagePath(selectedGroupRoom);
            } else if (context instanceof ComposeScreenActivity) {
                imagePath = getGroupAttachImageFile(selectedGroupRoom).getPath();
            } else if(UploadProfileImageUtility.mContext instanceof CreateGroupChatActivity){
                imagePath = getGroupImagePath();
            }
            // If the screen matches none of the branches, imagePath stays null and the failure is
            // logged by the catch below, which clears mProfileFile so cropProfileImage shows
            // could_not_load_profile.
            File imageFile = new File(imagePath);
            if(imageFile.exists()){
                imageFile.delete();
            }
            fileOutputStream = new FileOutputStream(imageFile);
            copyStream(inputStream, fileOutputStream);

        } catch (Exception e) {
            DebugUtility.printStackTrace(e);
            mProfileFile = null;
        } finally {
            // Both streams are closed whether or not the copy succeeded, output first.
            closeQuietly(fileOutputStream);
            closeQuietly(inputStream);
        }
    }

    /**
     * To get the cropped image path and bitmap from Intent
     */
    private static void getImageFromCustomCropIntent(Intent data) {
        if (data != null) {
            // The returned path becomes both the camera URI and the URI reported to the listener.
            String imagepath = data.getStringExtra("image-path");
            mImageCaptureURI = Uri.parse(imagepath);
            mCaptureURI = mImageCaptureURI;
            if (imagepath != null) {
                // The bitmap is decoded from getProfileImagePath, which returns mProfileFile while
                // it is still set.
                mImageBitmap = BitmapFactory.decodeFile(getProfileImagePath());
            }
        }
    }

    /**
     * To Store image from bitmap to Folder.
     */
    public static String saveImage(Bitmap bmp, Context context, ChatRoom selectedGroupRoom) {
        FileOutputStream out = null;
        File filename;
        mContext = context;
        // The folder is resolved first because createFileToStoreProfile reads it.
        createFolderToStoreProfile();

        // Each branch records its name in mProfileFile first; in the profile and final branches
        // the getter then returns that same file because mProfileFile is now set. The own-profile
        // branch also stores a "downloaded" flag as true.
        if (context instanceof EditMyProfileActivity || context instanceof ViewMyProfileActivity) {
            createFileToStoreProfile("profile.jpg");
            AppConstants.saveAppConstant(context, "downloaded", true);
            filename = getProfileImageFile();
        } else if (context instanceof EditGroupInfoActivity) {
            createFileToStoreProfile("profile_" + selectedGroupRoom.getRoomId() + ".jpg");
            filename = getGroupProfileImageFile(selectedGroupRoom);
        } else if (context instanceof ComposeScreenActivity) {
            createFileToStoreProfile("attach_" + selectedGroupRoom.getRoomId() + Common.getNewFileId() + ".jpg");
            filename = getGroupAttachImageFile(selectedGroupRoom);
        } else {
            createFileToStoreProfile(context.getString(R.string.temp_filename)
                    + String.valueOf((System.currentTimeMillis())) + context.getString(R.string.jpg_extention));
            filename = new File(getGroupImagePath());
        }

        try {
            // Quality 100 is ignored for lossless PNG. Returns the written path on success; any
            // failure, such as a null bitmap, is logged and falls through to the empty-string
            // return.
            out = new FileOutputStream(filename);
            //bmp is the bitmap object
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            return filename.getPath();
        } catch (Exception e) {
            DebugUtility.printStackTrace(e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                DebugUtility.printStackTrace(e);
            }
        }

        // An empty path signals that the bitmap could not be written.
        return "";
    }

    /**
     * To get the cropped image, generate its upload metadata and pass it to the listener.
     */
    public static void uploadCroppedImage(Intent resultIntent, Context context,
                                          ChatRoom selectedGroupRoom, GenerateUploadMetadataListener loadBitMapListener) {
        UploadProfileImageUtility.mContext = context;
        // Uses the same API split as cropProfileImage so the result is read in the form the crop
        // step produced; this must set mCaptureURI before metadata is built from it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getImageFromDefaultCropIntent(resultIntent, context, selectedGroupRoom);
        } else {
            getImageFromCustomCropIntent(resultIntent);
        }
        generateUploadMetadata(context);
        loadBitMapListener.onMetaDataAvailable(mImageBitmap, mCaptureURI, mUploadMetadata);
        // Cleared after the listener returns so the next flow names a new target instead of
        // reusing this one.
        UploadProfileImageUtility.mProfileFile = null;
    }

    /**
     * To Generate Upload image MetaData
     */
    public static void generateUploadMetadata(Context context) {
        UploadProfileImageUtility.mContext = context;
        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String mimeString = null;
        if (mime != null) {
            // The resolver's MIME type for the URI is turned into an extension, e.g. image/jpeg
            // gives jpg.
            mimeString = mime.getExtensionFromMimeType(contentResolver.getType(mCaptureURI));
        }

        String[] projection = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        // The query can return null for a plain path URI; the else branch below then builds the
        // name and size itself.
        Cursor returnCursor = contentResolver.query(mCaptureURI, projection, null, null, null);
        // New id used as the file id and as the suffix of the fallback names.
        String fileName = Common.getNewFileId();

        mUploadMetadata = new UploadMetadata();
        mUploadMetadata.setFileId(fileName);
        mUploadMetadata.setFileMime(mimeString);
        mUploadMetadata.setThumbBase64(Common.getThumbBase64(mCaptureURI.getPath()));

        Common.refreshGallery(context, mCaptureURI);

        try {
            if (returnCursor != null) {
                // With a cursor, name and size come from its first row; on the compose screen a
                // reported size of 0 is replaced by the file length on disk.
                returnCursor.moveToFirst();
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);

                mUploadMetadata.setFileName(returnCursor.getString(nameIndex));
                mUploadMetadata.setFileSize(returnCursor.getLong(sizeIndex));

                if (context instanceof ComposeScreenActivity &&
                        mUploadMetadata.getFileSize() == 0) {
                    mUploadMetadata.setFileSize(
                            getFileSizeFromUri(mCaptureURI));
                }

            } else {
                // Without a cursor the name is built per screen: own profile gives profile name,
                // underscore, phone number; compose gives attach_media plus the id; others use a
                // resource prefix plus the id.
                if (UploadProfileImageUtility.mContext instanceof EditMyProfileActivity) {
                    mUploadMetadata.setFileName(CurrentUserInfo.currentUserProfileName(mContext)
                            + "_"
                            + CurrentUserInfo.currentUserPhoneNumber(mContext));
                } else if (context instanceof ComposeScreenActivity) {
                    mUploadMetadata.setFileName("attach_media" + fileName);
                } else {
                    mUploadMetadata.setFileName(UploadProfileImageUtility.mContext.getString(R.string.create_group_image)
                            + fileName);
                }
                if (context instanceof ComposeScreenActivity) {
                    // For attachments the MIME type comes from the URI's extension, e.g. a path
                    // ending in .jpg gives image/jpeg, and a blank type becomes image/jpeg; other
                    // screens get size 0 and mime "jpeg".
                    String extension = MimeTypeMap.getFileExtensionFromUrl(mCaptureURI.toString());
                    if (extension != null) {
                        String mimeType = MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(extension);
                        mUploadMetadata.setFileMime(mimeType);
                        if (mimeType != null && mimeType.trim().length() == 0) {
                            mUploadMetadata.setFileMime("image/jpeg");
                        }
                        if (mUploadMetadata.getFileSize() == 0) {
                            mUploadMetadata.setFileSize(
                                    getFileSizeFromUri(mCaptureURI));
                        }
                    }
                } else {
                    mUploadMetadata.setFileSize(0);
                    mUploadMetadata.setFileMime("jpeg");
                }
            }
            // Image dimensions are recorded last, so an exception in any earlier step skips them;
            // the cursor is closed in finally either way.
            ImageSize imageSize = Common.getImageSize(mCaptureURI);
            mUploadMetadata.setImageSize(imageSize);
        } catch (Exception e) {
            DebugUtility.printStackTrace(e);
        } finally {
            if (returnCursor != null) {
                try {
                    returnCursor.close();
                } catch (Exception e) {
                    DebugUtility.printStackTrace(e);
                }
            }
        }

    }

    /**
     * To get the file size from Uri
     */
    public static long getFileSizeFromUri(Uri uri) {
        long length = 0;
        File f = null;

        URI javaUri = null;
        try {
            // Converting to java.net.URI yields a decoded path; for a bare path like /sdcard/a.jpg
            // it is that path. A missing file gives length 0, and a malformed URI is caught and
            // also gives 0.
            javaUri = new URI(uri.toString());
            f = new File(javaUri.getPath());
            length = f.length();

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return length;
    }

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        // Copies 1 KB chunks until read returns -1; neither stream is closed here, so the caller
        // owns both.
        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Null-tolerant close that logs an IOException instead of throwing, so a close failure cannot
     * mask the result of the work before it.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                DebugUtility.printStackTrace(e);
            }
        }
    }

    /**
     * To load image from storage folder
     */
    public static Uri loadImageFromStorage(Context context, ChatRoom selectedGroupRoom) {
        String path;
        Uri groupImageUri = null;
        UploadProfileImageUtility.mContext = context;

        // Own-profile screens look up profile.jpg directly in the folder without touching
        // mProfileFile; compose and group screens go through the lookups that record mProfileFile.
        if (UploadProfileImageUtility.mContext instanceof EditMyProfileActivity || mContext instanceof ViewMyProfileActivity) {
            path = new File(createFolderToStoreProfile(), "profile.jpg").getPath();
        } else if (context instanceof ComposeScreenActivity) {
            path = getGroupAttachImageFile(selectedGroupRoom).getPath();
        } else {
            path = getGroupProfileImagePath(selectedGroupRoom);
        }
        File f = new File(path);
        // Returns a URI only when the file exists, otherwise null.
        if (f.exists()) {
            groupImageUri = Uri.parse(path);
        }
        return groupImageUri;
    }

    /**
     * To load bitmap from Uri
     */
    public static Bitmap getBitMapFromUri(Uri profileUri) {
        // The URI's path is read as a local file path; a missing file is logged and gives null,
        // and decodeStream also returns null for data it cannot decode.
        File f = new File(profileUri.getPath());
        Bitmap bitmap = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (FileNotFoundException e) {
            DebugUtility.printStackTrace(e);
        } finally {
            closeQuietly(inputStream);
        }
        return bitmap;
    }
}
