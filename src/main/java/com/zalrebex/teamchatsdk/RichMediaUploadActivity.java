/*
 * Lets the user pick a gallery image, take a camera photo, choose a document through FileDialog,
 * or pick a contact, and posts the result into a chat room. onCreate reads "menu_option" and
 * launches the matching picker through handleSelection. onActivityResult then routes each result
 * by request code. Images are compressed into a file named after currentUploadId, measured by
 * getUploadMetadata and sent to PhotoCaptionActivity, and its result is posted by postRichMedia;
 * documents are posted directly. Contacts pass through ContactInfoActivity and SmartMsgFormManager
 * before postContact. mChatRoom is first looked up synchronously and later replaced by the
 * DatabaseAssistant response in onResponse, and the activity finishes after posting, cancelling or
 * failing.
 */
package com.zalrebex.teamchatsdk;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.DatabaseAssistant;
import com.zalrebex.teamchatsdk.dao.MultiMediaHandler;
import com.zalrebex.teamchatsdk.dao.OnDBResponseListener;
import com.zalrebex.teamchatsdk.dao.SmartMsgFormManager;
import com.zalrebex.teamchatsdk.entity.ImageSize;
import com.zalrebex.teamchatsdk.entity.UploadMetadata;
import com.zalrebex.teamchatsdk.filepicker.FileDialog;
import com.zalrebex.teamchatsdk.network.aws.Common;
import com.zalrebex.teamchatsdk.network.aws.UploaderBase;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.IntentUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class RichMediaUploadActivity extends PrivateBaseActivity implements OnDBResponseListener {
	private static String TAG = RichMediaUploadActivity.class.getSimpleName();
	private Uri mUploadUri;
	private String mUploadFilePath;

	/**
	 * Static, so it is shared by all instances; it names the camera output file and the compressed
	 * image, and it is saved in onSaveInstanceState so that a recreated activity looks for the
	 * same photo file.
	 */
	private static String currentUploadId = null;

	private ProgressDialog mProgressDialog;
	private UploaderBase uploader;

	private String mRoomId;
	private ChatRoom mChatRoom;

	String tinyUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addLayout(R.layout.echat_screen_richmedia);
		setHomeButtonEnable(false);
		setTitle(getString(R.string.share_file));
		Bundle bundle = getIntent().getExtras();
		// A saved state takes priority over the intent extras, so a restored activity neither
		// regenerates the upload id nor relaunches the picker.
		if (savedInstanceState != null) {
			/* Restore the state of this activity. */
			mRoomId = savedInstanceState.getString("room_id");
			currentUploadId = savedInstanceState.getString("CURR_UPLOAD_ID");
			String fileURL = savedInstanceState.getString("CURR_FILE_URL");
			if (fileURL != null) {
				mUploadUri = Uri.parse(fileURL);
			}
		} else if (bundle != null) {
			int lMenuOption = bundle.getInt("menu_option");
			if(lMenuOption == R.id.action_share_contact){
				setTitle(getString(R.string.share_contact));
			}
			mRoomId = bundle.getString("room_id");
			// A new id is made before handleSelection because the camera branch builds its output
			// file name from it.
			currentUploadId = Common.getNewFileId();
			handleSelection(lMenuOption);
		}
		// The room is looked up here so that mChatRoom is set at once; loadRoom may later replace
		// it through onResponse.
		mChatRoom = ChatRoom.chatRoomWithID(this, mRoomId);
		if(!TextUtils.isEmpty(mRoomId)){
			loadRoom();
		}
	}
	private void loadRoom() {
		// The DatabaseAssistant reports back to this activity, and onResponse keeps the result
		// only if it is a ChatRoom.
		DatabaseAssistant dbAssistant = new DatabaseAssistant(this, 12, this);
		dbAssistant.setChatRoomId(mRoomId);
		dbAssistant.execute();
	}

	@Override
	protected void onDestroy() {
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing())
				mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the room id, upload id and chosen URI so a recreated activity can finish the
		// pending upload, for example after the camera app returns.
		outState.putString("room_id", mRoomId);
		outState.putString("CURR_UPLOAD_ID", currentUploadId);
		if (mUploadUri != null)
			outState.putString("CURR_FILE_URL", mUploadUri.toString());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Each picker uses its own request code (10 image, 30 file, 20 camera, 13 contact), and
	 * onActivityResult dispatches on that code; any other choice launches nothing.
	 */
	private void handleSelection(int choice) {
		if (choice == R.id.action_image) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), 10);
		} else if (choice == R.id.action_file) {

			Intent intent = new Intent(context, FileDialog.class);
			intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().toString());

			// Can user select a file, or only directories?
			intent.putExtra("SELECTION_MODE", 1);
			intent.putExtra("CAN_SELECT_DIR", false);

			// Only files with these extensions are offered for selection.
			 String[] extensionsArray = new String[] { "xls", "csv", "xlsx", "xltx",
			 "xltm", "xlsb", "xlam", "xml", "html", "doc", "txt", "pdf", "ps","rtf","wpd",
			 "docx","docm","dotx","dotm","odt", "ppt","pptx","hlp","pptm","potx","potm","ppam","ppsx","ppsm","sldx","sldm","thmx",
			 "jpg", "jpeg", "png","gif","tiff","pst","bmp","exif","raw","ppm","pgm","pbm","pnm","webp",
			 "wav", "aiff", "au","mp3","wma","ra","ram","rm","mid","ogg",
			 "flv","avi","mov","mp4","mpg","wmv","3gp","asf"};
			 intent.putExtra("FORMAT_FILTER", extensionsArray);

			startActivityForResult(intent, 30);
		} else if (choice == R.id.action_camera) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes straight to this file; case 20 rebuilds the same path from
			// currentUploadId to find the photo.
			File photo = new File(Common.getDir("/Teamchat2/Teamchat_Images/"), currentUploadId + ".jpg");
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("return-data", false);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			startActivityForResult(intent, 20);
		}
		else if (choice == R.id.action_share_contact){
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, 13);
		}
	}

	/**
	 * The caption screen returns its result under request code 15 with the same two extras, which
	 * onActivityResult reads back before posting.
	 */
	private void showPreviewToAddCaption(UploadMetadata uMetadata, Uri fileUri) {
		Intent intent = new Intent(this, PhotoCaptionActivity.class);
		intent.putExtra("uploadmetadata", uMetadata);
		intent.putExtra("uploaduri", fileUri.toString());
		startActivityForResult(intent, 15);

	}

	/**
	 * Packs the picker info as a JSON string and the media info object into one dictionary for the
	 * chat room, then finishes the activity right after handing it over.
	 */
	private void postRichMedia(UploadMetadata uMetadata, Uri fileUri) {
		JSONObject lPickerSelectionInfo = new JSONObject();
		lPickerSelectionInfo = MultiMediaHandler.MultiMediaInfo.generateImageInfo(fileUri, uMetadata);

		MultiMediaHandler.MultiMediaInfo lMediaInfo = MultiMediaHandler.MultiMediaInfo.multiMediaInfoFromMetaData(fileUri, uMetadata);

		JSONObject lDict = new JSONObject();
		try {
			lDict.put("PickerSelectionInfoKey", lPickerSelectionInfo.toString());
			lDict.put("MediaInfoKey", lMediaInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mChatRoom.postRichMediaForMediaSelection(this, lDict);
		this.closeActivity();
	}
	
	private void postContact(JSONObject contactInfo) {
		mChatRoom.postChatlet(this, contactInfo.toString());
		this.closeActivity();
	}

	/**
	 * A result other than RESULT_OK, an unknown request code, or any exception thrown while
	 * handling the result closes the activity; an exception also shows the upload error toast
	 * first.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			launchingOtherApplication();

			if (resultCode == RESULT_OK) {
				switch (requestCode) {
				case 10: {
					// The picked URI is kept only until the compressed copy below replaces it,
					// while mUploadFilePath keeps the original image's path.
					mUploadUri = data.getData();
					Uri selectedImageURI = data.getData();
					File imageFile = new File(getRealPathFromURI(selectedImageURI));
					mUploadFilePath = imageFile.getAbsolutePath();
					// The compressed copy is named currentUploadId + ".jpg", and that copy, not
					// the original, is measured, previewed and uploaded.
					mUploadUri = Common.compressAndSaveImage(Common.getFilePath(context, mUploadUri), currentUploadId + ".jpg");
					UploadMetadata lUploaMetaData = getUploadMetadata(mUploadUri, true);
					
					// A null result means the size check or metadata read failed and a toast was
					// already shown, so nothing more happens.
					if (lUploaMetaData != null) {
						showPreviewToAddCaption(lUploaMetaData, mUploadUri);
					}
				}
					break;
				case 20: {
					File photo = new File(Common.getDir("/Teamchat2/Teamchat_Images/"), currentUploadId + ".jpg");
					if (photo.exists()) {
						mUploadUri = Common.compressAndSaveImage(Uri.fromFile(photo), currentUploadId + ".jpg");
						mUploadFilePath = photo.getAbsolutePath();
						UploadMetadata lUploaMetaData = getUploadMetadata(mUploadUri, true);
						if (lUploaMetaData != null) {
							showPreviewToAddCaption(lUploaMetaData, mUploadUri);
						}
					} else {
						AppUtility.showToastMessage(context, getString(R.string.file_upload_error_message));
						closeActivity();
					}
				}
					break;
				case 30: {
					String filePath = data.getStringExtra("RESULT_PATH");
					mUploadFilePath = filePath;
					filePath = filePath.replace(" ", "%20");
					mUploadUri = Uri.parse("file://" + filePath);
					// false skips the image-size lookup, because a document is posted without the
					// caption preview.
					UploadMetadata lUploaMetaData = getUploadMetadata(mUploadUri, false);
					if (lUploaMetaData != null) {
						postRichMedia(lUploaMetaData, mUploadUri);
					}
				}
					break;

				case 15: {
					UploadMetadata uploadMetadata = null;
					if (data.hasExtra("uploadmetadata")) {
						uploadMetadata = (UploadMetadata) data.getSerializableExtra("uploadmetadata");
					}

					if (data.hasExtra("uploaduri")) {
						Object uriObj = data.getStringExtra("uploaduri");
						if (uriObj != null && uriObj instanceof Uri) {
							mUploadUri = (Uri) uriObj;
						} else if (data.getStringExtra("uploaduri") != null
								&& data.getStringExtra("uploaduri").length() > 0) {
							mUploadUri = Uri.parse(data.getStringExtra("uploaduri"));
						}
					}
					// uploadMetadata stays null when the caption screen returned no
					// "uploadmetadata" extra, and it is passed on as it is.
					postRichMedia(uploadMetadata, mUploadUri);
					break;
				}
				case 40: {
					UploadMetadata lUploaMetaData = getUploadMetadata(this.mUploadUri, true);
					if (lUploaMetaData != null) {
						postRichMedia(lUploaMetaData, mUploadUri);
					}
					break;
				}
				case 13 :{
					handleContactSelection(data);
					break;
				}
				case 14:{
					if(resultCode == RESULT_OK){
						handleContactvalue(data);
					}
					break;
				}
				default:
					this.closeActivity();
				}
			} else {
				this.closeActivity();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			AppUtility.showToastMessage(this, getString(R.string.file_upload_error_message));
			this.closeActivity();
		}
	}

	/**
	 * The contact-picker result is copied into a new intent for ContactInfoActivity, whose answer
	 * returns under request code 14.
	 */
	private void handleContactSelection(Intent data) {
		if (data != null) {
			Intent intent = IntentUtils.copyIntentData(data);
			intent.setClass(this, ContactInfoActivity.class);
			startActivityForResult(intent, 14);
		}
	}

	/**
	 * A missing or empty "contact_selection" extra, or one that fails to parse, leaves lObjContact
	 * null, and it is still passed to SmartMsgFormManager; a contact is posted only when the built
	 * JSON string is non-empty.
	 */
	private void handleContactvalue(Intent intent) {
		String dictionaryJsonString = "";
		JSONObject lObjContact = null;
		if (intent != null) {

			if (intent.hasExtra("contact_selection")) {
				dictionaryJsonString = intent.getStringExtra("contact_selection");
			}

			if (dictionaryJsonString.length() > 0) {
				try {
					lObjContact = new JSONObject(dictionaryJsonString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Build the share-contact chatlet JSON from the picked contact
			dictionaryJsonString = SmartMsgFormManager.constructShareContactJsonFromDictionary(lObjContact);
			if (dictionaryJsonString.length() > 0) {
				try {
					postContact(new JSONObject(dictionaryJsonString));
				} catch (JSONException e) {
				}
			}
		}
	}

	/**
	 * Returns null after showing a toast when the file is larger than the configured limit or when
	 * any step throws; otherwise fills size, name, a fresh file id, MIME type, a thumbnail and,
	 * when raiseEvent is true, the image dimensions.
	 */
	private UploadMetadata getUploadMetadata(Uri fileUri, boolean raiseEvent) {

		UploadMetadata uMeta = new UploadMetadata();
		ContentResolver cR = getApplicationContext().getContentResolver();
		try {
			ParcelFileDescriptor parcelFileDescriptor;
			parcelFileDescriptor = cR.openFileDescriptor(fileUri, "r");
			uMeta.setFileSize(parcelFileDescriptor.getStatSize());
			parcelFileDescriptor.close();

			AppConfiguration lConfig = AppConfiguration.currentConfiguration(this);
			int fileUploadSizeLimit = lConfig.getFileUploadSizeLimit();

			// The configured limit is in megabytes
			if (uMeta.getFileSize() > (fileUploadSizeLimit * 1048576L)) {
				AppUtility.showToastMessage(this, String.format(getString(R.string.file_upload_size_limit_warning), fileUploadSizeLimit));
				return null;
			}

			uMeta.setFileName(Common.getFileName(getApplicationContext(), fileUri));
			String mFileID = Common.getNewFileId();
			uMeta.setFileId(mFileID);
			String fileMime = cR.getType(fileUri);
			if (fileMime == null)
				fileMime = Common.getMimeType(fileUri.toString());
			uMeta.setFileMime(fileMime);

			// Only images and MP4 video get a base64 thumbnail, and only images trigger a gallery
			// refresh; every other type gets an empty thumbnail string.
			if (fileMime.startsWith("image/")) {
				uMeta.setThumbBase64(Common.getThumbBase64(fileUri.getPath()));
				Common.refreshGallery(context, fileUri);
			} else if (fileMime.startsWith("video/mp4")) {
				String thumbBase64 = Common.getThumbBase64ForVideo(fileUri.getPath());
				uMeta.setThumbBase64(thumbBase64);
			} else
				uMeta.setThumbBase64("");

			if (raiseEvent) {
				ImageSize imageSize = Common.getImageSize(fileUri);
				uMeta.setImageSize(imageSize);
			}
		} catch (Exception e) {
			DebugUtility.printStackTrace(e);
			AppUtility.showToastMessage(this, getString(R.string.file_upload_error_message));
			uMeta = null;
		}
		return uMeta;
	}

	private void closeActivity() {
		this.finish();
	}

	@Override
	public void onResponse(Object object) {
		if (object instanceof ChatRoom) {
			mChatRoom = (ChatRoom) object;
		}
	}

	/**
	 * A null cursor falls back to the URI's own path; otherwise the DATA column of the first row
	 * is read, and an exception leaves the result as the empty string.
	 */
	private String getRealPathFromURI(Uri contentURI) {
		String result = "";
		Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
		try {
			if (cursor == null) {
				result = contentURI.getPath();
			} else {
				cursor.moveToFirst();
				int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				result = cursor.getString(idx);
				cursor.close();
			}
		} catch (Exception e) {
			if (cursor != null)
				try {
					cursor.close();
				} catch (Exception ignore) {
				}
		} finally {
			if (cursor != null)
				try {
					cursor.close();
				} catch (Exception ignore) {
				}
		}
		return result;
	}
}
