/*
 * Renders a form of SmartUIElement fields from chatlet JSON passed in the intent, collects the
 * user's input and posts it to a chat room as a new chatlet, a reply to a chatlet, or a comment.
 * onCreate reads the extras, builds a ChatLet, filters its elements into
 * mSmartUIElementsToBeDisplayed and renders one view per element into mComposeScreenLayout; most
 * later code maps a child's position in that layout to the element at the same index in the list.
 * Listeners and picker results (image, video, file, contact, location) write back into those
 * shared elements, and index fields record which element launched each picker. On the post action,
 * validation runs, valueJson turns the elements into a value object, SmartMsgFormManager builds
 * the message string, and ChatRoom sends it, with mIsPosting guarding against a second post.
 */
package com.zalrebex.teamchatsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrebex.teamchatsdk.app.TeamchatImageLoader;
import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.ChatLet;
import com.zalrebex.teamchatsdk.dao.ChatRoom;
import com.zalrebex.teamchatsdk.dao.Message;
import com.zalrebex.teamchatsdk.dao.MultiMediaHandler;
import com.zalrebex.teamchatsdk.dao.OnCompletionListener;
import com.zalrebex.teamchatsdk.dao.SmartMsgFormManager;
import com.zalrebex.teamchatsdk.dao.SmartUIElement;
import com.zalrebex.teamchatsdk.entity.UploadMetadata;
import com.zalrebex.teamchatsdk.filepicker.FileDialog;
import com.zalrebex.teamchatsdk.imagecrop.UploadProfileImageUtility;
import com.zalrebex.teamchatsdk.listener.GenerateUploadMetadataListener;
import com.zalrebex.teamchatsdk.network.aws.Common;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.IntentUtils;
import com.zalrebex.teamchatsdk.utility.StringsUtility;
import com.zalrebex.teamchatsdk.utility.TeamchatLocationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import garvevia.MultiSelectionSpinner;
import garvevia.TeamChatRoundedImageView;
import garvevia.TeamchatButton;
import garvevia.TeamchatEditText;
import garvevia.TeamchatTextView;

/**
 * Implements GenerateUploadMetadataListener so the image upload utility can hand the processed
 * bitmap and its metadata back through onMetaDataAvailable.
 */
public class ComposeScreenActivity extends PrivateBaseActivity implements GenerateUploadMetadataListener{

	private LinearLayout mComposeScreenLayout;
	/**
	 * Tag value that marks a new-chatlet text box view; validateFormsForNewChatletAndPost compares
	 * each child's tag against it to find the boxes it must check.
	 */
	private static final String VALUE_JSON_KEY_TYPE_INPUT = "input";
	/**
	 * Element type that formsValidationFailed skips, since label elements carry no user input to
	 * validate.
	 */
	private static final String VALUE_JSON_KEY_TYPE_LABEL = "label";
	private  String mRoomId;
	/**
	 * Form definition from the compose_chatlet_form extra; when present, setUpActivity builds the
	 * ChatLet from it in preference to mActionObject.
	 */
	private JSONObject mFormJsonObject = null;
	/**
	 * Ordinal of ChatletSubCategoryActivity.PostChatLetType; comparing it with createNew and reply
	 * decides how fields render, which validation runs and which JSON shape valueJson writes. It
	 * stays 0 when the extra is absent.
	 */
	private int mFormType;
	/**
	 * Parsed from compose_chatlet_action only when the json extra is true; its action key decides
	 * between comment and reply for reply forms.
	 */
	private JSONObject mActionObject;
	/**
	 * Parameters from compose_chatlet_param; used to build the ChatLet for type meta, to prefill
	 * richtext and list options, and passed on to the response generator.
	 */
	private JSONObject mChatLetParamObject;
	/**
	 * Chatlet type from compose_chatlet_type; meta changes where the ChatLet comes from, and
	 * richhtml turns off escaping of text values in valueJson.
	 */
	private String mType;
	/**
	 * Message being replied to, looked up by the ID extra; when set, its room overrides mRoomId,
	 * its latest action's expiry blocks posting, and posts go out as replies rather than new
	 * chatlets.
	 */
	private Message mMessage;
	/**
	 * mLocationIndex, mImageAttachIndex, mContactIndex, mFileAttachIndex and mAttachUiIndex record
	 * which display element opened a picker, so the matching result in onActivityResult or
	 * onMetaDataAvailable is written to that element.
	 */
	private int mLocationIndex;
	private int mImageAttachIndex;
	private ChatRoom mChatRoom;
	private int mContactIndex;
	private int mFileAttachIndex;
	/**
	 * Text of the most recent label or date element that was not displayed;
	 * configureSmartUIElementsToBeDisplayed uses it as the placeholder for later elements that
	 * have none.
	 */
	private String mFieldHintText;
	/**
	 * Pairs of picker selection info and parsed media info built by valueJson for each attached
	 * image, video or file; postChatletMessage passes it to ChatRoom when it is non-empty. Entries
	 * are appended on each valueJson call and are not cleared in this class.
	 */
	private JSONArray mSelectionAndMediaInfo;
	private File mTemporaryImageStorageFile;
	/**
	 * Set to this activity in setUpAttachType and handed to
	 * UploadProfileImageUtility.uploadCroppedImage, so upload metadata comes back to
	 * onMetaDataAvailable.
	 */
	private GenerateUploadMetadataListener mGenerateUploadMetadataListener;
	private int mAttachUiIndex;
	private ImageLoader mImageLoader;
	/**
	 * Set when a post starts and cleared on each failure path, so repeated taps on the post item
	 * do nothing while a post is under way; on success the activity finishes with it still set.
	 */
	private boolean mIsPosting;
	private int mMultiContactIndex;
	/**
	 * Static toasts so each filter creates its toast once and shows the same one again, instead of
	 * making a new toast for every rejected character.
	 */
	private static Toast mAlphaNumericToast;
	private static Toast mAlphaToast;
    /* This will be captured user in put and we are taking as reference for forms Validation*/
	
	private ArrayList<SmartUIElement> mSmartUIElementsToBeDisplayed  = new ArrayList<SmartUIElement>();
	/**
	 * True when a reply's action is comment; the post item then builds and sends a comment instead
	 * of a chatlet reply.
	 */
	private boolean mIsComment = false;
	/**
	 * Set by the reply image, file and video renderers; onMetaDataAvailable reads it to send
	 * upload results to the reply image handler instead of the new-chatlet attach handler.
	 */
	private boolean mIsAttachImageView=false;
	/**
	 * Set when new-chatlet validation fails for a missing image so the failure alert shows the
	 * photo message; cleared again after that alert.
	 */
	private boolean mIsPhotoPollFailed = false;
	/**
	 * Built in setUpActivity from whichever JSON the intent supplied; null when no usable JSON was
	 * given, and then no fields render.
	 */
	private ChatLet mChatLet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addLayout(R.layout.chatlet_compose_screen_layout);
		
