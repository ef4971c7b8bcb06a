/*
 * Settings screen for the notification-sound toggle, the app-lock passcode and a "download latest"
 * action. That action chains three fetches, XSLT stylesheet, then form JSON, then chatlets, and
 * each starts only from the previous one's onSuccess. The progress dialog shown at the start is
 * hidden on final success or on any error, failure, cancel or connection failure, and a connection
 * failure also shows a network alert. Passcode actions open AppLockActivity, and every returning
 * result refreshes the passcode widgets through updatePasscodeUI, which depends on fields bound in
 * setupChecklist.
 */
package com.zalrebex.teamchatsdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.teamchatsdk.analytics.AnalyticsTrackingHelper;
import com.zalrebex.teamchatsdk.applock.AppLockActivity;
import com.zalrebex.teamchatsdk.applock.LockManager;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.network.FetchFormJSONAPI;
import com.zalrebex.teamchatsdk.network.FetchStyleSheetXSLTAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.network.chat.GetChatletsAPI;
import com.zalrebex.teamchatsdk.sdk.Teamchat;
import com.zalrebex.teamchatsdk.utility.AppConstants;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.SharedPrefrencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends PrivateBaseActivity {

	@Override
	protected void onCreate(Bundle data) {
		super.onCreate(data);
		addLayout(R.layout.settings_layout);
		setHomeButtonEnable(true);
		setTitle(getString(R.string.settings));
		// Must run before anything that calls updatePasscodeUI, because it binds the passcode
		// views that method uses.
		setupChecklist();

		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("unread_count")) {
				int lUnreadMessageCount = intent.getIntExtra("unread_count", 0);
				setUnreadMessageCount(lUnreadMessageCount);
			}
		}

		// The whole passcode section is hidden when app passcodes are disabled for this app.
		if (!Teamchat.isAppPassCodeEnabled(this)) {
			findViewById(R.id.passcode_layout).setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	/**
	 * Starts the three-step refresh chain; only one showProgress call covers all three steps.
	 */
	public void downloadLatestChatlet(View v) {
		showProgress();
		updateStyleSheetXSLT();
	}

	private void updateStyleSheetXSLT() {
		FetchStyleSheetXSLTAPI fSheetXSLTAPI = new FetchStyleSheetXSLTAPI(this, 7, new OnAPIResponseListener() {

			@Override
			public void onSuccess(Object responseObject) {
				DebugUtility.debugLog("done updating xslt");
				// The form JSON fetch starts only after the stylesheet succeeds, so a failure here
				// stops the chain.
				updateFormjson();
			}

			@Override
			public void onLoadingStart() {
				DebugUtility.debugLog("start updating xslt");
			}

			@Override
			public void onConnectionFailure() {
				hideProgress();
				AppUtility.showAlert(SettingsActivity.this, getString(R.string.network_failed_title), getString(R.string.network_connectivity_error_msg));
			}

			@Override
			public void onCancel() {
				hideProgress();
			}

			@Override
			public void onError(Object responseObject) {
				hideProgress();
			}

			@Override
			public void onFailure(Object responseObject) {
				hideProgress();
			}

		});
		fSheetXSLTAPI.start();
	}

	private void updateFormjson() {
		FetchFormJSONAPI chatFormsAPI = new FetchFormJSONAPI(this, 8, new OnAPIResponseListener() {

			@Override
			public void onSuccess(Object responseObject) {
				DebugUtility.debugLog("done updating form json");
				// The chatlet fetch runs only after both earlier steps have succeeded.
				updateChatlets();

			}

			@Override
			public void onError(Object responseObject) {
				hideProgress();
			}

			@Override
			public void onFailure(Object responseObject) {
				hideProgress();
			}

			@Override
			public void onLoadingStart() {
				DebugUtility.debugLog("start updating form json");
			}

			@Override
			public void onConnectionFailure() {
				hideProgress();
				AppUtility.showAlert(SettingsActivity.this, getString(R.string.network_failed_title), getString(R.string.network_connectivity_error_msg));
			}

			@Override
			public void onCancel() {
				hideProgress();
			}
		});

		chatFormsAPI.start();
	}

	private void updateChatlets() {
		GetChatletsAPI chatletAPI = new GetChatletsAPI(this, null, new OnAPIResponseListener() {

			@Override
			public void onSuccess(Object responseObject) {
				// The progress dialog is hidden here, or when any step fails, errs or is cancelled.
				hideProgress();
				// The flag is set only when all three fetches have succeeded.
				SharedPrefrencesUtils.setBoolean(SettingsActivity.this, "fetched_chatlets", true);
				AppUtility.showAlert(context, null, getString(R.string.cust_dialog_msg));
				sendChetletDownloadedEven();
			}

			@Override
			public void onLoadingStart() {
			}

			@Override
			public void onError(Object responseObject) {
				hideProgress();
			}

			@Override
			public void onFailure(Object responseObject) {
				hideProgress();
			}

			@Override
			public void onConnectionFailure() {
				hideProgress();
				AppUtility.showAlert(SettingsActivity.this, getString(R.string.network_failed_title), getString(R.string.network_connectivity_error_msg));
			}

			@Override
			public void onCancel() {
				hideProgress();
			}

		});
		chatletAPI.start();
	}

	private void setupChecklist() {
		final CheckBox checkbox_sound = (CheckBox) findViewById(R.id.notification_sound);
		// The sound setting defaults to on when nothing has been saved yet.
		checkbox_sound.setChecked(AppConstants.getAppConstantBooleanWithDefaultTrue(context, "notification_sound"));

		// This listener is the only place the sound setting is saved; both direct taps on the box
		// and row taps through toogleCheck reach it.
		CompoundButton.OnCheckedChangeListener checkBoxListner = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				if (view.getId() == R.id.notification_sound) {
					AppConstants.saveAppConstant(SettingsActivity.this, "notification_sound", isChecked);
				}
			}

		};
		checkbox_sound.setOnCheckedChangeListener(checkBoxListner);

		View.OnClickListener onclickLayout = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (view.getId() == R.id.notification_sound_layout) {
					toogleCheck(checkbox_sound);
				}
			}
		};
		// Tapping anywhere on the row flips the checkbox, which fires the checked-change listener
		// above and saves the value.
		this.findViewById(R.id.notification_sound_layout).setOnClickListener(onclickLayout);
		show_applock = (CheckBox) findViewById(R.id.show_applock);
		reset_passcode = (Button) findViewById(R.id.reset_passcode);
		passcode_text = (TextView)findViewById(R.id.passcode_text);
		checkboxApplockLayout = (RelativeLayout) findViewById(R.id.show_applock_layout);
		updatePasscodeUI();
		checkboxApplockLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 1 turns an existing passcode off, 0 sets a new one
				int lOldPasscodeIsThere = LockManager.getInstance().getAppLock().isPasscodeSet() ? 1 : 0;
				Intent lIntent = new Intent(SettingsActivity.this, AppLockActivity.class);
				lIntent.putExtra("type", lOldPasscodeIsThere);
				// The type value doubles as the request code, and onActivityResult refreshes the
				// UI whatever the result.
				startActivityForResult(lIntent, lOldPasscodeIsThere);
			}
		});
	}

	/**
	 * Type and request code 2 ask AppLockActivity for the old passcode before setting a new one.
	 */
	public void resetPasscode(View view) {
		Intent lIntent = new Intent(SettingsActivity.this, AppLockActivity.class);
		lIntent.putExtra("type", 2);
		lIntent.putExtra("message", getString(R.string.enter_old_passcode));
		startActivityForResult(lIntent, 2);
	}

	/**
	 * setChecked fires the checkbox's OnCheckedChangeListener when the state changes, so a toggle
	 * here is persisted as well.
	 */
	private void toogleCheck(CheckBox checkbox) {
		if (checkbox.isChecked())
			checkbox.setChecked(false);
		else {
			checkbox.setChecked(true);
		}
	}

	private void sendChetletDownloadedEven() {
		JSONObject properties =new JSONObject();
		try {
			properties.put("email", CurrentUserInfo.currentUserEmailAddress(this));
			properties.put("Org", CurrentUserInfo.currentUserOrganization(this));
			AnalyticsTrackingHelper.TrackEvent(this, "Settings- Download latest", properties, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The checkbox, reset button and label follow whether a passcode is set now; the lock row is
	 * hidden when the current user's showAppLockScreen is true.
	 */
	private void updatePasscodeUI(){
		if (LockManager.getInstance().getAppLock().isPasscodeSet()) {
			show_applock.setChecked(true);
			reset_passcode.setVisibility(View.VISIBLE);
			passcode_text.setText(R.string.disable_passcode);
		} else {
			show_applock.setChecked(false);
			reset_passcode.setVisibility(View.GONE);
			passcode_text.setText(R.string.enable_passcode);
		}
		CurrentUserInfo lCurrentUser = CurrentUserInfo.currentUserInfo(this);
		if(lCurrentUser.showAppLockScreen()){
			checkboxApplockLayout.setVisibility(View.GONE);
		}
	}
	/**
	 * The UI is refreshed for every request code and result code, so a cancelled AppLockActivity
	 * simply reshows the unchanged state.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		updatePasscodeUI();
	}

	/**
	 * Bound in setupChecklist from onCreate and used by updatePasscodeUI, including after each
	 * AppLockActivity result.
	 */
	private CheckBox show_applock;
	private Button reset_passcode;
	private TextView passcode_text;
	private RelativeLayout checkboxApplockLayout;
}
