/*
 * Offers four ways to invite people: all email contacts, contacts in the user's email domain, SMS
 * and WhatsApp. The two email options open InviteContactsActivity with a CALLER extra that chooses
 * which list to show. SMS and WhatsApp first record an analytics event with the user's email and
 * organization, then hand the preset invite text to NativeMessageUtil. An unread count from the
 * intent is passed to the base screen, and each resume calls
 * BaseActivity.launchingOtherApplication.
 */
package com.zalrebex.teamchatsdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.teamchatsdk.analytics.AnalyticsTrackingHelper;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.utility.Constants;
import com.zalrebex.teamchatsdk.utility.ContactUtils;
import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.NativeMessageUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteActivity extends PrivateBaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addLayout(R.layout.echat_screen_invite_main);
		setHomeButtonEnable(true);
		setTitle(getString(R.string.invite_screen_name));
		Intent intent=getIntent();
		if(intent!=null) {
			// The unread count is applied only when the extra is present.
			if(intent.hasExtra("unread_count")) {
				int mUnreadMessagesCount = intent
				.getIntExtra("unread_count", 0);
				setUnreadMessageCount(mUnreadMessagesCount);
			}
		}
        initializeViews();
		
	}

	private void initializeViews() {

        TextView domainText=(TextView)findViewById(R.id.invite_domain_btn_text);
        LinearLayout InviteViaCompanyDomainLayout = (LinearLayout) findViewById(R.id.invite_via_email_domain);
        String domain=ContactUtils.getDomain(this);
        // The domain is upper-cased so that the check against the upper-case literal ignores case;
        // a match hides the domain option, and otherwise the label gets the upper-cased domain
        // appended.
        domain=domain.toUpperCase();
        if (domain.contains("PHONE.MESSENGER.EXAMPLE")){
            InviteViaCompanyDomainLayout.setVisibility(View.GONE);
        }else {
            domainText.setText(getString(R.string.invite_company_domain_text)+" "+domain);
        }

        LinearLayout InviteAllViaEmailLayout = (LinearLayout) findViewById(R.id.invite_via_email_all);
        LinearLayout InviteViaSMSLayout = (LinearLayout) findViewById(R.id.invite_via_sms);
        LinearLayout InviteViaWhatsappLayout = (LinearLayout) findViewById(R.id.invite_via_whatsapp);


        // The activity is the listener for all four rows; onClick picks the action by view id.
        InviteAllViaEmailLayout.setOnClickListener(this);
        InviteViaCompanyDomainLayout.setOnClickListener(this);
        InviteViaSMSLayout.setOnClickListener(this);
        InviteViaWhatsappLayout.setOnClickListener(this);

    }
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();

	}


	@Override
	public void onClick(View view)
	{
		super.onClick(view);
		Intent intent = new Intent(this, InviteContactsActivity.class);
		int viewId = view.getId();
		// Both email options open the same screen and differ only in the CALLER value.
		if (viewId == R.id.invite_via_email_all) {
                intent.putExtra(Constants.InviteConstants.CALLER,Constants.InviteConstants.ALL_EMAIL_CONTACTS);
                startActivity(intent);
		} else if (viewId == R.id.invite_via_email_domain) {
                intent.putExtra(Constants.InviteConstants.CALLER,Constants.InviteConstants.ALL_DOMIAN_CONTACTS);
                startActivity(intent);
		} else if (viewId == R.id.invite_via_sms) {
                sendInviteViaSmsEvent();
                // A failure to start the messaging app is logged, and the user stays on this
                // screen.
                try {
                    NativeMessageUtil.sendSMS("", getString(R.string.sms_invite_message),this);
                } catch (Exception e) {
                    DebugUtility.printStackTrace(e);
                }
		} else if (viewId == R.id.invite_via_whatsapp) {
                sendInviteViaWhatsappEvent();
                try {
                    NativeMessageUtil.sendToWhatsApp(context.getString(R.string.sms_invite_message),this);
                } catch (Exception e) {
                    DebugUtility.printStackTrace(e);
                }
		}

	}

    /**
     * Sends the "Invite via SMS" event; if building the JSON fails, the stack trace is printed and
     * no event is sent.
     */
    private void sendInviteViaSmsEvent(){
        JSONObject properties=new JSONObject();
        try {
            properties.put("email", CurrentUserInfo.currentUserEmailAddress(this));
            properties.put("Org", CurrentUserInfo.currentUserOrganization(context));
            AnalyticsTrackingHelper.TrackEvent(this, "Invite via SMS", properties, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same as the SMS event except for its name, "Invite via WhatsApp".
     */
    private void sendInviteViaWhatsappEvent(){
        JSONObject properties=new JSONObject();
        try {
            properties.put("email", CurrentUserInfo.currentUserEmailAddress(this));
            properties.put("Org", CurrentUserInfo.currentUserOrganization(context));
            AnalyticsTrackingHelper.TrackEvent(this, "Invite via WhatsApp", properties, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		BaseActivity.launchingOtherApplication();
	}

}
