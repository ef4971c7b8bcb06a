/*
 * A user profile model whose only logic derives a phone number and country code from an email on
 * the phone.messenger.example domain when no phone is stored. getPhone fills both phone and
 * countryCode as a side effect, and getCountryCode calls it when the code is missing.
 */
package com.zalrebex.teamchatsdk.entity;

import android.text.TextUtils;

public class TeamchatUser implements IDataModel
{
    private static final long serialVersionUID = 1L;
    private long id;
    private String name;
    private String email;
    private String phone;
    private String imageUrl;
    private String bigImgUrl;
    private long lastUpdated;
    private boolean isPhoneVerified;

    private String countryCode;


    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getEmail()
    {
        return email;
    }

    public String getPhone() {
        if (TextUtils.isEmpty(phone) && !TextUtils.isEmpty(email) && email.contains("@phone.messenger.example")) {
            String mail = email.replace("@phone.messenger.example", "");
            mail = mail.replace("p", "+");
            int dashIndex = mail.indexOf("-");
            phone = mail.substring(dashIndex + 1, mail.length());
            String code = mail.substring(1, dashIndex);
            countryCode = code;
        }
        return phone;
    }

    public String getCountryCode() {
        // A code that is empty or only "+" triggers derivation through getPhone. A derived code
        // never includes the plus sign, because it is taken from index 1 onward.
        if (TextUtils.isEmpty(countryCode) || countryCode.equals("+")) {
            getPhone();
        }
        return countryCode;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public String getBigImageUrl() {
        return bigImgUrl;
    }

    public long getLastUpdated()
    {
        return lastUpdated;
    }

    public boolean isPhoneVerified()
    {
        return isPhoneVerified;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setBigImageUrl(String bigImgUrl) {
        this.bigImgUrl = bigImgUrl;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setPhoneVerified(boolean phoneVerified) {
        isPhoneVerified = phoneVerified;
    }
}
