package com.zalrebex.teamchatsdk;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.teamchatsdk.config.AppConfiguration;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.utility.AppConstants;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.NativeMessageUtil;

import java.util.Locale;

public class AboutActivity extends PrivateBaseActivity {

	private TextView mAppCopyrightVersionView;
	/**
	 * Stays false when there is no current user info, which selects the standard layout and
	 * colors.
	 */
	private boolean mShowCoBrandingSplashScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		CurrentUserInfo currentUserInfo = CurrentUserInfo.currentUserInfo(this);
		if (currentUserInfo != null) {
			mShowCoBrandingSplashScreen = currentUserInfo.showCoBrandingSplashScreen();
		}

		// The theme has to be set before super.onCreate so it applies when the activity's views
		// are created.
		if (mShowCoBrandingSplashScreen) {
			setTheme(R.style.AppThemeAboutDRO);
		}

		super.onCreate(savedInstanceState);

		if (mShowCoBrandingSplashScreen) {
			addLayout(R.layout.echat_screen_about_dro);

			View coBrandingLayout = findViewById(R.id.co_branding_screen);
			coBrandingLayout.setVisibility(View.VISIBLE);

			AppUtility.setUpCoBrandingSplashScreen(this, true);
		} else {
			addLayout(R.layout.echat_screen_about);
		}

		setHomeButtonEnable(true);
		setTitle("");
		findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);

		if (mShowCoBrandingSplashScreen) {
			setTitleBgColor(mResources.getColor(R.color.white));
		} else {
			setTitleBgColor(mResources.getColor(R.color.blue_about_bg));
		}

		Intent intent = getIntent();
		// The unread count is passed on only when the launching intent carries the extra.
		if (intent != null && intent.hasExtra("unread_count")) {

			int unreadMessagesCount = intent.getIntExtra(
					"unread_count", 0);
			setUnreadMessageCount(unreadMessagesCount);
		}

		mAppCopyrightVersionView = (TextView) findViewById(R.id.about_screen_textView_copyright);
		setBuildNumber();
	}

	private void setBuildNumber() {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);

			// Example: versionName 2.1 with saved name qa appends "2.1(QA)" when environment
			// selection is shown. If the name is null in that case, the code lands in the catch
			// and the text is left unset.
			String configName = AppConstants.getAppConstantString(this, "currentEnvironment");

			String versionInfo = getString(R.string.about_contact_copyright)
					+ " " + getString(R.string.version) + " "
					+ pInfo.versionName;

			if (AppConfiguration.currentConfiguration(this).isDisplayEnvironmentSelection())
				versionInfo = versionInfo + "(" + configName.toUpperCase(Locale.ENGLISH) + ")";

			mAppCopyrightVersionView.setText(versionInfo);
		} catch (Exception ex) {
			DebugUtility.printStackTrace(ex);
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		int clickEventID = view.getId();
		// Both links open the same web view activity, and only the intent_web_view extra tells it
		// which page to load.
		if (clickEventID == R.id.about_screen_textView_privacy) {
			Intent openPrivancyScreen = new Intent(this,
					EmbedWebViewActivity.class);
			openPrivancyScreen.putExtra("intent_web_view",
					"Privacy Policy");
			startActivity(openPrivancyScreen);
		} else if (clickEventID == R.id.about_screen_textView_terms) {
			Intent openTermsScreen = new Intent(this, EmbedWebViewActivity.class);
			openTermsScreen.putExtra("intent_web_view",
					"Terms and Conditions");
			startActivity(openTermsScreen);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// While the navigation drawer is open, the title uses the primary color and returning
		// false keeps the options menu from showing.
		if (menu != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
			setTitleBgColor(mResources.getColor(R.color.colorPrimary));
			return false;

		} else {

			// The title color is restored here because opening the drawer changed it.
			if (mShowCoBrandingSplashScreen) {
				setTitleBgColor(mResources.getColor(R.color.white));
			} else {
				setTitleBgColor(mResources.getColor(R.color.blue_about_bg));
			}

			MenuInflater inflater = getMenuInflater();

			if (mShowCoBrandingSplashScreen) {
				inflater.inflate(R.menu.about_dro_email_menu, menu);
			} else {
				inflater.inflate(R.menu.about_email_menu, menu);
			}

			return super.onCreateOptionsMenu(menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == R.id.action_email) {
			emailContacts();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * If sending fails, the exception becomes a short toast instead of a crash.
	 */
	private void emailContacts() {
		StringBuilder emailMessageString = getEmailMessageString();
		try {
			NativeMessageUtil.sendEmail(getString(R.string.about_email_to),
					getString(R.string.about_email_subject),
					emailMessageString.toString(), context);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.about_email_exception),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Each label resource is followed by a space and its value, in this order: user name, device
	 * maker, OS release and app version, then a closing line-break resource.
	 */
	private StringBuilder getEmailMessageString() {
		StringBuilder emailMessageString = new StringBuilder();
		emailMessageString.append(getString(R.string.about_hello_msg));
		emailMessageString.append(getString(R.string.about_user));
		emailMessageString.append(" ");
		emailMessageString.append(CurrentUserInfo.currentUserProfileName(this));
		emailMessageString.append(getString(R.string.about_device));
		emailMessageString.append(" ");
		emailMessageString.append(Build.MANUFACTURER);
		emailMessageString.append(getString(R.string.about_os_version));
		emailMessageString.append(" ");
		emailMessageString.append(Build.VERSION.RELEASE);
		emailMessageString.append(getString(R.string.about_app_version));
		emailMessageString.append(" ");
		emailMessageString.append(AppUtility.getVersionName(context));
		emailMessageString.append(getString(R.string.about_line_break));
		return emailMessageString;
	}
}
