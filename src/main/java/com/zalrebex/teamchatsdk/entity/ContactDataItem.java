package com.zalrebex.teamchatsdk.entity;

import com.zalrebex.teamchatsdk.dao.RoomMember;

/**
 * A row of the room member lists: an active member (change admin), a pending invitee, or a
 * section header.
 */
public class ContactDataItem {
    private String mDisplayName;
    private String mEmailId;
    private String mImageUrl;
    private Long mMemberId;
    private RoomMember mRoomMember;
    private String mType;
    private String mStatus;
    private String mPendingMemberId;
    private boolean mIsSection;

    /**
     * An active member of the room.
     */
    public ContactDataItem(String displayName, String emailId, String imageUrl, Long memberId, RoomMember roomMember) {
        mDisplayName = displayName;
        mEmailId = emailId;
        mImageUrl = imageUrl;
        mMemberId = memberId;
        mRoomMember = roomMember;
    }

    /**
     * A pending invitee: its name (e-mail or phone), invitation type, status ("pending") and the
     * invitation id.
     */
    public ContactDataItem(String name, String type, String status, String pendingMemberId) {
        mDisplayName = name;
        mType = type;
        mStatus = status;
        mPendingMemberId = pendingMemberId;
    }

    /**
     * A section header whose text is the display name.
     */
    public ContactDataItem(String headerText, boolean isSection) {
        mDisplayName = headerText;
        mIsSection = isSection;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEmailId() {
        return mEmailId;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public Long getMemberId() {
        return mMemberId;
    }

    public RoomMember getRoomMember() {
        return mRoomMember;
    }

    public String getPendingMemberId() {
        return mPendingMemberId;
    }

    /**
     * @return true when the text is null or empty, or found in the name or e-mail, ignoring case
     */
    public boolean matches(String text) {
        if (text == null || text.length() == 0) {
            return true;
        }
        String lower = text.toLowerCase();
        return (mDisplayName != null && mDisplayName.toLowerCase().contains(lower))
                || (mEmailId != null && mEmailId.toLowerCase().contains(lower));
    }

    public boolean isIsSection() {
        return mIsSection;
    }

    public void setIsSection(boolean isSection) {
        mIsSection = isSection;
    }
}