		// Room ID and source message are read here; the remaining extras are read by
		// setUpGetIntents.
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("intent_room_id")) {
				mRoomId = intent.getStringExtra("intent_room_id");
			}

			if (intent.hasExtra("compose_chatlet_message")) {
				String messageId = intent
						.getStringExtra("compose_chatlet_message");
				mMessage = Message.messageWithID(this, messageId);
			}

		}

		// Order matters: setUpGetIntents fills mType, mActionObject, mChatLetParamObject and
		// mFormType, which setUpActivity needs to build mChatLet and
		// configureSmartUIElementsToBeDisplayed needs to filter and render fields. mChatRoom is
		// resolved after that but before setUpAttachType, which passes it to the image utility.
		setUpGetIntents(intent);
		setHomeButtonEnable(false);
		setUpViews();
		setUpActivity();
		configureSmartUIElementsToBeDisplayed();
		// A message's own room takes precedence over the room ID extra.
		if(mMessage!=null)
		  mRoomId = mMessage.getRoomId();
		if(mRoomId!=null)
		  mChatRoom = ChatRoom.chatRoomWithID(this ,mRoomId);
		setUpAttachType();
		// The image loader is used later only to show the small map preview for a chosen location.
		mImageLoader = TeamchatImageLoader.getImageLoader();
	}

	/**
	 * Prepares the image capture helper through UploadProfileImageUtility: a storage folder, an
	 * attach_ file named after the room, the room's attach image file and capture initialization
	 * with this activity. It reads mRoomId and mChatRoom, so onCreate calls it only after both are
	 * set.
	 */
	private void setUpAttachType() {
		UploadProfileImageUtility.createFolderToStoreProfile();
		UploadProfileImageUtility.createFileToStoreProfile("attach_"+mRoomId+".jpg");
		mTemporaryImageStorageFile = UploadProfileImageUtility.getGroupAttachImageFile(mChatRoom);
		mGenerateUploadMetadataListener = this;
		UploadProfileImageUtility.captureImageInitialization(null,this,null,mChatRoom);
	}

	
	private void setUpViews() {
		mComposeScreenLayout = (LinearLayout) findViewById(R.id.llScrollViewContainer_activity_compose_screen);
	}

	/**
	 * Builds mChatLet from the intent JSON: type meta uses the param object; any other type uses
	 * the form object, or the action object when no form was given. With mType null nothing is
	 * built, so no fields render.
	 */
	private void setUpActivity() {

		if (mType != null) {
			if (mType.equals("meta")) {

				if (mChatLetParamObject != null)
					mChatLet = new ChatLet(mChatLetParamObject);

			} else {

				JSONObject jsonObject = null;
				if (mFormJsonObject != null)
					jsonObject = mFormJsonObject;
				else
					jsonObject = mActionObject;

				if (jsonObject != null) {
					DebugUtility.debugLog("setUpActivity jsonObject >>>>>>" +jsonObject);
					mChatLet = new ChatLet(jsonObject);
				}
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.post_chatlet, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	
	/**
	 * Handles home and the post item. Home asks before leaving. Post runs one of three flows
	 * chosen by mFormType and mIsComment: new chatlet (validate views, build, post), comment
	 * (build, check for text, post) or reply (validate elements, build, post). Each failure path
	 * clears mIsPosting and shows an alert so the user can try again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean retValue = false;
		if (itemId == android.R.id.home) {
			confirmBeforeQuittingPageDialog();
			retValue = true;
		} else if (itemId == R.id.action_post) {
			if (!mIsPosting) {
				mIsPosting = true;

				// New Chatlet
				if (mFormType == ChatletSubCategoryActivity.PostChatLetType.createNew.ordinal()) {

					// 1) Validate and return False if any one of the Edit Text
					// Views are blank
					boolean validationPassed;
					// Besides checking, this copies each new-chatlet text box into its element, so
					// it has to run before valueJson reads the elements.
					validationPassed = validateFormsForNewChatletAndPost(mComposeScreenLayout);
					if (validationPassed) {
						// 2) Generate JSONString from Action JSON Data
						String jsonString = SmartMsgFormManager
								.generateSmartMessageResponse(false, mType, mActionObject,mChatLetParamObject, mFormJsonObject, valueJson());
						// 3) Post the chatlet
						postChatletMessage(jsonString);

					} else {
						mIsPosting = false;
						// A missing image gets its own message; the flag was set during validation
						// just above.
						if (mIsPhotoPollFailed) {
							AppUtility.showAlert(
									this,
									getString(R.string.failed),
									getString(R.string.photopoll_upload_error_message));
							mIsPhotoPollFailed = false;
						} else {
							AppUtility.showAlert(this,
									getString(R.string.failed),
									getString(R.string.compose_alert));
						}
					}

				} else { // Reply

					// Comments are checked after the JSON is built: the generated string must
					// carry a non-blank text key.
					if (mIsComment) {

						// Generate JSON String for this Comment
						String jsonString = SmartMsgFormManager
								.generateSmartMessageResponse(true, mType,
										mActionObject, mChatLetParamObject,
										mFormJsonObject, valueJson());

						if (isValidComment(jsonString)) {
							postComment(jsonString);
						} else {
							mIsPosting = false;
							AppUtility.showAlert(this,
									getString(R.string.comment_edit_error),
									getString(R.string.fill_comment));
						}
					} else { // Reply To Chatlet
								// Forms Validation Check
						boolean formsValidationfailed = formsValidationFailed();
						// formsValidationFailed also records error messages on the elements, which
						// showMandatoryFields then shows under each failing field.
						if (!formsValidationfailed) {
							String jsonString = SmartMsgFormManager
									.generateSmartMessageResponse(true, mType,
											mActionObject, mChatLetParamObject,
											mFormJsonObject, valueJson());
							postChatletMessage(jsonString);
						} else {
							mIsPosting = false;
							AppUtility.showAlert(this,
									getString(R.string.comment_edit_error),
									getString(R.string.fill_all_fields));
							showMandatoryFields(mComposeScreenLayout);
						}

					}
				}
			}
			retValue = true;
		} else {
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}
	
	/**
	 * Back goes through the same confirmation as the home button instead of closing the screen
	 * directly.
	 */
	@Override
	public void onBackPressed() {
		confirmBeforeQuittingPageDialog();
	}
	
	
	/**
	 * The dialog is not cancelable, so only OK (which finishes the activity and drops the input)
	 * or Cancel closes it; outside taps and back do not.
	 */
	private void confirmBeforeQuittingPageDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.confirm))
				.setMessage(getString(R.string.edit_warning)).setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				finish();
			}
		});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.show();
	}
	
	/**
	 * Turns the displayed elements into the value object passed to SmartMsgFormManager, keyed by
	 * element name. Text-like elements give a trimmed string, location elements their coordinate,
	 * attachments media or contact objects, and list elements an array of val objects. It also
	 * appends attachment entries to mSelectionAndMediaInfo for the post call. A text element with
	 * a null value ends up absent, because put with a null value removes the key in org.json.
	 */
	private JSONObject valueJson() {

		JSONObject valueJson = new JSONObject();
		// Created on first use so the attachment branches below can always append to it.
		if (mSelectionAndMediaInfo == null)
			mSelectionAndMediaInfo = new JSONArray();

		for (int i = 0; i < mSmartUIElementsToBeDisplayed.size(); i++) {

			SmartUIElement smartUIElement = mSmartUIElementsToBeDisplayed
					.get(i);
			switch (smartUIElement.getSmartUIType()) {
			case SmartUITypeInput:
			case SmartUITypeSelect:
			case SmartUITypeMultiSelect:
			case SmartUITypeCheckbox:
			case SmartUITypeRadioGroup:
			case SmartUITypeDate:
				// The caption input added after a new chatlet's image goes under
				// content.image.caption instead of under its own name.
				if(smartUIElement.getName().equals("caption")
						&& smartUIElement.getValue()!=null)
				{
					try {
						
						valueJson.put("content.image.caption", smartUIElement.getValue());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else 
				{
				String value = null;
				// richhtml text is sent exactly as typed; every other type goes through
				// StringsUtility.escapeString before trimming.
				if (mType.equals("richhtml"))
					value = smartUIElement.getValue();
				else
					value = StringsUtility.escapeString(smartUIElement.getValue());
				
				if(value!=null)
					value=value.trim();
				
				try {
					valueJson.put(smartUIElement.getName(), value);
				} catch (JSONException e) {
					DebugUtility.printStackTrace(e);
				}}
				break;

			case SmartUITypeLocation:

				if (smartUIElement.getCoordinate() != null) {
					// Coordinates are sent as "latitude,longitude"
					String value = smartUIElement.getCoordinate().getLatitude()
							+ "," + smartUIElement.getCoordinate().getLongitude();
					try {
						valueJson.put(smartUIElement.getName(), value);
					} catch (JSONException e) {
						DebugUtility.printStackTrace(e);
					}
				}

				break;

			case SmartUITypeAttach:

				switch (smartUIElement.getAttachType()) {
				case AttachTypeImage:

					// For Image Type
					if (smartUIElement.getmImageInfo() != null) {

					
						MultiMediaHandler.MultiMediaInfo mediaInfo = MultiMediaHandler.MultiMediaInfo
								.multiMediaInfoFromJSONString(smartUIElement
										.getmImageInfo());

						if (mediaInfo != null) {
							// A present but blank tiny URL is replaced by a fixed placeholder
							// string with the file ID appended; a null URL is left untouched.
							if (mediaInfo.getAmazonTinyURL() != null && mediaInfo.getAmazonTinyURL().trim().length() == 0) {
								String url = "AmazonURLPlaceHolderString_"
										+ mediaInfo.getFileID();
								mediaInfo.setAmazonTinyURL(url);
							}
						}

					
						
						// New chatlets flatten the media info into dotted keys under the element
						// name, so an element named img yields img.fileUrl, img.fileName,
						// img.fileMime and so on, with newlines in the caption turned into spaces.
						// Any exception stops the remaining keys and is ignored.
						if (mFormType == ChatletSubCategoryActivity.PostChatLetType.createNew.ordinal()) {

								try {

									valueJson.put(smartUIElement.getName()
											+ ".fileUrl",
											mediaInfo.getAmazonTinyURL());
									valueJson.put(smartUIElement.getName()
											+ ".fileName",
											mediaInfo.getFileName());
									valueJson.put(smartUIElement.getName()
											+ ".fileMime",
											mediaInfo.getFileMime());
									valueJson.put(smartUIElement.getName()
											+ ".fileId",
											mediaInfo.getFileID());
									valueJson.put(smartUIElement.getName()
											+ ".fileSize",
											mediaInfo.getFileSize());
									valueJson.put(smartUIElement.getName()
											+ ".thumbBase64",
											mediaInfo.getThumbnailBase64());
									valueJson.put(smartUIElement.getName()
											+ ".preview",
											mediaInfo.getThumbnailBase64());
									valueJson.put(smartUIElement.getName()
											+ ".caption",
											mediaInfo.getCaption().replaceAll(
													"\n", " "));
									valueJson.put(smartUIElement.getName()
											+ ".width",
											mediaInfo.getImageSize()
													.getImageWidth());
									valueJson.put(smartUIElement.getName()
											+ ".height",
											mediaInfo.getImageSize()
													.getImageHeight());
								} catch (Exception e) {

								}

						} else { // Reply To Chatlet

							// For Object JSON type
							// Setting Value Converting it to JSONObject
							// so that I can set in main values object

							try {
								
								// Replies nest the media dictionary as one object under the
								// element name, adding the element's own caption with newlines
								// turned into spaces (or an empty caption) and its mtype when it
								// has one.
								JSONObject imageInfoDict = mediaInfo
										.mediaInfoDictionary(mediaInfo);
								if (smartUIElement.getCaption()!= null
										&& smartUIElement.getCaption()
												.length() > 0) {
										imageInfoDict.put("caption",
												smartUIElement.getCaption()
													.replaceAll("\n", " "));
								}
								else {
									imageInfoDict.put("caption","");
								}
								if (smartUIElement.getmMType() != null)
									imageInfoDict.put("mtype",
											smartUIElement.getmMType());

								valueJson.put(smartUIElement.getName(),
										imageInfoDict);

							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

						// Each attached image also adds a pair of the raw picker info and the
						// parsed media info to mSelectionAndMediaInfo; postChatletMessage uses its
						// length to choose the media post calls.
						try {

							// For Content preview and generaljson
							JSONObject object = new JSONObject();
							object.put("PickerSelectionInfoKey",
									smartUIElement.getmImageInfo());
							object.put("MediaInfoKey", mediaInfo);
							mSelectionAndMediaInfo.put(object);

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}// IF ends Here

					break;
					
					

				// Videos use the nested reply shape for both new and reply forms: the media
				// dictionary with caption and mtype under the element name, plus a selection
				// entry.
				case AttachTypeVideo:

					// if video select in video type
					if (smartUIElement.getmImageInfo() != null) {
						
						
						MultiMediaHandler.MultiMediaInfo mediaInfo = MultiMediaHandler.MultiMediaInfo.multiMediaInfoFromJSONString(smartUIElement.getmImageInfo());
						
						
						if (mediaInfo != null) {
							if (mediaInfo.getAmazonTinyURL() != null && mediaInfo.getAmazonTinyURL().trim().length() == 0) {
								String url = "AmazonURLPlaceHolderString_"
										+ mediaInfo.getFileID();
								mediaInfo.setAmazonTinyURL(url);
							}
						}

						// For Object JSON type
						// Setting Value Converting it to JSONObject so that I can set in main values object

						try {
							
							JSONObject videoInfoDict = mediaInfo
							.mediaInfoDictionary(mediaInfo);
							if (smartUIElement.getCaption() != null
									&& smartUIElement.getCaption().length() > 0) {
								videoInfoDict.put("caption",
										smartUIElement.getCaption().replaceAll(
												"\n", " "));
							}else {
								videoInfoDict.put("caption","");
							}

							if (smartUIElement.getmMType() != null)
								videoInfoDict.put("mtype",
										smartUIElement.getmMType());

							valueJson.put(smartUIElement.getName(), videoInfoDict);

							// For Content preview and generaljson
							JSONObject object = new JSONObject();
							object.put("PickerSelectionInfoKey",
									smartUIElement.getmImageInfo());
							object.put("MediaInfoKey", mediaInfo);
							mSelectionAndMediaInfo.put(object);

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					break;

				// Contacts go out as an object with mtype (empty when unset) and a contacts array:
				// multi elements pass their array through, single elements wrap their one object
				// in a one-item array. Info of the other JSON type is skipped.
				case AttachTypeContact:
					if (smartUIElement.getmContactInfo() != null) {
						try {
							JSONObject contactJson = new JSONObject();
							if (smartUIElement.getmMType() != null)
								contactJson.put("mtype",smartUIElement.getmMType());
							else
								contactJson.put("mtype", "");

							if (smartUIElement.isAttachMulti()) {

								if (smartUIElement.getmContactInfo()instanceof JSONArray) {

									JSONArray contactInfoArray = ((JSONArray) smartUIElement.getmContactInfo());
									contactJson.put("contacts", contactInfoArray);
									valueJson.put(smartUIElement.getName(),contactJson);
								}

							} else { 

								if (smartUIElement.getmContactInfo() instanceof JSONObject) {

									JSONObject contactinfo = (JSONObject) smartUIElement.getmContactInfo();
									JSONArray contactInfoArray = new JSONArray();
									contactInfoArray.put(contactinfo);
									contactJson.put("contacts", contactInfoArray);
									valueJson.put(smartUIElement.getName(),contactJson);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					break;

				// Attached locations send the locationInfo object that refreshLocationField built
				// when the location was chosen.
				case AttachTypeLocation:

					if (smartUIElement.getAttachmentInfo() != null) {
						try {
							valueJson.put(smartUIElement.getName(),
									smartUIElement.getAttachmentInfo());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;

				// Files use the same nested shape and selection entry as videos; the placeholder
				// URL is applied whenever the tiny URL is empty.
				case AttachTypeFile:
					if (smartUIElement.getmImageInfo() != null) {
						MultiMediaHandler.MultiMediaInfo mediaInfo = MultiMediaHandler.MultiMediaInfo
								.multiMediaInfoFromJSONString(smartUIElement
										.getmImageInfo());
						
						if (mediaInfo.getAmazonTinyURL().length() == 0) {
							String url = "AmazonURLPlaceHolderString_"
									+ mediaInfo.getFileID();
							mediaInfo.setAmazonTinyURL(url);
						}

						// For Object JSON type
						// Setting Value Converting it to JSONObject
						// so that I can set in main values object

						try {

							JSONObject videoInfoDict = mediaInfo
									.mediaInfoDictionary(mediaInfo);
							if (smartUIElement.getCaption() != null
									&& smartUIElement.getCaption().length() > 0) {
								videoInfoDict.put("caption", smartUIElement
										.getCaption().replaceAll("\n", " "));
							}else {
								videoInfoDict.put("caption","");
							}

							if (smartUIElement.getmMType() != null)
								videoInfoDict.put("mtype", smartUIElement.getmMType());

							valueJson.put(smartUIElement.getName(), videoInfoDict);

							// For Content preview and generaljson
							JSONObject object = new JSONObject();
							object.put("PickerSelectionInfoKey", smartUIElement.getmImageInfo());
							object.put("MediaInfoKey", mediaInfo);
							mSelectionAndMediaInfo.put(object);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				default:
					break;

				}

				break;

			// The list value is the comma-joined task options; Eggs,Milk, ,Tea becomes
			// [{val:Eggs},{val:Milk},{val: },{val:Tea}]. split drops trailing empty strings, but
			// the single-space slots written by generateOptionsValue are not empty, so they are
			// kept.
			case SmartUITypeList:
				String str = smartUIElement.getValue();
				String[] optionsArray = str.split(",");
				JSONArray finalOptionsArray = new JSONArray();
				// Input: while getting input , options will be length of 4
				// values and it can contian emppty values
				// Output: put options in JSONAray for all the options
				for (int k = 0; k < optionsArray.length; k++) {
					String option = optionsArray[k];
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("val", option);
						finalOptionsArray.put(jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				try {
					valueJson.put(smartUIElement.getName(), finalOptionsArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}// For Ends Here

		return valueJson;
	}
	
	/**
	 * Reads the compose extras into fields. The action extra is parsed only when the json extra is
	 * true. Bad JSON in any extra is logged and leaves its field null, which later falls through
	 * to the next source in setUpActivity.
	 */
	private void setUpGetIntents(Intent intent) {
		if (intent != null) {
			if (intent.hasExtra("compose_chatlet_header")) {
				String title = intent
						.getStringExtra("compose_chatlet_header");
				setTitle(title);

			}

			if (intent.hasExtra("json")) {
				boolean actionType = intent.getBooleanExtra("json", false);
				if (actionType) {
					if (intent.hasExtra("compose_chatlet_action")) {

						String action = intent.getStringExtra("compose_chatlet_action");
						try {
							mActionObject = new JSONObject(action);
						} catch (JSONException e) {
							DebugUtility.printStackTrace(e);
						}
					}
				}
			}

			if (intent.hasExtra("compose_chatlet_type")) {
				mType = intent.getStringExtra("compose_chatlet_type");
			}

			if (intent.hasExtra("compose_chatlet_param")) {
				String param = intent.getStringExtra("compose_chatlet_param");
				try {
					mChatLetParamObject = new JSONObject(param);
				} catch (JSONException e) {
					DebugUtility.printStackTrace(e);
				}

			}
			// The action object is parsed above, before this check reads it; for reply forms an
			// action of comment sets mIsComment and the Comment title, and any other action the
			// Reply title.
			if (intent.hasExtra("compose_chatlet_form_type")) {

				mFormType = intent.getIntExtra("compose_chatlet_form_type", 0);

				if (mFormType == ChatletSubCategoryActivity.PostChatLetType.reply.ordinal()&& mActionObject != null) {
					if (mActionObject.has("action")) {
						try {
							if (mActionObject.getString("action").equals("comment")) {
								mIsComment = true;
								setTitle(mResources.getString(R.string.comment));
							} else {
								mIsComment = false;
								setTitle(mResources.getString(R.string.reply));
							}
						} catch (JSONException e) {
							DebugUtility.printStackTrace(e);
						}
					}
				}
			}

			if (intent.hasExtra("compose_chatlet_form")) {
				String formJson = intent.getStringExtra("compose_chatlet_form");

				// An empty form string leaves mFormJsonObject null, so setUpActivity falls back to
				// the action object.
				if (!formJson.equals("")) {
					try {
						mFormJsonObject = new JSONObject(formJson);
					} catch (JSONException e) {
						DebugUtility.printStackTrace(e);
					}

				}
			}
		}
	}

	/**
	 * Copies the ChatLet's elements into mSmartUIElementsToBeDisplayed, then renders them and
	 * focuses the first field. Display indices can differ from ChatLet indices because some
	 * elements are dropped and a caption input is inserted after a new chatlet's image attach; all
	 * later index work uses the display list. Label and date elements only supply hint text for
	 * following fields, unless one is the quesL element of a reply, which is shown as a label.
	 */
	private void configureSmartUIElementsToBeDisplayed() {
		
		if (mChatLet != null && mChatLet.getSmartUIElements() != null) {
			ArrayList<SmartUIElement> smartUiElements = mChatLet.getSmartUIElements();
			for (int index = 0; index < smartUiElements.size(); index++) {
				SmartUIElement smartUIElement = smartUiElements.get(index);
				if (smartUIElement != null && smartUIElement.getSmartUIType() != null) {
					switch (smartUIElement.getSmartUIType()) {
					case SmartUITypeInput:
					case SmartUITypeSelect:
					case SmartUITypeMultiSelect:
					case SmartUITypeCheckbox:
					case SmartUITypeRadioGroup:
					case SmartUITypeLocation:
					case SmartUITypeAttach:
					case SmartUITypeList:
						/* An image attach in a new chatlet is followed by a caption input */

						if( smartUIElement.getSmartUIType()==SmartUIElement.SmartUIType.SmartUITypeAttach && smartUIElement.getAttachType()==SmartUIElement.AttachType.AttachTypeImage 
								&& mFormType == ChatletSubCategoryActivity.PostChatLetType.createNew.ordinal() ){
							// The image attach starts with an empty value; break skips the list,
							// richtext and placeholder handling below for this element.
							smartUIElement.setValue("");
							mSmartUIElementsToBeDisplayed.add(smartUIElement);
							SmartUIElement captionElement = new SmartUIElement();
							captionElement.setType("input");
							captionElement.setName("caption");
							captionElement.setPlaceHolder(getString(R.string.chatlet_caption));
							captionElement.setValue("");
							captionElement.setSmartUIType(SmartUIElement.SmartUIType.SmartUITypeInput);
							mSmartUIElementsToBeDisplayed.add(captionElement);
							break;
						}
						if (smartUIElement.getSmartUIType() == SmartUIElement.SmartUIType.SmartUITypeList) {
							// Lets a list element take its options from the params object before
							// it is displayed.
							smartUIElement.checkForOptionsForListElementUsingParamsDict(mChatLetParamObject);
						}
						// A field named richtext is prefilled from the params object's richtext
						// value when it has one.
						if (smartUIElement.getName() != null
								&& smartUIElement.getName().equals("richtext")
								&& mChatLetParamObject != null && mChatLetParamObject.has("richtext")) {
							try {
								smartUIElement.setValue(mChatLetParamObject.getString("richtext"));
							} catch (JSONException e) {
								DebugUtility.printStackTrace(e);
							}
						}
						
						// Fields without a placeholder take the text of the most recent skipped
						// label or date before them: a label reading Your answer followed by an
						// input with no placeholder gives that input the hint Your answer. A field
						// before any such label gets null.
						if (smartUIElement.getPlaceHolder() == null)
							smartUIElement.setPlaceHolder(mFieldHintText);
						mSmartUIElementsToBeDisplayed.add(smartUIElement);
						break;
						
						
					case SmartUITypeDate:
					case SmartUITypeLabel:
						if (smartUIElement.getName() != null
								&& smartUIElement.getName().equals("quesL")
								&& mFormType == ChatletSubCategoryActivity.PostChatLetType.reply.ordinal()) {
							// The reply question is unescaped from HTML codes and forced to the
							// label type, so renderUiUSingSmartElement draws it as plain text even
							// when it came in as a date element.
							smartUIElement
									.setValue(StringsUtility
											.reverseEscapeHTMLCodes(smartUIElement
													.getValue()));
							smartUIElement.setSmartUIType(SmartUIElement.SmartUIType.SmartUITypeLabel);
							mSmartUIElementsToBeDisplayed.add(smartUIElement);
							break;
						}
						// Every other label or date element is left out of the display list; its
						// value becomes the hint for the fields that follow.
						mFieldHintText = smartUIElement.getValue();
						break;
					default:
						break;
					}
				}
			}

		}
		// Rendering happens once, after the list is complete, so each view is added at the
		// position of its element's index.
		renderUiUSingSmartElement(mComposeScreenLayout, mSmartUIElementsToBeDisplayed);
		showKeyBoardForFirstEditText(mComposeScreenLayout);
	}
	
	/**
	 * Opens a date picker starting at today and writes the pick as dd-MM-yyyy to both the field
	 * and the element at index. The callback's month is zero-based, hence the +1: day 7 with month
	 * index 0 becomes 07-01 followed by the year.
	 */
	private void setDatePickerDialog(final EditText selectDateText,final int index) {

		DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int selectedYear,int selectedMonth, int selectedDay) {
				selectDateText.setText(String.format("%02d", selectedDay)+ "-" + String.format("%02d", (selectedMonth + 1))+ "-" + String.valueOf(selectedYear));
				SmartUIElement sm = mSmartUIElementsToBeDisplayed.get(index);
				sm.setValue(selectDateText.getText().toString());
				mSmartUIElementsToBeDisplayed.set(index, sm);

			}
		};
		Calendar c = Calendar.getInstance();
		new DatePickerDialog(this, dateListener,c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH)).show();

	}

	/**
	 * Labels are drawn only in reply forms, as black text tagged with the element type; in new
	 * forms this adds no view.
	 */
	private void renderLabelTypeUi(SmartUIElement smartUIElement, LinearLayout fieldLayout) {
		if (mFormType == ChatletSubCategoryActivity.PostChatLetType.reply.ordinal()) {
			View label_view = getLayoutInflater().inflate(R.layout.tmlt_label_chatlet, null);
			TeamchatTextView tv = (TeamchatTextView) label_view.findViewById(R.id.label_chatlet_view);
			tv.setText(smartUIElement.getValue());
			tv.setTextColor(mResources.getColor(R.color.black));
			tv.setTag(smartUIElement.getType());
			fieldLayout.addView(label_view);
		}
	}

	/**
	 * Renders a reply input of date text type: TYPE_NULL keeps the keyboard away, so the field
	 * only changes through the date picker opened on tap. The field is hidden until its label is
	 * tapped unless the element is expanded.
	 */
	private void renderDatePickerTypeUi(final SmartUIElement smartUIElement, final LinearLayout fieldLayout,final int index) {
		View datePickerView = getLayoutInflater().inflate(R.layout.tmlt_datepicker_chatlet, null);
		TeamchatTextView datePickerHintText = (TeamchatTextView) datePickerView.findViewById(R.id.input_label);
		datePickerHintText.setText(smartUIElement.getPlaceHolder());
		final TeamchatEditText selectDateText = (TeamchatEditText) datePickerView.findViewById(R.id.input_value);
		final TeamchatTextView waringTextView = (TeamchatTextView) datePickerView.findViewById(R.id.warning_label);
		LinearLayout inputLabelContainer = (LinearLayout) datePickerView.findViewById(R.id.input_labelcontainer);
		selectDateText.setInputType(InputType.TYPE_NULL);
		if (smartUIElement.getValue() != null && smartUIElement.getValue().length() > 0){
			selectDateText.setText(smartUIElement.getValue());
		}
		if (!smartUIElement.isIsToExapand()) {
			if (selectDateText != null)
				selectDateText.setVisibility(View.GONE);
		} else {
			if (selectDateText != null)
				selectDateText.setVisibility(View.VISIBLE);
		}
		final int dateIndex = index;
		selectDateText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setDatePickerDialog(selectDateText, dateIndex);
			}
		});

		// Syncs the element with what the field shows at render time, so an element without a
		// prefilled value holds an empty string rather than null, and
		// refreshSmartUiElementsDataSet will collapse it.
		String dateText = selectDateText.getText().toString();
		SmartUIElement element = mSmartUIElementsToBeDisplayed.get(index);
		element.setValue(dateText);
		mSmartUIElementsToBeDisplayed.set(index, element);

		// Tapping the label opens the hidden field and its picker, clears the warning, and
		// collapses the other empty fields through refreshSmartUiElementsDataSet.
		inputLabelContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (selectDateText != null && selectDateText.getVisibility() == View.GONE) {
					selectDateText.setVisibility(View.VISIBLE);
					selectDateText.requestFocus();
					setDatePickerDialog(selectDateText, dateIndex);
				}
				waringTextView.setVisibility(View.GONE);
				refreshSmartUiElementsDataSet(dateIndex, fieldLayout);
			}
		});

		fieldLayout.setTag(index);
		fieldLayout.addView(datePickerView);

	}

	/**
	 * Renders a reply text input. The text type picks restrictions: letters only through
	 * filterForAlpha, a number keyboard, or letters and digits through filterForAlphaNumeric;
	 * these three are single line and their Next key moves focus through editDoneAction. Other
	 * text types keep the layout's defaults. Typing writes the text straight into the element at
	 * index and hides the warning.
	 */
	private void renderEditTextTypeUi(final SmartUIElement smartUIElement, final LinearLayout fieldLayout, int position) {
		View view = LayoutInflater.from(this).inflate(R.layout.tmlt_input_type_chatlet, null);
		TeamchatTextView hintText = (TeamchatTextView) view.findViewById(R.id.input_label);
		final TeamchatTextView waringTextViewInput = (TeamchatTextView) view.findViewById(R.id.warning_label);
		LinearLayout inputLabelContainer = (LinearLayout) view.findViewById(R.id.input_labelcontainer);
		final TeamchatEditText editText  = (TeamchatEditText) view.findViewById(R.id.input_value);
		final int index =position;
		if(smartUIElement.getTextType()==SmartUIElement.TextType.TextTypeTypeAlphbetsOnly)
		{
			editText.setFilters(new InputFilter[] { filterForAlpha });
			editText.setSingleLine(true);
			editText.setImeActionLabel("Next", EditorInfo.IME_ACTION_NEXT);
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean handled = false;
		            if (actionId == EditorInfo.IME_ACTION_NEXT) {
		            	editDoneAction(fieldLayout, index);
		                handled = true;
		            }
		            return handled;
				}
			});
		}else if(smartUIElement.getTextType()==SmartUIElement.TextType.TextTypeNumeric)
		{
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			editText.setSingleLine(true);
			editText.setImeActionLabel("Next", EditorInfo.IME_ACTION_NEXT);
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean handled = false;
		            if (actionId == EditorInfo.IME_ACTION_NEXT) {
		            	editDoneAction(fieldLayout, index);
		                handled = true;
		            }
		            return handled;
				}
			});
		}else if(smartUIElement.getTextType()==SmartUIElement.TextType.TextTypeTypeAlphaNumeric)
		{
			editText.setFilters(new InputFilter[] { filterForAlphaNumeric });
			editText.setSingleLine(true);
			editText.setImeActionLabel("Next", EditorInfo.IME_ACTION_NEXT);
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean handled = false;
		            if (actionId == EditorInfo.IME_ACTION_NEXT) {
		            	editDoneAction(fieldLayout, index);
		                handled = true;
		            }
		            return handled;
				}
			});
		}
		
		if (smartUIElement.getValue() != null
				&& smartUIElement.getValue().length() > 0)
			editText.setText(smartUIElement.getValue());
		
		if(smartUIElement.getPlaceHolder()!=null)
			hintText.setText(smartUIElement.getPlaceHolder());
		
		// Collapsed elements start with the field hidden; the label container's click handler
		// reveals it and shows the keyboard.
		if (!smartUIElement.isIsToExapand()) {
			if (editText != null)
				editText.setVisibility(View.GONE);
		} else {
			if (editText != null)
				editText.setVisibility(View.VISIBLE);
		}
		inputLabelContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (editText != null && editText.getVisibility() == View.GONE) {
					editText.setVisibility(View.VISIBLE);
					AppUtility.showSoftKeyboard(ComposeScreenActivity.this, editText);
					refreshSmartUiElementsDataSet(index, fieldLayout);
				}
				waringTextViewInput.setVisibility(View.GONE);
				
			}
		});
		
	if (editText != null) {

			editText.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence c, int start,int before, int count) {
					waringTextViewInput.setVisibility(View.GONE);

				}

				public void beforeTextChanged(CharSequence s, int start,int count, int after) {
					// this space intentionally left blank
				}

				// the user's changes are saved here
				public void afterTextChanged(Editable string) {
					DebugUtility.debugLog("afterTextChanged string"+ string);
					SmartUIElement element = mSmartUIElementsToBeDisplayed.get(index);
					element.setValue(string.toString());
					mSmartUIElementsToBeDisplayed.set(index, element);
				}
			});
		}
		fieldLayout.setTag(Integer.valueOf(index));
		fieldLayout.addView(view);

	}

	/**
	 * Renders a select field as a text box whose tap opens a single-choice list of the element's
	 * non-empty val options. Without options only the hint is set; the box gets no click handler,
	 * watcher or visibility change.
	 */
	private void renderSpinnerTypeUi( final SmartUIElement smartUIElement, final LinearLayout fieldLayout,final int position) {
		View spinnerView = getLayoutInflater().inflate(R.layout.tmlt_spinner_chatlet, null);
		TeamchatTextView spinnerHint = (TeamchatTextView) spinnerView.findViewById(R.id.input_label);
		final TeamchatTextView waringTextViewInput = (TeamchatTextView) spinnerView.findViewById(R.id.warning_label);
		LinearLayout inputLabelContainer = (LinearLayout) spinnerView.findViewById(R.id.input_labelcontainer);
		final TeamchatEditText editText  = (TeamchatEditText) spinnerView.findViewById(R.id.input_value);
		
		if (smartUIElement.getPlaceHolder() != null) {
			spinnerHint.setText(smartUIElement.getPlaceHolder());
		}
		if (smartUIElement.getOptions() != null) {
			final ArrayList<String> options = new ArrayList<String>();
			for (int k = 0; k < smartUIElement.getOptions().length(); k++) {
				JSONObject optionJson = null;
				try {
					optionJson = smartUIElement.getOptions().getJSONObject(k);
					
					if (optionJson.has("val")) {
						String value = optionJson.getString("val");
						if (value.length() > 0)
							options.add(value);
					}

				} catch (JSONException e) {
					DebugUtility.printStackTrace(e);
				}
			}
			
			final int spinnerIndex = position;
			if (smartUIElement.getValue() != null
					&& smartUIElement.getValue().length() > 0)
				editText.setText(smartUIElement.getValue());
			if (!smartUIElement.isIsToExapand()) {
				if (editText != null)
					editText.setVisibility(View.GONE);
			} else {
				if (editText != null)
					editText.setVisibility(View.VISIBLE);
			}
			
			if(options!=null && options.size()>0)
				{
				   // Removing the key listener stops typing, so the text can only come from the
				   // list dialog.
				   editText.setKeyListener(null);
				   AppUtility.hideSoftKeyboard(ComposeScreenActivity.this);
				}
			editText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(options!=null && options.size()>0)
					{
					   editText.setKeyListener(null);
					   AppUtility.hideSoftKeyboard(ComposeScreenActivity.this);
					}
					setSelectListTypeUi(options, editText,spinnerIndex);

				}
			});
			inputLabelContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (editText != null&& editText.getVisibility() == View.GONE) {
						editText.setVisibility(View.VISIBLE);
						editText.requestFocus();
						if(options!=null && options.size()>0)
						{
						 editText.setKeyListener(null);
						 AppUtility.hideSoftKeyboard(ComposeScreenActivity.this);
						}
						setSelectListTypeUi(options, editText,
								spinnerIndex);

					}
					waringTextViewInput.setVisibility(View.GONE);
					refreshSmartUiElementsDataSet(spinnerIndex, fieldLayout);

				}
			});
			
			if (editText != null) {

				// The watcher also catches the setText from the list dialog, so a choice is stored
				// both here and by the dialog handler with the same value.
				editText.addTextChangedListener(new TextWatcher() {
					public void onTextChanged(CharSequence c, int start,int before, int count) {
						waringTextViewInput.setVisibility(View.GONE);

					}

					public void beforeTextChanged(CharSequence s, int start,int count, int after) {
						// this space intentionally left blank
					}

					// the user's changes are saved here
					public void afterTextChanged(Editable string) {
						DebugUtility.debugLog("afterTextChanged string"+ string);
						SmartUIElement element = mSmartUIElementsToBeDisplayed.get(spinnerIndex);
						element.setValue(string.toString());
						mSmartUIElementsToBeDisplayed.set(spinnerIndex, element);
					}
				});
			}
		}
		fieldLayout.setTag(position);
		fieldLayout.addView(spinnerView);
	}
	
	/**
	 * Shows the options in a single-choice dialog; picking one sets the field text and the element
	 * value at spinnerIndex. Cancel only keeps the field non-editable and closes the dialog.
	 */
	private void setSelectListTypeUi(final ArrayList<String> options, final EditText selectDateText,final int spinnerIndex) {
		 final AlertDialog.Builder builderSingle = new AlertDialog.Builder(ComposeScreenActivity.this);
		 builderSingle.setTitle(mResources.getString(R.string.select));
		 final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ComposeScreenActivity.this, android.R.layout.select_dialog_singlechoice, options);
		 builderSingle.setNegativeButton(mResources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(options!=null && options.size()>0)
						{
						   selectDateText.setKeyListener(null);
						   AppUtility.hideSoftKeyboard(ComposeScreenActivity.this);
						}
						dialog.dismiss();
					}
			    });

         builderSingle.setAdapter( arrayAdapter,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String strName = arrayAdapter.getItem(which);
							selectDateText.setText(strName);
							SmartUIElement element = mSmartUIElementsToBeDisplayed.get(spinnerIndex);
							element.setValue(strName);
							mSmartUIElementsToBeDisplayed.set(spinnerIndex, element);
						}
					});
		builderSingle.show();
	}
	

	/**
	 * Renders a location field whose button opens LocationActivity for a result with request code
	 * 5, or asks the user to turn on location settings first. mLocationIndex records this field so
	 * the result reaches refreshLocationField for the right element.
	 */
	private void renderLocationTypeUi(final SmartUIElement smartUIElement, final LinearLayout fieldLayout,int index) {
		View locationView = LayoutInflater.from(this).inflate(R.layout.tmlt_location_chatlet, null);
		TeamchatTextView locationLabelTextView = (TeamchatTextView) locationView.findViewById(R.id.location_label);
		final TeamchatButton addLocationBtn = (TeamchatButton) locationView.findViewById(R.id.add_location);
		final TeamchatTextView waringTextViewLocation = (TeamchatTextView) locationView.findViewById(R.id.warning_label);
		LinearLayout inputLabelContainerLocation = (LinearLayout) locationView.findViewById(R.id.input_labelcontainer);
		final int loactionIndex = index;
		if(smartUIElement.getPlaceHolder()!=null)
		  locationLabelTextView.setText(smartUIElement.getPlaceHolder());
		
		inputLabelContainerLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (addLocationBtn.getVisibility() == View.GONE) {
					addLocationBtn.setVisibility(View.VISIBLE);
				}
				
				refreshSmartUiElementsDataSet(loactionIndex, fieldLayout);
				waringTextViewLocation.setVisibility(View.GONE);
				AppUtility.hideSoftKeyboard(ComposeScreenActivity.this);
			}
		});
		addLocationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isLocationSettingEnabled = TeamchatLocationManager.isLocationSettingsEnabled(ComposeScreenActivity.this);
				if(isLocationSettingEnabled){
				mLocationIndex = loactionIndex;
				Intent intent = new Intent(ComposeScreenActivity.this,LocationActivity.class);
				intent.putExtra("intent_room_id", mRoomId);
				intent.putExtra(Constants.LocationConstants.CALLER,2);
				startActivityForResult(intent,5);
				}else{
					AppUtility.showToastMessage(ComposeScreenActivity.this, "Please enable location setting !");
					TeamchatLocationManager.enableProvider(ComposeScreenActivity.this);
				}

			}
		});
		fieldLayout.setTag(Integer.valueOf(index));
		fieldLayout.addView(locationView);

	}

	/**
	 * Renders multi-select and checkbox elements with MultiSelectionSpinner. Options are the
	 * non-empty val strings. A stored value is split on commas with any surrounding whitespace to
	 * preselect items, so Red , Blue preselects Red and Blue.
	 */
	private void renderMultiSelectTypeUi(SmartUIElement smartUIElement,final LinearLayout fieldLayout, int index) {
		View multiSelectView = getLayoutInflater().inflate(R.layout.tmlt_multiple_select_chatlet, null);
		TeamchatTextView multiSelectViewHint = (TeamchatTextView) multiSelectView.findViewById(R.id.input_label);
		final MultiSelectionSpinner multiSelectSpinner  = (MultiSelectionSpinner) multiSelectView.findViewById(R.id.input_value);
		final TeamchatTextView waringTextViewMultiSelect = (TeamchatTextView) multiSelectView.findViewById(R.id.warning_label);
		LinearLayout inputLabelContainerMultiSelect = (LinearLayout) multiSelectView.findViewById(R.id.input_labelcontainer);
		
		final int multiSelectIndex =index; 
		
		multiSelectSpinner.setOnMultiSelectOkButtonClickListener(new OnMultiSelectOkButtonClickListener() {
			@Override
			public void onMultiSelectOkButtonClick() {
				// This selected-items string is what valueJson sends for the field and what the
				// split below turns back into a preselection.
				String string = multiSelectSpinner.getSelectedItemsAsString();
				SmartUIElement element = mSmartUIElementsToBeDisplayed.get(multiSelectIndex);
				element.setValue(string);
				mSmartUIElementsToBeDisplayed.set(multiSelectIndex, element);
			}
		});
		
		
		if (smartUIElement.getPlaceHolder() != null)
			multiSelectViewHint.setText(smartUIElement.getPlaceHolder());

		if (smartUIElement.getOptions() != null) {
			ArrayList<String> options = new ArrayList<String>();
			for (int k = 0; k < smartUIElement.getOptions().length(); k++) {
				JSONObject optionJson = null;
				try {
					optionJson = smartUIElement.getOptions().getJSONObject(k);
					if (optionJson.has("val")) {
						String value = optionJson.getString("val");
						if (value.length() > 0)
							options.add(value);
					}

				} catch (JSONException e) {
					DebugUtility.printStackTrace(e);
				}
			}
			
			if (options!= null && options.size()>0)
				multiSelectSpinner.setItems(options);
			
			if (smartUIElement.getValue() != null
					&& smartUIElement.getValue().length() > 0) {
				String val = smartUIElement.getValue();
				List<String> items = Arrays.asList(val.split("\\s*,\\s*"));
				multiSelectSpinner.setSelection(items);
			}
		}
		
		if (!smartUIElement.isIsToExapand()) {
			if (multiSelectSpinner != null)
				multiSelectSpinner.setVisibility(View.GONE);
		} else {
			if (multiSelectSpinner != null)
				multiSelectSpinner.setVisibility(View.VISIBLE);
		}
		
		inputLabelContainerMultiSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (multiSelectSpinner.getVisibility() == View.GONE) {
					multiSelectSpinner.setVisibility(View.VISIBLE);
				}
				refreshSmartUiElementsDataSet(multiSelectIndex, fieldLayout);
				waringTextViewMultiSelect.setVisibility(View.GONE);
				AppUtility.hideSoftKeyboard(ComposeScreenActivity.this);

			}
		});
		
		fieldLayout.setTag(Integer.valueOf(index));
		fieldLayout.addView(multiSelectView);

	}

	/**
	 * Renders a radio group with one button per non-empty option; checking a button stores its
	 * text in the element at index. Button IDs start at 1 so each is distinct and positive, which
	 * lets onCheckedChanged find the checked button with findViewById.
	 */
	private void renderRadioGroupTypeUi(SmartUIElement smartUIElement,final LinearLayout fieldLayout, int index) {
		View radioBtnView = getLayoutInflater().inflate(R.layout.tmlt_radio_btn_chatlet, null);
		TeamchatTextView radioBtnHint = (TeamchatTextView) radioBtnView.findViewById(R.id.input_label);
		final RadioGroup radioBtnGroup = (RadioGroup) radioBtnView.findViewById(R.id.input_value);
		LinearLayout inputLabelContainerRadioGroup = (LinearLayout) radioBtnView.findViewById(R.id.input_labelcontainer);
		final TeamchatTextView waringTextViewRadioGroup = (TeamchatTextView) radioBtnView.findViewById(R.id.warning_label);

		if (smartUIElement.getPlaceHolder() != null) {
			radioBtnHint.setText(smartUIElement.getPlaceHolder());
		}
		if (smartUIElement.getOptions() != null) {
			ArrayList<String> options = new ArrayList<String>();
			for (int k = 0; k < smartUIElement.getOptions().length(); k++) {
				JSONObject optionJson = null;
				try {
					optionJson = smartUIElement.getOptions().getJSONObject(k);
					if (optionJson.has("val")) {
						String value = optionJson.getString("val");
						if (value.length() > 0)
							options.add(value);
					}

				} catch (JSONException e) {
					DebugUtility.printStackTrace(e);
				}
			}
			
			if (options != null && options.size() > 0) {
				for (int row = 0; row < 1; row++) {
					LinearLayout ll = new LinearLayout(this);
					ll.setOrientation(LinearLayout.VERTICAL);

					for (int m = 0; m < options.size(); m++) {
						RadioButton rdbtn = new RadioButton(this);
						rdbtn.setId((m + 1));
						rdbtn.setText(options.get(m));
						radioBtnGroup.addView(rdbtn);
						rdbtn.setTextColor(getResources().getColor(R.color.chatlet_compose_label_color));
						rdbtn.setTextSize(getResources().getDimension(R.dimen.compose_label_txt));

					}

				}
			}
			
			// Preselection by matching text runs before the change listener is attached, so it
			// does not write back to the element, which already holds that value.
			if (smartUIElement.getValue() != null&& smartUIElement.getValue().length() > 0) {
				int radioButtonCount = radioBtnGroup.getChildCount();
				for (int k = 0; k < radioButtonCount; k++) {
				   RadioButton rBtn = (RadioButton) radioBtnGroup.getChildAt(k);
					if (rBtn!=null && rBtn.getText()!=null && rBtn.getText().equals(smartUIElement.getValue())) {
						rBtn.setChecked(true);
						break;
				   }
			   }
			}
			
		}

		final int radioIndex = index;

		radioBtnGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				RadioButton btn= (RadioButton) group.findViewById(checkedId);
				if(btn!=null)
				{
					  String selected = btn.getText().toString();
					  if(selected!=null && selected.length()>0 )
					  {
							SmartUIElement element = mSmartUIElementsToBeDisplayed.get(radioIndex);
							element.setValue(selected);
							mSmartUIElementsToBeDisplayed.set(radioIndex, element);
					  }

				}
			}
		});

		if (!smartUIElement.isIsToExapand()) {
			if (radioBtnGroup != null)
				radioBtnGroup.setVisibility(View.GONE);
		} else {
			if (radioBtnGroup != null)
				radioBtnGroup.setVisibility(View.VISIBLE);
		}

		inputLabelContainerRadioGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (radioBtnGroup.getVisibility() == View.GONE) {
					radioBtnGroup.setVisibility(View.VISIBLE);
				}
				waringTextViewRadioGroup.setVisibility(View.GONE);
				refreshSmartUiElementsDataSet(radioIndex,fieldLayout);
				AppUtility.hideSoftKeyboard(ComposeScreenActivity.this);

			}
		});
		
		
		
		fieldLayout.setTag(Integer.valueOf(index));
		fieldLayout.addView(radioBtnView);

	}

	/**
	 * Renders a plain text box for new chatlets. Unlike the reply inputs it has no watcher writing
	 * into the element; validateFormsForNewChatletAndPost reads the text through the et_template
	 * ID when posting. The view is tagged with the element type, which that validation uses to
	 * find text boxes.
	 */
	private void renderNewChatletTypeUi(final SmartUIElement smartUIElement,final LinearLayout fieldLayout, int index) {

		View newChatletView = getLayoutInflater().inflate(R.layout.compose_edittext_template, null);
		final TeamchatEditText editText  = (TeamchatEditText) newChatletView.findViewById(R.id.et_template);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		editText.setTextColor(getResources().getColor(R.color.gray_3));
		editText.setLayoutParams(params);
		
		if (smartUIElement.getValue() != null && !smartUIElement.getValue().equals("")) {
			editText.setText(smartUIElement.getValue());
			editText.setSelection(editText.getText().toString().length());
		} else {
			editText.setHint(smartUIElement.getPlaceHolder());
			editText.setSelection(editText.getText().toString().length());
		}
		
		fieldLayout.setTag(index);
		
		// Restores the placeholder hint when the box loses focus while empty.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (TextUtils.isEmpty(editText.getText())) {
						editText.setHint(smartUIElement.getPlaceHolder());
					}
				}

			}
		});

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String stg = s.toString();
				if (s.length() == 0) {
					editText.setHint(smartUIElement.getPlaceHolder());
				}

			}
		});

		newChatletView.setTag(smartUIElement.getType());
		fieldLayout.addView(newChatletView);
	}

	/**
	 * Adds the views for the displayed elements, in order, to fieldLayout. Reply forms pick a
	 * renderer by UI type and attach type; new forms use the attach, task list or spinner renderer
	 * and a plain text box for everything else. Lookups elsewhere by child position rely on each
	 * element adding exactly one child.
	 */
	private void renderUiUSingSmartElement(LinearLayout fieldLayout,ArrayList<SmartUIElement> smartUIElements) {
		if (fieldLayout != null && smartUIElements != null) {
		for(int index = 0 ; index < smartUIElements.size();index++){
			SmartUIElement smartUIElement = smartUIElements.get(index);
			if (smartUIElement != null && smartUIElement.getSmartUIType() != null) {
				switch (smartUIElement.getSmartUIType()) {

				case SmartUITypeInput:
				case SmartUITypeSelect:
				case SmartUITypeMultiSelect:
				case SmartUITypeCheckbox:
				case SmartUITypeRadioGroup:
				case SmartUITypeDate:
				case SmartUITypeLocation:
				case SmartUITypeAttach:
				case SmartUITypeList:

					// For Reply Chatlet Process
					if (mFormType == ChatletSubCategoryActivity.PostChatLetType.reply.ordinal()) {

						switch (smartUIElement.getSmartUIType()) {

						case SmartUITypeInput:
							// Reply inputs whose text type is date get the date picker field
							// instead of a text box.
							if (smartUIElement.getTextType() == SmartUIElement.TextType.TextTypeDate)
								renderDatePickerTypeUi(smartUIElement,
										fieldLayout, index);
							else
								renderEditTextTypeUi(smartUIElement,
										fieldLayout, index);
							break;

						case SmartUITypeSelect:
							renderSpinnerTypeUi(smartUIElement, fieldLayout,
									index);
							break;

						case SmartUITypeMultiSelect:
						case SmartUITypeCheckbox:
							renderMultiSelectTypeUi(smartUIElement,
									fieldLayout, index);
							break;

						case SmartUITypeRadioGroup:
							renderRadioGroupTypeUi(smartUIElement, fieldLayout,
									index);
							break;

						case SmartUITypeLocation:
							renderLocationTypeUi(smartUIElement, fieldLayout,
									index);
							break;

						case SmartUITypeAttach:

							if (smartUIElement.getAttachType() == SmartUIElement.AttachType.AttachTypeImage) {
								renderImageTypeUi(smartUIElement, fieldLayout,
										index);
							}
							else if (smartUIElement.getAttachType() == SmartUIElement.AttachType.AttachTypeContact) {
								this.mContactIndex = index;
								renderContactPickerUi(smartUIElement,
										fieldLayout, index);
							} 
							else if (smartUIElement.getAttachType() == SmartUIElement.AttachType.AttachTypeVideo) {
								renderVideoTypeUi(smartUIElement, fieldLayout,
										index);
							} 
							else if (smartUIElement.getAttachType() == SmartUIElement.AttachType.AttachTypeLocation) {
								renderLocationTypeUi(smartUIElement, fieldLayout, index);
							}
							 else if (smartUIElement.getAttachType() == SmartUIElement.AttachType.AttachTypeFile) {
								 renderFileChatletTypeUi(smartUIElement, fieldLayout, index);
								}
							break;

						default:
							break;
						}
					}
					// For New Chatlet Process
					else {
						if (smartUIElement.getSmartUIType() == SmartUIElement.SmartUIType.SmartUITypeAttach)
							renderAttachTypeUi(smartUIElement, fieldLayout,
									index);
						else if (smartUIElement.getSmartUIType() == SmartUIElement.SmartUIType.SmartUITypeList) {
							renderTaskChatletTypeUi(smartUIElement, fieldLayout,
									index);
						}

						else if (smartUIElement.getSmartUIType() == SmartUIElement.SmartUIType.SmartUITypeSelect) {
							renderSpinnerTypeUi(smartUIElement, fieldLayout,
									index);
						}

						else
							renderNewChatletTypeUi(smartUIElement,
									fieldLayout, index);
					}
					break;

				case SmartUITypeLabel:
					renderLabelTypeUi(smartUIElement, fieldLayout);
					break;

				default:
					break;

				}
			}
		}
		}

	}

	
	/**
	 * Renders a reply image field: a label that expands the attach area, a button that records
	 * mImageAttachIndex and opens the upload dialog, and a caption box. Setting mIsAttachImageView
	 * sends the later upload callback to refreshImageAttachField.
	 */
	private void renderImageTypeUi(final SmartUIElement smartUIElement,final LinearLayout fieldLayout, final int index) {
		
		View imageChatletView = getLayoutInflater().inflate(R.layout.tmlt_reply_img_chatlet, null);
		TeamchatButton prviewAttachBtn = (TeamchatButton) imageChatletView.findViewById(R.id.preview_imag_btn);
		final TeamchatTextView waringTextViewContact = (TeamchatTextView) imageChatletView.findViewById(R.id.warning_label);
		LinearLayout inputLabelContainerLocation = (LinearLayout) imageChatletView.findViewById(R.id.input_labelcontainer);
		final LinearLayout imageAttachView  = (LinearLayout) imageChatletView.findViewById(R.id.img_attach_layout);
		TeamchatTextView imgLabelTextView = (TeamchatTextView) imageChatletView.findViewById(R.id.img_type_label);
		mIsAttachImageView=true;
		
		if(smartUIElement.getPlaceHolder()!=null)
			imgLabelTextView.setText(smartUIElement.getPlaceHolder());
		
		inputLabelContainerLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (imageAttachView.getVisibility() == View.GONE) {
					imageAttachView.setVisibility(View.VISIBLE);
				}
				refreshSmartUiElementsDataSet(index, fieldLayout);
				waringTextViewContact.setVisibility(View.GONE);
				AppUtility.hideSoftKeyboard(ComposeScreenActivity.this);

			}
		});
		
		prviewAttachBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mImageAttachIndex=index;
				selectImage();
			}
		});
		
		final TeamchatEditText captiontext = (TeamchatEditText) imageChatletView.findViewById(R.id.caption_edit);
		final TeamchatTextView charCount = (TeamchatTextView) imageChatletView.findViewById(R.id.maxnumtext);
		captiontext.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// The counter shows characters used and left out of 140, so 40 typed gives 40/100.
				// Past 140 neither the counter nor the stored caption changes, so the caption
				// keeps the last value that had 140 or fewer characters.
				int max_no = 140;
				if (s.toString().length() <= max_no) {
					String chars = s.toString();
					int charLength = chars.length();
					int remainCharLength = max_no - charLength;
					chars = charLength + "/" + remainCharLength;
					charCount.setText(chars);
					smartUIElement.setmCaption(s.toString());
				}
			}
		});
		
		imageChatletView.setTag(smartUIElement.getType());
		fieldLayout.setTag(Integer.valueOf(index));
		fieldLayout.addView(imageChatletView);
	}
	
	/**
	 * Renders a reply file field in the same pattern as the image field, but the button records
	 * mFileAttachIndex and opens FileDialog, and the caption box only updates its counter, not the
	 * element.
	 */
	private void renderFileChatletTypeUi(final SmartUIElement smartUIElement,final LinearLayout fieldLayout, final int index) {
		View imageChatletView = getLayoutInflater().inflate(R.layout.tmlt_reply_file_chatlet, null);
		TeamchatButton prviewAttachBtn = (TeamchatButton) imageChatletView.findViewById(R.id.preview_imag_btn);
		final TeamchatTextView waringTextViewContact = (TeamchatTextView) imageChatletView.findViewById(R.id.warning_label);
		LinearLayout inputLabelContainerLocation = (LinearLayout) imageChatletView.findViewById(R.id.input_labelcontainer);
		final LinearLayout imageAttachView  = (LinearLayout) imageChatletView.findViewById(R.id.file_attach_layout);
		TeamchatTextView imgLabelTextView = (TeamchatTextView) imageChatletView.findViewById(R.id.img_type_label);
		mIsAttachImageView=true;
		
		if(smartUIElement.getPlaceHolder()!=null)
			imgLabelTextView.setText(smartUIElement.getPlaceHolder());
		
		inputLabelContainerLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (imageAttachView.getVisibility() == View.GONE) {
					imageAttachView.setVisibility(View.VISIBLE);
				}
				refreshSmartUiElementsDataSet(index, fieldLayout);
				waringTextViewContact.setVisibility(View.GONE);
				AppUtility.hideSoftKeyboard(ComposeScreenActivity.this);

			}
		});
		
		prviewAttachBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFileAttachIndex=index;
				selectFile();
			}
		});
		
		final TeamchatEditText captiontext = (TeamchatEditText) imageChatletView.findViewById(R.id.caption_edit);
		final TeamchatTextView charCount = (TeamchatTextView) imageChatletView.findViewById(R.id.maxnumtext);
		captiontext.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				int max_no = 140;
				if (s.toString().length() <= max_no) {
					String chars = s.toString();
					int charLength = chars.length();
					int remainCharLength = max_no - charLength;
					chars = charLength + "/" + remainCharLength;
					charCount.setText(chars);
				}
			}
		});
		
		imageChatletView.setTag(smartUIElement.getType());
		fieldLayout.setTag(Integer.valueOf(index));
		fieldLayout.addView(imageChatletView);
	}
	
	/**
	 * Opens FileDialog at the external storage root for request code 30, with directory selection
	 * off and a format filter built by splitting the comma-separated extension list.
	 */
	private void selectFile() {

		Intent fileDialog = new Intent(this, FileDialog.class);
		fileDialog.putExtra("START_PATH", Environment
				.getExternalStorageDirectory().toString());
		fileDialog.putExtra("SELECTION_MODE", 1);
		fileDialog.putExtra("CAN_SELECT_DIR", false);
		String FILES_TYPE = "xls,csv,xlsx,xltx,xltm,xlsb,xlam,xml,html,doc,txt,pdf,ps,rtf,wpd,docx,docm,dotx,dotm,odt,ppt,pptx,hlp,pptm,potx,potm,ppam,ppsx,ppsm,sldx,sldm,thmx,jpg,jpeg,png,gif,tiff,pst,bmp,exif,raw,ppm,pgm,pbm,pnm,webp,wav,aiff,au,mp3,wma,ra,ram,rm,mid,ogg,flv,avi,mov,mp4,mpg,wmv,3gp,asf";

		fileDialog
				.putExtra(
						"FORMAT_FILTER",
						FILES_TYPE
								.split(","));
		startActivityForResult(fileDialog, 30);
	}

	/**
	 * Renders a reply video field; its button records mAttachUiIndex and picks a video through
	 * selectVideo. As with the file field, the caption box only updates its counter.
	 */
	private void renderVideoTypeUi(final SmartUIElement smartUIElement,final LinearLayout fieldLayout, final int index) {
		View imageChatletView = getLayoutInflater().inflate(R.layout.tmlt_reply_video_chatlet, null);
		TeamchatButton prviewAttachBtn = (TeamchatButton) imageChatletView.findViewById(R.id.preview_imag_btn);
		final TeamchatTextView waringTextViewContact = (TeamchatTextView) imageChatletView.findViewById(R.id.warning_label);
		LinearLayout inputLabelContainerLocation = (LinearLayout) imageChatletView.findViewById(R.id.input_labelcontainer);
		final LinearLayout imageAttachView  = (LinearLayout) imageChatletView.findViewById(R.id.img_attach_layout);
		TeamchatTextView imgLabelTextView = (TeamchatTextView) imageChatletView.findViewById(R.id.img_type_label);
		mIsAttachImageView=true;
		
		if(smartUIElement.getPlaceHolder()!=null)
			imgLabelTextView.setText(smartUIElement.getPlaceHolder());
		
		inputLabelContainerLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (imageAttachView.getVisibility() == View.GONE) {
					imageAttachView.setVisibility(View.VISIBLE);
				}
				refreshSmartUiElementsDataSet(index, fieldLayout);
				waringTextViewContact.setVisibility(View.GONE);
				AppUtility.hideSoftKeyboard(ComposeScreenActivity.this);

			}
		});
		
		prviewAttachBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAttachUiIndex=index;
				selectVideo();
			}
		});
		
		final TeamchatEditText captiontext = (TeamchatEditText) imageChatletView.findViewById(R.id.caption_edit);
		final TeamchatTextView charCount = (TeamchatTextView) imageChatletView.findViewById(R.id.maxnumtext);
		captiontext.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				int max_no = 140;
				if (s.toString().length() <= max_no) {
					String chars = s.toString();
					int charLength = chars.length();
					int remainCharLength = max_no - charLength;
					chars = charLength + "/" + remainCharLength;
					charCount.setText(chars);
				}
			}
		});
		
		imageChatletView.setTag(smartUIElement.getType());
		fieldLayout.setTag(Integer.valueOf(index));
		fieldLayout.addView(imageChatletView);
	}

								

	/**
	 * Renders a new-chatlet attach field. Only image attaches get a real view, whose button
	 * records mAttachUiIndex for refreshAttachField; other attach types get an empty View so the
	 * child count still matches the element count.
	 */
	private void renderAttachTypeUi(final SmartUIElement smartUIElement,final LinearLayout fieldLayout,final int index) {

		if (smartUIElement.getAttachType() == SmartUIElement.AttachType.AttachTypeImage)// render Image type UI
		{
		View imageChatletView = getLayoutInflater().inflate(R.layout.tmlt_image_chatlet, null);
		TeamchatButton attachBtn = (TeamchatButton) imageChatletView.findViewById(R.id.attach_btn);
		attachBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAttachUiIndex=index;
				selectImage();

			}
		});
		imageChatletView.setTag(smartUIElement.getType());
		fieldLayout.setTag(Integer.valueOf(index));
		fieldLayout.addView(imageChatletView);
		}
		else
			fieldLayout.addView(new View(this));

	}

	/**
	 * Renders a contact field with the multi or single contact layout; both wire the label to
	 * reveal the add button and the button to record mContactIndex and open the system contact
	 * picker.
	 */
	private void renderContactPickerUi(SmartUIElement smartUIElement,
			final LinearLayout fieldLayout, final int index) {

		if (smartUIElement.isAttachMulti()) {
			View attachSingleContactView = LayoutInflater.from(this).inflate(R.layout.tmlt_multicontact_chatlet, null);
			TeamchatTextView contactLabelTextView = (TeamchatTextView) attachSingleContactView.findViewById(R.id.contact_label);
			final TeamchatButton addContactBtn = (TeamchatButton) attachSingleContactView.findViewById(R.id.add_contact);
			final TeamchatTextView waringTextViewContact = (TeamchatTextView) attachSingleContactView.findViewById(R.id.warning_label);
			LinearLayout inputLabelContainerLocation = (LinearLayout) attachSingleContactView.findViewById(R.id.input_labelcontainer);
			final int contactIndex = index;
			if (smartUIElement.getPlaceHolder() != null)
				contactLabelTextView.setText(smartUIElement.getPlaceHolder());

			inputLabelContainerLocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (addContactBtn.getVisibility() == View.GONE) {
						addContactBtn.setVisibility(View.VISIBLE);
					}
					refreshSmartUiElementsDataSet(contactIndex, fieldLayout);
					waringTextViewContact.setVisibility(View.GONE);
					AppUtility.hideSoftKeyboard(ComposeScreenActivity.this);
				}
			});

			addContactBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mContactIndex = index;
					selectContact();
				}

			});
			fieldLayout.setTag(Integer.valueOf(index));
			fieldLayout.addView(attachSingleContactView);
		} else {
			View attachSingleContactView = LayoutInflater.from(this).inflate(R.layout.tmlt_contact_chatlet, null);
			TeamchatTextView contactLabelTextView = (TeamchatTextView) attachSingleContactView.findViewById(R.id.contact_label);
			final TeamchatButton addContactBtn = (TeamchatButton) attachSingleContactView.findViewById(R.id.add_contact);
			final TeamchatTextView waringTextViewContact = (TeamchatTextView) attachSingleContactView.findViewById(R.id.warning_label);
			LinearLayout inputLabelContainerLocation = (LinearLayout) attachSingleContactView.findViewById(R.id.input_labelcontainer);
			final int contactIndex = index;
			if (smartUIElement.getPlaceHolder() != null)
				contactLabelTextView.setText(smartUIElement.getPlaceHolder());

			inputLabelContainerLocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (addContactBtn.getVisibility() == View.GONE) {
						addContactBtn.setVisibility(View.VISIBLE);
					}
					refreshSmartUiElementsDataSet(contactIndex, fieldLayout);
					waringTextViewContact.setVisibility(View.GONE);
					AppUtility.hideSoftKeyboard(ComposeScreenActivity.this);
				}
			});

			addContactBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mContactIndex = index;
					selectContact();
				}

			});
			fieldLayout.setTag(Integer.valueOf(index));
			fieldLayout.addView(attachSingleContactView);
		}
	}

	/**
	 * Request 13 returns the picked contact's data, which handleContactSelection forwards to
	 * ContactInfoActivity.
	 */
	private void selectContact() {
		final Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(pickContactIntent, 13);

	}

	/**
	 * Renders four option boxes for a task list; each box's watcher rewrites its own slot in the
	 * element's comma-joined value. A stored options array of exactly four entries prefills the
	 * boxes, and the hints are the placeholder plus the slot number, such as Option 1.
	 */
	private void renderTaskChatletTypeUi(final SmartUIElement smartUIElement,final LinearLayout fieldLayout, final int index) {
		View taskChatletView = getLayoutInflater().inflate(R.layout.tmlt_task_chatlet, null);
		final TeamchatEditText option1 = (TeamchatEditText) taskChatletView.findViewById(R.id.task_option1);
		setTextChangeWatcher(option1, index, 0);
		final TeamchatEditText option2 = (TeamchatEditText) taskChatletView.findViewById(R.id.task_option2);
		setTextChangeWatcher(option2, index, 1);
		final TeamchatEditText option3 = (TeamchatEditText) taskChatletView.findViewById(R.id.task_option3);
		setTextChangeWatcher(option3, index, 2);
		final TeamchatEditText option4 = (TeamchatEditText) taskChatletView.findViewById(R.id.task_option4);
		setTextChangeWatcher(option4, index, 3);
		if (smartUIElement.getOptions() != null) {
			if (smartUIElement.getOptions().length() == 4) {

				String[] optionArray = new String[smartUIElement.getOptions().length()];
				for (int i = 0; i < smartUIElement.getOptions().length(); i++) {
					JSONObject valJson;
					try {
						valJson = smartUIElement.getOptions().getJSONObject(i);
						if (valJson != null && valJson.has("val")) {
							optionArray[i] = valJson.getString("val");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				// setText fires the watchers attached above, so prefilling also rebuilds the
				// element value slot by slot.
				option1.setText(optionArray[0]);
				option2.setText(optionArray[1]);
				option3.setText(optionArray[2]);
				option4.setText(optionArray[3]);
			}
		}
		option1.setHint(smartUIElement.getPlaceHolder() + " 1");
		option2.setHint(smartUIElement.getPlaceHolder() + " 2");
		option3.setHint(smartUIElement.getPlaceHolder() + " 3");
		option4.setHint(smartUIElement.getPlaceHolder() + " 4");

		taskChatletView.setTag(smartUIElement.getType());
		fieldLayout.setTag(Integer.valueOf(index));
		fieldLayout.addView(taskChatletView);
	}

	/**
	 * Attaches a watcher that stores the box's text into slot editTextIndex of the element's value
	 * through generateOptionsValue.
	 */
	private void setTextChangeWatcher(TeamchatEditText editText ,final int smartElementIndex, final int editTextIndex) {

		if (editText != null) {
			editText.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence c, int start,int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start,int count, int after) {
					// this space intentionally left blank
				}

				// the user's changes are saved here
				public void afterTextChanged(Editable string) {
					SmartUIElement element = mSmartUIElementsToBeDisplayed.get(smartElementIndex);
					String val = generateOptionsValue(element.getValue(), string.toString(), editTextIndex);
					element.setValue(val);
					mSmartUIElementsToBeDisplayed.set(smartElementIndex, element);
				}
			});
		}

	}

	// Builds the comma separated value of the four task options, replacing the option at editTextIndex
	private String generateOptionsValue(String elementString, String string,int editTextIndex) {
		// Starting from a null value, where countMatches gives 0, typing Milk in slot 1 yields "
		// ,Milk, , "; typing Eggs in slot 0 then splits that into four parts and gives "Eggs,Milk,
		// , ".
		String val = elementString;
		if (StringUtils.countMatches(val, ",") == 3) {
			// The -1 limit keeps trailing empty parts, so a cleared last slot still counts as one
			// of the four.
			String[] valArray = val.split(",", -1);

			if (editTextIndex < valArray.length)
				valArray[editTextIndex] = string.toString();

			if (valArray.length == 4)
				val = valArray[0] + "," + valArray[1] + "," + valArray[2] + "," + valArray[3];
		} else {
			// Without exactly three commas the value is rebuilt from this slot alone, with single
			// spaces in the other three; a comma typed into an option therefore resets the other
			// slots on the next edit.
			switch (editTextIndex) {
			case 0:
				val = string + ", , , ";
				break;
			case 1:
				val = " ," + string + ", , ";
				break;
			case 2:
				val = " , ," + string + ", ";
				break;
			case 3:
				val = " , , ," + string;
				break;
			default:
				break;
			}

		}

		return val;
	}

	/**
	 * Image picking goes through the upload utility's dialog; onActivityResult hands request codes
	 * 1 to 3 back to the same utility.
	 */
	private void selectImage() {
	   UploadProfileImageUtility.showUploadDialog();
	}
	
	/**
	 * Request 16 returns the chosen video's URI to handleVideoChatlet.
	 */
	private void selectVideo() {

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		startActivityForResult(intent,
				16);
	}


	/**
	 * Applies each element's expanded flag to the input_value view of the child at the same
	 * position: collapsed elements are hidden, and expanded ones are shown only if they have
	 * options. Expanded plain inputs keep whatever their own click handlers set.
	 */
	private void collapseAndRefreshView(LinearLayout parentLayout) {
		if (parentLayout != null) {
			for (int i = 0; i < parentLayout.getChildCount(); ++i) {
				View childView = parentLayout.getChildAt(i);
				SmartUIElement smartUiElement = mSmartUIElementsToBeDisplayed.get(i);
				if (childView != null) {
					View inputValue = childView.findViewById(R.id.input_value);
					if (inputValue != null) {
						if (smartUiElement.isIsToExapand()) {
							if (smartUiElement.getOptions() != null)
								inputValue.setVisibility(View.VISIBLE);
						} else
							inputValue.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	/* This is method is responsible to show the keyBoard for First Edit text available in views */
	
	private void showKeyBoardForFirstEditText(LinearLayout parentLayout) {
		// Reply forms stop at the first child that has an input_value view and give it focus and
		// keyboard only if it is a text input. New forms focus the first et_template box and show
		// the keyboard.
		if (parentLayout != null) {
			for (int i = 0; i < parentLayout.getChildCount(); ++i) {
				View childView = parentLayout.getChildAt(i);
				SmartUIElement smartUiElement = mSmartUIElementsToBeDisplayed.get(i);
				if (childView != null) {
					
					if(mFormType == ChatletSubCategoryActivity.PostChatLetType.reply.ordinal()){
					   View inputValue = childView.findViewById(R.id.input_value);
					   if (inputValue != null) { 
						if(smartUiElement.getSmartUIType()==SmartUIElement.SmartUIType.SmartUITypeInput){
						 inputValue.setVisibility(View.VISIBLE);
						 inputValue.requestFocus();
						 if( inputValue instanceof EditText ){
						     AppUtility.showSoftKeyboard(this, inputValue);
						 }
						}
						return;
					  }}else {
						   View inputValue = childView.findViewById(R.id.et_template);
						   if (inputValue != null) {
							  inputValue.requestFocus();
							  if( inputValue instanceof EditText )
							     AppUtility.showSoftKeyboard(this, inputValue);
							   return;
						  }
					}
				}
			}
		}
	}
	
	// This is Responsible to handle the Next action of Edit Text of Software Keyboard.
	private void editDoneAction(LinearLayout parentLayout, int inputIndex){
		// Moves focus from the field at inputIndex to the next child with an input_value view,
		// shows it, hides the keyboard for selection controls, and collapses other empty fields
		// through refreshSmartUiElementsDataSet. On the last field nothing happens.
		if (parentLayout != null) {
			if(inputIndex+1<mSmartUIElementsToBeDisplayed.size()){
				for (int i = inputIndex+1; i < parentLayout.getChildCount(); ++i) {
					View childView = parentLayout.getChildAt(i);
					if (childView != null) {
		
						View inputValue = childView.findViewById(R.id.input_value);
						if (inputValue != null) {
								inputValue.setVisibility(View.VISIBLE);
								inputValue.requestFocus();
								if (inputValue instanceof MultiSelectionSpinner
										|| inputValue instanceof Spinner 
										|| inputValue instanceof RadioGroup) {
									AppUtility.hideSoftKeyboard(this);
								}
								refreshSmartUiElementsDataSet(i, parentLayout);
							return;	
						}
					}
				}
			}
		}
	}
	
	/**
	 * Stores a chosen location in the element at index and redraws its view. The geocoder's first
	 * address line replaces locVal; locationInfo carries the coordinate as text and as numbers
	 * (under both long and lng), accuracy, provider, name and mtype. If geocoding throws,
	 * including on an empty result list at get(0), the puts are skipped and locationInfo stays
	 * empty while the passed address and coordinate are still stored.
	 */
	private void refreshLocationField(LinearLayout parentLayout, int index,
			String locVal, final Location location, String provider) {

		SmartUIElement sUiElement = mSmartUIElementsToBeDisplayed.get(index);
		Geocoder gcd = new Geocoder(this, Locale.getDefault());
		JSONObject locationInfo = new JSONObject();

		if (location != null) {
			try {
				List<Address> list = gcd.getFromLocation(
						location.getLatitude(), location.getLongitude(), 1);
				Address address = list.get(0);
				if (address != null) {
					locVal = address.getAddressLine(0);
				}
				try {
					locationInfo.put("location", location.getLatitude()
							+ "," + location.getLongitude());
					locationInfo.put("lat", location.getLatitude());
					locationInfo.put("long", location.getLongitude());
					locationInfo.put("lng", location.getLongitude());
					locationInfo.put("accuracy", location.getAccuracy());
					locationInfo.put("provider", provider);
					locationInfo.put("locName", locVal);
					locationInfo.put("mtype",sUiElement.getmMType());
					
				} catch (JSONException e) {
					DebugUtility.printStackTrace(e);
				}

			} catch (Exception e) {
				DebugUtility.printStackTrace(e);
			}

		}
		
		
		sUiElement.setValue(locVal);
		sUiElement.setAttachmentInfo(locationInfo);
		sUiElement.setCoordinate(location);
		mSmartUIElementsToBeDisplayed.set(index, sUiElement);
		renderLocationViewAgain(parentLayout, index);

	}

	/**
	 * Fills the location panel of the child at index: the Change label on the button, the address,
	 * the lat,lng text and a small map image loaded by the image loader. The remove handler
	 * changes only these views.
	 */
	private void renderLocationViewAgain(LinearLayout parentLayout, int index) {
		if (parentLayout != null) {
			for (int i = 0; i < parentLayout.getChildCount(); ++i) {
				View childView = parentLayout.getChildAt(i);
				SmartUIElement smartUiElement = mSmartUIElementsToBeDisplayed.get(i);
				if (childView != null && i == index) {
					RelativeLayout locationRelativeLayout = (RelativeLayout) childView.findViewById(R.id.location_load_layout);
					if (locationRelativeLayout != null) {
						final Button addLocationButton = (Button) locationRelativeLayout.findViewById(R.id.add_location);
						addLocationButton.setText(
								mResources.getString(R.string.change_location_btn));
						final RelativeLayout attributeLayout = (RelativeLayout) locationRelativeLayout.findViewById(R.id.map_view_layout);
						attributeLayout.setVisibility(View.VISIBLE);
						TeamchatTextView addressLabel = (TeamchatTextView) attributeLayout.findViewById(R.id.address_label);
						TeamchatTextView latLanTextview = (TeamchatTextView) attributeLayout.findViewById(R.id.latlan);
						ImageView mapView = (ImageView) attributeLayout.findViewById(R.id.map_view);

						addressLabel.setText(smartUiElement.getValue());
						Location location = smartUiElement.getCoordinate();
						
						DebugUtility.debugLog("addressLabel = " + addressLabel);
						if (location != null) {
							String latlng = location.getLatitude() + ","+ location.getLongitude();
							latLanTextview.setText(latlng);
							DebugUtility.debugLog("latlng = " + latlng);
							// The preview is a static map image URL centered on the coordinate, at
							// zoom 5 and 60 by 60 pixels.
							String imgPath = "http://maps.google.com/maps/api/staticmap?center="
									+ latlng
									+ "&zoom=5&size=60x60&sensor=false";
							mImageLoader.displayImage(imgPath, mapView);
						}

						ImageView removeLocationButton = (ImageView) locationRelativeLayout
								.findViewById(R.id.remove_location);
						removeLocationButton
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										attributeLayout
												.setVisibility(View.GONE);
										addLocationButton
												.setText(mResources
														.getString(R.string.add_location_btntxt));

									}
								});

					}
				}
			}
		}
	}
	
	/**
	 * Shows the picked contact in a single contact field: hides the add button, shows the name,
	 * and wires remove to removeContact. The stored info may be a JSONObject, a JSONArray whose
	 * first entry is shown, or a JSON string.
	 */
	private void renderContactViewAgain(LinearLayout parentLayout, int index) {

		if (parentLayout != null) {
			for (int i = 0; i < parentLayout.getChildCount(); ++i) {
				View childView = parentLayout.getChildAt(i);
				final int elementIndex = i;
				SmartUIElement smartUiElement = mSmartUIElementsToBeDisplayed.get(i);
				if (childView != null && i == index) {
					RelativeLayout contactRelativeLayout = (RelativeLayout) childView
							.findViewById(R.id.contact_load_layout);
					if (contactRelativeLayout != null) {
						final Button addContactButton = (Button) contactRelativeLayout
								.findViewById(R.id.add_contact);
						addContactButton.setText(mResources
								.getString(R.string.change_contact_btn));
						addContactButton.setVisibility(View.GONE);

						final RelativeLayout attributeLayout = (RelativeLayout) contactRelativeLayout
								.findViewById(R.id.contact_view_layout);
						attributeLayout.setVisibility(View.VISIBLE);
						TeamchatTextView nameString = (TeamchatTextView) attributeLayout
								.findViewById(R.id.name_string);
						TeamChatRoundedImageView view = (TeamChatRoundedImageView) attributeLayout
								.findViewById(R.id.contact_view);

						JSONObject contactInfo = null;
						try {

							if (smartUiElement.getmContactInfo() != null) {
								
								if(smartUiElement.getmContactInfo() instanceof JSONObject )
								{
									contactInfo = (JSONObject) smartUiElement.getmContactInfo();
								}
								else if(smartUiElement.getmContactInfo() instanceof JSONArray)
								{
									contactInfo = ((JSONArray)smartUiElement.getmContactInfo()).getJSONObject(0);
								}
								else if(smartUiElement.getmContactInfo() instanceof String)
								{
									contactInfo = new JSONObject((String)smartUiElement.getmContactInfo());
								}
								
								
								if (contactInfo != null) {
									if (contactInfo.has("name")) {
										String nameStringValue = contactInfo.getString("name");
										nameString.setText(nameStringValue);
									}

								}
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}

						ImageView removeContactButton = (ImageView) contactRelativeLayout
								.findViewById(R.id.remove_contact);
						removeContactButton
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										removeContact(
												attributeLayout, elementIndex, addContactButton);

									}
								});
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the rows of a multi contact field from its JSONArray, one inflated row per contact
	 * with its name and a remove button. Clearing the layout first keeps rows from piling up on
	 * each new pick.
	 */
	private void renderMultiContactViewAgain(LinearLayout parentLayout,int index) {
		if (parentLayout != null) {
			for (int i = 0; i < parentLayout.getChildCount(); ++i) {
				final int elementIndex = i;
				View childView = parentLayout.getChildAt(i);
				SmartUIElement smartUiElement = mSmartUIElementsToBeDisplayed
						.get(i);
				if (childView != null && i == index) {
					RelativeLayout contactRelativeLayout = (RelativeLayout) childView
							.findViewById(R.id.contact_load_layout);
					if (contactRelativeLayout != null) {
						Button addContactButton = (Button) contactRelativeLayout
								.findViewById(R.id.add_contact);

						final LinearLayout multiContactLayout = (LinearLayout) contactRelativeLayout
								.findViewById(R.id.multicontact_layout);
						if (multiContactLayout != null) {
							multiContactLayout.removeAllViews();

							if (smartUiElement.getmContactInfo() != null) {
								if (smartUiElement.getmContactInfo() instanceof JSONArray) {

									final JSONArray contactArray = (JSONArray) smartUiElement
											.getmContactInfo();
									for (int k = 0; k < contactArray.length(); k++) {

										final int objIndex = k;
										final View attributeLayout = LayoutInflater
												.from(this)
												.inflate(
														R.layout.tmlt_multicontact_chatlet_item,
														null);
										attributeLayout
												.setVisibility(View.VISIBLE);
										TeamchatTextView nameString = (TeamchatTextView) attributeLayout
												.findViewById(R.id.name_string);
										TeamChatRoundedImageView view = (TeamChatRoundedImageView) attributeLayout
												.findViewById(R.id.contact_view);

										try {
											JSONObject contactInfo = null;

											if (smartUiElement
													.getmContactInfo() instanceof JSONObject) {
												contactInfo = (JSONObject) smartUiElement
														.getmContactInfo();
											} else if (smartUiElement
													.getmContactInfo() instanceof JSONArray) {
												contactInfo = ((JSONArray) smartUiElement.getmContactInfo())
														.getJSONObject(k);
											} else if (smartUiElement
													.getmContactInfo() instanceof String) {
												contactInfo = new JSONObject(
														(String) smartUiElement
																.getmContactInfo());
											}

											if (contactInfo != null) {
												if (contactInfo.has("name")) {
													String nameStringValue = contactInfo
															.getString("name");
													nameString
															.setText(nameStringValue);
												}
												if (contactInfo
														.has("email")) {
													String email = contactInfo
															.getString("email");
												}
												if (contactInfo
														.has("phone")) {
													String phone = contactInfo
															.getString("phone");
												}
											}

										} catch (JSONException e) {
											e.printStackTrace();
										}
										ImageView removeContactButton = (ImageView) attributeLayout
												.findViewById(R.id.remove_contact);

										if (removeContactButton != null) {
											removeContactButton
													.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(
																View v) {
															try {
																// Each row's remove handler uses the position and
																// array captured when the rows were built, then
																// confirms before removing.
																JSONObject contactJson = contactArray
																		.getJSONObject(objIndex);
																removeMultiContact(
																		multiContactLayout,
																		attributeLayout,
																		contactJson,
																		objIndex,
																		elementIndex);
															} catch (JSONException e) {
																e.printStackTrace();
															}

														}
													});
										}
										multiContactLayout
												.addView(attributeLayout);
									}

								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * After confirmation clears the single contact field: hides the panel, empties info and value,
	 * and restores the add button with its Add text. The empty value lets
	 * refreshSmartUiElementsDataSet collapse the field.
	 */
	private void removeContact(final RelativeLayout attributeLayout,final int elementIndex,final Button addContactButton) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.confirm))
				.setMessage(getString(R.string.remove_contact_warning)).setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				SmartUIElement smartUiElement = mSmartUIElementsToBeDisplayed.get(elementIndex);
				attributeLayout.setVisibility(View.GONE);
				smartUiElement.setmContactInfo(null);
				smartUiElement.setValue("");
				mSmartUIElementsToBeDisplayed.set(elementIndex, smartUiElement);
				addContactButton.setText(mResources.getString(R.string.add_contact_btntxt));
				addContactButton.setVisibility(View.VISIBLE);	
			}
		});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.show();

	}
	
	
	/**
	 * After confirmation keeps only contacts whose name differs from the removed one, so every
	 * entry with that name goes. An empty result clears info and value; the row view is removed in
	 * both cases.
	 */
	private void removeMultiContact(final LinearLayout multiContactLayout,final View attributeLayout,final JSONObject contactJson,final int objIndex,final int elementIndex) {
		
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.confirm))
				.setMessage(getString(R.string.remove_contact_warning)).setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				SmartUIElement smartUIElement = mSmartUIElementsToBeDisplayed.get(elementIndex);
				JSONArray contactArray = (JSONArray)smartUIElement.getmContactInfo();
				JSONArray newContactArray = new JSONArray();
				for(int j=0;j<contactArray.length();j++)
				{
					try {
						if(!contactArray.getJSONObject(j).getString("name").equals(contactJson.getString("name")))
						{
							try {
								newContactArray.put(contactArray.getJSONObject(j));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if(newContactArray.length()==0)
				{
					smartUIElement.setmContactInfo(null);
					smartUIElement.setValue("");
				}
				else {
					smartUIElement.setmContactInfo(newContactArray);
				}
				
				mSmartUIElementsToBeDisplayed.set(elementIndex, smartUIElement);
				multiContactLayout.removeView(attributeLayout);	
			}
		});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.show();
	}
	
	/**
	 * Accordion rule: the element at index is expanded; every other element is expanded if its
	 * value is non-empty and collapsed if empty, and one with a null value keeps its flag. Values
	 * a, empty and null with index 1 give expanded, expanded, unchanged. collapseAndRefreshView
	 * then applies the flags to the views.
	 */
	private void refreshSmartUiElementsDataSet(int index, LinearLayout parentLayout) {
		int size = mSmartUIElementsToBeDisplayed.size();
		for (int i = 0; i < size; i++) {
			SmartUIElement sUiElement = mSmartUIElementsToBeDisplayed.get(i);
			if (index != i) {
				
				if(sUiElement.getValue()!=null)
				{
					if( sUiElement.getValue().length()==0 )
						sUiElement.setIsToExapand(false);
					else sUiElement.setIsToExapand(true);
				}

			} else {
				sUiElement.setIsToExapand(true);
			}
			mSmartUIElementsToBeDisplayed.set(i, sUiElement);
		}
		collapseAndRefreshView(parentLayout);
	}

	
	/**
	 * Routes picker results by request code; the index fields set before each launch decide which
	 * element a result updates. Location needs RESULT_CODE_EDITABLE_LOCATION and contact details,
	 * video and file need RESULT_OK, while the image codes only check for data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		BaseActivity.launchingOtherApplication();
		switch (requestCode) {
		case 1: // photo taken
			UploadProfileImageUtility.cropProfileImage(this);
			break;
		case 2: // cropped image
			if (data != null){
				UploadProfileImageUtility.uploadCroppedImage(data, this, mChatRoom, mGenerateUploadMetadataListener);
			}
			break;
		case 3: // gallery image
			if (data != null) {
				UploadProfileImageUtility.getImageFromGalleryIntent(data,this,mChatRoom);
				UploadProfileImageUtility.cropProfileImage(this);
			}
			break;
		case 5: // location chosen
			if (resultCode == Constants.RESULT_CODE_EDITABLE_LOCATION) {
				String locationString = data.getStringExtra(Constants.INTENT_VALUE_LOCATION_ADDRESS);

				Location location = data.getParcelableExtra(Constants.INTENT_VALUE_LOCATION_COORDINATES);
				String provider = data.getStringExtra(Constants.INTENT_VALUE_LOCATION_PROVIDER);

				refreshLocationField(mComposeScreenLayout, mLocationIndex, locationString, location, provider);

			}
			break;
		case 13: // contact picked
			handleContactSelection(data);
			break;
		case 14:
			// contact details selected
			if (resultCode == Activity.RESULT_OK) {
				handleContactvalue(data);
			}
			break;
			
		case 16: // video chosen
			if (resultCode == Activity.RESULT_OK) {
				handleVideoChatlet(data);
			}
			break;
		case 30: // file chosen
			if (resultCode == Activity.RESULT_OK) {
				String filePath = data.getStringExtra("RESULT_PATH").replace(" ", "%20");
                 Uri fileUri = Uri.parse("file://"+filePath);
				handleFileChatlet(fileUri);
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Null metadata, which getUploadMetadata returns when reading fails before the MIME type is
	 * known, leaves the field unchanged.
	 */
	private void handleVideoChatlet(Intent data) {
		Uri videoUri = data.getData();
		UploadMetadata uploadMetadata = getUploadMetadata(videoUri);
		if (uploadMetadata != null)
		    refreshVideoChatletField(mComposeScreenLayout, mAttachUiIndex, videoUri ,uploadMetadata);
		
	}
	
	private void handleFileChatlet(Uri data) {
		Uri fileUri = data;
		UploadMetadata uploadMetadata = getUploadMetadata(fileUri);
		if (uploadMetadata != null)
		    refreshFileChatletField(mComposeScreenLayout, mFileAttachIndex, fileUri ,uploadMetadata);
		
	}

	/**
	 * Stores the file's generated info JSON and the value file in the element, then shows its name
	 * and size; the non-empty value makes the field count as filled.
	 */
	private void refreshFileChatletField(LinearLayout mComposeScreenLayout,int mFileAttachIndex, Uri fileUri,
			UploadMetadata uploadMetadata) {
	     
		SmartUIElement sUiElement = mSmartUIElementsToBeDisplayed.get(mFileAttachIndex);    
	    sUiElement.setmImageInfo(MultiMediaHandler.MultiMediaInfo.generateImageInfo(fileUri,uploadMetadata).toString());
		sUiElement.setValue("file");
		mSmartUIElementsToBeDisplayed.set(mFileAttachIndex, sUiElement);
		String fileSizeText = uploadMetadata.getFileSize() +" KB";
		renderFileAttachViewAgain(mComposeScreenLayout,fileUri,uploadMetadata,mFileAttachIndex);
		
		
	}

	/**
	 * Shows the file panel of the child at the given index with the file name and the metadata's
	 * size followed by KB.
	 */
	private void renderFileAttachViewAgain(LinearLayout parentLayout,
			Uri fileUri, UploadMetadata uploadMetadata, int mFileAttachIndex) {
		
		if (parentLayout != null) {
			for (int i = 0; i < parentLayout.getChildCount(); ++i) {
				View childView = parentLayout.getChildAt(i);
				SmartUIElement element = mSmartUIElementsToBeDisplayed.get(i);
				if (childView != null && i == mFileAttachIndex) {

					LinearLayout previewRelativeLayout = (LinearLayout) childView.findViewById(R.id.file_attach_layout);

					if (previewRelativeLayout != null) {
						previewRelativeLayout.setVisibility(View.VISIBLE);
						TeamchatButton button = (TeamchatButton) previewRelativeLayout.findViewById(R.id.preview_imag_btn);
						TeamchatTextView fileName = (TeamchatTextView)previewRelativeLayout.findViewById(R.id.file_name);
						fileName.setText(uploadMetadata.getFileName());
						final TeamchatTextView size_indicatorText= (TeamchatTextView) previewRelativeLayout.findViewById(R.id.size_indicator);
						size_indicatorText.setVisibility(View.VISIBLE);
						String fileSize = uploadMetadata.getFileSize()+" KB";
						size_indicatorText.setText(fileSize);

					}
				}
			}
		}
	}

	/**
	 * Stores the video's generated info JSON and the value video in the element, then shows its
	 * preview and size.
	 */
	private void refreshVideoChatletField(LinearLayout mComposeScreenLayout,int mVideoIndex ,Uri captureUri ,UploadMetadata uploadMetadata) {
	  
		SmartUIElement sUiElement = mSmartUIElementsToBeDisplayed.get(mVideoIndex);
		sUiElement.setmImageInfo(MultiMediaHandler.MultiMediaInfo.generateImageInfo(captureUri,uploadMetadata).toString());
		sUiElement.setValue("video");
		mSmartUIElementsToBeDisplayed.set(mVideoIndex, sUiElement);
		String fileSizeText = uploadMetadata.getFileSize() +" KB";
		renderVideoAttachViewAgain(mComposeScreenLayout,captureUri,uploadMetadata,mVideoIndex);
		
	}

	/**
	 * Uses a thumbnail bitmap from the video path as the preview button background; setBackground
	 * needs API 16, so older versions use setBackgroundDrawable.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void renderVideoAttachViewAgain(LinearLayout parentLayout,
			Uri captureUri, UploadMetadata uploadMetadata, int index) {
		if (parentLayout != null) {
			for (int i = 0; i < parentLayout.getChildCount(); ++i) {
				View childView = parentLayout.getChildAt(i);
				SmartUIElement element = mSmartUIElementsToBeDisplayed.get(i);
				if (childView != null && i == index) {

					LinearLayout previewRelativeLayout = (LinearLayout) childView.findViewById(R.id.img_attach_layout);

					if (previewRelativeLayout != null) {
						previewRelativeLayout.setVisibility(View.VISIBLE);
						TeamchatButton btn = (TeamchatButton) previewRelativeLayout.findViewById(R.id.preview_imag_btn);
						Bitmap bitmap = Common.getThumbBase64ForVideoBitmap(captureUri.getPath());
						BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							btn.setBackgroundDrawable(bitmapDrawable);
						} else {
							btn.setBackground(bitmapDrawable);
						}

						final TeamchatTextView size_indicatorText= (TeamchatTextView) previewRelativeLayout.findViewById(R.id.size_indicator);
						size_indicatorText.setVisibility(View.VISIBLE);
						String fileSize = uploadMetadata.getFileSize()+" KB";
						size_indicatorText.setText(fileSize);

					}
				}
			}
		}
		
	}

	/**
	 * Collects size, name, a new file ID, MIME type and thumbnail for a picked URI. Size is the
	 * file descriptor's stat size; the MIME type comes from the content resolver, or from
	 * Common.getMimeType on the URI string when the resolver has none. Image types get an image
	 * thumbnail and a gallery refresh, all others a video thumbnail.
	 */
	private UploadMetadata getUploadMetadata(Uri fileUri)
	{
		UploadMetadata uMeta = new UploadMetadata();
		ContentResolver resolver = getApplicationContext().getContentResolver();
		boolean isMimeKnown = false;
		try {
			ParcelFileDescriptor fd = resolver.openFileDescriptor(fileUri, "r");
			try {
			    uMeta.setFileSize(fd.getStatSize());
			} finally {
				fd.close();
			}
		    int fileUploadSizeLimit = AppConfiguration.currentConfiguration(this).getFileUploadSizeLimit();
			if((uMeta.getFileSize()) > (fileUploadSizeLimit*1024*1024L)){
			}
		    uMeta.setFileName(Common.getFileName(getApplicationContext(), fileUri));
	        String id = Common.getNewFileId();
			uMeta.setFileId(id);
			String _mime = resolver.getType(fileUri);
			if(_mime==null)
			{
				_mime = Common.getMimeType(fileUri.toString());
			}

			uMeta.setFileMime(_mime);
			// Set before the startsWith call, so a null MIME type throws inside the try with this
			// still false and the method returns null.
			isMimeKnown = _mime != null;
			if (_mime.startsWith("image/")) {
			uMeta.setThumbBase64( Common.getThumbBase64(fileUri.getPath()));
			Common.refreshGallery(context, fileUri);
			}
			else {
				uMeta.setThumbBase64( Common.getThumbBase64ForVideo(fileUri.getPath()));
			}

		} catch (Exception e) {
			DebugUtility.printStackTrace(e);
			if (!isMimeKnown)
				return null;
		}
		// An exception after the name, id and MIME type are set leaves only the thumbnail unset,
		// and that object is still returned. An earlier exception returns null.
		return uMeta;
		
	}
	/**
	 * Reads the contact_selection JSON string from ContactInfoActivity's result and adds it to the
	 * field at mContactIndex. A missing or unparsable string passes null on.
	 */
	private void handleContactvalue(Intent data) {
		JSONObject contactJson = null;
		String contactJsonString = "";
		if (data != null) {
			if (data.hasExtra("contact_selection")) {
				contactJsonString = data.getStringExtra("contact_selection");
			}
			if (contactJsonString.length() > 0) {
				try {
					contactJson = new JSONObject(contactJsonString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			refreshContactChatletField(mComposeScreenLayout, mContactIndex,contactJson);
		}

	}

	/**
	 * Multi fields collect contacts in a JSONArray: an existing array gets the contact appended
	 * unless one with the same name is already there, which shows a duplicate alert instead; a
	 * field with no contacts starts a new array. Single fields replace their info with the contact
	 * object. Each accepted pick sets the value to contact so the field counts as filled.
	 */
	private void refreshContactChatletField(LinearLayout parentLayout,int index, JSONObject contactJson) {
		SmartUIElement sUiElement = mSmartUIElementsToBeDisplayed.get(index);
		
		if(sUiElement.isAttachMulti()) {
			if (sUiElement.getmContactInfo() != null) {
				try {
					JSONArray conatctArray = (JSONArray)((JSONArray)sUiElement.getmContactInfo());
					if (conatctArray != null) {
						boolean isDuplicate = checkDuplicateContact(conatctArray,contactJson);
						if(isDuplicate) {
							AppUtility.showAlert(
									ComposeScreenActivity.this,
									getResources().getString(R.string.duplicate),
									getResources().getString(R.string.duplicate_conatct_selection_alert));
						}
						else {
							conatctArray.put(contactJson);
							sUiElement.setmContactInfo(conatctArray);
							sUiElement.setValue("contact");
							mSmartUIElementsToBeDisplayed.set(index, sUiElement);
							renderMultiContactViewAgain(parentLayout, index);
						}
					}
				} catch (Exception e) {
				   e.printStackTrace();
				}
			}
			else {
				try {
					JSONArray conatctArray = new JSONArray();
					conatctArray.put(contactJson);
					sUiElement.setmContactInfo(conatctArray);
					sUiElement.setValue("contact");
					mSmartUIElementsToBeDisplayed.set(index, sUiElement);
					renderMultiContactViewAgain(parentLayout, index);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else {
			JSONArray contactArray = new JSONArray();
			contactArray.put(contactJson);
			sUiElement.setValue("contact");
			sUiElement.setmContactInfo(contactJson);
			mSmartUIElementsToBeDisplayed.set(index, sUiElement);
			renderContactViewAgain(parentLayout, index);
		}
	}

	/**
	 * Duplicates are judged by the name key alone: an array holding a contact named X makes any
	 * new contact named X a duplicate whatever its other keys, and contacts without a name do not
	 * match.
	 */
	private boolean checkDuplicateContact(JSONArray conatctArray,JSONObject contactJson) {
		if (conatctArray != null && contactJson != null) {
			for (int i = 0; i < conatctArray.length(); i++) {
				JSONObject newObj;
				try {
					newObj = conatctArray.getJSONObject(i);
					if (newObj.has("name") && contactJson.has("name")) {
						if (newObj.getString("name").equals(contactJson.getString("name")))
							return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	/**
	 * Forwards the picked contact's intent data to ContactInfoActivity under request 14, whose
	 * result handleContactvalue reads.
	 */
	private void handleContactSelection(Intent data) {

		if (data != null) {

			Intent intent = IntentUtils.copyIntentData(data);
			intent.setClass(this, ContactInfoActivity.class);
			startActivityForResult(intent,
					14);
		}

	}

	/**
	 * Shows each element's error message under the child at the same position, and hides the
	 * warning where the message is null or blank.
	 */
	private void showMandatoryFields(LinearLayout parentLayout) {
		if (parentLayout != null) {
			for (int i = 0; i < parentLayout.getChildCount(); ++i) {
				View childView = parentLayout.getChildAt(i);
				SmartUIElement smartUiElement = mSmartUIElementsToBeDisplayed
						.get(i);
				if (childView != null) {
					TextView warningValue = (TextView) childView
							.findViewById(R.id.warning_label);
					String warningText = smartUiElement.getErrorMsg();

					if (warningValue != null) {
						if (warningText != null && warningText.trim().length() > 0) {
							warningValue.setVisibility(View.VISIBLE);
							warningValue.setText(warningText);
						} else
							warningValue.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Returns true if any reply field fails. Labels and elements without a type are skipped. When
	 * the default locale string lacks en, a field fails only when its trimmed value is empty.
	 * Otherwise each validator with a regx is matched against the trimmed value (null counts as
	 * empty): the first mismatch carrying an emsg records it and fails; a mismatch without emsg
	 * does not fail; a match clears the message and stores the trimmed value.
	 */
	private boolean formsValidationFailed() {
		boolean foundRegxError = false;
		int count =mSmartUIElementsToBeDisplayed.size();
		for (int i = 0; i < count; i++) {
			SmartUIElement element = (SmartUIElement)mSmartUIElementsToBeDisplayed.get(i);
			if (element != null) {
				 if (element.getType() == null
							|| element.getType().equals(
									ComposeScreenActivity.VALUE_JSON_KEY_TYPE_LABEL))
								continue;
				String trimmedString = null;
				if (element.getValue() != null) {
					trimmedString = element.getValue().trim();
				}
			if (!Locale.getDefault().toString().contains("en")) {
					if (TextUtils.isEmpty(trimmedString)) {
						foundRegxError = true;
					}
				} else {
					if (element.getValidators() != null && element.getValidators().length() > 0) {
						for (int index = 0; index < element.getValidators().length(); index++) {
							try {
								Object object = element.getValidators().get(index);
								if (object != null && object instanceof JSONObject) {
									JSONObject dictRegx = (JSONObject) object;
									if (dictRegx != null && dictRegx.has("regx")) {
										if(trimmedString==null)
											trimmedString = "";
										String pattern = dictRegx.getString("regx");
										boolean success = StringsUtility
												.validateStringWithPattern(
														trimmedString, pattern);
										if (!success) {

											if (dictRegx.has("emsg")) {
												String errorString = dictRegx.getString("emsg");
												element.setErrorMsg(errorString);
												foundRegxError = true;
												break;
											}
										} else {
											element.setErrorMsg("");
											element.setValue(trimmedString);
										}
									}
								}
							} catch (JSONException e) {
								DebugUtility.printStackTrace(e);
							}
						}
					}
				}
			}
			mSmartUIElementsToBeDisplayed.set(i, element);
		}
		return foundRegxError;
	}
       
	/**
	 * Parses the generated comment JSON and accepts it only if its text key holds non-blank text;
	 * unparsable JSON counts as invalid.
	 */
	private boolean isValidComment(String commentString) {

		boolean isValid = false;
		if (commentString != null) {

			JSONObject commentJson;
			try {
				commentJson = new JSONObject(commentString);
				if (commentJson != null
						&& commentJson.has("text")) {
					String comment = commentJson
							.getString("text");
					if (comment != null && comment.trim().length() > 0)
						isValid = true;
				}

			} catch (JSONException e) {
				DebugUtility.printStackTrace(e);
			}
		}
		return isValid;

	}

	/**
	 * Checks new-chatlet fields by child position: each input-tagged box must hold non-blank text,
	 * which is copied into its element for valueJson; an image attach needs picked image info; a
	 * task list needs four filled options. The caption box after an image is tagged input too, so
	 * it must be filled. Returns false at the first failure; children without a tag are not
	 * checked.
	 */
	private boolean validateFormsForNewChatletAndPost(LinearLayout linearLayout) {
		boolean result = false;
		int count = linearLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			SmartUIElement element = mSmartUIElementsToBeDisplayed.get(i);
			View childView = linearLayout.getChildAt(i);
			if (childView != null && childView.getTag() != null) {
				if (((String) childView.getTag())
						.equals(VALUE_JSON_KEY_TYPE_INPUT)){
					EditText editText = (EditText) childView
							.findViewById(R.id.et_template);
					
					if (editText != null) {
						String value =editText.getText()
								.toString();
						if(value.trim().equals(""))
						  return result;
						else{
							element.setValue(value);
							mSmartUIElementsToBeDisplayed.set(i, element);
						}
					}
				
				}
				
                // An image attach needs a selected image
				else if (element.getSmartUIType().equals(
						SmartUIElement.SmartUIType.SmartUITypeAttach)) {
					if(element.getAttachType().equals(SmartUIElement.AttachType.AttachTypeImage)){
						if(element.getmImageInfo() == null){
						mIsPhotoPollFailed = true;
						return result;
						}
					}
		
				}
	
                // This for Checking the Task Chatlet Options Values
				else if (element.getSmartUIType().equals(
						SmartUIElement.SmartUIType.SmartUITypeList)) {
					if (element.getValue() == null
							|| element.getValue().length() == 0)
						return result;
					else if (element.getValue().length() > 0) {
						if (!checkOptionsValueOfTaskChatlet(element.getValue()))
							return result;
					}

				}

			}

		}
		return true;
	}
	/*This is method is responsible to Check the Option values for the Task Chatlet*/
	
	private boolean checkOptionsValueOfTaskChatlet(String val) {
		boolean result =false;
		// A value is accepted only with exactly three commas and four non-empty parts. A slot
		// holding only the space placeholder from generateOptionsValue counts as empty.
		if (StringUtils.countMatches(val, ",") == 3) {
			// Eggs,Milk,Tea,Jam passes; Eggs,Milk, ,Jam fails on the blank slot; a,b,c, has three
			// commas but only three parts, because split drops the trailing empty one.
			String[] valArray = val.split(",");
			if(valArray!=null && valArray.length==4){
				for(int i=0;i<valArray.length;i++){
					if(TextUtils.isEmpty(valArray[i].trim()))
						return result;
				}
				return true;
			}
		  }  return result;
	}
	
	// Input Filters For Edit Texts.

	private final InputFilter filterForAlphaNumeric = new InputFilter() {
		// Keeps letters, digits and space characters. For a SpannableStringBuilder source it
		// deletes other characters in place, walking from the end so indices still to be checked
		// do not shift, shows the shared toast and returns the edited source; other sources get a
		// filtered copy without a toast.
		public CharSequence filter(CharSequence source, int start,int end, Spanned dest, int dstart, int dend) {

			if (source instanceof SpannableStringBuilder) {
				SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
				for (int i = end - 1; i >= start; i--) {
					char currentChar = source.charAt(i);
					if (!Character.isLetterOrDigit(currentChar)&& !Character.isSpaceChar(currentChar)) {
						sourceAsSpannableBuilder.delete(i, i + 1);
						
						if(mAlphaNumericToast==null)
						   mAlphaNumericToast=Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.alpha_numeric_only), Toast.LENGTH_SHORT);
						mAlphaNumericToast.show();
					}
				}
				return source;
			} else {
				StringBuilder filteredStringBuilder = new StringBuilder();
				for (int i = start; i < end; i++) {
					char currentChar = source.charAt(i);
					if (Character.isLetterOrDigit(currentChar)
							|| Character.isSpaceChar(currentChar)) {
						filteredStringBuilder.append(currentChar);
						}
				}
				return filteredStringBuilder.toString();
			}

		}
	};
	
	
	/**
	 * Same scheme as filterForAlphaNumeric but allows only letters and space characters, with its
	 * own toast shown for longer.
	 */
	private final InputFilter filterForAlpha = new InputFilter() {
		
		public CharSequence filter(CharSequence source, int start,int end, Spanned dest, int dstart, int dend) {
			
			if (source instanceof SpannableStringBuilder) {
				SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
				for (int i = end - 1; i >= start; i--) {
					char currentChar = source.charAt(i);
					if (!Character.isLetter(currentChar)
							&& !Character.isSpaceChar(currentChar)) {
						sourceAsSpannableBuilder.delete(i, i + 1);
						
						if(mAlphaToast==null)
						   mAlphaToast=Toast.makeText(getApplicationContext(),
								  getResources().getString(R.string.alphabets_only),
									Toast.LENGTH_LONG);
						mAlphaToast.show();
					}
				}
				return source;
			} else {
				StringBuilder filteredStringBuilder = new StringBuilder();
				for (int i = start; i < end; i++) {
					char currentChar = source.charAt(i);
					if (Character.isLetter(currentChar)
							|| Character.isSpaceChar(currentChar)) {
						filteredStringBuilder.append(currentChar);
					}
				}
				return filteredStringBuilder.toString();
			}
			
		}
	};
	
	/**
	 * Upload utility callback once a cropped image's bitmap and metadata are ready. Reply image
	 * fields, marked by mIsAttachImageView, update the element at mImageAttachIndex; new-chatlet
	 * image attaches update the one at mAttachUiIndex.
	 */
	@Override
	public void onMetaDataAvailable(Bitmap bitmapMap, Uri captureUri,UploadMetadata uploadMetadata){
		if(mIsAttachImageView){
			refreshImageAttachField(mComposeScreenLayout,mImageAttachIndex,bitmapMap,captureUri,uploadMetadata);
		 }
		else{
		   refreshAttachField(mComposeScreenLayout, mAttachUiIndex, bitmapMap, captureUri,uploadMetadata);
		}
	}

	/**
	 * Stores the generated image info and the value image, then shows the bitmap and size text on
	 * the field's preview button; the non-empty value lets the field count as filled.
	 */
	private void refreshImageAttachField(LinearLayout mComposeScreenLayout,int mImageIndex, Bitmap bitmapMap, Uri captureUri,UploadMetadata uploadMetadata) {
		
		
		SmartUIElement sUiElement = mSmartUIElementsToBeDisplayed.get(mImageIndex);
		sUiElement.setmImageInfo(MultiMediaHandler.MultiMediaInfo.generateImageInfo(captureUri,uploadMetadata).toString());
		sUiElement.setValue("image");
		mSmartUIElementsToBeDisplayed.set(mImageIndex, sUiElement);
		String fileSize = uploadMetadata.getFileSize() +" KB";
		renderImgAttachViewAgain(mComposeScreenLayout,bitmapMap,fileSize,mImageIndex);
		
	}
	

	/**
	 * New-chatlet counterpart: stores the image info and value, then shows the preview through
	 * renderAttachViewAgain.
	 */
	private void refreshAttachField(LinearLayout parentLayout, int index,Bitmap bitmapMap, Uri captureUri,UploadMetadata uploadMetadata) {
		SmartUIElement sUiElement = mSmartUIElementsToBeDisplayed.get(index);
		sUiElement.setmImageInfo(MultiMediaHandler.MultiMediaInfo.generateImageInfo(captureUri,uploadMetadata).toString());
		sUiElement.setValue("image");
		mSmartUIElementsToBeDisplayed.set(index, sUiElement);
		renderAttachViewAgain(parentLayout, bitmapMap, index);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void renderImgAttachViewAgain(LinearLayout parentLayout,Bitmap bitmap,String fileSize, int mImageAttachIndex) {
		if (parentLayout != null) {
			for (int i = 0; i < parentLayout.getChildCount(); ++i) {
				View childView = parentLayout.getChildAt(i);
				SmartUIElement element = mSmartUIElementsToBeDisplayed.get(i);
				if (childView != null && i == mImageAttachIndex) {

					LinearLayout previewRelativeLayout = (LinearLayout) childView.findViewById(R.id.img_attach_layout);

					if (previewRelativeLayout != null) {
						previewRelativeLayout.setVisibility(View.VISIBLE);
						TeamchatButton btn = (TeamchatButton) previewRelativeLayout.findViewById(R.id.preview_imag_btn);

						BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							btn.setBackgroundDrawable(bitmapDrawable);
						} else {
							btn.setBackground(bitmapDrawable);
						}

						final TeamchatTextView size_indicatorText= (TeamchatTextView) previewRelativeLayout.findViewById(R.id.size_indicator);
						size_indicatorText.setVisibility(View.VISIBLE);
						size_indicatorText.setText(fileSize);
					}
				}
			}
		}
	}

	/**
	 * Shows the bitmap on every child with a preview layout, not only the one at index, and hides
	 * the attach button. Tapping the preview reopens the upload dialog; the close button hides it,
	 * clears the image info so validation then reports a missing photo, and brings the attach
	 * button back.
	 */
	private void renderAttachViewAgain(LinearLayout parentLayout, Bitmap bitmapMap,final int index) {
		if (parentLayout != null) {
			for (int i = 0; i < parentLayout.getChildCount(); ++i) {
				View childView = parentLayout.getChildAt(i);
				final SmartUIElement smartUiElement = mSmartUIElementsToBeDisplayed .get(i);
				if (childView != null) {
					final RelativeLayout previewRelativeLayout = (RelativeLayout) childView .findViewById(R.id.preview_layout);
					final Button attachMedia = (Button) childView .findViewById(R.id.attach_btn);

					if (previewRelativeLayout != null) {

						attachMedia.setVisibility(View.GONE);
						previewRelativeLayout.setVisibility(View.VISIBLE);
						ImageView previewImage = (ImageView) previewRelativeLayout.findViewById(R.id.image_preview);
						previewImage.setImageBitmap(bitmapMap);
						previewImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								selectImage();
							}
						});
						ImageView removeLocationButton = (ImageView) previewRelativeLayout .findViewById(R.id.close_preview);
						removeLocationButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										previewRelativeLayout.setVisibility(View.GONE);
										smartUiElement.setmImageInfo(null);
										mSmartUIElementsToBeDisplayed.set(index, smartUiElement);
										attachMedia.setVisibility(View.VISIBLE);
									}
						});

					}
				}
			}
		}
	}
	
	/**
	 * Posts a new chatlet or a reply unless the replied message's latest action has expired. With
	 * media entries it uses the media calls, and a null mMessage means a new chatlet. The activity
	 * finishes with RESULT_CODE_CHATLET_POSTED right after the call, without waiting for a
	 * completion. An empty string or missing room only clears mIsPosting, with no alert.
	 */
	private void postChatletMessage(String jsonString) {

		boolean isExpired = false;
		if (mMessage != null) {
			isExpired = mMessage.latestActionIsExpired();
		}
		if (isExpired == false) {

			hideSoftKeyboard();
			if (!TextUtils.isEmpty(jsonString) && mChatRoom != null) {

				// With Multi media
				if (mSelectionAndMediaInfo != null 
						&& mSelectionAndMediaInfo.length() > 0) {

					// Where New Chatlet Has Multi Media
					if (mMessage == null)  
					{
						mChatRoom.postChatletWithMessageString(this, jsonString,
								mSelectionAndMediaInfo);

					}
					// Where Reply To Chatlet has multi media
					else { 
						mChatRoom.replyToChatletWithMultipleRichMediaSelectionString(this, jsonString, mSelectionAndMediaInfo,mMessage);
					}
				}

				else {// Without Multi media
					if (mMessage == null)
						mChatRoom.postChatlet(this, jsonString);
					else
						mChatRoom.replyToChatlet(this, jsonString, mMessage);
				}

				Intent intent = new Intent();
				setResult(Constants.RESULT_CODE_CHATLET_POSTED, intent);
				finish();
			} else {
				mIsPosting = false;
			}
		}
		else
		{
			mIsPosting = false;
		    AppUtility.showAlert(
					this,
					getString(R.string.post_failed),
					getString(R.string.chatlet_expired_message));	
		}
	}

	/**
	 * Posts a comment through postPrivateMessage after the same expiry check and a network check.
	 * It shows progress and, on success and on error alike, finishes with
	 * RESULT_CODE_CHATLET_POSTED. Without network it shows an alert and allows posting again.
	 */
	private void postComment(String jsonString) {

		boolean isExpired = false;
		if (mMessage != null) {
			isExpired = mMessage.latestActionIsExpired();
		}
		if (isExpired == false) {

			hideSoftKeyboard();
			if (!TextUtils.isEmpty(jsonString)) {

				if (AppUtility.isNetworkAvailable(this)) {
					if (mChatRoom != null) {
						showProgress();
						mChatRoom.postPrivateMessage(this, jsonString, true, false, null ,"", new OnCompletionListener(){

							@Override
							public void onSuccess(final Object dataModel){
								hideProgress();
								Intent intent = new Intent();
								setResult(Constants.RESULT_CODE_CHATLET_POSTED, intent);
								finish();								
							}
							
							@Override
							public void onError(Object errorMessage){
								hideProgress();
								Intent intent = new Intent();
								setResult(Constants.RESULT_CODE_CHATLET_POSTED, intent);
								finish();
							}
						});
					} else {
						mIsPosting = false;
					}

				}  else {
					mIsPosting = false;
					AppUtility.showAlert(
							this,
							getString(R.string.network_failed_title),
							getString(R.string.network_connectivity_error_msg));
				}
			} else {
				mIsPosting = false;
			}
		}
		else
		{   
			mIsPosting = false;
		    AppUtility.showAlert(
					this,
					getString(R.string.post_failed),
					getString(R.string.chatlet_expired_message));
		}
	}
	
	/**
	 * Registered on MultiSelectionSpinner by renderMultiSelectTypeUi, whose implementation stores
	 * the spinner's selected items in the element.
	 */
	public interface OnMultiSelectOkButtonClickListener {

		public void onMultiSelectOkButtonClick();
		
	}
	
}
