/*
 * Shows the signed-out screen: an uninstall hint built from coloured HTML text, and a sign-in
 * sentence whose sign-in phrase is coloured and made tappable without an underline. Tapping the
 * phrase opens GetStartedActivity with the "Issigin" flag set to true.
 */
package com.zalrebex.teamchatsdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

public class LogoutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.echat_logout_screen_layout);
        setHomeButtonEnable(false);
        setTitle("");
        findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);
        setTitleBgColor(mResources.getColor(R.color.signin_bg_color));
        initializeView();
    }

    /**
     * The link range comes from finding the sign-in phrase inside the full sentence, so both
     * resource strings must contain matching text.
     */
    private void initializeView() {
        String Signintext = getString(R.string.signin_text);
        TextView signinTextView = (TextView) findViewById(R.id.signintext);
        TextView uninstallTextView = (TextView) findViewById(R.id.uninstalltext);
        uninstallTextView.setText(Html.fromHtml("<font color=\"#404040\">" + getString(R.string.tologin_text)
                + "</font><b><font color=\"#000000\"> " + getString(R.string.uninstall_text)
                + "</font></b><font color=\"#404040\"> " + getString(R.string.uninstall_description_text) + "</font>"));
        signinTextView.setText(Signintext);
        String signIn = getString(R.string.sign_in2);
        int start = Signintext.indexOf(signIn);
        // Setting the movement method makes the TextView hold its text as a Spannable, which the
        // cast on the next line relies on. It also routes taps to the span.
        signinTextView.setMovementMethod(LinkMovementMethod.getInstance());
        Spannable spans = (Spannable) (signinTextView).getText();
        spans.setSpan(new ForegroundColorSpan(mResources.getColor(R.color.getstarted_text_color)), start, start + signIn.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        URLSpan spanNoUnderline = new ExpandedURLSpanNoUnderline(signIn);
        spans.setSpan(spanNoUnderline, start, start + signIn.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }


    /**
     * A URLSpan whose URL is the phrase itself. It draws in green with no underline, and tapping
     * it opens GetStartedActivity instead of following a link.
     */
    protected class ExpandedURLSpanNoUnderline extends URLSpan {
        public ExpandedURLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            super.updateDrawState(textPaint);
            textPaint.setUnderlineText(false);
            textPaint.setColor(mResources.getColor(R.color.green_texts));
        }

        @Override
        public void onClick(View widget) {
            String clickedText = getURL();
            if (!TextUtils.isEmpty(clickedText)) {
                Intent intent = new Intent(LogoutActivity.this,
                        GetStartedActivity.class);
                String signIn = getString(R.string.sign_in2);
                // The screen opens only when the stored URL matches the sign-in phrase, ignoring
                // case.
                if (clickedText.equalsIgnoreCase(signIn)) {
                    intent.putExtra("Issigin", true);
                    startActivity(intent);
                }
            }
        }
    }

}
