package com.zalrebex.teamchatsdk.entity;

/**
 * One phone number of a user profile, read with Gson from {countryCode, verificationStatus
 * ("VERIFIED"/"UNVERIFIED"), phone, createDate, updateDate (ms), status}.
 */
public class PhoneDetail implements IDataModel {

    private static final long serialVersionUID = 1L;
    private String countryCode;
    private String verificationStatus;
    private String phone;
    private Long createDate;
    private Long updateDate;
    private String status;

    public String getCountryCode() {
        return countryCode;
    }

    public String getVerificationStatus() {
        return verificationStatus;
    }

    public String getPhone() {
        return phone;
    }

    public Long getCreateDate() {
        return createDate;
    }

    public Long getUpdateDate() {
        return updateDate;
    }

    public String getStatus() {
        return status;
    }
}
