/*
 * Holds one row of a contact picker list. A row is either a person with a name, phone-or-email
 * data, an id and a picture, or a section header that reuses the name field as its label. It is
 * Parcelable so lists can pass between Android components, and writeToParcel and the private
 * Parcel constructor must handle the same fields in the same order. Search filtering goes through
 * matches, and equals and hashCode detect duplicate entries by name and data.
 */
package com.zalrebex.teamchatsdk.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.teamchatsdk.utility.AppUtility;

public class Contact implements Parcelable {
    private String mContactMembername;
    private String mContactMemberdata;
    private String mContactMemberId;
    private int mProfilePicId;
    private String mProfilePicimgUrl;
    private boolean mIsLocal;
    private MyContactMimeType mType;
    private boolean mIsSection;

    /**
     * Android requires a public static CREATOR for Parcelable; it delegates to the private Parcel
     * constructor.
     */
    public static final Creator<Contact> CREATOR =
            new Creator<Contact>() {
                @Override
                public Contact[] newArray(int size) {
                    return new Contact[size];
                }

                @Override
                public Contact createFromParcel(Parcel in) {
                    return new Contact(in);
                }

            };

    public MyContactMimeType getType() {
        return mType;
    }

    public boolean getIsLocal() {
        return mIsLocal;
    }


    public int getProfilePicId() {
        return mProfilePicId;
    }

    public String getProfilePicimgUrl() {
        return mProfilePicimgUrl;
    }

    /**
     * Returns the data after AppUtility.getPhoneOrEmail, while matches and equals compare the raw
     * stored value.
     */
    public String getContactMemberData() {
        return AppUtility.getPhoneOrEmail(mContactMemberdata);
    }

    public String getContactMemberId() {
        return mContactMemberId;
    }

    public String getContactMemberName() {
        return mContactMembername;
    }

    /**
     * Builds a contact with a picture URL; mProfilePicId stays 0.
     */
    public Contact(String aContactMemberName, String aContactMemberData,
                   String aContactMemberId, String aUrl, boolean isLocal, MyContactMimeType aType) {
        mContactMembername = aContactMemberName;
        mContactMemberdata = aContactMemberData;
        mContactMemberId = aContactMemberId;
        mProfilePicimgUrl = aUrl;
        mIsLocal = isLocal;
        mType = aType;
    }

    /**
     * Builds a contact with a picture resource id; mProfilePicimgUrl stays null.
     */
    public Contact(String aContactMemberName, String aContactMemberData,
                   String aContactMemberId, int aProfilePicId, boolean isLocal, MyContactMimeType aType) {
        mContactMembername = aContactMemberName;
        mContactMemberdata = aContactMemberData;
        mContactMemberId = aContactMemberId;
        mProfilePicId = aProfilePicId;
        mIsLocal = isLocal;
        mType = aType;
    }


    /**
     * Builds a section header: the label goes into the name field, and the data, id and type stay
     * null.
     */
    public Contact(String aContactMemberData, boolean isSection) {
        mContactMembername = aContactMemberData;
        mIsSection = isSection;
    }

    public boolean getSection() {
        return mIsSection;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them. The boolean travels as the int
     * 1 or 0, and the type travels by enum name, with a null string for no type.
     */
    private Contact(Parcel in) {
        mContactMembername = in.readString();
        mContactMemberdata = in.readString();
        mContactMemberId = in.readString();
        mProfilePicimgUrl = in.readString();
        mProfilePicId = in.readInt();
        mIsLocal = in.readInt() == 1;
        String typeName = in.readString();
        mType = typeName != null ? MyContactMimeType.valueOf(typeName) : null;
    }

    /**
     * Check if contact name or the member data matches the provided criteria
     *
     * @param charSequence  text to search for, ignoring case
     * @return  true if the text is null or empty, or found in the name or member data
     */
    public boolean matches(String charSequence) {
        // A null or empty query matches every contact. Otherwise the check is a case-insensitive
        // substring search in the name or the raw data; for example "ann" matches the name
        // "Joanna", and "xyz" fails when neither field contains it.
        boolean result = true;
        if (charSequence != null) {
            if (!charSequence.equals("")) {
                String lowerSeq = charSequence.toLowerCase();
                if ((mContactMembername != null && mContactMembername.toLowerCase().contains(lowerSeq)) ||
                        (mContactMemberdata != null && mContactMemberdata.toLowerCase().contains(lowerSeq)))
                    result = true;
                else
                    result = false;
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj == this) {
            result = true;
        } else if (obj == null || getClass() != obj.getClass()) {
            result = false;
        } else {
            Contact ob = (Contact) obj;
            // A null type on either side matches any type. The id and picture fields never affect
            // equality.
            if ((mIsLocal == ob.mIsLocal) && (mType == null || ob.mType == null || mType == ob.mType)) {
                if (
                        mContactMembername == ob.mContactMembername ||
                                (mContactMembername != null && mContactMembername.equals(ob.mContactMembername))
                        ) {
                    if (
                            mContactMemberdata == ob.mContactMemberdata ||
                                    (mContactMemberdata != null && mContactMemberdata.equals(ob.mContactMemberdata))
                            ) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Hashes only the name and data, using the fixed values 11 and 13 for null, so equal
        // contacts, which must share both fields, always hash alike.
        return (mContactMembername == null ? 11 : mContactMembername.hashCode()) ^ (mContactMemberdata == null ? 13 : mContactMemberdata.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mContactMembername);
        out.writeString(mContactMemberdata);
        out.writeString(mContactMemberId);
        out.writeString(mProfilePicimgUrl);
        out.writeInt(mProfilePicId);
        out.writeInt(mIsLocal ? 1 : 0);
        out.writeString(mType != null ? mType.name() : null);
    }
}
